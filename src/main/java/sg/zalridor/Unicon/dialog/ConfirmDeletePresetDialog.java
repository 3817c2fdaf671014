package sg.zalridor.Unicon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Asks whether to delete the selected set. Only "Delete" calls the listener; "Cancel" just closes.
 */
public class ConfirmDeletePresetDialog extends DialogFragment {

	private Listener mListener;

	public static ConfirmDeletePresetDialog newInstance() {
		ConfirmDeletePresetDialog frag = new ConfirmDeletePresetDialog();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	public void setListener(Listener listener) {
		mListener = listener;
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
		builder.title("Delete Set");
		builder.content("Are you sure you want to delete this set?");
		setCancelable(false);
		builder.cancelable(false);

		builder.positiveText("Delete");
		builder.negativeText("Cancel");
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				mListener.onConfirmDeletePreset(ConfirmDeletePresetDialog.this);
			}
		});
		MaterialDialog alertDialog = builder.build();
		return alertDialog;
	}

	public interface Listener {
		public void onConfirmDeletePreset(DialogFragment dialog);
	}
}
