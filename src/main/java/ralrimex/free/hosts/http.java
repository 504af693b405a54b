/*
 * Checks a direct link with one request that follows redirects. An answer below 400 fills in the
 * final URL, a name and a size, and marks the file online. Any other answer, or an exception,
 * leaves the file offline.
 */
package ralrimex.free.hosts;

import android.os.Bundle;

import java.net.HttpURLConnection;
import java.net.URLDecoder;

import ralrimex.free.general.utility;
import ralrimex.free.service.service;

/**
 * "Direct HTTP/HTTPS" site: no login; the link is the file itself.
 */
public class http extends generalhost {

	public http(Bundle account, Bundle download, String link, service s) {
		super(account, download, link, s);
	}

	@Override
	public boolean controllo_file() {
		HttpURLConnection conn = null;
		file.url = getLink();
		file.offline = true;
		try {
			conn = prepareconnection(file.url);
			conn.setDoInput(true);
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Cookie", cookie);
			conn.setInstanceFollowRedirects(true);
			// an error answer means the file is not there
			if (conn.getResponseCode() < 400) {
				file.url = conn.getURL().toString();
				file.nome = utility.getname(file.url);
				// A missing length reads as -1 and is stored as 0.
				file.size = Math.max(0, conn.getContentLengthLong());
				String disposition = conn.getHeaderField("Content-Disposition");
				// The text after filename= (9 characters) replaces the URL name, unless it is
				// empty once the quotes are dropped and it is URL-decoded.
				int i = disposition == null ? -1 : disposition.lastIndexOf("filename=");
				if (i >= 0) {
					String nome = URLDecoder.decode(disposition.substring(i + 9).replace("\"", "").trim(), "UTF-8");
					if (!nome.equals(""))
						file.nome = nome;
				}
				file.offline = false;
			}
		} catch (Exception e) {
			utility.errore(e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		// Offline rows still get a name taken from the link.
		if (file.offline)
			file.nome = utility.getname(file.url);
		return !file.offline;
	}

	@Override
	public boolean controllo_utenza() {
		return true;
	}
}
