/*
 * Checks the download rules on the app launched beside the loopback file server by served. The
 * cases are the Wi-Fi-only option, the cap on parallel files, a second file whose name is already
 * downloading, low disk space, the speed and remaining-time figures, losing Wi-Fi mid-download,
 * and a cookie stored under a new account. Tests queue links through served.queue, press start and
 * poll the stored stato with ui.waitfor, because downloads run off the main thread while the main
 * looper must keep being idled.
 */
package ralrimex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import ralrimex.free.general.utility;
import ralrimex.free.hosts.http;

/** The rules that downloading rests on. */
public class RulesTest extends served {
	@Test
	public void wifiOnlyStopsWithoutWifiAndMobileDataServesWhenItIsOff() throws Exception {
		String l = server.add("w.bin", 5000);
		queue(l);
		// On mobile data, with the Wi-Fi-only option still on, start ends downloading at once: the
		// link stays at stato "1" and nothing is written.
		host.wifi(false);
		start();
		assertTrue(ui.waitfor(5000, () -> !host.s.get_indowload()));
		assertEquals("1", stato(l));
		assertFalse(local("w.bin").exists());
		// With the option off, the same link downloads to stato "3".
		utility.options_set_checkwifi(a, false);
		start();
		assertTrue(ui.waitfor(5000, () -> "3".equals(stato(l))));
	}

	@Test
	public void freeBuildDownloadsAtMostTwoFilesAtOnce() throws Exception {
		utility.options_set_max_con(a, 5);
		// The stored 5 reads back as 2.
		assertEquals(2, utility.options_get_max_con(a, true));
		// The speed limit keeps three 300000-byte files running long enough to be sampled.
		limited();
		queue(server.add("p1.bin", 300000) + "\n" + server.add("p2.bin", 300000) + "\n" + server.add("p3.bin", 300000));
		start();
		int most = 0;
		// Samples getcurrentdown twenty times over about two seconds, idling so the service's
		// main-thread posts run; the peak must be exactly 2.
		for (int i = 0; i < 20; i++) {
			host.idle();
			most = Math.max(most, host.s.getcurrentdown());
			Thread.sleep(100);
		}
		assertEquals(2, most);
		start();
	}

	@Test
	public void aNameAlreadyDownloadingFailsTheSecondFile() throws Exception {
		limited();
		// Both links end in same.bin under different paths, so both map to the same local file
		// name.
		String first = server.add("x/same.bin", 400000);
		queue(first);
		start();
		// Waits for bytes on disk, so the first file is surely downloading when the second is
		// queued.
		assertTrue(ui.waitfor(5000, () -> local("same.bin").length() > 0));
		String second = server.add("y/same.bin", 1000);
		queue(second);
		// the state is stored before the reason
		assertTrue(ui.waitfor(5000, () -> "-1".equals(stato(second)) && ui.sql("select errore from errore_dettaglio where link=?", second) != null));
		assertEquals("A file with the same name is already downloading", ui.sql("select errore from errore_dettaglio where link=?", second));
		// The first file is left running with stato "1".
		assertEquals("1", stato(first));
		start();
	}

	@Test
	public void spaceUnderTheMinimumStopsNothingInTheFreeBuild() throws Exception {
		// Worked example: one free 4096-byte block is shown as 4.0 Kb, and 1000 blocks (4096000
		// bytes) are shown as 3.9 Mb; checkspace still returns true and the download finishes.
		ShadowStatFs.registerStats(new File(utility.default_dir()), 1000, 1, 1);
		assertTrue(host.s.checkspace());
		String l = server.add("s.bin", 5000);
		queue(l);
		start();
		assertTrue(ui.waitfor(5000, () -> "3".equals(stato(l))));
		TextView space = (TextView) a.findViewById(R.id.stato_space);
		assertTrue(ui.waitfor(5000, () -> space.getText().toString().equals("Space: 4.0 Kb/3.9 Mb")));
		// The space text keeps the normal colour.
		assertEquals(a.getResources().getColor(R.color.maincolor), space.getCurrentTextColor());
	}

	@Test
	public void speedAndRemainingTimeFigures() {
		Bundle acc = new Bundle();
		acc.putString("id_sito", "8");
		http h = new http(acc, null, "http://127.0.0.1/f", host.s);
		// Worked example: 3000000 bytes over 4500 ms give 750000, which is 3000000 / 4, so the
		// elapsed time counts as whole seconds.
		h.start_time = new Date(new Date().getTime() - 4500);
		h.fatto = 3000000;
		assertEquals(750000.0, host.s.getVelocita(h), 0.1);
		// 3000000 / 1048576 is about 2.86, shown as 2.9 Mb.
		assertEquals("2.9 Mb", utility.getDim(3000000));
		// Worked example: (3660500 - 500) / 1000 = 3660 s, shown as 1h 1m; (90500 - 500) / 1000 =
		// 90 s, shown as 1m30s; a first argument of 0 gives an empty string.
		assertEquals(" - 1h 1m", utility.getremain(1000, 3660000 + 500, 500));
		assertEquals(" -  1m30s", utility.getremain(1000, 90500, 500));
		assertEquals("", utility.getremain(0, 1000, 10));
	}

	@Test
	public void lostWifiStopsDownloadingAndTheMainScreenFollows() throws Exception {
		limited();
		String l = server.add("long.bin", 400000);
		queue(l);
		start();
		assertTrue(ui.waitfor(5000, () -> local("long.bin").length() > 0));
		android.app.NotificationManager nm = (android.app.NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// One notification is posted while the file downloads.
		assertEquals(1, org.robolectric.Shadows.shadowOf(nm).size());
		// Losing Wi-Fi stops every download, turns the status text red and leaves the link queued
		// with stato "1".
		host.wifi(false);
		assertTrue(ui.waitfor(5000, () -> !host.s.get_indowload() && host.s.getcurrentdown() == 0));
		TextView state = (TextView) a.findViewById(R.id.stato_main);
		assertEquals("No Wi-Fi: downloads stopped", state.getText().toString());
		assertEquals(a.getResources().getColor(R.color.redalert), state.getCurrentTextColor());
		assertEquals("1", stato(l));
		// Once Wi-Fi is back and the broadcast has run, the status text changes to the connected
		// message.
		host.wifi(true);
		host.idle();
		assertEquals("Wi-Fi connected", state.getText().toString());
	}

	@Test
	public void aCookieSavedAfterANewAccountIsStoredUnderIt() {
		long id = utility.addSitiUser("alice", "secret", "14", a);
		// An id of -1 stores the cookie under the account just added, so reading it by that id
		// returns it.
		utility.setcookie("c=1", -1, a);
		assertEquals("c=1", utility.getcookie((int) id, a));
	}
}
