/*
 * Base activity that the app's screens build on, tying each one to the background service and to
 * the service's local broadcasts. onCreate registers a DataUpdateReceiver with this activity as
 * listener, starts and binds the service, decides from utility whether this is the free build, and
 * sets the title and orientation from that. Once the binder arrives, s holds the service and the
 * connessoservizio hook runs. Broadcast callbacks and the waiting dialog go through the static
 * handler l. onDestroy undoes the receiver registration and the binding.
 */
package ralrimex.free.general;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import ralrimex.free.R;
import ralrimex.free.service.service;
import ralrimex.free.waitDialog;

public class generalactivity extends ActionBarActivity implements localbroadcastInterface
{
	//handler to manage multithread
	public static Handler l=new Handler();
	//reference to the main action bar
	public ActionBar actionbar;
	//Version 
	public  boolean free=true,amazon=false,samsung=false;
	/*Banner ads*/
	private AdView adView1;
    private AdRequest adrequest1;
    private LinearLayout ads1;
    // Waiting dialog progress
    waitDialog prog=null;
    //TextView support app
    private TextView supportapp;
    // reference of the service
    public service s;
    // flag for service connection beetween service and activity
    private boolean mIsBound=false;
    //MANAGE LOCAL RECEIVE 
    protected DataUpdateReceiver dataUpdateReceiver;
    protected LocalBroadcastManager mLocalBroadcastManager;
    /*
     * The method that manage the connection with the service
     */
    ServiceConnection mConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName className, IBinder binder) 
        {
            // The binder is assumed to be the service's MyBinder; s stays null until this runs and
            // becomes null again on disconnect, so callers must check it.
            s = ((service.MyBinder) binder).getService();
            utility.info("Connesso al servizio ");
            // Empty here; subclasses override it to act once s is usable.
            connessoservizio();
        }
        public void onServiceDisconnected(ComponentName className) 
        {
            s = null;
        }
    };
    /*
     * Method that bind the activity to the service
     */
    void doBindService() {
        bindService(new Intent(this,service.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set whatever bindService returns, so doUnbindService will try to unbind after any bind
        // attempt.
        mIsBound = true;
    }
    /*
     * Method called when the service is connected
     */
    protected void connessoservizio()
	{
		
	}
    /*
     * Disconnect from the service
     */
    void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }
    /*
     * Shows the waiting dialog progress
     */
    public boolean attendere()
	{
		// Returns true only when it creates a new dialog; while one exists, or until a posted
		// stopattendere has run and cleared prog, it returns false and nothing new is shown.
		if(prog==null){
			prog=waitDialog.set(this,  "", "",true,false);
			l.post(new Runnable(){public void run(){
				prog.show();
			}});
			return true;
		}
		return false;
	}
    /*
     * Stop the waiting dialog progress
     */
	public void stopattendere() 
	{
		if(prog!=null)
       		l.post(new Runnable(){public void run()
       		{
       			// Checked again inside the runnable because prog may have been cleared by an
       			// earlier posted stop before this one runs.
       			if(prog!=null)
       	       		prog.cancel();
       			prog=null;
       		}});
	}
	
    /*
     * ON CREATE
     */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        /*
         * Registro local bro
         */
        if(dataUpdateReceiver == null) dataUpdateReceiver = new DataUpdateReceiver(this,this);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Only the "errore" action is registered here; subclasses that need the other actions must
        // also call registerLocalBroadcast_MainActivity.
        dataUpdateReceiver.registerLocalBroadcast(mLocalBroadcastManager);
        /*
         * Service connect
         */
        startService(new Intent(this, service.class));
        doBindService();
        /*
         * Check installed
         */
        free=!utility.IsPaidVersionInstalled(this);
        //get actionbar
    	actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
		/*
         * Name actionbar
         */
        if(free)
        	actionbar.setTitle(R.string.app_name);
        else
        	actionbar.setTitle(R.string.app_name_pro);
        /*
         * Display
         */
        setdisplay();
    }
	/*
	 * SET ADS
	 */
	public void setads()
	{
		/*
		 * ADS
		 */	
		ads1=(LinearLayout)findViewById(R.id.ads1);
		supportapp=(TextView)findViewById(R.id.supportapp);
		if(ads1==null || supportapp==null)
			return;
		int screensize = getResources().getConfiguration().screenLayout &Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screensize ==Configuration.SCREENLAYOUT_SIZE_SMALL)
		{  
		}
		if(free)
		{
			ads1.setVisibility(View.VISIBLE);
			supportapp.setVisibility(View.VISIBLE);
			String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	        // Create an ad.
	        adView1 = new AdView(this);
	        adView1.setAdSize(AdSize.SMART_BANNER);
	        adView1.setAdUnitId(AD_UNIT_ID);
	        ads1.addView(adView1);
	        adrequest1=new AdRequest.Builder().build();
	        adView1.loadAd(adrequest1);
		}else
		{
			ads1.setVisibility(View.GONE);
			supportapp.setVisibility(View.GONE);
		}
	}
	/*
	 * MY APP 
	 */
	//on my app click
    public void onmyapp_click(View v)
    {
		// Any failure to launch the store page, such as no app handling the URL scheme, is passed
		// to utility.errore rather than crashing.
		try
		{
			String url="market://details?id=ralrimex.pro";
			if(amazon)
				url="http://www.amazon.com/gp/mas/dl/android?p=ralrimex.pro";
			if(samsung)
				url="samsungapps://ProductDetail/ralrimex.pro";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}catch(Exception ex)
		{
			utility.errore(ex);
		}
    }
	/*
	 * DISPLAY 
	 */
	//set the orientation mode
	public void setdisplay()
	{
		String orientation_mode=utility.options_get_orientation_mode(this);
		utility.info("Orientation mode: "+orientation_mode);
		// If the stored mode matches none of the three constants, the requested orientation is
		// left unchanged.
		if(orientation_mode.equals(utility.orientation_mode_all))
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		if(orientation_mode.equals(utility.orientation_mode_portrait))
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if(orientation_mode.equals(utility.orientation_mode_landscape))
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	//return if the display is a normal display or tablet
	public boolean is_displaynormal()
	{
		// The mask keeps only the screen-size bits, so SMALL or NORMAL gives true and LARGE,
		// XLARGE or an undefined size gives false.
		int screensize = getResources().getConfiguration().screenLayout &Configuration.SCREENLAYOUT_SIZE_MASK;
		if ((screensize == Configuration.SCREENLAYOUT_SIZE_NORMAL) || (screensize ==Configuration.SCREENLAYOUT_SIZE_SMALL))
			return true; //(default phone)
		return false; //(tablet)
	}
	/*
     * /////////////
     * UNTIL ON STOP
     */
	@Override
    public void onStart() 
	{
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }
    @Override
    public void onStop() {
       super.onStop();
       utility.info("ON STOP");
       EasyTracker.getInstance(this).activityStop(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering removes every filter registered for this receiver, including any extra
        // actions added by a subclass.
        if(dataUpdateReceiver != null) mLocalBroadcastManager.unregisterReceiver(dataUpdateReceiver);
        doUnbindService();
    }
	/*
	 *  MANAGE LOCAL BROADCAST FROM THE SERVICE
	 */
	@Override
	public void errore(final String message) {
		// The dialog is built inside a runnable posted to l, so it runs on that handler's thread
		// whatever thread delivered the callback.
		l.post(new Runnable(){public void run(){
			AlertDialog.Builder builder=new AlertDialog.Builder(generalactivity.this);
			builder.setCancelable(true);
			builder.setMessage(message);
		    builder.setTitle(utility.getTitle(free,generalactivity.this));
		    builder.setIcon(android.R.drawable.ic_dialog_alert);
		    builder.setPositiveButton("OK",null);
		    builder.show();
		}});
	}
	/**
	 * This and the following callbacks do nothing by default; subclasses override the ones for
	 * actions they register.
	 */
	@Override
	public void connection_change() {
		
	}
	@Override
	public void changecred() {
		
	}
	@Override
	public void changedownload() {
		
	}
	@Override
	public void stato_change() {
		
	}
	@Override
	public void updateDownload(String idDownload,String link) {
		
	}
	@Override
	public void checkUte(boolean result) {
		
	}
    
}
