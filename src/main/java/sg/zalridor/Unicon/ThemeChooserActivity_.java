/*
 * Subclasses the theme chooser activity to bind its layout views and click handlers once a content
 * view is set. onCreate makes this activity's own notifier the current one while init_ and the
 * superclass onCreate run, so the registration in init_ attaches this activity as a listener; the
 * previous notifier is then put back. Each setContentView overload calls the superclass and then
 * notifies, which runs onViewChanged: it looks up eight views, wires three click listeners and
 * finally calls calledAfterViewInjection.
 */
package sg.zalridor.Unicon;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that does the window feature, prefs, view injection and click wiring for
 * ThemeChooserActivity. This is the activity the launcher starts.
 */
public final class ThemeChooserActivity_
    extends ThemeChooserActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered while it was the current notifier; notifyViewChanged on it
     * calls onViewChanged of this activity.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current so it can be restored afterwards;
        // without the swap, init_ would register this activity with some other notifier and
        // onViewChanged would never run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // Runs after init_, so aaPrefs is already built when the superclass onCreate code runs.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // setContentView notifies, so the views are injected and calledAfterViewInjection runs here.
        setContentView(R.layout.activity_theme_chooser);
    }

    private void init_(Bundle savedInstanceState) {
        aaPrefs = new MyPrefs_(this);
        // AppCompat takes the feature itself; it must be requested before super.onCreate.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Registers with whichever notifier is current at this moment, which onCreate has just set
        // to onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the superclass call means the views already exist when onViewChanged
        // looks them up; the other two overloads keep the same order.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public View findViewById(int id) {
        // Activity.findViewById is generic from API 26; this plain override is what HasViews needs.
        return super.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null when the layout lacks that id, and a cast fails only if the id
        // names a view of another type.
        mUninstallBtn = ((Button) hasViews.findViewById(R.id.uninstall));
        mPreviewStatus = ((TextView) hasViews.findViewById(R.id.preview_status));
        mPreviewIcons1 = ((ViewGroup) hasViews.findViewById(R.id.preview_icons1));
        mPreviewIcons2 = ((ViewGroup) hasViews.findViewById(R.id.preview_icons2));
        mAppDrawerGenerator = ((ImageView) hasViews.findViewById(R.id.app_drawer_generator));
        mThemeShortInfo = ((ViewGroup) hasViews.findViewById(R.id.theme_short_info));
        mThemeTitle = ((TextView) hasViews.findViewById(R.id.title));
        mIconImage = ((ImageView) hasViews.findViewById(R.id.icon));
        // The null checks skip wiring for views the layout does not have, so a layout without
        // these ids still loads.
        if (mPreviewIcons1!= null) {
            mPreviewIcons1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Clicking anywhere on the first preview group refreshes that group; the
                    // second group below does the same through refreshPreviewIcons2.
                    ThemeChooserActivity_.this.refreshPreviewIcons1();
                }

            }
            );
        }
        if (mPreviewIcons2!= null) {
            mPreviewIcons2.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ThemeChooserActivity_.this.refreshPreviewIcons2();
                }

            }
            );
        }
        if (mUninstallBtn!= null) {
            mUninstallBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // The uninstall button's only action is uninstallTheme on the outer activity.
                    ThemeChooserActivity_.this.uninstallTheme();
                }

            }
            );
        }
        // Runs last, after every field is assigned and every listener is set, so code in
        // calledAfterViewInjection can rely on the views.
        calledAfterViewInjection();
    }

}
