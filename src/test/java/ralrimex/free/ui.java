package ralrimex.free;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.robolectric.shadows.ShadowAlertDialog;

import ralrimex.free.fragments.adddownloadsFragment;
import ralrimex.free.general.utility;

/** What a person does on the screens, for the tests. */
public class ui {
	public static <T extends Fragment> T page(MainActivity a, Class<T> c) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (c.isInstance(f))
				return c.cast(f);
		return null;
	}

	public static View find(MainActivity a, Class<? extends Fragment> c, int id) {
		return page(a, c).getView().findViewById(id);
	}

	/** Types the links on ADD DOWNLOADS and taps save, with the selected account. */
	public static void addlinks(MainActivity a, String text) {
		((EditText) find(a, adddownloadsFragment.class, R.id.links)).setText(text);
		find(a, adddownloadsFragment.class, R.id.save).performClick();
		host.idle();
	}

	public static void answer(int button) {
		((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		host.idle();
	}

	public static void yes() {
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** One value of the stored rows, or null. */
	public static String sql(String query, String... args) {
		SQLiteDatabase db = utility.leggi_impostazioni(host.app());
		try (Cursor c = db.rawQuery(query, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	public static boolean waitfor(long ms, java.util.concurrent.Callable<Boolean> done) throws Exception {
		return host.waitfor(ms, done);
	}

	static int groups(MainActivity a) {
		return page(a, ralrimex.free.fragments.downloadsFragment.class).ad.getGroupCount();
	}

	/** Adds the links, all online, as one group and waits until the downloads page shows it. */
	public static void queue(MainActivity a, String links) throws Exception {
		int n = links.split("\n").length + Integer.parseInt(sql("select count(*) from download_dettaglio")), g = groups(a) + 1;
		addlinks(a, links);
		if (!waitfor(5000, () -> Integer.toString(n).equals(sql("select count(*) from download_dettaglio")) && groups(a) == g))
			throw new AssertionError("links not added");
	}
}
