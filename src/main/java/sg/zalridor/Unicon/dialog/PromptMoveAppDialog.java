/*
 * Asks the user to move the app to internal storage, with Move and Quit as the only ways to close
 * the prompt. Move copies the installed APK from sourceDir into tmp.apk in the cache directory
 * with cat, then reinstalls that copy with "pm install -r -f". Both steps run as one shell
 * command, and on a nonzero exit it shows a toast and finishes the activity. Quit finishes the
 * activity directly.
 */
package sg.zalridor.Unicon.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.fenroza.roottools.ex.AsyncShell;
import com.fenroza.roottools.ex.ErrorCode;

import java.util.List;

import sg.zalridor.Unicon.Utils;

public class PromptMoveAppDialog extends DialogFragment {

	public static PromptMoveAppDialog newInstance() {
		PromptMoveAppDialog frag = new PromptMoveAppDialog();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String title = "Move Icon Themer to Internal Storage";
		final String message = "App needs to be moved to internal storage to function properly.\n\n(Start the app again after you select Move and the app closes)";
		final String buttonMsg = "Move";
		
		setCancelable(false);
		return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(buttonMsg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						final Activity activity = getActivity();
						// The activity is captured here so the shell callback, which may run
						// later, uses the same instance.
						final ProgressDialog dlg = ProgressDialog.show(activity, "", "Moving app...", true);
						String command = "cat " + getActivity().getApplicationInfo().sourceDir + " > " + Utils.getCacheDir(getActivity()).getAbsolutePath() + "/tmp.apk";
						String command2 = "pm install -r -f " + Utils.getCacheDir(getActivity()).getAbsolutePath() + "/tmp.apk";
						// Joining the steps with && skips the install if the copy fails, and
						// errorCode reflects whichever step stopped the chain.
						AsyncShell.send(true, command + " && " + command2, new ErrorCode.OutputListener() {
							@Override
							public void onResult(int errorCode, List<String> output) {
								dlg.cancel();
								// On exit code 0 nothing more is done here; the message tells the
								// user the app will close.
								if (errorCode != 0) {
									Toast.makeText(activity, "Failed to move app to internal storage!", Toast.LENGTH_LONG).show();
									activity.finish();
								}
							}
						});
					} catch (Exception e) {
						// Any exception before the shell call gets the same toast and finish as a
						// failed command.
						e.printStackTrace();
						Toast.makeText(getActivity(), "Failed to move app to internal storage!", Toast.LENGTH_LONG).show();
						getActivity().finish();
					}
				}
			}).setNegativeButton("Quit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				getActivity().finish();
				PromptMoveAppDialog.this.dismiss();
			}
		}).create();
	}
}
