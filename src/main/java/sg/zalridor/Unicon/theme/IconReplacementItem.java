package sg.zalridor.Unicon.theme;

import org.parceler.Parcel;

/**
 * One icon of an icon pack: the app component it is meant for and the pack's replacement
 * drawable, plus the app's original icon once apply has resolved it. Fields are package-private
 * so the parcel wrapper in this package can read and write them directly.
 */
@Parcel
public class IconReplacementItem {
	public enum TYPE { APP, APP_DRAWER }

	String packageName;
	String activityName;
	/** Flattened ComponentName of the app's activity. */
	String component;
	int replacementRes;
	/** Full resource name in the icon pack, "pkg:drawable/name". */
	String replacementResName;
	int origRes;
	String origResName;
	TYPE type = TYPE.APP;

	public IconReplacementItem() {
	}

	public IconReplacementItem(String packageName, String activityName) {
		this.packageName = packageName;
		this.activityName = activityName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public int getReplacementRes() {
		return replacementRes;
	}

	public String getReplacementResName() {
		return replacementResName;
	}

	public int getOrigRes() {
		return origRes;
	}

	public void setOrigRes(int origRes) {
		this.origRes = origRes;
	}

	public String getOrigResName() {
		return origResName;
	}

	public void setOrigResName(String origResName) {
		this.origResName = origResName;
	}

	public TYPE getType() {
		return type;
	}

	/**
	 * Two items stand for the same original icon when package and original resource name match.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof IconReplacementItem)) return false;
		IconReplacementItem that = (IconReplacementItem) o;
		return (packageName == null ? that.packageName == null : packageName.equals(that.packageName))
				&& (origResName == null ? that.origResName == null : origResName.equals(that.origResName));
	}

	@Override
	public int hashCode() {
		return 31 * (packageName == null ? 0 : packageName.hashCode()) + (origResName == null ? 0 : origResName.hashCode());
	}

	@Override
	public String toString() {
		return "IconReplacementItem{" +
				"component='" + component + '\'' +
				", replacementResName='" + replacementResName + '\'' +
				", origResName='" + origResName + '\'' +
				", type=" + type +
				'}';
	}
}
