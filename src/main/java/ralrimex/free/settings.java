/*
 * Shows the download options screen. Each widget is filled from a utility getter, each change is
 * written back through the matching setter, and then, when s is set, the matching change method on
 * s is called. Tapping a checkbox row toggles its box, so one listener handles both kinds of tap.
 * Number fields save on every focus change, so leaving goes through onBackPressed, which moves the
 * focus around and finishes shortly after. When free is true, parallel connections are capped at 2
 * and the space-preserve and minimum-space controls are locked.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ralrimex.free.adapters.downloadsAdapter;
import ralrimex.free.general.generalactivity;
import ralrimex.free.general.utility;

public class settings extends generalactivity {
	
	private CheckBox checkwifi;
	private LinearLayout lay_checkwifi;
	private EditText parallel;
	private EditText timeout;
	private CheckBox monitor;
	private LinearLayout lay_monitor;
	private CheckBox preserve;
	private LinearLayout lay_preserve;
	private EditText valuedim;
	private Spinner dime;
	private TextView path;
	private Button newpath;
	private Spinner orientation;
	private ExpandableListView listadownloads;
	private downloadsAdapter ad;
	
	/**
	 * Set on the first back press and never cleared, so later presses are ignored while the
	 * delayed close is pending.
	 */
	boolean backed=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Orientation is requested before the layout is set. When is_displaynormal is true,
		// portrait is forced whatever mode is saved; a saved mode matching none of the three
		// leaves the default.
		if(!is_displaynormal()){
			String orientation_mode=utility.options_get_orientation_mode(this);
			if(orientation_mode.equals(utility.orientation_mode_all)){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			if(orientation_mode.equals(utility.orientation_mode_portrait)){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			if(orientation_mode.equals(utility.orientation_mode_landscape)){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.activity_settings);
		
		checkwifi=(CheckBox)findViewById(R.id.checkwifi);
		checkwifi.setChecked(utility.options_get_checkwifi(this));
		checkwifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				utility.options_set_checkwifi(settings.this,isChecked);
				if(s!=null){
					s.changewifisetting();
				}
			}
			
		});
		
		lay_checkwifi=(LinearLayout)findViewById(R.id.lay_checkwifi);
		// Tapping anywhere on the row flips the box, which fires the listener above and saves the
		// value.
		lay_checkwifi.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				checkwifi.setChecked(!checkwifi.isChecked());
			}
		});
		
		parallel=(EditText)findViewById(R.id.parallel);
		// The getter receives the free flag together with the context.
		int value=utility.options_get_max_con(this,free);
		parallel.setText(Integer.toString(value));
		parallel.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The listener runs on gaining as well as losing focus and saves both times.
				utility.info("onFocusChange "+hasFocus);
				try {
					// Non-numeric text throws, the exception goes to utility.errore, and nothing
					// is saved.
					int num=Integer.parseInt(parallel.getText().toString());
					// When free is true, anything above 2 is saved as 2. For example, typing 5
					// stores 2, rewrites the field and shows a dialog whose button calls
					// utility.openmarketinglink.
					if(free && num>2){
						num=2;
						AlertDialog.Builder alert = new AlertDialog.Builder(settings.this);
						// Not cancelable, so the dialog closes only through its button.
						alert.setCancelable(false);
						alert.setTitle(utility.getTitle(free,settings.this));
						alert.setMessage(R.string.noproconnection);
						alert.setIcon(android.R.drawable.ic_dialog_info);
						alert.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener(){
		
							@Override
							public void onClick(DialogInterface dialog,int which) {
								utility.openmarketinglink(free, settings.this);
							}
						});
						
						alert.show();						
						parallel.setText("2");
					}
					utility.options_set_max_con(settings.this,num);
					if(s!=null){
						s.changeconnectionsetting();
					}
					
				} catch (Exception e) {
					utility.errore(e);
				}
			}
			
		});
		
		timeout=(EditText)findViewById(R.id.timeout);
		value=utility.options_get_timeout(this);
		timeout.setText(Integer.toString(value));
		timeout.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				utility.info("onFocusChange "+hasFocus);
				try {
					int num=Integer.parseInt(timeout.getText().toString());
					utility.options_set_timeout(settings.this,num);
					if(s!=null){
						s.changetimeoutsetting();
					}
					
				} catch (Exception e) {
					utility.errore(e);
				}
			}
			
		});
				
		monitor=(CheckBox)findViewById(R.id.monitor);
		monitor.setChecked(utility.options_get_checkspace(this));
		monitor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				l.post(new Runnable(){
					@Override
					public void run() {
						// Setting preserve to the same state fires preserve's own listener
						// whenever its state changes, so checkstop is saved as well. The preserve
						// row is enabled only while monitoring is on.
						preserve.setChecked(isChecked);
						lay_preserve.setEnabled(isChecked);
						utility.options_set_checkspace(settings.this, isChecked);
						if(s!=null){
							s.changespacesetting();
						}			
					}
				
				});				
			}
			
		});
		
		lay_monitor=(LinearLayout)findViewById(R.id.lay_monitor);
		lay_monitor.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				monitor.setChecked(!monitor.isChecked());
			}			
		});
		
		preserve=(CheckBox)findViewById(R.id.preserve);
		preserve.setChecked(utility.options_get_checkstop(this));
		// When free is true, the box is disabled and its row is made unclickable below, so the
		// user cannot toggle it directly; the monitor box can still set it.
		preserve.setEnabled(!free);
		preserve.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				l.post(new Runnable(){
					@Override
					public void run() {
						utility.options_set_checkstop(settings.this, isChecked);
						if(s!=null){
							s.changespacesetting();
						}			
					}
				});					
			}
			
		});
		
		lay_preserve=(LinearLayout)findViewById(R.id.lay_preserve);
		if(!free){
			lay_preserve.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					preserve.setChecked(!preserve.isChecked());
				}
			});
		}
		else{
			lay_preserve.setClickable(false);
		}
		
		valuedim=(EditText)findViewById(R.id.valuedim);
		long minspace=utility.options_get_minspace(this);
		valuedim.setText(Long.toString(minspace));
		valuedim.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				utility.info("onFocusChange "+hasFocus);
				try {
					// Same save-on-any-focus-change rule as the other fields; a non-numeric value
					// is logged and not saved.
					long num=Long.parseLong(valuedim.getText().toString());
					utility.options_set_minspace(settings.this, num);
					if(s!=null){
						s.changeminspacesetting();
					}
					
				} catch (Exception e) {
					utility.errore(e);
				}					
			}				
		});		
		valuedim.setEnabled(!free);
		
		dime=(Spinner)findViewById(R.id.dime);
		ArrayAdapter<String> a=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"MB","GB"}); 		
		dime.setAdapter(a);
		dime.setEnabled(!free);
		
		short dim=utility.options_get_minspacedim(this);	
		// The unit is stored 1-based: 1 selects MB at index 0, and 2 selects GB at index 1.
		dime.setSelection(dim-1, true);
		
		dime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int which, long id) {
				// Converts back to the 1-based code, so picking GB (index 1) stores 2. The change
				// goes through the same minimum-space method used for the value field.
				utility.options_set_minspacedim(settings.this, (short)(which+1));
				if(s!=null){
					s.changeminspacesetting();
				}				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		
		
		path=(TextView)findViewById(R.id.path);
		setpath();
		newpath=(Button)findViewById(R.id.newpath);
		
		orientation=(Spinner)findViewById(R.id.orientation);
		// This order must match both the selection mapping below and the switch in the listener: 0
		// portrait, 1 landscape, 2 rotate.
		ArrayAdapter<String> a1=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{getString(R.string.fixed_portrait),getString(R.string.fixed_landscape),getString(R.string.rotate)}); 		
		orientation.setAdapter(a1);
		// Rotation is locked only when free is true and the display is normal.
		if(free && utility.is_displaynormal(this)){
			orientation.setEnabled(false);
		}
		else{
			orientation.setEnabled(true);
		}

		// A stored mode matching none of the three leaves the spinner on its first item.
		String type=utility.options_get_orientation_mode(this);		
		if(type.equals(utility.orientation_mode_portrait)){
			orientation.setSelection(0, true);
		}
		else if(type.equals(utility.orientation_mode_landscape)){
			orientation.setSelection(1, true);
		}
		else if(type.equals(utility.orientation_mode_all)){
			orientation.setSelection(2, true);
		}
		
		orientation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
				switch(pos){
				case 0:
					utility.options_set_orientation_mode(settings.this,utility.orientation_mode_portrait);
					break;
				case 1:
					utility.options_set_orientation_mode(settings.this,utility.orientation_mode_landscape);
					break;
				case 2:
					utility.options_set_orientation_mode(settings.this,utility.orientation_mode_all);
					break;
				default:
					break;
				}
				// setdisplay runs after every selection, even when the position matched no case
				// and nothing was saved.
				setdisplay();
			}


			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}				
		});		
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret=false;
	    switch (item.getItemId()) {
	    // The action bar home button goes through onBackPressed, so it gets the same delayed save
	    // and close.
	    case android.R.id.home:
	    	onBackPressed();
	    	ret=true;
			break;	
	    default:
	    	ret=super.onOptionsItemSelected(item);
	    }
	    
	    return ret;
	}	
	
	/**
	 * The request code must match the case in onActivityResult.
	 */
	public void onNewPath(View v){
		// Passes the stored download path as the browser's starting folder, along with the saved
		// orientation mode.
		Intent myIntent = new Intent(this, DirectoryBrowser.class);		
		myIntent.putExtra("initial_dir", utility.options_get_path_down(this));
		myIntent.putExtra("orientation_mode", utility.options_get_orientation_mode(this));
		startActivityForResult(myIntent, utility.request_browser);
	}
	
	public void setpath(){
		// The label shows the stored path and is refreshed after each change.
		path.setText(utility.options_get_path_down(this));
	}

	@Override
	public void onBackPressed() {
		if(!backed){
			backed=true;
			// Closing runs once, 100 ms later, so the field listeners fired by the focus moves
			// below can save before finish.
			l.postDelayed(new Runnable(){

				@Override
				public void run() {
					// moving the focus makes the edit fields save their values before closing
					valuedim.requestFocus();
					timeout.requestFocus();
					parallel.requestFocus();					
					// valuedim is focused first and last, so each of the three fields loses focus
					// at least once and saves.
					valuedim.requestFocus();
					// RESULT_OK is set before finish, so the calling activity receives it.
					setResult(RESULT_OK);
					finish();
				}
			
			}, 100);			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled browser leaves the stored path unchanged.
		if (resultCode == RESULT_OK) {
	    	switch (requestCode) {
			case utility.request_browser:
				// Stores the folder returned in the "resuld_dir" extra, refreshes the label, and
				// then, when s is set, calls changepath on it.
				utility.options_set_path_down(this,data.getStringExtra("resuld_dir"));
				setpath();				
				if(s!=null){
					s.changepath();
				}
			break;
	
			default:
				break;
	    	}
    	}
    }	
	
}
