/*
 * Runs the app's main screen. It has a side drawer listing accounts, a three-page pager (download
 * list, add-downloads form, accounts form), and a status strip showing Wi-Fi state, free and total
 * space, total speed and a start/pause button. Callbacks inherited from generalactivity (service
 * connected, state, credential or download changes, progress, account checks) each refresh the
 * matching views. The three fragment fields are shared by most handlers: they are filled either
 * from fragments the FragmentManager restored in onCreate or by the pager adapter when it first
 * builds a page. Popup menus on list rows act on one item or a whole group by first stopping work
 * through s, then changing stored state through utility, then calling s.checkother and redrawing
 * the list.
 */
package ralrimex.free;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ralrimex.free.adapters.accountadapter;
import ralrimex.free.asynctask.addDownload_step1_async;
import ralrimex.free.fragments.accountsFragment;
import ralrimex.free.fragments.adddownloadsFragment;
import ralrimex.free.fragments.downloadsFragment;
import ralrimex.free.general.generalactivity;
import ralrimex.free.general.utility;
import ralrimex.free.hosts.ddlstorage;
import ralrimex.free.hosts.easybytez;
import ralrimex.free.hosts.netload;
import ralrimex.free.hosts.rapidshare;
import ralrimex.free.hosts.rapigator;
import ralrimex.free.hosts.uploaded;
import ralrimex.free.popumenu.menu;

public class MainActivity extends generalactivity {

	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private LinearLayout mDrawerList;
	private TextView stato_main, stato_space, velocita_main;
	private ImageView iconwifi;
	private BroadcastReceiver receiver;
	private ImageButton speedlimit, bottoneavvia;
	private ListView listaaccount;
	private ArrayList<Bundle> utenze;
	private adddownloadsFragment adddownloads;
	public accountsFragment accounts;
	private downloadsFragment downloads;
	private menu popupMenu;
	
	/**
	 * bytes, dim and path are re-read from the stored options in onCreate and in setspace; within
	 * this class only path is used, as the directory that space_mon measures.
	 */
	public long bytes = 0;
	public short dim = 0;
	public String path = null;
	/**
	 * The current space-polling thread, or null when space checking is off; setspace and onDestroy
	 * stop it by clearing its continua flag.
	 */
	private CheckSpace thread_checkspace;
	
	@Override
	public void connection_change() {
		super.connection_change();
		seticonwifi();
	}

	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;

	@Override
	protected void connessoservizio() {
		super.connessoservizio();
		setdownload();
	}

	/**
	 * Mirrors s.get_indowload onto the start/pause button. When nothing is downloading, the list's
	 * periodic refresh is stopped and the list is redrawn once; otherwise the refresh is started.
	 * Does nothing while s is null. It is called again from stato_change, bottoneavvia and when
	 * the downloads page is created.
	 */
	private void setdownload() {
		if (s!=null) {
			if (!s.get_indowload()) {
				bottoneavvia.setImageResource(R.drawable.play);
				utility.sendButton("download_button", this);
				if (downloads!=null) {
					downloads.stop_update();
					downloads.notifyDataSetChanged();
				}
			}
			else {
				bottoneavvia.setImageResource(R.drawable.pause);
				utility.sendButton("pause_button", this);
				if (downloads!=null) {
					downloads.start_update();
				}
			}
		}
	}

	@Override
	public void updateDownload(String id_download, String p) {
		super.updateDownload(id_download, p);
		if (downloads!=null) downloads.updateDownload(id_download, p);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		dataUpdateReceiver.registerLocalBroadcast_MainActivity(mLocalBroadcastManager);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (LinearLayout) findViewById(R.id.left_drawer);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		velocita_main = (TextView) findViewById(R.id.velocita_main);
		
		// These reads are repeated inside setspace, which follows immediately.
		bytes = utility.options_get_minspace(this);
		dim = utility.options_get_minspacedim(this);
		path = utility.options_get_path_down(this);
		
		setspace();
		
		int titolo;
		// The drawer toggle's accessibility strings use the free or pro app name depending on the
		// inherited free flag.
		if (free) titolo = R.string.app_name;
		else titolo = R.string.app_name_pro;
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
				titolo, titolo) {
			@Override
			public void onDrawerClosed(View view) {
				actionbar.setTitle(utility.getTitle(free, MainActivity.this));
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				actionbar.setTitle(utility.getTitle(free, MainActivity.this));
			}
		};

		setads();

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.closeDrawer(mDrawerList);
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// A limit of 4 is larger than the 3 pages, so every page fragment stays alive and the
		// fields pointing at them remain valid while the user swipes.
		mViewPager.setOffscreenPageLimit(4);
		// After the activity is recreated, the FragmentManager restores the page fragments itself
		// and the adapter's getItem is not called for them. The fields are therefore recovered
		// here by exact class. A pending share intent is handled as soon as the add-downloads page
		// is found.
		List<Fragment> frag = getSupportFragmentManager().getFragments();
		if (frag!=null && frag.size()>0) {
			int max = frag.size();
			for(int i=0;i<max;i++) {
				Fragment f = frag.get(i);
				if (f.getClass()==downloadsFragment.class) {
					downloads = (downloadsFragment) f;
				}
				else if (f.getClass() == adddownloadsFragment.class) {
					adddownloads = (adddownloadsFragment) f;
					testIntent();
				}
				else if (f.getClass() == accountsFragment.class) {
					accounts = (accountsFragment) f;
				}
			}
		}
		iconwifi = (ImageView) findViewById(R.id.iconwifi);
		speedlimit = (ImageButton) findViewById(R.id.speedlimit);
		setdrawer();
		bottoneavvia = (ImageButton) findViewById(R.id.bottoneavvia);
		// Repeated here because the call made through setspace ran while iconwifi was still null.
		seticonwifi();
		setspeedlimit();
		setdownload();
	}

	/**
	 * Polls disk space every 2000 ms until continua is cleared. Any exception, including one
	 * thrown during the sleep, is logged through utility.errore and the loop keeps going. Clearing
	 * the flag stops it only after the current pass and sleep finish.
	 */
	class CheckSpace extends Thread {
		boolean continua = true;
		@Override
		public void run() {
			while(continua) {
				try {
					space_mon();
					sleep(2000);
				}
				catch(Exception e) {
					utility.errore(e);
				}
			}
		}
	}
	
	/**
	 * Re-reads the space settings and replaces any running poller. When space checking is on, the
	 * first figure is shown at once and then a new poller is started. When it is off, stato_main
	 * is hidden and the field is pointed at the stato_space view instead, so the Wi-Fi text lands
	 * there; stato_space becomes null so space_mon stops writing. The next call finds both views
	 * by id again, which undoes that swap.
	 */
	public void setspace() {
		stato_main = (TextView) findViewById(R.id.stato_main);
		stato_space = (TextView) findViewById(R.id.stato_space);
		bytes = utility.options_get_minspace(this);
		dim = utility.options_get_minspacedim(this);
		path = utility.options_get_path_down(this);
		
		if (thread_checkspace!=null) thread_checkspace.continua = false;
		thread_checkspace = null;
		if (utility.options_get_checkspace(this)) {
			stato_main.setVisibility(View.VISIBLE);
			space_mon();
			thread_checkspace = new CheckSpace();
			new Thread(thread_checkspace).start();
		}
		else {
			stato_main.setVisibility(View.INVISIBLE);
			stato_main = stato_space;
			stato_space = null;
		}
		// Redraws the Wi-Fi text into whichever view stato_main now refers to.
		connection_change();
	}
	
	@SuppressLint("NewApi")
	private void space_mon() {
		long free_s = 0;
		long total = 0;
		if (s==null || (s.free_s == 0 && s.total == 0) || !s.get_indowload()) {
			StatFs stat = new StatFs(path);
			if (Build.VERSION.SDK_INT<18){
				// Before API 18 the block getters return int, so each is cast to long before
				// multiplying. For example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000,
				// which is larger than the int maximum of 2,147,483,647.
				free_s = (long)stat.getAvailableBlocks()*(long)stat.getBlockSize();
				total = (long)stat.getBlockCount()*(long)stat.getBlockSize();
			}
			else {
				free_s = stat.getAvailableBlocksLong()*stat.getBlockSizeLong();
				total  = stat.getBlockCountLong()*stat.getBlockSizeLong();
			}
		}
		else if (s != null) {
			free_s = s.free_s;
			total = s.total;
		}
		final long free_s1 = free_s;
		final long total1  = total;
		// The text is written from a Runnable posted through l. stato_space is read when it runs,
		// so a view that setspace has cleared in the meantime is skipped. The colour turns red
		// only when s exists and s.checkspace returns false.
		l.post(new Runnable(){
			@Override
			public void run() {
				if (stato_space != null) {
					boolean checkOk = true;
					if (s!=null) checkOk = s.checkspace();
					stato_space.setText(getString(R.string.pathspace)+" "+utility.getDim(free_s1)+"/"+utility.getDim(total1));
					if (checkOk) stato_space.setTextColor(getResources().getColor(R.color.maincolor));
					else stato_space.setTextColor(Color.RED);
				}
			}
		});
	}
	
	/**
	 * Rebuilds the drawer's account list from utility.getUtenze each time it is called. This
	 * happens at startup and from changecred, so added or edited accounts show up.
	 */
	private void setdrawer() {
		listaaccount = (ListView) findViewById(R.id.listaaccount);
		utenze = utility.getUtenze(this, false);
		listaaccount.setAdapter(new accountadapter(this, utenze));
		listaaccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Account rows open the add-downloads page with account position-1 selected. Row 0
				// opens the accounts page in add mode. Both branches require adddownloads to be
				// non-null.
				if (adddownloads!=null && position != 0) {
					mViewPager.setCurrentItem(1);
					mDrawerLayout.closeDrawer(mDrawerList);
					adddownloads.setitem(position-1);
				}
				else if (adddownloads!=null && position == 0) {
					mViewPager.setCurrentItem(2);
					mDrawerLayout.closeDrawer(mDrawerList);
					accounts.addmode();
				}
			}
		});
	}

	/**
	 * Jumps to the accounts page (index 2) and hands it the id to edit; it is ignored until the
	 * accounts fragment exists.
	 */
	public void editsite(String id_user) {
		if (accounts!=null) {
			mViewPager.setCurrentItem(2);
			mDrawerLayout.closeDrawer(mDrawerList);
			accounts.setidsite(id_user);
		}
	}

	@Override
	public void changecred() {
		super.changecred();
		setdrawer();
		adddownloads.setaccount();
		downloads.setdowload();
	}

	@Override
	public void changedownload() {
		super.changedownload();
		changecred();
		adddownloads.clearlinks();
	}

	/**
	 * Stores the total speed from s back on s.velocitatotale and posts the text through l. The
	 * double is truncated before formatting, so 1536.7 becomes 1536 before utility.getDim.
	 */
	public void aggiorna_velocitatotale() {
		if (s!=null) {
			final double velocita = s.getVelocitaMain();
			s.velocitatotale = velocita;
			l.post(new Runnable(){
				@Override
				public void run() {
					velocita_main.setText(
							utility.getDim((long)velocita)+"/s "
							);
				}
			});
		}
	}

	@Override
	public void stato_change() {
		super.stato_change();
		setdownload();
	}

	/**
	 * Flips the stored speed-limit option. setspeedlimit then shows the matching icon and asks s
	 * to apply it.
	 */
	public void togglespeed(View v) {
		if (utility.options_get_speedlimit(this)) utility.options_set_speedlimit(this, false);
		else utility.options_set_speedlimit(this, true);
		setspeedlimit();
	}

	private void setspeedlimit() {
		if (utility.options_get_speedlimit(this)) {
			speedlimit.setImageResource(R.drawable.speedlimit);
		}
		else {
			speedlimit.setImageResource(R.drawable.nospeedlimit);
		}
		if (s!=null) {
			s.setspeedlimit();
		}
	}

	/**
	 * Shows one of three states. With Wi-Fi there is an OK message. Without Wi-Fi and with the
	 * Wi-Fi check off, a message in the main colour. Without Wi-Fi and with the check on, a bold
	 * red alert. The view checks exist because setspace calls this before iconwifi is assigned.
	 */
	protected void seticonwifi() {
		if (utility.testwifi(this)) {
			if (iconwifi!=null) iconwifi.setImageResource(R.drawable.wifi);
			if (stato_main!=null) {
				stato_main.setText(R.string.wifiok);
				stato_main.setTextColor(getResources().getColor(R.color.maincolor));
				stato_main.setTypeface(Typeface.DEFAULT);
			}
		}
		else {
			if(iconwifi!=null) iconwifi.setImageResource(R.drawable.nowifi);
			if (!utility.options_get_checkwifi(this)) {
				if (stato_main!=null) {
					stato_main.setText(R.string.nowifidownload);
					stato_main.setTextColor(getResources().getColor(R.color.maincolor));
					stato_main.setTypeface(Typeface.DEFAULT);
				}
			}
			else {
				if (stato_main!=null) {
					stato_main.setText(R.string.nowifinodownload);
					stato_main.setTextColor(getResources().getColor(R.color.redalert));
					stato_main.setTypeface(Typeface.DEFAULT_BOLD);
				}
			}
		}
		if (stato_main!=null) stato_main.setSelected(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(receiver!=null) unregisterReceiver(receiver);
		// Stops the space poller; it ends after its current sleep.
		if (thread_checkspace!=null) thread_checkspace.continua = false;
		thread_checkspace = null;
	}

	/**
	 * Toggling is allowed when s exists and one of these holds: a download is running, so pausing
	 * always works; the downloads fragment is missing; or the list has at least one group. With an
	 * empty list and nothing running, a tap does nothing.
	 */
	public void bottoneavvia(View v) {
		if (s!=null && (s.get_indowload() || downloads==null || (downloads.ad!=null && downloads.ad.getGroupCount()>=1))) {
			s.toggle_indowload();
			setdownload();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
				mDrawerLayout.closeDrawer(mDrawerList);
			} else {
				mDrawerLayout.openDrawer(mDrawerList);
			}
			ret = true;
			break;
		default:
			ret= super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * Splits the pasted text into links with utility.get_links. For the plain HTTP site they go
	 * straight to addDownload_step1_async on the calling thread. For the other hosts a wait
	 * indicator is shown, and a background thread runs the host's check, which returns the links
	 * it accepts.
	 */
	public void addDownload(String string, final Bundle acc) {
		final String[] links = utility.get_links(string);
		if (acc.getString("id_sito").equals(utility.sito_http)) new addDownload_step1_async(acc, this, links.length).execute(links);
		else {
			attendere();
			new Thread(new Runnable(){
				@Override
				public void run() {
					// The six host branches follow one pattern: check, stop waiting, report
					// wrong_file if the result is empty, otherwise post step 1 through l with the
					// accepted links. The count passed is the accepted count, so 5 pasted links of
					// which 3 pass give a count of 3.
					String sito = acc.getString("id_sito");
					if (sito.equals(utility.sito_ddlstorage)) {
						final String[] ret = ddlstorage.check_ddlstorage(links, MainActivity.this);
						stopattendere();
						if (ret.length==0) errore(getString(R.string.wrong_file));
						else {
							l.post(new Runnable(){
								@Override
								public void run() {
									new addDownload_step1_async(acc, MainActivity.this, ret.length).execute(ret);
								}
							});
						}
					}
					else if (sito.equals(utility.sito_rapidshare)) {
						final String[] ret = rapidshare.check_rapidshare(links, MainActivity.this);
						stopattendere();
						if (ret.length==0) errore(getString(R.string.wrong_file));
						else {
							l.post(new Runnable(){
								@Override
								public void run() {
									new addDownload_step1_async(acc, MainActivity.this, ret.length).execute(ret);
								}
							});
						}
					}
					else if (sito.equals(utility.sito_netload)) {
						final String[] ret = netload.check_netload(links, MainActivity.this);
						stopattendere();
						if (ret.length==0) errore(getString(R.string.wrong_file));
						else {
							l.post(new Runnable(){
								@Override
								public void run() {
									new addDownload_step1_async(acc, MainActivity.this, ret.length).execute(ret);
								}
							});
						}
					}
					else if (sito.equals(utility.sito_uploadedto)) {
						final String[] ret = uploaded.check_uploaded(links, MainActivity.this);
						stopattendere();
						if (ret.length==0) errore(getString(R.string.wrong_file));
						else {
							l.post(new Runnable(){
								@Override
								public void run() {
									new addDownload_step1_async(acc, MainActivity.this, ret.length).execute(ret);
								}
							});
						}
					}
					else if (sito.equals(utility.sito_rapigator)) {
						final String[] ret = rapigator.check_rapigator(links, MainActivity.this);
						stopattendere();
						if (ret.length==0) errore(getString(R.string.wrong_file));
						else {
							l.post(new Runnable(){
								@Override
								public void run() {
									new addDownload_step1_async(acc, MainActivity.this, ret.length).execute(ret);
								}
							});
						}
					}
					else if (sito.equals(utility.sito_easybytez)) {
						final String[] ret = easybytez.check_easybytez(links, MainActivity.this);
						stopattendere();
						if (ret.length==0) errore(getString(R.string.wrong_file));
						else {
							l.post(new Runnable(){
								@Override
								public void run() {
									new addDownload_step1_async(acc, MainActivity.this, ret.length).execute(ret);
								}
							});
						}
					}
				}
			}).start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled; a cancelled settings screen changes nothing here.
		if (resultCode==RESULT_OK) {
			switch(requestCode) {
			// The settings screen opened from the main menu; a changed setting
			// may move the path or the space check.
			case utility.request_settings:
				setspace();
				// setdisplay is inherited; it runs after the space setup.
				setdisplay();
				break;
			}
		}
	}



	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		testIntent();
	}

	/**
	 * Handles a SHARE extra by taking the link from utility.getlinksshare and posting it to the
	 * add page (index 1). The intent is then cleared, so the calls from onCreate, onNewIntent and
	 * getItem(1) do not process the same share twice.
	 */
	private void testIntent() {
		Intent intent = getIntent();
		if (intent!=null) {
			Bundle extras = intent.getExtras();
			if (extras!=null) {
				boolean share = extras.getBoolean("SHARE", false);
				if (share) {
					final String link = utility.getlinksshare(this);
					if (link!=null) {
						l.post(new Runnable(){
							@Override
							public void run() {
								// The post runs later, so the add page may exist by then; if it
								// still does not, the link is dropped.
								if (adddownloads != null) {
									mViewPager.setCurrentItem(1);
									adddownloads.settext(link);
								}
							}
						});
					}
				}
			}
			setIntent(null);
		}
	}

	/**
	 * getItem both creates each page and records it in the activity's fields. It is called only
	 * for pages the FragmentManager does not already hold, which is why onCreate also recovers
	 * restored fragments.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				// Creating the list page re-syncs the start/pause state so the list starts or
				// stops its refresh straight away.
				downloads = new downloadsFragment();
				fragment = downloads;
				setdownload();
				break;
			case 1:
				adddownloads = new adddownloadsFragment();
				fragment = adddownloads;
				testIntent();
				break;
			case 2:
				accounts = new accountsFragment();
				fragment = accounts;
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Only pages 0 to 2 exist, so the pager never asks for the title of position 3.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// A fixed locale keeps the upper-casing the same whatever the device language is set
			// to.
			Locale l = Locale.ITALY;
			switch (position) {
			case 0:
				return getString(R.string.downloads).toUpperCase(l);
			case 1:
				return getString(R.string.adddownloads).toUpperCase(l);
			case 2:
				return getString(R.string.accounts).toUpperCase(l);
			case 3:
				return getString(R.string.settings).toUpperCase(l);
			}
			return null;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the drawer indicator in line with the drawer's open or closed state after
		// restoration.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
		// Any open popup is dismissed when the configuration changes.
		if (popupMenu!=null) popupMenu.dismiss();
	}

	public void onSave(View v) {
		String d = adddownloads.getDownloads();
		adddownloads.getSelected();
		if (d!=null && d.length()>0) {

		}
	}

	/**
	 * Builds the main popup with four actions: website, about dialog, clear, and settings. Each
	 * one dismisses the popup first.
	 */
	public void onmainmenu(View v) {
		popupMenu = new menu(v, R.layout.mainpopupmenu);
		popupMenu.setAnimationStyle(menu.GROW_FROM_CENTER);
		popupMenu.show();
		ImageButton web = (ImageButton) popupMenu.root.findViewById(R.id.web);
		web.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (popupMenu != null) popupMenu.dismiss();
				utility.openmarketinglink(free, MainActivity.this);
			}
		});
		ImageButton info = (ImageButton) popupMenu.root.findViewById(R.id.info);
		info.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				if (popupMenu != null) popupMenu.dismiss();

				final Dialog d = new Dialog(MainActivity.this);
				d.setContentView(R.layout.aboutdialog);
				d.setTitle(utility.getTitle(free, MainActivity.this));

				TextView versione = (TextView) d.findViewById(R.id.versione);
				// If the package lookup fails, the version field keeps its layout text.
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					String version = pInfo.versionName;

					versione.setText(version);

				} catch (PackageManager.NameNotFoundException e) {

				}

				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				TextView t = (TextView) d.findViewById(R.id.textcopyright);
				t.setText(getString(R.string.copyright,year));

				TextView pro = (TextView) d.findViewById(R.id.supportapp);
				// Only the pro build replaces the support text; in both builds a tap opens the
				// marketing link.
				if (!free) pro.setText(R.string.myapp);

				pro.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						utility.openmarketinglink(free, MainActivity.this);
					}

				});

				TextView analytics = (TextView) d.findViewById(R.id.analytics);
				analytics.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("http://www.google.com/analytics/learn/privacy.html"));
						try {
							// Any failure to open the page, such as no app to handle it, is logged
							// instead of thrown.
							startActivity(i);
						}
						catch(Exception e) {
							utility.errore(e);
						}
					}
				});

				d.show();

			}
		});

		ImageButton close = (ImageButton) popupMenu.root.findViewById(R.id.clear);
		close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (popupMenu != null) popupMenu.dismiss();
				// The clear runs in a Runnable posted through l and then redraws the list; it
				// requires the downloads fragment to exist.
				l.post(new Runnable(){
					@Override
					public void run() {
						utility.clear(MainActivity.this);
						downloads.notifyDataSetChanged();
					}
				});
			}
		});

		ImageButton settings = (ImageButton) popupMenu.root.findViewById(R.id.settings);
		settings.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (popupMenu!=null) popupMenu.dismiss();
				l.post(new Runnable(){
					@Override
					public void run() {
						Intent myIntent = new Intent(MainActivity.this, settings.class);
						// The result comes back to onActivityResult under request_settings, which
						// reloads the space and display settings.
						startActivityForResult(myIntent, utility.request_settings);
					}
				});
			}
		});
	}

	/**
	 * Each item row carries a Bundle tag with id_download, link and nome_file; rows without a tag
	 * get no menu. Restart and delete ask for confirmation, and the dialogs cannot be cancelled by
	 * tapping outside.
	 */
	public void ondetailmenu(View v) {
		final Bundle details = (Bundle) v.getTag();
		if (details!=null) {
			popupMenu = new menu(v, R.layout.detailpopupmenu);
			popupMenu.setAnimationStyle(menu.GROW_FROM_CENTER);
			popupMenu.show();

			ImageButton reset = (ImageButton) popupMenu.root.findViewById(R.id.restart);
			reset.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (popupMenu!=null) popupMenu.dismiss();

					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
					alert.setCancelable(false);
					alert.setTitle(details.getString("nome_file"));
					alert.setMessage(R.string.restart_detail);
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The item is stopped through s before its stored state is reset.
							// s.checkother runs after the change and then the list is redrawn;
							// delete and pause follow the same order.
							s.stopdetail(details.getString("id_download"), details.getString("link")); 
							utility.restart(details.getString("id_download"), details.getString("link"), MainActivity.this);
							s.checkother();
							downloads.notifyDataSetChanged();
						}
					});
					alert.show();
				}
			});

			ImageButton delete = (ImageButton) popupMenu.root.findViewById(R.id.delete);
			delete.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (popupMenu!=null) popupMenu.dismiss();

					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
					alert.setCancelable(false);
					alert.setTitle(details.getString("nome_file"));
					alert.setMessage(R.string.delete_detail);
					alert.setIcon(android.R.drawable.ic_dialog_alert);

					alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							s.stopdetail(details.getString("id_download"), details.getString("link"));
							utility.delete(details.getString("id_download"), details.getString("link"), MainActivity.this);
							s.checkother();
							downloads.notifyDataSetChanged();
						}
					});

					alert.show();
				}
			});

			ImageButton resume = (ImageButton) popupMenu.root.findViewById(R.id.resume);
			resume.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (popupMenu!=null) popupMenu.dismiss();
					// Resume stops nothing; it only changes the stored state and then lets
					// s.checkother act on it.
					utility.resume(details.getString("id_download"), details.getString("link"), MainActivity.this);
					downloads.notifyDataSetChanged();
					s.checkother();
				}
			});

			ImageButton copylinks = (ImageButton) popupMenu.root.findViewById(R.id.copylinks);
			copylinks.setOnClickListener(new View.OnClickListener(){
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					if (popupMenu!=null) popupMenu.dismiss();
					String text = utility.getlinks(details.getString("id_download"), details.getString("link"), MainActivity.this);
					// Before API 11 only the older text ClipboardManager exists; newer versions
					// use ClipData.
					if (Build.VERSION.SDK_INT < 11) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						clipboard.setText(text);
					}
					else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
						ClipData clip = ClipData.newPlainText("text", text);
						clipboard.setPrimaryClip(clip);
					}
					Toast.makeText(MainActivity.this, getString(R.string.linkcopied), Toast.LENGTH_SHORT).show();
				}
			});

			ImageButton pause = (ImageButton) popupMenu.root.findViewById(R.id.pausa);
			pause.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (popupMenu!=null) popupMenu.dismiss();
					s.stopdetail(details.getString("id_download"), details.getString("link"));
					utility.pausa(details.getString("id_download"), details.getString("link"), MainActivity.this);
					s.checkother();
					downloads.notifyDataSetChanged();
				}
			});

			ImageButton contadown = (ImageButton) popupMenu.root.findViewById(R.id.download);
			contadown.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (popupMenu!=null) popupMenu.dismiss();
					// In the free build this action only shows a notice whose button opens the
					// marketing link; only the pro build starts the download through s.
					if (free) {
						AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
						alert.setCancelable(false);
						alert.setTitle(utility.getTitle(free, MainActivity.this));
						alert.setMessage(R.string.nopro);
						alert.setIcon(android.R.drawable.ic_dialog_info);
						alert.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								utility.openmarketinglink(free, MainActivity.this);
							}
						});
						
						alert.show();
						
					}
					else s.startdownload(details.getString("id_download"), details.getString("link"));
				}
			});
		}
	}

	/**
	 * The group version of the row menu. The tag Bundle carries id_download and nome, and each
	 * action applies to every item in the group through the utility overloads that take only the
	 * id and through s.stopgroup.
	 */
	public void ongroupmenu(View v) {
		final Bundle details = (Bundle) v.getTag();
		if (details!=null) {
			popupMenu = new menu(v, R.layout.grouppopupmenu);
			popupMenu.setAnimationStyle(menu.GROW_FROM_CENTER);
			popupMenu.show();

			ImageButton rename = (ImageButton) popupMenu.root.findViewById(R.id.renamebutton);
			rename.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (popupMenu!=null) popupMenu.dismiss();

					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
					alert.setTitle(utility.getTitle(free, MainActivity.this));
					alert.setMessage(R.string.rename);

					// The text field starts with the current group name. The soft keyboard is
					// requested when the dialog opens and again, forced, when the field gains
					// focus.
					final EditText input = new EditText(MainActivity.this);

					InputMethodManager mImm = (InputMethodManager) MainActivity.this.getSystemService(INPUT_METHOD_SERVICE);
					mImm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
					input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if(hasFocus) {
								InputMethodManager mImm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
								mImm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
							} 
						}
					});
					input.setText(details.getString("nome"));
					alert.setView(input);

					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString();
							// An empty name is ignored. The keyboard is hidden on both OK and
							// Cancel.
							if (value!=null && value.length()>0) { 
								utility.updateNameDownload(value, details.getString("id_download"), MainActivity.this);
								downloads.notifyDataSetChanged();
							}

							InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
						}
					});

					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
						}
					});
					alert.show();
				}
			});

			ImageButton copylinks = (ImageButton) popupMenu.root.findViewById(R.id.copylinks);
			copylinks.setOnClickListener(new View.OnClickListener(){
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					if (popupMenu!=null) popupMenu.dismiss();
					String text = utility.getlinks(details.getString("id_download"), MainActivity.this);
					if (Build.VERSION.SDK_INT < 11) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						clipboard.setText(text);
					}
					else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
						ClipData clip = ClipData.newPlainText("text", text);
						clipboard.setPrimaryClip(clip);
					}
					Toast.makeText(MainActivity.this, getString(R.string.linkscopied), Toast.LENGTH_SHORT).show();
				}
			});

			ImageButton resume = (ImageButton) popupMenu.root.findViewById(R.id.resume);
			resume.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (popupMenu!=null) popupMenu.dismiss();
					utility.resume(details.getString("id_download"), MainActivity.this);
					downloads.notifyDataSetChanged();
					s.checkother();
				}
			});

			ImageButton delete = (ImageButton) popupMenu.root.findViewById(R.id.delete);
			delete.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (popupMenu!=null) popupMenu.dismiss();
					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
					alert.setCancelable(false);
					alert.setTitle(details.getString("nome"));
					alert.setMessage(R.string.delete_group);
					alert.setIcon(android.R.drawable.ic_dialog_alert);

					alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							s.stopgroup(details.getString("id_download"));
							utility.delete(details.getString("id_download"), MainActivity.this);
							s.checkother();
							downloads.notifyDataSetChanged();
						}
					});

					alert.show();
				}
			});
			
			ImageButton reset = (ImageButton) popupMenu.root.findViewById(R.id.restart);
			reset.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (popupMenu!=null) popupMenu.dismiss();
					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
					alert.setCancelable(false);
					alert.setTitle(details.getString("nome"));
					alert.setMessage(R.string.restart_group);
					alert.setIcon(android.R.drawable.ic_dialog_alert);

					alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// As with single items, the group is stopped before it is reset, then
							// s.checkother runs and the list is redrawn.
							s.stopgroup(details.getString("id_download"));
							utility.restart(details.getString("id_download"), MainActivity.this);
							s.checkother();
							downloads.notifyDataSetChanged();
						}
					});

					alert.show();
				}
			});

			ImageButton pause = (ImageButton) popupMenu.root.findViewById(R.id.pausa);
			pause.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (popupMenu!=null) popupMenu.dismiss();
					s.stopgroup(details.getString("id_download"));
					utility.pausa(details.getString("id_download"), MainActivity.this);
					s.checkother();
					downloads.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Shows the wait indicator and asks s to verify the credentials; the answer arrives later
	 * through checkUte.
	 */
	public void saveAcc(String sito, String username, String password) {
		attendere();
		s.checkUte(sito, username, password);
	}

	@Override
	public void checkUte(boolean continua) {
		super.checkUte(continua);
		if (continua) {
			accounts.save();
		}
		else Toast.makeText(this, R.string.wrong_user, Toast.LENGTH_LONG).show();
	}

}
