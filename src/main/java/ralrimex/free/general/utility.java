/*
 * Static helpers for a download manager's settings database and a few related chores. Database
 * access goes through leggi_impostazioni, which opens a new connection on every call, and callers
 * close it themselves when they are done. The tables hold site accounts (SITI, SITI_USER, COOKIE),
 * key/value options (CONFIG), downloads with one detail row per link (DOWNLOAD,
 * DOWNLOAD_DETTAGLIO, ERRORE_DETTAGLIO) and a queue of shared links (SHARE). Around these sit
 * helpers for formatting sizes and remaining time, URL parsing, network and screen checks,
 * analytics events and store links.
 */
package ralrimex.free.general;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import ralrimex.free.DbHelper;
import ralrimex.free.R;

/**
 * All members are static, so callers use them through the class name.
 */
public class utility {

 

	final static boolean debug=false;

 	//caratteristiche utenze
 	public final static String sito_netload="1"; 
 	/**
 	 * Site ids are kept as strings so they can be spliced straight into SQL text, as getUtenze and
 	 * getSiti do; the queries compare them with SITI.id_sito.
 	 */
 	public final static String sito_megaupload="2"; 
 	public final static String sito_fileserve="3"; 
 	public final static String sito_filesonic="4"; 
 	public final static String sito_hotfile="5"; 
 	public final static String sito_rapidshare="6"; 
 	public final static String sito_wupload="7"; 
 	
 	/**
 	 * Download states written to the stato column of DOWNLOAD_DETTAGLIO. restart, resume and
 	 * aggiorna_dettaglio write stato_download, pausa writes stato_pause, and resume and clear
 	 * compare against stato_finito.
 	 */
 	public final static int stato_download=1;
 	public final static int stato_download_wait=41111;
 	public final static int stato_pause=2;
 	public final static int stato_finito=3;
 	public final static int stato_errore=-1;
 	static final int stato_offline=0;
 	
 	//orientamento
 	public final static String orientation_mode_all="A";
 	/**
 	 * Orientation codes stored in CONFIG under orientation_mode; options_get_orientation_mode
 	 * accepts only these three letters.
 	 */
 	public final static String orientation_mode_landscape="L";
 	public final static String orientation_mode_portrait="P";
 	
 	public final static int request_settings=1249;
 	public final static int request_browser=3;
 	
 	//utenza
 	final static public String key_dettaglio="dettaglio";
 	public static String id_download="id_download";
 	/**
 	 * File name of the settings database; leggi_impostazioni resolves it under the shared folder
 	 * and also through ctx.getDatabasePath.
 	 */
 	final static String impostazioni="imp.db";
 	/**
 	 * Folder name under external storage, used by both leggi_impostazioni and default_dir.
 	 */
 	final static String path="SitesManager";

//extra
 	final static public String resuld_dir="resuld_dir";
 	final static public String link="link";
 	final static public String reason="reason";
 	final static public String errore="errore";
 	final static public String connection_change="connection_change";
 	final static public String stato_change="stato_change";
 	final static public String updateDownload="updateDownload";
 	final static public String checkUte="checkUte";
 	final static public String changecred="changecred";
 	final static public String changedownload="changedownload";

public final static String sito_http="8";
public final static String sito_uploadedto="9";
public final static String sito_ddlstorage="10";
public final static String sito_depositfiles="11";
public final static String sito_filefactory="12";
public final static String sito_rapigator="13";
public final static String sito_easybytez="14";


/**
 * Option names used as the option column of CONFIG; each options_get_/options_set_ pair reads and
 * rewrites the row with that name.
 */
static String timeout="timeout";
static String minspace="minspace";
static String minspacedim="minspacedim";
static String checkstop="checkstop";
static String checkspace="checkspace";
static String max_con="max_con";
static String checkwifi="checkwifi";
static String speedlimit="speedlimit";
static String speedvalue="speedvalue";
static String orientation_mode="orientation_mode";
static String path_down="path_down";
 

/**
 * Shared one-decimal pattern used by getDim, for example 1.5; the decimal mark follows the default
 * locale.
 */
static DecimalFormat dec = new DecimalFormat("0.0");

 	
 	/**
 	 * Appends a slash unless one is already there: "a/b" becomes "a/b/" and "a/b/" stays as is. A
 	 * null directory throws.
 	 */
 	public static String add_slash(String directory)
 	{
 		if (!directory.endsWith("/"))
 			directory+="/";
 		return directory;
 	}
 	
 	//DATABASE
 	public static SQLiteDatabase leggi_impostazioni(Context ctx)
     {
 		// Resolves and opens the settings database, returning null if any step throws; each call
 		// yields a new connection that the caller must close.
 		SQLiteDatabase mDb=null;
     	try
     	{
     		File f=null;
     		
     		// Builds <external storage>/SitesManager and creates the folder if it is missing; this
     		// is where a settings file from the shared location would be found.
     		String directory=Environment.getExternalStorageDirectory().getPath();
     		if (!directory.endsWith("/"))
     			directory+="/";
     		directory+=path;
     		File Dir=new File(directory);
     		if (!Dir.exists())
     			Dir.mkdir();			
     		directory=add_slash(directory);
     		f=new File(directory+impostazioni);
     		// The settings hold the accounts' passwords: they live in the app's own folder, moved
     		// there once from the shared folder where older versions kept them.
     		File privato=ctx.getDatabasePath(impostazioni);
     		// The move happens only when the private copy is absent, so an existing private
     		// database is not replaced; a failed move throws, and the method then returns null.
     		if (f.exists() && !privato.exists())
     			FileUtils.moveFile(f, privato);
     		f=privato;
     		
     		DbHelper mDbHelper = new DbHelper(ctx,f.getAbsolutePath(), null);
     		mDb = mDbHelper.getWritableDatabase();
     	}
     	catch (Exception ex)
     	{
     		errore(ex);
     	}	
     	
     	return mDb;
     }
 	
 	/**
 	 * Returns one Bundle per account joined with its site, ordered by site name, with keys
 	 * id_user, user, password, id_sito, nome and stato. When gethttp is true, accounts on site
 	 * sito_http are left out. If the database cannot open or the query fails, the list built so
 	 * far is returned, possibly empty.
 	 */
 	public static ArrayList<Bundle> getUtenze(Context c,boolean gethttp)
 	{
 		ArrayList<Bundle> ritorno=new ArrayList<Bundle>();
 		SQLiteDatabase mDb=leggi_impostazioni(c);
 		if (mDb!=null)
		{
			try
			{ 
				Cursor cursor =null;
				if (gethttp)
  					cursor=mDb.rawQuery("SELECT SITI_USER.id_user,SITI_USER.user,SITI_USER.password,siti.id_sito,siti.nome,SITI_USER.stato" +
  						" FROM SITI,SITI_USER WHERE siti.id_sito=siti_user.id_sito and siti.id_sito!="+sito_http+" order by siti.nome",null);
  				else 
  					cursor=mDb.rawQuery("SELECT SITI_USER.id_user,SITI_USER.user,SITI_USER.password,siti.id_sito,siti.nome,SITI_USER.stato" +
  						" FROM SITI,SITI_USER WHERE siti.id_sito=siti_user.id_sito order by siti.nome",null);
 				 

				
 				while (cursor!=null && cursor.moveToNext())
 				{
 					Bundle elemento=add_elemento(cursor);
 					ritorno.add(elemento);
 				}
				if (cursor!=null)
					cursor.close();
			}
			catch (Exception ex)
			{
 				errore(ex);
			}
			// The connection is closed even when the query failed, because the catch above
			// swallows the error.
			if (mDb.isOpen())
  				mDb.close();
		}	
 		return ritorno;
 	}
 	
	/**
	 * Lists every SITI row except the ids in the NOT IN list, sorted by name, each as a Bundle
	 * with id_sito and nome.
	 */
	public static ArrayList<Bundle> getSiti(Context c)
 	{
 		ArrayList<Bundle> ritorno=new ArrayList<Bundle>();
 		SQLiteDatabase mDb=leggi_impostazioni(c);
 		if (mDb!=null)
		{
			try
			{
				Cursor cursor=mDb.rawQuery("SELECT id_sito, nome FROM SITI WHERE id_sito not in "+ 
						"("+sito_http+","+sito_megaupload+","+sito_fileserve+","+sito_filesonic+","+sito_wupload+","+sito_hotfile+","+sito_depositfiles+","+sito_filefactory+","+sito_rapidshare+") order by nome asc",null);
				while (cursor!=null && cursor.moveToNext())
 				{
 					Bundle elemento=add_elemento(cursor);
 					ritorno.add(elemento);
 				}
				if (cursor!=null)
					cursor.close();
			}
			catch (Exception ex)
			{
 				errore(ex);
			}
			if (mDb.isOpen())
  				mDb.close();
		}	
 		return ritorno;
 	}
	
	/**
	 * Returns the queued shared links as Bundles with keys id and link, lowest id first; unlike
	 * getlinksshare, it leaves the SHARE table untouched.
	 */
	public static ArrayList<Bundle> getShare(Context c)
 	{
 		ArrayList<Bundle> ritorno=new ArrayList<Bundle>();
 		SQLiteDatabase mDb=leggi_impostazioni(c);
 		if (mDb!=null)
		{
			try
			{ 
  
  				Cursor cursor=mDb.rawQuery("SELECT id,link from share order by id asc",null);
				while (cursor!=null && cursor.moveToNext())
 				{
 					Bundle elemento=add_elemento(cursor);
 					ritorno.add(elemento);
 				}
				if (cursor!=null)
					cursor.close();
			}
			catch (Exception ex)
			{
 				errore(ex);
			}
			if (mDb.isOpen())
  				mDb.close();
		}	
 		return ritorno;
 	}
	/**
	 * Copies the cursor's current row into a Bundle, one string entry per column keyed by the
	 * column name; numeric columns arrive in text form. Callers depend on these names, so a column
	 * alias in a query changes the key, as nomesito does in getdownloads.
	 */
	private static Bundle add_elemento(Cursor cursor)
	{
		Bundle elemento=new Bundle();
 		int max=cursor.getColumnCount();
 		String[] name=cursor.getColumnNames();
 		for (int i=0;i<max;i++)
 		{
  			elemento.putString(name[i], cursor.getString(i));
 		}
		return elemento;
	}
	
	
	/**
	 * Reads the timeout option and raises it to at least 5000; a missing row or an unparseable
	 * value gives 20000. Example: a stored "3000" returns 5000, and "30000" returns 30000.
	 */
	public static int options_get_timeout(Context ctx)
	{
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
  		if (mDb!=null)
  		{
  			Cursor c=mDb.rawQuery("select value from CONFIG where option='"+timeout+"'", null);
  			if (c.moveToFirst())
  			{
  				try
  				{
	  				int v=Integer.parseInt(c.getString(0));
  	  				c.close();
	  				mDb.close(); 				
	  				if (v<5000)
	  					v=5000;
	  				return v;
  				}
  				catch(Exception ex)
  				{
  					return 20000;
  				}
  			}
			c.close();
			mDb.close();
  		}
  		return 20000;
	}
	/**
	 * Replaces the option by deleting any old row and then inserting a new one, so these setters
	 * leave one row per option name; every options_set_ method follows the same pattern.
	 */
	public static void options_set_timeout(Context ctx,int value)
	{
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
 		if (mDb!=null)
  		{
  			mDb.execSQL("DELETE FROM CONFIG where option='"+timeout+"'");
  			mDb.execSQL("INSERT INTO CONFIG (option, value) VALUES ('"+timeout+"',\""+value+"\")");
  			mDb.close();
  		}
	}
	/**
	 * Without the paid package this returns 10 and ignores the stored value; otherwise it returns
	 * the stored number, or 10 when the row is missing or unparseable.
	 */
	public static long options_get_minspace(Context ctx)
	{
		if (!IsPaidVersionInstalled(ctx))
			return 10;
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
  		if (mDb!=null)
  		{
  			Cursor c=mDb.rawQuery("select value from CONFIG where option='"+minspace+"'", null);
  			if (c.moveToFirst())
  			{
  				try
  				{
  					long v=Long.parseLong(c.getString(0));
  	  				c.close();
	  				mDb.close(); 
	  				return v;
  				}
  				catch(Exception ex)
  				{
  					return 10;
  				}
  			}
  			c.close();
			mDb.close();
  		}
  		return 10;
	}
	public static void options_set_minspace(Context ctx,long value)
	{
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
 		if (mDb!=null)
  		{
  			mDb.execSQL("DELETE FROM CONFIG where option='"+minspace+"'");
  			mDb.execSQL("INSERT INTO CONFIG (option, value) VALUES ('"+minspace+"',\""+value+"\")");
  			mDb.close();
  		}
	}
	/**
	 * Only 1 and 2 are accepted. Any other stored value, a missing row, a parse failure or the
	 * free version gives 1.
	 */
	public static short options_get_minspacedim(Context ctx)
	{
		if (!IsPaidVersionInstalled(ctx))
			return 1;
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
  		if (mDb!=null)
  		{
  			Cursor c=mDb.rawQuery("select value from CONFIG where option='"+minspacedim+"'", null);
  			if (c.moveToFirst())
  			{
  				try
  				{
  					short v=Short.parseShort(c.getString(0));
  	  				c.close();
	  				mDb.close(); 
	  				if (v==1||v==2)
	  					return v;
	  				else
	  					return 1;
  				}
  				catch(Exception ex)
  				{
  					return 1;
  				}
  			}
  			c.close();
			mDb.close();
  		}
  		return 1;
	}
	public static void options_set_minspacedim(Context ctx,short value)
	{
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
 		if (mDb!=null)
  		{
  			mDb.execSQL("DELETE FROM CONFIG where option='"+minspacedim+"'");
  			mDb.execSQL("INSERT INTO CONFIG (option, value) VALUES ('"+minspacedim+"',\""+value+"\")");
  			mDb.close();
  		}
	}
	 
	/**
	 * The free version reads as false, while a paid install with no stored row reads as true; only
	 * the stored text "1" means true.
	 */
	public static boolean options_get_checkstop(Context ctx)
	{
		if (!IsPaidVersionInstalled(ctx))
			return false;
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
  		if (mDb!=null)
  		{
  			Cursor c=mDb.rawQuery("select value from CONFIG where option='"+checkstop+"'", null);
  			if (c.moveToFirst())
  			{
  				String v=c.getString(0);
  	  				c.close();
  	  				mDb.close();
	  				if (v.equals("1"))
	  					return true;
	  				else
	  					return false;
   			}
  			c.close();
			mDb.close();
  		}
  		return true;
	}
	/**
	 * Stores the boolean as the text 1 or 0, the form the matching getter compares with "1".
	 */
	public static void options_set_checkstop(Context ctx,boolean value)
	{
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
 		if (mDb!=null)
  		{
  			mDb.execSQL("DELETE FROM CONFIG where option='"+checkstop+"'");
  			if (value)
  				mDb.execSQL("INSERT INTO CONFIG (option, value) VALUES ('"+checkstop+"',\""+1+"\")");
  			else
  				mDb.execSQL("INSERT INTO CONFIG (option, value) VALUES ('"+checkstop+"',\""+0+"\")");
  			mDb.close();
  		}
	}
	
	/**
	 * Defaults to true when no row is stored; unlike checkstop, it does not depend on the paid
	 * package.
	 */
	public static boolean options_get_checkspace(Context ctx)
	{
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
  		if (mDb!=null)
  		{
  			Cursor c=mDb.rawQuery("select value from CONFIG where option='"+checkspace+"'", null);
  			if (c.moveToFirst())
  			{
  				String v=c.getString(0);
  	  				c.close();
  	  				mDb.close();
	  				if (v.equals("1"))
	  					return true;
	  				else
	  					return false;
   			}
  			c.close();
			mDb.close();
  		}
  		return true;
	}
	public static void options_set_checkspace(Context ctx,boolean value)
	{
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
 		if (mDb!=null)
  		{
  			mDb.execSQL("DELETE FROM CONFIG where option='"+checkspace+"'");
  			if (value)
  				mDb.execSQL("INSERT INTO CONFIG (option, value) VALUES ('"+checkspace+"',\""+1+"\")");
  			else
  				mDb.execSQL("INSERT INTO CONFIG (option, value) VALUES ('"+checkspace+"',\""+0+"\")");
  			mDb.close();
  		}
	}
	
	/**
	 * The stored value defaults to 2 when missing or unparseable, and with isfree the result is
	 * capped at 2. Example: a stored "4" returns 4, or 2 when isfree is true; a stored "1" returns
	 * 1 either way.
	 */
	public static int options_get_max_con(Context ctx,boolean isfree)
	{
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
  		if (mDb!=null)
  		{
  			Cursor c=mDb.rawQuery("select value from CONFIG where option='"+max_con+"'", null);
  			if (c.moveToFirst())
  			{
  				String v=c.getString(0);
  	  				c.close();
  	  				mDb.close();
  	  				int vt=2;
  	  				try
  	  				{
  	  					vt=Integer.parseInt(v);
  	  					if (isfree)
  	  					{
	  	  	  				if (vt>2)
	  	  	  					vt=2;
  	  					}
  	  				}
  	  				catch (Exception ex)
  	  				{}
 	  				return vt;
   			}
  			c.close();
			mDb.close();
  		}
  		return 2;
	}
	
	public static void options_set_max_con(Context ctx,int value)
	{
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
 		if (mDb!=null)
  		{
  			mDb.execSQL("DELETE FROM CONFIG where option='"+max_con+"'");
  			// The value is stored inside single quotes, while the other setters use double quotes;
  			// SQLite reads a double-quoted token as a string literal when it names no column.
  			mDb.execSQL("INSERT INTO CONFIG (option, value) VALUES ('"+max_con+"','"+Integer.toString(value)+"')");
  			mDb.close();
  		}
	}
	
	/**
	 * Defaults to true when no row exists; only the stored text "1" gives true.
	 */
	public static boolean options_get_checkwifi(Context ctx)
	{
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
  		if (mDb!=null)
  		{
  			Cursor c=mDb.rawQuery("select value from CONFIG where option='"+checkwifi+"'", null);
  			if (c.moveToFirst())
  			{
  				String v=c.getString(0);
  	  				c.close();
  	  				mDb.close();
	  				if (v.equals("1"))
	  				{
	  					info("true checkinfo");
	  					return true;
	  				}
	  				
	  				else
	  					return false;
   			}
  			c.close();
			mDb.close();
  		}
  		return true;
	}
	public static void options_set_checkwifi(Context ctx,boolean value)
	{	    
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
 		if (mDb!=null)
  		{
  			mDb.execSQL("DELETE FROM CONFIG where option='"+checkwifi+"'");
  			if (value)
  				mDb.execSQL("INSERT INTO CONFIG (option, value) VALUES ('"+checkwifi+"',\""+1+"\")");
  			else
  				mDb.execSQL("INSERT INTO CONFIG (option, value) VALUES ('"+checkwifi+"',\""+0+"\")");
  			mDb.close();
  		}
	}
	
	/**
	 * Unlike the other flags, this one defaults to false when no row exists.
	 */
	public static boolean options_get_speedlimit(Context ctx)
	{
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
  		if (mDb!=null)
  		{
  			Cursor c=mDb.rawQuery("select value from CONFIG where option='"+speedlimit+"'", null);
  			if (c.moveToFirst())
  			{
  				String v=c.getString(0);
  	  				c.close();
  	  				mDb.close();
	  				if (v.equals("1"))
	  					return true;
	  				else
	  					return false;
   			}
  			c.close();
			mDb.close();
  		}
  		return false;
	}
	public static void options_set_speedlimit(Context ctx,boolean value)
	{
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
 		if (mDb!=null)
  		{
  			mDb.execSQL("DELETE FROM CONFIG where option='"+speedlimit+"'");
  			if (value)
  				mDb.execSQL("INSERT INTO CONFIG (option, value) VALUES ('"+speedlimit+"',\""+1+"\")");
  			else
  				mDb.execSQL("INSERT INTO CONFIG (option, value) VALUES ('"+speedlimit+"',\""+0+"\")");
  			mDb.close();
  		}
	}
	
	/**
	 * The default 100*1024 = 102400 applies both when no row exists and when reading the column
	 * throws. The value is read with getLong rather than parsed from text as in the other getters.
	 */
	public static long options_get_speedvalue(Context ctx)
	{
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
  		if (mDb!=null)
  		{
  			Cursor c=mDb.rawQuery("select value from CONFIG where option='"+speedvalue+"'", null);
  			if (c.moveToFirst())
  			{ 
  				long ritorno=100*1024;
  				try
  				{
  					ritorno= c.getLong(0);
  	  
  				}
  				catch (Exception ex)
  				{
  					errore(ex);
  				} 				
  				c.close();
  				mDb.close();
	  			return ritorno;
   			}
  			c.close();
			mDb.close();
  		}
  		return 100*1024;
	}
	public static String getHost(String urls)
	{
		String ritorno="";
		if (urls!=null && urls.length()!=0)
		{
			int start=urls.indexOf("//");
			if (start==-1)
				start=0;
			else
				start+=2;
			int end=urls.indexOf('/',start);
			if (end<0)
				end=urls.length();
			info("HOST "+urls.substring(start,end));
			ritorno=urls.substring(start,end);
		}
 		return ritorno;
	}
	public static void options_set_speedvalue(Context ctx,long value)
	{
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
 		if (mDb!=null)
  		{
  			mDb.execSQL("DELETE FROM CONFIG where option='"+speedvalue+"'");
  			mDb.execSQL("INSERT INTO CONFIG (option, value) VALUES ('"+speedvalue+"',\""+value+"\")");
  			mDb.close();
  		}
	}
	
	
	public static void info(String message)
	{
 	}
	
	public static void errore(Exception ex)
	{
	}

	/**
	 * Divides by 1024 at each step up to Tb and labels the result. Example: 1536 gives "1.5 Kb"
	 * and 5242880 gives "5.0 Mb"; negative sizes print as "0.0 b".
	 */
	public static String getDim(long dim) {
		String ritorno="b";
		double fdim=dim;
		if (fdim>=1024)
		{
			fdim/=1024;
			ritorno="Kb";
		}
		if (fdim>=1024)
		{
			fdim/=1024;
			ritorno="Mb";
		}
		if (fdim>=1024)
		{
			fdim/=1024;
			ritorno="Gb";
		}
		if (fdim>=1024)
		{
			fdim/=1024;
			ritorno="Tb";
		}
		if (fdim<0)
			fdim=0;
						
		return dec.format(fdim)+" "+ritorno;
	}

    /**
     * Scans the installed applications for the paid package name and counts it only when its
     * signature matches this app's, so a same-named package signed by someone else reads as not
     * installed. Nothing is cached, so each gated options getter repeats the scan.
     */
    public static final boolean IsPaidVersionInstalled(Context ctx) {
    	String PaidPackageName="ralrimex.pro";
        PackageManager pack=ctx.getPackageManager();      
        List<ApplicationInfo> apps = pack.getInstalledApplications(512);
        for(int cnt = 0; cnt < apps.size(); cnt++) 
        {         	            
            ApplicationInfo ai = apps.get(cnt);
			if(ai.packageName.equals(PaidPackageName)) 
            { 
                if (pack.checkSignatures(ctx.getPackageName(), ai.packageName)==PackageManager.SIGNATURE_MATCH)          	
				return true;
            }
        }        
        return false;
    }
	
	/**
	 * True only when an active network exists, is connected or connecting, and is of the Wi-Fi
	 * type; no active network gives false.
	 */
	public static boolean testwifi(Context c)
	{
		boolean connesso=false;

		ConnectivityManager cm=(ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo=cm.getActiveNetworkInfo();
		if (netInfo!=null && netInfo.isConnectedOrConnecting())
			connesso=true;	

		if (connesso && (netInfo.getType()!=ConnectivityManager.TYPE_WIFI))
			connesso=false;
		
		if (!connesso)
			info("false testwifi");
		return connesso;

	}

	/**
	 * Builds a short remaining-time suffix: (total - perc) / vel seconds, split into days, hours,
	 * minutes and seconds. A zero in any input, or perc above total, gives an empty string.
	 */
	public static String getremain(double vel,long total, long perc) {
		String ritorno="";
		if (total==0 || perc==0 || vel==0 || total<perc)
			return ritorno;
		
		// remaining seconds split into days, hours, minutes and seconds
		double elok=total-perc;
 		elok=elok/vel;
 		int giorni=(int)(elok/(3600*24));
 		elok%=3600*24;
 		int ore=(int) (elok/3600);
  		elok%=3600;
 		int minuti=(int) (elok/60);
 		    elok%=60;
 		int secondi=(int) Math.floor(elok);

 		
 		StringBuilder sb=new StringBuilder();
 		String tempo="";
 		if (giorni>0)
 			sb.append(String.format("%dg", giorni));
 		// Hours show only when there are no days, minutes only when there are also fewer than 5
 		// hours, and seconds only with no hours and fewer than 5 minutes. Example: total 10000,
 		// perc 1000, vel 100 gives 90 s, which is 1 minute and 30 seconds; "%2dm" pads to " 1m",
 		// so the result is " -  1m30s".
 		if (ore>0 &&giorni==0)
			sb.append(String.format("%dh", ore));
		if (minuti>0 && giorni==0 && ore<5)
 			sb.append(String.format("%2dm", minuti));
		// elok now holds the leftover seconds including the fraction, so an exact 120 s prints
		// only " 2m".
		if (elok>0 && giorni==0 && ore==0 && minuti<5)
 			sb.append(String.format("%2ds",secondi));
 		
 		tempo=sb.toString();
 		
 		if (tempo.length()!=0)
 			ritorno=" - "+tempo;
 		
 		return ritorno;
	}
	
	/**
	 * Returns <external storage>/SitesManager without a trailing slash and creates the folder when
	 * missing; it returns null if building the path throws. Callers add the slash through
	 * add_slash when they need it.
	 */
	public static String default_dir()
	{
		String nfile="";
  		try
		{
			String directory=Environment.getExternalStorageDirectory().getPath();
			if (!directory.endsWith("/"))
				directory+="/";
			directory+=path;
			File Dir=new File(directory);
			if (!Dir.exists())
				Dir.mkdir();			
			nfile=directory;
		} 
		catch (Exception ex)
		{
			utility.errore(ex);
			nfile=null;
		}
		return nfile;
	}
 
	/**
	 * Masks the screen layout down to its size bits; small and normal screens give true, and every
	 * other size value gives false.
	 */
	public static boolean is_displaynormal(generalactivity c) {
		Configuration configuration = c.getResources().getConfiguration();
	    int screenLayout = configuration.screenLayout;
	    screenLayout = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	    switch (screenLayout) {		 
	    case Configuration.SCREENLAYOUT_SIZE_SMALL:
	    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	         return true;
	    default:
	    	return false;
	    }
	}
	
	/**
	 * Returns the text stored in COOKIE's user column for the account, or an empty string when no
	 * row exists or the database cannot open.
	 */
	public static String getcookie(int id_user,Context c)
	{
		String ritorno="";
		SQLiteDatabase db=utility.leggi_impostazioni(c);
		if (db!=null)
		{
			Cursor cur=db.rawQuery("SELECT user from cookie where ID_USER="+id_user, null);
			if (cur!=null && cur.moveToFirst())
				ritorno=cur.getString(0);
			if (cur!=null)
				cur.close();
			db.close();
		}
		return ritorno;
	}
	/**
	 * Keeps one cookie row per account by deleting any existing row first; the value is
	 * quote-escaped through aggiungi_apice before it is spliced into the INSERT.
	 */
	public static void setcookie(String cookie,int id_user,Context c)
	{
 		SQLiteDatabase db=utility.leggi_impostazioni(c);
		if (db!=null)
		{
			if (id_user<0)//salvataggio iniziale
			{
				// this connection is new: the account just inserted is the last one of SITI_USER
				Cursor cur=db.rawQuery("SELECT max(id_user) FROM SITI_USER", null);
				if (cur!=null && cur.moveToFirst())
					id_user=cur.getInt(0);
				if (cur!=null)
					cur.close();				
			}
			
			// An id that is still negative could not be resolved, so nothing is written.
			if (id_user<0)
			{
				db.close();
				return;
			}
				
			try
			{
				db.execSQL("DELETE FROM COOKIE WHERE ID_USER="+id_user);
				db.execSQL("INSERT INTO COOKIE (id_user,user) VALUES("+id_user+",'"+aggiungi_apice(cookie)+"')");
			}
			catch (Exception ex)
			{
				try {
					utility.errore(ex);
				} catch (Exception e) {
				}
			}
			db.close();

		}
	}
	
	/**
	 * Free builds on small or normal screens are forced to portrait without reading the database.
	 * Otherwise a stored P, L or A is returned as is, any other stored text falls back to
	 * portrait, and a missing row means all orientations.
	 */
	public static String options_get_orientation_mode(generalactivity ctx)
	{
		if (ctx.free && is_displaynormal(ctx))
			return orientation_mode_portrait;
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
		if (mDb!=null)
  		{
  			Cursor c=mDb.rawQuery("select value from CONFIG where option='"+orientation_mode+"'", null);
  			if (c.moveToFirst())
  			{
  				String s=c.getString(0);
				c.close();
  				mDb.close();	
                if (s.equals(utility.orientation_mode_portrait)||s.equals(utility.orientation_mode_landscape)||s.equals(utility.orientation_mode_all))
                	return s;
                else
                	return utility.orientation_mode_portrait;
  			}
  			c.close();
			mDb.close();
  		}
		return utility.orientation_mode_all;
	}
	
	public static void options_set_orientation_mode(Context ctx,String value)
	{
		SQLiteDatabase mDb=leggi_impostazioni(ctx); 
		if (mDb!=null)
  		{
			mDb.execSQL("DELETE FROM CONFIG where option='"+orientation_mode+"'");
			mDb.execSQL("INSERT INTO CONFIG (option, value) VALUES ('"+orientation_mode+"',\""+aggiungi_apice(value)+"\")");
  			mDb.close();
  		}
	}
	
	/**
	 * Returns the stored download folder only while it exists and is a directory; otherwise, or
	 * when no row is stored, it returns default_dir. If the File checks throw, the stored string
	 * is returned unchecked.
	 */
	public static String options_get_path_down(Context ctx)
	{ 
		SQLiteDatabase mDb=leggi_impostazioni(ctx);
		if (mDb!=null)
  		{
  			Cursor c=mDb.rawQuery("select value from CONFIG where option='"+path_down+"'", null);
  			if (c.moveToFirst())
  			{
				String s=c.getString(0);
   				c.close();
  				mDb.close();
  				try
  				{
	  				File Dir=new File(s);
					if (!Dir.exists())
			   			return default_dir();
					if (!Dir.isDirectory())
		  				return default_dir();
   				}
				catch (Exception ex)
				{
					utility.errore(ex);
				}
	  			return s;
  			}
  			c.close();
			mDb.close();
  		}
  		return default_dir();
	}
	
	/**
	 * Doubles each single quote so the text can sit inside a single-quoted SQL literal: it's
	 * becomes it''s. A null argument throws.
	 */
	public static String aggiungi_apice(String s)
	{  
 		return s.replace("'", "''");
 			}
	
	/**
	 * Null values are ignored and the old setting stays. The path is bound as a parameter, so
	 * quotes in folder names need no escaping.
	 */
	public static void options_set_path_down(Context ctx,String value)
	{
		if (value!=null)
		{
			SQLiteDatabase mDb=leggi_impostazioni(ctx);
			if (mDb!=null)
	  		{
	  			mDb.execSQL("DELETE FROM CONFIG where option='"+path_down+"'");
	  			mDb.execSQL("INSERT INTO CONFIG (option, value) VALUES ('"+path_down+"',?)", new Object[]{value});
	  			mDb.close();
	  		}
		}
	}

	/**
	 * Returns one Bundle per download joined with its account and site, in id_download order, each
	 * carrying its detail rows as a list under key_dettaglio. The site name is aliased nomesito so
	 * it does not overwrite the download's own nome key.
	 */
	public static ArrayList<Bundle> getdownloads(Context c) {
		ArrayList<Bundle> ritorno=new ArrayList<Bundle>();
 		SQLiteDatabase mDb=leggi_impostazioni(c);
 		if (mDb!=null)
		{
			try
			{ 
 
  				Cursor cursor=mDb.rawQuery("SELECT id_download,DOWNLOAD.id_user,DOWNLOAD.nome,siti.nome nomesito,siti_user.user,siti_user.password,siti_user.stato,siti_user.id_sito"+
  						" FROM DOWNLOAD,siti,siti_user where DOWNLOAD.id_user=siti_user.id_user and siti_user.id_sito=siti.id_sito order by id_download",null);
				while (cursor!=null && cursor.moveToNext())
 				{
 					Bundle b=add_elemento(cursor);
 					String id=b.getString("id_download");
 					
  					// A second query runs for each download while the outer cursor stays open, so
  					// n downloads cost n+1 queries on the same connection.
  					Cursor cursor2=mDb.rawQuery("SELECT id_download,nome_file,link,perc,total,stato,path_local FROM DOWNLOAD_dettaglio where id_download="+id, null);
  					ArrayList<Bundle> dettaglio=new ArrayList<Bundle>();
 					while (cursor2!=null && cursor2.moveToNext())
 					{
 	 					Bundle b2=add_elemento(cursor2);
 	 					dettaglio.add(b2);
 					}
					if (cursor2!=null)
						cursor2.close();
  					b.putParcelableArrayList(key_dettaglio, dettaglio);
 					ritorno.add(b);
 				}
				if (cursor!=null)
					cursor.close();
			}
			catch (Exception ex)
			{
 				errore(ex);
			}
			if (mDb.isOpen())
  				mDb.close();
		}	
 		return ritorno;
	}
	
	
	
	/**
	 * Sends a ui_action/button_press analytics event labelled with event_name; getcategoria
	 * returns its argument unchanged, so the category is exactly the literal passed in.
	 */
	public static void sendButton(String event_name,Context c)
	{
		  EasyTracker easyTracker = EasyTracker.getInstance(c);
		  easyTracker.send(MapBuilder
		      .createEvent(utility.getcategoria("ui_action"),     // Event category (required)
		                   "button_press",  // Event action (required)
		                    event_name,   // Event label
		                   null)            // Event value
		      .build()
		  );		
	}
	
	private static String getcategoria(String categoria)
	{
		return categoria;
	}
	
	/**
	 * Reports an added account, with the site id as the label; addSitiUser calls it after the
	 * insert.
	 */
	public static void addutenzaButton(String sito,Context c)
	{
		  EasyTracker easyTracker = EasyTracker.getInstance(c);
		  easyTracker.send(MapBuilder
		      .createEvent(utility.getcategoria("ui_site"),     // Event category (required)
		                   "add_credentials",  // Event action (required)
		                    sito,   // Event label
		                   null)            // Event value
		      .build()
		  );		
	}

	
	/**
	 * Hashes the string's bytes in the platform default charset and returns lowercase hex with two
	 * digits per byte, 32 characters in all. Returns an empty string if the digest cannot be
	 * created.
	 */
	public final static String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns the signed byte into 0-255, so -1 gives "ff" rather than
				// eight hex digits; the loop below pads 0x0a to "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (Exception e) {
			utility.errore(e);
		}
		return "";
	}
	public static void updateutenzaButton(String sito,Context c)
	{
		  EasyTracker easyTracker = EasyTracker.getInstance(c);
		  easyTracker.send(MapBuilder
		      .createEvent(utility.getcategoria("ui_site"),     // Event category (required)
		                   "update_credentials",  // Event action (required)
		                    sito,   // Event label
		                   null)            // Event value
		      .build()
		  );		
	}
	
	
	/**
	 * Inserts an account and returns its new row id, or -1 when the database cannot open or the
	 * insert fails; SQLiteDatabase.insert returns -1 on failure rather than throwing. A later
	 * setcookie call with a negative id picks the highest id_user, which is this row when it is
	 * the latest insert.
	 */
	public static long addSitiUser(String user,String password,String id_sito,generalactivity c)
	{
		long ritorno=-1;
		SQLiteDatabase mDb=leggi_impostazioni(c);
 		if (mDb!=null)
		{
			try
			{
				ContentValues ins=new ContentValues();
				ins.put("user", user);
				ins.put("password", password);
				ins.put("id_sito", id_sito);
				ritorno=mDb.insert("siti_user", null, ins);
				c.s.changecred();
				addutenzaButton(id_sito,c);
			}
			catch (Exception ex)
			{
 				errore(ex);
			}
			if (mDb.isOpen())
  				mDb.close();
		}		  	
		return ritorno;
	}
	
	/**
	 * Returns the number of rows changed: 0 when id_user matches nothing, or -1 if the database
	 * cannot open or the update throws. The analytics label is the account's id_sito, read back
	 * after the update.
	 */
	public static long updateSitiUser(String user,String password,String id_user,generalactivity c)
	{
		long ritorno=-1;
		SQLiteDatabase mDb=leggi_impostazioni(c);
 		if (mDb!=null)
		{
			try
			{
				ContentValues ins=new ContentValues();
				ins.put("user", user);
				ins.put("password", password);
				ritorno=mDb.update("siti_user", ins,  "id_user=?",new String[]{id_user});
				c.s.changecred();
				updateutenzaButton(DatabaseUtils.stringForQuery(mDb, "SELECT id_sito FROM siti_user WHERE id_user=?", new String[]{id_user}),c);
			}
			catch (Exception ex)
			{
 				errore(ex);
			}
			if (mDb.isOpen())
  				mDb.close();
		}		  	
		return ritorno;
	}
	
	/**
	 * Renames a download and returns the rows changed, or -1 as in updateSitiUser.
	 */
	public static long updateNameDownload(String nome,String id_download,generalactivity c)
	{
		long ritorno=-1;
		SQLiteDatabase mDb=leggi_impostazioni(c);
 		if (mDb!=null)
		{
			try
			{
				ContentValues ins=new ContentValues();
				ins.put("nome", nome);
				ritorno=mDb.update("download", ins,  "id_download=?",new String[]{id_download});
			}
			catch (Exception ex)
			{
 				errore(ex);
			}
			if (mDb.isOpen())
  				mDb.close();
		}		  	
		return ritorno;
	}
	
	
	/**
	 * Removes an account together with its downloads. Detail rows go first because they are found
	 * through the download rows, which would already be gone in the other order. The returned
	 * count comes from the final siti_user delete, which overwrites the download count.
	 */
	public static long delSitiUser(String id_user,generalactivity c)
	{
		long ritorno=-1;
		SQLiteDatabase mDb=leggi_impostazioni(c);
 		if (mDb!=null)
		{
			try
			{
				mDb.execSQL("DELETE FROM DOWNLOAD_DETTAGLIO WHERE id_download in (select a.id_download from download a where id_user='"+ id_user+"')  ");
				
				ritorno=mDb.delete("download", "id_user=?", new String[]{id_user});
				ritorno=mDb.delete("siti_user", "id_user=?", new String[]{id_user});
				c.s.deletecred(id_user);
				c.s.checkother();
				delutenzaButton(id_user,c);
			}
			catch (Exception ex)
			{
 				errore(ex);
			}
			if (mDb.isOpen())
  				mDb.close();
		}		  	
		return ritorno;
	}
	
	/**
	 * The label is whatever the caller passes; delSitiUser passes the account id.
	 */
	public static void delutenzaButton(String sito,Context c)
	{
		  EasyTracker easyTracker = EasyTracker.getInstance(c);
		  easyTracker.send(MapBuilder
		      .createEvent(utility.getcategoria("ui_site"),     // Event category (required)
		                   "delete_credentials",  // Event action (required)
		                    sito,   // Event label
		                   null)            // Event value
		      .build()
		  );		
	}
	
	public static String[] get_links(String text)
 	{
 		String[] ritorno=text.split("\n");
 		int max=ritorno.length;
 		for (int i=0;i<max;i++)
 		{
 			String controllo=ritorno[i].toLowerCase();
 			if (!(controllo.startsWith("http://") || controllo.startsWith("https://")))
 				ritorno[i]="http://"+ritorno[i];
 		}
		return ritorno;
 	}

	/**
	 * Takes the link's last path segment after removing the query and URL-decodes it as UTF-8.
	 * Example: ".../dir/my%20file.zip?x=1" gives "my file.zip". A malformed URL, or a name of one
	 * character or less, gives "noname".
	 */
	public static String getname(String file_link)
	{
		String ritorno="noname";
		String nome=null;
		try
		{
 			URL u=new URL(file_link);
			String query=u.getQuery();
			if (query==null)
				query="";
			else
				query="?"+query;
 			nome=URLDecoder.decode(FilenameUtils.getName(file_link.replace(query, "")),"UTF-8");
			info("NAME: "+nome);
		}
		catch (Exception ex)
		{
			errore(ex);
		}
		if (nome!=null)
		{
			if (nome.length()>1)
				ritorno=nome;
			
		}	
		return ritorno;
	}
	
	/**
	 * Inserts a download for the account in acc, using its id_user, and returns the new id, or -1
	 * when insertOrThrow throws into the catch. The analytics label is the Bundle's nome, which
	 * getUtenze fills with the site name.
	 */
	public static long addDownoload(String nome, Bundle acc, generalactivity c) {
 		long ritorno=-1;
		SQLiteDatabase mDb=leggi_impostazioni(c);
		if (mDb!=null)
		{
			
			try
			{
				ContentValues ins=new ContentValues();
				ins.put("id_user", acc.getString("id_user"));
				ins.put("nome", nome);
				ritorno=mDb.insertOrThrow("download", null, ins);
				if (ritorno>-1)
				{
					EasyTracker easyTracker = EasyTracker.getInstance(c);
			  		easyTracker.send(MapBuilder
			  		      .createEvent(utility.getcategoria("ui_addDownload"),     // Event category (required)
			  		                   "add_file",  // Event action (required)
			  		                    acc.getString("nome"),   // Event label
			  		                   null)            // Event value
			  		      .build()
			  		  );		
				}
			} 
			catch (Exception ex)
			{
				errore(ex);
			}
			mDb.close();
		}
		return ritorno;
	}

	/**
	 * Adds one detail row for a file. When aggiuntivo is not null it replaces item.url as the
	 * stored link, which later methods match together with id_download. The row starts at perc 0
	 * in stato_download and records the current download folder, so later deletes look for the
	 * file there.
	 */
	public static void addDownoload_dettaglio(long id_download, fileinfo item,String aggiuntivo, generalactivity c) {
 		SQLiteDatabase mDb=leggi_impostazioni(c);
		if (mDb!=null)
		{
			
			try
			{
				ContentValues ins=new ContentValues();
				ins.put("id_download", id_download);
				ins.put("nome_file", item.nome);
				if (aggiuntivo==null)
					ins.put("link", item.url);
				else
					ins.put("link", aggiuntivo);
				ins.put("perc",0);
				ins.put("total",item.size);
				ins.put("stato",stato_download);
				ins.put("path_local",options_get_path_down(c));
				mDb.insertOrThrow("download_dettaglio", null, ins);
			} 
			catch (Exception ex)
			{
				errore(ex);
			}
			mDb.close();
		}
 		
	}

	/**
	 * Writes the account's STATO text, which getUtenze and getdownloads return under the key
	 * stato.
	 */
	public static void imposta_stato_utente(String stato_utente, String id_user, Context c) {
 		SQLiteDatabase mDb=leggi_impostazioni(c);
		if (mDb!=null)
		{
			
			try
			{
				ContentValues ins=new ContentValues();
				ins.put("STATO",stato_utente);
				mDb.update("SITI_USER", ins, "id_user=?", new String[]{id_user});
			} 
			catch (Exception ex)
			{
				errore(ex);
			}
			mDb.close();
		}		
	}

	/**
	 * Updates the detail rows of the download whose link equals file_link; the link is
	 * quote-escaped before it is spliced into the statement.
	 */
	public static void imposta_stato(int stato_curr, String id_download,String file_link, Context c) {
 		SQLiteDatabase mDb=leggi_impostazioni(c);
		if (mDb!=null)
		{
			try
			{
				mDb.execSQL("UPDATE DOWNLOAD_DETTAGLIO SET STATO="+stato_curr+" WHERE id_download="+id_download+" and link='"+aggiungi_apice(file_link)+"';");
			} 
			catch (Exception ex)
			{
				errore(ex);
			}
			mDb.close();
		}
 	}

	/**
	 * Stores fatto in the perc column of the matching detail row; restart and pausa reset it to 0.
	 */
	public static void aggiorna_scaricato(long fatto, String id_download,String file_link, Context c) {
		SQLiteDatabase mDb=leggi_impostazioni(c);
		if (mDb!=null)
		{
			try
			{
				mDb.execSQL("UPDATE DOWNLOAD_DETTAGLIO SET perc="+fatto+" WHERE id_download="+id_download+" and link='"+aggiungi_apice(file_link)+"';");
			} 
			catch (Exception ex)
			{
				errore(ex);
			}
			mDb.close();
		}
		
	}

	/**
	 * Fills in the size and file name and puts the row back in stato_download, binding the values
	 * as parameters rather than splicing them into the SQL.
	 */
	public static void aggiorna_dettaglio(long max_lenght, String nome, String id_download,String file_link, Context c) {
 		SQLiteDatabase mDb=leggi_impostazioni(c);
		if (mDb!=null)
		{
			
			try
			{
				ContentValues l=new ContentValues();
				l.put("total",max_lenght);
				l.put("NOME_FILE",nome);
				l.put("STATO",utility.stato_download);
				mDb.update("DOWNLOAD_DETTAGLIO", l, "id_download=? and link=?",new String[]{id_download,file_link});
			} 
			catch (Exception ex)
			{
				errore(ex);
			}
			mDb.close();
		}
		
	}

	/**
	 * Keeps one error per download and link by deleting the old row before inserting the new
	 * message with the current local time.
	 */
	public static void salva_errore(String id_download,String file_link,String reason, Context c) {
		SQLiteDatabase mDb=leggi_impostazioni(c);
		if (mDb!=null)
		{
			try
			{
				mDb.execSQL("DELETE FROM ERRORE_DETTAGLIO  WHERE id_download="+id_download+" and link='"+aggiungi_apice(file_link)+"';");
				mDb.execSQL("INSERT INTO ERRORE_DETTAGLIO (id_download ,link ,errore ,  data_errore )  VALUES ("+id_download+", '"+aggiungi_apice(file_link)+"','"+aggiungi_apice(reason)+"','" +DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()) + "');");
 			} 
			catch (Exception ex)
			{
				errore(ex);
			}
			mDb.close();
		}
		
	}

	/**
	 * Returns the matching links, each followed by a newline; because the link is also a filter,
	 * the result is that link repeated once per matching row, or an empty string when none match.
	 */
	public static String getlinks(String id_download,String link,Context c) {
		SQLiteDatabase mDb=leggi_impostazioni(c); 
		StringBuilder ritorno=new StringBuilder();
		if (mDb!=null)
		{
			try
			{
				
				Cursor cur=mDb.rawQuery("SELECT link from download_dettaglio where id_download=? and link=?", new String[]{id_download,link});
				if (cur!=null)
				{
					while(cur.moveToNext())
					{
						ritorno.append(cur.getString(0));
						ritorno.append("\n");
					}
					cur.close();
				}
			}
			catch (Exception ex)
			{
				errore(ex);	
			}			
			mDb.close();
		}
		
 		return ritorno.toString();
	}
	/**
	 * Returns every link of the download, one per line with a trailing newline, in the form
	 * get_links can split again.
	 */
	public static String getlinks(String id_download,Context c) {
		SQLiteDatabase mDb=leggi_impostazioni(c); 
		StringBuilder ritorno=new StringBuilder();
		if (mDb!=null)
		{
			try
			{
				
				Cursor cur=mDb.rawQuery("SELECT link from download_dettaglio where id_download="+id_download, null);
				if (cur!=null)
				{
					while(cur.moveToNext())
					{
						ritorno.append(cur.getString(0));
						ritorno.append("\n");
					}
					cur.close();
				}
			}
			catch (Exception ex)
			{
				errore(ex);	
			}			
			mDb.close();
		}
		
 		return ritorno.toString();
	}

	/**
	 * Moves one link back to stato_download and leaves it unchanged if it is already stato_finito.
	 */
	public static void resume(String id_download,String link,Context c) {
		SQLiteDatabase mDb=leggi_impostazioni(c); 
		if (mDb!=null)
		{
			try
			{
				ContentValues l=new ContentValues();
				l.put("STATO",utility.stato_download);
 				mDb.update("DOWNLOAD_DETTAGLIO", l, "id_download=? and stato!=? and link=?",new String[]{id_download,Integer.toString(utility.stato_finito),link});
 			}
			catch (Exception ex)
			{
				errore(ex);	
			}			
			mDb.close();
		}
 	}
	
	/**
	 * Same as the single-link resume, but for every unfinished link of the download.
	 */
	public static void resume(String id_download,Context c) {
		SQLiteDatabase mDb=leggi_impostazioni(c); 
		if (mDb!=null)
		{
			try
			{
				ContentValues l=new ContentValues();
				l.put("STATO",utility.stato_download);
 				mDb.update("DOWNLOAD_DETTAGLIO", l, "id_download=? and stato!=?",new String[]{id_download,Integer.toString(utility.stato_finito)});
 			}
			catch (Exception ex)
			{
				errore(ex);	
			}			
			mDb.close();
		}
 	}

	/**
	 * Deletes the file of one link from disk along with its detail row, then removes the parent
	 * DOWNLOAD row only when it has no detail rows left. The file path is rebuilt from path_local,
	 * falling back to default_dir when that folder is gone.
	 */
	public static void delete(String id_download,String link,Context c) {
		SQLiteDatabase mDb=leggi_impostazioni(c); 
		if (mDb!=null)
		{
			try
			{
				Cursor cur=mDb.rawQuery("SELECT nome_file,path_local from download_dettaglio where id_download="+id_download+" and link='"+aggiungi_apice(link)+"'", null);
				if (cur!=null)
				{
					while(cur.moveToNext())
					{
						File nfile;
						String path_local=add_slash(check_path(cur.getString(1)));
						// file_in_dir returns null when the name resolves outside the folder, as
						// "../x" would, and then no file is touched.
						nfile=file_in_dir(path_local,cur.getString(0));
						if (nfile!=null)
						{
							info("DELETE: "+nfile.getAbsolutePath());
							if (nfile.exists() && nfile.isFile())
								nfile.delete(); 
						}
					}
					cur.close();
				}
 				mDb.delete("DOWNLOAD_DETTAGLIO", "id_download=? and link=?", new String[]{id_download,link});
				mDb.delete("DOWNLOAD", "id_download=? and not exists(select 0 from DOWNLOAD_DETTAGLIO where DOWNLOAD_DETTAGLIO.id_download=DOWNLOAD.id_download)", new String[]{id_download});
 			}
			catch (Exception ex)
			{
				errore(ex);	
			}			
			mDb.close();
		}
 	}

	/**
	 * Deletes the files on disk and every detail row of the download, then the download row
	 * itself.
	 */
	public static void delete(String id_download,Context c) {
		SQLiteDatabase mDb=leggi_impostazioni(c); 
		if (mDb!=null)
		{
			try
			{
 				Cursor cur=mDb.rawQuery("SELECT nome_file,path_local from download_dettaglio where id_download="+id_download, null);
				if (cur!=null)
				{
					while(cur.moveToNext())
					{
						File nfile;
						String path_local=add_slash(check_path(cur.getString(1)));
						nfile=file_in_dir(path_local,cur.getString(0));
						if (nfile!=null)
						{
							info("DELETE: "+nfile.getAbsolutePath());
							if (nfile.exists() && nfile.isFile())
								nfile.delete(); 
						}
					}
					cur.close();
				}
 				mDb.delete("DOWNLOAD_DETTAGLIO", "id_download=?", new String[]{id_download});
				mDb.delete("DOWNLOAD", "id_download=?", new String[]{id_download});
 			}
			catch (Exception ex)
			{
				errore(ex);	
			}	
			mDb.close();
		}
 	}

	/**
	 * Returns path_local when it is an existing directory and default_dir otherwise; a path that
	 * exists as a plain file also falls back.
	 */
	public static String check_path(String path_local) {
	 File f=new File(path_local);
	 String ritorno=path_local;
	 if (!f.exists())
		 ritorno=utility.default_dir(); 
	 if (!f.isDirectory())
		 ritorno=utility.default_dir();
 	 return ritorno;
 	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * The base gets a trailing separator so that a sibling such as /dl2/f is not accepted under
	 * /dl. Returns null when the file is outside the folder or when resolving throws.
	 */
	private static File file_in_dir(String dir, String nome) {
		try
		{
			String base=new File(dir).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base+=File.separator;
			File f=new File(dir+nome);
			if (f.getCanonicalPath().startsWith(base))
				return f;
		}
		catch (Exception ex)
		{
			errore(ex);
		}
		return null;
	}
	
	
	/**
	 * Deletes the partial file and resets the row to stato_download with perc 0, so the link
	 * starts again from the beginning.
	 */
	public static void restart(String id_download,String link,Context c) {
		SQLiteDatabase mDb=leggi_impostazioni(c); 
		if (mDb!=null)
		{
			try
			{
 				Cursor cur=mDb.rawQuery("SELECT nome_file,path_local from download_dettaglio where id_download="+id_download+" and link='"+aggiungi_apice(link)+"'", null);
				if (cur!=null)
				{
					while(cur.moveToNext())
					{
						File nfile;
						String path_local=add_slash(check_path(cur.getString(1)));
						nfile=file_in_dir(path_local,cur.getString(0));
						if (nfile!=null)
						{
							info("DELETE: "+nfile.getAbsolutePath());
							if (nfile.exists() && nfile.isFile())
								nfile.delete(); 
						}
					}
					cur.close();
				}
 				ContentValues l=new ContentValues();
				l.put("stato",utility.stato_download);
				l.put("perc",0);
 				mDb.update("DOWNLOAD_DETTAGLIO", l, "id_download=? and link=? ",new String[]{id_download,link});
 			}
			catch (Exception ex)
			{
				errore(ex);	
			}	
			mDb.close();
		}
 	}
	
	/**
	 * Same as the single-link restart, applied to every link of the download.
	 */
	public static void restart(String id_download,Context c) {
		SQLiteDatabase mDb=leggi_impostazioni(c); 
		if (mDb!=null)
		{
			try
			{
				Cursor cur=mDb.rawQuery("SELECT nome_file,path_local from download_dettaglio where id_download="+id_download, null);
				if (cur!=null)
				{
					while(cur.moveToNext())
					{
						File nfile;
						String path_local=add_slash(check_path(cur.getString(1)));
						nfile=file_in_dir(path_local,cur.getString(0));
						if (nfile!=null)
						{
							info("DELETE: "+nfile.getAbsolutePath());
							if (nfile.exists() && nfile.isFile())
								nfile.delete(); 
						}
					}
					cur.close();
				}
				
 				ContentValues l=new ContentValues();
				l.put("stato",utility.stato_download);
				l.put("perc",0);
 				mDb.update("DOWNLOAD_DETTAGLIO", l, "id_download=?",new String[]{id_download});
 			}
			catch (Exception ex)
			{
				errore(ex);	
			}	
			mDb.close();
		}
 	}
	
	/**
	 * Marks the link as paused and resets perc to 0, while the file on disk is left in place.
	 */
	public static void pausa(String id_download,String link,Context c) {
		SQLiteDatabase mDb=leggi_impostazioni(c); 
		if (mDb!=null)
		{
			try
			{
 				ContentValues l=new ContentValues();
				l.put("stato",utility.stato_pause);
				l.put("perc",0);
 				mDb.update("DOWNLOAD_DETTAGLIO", l, "id_download=? and link=?",new String[]{id_download,link});
 			}
			catch (Exception ex)
			{
				errore(ex);	
			}	
			mDb.close();
		}
 	}
	
	public static void pausa(String id_download,Context c) {
		SQLiteDatabase mDb=leggi_impostazioni(c); 
		if (mDb!=null)
		{
			try
			{
				ContentValues l=new ContentValues();
				l.put("stato",utility.stato_pause);
				l.put("perc",0);
 				mDb.update("DOWNLOAD_DETTAGLIO", l, "id_download=?",new String[]{id_download});
 			}
			catch (Exception ex)
			{
				errore(ex);	
			}	
			mDb.close();
		}
 	}

	/**
	 * Picks the free or the paid app name from the string resources.
	 */
	public static String getTitle(boolean free,Context ctx) {
		return free?ctx.getString(R.string.app_name):ctx.getString(R.string.app_name_pro);
 	}

 	/**
 	 * Free builds point to the paid package's store page, and paid builds point to a publisher
 	 * search.
 	 */
 	public static String getMarketinglink(boolean free)
 	{
 		boolean amazon=false;
 		boolean samsung=false;
		String ritorno="market://details?id=ralrimex.pro";
		if (!free)
			ritorno="market://search?q=pub:Sample+Publisher";
		if (amazon)
		{
			ritorno="http://www.amazon.com/gp/mas/dl/android?p=ralrimex.free&showAll=1";
			if (free)
				ritorno="http://www.amazon.com/gp/mas/dl/android?p=ralrimex.pro";
		}
		if (samsung)
		{
			ritorno="samsungapps://SellerDetail/SELLER_ID";
			if (free)
				ritorno="samsungapps://ProductDetail/ralrimex.pro";
		}
		 				 
		return ritorno;
 	}
	
 	/**
 	 * Opens the store link in whichever app handles it; when none does, startActivity throws and
 	 * the error is swallowed.
 	 */
 	public static void openmarketinglink(boolean free,Context c)
 	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(utility.getMarketinglink(free)));
		try
		{
 			c.startActivity(i);
		}
		catch (Exception ex)
		{
			errore(ex);
		}
 	}
 	
 	/**
 	 * Adds a shared link to the queue that getShare and getlinksshare read.
 	 */
 	public static void add_link(String link,Context c)
 	{
		SQLiteDatabase mDb=leggi_impostazioni(c); 
		if (mDb!=null)
		{
			try
			{
				ContentValues l=new ContentValues();
				l.put("link",link);
 				mDb.insert("SHARE", null,l);
 			}
			catch (Exception ex)
			{
				errore(ex);	
			}	
			mDb.close();
		}
 	}
 	
 	/**
 	 * Removes a single queued link by its id.
 	 */
 	public static void delete_link(String id,Context c)
 	{
		SQLiteDatabase mDb=leggi_impostazioni(c); 
		if (mDb!=null)
		{
			try
			{
 				mDb.delete("SHARE", "ID=?", new String[]{id});
 			}
			catch (Exception ex)
			{
				errore(ex);	
			}	
			mDb.close();
		}
 	}

	/**
	 * Removes finished detail rows, then any DOWNLOAD left with no details; the order matters
	 * because downloads become empty only after the first step. Files on disk are kept.
	 */
	public static void clear(Context c) {
		SQLiteDatabase mDb=leggi_impostazioni(c); 
		if (mDb!=null)
		{
			try
			{
				mDb.delete("DOWNLOAD_DETTAGLIO", "stato=?", new String[]{Integer.toString(utility.stato_finito)});	
				mDb.execSQL("DELETE FROM DOWNLOAD WHERE NOT EXISTS(SELECT 0 FROM DOWNLOAD_DETTAGLIO WHERE DOWNLOAD.id_download=DOWNLOAD_DETTAGLIO.id_download )");
 			}
			catch (Exception ex)
			{
				errore(ex);	
			}	
			mDb.close();
		}
 	}
	
	
	/**
	 * Reads all queued links as newline-terminated text and then empties SHARE, so each link is
	 * handed out once; if the read throws, the delete is skipped and the queue remains.
	 */
	public static String getlinksshare(Context c) {
		SQLiteDatabase mDb=leggi_impostazioni(c); 
		StringBuilder ritorno=new StringBuilder();
		if (mDb!=null)
		{
			try
			{
				
				Cursor cur=mDb.rawQuery("SELECT link from share", null);
				if (cur!=null)
				{
					while(cur.moveToNext())
					{
						ritorno.append(cur.getString(0));
						ritorno.append("\n");
					}
					cur.close();
				}
				mDb.delete("SHARE", null, null);
			}
			catch (Exception ex)
			{
				errore(ex);	
			}			
			mDb.close();
		}
		
 		return ritorno.toString();
	}
	
	
	
}
