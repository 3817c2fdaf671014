/*
 * Tells the user an icon pack was applied, in a non-cancelable dialog that either defers with
 * Later or opens the restart-launcher prompt.
 */
package sg.zalridor.Unicon.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

public class IconAppliedDialog extends DialogFragment {
	
	public static IconAppliedDialog newInstance() {
		IconAppliedDialog frag = new IconAppliedDialog();

		Bundle args = new Bundle();
		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = "Icon Pack Applied";
		String message = "For changes to be visible, all running foreground apps need to be stopped.";
		
		setCancelable(false);
		return new MaterialDialog.Builder(getActivity())
			.title(title)
				.content(message)
				.cancelable(false)
				.negativeText("Later")
				.positiveText("Restart Launcher & Apps")
				.callback(new MaterialDialog.ButtonCallback() {
				
					@Override
					public void onPositive(MaterialDialog dialog) {
						// The restart prompt is a separate fragment shown through the same
						// fragment manager, so it is not tied to this dialog closing.
						PromptRestartLauncherDialog.newInstance().show(getFragmentManager(), "promptRestartLauncher");
						super.onPositive(dialog);
					}
					
				})
			.build();
    }

}
