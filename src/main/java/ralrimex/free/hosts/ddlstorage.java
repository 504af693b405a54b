/*
 * Resolves links for one file host and checks its premium accounts. controllo_file loads a file
 * page. If the page carries the host's stylesheet, it posts back the page's hidden op, id and rand
 * fields and scrapes the file name and direct link from the reply; otherwise it takes the response
 * itself as the file and reads name, size and target from its URL and headers. controllo_utenza
 * posts user and password, collects Set-Cookie values into the inherited cookie field, and on a
 * 302 reads the premium expiry from the account page. controllo_file sends that same cookie field
 * with both of its requests. check_ddlstorage expands folder links and passes other host links
 * through.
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
 * Subclass of generalhost; file, cookie, user, password, stato_utente and id_user are not declared
 * here and are inherited from it.
 */
public class ddlstorage extends generalhost {

	public ddlstorage(Bundle account, Bundle download, String link, service s) {
		super(account, download, link, s);
	}

	/**
	 * Returns false whenever file.offline ends up true. A failure before the page is parsed is
	 * only logged, so the result then rests on whatever file.offline already held.
	 */
	@Override
	public boolean controllo_file() {
		HttpURLConnection conn = null;
		InputStream f = null;
		// One buffer is reused by every read in this method.
		byte[] data = new byte[downloader.buffer_lenght];
		int count;
		String vector = "";
		try {
			file.url = getLink();
			conn = prepareconnection(file.url);
			conn.setDoInput(true);
			conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.setRequestProperty("Accept-Language", "it-it,it;q=0.8,en-us;q=0.5,en;q=0.3");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("Cookie", cookie);
			conn.setInstanceFollowRedirects(true);
			f = new BufferedInputStream(conn.getInputStream());
			
			// Each chunk is decoded on its own with the platform charset and appended; the loop
			// stops at the first read returning 0 or -1.
			count = f.read(data, 0, downloader.buffer_lenght);
			while (count > 0) {
				vector += new String(data, 0, count);
				count = f.read(data, 0, downloader.buffer_lenght);
			}
			
			f.close();
			conn.disconnect();
			
			try {
				// The stylesheet reference marks an HTML download page; any other response is
				// taken to be the file itself.
				if (vector.contains("http://www.ddlstorage.com/templates/default/css/style.css")) {
					String op = "";
					String id = "";
					String rand = "";
					
					// A missing hidden field stays an empty string and the POST is still sent with
					// it.
					Pattern pname = Pattern.compile("<input type=\"hidden\" name=\"op\" value=\"(.*?)\">");
					Matcher mname = pname.matcher(vector);
					if (mname.find())
						op = mname.group(1);
					pname = Pattern.compile("<input type=\"hidden\" name=\"id\" value=\"(.*?)\">");
					mname = pname.matcher(vector);
					if (mname.find())
						id = mname.group(1);
					pname = Pattern.compile("<input type=\"hidden\" name=\"rand\" value=\"(.*?)\">");
					mname = pname.matcher(vector);
					if (mname.find())
						rand = mname.group(1);
					
					//Controllo per conto premium
					
					conn = prepareconnection(file.url);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
					conn.setRequestProperty("Accept-Language", "en");
					conn.setRequestProperty("Pragma", "no-cache");
					conn.setRequestProperty("Cache-Control", "no-cache");
					conn.setRequestProperty("Cookie", cookie);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setInstanceFollowRedirects(true);
					conn.setRequestMethod("POST");
	
					OutputStream post = conn.getOutputStream();
					
					// method_premium=1 and down_direct=1 request the premium path, with
					// method_free sent empty.
					String query = "op=" + URLEncoder.encode(op, "UTF-8") + "&id=" + URLEncoder.encode(id, "UTF-8") + "&rand=" + URLEncoder.encode(rand, "UTF-8") + "&method_free=&method_premium=1&down_direct=1";
					post.write(query.getBytes());
					post.close();
					
					int respcode = conn.getResponseCode();
					String respmsg = conn.getResponseMessage();
					
					utility.info(respcode + " " + respmsg);
					
					f = new BufferedInputStream(conn.getInputStream());
					
					String vector1 = "";
					
					count = f.read(data, 0, downloader.buffer_lenght);
					while (count > 0) {
						vector1 += new String(data, 0, count);
						count = f.read(data, 0, downloader.buffer_lenght);
					}
					
					f.close();
					conn.disconnect();
	
					// The name is the text between the first sub_title paragraph's '>' and the
					// next '<', trimmed and HTML-unescaped, e.g. '<p class="sub_title"
					// x>a&amp;b.zip<' gives 'a&b.zip'.
					Pattern namepattern = Pattern.compile("<p class=\"sub_title\"(.*?)>(.*?)<");
					Matcher namematcher = namepattern.matcher(vector1);
					if (namematcher.find()) {
						file.nome = Html.fromHtml(namematcher.group(2).trim()).toString();
					} else throw new Exception("name unknow");
					
					// The link is searched only after the first occurrence of the name, so a
					// matching onclick earlier in the page is ignored; if the name sits at offset
					// 0 or is absent, no link is read and file.offline keeps its earlier value.
					int lastind = vector1.indexOf(namematcher.group(2)); 
					if (lastind > 0) {
						vector1 = vector1.substring(lastind);
						Pattern urlpattern = Pattern.compile("onclick=\"parent.location='(.*?)'\">");
						Matcher urlmatcher = urlpattern.matcher(vector1);
						if (urlmatcher.find()) {
							file.offline = false;
							file.url = urlmatcher.group(1).trim();
						} else throw new Exception("link unknow");
					}
				} else {
					// conn is the first, already-read connection, so getURL gives the address
					// reached after redirects; the name is the decoded last path segment, e.g.
					// '/f/my%20file.zip' gives 'my file.zip'.
					String eff = conn.getURL().toString();
					file.nome = URLDecoder.decode(eff.substring(eff.lastIndexOf("/") + 1).trim(), "UTF-8");
					file.offline = false;
					file.url = eff;
					String key,
							headervalue;
					// Header index 0 holds the status line with a null key, so the scan starts at
					// 1 and ends at the first null key.
					int index = 1;
					do {
						key = conn.getHeaderFieldKey(index);
						if (key == null)
							break;
						utility.info(key);
						utility.info(conn.getHeaderField(index));
						// Imposto le informazioni per il file

						if (key.toLowerCase().equals("content-length")) {
							// A non-numeric Content-Length throws here, and the catch below marks
							// the file offline.
							file.size = Long.parseLong(conn.getHeaderField(index));
						} else if (key.toLowerCase().equals("content-disposition")) {
							headervalue = conn.getHeaderField(index);
							
							// The text after the 9 characters of 'filename=' loses its quotes and
							// is decoded, e.g. 'attachment; filename="a%20b.zip"' gives 'a b.zip'.
							int pos = headervalue.lastIndexOf("filename=");
							if (pos > 0) {
								file.nome = URLDecoder.decode(headervalue.substring(pos + 9).replace("\"", "").trim(), "UTF-8");
								if (file.nome != null && !file.nome.equals("")) {
									file.offline = false;
									file.url = conn.getURL().toString();
								}
							}
						} else if (key.toLowerCase().equals("location")) {
							// A Location header, when present, replaces the URL and name taken
							// from conn.getURL().
							eff = conn.getHeaderField(index);
							file.nome = URLDecoder.decode(eff.substring(eff.lastIndexOf("/") + 1).trim(), "UTF-8");
							file.offline = false;
							file.url = eff;
						}
						index++;
					} while (true);
				}
			} catch (Exception e1) {
				// Any failure while parsing either branch marks the file offline with the name
				// 'unknow'; failures before parsing reach the outer catch, which only logs.
				utility.info("10 " + e1.getMessage());
				file.nome = "unknow";
				file.offline = true;
			}
		} catch (Exception e) {
			utility.errore(e);
		} finally {
			// Closing again after the normal path has already closed the stream and connection is
			// harmless.
			if (conn != null)
				conn.disconnect();
			if (f != null) {
				try {
					f.close();
				} catch (IOException e) {}
			}
		}
		if (file.offline)
			return false;
		return true;
	}

	/**
	 * Returns true only when the account page has a premium-expiration cell. stato_utente becomes
	 * 'Expire: ' plus that cell, or plus the whole login response when the account page was not
	 * fetched or lacked the cell; it is pushed with imposta_stato_utente only when id_user is set.
	 */
	@Override
	public boolean controllo_utenza() {
		HttpURLConnection conn = null;
		InputStream f = null;
		byte[] data = new byte[downloader.buffer_lenght];
		int count;
		String vector;
		boolean account = false;
		try {
			conn = prepareconnection("https://www.ddlstorage.com");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Accept", "text/html, application/xhtml+xml, */*");
			conn.setRequestProperty("Accept-Language", "en");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("Cookie", "lang=english");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestMethod("POST");
			// Redirects are not followed so the 302 that the check below treats as success, and
			// its Set-Cookie headers, stay visible.
			conn.setInstanceFollowRedirects(false);
			conn.connect();

			OutputStream post = conn.getOutputStream();
			
			String query = "op=login&redirect=" + URLEncoder.encode("http://www.ddlstorage.com/", "UTF-8") + "&login=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
			post.write(query.getBytes());
			post.close();

			int respcode = conn.getResponseCode();
			String respmsg = conn.getResponseMessage();
			utility.info(respcode + " " + respmsg);

			f = new BufferedInputStream(conn.getInputStream());
			vector = "";

			count = f.read(data, 0, downloader.buffer_lenght);
			while (count > 0) {
				vector += new String(data, 0, count);
				count = f.read(data, 0, downloader.buffer_lenght);
			}

			String key,
					headervalue;
			int index = 1;
			do {
				key = conn.getHeaderFieldKey(index);
				if (key == null)
					break;
				headervalue = conn.getHeaderField(index);
				// Each Set-Cookie header is appended whole, attributes included, followed by ';'.
				boolean setcookie = key.toLowerCase(Locale.ITALIAN).equals("set-cookie");
				// session cookies are not written to the log
				utility.info(key + " " + (setcookie ? "[hidden]" : headervalue));
				if (setcookie) {
					cookie += conn.getHeaderField(index) + ";";
				}
				index++;
			} while (true);
			f.close();
			conn.disconnect();

			String expire = vector;
			// Success needs a non-empty cookie and a 302; 'lang=english' is then appended, e.g.
			// 'sid=x; path=/;lang=english'.
			if (!cookie.equals("") && respcode == 302) {
				cookie += "lang=english";

				conn = prepareconnection("https://www.ddlstorage.com/?op=my_account");
				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				conn.setRequestProperty("Accept-Language", "en");
				conn.setRequestProperty("Pragma", "no-cache");
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("Cookie", cookie);
				conn.setRequestMethod("GET");
				conn.setInstanceFollowRedirects(true);

				respcode = conn.getResponseCode();
				respmsg = conn.getResponseMessage();
				utility.info(respcode + " " + respmsg);

				f = new BufferedInputStream(conn.getInputStream());
				vector = "";

				count = f.read(data, 0, downloader.buffer_lenght);
				while (count > 0) {
					vector += new String(data, 0, count);
					count = f.read(data, 0, downloader.buffer_lenght);
				}

				f.close();
				conn.disconnect();

				expire = "";
				// The match runs on the lowercased page, so the expiry text is lowercase; finding
				// the cell at all sets account, even when its text is empty.
				Pattern pattern = Pattern.compile("<td id=\"my_premium_expiration\"(.*?)>(.*?)</td>");
				Matcher matcher = pattern.matcher(vector.toLowerCase(Locale.ITALIAN));
				if (matcher.find()) {
					try {
						expire = matcher.group(2);
					} catch (Exception e) {}
					account = true;
				}
			}

			stato_utente = "Expire: " + expire;
			if (id_user != null)
				imposta_stato_utente();
			if (!account) {
				f.close();
				conn.disconnect();
				utility.info("Impossibile reperire info sull'utente");
				return false;
			}
		} catch (Exception e) {
			// On an exception the value account had reached so far is returned.
			utility.errore(e);
			return account;
		} finally {
			if (conn != null)
				conn.disconnect();
			if (f != null) {
				try {
					f.close();
				} catch (IOException e) {}
			}
		}
		return account;
	}

    public static String[] check_ddlstorage(String[] links, Context context) {
    	ArrayList<String> to_down = new ArrayList<String>();
    	for (int i = 0, count = links.length; i < count; i++) {
    		if (links[i].trim().startsWith("http://www.ddlstorage.com") || links[i].trim().startsWith("http://ddlstorage.com")) {
    			if (links[i].trim().contains("/folder/")) {
	    			InputStream f = null;
	    			HttpURLConnection connection = null;
	    			byte[] data = new byte[downloader.buffer_lenght];
	    			int count1;
	    			String vector;
	    			try {
	    				URL url = new URL(links[i].trim());
	    				connection = (HttpURLConnection) url.openConnection();
	    				// The timeout from the app options applies to both connecting and reading.
	    				connection.setConnectTimeout(utility.options_get_timeout(context));
	    				connection.setReadTimeout(utility.options_get_timeout(context));
	    				connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-TW; rv:1.9.2.12) Gecko/20101026 Firefox/3.6.12 GTB7.1 ( .NET CLR 3.5.30729)");
	    				connection.setDoInput(true);
	    				connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
	    				connection.setRequestProperty("Accept-Language", "en;q=0.8,en-us;q=0.5,en;q=0.3");
	    				connection.setRequestProperty("Pragma", "no-cache");
	    				connection.setRequestProperty("Cache-Control", "no-cache");
	    				connection.setInstanceFollowRedirects(true);
	    				f = new BufferedInputStream(connection.getInputStream());
	
	    				vector = "";
	    				count1 = f.read(data, 0, downloader.buffer_lenght);
	    				while (count1 > 0) {
	    					vector += new String(data, 0, count1);
	    					count1 = f.read(data, 0, downloader.buffer_lenght);
	    				}
	
	    				f.close();
	    				connection.disconnect();
	
	    				Pattern pattern = Pattern.compile("<a class=\"sub_title\" (.*?) href=\"(.*?)\"");
	    				Matcher matcher = pattern.matcher(vector);
	    				while (matcher.find())
	    					to_down.add(matcher.group(2).trim());
	    			} catch (Exception e) {
	    				utility.errore(e);
	    				if (connection != null)
	    					connection.disconnect();
	    				if (f != null)
	    					try {
	    						f.close();
	    					} catch (IOException e1) {}
	    			}
    			} else {
    				to_down.add(links[i].trim());
    			}
    		}
    	}
    	return to_down.toArray(new String[to_down.size()]);
    }
}
