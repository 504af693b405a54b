/*
 * Creates and migrates the app's SQLite schema, which holds the site, site-user, download,
 * download-detail, share, config, cookie and error-detail tables with their indexes. The Android
 * open helper calls onCreate once for a new database file, which builds every table and seeds the
 * fixed site rows. It calls onUpgrade when the stored version is below DATABASE_VERSION. Each
 * upgrade step is guarded only by the old version, so an old database runs every later step in
 * ascending order and ends with the same site rows a fresh install gets. All DDL uses IF NOT
 * EXISTS, so repeating a create does no harm.
 */
package ralrimex.free;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	
	/**
	 * Site names are unique through SITI_I1, so inserting a name that already exists under another
	 * id fails.
	 */
	private static final String SITI_TABLE_CREATE = 
            "CREATE TABLE IF NOT EXISTS SITI (id_sito integer primary key autoincrement, nome text not null);";
	
	private static final String SITI_USER_TABLE_CREATE = 
	           "CREATE TABLE IF NOT EXISTS SITI_USER (id_user integer primary key autoincrement,user text, password text, id_sito integer not null, stato text);";

	/**
	 * One row per file of a download; DOWNLOAD_DETTAGLIO_i2 makes (id_download, link) unique, so a
	 * link can be added to a given download only once.
	 */
	private static final String DOWNLOAD_DETTAGLIO_TABLE_CREATE = 
	           "CREATE TABLE IF NOT EXISTS DOWNLOAD_DETTAGLIO (id_download integer not null,nome_file text not null,link text not null,perc integer,total integer,stato integer, path_local text );";

	private static final String DOWNLOAD_TABLE_CREATE = 
	           "CREATE TABLE IF NOT EXISTS DOWNLOAD (id_download integer primary key autoincrement ,id_user integer not null,nome text not null);";

	private static final String SHARE_TABLE_CREATE = 
	           "CREATE TABLE IF NOT EXISTS SHARE (id integer primary key autoincrement,link text );";
	
	/**
	 * CONFIG_I1 makes option unique, so each option holds a single value.
	 */
	private static final String CONFIG_TABLE_CREATE = 
	           "CREATE TABLE IF NOT EXISTS CONFIG (option text, value text );";
	
	/**
	 * COOKIE_I1 allows at most one row per id_user.
	 */
	private static final String COOKIE_TABLE_CREATE = 
		           "CREATE TABLE IF NOT EXISTS COOKIE (id_user integer not null ,user text);";
	
	/**
	 * ERRORE_DETTAGLIO_i1 keeps at most one error row per (id_download, link) pair.
	 */
	private static final String ERRORE_DETTAGLIO_TABLE_CREATE = 
	           "CREATE TABLE IF NOT EXISTS ERRORE_DETTAGLIO (id_download integer not null,link text not null,errore text,  data_errore text );";

	private static final String ERRORE_DETTAGLIO_INDEX_CREATE = 
	           "CREATE unique INDEX IF NOT EXISTS ERRORE_DETTAGLIO_i1 ON ERRORE_DETTAGLIO (id_download,link);";

	private static final String COOKIE_INDEX_CREATE = 
	           "CREATE UNIQUE INDEX IF NOT EXISTS COOKIE_I1 ON COOKIE (id_user);";

	private static final String CONFIG_INDEX_CREATE = 
	           "CREATE UNIQUE INDEX IF NOT EXISTS CONFIG_I1 ON CONFIG (option);";

	private static final String DOWNLOAD_DETTAGLIO_INDEX_CREATE = 
	           "CREATE INDEX IF NOT EXISTS DOWNLOAD_DETTAGLIO_i1 ON DOWNLOAD_DETTAGLIO (id_download);";

	private static final String DOWNLOAD_DETTAGLIO_INDEX2_CREATE = 
	           "CREATE unique INDEX IF NOT EXISTS DOWNLOAD_DETTAGLIO_i2 ON DOWNLOAD_DETTAGLIO (id_download,link);";

	private static final String DOWNLOAD_INDEX_CREATE = 
	           "CREATE INDEX IF NOT EXISTS DOWNLOAD_i1 ON DOWNLOAD (id_user);";

	private static final String SITI_INDEX_CREATE = 
	           "CREATE UNIQUE INDEX IF NOT EXISTS SITI_I1 ON SITI (nome);";
	
	
	/**
	 * Must be raised together with a new oldVersion guard in onUpgrade. The helper calls onUpgrade
	 * only when the stored version is lower than this, so a database at 17 runs just the step
	 * guarded by 18.
	 */
	private static final int DATABASE_VERSION =18;

	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		// name selects the database file; a null name makes SQLiteOpenHelper use an in-memory
		// database.
		super(context, name, factory, DATABASE_VERSION);
	}

	  @Override
	  public void onCreate(SQLiteDatabase db) {
		db.execSQL(SITI_TABLE_CREATE);
		db.execSQL(SITI_USER_TABLE_CREATE);
		db.execSQL(DOWNLOAD_DETTAGLIO_TABLE_CREATE);
		db.execSQL(DOWNLOAD_TABLE_CREATE);
		db.execSQL(SHARE_TABLE_CREATE);
		db.execSQL(COOKIE_TABLE_CREATE);
	
		// Each index is created after its table; the CONFIG table below is likewise created just
		// before its index.
		db.execSQL(DOWNLOAD_DETTAGLIO_INDEX_CREATE);
		db.execSQL(SITI_INDEX_CREATE);
		db.execSQL(DOWNLOAD_INDEX_CREATE);
		db.execSQL(DOWNLOAD_DETTAGLIO_INDEX2_CREATE);
		db.execSQL(CONFIG_TABLE_CREATE);
		db.execSQL(CONFIG_INDEX_CREATE);
		db.execSQL(ERRORE_DETTAGLIO_TABLE_CREATE);
		db.execSQL(ERRORE_DETTAGLIO_INDEX_CREATE);
		db.execSQL(COOKIE_INDEX_CREATE);
	
		
		
		// Site ids are given explicitly so that rows elsewhere and the upgrade steps can rely on
		// the fixed ids 1 to 14 rather than on autoincrement values.
		db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (1,'NetLoad');");
		db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (2,'Megaupload');");
		db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (3,'Fileserve');");
		db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (4,'Filesonic');");
		db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (5,'Hotfile');");
		db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (6,'Rapidshare');");
		db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (7,'Wupload');");
		db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (8,'Direct HTTP/HTTPS');");
		db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (9,'Uploaded.net/.to');");
		db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (10,'DDLStorage');");
		db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (11,'Depositfiles');");
		db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (12,'Filefactory');");
		// Seeds the placeholder login for site 8, which is inserted above; the version 9 step in
		// onUpgrade restores the same row.
		db.execSQL("INSERT INTO SITI_USER (user , password , id_sito ) VALUES ('nouser','nopassword',8);");
		db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (13,'Rapidgator.net');");
		db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (14,'EasyBytez');");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The guards are independent ifs, not else-if. Upgrading from 12 therefore runs the steps
		// for 13, 14, 15, 16, 17 and 18, in that order.
		if (oldVersion <2){
			db.execSQL(CONFIG_TABLE_CREATE);
			db.execSQL(CONFIG_INDEX_CREATE);
		}
		if (oldVersion < 3){
			// Deleting before inserting keeps the explicit id from clashing with an existing
			// primary key and makes the step give the same result when repeated.
			db.execSQL("DELETE from SITI WHERE id_sito=2;");
			db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (2,'Megaupload');");
		}
		if (oldVersion < 4){
			db.execSQL("DELETE from SITI WHERE id_sito=3;");
			db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (3,'Fileserve');");
		}
		if (oldVersion < 5){
			db.execSQL("DELETE from SITI WHERE id_sito=4;");
			db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (4,'Filesonic');");
		}
		if (oldVersion < 6){
			db.execSQL("DELETE from SITI WHERE id_sito=5;");
			db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (5,'Hotfile');");
		}
		if (oldVersion < 7){
			db.execSQL("DELETE from SITI WHERE id_sito=6;");
			db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (6,'Rapidshare');");
		}
		if (oldVersion < 8){
			db.execSQL("DELETE from SITI WHERE id_sito=7;");
			db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (7,'Wupload');");
		}
		if (oldVersion < 9){
			db.execSQL("DELETE from SITI WHERE id_sito=8;");
			db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (8,'Direct HTTP/HTTPS');");
			// Clears any earlier logins for site 8 so exactly one placeholder row remains after
			// the insert.
			db.execSQL("DELETE from SITI_USER WHERE id_sito=8;");
			db.execSQL("INSERT INTO SITI_USER (user , password , id_sito ) VALUES ('nouser','nopassword',8);");
			db.execSQL(ERRORE_DETTAGLIO_TABLE_CREATE);
			db.execSQL(ERRORE_DETTAGLIO_INDEX_CREATE);
		}
		if (oldVersion <10)
			db.execSQL(SHARE_TABLE_CREATE);
		if (oldVersion < 11){
			db.execSQL("DELETE from SITI WHERE id_sito=9;");
			// Any database below 11 also runs the version 13 step, which renames this row to the
			// name onCreate uses.
			db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (9,'Uploaded.to');");
		}
		if (oldVersion < 12){
			db.execSQL("DELETE from SITI WHERE id_sito=10;");
			db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (10,'DDLStorage');");
		}
		if (oldVersion < 13){
			db.execSQL("UPDATE SITI set nome='Uploaded.net/.to' where id_sito=9;");
		}
		if (oldVersion < 14){
			db.execSQL("DELETE from SITI WHERE id_sito=11;");
			db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (11,'Depositfiles');");
		}
		
		
	
		
		if (oldVersion < 15){
			// Databases created before version 15 have no COOKIE table, so it is added here with
			// its unique index.
			db.execSQL(COOKIE_TABLE_CREATE);
			db.execSQL(COOKIE_INDEX_CREATE);
		}
		if (oldVersion < 16){
			db.execSQL("DELETE from SITI WHERE id_sito=12;");
			db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (12,'Filefactory');");
		}
		if (oldVersion < 17){
			db.execSQL("DELETE from SITI WHERE id_sito=13;");
			db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (13,'Rapidgator.net');");
		}
		if (oldVersion < 18){
			db.execSQL("DELETE from SITI WHERE id_sito=14;");
			db.execSQL("INSERT INTO SITI (id_sito,nome) VALUES (14,'EasyBytez');");
		}
		
		
	    
	}
}
