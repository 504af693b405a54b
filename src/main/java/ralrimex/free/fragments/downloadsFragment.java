/*
 * Shows the downloads in an expandable list backed by downloadsAdapter, with a message view shown
 * when there are no groups. A background loop started by start_update asks about once a second for
 * the total speed and the list to be refreshed, through posted Runnables. The loop runs until
 * stop_update clears its flag, and onDestroy stops it too. The activity pushes changes through
 * updateDownload for a single download and through notifyDataSetChanged for a full reload.
 */
package ralrimex.free.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.TextView;

import ralrimex.free.MainActivity;
import ralrimex.free.R;
import ralrimex.free.adapters.downloadsAdapter;
import ralrimex.free.adapters.downloadsAdapter.ViewHolder_child;
import ralrimex.free.general.generalactivity;
import ralrimex.free.general.generalfragment;
import ralrimex.free.general.utility;

public class downloadsFragment extends generalfragment {

	private ExpandableListView listadownloads;
	public downloadsAdapter ad;
	private notify not;
	private TextView nodown;
	private MainActivity act;

	/**
	 * The first call creates and attaches the adapter, and later calls reload its data, attaching
	 * it again to a list made anew with the page's view. Either way the empty-list message is
	 * updated.
	 */
	public void setdowload() {
		if (ad == null) {
			ad = new downloadsAdapter((generalactivity) getActivity());
			listadownloads.setAdapter(ad);
		} else {
			if (listadownloads.getExpandableListAdapter() != ad)
				listadownloads.setAdapter(ad);
			notifyDataSetChanged();
		}
		checknolink();
	}

	@Override
	public void onDestroy() {
		stop_update();
		super.onDestroy();
	}

	public void stop_update() {
		if (not != null) {
			not.conti = false;
		}
	}

	public void start_update() {
		// Any running loop is told to stop first, so only the new loop continues once the old one
		// wakes.
		stop_update();
		not = new notify();
		new Thread(not).start();
	}

	class notify extends Thread {
		/**
		 * volatile so that a write from another thread ends the loop at its next check.
		 */
		volatile boolean conti = true;

		public void run() {
			while (conti) {
				if (ad != null) {
					// The refresh is posted rather than run here, because views must be touched on
					// the thread that owns them.
					l.post(new Runnable() {
						public void run() {
							act.aggiorna_velocitatotale();
							ad.notifyDataSetChanged();
						}
					});
				}
				try {
					sleep(1000);
				} catch (Exception e) {
					utility.errore(e);
				}
			}
			// After the loop ends, one last speed update runs, and the list is refreshed 3000 ms
			// later.
			act.aggiorna_velocitatotale();
			l.postDelayed(new Runnable() {
				public void run() {
					ad.notifyDataSetChanged();
				}
			}, 3000);
		}

	}

	/**
	 * Does nothing until both the adapter and the message view exist.
	 */
	void checknolink() {
		if (ad != null && nodown != null) {
			if (ad.getGroupCount() == 0) {
				nodown.setVisibility(View.VISIBLE);
			} else {
				nodown.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_downloads, container,
				false);

		listadownloads = (ExpandableListView) rootView.findViewById(R.id.listadownloads);
		nodown = (TextView) rootView.findViewById(R.id.nodown);

		setdowload();
		act = (MainActivity) getActivity();
		listadownloads.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				try {
					// The row's tag holds its ViewHolder_child, and its menubutton is passed to
					// act.ondetailmenu.
					ViewHolder_child holder = (ViewHolder_child) v.getTag();
					if (holder != null) {
						act.ondetailmenu(holder.menubutton);
					}
				}catch(Exception e){
					utility.errore(e);
				}
				// Returning false leaves the click unconsumed, so the list's default handling
				// still runs.
				return false;
			}

		});

		return rootView;
	}

	/**
	 * Before the adapter exists, this falls back to full setup. After that, only the given
	 * download is reloaded, through carica(id_download, link).
	 */
	public void updateDownload(String id_download, String link) {
		if (ad == null) {
			setdowload();
		} else {
			ad.carica(id_download, link);
			ad.notifyDataSetChanged();
			checknolink();
		}
	}

	/**
	 * Reloads all data through carica() before notifying. With no adapter yet, it does nothing.
	 */
	public void notifyDataSetChanged() {
		if (ad != null) {
			ad.carica();
			ad.notifyDataSetChanged();
			checknolink();
		}
	}
}
