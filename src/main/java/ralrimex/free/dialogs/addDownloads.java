package ralrimex.free.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import ralrimex.free.R;
import ralrimex.free.general.TextProgressBar;

/**
 * Dialog che mostra l'avanzamento degli "AddDownloads"
 *
 */
public class addDownloads extends Dialog {

	private TextProgressBar progress_download,progress_file;
	private TextView download_text,file_offline,file_online,file_text;
	private int online,offline,cur_file,max_file;
	private Context ownerContext;

    /**
     * Costruttore
     * @param context contesto dell'applicazione
     */
	public addDownloads(Context context)
	{
		super(context);
		ownerContext=context;
        // The dialog closes only through dismiss() calls from the add tasks.
        setCancelable(false);
		this.setTitle(R.string.wait);
		this.setContentView(R.layout.progress);
		// barre di avanzamento
		progress_file=(TextProgressBar) findViewById(R.id.progress_file);
		progress_download=(TextProgressBar) findViewById(R.id.progress_download);
		progress_download.setMax(100);
		progress_download.setProgress(0);
		// setText takes a percentage, as addDownload and settextfile compute it.
		progress_download.setText(0);
		
		// Placeholder maximum until setfile sets the real file count.
		progress_file.setMax(1);
		progress_file.setProgress(0);
		// testi
		file_offline=(TextView) findViewById(R.id.file_offline);
        file_online=(TextView) findViewById(R.id.file_online);
		file_text=(TextView) findViewById(R.id.file_text);
		download_text=(TextView) findViewById(R.id.download_text);
	}

    /**
     * metodo che imposta il testo iniziale
     * @param max numero di file da istanziare
     */
    public void setfile(int max)
    {
        // cur_file and max_file are shared by the check phase and the download phase.
        // setdowloadtext resets them; online and offline are kept.
        max_file=max;
        cur_file=0;
        online=0;
        offline=0;
        progress_file.setMax(max);
        progress_file.setProgress(0);
        progress_file.setText(0);
        download_text.setText("0 / 0");
        file_offline.setText(ownerContext.getString(R.string.fileoffline,offline));
        file_online.setText(ownerContext.getString(R.string.fileonline,online));
        // settextfile divides by max_file, so max must be above 0 or this throws
        // ArithmeticException.
        settextfile();
    }

    /**
     * metodo che imposta il testo dei dowload
     * @param max numero di download da aggiungere
     */
    public void setdowloadtext(int max)
    {
        // max may be 0 when every file is offline and only online ones are added. No addDownload
        // call follows then, so there is no division by zero.
        max_file=max;
        cur_file=0;
        progress_download.setMax(max);
        progress_download.setProgress(0);
        download_text.setText("0 / "+max_file);
    }

    /**
     * metodo che aggiunge un file scaricato
     */
    public void addDownload()
    {
        cur_file++;
        progress_download.setProgress(cur_file);
        // Integer percentage, truncated: 3 of 7 gives 300/7 = 42.
        progress_download.setText((cur_file*100)/max_file);
        download_text.setText(String.valueOf(cur_file)+" / "+max_file);
    }
    
    private void settextfile()
    {
        progress_file.setText((cur_file*100)/max_file);
        progress_file.setProgress(cur_file);
        file_text.setText(String.valueOf(cur_file)+" / "+max_file);
    }

    /**
     * metodo che aggiunge un file online
     */
    public void addOnline(){
        // Not bounded. Step 1 calls addOnline or addOffline once per file, so cur_file reaches
        // max_file exactly.
        cur_file++;
        online++;
        file_online.setText(ownerContext.getString(R.string.fileonline,online));
        settextfile();
    }

    /**
     * metodo che aggiunge un file offline
     */
    public void addOffline(){
        cur_file++;
        offline++;
        file_offline.setText(ownerContext.getString(R.string.fileoffline,offline));
        settextfile();
    }
}
