package ralrimex.free;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app launched beside a loopback file server, for the download tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class served {
	FileServer server;
	MainActivity a;

	@Before
	public void open() throws Exception {
		server = new FileServer();
		a = host.launch();
	}

	@After
	public void close() {
		server.close();
	}

	String stato(String link) {
		return ui.sql("select stato from download_dettaglio where link=?", link);
	}

	void queue(String links) throws Exception {
		ui.queue(a, links);
	}

	/** Turns the speed limit on, so that a download lasts long enough to act on it. */
	void limited() {
		ralrimex.free.general.utility.options_set_speedlimit(a, true);
		host.s.setspeedlimit();
	}

	java.io.File local(String name) {
		return new java.io.File(ralrimex.free.general.utility.default_dir(), name);
	}

	void start() {
		a.findViewById(R.id.bottoneavvia).performClick();
		host.idle();
	}
}
