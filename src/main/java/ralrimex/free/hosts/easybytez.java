/*
 * Resolves easybytez links for the downloader. controllo_file follows redirects by hand and reads
 * the first block of the reply. If that block is an HTML page, it submits the page's hidden
 * free-download form and scrapes the file name and direct link; otherwise it treats the reply as
 * the file and takes the name and size from the URL and headers. controllo_utenza posts the login
 * form, gathers Set-Cookie headers into the inherited cookie string that controllo_file sends on
 * every request, and reads the premium expiry into stato_utente. check_easybytez expands user
 * folder links into the file links on the page and passes other easybytez links through unchanged.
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
 * Host handler built on generalhost, whose file, cookie, user and password fields and
 * prepareconnection helper it uses throughout.
 */
public class easybytez extends generalhost{

	public easybytez(Bundle account, Bundle download, String link, service s) {
		super(account, download, link, s);

	}

	@Override
	public boolean controllo_file() {

		HttpURLConnection c = null;
		InputStream in = null;
		byte[] buffer = new byte[downloader.buffer_lenght];
		String to_pars="";
		
		try{
			file.url=getLink();
			c=prepareconnection(file.url);
			c.setDoInput(true);
			c.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			c.setRequestProperty("Accept-Language", "it-it,it;q=0.8,en-us;q=0.5,en;q=0.3");
			c.setRequestProperty("Pragma", "no-cache");
			c.setRequestProperty("Cache-Control", "no-cache");
			c.setRequestProperty("Cookie", cookie);
			// Redirects are not followed automatically, so the loop below can reopen each hop with
			// the same headers and cookie.
			c.setInstanceFollowRedirects(false);
			c.connect();
			String location=null;
			
			// Each Location header replaces the connection with a fresh one, and the loop stops at
			// the first reply without Location.
			do{
				location=c.getHeaderField("Location");
				if(location!=null){
					c.disconnect();
					c=prepareconnection(location);
					c.setDoInput(true);
					c.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
					c.setRequestProperty("Accept-Language", "it-it,it;q=0.8,en-us;q=0.5,en;q=0.3");
					c.setRequestProperty("Pragma", "no-cache");
					c.setRequestProperty("Cache-Control", "no-cache");
					c.setRequestProperty("Cookie", cookie);
					c.setInstanceFollowRedirects(false);
					c.connect();
				}
			}while(location!=null);
			
			in=new BufferedInputStream(c.getInputStream());
			// only the first block is kept: the response may be the file itself
			int i=in.read(buffer,0,downloader.buffer_lenght);
			if(i>0){
				to_pars+=new String(buffer,0,i);
				in.read(buffer,0,downloader.buffer_lenght);
			}
			in.close();
			c.disconnect();
			
			try{
				// The stylesheet link marks an HTML download page; without it the reply is taken
				// to be the file content.
				if(to_pars.contains("http://www.easybytez.com/main.css")){
					String query="";
					String op=""; String id=""; String rand=""; String referer=""; String method_free=""; String method_premium="";

					// Each hidden field takes its first match. A field that is absent stays an
					// empty string and is still posted.
					Pattern p = Pattern.compile("<input type=\"hidden\" name=\"op\" value=\"(.*?)\">");
					Matcher m = p.matcher(to_pars);
					if(m.find()) op=m.group(1);
					p = Pattern.compile("<input type=\"hidden\" name=\"id\" value=\"(.*?)\">");
					m = p.matcher(to_pars);
					if(m.find()) id=m.group(1);
					p = Pattern.compile("<input type=\"hidden\" name=\"rand\" value=\"(.*?)\">");
					m = p.matcher(to_pars);
					if(m.find()) rand=m.group(1);
					p = Pattern.compile("<input type=\"hidden\" name=\"referer\" value=\"(.*?)\">");
					m = p.matcher(to_pars);
					if(m.find()) referer=m.group(1);
					p = Pattern.compile("<input type=\"hidden\" name=\"method_free\" value=\"(.*?)\">");
					m = p.matcher(to_pars);
					if(m.find()) method_free=m.group(1);
					p = Pattern.compile("<input type=\"hidden\" name=\"method_premium\" value=\"(.*?)\">");
					m = p.matcher(to_pars);
					if(m.find()) method_premium=m.group(1);
					
					//effettua post
					c=prepareconnection(file.url);
					c.setDoInput(true);
					c.setDoOutput(true);
					c.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
					c.setRequestProperty("Accept-Language", "en");
					c.setRequestProperty("Pragma", "no-cache");
					c.setRequestProperty("Cache-Control", "no-cache");
					c.setRequestProperty("Cookie", cookie);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					c.setInstanceFollowRedirects(true);
					c.setRequestMethod("POST");
					
					OutputStream out=c.getOutputStream();
					// The form body is built from the six hidden fields, each URL-encoded as
					// UTF-8.
					query="op="+URLEncoder.encode(op,"UTF-8")+"&id="+URLEncoder.encode(id,"UTF-8")+
					"&rand="+URLEncoder.encode(rand,"UTF-8")+"&method_free="+
					URLEncoder.encode(method_free,"UTF-8")+"&method_premium="+URLEncoder.encode(method_premium,"UTF-8")+
					"&referer="+URLEncoder.encode(referer,"UTF-8");
					out.write(query.getBytes());
					out.close();
					int code=c.getResponseCode();
					String message=c.getResponseMessage();
					utility.info(code+" "+message);		                
					
					in=new BufferedInputStream(c.getInputStream());
					to_pars="";
					i=in.read(buffer,0,downloader.buffer_lenght);
					while(i>0){
						to_pars=to_pars+new String(buffer,0,i);
						i=in.read(buffer,0,downloader.buffer_lenght);
					}
					in.close();
					c.disconnect();
					
					p = Pattern.compile("<nobr>Filename: <b>(.*?)</b>");
					m = p.matcher(to_pars);
					if(m.find()){
						file.nome=Html.fromHtml(m.group(1).trim()).toString();
						// The text is cut at the file name so that the first href found after it
						// is the download link, not a navigation link higher up the page. For
						// example, if the name sits at index 5000, everything before 5000 is
						// ignored.
						int x=to_pars.indexOf(m.group(1));
						if(x>0){
							to_pars=to_pars.substring(x);
							p = Pattern.compile("<a href=\"(.*?)\">");
							m = p.matcher(to_pars);
							if(m.find()){
								file.offline=false;
								file.url=m.group(1).trim();
							}
							else throw new Exception("link unknow");
						}
					}
					else throw new Exception("name unknow");
				}
				else{
					// c is the last connection of the redirect loop, so getURL gives the final
					// address. Its last path segment, decoded, becomes the name:
					// ".../My%20File.zip" gives "My File.zip".
					String valore=c.getURL().toString();
					file.nome=URLDecoder.decode(valore.substring(valore.lastIndexOf("/")+1).trim(),"UTF-8");
					file.offline=false;
					file.url=valore;
					// Header keys are read from index 1 because HttpURLConnection reports the
					// status line at index 0 with a null key.
					i=1;
					String headerName=c.getHeaderFieldKey(i);
					while(headerName!=null){
						utility.info(headerName);
						utility.info(c.getHeaderField(i));
						if(headerName.toLowerCase(Locale.ITALIAN).equals("content-length")){
							file.size=Long.parseLong(c.getHeaderField(i));
						}
						else if(headerName.toLowerCase(Locale.ITALIAN).equals("content-disposition")){
							valore=c.getHeaderField(i);
							// The nine characters of "filename=" are skipped and quotes are
							// removed, so filename="a b.rar" gives a b.rar. This overrides the
							// name taken from the URL.
							int posizione=valore.lastIndexOf("filename=");
							if(posizione>0){
								file.nome=URLDecoder.decode(valore.substring(posizione+9).replace("\"","").trim(),"UTF-8");
								if(file.nome!=null && !file.nome.equals("")){
									file.offline=false;
									file.url=c.getURL().toString();
								}
							}
						}
						else if(headerName.toLowerCase(Locale.ITALIAN).equals("location")){
							valore=c.getHeaderField(i);
							file.nome=URLDecoder.decode(valore.substring(valore.lastIndexOf("/")+1).trim(),"UTF-8");
							file.offline=false;
							file.url=valore;
						}
						i++;
						headerName=c.getHeaderFieldKey(i);
					}
				}
				in.close();
				c.disconnect();
			}
			catch(Exception e){
				// Any parsing or second-request failure lands here and marks the file offline,
				// which makes the method return false.
				utility.info("10 "+e.getMessage());
				file.nome="unknow";
				file.offline=true;
			}
		}
		catch(Exception e){
			utility.errore(e);
		}
		finally{
			if(c!=null)c.disconnect();
			if(in!=null)try{in.close();}catch(IOException e){}
		}
		return !file.offline;
	}

	@Override
	public boolean controllo_utenza() {

		HttpURLConnection c = null;
		InputStream in = null;
		byte[] buffer = new byte[downloader.buffer_lenght];
		boolean controllo=false;
		
		try	{
			c=prepareconnection("https://www.easybytez.com");
			c.setDoInput(true);
			c.setDoOutput(true);
			c.setRequestProperty("Accept", "text/html, application/xhtml+xml, */*");
			c.setRequestProperty("Accept-Language", "en");
			c.setRequestProperty("Pragma", "no-cache");
			c.setRequestProperty("Cache-Control", "no-cache");
			c.setRequestProperty("Cookie", "lang=english");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setRequestMethod("POST");
			// Redirects are off so that the 302 and its Set-Cookie headers are read from the login
			// reply itself.
			c.setInstanceFollowRedirects(false);
			c.connect();
			
			OutputStream out=c.getOutputStream();
			String query="op=login2&login="+URLEncoder.encode(user,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8");
			out.write(query.getBytes());
			out.close();
			int code=c.getResponseCode();
			String message=c.getResponseMessage();
			utility.info(code+" "+message);		                
			
			in=new BufferedInputStream(c.getInputStream());
			String to_pars="";
			int i=in.read(buffer,0,downloader.buffer_lenght);
			while(i>0){
				to_pars=to_pars+new String(buffer,0,i);
				i=in.read(buffer,0,downloader.buffer_lenght);
			}
			
			i=1;
			String headerName=c.getHeaderFieldKey(i);
			while(headerName!=null){
				boolean isCookie=headerName.toLowerCase(Locale.ITALIAN).equals("set-cookie");
				// session cookies are not written to the log
				utility.info(headerName+" "+(isCookie ? "***" : c.getHeaderField(i)));
				if(isCookie){
					// Each Set-Cookie value is appended whole, followed by ";", onto whatever
					// cookie already held.
					cookie=cookie+c.getHeaderField(i)+";";
				}
				i++;
				headerName=c.getHeaderFieldKey(i);
			}
			
			in.close();
			c.disconnect();
			
			// A 302 with at least one cookie is the sign of a successful login; anything else is
			// treated as a failure without fetching the account page.
			if(!cookie.equals("") && code==302){
				// The language cookie is added last so the account page comes back in English and
				// the English pattern below can match.
				cookie=cookie+"lang=english";
				c=prepareconnection("https://www.easybytez.com/?op=my_account");
				c.setDoInput(true);
				c.setDoOutput(false);
				c.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				c.setRequestProperty("Accept-Language", "en");
				c.setRequestProperty("Pragma", "no-cache");
				c.setRequestProperty("Cache-Control", "no-cache");
				c.setRequestProperty("Cookie", cookie);
				c.setRequestMethod("GET");
				c.setInstanceFollowRedirects(true);
				code=c.getResponseCode();
				message=c.getResponseMessage();
				utility.info(code+" "+message);
				in=new BufferedInputStream(c.getInputStream());
				to_pars="";
				i=in.read(buffer,0,downloader.buffer_lenght);
				while(i>0){
					to_pars=to_pars+new String(buffer,0,i);
					i=in.read(buffer,0,downloader.buffer_lenght);
				}
				in.close();
				c.disconnect();

				//expire date
				Pattern p = Pattern.compile("Premium account expire:</TD><TD><b>(.*?)</b>");
				Matcher m = p.matcher(to_pars);
				String expire="";
				if(m.find()){
					controllo=true;
					try{
						expire=m.group(1);
					}catch(Exception e){}
				}
				else controllo=false;
				to_pars=expire;
			}
			else{
				controllo=false;
				to_pars="";
			}
			
			// The status is written on both paths, with an empty date after a failure, and is
			// pushed out only when id_user is set.
			stato_utente="Expire: "+to_pars;
			if(id_user!=null) imposta_stato_utente(); 
			
			if(!controllo){
				in.close();
				c.disconnect();
				utility.info("Impossibile reperire info sull'utente");
				return false;
			}
		}
		catch(Exception e)	{
			utility.errore(e);
			// Returns whatever controllo held when the exception occurred.
			return controllo;
		}
		finally{
			if(c!=null)c.disconnect();
			if(in!=null)try{in.close();}catch(IOException e){}
		}
		return controllo;
	}
	
	/**
	 * Keeps only links containing easybytez.com. Links with /users/ are replaced by the file links
	 * found on that folder page; every other easybytez link is trimmed and kept as it is.
	 */
	public static String [] check_easybytez(String [] l,Context c){
		ArrayList<String> to_down=new ArrayList<String>();
		for(int i=0,size=l.length;i<size;i++){
			if(l[i].trim().contains("easybytez.com")){
				if(l[i].trim().contains("/users/")){
					byte[] buffer = new byte[downloader.buffer_lenght];
					HttpURLConnection connessione=null;
					InputStream in=null;
					try{
						URL url=new URL(l[i].trim());
						connessione=(HttpURLConnection)url.openConnection();
						// The connect and read timeouts both come from the app options read
						// through the Context.
						connessione.setConnectTimeout(utility.options_get_timeout(c));
						connessione.setReadTimeout(utility.options_get_timeout(c));
						connessione.setRequestProperty("User-Agent","Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-TW; rv:1.9.2.12) Gecko/20101026 Firefox/3.6.12 GTB7.1 ( .NET CLR 3.5.30729)");
						connessione.setDoInput(true);
						connessione.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
						connessione.setRequestProperty("Accept-Language","en;q=0.8,en-us;q=0.5,en;q=0.3");
						connessione.setRequestProperty("Pragma","no-cache");
						connessione.setRequestProperty("Cache-Control","no-cache");
						connessione.setInstanceFollowRedirects(true);
						in=new BufferedInputStream(connessione.getInputStream());
						String to_pars="";
						int g=in.read(buffer,0,downloader.buffer_lenght);
						while(g>0){
							to_pars=to_pars+new String(buffer,0,g);
							g=in.read(buffer,0,downloader.buffer_lenght);
						}
						in.close();
						connessione.disconnect();
						if(to_pars.contains("<table class=\"file_block\"")){
							// Only hrefs between the first file_block table and the next closing
							// table tag are collected, so other links on the page are left out.
							int m=to_pars.indexOf("<table class=\"file_block\"");
							int n=to_pars.indexOf("</table>",m);
							Pattern p = Pattern.compile("<a href=\"(.*?)\"");
							Matcher ma = p.matcher(to_pars.substring(m,n));
							while(ma.find()){
								to_down.add(ma.group(1).trim());
							}
						}
					}
					catch(Exception e){
						utility.errore(e);
						if(connessione!=null)connessione.disconnect();
						if(in!=null)try{in.close();}catch(IOException e1){}
					}
				}
				else{
					to_down.add(l[i].trim());

				}
			}
		}
		// Output keeps input order, with each folder's file links in the place of the folder link.
		return to_down.toArray(new String[to_down.size()]);
	}
}
