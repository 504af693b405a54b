/*
 * Feeds a spinner from a Bundle array of accounts. When addMode is on or the array is empty, it
 * reports one placeholder row that shows the addmode or noaccount string, and its item is null.
 * Otherwise each position is the account at that index, shown as name(user). addMode and noaddMode
 * switch between the two states and trigger a redraw.
 */
package ralrimex.free.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ralrimex.free.R;

public class listaaccAdapter extends ArrayAdapter<Bundle> {
	
	public Bundle[] ar;
	
	private Context c;
	private LayoutInflater fInflater;
	private boolean addMode=false;
	
	public listaaccAdapter(final Context context,final int resource,final Bundle[] objects) {
		super(context, resource, objects);
		ar=objects;
		c=context;
        fInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// A single placeholder row keeps the spinner showing text even with no accounts.
		return (addMode || ar.length==0 )? 1: ar.length;
	}

	@Override
	public Bundle getItem(int position) {
		// Callers must handle null for the placeholder row.
		return (addMode || ar.length==0 )? null : ar[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public String getUserId(int position){
		// Reads the array regardless of addMode, so position must be a real index; an empty array
		// throws.
		return ar[position].getString("id_user");
	}
	
	public int getPosUserId(String userid){
		// Returns the first matching index, or 0 when no account has that id, so a miss selects
		// the first entry.
		int poscurr=0;
		for(int i=0;i<ar.length;i++){
			if(ar[i].getString("id_user").equals(userid)){
				poscurr=i;
				break;
			}
		}		
		return poscurr;
	}

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call; convertView is never reused.
        TextView v=(TextView)fInflater.inflate(android.R.layout.simple_spinner_dropdown_item,parent,false);
        if(addMode){
        	v.setText(c.getString(R.string.addmode));
        }
        else{
        	if(ar.length==0){
        		v.setText(c.getString(R.string.noaccount));
        	}
        	else{
	        	Bundle b=ar[position];
	        	v.setText(b.getString("nome")+"("+b.getString("user")+")");
        	}
        }
    	return v;
	}
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        TextView v=(TextView)fInflater.inflate(android.R.layout.simple_spinner_item,parent,false);
        if(addMode){
        	v.setText(c.getString(R.string.addmode));
        }
        else{
        	if(ar.length==0){
        		v.setText(c.getString(R.string.noaccount));
        	}
        	else{
	        	Bundle b=ar[position];
	        	// Only the closed spinner's account text is set to white; placeholder and
	        	// drop-down rows keep the default color.
	        	v.setTextColor(c.getResources().getColor(R.color.white));            	
	        	v.setText(b.getString("nome")+"("+b.getString("user")+")");
        	}
        }
    	return v;
    }
	
	public void addMode(){
		addMode=true;
		// Redraws so the spinner collapses to the single placeholder row.
		notifyDataSetChanged();
	}
	public boolean IsaddMode(){
		return addMode;
	}
	
	public void noaddMode(){
		addMode=false;
		notifyDataSetChanged();
	}

}
