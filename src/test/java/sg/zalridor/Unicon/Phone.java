package sg.zalridor.Unicon;

import android.content.Context;
import android.content.pm.PackageParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPackageParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The phone around the app in tests: installed packages, the root shell's record, waiting on the main looper. */
public class Phone {
	/** Installs the fixture apks that the build makes from src/test/fixtures/<name>, as a phone would have them. */
	public static void install(String... fixtures) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		for (String name : fixtures) {
			File apk = new File("target/fixtures/" + name + ".apk");
			PackageParser.Package pkg = ShadowPackageParser.callParsePackage(apk.toPath());
			pkg.applicationInfo.sourceDir = apk.getAbsolutePath();
			shadowOf(ctx.getPackageManager()).addPackageInternal(pkg);
			ShadowPackageManager.resources.put(pkg.packageName, ctx.createPackageContext(pkg.packageName, 0).getResources());
		}
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
	}

	/** The commands that the su stand-in received, in order; the record is emptied. */
	public static List<String> rootCommands() throws Exception {
		File log = new File(System.getenv("SU_STANDIN_LOG"));
		// moved aside before it is read, so a line the stand-in appends meanwhile starts a new record and is not lost
		File taken = new File(log.getPath() + ".taken");
		List<String> lines = log.renameTo(taken) ? Files.readAllLines(taken.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
		taken.delete();
		return lines;
	}

	/** The folder where Utils.cacheDrawable puts the cached icons. */
	public static File iconsDir() {
		return new File(Environment.getDataDirectory(), "data/sg.zalridor.Unicon/cache/icons");
	}

	/** The cached icon for a test app's launcher icon. */
	public static File cachedIcon(String pkg) {
		return new File(iconsDir(), pkg + "-" + pkg + "_drawable_ic_launcher.png");
	}

	/** Empties the icons folder. */
	public static void clearCachedIcons() {
		File[] icons = iconsDir().listFiles();
		for (int i = 0; icons != null && i < icons.length; i++) icons[i].delete();
	}

	/** Reads a PNG (BitmapFactory.decodeFile fails on Java 17 under Robolectric). */
	public static Bitmap decode(File png) throws Exception {
		byte[] bytes = Files.readAllBytes(png.toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
