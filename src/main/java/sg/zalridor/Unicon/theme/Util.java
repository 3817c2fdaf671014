package sg.zalridor.Unicon.theme;

import android.content.ComponentName;
import android.content.res.Resources;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Readers for an icon pack's xml files. The parser may be a compiled xml resource or a plain
 * XmlPullParser over an asset, so only the XmlPullParser API is used. Drawable names are looked
 * up in the pack; names the pack lacks are skipped.
 */
public class Util {
	private static final String APP_DRAWER = ":LAUNCHER_ACTION_APP_DRAWER";

	/**
	 * Reads an appfilter: <item component="ComponentInfo{pkg/activity}" drawable="name"/>. The app
	 * drawer entry gives TYPE.APP_DRAWER; malformed components are skipped.
	 */
	public static ArrayList<IconReplacementItem> ParseIconReplacements(String pkg, Resources res, XmlPullParser parser) throws XmlPullParserException, IOException {
		ArrayList<IconReplacementItem> items = new ArrayList<IconReplacementItem>();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG || !"item".equals(parser.getName())) continue;
			String component = parser.getAttributeValue(null, "component");
			int id = getDrawableId(pkg, res, parser.getAttributeValue(null, "drawable"));
			if (component == null || id == 0) continue;

			IconReplacementItem item;
			if (component.equals(APP_DRAWER)) {
				item = new IconReplacementItem();
				item.type = IconReplacementItem.TYPE.APP_DRAWER;
			} else {
				if (component.startsWith("ComponentInfo{") && component.endsWith("}")) {
					component = component.substring("ComponentInfo{".length(), component.length() - 1);
				}
				// Relative activity names (".Main") are expanded with the package name
				ComponentName componentName = ComponentName.unflattenFromString(component);
				if (componentName == null) continue;
				item = new IconReplacementItem(componentName.getPackageName(), componentName.getClassName());
				component = componentName.flattenToString();
			}
			item.component = component;
			item.replacementRes = id;
			item.replacementResName = res.getResourceName(id);
			items.add(item);
		}
		return items;
	}

	/**
	 * Reads a pack's xml/drawable list, <item drawable="name"/>; other tags are ignored. Only the
	 * replacement is set on the items.
	 */
	public static ArrayList<IconReplacementItem> ParseIconReplacementsFromDrawableXML(String pkg, Resources res, XmlPullParser parser) throws XmlPullParserException, IOException {
		ArrayList<IconReplacementItem> items = new ArrayList<IconReplacementItem>();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG || !"item".equals(parser.getName())) continue;
			int id = getDrawableId(pkg, res, parser.getAttributeValue(null, "drawable"));
			if (id == 0) continue;

			IconReplacementItem item = new IconReplacementItem();
			item.replacementRes = id;
			item.replacementResName = res.getResourceName(id);
			items.add(item);
		}
		return items;
	}

	/**
	 * Reads the mask tags of an appfilter: <iconback img1=".." img2=".."...>, <iconmask img1="..">,
	 * <iconupon img1=".."> and <scale factor="..">.
	 */
	public static IconMaskItem ParseIconMask(String pkg, Resources res, XmlPullParser parser) throws XmlPullParserException, IOException {
		IconMaskItem mask = new IconMaskItem();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) continue;
			String tag = parser.getName();
			if ("iconback".equals(tag)) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					String name = getDrawableName(pkg, res, parser.getAttributeName(i).startsWith("img") ? parser.getAttributeValue(i) : null);
					if (name != null) mask.iconback.add(name);
				}
			} else if ("iconmask".equals(tag)) {
				mask.iconmask = getDrawableName(pkg, res, parser.getAttributeValue(null, "img1"));
			} else if ("iconupon".equals(tag)) {
				mask.iconupon = getDrawableName(pkg, res, parser.getAttributeValue(null, "img1"));
			} else if ("scale".equals(tag) && parser.getAttributeValue(null, "factor") != null) {
				mask.scale = Float.parseFloat(parser.getAttributeValue(null, "factor"));
			}
		}
		return mask;
	}

	private static int getDrawableId(String pkg, Resources res, String name) {
		return name == null ? 0 : res.getIdentifier(name, "drawable", pkg);
	}

	/** The full resource name ("pkg:drawable/name") of a drawable of the pack, or null. */
	private static String getDrawableName(String pkg, Resources res, String name) {
		int id = getDrawableId(pkg, res, name);
		return id == 0 ? null : res.getResourceName(id);
	}
}
