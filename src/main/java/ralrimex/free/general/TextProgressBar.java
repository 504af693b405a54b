/*
 * Progress bar that draws its percentage label centred over the bar after the normal drawing;
 * setText rebuilds the label and invalidates the view so onDraw repaints it.
 */
package ralrimex.free.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar with its percentage written over it.
 */
public class TextProgressBar extends ProgressBar {
	private String text = "0%";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// The size is 12 scaled pixels, so the label follows the user's font size setting.
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
		paint.setShadowLayer(2, 0, 0, Color.BLACK);
	}

	public synchronized void setText(int percent) {
		text = percent + "%";
		invalidate();
	}

	public String getText() {
		return text;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// This is the baseline for vertical centring, and ascent is negative: with height 40,
		// ascent -11 and descent 3, the baseline is 20 + 4 = 24.
		float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(text, getWidth() / 2f, y, paint);
	}
}
