/*
 * Subclass of IconPickerFragment that binds its widgets and three click handlers, saves and
 * restores mApplicationInfo, mDensityDPI and mThemePkgName, and moves each worker method onto the
 * right thread. The parent's UI methods are re-posted to the main thread through UiThreadExecutor.
 * Package loading, icon-list caching and per-icon loading run the parent's code on
 * BackgroundExecutor, so a loader can call the UI methods directly from its worker thread.
 * onCreate registers this fragment on its own notifier and restores state before super.onCreate,
 * and onViewCreated then injects the views and ends in calledAfterViewInjection.
 */
package sg.zalridor.Unicon;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import sg.zalridor.Unicon.theme.IconReplacementItem;
import sg.zalridor.Unicon.widget.CheckableTextView;

/**
 * Generated subclass that does the injection, click wiring, state saving and thread hops for
 * IconPickerFragment. The icon picker layout inflates it from its <fragment> tag.
 */
public final class IconPickerFragment_
    extends IconPickerFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier for the length of onCreate makes the registration
        // in init_ land on it. The old notifier comes back right after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Null outside the span from onCreateView to onDestroyView, since only then is there a
        // view tree to search.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the parent wins. The inflate below runs only when the parent
        // returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_app_picker, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropped before super.onDestroyView so that no lookup reaches the old view tree once it
        // is torn down.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Because this runs before super.onCreate, the parent already sees the restored package
        // info, density and theme name in its own onCreate.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fields are injected only after the parent's onViewCreated has finished.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        gridview = ((GridView) hasViews.findViewById(R.id.gridview));
        filterView = ((EditText) hasViews.findViewById(R.id.filter));
        selectedIcon = ((CheckableTextView) hasViews.findViewById(R.id.selected_icon));
        control = ((LinearLayout) hasViews.findViewById(R.id.control));
        btnCancel = ((Button) hasViews.findViewById(R.id.cancel));
        btnConfirm = ((Button) hasViews.findViewById(R.id.confirm));
        // A click handler is hooked only when its view exists in the layout. Otherwise the field
        // stays null and nothing is wired.
        if (selectedIcon!= null) {
            selectedIcon.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    IconPickerFragment_.this.onSelectedIconClicked(view);
                }

            }
            );
        }
        if (btnConfirm!= null) {
            btnConfirm.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    IconPickerFragment_.this.onConfirmClicked(view);
                }

            }
            );
        }
        if (btnCancel!= null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    IconPickerFragment_.this.onCancelClicked(view);
                }

            }
            );
        }
        // Runs once every field and listener is in place.
        calledAfterViewInjection();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        // super stores the icon lists and the selection.
        super.onSaveInstanceState(bundle_);
        // These keys must match the ones in restoreSavedInstanceState_, or the value comes back as
        // the Bundle default, which is null or 0.
        bundle_.putParcelable("mApplicationInfo", mApplicationInfo);
        bundle_.putInt("mDensityDPI", mDensityDPI);
        bundle_.putString("mThemePkgName", mThemePkgName);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            // On first creation the Bundle is null, and these three fields keep the values they
            // already hold.
            mApplicationInfo = savedInstanceState.getParcelable("mApplicationInfo");
            mDensityDPI = savedInstanceState.getInt("mDensityDPI");
            mThemePkgName = savedInstanceState.getString("mThemePkgName");
        }
    }

    @Override
    void showLoadingIndicator() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IconPickerFragment_.super.showLoadingIndicator();
            }

        }
        , 0L);
    }

    @Override
    void hideLoadingIndicator() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IconPickerFragment_.super.hideLoadingIndicator();
            }

        }
        , 0L);
    }

    @Override
    void updateIconAndTitle() {
        // Like the other UI overrides, this lets the parent's body run later on the main thread,
        // so it returns before the icon and title change.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IconPickerFragment_.super.updateIconAndTitle();
            }

        }
        , 0L);
    }

    @Override
    void updateUiAfterLoadPackage(final ArrayList<IconReplacementItem> allIconList) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IconPickerFragment_.super.updateUiAfterLoadPackage(allIconList);
            }

        }
        , 0L);
    }

    @Override
    void _updateImageView(final ImageView v, final Drawable icon) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IconPickerFragment_.super._updateImageView(v, icon);
            }

        }
        , 0L);
    }

    @Override
    void _updateTextView(final TextView v, final Drawable icon, final float density) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IconPickerFragment_.super._updateTextView(v, icon, density);
            }

        }
        , 0L);
    }

    @Override
    void loadPackage(final String packageName) {
        // The parent's loader runs on a BackgroundExecutor thread and this returns at once.
        // Callers must not expect the package to be loaded afterwards.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    IconPickerFragment_.super.loadPackage(packageName);
                } catch (final Throwable e) {
                    // A throw from the parent's code goes to the default uncaught-exception
                    // handler instead of ending silently inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void cacheIconList(final ApplicationInfo applicationInfo, final boolean deleteCache) {
        // deleteCache is passed through unchanged, and the parent's caching runs off the main
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    IconPickerFragment_.super.cacheIconList(applicationInfo, deleteCache);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void _getIconAndLoadToImageView(final String resName, final ImageView v) {
        // Fetching runs off the main thread, with each call as its own task. Any view change it
        // makes must go through the posting overrides above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    IconPickerFragment_.super._getIconAndLoadToImageView(resName, v);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void _getIconAndLoadToTextView(final String resName, final TextView v) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    IconPickerFragment_.super._getIconAndLoadToTextView(resName, v);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
