/*
 * Concrete fragment that carries out the injection ApplyFragment declares. It inflates
 * fragment_apply, looks up the annotated views, attaches their click handlers, builds aaPrefs, and
 * saves and restores the @InstanceState fields. In onCreate it registers itself with its own
 * notifier and restores saved fields before ApplyFragment.onCreate runs. When the view is created,
 * the notifier calls onViewChanged, which binds views and finally runs calledAfterViewInjection.
 * Instances are created through builder().
 */
package sg.zalridor.Unicon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ApplyFragment_
    extends ApplyFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view between onCreateView and onDestroyView; findViewById returns null outside that
     * window.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this instance's notifier current means the registration inside init_ attaches to
        // it. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the parent's onCreate so restored fields are already set. The parent only
        // overwrites appDrawerIconType when there is no saved state.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns null here, so the layout is inflated without attaching it to
        // the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_apply, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the parent call so view lookups stop returning views from the destroyed
        // hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        aaPrefs = new MyPrefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged once the view exists, which binds all view fields.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ApplyFragment_.FragmentBuilder_ builder() {
        return new ApplyFragment_.FragmentBuilder_();
    }

    /**
     * A view missing from the layout leaves its field null and gets no click listener.
     * calledAfterViewInjection runs last, so it sees every field already bound.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        appDrawerIconView = ((ImageButton) hasViews.findViewById(R.id.app_drawer_icon));
        btnCustomIcons = ((Button) hasViews.findViewById(R.id.custom_icons));
        btnApplyTheme = ((Button) hasViews.findViewById(R.id.apply_theme));
        appDrawerIconEmptyView = ((Button) hasViews.findViewById(R.id.app_drawer_icon_empty));
        switchIconMask = ((SwitchCompat) hasViews.findViewById(R.id.icon_mask));
        if (btnApplyTheme!= null) {
            btnApplyTheme.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ApplyFragment_.this.onApplyTheme();
                }

            }
            );
        }
        if (appDrawerIconEmptyView!= null) {
            appDrawerIconEmptyView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ApplyFragment_.this.onAppDrawerIconEmptyClicked();
                }

            }
            );
        }
        if (btnCustomIcons!= null) {
            btnCustomIcons.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ApplyFragment_.this.onCustomIconBtnClicked(view);
                }

            }
            );
        }
        if (appDrawerIconView!= null) {
            appDrawerIconView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ApplyFragment_.this.onAppDrawerIconClicked();
                }

            }
            );
        }
        calledAfterViewInjection();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        // The parent writes appDrawerIcon first. These keys must match those read in
        // restoreSavedInstanceState_.
        super.onSaveInstanceState(bundle_);
        bundle_.putInt("mThemeIndex", mThemeIndex);
        bundle_.putString("presetKey", presetKey);
        bundle_.putString("presetLabel", presetLabel);
        bundle_.putInt("appDrawerIconType", appDrawerIconType);
        bundle_.putString("mPackageName", mPackageName);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            mThemeIndex = savedInstanceState.getInt("mThemeIndex");
            presetKey = savedInstanceState.getString("presetKey");
            presetLabel = savedInstanceState.getString("presetLabel");
            appDrawerIconType = savedInstanceState.getInt("appDrawerIconType");
            mPackageName = savedInstanceState.getString("mPackageName");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 has already been handled by the parent call above; only the icon picker result
        // is dispatched here.
        switch (requestCode) {
            case  10002 :
                onIconSelected(resultCode, data);
                break;
            default:
                break;
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ApplyFragment_.FragmentBuilder_, ApplyFragment>
    {


        @Override
        public ApplyFragment build() {
            // Returns the concrete subclass so the injection runs, passing along any arguments set
            // on the builder.
            ApplyFragment_ fragment_ = new ApplyFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
