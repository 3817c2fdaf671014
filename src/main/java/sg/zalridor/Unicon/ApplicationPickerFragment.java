/*
 * Shows the device's launcher activities in a filterable grid, lets the user pick one and passes
 * the pick to the host through Listener. The package manager is queried on a background thread.
 * The results are sorted by label and cached in the static applicationsList. Each load copies that
 * cache, drops apps already named in the intent's "addedIcons" extra, and hands the copy to the UI
 * thread as mApplications. Typing runs the adapter's Filter against the full cache, and its
 * results refill mApplications in place. The chosen app comes from instance state, or else from
 * the intent's "selectedApp" extra, and is checked in the grid.
 */
package sg.zalridor.Unicon;

import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.parceler.Parcels;

import sg.zalridor.Unicon.theme.PresetIcon;
import sg.zalridor.Unicon.widget.CheckableTextView;

@EFragment(R.layout.fragment_app_picker)
public class ApplicationPickerFragment extends Fragment {

    public static String TAG = "ApplicationPickerFragment";

    /**
     * The list the grid actually shows, in grid order; it shrinks to match the filter and is saved
     * across recreation under the "mApplications" key.
     */
    private ArrayList<ResolveInfo> mApplications;
    /**
     * Static, so it outlives this fragment instance: later instances copy from it and every filter
     * pass searches it; it is null again after the process is recreated.
     */
    private static ArrayList<ResolveInfo> applicationsList;

    /**
     * Rebuilt on each updateUiAfterLoadPackages and null until the first list is delivered.
     */
    ImageAdapter mAdapter;

    /**
     * The current pick, kept across recreation; when the list is rebuilt it takes priority over
     * the intent's "selectedApp" extra.
     */
    @InstanceState
    ResolveInfo selectedApp;
    @ViewById(R.id.cancel)
    Button btnCancel;
    @ViewById(R.id.confirm)
    Button btnConfirm;
    @ViewById(R.id.control)
    LinearLayout control;
    @ViewById(R.id.filter)
    EditText filterView;
    @ViewById(R.id.gridview)
    GridView gridview;
    @ViewById(R.id.selected_icon)
    CheckableTextView selectedIcon;

    @InstanceState
    int mDensityDPI;

    /**
     * Set by the host through setListener; the loading and confirm paths call it with no null
     * check, so it must be set before they run.
     */
    Listener mListener;
    /**
     * Implemented by the hosting activity: one callback for the final pick, and a pair that the
     * fragment calls around each package load.
     */
    public interface Listener {
        void onApplicationSelected(ResolveInfo resolveInfo);
        void showLoadingIndicator();
        void hideLoadingIndicator();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the list stored in onSaveInstanceState so that calledAfterViewInjection can
        // reuse it instead of querying the package manager again.
        onRestoreInstanceState(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the Refresh item never exists.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // ResolveInfo is Parcelable, so the shown list is stored as is; the static cache is not
        // saved and must be rebuilt if the process dies.
        outState.putParcelableArrayList("mApplications", mApplications);
    }

    private void onRestoreInstanceState(Bundle inState) {
        if (inState != null) {
            mApplications = inState.getParcelableArrayList("mApplications");
        }
    }

    @AfterViews
    void calledAfterViewInjection() {
        mDensityDPI = ((ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconDensity();
        // Starts with no pick shown; selectApp later replaces this text and icon.
        selectedIcon.setHoloLight(true);
        selectedIcon.setText("None");

        // A null list means there was no saved state, and a null shared list means the process was
        // recreated, so the package list must be built.
        if (mApplications == null || applicationsList == null) {
            // The non-forced load appends the cache into this list, so it must start empty here.
            mApplications = new ArrayList<ResolveInfo>();
			loadInstalledPackages();
		} else {
			// The restored list goes straight to the UI step, which also checks the saved pick
			// again.
			updateUiAfterLoadPackages(mApplications);
		}

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The grid is in single-choice mode, so the tapped item is already the checked
                // position that selectApp reads.
                selectApp();
            }
        });

        filterView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // A recreated fragment restores the text before its list is shown again.
                if (mAdapter != null) mAdapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        filterView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The search key only hides the keyboard; filtering already ran as each character
                // was typed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
    }

    void selectApp() {
        btnConfirm.setEnabled(true);
        // mApplications and the grid share one order, so the checked position indexes the app
        // directly.
        selectedApp = mApplications.get(gridview.getCheckedItemPosition());
        // The tag is set before the icon load starts, so _updateTextView can tell whether this
        // view still wants this package's icon when the bitmap arrives.
        selectedIcon.setTag(selectedApp.activityInfo.packageName);
        _getIconAndLoadToTextView(selectedApp, selectedIcon, getResources().getDisplayMetrics().density);
        selectedIcon.setText(selectedApp.activityInfo.loadLabel(getActivity().getPackageManager()));
    }

    @Click(R.id.selected_icon)
    void onSelectedIconClicked(View v) {
        // Runs an empty filter to bring back the full list, leaving the text field as it is.
        // Filtering is asynchronous, so the scroll to the checked item waits for the completion
        // callback.
        mAdapter.getFilter().filter("", new Filter.FilterListener() {
            public void onFilterComplete(int count) {
                if (gridview.getCheckedItemPosition() != AdapterView.INVALID_POSITION) {
                    gridview.smoothScrollToPosition(gridview.getCheckedItemPosition());
                }
            }
        });
    }

    @Click(R.id.confirm)
    void onConfirmClicked(View v) {
        // Nothing happens until an item has been picked; selectApp is also what enables the
        // confirm button.
        if (selectedApp != null) {
            mListener.onApplicationSelected(selectedApp);
        }
    }

	@Click(R.id.cancel)
	void onCancelClicked(View v) {
        // Finishes without calling setResult, so the caller receives RESULT_CANCELED.
        getActivity().finish();
	}

    MenuItem menuRefresh;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Id 1 is what onOptionsItemSelected matches. The item starts hidden, and
        // hideLoadingIndicator shows it once a load ends.
        menuRefresh = menu.add(Menu.NONE, 1, Menu.NONE, "Refresh").setIcon(R.drawable.ic_menu_refresh);
        menuRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuRefresh.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        else if (item.getItemId() == 1) {
            // Clearing the text first keeps an old constraint from narrowing the rebuilt list. The
            // true argument skips the static cache and queries the package manager again.
            filterView.setText("");
            loadInstalledPackages(true);
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Posted to the UI thread because the background load calls it. The menu item or filter view
     * may not exist yet, hence the null checks.
     */
    @UiThread
    void showLoadingIndicator() {
        if (menuRefresh != null) {
            menuRefresh.setVisible(false);
        }
        if (filterView != null) {
            filterView.setEnabled(false);
        }
        mListener.showLoadingIndicator();
    }

    /**
     * Called both at the end of a background load and from updateUiAfterLoadPackages, so it may
     * run more than once for one load.
     */
    @UiThread
    void hideLoadingIndicator() {
        if (menuRefresh != null) {
            menuRefresh.setVisible(true);
        }
        if (filterView != null) {
            filterView.setEnabled(true);
        }
        mListener.hideLoadingIndicator();
    }

	/**
	 * Default path: reuse the static cache when it holds anything.
	 */
	void loadInstalledPackages() {
		loadInstalledPackages(false);
	}

    @Background
    void loadInstalledPackages(boolean force) {
        // Cache path: copies the cache into mApplications, drops the added icons, then hands the
        // list to the UI.
        if (!force && (applicationsList != null && applicationsList.size() > 0)) {
            mApplications.addAll(applicationsList);
            filterAddApplications(mApplications);
            updateUiAfterLoadPackages(mApplications);
        }
        else {
            showLoadingIndicator();
            // Built apart from the lists that the grid and the filter read, and handed over whole.
            ArrayList<ResolveInfo> applications = new ArrayList<ResolveInfo>();
			ArrayList<ResolveInfo> allApplications = new ArrayList<ResolveInfo>();

            try {
                final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Lists every activity a launcher would show, so an app with two launcher
                // activities appears twice.
                List<ResolveInfo> resolved = getActivity().getPackageManager().queryIntentActivities(mainIntent, 0);

                allApplications.addAll(resolved);
                // Sorts by displayed label with String.compareTo, which is case-sensitive: "Zoo"
                // sorts before "alarm" because 'Z' is 90 and 'a' is 97.
                Collections.sort(allApplications, new Comparator<ResolveInfo>() {
                    public int compare(ResolveInfo resolveInfo, ResolveInfo resolveInfo2) {
                        return resolveInfo.activityInfo.loadLabel(getActivity().getPackageManager()).toString().compareTo(resolveInfo2.activityInfo.loadLabel(getActivity().getPackageManager()).toString());
                    }
                });

                for (ResolveInfo resolveInfo : allApplications) {
                    Log.d(TAG, resolveInfo.activityInfo.toString());
                }
                // The sorted list becomes the shared cache before the added icons are removed.
                // Filter passes and later loads therefore start from every launcher app found by
                // this query.
                applicationsList = allApplications;
                applications.addAll(applicationsList);

				/* remove apps that were already added as icons (except the selected one) */
                filterAddApplications(applications);

				updateUiAfterLoadPackages(applications);
            } catch(Exception e) {
                e.printStackTrace();
            }

            hideLoadingIndicator();
        }
    }

    @UiThread
	void updateUiAfterLoadPackages(ArrayList<ResolveInfo> applications) {
		// The adapter reads mApplications through the enclosing fragment, so assigning it here is
		// what the new adapter shows.
		mApplications = applications;
		mAdapter = new ImageAdapter(getActivity());
		gridview.setAdapter(mAdapter);
		gridview.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        filterView.setEnabled(true);

        // The intent's preset, unwrapped with Parceler, is a fallback used only when no pick
        // survived in instance state.
        PresetIcon selectedApp = null;
        if (getActivity().getIntent().getParcelableExtra("selectedApp") != null) {
            selectedApp = Parcels.unwrap(getActivity().getIntent().getParcelableExtra("selectedApp"));
        }
        int selectedPos = -1;
        PackageManager pm = getActivity().getPackageManager();
        // Apps are matched on package name plus label, since one package may own several launcher
        // activities. The match from the new list replaces the stored pick, and its index is
        // remembered.
        if (this.selectedApp == null && selectedApp != null) {
            for (int i = 0; i < mApplications.size(); i++) {
                ResolveInfo app = mApplications.get(i);
                if (app.activityInfo.packageName.equals(selectedApp.getPkgName()) && app.activityInfo.loadLabel(pm).equals(selectedApp.getName())) {
                    this.selectedApp = app;
                    selectedPos = i;
                    break;
                }
            }
        }
        else if (this.selectedApp != null) {
            for (int i = 0; i < mApplications.size(); i++) {
                ResolveInfo app = mApplications.get(i);
                if (app.activityInfo.packageName.equals(this.selectedApp.activityInfo.packageName) && app.activityInfo.loadLabel(pm).equals(this.selectedApp.activityInfo.loadLabel(pm))) {
                    this.selectedApp = app;
                    selectedPos = i;
                    break;
                }
            }
        }

        // The item is checked first so that selectApp can read it back through
        // getCheckedItemPosition.
        if (selectedPos > -1) {
            gridview.setItemChecked(selectedPos, true);
            selectApp();
        }

		hideLoadingIndicator();
	}

    /**
     * Removes in place each app whose package and label match an entry of the intent's
     * "addedIcons" extra, except one that also matches the "selectedApp" extra, so the current
     * pick stays on offer. Without "addedIcons" the list is left unchanged.
     */
    void filterAddApplications(ArrayList<ResolveInfo> applications) {
        if (getActivity().getIntent().getParcelableExtra("addedIcons") != null) {
            ArrayList<PresetIcon> addedIcons = Parcels.unwrap(getActivity().getIntent().getParcelableExtra("addedIcons"));
            PresetIcon selectedApp = null;
            if (getActivity().getIntent().getParcelableExtra("selectedApp") != null) {
                selectedApp = Parcels.unwrap(getActivity().getIntent().getParcelableExtra("selectedApp"));
            }
            PackageManager pm = getActivity().getPackageManager();
            for (int i = 0; i < applications.size(); i++) {
                ResolveInfo app = applications.get(i);
                boolean added = false;
                for (PresetIcon icon : addedIcons) {
                    if (app.activityInfo.packageName.equals(icon.getPkgName()) && app.activityInfo.loadLabel(pm).equals(icon.getName())) {
                        if (selectedApp == null || (!app.activityInfo.packageName.equals(selectedApp.getPkgName()) || !app.activityInfo.loadLabel(pm).equals(selectedApp.getName()))) {
                            added = true;
                            break;
                        }
                    }
                }
                // After a removal the next element shifts into slot i, so stepping i back keeps it
                // from being skipped.
                if (added) { applications.remove(i); i--; }
            }
        }
    }

    @Background
    void _getIconAndLoadToTextView(ResolveInfo resolveInfo, TextView tv, float density) {
        try {
            Resources res = getActivity().getPackageManager().getResourcesForApplication(resolveInfo.activityInfo.packageName);
            Bitmap bm = Utils.getBitmap(res, resolveInfo.activityInfo.getIconResource());
            BitmapDrawable icon = new BitmapDrawable(res, bm);
            _updateTextView(resolveInfo, tv, icon, density);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UiThread
    void _updateTextView(ResolveInfo resolveInfo, TextView tv, Drawable icon, float density) {
        // Grid views are recycled, so when the bitmap arrives the view may already show another
        // package; comparing the tag drops the stale icon.
        if (tv.getTag() != null && tv.getTag().equals(resolveInfo.activityInfo.packageName)) {
            // 48 dp in pixels: at density 2.0 the bounds are 96 by 96.
            icon.setBounds(0, 0, (int) (48*density), (int) (48*density));
            // The pick view in the control bar gets the icon on its left with 8 dp padding; grid
            // cells get it above the label.
            if (tv.getParent() != null && ((View)tv.getParent()).getId() == R.id.control) {
                tv.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                tv.setCompoundDrawables(icon, null, null, null);
            }
            else {
                tv.setCompoundDrawables(null, icon, null, null);
            }
        }
    }

    /**
     * Reads mApplications of the enclosing fragment directly, so refilling that list changes what
     * the grid shows at the next notifyDataSetChanged.
     */
    public class ImageAdapter extends BaseAdapter implements Filterable {
        private Context mContext;
        private Filter filter;

        public ImageAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            return mApplications.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create or reuse a CheckableTextView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            float density = getResources().getDisplayMetrics().density;
            CheckableTextView tv;
            if (convertView == null) {
                tv = new CheckableTextView(mContext);
            } else {
                tv = (CheckableTextView) convertView;
            }
            try {
                ResolveInfo resolveInfo = mApplications.get(position);
                tv.setTag(resolveInfo.activityInfo.packageName);
                tv.setText(resolveInfo.activityInfo.loadLabel(getActivity().getPackageManager()));
                // Each bind starts its own asynchronous icon load; the tag set just above keeps a
                // late result off a recycled view.
                _getIconAndLoadToTextView(resolveInfo, tv, density);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return tv;
        }

        @Override
        public Filter getFilter() {
            // One filter per adapter, so a newer keystroke's request replaces an older one and
            // results publish in order.
            if (filter != null) return filter;
            filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // Refills the list object the adapter already reads rather than replacing it;
                    // applicationsList is a separate list and stays complete.
                    mApplications.clear();
                    mApplications.addAll((ArrayList<ResolveInfo>) results.values);

                    /* remove apps that were already added as icons (except the selected one) */
                    filterAddApplications(mApplications);

                    // Positions shift after filtering, so the old check is cleared. The picked
                    // package is checked again at its new index if it is still listed.
                    gridview.clearChoices();
                    if (selectedApp != null) {
                        for (int i = 0; i < mApplications.size(); i++) {
                            if (mApplications.get(i).activityInfo.packageName.equals(selectedApp.activityInfo.packageName)) {
                                gridview.setItemChecked(i, true);
                                break;
                            }
                        }
                    }
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<ResolveInfo> filteredAppInfo = new ArrayList<ResolveInfo>();

                    // Case-insensitive substring match on the label, so "cam" matches "Camera".
                    // The empty string matches every entry, which is how onSelectedIconClicked
                    // brings back the full list.
                    String s = constraint.toString().toLowerCase();
                    // Runs on the filter's worker thread and searches the full cache, not the
                    // filtered list, so deleting characters widens the results again.
                    for (ResolveInfo resolveInfo : applicationsList)
                    {
                        if (resolveInfo.activityInfo.loadLabel(getActivity().getPackageManager()).toString().toLowerCase().contains(s))
                        {
                            filteredAppInfo.add(resolveInfo);
                        }
                    }

                    results.count = filteredAppInfo.size();
                    results.values = filteredAppInfo;
                    return results;
                }
            };
            return filter;
        }
    }
}
