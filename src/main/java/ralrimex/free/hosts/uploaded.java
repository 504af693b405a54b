/*
 * Checks links to one file-hosting service and logs in to it, as a subclass of generalhost.
 * controllo_file fetches a link's first chunk and decides from it whether the link is the file
 * itself, an error page or a page with a download form, then fills in the url, name, size and
 * offline flag of file. controllo_utenza posts the credentials and then loads the account page
 * with the collected cookies. It adds every Set-Cookie value to the shared cookie string and
 * reports success only if that string then contains "auth". The static check_uploaded keeps only
 * this host's links and expands folder links into one link per file.
 */
package ralrimex.free.hosts;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ralrimex.free.general.utility;
import ralrimex.free.service.downloader;
import ralrimex.free.service.service;

/**
 * The fields file, cookie, user, password, stato_utente and id_user are inherited; the methods
 * here read them and update them in place.
 */
public class uploaded extends generalhost {

	public uploaded(Bundle account, Bundle download, String link, service s) {
		super(account, download, link, s);
	}

	@Override
	public boolean controllo_file() {
		HttpURLConnection conn = null;
		InputStream reader = null;
		byte[] buf = new byte[downloader.buffer_lenght];
		String to_pars = "";
		try {
			// file.url starts as the given link and is replaced either by the URL reached after
			// redirects or by the action of the download form.
			file.url = getLink();
			conn = prepareconnection(file.url);
			conn.setDoInput(true);
			conn.setRequestProperty("Accept",
					"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.setRequestProperty("Accept-Language",
					"it-it,it;q=0.8,en-us;q=0.5,en;q=0.3");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("Cookie", cookie);
			conn.setInstanceFollowRedirects(true);
			reader = new BufferedInputStream(conn.getInputStream());
			// only the first chunk is parsed: the link may point straight to the file
			int bytesread = reader.read(buf, 0, downloader.buffer_lenght);
			if (bytesread > 0) {
				to_pars += new String(buf, 0, bytesread);
				// forzo il riempimento della memoria
				reader.read(buf, 0, downloader.buffer_lenght);
			}
			try {
				// A response without the service's base tag is taken to be the file itself, so its
				// headers give the size and name. Markers that fall past the first buffer_lenght
				// bytes are never seen.
				if (!to_pars.contains("<base href=\"http://uploaded.net")) {
					// cerco l'header
					for (int i = 1;; i++) {
						// Header index 0 is the status line, whose key is null for
						// HttpURLConnection, so starting at 0 would end the loop at once. The loop
						// stops at the first missing key.
						String headerName = conn.getHeaderFieldKey(i);
						if (headerName == null) {
							break;
						}
						if (headerName.toLowerCase(Locale.ITALIAN).equals(
								"content-length")) {
							file.size = Long.parseLong(conn
									.getHeaderField(i));
						} else if (headerName.toLowerCase(Locale.ITALIAN)
								.equals("content-disposition")) {
							// cerco il nome del file altrimenti vale quello
							// scritto sul link
							String tmp = conn.getHeaderField(i);
							// For example, attachment; filename="a%20b.zip" gives "a%20b.zip"
							// after the 9 characters of filename=. Removing the quotes leaves
							// a%20b.zip, which decodes to "a b.zip". A value with filename= at
							// index 0 is ignored.
							int pos = tmp.lastIndexOf("filename=");
							if (pos > 0) {
								file.nome = (java.net.URLDecoder.decode(tmp
										.substring(pos + 9).replace("\"", "").trim(), "UTF-8"));
								// The link is marked online only when a non-empty name was
								// decoded. With no content-disposition header, offline keeps its
								// earlier value.
								if (file.nome != null
										&& !file.nome.equals("")) {
									file.offline = false;
									file.url = conn.getURL().toString();
								}
							}
						}
					}
				} else if (to_pars.contains("error_traffic")) {
					// Each of these throws lands in the inner catch, which logs the message after
					// "10 " and marks the file offline with name "unknow".
					throw new Exception("error_traffic");
				} else if (to_pars.contains(">Traffic exhausted")) {
					throw new Exception(">Traffic exhausted");
				} else if (to_pars.contains("try again later")) {
					throw new Exception("try again later");
				} else {
					// The form action becomes the download URL. Without it, the name is not looked
					// for.
					Pattern pa = Pattern
							.compile("<form method=\"post\" action=\"(.*?)\" style=");
					Matcher m = pa.matcher(to_pars);
					if (m.find()) {
						file.offline = false;
						file.url = m.group(1).trim();
					} else
						throw new Exception("link unknow");
					pa = Pattern.compile("id=\"filename\">(.*?)</a>");
					m = pa.matcher(to_pars);
					if (m.find()) {
						file.nome = android.text.Html.fromHtml(
								m.group(1).trim()).toString();
					} else
						throw new Exception("name unknow");
				}
				reader.close();
				conn.disconnect();
			} catch (Exception e) {
				// Parse failures and the error markers both end here, so controllo_file returns
				// false for them.
				utility.info("10 " + e.getMessage());
				file.nome = "unknow";
				file.offline = true;
			}
		} catch (Exception e) {
			// Connection failures are only logged, so the file fields keep whatever was set before
			// the failure.
			utility.errore(e);
		}finally{
			if (conn != null) {
				conn.disconnect();
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		// The return value is simply the inverse of the offline flag left by the steps above.
		return !file.offline;
	}

	@Override
	public boolean controllo_utenza() {
		boolean controllo = false;
		HttpURLConnection conn = null;
		InputStream response = null;
		byte[] buf = new byte[downloader.buffer_lenght];
		try {
			// guardo se sono riuscito ad accedere come utente
			conn = prepareconnection("https://uploaded.net/io/login");
			conn.setDoInput(true);
			conn.setRequestProperty("Accept",
					"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.setRequestProperty("Accept-Language", "en");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("Cookie", cookie);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			OutputStream output = conn.getOutputStream();
			// The body is form-encoded, with the user id and password URL-encoded as UTF-8.
			String out = "id="
					+ java.net.URLEncoder.encode(user,"UTF-8") + "&pw="
					+ java.net.URLEncoder.encode(password,"UTF-8") + "&_=";
			output.write(out.getBytes());
			output.close();
			final int responseCode = conn.getResponseCode();
			final String responseMessage = conn.getResponseMessage();
			utility.info(responseCode + " " + responseMessage);
			response = new BufferedInputStream(conn.getInputStream());
			String to_pars = "";
			int bytesread = 0;
			bytesread = response.read(buf, 0, downloader.buffer_lenght);
			while (bytesread > 0) {
				to_pars += new String(buf, 0, bytesread);
				// forzo il riempimento della memoria
				bytesread = response.read(buf, 0, downloader.buffer_lenght);
			}
			// cerco l'header
			for (int i = 1;; i++) {
				// Cookies are appended, each followed by ";", so the cookie string also keeps
				// values from earlier calls.
				String headerName = conn.getHeaderFieldKey(i);
				if (headerName == null) {
					break;
				}
				if (headerName.toLowerCase().equals("set-cookie")) {
					// aggiungo i cookie
					cookie += conn.getHeaderField(i) + ";";
				}
			}
			response.close();
			conn.disconnect();
			// The account page is requested with the cookies collected so far, and any cookies it
			// sets are added too.
			conn = prepareconnection("https://uploaded.net/me");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Accept",
					"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.setRequestProperty("Accept-Language", "en");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("Cookie", cookie);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("GET");
			final int responseCode2 = conn.getResponseCode();
			final String responseMessage2 = conn.getResponseMessage();
			utility.info(responseCode2 + " " + responseMessage2);
			response = new BufferedInputStream(conn.getInputStream());
			to_pars = "";
			bytesread = 0;
			bytesread = response.read(buf, 0, downloader.buffer_lenght);
			while (bytesread > 0) {
				to_pars += new String(buf, 0, bytesread);
				// forzo il riempimento della memoria
				bytesread = response.read(buf, 0, downloader.buffer_lenght);
			}
			// cerco l'header
			for (int i = 1;; i++) {
				String headerName = conn.getHeaderFieldKey(i);
				if (headerName == null) {
					break;
				}
				if (headerName.toLowerCase().equals("set-cookie")) {
					// aggiungo i cookie
					cookie += conn.getHeaderField(i) + ";";
				}
			}
			response.close();
			conn.disconnect();
			// The "premium" text only changes the status text. Whether login succeeded is decided
			// later from the cookies.
			if (to_pars.contains("premium")) {
				String traffic = "";
				Pattern pa = Pattern.compile("<b class=\"cB\">(.*?)</b>");
				Matcher m = pa.matcher(to_pars);
				if (m.find()) {
					try {
						traffic = m.group(1);
					} catch (Exception e) {
					}
				}
				String expire = "";
				// The expiry is taken from the first table header cell on the page.
				pa = Pattern.compile("<th>(.*?)</th>");
				m = pa.matcher(to_pars);
				if (m.find()) {
					try {
						expire = m.group(1);
					} catch (Exception e) {
					}
				}
				// For example, an expire of "X" and traffic of "Y" give "Expire: X traffic:Y". A
				// page without "premium" gives just "Expire: ".
				to_pars = expire + " traffic:" + traffic;
			} else {
				controllo = false;
				to_pars = "";
			}
			stato_utente = "Expire: " + to_pars;
			// The status is pushed out only when a user id is set.
			if (id_user != null) {
				imposta_stato_utente();
			}
			// An "auth" cookie from either response is the only thing that sets the result to
			// true.
			if (cookie.contains("auth")) {
				controllo = true;
			}

			if (!controllo) {
				response.close();
				conn.disconnect();
				utility.info("Impossibile reperire info sull'utente");
				return false;
			}
		} catch (Exception e) {
			// Any failure before the cookie check leaves controllo false.
			utility.errore(e);
		}finally{
			if (conn != null) {
				conn.disconnect();
			}
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
				}
			}
		}
		return controllo;
	}

	/**
	 * Input order is kept, duplicates are not removed, and an empty array gives an empty result.
	 * The Context is used only to read the timeout.
	 */
	public static String[] check_uploaded(String[] original, Context c) {
		ArrayList<String> to_down = new ArrayList<String>();
		for (int i = 0, max = original.length; i < max; i++) {
			// Each entry is trimmed before matching. Entries that start with none of these
			// prefixes are dropped.
			if (original[i].trim().startsWith("http://uploaded.to")
					|| original[i].trim().startsWith("http://ul.to")
					|| original[i].trim().startsWith("http://www.ul.to")
					|| original[i].trim().startsWith("http://www.uploaded.to")
					|| original[i].trim().startsWith("http://uploaded.net")) {
				// A folder link is replaced by the file links found on its page instead of being
				// kept itself.
				if (original[i].trim().contains("/folder/")
						|| original[i].trim().contains("/f/")) {
					// e' una cartella
					HttpURLConnection uc = null;
					InputStream reader = null;
					try {
						byte[] buf = new byte[downloader.buffer_lenght];
						URL url2 = new URL(original[i].trim());
						uc = (HttpURLConnection) url2.openConnection();
						uc.setConnectTimeout(utility.options_get_timeout(c));
						uc.setReadTimeout(utility.options_get_timeout(c));
						uc.setRequestProperty("User-Agent",
								"Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-TW; rv:1.9.2.12) Gecko/20101026 Firefox/3.6.12 GTB7.1 ( .NET CLR 3.5.30729)");
						uc.setDoInput(true);
						uc.setRequestProperty(
								"Accept",
								"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
						uc.setRequestProperty("Accept-Language",
								"it-it,it;q=0.8,en-us;q=0.5,en;q=0.3");
						uc.setRequestProperty("Pragma", "no-cache");
						uc.setRequestProperty("Cache-Control", "no-cache");
						uc.setInstanceFollowRedirects(true);
						String page = "";
						reader = new BufferedInputStream(uc.getInputStream());
						int bytesread = 0;
						bytesread = reader.read(buf, 0,
								downloader.buffer_lenght);
						while (bytesread > 0) {
							// forzo il riempimento della memoria
							page += new String(buf, 0, bytesread);
							bytesread = reader.read(buf, 0,
									downloader.buffer_lenght);
						}
						reader.close();
						uc.disconnect();
						// Links are collected only after the whole page has been read, so a failed
						// fetch adds nothing from that folder. Each match is rebuilt as an
						// absolute file URL.
						Pattern pa = Pattern
								.compile("<a href=\"file/(.*?)\"");
						Matcher m = pa.matcher(page);
						while (m.find()) {
							to_down.add("http://uploaded.net/file/"
									+ m.group(1).trim());
						}
					} catch (Exception e3) {
						utility.errore(e3);
						if (uc != null) {
							uc.disconnect();
						}
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
							}
						}
					}
				} else {
					// Single-file links are kept as given, only trimmed.
					to_down.add(original[i].trim());
				}
			}
		}
		return to_down.toArray(new String[to_down.size()]);
	}

}
