/*
 * Overrides two methods of the icon pack dialog so loadThemesList runs on a background thread and
 * updateThemeList on the UI thread, each handing the superclass method and its captured arguments
 * to an executor.
 */
package sg.zalridor.Unicon.dialog;

import android.content.pm.ApplicationInfo;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

/**
 * Generated subclass that does the thread hops for SelectIconPackDialog. newInstance builds it.
 */
public final class SelectIconPackDialog_ extends SelectIconPackDialog {

    @Override
    void loadThemesList(final ArrayList<ApplicationInfo> themePackages, final ThemeAdapter adapter) {
        // Returns at once; the loading happens later on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SelectIconPackDialog_.super.loadThemesList(themePackages, adapter);
                } catch (final Throwable e) {
                    // Any throwable from the loading goes to the default uncaught exception
                    // handler, as if it had been thrown on that thread directly.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void updateThemeList(final ArrayList<ApplicationInfo> themePackages, final ThemeAdapter adapter, final ArrayList<ApplicationInfo> loadedThemes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Posted to the UI thread, since the adapter and views it updates must be touched
                // there.
                SelectIconPackDialog_.super.updateThemeList(themePackages, adapter, loadedThemes);
            }

        }
        , 0L);
    }

}
