/*
 * Asks for a name for a new preset in a non-cancelable dialog and hands a non-empty name to a
 * listener. The Create button validates in place: an empty field shows a toast and leaves the
 * dialog open, while a filled field reports the name and then dismisses. The listener must be in
 * place before Create is pressed, and onAttach supplies it from the host activity.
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

public class CreateNewPresetDialog extends DialogFragment {

    public interface Listener {
        void onCreateNewPresetConfirm(DialogFragment dialog, String name);
    }
    
	private Listener mListener;

    public static CreateNewPresetDialog newInstance() {
    	CreateNewPresetDialog frag = new CreateNewPresetDialog();
    	
        Bundle args = new Bundle();
        
        frag.setArguments(args);

        return frag;
    }
    
    public void setListener(Listener listener) {
		this.mListener = listener;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the Listener so we can send events to the host
        	mListener = (Listener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement Listener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
    	builder.title("Enter Set Name:");
	
		// Both the fragment and the built dialog are made non-cancelable, so back presses and
		// outside taps do not close it and only the buttons do.
		setCancelable(false);
		builder.cancelable(false);
		
		View body = View.inflate(getActivity(), R.layout.dialog_create_new_preset, null);
		
		final EditText nameView = (EditText) body.findViewById(R.id.name);
		
		builder.customView(body, false);
		
		builder.positiveText("Create");
		
		builder.negativeText("Cancel");
		
		// Auto-dismiss is off so the dialog stays open when the name is empty.
		builder.autoDismiss(false);
		
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				// Only an exactly empty string is rejected, so a name made only of spaces is
				// passed through unchanged.
				if (nameView.getText().toString().equals("")) {
					Toast.makeText(getActivity(), "Name cannot be empty.", Toast.LENGTH_SHORT).show();
				} else {
					mListener.onCreateNewPresetConfirm(CreateNewPresetDialog.this, nameView.getText().toString());
					
					dialog.dismiss();
				}
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				dialog.dismiss();
			}
		});
	
		return builder.build();
    }
}
