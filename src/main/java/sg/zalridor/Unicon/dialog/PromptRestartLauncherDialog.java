/*
 * Offers three choices for applying changes; the prompt cannot be dismissed except through them.
 * "Launcher Only" (the positive button) kills the launcher and returns to the home screen. "Both"
 * (the negative button) also calls Utils.killAll before returning home. "Later" (the neutral
 * button) does nothing else, and every button first cancels this app's notification with id 0.
 */
package sg.zalridor.Unicon.dialog;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import sg.zalridor.Unicon.Utils;

public class PromptRestartLauncherDialog extends DialogFragment {

	public static PromptRestartLauncherDialog newInstance() {
		PromptRestartLauncherDialog frag = new PromptRestartLauncherDialog();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String title = "Restart Launcher & Apps";
		final String message = "This will force stop all visible apps and launcher to apply changes.";

		setCancelable(false);
		return new MaterialDialog.Builder(getActivity()).title(title).content(message).cancelable(false).negativeText("Both").neutralText("Later").positiveText("Launcher Only").callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
				Utils.killLauncher(getActivity().getPackageManager());
				// The home screen is started after the kill so the user lands on the launcher that
				// was just stopped.
				Utils.startHome(getActivity());

				super.onPositive(dialog);
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
				Utils.killLauncher(getActivity().getPackageManager());
				// killAll needs both the package manager and the activity manager, unlike
				// killLauncher.
				Utils.killAll(getActivity().getPackageManager(), (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE));
				Utils.startHome(getActivity());

				super.onNegative(dialog);
			}

			@Override
			public void onNeutral(MaterialDialog dialog) {
				((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);

				super.onNeutral(dialog);
			}
		}).build();
	}
}
