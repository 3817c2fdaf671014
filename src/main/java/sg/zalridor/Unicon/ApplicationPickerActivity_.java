package sg.zalridor.Unicon;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that does the window feature, view and fragment injection for
 * ApplicationPickerActivity. Start it with new Intent(context, ApplicationPickerActivity_.class).
 */
public final class ApplicationPickerActivity_
    extends ApplicationPickerActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_app_picker);
    }

    private void init_(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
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
        fragmentView = hasViews.findViewById(R.id.fragment);
        progressBarView = ((ProgressBar) hasViews.findViewById(R.id.progress));
        // The <fragment> in the layout was created while it was inflated, so it is found here.
        mApplicationPickerFragment = ((ApplicationPickerFragment) getFragmentManager().findFragmentById(R.id.fragment));
        calledAfterViewInjection();
    }

}
