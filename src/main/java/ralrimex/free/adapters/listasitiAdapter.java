package ralrimex.free.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ralrimex.free.R;

/**
 * Classe che serve per la gestione dello SpinnerView dei siti nelle varie finestre
 */
public class listasitiAdapter extends ArrayAdapter<Bundle> {

    /**
     * The spinner reads this array directly: getCount, getItem and getView all index it, not the
     * list handed to super.
     */
    public Bundle[] items;
    private Context context;
    private LayoutInflater fInflater;

    /**
     * Costruttore
     *
     * @param _context  contesto dell'applicazione
     * @param textViewResourceId default layout
     * @param list lista dei siti
     */
    public listasitiAdapter(Context _context, int textViewResourceId,
                            Bundle[] list) {
        super(_context, textViewResourceId, list);
        items = list;
        context = _context;
        fInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Bundle getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     *
     * @param position posizione dell'oggetto
     * @return id dell'oggetto selezionato
     */
    public String getSiteId(int position) {
        // Returns null if the Bundle has no "id_sito" entry.
        return items[position].getString("id_sito");
    }

    /**
     *
     * @param id dell'oggetto ricercato
     * @return posizione dell'oggetto nello spinner, 0 se non trovato
     */
    public int getPosSiteId(String id) {
        // Every entry must carry "id_sito", or equals() is called on null and throws. The first
        // match wins.
        for (int x = 0; x < items.length; x++)
            if (items[x].getString("id_sito").equals(id))
                return x;
       // A missing id gives 0, the same as a match on the first site, so callers cannot tell the
       // two apart.
       return 0;
    }


    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getDropDownView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        // convertView is ignored, so a new row is inflated on every call.
        TextView text = (TextView) fInflater.inflate(
                android.R.layout.simple_spinner_dropdown_item, parent, false);
        Bundle sito = items[position];
        text.setText(sito.getString("nome"));
        return text;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text = (TextView) fInflater.inflate(
                android.R.layout.simple_spinner_item, parent, false);
        Bundle sito = items[position];
        // Only the closed spinner view is made white. Dropdown rows keep the default style.
        text.setTextColor(context.getResources().getColor(R.color.white));
        text.setText(sito.getString("nome"));
        return text;
    }

}
