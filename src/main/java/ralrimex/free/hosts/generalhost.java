package ralrimex.free.hosts;

import android.os.Bundle;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import ralrimex.free.general.fileinfo;
import ralrimex.free.general.utility;
import ralrimex.free.service.service;

/**
 * Base of every host class: the account, the file being checked or downloaded, and the calls
 * that store its progress and state through utility.
 */
public abstract class generalhost {
	public fileinfo file = new fileinfo();
	public String cookie = "";
	public String user, password, id_user, id_sito;
	public String id_download, path_local;
	public Bundle down;
	public int stato = utility.stato_download;
	public String stato_utente = "";
	public long fatto = 0, init_fatto = 0;
	public Date start_time = null;
	public double vel = 0;
	protected service s;
	private String link;

	/**
	 * The account Bundle gives the login, the download Bundle (null while links are checked) the
	 * stored row that progress and state are written to.
	 */
	public generalhost(Bundle account, Bundle download, String link, service s) {
		this.s = s;
		this.link = link;
		this.down = download;
		user = account.getString("user");
		password = account.getString("password");
		id_user = account.getString("id_user");
		id_sito = account.getString("id_sito");
		if (download != null) {
			id_download = download.getString("id_download");
			path_local = download.getString("path_local");
			// the stored name until the check reads the current one
			file.nome = download.getString("nome_file");
		}
	}

	// the link as stored, which identifies the download row
	public String getLink() {
		return link;
	}

	public HttpURLConnection prepareconnection(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		int timeout = utility.options_get_timeout(s);
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-TW; rv:1.9.2.12) Gecko/20101026 Firefox/3.6.12 GTB7.1 ( .NET CLR 3.5.30729)");
		return c;
	}

	/**
	 * Without a cookie from an earlier check the account logs in first; then the file is checked.
	 */
	public boolean check(String cookie) {
		if (cookie == null)
			controllo_utenza();
		else
			this.cookie = cookie;
		return controllo_file();
	}

	public abstract boolean controllo_file();

	public abstract boolean controllo_utenza();

	public void imposta_stato(int stato) {
		this.stato = stato;
		utility.imposta_stato(stato, id_download, link, s);
	}

	public void aggiorna_dettaglio() {
		utility.aggiorna_dettaglio(file.size, file.nome, id_download, link, s);
	}

	public void aggiorna_scaricato() {
		utility.aggiorna_scaricato(fatto, id_download, link, s);
	}

	public void salva_errore(Exception e) {
		utility.salva_errore(id_download, link, String.valueOf(e.getMessage()), s);
	}

	public void imposta_stato_utente() {
		utility.imposta_stato_utente(stato_utente, id_user, s);
	}
}
