package ralrimex.free.general;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import ralrimex.free.MainActivity;

public class generalfragment extends Fragment {
	//handler to manage multithread
	public static Handler l=new Handler();
	//reference to the root activity
	public MainActivity rootActivity;

	/*
     * ON CREATE
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // rootActivity is set below; the cast throws ClassCastException if the host activity is
        // not MainActivity.
        super.onCreate(savedInstanceState);
		//reference to the main activity
        rootActivity=(MainActivity)getActivity();
    }

}
