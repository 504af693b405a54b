/*
 * Lets the user pick an account and type or paste links, then hands the link text and the chosen
 * account Bundle to MainActivity.addDownload. setaccount builds the account spinner. The activity
 * can also read or change the link text and the selection through the small public methods at the
 * end.
 */
package ralrimex.free.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import ralrimex.free.MainActivity;
import ralrimex.free.R;
import ralrimex.free.adapters.downloadsAdapter;
import ralrimex.free.adapters.listaaccAdapter;
import ralrimex.free.general.generalfragment;
import ralrimex.free.general.utility;

public class adddownloadsFragment extends generalfragment {

	private Spinner listacc;
	private EditText links;
	private ExpandableListView listadownloads;
	private downloadsAdapter ad;
	private Button save;
	private ImageButton paste;

	/**
	 * Rebuilds the account spinner from fresh data and keeps the previous position when it still
	 * fits. A missing selection (-1) becomes row 0, and a position past the new end leaves the
	 * spinner at its default.
	 */
	public void setaccount() {
		int position = listacc.getSelectedItemPosition();
		if (position < 0) {
			position = 0;
		}
		ArrayList<Bundle> utenze = utility.getUtenze(getActivity(), false);
		Bundle[] items = new Bundle[utenze.size()];
		items = utenze.toArray(items);
		listacc.setAdapter(new listaaccAdapter(getActivity(), 0, items));
		if (position < listacc.getCount()) {
			listacc.setSelection(position, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_adddownloads, container,
				false);
		listacc = (Spinner) rootView.findViewById(R.id.listaacc);
		setaccount();
		save = (Button) rootView.findViewById(R.id.save);
		paste = (ImageButton) rootView.findViewById(R.id.paste);
		links = (EditText) rootView.findViewById(R.id.links);

		save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String link = links.getText().toString();
				// Text of four characters or fewer is ignored without any message.
				if (link != null && link.length() > 4) {
					Bundle sel = (Bundle) listacc.getSelectedItem();
					MainActivity act = (MainActivity) getActivity();
					act.addDownload(link, sel);
				}
			}
		});

		paste.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				String text = null;
				// Before API 11 only the android.text clipboard exists. Later versions read the
				// first item of the primary clip, whose text is null when the clip carries no
				// text.
				if (Build.VERSION.SDK_INT < 11) {
					ClipboardManager clipboard = (ClipboardManager) getActivity()
							.getSystemService(Context.CLIPBOARD_SERVICE);
					CharSequence clip = clipboard.getText();
					if (clip != null)
						text = clip.toString();
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
							.getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard.hasPrimaryClip()) {
						CharSequence clip = clipboard.getPrimaryClip().getItemAt(0).getText();
						if (clip != null)
							text = clip.toString();
					}
				}
				// A null result from either path shows the clipboard-empty toast and leaves the
				// field unchanged.
				if (text != null) {
					links.setText(text);
				} else {
					Toast.makeText(getActivity(), getString(R.string.clipempty), Toast.LENGTH_SHORT).show();
				}
			}
		});

		return rootView;
	}

	/**
	 * The null check is needed because listacc is set only in onCreateView, so this can be called
	 * before the view exists.
	 */
	public void setitem(int position) {
		if (listacc != null) {
			listacc.setSelection(position, true);
		}
	}

	public void settext(String text) {
		links.setText(text);
	}

	public String getDownloads() {
		return links.getEditableText().toString();
	}

	public Bundle getSelected() {
		return (Bundle) listacc.getSelectedItem();
	}

	public void clearlinks() {
		links.setText("");
	}
}
