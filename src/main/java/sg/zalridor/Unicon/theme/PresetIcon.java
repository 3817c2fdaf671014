/*
 * Holds one preset icon's package, activity, display name, theme package and replacement item,
 * with plain accessors. The Parceler annotation lets the generated wrapper carry these fields
 * across a Parcel. getThemePkgRes loads the theme package's Resources on first use and caches
 * them.
 */
package sg.zalridor.Unicon.theme;

import android.content.Context;
import android.content.res.Resources;

import org.parceler.Parcel;

@Parcel
public class PresetIcon {
	String pkgName;
	String activityName;
	String name;
	String themePkgName;
	IconReplacementItem iconReplacementItem;

	/**
	 * Transient and not parceled, so it is null after unparcelling and is reloaded by
	 * getThemePkgRes.
	 */
	transient Resources themePkgRes;

	/**
	 * Used by the parcel wrapper, which builds an empty icon and then sets its fields.
	 */
	public PresetIcon() {
	}

	public PresetIcon(String pkgName, String activityName, String name, String themePkgName, IconReplacementItem iconReplacementItem) {
		this.pkgName = pkgName;
		this.activityName = activityName;
		this.name = name;
		this.themePkgName = themePkgName;
		this.iconReplacementItem = iconReplacementItem;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThemePkgName() {
		return themePkgName;
	}

	public void setThemePkgName(String themePkgName) {
		this.themePkgName = themePkgName;
	}

	/**
	 * Returns the cached Resources if already loaded; otherwise asks PackageManager for the theme
	 * package's Resources and caches them. Any exception, such as the theme package not being
	 * installed, leaves the cache null and returns null, so the next call tries again.
	 */
	public Resources getThemePkgRes(Context context) {
		if (themePkgRes != null) {
			return themePkgRes;
		}
		try {
			themePkgRes = context.getPackageManager().getResourcesForApplication(themePkgName);
			return themePkgRes;
		} catch (Exception ignored) {}

		return null;
	}

	public IconReplacementItem getIconReplacementItem() {
		return iconReplacementItem;
	}

	public void setIconReplacementItem(IconReplacementItem iconReplacementItem) {
		this.iconReplacementItem = iconReplacementItem;
	}


	@Override
	public String toString() {
		// The nested item is shown through its own toString.
		return "PresetIcon{" +
				"pkgName='" + pkgName + '\'' +
				", activityName='" + activityName + '\'' +
				", name='" + name + '\'' +
				", themePkgName='" + themePkgName + '\'' +
				", iconReplacementItem=" + iconReplacementItem +
				'}';
	}
}
