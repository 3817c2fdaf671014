/*
 * Subclass of PresetEditorActivity that creates mPrefs, requests the progress window feature,
 * reads the selectedPresetKey extra and restores saved fields, then binds the layout's views and
 * two click handlers. All of that setup runs in init_ ahead of super.onCreate. The setContentView
 * call after it drives onViewChanged and so calledAfterViewInjection. The extra lands in
 * _selectedPresetKey, whereas saved state holds selectedPresetKey, so the two values are kept
 * apart.
 */
package sg.zalridor.Unicon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that does the window feature, prefs, extra, view injection, click wiring and
 * state saving for PresetEditorActivity. Start it with new Intent(context,
 * PresetEditorActivity_.class) and the "selectedPresetKey" extra.
 */
public final class PresetEditorActivity_
    extends PresetEditorActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_preset_editor);
    }

    private void init_(Bundle savedInstanceState) {
        // mPrefs is built first, so it is ready both for the parent's onCreate and for
        // calledAfterViewInjection later.
        mPrefs = new MyPrefs_(this);
        // Requested here because a window feature must come before any content is set.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        injectExtras_();
        // Saved fields are back before calledAfterViewInjection, which keeps non-null lists.
        restoreSavedInstanceState_(savedInstanceState);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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
        // Only fragmentView and onboardingView are kept as fields. The select and cancel views are
        // looked up just to attach their listeners.
        fragmentView = hasViews.findViewById(R.id.fragment);
        onboardingView = ((TextView) hasViews.findViewById(R.id.onboarding));
        {
            // A layout without R.id.select or R.id.cancel gets no handler for that view and no
            // error.
            View view = hasViews.findViewById(R.id.select);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PresetEditorActivity_.this.onSelectBtnClicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.cancel);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PresetEditorActivity_.this.onCancelBtnClicked(view);
                    }

                }
                );
            }
        }
        // Called on each setContentView, after both listeners are attached.
        calledAfterViewInjection();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // These four keys must stay in step with restoreSavedInstanceState_. A missing key comes
        // back as null or 0.
        bundle_.putStringArrayList("mNavigationList", mNavigationList);
        bundle_.putStringArrayList("mPresetKeys", mPresetKeys);
        bundle_.putString("selectedPresetKey", selectedPresetKey);
        bundle_.putInt("selectedPresetIndex", selectedPresetIndex);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            mNavigationList = savedInstanceState.getStringArrayList("mNavigationList");
            mPresetKeys = savedInstanceState.getStringArrayList("mPresetKeys");
            // The restored selectedPresetKey and selectedPresetIndex come from the last save, not
            // from the Intent extra handled in injectExtras_.
            selectedPresetKey = savedInstanceState.getString("selectedPresetKey");
            selectedPresetIndex = savedInstanceState.getInt("selectedPresetIndex");
        }
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Without the extra, _selectedPresetKey keeps its "none" default.
        if (extras_!= null) {
            if (extras_.containsKey("selectedPresetKey")) {
                _selectedPresetKey = extras_.getString("selectedPresetKey");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extra for the new Intent. If the new Intent lacks it, _selectedPresetKey
        // keeps its earlier value.
        injectExtras_();
    }

}
