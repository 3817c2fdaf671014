/*
 * Robolectric tests that drive the app's root shell, its Xposed prompt dialogs, the
 * module-activation check, and ThemeChooserActivity's menu and restart-launcher flow, checking the
 * root commands each action records. Shell answers reach the shared results list through listener
 * and are taken out oldest first by result(). Phone.rootCommands() is called at the start of tests
 * to discard commands recorded earlier, because the later equality assertions rely on each call
 * returning only what was recorded since the previous one. Creating the file named by
 * SU_STANDIN_DENY makes root refused, so every test that creates it deletes it again in a finally
 * block.
 */
package sg.zalridor.Unicon;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenroza.roottools.ex.AsyncShell;
import com.fenroza.roottools.ex.CommandBuilder;
import com.fenroza.roottools.ex.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import sg.zalridor.Unicon.dialog.PromptActivateModuleDialog;
import sg.zalridor.Unicon.dialog.PromptInstallXposedDialog;
import sg.zalridor.Unicon.dialog.PromptMoveAppDialog;
import sg.zalridor.Unicon.dialog.PromptRestartLauncherDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start behind the licence checks, the root shell, the Xposed steps' dialogs, the menu and the notification entries. */
@RunWith(RobolectricTestRunner.class)
public class RootShellTest {
	/**
	 * Each entry is {exit code, output lines, whether the listener ran on the main looper's
	 * thread}, in the order the answers arrived.
	 */
	private final List<Object[]> results = new ArrayList<Object[]>();

	/** Collects the listener's calls: exit code, output, and whether it ran on the main looper's thread. */
	private final ErrorCode.OutputListener listener = (code, output) ->
			results.add(new Object[] {code, output, Looper.myLooper() == Looper.getMainLooper()});

	/**
	 * Polls with Phone.waitFor until at least one answer is present, then removes the oldest, so
	 * consecutive calls pair up with commands in the order they were sent.
	 */
	private Object[] result() throws Exception {
		Phone.waitFor(() -> !results.isEmpty());
		return results.remove(0);
	}

	/** Waits until the su stand-in has recorded the expected commands; returns all it recorded meanwhile. */
	private static List<String> rootCommands(String... expected) throws Exception {
		// Commands are accumulated across polls because each Phone.rootCommands() call returns
		// only the newly recorded ones, so anything seen in an earlier poll would otherwise be
		// lost.
		final List<String> got = new ArrayList<String>();
		Phone.waitFor(() -> {
			got.addAll(Phone.rootCommands());
			// containsAll ignores order and extra commands, so callers compare the full returned
			// list themselves to catch anything unexpected.
			return got.containsAll(Arrays.asList(expected));
		});
		return got;
	}

	private static Activity host() {
		// setup() takes the activity through create, start and resume, so dialog fragments can be
		// attached to its fragment manager.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static DialogFragment show(Activity activity, DialogFragment dialog) {
		dialog.show(activity.getFragmentManager(), "dialog");
		// Runs the pending fragment transaction so getDialog() is non-null when click() follows.
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	private static DialogFragment shown(Activity activity, String tag) {
		// Idling first lets a dialog the activity has just committed show up under its tag; the
		// result is null if no fragment has that tag.
		ShadowLooper.idleMainLooper();
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
	}

	private static void click(DialogFragment dialog, DialogAction action) {
		((MaterialDialog) dialog.getDialog()).getActionButton(action).performClick();
		// Runs any work the button handler posted to the main looper before the caller asserts on
		// its effects.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void rootShellAnswersAndRunsCommandsOnTheStandIn() throws Exception {
		// Discards earlier commands so the assertion below sees only the probe's own command.
		Phone.rootCommands();
		// The root probe is expected to record the single command "id" and answer with exit code
		// 0.
		AsyncShell.gotRoot(listener);
		assertEquals(0, result()[0]);
		assertEquals(Arrays.asList("id"), Phone.rootCommands());

		// as ThemeChooserActivity makes the icons cache folder
		String icons = RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath() + "/icons";
		AsyncShell.send(true, new CommandBuilder().add("mkdir " + icons).add("chmod 777 " + icons), listener);
		Object[] sent = result();
		assertEquals(0, sent[0]);
		// True means the listener was called back on the main looper's thread rather than on the
		// shell's thread.
		assertEquals(true, sent[2]);
		assertEquals(Arrays.asList("mkdir " + icons, "chmod 777 " + icons), Phone.rootCommands());

		// While this file exists, root is refused: the probe fails, a send answers code 1 with the
		// single line "Permission denied", and no command is recorded.
		File deny = new File(System.getenv("SU_STANDIN_DENY"));
		deny.createNewFile();
		try {
			AsyncShell.gotRoot(listener);
			assertNotEquals(0, result()[0]);
			AsyncShell.send(true, "id", listener);
			Object[] refused = result();
			assertEquals(1, refused[0]);
			assertEquals(Arrays.asList("Permission denied"), refused[1]);
			assertEquals(true, refused[2]);
			assertTrue(Phone.rootCommands().isEmpty());
		} finally {
			deny.delete();
		}
	}

	@Test
	public void installXposedDialogDownloadsThenInstallsThroughRoot() throws Exception {
		Phone.rootCommands();
		Activity activity = host();
		// Index 0 is set by success() and index 1 by failed(), so each outcome can be checked
		// separately.
		final boolean[] installed = {false, false};
		PromptInstallXposedDialog dialog = PromptInstallXposedDialog.newInstance();
		dialog.setListener(new PromptInstallXposedDialog.XposedInstalledListener() {
			public void success() {
				installed[0] = true;
			}

			public void failed() {
				installed[1] = true;
			}
		});
		show(activity, dialog);
		// POSITIVE starts the download; with no network the task ends in an "Error downloading: "
		// toast, which is awaited here.
		click(dialog, DialogAction.POSITIVE);
		Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error downloading: "));

		// no network can finish the download: its task ends as the AsyncTask would after one
		Constructor<?> task = Class.forName(PromptInstallXposedDialog.class.getName() + "$DownloadTask")
				.getDeclaredConstructor(PromptInstallXposedDialog.class, Context.class);
		task.setAccessible(true);
		Object download = task.newInstance(dialog, activity);
		Method pre = download.getClass().getDeclaredMethod("onPreExecute");
		Method post = download.getClass().getDeclaredMethod("onPostExecute", String.class);
		pre.setAccessible(true);
		post.setAccessible(true);
		// Calling onPreExecute and then onPostExecute(null) leads to the install of the cached apk
		// through root and a call to success(), as the assertions below show.
		pre.invoke(download);
		post.invoke(download, (String) null);
		Phone.waitFor(() -> installed[0]);
		assertEquals(Arrays.asList("pm install -r -f " + Utils.getCacheDir(activity).getAbsolutePath() + "/xposedinstaller.apk"),
				Phone.rootCommands());
		assertFalse(installed[1]);

		// a failed install is reported as a failure
		File deny = new File(System.getenv("SU_STANDIN_DENY"));
		deny.createNewFile();
		try {
			download = task.newInstance(dialog, activity);
			pre.invoke(download);
			post.invoke(download, (String) null);
			Phone.waitFor(() -> installed[1]);
		} finally {
			deny.delete();
		}

		// a download cancelled from its progress dialog lets the phone sleep again
		AsyncTask<String, Integer, String> cancelled = (AsyncTask<String, Integer, String>) task.newInstance(dialog, activity);
		// The executor discards the runnable, so doInBackground never runs; only onPreExecute
		// runs, on this thread, and it takes the wake lock that is asserted next.
		cancelled.executeOnExecutor(command -> {}, "https://dl.xposed.info/latest.apk");
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// cancel(true) posts onCancelled to the main looper; idling runs it, and that releases the
		// wake lock.
		cancelled.cancel(true);
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The negative button finishes the host activity.
		click(dialog, DialogAction.NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void activateModuleDialogOpensTheInstallersModules() throws Exception {
		Activity activity = host();
		// With true, POSITIVE sends the installer's OPEN_SECTION intent for its "modules" section
		// and leaves the host running, while NEGATIVE finishes it.
		click(show(activity, PromptActivateModuleDialog.newInstance(true)), DialogAction.POSITIVE);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("de.robv.android.xposed.installer.OPEN_SECTION", started.getAction());
		assertEquals("de.robv.android.xposed.installer", started.getPackage());
		assertEquals("modules", started.getStringExtra("section"));
		assertFalse(activity.isFinishing());
		click(show(activity, PromptActivateModuleDialog.newInstance(true)), DialogAction.NEGATIVE);
		assertTrue(activity.isFinishing());

		Activity other = host();
		// With false, NEGATIVE leaves the host activity running.
		click(show(other, PromptActivateModuleDialog.newInstance(false)), DialogAction.NEGATIVE);
		assertFalse(other.isFinishing());
	}

	@Test
	public void moduleIsActivatedOnlyByAnEnabledEntry() throws Exception {
		// The installer's enabled_modules shared-prefs file under the data directory, written by
		// hand in each case below.
		File record = new File(Environment.getDataDirectory(), "data/de.robv.android.xposed.installer/shared_prefs/enabled_modules.xml");
		try {
			// With no file present, the module counts as not activated.
			assertFalse(Utils.checkIfModuleIsActivated("sg.zalridor.Unicon"));
			record.getParentFile().mkdirs();
			// Each case is {package, int value, expected result}: only this app's own package with
			// value 1 counts as activated.
			String[][] cases = {{"sg.zalridor.Unicon", "1", "true"}, {"sg.zalridor.Unicon", "0", "false"}, {"other.module", "1", "false"}};
			for (String[] c : cases) {
				FileWriter out = new FileWriter(record);
				out.write("<map><int name=\"" + c[0] + "\" value=\"" + c[1] + "\" /></map>");
				out.close();
				assertEquals(c[0] + "=" + c[1], Boolean.parseBoolean(c[2]), Utils.checkIfModuleIsActivated("sg.zalridor.Unicon"));
			}
		} finally {
			// Removes the file first, then shared_prefs, then the package directory, innermost
			// first, because File.delete does not remove a directory that still has entries.
			record.delete();
			record.getParentFile().delete();
			record.getParentFile().getParentFile().delete();
		}
	}

	@Test
	public void moveAppDialogCopiesAndReinstallsThroughRoot() throws Exception {
		Phone.rootCommands();
		Activity activity = host();
		((AlertDialog) show(activity, PromptMoveAppDialog.newInstance()).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String apk = Utils.getCacheDir(activity).getAbsolutePath() + "/tmp.apk";
		// One chained command copies the installed apk into the cache and reinstalls it; with &&
		// the shell runs pm install only if the copy succeeded.
		String move = "cat " + activity.getApplicationInfo().sourceDir + " > " + apk + " && pm install -r -f " + apk;
		// rootCommands waits for the command, and the equality check then rules out any other
		// command being sent.
		assertEquals(Arrays.asList(move), rootCommands(move));
	}

	@Test
	public void restartLauncherAtStartAndFromTheMenu() throws Exception {
		Phone.rootCommands();
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		// A home activity with a MAIN/HOME/DEFAULT filter lets the app resolve test.launcher as
		// the launcher package.
		ComponentName home = new ComponentName("test.launcher", "test.launcher.Home");
		shadowOf(pm).addActivityIfNotPresent(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(home, filter);
		// An ordinary activity for a second app that is not a launcher.
		shadowOf(pm).addActivityIfNotPresent(new ComponentName("test.other", "test.other.Main"));
		// this app's process first: a force-stop of it would be recorded before the other app's
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
				new ActivityManager.RunningAppProcessInfo("sg.zalridor.Unicon", 1, new String[] {"sg.zalridor.Unicon"}),
				new ActivityManager.RunningAppProcessInfo("test.other", 2, new String[] {"test.other"})));
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The promptRestartLauncher extra makes the activity show the restart dialog as it starts.
		ThemeChooserActivity_ activity = Robolectric.buildActivity(ThemeChooserActivity_.class,
				new Intent(context, ThemeChooserActivity_.class).putExtra("promptRestartLauncher", true)).setup().get();
		DialogFragment dialog = shown(activity, "promptRestartLauncherDialog");
		assertTrue(dialog instanceof PromptRestartLauncherDialog);
		// Each row is {button, expected commands...}: POSITIVE force-stops only the launcher,
		// NEGATIVE also the other running app but not this one, and NEUTRAL sends nothing.
		String[][] buttons = {{"POSITIVE", "am force-stop test.launcher"}, {"NEGATIVE", "am force-stop test.launcher", "am force-stop test.other"}, {"NEUTRAL"}};
		for (String[] button : buttons) {
			// The first pass uses the dialog shown at start; later passes reopen it through menu
			// item 1.
			if (button != buttons[0]) {
				activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(1));
				dialog = shown(activity, "promptRestartLauncherDialog");
			}
			// A notification is posted before each click so the pass can check that the click
			// cleared every notification.
			notifications.notify(0, new Notification.Builder(context).setSmallIcon(R.drawable.ic_stat_restart).build());
			click(dialog, DialogAction.valueOf(button[0]));
			List<String> expected = Arrays.asList(button).subList(1, button.length);
			List<String> sent = rootCommands(expected.toArray(new String[0]));
			// With nothing expected, rootCommands returns at once, so the pause gives any
			// unexpected command time to be recorded before the final drain.
			if (expected.isEmpty()) Thread.sleep(300);
			sent.addAll(Phone.rootCommands());
			// Set equality ignores order, and the size check next catches duplicated commands.
			assertEquals(button[0], new HashSet<String>(expected), new HashSet<String>(sent));
			assertEquals(expected.size(), sent.size());
			Intent started = shadowOf(activity).getNextStartedActivity();
			// A home intent must be started exactly when some app was force-stopped.
			assertEquals(button[0], !expected.isEmpty(), started != null && started.hasCategory(Intent.CATEGORY_HOME));
			assertTrue(button[0], shadowOf(notifications).getAllNotifications().isEmpty());
		}
	}

	@Test
	public void menuRebootsTogglesNotificationsAndLinks() throws Exception {
		Phone.rootCommands();
		ThemeChooserActivity_ activity = Robolectric.buildActivity(ThemeChooserActivity_.class).setup().get();
		// the menu the framework made and prepared (once) as the activity started
		Menu menu = shadowOf(activity).getOptionsMenu();
		// POSITIVE restarts surfaceflinger and zygote through setprop ctl.restart with /system/bin
		// first on PATH, while NEGATIVE sends a full reboot.
		String[][] reboots = {{"POSITIVE", "export PATH=/system/bin:$PATH && setprop ctl.restart surfaceflinger && setprop ctl.restart zygote"}, {"NEGATIVE", "reboot"}};
		for (String[] reboot : reboots) {
			activity.onOptionsItemSelected(menu.findItem(2));
			click(shown(activity, "confirmRebootDialog"), DialogAction.valueOf(reboot[0]));
			assertEquals(Arrays.asList(reboot[1]), Phone.rootCommands());
		}

		SharedPreferences prefs = activity.getSharedPreferences("UNICON_PREFS", Context.MODE_PRIVATE);
		// Item 3 flips restartNotification: from its default of true to false, then back to true.
		activity.onOptionsItemSelected(menu.findItem(3));
		assertFalse(prefs.getBoolean("restartNotification", true));
		activity.onOptionsItemSelected(menu.findItem(3));
		assertTrue(prefs.getBoolean("restartNotification", false));

		// Send Debug Log shows from the 5th preparation of the menu
		for (int opening = 2; opening <= 5; opening++) {
			assertFalse(menu.findItem(0).isVisible());
			activity.onPrepareOptionsMenu(menu);
		}
		assertTrue(menu.findItem(0).isVisible());

		// Item 4 opens the community page with ACTION_VIEW.
		activity.onOptionsItemSelected(menu.findItem(4));
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://community.example/unicon", link.getDataString());
	}
}
