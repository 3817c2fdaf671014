package sg.zalridor.Unicon;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import com.fenroza.roottools.ex.AsyncShell;
import com.fenroza.roottools.ex.CommandBuilder;
import com.fenroza.roottools.ex.ErrorCode;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.stericson.RootTools.CommandCapture;
import com.stericson.RootTools.RootTools;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sg.zalridor.Unicon.theme.IconMaskItem;
import sg.zalridor.Unicon.theme.IconShader;
import sg.zalridor.Unicon.theme.PresetIcon;

public class Utils {
	private static final String PACKAGE_NAME = "sg.zalridor.Unicon";

	private static final ErrorCode.OutputListener IGNORE_OUTPUT = new ErrorCode.OutputListener() {
		@Override
		public void onResult(int errorCode, List<String> output) {
		}
	};

	public static Bitmap getBitmap(Resources res, int id) {
		return toBitmap(res.getDrawable(id));
	}

	/** fullResName is "pkg:type/name"; dpi 0 means the default density. */
	public static Bitmap getBitmapForDensity(Resources res, int dpi, String fullResName) {
		return toBitmap(res.getDrawableForDensity(res.getIdentifier(fullResName, null, null), dpi));
	}

	private static Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/** The app's cache folder as the root shell and the launcher module see it. */
	public static File getCacheDir(Context context) {
		return new File(Environment.getDataDirectory(), "data/" + context.getPackageName() + "/cache");
	}

	/**
	 * Writes the icon as a world-readable PNG, cache/icons/&lt;pkg&gt;-&lt;resName&gt;.png with '/'
	 * and ':' replaced by '_' (e.g. "com.app-com.app_drawable_icon.png", "__0__-app_drawer.png").
	 */
	public static void cacheDrawable(String pkg, String resName, BitmapDrawable drawable) throws IOException {
		// The cached icons, read by the module in the launcher process
		File iconsDir = new File(Environment.getDataDirectory(), "data/" + PACKAGE_NAME + "/cache/icons");
		iconsDir.mkdirs();
		File file = new File(iconsDir, (pkg + "-" + resName).replace('/', '_').replace(':', '_') + ".png");
		FileOutputStream out = new FileOutputStream(file);
		try {
			drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		file.setReadable(true, false);
	}

	/**
	 * The app's icon scaled by the mask's scale and centred, cut by the iconmask (its opaque pixels
	 * remove the icon), shaded, put over an iconback (chosen by the resource id) and covered by the
	 * iconupon. The result has the iconback's size.
	 */
	public static BitmapDrawable themeIconWithShader(Resources origRes, Resources themeRes, int dpi, int origResId,
			IconMaskItem mask, IconShader.CompiledIconShader shader) {
		Bitmap icon = toBitmap(origRes.getDrawableForDensity(origResId, dpi));
		Bitmap back = getBitmapForDensity(themeRes, dpi, mask.getIconback().get(Math.abs(origResId % mask.getIconback().size())));
		int width = back.getWidth(), height = back.getHeight();
		Rect bounds = new Rect(0, 0, width, height);
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		int scaledWidth = Math.round(width * mask.getScale()), scaledHeight = Math.round(height * mask.getScale());
		int left = (width - scaledWidth) / 2, top = (height - scaledHeight) / 2;
		canvas.drawBitmap(icon, null, new Rect(left, top, left + scaledWidth, top + scaledHeight), paint);
		if (mask.getIconmask() != null) {
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			canvas.drawBitmap(getBitmapForDensity(themeRes, dpi, mask.getIconmask()), null, bounds, paint);
		}
		if (shader != null) {
			shader.apply(out);
		}
		// The iconback goes behind the icon, the iconupon over it
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		canvas.drawBitmap(back, null, bounds, paint);
		paint.setXfermode(null);
		if (mask.getIconupon() != null) {
			canvas.drawBitmap(getBitmapForDensity(themeRes, dpi, mask.getIconupon()), null, bounds, paint);
		}
		return new BitmapDrawable(origRes, out);
	}

	/** The default launcher's package, or null when there is none. */
	private static String getHomePackage(PackageManager pm) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfo == null ? null : resolveInfo.activityInfo.packageName;
	}

	/**
	 * Removes the default launcher's icon database and cache, waiting for the root shell so that a
	 * launcher restart after it finds them gone. Called off the main thread.
	 */
	public static void fixLauncherCache(PackageManager pm) {
		String launcher = getHomePackage(pm);
		if (launcher == null) return;
		CommandCapture command = new CommandCapture(0,
				"rm /data/data/" + launcher + "/databases/app_icons.db*",
				"rm -r /data/data/" + launcher + "/cache/*");
		try {
			RootTools.getShell(true).add(command).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void killLauncher(PackageManager pm) {
		String launcher = getHomePackage(pm);
		if (launcher == null) return;
		AsyncShell.send(true, "am force-stop " + launcher, IGNORE_OUTPUT);
	}

	/** Force-stops the running apps, but this one and the system apps. */
	public static void killAll(PackageManager pm, ActivityManager am) {
		CommandBuilder commands = new CommandBuilder();
		for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
			for (String pkg : process.pkgList) {
				try {
					if (pkg.equals(PACKAGE_NAME) || (pm.getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
				} catch (PackageManager.NameNotFoundException e) {
					continue;
				}
				commands.add("am force-stop " + pkg);
			}
		}
		AsyncShell.send(true, commands, IGNORE_OUTPUT);
	}

	public static void startHome(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Writes the device log to path through the root shell; path, or null when it fails. */
	public static String flushLogcatToFile(String path) {
		CommandCapture command = new CommandCapture(0, "logcat -d -f " + path);
		try {
			RootTools.getShell(true).add(command).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return command.exitCode() == 0 ? path : null;
	}

	/**
	 * Whether the Xposed installer's enabled modules (its shared preferences,
	 * &lt;int name="pkg" value="1" /&gt;) enable pkg; false when they can't be read.
	 */
	public static boolean checkIfModuleIsActivated(String pkg) {
		try {
			FileInputStream in = new FileInputStream(new File(Environment.getDataDirectory(),
					"data/de.robv.android.xposed.installer/shared_prefs/enabled_modules.xml"));
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && "int".equals(parser.getName())
							&& pkg.equals(parser.getAttributeValue(null, "name"))) {
						return "1".equals(parser.getAttributeValue(null, "value"));
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Not installed, or not readable
		}
		return false;
	}

	public static ArrayList<String> getPresetKeysFromPref(MyPrefs_ prefs, Gson gson) {
		return listFromJson(prefs.user_presets_key().get(), gson, new TypeToken<ArrayList<String>>() {}.getType());
	}

	public static ArrayList<String> getPresetLabelsFromPref(MyPrefs_ prefs, Gson gson) {
		return listFromJson(prefs.user_presets_label().get(), gson, new TypeToken<ArrayList<String>>() {}.getType());
	}

	public static ArrayList<ArrayList<PresetIcon>> getPresetValsFromPref(MyPrefs_ prefs, Gson gson) {
		return listFromJson(prefs.user_presets_val().get(), gson, new TypeToken<ArrayList<ArrayList<PresetIcon>>>() {}.getType());
	}

	private static <T> ArrayList<T> listFromJson(String json, Gson gson, Type type) {
		if (TextUtils.isEmpty(json)) return new ArrayList<T>();
		return gson.fromJson(json, type);
	}

	/**
	 * The installed icon packs, found as ThemeChooserActivity finds them: an activity for one of
	 * the launchers' theme intents and an appfilter (xml resource or asset). Sorted by label.
	 */
	public static ArrayList<ApplicationInfo> loadStandardThemeList(final PackageManager pm) {
		String[][] themeIntents = {
				{ "android.intent.action.MAIN", "com.anddoes.launcher.THEME" }, //apex
				{ "org.adw.launcher.THEMES", Intent.CATEGORY_DEFAULT }, //adw
				{ "android.intent.action.MAIN", "com.fede.launcher.THEME_ICONPACK" },
				{ "ginlemon.smartlauncher.THEMES", Intent.CATEGORY_DEFAULT }, //smart
				{ "com.gau.go.launcherex.theme", Intent.CATEGORY_DEFAULT } //go
		};
		ArrayList<String> packageNames = new ArrayList<String>();
		ArrayList<ApplicationInfo> themePackages = new ArrayList<ApplicationInfo>();
		for (String[] themeIntent : themeIntents) {
			Intent intent = new Intent(themeIntent[0]);
			intent.addCategory(themeIntent[1]);
			for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
				String packageName = resolveInfo.activityInfo.packageName;
				if (packageNames.contains(packageName)) continue;
				try {
					Resources themeRes = pm.getResourcesForApplication(packageName);
					if (themeRes.getIdentifier("appfilter", "xml", packageName) == 0) {
						themeRes.getAssets().open("appfilter.xml").close();
					}
					themePackages.add(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
					packageNames.add(packageName);
				} catch (Exception e) {
					// No appfilter: not an icon pack
				}
			}
		}

		Collections.sort(themePackages, new Comparator<ApplicationInfo>() {
			@Override
			public int compare(ApplicationInfo applicationInfo, ApplicationInfo applicationInfo2) {
				return applicationInfo.loadLabel(pm).toString().compareTo(applicationInfo2.loadLabel(pm).toString());
			}
		});
		return themePackages;
	}
}
