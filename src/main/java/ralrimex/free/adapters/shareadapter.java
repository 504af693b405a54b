package ralrimex.free.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import ralrimex.free.R;

/**
 * adapter per la listview dei collegamenti condivisi
 *
 */
public class shareadapter extends BaseAdapter {

    private Context context;
    private LayoutInflater fInflater;
    private ArrayList<Bundle> ar;

    /**
     * Costruttore
     * @param c contesta dell'applicazione
     * @param ar2 colelgamenti condivisi
     */
    public shareadapter(Context c, ArrayList<Bundle> ar2) {
        context = c;
        fInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ar = ar2;
    }

    @Override
    public int getCount() {
        // An empty list still reports one row so getView can show the placeholder text. getItem
        // must not be called in that state, because ar.get(0) would throw.
        return ar.size() == 0 ? 1 : ar.size();
    }

    @Override
    public Object getItem(int pos) {
        return ar.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    final class ViewHolder {
        ImageButton delete;
        TextView testo;
    }

    // crea la riga per ogni collegamento, o un testo se la lista é vuota
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        if (ar.isEmpty()) {
            // The placeholder has no ViewHolder tag, so if it comes back as convertView, the check
            // below rejects it and inflates a real row.
            TextView t=new TextView(context);
            t.setText(R.string.nodownloads);
            return t;
        }

        // se la view é già stata creata, riutilizza la view
        if (convertView != null && convertView.getTag() != null
                &&convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) vi.getTag();
        } else {
            vi = fInflater.inflate(R.layout.childshare, parent,false);
            holder = new ViewHolder();
            holder.testo = (TextView) vi.findViewById(R.id.sharelink);
            holder.delete = (ImageButton) vi.findViewById(R.id.delete);
            vi.setTag(holder);
        }
        Bundle p = ar.get(position);
        holder.testo.setText(p.getString("link"));
        // The row's own tag already holds the ViewHolder, so the entry's id travels on the delete
        // button's tag.
        holder.delete.setTag(p.getString("id"));
        return vi;
    }

    /**
     * metodo che riceve l'arraylist dei collegamenti da impostare
     * @param share collegamenti condivisi
     */
    public void set(ArrayList<Bundle> share) {
        // The list is kept by reference. Later changes to it show only after another
        // notifyDataSetChanged.
        ar=share;
        notifyDataSetChanged();
    }

}
