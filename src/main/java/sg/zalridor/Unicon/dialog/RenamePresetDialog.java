/*
 * Edits a name in a dialog prefilled with the value from setName, with all text selected. Rename
 * with an empty field shows a toast and leaves the dialog open. Otherwise it passes this fragment
 * and the text to Listener.onRenameConfirm and dismisses. The host activity must implement
 * Listener, since onAttach casts it.
 */
package sg.zalridor.Unicon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import sg.zalridor.Unicon.R;

public class RenamePresetDialog extends DialogFragment {

	/**
	 * onAttach overwrites this, so a listener passed to setListener before the fragment attaches
	 * is replaced by the host activity.
	 */
	private Listener mListener;
	/**
	 * Initial field text; null leaves the field empty.
	 */
	private String name;

	public static RenamePresetDialog newInstance() {
		RenamePresetDialog frag = new RenamePresetDialog();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mListener = (Listener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement Listener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		builder.title("Enter New Set Name:");
		setCancelable(false);
		builder.cancelable(false);

		View body = View.inflate(getActivity(), R.layout.dialog_create_new_preset, null);
		final EditText nameView = (EditText) body.findViewById(R.id.name);
		nameView.setText(name);
		// Selecting everything makes typing replace the old name instead of appending to it.
		nameView.selectAll();
		builder.customView(body, false);
		
		builder.positiveText("Rename");
		builder.negativeText("Cancel");
		// Auto-dismiss is off so the dialog stays open when the name is empty.
		builder.autoDismiss(false);
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				// Only the exact empty string is rejected; a name of spaces is accepted.
				if (nameView.getText().toString().equals("")) {
					Toast.makeText(getActivity(), "Name cannot be empty.", Toast.LENGTH_SHORT).show();
				} else {
					mListener.onRenameConfirm(RenamePresetDialog.this, nameView.getText().toString());
					dialog.dismiss();
				}
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				// Dismissal is manual for both buttons because autoDismiss is off.
				dialog.dismiss();
			}
		});
		return builder.build();
	}

	public interface Listener {
		public void onRenameConfirm(DialogFragment dialog, String name);
	}
}
