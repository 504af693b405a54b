/*
 * Checks file links and premium accounts against the host's HTTP API for the downloader, as a
 * subclass of generalhost. controllo_file pulls a numeric file id and a file name out of the link,
 * asks the checkfiles call about them, and if the file is online stores its name and size and
 * builds a download URL that carries the current cookie. That cookie is set only by
 * controllo_utenza, which logs in through getaccountdetails and writes a readable account status
 * to stato_utente. check_rapidshare filters a list of links down to those for this host.
 */
package ralrimex.free.hosts;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ralrimex.free.general.utility;
import ralrimex.free.service.downloader;
import ralrimex.free.service.service;

public class rapidshare extends generalhost{
	public rapidshare(Bundle account,Bundle download,String link,service s){
		super(account, download, link, s);
	}

	/**
	 * Accepts either a path such as files/12345/a.zip, giving "12345", or a fragment such as
	 * #!download|7x|12345|a.zip, giving group 4, "12345". The link is decoded twice so that a
	 * doubly encoded separator also becomes "|". Returns null when neither pattern matches.
	 */
	private String getID_rapidshare(String link){
		String ritorno=null;
		Pattern p = Pattern.compile("files/(\\d+)/");
		Matcher m = p.matcher(link);
		if(m.find()){
			ritorno=m.group(1);
		}
		if(ritorno==null){p = Pattern.compile("\\#\\!download(\\||%7C)(\\d+.*?)(\\||%7C)(\\d+)(\\||%7C)(.+?)($|\\||%7C)");
		m = p.matcher(Uri.decode(Uri.decode(link)));
		if(m.find()){ritorno=m.group(4);}}
		return ritorno;
	}

	@Override
	public boolean controllo_file() {
		String filename;
		String fileid;
		InputStream in=null;
		byte[] buffer=new byte[downloader.buffer_lenght];
		String to_pars="";
		HttpURLConnection urlConnection=null;
		try{
			try {
				file.url=getLink();
				fileid=getID_rapidshare(file.url);
				// Skips one optional directory segment and drops a trailing .htm or .html, so
				// files/123/a.zip.html yields "a.zip".
				Pattern p = Pattern.compile("files/\\d+/(.*?/)?(.*?)(\\.html?|$)");
				Matcher m = p.matcher(file.url);
				if(m.find()){
					filename=m.group(2);
				}else{
					p = Pattern.compile("\\#\\!download(\\||%7C)(\\d+.*?)(\\||%7C)(\\d+)(\\||%7C)(.+?)($|\\||%7C)");
					m = p.matcher(Uri.decode(Uri.decode(file.url)));
					if(m.find()){filename=m.group(6);}else{throw new Exception("filename non trovato");}
				}
				utility.info("Inizio Info");
				urlConnection =prepareconnection("https://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=checkfiles&files="+URLEncoder.encode(fileid, "UTF-8")+"&filenames="+URLEncoder.encode(filename, "UTF-8"));
				urlConnection.setDoInput(true);
				in = new BufferedInputStream(urlConnection.getInputStream());
				// The reply is read until read returns 0 or -1, and each chunk is decoded with the
				// default charset.
				for (int g=in.read(buffer, 0, downloader.buffer_lenght);g > 0; g=in.read(buffer, 0, downloader.buffer_lenght)) {
					to_pars=to_pars + new String(buffer, 0, g);
				}
				// The reply is comma separated and is accepted only with exactly seven fields,
				// where field 4 equal to "1" means online. Any other shape counts as offline.
				String[] pj = to_pars.split(",");
				if (pj.length!=7){
					file.nome="unknown";
					file.offline=true;
					return false;
				}else if (pj[4].equals("1")==false){
					file.nome="unknown";
					file.offline=true;
					return false;
				}
				else{
					file.nome=pj[1];
					utility.info("file "+file.nome +" online");
					file.offline=false;
				}
				// A size that cannot be parsed becomes 0 instead of failing the whole check.
				try{
					file.size=Long.parseLong(pj[2]);
				}catch(Exception e){
					file.size=0;
				}
				// The server host is built by joining fields 3 and 5 of the reply.
				file.url="https://rs"+pj[3]+pj[5]+".rapidshare.com/cgi-bin/rsapi.cgi?sub=download&fileid="+URLEncoder.encode(fileid)+"&filename="+URLEncoder.encode(filename)+"&cookie="+cookie;
				in.close();
				urlConnection.disconnect();
			} catch (Exception e) {
				utility.errore(e);
				file.nome="unknown";
				file.offline=true;
			}
		}finally{
			if(urlConnection!=null)urlConnection.disconnect();
			if(in!=null)try {in.close();} catch (IOException e) {}}
		if(file.offline==false){return true;}else{return false;}
	}

	@Override
	public boolean controllo_utenza() {
	boolean controllo=false;
	HttpURLConnection urlConnection=null;
	InputStream in=null;
	byte[] buffer=new byte[downloader.buffer_lenght];
	String to_pars;
	try{
			controllo=false;
			to_pars="";
			urlConnection =prepareconnection("https://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=getaccountdetails&type=prem&login="+URLEncoder.encode(user, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8")+"&withcookie=1");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(false);
			in = new BufferedInputStream(urlConnection.getInputStream());
			for(
					int g=in.read(buffer, 0, downloader.buffer_lenght);
			g > 0;
			g=in.read(buffer, 0, downloader.buffer_lenght)){
				to_pars=to_pars + new String(buffer, 0, g);
			};
			in.close();
			urlConnection.disconnect();
			// An ERROR reply, a failed login or an access flood all end as "expired". The first
			// two also leave no cookie line, so controllo stays false.
			Pattern p = Pattern.compile("ERROR:(.*)");
			Matcher m=p.matcher(to_pars);
			if(m.find()){
				to_pars="expired";
			}
			if(to_pars.toLowerCase(Locale.ITALIAN).contains("login failed")){
				to_pars="expired";
			}
			if(to_pars.toLowerCase(Locale.ITALIAN).contains("access flood")){
				to_pars="expired";
			}else{
				// Values are read one line at a time as key=value. Finding a cookie is what marks
				// the account valid. rapids and billeduntil only shape the status text, and
				// billeduntil is in seconds, so it is multiplied by 1000 for Date.
				p = Pattern.compile("cookie=(.*)\n");
				m = p.matcher(to_pars);
				if (m.find()) {
					cookie=m.group(1);
					controllo=true;
					p = Pattern.compile("rapids=(.*)\n");
					m = p.matcher(to_pars);
					if (m.find()) {
						String rapid=m.group(1);
						p = Pattern.compile("billeduntil=(.*)\n");
						m = p.matcher(to_pars);
						if (m.find()) {
							try{
								long end=Long.parseLong(m.group(1));
								Date cal=new Date(end*1000);
								SimpleDateFormat formatter = new SimpleDateFormat ("dd-MM-yyyy");
								to_pars="Expire: "+formatter.format(cal)+" "+rapid+" rapids";
							}catch(Exception e){
								to_pars=rapid+" rapids";						}
						}else{
							to_pars=rapid+" rapids";
						}
					}else{
						to_pars="Premium";
					}
				}else{
					to_pars="expired";
				}
			}
			stato_utente=to_pars;
			// The status is pushed onward only when an account id is known.
			if(id_user!=null)imposta_stato_utente();
			if(controllo==false){
				in.close();
				urlConnection.disconnect();
				utility.info("Impossibile reperire info sull'utente");
				return false;
			}
			return controllo;
	}catch(Exception e){
				utility.errore(e);
			return controllo;}
	finally{
		if(urlConnection!=null)urlConnection.disconnect();
		if(in!=null)try {in.close();} catch (IOException e) {}
	}
	}


	/**
	 * Keeps the trimmed entries that contain the host's domain, in their original order.
	 */
	public static String[] check_rapidshare(String[] l,Context c) {
		ArrayList<String> to_down=new ArrayList<String>();
		for (int i=0,max=l.length;i<max;i++){
			if(l[i].trim().contains("rapidshare.com")){
				to_down.add(l[i].trim());
			}
		}
		return to_down.toArray(new String[to_down.size()]);
	}


}
