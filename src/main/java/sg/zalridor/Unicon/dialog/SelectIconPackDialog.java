/*
 * Lists installable icon packs in a dialog that cannot be dismissed by back or outside touches;
 * tapping a row passes its ApplicationInfo to the Listener and closes the dialog. The list starts
 * empty and is filled later: loadThemesList runs Utils.loadStandardThemeList on a background
 * thread, then updateThemeList adds the results on the UI thread and notifies the adapter sharing
 * that list. When opened for the app drawer icon, the buttons also offer theme default and
 * launcher default. Instances must come from newInstance, which builds the generated
 * SelectIconPackDialog_ that gives the @Background and @UiThread methods their threading.
 */
package sg.zalridor.Unicon.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

import sg.zalridor.Unicon.R;
import sg.zalridor.Unicon.Utils;

@EFragment
public class SelectIconPackDialog extends DialogFragment {

	/**
	 * Must be set before the user picks a row or button; it is called without being checked.
	 */
	private Listener mListener;

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public static SelectIconPackDialog newInstance() {
		return newInstance(false);
	}

	public static SelectIconPackDialog newInstance(boolean isSelectingAppDrawerIcon) {
		// The generated subclass is needed for the @Background and @UiThread annotations to take
		// effect.
		SelectIconPackDialog frag = new SelectIconPackDialog_();
		Bundle args = new Bundle();
		args.putBoolean("isSelectingAppDrawerIcon", isSelectingAppDrawerIcon);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final boolean isSelectingAppDrawerIcon = getArguments().getBoolean("isSelectingAppDrawerIcon");
		final String title = "Select Icon Pack";

		// Shared by the adapter and the loader, so rows appear only after updateThemeList adds to
		// it.
		final ArrayList<ApplicationInfo> themePackages = new ArrayList<ApplicationInfo>();

		final ThemeAdapter adapter = new ThemeAdapter(R.layout.theme_list_item, themePackages);

		setCancelable(false);
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity()).title(title).cancelable(false).adapter(adapter, new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
				// Row index i matches themePackages because the adapter reads the same list.
				mListener.onIconPackSelected(themePackages.get(i));
				materialDialog.dismiss();
			}

		}).callback(new MaterialDialog.ButtonCallback() {

			// Handles Cancel in the plain mode; in drawer mode the later builder.callback call
			// replaces this callback.
			@Override
			public void onNegative(MaterialDialog dialog) {
				dialog.dismiss();
			}
			
		});

		if (isSelectingAppDrawerIcon) {
			builder.positiveText("Use Theme Default");
			builder.negativeText("Use Launcher Default");
			// In drawer mode the negative button means launcher default, so Cancel moves to the
			// neutral button.
			builder.neutralText("Cancel");
			builder.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					mListener.onUseThemeDefaultSelected();
					super.onPositive(dialog);
				}

				@Override
				public void onNegative(MaterialDialog dialog) {
					mListener.onUseLauncherDefaultSelected();
					super.onNegative(dialog);
				}
			});
		} else {
			builder.negativeText("Cancel");
		}

		// Returns at once; the dialog is built and shown while loading continues in the
		// background.
		loadThemesList(themePackages, adapter);

		return builder.build();
	}

	@Background
	void loadThemesList(ArrayList<ApplicationInfo> themePackages, ThemeAdapter adapter) {
		ArrayList<ApplicationInfo> packages = Utils.loadStandardThemeList(getActivity().getPackageManager());
		updateThemeList(themePackages, adapter, packages);
	}

	@UiThread
	void updateThemeList(ArrayList<ApplicationInfo> themePackages, ThemeAdapter adapter, ArrayList<ApplicationInfo> loadedThemes) {
		// Runs on the UI thread so the list the adapter reads is changed only there, before
		// notifyDataSetChanged.
		themePackages.addAll(loadedThemes);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads rows straight from the shared list; it keeps no copy.
	 */
	protected class ThemeAdapter extends BaseAdapter {

		int resId;
		ArrayList<ApplicationInfo> mThemePackages;

		public ThemeAdapter(int textViewResourceId, ArrayList<ApplicationInfo> themePackages) {
			this.resId = textViewResourceId;
			this.mThemePackages = themePackages;
		}

		@Override
		public int getCount() {
			return mThemePackages.size();
		}

		@Override
		public ApplicationInfo getItem(int i) {
			return mThemePackages.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Uses the entry's hashCode as its id, or -1 for a null entry.
			return mThemePackages.get(i) == null ? -1 : mThemePackages.get(i).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (v == null) {
				// Inflates only when no recycled view is offered; otherwise every field below is
				// reset on the reused view.
				v = getActivity().getLayoutInflater().inflate(resId, null);
			}

			final ApplicationInfo item = mThemePackages.get(position);

			// The icon comes from the pack's own resources by its icon id; any failure falls back
			// to this app's launcher icon.
			try {
				((ImageView) v.findViewById(R.id.icon)).setImageBitmap(Utils.getBitmap(getActivity().getPackageManager().getResourcesForApplication(item.packageName), item.icon));
			} catch (Exception e) {
				((ImageView) v.findViewById(R.id.icon)).setImageBitmap(Utils.getBitmap(getResources(), R.drawable.ic_launcher));
				e.printStackTrace();
			}
			((TextView) v.findViewById(R.id.title)).setText(item.loadLabel(getActivity().getPackageManager()));
			v.setBackgroundResource(R.drawable.item_background_holo_light);
			// The status view in the row layout is hidden for every row.
			v.findViewById(R.id.status).setVisibility(View.GONE);

			return v;
		}
	}

	/**
	 * One method per outcome: a chosen pack, or one of the two default buttons in drawer mode.
	 */
	public interface Listener {
		public void onUseThemeDefaultSelected();

		public void onUseLauncherDefaultSelected();

		public void onIconPackSelected(ApplicationInfo appInfo);
	}
}
