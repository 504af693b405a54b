/*
 * Works with one file site. controllo_file reads a link and either parses the HTML file page for
 * name, size and download link, or, for any other content type, takes the response as the file
 * itself. controllo_utenza logs in by POST and collects the session cookie into the shared cookie
 * field, which controllo_file then sends; it also reads the account's expiry. check_netload
 * filters pasted links and expands folder pages into file links, and every page is read whole
 * through leggi.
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

public class netload extends generalhost {

	public netload(Bundle account, Bundle download, String link, service s) {
		super(account, download, link, s);
	}

	/**
	 * Reads the stream to its end in chunks of downloader.buffer_lenght bytes, decoding each chunk
	 * with the platform charset and appending it.
	 */
	private static String leggi(InputStream in) throws IOException {
		byte[] buffer = new byte[downloader.buffer_lenght];
		String to_pars = "";
		int g = in.read(buffer, 0, downloader.buffer_lenght);
		while (g > 0) {
			to_pars += new String(buffer, 0, g);
			g = in.read(buffer, 0, downloader.buffer_lenght);
		}
		return to_pars;
	}

	@Override
	public boolean controllo_file() {
		HttpURLConnection c = null;
		InputStream in = null;
		try {
			file.url = getLink();
			c = prepareconnection(file.url);
			c.setDoInput(true);
			c.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			c.setRequestProperty("Cookie", cookie);
			c.setInstanceFollowRedirects(true);
			in = new BufferedInputStream(c.getInputStream());
			String type = c.getContentType();
			try {
				// A missing content type counts as a file, not a page.
				if (type != null && type.startsWith("text/html")) {
					// file page: name, size and the premium link
					String to_pars = leggi(in);
					// The name is required: without it the inner catch marks the file offline as
					// unknow. The size is optional and stays as it was when absent.
					Pattern p = Pattern.compile("<div class=\"dl_first_filename\">(.*?)<span");
					Matcher m = p.matcher(to_pars);
					if (m.find())
						file.nome = Html.fromHtml(m.group(1).trim()).toString();
					else
						throw new Exception("name unknow");
					p = Pattern.compile("<span class=\"dl_first_filesize\">(\\d+)</span>");
					m = p.matcher(to_pars);
					if (m.find())
						file.size = Long.parseLong(m.group(1));
					// The first Orange_Link href becomes the URL to download; a page without one
					// is also offline.
					p = Pattern.compile("<a class=\"Orange_Link\" href=\"(.*?)\"");
					m = p.matcher(to_pars);
					if (m.find()) {
						file.url = m.group(1).trim();
						file.offline = false;
					} else
						throw new Exception("link unknow");
				} else {
					// the link is the file itself
					String valore = c.getURL().toString();
					file.nome = URLDecoder.decode(valore.substring(valore.lastIndexOf("/") + 1).trim(), "UTF-8");
					file.url = valore;
					file.size = Math.max(0, c.getContentLengthLong());
					valore = c.getHeaderField("Content-Disposition");
					int posizione = valore == null ? -1 : valore.lastIndexOf("filename=");
					// Example: attachment; filename="a%20b.bin" gives a%20b.bin once the quotes
					// are stripped, then a b.bin after decoding. The 9 is the length of filename=.
					if (posizione > 0)
						file.nome = URLDecoder.decode(valore.substring(posizione + 9).replace("\"", "").trim(), "UTF-8");
					file.offline = false;
				}
			} catch (Exception e) {
				utility.info("10 " + e.getMessage());
				file.nome = "unknow";
				file.offline = true;
			}
		} catch (Exception e) {
			// Connection failures land here and parse failures in the inner catch; both leave the
			// name unknow and the file offline.
			utility.errore(e);
			file.nome = "unknow";
			file.offline = true;
		} finally {
			if (c != null)
				c.disconnect();
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {}
		}
		return !file.offline;
	}

	@Override
	public boolean controllo_utenza() {
		HttpURLConnection c = null;
		InputStream in = null;
		boolean controllo = false;
		try {
			c = prepareconnection("https://netload.in/index.php");
			c.setDoInput(true);
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setRequestMethod("POST");
			// a right login answers 302 with the session cookie
			c.setInstanceFollowRedirects(false);
			OutputStream out = c.getOutputStream();
			String query = "txtuser=" + URLEncoder.encode(user, "UTF-8") + "&txtpass=" + URLEncoder.encode(password, "UTF-8") + "&txtcheck=login&txtlogin=Login";
			out.write(query.getBytes());
			out.close();
			int code = c.getResponseCode();
			// Key 0 is the status line, so the loop starts at 1. Each Set-Cookie value is appended
			// with a semicolon after any cookie already held.
			for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
				if (c.getHeaderFieldKey(i).toLowerCase(Locale.ITALIAN).equals("set-cookie"))
					cookie = cookie + c.getHeaderField(i) + ";";
			}
			c.disconnect();
			String expire = "";
			// The login counts only with a cookie, a 302 answer and an account page that shows the
			// premium expiry.
			if (!cookie.equals("") && code == 302) {
				c = prepareconnection("https://netload.in/index.php?id=2");
				c.setDoInput(true);
				c.setRequestProperty("Cookie", cookie);
				c.setInstanceFollowRedirects(true);
				in = new BufferedInputStream(c.getInputStream());
				String to_pars = leggi(in);
				Matcher m = Pattern.compile("Premium until: <b>(.*?)</b>").matcher(to_pars);
				if (m.find()) {
					expire = m.group(1);
					controllo = true;
				}
			}
			// This is stored even after a failed login, with an empty expiry in that case.
			stato_utente = "Expire: " + expire;
			// Without a user id there is no account row to update.
			if (id_user != null)
				imposta_stato_utente();
		} catch (Exception e) {
			utility.errore(e);
		} finally {
			if (c != null)
				c.disconnect();
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {}
		}
		return controllo;
	}

	/**
	 * Keeps the netload.in links; a folder link is replaced by the file links on its page.
	 */
	public static String[] check_netload(String[] l, Context c) {
		ArrayList<String> to_down = new ArrayList<String>();
		for (int i = 0; i < l.length; i++) {
			String link = l[i].trim();
			if (!link.contains("netload.in/"))
				continue;
			// Folder pages are fetched over plain connections that set only the timeout, with no
			// user agent or cookie. Every Link_File href on the page is kept, in page order.
			if (link.contains("/folder")) {
				HttpURLConnection conn = null;
				InputStream in = null;
				try {
					conn = (HttpURLConnection) new URL(link).openConnection();
					conn.setConnectTimeout(utility.options_get_timeout(c));
					conn.setReadTimeout(utility.options_get_timeout(c));
					conn.setInstanceFollowRedirects(true);
					in = new BufferedInputStream(conn.getInputStream());
					String to_pars = leggi(in);
					in.close();
					conn.disconnect();
					Matcher m = Pattern.compile("<a class=\"Link_File\" href=\"(.*?)\"").matcher(to_pars);
					while (m.find())
						to_down.add(m.group(1).trim());
				} catch (Exception e) {
					// A folder that fails adds nothing, and the remaining links are still
					// processed.
					utility.errore(e);
					if (conn != null)
						conn.disconnect();
					if (in != null)
						try {
							in.close();
						} catch (IOException e1) {}
				}
			} else
				to_down.add(link);
		}
		// Links keep their input order, and each folder is replaced in place by its files.
		return to_down.toArray(new String[to_down.size()]);
	}
}
