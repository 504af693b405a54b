/*
 * Feeds an expandable list of downloads: groups are the Bundles returned by utility.getdownloads,
 * and each group's children are the Bundles in its "dettaglio" list. When c.s is set, a child row
 * asks it for a live generalhost entry matching its id_download and link. If one comes back, name,
 * bytes done, size, state and speed come from it; otherwise they come from strings stored in the
 * child Bundle. carica replaces the list without notifying, so a redraw needs a separate
 * notifyDataSetChanged.
 */
package ralrimex.free.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ralrimex.free.R;
import ralrimex.free.general.TextProgressBar;
import ralrimex.free.general.generalactivity;
import ralrimex.free.general.utility;
import ralrimex.free.hosts.generalhost;

public class downloadsAdapter extends BaseExpandableListAdapter{

	private ArrayList<Bundle> gruppi;
	private generalactivity c;
	private LayoutInflater fInflater;		
	
	/**
	 * Status icons are loaded once in the constructor and shared by every child row.
	 */
	private Drawable ok;
	private Drawable warning;
	private Drawable error;
	private Drawable download;

	public downloadsAdapter(generalactivity context) {		
		c=context;
		fInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// c must be set before this call because getdownloads receives it.
		carica();
		ok=c.getResources().getDrawable(R.drawable.ok);
		warning=c.getResources().getDrawable(R.drawable.warning);
		error=c.getResources().getDrawable(R.drawable.error);
		download=c.getResources().getDrawable(R.drawable.indownload);
	}

	public void carica(){
		gruppi=utility.getdownloads(c);
	}
	
	/**
	 * Reloads the full list exactly as carica() does; the id and link arguments are not read.
	 */
	public void carica(String id_download,String link){
		gruppi=utility.getdownloads(c);
	}	
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return gruppi.get(groupPosition).getParcelableArrayList("dettaglio").get(childPosition);		
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Packs both positions into one id. For example, group 2, child 3 gives 2*255+3 = 513.
		return (groupPosition*255)  + childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, final ViewGroup parent){
        ViewHolder_child v;
        // A recycled view is reused only when its tag is exactly a ViewHolder_child, because group
        // rows in the same list carry a different holder.
        if (convertView != null && convertView.getTag()!=null && convertView.getTag().getClass()==ViewHolder_child.class) {
            v = (ViewHolder_child) convertView.getTag();
        }
        else{
        	convertView = fInflater.inflate(R.layout.cella_downloadchild, parent,false);
        	v = new ViewHolder_child();
        	v.nome = (TextView) convertView.findViewById(R.id.nome);
        	v.velocita = (TextView) convertView.findViewById(R.id.velocita);
        	v.stato = (TextView) convertView.findViewById(R.id.stato);
        	v.dimensione = (TextView) convertView.findViewById(R.id.dimensione);
        	v.progress = (TextProgressBar) convertView.findViewById(R.id.progress);
        	v.image = (ImageView) convertView.findViewById(R.id.image);
        	v.menubutton = (ImageButton) convertView.findViewById(R.id.menubutton);
       
	        convertView.setTag(v);
        }
        
        Bundle dett=(Bundle)gruppi.get(groupPosition).getParcelableArrayList("dettaglio").get(childPosition);
        // The child Bundle is stored on the menu button, so code holding only the button can find
        // which download it belongs to.
        v.menubutton.setTag(dett);
                
        generalhost s_detail=null;
        
        if(c.s!=null){
        	s_detail=c.s.getDetail(dett.getString("id_download"),dett.getString("link"));
        }
                
        double vel=0;
        long perc=0;
        long total=0;
        int stato=0;
        // A live entry wins over the stored values; vel stays 0 without one, so stored rows show
        // zero speed.
        if(s_detail!=null){
        	v.nome.setText(s_detail.file.nome);
        	perc=s_detail.fatto;
        	total=s_detail.file.size;
        	stato=s_detail.stato;
        	vel=s_detail.vel;
        }
        else{
        	v.nome.setText(dett.getString("nome_file"));        
	        // Stored values are numeric strings; a missing or non-numeric value throws
	        // NumberFormatException here.
	        perc=Long.parseLong(dett.getString("perc"));
	        total=Long.parseLong(dett.getString("total"));
	        
	        stato=Integer.parseInt(dett.getString("stato"));
        }
        
        v.progress.setMax(100);
        // A zero size would divide by zero, so the bar and its text show 0.
        if(total==0){
        	v.progress.setText(0);
        	v.progress.setProgress(0);
        }
        else{
        	// Multiplies before dividing to keep integer precision: 512 bytes of 2048 gives
        	// 51200/2048 = 25.
        	int percent=(int)(((long)100*perc)/total);
        	v.progress.setText(percent);
        	v.progress.setProgress(percent);
        }
        
		switch(stato){
		case utility.stato_errore:
			v.stato.setText(R.string.stato_errore);
			v.image.setImageDrawable(error);
        	break;
		case utility.stato_download:
			// A row stored as downloading but with no live entry gets the separate metastato label
			// and the warning icon instead of the download icon.
			if(s_detail!=null){
				v.stato.setText(R.string.stato_download);
				v.image.setImageDrawable(download);
			}
			else{
				v.stato.setText(R.string.metastato_download);
				v.image.setImageDrawable(warning);
			}
        	break;
		case utility.stato_pause:
			v.stato.setText(R.string.stato_pause);
			v.image.setImageDrawable(warning);
        	break;
		case utility.stato_finito:
			v.stato.setText(R.string.stato_finito);
			// A finished download forces the text to 100, while the bar keeps the percent computed
			// above.
			v.progress.setText(100);
			v.image.setImageDrawable(ok);
        	break;
		default:
			// Any unrecognized state code is shown the same as an error.
			v.stato.setText(R.string.stato_errore);
			v.image.setImageDrawable(error);
        	break;
		}		

		// Builds done/total followed by the text from utility.getremain; when the total is not
		// positive, the na string replaces it.
		StringBuilder text=new StringBuilder("");
		text.append(utility.getDim(perc));
		text.append("/");
		if(total>0){
			text.append(utility.getDim(total));
		}
		else{
			text.append(c.getString(R.string.na));
		}
		
		text.append(utility.getremain(vel, total, perc));
		
        v.dimensione.setText(text.toString());
        
        // Speed is truncated to a whole number before formatting and shown with a /s suffix.
        v.velocita.setText(utility.getDim((long)vel)+"/s ");
        
        return convertView;	 	
	};
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return gruppi.get(groupPosition).getParcelableArrayList("dettaglio").size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return gruppi.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return gruppi.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent){
        ViewHolder_group v;
        if (convertView == null || convertView.getTag()==null || !convertView.getTag().getClass().isInstance(ViewHolder_group.class)) {
            convertView = fInflater.inflate(R.layout.cella_gruppodownloads, parent,false);
            v = new ViewHolder_group();
            v.nome = (TextView) convertView.findViewById(R.id.nome);
            v.nomesito = (TextView) convertView.findViewById(R.id.nomesito);
            v.stato = (TextView) convertView.findViewById(R.id.stato);
            v.menubutton = (ImageButton) convertView.findViewById(R.id.menubutton);
            convertView.setTag(v);
        }
        else{
        	v=(ViewHolder_group)convertView.getTag();
        }    
              
        Bundle dett=gruppi.get(groupPosition);
        // As with child rows, the group Bundle is stored on the menu button.
        v.menubutton.setTag(dett);
        v.nome.setText(dett.getString("nome"));
        // Site name followed by the account user in parentheses.
        v.nomesito.setText(dett.getString("nomesito")+" ("+dett.getString("user")+")");
        v.stato.setText(dett.getString("stato"));
        
        return convertView;			
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
    final class ViewHolder_group {
    	TextView nome;
    	TextView nomesito;
        TextView stato;
        ImageButton menubutton;
    }
    
    /**
     * Public, with a public menubutton, so code outside the adapter can read a child row's holder.
     */
    public final class ViewHolder_child {
 	    TextProgressBar progress;
 	    TextView nome;
 	    TextView velocita;
 	    TextView dimensione;
 	    TextView stato;
 	    ImageView image;
 	    public ImageButton menubutton;
 	}
}
