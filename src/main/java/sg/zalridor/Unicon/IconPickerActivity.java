/*
 * Hosts IconPickerFragment so the user can pick one icon from the theme package named by the
 * themePkgName extra. The pick goes back to the caller as RESULT_OK, with themePkgName and the
 * wrapped IconReplacementItem. Through its listener, the fragment updates the action bar title and
 * icon and switches between its own view and a progress bar while loading.
 */
package sg.zalridor.Unicon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;
import org.parceler.Parcels;

import sg.zalridor.Unicon.theme.IconReplacementItem;

@EActivity(R.layout.activity_icon_picker)
@WindowFeature({Window.FEATURE_INDETERMINATE_PROGRESS})
public class IconPickerActivity extends AppCompatActivity implements IconPickerFragment.Listener {

	@Extra("themePkgName") String mThemePkgName;
	@ViewById(R.id.fragment) View fragmentView;
	@ViewById(R.id.progress) ProgressBar progressBarView;
	@FragmentById(R.id.fragment) IconPickerFragment mIconPickerFragment;

	@AfterViews
	void calledAfterViewInjection() {
		getSupportActionBar().setSubtitle(R.string.pick_icon_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Without a package the activity finishes without setting a result, so the caller receives
		// RESULT_CANCELED.
		if(mThemePkgName == null) {
			Toast.makeText(IconPickerActivity.this, "Theme Package not specified.", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			mIconPickerFragment.setThemePkgName(mThemePkgName);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener is attached on every resume, so the fragment's callbacks reach this
		// activity.
		mIconPickerFragment.setListener(this);
	}

	@Override
	public void onIconSelected(String themePkgName, IconReplacementItem iconReplacementItem) {
		Intent data = new Intent();
		data.putExtra("themePkgName", themePkgName);
		// These extra keys are the ones ApplyFragment.onIconSelected reads back.
		data.putExtra("iconReplacementItem", Parcels.wrap(iconReplacementItem));
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	public void onUpdateIcon(Drawable icon) {
		getSupportActionBar().setIcon(icon);
	}

	@Override
	public void onUpdateTitle(CharSequence title) {
		getSupportActionBar().setTitle(title);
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
