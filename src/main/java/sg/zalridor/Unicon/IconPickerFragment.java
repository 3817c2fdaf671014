/*
 * Lets the user pick one replacement icon from an icon pack package and hands the choice to a
 * Listener. setThemePkgName starts a background load that reads the package's ApplicationInfo and
 * resources, then either parses the pack's icon XML or takes the list from a static per-process
 * cache, and hands the result to the UI thread, which builds the grid adapter and restores any
 * preselected icon. mAllIconList holds the full deduplicated list and mIconList the filtered
 * subset the grid shows; the text filter rebuilds mIconList from mAllIconList. Icon bitmaps are
 * decoded on worker threads and posted to their views on the UI thread.
 */
package sg.zalridor.Unicon;

import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.parceler.Parcels;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import sg.zalridor.Unicon.theme.IconReplacementItem;
import sg.zalridor.Unicon.theme.PresetIcon;
import sg.zalridor.Unicon.theme.Util;
import sg.zalridor.Unicon.widget.CheckableImageView;
import sg.zalridor.Unicon.widget.CheckableTextView;

@EFragment(R.layout.fragment_app_picker)
public class IconPickerFragment extends Fragment {
    public static String TAG = "IconPickerFragment";

    @ViewById(R.id.gridview) GridView gridview;
    @ViewById(R.id.filter) EditText filterView;
    @ViewById(R.id.selected_icon) CheckableTextView selectedIcon;
    @ViewById(R.id.control) LinearLayout control;
    @ViewById(R.id.cancel) Button btnCancel;
    @ViewById(R.id.confirm) Button btnConfirm;

    /**
     * Saved and restored with the fragment's state; the refresh menu item reparses from the stored
     * mApplicationInfo.
     */
    @InstanceState ApplicationInfo mApplicationInfo;
    /**
     * Density at which every icon in the grid and the header is decoded.
     */
    @InstanceState int mDensityDPI;
    @InstanceState String mThemePkgName;

    /**
     * Full deduplicated list; may be the same object held in cachedIconPacks, so filtering never
     * writes to it.
     */
    ArrayList<IconReplacementItem> mAllIconList;
    /**
     * Filtered view the adapter reads and that grid positions index into; publishResults clears
     * and refills it in place.
     */
    ArrayList<IconReplacementItem> mIconList;
    ImageAdapter mAdapter;
    /**
     * Resources of the icon pack package, which every background icon decode reads; it is not
     * saved with the fragment state, so each load path sets it again.
     */
    Resources mPkgRes;
    /**
     * Current choice, kept as an item rather than a position so that it survives filtering and
     * reloads.
     */
    IconReplacementItem selectedIconReplacement;

    Listener mListener;
    MenuItem menuRefresh;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the Parceler-wrapped lists and selection before the views are injected, so
        // calledAfterViewInjection keeps them instead of creating empty lists.
        onRestoreInstanceState(savedInstanceState);
        // Without this onCreateOptionsMenu is not called and the Refresh item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Parcels.wrap needs IconReplacementItem to be a type Parceler can wrap; the keys must
        // match those read in onRestoreInstanceState.
        outState.putParcelable("mAllIconList", Parcels.wrap(mAllIconList));
        outState.putParcelable("mIconList", Parcels.wrap(mIconList));
        outState.putParcelable("selectedIconReplacement", Parcels.wrap(selectedIconReplacement));
    }

    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mAllIconList = Parcels.unwrap(savedInstanceState.getParcelable("mAllIconList"));
            mIconList = Parcels.unwrap(savedInstanceState.getParcelable("mIconList"));
            selectedIconReplacement = Parcels.unwrap(savedInstanceState.getParcelable("selectedIconReplacement"));
        }
    }

    /**
     * Call only after the views are injected and a Listener is set: loadPackage reads
     * mAllIconList, which calcalledAfterViewInjection creates, and updateIconAndTitle calls the
     * listener without a null check.
     */
    public void setThemePkgName(String packageName) {
        mThemePkgName = packageName;
        loadPackage(mThemePkgName);
    }

    /**
     * Static, so it is shared by every instance in the process; LruCache counts entries here, so
     * it keeps at most three packs and loading a fourth evicts the least recently used.
     */
    private static LruCache<String, ArrayList<IconReplacementItem>> cachedIconPacks;

    @AfterViews
    void calledAfterViewInjection() {
        if (cachedIconPacks == null) cachedIconPacks = new LruCache<String, ArrayList<IconReplacementItem>>(3);
        if (mAllIconList == null) mAllIconList = new ArrayList<IconReplacementItem>();
        if (mIconList == null) mIconList = new ArrayList<IconReplacementItem>();
        // The launcher density is only looked up when the field holds 0; a restored value is kept.
        if (mDensityDPI == 0) mDensityDPI = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconDensity();

        // Placeholder text until selectIcon sets an icon and clears the text.
        selectedIcon.setHoloLight(true);
        selectedIcon.setText("None");

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes the filtered mIconList, not mAllIconList.
                selectIcon(position);
            }
        });

        filterView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke reruns the filter against the full list mAllIconList. A recreated
                // fragment restores the text before its list is shown again.
                if (mAdapter != null) mAdapter.getFilter().filter(s);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        filterView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed, after hiding the keyboard; other actions
                // return false and get their default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Records the item at a grid position, stores it as the header view's tag, starts a background
     * decode of its icon into the header and enables Confirm.
     */
    void selectIcon(int position) {
        selectedIconReplacement = mIconList.get(position);
        selectedIcon.setTag(selectedIconReplacement);

        _getIconAndLoadToTextView(selectedIconReplacement.getReplacementResName(), selectedIcon);
        selectedIcon.setText("");

        btnConfirm.setEnabled(true);
    }

    @Click(R.id.selected_icon)
    void onSelectedIconClicked(View v) {
        // Clearing the filter shows the full list again; once publishResults has re-checked the
        // selected item, the grid scrolls to it.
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
        if (selectedIconReplacement != null) {
            // Reports the theme package together with the item; nothing is reported while there is
            // no selection.
            mListener.onIconSelected(mThemePkgName, selectedIconReplacement);
        }
    }

    @Click(R.id.cancel)
    void onCancelClicked(View v) {
        // Closes the host activity without reporting any choice.
        getActivity().finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menu.FIRST doubles as this item's id, which onOptionsItemSelected matches; it stays
        // hidden until a load calls hideLoadingIndicator.
        menuRefresh = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "Refresh").setIcon(R.drawable.ic_menu_refresh);
        menuRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuRefresh.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (item.getItemId() == Menu.FIRST) {
            // Clearing the text first makes the TextWatcher run an empty filter, then the pack is
            // reparsed with the cache bypassed.
            filterView.setText("");
            cacheIconList(mApplicationInfo, true);
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Posted to the UI thread from background tasks; the null checks cover calls made before the
     * menu or views exist.
     */
    @UiThread
    void showLoadingIndicator() {
        if (menuRefresh != null) menuRefresh.setVisible(false);
        if (filterView != null) filterView.setEnabled(false);
        if (mListener != null) mListener.showLoadingIndicator();
    }

    @UiThread
    void hideLoadingIndicator() {
        if (menuRefresh != null) menuRefresh.setVisible(true);
        if (filterView != null) filterView.setEnabled(true);
        if (mListener != null) mListener.hideLoadingIndicator();
    }

    /**
     * Runs on a worker thread. cacheIconList is itself a background task, so it runs separately
     * and shows and hides the loading indicator on its own.
     */
    @Background
    void loadPackage(String packageName) {
        showLoadingIndicator();

        Log.d(TAG, "Loading " + packageName);
        try {
            // An unknown package throws here; the catch below only logs it and nothing is loaded.
            mApplicationInfo = getActivity().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Log.d(TAG, mApplicationInfo.toString());

            updateIconAndTitle();

            // Skips parsing when the list is already filled, for example after a state restore,
            // and shows that list.
            if (mAllIconList.size() == 0) cacheIconList(mApplicationInfo);
            else {
                // A restored list skips cacheIconList, which is where mPkgRes is normally set, so
                // it is fetched here before any icon is decoded.
                mPkgRes = getActivity().getPackageManager().getResourcesForApplication(packageName);
                updateUiAfterLoadPackage(mAllIconList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        hideLoadingIndicator();
    }

    @UiThread
    void updateIconAndTitle() {
        try {
            Resources pkgRes = getActivity().getPackageManager().getResourcesForApplication(mApplicationInfo.packageName);
            Bitmap bm = Utils.getBitmap(pkgRes, mApplicationInfo.icon);
            BitmapDrawable icon = new BitmapDrawable(pkgRes, bm);

            mListener.onUpdateIcon(icon);
        } catch (Exception e) {
            e.printStackTrace();
            mListener.onUpdateIcon(mApplicationInfo.loadIcon(getActivity().getPackageManager()));
        }

        mListener.onUpdateTitle(mApplicationInfo.loadLabel(getActivity().getPackageManager()));
    }

    @UiThread
    void updateUiAfterLoadPackage(ArrayList<IconReplacementItem> allIconList) {
        mAllIconList = allIconList;
        // A copy, so the filter's clear and addAll on mIconList never change mAllIconList or the
        // cached list it may share.
        mIconList = new ArrayList<IconReplacementItem>(allIconList);
        // A new adapter also brings a new Filter, so filters queued on the old adapter no longer
        // update this grid.
        mAdapter = new ImageAdapter(getActivity());

        gridview.setAdapter(mAdapter);
        gridview.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        filterView.setEnabled(true);

        PresetIcon selectedIcon = null;
        if (getActivity().getIntent().getParcelableExtra("selectedIcon") != null) {
            selectedIcon = Parcels.unwrap(getActivity().getIntent().getParcelableExtra("selectedIcon"));
        }
        int selectedPos = -1;
        // The intent's preselected icon applies only when nothing is chosen yet and it belongs to
        // the same theme package; otherwise an existing choice is re-found so that it points at
        // the item in the new list.
        if (selectedIconReplacement == null && selectedIcon != null && selectedIcon.getThemePkgName().equals(mThemePkgName)) {
            for (int i = 0; i < mIconList.size(); i++) {
                IconReplacementItem item = mIconList.get(i);

                if (item.getReplacementResName().equals(selectedIcon.getIconReplacementItem().getReplacementResName())) {
                    selectedIconReplacement = item;
                    selectedPos = i;
                    break;
                }
            }
        } else if (selectedIconReplacement != null) {
            for (int i = 0; i < mIconList.size(); i++) {
                IconReplacementItem item = mIconList.get(i);

                if (item.getReplacementResName().equals(selectedIconReplacement.getReplacementResName())) {
                    selectedIconReplacement = item;
                    selectedPos = i;
                    break;
                }
            }
        }

        // With no match the grid stays unchecked and Confirm is left as it was.
        if (selectedPos > -1) {
            gridview.setItemChecked(selectedPos, true);
            selectIcon(selectedPos);
        }
    }

    /**
     * Normal path: reuses a cached list for the package when one exists.
     */
    void cacheIconList(ApplicationInfo applicationInfo) {
        cacheIconList(applicationInfo, false);
    }

    @Background
    void cacheIconList(ApplicationInfo applicationInfo, boolean deleteCache) {
        showLoadingIndicator();

        try {
            mPkgRes = getActivity().getPackageManager().getResourcesForApplication(applicationInfo.packageName);

            // Reparses when a refresh forces it, or when the cache has no entry or only an empty
            // one for this package.
            if (deleteCache || (cachedIconPacks.get(applicationInfo.packageName) == null || cachedIconPacks.get(applicationInfo.packageName).size() <= 0)) {
                XmlPullParser xrp;

                // Built apart from the lists that the grid and the filter read, and handed over
                // whole on the UI thread.
                ArrayList<IconReplacementItem> allIconList = new ArrayList<IconReplacementItem>();

                boolean parsedFromDrawable = false;
                // getIdentifier returns 0 when the resource is missing. The order is
                // res/xml/drawable, then assets/appfilter.xml when res/xml/appfilter is absent,
                // then res/xml/appfilter.
                if (mPkgRes.getIdentifier("drawable", "xml", applicationInfo.packageName) != 0) {
                    // Try load from drawable.xml first, don't fall back to appfilter.xml
                    xrp = mPkgRes.getXml(mPkgRes.getIdentifier("drawable", "xml", applicationInfo.packageName));
                    parsedFromDrawable = true;
                }
                else if (mPkgRes.getIdentifier("appfilter", "xml", applicationInfo.packageName) == 0) {
                    // A missing asset throws an IOException, which the outer catch logs before
                    // hiding the indicator; the current list stays.
                    InputStream istr = mPkgRes.getAssets().open("appfilter.xml");

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    // This parser is built by hand, unlike the resource parsers returned by
                    // getXml, so namespaces and the UTF-8 encoding are set here.
                    factory.setNamespaceAware(true);
                    xrp = factory.newPullParser();
                    xrp.setInput(istr, "UTF-8");
                } else {
                    xrp = mPkgRes.getXml(mPkgRes.getIdentifier("appfilter", "xml", applicationInfo.packageName));
                }

                ArrayList<IconReplacementItem> iconReplacements;
                // Each source file has its own format, so the parser used follows the file chosen
                // above.
                if (parsedFromDrawable) {
                    iconReplacements = Util.ParseIconReplacementsFromDrawableXML(applicationInfo.packageName, mPkgRes, xrp);
                } else {
                    iconReplacements = Util.ParseIconReplacements(applicationInfo.packageName, mPkgRes, xrp);
                }
                // Keep only the first item for each replacement resource
                ArrayList<String> exists = new ArrayList<String>();
                // Order is kept: for items A and B with the same resource name followed by C with
                // another, A and C remain.
                for (IconReplacementItem icon : iconReplacements) {
                    if (!exists.contains(icon.getReplacementResName())) {
                        allIconList.add(icon);
                        exists.add(icon.getReplacementResName());
                    }
                }
                Log.d(TAG, allIconList.toString());
                // The cache holds this same list object, not a copy; it is not changed afterwards.
                cachedIconPacks.put(applicationInfo.packageName, allIconList);
                updateUiAfterLoadPackage(allIconList);

                hideLoadingIndicator();
            } else {
                // Cache hit. The cached list becomes this fragment's full list.
                updateUiAfterLoadPackage(cachedIconPacks.get(applicationInfo.packageName));

                hideLoadingIndicator();
            }

        } catch (Exception e) {
            e.printStackTrace();
            hideLoadingIndicator();
        }
    }

    @Background
    void _getIconAndLoadToImageView(String resName, ImageView v) {
        Bitmap bitmapOut = Utils.getBitmapForDensity(mPkgRes, mDensityDPI, resName);
        Drawable icon = new BitmapDrawable(getResources(), bitmapOut);

        _updateImageView(v, icon);
    }

    @UiThread
    void _updateImageView(ImageView v, Drawable icon) {
        v.setImageDrawable(icon);
    }

    @Background
    void _getIconAndLoadToTextView(String resName, TextView v) {
        Bitmap bitmapOut = Utils.getBitmapForDensity(mPkgRes, mDensityDPI, resName);
        Drawable icon = new BitmapDrawable(getResources(), bitmapOut);

        float density = getResources().getDisplayMetrics().density;
        _updateTextView(v, icon, density);
    }

    @UiThread
    void _updateTextView(TextView v, Drawable icon, float density) {
        // setCompoundDrawables draws a drawable only within its bounds, so a 48 dp square is set;
        // at density 2.0 that is 96 by 96 pixels.
        icon.setBounds(0, 0, (int) (48 * density), (int) (48 * density));

        // Inside the control bar the icon sits left of the text; elsewhere it sits above it.
        if (v.getParent() != null && ((View) v.getParent()).getId() == R.id.control) {
            v.setCompoundDrawables(icon, null, null, null);
        } else {
            v.setCompoundDrawables(null, icon, null, null);
        }
    }

    /**
     * Shows mIconList as checkable image cells; getItem and getItemId are not used, since the
     * click handler works from positions.
     */
    public class ImageAdapter extends BaseAdapter implements Filterable {
        private Context mContext;
        private Filter filter;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {         return mIconList.size(); }
        public Object getItem(int position) { return null; }
        public long getItemId(int position) { return 0; }

        public View getView(int position, View convertView, ViewGroup parent) {
            CheckableImageView imageView;

            if (convertView == null) {
                imageView = new CheckableImageView(mContext);
                // Cells fill their column width and are 98 dp tall; a recycled view is reused as
                // it is.
                imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, (int) (98 * getResources().getDisplayMetrics().density)));
            } else {
                imageView = (CheckableImageView) convertView;
            }

            // Each bind starts its own background decode, so a cell shows its icon only once that
            // task posts back.
            _getIconAndLoadToImageView(mIconList.get(position).getReplacementResName(), imageView);

            return imageView;
        }

        /**
         * One Filter per adapter, so a newer request replaces an older one and results publish in
         * order. performFiltering runs on a worker thread; publishResults runs on the UI thread.
         */
        public Filter getFilter() {
            if (filter != null) return filter;
            filter = new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread, so the adapter never sees mIconList change in the
                    // middle of a layout.
                    mIconList.clear();
                    mIconList.addAll((ArrayList<IconReplacementItem>) results.values);
                    // The check is set again by comparing getReplacementRes with the selection
                    // using ==; if the selection is not in the results, no cell is checked.
                    gridview.clearChoices();
                    if (selectedIconReplacement != null) {
                        for (int i = 0; i < mIconList.size(); i++) {
                            if (mIconList.get(i).getReplacementRes() == selectedIconReplacement.getReplacementRes()) {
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
                    ArrayList<IconReplacementItem> filteredIconReplacementItems = new ArrayList<IconReplacementItem>();

                    // Case-insensitive substring match; an empty constraint matches every item
                    // with a non-null component or resource name.
                    String str = constraint.toString().toLowerCase();

                    for (IconReplacementItem item: mAllIconList) {
                        if (item.getComponent() != null && item.getComponent().toLowerCase().contains(str)) {
                            filteredIconReplacementItems.add(item);
                            // A component match skips the name check, so an item is never added
                            // twice.
                            continue;
                        }
                        if (item.getReplacementResName() != null) {
                            // Only the part after the last slash is compared; for a name such as
                            // x/clock only clock is searched.
                            String[] arr = item.getReplacementResName().toLowerCase().split("/");
                            if (arr[arr.length-1].contains(str)) filteredIconReplacementItems.add(item);
                        }
                    }

                    results.count = filteredIconReplacementItems.size();
                    results.values = filteredIconReplacementItems;
                    return results;
                }
            };

            return filter;
        }
    }

    /**
     * Host callbacks. Icon and title updates and selection are called without null checks, while
     * the loading indicator calls check for a null listener.
     */
    public interface Listener {
        public void onUpdateIcon(Drawable icon);
        public void onUpdateTitle(CharSequence title);
        public void onIconSelected(String packageName, IconReplacementItem icon);
        public void showLoadingIndicator();
        public void hideLoadingIndicator();
    }
}
