/*
 * Drives the popup menus of the downloads list and the main menu against a loopback FileServer
 * holding two files that are queued as one group. Each test opens a popup through menu(i) or the
 * main menu button, taps a button, answers any dialog with ui.answer or ui.yes, and checks the
 * stored stato and nome columns, the clipboard, toasts, started intents and local files. The
 * @Before adds both links and waits for the group, so every test starts from one group of two
 * files. The @After shuts the server down.
 */
package ralrimex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralrimex.free.adapters.downloadsAdapter;
import ralrimex.free.fragments.downloadsFragment;
import ralrimex.free.general.utility;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	FileServer server;
	MainActivity a;
	/**
	 * The two links returned by server.add, in the order they are queued.
	 */
	String l1, l2;

	@Before
	public void open() throws Exception {
		server = new FileServer();
		a = host.launch();
		l1 = server.add("one.bin", 1000);
		l2 = server.add("two.bin", 2000);
		ui.addlinks(a, l1 + "\n" + l2);
		// The links are saved off the main thread, so the test polls for up to five seconds; a
		// group count of 1 shows both links went into one group.
		assertTrue(ui.waitfor(5000, () -> ui.page(a, downloadsFragment.class).ad.getGroupCount() == 1));
	}

	@After
	public void close() {
		server.close();
	}

	/**
	 * Expands group 0 and idles, so row 0 is the group header and rows 1 and 2 are its two files,
	 * which menu(i) relies on.
	 */
	ExpandableListView list() {
		ExpandableListView list = (ExpandableListView) ui.find(a, downloadsFragment.class, R.id.listadownloads);
		list.expandGroup(0);
		host.idle();
		return list;
	}

	/** Taps the menu button of the list's row at position i and returns the popup's view. */
	View menu(int i) {
		ExpandableListView list = list();
		// Robolectric lays nothing out by itself, so the list is measured and laid out at 480x800
		// before getChildAt can return row views.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.getChildAt(i).findViewById(R.id.menubutton).performClick();
		host.idle();
		return shadowOf(host.app()).getLatestPopupWindow().getContentView();
	}

	void tap(View menu, int id) {
		menu.findViewById(id).performClick();
		host.idle();
	}

	/**
	 * Null once the link's row is deleted, which the delete asserts rely on.
	 */
	String stato(String link) {
		return ui.sql("select stato from download_dettaglio where link=?", link);
	}

	String clipboard() {
		return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	Intent started() {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void fileMenuButtonsDoTheirJobs() throws Exception {
		// A paused file stores stato "2", and resume puts it back to "1".
		tap(menu(1), R.id.pausa);
		assertEquals("2", stato(l1));
		tap(menu(1), R.id.resume);
		assertEquals("1", stato(l1));
		tap(menu(1), R.id.copylinks);
		// Copying from a file row copies only that link, followed by a newline.
		assertEquals(l1 + "\n", clipboard());
		assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
		// The download button opens a dialog, and its negative button starts the store page of the
		// pro package.
		tap(menu(1), R.id.download);
		ui.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("market://details?id=ralrimex.pro", started().getDataString());
		// The local file is created by hand so that restart and delete can be seen to remove it.
		File local = new File(utility.default_dir(), "one.bin");
		local.createNewFile();
		// After the confirmation, restart deletes the local copy and leaves the link queued with
		// stato "1".
		tap(menu(1), R.id.restart);
		ui.yes();
		assertFalse(local.exists());
		assertEquals("1", stato(l1));
		local.createNewFile();
		// Delete removes only l1's row; l2's row keeps stato "1".
		tap(menu(1), R.id.delete);
		ui.yes();
		assertFalse(local.exists());
		assertNull(stato(l1));
		assertEquals("1", stato(l2));
	}

	@Test
	public void groupMenuButtonsDoTheirJobs() throws Exception {
		tap(menu(0), R.id.renamebutton);
		// An empty name is not stored, so the group keeps the name one.bin.
		AlertDialogs.input().setText("");
		ui.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("one.bin", ui.sql("select nome from download"));
		tap(menu(0), R.id.renamebutton);
		AlertDialogs.input().setText("holiday");
		ui.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("holiday", ui.sql("select nome from download"));
		tap(menu(0), R.id.copylinks);
		// Copying from the group copies every link in queue order, each followed by a newline.
		assertEquals(l1 + "\n" + l2 + "\n", clipboard());
		tap(menu(0), R.id.pausa);
		// min(stato) of "2" shows that both files were paused, and max(stato) of "1" shows that
		// both were resumed.
		assertEquals("2", ui.sql("select min(stato) from download_dettaglio"));
		tap(menu(0), R.id.resume);
		assertEquals("1", ui.sql("select max(stato) from download_dettaglio"));
		File local = new File(utility.default_dir(), "two.bin");
		local.createNewFile();
		tap(menu(0), R.id.restart);
		ui.yes();
		assertFalse(local.exists());
		// Deleting the group removes its download rows and empties the adapter.
		tap(menu(0), R.id.delete);
		ui.yes();
		assertEquals("0", ui.sql("select count(*) from download"));
		assertEquals(0, ui.page(a, downloadsFragment.class).ad.getGroupCount());
	}

	@Test
	public void mainMenuButtonsDoTheirJobs() throws Exception {
		View mainmenu = a.findViewById(R.id.mainmenu);
		mainmenu.performClick();
		host.idle();
		// the menu is centred on the screen
		View shown = shadowOf(host.app()).getLatestPopupWindow().getContentView();
		// Worked example: with a 480-pixel screen and a 200-pixel row of buttons, the popup's x is
		// (480 - 200) / 2 = 140.
		int buttons = ((android.view.ViewGroup) shown).getChildAt(1).getWidth();
		assertEquals((a.getResources().getDisplayMetrics().widthPixels - buttons) / 2, ((android.view.WindowManager.LayoutParams) shown.getRootView().getLayoutParams()).x);
		tap(shadowOf(host.app()).getLatestPopupWindow().getContentView(), R.id.web);
		assertEquals("market://details?id=ralrimex.pro", started().getDataString());
		mainmenu.performClick();
		tap(shadowOf(host.app()).getLatestPopupWindow().getContentView(), R.id.info);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.versione)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.textcopyright)).getText().toString().contains("" + Calendar.getInstance().get(Calendar.YEAR)));
		// The analytics link in the about dialog starts a view of the privacy page.
		about.findViewById(R.id.analytics).performClick();
		assertEquals("http://www.google.com/analytics/learn/privacy.html", started().getDataString());
		about.dismiss();
		// one file downloaded, one paused: clear keeps the paused one
		tap(menu(2), R.id.pausa);
		a.findViewById(R.id.bottoneavvia).performClick();
		assertTrue(ui.waitfor(10000, () -> "3".equals(stato(l1))));
		mainmenu.performClick();
		// Clear removes the finished row and keeps the paused one.
		tap(shadowOf(host.app()).getLatestPopupWindow().getContentView(), R.id.clear);
		assertNull(stato(l1));
		assertEquals("2", stato(l2));
		mainmenu.performClick();
		tap(shadowOf(host.app()).getLatestPopupWindow().getContentView(), R.id.settings);
		Intent settings = started();
		// The settings entry starts the settings activity.
		assertEquals(settings.class.getName(), settings.getComponent().getClassName());
	}

	static class AlertDialogs {
		/**
		 * The rename dialog's custom view is the EditText that the group tests type into.
		 */
		static EditText input() {
			return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		}
	}
}
