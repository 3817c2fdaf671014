package sg.zalridor.Unicon.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.TextView;

/**
 * A centred TextView that a GridView in a choice mode can check. A checked view gets a highlight
 * background: a light one after setHoloLight(true), a dark one otherwise.
 */
public class CheckableTextView extends TextView implements Checkable {

	private boolean mChecked;
	private boolean mHoloLight;

	public CheckableTextView(Context context) {
		this(context, null);
	}

	public CheckableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void setHoloLight(boolean holoLight) {
		mHoloLight = holoLight;
		updateHighlight();
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		updateHighlight();
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	private void updateHighlight() {
		if (mChecked) {
			setBackgroundColor(mHoloLight ? 0x6633B5E5 : 0xFF0099CC);
		} else {
			setBackgroundColor(Color.TRANSPARENT);
		}
	}
}
