// Stand-in for the swipe-menu list library's menu item: a small working replacement written for
// this project. One icon cell of a swipe menu: its background, width in pixels and icon.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
	Drawable mBackground, mIcon;
	int mWidth;

	public SwipeMenuItem(Context context) {
	}

	public void setBackground(Drawable background) {
		mBackground = background;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}
}
