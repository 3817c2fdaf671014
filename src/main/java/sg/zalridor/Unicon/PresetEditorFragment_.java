/*
 * Subclass of PresetEditorFragment that creates mPrefs, restores presetKey, presetIndex and
 * mDensityDPI, and binds the grid view. It runs icon loading off the main thread and posts icon
 * display back to it. Instances come from builder(): its FragmentBuilder_ collects arguments in
 * args, and build() hands them to a new PresetEditorFragment_ through setArguments. onCreate sets
 * up the prefs, the registration and the restore before super.onCreate, and onViewCreated later
 * injects gridview and calls calledAfterViewInjection.
 */
package sg.zalridor.Unicon;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import sg.zalridor.Unicon.theme.PresetIcon;

/**
 * Generated subclass that does the prefs, view injection, state saving and thread hops for
 * PresetEditorFragment. Create it with builder().
 */
public final class PresetEditorFragment_
    extends PresetEditorFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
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
        // The parent's view is used when it returns one. Otherwise the preset editor layout is
        // inflated without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_preset_editor, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Built from getActivity(), which is available in onCreate because the fragment is
        // attached by then.
        mPrefs = new MyPrefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Restored before super.onCreate, so the parent's onCreate already sees the saved key,
        // index and density.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PresetEditorFragment_.FragmentBuilder_ builder() {
        return new PresetEditorFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // gridview is the only injected view, and no click handlers are wired here.
        gridview = ((GridView) hasViews.findViewById(R.id.gridview));
        calledAfterViewInjection();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        // super stores mIconList.
        super.onSaveInstanceState(bundle_);
        // These keys must match restoreSavedInstanceState_. A missing one returns null for
        // presetKey and 0 for the ints.
        bundle_.putString("presetKey", presetKey);
        bundle_.putInt("presetIndex", presetIndex);
        bundle_.putInt("mDensityDPI", mDensityDPI);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            presetKey = savedInstanceState.getString("presetKey");
            presetIndex = savedInstanceState.getInt("presetIndex");
            mDensityDPI = savedInstanceState.getInt("mDensityDPI");
        }
    }

    @Override
    void _updateTextView(final PresetIcon app, final TextView textView, final Drawable icon, final float density) {
        // The parent's body runs later on the main thread, so a background icon loader can call
        // this directly.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PresetEditorFragment_.super._updateTextView(app, textView, icon, density);
            }

        }
        , 0L);
    }

    @Override
    void _getIconAndLoadToTextView(final PresetIcon app, final TextView textView, final float density) {
        // Each call becomes its own background task. The parent's code there must show icons only
        // through the main-thread override above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    PresetEditorFragment_.super._getIconAndLoadToTextView(app, textView, density);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PresetEditorFragment_.FragmentBuilder_, PresetEditorFragment>
    {


        @Override
        public PresetEditorFragment build() {
            PresetEditorFragment_ fragment_ = new PresetEditorFragment_();
            // Arguments are set before the fragment is returned, and therefore before it is
            // attached, as setArguments requires.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
