/*
 * Contract for battery painters: callers push color, level and charging state, then call draw.
 */
package com.fensario.xnubiaui.ui;

import android.graphics.Canvas;

public abstract class BatteryDrawer {
	public abstract void setColor(int color);
	public abstract void setLevel(int level);
    public abstract void setIsCharging(boolean isCharging);
	public abstract void draw(Canvas canvas);
}
