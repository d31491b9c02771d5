package cn.nubia.edgegesture;

import android.view.MotionEvent;

/** Fake of the edge gesture detector: keeps the last raw event it was given. */
public class AbstractEdgeGestureDetector {
	public MotionEvent last;

	public void onEdgeRawEvent(MotionEvent event) {
		last = event;
	}
}
