package ralrimex.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import ralrimex.free.general.utility;
import ralrimex.free.service.service;

/**
 * The host's part that Android does and Robolectric does not: the service created and bound, the
 * network state and the disk figures. The start and the tests launch the app through it.
 */
public class host {
	public static service s;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates the service as Android would and hands its binder to bindService. */
	public static void prepare() {
		// a new process: the support library's broadcast manager is a static of the last one
		try {
			java.lang.reflect.Field last = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
			last.setAccessible(true);
			last.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// a new device: no downloads (or settings of an older version) left in the shared folder from
		// an earlier run in this JVM; the database is in the app's own folder, new for each test
		File[] old = new File(utility.default_dir()).listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		wifi(true);
		disk();
		s = Robolectric.buildService(service.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), service.class), s.onBind(null));
	}

	/** Real free and total space of the download folder's disk. */
	public static void disk() {
		File f = new File(utility.default_dir());
		ShadowStatFs.registerStats(f, (int) (f.getTotalSpace() / 4096), (int) (f.getFreeSpace() / 4096), (int) (f.getUsableSpace() / 4096));
	}

	public static void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		// Android tells the registered receivers that the network changed
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Starts the file-host stand-in (stubs/server/FileHosts.java) as its own process on the given
	 * files and accounts, and points this JVM at it: its proxy port for http and https, and its
	 * certificate as the trust store. The host names in the code stay.
	 */
	public static Process filehosts(File files, File accounts) throws Exception {
		int port;
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/FileHosts.java", files.getPath(), accounts.getPath(), Integer.toString(port))
				.redirectErrorStream(true).start();
		java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
		String ready = out.readLine();
		if (ready == null || !ready.startsWith("ready"))
			throw new IllegalStateException("file-host stand-in did not start: " + ready);
		new Thread(() -> out.lines().forEach(System.out::println)).start();
		for (String proto : new String[] { "http", "https" }) {
			System.setProperty(proto + ".proxyHost", "127.0.0.1");
			System.setProperty(proto + ".proxyPort", Integer.toString(port));
		}
		System.setProperty("javax.net.ssl.trustStore", new File("stubs/hosts.p12").getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
		return p;
	}

	/** Launches MainActivity as the launcher does, with the service bound. */
	public static MainActivity launch() {
		prepare();
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MainActivity.class);
		MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		idle();
		return a;
	}

	/** Runs what is posted to the main thread, delayed posts included. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
	}

	/** Idles the main thread while background work goes on, until done holds or ms pass. */
	public static boolean waitfor(long ms, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			if (done.call())
				return true;
			Thread.sleep(50);
		}
		idle();
		return done.call();
	}

	/** Renders the activity's window to target/screens/NAME.png. */
	public static void screen(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
