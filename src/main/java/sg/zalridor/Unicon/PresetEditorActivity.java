/*
 * Lets the user pick, create, rename and delete named icon presets, and returns the chosen
 * preset's key and label to the caller as an activity result. A spinner in the action bar shows
 * the labels in mNavigationList, which is kept index-aligned with mPresetKeys: slot 0 is the
 * built-in "none" entry, stored user presets follow, and a final sentinel slot opens the create
 * dialog. Picking a real preset hands its key to PresetEditorFragment for editing, while picking
 * "none" shows the onboarding view instead. Create, rename and delete edit the in-memory lists and
 * three JSON lists in preferences (keys, labels, icon lists), which share one position per preset.
 */
package sg.zalridor.Unicon;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;
import org.androidannotations.annotations.sharedpreferences.Pref;

import sg.zalridor.Unicon.dialog.ConfirmDeletePresetDialog;
import sg.zalridor.Unicon.dialog.CreateNewPresetDialog;
import sg.zalridor.Unicon.dialog.RenamePresetDialog;
import sg.zalridor.Unicon.theme.PresetIcon;

@WindowFeature({android.view.Window.FEATURE_INDETERMINATE_PROGRESS})

@EActivity(R.layout.activity_preset_editor)
public class PresetEditorActivity extends AppCompatActivity implements
        PresetEditorFragment.Listener,
        CreateNewPresetDialog.Listener,
        RenamePresetDialog.Listener,
        ConfirmDeletePresetDialog.Listener,
        AdapterView.OnItemSelectedListener {

    PresetEditorFragment mPresetEditorFragment;
    // Dialog references are kept so that onResume can re-point their listeners at this activity.
    CreateNewPresetDialog createNewPresetDialog;
    RenamePresetDialog renamePresetDialog;
    ConfirmDeletePresetDialog confirmDeletePresetDialog;
    // One Gson instance serves all reads and writes of the JSON lists stored in preferences.
    Gson gson = new Gson();
    NavigationAdapter mAdapter;
    Spinner presetsSpinner;
    @ViewById(R.id.fragment) View fragmentView;
    @ViewById(R.id.onboarding) TextView onboardingView;
    @Pref MyPrefs_ mPrefs;

    /* ==== Used to store list of labels to be displayed on spinner === */
    @InstanceState
    ArrayList<String> mNavigationList;

    /* ==== Used to store preset key corresponding to list on spinner === */
    @InstanceState
    ArrayList<String> mPresetKeys;

    /* ==== Tells the activity which preset is selected === */
    @Extra("selectedPresetKey") String _selectedPresetKey = "none";

    // The key currently shown in the spinner, which survives recreation; _selectedPresetKey stays
    // the key the caller passed in and drives the check mark and the result on rename or delete.
    @InstanceState String selectedPresetKey;
    @InstanceState int selectedPresetIndex;

    @AfterViews
    void calledAfterViewInjection() {
        // The spinner is built in code rather than from the layout and is installed as the action
        // bar's custom view at the end of this method.
        presetsSpinner = new Spinner(this);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // First we populate mPresetKeys
        if(mPresetKeys == null) {
            // "none" goes first and "invalid" last so that every index matches mNavigationList,
            // which starts with "None" and ends with "Create New...". For example, two stored keys
            // give [none, k1, k2, invalid] against [None, L1, L2, Create New...].
            mPresetKeys = new ArrayList<>();
            mPresetKeys.add("none");
            String user_presets_key_string = mPrefs.user_presets_key().get();
            // An empty preference string means there are no user presets; a parse failure is
            // printed and the list keeps only its fixed entries.
            if (!user_presets_key_string.equals("")) {
                try {
                    Type type = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    ArrayList<String> user_presets_key = gson.fromJson(user_presets_key_string, type);
                    for (String key : user_presets_key) {
                        mPresetKeys.add(key);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mPresetKeys.add("invalid");
        }

        // Then we populate mNavigationList
        if(mNavigationList == null) {
            mNavigationList = new ArrayList<>();
            mNavigationList.add("None");
            String user_presets_label_string = mPrefs.user_presets_label().get();
            if (!user_presets_label_string.equals("")) {
                try {
                    Type type = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    ArrayList<String> user_presets_label = gson.fromJson(user_presets_label_string, type);
                    for (String key : user_presets_label) {
                        mNavigationList.add(key);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mNavigationList.add("Create New...");
        }

        // selectedPresetKey should only be null when starting for the first time
        if(selectedPresetKey == null) selectedPresetKey = _selectedPresetKey;
        selectedPresetIndex = mPresetKeys.indexOf(selectedPresetKey);


        // Appends " √" to the label of the preset the caller passed in, once, also to a restored
        // label. onSelectBtnClicked strips it again before returning the label.
        for(int i=0;i<mPresetKeys.size();i++) {
            String key = mPresetKeys.get(i);
            if(key.equals(_selectedPresetKey)) {
                String title = mNavigationList.remove(i).replace(" √", "");
                mNavigationList.add(i, title + " √");
            }
        }

        // ArrayAdapter is given mNavigationList itself as its backing list, so later edits to that
        // list appear once notifyDataSetChanged is called.
        mAdapter = new NavigationAdapter(getSupportActionBar().getThemedContext(), R.layout.simple_spinner_item,
                android.R.id.text1, mNavigationList);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // After recreation the fragment is found by its tag and reused, so that a second editor is
        // not built; replace then places it in R.id.fragment.
        mPresetEditorFragment = (PresetEditorFragment) getFragmentManager().findFragmentByTag(PresetEditorFragment.TAG);
        if(mPresetEditorFragment == null) {
            mPresetEditorFragment = PresetEditorFragment_.builder().build();
        }
        getFragmentManager().beginTransaction().replace(R.id.fragment, mPresetEditorFragment, PresetEditorFragment.TAG)
                .commit();

        presetsSpinner.setAdapter(mAdapter);
        presetsSpinner.setOnItemSelectedListener(this);
        // The resulting onItemSelected call loads the preset or shows the onboarding view, so the
        // initial screen follows the restored or passed-in key.
        presetsSpinner.setSelection(selectedPresetIndex);

        getSupportActionBar().setCustomView(presetsSpinner);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each non-null dialog reference is re-pointed here so that its confirm callback reaches
        // this activity instance.
        mPresetEditorFragment.setListener(this);
        if(createNewPresetDialog != null) createNewPresetDialog.setListener(this);
        if(renamePresetDialog != null) renamePresetDialog.setListener(this);
        if(confirmDeletePresetDialog != null) confirmDeletePresetDialog.setListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Both items share group 1 so that onPrepareOptionsMenu can enable or disable them
        // together; ids 0 and 1 are the values onOptionsItemSelected matches.
        menu.add(1, 0, 0, "Rename Set");
        menu.add(1, 1, 0, "Delete Set");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The built-in "none" entry has no stored record, so renaming and deleting are disabled
        // while it is selected.
        if(selectedPresetKey.equals("none")) {
            menu.setGroupEnabled(1, false);
        }
        else {
            menu.setGroupEnabled(1, true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if(menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if (menuItem.getItemId() == 0) {
            // The dialog is prefilled with the current label with the check mark stripped, so a
            // rename never saves the mark into preferences.
            renamePresetDialog = RenamePresetDialog.newInstance();
            renamePresetDialog.setListener(this);
            renamePresetDialog.setName(mNavigationList.get(presetsSpinner.getSelectedItemPosition()).replace(" √", ""));
            renamePresetDialog.show(getFragmentManager(), "renamePresetDialog");
        }
        else if (menuItem.getItemId() == 1) {
            confirmDeletePresetDialog = ConfirmDeletePresetDialog.newInstance();
            confirmDeletePresetDialog.setListener(this);
            confirmDeletePresetDialog.show(getFragmentManager(), "confirmDeletePresetDialog");
        }
        // Only the home button returns true directly; the rename and delete branches open their
        // dialog and then fall through to the superclass.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The last position is the "Create New..." sentinel. The spinner is snapped back to the
        // previous index so the sentinel never stays selected, and the selected key and index are
        // left unchanged; the new preset is selected later in onCreateNewPresetConfirm.
        if(position == mNavigationList.size()-1) {
            // "Create New..." selected
            createNewPresetDialog = CreateNewPresetDialog.newInstance();
            createNewPresetDialog.setListener(this);
            createNewPresetDialog.show(getFragmentManager(), "createNewPresetDialog");
            presetsSpinner.setSelection(selectedPresetIndex);
        }
        else {
            selectedPresetIndex = position;
            // Because the two lists are parallel, the spinner position indexes the key directly.
            selectedPresetKey = mPresetKeys.get(position);
            if(selectedPresetKey.equals("none")) {
                onboardingView.setVisibility(View.VISIBLE);
                fragmentView.setVisibility(View.GONE);
            }
            else {
                mPresetEditorFragment.loadPreset(selectedPresetKey);
                onboardingView.setVisibility(View.GONE);
                fragmentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    void renameSet(String name) {
        // When set's name is modified, modify value in user_presets_label arraylist
        String presetKey = mPresetKeys.get(presetsSpinner.getSelectedItemPosition());

        // Update set's name in user_presets_label arraylist
        ArrayList<String> user_presets_key = Utils.getPresetKeysFromPref(mPrefs, gson);
        // Stored lists have no "none" entry, so a stored position is one less than the spinner
        // position; looking the key up avoids relying on that offset (spinner position 2 holding
        // k2 gives pos 1).
        int pos = user_presets_key.indexOf(presetKey);

        ArrayList<String> user_presets_label = Utils.getPresetLabelsFromPref(mPrefs, gson);
        // Labels are stored at the same position as their keys, so pos from the key list addresses
        // the label.
        user_presets_label.remove(pos);
        user_presets_label.add(pos, name);
        mPrefs.edit().user_presets_label().put(gson.toJson(user_presets_label)).apply();

        // Update set's name on spinner
        int index = presetsSpinner.getSelectedItemPosition();
        // The new label is written without a check mark, even when this preset is the caller's.
        mNavigationList.remove(index);
        mNavigationList.add(index, name);

        mAdapter.notifyDataSetChanged();

        // When the caller's own preset is renamed, the result is set now; it persists until
        // changed, so leaving through cancel or back still reports the new label.
        if(presetKey.equals(_selectedPresetKey)) {
            Intent data = new Intent();
            data.putExtra("presetKey", presetKey);
            data.putExtra("presetLabel", name);

            setResult(RESULT_OK, data);
        }
    }

    void deleteSet() {
        // When set is removed, remove value from user_presets_key, user_presets_label, user_presets_val
        String presetKey = mPresetKeys.get(presetsSpinner.getSelectedItemPosition());

        // Remove set's key from user_presets_key arraylist
        ArrayList<String> user_presets_key = Utils.getPresetKeysFromPref(mPrefs, gson);
        // The same pos is removed from the key, label and icon lists in turn, which keeps the
        // three stored lists aligned.
        int pos = user_presets_key.indexOf(presetKey);
        user_presets_key.remove(pos);
        mPrefs.edit().user_presets_key().put(gson.toJson(user_presets_key)).apply();

        // Remove set's name from user_presets_label arraylist
        ArrayList<String> user_presets_label = Utils.getPresetLabelsFromPref(mPrefs, gson);
        user_presets_label.remove(pos);
        mPrefs.edit().user_presets_label().put(gson.toJson(user_presets_label)).apply();

        // Remove set's icons from user_presets_val arraylist
        ArrayList<ArrayList<PresetIcon>> user_presets_val = Utils.getPresetValsFromPref(mPrefs, gson);
        user_presets_val.remove(pos);
        mPrefs.edit().user_presets_val().put(gson.toJson(user_presets_val)).apply();

        // Remove set from spinner
        int index = presetsSpinner.getSelectedItemPosition();
        // Both in-memory lists lose the same index so that they stay parallel.
        mPresetKeys.remove(index);
        mNavigationList.remove(index);

        mAdapter.notifyDataSetChanged();

        // If the caller's preset was deleted, the result points to the entry just above it. For
        // example, deleting position 2 reports the key and label now at position 1, and deleting
        // position 1 reports "none" and "None".
        if(presetKey.equals(_selectedPresetKey)) {
            Intent data = new Intent();
            data.putExtra("presetKey", mPresetKeys.get(index-1));
            data.putExtra("presetLabel", mNavigationList.get(index-1));

            setResult(RESULT_OK, data);
        }
        // Selecting the previous entry drives onItemSelected to load that preset or show the
        // onboarding view.
        presetsSpinner.setSelection(index-1);
    }

    // Styles the dropdown rows: the sentinel appears in grey italics and the currently selected
    // preset in bold.
    public class NavigationAdapter extends ArrayAdapter<String> {
        int textViewResourceId;

        public NavigationAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            // The colour and typeface are reset on every call because recycled rows passed as
            // convertView may still carry the sentinel's or the selection's styling.
            view.setTextColor(getResources().getColor(android.R.color.black));

            if(position == mNavigationList.size()-1) {
                view.setTypeface(null, Typeface.ITALIC);
                view.setTextColor(0xFF555555);
            }
            else {
                view.setTypeface(null, Typeface.NORMAL);

                // Bold follows selectedPresetKey, the spinner's current choice, not the caller's
                // checked preset.
                if(position == mPresetKeys.indexOf(selectedPresetKey)) {
                    view.setTypeface(null, Typeface.BOLD);
                }
            }

            return view;
        }

    }

    // Both loading callbacks do nothing; no progress indicator is shown.
    @Override
    public void showLoadingIndicator() {

    }

    @Override
    public void hideLoadingIndicator() {

    }

    @Click(R.id.select)
    void onSelectBtnClicked(View v) {
        Intent data = new Intent();
        // Returns the spinner's current key and label, with the check mark stripped from the
        // label.
        data.putExtra("presetKey", mPresetKeys.get(presetsSpinner.getSelectedItemPosition()));
        data.putExtra("presetLabel", mNavigationList.get(presetsSpinner.getSelectedItemPosition()).replace(" √", ""));
        setResult(RESULT_OK, data);
        finish();
    }

    @Click(R.id.cancel)
    void onCancelBtnClicked(View v) {
        // Finishes without calling setResult, so the caller receives any result set earlier by a
        // rename or delete, and otherwise the platform's default cancelled result.
        finish();
    }

    @Override
    public void onCreateNewPresetConfirm(DialogFragment dialog, String name) {
        String key;
        // The key is the current time in milliseconds written as a decimal string.
        key = new Date().getTime() + "";
        // Both entries are inserted just before the sentinel. [none, k1, invalid] becomes [none,
        // k1, new, invalid], so size minus 2 below is the new preset's position, 2.
        mPresetKeys.add(mPresetKeys.size()-1, key);
        mNavigationList.add(mNavigationList.size()-1, name);

        // Update user_presets_key with new set
        ArrayList<String> user_presets_key = Utils.getPresetKeysFromPref(mPrefs, gson);
        user_presets_key.add(key);
        mPrefs.edit().user_presets_key().put(gson.toJson(user_presets_key)).apply();

        // Update user_presets_label with the label of new set
        ArrayList<String> user_presets_label = Utils.getPresetLabelsFromPref(mPrefs, gson);
        user_presets_label.add(name);
        mPrefs.edit().user_presets_label().put(gson.toJson(user_presets_label)).apply();

        // Update user_presets_val arraylist with new blank set
        ArrayList<ArrayList<PresetIcon>> user_presets_val = Utils.getPresetValsFromPref(mPrefs, gson);
        // The new preset starts with an empty icon list at the same stored position as its key and
        // label.
        user_presets_val.add(new ArrayList<PresetIcon>());
        mPrefs.edit().user_presets_val().put(gson.toJson(user_presets_val)).apply();

        mAdapter.notifyDataSetChanged();
        presetsSpinner.setSelection(mNavigationList.size() - 2);
    }

    @Override
    public void onRenameConfirm(DialogFragment dialog, String name) {
        renameSet(name);
    }

    @Override
    public void onConfirmDeletePreset(DialogFragment dialog) {
        deleteSet();
    }
}
