/*
 * Draws a horizontal battery icon onto a Canvas for an ImageView: a rounded frame with a terminal
 * nub on the left, a fill that grows from the right edge in proportion to the level, and the level
 * as centered text. Size-dependent geometry is rebuilt in initSizeBasedStuff only when draw sees a
 * new canvas size, so the Paths and rects are reused between frames. setLevel, setIsCharging and
 * setColor only store state, and the next draw reads it. While charging, draw schedules its own
 * redraw every 250 ms through the Handler and steps an animated level toward 100, which produces
 * the charging sweep.
 */
package com.fensario.xnubiaui.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.widget.ImageView;

public class NewBattery extends BatteryDrawer {
	/**
	 * Styles pick the font and whether the fill is drawn when not charging; the FILL_WHITE
	 * variants also draw the non-charging fill in the frame color and outline the text.
	 */
	public enum Style {
	    NORMAL, BOLD, FILL_NORMAL, FILL_BOLD, FILL_WHITE_NORMAL, FILL_WHITE_BOLD
	}
	
	// pre-allocate objects for draw()
    private final Path mBoltPath = new Path();
    private final Path mFramePath = new Path();
    private final Path mChargePath = new Path();
    private final Path mClipPath = new Path();
    /**
     * Text anchor: pctX is set with the geometry, and pctY is recomputed on every draw from the
     * current text size.
     */
    private float pctX = 0;
    private float pctY = 0;
    
    /**
     * Posted by draw while charging; postInvalidate makes the view redraw, which calls draw again
     * and keeps the animation going.
     */
    private final Runnable mInvalidate = new Runnable() {
        public void run() {
            mImageView.postInvalidate();
        }
    };
    
	private ImageView mImageView;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds this object.
	 */
	private Handler mHandler;

	private float[] mBoltPoints;
	private RectF frameRect, chargeRect;
	private Rect textBounds;

	private Paint mFillPaint, mBatteryPaint, mFramePaint, mTextPaint, mTextStrokePaint;
	private int mBatteryColor, mWarningColor, mChargeColor;
	
	private boolean mIsChargingAnimOn;
	/**
	 * mAnimLevel is the level shown by the fill; it equals mLevel when not charging and runs ahead
	 * of it while charging.
	 */
	private int mWidth, mHeight, mLevel, mAnimLevel;
	private boolean mIsCharging, mShowPercentChar, mShowPercent, mAlwaysShowLevel, mFillWhite;

	/**
	 * Corner radius for the frame path, later replaced by a smaller radius for the fill once the
	 * geometry is set.
	 */
	private float r;
	
	public NewBattery(ImageView iv, Style style) {
		super();
		mImageView = iv;
		mHandler = new Handler();
        mBatteryColor = 0xc6ffffff;
        mWarningColor = 0xc6ff0000;
        mChargeColor = 0xc668bf60;
        
        mFillPaint = new Paint();
        mFillPaint.setColor(0x40FF0000);

        mFramePaint = new Paint();
        mFramePaint.setAntiAlias(true);
        mFramePaint.setDither(true);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(mBatteryColor);
        
        mBatteryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBatteryPaint.setDither(true);
        mBatteryPaint.setStrokeWidth(0);
        mBatteryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mBatteryPaint.setColor(mChargeColor);
        
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        Typeface font;
        
        switch (style) {
			case FILL_NORMAL:
				font = Typeface.create("sans-serif", Typeface.NORMAL);
		        mAlwaysShowLevel = true;
				mFillWhite = false;
				break;
			case BOLD:
				font = Typeface.create("sans-serif-condensed", Typeface.BOLD);
				mAlwaysShowLevel = false;
				break;
			case FILL_BOLD:
				font = Typeface.create("sans-serif-condensed", Typeface.BOLD);
		        mAlwaysShowLevel = true;
				mFillWhite = false;
				break;
			case FILL_WHITE_NORMAL:
				font = Typeface.create("sans-serif", Typeface.NORMAL);
		        mAlwaysShowLevel = true;
				mFillWhite = true;
				break;
			case FILL_WHITE_BOLD:
				font = Typeface.create("sans-serif-condensed", Typeface.BOLD);
		        mAlwaysShowLevel = true;
				mFillWhite = true;
				break;
			default:
				font = Typeface.create("sans-serif", Typeface.NORMAL);
				mAlwaysShowLevel = false;
			 	break;
		}
		
        mTextPaint.setTypeface(font);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(mBatteryColor);
        
        mTextStrokePaint.setTypeface(font);
        mTextStrokePaint.setStyle(Paint.Style.STROKE);
        mTextStrokePaint.setStrokeWidth(2.0f);
        mTextStrokePaint.setTextAlign(Paint.Align.CENTER);
        mTextStrokePaint.setColor(mBatteryColor);

		mBoltPoints = loadBoltPoints();
		
		frameRect = new RectF();
		chargeRect = new RectF();
		
        textBounds = new Rect();
        
		mIsChargingAnimOn = false;

		mWidth = 0;
		mHeight = 0;
		mLevel = 0;
		mAnimLevel = 0;
		
		mIsCharging = false;
		mShowPercentChar = false;
		mShowPercent = true;
		
        // Must come after the switch, because setColor reads mFillWhite to choose the text outline
        // color.
        setColor(0xc6ffffff);
	}

	/**
	 * Scales the bolt outline into the unit square by dividing each x by the largest x (600) and
	 * each y by the largest y (521), so (288,168) becomes about (0.48, 0.32); the caller then maps
	 * it into any rectangle.
	 */
	private static float[] loadBoltPoints() {
		final int[] pts = { 0, 521, 288, 168, 302, 284, 600, 0, 294, 448, 250, 334 };

		int maxX = 0, maxY = 0;
		for (int i = 0; i < pts.length; i += 2) {
			maxX = Math.max(maxX, pts[i]);
			maxY = Math.max(maxY, pts[i + 1]);
		}
		final float[] ptsF = new float[pts.length];
		for (int i = 0; i < pts.length; i += 2) {
			ptsF[i] = (float) pts[i] / maxX;
			ptsF[i + 1] = (float) pts[i + 1] / maxY;
		}

		return ptsF;
	}

	/**
	 * Example for h = 30: stroke 2, corner radius 3.75, and a nub 15 tall from y 7.5 to 22.5; the
	 * frame (2,0,w,30) is inset by 1 to (3,1,w-1,29) so the stroke stays inside the canvas.
	 */
	private void initSizeBasedStuff(int w, int h) {
		mWidth = w;
		mHeight = h;
		
		float strokeWidth = h / 15.0f;

		// update mFramePaint's stroke width
		r = h / 8.0f;
		final float buttonHeight = h * 0.5f;
		mFramePaint.setStrokeWidth(strokeWidth);
		
        frameRect.set(strokeWidth, 0.0f, w, h);
        RectF buttonRect = new RectF(0, (h - buttonHeight) / 2, strokeWidth * 2, (h + buttonHeight) / 2);
        
        frameRect.inset(strokeWidth / 2, strokeWidth / 2);
        buttonRect.inset(strokeWidth / 2, strokeWidth / 2);
        
		mFramePath.reset();
		mFramePath.addRoundRect(frameRect, r, r, Path.Direction.CCW);
		mFramePath.addRoundRect(buttonRect, r, r, Path.Direction.CCW);

		RectF boltFrame = new RectF(2*strokeWidth, strokeWidth, w - strokeWidth, h - strokeWidth);
		boltFrame.inset(strokeWidth, strokeWidth);
		
		mBoltPath.reset();
		mBoltPath.moveTo(boltFrame.left + mBoltPoints[0] * boltFrame.width(), boltFrame.top + mBoltPoints[1] * boltFrame.height());
		for (int i = 2; i < mBoltPoints.length; i += 2) {
			mBoltPath.lineTo(boltFrame.left + mBoltPoints[i] * boltFrame.width(),	boltFrame.top + mBoltPoints[i + 1] * boltFrame.height());
		}
		mBoltPath.lineTo(boltFrame.left + mBoltPoints[0] * boltFrame.width(),	boltFrame.top + mBoltPoints[1] * boltFrame.height());

		// A second inset pulls the fill area inside the stroke: for h = 30 it becomes (4,2,w-2,28)
		// with radius (26-4)/8 = 2.75, and pctX centers the text over the part right of the nub.
		frameRect.inset(strokeWidth / 2, strokeWidth / 2);
		r = (frameRect.height() - 2 * strokeWidth) / 8.0f;
		pctX = (w - strokeWidth)*0.5f + strokeWidth;
	}

	@Override
	public void draw(Canvas canvas) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// The first draw always rebuilds the geometry, because mWidth and mHeight start at 0.
		if (w != mWidth || h != mHeight) {
			initSizeBasedStuff(w, h);
		}
		
		canvas.drawPath(mFramePath, mFramePaint);
		
		// The text color depends on the real level, while the fill color below depends on the
		// animated level.
		if (mLevel <= 15) {
			mTextPaint.setColor(mWarningColor);	// warning color if batt level <= 15%
		} else {
			mTextPaint.setColor(mBatteryColor);
		}
		// When not charging, styles that don't always show the level skip the fill and clear
		// mAnimLevel, so the next charge starts from the real level.
		if ((!mAlwaysShowLevel && !mIsCharging)) {
			mAnimLevel = 0;
		} else {
			// When not charging, the fill tracks mLevel directly; while charging, it is seeded
			// from mLevel only when the animation has no value yet.
			if (mAnimLevel == 0 || !mIsCharging) {
				mAnimLevel = mLevel;
			}
			final float fraction = mAnimLevel / 100.0f;
			if (mAnimLevel <= 15) {
				mBatteryPaint.setColor(mWarningColor);
			} else if (mFillWhite && !mIsCharging) {
				mBatteryPaint.setColor(mBatteryColor);
			} else {
				mBatteryPaint.setColor(mChargeColor);
			}
			
			// The full frame is drawn first, and the next frame starts from the real level plus
			// the step below: level 50 gives 50, 52, ... 100, then 52 again.
			if (mAnimLevel == 100) {
				// restart the charging animation from the current level
				mAnimLevel = mLevel;
			}

			chargeRect.set(frameRect);
			// Moves the left edge right so the fill is anchored at the right edge: with a frame
			// 100 px wide at level 40, the edge shifts by 60 and the fill covers the rightmost 40
			// px.
			chargeRect.left += chargeRect.width() * (1.0 - fraction);

			mChargePath.reset();
			mChargePath.addRoundRect(frameRect, r, r, Path.Direction.CCW);
			
			mClipPath.reset();
			mClipPath.addRect(chargeRect, Path.Direction.CCW);
			
			// Intersecting the rounded frame with the plain clip rect keeps rounded corners only
			// on the filled part.
			mChargePath.op(mClipPath, Path.Op.INTERSECT);
			
			canvas.drawPath(mChargePath, mBatteryPaint);
			
			if (mIsCharging) {
				// Removing first keeps a single pending redraw even if draw runs more often than
				// every 250 ms.
				mHandler.removeCallbacks(mInvalidate);
				mHandler.postDelayed(mInvalidate, 250);
				mAnimLevel += 2;
				if (mAnimLevel > 100) {
					mAnimLevel = 100;
				}
			}
		}
		
		if (mShowPercent) {
			float textSize;
			String pctText;
			if (mShowPercentChar) {
				pctText = String.valueOf(mLevel) + "%";
				// "100%" is the widest string, so it uses 80% of the height to fit.
				if (mLevel == 100) {
					textSize = h * 0.8f;	
				} else {
					textSize = h * 1.0f;
				}
			} else {
				pctText = String.valueOf(mLevel);
				textSize = h;
			}
	
			mTextPaint.setTextSize(textSize);
			// Measuring a fixed "99" instead of the actual text keeps the baseline steady as the
			// digits change; subtracting bounds.bottom puts the middle of the glyph box at h/2.
			mTextPaint.getTextBounds("99", 0, 2, textBounds);
			pctY = (h + textBounds.height()) / 2 - textBounds.bottom;
		
			// The stroked copy is drawn first, so the filled text sits on top of its outline.
			if (mFillWhite) {
				mTextStrokePaint.setTextSize(textSize);
		        canvas.drawText(pctText, pctX, pctY, mTextStrokePaint);
			}
	        canvas.drawText(pctText, pctX, pctY, mTextPaint);
		}    
	}

	@Override
	public void setColor(int color) {
		mBatteryColor = color;
		mFramePaint.setColor(mBatteryColor);
		
		// Example: a white frame color has luma 255, at or above 180, so the outline is dark gray,
		// while darker frame colors get a light outline.
		if (mFillWhite) {
			if (calculateYiqLuma(color) < 180) {
				mTextStrokePaint.setColor(0xc6ffffff);
				mTextStrokePaint.setShadowLayer(3.0f, 0.0f, 0.0f, 0xc6ffffff);
	        } else {
				mTextStrokePaint.setColor(0xc64a4a4a);
				mTextStrokePaint.setShadowLayer(3.0f, 0.0f, 0.0f, 0xc64a4a4a);
	        }
		}
	}
  
	@Override
	public void setLevel(int level) {
		mLevel = level;
	}
	
	@Override
	public void setIsCharging(boolean isCharging) {
		mIsCharging = isCharging;
	}

	/**
	 * Alpha is ignored; pure red gives 255 * 299 / 1000 = 76.
	 */
	private static int calculateYiqLuma(int color) {
	    // Use the ITU-R BT.601 formula to work out the luma value for
	    // a given color, so that we can determine its brightness.
	    return ((Color.red(color) * 299)
	            + (Color.green(color) * 587)
	            + (Color.blue(color) * 114)) / 1000;
	}
}
