/*
 * Builds a reboot confirmation dialog that offers a soft reboot, a full reboot, or dismissal. Both
 * reboot buttons run a command through a root shell and block until it finishes. A flag set at
 * creation turns the text into a prompt for activating the module and labels the neutral button
 * "Later" instead of the platform cancel label.
 */
package sg.zalridor.Unicon.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.stericson.RootTools.CommandCapture;
import com.stericson.RootTools.RootTools;

public class ConfirmRebootDialog extends DialogFragment {
	
	public static ConfirmRebootDialog newInstance() {
		return ConfirmRebootDialog.newInstance(false);
	}

	public static ConfirmRebootDialog newInstance(boolean rebootToActivateModule) {
		ConfirmRebootDialog frag = new ConfirmRebootDialog();
		
		Bundle args = new Bundle();
		args.putBoolean("rebootToActivateModule", rebootToActivateModule);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = "Reboot Device";
		String message = "Soft Reboot will only restart the phone interface while Reboot will do a full reboot.";
		
		// Read from the arguments bundle rather than a field, so the flag survives the fragment
		// being recreated.
		boolean rebootToActivateModule = getArguments().getBoolean("rebootToActivateModule");
		
		if (rebootToActivateModule) {
			message = "You need to reboot to activate Unicon module.\n\n" + message;
		}
		
		String neutralText = rebootToActivateModule ? "Later" : getResources().getString(android.R.string.cancel);
		
		return new MaterialDialog.Builder(getActivity())
			.title(title)
				.content(message)
				.positiveText("Soft Reboot")
				.negativeText("Reboot")
				.neutralText(neutralText)
				.callback(new MaterialDialog.ButtonCallback() {
				
					@Override
					public void onPositive(MaterialDialog dialog) {
						try {
							// Soft reboot: /system/bin is searched first, then surfaceflinger and
							// zygote are restarted through init control properties, which
							// relaunches the UI processes without restarting the kernel.
							CommandCapture command = new CommandCapture(0, "export PATH=/system/bin:$PATH && setprop ctl.restart surfaceflinger && setprop ctl.restart zygote");
				            RootTools.getShell(true).add(command).waitForFinish();
						} catch (Exception e) {
							// Failures, including a refused root grant, are only logged, and no
							// message reaches the user.
							e.printStackTrace();
						}
						super.onPositive(dialog);
					}
					
					@Override
					public void onNegative(MaterialDialog dialog) {
						try {
							CommandCapture command = new CommandCapture(0, "reboot");
							RootTools.getShell(true).add(command).waitForFinish();
						} catch (Exception e) {
							e.printStackTrace();
						}
						super.onNegative(dialog);
					}
				
				})
			.build();
    }

}
