/*
 * Robolectric tests of ThemeChooserActivity's theme list, the ApplyFragment details page, and
 * applying, resetting and reverting icon packs, including the app drawer icon. Phone.install
 * installs packs and apps from the fixtures, and the tests then read UNICON_PREFS, the cached icon
 * files and the recorded root commands. Cached bitmaps are compared with the fixture PNGs by their
 * centre pixel only. setUp runs tearDown first, so each test starts with root allowed, no cached
 * icons and no leftover recorded commands. The flow always goes start, then pick, then apply or
 * back, and each step waits until the list or the details view appears.
 */
package sg.zalridor.Unicon;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sg.zalridor.Unicon.theme.IconReplacementItem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The theme list, details, apply, reset and app drawer icon, from behind the start checks. */
@RunWith(RobolectricTestRunner.class)
public class ThemeChooserTest {
	/**
	 * Relative to the working directory; the pack drawables the expected pixels are read from are
	 * stored under it.
	 */
	private static final String FIX = "src/test/fixtures/";
	private ThemeChooserActivity_ activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UNICON_PREFS", Context.MODE_PRIVATE);
		tearDown();
	}

	@After
	public void tearDown() throws Exception {
		// Removing this file lets root requests succeed again.
		new File(System.getenv("SU_STANDIN_DENY")).delete();
		Phone.clearCachedIcons();
		Phone.rootCommands();
	}

	private void start(int rows) throws Exception {
		activity = Robolectric.buildActivity(ThemeChooserActivity_.class).setup().get();
		waitRows(rows);
	}

	/** Waits until the list shows this many theme rows (System Default included) and the footer. */
	private void waitRows(final int rows) throws Exception {
		// The footer "Get more themes" is one extra item, so start(2) waits for 3: System Default,
		// one pack and the footer.
		Phone.waitFor(() -> list() != null && list().getCount() == rows + 1);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.theme_pack_list);
	}

	private View row(int i) {
		// Builds a fresh row view from the adapter, so no layout pass is needed to read its
		// contents.
		return list().getAdapter().getView(i, null, list());
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Clicks row i of the list, as the user picks a theme; returns the ApplyFragment shown. */
	private ApplyFragment pick(int i) throws Exception {
		// The click passes a null view and id 0, then the test waits for the apply button that
		// marks the details page.
		list().performItemClick(null, i, 0);
		Phone.waitFor(() -> activity.findViewById(R.id.apply_theme) != null);
		return (ApplyFragment) activity.getFragmentManager().findFragmentByTag(ApplyFragment.TAG);
	}

	/** Clicks the apply button; waits until the list is back, as after an apply, a reset or a revert. */
	private void apply(int rows) throws Exception {
		activity.findViewById(R.id.apply_theme).performClick();
		waitRows(rows);
	}

	private ArrayList<IconReplacementItem> items(String pkg) {
		// Each app's replacement items are stored as a JSON list under theme_icon_for_<package>;
		// the result is null if nothing was saved, since Gson returns null for null input.
		return new Gson().fromJson(prefs.getString("theme_icon_for_" + pkg, null), new TypeToken<ArrayList<IconReplacementItem>>() {}.getType());
	}

	private static int centre(Bitmap b) {
		// A single middle pixel stands for the whole image in every comparison.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static Bitmap bitmap(String file) throws Exception {
		return Phone.decode(new File(file));
	}

	private static int centre(String file) throws Exception {
		return centre(bitmap(file));
	}

	/** The cached icon of an app's launcher icon. */
	private static String cached(String pkg) {
		return Phone.cachedIcon(pkg).getPath();
	}

	@Test
	public void startListsPacksByLabelAndMarksTheApplied() throws Exception {
		Phone.install("fullpack", "appone");
		// The asset pack is marked as applied before it is even installed.
		prefs.edit().putString("theme_package_name", "test.pack.asset").commit();
		start(2);
		assertEquals("System Default", text(row(0), R.id.title));
		assertEquals("Full Pack", text(row(1), R.id.title));
		// The applied pack installed later: found first (Apex intent), listed by its label and marked
		Phone.install("assetpack");
		// Setting this label orders the pack after "Full Pack" once the list is sorted by label.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("test.pack.asset").applicationInfo.nonLocalizedLabel = "Zed Pack";
		// The package-added broadcast makes the activity reload the list.
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:test.pack.asset")));
		waitRows(3);
		assertEquals("Full Pack", text(row(1), R.id.title));
		assertEquals("Zed Pack", text(row(2), R.id.title));
		for (int i = 0; i < 3; i++) {
			// The applied marker shows only on row 2, the pack named in theme_package_name.
			assertEquals(i == 2 ? View.VISIBLE : View.GONE, row(i).findViewById(R.id.status).getVisibility());
		}
		assertEquals("Get more themes", ((TextView) row(3)).getText().toString());
		// Row 3 is the footer; clicking it opens a Play Store search.
		list().performItemClick(null, 3, 0);
		assertEquals("https://play.google.com/store/search?q=nova+apex+theme", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void detailsShowTitleIconPreviewsAndOptions() throws Exception {
		Phone.install("fullpack", "assetpack", "appone");
		prefs.edit().putString("theme_package_name", "test.pack.asset").commit();
		start(3);
		// Row 2 shows Full Pack here, as the title assertion below confirms.
		pick(2);
		final ViewGroup icons1 = (ViewGroup) activity.findViewById(R.id.preview_icons1);
		final ViewGroup icons2 = (ViewGroup) activity.findViewById(R.id.preview_icons2);
		Phone.waitFor(() -> icons1.getVisibility() == View.VISIBLE);
		assertEquals("Full Pack", text(activity.findViewById(R.id.theme_short_info), R.id.title));
		assertEquals(centre(FIX + "fullpack/res/drawable/icon.png"), centre(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.icon)).getDrawable()).getBitmap()));
		// Eight preview icons, four in each of the two preview rows.
		for (int i = 0; i < 8; i++) {
			assertNotNull(((ImageView) (i < 4 ? icons1 : icons2).getChildAt(i % 4)).getDrawable());
		}
		assertEquals(View.VISIBLE, icons2.getVisibility());
		// The uninstall button is shown and enabled because Full Pack is not the applied pack.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.uninstall).getVisibility());
		assertTrue(activity.findViewById(R.id.uninstall).isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.row_3).getVisibility());
		// A pack without iconback has no mask row; it is the applied one, so it can't be uninstalled
		activity.onBackPressed();
		waitRows(3);
		pick(1);
		Phone.waitFor(() -> activity.findViewById(R.id.preview_status).getVisibility() == View.GONE);
		assertFalse(activity.findViewById(R.id.uninstall).isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.row_3).getVisibility());
		activity.onBackPressed();
		waitRows(3);
		// System Default has no uninstall button, and its apply button reads as a reset.
		pick(0);
		assertEquals(View.GONE, activity.findViewById(R.id.uninstall).getVisibility());
		assertEquals("Reset Theme to System Default", text(activity.findViewById(R.id.row_4), R.id.apply_theme));
		assertEquals("System Default", text(activity.findViewById(R.id.theme_short_info), R.id.title));
	}

	@Test
	public void applyWithMaskCachesReplacementsAndMasksOtherApps() throws Exception {
		Phone.install("fullpack", "appone", "apptwo", "appthree");
		start(2);
		pick(1);
		// apply(2) returns once the list shows System Default and Full Pack again.
		apply(2);
		assertEquals("test.pack.full", prefs.getString("theme_package_name", null));
		String copy = Utils.getCacheDir(activity) + "/current_theme.apk";
		assertEquals(copy, prefs.getString("theme_package_path", null));
		assertTrue(prefs.getBoolean("theme_icon_mask_enabled", false));
		// The saved dpi equals the launcher's large icon density.
		assertEquals(((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconDensity(), prefs.getInt("display_dpi", 0));
		String[][] listed = { { "test.app.one", "one_icon" }, { "test.app.two", "two_icon" } };
		for (String[] app : listed) {
			// One item per original icon: the pack's, not also a masked one
			assertEquals(1, items(app[0]).size());
			assertEquals("test.pack.full:drawable/" + app[1], items(app[0]).get(0).getReplacementResName());
			assertEquals(centre(FIX + "fullpack/res/drawable/" + app[1] + ".png"), centre(cached(app[0])));
		}
		// The mask settings are saved as exact JSON: a list of iconbacks, then iconmask, iconupon
		// and scale.
		assertEquals("{\"iconback\":[\"test.pack.full:drawable/iconback\"],\"iconmask\":\"test.pack.full:drawable/iconmask\","
				+ "\"iconupon\":\"test.pack.full:drawable/iconupon\",\"scale\":0.75}", prefs.getString("theme_icon_mask", null));
		// App three, not in the pack: its icon (0xffccff90) shaded (red * 0.5 + 20) over the iconback, under the iconupon's white ring
		assertEquals(1, items("test.app.three").size());
		Bitmap masked = bitmap(cached("test.app.three"));
		int w = masked.getWidth();
		assertEquals(0xff7aff90, centre(masked));
		assertEquals(0xff212121, masked.getPixel(0, 0));
		assertEquals(0xffffffff, masked.getPixel(w * 5 / 48, w / 2));
		List<String> commands = Phone.rootCommands();
		// Applying wipes the icon cache through root.
		assertTrue(commands.contains("rm /data/data/sg.zalridor.Unicon/cache/icons/*"));
		// The pack's apk is copied through root into the cache path saved above, with its source
		// path quoted.
		assertTrue(commands.contains("cat '" + new File("target/fixtures/fullpack.apk").getAbsolutePath() + "' > " + copy));
		// After an apply, the activity prompts for the module to be activated.
		assertNotNull(activity.getFragmentManager().findFragmentByTag("promptActivateModuleDialog"));
	}

	@Test
	public void customSetIconWinsOverThePack() throws Exception {
		Phone.install("fullpack", "assetpack", "appone", "apptwo");
		// Preset set1 maps test.app.one to the asset pack's asset_one drawable.
		new MyPrefs_(RuntimeEnvironment.getApplication()).edit()
				.user_presets_key().put("[\"set1\"]")
				.user_presets_label().put("[\"My Set\"]")
				.user_presets_val().put("[[{\"pkgName\":\"test.app.one\",\"themePkgName\":\"test.pack.asset\",\"iconReplacementItem\":"
						+ "{\"packageName\":\"test.app.one\",\"component\":\"test.app.one/.Main\",\"replacementResName\":\"test.pack.asset:drawable/asset_one\"}}]]")
				.apply();
		start(3);
		ApplyFragment applyFragment = pick(2);
		// Acts as the preset picker returning set1 for request code 1.
		applyFragment.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("presetKey", "set1").putExtra("presetLabel", "My Set"));
		((SwitchCompat) activity.findViewById(R.id.icon_mask)).setChecked(false);
		apply(3);
		assertEquals("set1", prefs.getString("theme_custom_icon_preset_key", null));
		// App one takes its icon from the preset even though Full Pack is applied, while app two
		// keeps Full Pack's icon.
		assertEquals(1, items("test.app.one").size());
		assertEquals("test.pack.asset:drawable/asset_one", items("test.app.one").get(0).getReplacementResName());
		assertEquals(centre(FIX + "assetpack/res/drawable/asset_one.png"), centre(cached("test.app.one")));
		assertEquals("test.pack.full:drawable/two_icon", items("test.app.two").get(0).getReplacementResName());
		assertFalse(prefs.getBoolean("theme_icon_mask_enabled", true));
	}

	@Test
	public void drawerIconOfEitherTypeIsCached() throws Exception {
		Phone.install("fullpack", "assetpack", "appone");
		start(3);
		File drawer = new File(Phone.iconsDir(), "__0__-app_drawer.png");
		// Choosing the theme default gives type 1, which uses the pack's drawer_icon.
		pick(2).onUseThemeDefaultSelected();
		apply(3);
		assertEquals(1, prefs.getInt("theme_app_drawer_icon_type", 0));
		assertTrue(prefs.getString("theme_app_drawer_icon", "").contains("test.pack.full:drawable/drawer_icon"));
		assertEquals(centre(FIX + "fullpack/res/drawable/drawer_icon.png"), centre(drawer.getPath()));
		// Type 2: an icon picked from the theme
		drawer.delete();
		IconReplacementItem picked = new Gson().fromJson("{\"replacementResName\":\"test.pack.full:drawable/extra_icon\"}", IconReplacementItem.class);
		// Picking an icon from the theme gives type 2, saved under theme_app_drawer_preseticon.
		pick(2).onIconSelected(Activity.RESULT_OK, new Intent().putExtra("themePkgName", "test.pack.full").putExtra("iconReplacementItem", Parcels.wrap(picked)));
		apply(3);
		assertEquals(2, prefs.getInt("theme_app_drawer_icon_type", 0));
		assertTrue(prefs.getString("theme_app_drawer_preseticon", "").contains("test.pack.full:drawable/extra_icon"));
		assertEquals(centre(FIX + "fullpack/res/drawable/extra_icon.png"), centre(drawer.getPath()));
		// The icon picked on Full Pack stays there, and another pack drops it to launcher default
		assertEquals(2, pick(2).getAppDrawerIconType());
		activity.onBackPressed();
		waitRows(3);
		ApplyFragment other = pick(1);
		assertNull(other.getAppDrawerIcon());
		assertEquals(ApplyFragment.APP_DRAWER_ICON_TYPE_LAUNCHER_DEFAULT, other.getAppDrawerIconType());
		assertFalse(prefs.contains("theme_app_drawer_preseticon"));
	}

	@Test
	public void failingApplyRevertsToSystemDefaultWithAToast() throws Exception {
		Phone.install("fullpack", "appone");
		// display_dpi is set beforehand to show that the revert removes it.
		prefs.edit().putString("theme_package_name", "test.pack.full").putInt("display_dpi", 1).commit();
		start(2);
		pick(1);
		// Root refused: the pack's copy fails
		assertTrue(new File(System.getenv("SU_STANDIN_DENY")).createNewFile());
		apply(2);
		// The revert clears the pack name and dpi and marks System Default as applied again.
		assertEquals("Insufficient space in internal storage! Failed to apply icon pack.", ShadowToast.getTextOfLatestToast());
		assertNull(prefs.getString("theme_package_name", null));
		assertFalse(prefs.contains("display_dpi"));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.status).getVisibility());
		new File(System.getenv("SU_STANDIN_DENY")).delete();
		// The pack is gone by the time it is applied
		pick(1);
		// The pack is removed after picking, so apply(1) waits for a list holding only System
		// Default.
		shadowOf(activity.getPackageManager()).removePackage("test.pack.full");
		apply(1);
		assertEquals("Failed to apply icon pack.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetClearsThemePrefsAndCachedIcons() throws Exception {
		// Every theme key gets a value, so the reset must remove each of them.
		String[] keys = { "theme_package_name", "theme_package_path", "theme_custom_icon_preset_key", "theme_icon_for_test.app.one",
				"theme_icon_mask", "theme_app_drawer_icon" };
		SharedPreferences.Editor editor = prefs.edit().putInt("display_dpi", 240).putBoolean("theme_icon_mask_enabled", true)
				// A drawer icon picked from an installed pack, as ApplyFragment saves it
				.putInt("theme_app_drawer_icon_type", 2).putString("theme_app_drawer_preseticon", "{\"themePkgName\":\"test.pack.full\",\"iconReplacementItem\":{\"replacementResName\":\"test.pack.full:drawable/extra_icon\"}}");
		for (String key : keys) editor.putString(key, "{}");
		editor.commit();
		Phone.install("fullpack");
		start(2);
		pick(0);
		final List<String> root = new ArrayList<String>();
		activity.findViewById(R.id.apply_theme).performClick();
		// Commands are collected until the cache wipe is seen and the list is back.
		Phone.waitFor(() -> {
			root.addAll(Phone.rootCommands());
			return list() != null && root.contains("rm /data/data/sg.zalridor.Unicon/cache/icons/*");
		});
		// No key starting with theme_, and no display_dpi, may remain after the reset.
		for (String key : prefs.getAll().keySet()) {
			assertFalse(key, key.startsWith("theme_") || key.equals("display_dpi"));
		}
	}
}
