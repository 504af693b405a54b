/*
 * Receives text shared from another app, stores it as a link through utility.add_link and shows
 * every stored share in a list backed by shareadapter. Each row's delete button removes its share
 * by the id in its view tag and then refreshes the list. start opens MainActivity with the "SHARE"
 * extra set, while continue and back just close this screen.
 */
package ralrimex.free;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ralrimex.free.adapters.shareadapter;
import ralrimex.free.general.generalactivity;
import ralrimex.free.general.utility;

public class RalrimexManagerShareActivity extends generalactivity{


	ListView list=null;
	Cursor cursor=null;
	
	public void exit(){
		utility.info("Termino");
		if (cursor !=null )
			if (!cursor.isClosed())	 
		  		  cursor.close();
		this.finish();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)) {
	    	exit();
		    return true; 
		}
	    else
	    	return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);
        Intent intent=this.getIntent();
        String text=intent.getExtras().getString(Intent.EXTRA_TEXT);
        utility.info("Data: "+text);
   
 	   // The home button is turned off, which leaves back and the screen's buttons as the ways
 	   // out.
 	   actionbar.setDisplayHomeAsUpEnabled(false);
 	   actionbar.setHomeButtonEnabled(false);
       setads();
          
       try {
  		  // Any exception from storing the link or building the list goes to utility.errore, and
  		  // the screen stays open.
  		  utility.add_link(text,this);
  		  
      	  list = (ListView) findViewById(R.id.shareview);
      	// When free is false the list is pinned to the top of its parent; params is null if the
      	// view has no layout params yet.
      	if (!free){
      		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) list.getLayoutParams(); 
		  	if (params!=null){
		  		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		  		list.setLayoutParams(params);
		  	}
      	}
      	
          
          //ListView - Popola la ListView con gli elementi
          
          this.popola_lista();
         
       }catch (Exception e){
    	   utility.errore(e);
        }
       
    }

    
    //Popola la list view con i link condivisi
   void popola_lista(){
      
     if (cursor !=null)
  	   if (!cursor.isClosed())	 
  		  cursor.close();
      
      // Reuses the existing adapter when there is one and passes it fresh data from
      // utility.getShare; otherwise the adapter is created on the first fill.
      shareadapter ma = (shareadapter) list.getAdapter();
      
      if (ma == null)
       list.setAdapter(new shareadapter(this,utility.getShare(this)));
      else
       ma.set(utility.getShare(this));
    }
   
    public void continue_click(View vw) {
    	exit();
    }
    
    public void deleteshare(View v) {
    	// The row view's tag carries the share id; a null tag deletes nothing, but the list is
    	// still refreshed.
    	String id=(String) v.getTag();
      if (id!=null){
    	  utility.delete_link(id,this);
      }
      popola_lista();
    }
    
    public void start(View v){
    	Intent myIntent = new Intent(this, MainActivity.class);
 
	  	// NEW_TASK launches MainActivity in its own task; this screen then closes itself through
	  	// exit.
	  	myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  	myIntent.putExtra("SHARE", true);
	        
	  	startActivity(myIntent);
	  	
	  	exit();
    	
    }

}
