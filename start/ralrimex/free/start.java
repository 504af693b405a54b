package ralrimex.free;

import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app under Robolectric as Android opens it and writes what it shows to
 * target/screens/ (the three pages and the drawer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class start {
	@Test
	public void run() throws Exception {
		MainActivity a = host.launch();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		String[] names = { "downloads", "adddownloads", "accounts" };
		for (int i = 0; i < names.length; i++) {
			pager.setCurrentItem(i, false);
			host.idle();
			host.screen(a, names[i]);
		}
		pager.setCurrentItem(0, false);
		((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		host.idle();
		host.screen(a, "drawer");
		System.out.println("Screens written to target/screens/");
	}
}
