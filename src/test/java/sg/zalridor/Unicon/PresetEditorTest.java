/*
 * Robolectric tests of the custom icon set screens: PresetEditorActivity_ with its spinner of sets
 * and grid of entries, EditPresetIconDialog, ApplicationPickerActivity_ and IconPickerActivity_.
 * Each screen is started with the extras the app passes, and results are handed back as the app's
 * own intents, passed through roundTrip where a real Parcel matters. Sets live in MyPrefs_ as
 * three parallel JSON arrays, user_presets_key, user_presets_label and user_presets_val, which
 * seed writes and stored reads back. Most steps end in idle, because dialogs, spinner callbacks
 * and grid updates are posted to the main looper rather than run at once.
 */
package sg.zalridor.Unicon;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.androidannotations.api.BackgroundExecutor;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import sg.zalridor.Unicon.dialog.EditPresetIconDialog;
import sg.zalridor.Unicon.theme.IconReplacementItem;
import sg.zalridor.Unicon.theme.PresetIcon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Custom icon sets (Pro): the set editor, the app picker and the icon picker, started directly with
 * the extras the app passes.
 */
@RunWith(RobolectricTestRunner.class)
public class PresetEditorTest {
	/**
	 * Shared by seed, stored and the key parsing in sets, so JSON is written and read with the
	 * same default mapping.
	 */
	Gson gson = new Gson();

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	// Robolectric's ShadowAbsSpinner calls onItemSelected inside setSelection (before the editor
	// fragment exists); on a phone it comes from the spinner's layout. This property turns the
	// shadow's call off, so the callback comes from layout (run by idle()) as on a phone.
	@Before
	public void realSpinner() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void shadowSpinner() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	static void idle() {
		// Advances the paused main looper by 100 ms, running the posted work and delayed tasks
		// that fall due in that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static MaterialDialog dialog() {
		// The dialog shown most recently; name and press rely on it being the dialog just opened.
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Clicks the positive action of a MaterialDialog, then runs the work that click posted.
	 */
	static void press(Dialog dialog) {
		((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
		idle();
	}

	static PresetEditorActivity_ editor(String key) {
		// selectedPresetKey is the set the editor was opened with, and its row gets the √ mark;
		// "none" matches no stored key, so the None row is marked and no set is chosen.
		Intent intent = new Intent(ctx(), PresetEditorActivity_.class).putExtra("selectedPresetKey", key);
		PresetEditorActivity_ a = Robolectric.buildActivity(PresetEditorActivity_.class, intent).setup().get();
		idle();
		return a;
	}

	/**
	 * A new MyPrefs_ over the application context on each call.
	 */
	MyPrefs_ prefs() {
		return new MyPrefs_(ctx());
	}

	/** Types the name into the open name dialog and presses its positive button. */
	static void name(String name) {
		((EditText) dialog().findViewById(R.id.name)).setText(name);
		press(dialog());
	}

	@Test
	public void sets() throws Exception {
		PresetEditorActivity_ a = editor("none");
		assertEquals(View.VISIBLE, a.onboardingView.getVisibility());
		assertEquals(View.GONE, a.fragmentView.getVisibility());
		// Each round picks the last spinner row, Create New..., and names the set; the empty name
		// is refused with a toast and creates nothing, so only A and B are stored.
		for (String set : new String[] { "", "A", "B" }) {
			a.presetsSpinner.setSelection(a.presetsSpinner.getCount() - 1); // "Create New..."
			idle();
			name(set);
		}
		assertEquals("Name cannot be empty.", ShadowToast.getTextOfLatestToast());
		String[] keys = gson.fromJson(prefs().user_presets_key().get(), String[].class);
		// Keys are generated and distinct, labels keep their creation order, and each new set
		// starts with an empty icon list.
		assertEquals(2, keys.length);
		assertNotEquals(keys[0], keys[1]);
		assertEquals("[\"A\",\"B\"]", prefs().user_presets_label().get());
		assertEquals("[[],[]]", prefs().user_presets_val().get());
		// The spinner lists the marked None row, then the sets, then Create New...
		assertEquals(Arrays.asList("None √", "A", "B", "Create New..."), a.mNavigationList);
		// The newest set, B at position 2, is selected and shown, which hides the onboarding view.
		assertEquals(2, a.presetsSpinner.getSelectedItemPosition());
		assertEquals(keys[1], a.selectedPresetKey);
		assertEquals(View.VISIBLE, a.fragmentView.getVisibility());
		assertEquals(View.GONE, a.onboardingView.getVisibility());

		shadowOf(a).clickMenuItem(0); // Rename Set
		idle();
		// The rename dialog opens filled with the current name.
		assertEquals("B", ((EditText) dialog().findViewById(R.id.name)).getText().toString());
		name("C");
		// Selects A, so the delete below removes A, while B is now called C.
		a.presetsSpinner.setSelection(1);
		idle();
		shadowOf(a).clickMenuItem(1); // Delete Set
		idle();
		// Confirms the delete; A's entry leaves all three arrays at the same index.
		press(dialog());
		assertEquals("[\"" + keys[1] + "\"]", prefs().user_presets_key().get());
		assertEquals("[\"C\"]", prefs().user_presets_label().get());
		assertEquals("[[]]", prefs().user_presets_val().get());
		assertEquals(Arrays.asList("None √", "C", "Create New..."), a.mNavigationList);
		assertEquals(3, a.presetsSpinner.getCount());
		// After the delete the spinner falls back to None at position 0 and the onboarding view
		// returns.
		assertEquals(0, a.presetsSpinner.getSelectedItemPosition());
		assertEquals(View.VISIBLE, a.onboardingView.getVisibility());

		// Select returns the set the editor was started with, without its mark
		a = editor(keys[1]);
		// Started with C's key, C is selected and carries the mark.
		assertEquals("C √", a.presetsSpinner.getSelectedItem());
		shadowOf(a).clickMenuItem(0); // Rename Set, confirmed as it is
		idle();
		// Confirming the unchanged name leaves the label as it was.
		press(dialog());
		assertEquals("[\"C\"]", prefs().user_presets_label().get());
		assertEquals(View.VISIBLE, a.fragmentView.getVisibility());
		a.findViewById(R.id.select).performClick();
		// Select finishes the editor with RESULT_OK, returning the key and the label without its
		// mark.
		Intent result = shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(keys[1], result.getStringExtra("presetKey"));
		assertEquals("C", result.getStringExtra("presetLabel"));
		assertTrue(a.isFinishing());
	}

	/**
	 * Package of the full test pack, whose drawables one_icon, two_icon and extra_icon the tests
	 * use.
	 */
	static final String FULL = "test.pack.full";

	/** An icon of the full pack as the icon picker returns it. */
	static IconReplacementItem icon(String name) {
		// Builds an item with only replacementResName set, naming a drawable of the full pack.
		return new Gson().fromJson("{replacementResName: \"" + FULL + ":drawable/" + name + "\"}", IconReplacementItem.class);
	}

	/** The launcher activity of an installed app, as the app picker returns it. */
	static ResolveInfo app(String pkg) {
		// Takes the first launcher activity of pkg; get(0) throws if the package has none.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		return ctx().getPackageManager().queryIntentActivities(main, 0).get(0);
	}

	/**
	 * Stores one set, key k and label S, holding the given icons and overwriting any stored sets;
	 * the value is a list of icon lists, one per set.
	 */
	void seed(PresetIcon... icons) {
		prefs().edit().user_presets_key().put("[\"k\"]").user_presets_label().put("[\"S\"]")
				.user_presets_val().put(gson.toJson(Arrays.asList(Arrays.asList(icons)))).apply();
	}

	ArrayList<PresetIcon> stored() {
		// The icon list of the first set, which seed makes the only one.
		return Utils.getPresetValsFromPref(prefs(), gson).get(0);
	}

	static EditPresetIconDialog tap(PresetEditorActivity_ a, int position) {
		// Clicks the grid cell at position, whose view must already be laid out, and returns the
		// dialog that click opened, or null if none carries that tag.
		GridView grid = a.mPresetEditorFragment.gridview;
		grid.performItemClick(grid.getChildAt(position), position, 0);
		idle();
		return (EditPresetIconDialog) a.getFragmentManager().findFragmentByTag("editPresetIconDialog");
	}

	@Test
	public void editSet() throws Exception {
		Phone.install("fullpack", "assetpack", "appone");
		// An empty set, so the grid holds only the Add New cell.
		seed();
		PresetEditorActivity_ a = editor("k");
		EditPresetIconDialog d = tap(a, 0); // "Add New"
		// Pressing OK before an app or an icon is chosen is refused with a toast each time.
		press(d.getDialog());
		assertEquals("Select an App", ShadowToast.getTextOfLatestToast());
		// Answers the app request, code 10001, as the app picker would, with the chosen launcher
		// activity.
		d.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("resolveInfo", app("test.app.one")));
		press(d.getDialog());
		assertEquals("Select an Icon", ShadowToast.getTextOfLatestToast());
		// Answers the icon request, code 10002, with the pack name and the icon wrapped by
		// Parceler.
		d.onActivityResult(10002, Activity.RESULT_OK, new Intent().putExtra("themePkgName", FULL)
				.putExtra("iconReplacementItem", Parcels.wrap(icon("one_icon"))));
		press(d.getDialog());
		// A complete entry closes the dialog and is saved.
		assertFalse(d.isAdded());
		ArrayList<PresetIcon> set = stored();
		assertEquals(1, set.size());
		PresetIcon p = set.get(0);
		// Package, activity and label come from the app's ResolveInfo; the pack comes from the
		// icon result.
		assertEquals(Arrays.asList("test.app.one", "test.app.one.Main", "App One", FULL), Arrays.asList(p.getPkgName(), p.getActivityName(), p.getName(), p.getThemePkgName()));
		assertEquals(FULL + ":drawable/one_icon", p.getIconReplacementItem().getReplacementResName());
		// The stored component names the app's launcher activity.
		assertEquals(new ComponentName("test.app.one", "test.app.one.Main"), ComponentName.unflattenFromString(p.getIconReplacementItem().getComponent()));
		// The new entry plus the Add New cell.
		assertEquals(2, a.mPresetEditorFragment.gridview.getCount());

		// Tapping the entry and picking another icon (SelectIconPackDialog, then the icon picker) replaces it
		d = tap(a, 0);
		// Tapping the entry's icon opens a dialog listing the installed packs; executing the
		// pending transactions makes it show now.
		d.getDialog().findViewById(R.id.theme_icon).performClick();
		a.getFragmentManager().executePendingTransactions();
		MaterialDialog packs = dialog();
		assertEquals(0, packs.getListView().getCount()); // the packs load off the UI thread
		idle();
		// Both installed packs appear once the background load is done.
		Phone.waitFor(() -> packs.getListView().getCount() == 2);
		idle();
		shadowOf(packs.getListView()).performItemClick(1); // "Asset Pack", "Full Pack"
		Intent request = shadowOf(a).getNextStartedActivity();
		assertEquals(FULL, request.getStringExtra("themePkgName"));
		// The picker receives the request after a Parcel round trip, as it would on a phone.
		IconPickerActivity_ picker = Robolectric.buildActivity(IconPickerActivity_.class, roundTrip(request)).setup().get();
		GridView icons = picker.mIconPickerFragment.gridview;
		Phone.waitFor(() -> icons.getAdapter() != null);
		assertEquals(0, icons.getCheckedItemPosition()); // the entry's one_icon
		// Position 1 is two_icon, the pack's second icon in its order.
		icons.performItemClick(null, 1, 0);
		picker.findViewById(R.id.confirm).performClick();
		// The editor receives the picker's result as the answer to its own request.
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		press(d.getDialog());
		// Still one entry: the edit replaced the icon in place and kept the app.
		set = stored();
		assertEquals(1, set.size());
		assertEquals("App One", set.get(0).getName());
		assertEquals(FULL + ":drawable/two_icon", set.get(0).getIconReplacementItem().getReplacementResName());
	}

	/**
	 * Depth-first search for the first view whose content description, or whose text if it is a
	 * TextView, equals text; null when none matches. Adding "" turns a null description into
	 * "null" instead of throwing.
	 */
	static View find(View v, String text) {
		if (text.equals(v.getContentDescription() + "") || v instanceof TextView && text.equals(((TextView) v).getText() + "")) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void pruneAndDelete() throws Exception {
		Phone.install("fullpack");
		// Four entries, one of them pointing at test.pack.gone, which is not installed.
		seed(new PresetIcon("test.app.one", "test.app.one.Main", "App One", FULL, icon("one_icon")),
				new PresetIcon("test.app.one", "test.app.one.Main", "App One", "test.pack.gone", icon("one_icon")),
				new PresetIcon("test.app.two", "test.app.two.Main", "App Two", FULL, icon("two_icon")),
				new PresetIcon("test.app.three", "test.app.three.Main", "App Three", FULL, icon("extra_icon")));
		PresetEditorActivity_ a = editor("k");
		// Opening the set removes the entry for the missing pack, leaves three, and says so in a
		// toast.
		assertEquals("The set referenced a theme which is not installed on this device. Invalid mappings have been removed.", ShadowToast.getTextOfLatestToast());
		assertEquals(3, stored().size());
		GridView grid = a.mPresetEditorFragment.gridview;
		// Three entries plus the Add New cell, which comes last.
		assertEquals(4, grid.getCount());
		// Checking cells 0 and 2, App One and App Three, starts the selection mode, whose title
		// counts them.
		grid.setItemChecked(0, true);
		grid.setItemChecked(2, true);
		idle();
		assertNotNull(find(a.getWindow().getDecorView(), "2 selected"));
		// Delete removes the two checked entries, leaving App Two.
		find(a.getWindow().getDecorView(), "Delete").performClick();
		idle();
		ArrayList<PresetIcon> set = stored();
		assertEquals(1, set.size());
		assertEquals("App Two", set.get(0).getName());
		// App Two plus the Add New cell.
		assertEquals(2, grid.getCount());

		// The "Add New" cell's icon lands after its view shows App Two
		TextView cell = (TextView) grid.getChildAt(0);
		// The Add New cell's late update reaches a view that now shows App Two; after idle its
		// text must still read App Two, so an update meant for another item is not applied.
		a.mPresetEditorFragment._updateTextView(new PresetIcon(), cell, null, 1f);
		idle();
		assertEquals("App Two", cell.getText().toString());
	}

	/** The intent as the started activity gets it on a phone: written to a Parcel and read back. */
	static Intent roundTrip(Intent intent) {
		// Writes the intent to a Parcel and reads it back, so its Parcelable extras come out as
		// new objects, as across processes.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds to the start; otherwise createFromParcel would read from the end of the written
		// data.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	static List<String> labels(GridView grid) {
		List<String> labels = new ArrayList<String>();
		// Builds every row fresh through getView instead of reading the laid-out children, so rows
		// off screen are counted too.
		for (int i = 0; i < grid.getCount(); i++) labels.add(((TextView) grid.getAdapter().getView(i, null, grid)).getText() + "");
		return labels;
	}

	@Test
	public void appPicker() throws Exception {
		Phone.install("fullpack", "assetpack", "appone", "apptwo", "appthree");
		seed(new PresetIcon("test.app.one", "test.app.one.Main", "App One", FULL, icon("one_icon")),
				new PresetIcon("test.app.two", "test.app.two.Main", "App Two", FULL, icon("two_icon")));
		PresetEditorActivity_ a = editor("k");
		// Opens the app picker from the dialog of a new entry.
		tap(a, 0).getDialog().findViewById(R.id.application_icon).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ApplicationPickerActivity_.class.getName(), intent.getComponent().getClassName());
		ActivityController<ApplicationPickerActivity_> c = Robolectric.buildActivity(ApplicationPickerActivity_.class, roundTrip(intent)).setup();
		Phone.waitFor(() -> c.get().mApplicationPickerFragment.gridview.getAdapter() != null);
		// The picker comes back from its saved state in a new process, where the shared list is gone
		Field shared = ApplicationPickerFragment.class.getDeclaredField("applicationsList");
		shared.setAccessible(true);
		// The field is static, so it is cleared on null.
		shared.set(null, null);
		c.recreate();
		ApplicationPickerActivity_ picker = c.get();
		ApplicationPickerFragment f = picker.mApplicationPickerFragment;
		Phone.waitFor(() -> f.gridview.getAdapter() != null);
		// App Two is in the set; App One too, but it is the entry being edited
		assertEquals(Arrays.asList("App One", "App Three", "Unicon"), labels(f.gridview));
		// The first row starts out checked.
		assertEquals(0, f.gridview.getCheckedItemPosition());
		// Matching ignores case: THREE finds App Three.
		f.filterView.setText("THREE");
		Phone.waitFor(() -> f.gridview.getCount() == 1);
		assertEquals(Arrays.asList("App Three"), labels(f.gridview));
		f.gridview.performItemClick(null, 0, 0);
		// App One is uninstalled meanwhile; the grid keeps its list until the new one is handed over
		shadowOf(ctx().getPackageManager()).removeActivity(new ComponentName("test.app.one", "test.app.one.Main"));
		shadowOf(ctx().getPackageManager()).removePackage("test.app.one");
		// Refreshes with the load run at once; the grid still shows the three old rows.
		ListAdapter shown = refresh(picker, f.gridview);
		assertEquals(3, shown.getCount());
		// Waits until the new adapter is handed over.
		Phone.waitFor(() -> f.gridview.getAdapter() != shown);
		assertEquals(Arrays.asList("App Three", "Unicon"), labels(f.gridview));
		picker.findViewById(R.id.confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The result carries the ResolveInfo of App Three.
		ResolveInfo app = shadowOf(picker).getResultIntent().getParcelableExtra("resolveInfo");
		assertEquals("test.app.three", app.activityInfo.packageName);
		assertTrue(picker.isFinishing());
	}

	/**
	 * Taps the picker's refresh with its load run at once, while the UI thread's part still waits;
	 * returns the adapter that the grid showed, which must not change under it.
	 */
	static ListAdapter refresh(Activity picker, GridView grid) {
		// The adapter shown before the refresh, returned so the caller can check it stays
		// unchanged.
		ListAdapter shown = grid.getAdapter();
		// Background tasks run on the calling thread, so the reload finishes inside the click
		// while its UI-thread part waits on the paused main looper.
		BackgroundExecutor.setExecutor(Runnable::run);
		try {
			shadowOf(picker).clickMenuItem(1);
		} finally {
			// Restores the default executor even if the click throws, so later tests run
			// background work asynchronously again.
			BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
		}
		return shown;
	}

	static IconPickerFragment iconPicker(String pack) throws Exception {
		// Opens the icon picker for pack and waits until its grid has an adapter.
		Intent intent = new Intent(ctx(), IconPickerActivity_.class).putExtra("themePkgName", pack);
		IconPickerFragment f = Robolectric.buildActivity(IconPickerActivity_.class, intent).setup().get().mIconPickerFragment;
		Phone.waitFor(() -> f.gridview.getAdapter() != null);
		return f;
	}

	static List<String> icons(IconPickerFragment f) {
		List<String> names = new ArrayList<String>();
		for (IconReplacementItem item : f.mIconList) names.add(item.getReplacementResName());
		return names;
	}

	@Test
	public void iconPicker() throws Exception {
		Phone.install("fullpack", "assetpack");
		// The asset pack lists its single icon, asset_one.
		assertEquals(Arrays.asList("test.pack.asset:drawable/asset_one"), icons(iconPicker("test.pack.asset")));
		ActivityController<IconPickerActivity_> c = Robolectric.buildActivity(IconPickerActivity_.class,
				new Intent(ctx(), IconPickerActivity_.class).putExtra("themePkgName", FULL)).setup();
		Phone.waitFor(() -> c.get().mIconPickerFragment.gridview.getAdapter() != null);
		// The full pack's three icons, in the pack's order.
		List<String> all = Arrays.asList(FULL + ":drawable/one_icon", FULL + ":drawable/two_icon", FULL + ":drawable/extra_icon");
		assertEquals(all, icons(c.get().mIconPickerFragment));
		// Turning the phone recreates the picker, which shows its saved list again
		c.recreate();
		IconPickerFragment f = c.get().mIconPickerFragment;
		Phone.waitFor(() -> f.gridview.getAdapter() != null);
		assertEquals(all, icons(f));
		assertEquals(3, f.gridview.getCount());
		// Filtering on TWO leaves only two_icon.
		f.filterView.setText("TWO");
		Phone.waitFor(() -> f.gridview.getCount() == 1);
		f.gridview.performItemClick(null, 0, 0);
		f.getActivity().findViewById(R.id.confirm).performClick();
		Activity picker = f.getActivity();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(FULL, result.getStringExtra("themePkgName"));
		// The chosen icon comes back wrapped by Parceler.
		IconReplacementItem item = Parcels.unwrap(result.getParcelableExtra("iconReplacementItem"));
		assertEquals(FULL + ":drawable/two_icon", item.getReplacementResName());

		// The pack is updated to fewer icons; the grid keeps its list until the new one is handed over
		ShadowPackageManager.resources.put(FULL, ctx().createPackageContext("test.pack.asset", 0).getResources());
		ListAdapter shown = refresh(picker, f.gridview);
		assertEquals(3, shown.getCount());
		Phone.waitFor(() -> f.gridview.getAdapter() != shown);
		assertEquals(Arrays.asList(), icons(f));

		// Without themePkgName the picker shows a toast and finishes at once.
		picker = Robolectric.buildActivity(IconPickerActivity_.class, new Intent(ctx(), IconPickerActivity_.class)).setup().get();
		assertEquals("Theme Package not specified.", ShadowToast.getTextOfLatestToast());
		assertTrue(picker.isFinishing());
	}
}
