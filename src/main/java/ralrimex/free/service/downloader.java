/*
 * Runs one download on its own thread, working with the owning service. It first checks free space
 * and wifi. It then gets a host handler for the download and account bundles. Unless the file is
 * offline, it opens the local file and resumes one buffer short of its current length using a
 * Range header. It reads the response headers to learn the total size, then streams the body into
 * the file while throttling and reporting progress. A stop is signalled through termina or the
 * service's indowload flag, and delete removes the partial file on a stop. The finally block
 * updates the service's record, and when the download was not stopped it starts the next one.
 */
package ralrimex.free.service;

import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Locale;

import ralrimex.free.R;
import ralrimex.free.general.utility;
import ralrimex.free.hosts.generalhost;

public class downloader extends Thread {
	private service service;
	Bundle down;
	Bundle acc;
	/**
	 * Set true on a stop; the finally block also sets it before calling checkother.
	 */
	boolean termina = false;
	generalhost host = null;
	public boolean delete = false;
	
	public downloader(Bundle down, Bundle acc, service service) {
		this.down = down;
		this.acc = acc;
		this.service = service;
	}

	/**
	 * 65536 bytes: the size of each read and of the resume rollback.
	 */
	public static int buffer_lenght = 64 * 1024;

	public void run() {
		HttpURLConnection urlConnection = null;
		BufferedInputStream in = null;
		RandomAccessFile fi = null;
		byte[] buffer = new byte[buffer_lenght];
		File file = null;
		// Holds the byte count of the previous read. It is added to fatto at the top of the next
		// pass, so fatto never counts the chunk being written.
		int g = 0;

		if (!(service.checkspace())) {
			utility.info("SPAZIO INSUFFICIENTE");
			service.stop_dowload();
			return;
		} else if (!(service.checkwifi())) {
			utility.info("NOWIFI");
			service.stop_dowload();

		} else {

			host = service.getHost(down, acc);
			host.check(null);
			if (!host.file.offline) {

				try {
					// INIZIALIZZO LA STRUTTURA DATI
					String path_local = utility.add_slash(utility
							.check_path(host.path_local));
					if (!service.checknome(host)) {
						// Strips ?, / and \ from the name so the file lands directly in
						// path_local.
						file = new File(path_local
								+ host.file.nome.replace("?", "")
										.replace("/", "").replace("\\", ""));
						file.createNewFile();
						// The resume point goes one buffer back to fetch the last chunk again:
						// 200000 bytes gives 134464, and any length under 65536 restarts from 0.
						host.fatto = file.length();
						if (host.fatto < buffer_lenght) {
							host.fatto = 0;
						} else {
							host.fatto = host.fatto - buffer_lenght;
						}

						fi = new RandomAccessFile(file, "rw");
					} else {
						throw new Exception(
								service.getString(R.string.error_already));
					}
					// Later writes overwrite from the resume point onward.
					fi.seek(host.fatto);
					urlConnection = host.prepareconnection(host.file.url);

					// SETTO I PARAMETRI
					urlConnection.setDoInput(true);

					// Only plain HTTP sites get redirect following, an explicit GET and an Accept
					// header.
					if (host.id_sito.equals(utility.sito_http)) {
						utility.info("SITO HTTP");
						urlConnection.setInstanceFollowRedirects(true);
						urlConnection.setRequestMethod("GET");
						urlConnection.setRequestProperty("Accept",
								"*/*");

					}

					urlConnection.setRequestProperty("cookie", host.cookie);

					if (host.fatto > 0) {
						urlConnection.setRequestProperty("range", "bytes="
								+ host.fatto + "-");
					}

					// CONNETTO
					urlConnection.connect();
					// Headers are read from index 1, and the loop stops at the first null key.
					int i = 1;
					while (true) {
						String key = urlConnection.getHeaderFieldKey(i);

						if (key == null)
							break;

						utility.info(key);
						utility.info(urlConnection.getHeaderField(i));

						// On a resume, the total is the text after "/": "bytes
						// 134464-999999/1000000" gives 1000000. A parse failure sets the size to
						// 0, which turns off progress reports and the final size check.
						if (key.toLowerCase(Locale.ITALIAN).equals(
								"content-range")) {
							if (host.fatto > 0) {
								int g1 = urlConnection.getHeaderField(i)
										.indexOf("/");
								try {
									host.file.size = Long.parseLong(urlConnection
											.getHeaderField(i).substring(g1 + 1));
								} catch (Exception e) {
									utility.errore(e);
									host.file.size = 0;
								}
							}
						}

						// Content-Length is the total only for a download from the start.
						if (key.toLowerCase(Locale.ITALIAN).equals(
								"content-length")) {
							if (host.fatto == 0) {

								try {
									host.file.size = Long
											.parseLong(urlConnection
													.getHeaderField(i));
								} catch (Exception e) {
									utility.errore(e);
									host.file.size = 0;
								}
							}

						}

						i++;

					}

					host.aggiorna_dettaglio();
					host.aggiorna_scaricato();
					in = new BufferedInputStream(urlConnection.getInputStream());
					utility.info("Response:"
							+ urlConnection.getResponseCode());

					// A 200 status means the whole file is coming, so the file and the counter are
					// cleared.
					if (urlConnection.getResponseCode() == 200) {
						host.fatto = 0;
						fi.seek(0);
						fi.setLength(0);
					}

					utility.info("INIZIO SCARICO");
					host.start_time = new Date();
					host.init_fatto = host.fatto;
					do {

						host.fatto = host.fatto + g;

						g = in.read(buffer, 0, buffer_lenght);

						// The stop check runs after the read and before the write, so a chunk read
						// when a stop arrives is dropped.
						if (termina || !service.indowload) {
							termina = true;
							fi.close();
							throw new Exception("TERMINO JOB");

						}

						if (g > 0) {
							fi.write(buffer, 0, g);
							service.limitvelocita(g, service.velocitatotale);
							if (service != null) {
								if (host.file.size > 0) {
									// Percent uses long arithmetic: fatto 500000 of 1000000 gives
									// 50.
									service.setprogress(
											host.file.nome,
											(int) ((host.fatto * 100) / host.file.size));

								}
							}

						}

					} while (g > 0);

					host.aggiorna_scaricato();
					// The size check runs only when the total size is known.
					if (file.length() != host.file.size && host.file.size > 0) {
						throw new Exception("ERRORE FILE SIZE");
					}
					host.imposta_stato(utility.stato_finito);
					utility.info("FINE SCARICO");

				} catch (Exception e) {
					utility.errore(e);
					// Only a failure that is not a stop marks an error. A stop with delete set
					// closes and removes the partial file.
					if (!termina) {
						host.imposta_stato(utility.stato_errore);
						host.salva_errore(e);
					} else if (delete && fi != null && file != null) {
						try {

							fi.close();
							utility.info("DELETE CRED: "
									+ file.getAbsolutePath());
							
							if (file.exists() && file.isFile()) {
								file.delete();
							}
						} catch (Exception e1) {
							utility.errore(e1);
						}
					}
					host.aggiorna_scaricato();
				} finally {

					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							utility.errore(e);
						}

					}

					if (urlConnection != null) {
						urlConnection.disconnect();
					}

					if (fi != null) {
						try {
							fi.close();
						} catch (Exception e) {
							utility.errore(e);
						}

					}

					service.updateDownload(down.getString("link"),
							down.getString("id_download"));
					service.removeTerminated();
					// Resets the service's last_p counter when this download ends.
					service.last_p = 0;
					if (!termina) {
						// the work is over: the scheduler started here must not count this one
						termina = true;
						service.checkother();
					}

				}
			} else {
				this.service.changecred();

			}
		}
	}
}
