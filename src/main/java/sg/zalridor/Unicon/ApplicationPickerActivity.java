/*
 * Hosts the application picker fragment and returns the app the user picks to the activity that
 * started it for a result. The fragment reports back through its Listener interface. A pick is
 * wrapped as the "resolveInfo" extra with RESULT_OK, and then this activity finishes. The loading
 * callbacks hide the fragment view and show the progress bar, then swap them back. The listener is
 * attached again on each onResume.
 */
package sg.zalridor.Unicon;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

@EActivity(R.layout.activity_app_picker)
@WindowFeature({Window.FEATURE_INDETERMINATE_PROGRESS})
public class ApplicationPickerActivity extends AppCompatActivity implements ApplicationPickerFragment.Listener {

    @FragmentById(R.id.fragment)
    ApplicationPickerFragment mApplicationPickerFragment;

    @ViewById(R.id.fragment)
    View fragmentView;

    @ViewById(R.id.progress)
    ProgressBar progressBarView;

    @AfterViews
    void calledAfterViewInjection() {
        // Shows the up arrow; the fragment handles android.R.id.home by calling onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mApplicationPickerFragment.setListener(this);
    }

    @Override
    public void onApplicationSelected(ResolveInfo resolveInfo) {
        Intent data = new Intent();
        data.putExtra("resolveInfo", resolveInfo);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void showLoadingIndicator() {
        fragmentView.setVisibility(View.GONE);
        progressBarView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingIndicator() {
        fragmentView.setVisibility(View.VISIBLE);
        progressBarView.setVisibility(View.GONE);
    }

}
