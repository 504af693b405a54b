package ralrimex.free.asynctask;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

import ralrimex.free.dialogs.addDownloads;
import ralrimex.free.general.fileinfo;
import ralrimex.free.general.generalactivity;
import ralrimex.free.general.utility;

/**
 * SEcondo AsyncTask che vera é propria aggiunge i link dei file da scaricare al programma
 */
public class addDownload_step2_async extends AsyncTask<String, Integer, Integer> {

    private Bundle acc;
    private addDownloads dialog;
    private int max;
    private String[] url;
    private ArrayList<fileinfo> res;
    private generalactivity activity;
    private boolean addofline;
    private  String sito;

    /**
     * Costruttore
     * @param acc account da utilizzare
     * @param activity activity padre
     * @param risultato informzioni sul file geenrati dal controllo precedente
     * @param adddialog dialog usato
     * @param addofflineAsk parametro che indica se vanno aggiunti anche i file offline
     */
    public addDownload_step2_async(Bundle acc, generalactivity activity,
                                   ArrayList<fileinfo> risultato,
                                   addDownloads adddialog, boolean addofflineAsk) {
        this.acc = acc;
        this.activity = activity;
        dialog = adddialog;
        max = risultato.size();
        res = risultato;
        addofline=addofflineAsk;
        sito=acc.getString("id_sito");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // This count equals the number of publishProgress calls in doInBackground, so the bar ends
        // exactly at its maximum.
        if (addofline==false) {
            //se ignoriamo i file offline, calolaimo il numero di file offline
            int numoffline=0;
            for (int i=0;i<res.size();i++)
                if (res.get(i).offline)
                    numoffline++;
            dialog.setdowloadtext(max-numoffline);
        }
        else
            dialog.setdowloadtext(max);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        dialog.addDownload();
    }

    @Override
    protected Integer doInBackground(String... url) {
        this.url = url;
        fileinfo file;
        // One download record is created, named after the first file added. Every later file is
        // attached to that same id. If no file qualifies, no record is created and 0 is returned.
        long id=-1;
        boolean primafile=true;
        for (int i = 0; i < max; i++) {
            // res.get(i) and url[i] pair up by index, since step 1 fills both in the same order.
            file = res.get(i);
            if (file.offline==false || addofline) {
                if (primafile) {
                    id=utility.addDownoload(file.nome, acc, activity);
                    primafile=false;
                }
                // A failed record (id -1) stops the loop. onPostExecute still dismisses the dialog
                // and refreshes, whatever the result.
                if (id>-1) {
                    if (!sito.equals(utility.sito_http))
                        utility.addDownoload_dettaglio(id, file, url[i], activity);
                    else
                        utility.addDownoload_dettaglio(id, file, null, activity);
                    // The values are not read. Each call advances the download counter by one.
                    publishProgress(0,1);
                }
                else
                    return -1;
            }
        }
        return 0;
    }

    @Override
    protected void onPostExecute(final Integer result) {
        super.onPostExecute(result);
        dialog.dismiss();
        dialog = null;
        activity.s.changedownloads();
    }

}
