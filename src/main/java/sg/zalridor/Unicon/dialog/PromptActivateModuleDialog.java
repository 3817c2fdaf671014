/*
 * Asks the user to open the Xposed Installer and activate the module, in a dialog that back
 * presses and outside taps cannot cancel. The quitIfNotActivated argument turns the negative
 * button into Quit, which finishes the host activity. Otherwise the button is Cancel and only
 * closes the dialog.
 */
package sg.zalridor.Unicon.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

public class PromptActivateModuleDialog extends DialogFragment {
	
	public static PromptActivateModuleDialog newInstance(boolean quitIfNotActivated) {
		PromptActivateModuleDialog frag = new PromptActivateModuleDialog();
		
		Bundle args = new Bundle();
		args.putBoolean("quitIfNotActivated", quitIfNotActivated);
		frag.setArguments(args);
		
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = "Xposed Framework & Module Activation Required";
		String message = "Click Install/Update in Xposed Installer and activate Icon Themer module in Module tab.";
		String buttonMsg = "Open Xposed Installer";
		
		String cancelMsg;
		
		if (getArguments().getBoolean("quitIfNotActivated")) {
			cancelMsg = "Quit";
		} else {
			cancelMsg = "Cancel";
		}
		
		setCancelable(false);
		
		// The label is copied into a final local so the anonymous callback can read it. The
		// callback tells Quit from Cancel by comparing this text.
		final String cancelLabel = cancelMsg;
		return new MaterialDialog.Builder(getActivity())
				.title(title)
				.content(message)
				.cancelable(false)
				.positiveText(buttonMsg)
				.negativeText(cancelMsg)
				.callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog dialog) {
						// The OPEN_SECTION action, the explicit package and section "modules" ask
						// the installer to open its module list. NEW_TASK lets the installer start
						// in its own task.
						Intent intent = new Intent("de.robv.android.xposed.installer.OPEN_SECTION");
						intent.setPackage("de.robv.android.xposed.installer");
						intent.putExtra("section", "modules");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						
						super.onPositive(dialog);
					}
					
					@Override
					public void onNegative(MaterialDialog dialog) {
						if (cancelLabel.equals("Quit")) {
							getActivity().finish();
						}
						
						dialog.dismiss();
						super.onNegative(dialog);
					}
				
				}).build();
	}
}
