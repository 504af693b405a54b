/*
 * Launches the main screen with the service bound and checks the three pager titles and the
 * account drawer. It then checks that account rows written into a database file in the shared
 * download folder are read by utility.getUtenze, after which that file is gone.
 */
package ralrimex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrimex.free.general.utility;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void opensWithPagesAndDrawerAccounts() {
		// host.launch empties the shared folder, sets Wi-Fi on, creates and binds the service and
		// idles the main looper, so the pager and drawer are filled before the asserts.
		MainActivity a = host.launch();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertEquals("DOWNLOADS", pager.getAdapter().getPageTitle(0));
		assertEquals("ADD DOWNLOADS", pager.getAdapter().getPageTitle(1));
		assertEquals("ACCOUNTS", pager.getAdapter().getPageTitle(2));
		ListView drawer = (ListView) a.findViewById(R.id.listaaccount);
		// With no saved account the drawer has two rows, and row 1 is the direct HTTP/HTTPS entry.
		assertEquals(2, drawer.getAdapter().getCount());
		TextView row = (TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.testo);
		assertTrue(row.getText().toString().startsWith("Direct HTTP/HTTPS"));
	}

	@Test
	public void accountsOfAnOlderVersionLeaveTheSharedFolder() {
		// prepare empties utility.default_dir() at launch, so imp.db exists there only because
		// this test makes it.
		File old = new File(utility.default_dir(), "imp.db");
		SQLiteDatabase db = new DbHelper(host.app(), old.getPath(), null).getWritableDatabase();
		db.execSQL("INSERT INTO SITI_USER (user,password,id_sito) VALUES ('alice','secret',14)");
		db.close();
		assertEquals("alice", utility.getUtenze(host.app(), true).get(0).getString("user"));
		// The read returns alice's row and also removes the file from the shared folder.
		assertFalse(old.exists());
	}
}
