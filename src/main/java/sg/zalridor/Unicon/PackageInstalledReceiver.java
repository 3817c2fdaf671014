/*
 * Builds themed icons for a newly installed app from the icon theme currently applied, then asks
 * the user to restart the launcher or reapply the theme. onReceive reads the preferences shared
 * with ThemeChooserActivity, calls GenerateIcon, and turns its result code into a notification.
 * GenerateIcon applies three sources in order: the user's preset icons, the theme's appfilter
 * replacements, then mask and shader icons for any icon not yet covered. Each source caches
 * drawables through Utils, and the combined list is saved as JSON under a per-package key.
 * onReceive then re-sends the install broadcast once, tagged so that the second delivery does
 * nothing.
 */
package sg.zalridor.Unicon;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.EReceiver;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import sg.zalridor.Unicon.theme.IconMaskItem;
import sg.zalridor.Unicon.theme.IconReplacementItem;
import sg.zalridor.Unicon.theme.IconShader;
import sg.zalridor.Unicon.theme.PresetIcon;
import sg.zalridor.Unicon.theme.Util;

@EReceiver
public class PackageInstalledReceiver extends BroadcastReceiver {
	private static String TAG = "Unicon/PackageInstalledReceiver";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Log.d(TAG, "PackageInstalledReceiver onReceive: " + intent.getAction() + ", replacing: " + intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
		// Uses the same preference file name as ThemeChooserActivity, so the theme, mask, DPI and
		// preset settings it stored are read here.
		SharedPreferences prefs = ctx.getSharedPreferences(ThemeChooserActivity.SHARED_PREFERENCE_NAME, Context.MODE_WORLD_READABLE);
		// The result code is 0 when nothing was done, 1 when icons were cached and saved, and 2
		// when the installed package is the theme package itself.
		int result = GenerateIcon(prefs, ctx, intent);
		if (result == 1) {
			if (prefs.getBoolean("restartNotification", true)) {
				// Notification id 0 and request code 0 differ from the values in the result-2
				// branch, so both prompts can coexist. FLAG_CANCEL_CURRENT replaces an earlier
				// pending intent, so the extra is current.
				Intent promptIntent = new Intent(ctx, ThemeChooserActivity_.class);
				promptIntent.putExtra("promptRestartLauncher", true);
				PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, promptIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                NotificationManager notifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                notifyMgr.notify(
                        0,
                        new NotificationCompat.Builder(ctx)
                                .setSmallIcon(R.drawable.ic_stat_restart)
                                .setContentTitle("Unicon")
                                .setContentText("Tap here to restart launcher for changes to take effect.")
                                .setTicker("Unicon needs to restart your launcher")
                                .setPriority(NotificationCompat.PRIORITY_MIN)
                                .setContentIntent(pendingIntent)
                                .build());
            }
		} else if (result == 2) {
			// The theme package itself was installed or updated, so the cached icons may be stale
			// and the user is asked to reapply the theme.
			if (prefs.getBoolean("restartNotification", true)) {
				Intent promptIntent = new Intent(ctx, ThemeChooserActivity_.class);
				promptIntent.putExtra("reapplyTheme", true);
				PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 1, promptIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                NotificationManager notifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                notifyMgr.notify(
                        1,
                        new NotificationCompat.Builder(ctx)
                                .setSmallIcon(R.drawable.ic_stat_restart)
                                .setContentTitle("Unicon")
                                .setContentText("Tap here to reapply theme for changes to take effect.")
                                .setTicker("Unicon needs to reapply your theme for changes to take effect")
                                .setPriority(NotificationCompat.PRIORITY_MIN)
                                .setContentIntent(pendingIntent)
                                .build());
            }
		}

		// Re-send the install broadcast once, marked as a replacement invoked by Unicon
		if (!intent.getBooleanExtra("InvokedByUnicon", false) && intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// The copy carries InvokedByUnicon. That makes GenerateIcon return 0 at once and keeps
			// this block from firing again, so only one re-send happens per real install.
			Intent installIntent = new Intent(Intent.ACTION_PACKAGE_ADDED);
			installIntent.setData(intent.getData());
			installIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			installIntent.putExtras(intent.getExtras());
			installIntent.putExtra("InvokedByUnicon", true);
			installIntent.putExtra(Intent.EXTRA_REPLACING, true);
			ctx.sendBroadcast(installIntent);
		}
	}

	/**
	 * Returns 0 for any action other than ACTION_PACKAGE_ADDED, for a re-sent broadcast, when no
	 * theme is stored, or when an exception escapes the per-item handlers. Returns 2 for the theme
	 * package and 1 after the prefs commit.
	 */
	public static int GenerateIcon(SharedPreferences prefs, final Context ctx, Intent intent) {
		String installedPkgName;
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			Uri data = intent.getData();
			// A package-added intent carries data like "package:com.example.app", and the
			// scheme-specific part is "com.example.app".
			installedPkgName = data.getEncodedSchemeSpecificPart();
			Log.d(TAG, "GenerateIcon on: " + installedPkgName + ", " + intent.getBooleanExtra("InvokedByUnicon", false));
			// Re-sent broadcasts from onReceive are ignored here, so the icons are built only on
			// the first delivery.
			if (intent.getBooleanExtra("InvokedByUnicon", false)) return 0;

			try {
				final PackageManager pm = ctx.getPackageManager();
				Log.d(TAG, "\tPackageManager loaded");
				// Falls back to xhdpi when the theme chooser has not stored a display density.
				int displayDpi = prefs.getInt("display_dpi", DisplayMetrics.DENSITY_XHIGH);
				String themePackageName = prefs.getString("theme_package_name", null);
				String themePackagePath = prefs.getString("theme_package_path", null);
				String themePresetKey = prefs.getString("theme_custom_icon_preset_key", null);
				Log.d(TAG, "\tTheme: " + themePackageName + ", " + themePackagePath + ": " + (new File(themePackagePath)).exists() + ", " + themePresetKey);
				if (themePackageName == null || themePackagePath == null) return 0;
				Log.d(TAG, "\tTheme: " + themePackageName + " loaded.");

				// Not for themed package
				if (themePackageName.equals(installedPkgName)) return 2;

				Log.d(TAG, "\t...processing...");
				final Gson gson = new Gson();

				IconMaskItem themeIconMask = null;
				IconShader.CompiledIconShader themeIconShader = null;
				ApplicationInfo themePackage = pm.getApplicationInfo(themePackageName, PackageManager.GET_META_DATA);
				Resources r = pm.getResourcesForApplication(themePackage.packageName);
				try {
					// The shader is optional: a missing "shader" XML leaves it null, and a parse
					// failure is only logged rather than aborting icon generation.
					int shaderId = r.getIdentifier("shader", "xml", themePackageName);
					if (shaderId != 0) {
						XmlResourceParser xpp = r.getXml(shaderId);
						themeIconShader = IconShader.parseXml(xpp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d(TAG, "\t...loaded icon shaders.");
				// The mask is stored as JSON by the theme chooser. With no mask stored, the
				// generated-icon stage below is skipped and only explicit replacements apply.
				if (prefs.getString("theme_icon_mask", null) != null) {
					themeIconMask = gson.fromJson(prefs.getString("theme_icon_mask", null), IconMaskItem.class);
				}
				Log.d(TAG, "\t...loaded icon mask.");
				XmlPullParser xrp;
				// Reads appfilter from res/xml when the theme has it, otherwise from
				// assets/appfilter.xml. If that asset is missing, open throws and the whole method
				// returns 0.
				if (r.getIdentifier("appfilter", "xml", themePackage.packageName) == 0) {
					InputStream istr = r.getAssets().open("appfilter.xml");
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					xrp = factory.newPullParser();
					xrp.setInput(istr, "UTF-8");
				}
				else {
					xrp = r.getXml(r.getIdentifier("appfilter", "xml", themePackage.packageName));
				}
				Log.d(TAG, "\t...loaded appfilter.");

				// Collects every item cached for the installed package. It is saved at the end and
				// is also checked with contains so the mask stage does not redo icons already
				// replaced.
				final ArrayList<IconReplacementItem> themeIconsForApp = new ArrayList<IconReplacementItem>();

				MyPrefs_ aaPrefs = new MyPrefs_(ctx);
				// Keys and values are parallel lists: the index of the selected preset key picks
				// its icon list.
				ArrayList<String> presetKeys = Utils.getPresetKeysFromPref(aaPrefs, gson);
                ArrayList<ArrayList<PresetIcon>> presetVals = Utils.getPresetValsFromPref(aaPrefs, gson);
                ArrayList<PresetIcon> customIcons = new ArrayList<PresetIcon>();
                // A null key, "none", or a key no longer in the saved presets leaves customIcons
                // empty, so the preset stage does nothing.
                if (themePresetKey != null && !themePresetKey.equals("none") && presetKeys.contains(themePresetKey)) {
                    customIcons = presetVals.get(presetKeys.indexOf(themePresetKey));
                }
                Log.d(TAG, "\t...loaded presets.");

				// Keys are "package:resourceName" of icons a preset has already replaced, so the
				// appfilter stage can skip the same icon.
				HashMap<String, Integer> haveCustomReplacements = new HashMap<String, Integer>();
                for(PresetIcon presetIcon : customIcons) {
                    try {
                        IconReplacementItem item = presetIcon.getIconReplacementItem();
                        if (item == null) {
                            continue;
                        }
                        // A package with no launcher activity yields a null intent. The resulting
                        // exception is caught below and only that preset is skipped.
                        Intent appIntent = pm.getLaunchIntentForPackage(presetIcon.getPkgName());
                        ComponentName compName = appIntent.getComponent();
                        item.setPackageName(presetIcon.getPkgName());
                        item.setActivityName(compName.getClassName());
                        item.setComponent(compName.flattenToString());

                        // Presets for other packages are skipped, but only after their component
                        // fields were set above.
                        if (!item.getPackageName().equals(installedPkgName)) {
                            continue;
                        }

                        // The replacement image comes from the preset's own theme package, which
                        // need not be the applied theme.
                        Resources themePkgRes = ctx.getPackageManager().getResourcesForApplication(presetIcon.getThemePkgName());

                        ActivityInfo activityInfo = pm.getActivityInfo(pm.getLaunchIntentForPackage(presetIcon.getPkgName()).getComponent(), PackageManager.GET_META_DATA);
                        if (activityInfo == null) {
                            continue;
                        }

                        Log.d(TAG, "Replacing: " + activityInfo.packageName + " -> " + item.getActivityName());
                        Resources r_icon = pm.getResourcesForApplication(presetIcon.getPkgName());
                        // The original icon id and its full resource name form the cache key that
                        // Utils.cacheDrawable uses.
                        item.setOrigRes(activityInfo.getIconResource());
                        item.setOrigResName(r_icon.getResourceName(activityInfo.getIconResource()));
                        // Removing before adding keeps one entry per equal item, so the latest
                        // match wins.
                        if (themeIconsForApp.contains(item)) {
                            themeIconsForApp.remove(item);
                        }
                        themeIconsForApp.add(item);
                        if (item.getOrigRes() != 0) {
                            try {
                                // The activity's icon can belong to another package's resources.
                                // The item is then keyed by the owning package, matching what
                                // cacheDrawable receives.
                                String newPackageName = r_icon.getResourcePackageName(item.getOrigRes());
                                if (!newPackageName.equals(item.getPackageName())) {
                                    item.setPackageName(newPackageName);
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Decodes the replacement at the stored DPI and wraps it with the target
                        // app's Resources.
                        Bitmap bitmapOut = Utils.getBitmapForDensity(themePkgRes, displayDpi, item.getReplacementResName());
                        BitmapDrawable icon = new BitmapDrawable(r_icon, bitmapOut);
                        Utils.cacheDrawable(item.getPackageName(), item.getOrigResName(), icon);
                        // Marks this icon as handled by a preset so the appfilter loop defers to
                        // it.
                        haveCustomReplacements.put(item.getPackageName() + ":" + item.getOrigResName(), 1);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "\t...processed presets.");

				for (IconReplacementItem item : Util.ParseIconReplacements(themePackage.packageName, r, xrp)) {
					// Only APP-type appfilter entries that point at the installed package are
					// applied.
					if (item.getType() == IconReplacementItem.TYPE.APP && item.getPackageName().equals(installedPkgName)) {
						try {
							ActivityInfo activityInfo = pm.getActivityInfo(new ComponentName(item.getPackageName(), item.getActivityName()), PackageManager.GET_META_DATA);
							if (activityInfo == null) {
								continue;
							}
							Resources r_icon = pm.getResourcesForApplication(item.getPackageName());
							item.setOrigRes(activityInfo.getIconResource());
							item.setOrigResName(r_icon.getResourceName(activityInfo.getIconResource()));
							// Preset replacements take priority: when the same package and icon
							// name was set by a preset, the appfilter entry is dropped.
							if (haveCustomReplacements.get(item.getPackageName() + ":" + item.getOrigResName()) != null && haveCustomReplacements.get(item.getPackageName() + ":" + item.getOrigResName()) == 1) {
								continue;
							}
							if (themeIconsForApp.contains(item)) {
								themeIconsForApp.remove(item);
							}
							themeIconsForApp.add(item);
							if (item.getOrigRes() != 0) {
								try {
									String newPackageName = r_icon.getResourcePackageName(item.getOrigRes());
									if (!newPackageName.equals(item.getPackageName())) {
										item.setPackageName(newPackageName);
									}
								} catch (Exception e) {}
							}
							Log.d(TAG, "Replacing: " + activityInfo.packageName + " -> " + item.getActivityName());
							// Unlike presets, appfilter replacements are loaded from the applied
							// theme's resources r.
							Bitmap bitmapOut = Utils.getBitmapForDensity(r, displayDpi, item.getReplacementResName());
							BitmapDrawable icon = new BitmapDrawable(r_icon, bitmapOut);
							Utils.cacheDrawable(item.getPackageName(), item.getOrigResName(), icon);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
                Log.d(TAG, "\t...processed replacements.");

				// Builds masked and shaded icons for the app icon and for each activity icon that
				// no earlier stage covered.
				if (themeIconMask != null) {
					final PackageInfo packageInfo = pm.getPackageInfo(installedPkgName, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
					// take care of the main app
					String iconPackageName = installedPkgName;
					// r_icon is the installed app's Resources and is reused for resolving activity
					// icon names below.
					Resources r_icon = pm.getResourcesForApplication(packageInfo.packageName);
					// A null activity name marks the application-level icon rather than a specific
					// activity.
					IconReplacementItem iconReplacementItem = new IconReplacementItem(packageInfo.packageName, null);
					iconReplacementItem.setOrigRes(packageInfo.applicationInfo.icon);

					iconReplacementItem.setOrigResName(packageInfo.applicationInfo.icon != 0 ? r_icon.getResourceName(packageInfo.applicationInfo.icon) : null);
                    if (packageInfo.applicationInfo.icon != 0) {
                        try {
                            // The resolved owner package is kept in iconPackageName and reused for
                            // every activity item below.
                            iconPackageName = r_icon.getResourcePackageName(packageInfo.applicationInfo.icon);
                            iconReplacementItem.setPackageName(iconPackageName);
                        } catch (Exception e) {
                        }
                    }
					// Skips apps without an icon and icons already replaced. Rendering failures
					// are ignored, so that icon stays unthemed.
					if (packageInfo.applicationInfo.icon != 0 && !themeIconsForApp.contains(iconReplacementItem)) {
						try {
							BitmapDrawable icon = Utils.themeIconWithShader(
									r_icon,
									r,
									displayDpi,
									iconReplacementItem.getOrigRes(),
									themeIconMask,
									themeIconShader);
                            Utils.cacheDrawable(iconReplacementItem.getPackageName(), iconReplacementItem.getOrigResName(), icon);
							themeIconsForApp.add(iconReplacementItem);
						}
						catch (Exception e) { }
					}

					// take care of the activities
					if (packageInfo.activities != null) {
						for (ActivityInfo ai : packageInfo.activities) {
							// Activity items use iconPackageName, which may be the icon's
							// resource-owning package rather than installedPkgName.
							IconReplacementItem item = new IconReplacementItem(iconPackageName, ai.name);
							item.setOrigRes(ai.getIconResource());
							item.setOrigResName(ai.getIconResource() != 0 ? r_icon.getResourceName(ai.getIconResource()) : null);
							// Activities with no icon resource, or whose item is already in the
							// list, are left alone.
							if (ai.getIconResource() != 0 && !themeIconsForApp.contains(item)) {
								try {
									Resources r_icon2 = pm.getResourcesForApplication(packageInfo.packageName);
									BitmapDrawable icon = Utils.themeIconWithShader(
											r_icon2,
											r,
											displayDpi,
											item.getOrigRes(),
											themeIconMask,
											themeIconShader);
									Utils.cacheDrawable(item.getPackageName(), item.getOrigResName(), icon);
									themeIconsForApp.add(item);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					Log.d(TAG, "\t...processed icon mask.");
				}

				// Save the data
				SharedPreferences.Editor editor = prefs.edit();
				// Stores the combined results of all three stages under a per-package key, e.g.
				// "theme_icon_for_com.example.app". The timestamp records when theming last
				// changed.
				editor.putString("theme_icon_for_" + installedPkgName, gson.toJson(themeIconsForApp));
				editor.putLong("theme_last_applied", System.currentTimeMillis());
				// commit writes synchronously, so the saved data is in place before 1 is returned
				// and the restart prompt is shown.
				editor.commit();
				Log.d(TAG, "Updated " + installedPkgName);

				return 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Reached for non-add actions and after any exception caught above.
		return 0;
	}
}
