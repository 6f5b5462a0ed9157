package eu.meldezo.bubbles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * One line of text that runs like a news ticker: startScroll() moves it in from the view's right
 * edge leftwards until it has left on the left side, then starts it again.
 */
public class ScrollTextView extends TextView {

	private static final int MILLIS_PER_PIXEL = 10;
	private Scroller scroller;

	public ScrollTextView(Context context) {
		this(context, null);
	}

	public ScrollTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSingleLine();
		setEllipsize(null);
	}

	public void startScroll() {
		scroller = new Scroller(getContext(), new LinearInterpolator());
		setScroller(scroller);
		// Scrolled to minus the width, the text starts just beyond the right edge; it has left on
		// the left side once scrolled past its own width.
		int distance = getWidth() + Math.round(getPaint().measureText(getText().toString()));
		scroller.startScroll(-getWidth(), 0, distance, 0, distance * MILLIS_PER_PIXEL);
		invalidate();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (scroller != null && scroller.isFinished())
			startScroll();
	}
}
