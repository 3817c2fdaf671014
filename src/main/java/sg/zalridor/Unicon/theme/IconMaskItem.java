package sg.zalridor.Unicon.theme;

import java.util.ArrayList;

/**
 * An icon pack's mask for apps it has no icon of: the backgrounds, the mask, the overlay (full
 * resource names, "pkg:drawable/name", or null) and the scale of the app's icon. Plain fields, as
 * it is stored with Gson in "theme_icon_mask".
 */
public class IconMaskItem {
	ArrayList<String> iconback = new ArrayList<String>();
	String iconmask;
	String iconupon;
	float scale = 1f;

	public ArrayList<String> getIconback() {
		return iconback;
	}

	public String getIconmask() {
		return iconmask;
	}

	public String getIconupon() {
		return iconupon;
	}

	public float getScale() {
		return scale;
	}

	@Override
	public String toString() {
		return "IconMaskItem{" +
				"iconback=" + iconback +
				", iconmask='" + iconmask + '\'' +
				", iconupon='" + iconupon + '\'' +
				", scale=" + scale +
				'}';
	}
}
