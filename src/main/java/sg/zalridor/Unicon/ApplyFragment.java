/*
 * Shows the apply screen for a chosen theme, with an icon-mask switch, a custom icon preset
 * button, an app drawer icon chooser and an apply button, and hands the final choices to the
 * hosting activity through Listener. State comes from the saved Bundle in onCreate, or on first
 * creation from the shared preferences file. Once views are injected, that state is checked
 * against the current theme package. The drawer icon choice is the pair appDrawerIcon plus
 * appDrawerIconType. The chooser dialog or the icon picker result changes it, and
 * updateAppDrawerIcon redraws it. setInitData has to run before onApplyTheme, and before view
 * injection whenever a stored icon carries a theme package, because both paths dereference
 * mListener.
 */
package sg.zalridor.Unicon;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.parceler.Parcels;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import sg.zalridor.Unicon.theme.IconMaskItem;
import sg.zalridor.Unicon.theme.IconReplacementItem;
import sg.zalridor.Unicon.theme.PresetIcon;
import sg.zalridor.Unicon.theme.Util;

@EFragment(R.layout.fragment_apply)
public class ApplyFragment extends Fragment {
	public static String TAG = "ApplyFragment";
	/**
	 * Set only by setInitData and null until then; it supplies the current theme package and
	 * receives the apply action.
	 */
	Listener mListener; //activity callback
	@ViewById(R.id.icon_mask) SwitchCompat switchIconMask;
	@ViewById(R.id.custom_icons) Button btnCustomIcons;
	@ViewById(R.id.apply_theme) Button btnApplyTheme;
	@ViewById(R.id.app_drawer_icon_empty) Button appDrawerIconEmptyView;
	@ViewById(R.id.app_drawer_icon) ImageButton appDrawerIconView;
	/**
	 * Index 0 makes toggleOptions switch the screen to reset mode; any other value shows the theme
	 * options.
	 */
	@InstanceState int mThemeIndex;
	/**
	 * "none" is the marker for no preset chosen, which makes calledAfterViewInjection load the
	 * last applied preset from preferences.
	 */
	@InstanceState String presetKey = "none";
	@InstanceState String presetLabel = "None";
	@InstanceState int appDrawerIconType;
	/**
	 * When null, toggleIconMask does nothing, so the icon mask row keeps whatever visibility it
	 * already had.
	 */
	@InstanceState String mPackageName;
	/**
	 * Null means no custom drawer icon, and appDrawerIconType then decides between the launcher
	 * default and the theme default.
	 */
	PresetIcon appDrawerIcon;
	SharedPreferences mPrefs;

	/**
	 * These type values are what onCreate reads back from the "theme_app_drawer_icon_type"
	 * preference.
	 */
	public static final int APP_DRAWER_ICON_TYPE_LAUNCHER_DEFAULT = 0;
	public static final int APP_DRAWER_ICON_TYPE_THEME_DEFAULT = 1;
	public static final int APP_DRAWER_ICON_TYPE_CUSTOM = 2;

	/**
	 * Source of the user preset keys and labels used to recover the label of the last applied
	 * preset.
	 */
	@Pref MyPrefs_ aaPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Prefs
		mPrefs = getActivity().getSharedPreferences(ThemeChooserActivity.SHARED_PREFERENCE_NAME, Context.MODE_WORLD_READABLE);

		//restore app drawer icon (can't use this in InstanceState because no default constructor)
		if(savedInstanceState != null) {
			// The other @InstanceState fields are already restored by the subclass before this
			// runs; only the icon needs Parcels because it goes into the Bundle as a parcelable.
			appDrawerIcon = Parcels.unwrap(savedInstanceState.getParcelable("appDrawerIcon"));
		} else {
			// A missing key gives a null string, which Gson turns into a null icon, so the drawer
			// shows the default label.
			appDrawerIcon = new Gson().fromJson(mPrefs.getString("theme_app_drawer_preseticon", null), PresetIcon.class);
			appDrawerIconType = mPrefs.getInt("theme_app_drawer_icon_type", APP_DRAWER_ICON_TYPE_LAUNCHER_DEFAULT);
		}
	}

	/**
	 * The subclass override calls this first and then adds the remaining fields to the same
	 * Bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keep app drawer icon selection
		outState.putParcelable("appDrawerIcon", Parcels.wrap(appDrawerIcon));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the drawer icon each time the screen returns, for example after coming back from
		// the icon picker.
		updateAppDrawerIcon();
	}

	@Click(R.id.custom_icons)
	void onCustomIconBtnClicked(View v) {
		// When the activity constant equals "OK", this button and both drawer icon views show the
		// purchase dialog instead of their feature.
		if (ThemeChooserActivity.PLEASE_SUPPORT_DEV_BY_NOT_PIRATING.equals("OK")) {
			showBuy();
		} else {
			Intent i = new Intent(getActivity(), PresetEditorActivity_.class);
			i.putExtra("selectedPresetKey", presetKey);
			// Request code 1 comes back to onActivityResult below, which stores the returned
			// preset key and label.
			startActivityForResult(i, 1);
		}
	}

	@Click(R.id.app_drawer_icon_empty)
	void onAppDrawerIconEmptyClicked() {
		if (ThemeChooserActivity.PLEASE_SUPPORT_DEV_BY_NOT_PIRATING.equals("OK")) {
			showBuy();
		} else {
			showAppDrawerIconThemingNote();
			selectAppDrawerIcon();
		}
	}

	@Click(R.id.app_drawer_icon)
	void onAppDrawerIconClicked() {
		if (ThemeChooserActivity.PLEASE_SUPPORT_DEV_BY_NOT_PIRATING.equals("OK")) {
			showBuy();
		} else {
			showAppDrawerIconThemingNote();
			selectAppDrawerIcon();
		}
	}

	@Click(R.id.apply_theme)
	void onApplyTheme() {
		// presetKey is still "none" here if no preset was ever chosen or recovered.
		mListener.onApplyTheme(switchIconMask.isChecked(), presetKey);
	}

	@AfterViews
	void calledAfterViewInjection() {
		// A stored icon from a different theme package is dropped and its preferences cleared, so
		// the drawer falls back to launcher default. An icon with a null theme package name is kept.
		if(appDrawerIcon != null && appDrawerIcon.getThemePkgName() != null && !appDrawerIcon.getThemePkgName().equals(mListener.getThemePkgName())) {
			appDrawerIcon = null;
			appDrawerIconType = APP_DRAWER_ICON_TYPE_LAUNCHER_DEFAULT;
			mPrefs.edit().remove("theme_app_drawer_icon_type").remove("theme_app_drawer_preseticon").remove("theme_app_drawer_icon_type").commit();
		}

		if(presetKey.equals("none")) {
			//No InstanceState, load last selected pre-set key from last "Apply Theme"
			String customIconPresetKey = mPrefs.getString("theme_custom_icon_preset_key", null);
			if (customIconPresetKey != null) {
				try { // Ignore index/null errors
					Gson gson = new Gson();
					ArrayList<String> presetKeys = Utils.getPresetKeysFromPref(aaPrefs, gson);
					ArrayList<String> user_presets_label = Utils.getPresetLabelsFromPref(aaPrefs, gson);
					// Example: keys [a, b], labels [A, B], stored key b gives index 1 and label B.
					// A key that is not in the list gives index -1, and get throws. The catch then
					// leaves presetKey as "none" and the label as "None", because presetKey is
					// only set after the lookup succeeds.
					presetLabel = user_presets_label.get(presetKeys.indexOf(customIconPresetKey));
					presetKey = customIconPresetKey;
				} catch(Exception e) {}
			}
		}
		// Defaults to enabled when the preference was never written.
		switchIconMask.setChecked(mPrefs.getBoolean("theme_icon_mask_enabled", true));
		btnCustomIcons.setText(presetLabel);
		// Runs here because setThemeIndex may have been called before the view existed, when
		// toggleOptions had nothing to change.
		toggleOptions();
	}

	/**
	 * The positive button opens the store page in a new task and shows a toast. The negative
	 * button only dismisses the dialog.
	 */
	private void showBuy() {
		/////////////////////////////////
		// Paid or Free? //
		/////////////////////////////////
		new AlertDialog.Builder(getActivity())
				.setTitle("Pro Feature")
				.setMessage("Sorry, the Pro version is required to use this feature!\n\nSupport developer and purchase Pro Key? It costs lesser than a meal.")
				.setPositiveButton("Support Dev", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent goToMarket = new Intent(Intent.ACTION_VIEW)
								.setData(Uri
										.parse("https://play.google.com/store/apps/details?id=com.example.iconthemer"));
						goToMarket.addFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK
						);
						startActivity(goToMarket);
						Toast.makeText(getActivity(),
								"Go on, click BUY. Thank you. :)", Toast.LENGTH_LONG)
								.show();
					}
				})
				.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// do nothing
					}
				}).show();
	}

	private void showAppDrawerIconThemingNote() {
		// The second toast is queued and appears after the first one ends.
		Toast.makeText(getActivity(), "Note: App Drawer icon theming is mainly only supported on stock launchers (launchers which came as default with your phone).", Toast.LENGTH_LONG).show();
		Toast.makeText(getActivity(), "If you're using stock launcher and this feature is not working, drop us an email.", Toast.LENGTH_LONG).show();
	}

	/**
	 * Item 0 selects launcher default and item 1 selects theme default. Any other item opens the
	 * picker with request 10002 and passes the current icon as the preselected one.
	 */
	private void selectAppDrawerIcon() {
		new MaterialDialog.Builder(getActivity())
				.items(new String[] {
						"Launcher Default",
						"Theme Default",
						"Pick from Theme..."
				})
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
						if(i == 0) {
							// Launcher Default
							onUseLauncherDefaultSelected();
						} else if(i == 1) {
							// Theme Default
							onUseThemeDefaultSelected();
						} else {
							// Pick from Theme...
							Intent intent = new Intent(getActivity(), IconPickerActivity_.class);
							intent.putExtra("themePkgName", mListener.getThemePkgName());
							intent.putExtra("selectedIcon", Parcels.wrap(appDrawerIcon));
							startActivityForResult(intent, 10002);
						}
					}
				})
				.show();
	}

	/**
	 * Both default choices clear the custom icon, so updateAppDrawerIcon shows the text button
	 * instead of an image.
	 */
	public void onUseThemeDefaultSelected() {
		appDrawerIcon = null;
		appDrawerIconType = APP_DRAWER_ICON_TYPE_THEME_DEFAULT;
		updateAppDrawerIcon();
	}

	public void onUseLauncherDefaultSelected() {
		appDrawerIcon = null;
		appDrawerIconType = APP_DRAWER_ICON_TYPE_LAUNCHER_DEFAULT;
		updateAppDrawerIcon();
	}

	/**
	 * A cancelled pick leaves the current selection unchanged. On success, the returned package
	 * and item become a custom PresetIcon.
	 */
	@OnActivityResult(10002)
	protected void onIconSelected(int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			String themePkgName = data.getStringExtra("themePkgName");
			IconReplacementItem iconReplacementItem = Parcels.unwrap(data.getParcelableExtra("iconReplacementItem"));

			try {
				PresetIcon presetIcon = new PresetIcon();
				presetIcon.setThemePkgName(themePkgName);
				presetIcon.setIconReplacementItem(iconReplacementItem);
				appDrawerIcon = presetIcon;
				appDrawerIconType = APP_DRAWER_ICON_TYPE_CUSTOM;
				updateAppDrawerIcon();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Exactly one of the two drawer views is visible. The text view is shown whenever there is no
	 * icon.
	 */
	private void updateAppDrawerIcon() {
		if(appDrawerIcon != null) {
			loadAppDrawerIconIntoView();
			appDrawerIconEmptyView.setVisibility(View.GONE);
			appDrawerIconView.setVisibility(View.VISIBLE);
		} else {
			appDrawerIconEmptyView.setVisibility(View.VISIBLE);
			appDrawerIconView.setVisibility(View.GONE);
			// A null icon with any type other than launcher default, including custom, is labelled
			// as theme default.
			if(appDrawerIconType == APP_DRAWER_ICON_TYPE_LAUNCHER_DEFAULT) {
				appDrawerIconEmptyView.setText("LAUNCHER DEFAULT");
			} else {
				appDrawerIconEmptyView.setText("THEME DEFAULT");
			}
		}
	}

	/**
	 * Loads the replacement drawable from the theme package's resources at the launcher's large
	 * icon density and shows it as a bitmap.
	 */
	void loadAppDrawerIconIntoView() {
		Bitmap bitmap;
		if(appDrawerIcon != null) {
			int size = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize();
			int density = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconDensity();

			bitmap = Utils.getBitmapForDensity(appDrawerIcon.getThemePkgRes(getActivity()), density,
					appDrawerIcon.getIconReplacementItem().getReplacementResName());

			Drawable drawable = new BitmapDrawable(getResources(), bitmap);

			appDrawerIconView.setImageDrawable(drawable);
		}
	}

	public void setInitData(Listener listener) {
		mListener = listener;
	}

	// For activity to set the selected theme, enable/disable some buttons accordingly and to indicate to theme name
	public void setThemeIndex(int index) {
		mThemeIndex = index;
		toggleOptions();
	}

	public int getThemeIndex() {
		return mThemeIndex;
	}

	/**
	 * Does nothing before the view exists. Row 3 is only changed through toggleIconMask in the
	 * theme branch, so going from index 0 to a theme with a null mPackageName leaves row 3 hidden.
	 */
	void toggleOptions() {
		if (getView() != null) {
			TableRow.LayoutParams params = (TableRow.LayoutParams) btnApplyTheme.getLayoutParams();
			// "Remove Theme"
			if (mThemeIndex == 0) {
				getView().findViewById(R.id.row_1).setVisibility(View.GONE);
				getView().findViewById(R.id.row_2).setVisibility(View.GONE);
				getView().findViewById(R.id.row_3).setVisibility(View.GONE);
				getView().findViewById(R.id.row_4).setVisibility(View.VISIBLE);
				// In reset mode the apply button spans one column, and in theme mode it spans two.
				params.span = 1;
				btnApplyTheme.setText("Reset Theme to System Default");
			}
			// Theme
			else {
				getView().findViewById(R.id.row_1).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.row_2).setVisibility(View.VISIBLE);
				toggleIconMask();
				getView().findViewById(R.id.row_4).setVisibility(View.VISIBLE);
				params.span = 2;
				btnApplyTheme.setText("Apply Theme");
			}
			// Reassigning the params makes the new span take effect in layout.
			btnApplyTheme.setLayoutParams(params);
		}
	}

	/**
	 * Shows row 3 only when the theme's appfilter defines at least one iconback entry. Any
	 * failure, such as a package that is not installed or a missing asset file, is swallowed and
	 * leaves the row unchanged.
	 */
	void toggleIconMask() {
		// If theme has icon mask, display the switch.
		if (mPackageName != null) {
			try {
				Resources themeRes = getActivity().getPackageManager().getResourcesForApplication(mPackageName);
				XmlPullParser xrp;
				// An identifier of 0 means appfilter is not a compiled xml resource, so the raw
				// assets/appfilter.xml file is parsed as UTF-8 instead.
				if (themeRes.getIdentifier("appfilter", "xml", mPackageName) == 0) {
					// Crappy theme, no appfilter written properly to resources .arsc
					InputStream istr = themeRes.getAssets().open("appfilter.xml");
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					xrp = factory.newPullParser();
					xrp.setInput(istr, "UTF-8");
				} else {
					xrp = themeRes.getXml(themeRes.getIdentifier("appfilter", "xml", mPackageName));
				}
				IconMaskItem iconMaskItem = Util.ParseIconMask(mPackageName, themeRes, xrp);
				if (iconMaskItem.getIconback().size() > 0) {
					getView().findViewById(R.id.row_3).setVisibility(View.VISIBLE);
				} else {
					getView().findViewById(R.id.row_3).setVisibility(View.GONE);
				}
			} catch(Exception e) { }
		}
	}

	/**
	 * Implemented by the host, which receives the apply action and reports the theme package
	 * currently shown.
	 */
	public interface Listener {
		public void onApplyTheme(boolean iconMaskEnabled, String presetKey);
		public String getThemePkgName();
	}

	/**
	 * Together with getAppDrawerIconType, exposes the current drawer choice. A null icon means one
	 * of the default types.
	 */
	public PresetIcon getAppDrawerIcon() {
		return appDrawerIcon;
	}

	public int getAppDrawerIconType() {
		return appDrawerIconType;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if(resultCode == Activity.RESULT_OK){
				presetKey = data.getStringExtra("presetKey");
				presetLabel = data.getStringExtra("presetLabel");
				btnCustomIcons.setText(presetLabel);
			}
		}
	}
}
