/*
 * Runs each file-host site through the app end to end. A wrong password is refused and the right
 * one is stored; then a folder, a file, a link of another site and an unknown file are added and
 * downloaded, and the local bytes are compared with the served folder. One server process, started
 * per class over a temporary folder and an accounts file, serves every site. job holds the shared
 * steps, and each test passes in its site id and links.
 */
package ralrimex.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralrimex.free.fragments.accountsFragment;
import ralrimex.free.fragments.adddownloadsFragment;
import ralrimex.free.general.utility;

/** The file-host jobs against the stand-in server of stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class FileHostsTest {
	static Process server;
	static File files;
	static String a;
	MainActivity main;

	@BeforeClass
	public static void up() throws Exception {
		// Creates a.bin, set/s1.bin and set/s2.bin; every folder link below ends in set.
		files = Files.createTempDirectory("hosts").toFile();
		new File(files, "set").mkdir();
		write("a.bin", 150000);
		write("set/s1.bin", 1000);
		write("set/s2.bin", 2000);
		File accounts = new File(files.getParentFile(), files.getName() + ".accounts");
		// Two accounts, one per line, each with a colon-separated user, password and a third
		// field. The final account-state check expects the first line's third field.
		Files.writeString(accounts.toPath(), "alice:secret:2099-01-01\nbob:pw2:2099-06-30\n");
		server = host.filehosts(files, accounts);
		a = id("a.bin");
	}

	@AfterClass
	public static void down() {
		server.destroy();
	}

	static void write(String name, int n) throws Exception {
		byte[] b = new byte[n];
		// The generator is seeded with the size, as in FileServer.add, so the content depends only
		// on n.
		new Random(n).nextBytes(b);
		Files.write(new File(files, name).toPath(), b);
	}

	/** The stand-in's id of a file: a number made from its path in the folder. */
	static String id(String path) {
		// The OR sets bit 30 (0x40000000 = 1073741824) and the result is printed unsigned. A hash
		// of 5 gives 1073741829, and a negative hash gives a value above 2147483647.
		return Integer.toUnsignedString(path.hashCode() | 0x40000000);
	}

	void saveAccount(String site, String user, String password) {
		Spinner siti = (Spinner) ui.find(main, accountsFragment.class, R.id.listasiti);
		// A site value adds a new account and selects that site in the spinner; null edits the
		// account already in the form.
		if (site != null) {
			ui.find(main, accountsFragment.class, R.id.add).performClick();
			for (int i = 0; i < siti.getCount(); i++)
				if (((Bundle) siti.getItemAtPosition(i)).getString("id_sito").equals(site))
					siti.setSelection(i);
		}
		((EditText) ui.find(main, accountsFragment.class, R.id.user)).setText(user);
		((EditText) ui.find(main, accountsFragment.class, R.id.password)).setText(password);
		// Cleared so toast() sees only the toast from this save.
		ShadowToast.reset();
		ui.find(main, accountsFragment.class, R.id.save).performClick();
		host.idle();
	}

	boolean toast(String text) throws Exception {
		return ui.waitfor(20000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	String accountsOf(String site) {
		return ui.sql("select group_concat(user||'/'||password) from siti_user where id_sito=?", site);
	}

	/** Selects the site's account on ADD DOWNLOADS. */
	void select(String site) {
		Spinner acc = (Spinner) ui.find(main, adddownloadsFragment.class, R.id.listaacc);
		for (int i = 0; i < acc.getCount(); i++)
			if (((Bundle) acc.getItemAtPosition(i)).getString("id_sito").equals(site))
				acc.setSelection(i);
	}

	/** Adds the links; the unknown file is offline, so the dialog's No adds the online ones. */
	void addWithOneOffline(String links, int online) throws Exception {
		ShadowAlertDialog.reset();
		ui.addlinks(main, links);
		// The spinner is a waitDialog, which is itself an AlertDialog, so it is excluded in order
		// to wait for the offline question.
		assertTrue(ui.waitfor(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof waitDialog)));
		android.app.Dialog progress = null;
		// The progress dialog is the last addDownloads among the shown dialogs.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ralrimex.free.dialogs.addDownloads)
				progress = d;
		assertEquals("Offline: 1", ((android.widget.TextView) progress.findViewById(R.id.file_offline)).getText().toString());
		ui.answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ui.waitfor(5000, () -> Integer.toString(online).equals(ui.sql("select count(*) from download_dettaglio")) && ui.groups(main) == 1));
	}

	void downloadAll(String... names) throws Exception {
		main.findViewById(R.id.bottoneavvia).performClick();
		// A lowest state of 3 means every file row has finished.
		assertTrue(ui.waitfor(20000, () -> "3".equals(ui.sql("select min(stato) from download_dettaglio"))));
		for (String n : names)
			assertArrayEquals(Files.readAllBytes(new File(files, n).toPath()), Files.readAllBytes(new File(utility.default_dir(), new File(n).getName()).toPath()));
	}

	/** Account (wrong refused, right saved), links (folder, foreign, unknown) and download. */
	void job(String site, String file, String folder, String foreign, String unknown) throws Exception {
		main = host.launch();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		// the account checks send nothing over plain HTTP
		String plain = System.getProperty("http.proxyPort");
		// Port 1 goes into the standard http.proxyPort property, and the previous value is put
		// back in finally.
		System.setProperty("http.proxyPort", "1");
		try {
			saveAccount(site, "alice", "nope");
			// While the wrong password is checked, the latest dialog is the wait spinner; it is
			// closed by the time the refusal toast shows.
			assertTrue(ShadowDialog.getLatestDialog() instanceof waitDialog);
			assertTrue(toast("Wrong user or password"));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// A refused login stores no account row for the site.
			assertNull(accountsOf(site));
			// The same form is edited again, this time with the right password.
			saveAccount(null, "alice", "secret");
			assertTrue(toast("Site added"));
		} finally {
			System.setProperty("http.proxyPort", plain);
		}
		assertEquals("alice/secret", accountsOf(site));
		// Saving must not leave imp.db in the default directory.
		assertFalse(new File(utility.default_dir(), "imp.db").exists());
		host.idle();
		assertEquals(3, ((android.widget.ListView) main.findViewById(R.id.listaaccount)).getCount());
		select(site);
		// Of the four links, the folder's two files and the file itself are online (3). The
		// foreign link is left out, and the unknown one is the single offline file.
		addWithOneOffline(folder + "\n" + file + "\n" + foreign + "\n" + unknown, 3);
		downloadAll("a.bin", "set/s1.bin", "set/s2.bin");
		// the account state shown is the one the site reported at the download's login
		assertTrue(ui.sql("select stato from siti_user where id_sito=?", site).toLowerCase().startsWith("expire: 2099-01-01"));
	}

	@Test
	public void easybytez() throws Exception {
		job("14", "http://www.easybytez.com/" + a + "/a.bin.html", "http://www.easybytez.com/users/alice/set",
				"http://www.ddlstorage.com/" + a + "/a.bin.html", "http://www.easybytez.com/1234567/none.html");
	}

	@Test
	public void ddlstorage() throws Exception {
		job("10", "http://www.ddlstorage.com/" + a + "/a.bin.html", "http://www.ddlstorage.com/folder/set",
				"http://www.easybytez.com/" + a + "/a.bin.html", "http://ddlstorage.com/1234567/none.html");
		// the login's session cookie is sent once
		ralrimex.free.hosts.ddlstorage h = new ralrimex.free.hosts.ddlstorage(utility.getUtenze(main, true).get(0), null, null, host.s);
		assertTrue(h.controllo_utenza());
		// The first and last positions of xfss= are equal when it occurs only once.
		assertEquals(h.cookie.indexOf("xfss="), h.cookie.lastIndexOf("xfss="));
	}

	@Test
	public void uploaded() throws Exception {
		job("9", "http://uploaded.net/file/" + a, "http://uploaded.net/folder/set", "http://rapidgator.net/file/" + a, "http://ul.to/file/1234567");
	}

	@Test
	public void rapidgator() throws Exception {
		job("13", "http://rapidgator.net/file/" + a + "/a.bin.html", "http://rapidgator.net/folder/set", "http://uploaded.net/file/" + a,
				"http://rapidgator.net/file/1234567/none.html");
	}

	@Test
	public void netload() throws Exception {
		job("1", "http://netload.in/datei" + a + "/a.bin.htm", "http://netload.in/folderset", "http://uploaded.net/file/" + a, "http://netload.in/datei1234567/none.htm");
	}

	@Test
	public void rapidshareAccountKeptFromAnOlderVersion() throws Exception {
		// The account is written straight to the database for site 6, and a new activity is then
		// built.
		utility.addSitiUser("alice", "secret", "6", host.launch());
		main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
		host.idle();
		select("6");
		// Only the first link is online: the foreign one is dropped and the unknown one is
		// offline.
		addWithOneOffline("https://rapidshare.com/files/" + a + "/a.bin\nhttp://uploaded.net/file/" + a + "\nhttps://rapidshare.com/files/1234567/none.bin", 1);
		downloadAll("a.bin");
	}

	@Test
	public void editAnAccountAndDeleteItWithItsDownloads() throws Exception {
		main = host.launch();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		saveAccount("14", "alice", "secret");
		assertTrue(toast("Site added"));
		// A wrong password on edit is refused, and the stored account stays unchanged.
		saveAccount(null, "bob", "wrong");
		assertTrue(toast("Wrong user or password"));
		assertEquals("alice/secret", accountsOf("14"));
		saveAccount(null, "bob", "pw2");
		assertTrue(toast("Site modified"));
		assertEquals("bob/pw2", accountsOf("14"));
		EditText password = (EditText) ui.find(main, accountsFragment.class, R.id.password);
		((android.widget.CheckBox) ui.find(main, accountsFragment.class, R.id.showpassword)).setChecked(true);
		// With show password checked, the field accepts visible text without suggestions.
		assertEquals(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, password.getInputType());
		password.setText("typo");
		// Discard puts the saved password back into the form.
		ui.find(main, accountsFragment.class, R.id.discard).performClick();
		assertEquals("pw2", password.getText().toString());
		utility.options_set_speedlimit(main, true);
		host.s.setspeedlimit();
		select("14");
		ui.queue(main, "http://www.easybytez.com/" + a + "/a.bin.html");
		main.findViewById(R.id.bottoneavvia).performClick();
		File local = new File(utility.default_dir(), "a.bin");
		assertTrue(ui.waitfor(20000, () -> local.length() > 0));
		// Confirming the delete removes the partial local file along with every download and file
		// row.
		ui.find(main, accountsFragment.class, R.id.del).performClick();
		host.idle();
		ui.yes();
		assertTrue(ui.waitfor(5000, () -> !local.exists()));
		assertNull(accountsOf("14"));
		assertEquals("0", ui.sql("select count(*) from download_dettaglio"));
		assertEquals("0", ui.sql("select count(*) from download"));
	}
}
