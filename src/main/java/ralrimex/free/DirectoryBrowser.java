/*
 * Lets the user walk the file system and pick a folder, starting from the "initial_dir" extra.
 * Each move sets currdir and calls getFiles, which lists only the subdirectories of the new
 * location under a leading ".." entry, so list positions map straight onto items. The chosen path
 * goes back to the caller in the "resuld_dir" extra: selectpath returns currdir with RESULT_OK,
 * and back returns initdir with RESULT_CANCELED. newpath creates a folder inside currdir and moves
 * into it.
 */
package ralrimex.free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ralrimex.free.general.generalactivity;
import ralrimex.free.general.utility;

public class DirectoryBrowser extends generalactivity implements AdapterView.OnItemClickListener {
    private ListView list;
    /**
     * Mirrors the adapter contents; onItemClick reads names from it by position, so it is replaced
     * whenever the adapter is.
     */
    private List<String> items = null;
    TextView currdir_text=null;
    String currdir="";
    String initdir="";
    
    @Override
    public void onBackPressed() {
    	Intent data = new Intent();
    	   // indietro: restituisce la directory iniziale
    	   data.putExtra("resuld_dir",initdir);
    	   // The result is set before super.onBackPressed, which finishes the activity.
    	   setResult(RESULT_CANCELED, data);  
    	
	   super.onBackPressed();
	  
    }
    
    public void selectpath(View v) {
    	  Intent data = new Intent();
    	   data.putExtra("resuld_dir",currdir);
    	   setResult(RESULT_OK, data);
    	   finish();
       }
    
    public void newpath(View v){
  	  AlertDialog.Builder alert =new AlertDialog.Builder(this);
  	
	    alert.setTitle(null);
	    alert.setMessage(getString(R.string.namenewfolder));

	    // Set an EditText view to get user input 
	    final EditText input = new EditText(this);
	    input.setText(getString(R.string.newdir));
	    input.setSingleLine(true);
	    input.selectAll();
	    alert.setView(input);

	    alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	      
			// The typed name is appended to currdir after a separator from utility.add_slash.
			// mkdir runs only if the folder is missing, and its return value is not checked.
			File newdir = new File(utility.add_slash(currdir) + input.getText().toString());
			utility.info("create dir: " + newdir.getPath());
			if (!newdir.exists()) {
  	  	 		  newdir.mkdir();
  	    	}
			// Moves into the new folder either way; if it could not be created, listFiles returns
			// null and only ".." is shown.
			currdir=newdir.getPath();
			getFiles(newdir.listFiles());
	    }
	    });

	    alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    // Canceled.
			  }
	    });
	    alert.show();
	  }
    
	
	
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.browse);
        Bundle extras = getIntent().getExtras();
        initdir=extras.getString("initial_dir");
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(this);
        
	    // On a normal-size display portrait is forced. Otherwise the "orientation_mode" extra must
	    // be present, since equals is called on it.
	    if (is_displaynormal()) {
		   this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
        	String orientation=extras.getString("orientation_mode");
        	if (orientation.equals(utility.orientation_mode_all))
	    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        	if (orientation.equals(utility.orientation_mode_portrait))
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	if (orientation.equals(utility.orientation_mode_landscape))
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
           		
        }
	    File file = new File(initdir);
	    currdir_text=(TextView) findViewById(R.id.currdir);
	    // currdir is kept absolute so the parent step in onItemClick can cut it at the last slash.
	    currdir=file.getAbsolutePath();
		getFiles(file.listFiles());
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
 
    private void getFiles(File[] files) {
        items = new ArrayList<String>();
            items.add("..");
    	currdir_text.setText(currdir);
    	
            // listFiles returns null for a path that is not a readable directory; the list then
            // holds just "..".
            if (files != null) {
            	IgnoreCaseComparator icc=new IgnoreCaseComparator();
                for (File file : files) {
                    if (file.isDirectory()) {
                        items.add(file.getName());
                    }
                }
                // ".." stays first: a name such as "-a" sorts before it
                Collections.sort(items.subList(1, items.size()), icc);
            }

            ArrayAdapter<String> fileList = new ArrayAdapter<>(this, R.layout.browse_list, items);
            list.setAdapter(fileList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       File file=null;
        
	        // Position 0 is "..", and the path is cut at its last slash. "/sdcard/Download"
	        // becomes "/sdcard", and "/sdcard", whose slash sits at index 0, becomes "/".
	        if (position == 0) {
				int index = currdir.lastIndexOf("/");
				if (index == 0)
					file = new File("/");
				else
					file = new File(currdir.substring(0, index));
            } else {
                file = new File(utility.add_slash(currdir) + items.get(position));
            }
	        currdir=file.getPath();
	      
	        // Only directories are listed, so a tap normally lands on one and refreshes the list.
	        if (file.isDirectory()) {
	            getFiles(file.listFiles());
	        }
        
    }

   class IgnoreCaseComparator implements Comparator<String> 
   { 
	    //sort ignore case 
	    @Override
	    public int compare(String strA, String strB) {
	        // Case is ignored: plain compareTo puts "Music" before "apps" because 'M' is below
	        // 'a', while this order puts "apps" first.
	        return strA.compareToIgnoreCase(strB);
	    }
   }
  }
