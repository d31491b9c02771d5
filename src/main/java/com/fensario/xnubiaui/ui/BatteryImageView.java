/*
 * ImageView that paints its normal content, then overlays an optional BatteryDrawer on the same
 * canvas; with no drawer set it behaves as a plain ImageView.
 */
package com.fensario.xnubiaui.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BatteryImageView extends ImageView {
	BatteryDrawer mBatteryDrawer = null;
	
	public BatteryImageView(Context context) {
        this(context, null);
    }

    public BatteryImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setBatteryDrawer(BatteryDrawer batteryDrawer) {
    	mBatteryDrawer = batteryDrawer;
    }
    
    @Override
	public void draw(Canvas c) {
    	super.draw(c);
    	// The null check lets the view be used before a drawer is attached.
    	if (mBatteryDrawer != null) {
    		mBatteryDrawer.draw(c);
    	}
    }
}
