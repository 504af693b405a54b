package ralrimex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void opensWithPagesAndDrawerAccounts() {
		MainActivity a = host.launch();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertEquals("DOWNLOADS", pager.getAdapter().getPageTitle(0));
		assertEquals("ADD DOWNLOADS", pager.getAdapter().getPageTitle(1));
		assertEquals("ACCOUNTS", pager.getAdapter().getPageTitle(2));
		ListView drawer = (ListView) a.findViewById(R.id.listaaccount);
		assertEquals(2, drawer.getAdapter().getCount());
		TextView row = (TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.testo);
		assertTrue(row.getText().toString().startsWith("Direct HTTP/HTTPS"));
	}
}
