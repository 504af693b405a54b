/*
 * Checks each URL against the account's site before it is added, counting online and offline files
 * in a progress dialog, then hands the results to addDownload_step2_async. doInBackground tests
 * the URLs off the UI thread and reports each outcome through publishProgress, which
 * onProgressUpdate turns into dialog counter updates. onPostExecute either goes straight to step 2
 * when every file is online or asks the user what to do with the offline ones. The same dialog
 * instance is passed on to step 2, which keeps using it.
 */
package ralrimex.free.asynctask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import java.net.URL;
import java.util.ArrayList;

import ralrimex.free.R;
import ralrimex.free.dialogs.addDownloads;
import ralrimex.free.general.fileinfo;
import ralrimex.free.general.generalactivity;
import ralrimex.free.general.utility;

/**
 * primo Async Task che fa partire i controlli sui file da aggiungere
 */
public class addDownload_step1_async extends AsyncTask<String, Integer, ArrayList<fileinfo>> {

    private Bundle acc;
    private addDownloads dialog;
    private boolean offline = false;
    /**
     * Number of URLs to check; the loop trusts it instead of url.length, so at least max URLs must
     * be passed to execute.
     */
    private int max;
    /**
     * Kept so onPostExecute can pass the URLs, including any rewritten Dropbox links, on to step
     * 2.
     */
    private String[] url;
    private generalactivity activity;

    /**
     * Costruttore
     * @param acc account da utilizzare
     * @param activity activity padre
     * @param size numero di file da scaricare
     */
    public addDownload_step1_async(Bundle acc, generalactivity activity,
                                   int size) {
        super();
        this.acc = acc;
        this.activity = activity;
        this.max = size;
        dialog = new addDownloads(activity);
        dialog.setfile(max);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // A first value of 0 marks a check result; a second value of 1 means online, anything else
        // offline.
        if (values[0] == 0) {
            if (values[1] == 1) {
                dialog.addOnline();
            } else {
                dialog.addOffline();
            }
        }
    }

    @Override
    protected ArrayList<fileinfo> doInBackground(String... url) {
        this.url = url;
        ArrayList<fileinfo> res_file = new ArrayList<>();
        String sito = acc.getString("id_sito"), cookie = null;
        for (int i = 0; i < max; i++) {
            fileinfo info = new fileinfo();
            if (sito.equals(utility.sito_http)) {
                //caso particolare per dropbox: forza il parametro dl=1 nell'url
                try {
                    URL obj = new URL(url[i]);
                    // Example: a Dropbox link with no query gets "?dl=1"; one ending "?dl=0" has
                    // query "dl=0" and becomes "?dl=0&dl=1". If parsing fails the error is logged
                    // and the URL stays unchanged.
                    if (utility.getHost(url[i]).contains("dropbox")) {
                        String query = obj.getQuery();
                        if (query == null) {
                            url[i] = url[i] + "?dl=1";
                        } else if (!query.contains("dl=1")) {
                            url[i] = url[i] + "&dl=1";
                        }
                    }
                } catch (Exception e) {
                    utility.errore(e);
                }
            }
            // The cookie starts null and is replaced only after a successful test, so each later
            // test reuses the cookie from the last online file.
            if (activity.s.testfile(url[i], acc, info,cookie)) {
                publishProgress(0,1);
                cookie=info.cookie;
            } else {
                publishProgress(0,0);
                // A single offline file is enough to make onPostExecute ask the user.
                offline = true;
            }
            // Every info is added, offline or not, so result index i matches url[i], the pairing
            // step 2 relies on.
            res_file.add(info);
        }
        return res_file;
    }

    @Override
    protected void onPostExecute(final ArrayList<fileinfo> result) {
        super.onPostExecute(result);
        if (offline == false) {
            //se tuttti i file sono online, fa partire il scond ASync Task
            new addDownload_step2_async(acc, activity, result, dialog,false).execute(url);
        } else {
            //se esistono file offline , fa partire unìalert Dialog che chiede se si vuole continuare
            AlertDialog.Builder alert= new AlertDialog.Builder(activity);
            alert.setCancelable(false);
            alert.setTitle(R.string.fileofflinedialog);
            alert.setMessage(R.string.fileofflinedialogm);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            // No passes false, so step 2 skips offline files; Yes passes true and adds them too.
            // Cancel only dismisses the progress dialog, and setCancelable(false) keeps the user
            // from closing the alert any other way.
            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The outer class prefix is needed because the listener's dialog parameter
                    // hides the progress dialog field.
                    new addDownload_step2_async(acc, activity, result, addDownload_step1_async.this.dialog,false).execute(url);
                }
            });
            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    new addDownload_step2_async(acc, activity, result, addDownload_step1_async.this.dialog,true).execute(url);
                }
            });
            alert.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    addDownload_step1_async.this.dialog.dismiss();
                }
            });
            alert.show();
        }
    }

}
