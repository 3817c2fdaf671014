/*
 * Shows a prompt that cannot be dismissed by back or outside touches. Install downloads an APK
 * from a fixed URL into the cache directory on an AsyncTask, with a progress dialog whose cancel
 * also cancels the task. When the download succeeds, it installs the file with a "pm install"
 * shell command and reports the exit code to the XposedInstalledListener. The field xposedApk
 * carries the file path from the click handler into the task, so it must be assigned before
 * execute. setListener must be called before Install is pressed, because the failure and
 * install-result paths call mListener directly.
 */
package sg.zalridor.Unicon.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenroza.roottools.ex.AsyncShell;
import com.fenroza.roottools.ex.ErrorCode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import sg.zalridor.Unicon.Utils;

public class PromptInstallXposedDialog extends DialogFragment {
	private static String TAG = PromptInstallXposedDialog.class.getSimpleName();

	/**
	 * Receives success or failed after the install command runs, or failed if starting the
	 * download throws; a download error only shows a toast.
	 */
	private XposedInstalledListener mListener;
	/**
	 * A new one is built on each Install press, shown in onPreExecute, updated by progress, and
	 * dismissed in onPostExecute.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Empty until Install is pressed; the task writes to it and passes it to pm install.
	 */
	private String xposedApk = "";
	
	public static PromptInstallXposedDialog newInstance() {
		PromptInstallXposedDialog frag = new PromptInstallXposedDialog();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}
	
	public void setListener(XposedInstalledListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final String title = "Xposed Installer Required";
		final String message = "Xposed Installer needs to be installed to use the app.";
		final String buttonMsg = "Install";
		
		// Both the fragment and the built dialog are made non-cancelable, so only the two buttons
		// can close the prompt.
		setCancelable(false);
		Dialog dialog = new MaterialDialog.Builder(getActivity()).title(title).content(message).cancelable(false).positiveText(buttonMsg).negativeText("Quit").callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				try {
					xposedApk = Utils.getCacheDir(getActivity()).getAbsolutePath() + "/xposedinstaller.apk";
					Log.d(TAG, "Saving XposedInstall to " + xposedApk);

					// Starts indeterminate because the file length is unknown until the first
					// progress update arrives.
					mProgressDialog = new ProgressDialog(getActivity());
					mProgressDialog.setMessage("Downloading Xposed Installer...");
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// Cancelable so that back triggers the OnCancelListener below, which stops the
					// download.
					mProgressDialog.setCancelable(true);
					
					// execute this when the downloader must be fired
					final DownloadTask downloadTask = new DownloadTask(getActivity());
					// execute calls onPreExecute synchronously on this thread, and onPreExecute
					// shows mProgressDialog, so the dialog must be created before this line.
					downloadTask.execute("https://dl.xposed.info/latest.apk");

					mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// cancel(true) makes isCancelled true, so the read loop returns null;
							// AsyncTask then runs onCancelled instead of onPostExecute.
							downloadTask.cancel(true);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					mListener.failed();
				}
				super.onPositive(dialog);
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				// Quit finishes the host activity rather than only closing the prompt.
				getActivity().finish();
				super.onNegative(dialog);
			}
		}).build();

		// replace the button handlers once the dialog is shown
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				View positiveButton = ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same download start as the callback above, but run from the button's own
						// click listener; nothing here dismisses the prompt, so it stays behind
						// the progress dialog.
						try {
							xposedApk = Utils.getCacheDir(getActivity()).getAbsolutePath() + "/xposedinstaller.apk";
							Log.d(TAG, "Saving XposedInstall to " + xposedApk);

							mProgressDialog = new ProgressDialog(getActivity());
							mProgressDialog.setMessage("Downloading Xposed Installer...");
							mProgressDialog.setIndeterminate(true);
							mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							mProgressDialog.setCancelable(true);

							final DownloadTask downloadTask = new DownloadTask(getActivity());
							downloadTask.execute("https://dl.xposed.info/latest.apk");

							mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									downloadTask.cancel(true);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							mListener.failed();
						}
					}
				});

				View negativeButton = ((MaterialDialog) dialog).getActionButton(DialogAction.NEGATIVE);
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().finish();
						PromptInstallXposedDialog.this.dismiss();
					}
				});
			}
		});
		return dialog;
	}

	/**
	 * Takes the URL, publishes a percentage, and returns null on success or cancel, otherwise an
	 * error message.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		private Context context;
		/**
		 * Held from onPreExecute until onPostExecute or onCancelled releases it.
		 */
		private PowerManager.WakeLock mWakeLock;

		public DownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				// Only the first URL argument is used.
				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// Example: a 404 returns "Server returned HTTP 404 Not Found"; the finally
					// block still disconnects.
					return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
				}

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();

				// download the file
				input = connection.getInputStream();
				// Overwrites any file already at xposedApk from an earlier attempt.
				output = new FileOutputStream(xposedApk);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// allow canceling with back button
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// publishing the progress....
					if (fileLength > 0) { // only if total length is known
						// total is a long, so the product cannot overflow int; e.g. 2048 of 8192
						// bytes gives 2048*100/8192 = 25.
						publishProgress((int) (total * 100 / fileLength));
					}
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The exception text becomes the result and is shown in the error toast.
				return e.toString();
			} finally {
				// Either stream may be null if the failure came before it opened; an IOException
				// on close is ignored.
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException ignored) {
				}

				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user presses
			// the power button during download
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off; the tag is the task's
			// class name.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			mWakeLock.acquire();
			mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// if we get here, length is known, now set indeterminate to false
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onCancelled() {
			// The progress dialog was already closed by the back press that cancelled the task, so
			// only the lock needs releasing.
			mWakeLock.release();
		}

		@Override
		protected void onPostExecute(String result) {
			mWakeLock.release();
			mProgressDialog.dismiss();
			if (result != null) {
				Toast.makeText(context, "Error downloading: " + result, Toast.LENGTH_LONG).show();
			} else {
				final ProgressDialog dlg = ProgressDialog.show(context, "", "Installing Xposed Installer...", true);
				// -r replaces an existing install of the package; -f installs to internal storage.
				String command = "pm install -r -f " + xposedApk;
				AsyncShell.send(true, command, new ErrorCode.OutputListener() {
					@Override
					public void onResult(int errorCode, List<String> output) {
						dlg.cancel();
						// The listener result depends only on the shell exit code; the output
						// lines are not read.
						if (errorCode == 0) {
							mListener.success();
						} else {
							mListener.failed();
						}
					}
				});
			}
		}
	}

	/**
	 * Implemented by the caller to learn whether the install command succeeded.
	 */
	public interface XposedInstalledListener {
		public void success();
		public void failed();
	}
}
