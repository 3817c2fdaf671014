package sg.zalridor.Unicon.theme;

import android.graphics.Bitmap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A pack's xml/shader: a scale and an offset per colour channel, applied to every pixel of a
 * masked icon as value * scale + offset, clamped to 0..255.
 *
 * <pre>
 * &lt;shader&gt;
 *     &lt;channel name="red" scale="0.5" offset="20"/&gt;
 *     &lt;channel name="alpha" scale="0.9"/&gt;
 * &lt;/shader&gt;
 * </pre>
 *
 * name is one of red, green, blue, alpha (others are ignored); scale defaults to 1 and offset to
 * 0, so a channel that is not named is left as it is.
 */
public class IconShader {
	private static final String[] CHANNELS = { "alpha", "red", "green", "blue" };

	public static CompiledIconShader parseXml(XmlPullParser parser) throws XmlPullParserException, IOException {
		CompiledIconShader shader = new CompiledIconShader();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG || !"channel".equals(parser.getName())) continue;
			for (int i = 0; i < CHANNELS.length; i++) {
				if (!CHANNELS[i].equals(parser.getAttributeValue(null, "name"))) continue;
				String scale = parser.getAttributeValue(null, "scale");
				String offset = parser.getAttributeValue(null, "offset");
				if (scale != null) shader.scale[i] = Float.parseFloat(scale);
				if (offset != null) shader.offset[i] = Float.parseFloat(offset);
			}
		}
		return shader;
	}

	/** Scales and offsets per channel, in ARGB order. */
	public static class CompiledIconShader {
		final float[] scale = { 1, 1, 1, 1 };
		final float[] offset = { 0, 0, 0, 0 };

		/** Shades the pixels of a mutable bitmap in place. */
		public void apply(Bitmap bitmap) {
			int width = bitmap.getWidth(), height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			for (int p = 0; p < pixels.length; p++) {
				int color = 0;
				for (int i = 0; i < 4; i++) {
					int shift = 24 - 8 * i;
					float value = ((pixels[p] >>> shift) & 0xff) * scale[i] + offset[i];
					color |= Math.max(0, Math.min(255, Math.round(value))) << shift;
				}
				pixels[p] = color;
			}
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		}
	}
}
