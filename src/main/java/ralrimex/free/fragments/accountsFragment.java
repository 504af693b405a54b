/*
 * Manages stored accounts. A spinner lists account Bundles read through utility.getUtenze, and
 * choosing one copies its "user", "password" and "id_sito" values into the form; a second spinner
 * lists the sites. The add button puts the account adapter into add mode with an empty form.
 * Discard and delete leave that mode, and otherwise delete asks for confirmation before removing
 * the selected account. After each add, update or delete, the account array is read again and a
 * fresh adapter replaces uteAda. The save button hands site id, user and password to
 * rootActivity.saveAcc, while save() holds the add-or-update logic.
 */
package ralrimex.free.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import ralrimex.free.R;
import ralrimex.free.adapters.downloadsAdapter;
import ralrimex.free.adapters.listaaccAdapter;
import ralrimex.free.adapters.listasitiAdapter;
import ralrimex.free.general.generalactivity;
import ralrimex.free.general.generalfragment;
import ralrimex.free.general.utility;

public class accountsFragment extends generalfragment {
	private Spinner listasiti;
	private Spinner listacc;
	private listaaccAdapter uteAda;
	private listasitiAdapter sitiAda;
	private EditText user;
	private EditText password;
	private CheckBox showpassword;
	private ImageButton discard;
	private ImageButton add;
	private ImageButton del;
	private ExpandableListView listadownloads;
	private downloadsAdapter ad;
	private Button save;

	/**
	 * Keeps the form in step with the account spinner. When nothing is selected, it reapplies
	 * whatever position the spinner still reports.
	 */
	class clickitem implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			setitem((listaaccAdapter) parent.getAdapter(), position);
		}

		public void onNothingSelected(AdapterView<?> parent) {
			setitem((listaaccAdapter) parent.getAdapter(), listacc.getSelectedItemPosition());
		}

	}

	/**
	 * Fills or locks the form for the account at pos. An empty spinner or a missing Bundle clears
	 * both fields and disables every input and button except add and delete; otherwise the fields
	 * are filled and made editable. The site spinner is moved to the account's site but stays
	 * disabled in both cases, so an existing account's site cannot be changed here; only addmode
	 * enables it.
	 */
	public void setitem(listaaccAdapter adapter, int pos) {
		Bundle item = adapter.getItem(pos);
		if (listacc.getCount() == 0 || item == null) {
			listasiti.setEnabled(false);
			user.setEnabled(false);
			user.setText("");
			password.setText("");
			password.setEnabled(false);
			showpassword.setEnabled(false);
			discard.setEnabled(false);
			save.setEnabled(false);
		} else if (item != null) {
			user.setText(item.getString("user"));
			password.setText(item.getString("password"));
			// getPosSiteId maps the stored site id to its row in the site adapter.
			listasiti.setSelection(sitiAda.getPosSiteId(item.getString("id_sito")), true);
			listasiti.setEnabled(false);
			user.setEnabled(true);
			password.setEnabled(true);
			showpassword.setEnabled(true);
			discard.setEnabled(true);
			save.setEnabled(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_accounts, container,
				false);

		listacc = (Spinner) rootView.findViewById(R.id.listaacc);
		// The flag passed here is true, while the download page passes false for its own account
		// list.
		ArrayList<Bundle> utenze = utility.getUtenze(getActivity(), true);
		// The list is copied into an array because both adapters are built from a Bundle array.
		Bundle[] items = new Bundle[utenze.size()];
		items = utenze.toArray(items);
		uteAda = new listaaccAdapter(getActivity(), 0, items);
		listacc.setAdapter(uteAda);

		listacc.setOnItemSelectedListener(new clickitem());

		listasiti = (Spinner) rootView.findViewById(R.id.listasiti);
		ArrayList<Bundle> siti = utility.getSiti(getActivity());
		items = new Bundle[siti.size()];
		items = siti.toArray(items);
		sitiAda = new listasitiAdapter(getActivity(), 0, items);
		listasiti.setAdapter(sitiAda);

		password = (EditText) rootView.findViewById(R.id.password);
		user = (EditText) rootView.findViewById(R.id.user);
		discard = (ImageButton) rootView.findViewById(R.id.discard);
		showpassword = (CheckBox) rootView.findViewById(R.id.showpassword);
		save = (Button) rootView.findViewById(R.id.save);

		// Every input starts disabled until an account is selected or add mode begins.
		listasiti.setEnabled(false);
		user.setEnabled(false);
		password.setEnabled(false);
		showpassword.setEnabled(false);
		discard.setEnabled(false);
		save.setEnabled(false);

		showpassword.setChecked(false);
		// Starts masked, to match the unchecked box.
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		showpassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == false) {
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					// shown as plain text without suggestions
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
			}
		});

		discard.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// In add mode, discard drops the new entry and returns to the first account, if
				// there is one. Otherwise it reloads the selected account's stored values over any
				// edits.
				if (uteAda.IsaddMode()) {
					uteAda.noaddMode();
					if (listacc.getCount() > 0) {
						listacc.setSelection(0, true);
						setitem(uteAda, 0);
					}
				} else {
					setitem(uteAda, listacc.getSelectedItemPosition());
				}
			}
		});

		add = (ImageButton) rootView.findViewById(R.id.add);
		add.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				addmode();
			}
		});

		del = (ImageButton) rootView.findViewById(R.id.del);
		del.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// In add mode, delete only leaves add mode, like discard, without asking.
				if (uteAda.IsaddMode()) {
					uteAda.noaddMode();
					listacc.setSelection(0, true);
					setitem(uteAda, 0);
				} else if (listacc.getSelectedItemPosition() >= 0 && uteAda.ar.length != 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(R.string.app_name);
					alert.setCancelable(true);
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setMessage(R.string.deletesite);
					alert.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The position is read when the user confirms, not when the dialog
							// opened.
							int pos = listacc.getSelectedItemPosition();
							String id_user = uteAda.getUserId(pos);
							utility.delSitiUser(id_user, (generalactivity) getActivity());
							ArrayList<Bundle> utenze = utility.getUtenze(getActivity(), true);
							Bundle[] items = new Bundle[utenze.size()];
							items = utenze.toArray(items);
							uteAda = new listaaccAdapter(getActivity(), 0, items);
							listacc.setAdapter(uteAda);
							// Selects the row before the deleted one, so deleting row 2 selects
							// row 1 and deleting row 0 keeps row 0. If the list is now empty, pos
							// 0 is not below its length, and setitem locks the form instead.
							if (--pos < 0) {
								pos = 0;
							}
							if (pos < items.length) {
								listacc.setSelection(pos, true);
							}else{
								setitem(uteAda, 0);
							}
						}
					});
					alert.setNegativeButton(getString(R.string.no), null);
					alert.show();
				}
			}
		});

		save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The site comes from the site spinner's current row, which outside add mode is
				// the row setitem moved it to.
				rootActivity.saveAcc(sitiAda.getSiteId(listasiti.getSelectedItemPosition()), user.getText().toString(), password.getText().toString());
			}
		});

		return rootView;
	}

	/**
	 * Writes the form to storage. In add mode it creates a new account with the chosen site, ends
	 * add mode, and turns the returned id into a string to find and select the new row after the
	 * reload. Otherwise it updates the selected account's user and password, reloads the list and
	 * selects the same position again. With an empty list outside add mode, nothing happens.
	 */
	public void save() {
		if (uteAda.IsaddMode()) {
			String sito = sitiAda.getSiteId(listasiti.getSelectedItemPosition());
			long id = utility.addSitiUser(user.getText().toString(), password.getText().toString(), sito, (generalactivity) getActivity());
			uteAda.noaddMode();

			ArrayList<Bundle> utenze = utility.getUtenze(getActivity(), true);
			Bundle[] items = new Bundle[utenze.size()];
			items = utenze.toArray(items);
			uteAda = new listaaccAdapter(getActivity(), 0, items);
			listacc.setAdapter(uteAda);

			listacc.setSelection(uteAda.getPosUserId(Long.toString(id)), true);
			Toast.makeText(rootActivity, R.string.siteadded, Toast.LENGTH_LONG).show();

		} else if (listacc.getCount() != 0) {
			int last = listacc.getSelectedItemPosition();
			utility.updateSitiUser(user.getText().toString(), password.getText().toString(), uteAda.getUserId(last), (generalactivity) getActivity());

			ArrayList<Bundle> utenze = utility.getUtenze(getActivity(), true);
			Bundle[] items = new Bundle[utenze.size()];
			items = utenze.toArray(items);
			uteAda = new listaaccAdapter(getActivity(), 0, items);
			listacc.setAdapter(uteAda);

			listacc.setSelection(last, true);
			Toast.makeText(rootActivity, R.string.sitemodify, Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Unlike setitem, this enables the site spinner and resets it to the first site, so a new
	 * account can be bound to any listed site.
	 */
	public void addmode() {
		uteAda.addMode();
		user.setText("");
		password.setText("");
		user.setEnabled(true);
		password.setEnabled(true);
		listasiti.setEnabled(true);
		listasiti.setSelection(0, true);
		showpassword.setEnabled(true);
		discard.setEnabled(true);
		save.setEnabled(true);
	}

	/**
	 * Selects the account whose user id matches and fills the form from it, leaving add mode
	 * first.
	 */
	public void setidsite(String id_user) {
		uteAda.noaddMode();
		int pos = uteAda.getPosUserId(id_user);
		listacc.setSelection(pos, true);
		setitem(uteAda, pos);
	}

}
