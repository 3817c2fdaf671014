/*
 * Lets the user pair an installed app with an icon from an icon pack and returns the pairing to a
 * listener as a new PresetIcon. Tapping the app tile starts an app picker under request 10001.
 * Tapping the icon tile opens an icon pack chooser, whose pick starts an icon picker under request
 * 10002. onActivityResult stores each result in selectedApplication or selectedIcon and redraws
 * the matching tile through _getIconAndLoadToTextView. Callers may preset both selections, the
 * editing position and the added icons through the setters before showing the dialog, since
 * onCreateDialog reads them to draw the first tiles.
 */
package sg.zalridor.Unicon.dialog;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import org.parceler.Parcels;

import sg.zalridor.Unicon.ApplicationPickerActivity_;
import sg.zalridor.Unicon.IconPickerActivity_;
import sg.zalridor.Unicon.R;
import sg.zalridor.Unicon.Utils;
import sg.zalridor.Unicon.theme.IconReplacementItem;
import sg.zalridor.Unicon.theme.PresetIcon;
import sg.zalridor.Unicon.widget.CheckableTextView;

public class EditPresetIconDialog extends DialogFragment implements SelectIconPackDialog.Listener {

    public interface Listener {
        void onDialogPositiveClick(DialogFragment dialog, PresetIcon presetIcon, int position);
        void onDialogNegativeClick(DialogFragment dialog);
    }
    
    /**
     * Returned unchanged in onDialogPositiveClick, and stays -1 unless setEditingPosition is
     * called.
     */
    int editingPosition = -1;
    
	private Listener mListener;

	PresetIcon selectedApplication;
	PresetIcon selectedIcon;
	
	/**
	 * Only passed along to the app picker as an extra; this dialog never reads its contents.
	 */
	ArrayList<PresetIcon> addedIcons = new ArrayList<PresetIcon>();
	
	CheckableTextView applicationIconView;
	CheckableTextView selectedIconView;

	/**
	 * Density used to choose which bitmap density of a theme icon to load. It is set at the start
	 * of onCreateDialog, so tiles drawn before that would see 0.
	 */
	int mDensityDPI;
	
    public static EditPresetIconDialog newInstance() {
    	EditPresetIconDialog frag = new EditPresetIconDialog();
        Bundle args = new Bundle();
        
        frag.setArguments(args);

        return frag;
    }
    
    public void setListener(Listener listener) {
		this.mListener = listener;
	}
    
    public ArrayList<PresetIcon> getAddedIcons() {
		return addedIcons;
	}

	public void setAddedIcons(ArrayList<PresetIcon> addedIcons) {
		this.addedIcons = addedIcons;
	}

	public PresetIcon getSelectedIcon() {
		return selectedIcon;
	}

	public void setSelectedIcon(PresetIcon selectedIcon) {
		this.selectedIcon = selectedIcon;
	}

	public PresetIcon getSelectedApplication() {
		return selectedApplication;
	}

	public void setSelectedApplication(PresetIcon selectedApplication) {
		this.selectedApplication = selectedApplication;
	}
	
	public int getEditingPosition() {
		return editingPosition;
	}

	public void setEditingPosition(int editingPosition) {
		this.editingPosition = editingPosition;
	}


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDensityDPI = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconDensity();
    	
    	MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
    	builder.title("Assign App to Icon");
		
		setCancelable(false);
		builder.cancelable(false);
		
		View body = View.inflate(getActivity(), R.layout.dialog_edit_preset_icon, null);
		
		builder.customView(body, false);
		
		builder.positiveText("Assign");
		
		builder.negativeText("Cancel");

		// Buttons dismiss the dialog themselves, so pressing Assign with a selection missing keeps
		// it open behind the toast.
		builder.autoDismiss(false);
		
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				// Both selections are required. The result takes its name, package and activity
				// from the app, and its theme package and replacement item from the icon.
				if (selectedApplication != null && selectedIcon != null) {
					PresetIcon presetIcon = new PresetIcon();
					
					presetIcon.setName(selectedApplication.getName());
					presetIcon.setPkgName(selectedApplication.getPkgName());
					presetIcon.setActivityName(selectedApplication.getActivityName());
					presetIcon.setThemePkgName(selectedIcon.getThemePkgName());
					// The icon's replacement item is retargeted in place to the chosen app, and
					// that same object is handed on in the result. The component is stored
					// flattened, e.g. package com.example.mail with activity com.example.mail.Main
					// gives com.example.mail/com.example.mail.Main.
					selectedIcon.getIconReplacementItem().setPackageName(selectedApplication.getPkgName());
					selectedIcon.getIconReplacementItem().setActivityName(selectedApplication.getActivityName());
					selectedIcon.getIconReplacementItem().setComponent (new ComponentName(
							selectedApplication.getPkgName(), 
							selectedApplication.getActivityName()).flattenToString());
					
					presetIcon.setIconReplacementItem(selectedIcon.getIconReplacementItem());
					
					mListener.onDialogPositiveClick(EditPresetIconDialog.this, presetIcon, editingPosition);
					
					dialog.dismiss();
				} else {
					// The app is checked first, so when neither is chosen the toast asks for the
					// app.
					if (selectedApplication == null) {
						Toast.makeText(getActivity(), "Select an App", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), "Select an Icon", Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			@Override
			public void onNegative(MaterialDialog dialog) {
				mListener.onDialogNegativeClick(EditPresetIconDialog.this);
				
				dialog.dismiss();
			}
		});
		
		applicationIconView = (CheckableTextView) body.findViewById(R.id.application_icon);
		applicationIconView.setHoloLight(true);
		
		selectedIconView = (CheckableTextView) body.findViewById(R.id.theme_icon);
		selectedIconView.setHoloLight(true);
		
		// Placeholder with an empty name and this app's package but no activity name. Building its
		// ComponentName throws, so empty tiles land on the ic_launcher fallback before their text
		// is overwritten.
		PresetIcon presetIcon = new PresetIcon();
		presetIcon.setName("");
		presetIcon.setPkgName(getActivity().getApplicationInfo().packageName);
		
		if (selectedApplication == null) {
			_getIconAndLoadToTextView(presetIcon, applicationIconView);
			applicationIconView.setText("Select App");
		} else {
			_getIconAndLoadToTextView(selectedApplication, applicationIconView);
		}
		
		if (selectedIcon == null) {
			_getIconAndLoadToTextView(presetIcon, selectedIconView);
			selectedIconView.setText("Select Icon");
		} else {
			// The icon tile is labelled with the chosen app's name so it reads as the pairing.
			if (selectedApplication != null) {
				selectedIcon.setName(selectedApplication.getName());
			}
			_getIconAndLoadToTextView(selectedIcon, selectedIconView);
		}
		
		applicationIconView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ApplicationPickerActivity_.class);
				// The current app choice and the added icons travel wrapped by Parceler, and the
				// answer arrives in onActivityResult under request 10001.
				intent.putExtra("selectedApp", Parcels.wrap(selectedApplication));
				intent.putExtra("addedIcons", Parcels.wrap(addedIcons));
				startActivityForResult(intent, 10001);
			}
		
		});
		
		selectedIconView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chooser reports back through the SelectIconPackDialog.Listener methods
				// implemented below.
				SelectIconPackDialog selectIconPackDialog = SelectIconPackDialog_.newInstance();
				selectIconPackDialog.setListener(EditPresetIconDialog.this);
				selectIconPackDialog.show(getFragmentManager(), "selectIconPackDialog");
			}
		
		});
	
		return builder.build();
    }
    
    @Override
	public void onIconPackSelected(ApplicationInfo applicationInfo) {
    	// Runs when a pack is picked. The pack's package name and the current icon go to the icon
    	// picker, which answers under request 10002.
    	Intent intent = new Intent(getActivity(), IconPickerActivity_.class);
    	intent.putExtra("themePkgName", applicationInfo.packageName);
    	intent.putExtra("selectedIcon", Parcels.wrap(selectedIcon));
    	startActivityForResult(intent, 10002);
	}

	@Override
	public void onUseThemeDefaultSelected() {
		
	}

	@Override
	public void onUseLauncherDefaultSelected() {
		
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
       
        // Cancelled results, and results for any other request code, leave both selections
        // unchanged.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
			ResolveInfo resolveInfo = data.getParcelableExtra("resolveInfo");
			
			try {
				PresetIcon presetIcon = new PresetIcon();
				presetIcon.setName(resolveInfo.activityInfo.loadLabel(getActivity().getPackageManager())+"");
				presetIcon.setPkgName(resolveInfo.activityInfo.packageName);
				presetIcon.setActivityName(resolveInfo.activityInfo.name);
				
				selectedApplication = presetIcon;
				
				_getIconAndLoadToTextView(presetIcon, applicationIconView);
				
				// The icon tile is relabelled with the new app only when the current icon already
				// has a non-empty name. Any exception in this block is only logged.
				if (selectedIcon != null && !selectedIcon.getName().equals("")) {
					selectedIcon.setName(selectedApplication.getName());
					_getIconAndLoadToTextView(selectedIcon, selectedIconView);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == 10002 && resultCode == Activity.RESULT_OK) {
        	String themePkgName = data.getStringExtra("themePkgName");
        	// The replacement item arrives wrapped by Parceler and is unwrapped here. The theme
        	// package is stored beside it so that its resources can be found when drawing.
        	IconReplacementItem iconReplacementItem = Parcels.unwrap(data.getParcelableExtra("iconReplacementItem"));
        	
        	try {
        		PresetIcon presetIcon = new PresetIcon();
        		
        		presetIcon.setThemePkgName(themePkgName);
        		presetIcon.setIconReplacementItem(iconReplacementItem);
        		
        		selectedIcon = presetIcon;
        		
        		if (selectedApplication != null) {        			
        			selectedIcon.setName(selectedApplication.getName());
        		}

        		_getIconAndLoadToTextView(presetIcon, selectedIconView);
        	} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Chooses the tile image in this order: the theme's replacement bitmap when a replacement item
     * exists, then the activity's own icon from the app's resources, then this app's launcher
     * icon. A failed activity lookup also falls back to the launcher icon.
     */
    void _getIconAndLoadToTextView(PresetIcon presetIcon, TextView view) {
		Drawable icon;
		if (presetIcon.getIconReplacementItem() != null) {
			// We need to inflate icon from resourcemap

			Bitmap bitmapOut = Utils.getBitmapForDensity(presetIcon.getThemePkgRes(getActivity()),
					mDensityDPI, presetIcon.getIconReplacementItem().getReplacementResName());

			icon = new BitmapDrawable(getResources(), bitmapOut);
		} else if (presetIcon.getPkgName() != null) {
			try {
				Log.d("EditPresetIconDialog", presetIcon.toString());
				ComponentName componentName = new ComponentName(presetIcon.getPkgName(), presetIcon.getActivityName());
				Log.d("EditPresetIconDialog", componentName.toString());
				ActivityInfo activityInfo = getActivity().getPackageManager().getActivityInfo(componentName, 0);
				
				Resources res = getActivity().getPackageManager().getResourcesForApplication(presetIcon.getPkgName());
				Bitmap bm = Utils.getBitmap(res, activityInfo.getIconResource());
				icon = new BitmapDrawable(res, bm);
			} catch (Exception e) {
				e.printStackTrace();
				icon = getResources().getDrawable(R.drawable.ic_launcher);
			}
		} else {
			icon = getResources().getDrawable(R.drawable.ic_launcher);
		}

		_updateTextView(presetIcon, view, icon);
	}

	void _updateTextView(PresetIcon presetIcon, TextView view, Drawable icon) {
		float density = getResources().getDisplayMetrics().density;

		// Bounds are 48dp square in pixels, e.g. 96 by 96 at density 2.0. setCompoundDrawables
		// uses the bounds already set, so the icon needs them to be drawn at this size.
		icon.setBounds(0, 0, (int) (48.0f * density), (int) (48.0f * density));

		view.setCompoundDrawables(null, icon, null, null);
		view.setTypeface(null, Typeface.NORMAL);
		view.setText(presetIcon.getName());
	}
}
