/*
 * Shows the icon mappings of one saved preset in a grid and lets the user add, edit and delete
 * them, writing every change back to shared preferences as JSON. loadPreset reads the stored
 * preset lists, finds this preset's slot by key, drops entries whose theme package cannot be
 * found, and appends a blank PresetIcon that the grid draws as the "Add New" tile. Tapping a tile
 * opens EditPresetIconDialog, whose positive click lands in onDialogPositiveClick; a long press
 * starts a contextual action bar whose Delete action calls deleteSelectedItems. Tile icons are
 * loaded on a background thread by _getIconAndLoadToTextView and applied on the UI thread by
 * _updateTextView. The trailing placeholder is removed before each save and put back afterwards,
 * so it is not stored.
 */
package sg.zalridor.Unicon;

import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.parceler.Parcels;

import sg.zalridor.Unicon.dialog.EditPresetIconDialog;
import sg.zalridor.Unicon.theme.PresetIcon;
import sg.zalridor.Unicon.widget.CheckableTextView;

@EFragment(R.layout.fragment_preset_editor)
public class PresetEditorFragment extends Fragment implements EditPresetIconDialog.Listener {

    public static String TAG = "PresetManagerFragment";

    /**
     * Key of the preset being edited; presetIndex is its position in the stored key list and is
     * also used as the index into the stored list of icon lists.
     */
    @InstanceState
    String presetKey;
    @InstanceState
    int presetIndex;

    @ViewById(R.id.gridview) GridView gridview;
    ImageAdapter mAdapter;
    Gson gson = new Gson();
    @Pref MyPrefs_ mPrefs;
    /**
     * Icons of the current preset followed, outside action mode, by one blank PresetIcon that
     * renders as the Add New tile; the adapter, the dialog and the save code all work on this same
     * list.
     */
    ArrayList<PresetIcon> mIconList;
    /**
     * Kept so onResume can hand the current list and this fragment back to a dialog that was
     * opened earlier.
     */
    EditPresetIconDialog editPresetIconDialog;
    Listener mListener;

    /**
     * Launcher large-icon density, used to pick the bitmap density of theme replacement icons.
     */
    @InstanceState
    int mDensityDPI;

    /**
     * Callbacks a host can register through setListener.
     */
    public interface Listener {
        public void showLoadingIndicator();
        public void hideLoadingIndicator();
    }

    /**
     * An editingPosition of -1 means a new icon, inserted just before the placeholder: [A, B, +]
     * becomes [A, B, new, +]. Any other value replaces the entry at that position.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, PresetIcon presetIcon, int editingPosition) {
        Log.d(TAG, presetIcon.toString());

        // Reads the stored lists fresh so that all other presets are written back exactly as
        // stored.
        ArrayList<ArrayList<PresetIcon>> userPresetVals = Utils.getPresetValsFromPref(mPrefs, gson);

        if (editingPosition == -1) {
            // Add
            mIconList.add(mIconList.size()-1, presetIcon);
        } else {
            // Replace
            mIconList.remove(editingPosition);
            mIconList.add(editingPosition, presetIcon);
        }

        // The placeholder is last at this point, so dropping the final element strips it before
        // saving.
        mIconList.remove(mIconList.size()-1); // Remove AddNew (+) button
        // Removing and re-inserting at presetIndex replaces this preset's slot while keeping every
        // other slot aligned with the key list.
        userPresetVals.remove(presetIndex);
        userPresetVals.add(presetIndex, mIconList);
        mPrefs.edit().user_presets_val().put(gson.toJson(userPresetVals)).apply();

        // The placeholder goes back only after the JSON has been built, so it never reaches
        // preferences.
        mIconList.add(new PresetIcon()); // Add AddNew (+) button
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Brings back the list that onSaveInstanceState wrapped under the key "mIconList".
        onRestoreInstanceState(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-links a dialog created earlier to this fragment and its current list so its callbacks
        // reach this instance.
        if (editPresetIconDialog != null) {
            editPresetIconDialog.setAddedIcons(mIconList);
            editPresetIconDialog.setListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Parceler wraps the list so it can go into the Bundle; onRestoreInstanceState unwraps it
        // under the same key.
        savedInstanceState.putParcelable("mIconList", Parcels.wrap(mIconList));
    }

    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mIconList = Parcels.unwrap(savedInstanceState.getParcelable("mIconList"));
        }
    }

    @AfterViews
    void calledAfterViewInjection() {
        // Starts with only the placeholder, so the grid shows just the Add New tile until
        // loadPreset fills the list.
        mIconList = new ArrayList<PresetIcon>();
        mIconList.add(new PresetIcon());

        mDensityDPI = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconDensity();
        mAdapter = new ImageAdapter(getActivity());
        gridview.setAdapter(mAdapter);

        // Modal multiple choice: a long press starts an action mode with checkable tiles.
        gridview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridview.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
                // Disallow selection of AddNew button
                if (position == mIconList.size()) {
                    mode.finish();
                    return;
                }

                // Update the title in the CAB with the number of selected items
                mode.setTitle(gridview.getCheckedItemCount() + " selected");
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Add the Delete action to the CAB
                menu.add(0, 0, 0, "Delete")
                        .setIcon(android.R.drawable.ic_menu_delete)
                            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

                // Remove AddNew button from selection
                gridview.setItemChecked(mIconList.size()-1, false);
                mIconList.remove(mIconList.size()-1);
                mAdapter.notifyDataSetChanged();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB
                switch (item.getItemId()) {
                    case 0: // Delete
                        deleteSelectedItems();
                        // Finishing triggers onDestroyActionMode, which restores the placeholder
                        // after the deletion.
                        mode.finish(); // Action picked, so close the CAB
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Here you can make any necessary updates to the activity when
                // the CAB is removed. By default, selected items are deselected/unchecked.
                // Add AddNew button
                mIconList.add(new PresetIcon());
                mAdapter.notifyDataSetChanged();
            }


        });

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Add new (+ button)
                if (position == mIconList.size() - 1) {
                    editPresetIconDialog = EditPresetIconDialog.newInstance();
                    editPresetIconDialog.setListener(PresetEditorFragment.this);
                    editPresetIconDialog.setAddedIcons(mIconList);
                    editPresetIconDialog.show(getFragmentManager(), "editPresetIconDialog");
                    return;
                }
                else {
                    // Copies the app fields and the theme fields into two new PresetIcon objects,
                    // so the dialog gets separate objects rather than the list entry itself;
                    // setEditingPosition tells onDialogPositiveClick which slot to replace.
                    final PresetIcon selectedIcon = mIconList.get(position);

                    editPresetIconDialog = EditPresetIconDialog.newInstance();
                    editPresetIconDialog.setListener(PresetEditorFragment.this);
                    PresetIcon selectedApp = new PresetIcon();
                    selectedApp.setName(selectedIcon.getName());
                    selectedApp.setPkgName(selectedIcon.getPkgName());
                    selectedApp.setActivityName(selectedIcon.getActivityName());
                    editPresetIconDialog.setSelectedApplication(selectedApp);

                    PresetIcon presetIcon = new PresetIcon();
                    presetIcon.setThemePkgName(selectedIcon.getThemePkgName());
                    presetIcon.setIconReplacementItem(selectedIcon.getIconReplacementItem());
                    editPresetIconDialog.setSelectedIcon(presetIcon);
                    editPresetIconDialog.setEditingPosition(position);
                    editPresetIconDialog.setAddedIcons(mIconList);
                    editPresetIconDialog.show(getFragmentManager(), "editPresetIconDialog");
                }
            }
        });
    }


    /**
     * Runs while the action mode is open, when the placeholder is absent and adapter positions
     * match mIconList.
     */
    void deleteSelectedItems() {
        ArrayList<ArrayList<PresetIcon>> userPresetVals = Utils.getPresetValsFromPref(mPrefs, gson);

        SparseBooleanArray checked = gridview.getCheckedItemPositions();
        // Walks from the end so a removal does not shift indices still to be checked: with [A, B,
        // C] and positions 0 and 2 checked, C goes first, then A, leaving [B].
        for (int i = mAdapter.getCount()-1; i >= 0; i--) {
            if (checked.get(i)) {
                mIconList.remove(i);
            }
        }
        userPresetVals.remove(presetIndex);
        userPresetVals.add(presetIndex, mIconList);
        mPrefs.edit().user_presets_val().put(gson.toJson(userPresetVals)).apply();
    }

    /**
     * presetKey must be among the stored keys; otherwise indexOf gives -1 and the get below
     * throws.
     */
    public void loadPreset(String presetKey) {
        this.presetKey = presetKey;
        ArrayList<String> userPresetKeys = Utils.getPresetKeysFromPref(mPrefs, gson);
        ArrayList<ArrayList<PresetIcon>> userPresetVals = Utils.getPresetValsFromPref(mPrefs, gson);
        presetIndex = userPresetKeys.indexOf(presetKey);

        // mIconList is the element held in userPresetVals, so removals below change that stored
        // list object too.
        mIconList = userPresetVals.get(presetIndex);

        boolean updated = false;
        PackageManager pm = getActivity().getPackageManager();
        for(int i = 0; i < mIconList.size(); i++) {
            PresetIcon presetIcon = mIconList.get(i);

            // Drop mappings whose theme package is not installed
            try {
                // getApplicationInfo throws when the theme package is not installed; any exception
                // counts as missing.
                pm.getApplicationInfo(presetIcon.getThemePkgName(), 0);
            } catch (Exception e) {
                updated = true;
                mIconList.remove(i);
                // Steps back so the element that shifted into slot i is not skipped.
                i--;
            }
        }

        if (updated) {
            userPresetVals.remove(presetIndex);
            userPresetVals.add(presetIndex, mIconList);
            mPrefs.edit().user_presets_val().put(gson.toJson(userPresetVals)).apply();
            Toast.makeText(getActivity(), "The set referenced a theme which is not installed on this device. Invalid mappings have been removed.", Toast.LENGTH_LONG).show();
        }

        // The placeholder is appended after any save, so it is only shown, never stored.
        mIconList.add(new PresetIcon());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Runs off the UI thread and picks one of three sources: the theme's replacement bitmap at the
     * launcher density, the mapped app's own icon, or the app launcher icon as a fallback.
     */
    @Background
    void _getIconAndLoadToTextView(PresetIcon app, TextView textView, float density) {
        Drawable icon;
        if (app.getIconReplacementItem() != null) {
            Bitmap bitmapOut = Utils.getBitmapForDensity(app.getThemePkgRes(getActivity()), mDensityDPI, app.getIconReplacementItem().getReplacementResName());
            icon = new BitmapDrawable(getResources(), bitmapOut);
        }
        else if (app.getPkgName() != null) {
            try {
                Resources res = getActivity().getPackageManager().getResourcesForApplication(app.getPkgName());
                ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo(app.getPkgName(), 0);

                Bitmap bm = Utils.getBitmap(res, info.icon);
                icon = new BitmapDrawable(res, bm);
            } catch (Exception e) {
                e.printStackTrace();
                icon = getResources().getDrawable(R.drawable.ic_launcher);
            }
        }
        else {
            icon = getResources().getDrawable(R.drawable.ic_launcher);
        }

        // Hands the result to the UI thread, where views may be changed.
        _updateTextView(app, textView, icon, density);
    }

    @UiThread
    void _updateTextView(PresetIcon app, TextView textView, Drawable icon, float density) {
        // getView tags each tile with its icon's package name; a tile with a null tag is drawn as
        // Add New.
        if (textView.getTag() == null) {
            Drawable drawable = getResources().getDrawable(android.R.drawable.ic_menu_add);
            // Sets the bounds to 48dp in pixels: at density 2.0 that is 96 by 96.
            drawable.setBounds(0, 0, (int)(48 * density), (int)(48 * density));
            textView.setCompoundDrawables(null, drawable, null, null);
            textView.setText("Add New");
            textView.setTypeface(null, Typeface.ITALIC);
        }
        // Only update if the view has not been recycled for another item meanwhile
        else if (app != null && textView.getTag().equals(app.getPkgName())) {
            icon.setBounds(0, 0, (int)(48 * density), (int)(48 * density));
            textView.setCompoundDrawables(null, icon, null, null);
            textView.setTypeface(null, Typeface.NORMAL);
            textView.setText(app.getName());
        }
    }

    /**
     * Every count and position comes straight from mIconList, including the placeholder when it is
     * present.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return  mIconList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new CheckableTextView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            float density = getResources().getDisplayMetrics().density;
            CheckableTextView textView;
            if (convertView == null) {  // if it's not recycled, create a new one
                textView = new CheckableTextView(mContext);
            }
            else {
                textView = (CheckableTextView) convertView;
            }

            PresetIcon app = mIconList.get(position);
            // The tag is what _updateTextView compares against to drop a result meant for a
            // recycled view.
            textView.setTag(app.getPkgName());

            // The load finishes asynchronously, so the returned view keeps its earlier content
            // until _updateTextView runs.
            _getIconAndLoadToTextView(app, textView, density);

            return textView;
        }
    }




}
