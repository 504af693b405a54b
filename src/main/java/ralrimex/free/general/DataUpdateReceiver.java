/*
 * Turns local broadcasts into calls on a localbroadcastInterface listener passed in at
 * construction. onReceive matches the intent's action string against seven fixed names and calls
 * the matching listener method, reading extras where that action carries data. Which actions reach
 * it depends on which register method was called: registerLocalBroadcast subscribes only to
 * "errore", while registerLocalBroadcast_MainActivity adds the other six. Both can be used on the
 * same instance.
 */
package ralrimex.free.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/*
 * BroadcastReceiver che funziona da evento tra il service e le activity che lo richiedono
 */
public class DataUpdateReceiver extends BroadcastReceiver {
	//oggetto di callback
	private localbroadcastInterface listener;
	//context
	private Context context;
	/*
	 * COSTRUTTORE
	 */
	public DataUpdateReceiver(localbroadcastInterface listener,Context context) {
		this.listener = listener;
		this.context=context;
	}
	/* 
	 * RECEIVE
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Error and checkUte payloads are read from the extras bundle; if the bundle is absent the
		// listener is not called for that action.
		if (action.equals("errore")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String err = bundle.getString("reason");
				listener.errore(err);
			}
		}
		else if (action.equals("connection_change")) {
			listener.connection_change();
		}
		else if (action.equals("checkUte")) {
			Bundle bundle = intent.getExtras();
			// Called before the bundle check, so the waiting dialog is dismissed even when the
			// broadcast carries no result.
			listener.stopattendere();
			if (bundle != null) {
				boolean err = bundle.getBoolean("reason");
				listener.checkUte(err);
			}
		}
		else if (action.equals("changecred")) {
			listener.changecred();
		}
		else if (action.equals("changedownload")) {
			listener.changedownload();
		}
		else if (action.equals("stato_change")) {
			listener.stato_change();
		}
		else if (action.equals("updateDownload")) {
			// Missing extras reach the listener as null strings.
			listener.updateDownload(intent.getStringExtra(utility.id_download),intent.getStringExtra("link"));
		}
	}
	//REGISTER LOCAL RECEIVE
	public void registerLocalBroadcast(LocalBroadcastManager mLocalBroadcastManager) {
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter("errore"));
	}
	//REGISTER LOCAL RECEIVE Main Activity
	public void registerLocalBroadcast_MainActivity(LocalBroadcastManager mLocalBroadcastManager) {
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter("connection_change"));
		//
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter("changecred"));
		//
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter("changedownload"));
		//
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter("stato_change"));
		//
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter("updateDownload"));
		//
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter("checkUte"));
	}
}
