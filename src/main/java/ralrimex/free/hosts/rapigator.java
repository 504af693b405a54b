/*
 * Checks links and user accounts against the rapidgator.net host over HttpURLConnection, filling
 * the inherited file record and user status. controllo_file fetches a link and treats the response
 * either as a direct file, taking name, size and URL from the final address and headers, or as the
 * site's HTML page, taking them from the first anchor after the file description block.
 * controllo_utenza logs in through the API, appends every Set-Cookie value to the shared cookie
 * field, then reads the profile page to decide premium status and expiry. controllo_file sends
 * whatever cookie is held, so a prior controllo_utenza supplies the session. check_rapigator is a
 * static pre-filter that expands folder links into file links and drops links for other hosts.
 */
package ralrimex.free.hosts;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ralrimex.free.general.utility;
import ralrimex.free.service.downloader;
import ralrimex.free.service.service;

public class rapigator extends generalhost{
	public rapigator(Bundle account, Bundle download,String link,service s) {
		super(account, download,link,s);
	}

	
	/**
	 * Returns the inverse of file.offline. Any exception while parsing marks the file offline with
	 * the name "unknow". A failure while connecting is only logged and leaves file.offline as it
	 * was.
	 */
	@Override
	public boolean controllo_file() { 
		HttpURLConnection urlConnection=null;
		InputStream bufIn=null;
		byte[] buffer = new byte[downloader.buffer_lenght];
		try{
			int count;
			String to_pars="";
			// The link is stored before the request so the record holds an address even if the
			// connection fails.
			file.url=getLink();
			urlConnection = prepareconnection(file.url);
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			urlConnection.setRequestProperty("Accept-Language", "it-it,it;q=0.8,en-us;q=0.5,en;q=0.3");
			urlConnection.setRequestProperty("Pragma", "no-cache");
			urlConnection.setRequestProperty("Cache-Control", "no-cache");
			urlConnection.setRequestProperty("Cookie", cookie);
	    	urlConnection.setInstanceFollowRedirects(true);
			bufIn = new BufferedInputStream(urlConnection.getInputStream());
			// only the first block of the page is parsed
			count = bufIn.read(buffer, 0,downloader.buffer_lenght); 
			if (count > 0){
				to_pars+=new String(buffer, 0, count);
				bufIn.read(buffer, 0,downloader.buffer_lenght);
			}
			bufIn.close();
			urlConnection.disconnect();		
			try{
				// The logo markup appears only on the site's HTML page. Its absence means the body
				// is file data, so the metadata comes from the final URL and the response headers.
				if (!to_pars.contains("<h1 class=\"logo\"><a href=\"/site/index\">Rapidgator.net</a></h1>")){
					String key;
					String url=urlConnection.getURL().toString();
					// The default name is the URL-decoded last path segment of the final URL, e.g.
					// ".../My%20File.zip" gives "My File.zip". Headers read below can override it.
					file.nome=nome_file(URLDecoder.decode(url.substring(url.lastIndexOf("/")+1).trim(),"UTF-8"));
					file.offline=false;
					file.url=url;
					int i=1;
					// Header index 0 is the status line, hence the start at 1. The loop stops when
					// getHeaderFieldKey returns null.
					while ((key=urlConnection.getHeaderFieldKey(i))!=null){
						utility.info(key);
						utility.info(urlConnection.getHeaderField(i));
						if (key.toLowerCase(Locale.ITALIAN).equals("content-length")){
							file.size=Long.parseLong(urlConnection.getHeaderField(i));
						}else if(key.toLowerCase(Locale.ITALIAN).equals("content-disposition")){
							//content-disposition attachment; filename="name.zip"
							url=urlConnection.getHeaderField(i);
							// substring(m+9) skips the nine characters of "filename=" and the
							// quotes are removed, so attachment; filename="a.zip" yields a.zip.
							// m>0 also rejects a value that starts with filename=.
							int m=url.lastIndexOf("filename=");
							if(m>0){
								file.nome=nome_file(URLDecoder.decode(url.substring(m+9).replace("\"","").trim(),"UTF-8"));
								// An empty or null name from this header leaves the earlier URL
								// and offline flag unchanged.
								if(file.nome!=null && !file.nome.equals("")){
									file.offline=false;
									file.url=urlConnection.getURL().toString();
								}
							}
						}else if(key.toLowerCase(Locale.ITALIAN).equals("location")){
							// A Location header replaces both the name and the URL with the
							// redirect target.
							url=urlConnection.getHeaderField(i);
							file.nome=nome_file(URLDecoder.decode(url.substring(url.lastIndexOf("/")+1).trim(),"UTF-8"));
							file.offline=false;
							file.url=url;
						}
						
						i++;
					}
				}else{
					int i=to_pars.indexOf("<div class=\"text-block file-descr\"");
					// A missing block gives -1, and a block at position 0 is treated the same way:
					// the file is marked offline.
					if(i<1){
						file.offline=true;
						throw new Exception("name unknow");
					}
					Pattern pattern = Pattern.compile("<a href=\"(.*?)\">(.*?)</a>");
					Matcher m;
					// Newlines are removed so the lazy groups can match an anchor split across
					// lines. Group 1, the href, becomes the download URL, and group 2, with HTML
					// entities decoded, becomes the name.
					m=pattern.matcher(to_pars.substring(i).replace("\n", ""));
					if(m.find()){
						file.nome=nome_file(Html.fromHtml(m.group(2).trim()).toString());
						file.offline=false;
						file.url=m.group(1).trim();
					}else{
						file.offline=true;
						throw new Exception("name unknow");
					}
				}
				bufIn.close();
				urlConnection.disconnect();		
			}catch(Exception e){
				utility.info("10 "+e.getMessage());
				file.nome="unknow";
				file.offline=true;
			}
		}catch(Exception e){
			utility.errore(e);
		}finally{
			if(urlConnection!=null){
				urlConnection.disconnect();
			}
			if(bufIn!=null){
    			try {bufIn.close();} catch (IOException e) {}
    		}
		}
		if(file.offline){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Returns true only when the login answers 200 with at least one cookie and the profile page
	 * shows a Premium account type. Exceptions are logged, and the current value of controllo is
	 * returned.
	 */
	@Override
	public boolean controllo_utenza() {
            try {
    		HttpURLConnection urlConnection=null;
    		InputStream bufIn=null;
    		byte[] buffer = new byte[downloader.buffer_lenght];
    		boolean controllo=false;
    		try{
    			try{
    				// Credentials are URL-encoded into the query string of a GET login request.
    				urlConnection = prepareconnection("https://rapidgator.net/api/user/login?username="+URLEncoder.encode(user, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8"));
    				urlConnection.setDoInput(true);
    				urlConnection.setRequestProperty("Accept","text/html, application/xhtml+xml, */*");
    				urlConnection.setRequestProperty("Accept-Language","en");
    				urlConnection.setRequestProperty("Pragma","no-cache");
    				urlConnection.setRequestProperty("Cache-Control","no-cache");
    				urlConnection.setRequestProperty("Cookie","lang=english");
    				urlConnection.setRequestMethod("GET");
    				urlConnection.setInstanceFollowRedirects(true);
    				urlConnection.connect();
    				int resp=urlConnection.getResponseCode();
    				String resp_me=urlConnection.getResponseMessage();
    				utility.info(resp+" "+resp_me);
    				bufIn = new BufferedInputStream(urlConnection.getInputStream());
    				String to_pars="";
    				int count = bufIn.read(buffer, 0,downloader.buffer_lenght); 
    				while (count > 0){
    					to_pars+=new String(buffer, 0, count);
    					count = bufIn.read(buffer, 0,downloader.buffer_lenght);
    				}
    				String key;
    				int i=1;
    				while ((key=urlConnection.getHeaderFieldKey(i))!=null){
						boolean is_cookie=key.toLowerCase(Locale.ITALIAN).equals("set-cookie");
						// session cookies are not written to the log
						utility.info(key+" "+(is_cookie ? "***" : urlConnection.getHeaderField(i)));
						if (is_cookie){
							// Each cookie value is appended with a trailing ";" to the existing
							// cookie string, which controllo_file later sends.
							cookie+=urlConnection.getHeaderField(i)+";";
						}
						i++;
    				}
    				bufIn.close();
    				urlConnection.disconnect();		
    				// An empty cookie or a non-200 status means a failed login. Clearing to_pars
    				// makes the status read "Expire: " with no date.
    				if (cookie.equals("") || resp!=200){
    						controllo=false;
    						to_pars="";
    				}else{
    					// The login JSON is parsed before the profile request, but its
    					// response.expire_date is used only when the account is premium.
    					JSONObject json=new JSONObject(to_pars);
						urlConnection = prepareconnection("https://rapidgator.net/profile/index");
		        		urlConnection.setDoInput(true);
		        		urlConnection.setDoOutput(false);
		        		urlConnection.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		        		urlConnection.setRequestProperty("Accept-Language","en");
		        		urlConnection.setRequestProperty("Pragma", "no-cache");
		        		urlConnection.setRequestProperty("Cache-Control", "no-cache");
		        		urlConnection.setRequestProperty("Cookie", cookie);
		        		urlConnection.setRequestMethod("GET");
		        		urlConnection.setInstanceFollowRedirects(true);
		        		resp=urlConnection.getResponseCode();
		    			resp_me=urlConnection.getResponseMessage();
		    			utility.info(resp+" "+resp_me);
		    			bufIn = new BufferedInputStream(urlConnection.getInputStream());
		    			to_pars="";
		    			count = bufIn.read(buffer, 0,downloader.buffer_lenght); 
		    			while (count > 0){
		    				to_pars+=new String(buffer, 0, count);
		    				count = bufIn.read(buffer, 0,downloader.buffer_lenght);
		    			}
		    			bufIn.close();
		    			urlConnection.disconnect();		
		    			String exp="";
		    			// Spaces and newlines are stripped so the table row matches regardless of
		    			// the page's formatting.
		    			if (to_pars.replace("\n", "").replace(" ","").contains("<tdclass=\"caption\">Accounttype</td><td>Premium</td>")){
		    				try{
		    					Calendar calendar = Calendar.getInstance();
		            			TimeZone tz=TimeZone.getDefault();
			    				// expire_date is in seconds, hence the factor of 1000. A missing
			    				// value gives 0, the epoch.
			    				calendar.setTimeInMillis(json.getJSONObject("response").optLong("expire_date",0)*1000);   
		            			calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
			            		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			            		// the offset is already added: the local date is formatted as UTC
			            		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			            		exp=sdf.format(calendar.getTime());
				            	// A yyyy-MM-dd result is 10 characters, so a longer output, such
				            	// as one with a five-digit year, is discarded.
				            	if(exp.length()>11){
				            		exp="";
				            	}
		    				}catch(Exception e){
		    					exp="";
		    				}
			    			controllo=true;
		    			}else{
			    			controllo=false;
		    			}
		    			to_pars=exp;
    				}
    				// The status is set on both the premium and the non-premium path, holding the
    				// expiry date or nothing.
    				this.stato_utente="Expire: "+to_pars;
    				// The status is pushed through imposta_stato_utente only when id_user is set.
    				if (id_user!=null){
    	    			imposta_stato_utente();
    	    		}
    				if (!controllo){
    					bufIn.close();
		        		urlConnection.disconnect();
		    			utility.info("Impossibile reperire info sull'utente");
		    			return false;
    				}
    			}catch(Exception e){
    	    		utility.errore(e);
    	    	}
    		}finally{
    			if(urlConnection!=null){
    				urlConnection.disconnect();
    			}
    			if(bufIn!=null){
        			try {bufIn.close();} catch (IOException e) {}
        		}
    		}
    		return controllo;
    	}catch (Exception e) {
    		utility.errore(e);
    		return false;
    	}
	}
	/**
	 * Keeps only the text after the last '/' or '\', trimmed, so "dir\x.zip " gives "x.zip". "."
	 * and ".." become empty, and null passes through as null.
	 */
	private static String nome_file(String nome){
		if(nome==null){
			return null;
		}
		int p=Math.max(nome.lastIndexOf('/'), nome.lastIndexOf('\\'));
		String base=nome.substring(p+1).trim();
		if(base.equals(".") || base.equals("..")){
			return "";
		}
		return base;
	}

	/**
	 * Keeps links containing "rapidgator.net/" or "rg.to/" in input order and drops all others.
	 * Each folder link is replaced by the links listed in its items table. A folder whose fetch or
	 * parse fails is logged and contributes nothing.
	 */
	public static String[] check_rapigator(String[] links,Context context){
		HttpURLConnection urlConnection=null;
		InputStream bufIn=null;
		byte[] buffer = new byte[downloader.buffer_lenght];
		ArrayList<String> to_down=new ArrayList<String>();
		int i;
		for(i=0;i<links.length;i++){
			if (links[i].trim().contains("rapidgator.net/") || links[i].trim().contains("rg.to/")){
				if(links[i].trim().contains("/folder/")){
					try{
						int count;
						String to_pars="";
						URL url=new URL(links[i].trim());
						urlConnection = (HttpURLConnection) url.openConnection();
						// The app's timeout option applies to both the connect and the read phase.
						urlConnection.setConnectTimeout(utility.options_get_timeout(context));
						urlConnection.setReadTimeout(utility.options_get_timeout(context));
						urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-TW; rv:1.9.2.12) Gecko/20101026 Firefox/3.6.12 GTB7.1 ( .NET CLR 3.5.30729)");
						urlConnection.setDoInput(true);
						urlConnection.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
						urlConnection.setRequestProperty("Accept-Language", "en;q=0.8,en-us;q=0.5,en;q=0.3");
						urlConnection.setRequestProperty("Pragma", "no-cache");
						urlConnection.setRequestProperty("Cache-Control", "no-cache");
						urlConnection.setInstanceFollowRedirects(true);
						bufIn = new BufferedInputStream(urlConnection.getInputStream());
						
						count = bufIn.read(buffer, 0,downloader.buffer_lenght); 
						while (count > 0){
							to_pars+=new String(buffer, 0, count);
							count = bufIn.read(buffer, 0,downloader.buffer_lenght);
						}
						bufIn.close();
						urlConnection.disconnect();
						if (to_pars.contains("<table class=\"items\">")){
			    			// The search for "</table>" starts at <tbody>, so only links between
			    			// the body start and the table end are collected.
			    			int p1=to_pars.indexOf("<tbody>");
			    			int p2=to_pars.indexOf("</table>", p1);
			    			Matcher m;
			    			Pattern pattern = Pattern.compile("<a href=\"(.*?)\"");
			    			m=pattern.matcher(to_pars.substring(p1, p2));
			    			while(m.find()){
			    				// Each href is treated as a site-relative path and prefixed with
			    				// the host.
			    				to_down.add("http://rapidgator.net"+m.group(1).trim());
			    			}
			    			
						}
					}catch(Exception e){
						utility.errore(e);
						if(urlConnection!=null){
							urlConnection.disconnect();
						}
						if(bufIn!=null){
							try {bufIn.close();} catch (IOException e1) {}
						}
					}
				}else{
					to_down.add(links[i].trim());
				}
			}
				
		}
		return to_down.toArray(new String[to_down.size()]);
	}

}
