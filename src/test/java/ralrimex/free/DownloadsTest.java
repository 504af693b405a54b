/*
 * Robolectric tests of the download list against files served over HTTP. They cover adding links
 * through the offline dialog, keeping groups after the list page is rebuilt, full and resumed
 * downloads, pause, error rows, the speed limit, and files that go offline. Most checks poll a
 * condition with a timeout rather than asserting at once.
 */
package ralrimex.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ImageButton;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ralrimex.free.fragments.downloadsFragment;
import ralrimex.free.general.utility;

public class DownloadsTest extends served {
	int groups() {
		return ui.groups(a);
	}

	/**
	 * Counts download_dettaglio rows and returns the count as text, so it compares directly with
	 * the expected strings.
	 */
	String files() {
		return ui.sql("select count(*) from download_dettaglio");
	}

	@Test
	public void addDirectLinksWithTheOfflineDialogsThreeAnswers() throws Exception {
		String good = server.add("a.bin", 1000);
		// Text with no link adds no group.
		ui.addlinks(a, "abcd");
		assertEquals(0, groups());
		android.widget.EditText field = (android.widget.EditText) ui.find(a, ralrimex.free.fragments.adddownloadsFragment.class, R.id.links);
		ui.find(a, ralrimex.free.fragments.adddownloadsFragment.class, R.id.paste).performClick();
		// Pasting with an empty clipboard only shows a toast.
		assertEquals("The clipboard is empty", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		((android.content.ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText("t", good));
		ui.find(a, ralrimex.free.fragments.adddownloadsFragment.class, R.id.paste).performClick();
		assertEquals(good, field.getText().toString());
		String links = good + "\n" + server.url("missing.bin");
		// Neutral adds nothing, No adds only the online file, and Yes adds both, so the file rows
		// go 0, then 1, then 1 + 2 = 3.
		int[] answers = { DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE };
		String[] expected = { "0", "1", "3" };
		for (int i = 0; i < 3; i++) {
			ui.addlinks(a, links);
			assertTrue(ui.waitfor(5000, () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
					&& org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing()));
			if (i == 0) {
				// the progress dialog has counted both files
				android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getShownDialogs().get(0);
				assertEquals("Online: 1", ((android.widget.TextView) progress.findViewById(R.id.file_online)).getText().toString());
				assertEquals("Offline: 1", ((android.widget.TextView) progress.findViewById(R.id.file_offline)).getText().toString());
				assertEquals("2 / 2", ((android.widget.TextView) progress.findViewById(R.id.file_text)).getText().toString());
			}
			ui.answer(answers[i]);
			final String want = expected[i];
			assertTrue(ui.waitfor(5000, () -> want.equals(files())));
			// Reset so the next round waits for its own dialog rather than this one.
			org.robolectric.shadows.ShadowAlertDialog.reset();
		}
		// The No and Yes rounds each add one group and the neutral round adds none, which gives
		// two.
		assertTrue(ui.waitfor(5000, () -> groups() == 2));
		assertEquals("a.bin", ui.sql("select nome from download order by id_download"));
	}

	@Test
	public void theListShowsTheGroupsAgainWhenItsPageIsMadeAnew() throws Exception {
		queue(server.add("v.bin", 1000));
		downloadsFragment f = ui.page(a, downloadsFragment.class);
		// Detaching and attaching the fragment rebuilds its view, and the list must show the
		// queued group again.
		a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
		a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
		assertEquals(1, ((android.widget.ExpandableListView) f.getView().findViewById(R.id.listadownloads)).getExpandableListAdapter().getGroupCount());
	}

	/**
	 * Gives the resource id the start button's drawable was made from, which is play or pause.
	 */
	int button() {
		return shadowOf(((ImageButton) a.findViewById(R.id.bottoneavvia)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startDownloadsWholeFilesAndShowsThemFinished() throws Exception {
		String l1 = server.add("one.bin", 300000), l2 = server.add("two.bin", 70000);
		queue(l1 + "\n" + l2);
		assertEquals(R.drawable.play, button());
		start();
		// State 3 is the one the list shows as finished further down.
		assertTrue(ui.waitfor(10000, () -> "3".equals(stato(l1)) && "3".equals(stato(l2))));
		// The local copies must equal the served bytes exactly.
		assertArrayEquals(Files.readAllBytes(new File(server.dir, "one.bin").toPath()), Files.readAllBytes(local("one.bin").toPath()));
		assertArrayEquals(Files.readAllBytes(new File(server.dir, "two.bin").toPath()), Files.readAllBytes(local("two.bin").toPath()));
		// nothing left to do: downloading stops by itself and the button shows play again
		assertTrue(ui.waitfor(5000, () -> !host.s.get_indowload() && button() == R.drawable.play));
		android.widget.ExpandableListView list = (android.widget.ExpandableListView) ui.find(a, downloadsFragment.class, R.id.listadownloads);
		list.expandGroup(0);
		host.idle();
		android.view.View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
		assertEquals("one.bin", ((android.widget.TextView) group.findViewById(R.id.nome)).getText().toString());
		assertEquals("Direct HTTP/HTTPS (nouser)", ((android.widget.TextView) group.findViewById(R.id.nomesito)).getText().toString());
		android.view.View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		assertEquals("finished", ((android.widget.TextView) row.findViewById(R.id.stato)).getText().toString());
		assertEquals("100%", ((ralrimex.free.general.TextProgressBar) row.findViewById(R.id.progress)).getText());
		// 300000 bytes / 1024 = 292.97, shown rounded as 293.0 Kb of 293.0 Kb.
		assertTrue(((android.widget.TextView) row.findViewById(R.id.dimensione)).getText().toString().startsWith("293.0 Kb/293.0 Kb"));
	}

	@Test
	public void pauseStopsDownloadingAndKeepsTheFileQueued() throws Exception {
		limited();
		String l = server.add("slow.bin", 600000);
		queue(l);
		start();
		// Waits until bytes arrive, so the pause hits a running download.
		assertTrue(ui.waitfor(5000, () -> local("slow.bin").length() > 0));
		assertEquals(R.drawable.pause, button());
		// A second press pauses: downloading stops, the button shows play again, and the file
		// stays in state 1 with a partial local copy.
		start();
		assertFalse(host.s.get_indowload());
		assertEquals(R.drawable.play, button());
		assertTrue(ui.waitfor(5000, () -> host.s.getcurrentdown() == 0));
		assertEquals("1", stato(l));
		assertTrue(local("slow.bin").length() < 600000);
	}

	@Test
	public void partialFileResumesWithRange() throws Exception {
		String l = server.add("part.bin", 200000);
		byte[] all = Files.readAllBytes(new File(server.dir, "part.bin").toPath());
		queue(l);
		// A local file of 150000 bytes exists before the download starts.
		Files.write(local("part.bin").toPath(), java.util.Arrays.copyOf(all, 150000));
		start();
		assertTrue(ui.waitfor(10000, () -> "3".equals(stato(l))));
		// The resumed request starts 65536 bytes before the local length, at 150000 - 65536 =
		// 84464, and the whole file is then rebuilt exactly.
		assertEquals("[bytes=" + (150000 - 65536) + "-]", server.ranges.toString());
		assertArrayEquals(all, Files.readAllBytes(local("part.bin").toPath()));
	}

	@Test
	public void failingFileIsMarkedErrorWithItsReason() throws Exception {
		server.add("bad.bin", 100000);
		// Links under broken/ fail on the download itself. The row ends in state -1 with an error
		// text that holds the status 500.
		String l = server.url("broken/bad.bin");
		queue(l);
		start();
		assertTrue(ui.waitfor(10000, () -> "-1".equals(stato(l)) && ui.sql("select errore from errore_dettaglio where link=?", l) != null));
		assertTrue(ui.sql("select errore from errore_dettaglio where link=?", l).contains("500"));
	}

	@Test
	public void speedLimitKeepsTheDownloadNearTheStoredSpeed() throws Exception {
		String fast = server.add("fast.bin", 250000), slow = server.add("limited.bin", 250000);
		queue(fast);
		long t0 = System.currentTimeMillis();
		start();
		assertTrue(ui.waitfor(10000, () -> "3".equals(stato(fast))));
		// The time for an unlimited download of 250000 bytes serves as the baseline.
		long unlimited = System.currentTimeMillis() - t0;
		assertTrue(ui.waitfor(5000, () -> !host.s.get_indowload()));
		// The limit is switched on through its view, and the option is then read back.
		a.findViewById(R.id.speedlimit).performClick();
		assertTrue(utility.options_get_speedlimit(a));
		queue(slow);
		t0 = System.currentTimeMillis();
		start();
		assertTrue(ui.waitfor(15000, () -> "3".equals(stato(slow))));
		long limited = System.currentTimeMillis() - t0;
		// This is the measured speed over the stored limit. For example, 250000 bytes in 5000 ms
		// is 50000 bytes/s, which gives a ratio of 1.0 for a limit of 50000.
		double ratio = 250000.0 * 1000 / limited / utility.options_get_speedvalue(a);
		assertTrue("speed/limit " + ratio, ratio > 0.5 && ratio < 1.1);
		// The limited run must also take more than three times as long as the unlimited one.
		assertTrue(limited > 3 * unlimited);
	}

	@Test
	public void fileOfflineWhenItsTurnComesStaysQueued() throws Exception {
		String l = server.add("gone.bin", 1000);
		queue(l);
		// The file is removed after queuing, so only the check at download time finds it gone.
		new File(server.dir, "gone.bin").delete();
		start();
		assertTrue(ui.waitfor(5000, () -> host.s.getcurrentdown() == 0));
		// The file stays queued in state 1 and no local file is created.
		assertEquals("1", stato(l));
		assertFalse(local("gone.bin").exists());
	}
}
