package sg.zalridor.Unicon.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An ImageView that a GridView in a choice mode can check. A checked view gets a highlight
 * background, which shows around the padded image.
 */
public class CheckableImageView extends ImageView implements Checkable {

	private boolean mChecked;

	public CheckableImageView(Context context) {
		this(context, null);
	}

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		setBackgroundColor(checked ? 0x6633B5E5 : Color.TRANSPARENT);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}
}
