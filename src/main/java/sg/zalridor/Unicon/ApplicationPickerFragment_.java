/*
 * Subclass of ApplicationPickerFragment that wires its views, buttons, saved state and threading
 * around the parent's logic. onCreate installs this instance's notifier, and init_ registers the
 * fragment and restores selectedApp and mDensityDPI from the saved Bundle. Once the view exists,
 * onViewCreated fires onViewChanged, which looks up the widgets in contentView_, hooks the three
 * click handlers and then calls calledAfterViewInjection. The loading-indicator and UI-update
 * overrides re-post the parent's code onto the main thread, while loadInstalledPackages and icon
 * loading run the parent's code on a background executor.
 */
package sg.zalridor.Unicon;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import sg.zalridor.Unicon.widget.CheckableTextView;

/**
 * Generated subclass that does the injection, click wiring, state saving and thread hops for
 * ApplicationPickerFragment. The picker layout inflates it from its <fragment> tag.
 */
public final class ApplicationPickerFragment_
    extends ApplicationPickerFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap makes the registerOnViewChangedListener call in init_ land on this
        // fragment's own notifier. The previous one is put back right after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Null before onCreateView and after onDestroyView, when there is no view tree to search.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's onCreateView is tried first. Only when it returns null is the picker layout
        // inflated, with attachToRoot false because the fragment manager adds the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_app_picker, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so that lookups made after the view is torn down return null
        // instead of reaching into the old view tree.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Because this runs inside onCreate before super.onCreate, the parent already sees the
        // saved selectedApp and mDensityDPI.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection happens after super.onViewCreated, so the parent's onViewCreated runs before
        // the widget fields are set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        btnCancel = ((Button) hasViews.findViewById(R.id.cancel));
        btnConfirm = ((Button) hasViews.findViewById(R.id.confirm));
        control = ((LinearLayout) hasViews.findViewById(R.id.control));
        filterView = ((EditText) hasViews.findViewById(R.id.filter));
        gridview = ((GridView) hasViews.findViewById(R.id.gridview));
        selectedIcon = ((CheckableTextView) hasViews.findViewById(R.id.selected_icon));
        // Each listener is attached only when its id exists in the inflated layout. A missing id
        // leaves the field null and that button unwired.
        if (selectedIcon!= null) {
            selectedIcon.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ApplicationPickerFragment_.this.onSelectedIconClicked(view);
                }

            }
            );
        }
        if (btnConfirm!= null) {
            btnConfirm.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ApplicationPickerFragment_.this.onConfirmClicked(view);
                }

            }
            );
        }
        if (btnCancel!= null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ApplicationPickerFragment_.this.onCancelClicked(view);
                }

            }
            );
        }
        // Runs last, after every field is set and every listener is attached.
        calledAfterViewInjection();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        // super stores mApplications.
        super.onSaveInstanceState(bundle_);
        // These keys match the ones read in restoreSavedInstanceState_. Renaming one without the
        // other loses that value when the fragment is recreated.
        bundle_.putParcelable("selectedApp", selectedApp);
        bundle_.putInt("mDensityDPI", mDensityDPI);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On first creation the Bundle is null, so selectedApp and mDensityDPI keep whatever the
        // parent already holds.
        if (savedInstanceState!= null) {
            selectedApp = savedInstanceState.getParcelable("selectedApp");
            mDensityDPI = savedInstanceState.getInt("mDensityDPI");
        }
    }

    @Override
    void showLoadingIndicator() {
        // Hands the parent's method to the main thread through UiThreadExecutor, so a background
        // loader can call it directly. The parent's code runs after this method returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ApplicationPickerFragment_.super.showLoadingIndicator();
            }

        }
        , 0L);
    }

    @Override
    void hideLoadingIndicator() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ApplicationPickerFragment_.super.hideLoadingIndicator();
            }

        }
        , 0L);
    }

    @Override
    void updateUiAfterLoadPackages(final ArrayList<ResolveInfo> applications) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ApplicationPickerFragment_.super.updateUiAfterLoadPackages(applications);
            }

        }
        , 0L);
    }

    @Override
    void _updateTextView(final ResolveInfo resolveInfo, final TextView tv, final Drawable icon, final float density) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ApplicationPickerFragment_.super._updateTextView(resolveInfo, tv, icon, density);
            }

        }
        , 0L);
    }

    @Override
    void loadInstalledPackages(final boolean force) {
        // Runs the parent's loader on a BackgroundExecutor thread and returns at once. Any change
        // to the views from there has to go through the main-thread overrides above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ApplicationPickerFragment_.super.loadInstalledPackages(force);
                } catch (final Throwable e) {
                    // A throw from the parent's code is passed to the default uncaught-exception
                    // handler, the route an uncaught throw on this thread would take.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void _getIconAndLoadToTextView(final ResolveInfo resolveInfo, final TextView tv, final float density) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ApplicationPickerFragment_.super._getIconAndLoadToTextView(resolveInfo, tv, density);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
