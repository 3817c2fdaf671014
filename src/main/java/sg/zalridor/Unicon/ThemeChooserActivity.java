/*
 * Lets the user pick an installed icon-pack theme, preview it, and apply it or revert to the
 * system icons. On each resume it checks the app signature, root access and the install state,
 * then rebuilds the theme list on a worker thread. Picking a row swaps in the apply fragment and
 * loads eight random preview icons through an AsyncTask backed by an LRU cache. Applying parses
 * the theme's appfilter, caches one bitmap per replaced icon through Utils.cacheDrawable and
 * writes the icon mappings as JSON into the shared preferences. mThemePackages is shared by both
 * fragments and indexed by list position, with index 0 always null for the system default.
 */
package sg.zalridor.Unicon;

import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fenroza.roottools.ex.AsyncShell;
import com.fenroza.roottools.ex.CommandBuilder;
import com.fenroza.roottools.ex.ErrorCode;
import com.stericson.RootTools.CommandCapture;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import sg.zalridor.Unicon.dialog.ConfirmRebootDialog;
import sg.zalridor.Unicon.dialog.IconAppliedDialog;
import sg.zalridor.Unicon.dialog.PromptActivateModuleDialog;
import sg.zalridor.Unicon.dialog.PromptInstallXposedDialog;
import sg.zalridor.Unicon.dialog.PromptMoveAppDialog;
import sg.zalridor.Unicon.dialog.PromptRestartLauncherDialog;
import sg.zalridor.Unicon.theme.IconMaskItem;
import sg.zalridor.Unicon.theme.IconReplacementItem;
import sg.zalridor.Unicon.theme.IconShader;
import sg.zalridor.Unicon.theme.PresetIcon;
import sg.zalridor.Unicon.theme.Util;

@EActivity(R.layout.activity_theme_chooser)
@WindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)
public class ThemeChooserActivity extends AppCompatActivity implements ThemeListFragment.Listener, ApplyFragment.Listener {

    /**
     * Log tag used by every Log.d call in this class.
     */
    public static String TAG = "Unicon/ThemeChooserActivity";
    /**
     * Name of the preferences file that holds the applied theme's data: package, APK path, icon
     * mappings, mask and drawer icon.
     */
    public static String SHARED_PREFERENCE_NAME = "UNICON_PREFS";
    /**
     * Static and mutable, so it keeps its value across activity instances in the same process.
     * init sets it to "YES" when the companion package's signature matches and back to "OK"
     * otherwise. The thank-you toast shows only while it still equals "OK". So on the first
     * matching resume it is "OK", the toast shows and it becomes "YES", and later resumes stay
     * silent.
     */
    public static String PLEASE_SUPPORT_DEV_BY_NOT_PIRATING = "OK";
    /**
     * Reused from the fragment manager by tag when the activity is recreated, so the same instance
     * is swapped in and out of bottom_fragment.
     */
    ThemeListFragment mThemeListFragment;
    ApplyFragment mApplyFragment;
    /**
     * Generated typed preferences; onApplyTheme reads the saved preset keys and values from them
     * through Utils.
     */
    @Pref
    MyPrefs_ aaPrefs;
    @ViewById(R.id.uninstall)
    Button mUninstallBtn;
    @ViewById(R.id.preview_status)
    TextView mPreviewStatus;
    @ViewById(R.id.preview_icons1)
    ViewGroup mPreviewIcons1;
    @ViewById(R.id.preview_icons2)
    ViewGroup mPreviewIcons2;
    /**
     * Scratch ImageView used only to render the app drawer icon at launcher icon size and copy its
     * drawing cache into a bitmap.
     */
    @ViewById(R.id.app_drawer_generator)
    ImageView mAppDrawerGenerator;
    /**
     * Opened in calledAfterViewInjection; every theme setting this class writes goes through this
     * instance.
     */
    private SharedPreferences mPrefs;
    /**
     * Shared by reference with ThemeListFragment. After each refresh, index 0 is null for "System
     * Default" and indices 1 and up are themes sorted by label. A position equal to size() means
     * the extra row past the last theme.
     */
    private ArrayList<ApplicationInfo> mThemePackages;
    /**
     * Package names already accepted during the current refresh; used so a theme that answers
     * several launcher intents is listed once.
     */
    private ArrayList<String> mThemePackagesList;
    /**
     * Package name of the applied theme as saved in prefs, or null when the default icons are
     * active.
     */
    private String mCurrentSetTheme;
    /**
     * Blocks a second refresh from starting while a worker thread is still filling the list;
     * cleared at the end of the UI-thread part.
     */
    private boolean mIsRefreshingThemeList;

    /**
     * Setup stage found by the last check: 2 means move the app off ASEC, 3 means install the
     * Xposed installer, 4 means activate the module, and 5 means all done, which is then reset to
     * 0.
     */
    private int mInstallStep = 0;
    /**
     * Copy of mInstallStep taken in onPause, so a resume re-shows a setup dialog only when the
     * stage changed (step 4 is the exception).
     */
    private int mInstallStepBeforePause = 0;
    /**
     * Set from the "reapplyTheme" intent extra and consumed once, after the first refresh that
     * finds the saved theme again.
     */
    private boolean mReApplyTheme = false;

    // PackageChangedReceiver
    private PackageChangedReceiver packageChangedReceiver;

    // For refresh preview icons
    private HashMap<String, ArrayList<IconReplacementItem>> mPreviewIconsItemsCache;
    /**
     * Preview drawables per theme package. The cache is sized in bitmap bytes, so large icon packs
     * push older themes out.
     */
    private LruCache<String, ArrayList<Drawable>> mPreviewIconsCache;
    /**
     * The last preview task started. It is cancelled when another theme is previewed, so a late
     * result from a previous selection does not overwrite the views.
     */
    private PreviewIconsTask mPreviewIconsTask;

    /**
     * Held so the activation prompt can be dismissed as soon as a later check finds the module
     * active.
     */
    private DialogFragment mPromptActivateModuleDialog;

    @ViewById(R.id.theme_short_info)
    ViewGroup mThemeShortInfo;

    @ViewById(R.id.title)
    TextView mThemeTitle;

    @ViewById(R.id.icon)
    ImageView mIconImage;
    /**
     * Counts how often the options menu has been prepared; the debug-log item stays hidden until
     * the count reaches 5.
     */
    private int sendDebugLogCounter = 0;

    /**
     * Evicts only the drawable list, not the parsed appfilter items in mPreviewIconsItemsCache.
     * setSelectedTheme then starts a new task that draws another random set of eight from the
     * already parsed list.
     */
    void refreshPreviewIcons() {
        mPreviewIconsCache.remove(mThemePackages.get(mApplyFragment.getThemeIndex()).packageName);
        setSelectedTheme(mApplyFragment.getThemeIndex());
    }

    /**
     * Both preview rows act the same way on tap: a new random sample for the shown theme.
     */
    @Click(R.id.preview_icons1)
    void refreshPreviewIcons1() {
        refreshPreviewIcons();
    }

    @Click(R.id.preview_icons2)
    void refreshPreviewIcons2() {
        refreshPreviewIcons();
    }

    /**
     * Starts the system uninstall screen for the shown theme. Its result arrives in
     * onActivityResult, which refreshes the list, and the UI goes back to the list right away
     * rather than waiting.
     */
    @Click(R.id.uninstall)
    void uninstallTheme() {
        Uri packageUri = Uri.parse("package:"+mThemePackages.get(mApplyFragment.getThemeIndex()).packageName);
        Intent uninstallIntent =
                new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
        startActivityForResult(uninstallIntent, 0);

        showThemeListFragment();
    }

    /**
     * Runs once the views are bound, before onResume, so every field used by refreshThemeList and
     * the check flow is ready by the first resume.
     */
    @AfterViews
    void calledAfterViewInjection() {
        mPrefs = getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_WORLD_READABLE);
        mCurrentSetTheme = mPrefs.getString("theme_package_name", null);
        // After a configuration change the old fragments are still registered under their tags;
        // reusing them keeps one instance of each.
        mThemeListFragment = (ThemeListFragment) getFragmentManager().findFragmentByTag(ThemeListFragment.TAG);
        if (mThemeListFragment == null) {
            mThemeListFragment = ThemeListFragment_.builder().build();
        }
        mApplyFragment = (ApplyFragment) getFragmentManager().findFragmentByTag(ApplyFragment.TAG);
        if (mApplyFragment == null) {
            mApplyFragment = ApplyFragment_.builder().build();
        }
        // Registers this activity as the apply fragment's callback target for onApplyTheme,
        // getThemePkgName and the related calls.
        mApplyFragment.setInitData(this);

        // Initialize preview icons cache
        mPreviewIconsItemsCache = new HashMap<String, ArrayList<IconReplacementItem>>();
        // 6 MiB budget measured by sizeOf. For example, eight 192x192 ARGB_8888 icons take 8 ×
        // 147,456 = 1,179,648 bytes, so about five themes stay cached before the least recently
        // used one is evicted.
        final int cacheSize = 6 * 1024 * 1024;
        mPreviewIconsCache = new LruCache<String, ArrayList<Drawable>>(cacheSize) {

            @Override
            protected int sizeOf(String key, ArrayList<Drawable> value) {
                // Only bitmap-backed drawables with a bitmap count toward the budget; any other
                // drawable adds 0 bytes.
                int bytes = 0;
                for (Drawable d : value) {
                    if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
                        bytes = bytes+((BitmapDrawable) d).getBitmap().getByteCount();
                    }
                }
                return bytes;
            }
        };

        mThemePackagesList = new ArrayList<String>();
        mThemePackages = new ArrayList<ApplicationInfo>();
        // The fragment gets the same list object, so the in-place clear and addAll in
        // refreshThemeList show up in it after notifyDataSetChanged.
        mThemeListFragment.setInitData(mThemePackages, 0, this);

        // Resize preview status label
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int iconSize = activityManager.getLauncherLargeIconSize();
        // The status label takes the height of two icon rows plus 58dp so it fills the preview
        // area. For example, 96px icons at density 2.0 give 192 + 116 = 308px.
        mPreviewStatus.getLayoutParams().height = iconSize*2 + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58, getResources().getDisplayMetrics());

        // Extras let the caller open this screen with the restart-launcher prompt shown, or with
        // the saved theme applied again automatically.
        if (getIntent().getBooleanExtra("promptRestartLauncher", false)) {
            PromptRestartLauncherDialog.newInstance().show(getFragmentManager(), "promptRestartLauncherDialog");
        }

        if (getIntent().getBooleanExtra("reapplyTheme", false)) {
            mReApplyTheme = true;
        }

        showThemeListFragment();
    }

    /**
     * Called for every result, including the uninstall screen, without checking requestCode, so
     * the list always reflects the packages now installed.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refreshThemeList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity. Only installs and changes are in the filter; uninstalls started here are
        // picked up through onActivityResult instead.
        packageChangedReceiver = new PackageChangedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addDataScheme("package");
        registerReceiver(packageChangedReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(packageChangedReceiver);

        super.onDestroy();
    }

    /**
     * Each resume runs the signature, root and setup checks again and rebuilds the theme list, so
     * returning from the installer or from settings updates the state.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkRequirementsAndInitIfNeeded();
        refreshThemeList();
    }

    /**
     * Stops at once if init fails its signature check, which also finishes the activity. Otherwise
     * it asks AsyncShell for root behind a blocking progress dialog, and the checks below run only
     * in the listener.
     */
    private void checkRequirementsAndInitIfNeeded() {
        if (!init()) return;
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Checking for root...", true);
        AsyncShell.gotRoot(new ErrorCode.OutputListener() {
            @Override
            public void onResult(int errorCode, List<String> output) {
                // Any non-zero code from the root check counts as no root: the app shows a toast
                // and closes.
                if (errorCode != 0) {
                    Toast.makeText(ThemeChooserActivity.this, "Unicon need root access!", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    finish();
                    return;
                }

                progressDialog.dismiss();

                // Check if app is installed in ASEC
                if (mInstallStep < 2) {
                    if (appIsInstalledInMountASEC()) {
                        mInstallStep = 2;
                    }
                }

                // Check for Xposed
                if (mInstallStep < 3) {
                    if (!appIsInstalledInMountASEC() && !checkForXposedInstaller()) {
                        mInstallStep = 3;
                    }
                }

                // Check for Xposed module activation
                if (mInstallStep < 4) {
                    if (checkForXposedInstaller() && !Utils.checkIfModuleIsActivated(getPackageName())) {
                        mInstallStep = 4;
                    }
                }

                // If Xposed module activated, we disable the Activate module Dialog
                if (mInstallStep < 5) {
                    // Reaching step 5 needs all three conditions at once: not on ASEC, installer
                    // present and module active.
                    if (!appIsInstalledInMountASEC() && checkForXposedInstaller() && Utils.checkIfModuleIsActivated(getPackageName())) {
                        if (mPromptActivateModuleDialog != null) {
                            mPromptActivateModuleDialog.dismiss();
                            mPromptActivateModuleDialog = null;
                        }
                        mInstallStep = 5;
                    }
                }

                // Step 4 is always re-evaluated. That way, coming back from the installer with the
                // module still inactive shows the prompt again, even though the step did not
                // change since onPause.
                if (mInstallStepBeforePause != mInstallStep ||
                        mInstallStep == 4) {
                    switch (mInstallStep) {
                        case 2:
                            // Looks the dialog up by tag first, so a dialog restored after
                            // recreation is shown again instead of a second copy being stacked.
                            Fragment dialog = getFragmentManager().findFragmentByTag("PromptMoveAppDialog");
                            if (dialog == null) {
                                dialog = PromptMoveAppDialog.newInstance();
                            }
                            if (!dialog.isAdded()) {
                                ((DialogFragment)dialog).show(getFragmentManager(), "PromptMoveAppDialog");
                            }
                            break;
                        case 3:
                            dialog = getFragmentManager().findFragmentByTag("PromptInstallXposedDialog");
                            if (dialog == null) {
                                dialog = PromptInstallXposedDialog.newInstance();

                                ((PromptInstallXposedDialog)dialog).setListener(new PromptInstallXposedDialog.XposedInstalledListener() {
                                    @Override
                                    public void success() {
                                        checkRequirementsAndInitIfNeeded();
                                    }

                                    @Override
                                    public void failed() {
                                        Toast.makeText(ThemeChooserActivity.this, "Failed to install Xposed Installer! Report issue to dev: support@unicon.example", Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                });
                            }
                            if (!dialog.isAdded()) {
                                ((DialogFragment) dialog).show(getFragmentManager(), "PromptInstallXposedDialog");
                            }
                            break;
                        case 4:
                            dialog = getFragmentManager().findFragmentByTag("PromptActivateModuleDialog");
                            // Prefers the held reference, then a restored fragment with the same
                            // tag, and only then creates a new one. It is shown only if it is
                            // neither added nor visible.
                            if (mPromptActivateModuleDialog == null) {
                                if (dialog != null) {
                                    mPromptActivateModuleDialog = (DialogFragment) dialog;
                                }
                                else {
                                    mPromptActivateModuleDialog = PromptActivateModuleDialog.newInstance(true);
                                }
                            }
                            if (!mPromptActivateModuleDialog.isAdded() && !mPromptActivateModuleDialog.isVisible()) {
                                mPromptActivateModuleDialog.show(getFragmentManager(), "PromptActivateModuleDialog");
                            }
                            break;
                        case 5:
                            // Once setup is complete the step returns to 0, so the next pass
                            // starts the checks from the beginning.
                            mInstallStep = 0;
                            break;
                    }
                }

                // Create icons cache dir if it doesn't exist
                File iconsCache = new File(getCacheDir().getAbsolutePath() + "/icons");
                if (!iconsCache.exists()) {
                    try {
                        AsyncShell.send(true, new CommandBuilder()
                            .add("mkdir " + getCacheDir().getAbsolutePath() + "/icons")
                            .add("chmod 777 " + getCacheDir().getAbsolutePath() + "/icons"),
                                new ErrorCode.OutputListener() {
                                    @Override
                                    public void onResult(int errorCode, List<String> output) {

                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // If the app is no longer installed in ASEC, clean up the tmp.apk
                if (!appIsInstalledInMountASEC()) {
                    try {
                        Runtime.getRuntime().exec("rm " + Utils.getCacheDir(ThemeChooserActivity.this).getAbsolutePath() + "/tmp.apk");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Returns false, so after a successful apply with the module activated, the confirm-reboot
     * dialog is shown rather than the applied dialog with a launcher kill.
     */
    public boolean isModActive() {
        return false;
    }

    /**
     * Saves the current step so the next resume can tell whether it changed.
     */
    @Override
    public void onPause() {
        super.onPause();
        mInstallStepBeforePause = mInstallStep;
    }

    /**
     * True when the Xposed installer package is installed; NameNotFoundException is the only path
     * to false.
     */
    private boolean checkForXposedInstaller() {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo("de.robv.android.xposed.installer", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The test is a substring match on the app's sourceDir; a path containing "asec/" means the
     * app is installed on secure external storage.
     */
    private boolean appIsInstalledInMountASEC() {
        return getApplicationInfo().sourceDir.contains("asec/");
    }

    /**
     * Group 0 holds only the hidden "Send Debug Log" item; everything else is group 1. The last
     * two items are disabled so they act as read-only info rows. Item ids 0 to 4 are the ones
     * handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "Send Debug Log");
        menu.add(1, 1, 1, "Restart Launcher");
        menu.add(1, 2, 2, "Reboot Device");
        MenuItem notification = menu.add(1, 3, 3, "Enable Notifications");
        notification.setCheckable(true);
        notification.setChecked(mPrefs.getBoolean("restartNotification", true));
        menu.add(1, 4, 4, "Community & Support");
        MenuItem about = menu.add(1, 5, 5, getResources().getString(R.string.app_name)+" "+getResources().getString(R.string.version_name));
        about.setEnabled(false);
        about = menu.add(1, 6, 6, "\u00A92015 Alex Example");
        about.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs each time the menu is about to show. On the fifth and later openings the counter is at
     * least 5, and the debug-log group appears. getItem(3) is the fourth item added, the
     * notification toggle, refreshed from prefs every time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        sendDebugLogCounter++;
        if (sendDebugLogCounter < 5) {
            menu.setGroupVisible(0, false);
        } else {
            menu.setGroupVisible(0, true);
        }
        menu.getItem(3).setChecked(mPrefs.getBoolean("restartNotification", true));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back only when the list is not showing. There is no return here, so the checks
        // below still run; no other branch matches the home id, and the call ends at super.
        if (item.getItemId() == android.R.id.home &&
                getFragmentManager().findFragmentByTag(ThemeListFragment.TAG) == null) {
            onBackPressed();
        }
        // Needs both the installer's error log and a successful logcat dump. If either is missing
        // it returns false and nothing is sent. Otherwise both files are attached as file URIs to
        // a multi-send email chooser.
        if (item.getItemId() == 0) {
            final String debugLog = "/data/data/de.robv.android.xposed.installer/log/error.log";
            if (!new File(debugLog).exists()) return false;
            final String logcat = Utils.getCacheDir(this)+"/logcat.txt";
            if (Utils.flushLogcatToFile(logcat) == null) return false;
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("message/rfc822");
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(Uri.parse("file://"+debugLog));
            uris.add(Uri.parse("file://"+logcat));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@unicon.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "[Unicon] Xposed Debug Log" );
            intent.putExtra(Intent.EXTRA_STREAM, uris);
            intent.putExtra(Intent.EXTRA_TEXT, "Please type in your issue here..." );
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, "Send debug log through email:"));
            return true;
        }
        if (item.getItemId() == 1) {
            PromptRestartLauncherDialog.newInstance().show(getFragmentManager(), "promptRestartLauncherDialog");
            return true;
        }
        if (item.getItemId() == 2) {
            ConfirmRebootDialog.newInstance().show(getFragmentManager(), "confirmRebootDialog");
            return true;
        }
        // Flips the check mark, then stores the new state synchronously with commit. This branch
        // does not return true, so the call still falls through to super.
        if (item.getItemId() == 3) {
            item.setChecked(!item.isChecked());
            mPrefs.edit().putBoolean("restartNotification", item.isChecked()).commit();
        }
        else if (item.getItemId() == 4) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/unicon"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * From the list, back behaves as usual and leaves the activity; from the apply screen it only
     * slides back to the list.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().findFragmentByTag(ThemeListFragment.TAG) != null) {
            super.onBackPressed();
        }
        else {
            showThemeListFragment();
        }
    }

    /**
     * Swaps the list fragment in under its tag, which other methods use to tell which screen is
     * showing. It also hides the preview and theme-info views and turns off the up button.
     */
    void showThemeListFragment() {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.bottom_fragment, mThemeListFragment, ThemeListFragment.TAG)
                .commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        mPreviewIcons1.setVisibility(View.GONE);
        mPreviewIcons2.setVisibility(View.GONE);
        mPreviewStatus.setVisibility(View.GONE);
        mThemeShortInfo.setVisibility(View.GONE);
    }

    /**
     * Shows the preview area before the swap. The theme's package name (null for index 0) and its
     * index are handed to the apply fragment before it is attached, so the fragment reads them
     * once attached.
     */
    void showApplyFragment(int themeIndex) {
        mPreviewIcons1.setVisibility(View.VISIBLE);
        mPreviewIcons2.setVisibility(View.VISIBLE);
        mPreviewStatus.setVisibility(View.VISIBLE);
        mThemeShortInfo.setVisibility(View.VISIBLE);

        String packageName = null;
        if (mThemePackages.get(themeIndex) != null) {
            packageName = mThemePackages.get(themeIndex).packageName;
        }
        mApplyFragment.mPackageName = packageName;

        mApplyFragment.setThemeIndex(themeIndex);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.bottom_fragment, mApplyFragment, ApplyFragment.TAG)
                .commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * A position equal to size() is the row past the last theme and opens a store search. Any
     * other position shows the apply screen and loads that theme's icon, title and preview.
     */
    @Override
    public void onThemeSelected(int position) {
        if (position == mThemePackages.size()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=nova+apex+theme"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else {
            showApplyFragment(position);
            setSelectedTheme(position);
        }
    }

    /**
     * Index 0 holds null, so it shows the app's own launcher icon, the label "System Default" and
     * "No Preview". The uninstall button is hidden only for index 0. If the theme's own icon
     * cannot be loaded, the app icon is used instead.
     */
    void setSelectedTheme(int i) {
        ApplicationInfo applicationInfo = mThemePackages.get(i);
        if (applicationInfo != null) {
            try {
                mIconImage.setImageBitmap(Utils.getBitmap(getPackageManager().getResourcesForApplication(applicationInfo.packageName), applicationInfo.icon));
            } catch (Exception e) {
                mIconImage.setImageBitmap(Utils.getBitmap(getResources(), R.drawable.ic_launcher));
                e.printStackTrace();
            }
            mThemeTitle.setText(applicationInfo.loadLabel(getPackageManager()).toString());
            previewIcons(applicationInfo);
        }
        else {
            mIconImage.setImageBitmap(Utils.getBitmap(getResources(), R.drawable.ic_launcher));
            mThemeTitle.setText("System Default");
            previewIcons(null);
        }
        if (i == 0) {
            mUninstallBtn.setVisibility(View.GONE);
        }
        else {
            mUninstallBtn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * While disabled, the window's spinner runs. Uninstall also stays off whenever the checked row
     * is the applied theme, even if enabled is true.
     */
    private void toggleActionsButton(boolean enabled) {
        setProgressBarIndeterminateVisibility(!enabled);
        if (mThemeListFragment.getCheckedItemPosition() == mThemeListFragment.getCurrentSetThemeIndex()) {
            mUninstallBtn.setEnabled(false);
        }
        else {
            mUninstallBtn.setEnabled(enabled);
        }
    }

    /**
     * Adds to themePackages each package whose activities match the action and category, and
     * records its name in mThemePackagesList. A package counts as a theme only if it has an
     * xml/appfilter resource or an assets/appfilter.xml; if neither exists, open throws and the
     * package is skipped. One bad package only skips itself, because the exception is caught
     * inside the loop.
     */
    private void loadThemeListFor(final ArrayList<ApplicationInfo> themePackages, String intentName, String intentCat) {
        PackageManager pm = getPackageManager();

        try {
            final Intent intent = new Intent(intentName);
            intent.addCategory(intentCat);
            List<ResolveInfo> themes = pm.queryIntentActivities(intent, 0);
            for (int i = 0; i < themes.size(); i++) {
                try {
                    String packageName = themes.get(i).activityInfo.packageName;
                    ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

                    if (mThemePackagesList.contains(packageName)) {
                        continue;
                    }

                    // Test if this is really a theme.
                    Resources themeRes = getPackageManager().getResourcesForApplication(packageName);
                    if (themeRes.getIdentifier("appfilter", "xml", packageName) == 0) {
                        InputStream is = themeRes.getAssets().open("appfilter.xml");
                        if (is == null) continue;
                        is.close();
                    }

                    mThemePackagesList.add(packageName);
                    themePackages.add(appInfo);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The UI-thread part first resets the list to just the null default entry. A worker thread
     * then queries the five launcher theme intents, sorts the results by label and posts them
     * back. The UI thread appends them, marks the applied row and clears the busy flag.
     */
    private void refreshThemeList() {
        if (mIsRefreshingThemeList) return;
        mIsRefreshingThemeList = true;

        toggleActionsButton(false);

        mThemePackagesList.clear();
        mThemePackages.clear();
        mThemePackages.add(null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ApplicationInfo> themePackages = new ArrayList<ApplicationInfo>();
                // Results from all intents go into one temporary list. A package answering several
                // intents is kept once, because mThemePackagesList is shared across the calls.
                loadThemeListFor(themePackages, "android.intent.action.MAIN", "com.anddoes.launcher.THEME"); //apex
                loadThemeListFor(themePackages, "org.adw.launcher.THEMES", Intent.CATEGORY_DEFAULT); //adw
                loadThemeListFor(themePackages, "android.intent.action.MAIN", "com.fede.launcher.THEME_ICONPACK");
                loadThemeListFor(themePackages, "ginlemon.smartlauncher.THEMES", Intent.CATEGORY_DEFAULT); //smart
                loadThemeListFor(themePackages, "com.gau.go.launcherex.theme", Intent.CATEGORY_DEFAULT); //go
                final PackageManager pm = getPackageManager();

                // String.compareTo is case-sensitive, so uppercase labels sort before lowercase
                // ones; for example "Zeta" comes before "apex".
                Collections.sort(themePackages, new Comparator<ApplicationInfo>() {
                    @Override
                    public int compare(ApplicationInfo applicationInfo, ApplicationInfo applicationInfo2) {
                        return applicationInfo.loadLabel(pm).toString().compareTo(applicationInfo2.loadLabel(pm).toString());
                    }
                });

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mThemePackages.addAll(themePackages);
                        // Starts at 1 to skip the null default entry; the first package match sets
                        // the applied row.
                        for (int i=1; i < mThemePackages.size(); i++) {
                            if (mThemePackages.get(i).packageName.equals(mCurrentSetTheme)) {
                                mThemeListFragment.setCurrentSetThemeIndex(i);
                                break;
                            }
                        }
                        mThemeListFragment.notifyDataSetChanged();
                        toggleActionsButton(true);

                        // Reapplies only when the saved theme is still in the list at the recorded
                        // index. executePendingTransactions attaches the apply fragment before
                        // onApplyTheme is called on it.
                        if (mReApplyTheme) {
                            mReApplyTheme = false;
                            int index = mThemeListFragment.getCurrentSetThemeIndex();
                            if (index > 0 && index < mThemePackages.size() && mThemePackages.get(index).packageName.equals(mCurrentSetTheme)) {
                                onThemeSelected(index);
                                getFragmentManager().executePendingTransactions();
                                mApplyFragment.onApplyTheme();
                            }
                        }
                        mIsRefreshingThemeList = false;
                    }
                });
            }
        }).start();

    }

    /**
     * Parses the theme's appfilter once per package and keeps the parsed items in
     * mPreviewIconsItemsCache, then decodes eight random replacement icons at the launcher
     * density. Any failure returns null, which the task shows as "No Preview". An empty item list
     * also ends that way, because nextInt(0) throws IllegalArgumentException.
     */
    private ArrayList<Drawable> getIconPreviews(ApplicationInfo themePackage) {
        ArrayList<Drawable> list;
        ArrayList<IconReplacementItem> iconReplacementItemArrayList;
        Resources themeRes;
        try {
            list = new ArrayList<Drawable>();
            iconReplacementItemArrayList = mPreviewIconsItemsCache.get(themePackage.packageName);
            themeRes = getPackageManager().getResourcesForApplication(themePackage.packageName);

            final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            int densityDpi = activityManager.getLauncherLargeIconDensity();
            if (iconReplacementItemArrayList == null) {
                XmlPullParser xrp;
                // A compiled xml/appfilter resource wins. Without one, the raw
                // assets/appfilter.xml is read with a namespace-aware pull parser.
                if (themeRes.getIdentifier("appfilter", "xml", themePackage.packageName) == 0) {
                    InputStream istr = themeRes.getAssets().open("appfilter.xml");
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    xrp = factory.newPullParser();
                    xrp.setInput(istr, "UTF-8");
                } else {
                    int appFilterId = themeRes.getIdentifier("appfilter", "xml", themePackage.packageName);
                    xrp = themeRes.getXml(appFilterId);
                }

                iconReplacementItemArrayList = Util.ParseIconReplacements(themePackage.packageName,
                        themeRes, xrp);
                mPreviewIconsItemsCache.put(themePackage.packageName, iconReplacementItemArrayList);
            }
            Log.d(TAG, iconReplacementItemArrayList.toString());

            Random rand = new Random();
            ArrayList<Integer> used = new ArrayList<Integer>();
            int retries = 0;
            // Repeated replacement resources are retried, but there are at most 8 retries across
            // the whole loop. For example, with only 3 distinct icons, the first 3 slots differ, 8
            // retries are spent on repeats, and the remaining slots take repeats anyway. The list
            // therefore always ends with eight entries.
            for (int i = 0; i < 8; i++) {
                IconReplacementItem item = iconReplacementItemArrayList.get(rand.nextInt(iconReplacementItemArrayList.size()));
                if (used.contains(item.getReplacementRes()) && retries < 8) {
                    i--;
                    retries++;
                    continue;
                }
                used.add(item.getReplacementRes());

                Bitmap bitmapOut = Utils.getBitmapForDensity(themeRes, densityDpi, item.getReplacementResName());

                Drawable icon = new BitmapDrawable(getResources(), bitmapOut);
                list.add(icon);
            }
        } catch (Exception e) {
            list = null;
            e.printStackTrace();
        }

        return list;
    }

    /**
     * A null theme shows "No Preview" without starting a task. Otherwise any running task is
     * cancelled. A cache hit calls onPostExecute directly on the UI thread, so onPreExecute and
     * the worker never run; a miss runs the task.
     */
    public void previewIcons(ApplicationInfo applicationInfo) {
        if (applicationInfo == null) {
            mPreviewIcons1.setVisibility(View.GONE);
            mPreviewIcons2.setVisibility(View.GONE);
            mPreviewStatus.setText("No Preview");
            mPreviewStatus.setVisibility(View.VISIBLE);
        }
        else {
            if (mPreviewIconsTask != null) {
                mPreviewIconsTask.cancel(true);
            }

            ArrayList<Drawable> drawables = mPreviewIconsCache.get(applicationInfo.packageName);
            mPreviewIconsTask = new PreviewIconsTask();
            if (drawables == null) {
                mPreviewIconsTask.execute(applicationInfo);
            }
            else {
                mPreviewIconsTask.onPostExecute(drawables);
            }
        }
    }

    /**
     * Preset keys and values are parallel lists read from prefs, and a key's index selects its
     * icon list. A null key, "none" or an unknown key leaves the custom list empty. The theme at
     * the apply fragment's index is then applied, with null meaning revert.
     */
    @Override
    public void onApplyTheme(boolean useIconMask, String presetKey) {
        Gson gson = new Gson();
        ArrayList<String> presetKeys = Utils.getPresetKeysFromPref(aaPrefs, gson);
        ArrayList<ArrayList<PresetIcon>> presetVals = Utils.getPresetValsFromPref(aaPrefs, gson);
        ArrayList<PresetIcon> customIcons = new ArrayList<PresetIcon>();
        if (presetKey != null && !presetKey.equals("none") && presetKeys.contains(presetKey)) {
            customIcons = presetVals.get(presetKeys.indexOf(presetKey));
        }
        tryAndApplyIcon(useIconMask, mThemePackages.get(mApplyFragment.getThemeIndex()), presetKey, customIcons);
    }

    /**
     * Returns null when the apply screen shows the default entry at index 0.
     */
    @Override
    public String getThemePkgName() {
        ApplicationInfo themePackage = mThemePackages.get(mApplyFragment.getThemeIndex());
        return themePackage == null ? null : themePackage.packageName;
    }

    /**
     * Lets the APK copy failure be caught apart from other errors, so the user sees the
     * storage-specific toast.
     */
    private class InternalStorageInsufficientSpaceException extends Exception {
        private InternalStorageInsufficientSpaceException() {
            super("Failed to copy theme to external storage: Insufficient space or permission");
        }
    }

    /**
     * A user-started apply, so the final dialog is shown (silent is false).
     */
    private void tryAndApplyIcon(boolean useIconMask, final ApplicationInfo themePackage, final String presetKey, final ArrayList<PresetIcon> customIcons) {
        tryAndApplyIcon(useIconMask, themePackage, presetKey, customIcons, false);
    }

    /**
     * Disables the actions and shows a blocking progress dialog. All work then runs on a new
     * thread, and the results reach the UI through runOnUiThread. A null themePackage takes the
     * revert path; anything else takes the full apply path.
     */
    private void tryAndApplyIcon(final boolean useIconMask, final ApplicationInfo themePackage, final String presetKey, final ArrayList<PresetIcon> customIcons, final boolean silent) {
        toggleActionsButton(false);

        final ProgressDialog progressDialog = ProgressDialog.show(this, "",
                useIconMask ? "Applying icon pack..." : "Applying icon pack without masks...", true);

        if (themePackage == null) {
            // Revert to default
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Revert removes every theme key, including each per-package theme_icon_for_
                    // entry. It commits synchronously, then deletes the cached icons and the
                    // copied APK through a root shell without waiting for the result.
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.remove("display_dpi");
                    editor.remove("theme_package_name");
                    editor.remove("theme_package_path");

                    for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
                        if (entry.getKey().contains("theme_icon_for_")) {
                            editor.remove(entry.getKey());
                            Log.d(TAG, "Found " + entry.getKey() + "... cleared!");
                        }
                    }
                    editor.remove("theme_icon_packages");
                    editor.remove("theme_custom_icon_preset_key");
                    editor.remove("theme_icon_redirections");
                    editor.remove("theme_icon_mask");
                    editor.remove("theme_app_drawer_icon");
                    editor.remove("theme_app_drawer_preseticon");
                    editor.remove("theme_icon_mask_enabled");
                    editor.commit();
                    AsyncShell.send(true, new CommandBuilder()
                            .add("rm /data/data/" + getPackageName() + "/cache/icons/*")
                            .add("rm " + Utils.getCacheDir(ThemeChooserActivity.this).getAbsolutePath() + "/current_theme.apk"),
                        new ErrorCode.OutputListener() {
                            @Override
                            public void onResult(int errorCode, List<String> output) {
                            }
                        });
                    // Sets the default as applied on the worker thread before posting the UI
                    // steps. The list refresh then finds no saved theme, so it marks no other row.
                    mCurrentSetTheme = null;
                    mThemeListFragment.setCurrentSetThemeIndex(0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            // Back returns to the list, the list is rebuilt, and the launcher is
                            // killed so it reloads icons. Silent reverts, used after a failed
                            // apply, skip the applied dialog.
                            onBackPressed();
                            refreshThemeList();
                            Utils.killLauncher(getPackageManager());
                            if (!silent) {
                                IconAppliedDialog.newInstance().show(getFragmentManager(), "dialog");
                            }
                        }
                    });
                }
            }).start();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    Gson gson = new Gson();

                    HashMap<String, ArrayList<IconReplacementItem>> iconReplacementsHashMap = new HashMap<String, ArrayList<IconReplacementItem>>();

                    String themePackagePath = themePackage.sourceDir;

                    // Runs the cache cleanup through RootTools and blocks until it finishes, so no
                    // icons from the previous theme remain when the new ones are written.
                    CommandCapture cleanCacheCmd = new CommandCapture(0,
                            "rm /data/data/" + getPackageName() + "/cache/icons/*",
                            "rm " + Utils.getCacheDir(ThemeChooserActivity.this).getAbsolutePath() + "/current_theme.apk");
                    RootTools.getShell(true).add(cleanCacheCmd).waitForFinish();

                    // Load Theme appfilter
                    PackageManager pm = getPackageManager();
                    Resources themeRes = getPackageManager().getResourcesForApplication(themePackage.packageName);
                    // Two parsers are needed because a pull parser only moves forward. One is
                    // consumed by ParseIconReplacements and the other by ParseIconMask.
                    XmlPullParser xrp;
                    XmlPullParser xrp2;
                    if (themeRes.getIdentifier("appfilter", "xml", themePackage.packageName) == 0) {
                        InputStream istr = themeRes.getAssets().open("appfilter.xml");
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        xrp = factory.newPullParser();
                        xrp.setInput(istr, "UTF-8");

                        // Open 2nd stream for icon mask
                        istr = themeRes.getAssets().open("appfilter.xml");
                        factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        xrp2 = factory.newPullParser();
                        xrp2.setInput(istr, "UTF-8");
                    } else {
                        int appFilterId = themeRes.getIdentifier("appfilter", "xml", themePackage.packageName);
                        xrp = themeRes.getXml(appFilterId);
                        xrp2 = themeRes.getXml(appFilterId);
                    }

                    // Clear prefs that have previous theme data
                    editor.putString("theme_icon_mask", null);
                    for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
                        if (entry.getKey().contains("theme_icon_for_")) {
                            editor.remove(entry.getKey());
                        }
                    }
                    editor.remove("theme_package_name");
                    editor.remove("theme_package_path");
                    editor.remove("theme_custom_icon_preset_key");
                    editor.remove("theme_app_drawer_icon");
                    editor.remove("theme_app_drawer_preseticon");
                    editor.remove("theme_icon_mask_enabled");
                    editor.commit();

                    final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    int densityDpi = activityManager.getLauncherLargeIconDensity();
                    // Stored in the same editor and saved only by the final commit.
                    editor.putInt("display_dpi", densityDpi);

                    // For custom icons
                    HashMap<String, Integer> haveCustomReplacements = new HashMap<String, Integer>();

                    // Saved right away with its own editor, separate from the final commit.
                    mPrefs.edit().putInt("theme_app_drawer_icon_type", mApplyFragment.getAppDrawerIconType()).apply();
                    // Type 2: app drawer icon picked from a preset
                    if (mApplyFragment.getAppDrawerIconType() == ApplyFragment.APP_DRAWER_ICON_TYPE_CUSTOM) {
                        final PresetIcon appDrawerIcon = mApplyFragment.getAppDrawerIcon();
                        final Resources appDrawerRes = themeRes;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String[] resFullName = appDrawerIcon.getIconReplacementItem().getReplacementResName().split("/");
                                    String[] resPkgNameAndType = resFullName[0].split(":");
                                    int resId = appDrawerRes.getIdentifier(resFullName[1], resPkgNameAndType[1], resPkgNameAndType[0]);

                                    final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                                    int iconSize = activityManager.getLauncherLargeIconSize();

                                    mAppDrawerGenerator.setImageDrawable(appDrawerRes.getDrawable(resId));
                                    mAppDrawerGenerator.setDrawingCacheEnabled(true);
                                    // The view is measured unconstrained, laid out as an iconSize
                                    // square and its drawing cache is copied, so the bitmap is
                                    // exactly launcher icon size. The cache is then turned off
                                    // again.
                                    mAppDrawerGenerator.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                    mAppDrawerGenerator.layout(0, 0, iconSize, iconSize);
                                    mAppDrawerGenerator.buildDrawingCache(true);
                                    Bitmap b = Bitmap.createBitmap(mAppDrawerGenerator.getDrawingCache());
                                    mAppDrawerGenerator.setDrawingCacheEnabled(false);

                                    Utils.cacheDrawable("__0__", "app_drawer", new BitmapDrawable(appDrawerRes, b));
                                    mPrefs.edit().putString("theme_app_drawer_icon", new Gson().toJson(appDrawerIcon.getIconReplacementItem())).apply();
                                    mPrefs.edit().putString("theme_app_drawer_preseticon", new Gson().toJson(appDrawerIcon)).apply();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    // Cache Custom Icons
                    for (PresetIcon presetIcon : customIcons) {
                        Log.d(TAG, "Processing "+presetIcon.toString());
                        try {
                            IconReplacementItem item = presetIcon.getIconReplacementItem();
                            if (item == null) continue;

                            Resources customRes = getPackageManager().getResourcesForApplication(presetIcon.getThemePkgName());

                            // A preset whose component no longer resolves throws here, and the
                            // outer catch skips it.
                            ActivityInfo activityInfo = pm.getActivityInfo(ComponentName.unflattenFromString(item.getComponent()), PackageManager.GET_META_DATA);
                            if (activityInfo == null) continue;
                            Log.d(TAG, "Replacing: " + activityInfo.packageName + " -> " + item.getActivityName());

                            if (iconReplacementsHashMap.get(presetIcon.getPkgName()) == null) {
                                iconReplacementsHashMap.put(presetIcon.getPkgName(), new ArrayList<IconReplacementItem>());
                            }

                            // Default Icons Handling
                            ArrayList<IconReplacementItem> items = iconReplacementsHashMap.get(presetIcon.getPkgName());
                            Resources origPkgRes = pm.getResourcesForApplication(presetIcon.getPkgName());
                            item.setOrigRes(activityInfo.getIconResource());
                            item.setOrigResName(origPkgRes.getResourceName(activityInfo.getIconResource()));
                            // Removes any equal item (as defined by IconReplacementItem.equals)
                            // first, so a package's list holds one entry per icon.
                            if (items.contains(item)) {
                                items.remove(item);
                            }
                            items.add(item);

                            if (item.getOrigRes() != 0) {
                                try {
                                    String newPackageName = origPkgRes.getResourcePackageName(item.getOrigRes());
                                    // Handle both public and private resources with drawableX instead of package but still retrievable
                                    if (!newPackageName.equals(presetIcon.getPkgName())) {
                                        item.setPackageName(newPackageName);
                                        if (iconReplacementsHashMap.get(newPackageName) == null) {
                                            iconReplacementsHashMap.put(newPackageName, new ArrayList<IconReplacementItem>());
                                            iconReplacementsHashMap.get(newPackageName).add(item);
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    // Keep the original package name
                                }
                            }

                            // Icon Caching
                            try {
                                Bitmap bitmapOut = Utils.getBitmapForDensity(customRes, densityDpi,
                                        item.getReplacementResName());

                                BitmapDrawable icon = new BitmapDrawable(origPkgRes, bitmapOut);

                                Utils.cacheDrawable(item.getPackageName(), item.getOrigResName(), icon);

                                haveCustomReplacements.put(presetIcon.getPkgName()+":"+item.getOrigResName(), 1);
                                Log.d(TAG, "Added custom icon " + presetIcon.getPkgName() + ":" + item.getOrigResName());
                            } catch (Exception e) {
                                // Skip icons that can't be cached
                            }
                        } catch (Exception e) {
                            // Skip custom icons that can't be resolved
                        }
                    }

                    // Load and cache icons from selected theme
                    Iterator<IconReplacementItem> iterator = Util.ParseIconReplacements(themePackage.packageName,
                            themeRes, xrp).iterator();
                    while (iterator.hasNext()) {
                        IconReplacementItem item = iterator.next();

                        // Only APP and APP_DRAWER entries are used. APP entries are matched by
                        // exact component first; if that fails, the package's activities are
                        // searched by class name. An entry with no matching activity is skipped.
                        if (item.getType() == IconReplacementItem.TYPE.APP) {
                            try {
                                ActivityInfo activityInfo = null;
                                try {
                                    activityInfo = pm.getActivityInfo(new ComponentName(item.getPackageName(), item.getActivityName()), PackageManager.GET_META_DATA);
                                } catch (PackageManager.NameNotFoundException e) {
                                    // Fall back to searching the package's activities
                                    try {
                                        PackageInfo packageInfo = pm.getPackageInfo(item.getPackageName(), PackageManager.GET_ACTIVITIES);
                                        for (ActivityInfo activityInfo_ : packageInfo.activities) {
                                            Log.d(TAG, "\tMatching: " + item.getPackageName() + " -> " + activityInfo_.name);
                                            if (item.getActivityName().equals(activityInfo_.name)) {
                                                activityInfo = activityInfo_;
                                                break;
                                            }
                                        }
                                    } catch (PackageManager.NameNotFoundException ex) {

                                    }
                                }
                                if (activityInfo == null) continue;
                                if (iconReplacementsHashMap.get(item.getPackageName()) == null) {
                                    iconReplacementsHashMap.put(item.getPackageName(), new ArrayList<IconReplacementItem>());
                                }

                                // Default Icons Handling
                                ArrayList<IconReplacementItem> items = iconReplacementsHashMap.get(item.getPackageName());
                                Resources origPkgRes = pm.getResourcesForApplication(item.getPackageName());
                                item.setOrigRes(activityInfo.getIconResource());
                                item.setOrigResName(origPkgRes.getResourceName(activityInfo.getIconResource()));
                                // Skips theme entries whose icon already has a cached custom
                                // replacement. The key is built the same way as in the custom
                                // loop, so the custom icon is not overwritten.
                                if (haveCustomReplacements.get(item.getPackageName()+":"+item.getOrigResName()) != null
                                    && haveCustomReplacements.get(item.getPackageName()+":"+item.getOrigResName()) == 1)
                                    continue;
                                if (items.contains(item)) {
                                    items.remove(item);
                                }
                                items.add(item);

                                // Same package remap as for custom icons. After it,
                                // item.getPackageName() is the package that owns the resource, and
                                // the bitmap is cached under that name.
                                if (item.getOrigRes() != 0) {
                                    try {
                                        String newPackageName = origPkgRes.getResourcePackageName(item.getOrigRes());
                                        // Handle both public and private resources with drawableX instead of package but still retrievable
                                        if (!newPackageName.equals(item.getPackageName())) {
                                            item.setPackageName(newPackageName);
                                            if (iconReplacementsHashMap.get(item.getPackageName()) == null) {
                                                iconReplacementsHashMap.put(item.getPackageName(), new ArrayList<IconReplacementItem>());
                                                iconReplacementsHashMap.get(item.getPackageName()).add(item);
                                            }
                                        }
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                Log.d(TAG, item.getPackageName() + " -> " + item.getOrigResName());


                                // Icon Caching
                                Bitmap bitmapOut = Utils.getBitmapForDensity(themeRes, densityDpi,
                                        item.getReplacementResName());

                                BitmapDrawable icon = new BitmapDrawable(origPkgRes, bitmapOut);

                                Utils.cacheDrawable(item.getPackageName(), item.getOrigResName(), icon);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // App Drawer icon (type 1: themed app drawer icon)
                        else if (item.getType() == IconReplacementItem.TYPE.APP_DRAWER
                                && mApplyFragment.getAppDrawerIconType() == ApplyFragment.APP_DRAWER_ICON_TYPE_THEME_DEFAULT) {
                            final IconReplacementItem drawerItem = item;
                            final Resources drawerRes = themeRes;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String[] resFullName = drawerItem.getReplacementResName().split("/");
                                        String[] resPkgNameAndType = resFullName[0].split(":");
                                        int resId = drawerRes.getIdentifier(resFullName[1], resPkgNameAndType[1], resPkgNameAndType[0]);

                                        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                                        int iconSize = activityManager.getLauncherLargeIconSize();

                                        mAppDrawerGenerator.setImageDrawable(drawerRes.getDrawable(resId));
                                        mAppDrawerGenerator.setDrawingCacheEnabled(true);
                                        mAppDrawerGenerator.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                        mAppDrawerGenerator.layout(0, 0, iconSize, iconSize);
                                        mAppDrawerGenerator.buildDrawingCache(true);
                                        Bitmap b = Bitmap.createBitmap(mAppDrawerGenerator.getDrawingCache());
                                        mAppDrawerGenerator.setDrawingCacheEnabled(false);

                                        Utils.cacheDrawable("__0__", "app_drawer", new BitmapDrawable(drawerRes, b));
                                        mPrefs.edit().putString("theme_app_drawer_icon", new Gson().toJson(drawerItem)).apply();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    // Build IconMask
                    IconMaskItem iconMaskItem;
                    iconMaskItem = Util.ParseIconMask(themePackage.packageName,
                            themeRes, xrp2);
                    // The mask is used only when requested and when the theme defines at least one
                    // iconback. Otherwise theme_icon_mask stays null from the cleanup step.
                    if (useIconMask && iconMaskItem.getIconback().size() > 0) {
                        editor.putString("theme_icon_mask", gson.toJson(iconMaskItem));

                        // Parse shader.xml if available
                        IconShader.CompiledIconShader compiledIconShader = null;
                        int shaderRes = themeRes.getIdentifier("shader", "xml",
                                themePackage.packageName);
                        if (shaderRes != 0) {
                            compiledIconShader = IconShader.parseXml(themeRes.getXml(shaderRes));
                        }

                        Intent launcherIntents = new Intent(Intent.ACTION_MAIN, null);
                        launcherIntents.addCategory(Intent.CATEGORY_LAUNCHER);

                        // Iterate over all installed apps and theme them
                        for (ResolveInfo resolveInfo : pm.queryIntentActivities(launcherIntents, 0)) {
                            try {
                                String packageName = resolveInfo.activityInfo.packageName;

                                ArrayList<IconReplacementItem> items = iconReplacementsHashMap.get(packageName);
                                if (items == null) {
                                    items = new ArrayList<IconReplacementItem>();
                                    iconReplacementsHashMap.put(packageName, items);
                                }

                                Resources origPkgRes = pm.getResourcesForApplication(packageName);
                                IconReplacementItem iconReplacementItem = new IconReplacementItem(packageName, null);
                                iconReplacementItem.setOrigRes(resolveInfo.activityInfo.getIconResource());
                                iconReplacementItem.setOrigResName(origPkgRes.getResourceName(resolveInfo.activityInfo.getIconResource()));
                                if (resolveInfo.activityInfo.getIconResource() != 0) {
                                    try {
                                        // Like the remap above, the item takes the package that
                                        // owns the icon resource, which is also the key used when
                                        // caching the masked bitmap.
                                        packageName = origPkgRes.getResourcePackageName(resolveInfo.activityInfo.getIconResource());
                                        iconReplacementItem.setPackageName(packageName);
                                    } catch (Exception ex2) {
                                        // Keep the activity's package name
                                    }
                                }
                                if (resolveInfo.activityInfo.getIconResource() != 0 && !items.contains(iconReplacementItem)) {
                                    // Theme icons
                                    try {
                                        BitmapDrawable icon = Utils.themeIconWithShader(origPkgRes, themeRes, densityDpi,
                                                iconReplacementItem.getOrigRes(), iconMaskItem, compiledIconShader);
                                        Utils.cacheDrawable(iconReplacementItem.getPackageName(), iconReplacementItem.getOrigResName(),
                                                icon);
                                    } catch (Exception ex2) {
                                        // Skip icons that can't be themed
                                    }

                                    try {
                                        items.add(iconReplacementItem);
                                    } catch (Exception ex2) {
                                    }
                                }
                                Log.d(TAG, "IconMask for : " + packageName + "/" + resolveInfo.activityInfo.getIconResource());

                            } catch (Exception e) {
                                // Skip apps whose resources can't be loaded
                            }
                        }
                    }

                    // The actual new theme will be parsed from the new theme APK,
                    // so copy it to accessible location.
                    if (!themePackage.sourceDir.contains("/data/app/")) {
                        Log.d(TAG, "Original Theme APK is at " + themePackage.sourceDir);
                        Log.d(TAG, "Cmd: cat " + shellQuote(themePackage.sourceDir) + " > " + Utils.getCacheDir(ThemeChooserActivity.this).getAbsolutePath() + "/current_theme.apk");
                        Log.d(TAG, "Cmd: chmod 644 " + Utils.getCacheDir(ThemeChooserActivity.this).getAbsolutePath() + "/current_theme.apk");

                        CommandCapture copyThemeCmd = new CommandCapture(0,
                                "cat " + shellQuote(themePackage.sourceDir) + " > " + Utils.getCacheDir(ThemeChooserActivity.this).getAbsolutePath() + "/current_theme.apk",
                                "chmod 644 " + Utils.getCacheDir(ThemeChooserActivity.this).getAbsolutePath() + "/current_theme.apk");
                        RootTools.getShell(true).add(copyThemeCmd).waitForFinish();
                        if (copyThemeCmd.exitCode() != 0) {
                            throw new InternalStorageInsufficientSpaceException();
                        }

                        themePackagePath = Utils.getCacheDir(ThemeChooserActivity.this) + "/current_theme.apk";
                        Log.d(TAG, "Copied Theme APK is at " + themePackagePath);
                    }

                    // Set current theme details into shared prefs
                    editor.putString("theme_package_name", themePackage.packageName);
                    editor.putString("theme_package_path", themePackagePath);
                    editor.putString("theme_custom_icon_preset_key", presetKey);
                    editor.putBoolean("theme_icon_mask_enabled", useIconMask);
                    // Each package's replacement list is saved as JSON under theme_icon_for_ plus
                    // the package name. A commit writes it together with the name, path, preset
                    // key, mask flag and timestamp.
                    for (HashMap.Entry<String, ArrayList<IconReplacementItem>> entry : iconReplacementsHashMap.entrySet()) {
                        editor.putString("theme_icon_for_" + entry.getKey(), gson.toJson(entry.getValue()));
                    }
                    editor.putLong("theme_last_applied", System.currentTimeMillis());
                    editor.commit();

                    if (useIconMask) {
                        String json = mPrefs.getString("theme_icon_mask", null);
                        Log.d(TAG, "Icon Mask: " + gson.fromJson(json, IconMaskItem.class));
                    }

                    mCurrentSetTheme = themePackage.packageName;
                    // Uses indexOf on the same ApplicationInfo object taken from the list, so the
                    // applied mark lines up with the row the user picked.
                    mThemeListFragment.setCurrentSetThemeIndex(mThemePackages.indexOf(themePackage));

                    Utils.fixLauncherCache(getPackageManager());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                            progressDialog.dismiss();
                            refreshThemeList();

                            // If the module is inactive, the activation prompt appears. If it is
                            // active, isModActive returns false, so the confirm-reboot dialog
                            // follows.
                            if (Utils.checkIfModuleIsActivated(getPackageName())) {
                                if (!ThemeChooserActivity.this.isModActive()) {
                                    ConfirmRebootDialog.newInstance(true).show(getFragmentManager(), "confirmRebootDialog");
                                } else {
                                    IconAppliedDialog.newInstance().show(getFragmentManager(), "iconAppliedDialog");
                                    Utils.killLauncher(getPackageManager());
                                }
                            } else {
                                PromptActivateModuleDialog.newInstance(false).show(getFragmentManager(), "promptActivateModuleDialog");
                            }
                        }
                    });

                } catch (InternalStorageInsufficientSpaceException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(ThemeChooserActivity.this, "Insufficient space in internal storage! Failed to apply icon pack.", Toast.LENGTH_SHORT).show();
                            tryAndApplyIcon(useIconMask, null, null, null, true);
                        }
                    });
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(ThemeChooserActivity.this, "Failed to apply icon pack.", Toast.LENGTH_SHORT).show();
                            tryAndApplyIcon(useIconMask, null, null, null, true);
                        }
                    });
                    return;
                }
            }
        }).start();
    }

    /**
     * Wraps the value in single quotes and replaces each inner quote with '\'' (close, escaped
     * quote, reopen). For example, /a/b'c becomes '/a/b'\''c'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * True only when the installer package name starts with a fixed store prefix; a null installer
     * or an exception gives false.
     */
    private boolean verifyInstaller() {
        boolean verified = false;
        try {
            final String installer = getPackageManager().getInstallerPackageName(getPackageName());
            if (installer != null && installer.startsWith("com.android.vending")) {
                verified = true;
            }
        } catch (Exception e) {
            verified = false;
        }

        return verified;
    }

    /**
     * Hashes only the package's first signing certificate with SHA-256 and Base64-encodes it.
     * Base64.DEFAULT ends with a newline, which is why the expected values end with "\n". The
     * computed value is stored under sig_ plus the package name. A missing package throws and
     * returns false.
     */
    private boolean checkAppSignature(String packageName, String sigToCheck) {
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            final Signature signature = packageInfo.signatures[0];
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(signature.toByteArray());
            final String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT);

            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("sig_"+packageName, currentSignature);
            editor.apply();

            //compare signatures
            if (sigToCheck.equals(currentSignature)) {
                return true;
            }
        } catch (Exception e) {
            // A signature that can't be checked counts as a mismatch
        }
        return false;
    }

    /**
     * The app's own signature must match, or the activity finishes and the setup checks stop. A
     * matching companion package only switches the title and the static flag; it does not block
     * anything.
     */
    private boolean init() {
        final boolean releaseSigValid = checkAppSignature("sg.zalridor.Unicon", "4MYlY70BCui+hubO3Eu1dXIQxOzLpqcbHWSvty5saLE=\n");
        if (!releaseSigValid) {
            finish();
            return false;
        }

        final boolean packageValid = checkAppSignature("sg.zalridor.IconThemer", "4MYlY70BCui+hubO3Eu1dXIQxOzLpqcbHWSvty5saLE=\n");
        if (packageValid) {
            if (PLEASE_SUPPORT_DEV_BY_NOT_PIRATING.equals("OK")) {
                Toast.makeText(this, "Thank you for buying to support the app developer. :)", Toast.LENGTH_SHORT).show();
            }
            PLEASE_SUPPORT_DEV_BY_NOT_PIRATING = "YES";
            setTitle("Unicon Pro");
        }
        else {
            PLEASE_SUPPORT_DEV_BY_NOT_PIRATING = "OK";
            setTitle("Unicon");
        }

        return true;
    }

    /**
     * Loads the preview icons for one theme off the UI thread and fills the two preview rows. A
     * cancelled task does not reach onPostExecute, so only the latest selection updates the views,
     * though its icons may still be cached.
     */
    private class PreviewIconsTask extends AsyncTask<ApplicationInfo, Void, ArrayList<Drawable>> {
        @Override
        protected ArrayList<Drawable> doInBackground(ApplicationInfo... themePackage) {
            // Checks the cache again because another task may have filled it since previewIcons
            // looked.
            ArrayList<Drawable> drawables = mPreviewIconsCache.get(themePackage[0].packageName);
            if (drawables == null) {
                drawables = getIconPreviews(themePackage[0]);
                if (drawables != null) {
                    mPreviewIconsCache.put(themePackage[0].packageName, drawables);
                }
            }
            return drawables;
        }

        @Override
        protected void onPreExecute() {
            toggleActionsButton(false);
            mPreviewIcons1.setVisibility(View.GONE);
            mPreviewIcons2.setVisibility(View.GONE);
            mPreviewStatus.setText("Loading...");
            mPreviewStatus.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<Drawable> result) {
            if (result != null) {

                final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                int iconSize = activityManager.getLauncherLargeIconSize();

                // Results 0 to 3 go into the first row and 4 to 7 into the second, each set to
                // launcher icon size. Each row must therefore have at least four ImageView
                // children.
                for (int i = 0; i < result.size(); i++) {
                    if (i < 4) {
                        ImageView icon = (ImageView)mPreviewIcons1.getChildAt(i);
                        icon.setImageDrawable(result.get(i));
                        icon.getLayoutParams().width = iconSize;
                        icon.getLayoutParams().height = iconSize;
                    }
                    else {
                        ImageView icon = (ImageView)mPreviewIcons2.getChildAt(i-4);
                        icon.setImageDrawable(result.get(i));
                        icon.getLayoutParams().width = iconSize;
                        icon.getLayoutParams().height = iconSize;
                    }
                }
                // The rows appear only if the apply screen is still current. The user may have
                // gone back to the list while the icons were loading.
                if (getFragmentManager().findFragmentById(R.id.bottom_fragment) == mApplyFragment) {
                    mPreviewIcons1.setVisibility(View.VISIBLE);
                    mPreviewIcons2.setVisibility(View.VISIBLE);
                }
                mPreviewStatus.setVisibility(View.GONE);
            }
            else {
                mPreviewIcons1.setVisibility(View.GONE);
                mPreviewIcons2.setVisibility(View.GONE);
                mPreviewStatus.setText("No Preview");
                // "No Preview" becomes visible only when the list fragment is not attached.
                if (getFragmentManager().findFragmentByTag(ThemeListFragment.TAG) == null) {
                    mPreviewStatus.setVisibility(View.VISIBLE);
                }
            }
            toggleActionsButton(true);
        }
    }

    /**
     * Rebuilds the theme list when a package is added or changed, but only while the list is
     * visible. In other states the next onResume or activity result rebuilds it.
     */
    private class PackageChangedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, final Intent intent ) {
            if (ThemeChooserActivity.this.getFragmentManager().findFragmentByTag(ThemeListFragment.TAG) != null
                && ThemeChooserActivity.this.getFragmentManager().findFragmentByTag(ThemeListFragment.TAG).isVisible()) {
                refreshThemeList();
            }
        }
    }
}
