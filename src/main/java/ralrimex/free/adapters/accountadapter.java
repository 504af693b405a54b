/*
 * Backs a list of accounts with one extra leading row. Position 0 always inflates a fixed
 * new-account cell, and each later position n shows the account Bundle at index n-1 of the list
 * given to the constructor. An account row shows name and user through a formatted string, plus a
 * button that passes the row's id_user to MainActivity.editsite.
 */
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

import ralrimex.free.MainActivity;
import ralrimex.free.R;
import ralrimex.free.general.utility;

public class accountadapter extends BaseAdapter{
	
	private MainActivity c;
	private LayoutInflater fInflater;
	private ArrayList<Bundle> ar=null;
	
	public accountadapter(MainActivity context, ArrayList<Bundle> a) {
    	super();
    	c=context;
    	fInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	ar=a;
	}

	@Override
	public int getCount() {
		// The extra one counts the fixed first row, so an empty list still shows that single row.
		return ar.size()+1;
	}

	@Override
	public Object getItem(int position) {
		return ar.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder v;
        if(position==0){
        	convertView=fInflater.inflate(R.layout.cella_nuovautenza, parent,false);
        	// Clearing the tag keeps this cell from being taken as a ViewHolder if it is recycled
        	// for an account row.
        	convertView.setTag(null);
        }
        else{
        
	        if (convertView == null || convertView.getTag()==null || !convertView.getTag().getClass().isInstance(ViewHolder.class)) {
	            convertView = fInflater.inflate(R.layout.cella_addutenza, parent,false);
	            v = new ViewHolder();
	            v.testo=(TextView) convertView.findViewById(R.id.testo);
	            v.addute=(ImageButton) convertView.findViewById(R.id.addute);
		        convertView.setTag(v);
	        }
	        else{
	        	v=(ViewHolder)convertView.getTag();
	        }
	        
	
	        // Account rows are offset by one: position 1 reads index 0.
	        Bundle b=ar.get(position-1);
	        // Accounts whose id_sito equals utility.sito_http get no edit button; INVISIBLE keeps
	        // its space, so rows stay aligned.
	        if(b.getString("id_sito").equals(utility.sito_http)){
	        	v.addute.setVisibility(View.INVISIBLE);
	        }
	        else{
	        	v.addute.setVisibility(View.VISIBLE);
	        }
	        final String id_user=b.getString("id_user");
	        v.testo.setText(c.getString(R.string.addfile,b.getString("nome"),b.getString("user")));
	        
	        // The listener is set on every bind, so a recycled row calls editsite with this row's
	        // id_user rather than an earlier one's.
	        v.addute.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					c.editsite(id_user);
				}
	        });
        }
        
        return convertView;
    }

    final class ViewHolder {
        TextView testo;
        ImageButton addute;
    }

}
