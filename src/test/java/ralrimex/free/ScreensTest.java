/*
 * Checks the screens around downloading: the status bar and account drawer of the main screen, the
 * settings screen and what it hands back, the folder browser, and the share activity. Tests start
 * from host.launch or host.prepare, build activities with Robolectric, click their views and check
 * stored values through ui.sql and utility's option getters. An activity started for a result is
 * answered by passing its own intent and a built result intent to shadowOf(...).receiveResult, so
 * the flow between screens runs without switching activities.
 */
package ralrimex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ralrimex.free.fragments.accountsFragment;
import ralrimex.free.fragments.adddownloadsFragment;
import ralrimex.free.general.utility;

/** The status bar and drawer, settings, the folder browser and the share screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Gives the resource id the ImageView's drawable was built from, so icons can be compared with
	 * R.drawable ids.
	 */
	int image(int id, Activity a) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void statusBarShowsSpaceWifiAndTheFreeBuildsSupportText() {
		MainActivity a = host.launch();
		assertTrue(((TextView) a.findViewById(R.id.stato_space)).getText().toString().startsWith("Space: "));
		assertEquals("Wi-Fi connected", ((TextView) a.findViewById(R.id.stato_main)).getText().toString());
		// At launch the icons show Wi-Fi, no speed limit and the play button.
		assertEquals(R.drawable.wifi, image(R.id.iconwifi, a));
		assertEquals(R.drawable.nospeedlimit, image(R.id.speedlimit, a));
		assertEquals(R.drawable.play, image(R.id.bottoneavvia, a));
		// The ads1 container holds a single child view.
		assertEquals(1, ((android.view.ViewGroup) a.findViewById(R.id.ads1)).getChildCount());
		a.findViewById(R.id.supportapp).performClick();
		assertEquals("market://details?id=ralrimex.pro", shadowOf(a).getNextStartedActivity().getDataString());
		a.findViewById(R.id.speedlimit).performClick();
		// Tapping the speed-limit icon switches it to the limited drawable.
		assertEquals(R.drawable.speedlimit, image(R.id.speedlimit, a));
	}

	@Test
	public void drawerRowsOpenTheirPages() throws Exception {
		// an account kept from an earlier session, whose screen is gone
		host.prepare();
		ActivityController<MainActivity> earlier = Robolectric.buildActivity(MainActivity.class).setup();
		host.idle();
		long id = utility.addSitiUser("bob", "pw", "14", earlier.get());
		host.idle();
		earlier.pause().stop().destroy();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.idle();
		ListView drawer = (ListView) a.findViewById(R.id.listaaccount);
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// rows: new account, Direct HTTP/HTTPS, EasyBytez
		assertEquals(3, drawer.getAdapter().getCount());
		// Position 2 is bob's row; clicking it moves the pager to page 1 with bob selected in the
		// account spinner.
		drawer.performItemClick(null, 2, 2);
		host.idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("bob", ((android.os.Bundle) ((Spinner) ui.find(a, adddownloadsFragment.class, R.id.listaacc)).getSelectedItem()).getString("user"));
		// The row's addute button opens page 2, filled with bob's user name and his id_user.
		drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.addute).performClick();
		host.idle();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("bob", ((EditText) ui.find(a, accountsFragment.class, R.id.user)).getText().toString());
		assertEquals(Long.toString(id), ((android.os.Bundle) ((Spinner) ui.find(a, accountsFragment.class, R.id.listaacc)).getSelectedItem()).getString("id_user"));
		pager.setCurrentItem(0);
		// Row 0 opens page 2 with an empty user field and the site list enabled.
		drawer.performItemClick(null, 0, 0);
		host.idle();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("", ((EditText) ui.find(a, accountsFragment.class, R.id.user)).getText().toString());
		assertTrue(ui.find(a, accountsFragment.class, R.id.listasiti).isEnabled());
		// the edit button after "new account" leaves add mode: bob's fields, editable and saved
		drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.addute).performClick();
		host.idle();
		EditText password = (EditText) ui.find(a, accountsFragment.class, R.id.password);
		assertEquals("bob", ((EditText) ui.find(a, accountsFragment.class, R.id.user)).getText().toString());
		assertEquals("pw", password.getText().toString());
		assertTrue(password.isEnabled());
		// The accounts file holds bob with password pw2; filehosts runs a separate server process
		// and points this JVM's proxy and trust store at it, so saving can check the account.
		File files = Files.createTempDirectory("hosts").toFile(), accounts = new File(files, "accounts");
		Files.writeString(accounts.toPath(), "bob:pw2:2099-06-30\n");
		Process server = host.filehosts(files, accounts);
		try {
			password.setText("pw2");
			ui.find(a, accountsFragment.class, R.id.save).performClick();
			// Saving runs off the main thread, so the test polls for up to 20 s until siti_user
			// holds the new password.
			assertTrue(ui.waitfor(20000, () -> "pw2".equals(ui.sql("select password from siti_user where id_user=?", Long.toString(id)))));
		} finally {
			// Destroyed in finally, so the process does not outlive a failed assert.
			server.destroy();
		}
	}

	@Test
	public void settingsStoreEachOptionAndTheMainScreenReloads() throws Exception {
		MainActivity main = host.launch();
		main.findViewById(R.id.mainmenu).performClick();
		shadowOf(host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.settings).performClick();
		host.idle();
		// The intent is kept so the result can be delivered back to the main screen at the end.
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		settings s = Robolectric.buildActivity(settings.class, open).setup().get();
		host.idle();
		CheckBox wifi = (CheckBox) s.findViewById(R.id.checkwifi);
		assertTrue(wifi.isChecked());
		// Tapping the row turns the Wi-Fi-only option off and stores it at once.
		s.findViewById(R.id.lay_checkwifi).performClick();
		assertFalse(utility.options_get_checkwifi(s));
		EditText parallel = (EditText) s.findViewById(R.id.parallel), timeout = (EditText) s.findViewById(R.id.timeout);
		parallel.setText("5");
		timeout.setText("1000");
		// Moving focus from parallel to timeout and back makes each field lose focus once, which
		// stores both; the parallel value 5 comes back as 2 in the field and in config.
		parallel.requestFocus();
		timeout.requestFocus();
		parallel.requestFocus();
		host.idle();
		assertEquals("2", parallel.getText().toString());
		assertEquals("2", ui.sql("select value from config where option='max_con'"));
		// Answering the dialog's negative button starts the store page of the pro package.
		ui.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("market://details?id=ralrimex.pro", shadowOf(s).getNextStartedActivity().getDataString());
		// config keeps 1000, but the getter returns 5000.
		assertEquals("1000", ui.sql("select value from config where option='timeout'"));
		assertEquals(5000, utility.options_get_timeout(s));
		// pro options stay off in the free build
		assertFalse(s.findViewById(R.id.preserve).isEnabled());
		assertFalse(s.findViewById(R.id.valuedim).isEnabled());
		assertFalse(s.findViewById(R.id.dime).isEnabled());
		assertFalse(s.findViewById(R.id.orientation).isEnabled());
		// Tapping the monitor row turns the space check off.
		s.findViewById(R.id.lay_monitor).performClick();
		host.idle();
		assertFalse(utility.options_get_checkspace(s));
		// the folder browser's answer is stored and shown
		s.findViewById(R.id.newpath).performClick();
		Intent browse = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(DirectoryBrowser.class.getName(), browse.getComponent().getClassName());
		File dir = Files.createTempDirectory("down").toFile();
		// The browser's answer arrives under the "resuld_dir" extra, and it is stored as the
		// download path and shown.
		shadowOf(s).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("resuld_dir", dir.getPath()));
		assertEquals(dir.getPath(), utility.options_get_path_down(s));
		assertEquals(dir.getPath(), ((TextView) s.findViewById(R.id.path)).getText().toString());
		// Back finishes settings with RESULT_OK.
		s.onBackPressed();
		host.idle();
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// back on the main screen the space settings are reloaded: no monitor, the new folder
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
		host.idle();
		assertEquals(dir.getPath(), main.path);
		assertEquals(android.view.View.INVISIBLE, main.findViewById(R.id.stato_main).getVisibility());
	}

	@Test
	public void folderBrowserListsOpensMakesAndChooses() throws Exception {
		host.prepare();
		// Two folders and one plain file; the list shows ".." first, then only the folders, -A
		// before b.
		File start = Files.createTempDirectory("browse").toFile();
		new File(start, "b").mkdir();
		new File(start, "-A").mkdir();
		new File(start, "f.txt").createNewFile();
		Intent i = new Intent(host.app(), DirectoryBrowser.class).putExtra("initial_dir", start.getPath()).putExtra("orientation_mode", "P");
		DirectoryBrowser b = Robolectric.buildActivity(DirectoryBrowser.class, i).setup().get();
		ListView list = (ListView) b.findViewById(R.id.list);
		assertEquals("[.., -A, b]", items(list));
		// Position 1 enters -A, and position 0 ("..") goes back up to the start folder.
		list.performItemClick(null, 1, 1);
		assertEquals(new File(start, "-A").getPath(), ((TextView) b.findViewById(R.id.currdir)).getText().toString());
		list.performItemClick(null, 0, 0);
		assertEquals(start.getPath(), ((TextView) b.findViewById(R.id.currdir)).getText().toString());
		// newpath asks for a name, and the confirmation creates that folder under the current one.
		b.newpath(null);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("made");
		ui.yes();
		assertTrue(new File(start, "made").isDirectory());
		// The chosen folder is "made", so creating a folder also moves the browser into it.
		b.selectpath(null);
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals(new File(start, "made").getPath(), shadowOf(b).getResultIntent().getStringExtra("resuld_dir"));
		// Back returns RESULT_CANCELED with the initial folder as "resuld_dir".
		DirectoryBrowser back = Robolectric.buildActivity(DirectoryBrowser.class, i).setup().get();
		back.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		assertEquals(start.getPath(), shadowOf(back).getResultIntent().getStringExtra("resuld_dir"));
	}

	@Test
	public void settingsStoreTheWifiOptionAndFolderBeforeTheServiceIsConnected() throws Exception {
		host.prepare();
		// With the service unbindable, settings runs without a connection, yet both the Wi-Fi
		// option and the folder are still stored.
		shadowOf(host.app()).declareComponentUnbindable(new android.content.ComponentName(host.app(), ralrimex.free.service.service.class));
		settings s = Robolectric.buildActivity(settings.class).setup().get();
		s.findViewById(R.id.lay_checkwifi).performClick();
		assertFalse(utility.options_get_checkwifi(s));
		s.findViewById(R.id.newpath).performClick();
		File dir = Files.createTempDirectory("down").toFile();
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("resuld_dir", dir.getPath()));
		assertEquals(dir.getPath(), utility.options_get_path_down(s));
	}

	/**
	 * Joins the adapter's items as "[a, b]", in adapter order.
	 */
	String items(ListView list) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(i > 0 ? ", " : "").append(list.getAdapter().getItem(i));
		return sb.append("]").toString();
	}

	RalrimexManagerShareActivity share(String text) {
		// A text/plain ACTION_SEND intent aimed straight at the share activity, as a share from
		// another app would arrive.
		Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).setClass(host.app(), RalrimexManagerShareActivity.class);
		RalrimexManagerShareActivity s = Robolectric.buildActivity(RalrimexManagerShareActivity.class, i).setup().get();
		host.idle();
		return s;
	}

	@Test
	public void sharedTextIsStoredListedAndStartedInAddDownloads() {
		host.prepare();
		// Each launch stores its text, so the second activity lists both links.
		share("http://a.example/1");
		RalrimexManagerShareActivity s = share("http://a.example/2");
		ListView list = (ListView) s.findViewById(R.id.shareview);
		assertEquals(2, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		// Deleting row 0 drops the first link and leaves only the second.
		s.deleteshare(row.findViewById(R.id.delete));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("http://a.example/2", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.sharelink)).getText().toString());
		// Continue finishes the share activity.
		s.continue_click(null);
		assertTrue(s.isFinishing());
		RalrimexManagerShareActivity t = share("http://a.example/3");
		// Start opens the main screen with the SHARE extra set to true.
		t.start(null);
		Intent open = shadowOf(t).getNextStartedActivity();
		assertTrue(open.getBooleanExtra("SHARE", false));
		MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		host.idle();
		// The SHARE launch opens page 1, puts every stored link into the links field, each
		// followed by a newline, and empties the share table.
		assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("http://a.example/2\nhttp://a.example/3\n", ((EditText) ui.find(a, adddownloadsFragment.class, R.id.links)).getText().toString());
		assertEquals("0", ui.sql("select count(*) from share"));
		RalrimexManagerShareActivity empty = share("x");
		// The only share row is deleted directly, and deleteshare with a bare view refreshes the
		// list to a single "No downloads" row.
		utility.delete_link(ui.sql("select id from share"), empty);
		empty.deleteshare(new android.view.View(empty));
		ListView none = (ListView) empty.findViewById(R.id.shareview);
		assertEquals("No downloads", ((TextView) none.getAdapter().getView(0, null, none)).getText().toString());
	}
}
