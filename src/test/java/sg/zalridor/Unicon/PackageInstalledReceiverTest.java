/*
 * Robolectric tests of how PackageInstalledReceiver_ handles a PACKAGE_ADDED broadcast after a
 * theme was applied through ThemeChooserActivity_, and when none was. Each themed test first runs
 * applyFullPack, which drives the real screen: it selects the test.pack.full row, optionally feeds
 * a custom set to the apply fragment, taps apply and waits until the preferences hold
 * theme_package_name. installed then hands the broadcast straight to the receiver through deliver.
 * The checks read the stored theme_icon_for_ keys, the cached icon PNG, the posted notifications
 * and the broadcasts the app sent. The icon cache and the root command record are emptied around
 * every test.
 */
package sg.zalridor.Unicon;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PackageInstalledReceiver_ themes apps installed after a theme was applied. */
@RunWith(RobolectricTestRunner.class)
public class PackageInstalledReceiverTest {
	/**
	 * Filled in again by setUp for each test; prefs is the store whose theme_ keys the tests
	 * inspect.
	 */
	Application app;
	SharedPreferences prefs;
	NotificationManager nm;
	ShadowNotificationManager notes;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(ThemeChooserActivity.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notes = shadowOf(nm);
		// Called here as well as after each test, so even the first test starts with an empty
		// icons folder.
		cleanIcons();
		// Reading the record empties it, so commands logged before this test are dropped.
		Phone.rootCommands();
	}

	@After
	public void cleanIcons() {
		Phone.clearCachedIcons();
	}

	/** Applies "Full Pack" (mask on) through the app's screen, optionally with a custom set. */
	void applyFullPack(String presetKey) throws Exception {
		// The screen loads the installed packs in the background, so the wait below polls until
		// the full pack's row is in the list.
		Phone.install("fullpack", "assetpack", "appone");
		final ThemeChooserActivity_ activity = Robolectric.buildActivity(ThemeChooserActivity_.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.theme_pack_list);
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return index(list) >= 0;
			}
		});
		// Selecting the row opens ApplyFragment; idling the main looper commits that transaction
		// before the fragment is looked up by its tag.
		activity.onThemeSelected(index(list));
		ShadowLooper.idleMainLooper();
		ApplyFragment fragment = (ApplyFragment) activity.getFragmentManager().findFragmentByTag(ApplyFragment.TAG);
		if (presetKey != null) {
			// Answers as if the set editor had returned, with the presetKey and presetLabel extras
			// its Select button sends.
			fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("presetKey", presetKey).putExtra("presetLabel", "My Set"));
		}
		fragment.getView().findViewById(R.id.apply_theme).performClick();
		// The apply runs off the UI thread, and a stored theme_package_name is the sign that it
		// has finished.
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return prefs.contains("theme_package_name");
			}
		});
	}

	/**
	 * Returns the position of the test.pack.full row, or -1 while the list has not loaded it yet;
	 * rows are ApplicationInfo entries, and null rows are skipped.
	 */
	static int index(ListView list) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item != null && "test.pack.full".equals(((android.content.pm.ApplicationInfo) item).packageName)) return i;
		}
		return -1;
	}

	/** Installs the fixture (unless null) and delivers PACKAGE_ADDED for pkg as the system does. */
	Intent installed(String fixture, String pkg) throws Exception {
		if (fixture != null) Phone.install(fixture);
		// The package name travels as the data Uri's scheme-specific part, as the system sends it;
		// the uid extra is later checked to be copied onto the re-sent broadcast.
		Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null));
		intent.putExtra(Intent.EXTRA_UID, 10123);
		deliver(intent);
		return intent;
	}

	/**
	 * Robolectric registers manifest receivers with their actions only, so an intent with a package: Uri
	 * never reaches them through sendBroadcast: resolve the receiver from the manifest and call it as the system does.
	 */
	void deliver(Intent intent) {
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one receiver must match the intent, package: data included, and it must be
		// PackageInstalledReceiver_.
		assertEquals(1, receivers.size());
		assertEquals(PackageInstalledReceiver_.class.getName(), receivers.get(0).activityInfo.name);
		// A fresh instance for each delivery; idling then runs whatever the receiver posted to the
		// main looper.
		new PackageInstalledReceiver_().onReceive(app, intent);
		ShadowLooper.idleMainLooper();
	}

	static Bitmap cached(String pkg) throws Exception {
		// Decodes the PNG cached for pkg's launcher icon; throws if no such file exists.
		return Phone.decode(Phone.cachedIcon(pkg));
	}

	/**
	 * The tests use notification id 0 for the restart prompt and id 1 for the reapply prompt; both
	 * must open ThemeChooserActivity_.
	 */
	Intent contentIntent(int id) {
		Notification n = notes.getNotification(id);
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ThemeChooserActivity_.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	Bitmap res(String pkg, String name) throws Exception {
		// Renders the pack's drawable at the dpi stored by the apply, so it can be compared pixel
		// for pixel with the cached icon; 0 is the fallback when no dpi was stored.
		return Utils.getBitmapForDensity(app.getPackageManager().getResourcesForApplication(pkg),
				prefs.getInt("display_dpi", 0), pkg + ":drawable/" + name);
	}

	@Test
	public void listedAppGetsPackIconRestartNotificationAndOneResend() throws Exception {
		applyFullPack(null);
		// No icon is stored for the app before it is installed, so the key checked below must come
		// from the receiver.
		assertFalse(prefs.contains("theme_icon_for_test.app.two"));
		installed("apptwo", "test.app.two");

		// The full pack names two_icon for this app, and the cached icon equals that drawable
		// exactly, with no mask on it.
		assertTrue(prefs.getString("theme_icon_for_test.app.two", "").contains("test.pack.full:drawable/two_icon"));
		assertTrue(cached("test.app.two").sameAs(res("test.pack.full", "two_icon")));
		// Exactly one notification, id 0, asking the user to restart the launcher.
		assertEquals(1, notes.size());
		assertTrue(contentIntent(0).getBooleanExtra("promptRestartLauncher", false));

		// The receiver sends PACKAGE_ADDED for the app once more, marked InvokedByUnicon and
		// EXTRA_REPLACING and carrying the original uid.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		Intent resent = sent.get(0);
		assertTrue(resent.getBooleanExtra("InvokedByUnicon", false));
		assertTrue(resent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
		assertEquals(Intent.ACTION_PACKAGE_ADDED, resent.getAction());
		assertEquals("test.app.two", resent.getData().getSchemeSpecificPart());
		assertEquals(10123, resent.getIntExtra(Intent.EXTRA_UID, 0));

		// The re-sent broadcast neither stores nor re-sends anything
		Map<String, ?> before = new HashMap<String, Object>(prefs.getAll());
		// Removing the icon and the notifications first makes any work done by the re-sent
		// broadcast visible in the checks below.
		Phone.cachedIcon("test.app.two").delete();
		nm.cancelAll();
		deliver(resent);
		assertEquals(before, prefs.getAll());
		assertFalse(Phone.cachedIcon("test.app.two").exists());
		assertEquals(0, notes.size());
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void unlistedAppIsMaskedThemeUpdateAsksToReapplyAndNotificationsCanBeOff() throws Exception {
		applyFullPack(null);
		// A PACKAGE_ADDED for the applied pack itself stores no icon; instead it posts
		// notification 1, asking to apply the theme again.
		installed(null, "test.pack.full");
		assertTrue(contentIntent(1).getBooleanExtra("reapplyTheme", false));
		assertFalse(prefs.contains("theme_icon_for_test.pack.full"));
		reapplyFromNotification();

		nm.cancelAll();
		// With restartNotification off the receiver still themes the new app, but posts nothing.
		prefs.edit().putBoolean("restartNotification", false).commit();
		installed("appthree", "test.app.three");
		// The pack has no entry for this app, so its own ic_launcher is used; with the mask on,
		// the cached result differs from the raw drawable.
		assertTrue(prefs.getString("theme_icon_for_test.app.three", "").contains("test.app.three:drawable/ic_launcher"));
		Bitmap masked = cached("test.app.three");
		assertNotNull(masked);
		assertFalse(masked.sameAs(res("test.app.three", "ic_launcher")));
		assertEquals(0, notes.size());
	}

	/** Opening the app without the extra applies nothing; the notification's intent applies the theme again. */
	void reapplyFromNotification() throws Exception {
		// Clears what the first apply left behind, so the wait below can only pass on a fresh
		// apply.
		cleanIcons();
		Phone.rootCommands();
		// Counts the apply dialogs shown so far; opening the screen without the extra must not add
		// one.
		int applies = applyingDialogs();
		final ListView list = (ListView) Robolectric.buildActivity(ThemeChooserActivity_.class).setup().get().findViewById(R.id.theme_pack_list);
		Phone.waitFor(() -> index(list) >= 0);
		assertEquals(applies, applyingDialogs());
		final List<String> root = new ArrayList<String>();
		// Launches with the intent of notification 1, which carries reapplyTheme and so starts an
		// apply.
		Robolectric.buildActivity(ThemeChooserActivity_.class, contentIntent(1)).setup();
		Phone.waitFor(() -> {
			// Each read empties the record, so the commands are collected across polls.
			root.addAll(Phone.rootCommands());
			// Done once appone's icon is cached again and a root command has copied the pack's apk
			// into the cache dir as current_theme.apk.
			return Phone.cachedIcon("test.app.one").exists()
					&& root.contains("cat '" + new File("target/fixtures/fullpack.apk").getAbsolutePath() + "' > " + Utils.getCacheDir(app) + "/current_theme.apk");
		});
	}

	/** An apply shows its progress dialog as it starts. */
	static int applyingDialogs() {
		// Counts every ProgressDialog shown so far in this test whose message starts with
		// "Applying".
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && shadowOf((ProgressDialog) dialog).getMessage().toString().startsWith("Applying")) count++;
		}
		return count;
	}

	@Test
	public void appInAppliedCustomSetGetsTheSetsIcon() throws Exception {
		// Seeds one custom set, set1, mapping test.app.three to the full pack's extra_icon; the
		// three preferences are parallel JSON arrays of keys, labels and icon lists.
		new MyPrefs_(app).edit().user_presets_key().put("[\"set1\"]").user_presets_label().put("[\"My Set\"]")
				.user_presets_val().put("[[{\"pkgName\":\"test.app.three\",\"themePkgName\":\"test.pack.full\","
						+ "\"iconReplacementItem\":{\"replacementResName\":\"test.pack.full:drawable/extra_icon\"}}]]").apply();
		applyFullPack("set1");
		// The apply records the key of the chosen set.
		assertEquals("set1", prefs.getString("theme_custom_icon_preset_key", null));
		installed("appthree", "test.app.three");

		// The set's mapping replaces the masked own-icon fallback this app would get without it.
		assertTrue(prefs.getString("theme_icon_for_test.app.three", "").contains("test.pack.full:drawable/extra_icon"));
		assertTrue(cached("test.app.three").sameAs(res("test.pack.full", "extra_icon")));
	}

	@Test
	public void nothingStoredWithoutAppliedTheme() throws Exception {
		// The pack is installed but never applied.
		Phone.install("fullpack");
		installed("apptwo", "test.app.two");
		// No key may start with theme_, so the receiver stored nothing at all.
		for (String key : prefs.getAll().keySet()) assertFalse(key, key.startsWith("theme_"));
		assertFalse(Phone.cachedIcon("test.app.two").exists());
		assertEquals(0, notes.size());
	}
}
