// Stand-in for the swipe-menu list library's menu view: a small working replacement written for
// this project. A horizontal row of the menu's items, each an ImageView of the item's width;
// SwipeMenuLayout slides it in beside the row's content and reports when it has opened.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

public class SwipeMenuView extends LinearLayout {
	public interface OnMenuOpenListener {
		void onMenuOpen(SwipeMenuView view);
	}

	private final ListView mListView;
	private final List<ImageView> mIcons = new ArrayList<ImageView>();
	OnMenuOpenListener mOnMenuOpenListener;
	int mPosition;

	public SwipeMenuView(SwipeMenu menu, ListView listView) {
		super(menu.mContext);
		mListView = listView;
		for (SwipeMenuItem item : menu.mItems) {
			ImageView iv = new ImageView(getContext());
			iv.setBackground(item.mBackground);
			iv.setImageDrawable(item.mIcon);
			iv.setScaleType(ImageView.ScaleType.CENTER);
			addView(iv, new LayoutParams(item.mWidth, LayoutParams.MATCH_PARENT));
			mIcons.add(iv);
		}
	}

	public void setOnMenuOpenListener(OnMenuOpenListener listener) {
		mOnMenuOpenListener = listener;
	}

	public List<ImageView> getIconsImageViews() {
		return mIcons;
	}

	public ListView getListView() {
		return mListView;
	}

	public int getPosition() {
		return mPosition;
	}
}
