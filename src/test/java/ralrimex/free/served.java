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

	void start() {
		a.findViewById(R.id.bottoneavvia).performClick();
		host.idle();
	}
}
