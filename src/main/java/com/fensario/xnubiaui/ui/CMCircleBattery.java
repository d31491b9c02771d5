/*
 * Paints a circular battery gauge onto the canvas of the ImageView it is given: a thin gray full
 * ring, a thicker arc sweeping 3.6 degrees per percent from the top, and the level as centered
 * text. Callers push state through setColor, setLevel and setIsCharging; draw recomputes
 * size-dependent geometry only when the canvas size changes. While charging below 97 percent, each
 * draw advances the arc's start angle and schedules another invalidate 50 ms later. The view
 * therefore keeps redrawing itself and the arc spins until charging stops or the level reaches 97.
 */
package com.fensario.xnubiaui.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.TypedValue;
import android.widget.ImageView;

/** 
 * Shows an icon representing the current battery level.
 */
public class CMCircleBattery extends BatteryDrawer {
    private static final boolean DEBUG = false;
    static String TAG = "CmCircleBattery";

    private ImageView mImageView;
    private Paint mPaintFont;
    private Paint mPaintGray;
    private Paint mPaintSystem;
    private Paint mPaintRed;
    private int mWidth, mHeight;
    private float mStrokeWidthFactor;
    private int mLevel;
    private int mAnimOffset;
    private boolean mIsAnimating;
    private int mCircleSize;
    private RectF mRectLeft;
    private RectF mRectRight;
    private Float mTextLeftX, mTextRightX;
    private Float mTextY;
    private boolean mIsCharging;
    private boolean mIsPowerSaving;
    private DashPathEffect mPathEffect;
    /**
     * Bound to the looper of the thread that constructs this object, so construction must happen
     * on a looper thread, normally the UI thread.
     */
    private Handler mHandler;
    private boolean mPercentage = false;

    public CMCircleBattery(ImageView imageView, Style style) {
        mImageView = imageView;
        mHandler = new Handler();


        mPaintFont = new Paint();
        mPaintFont.setAntiAlias(true);
        mPaintFont.setDither(true);
        mPaintFont.setStyle(Paint.Style.STROKE);

        // The three arc paints are copied before any color or text settings, so they share only
        // antialias, dither and STROKE; mPaintGray keeps Paint's default black until setColor is
        // called.
        mPaintGray = new Paint(mPaintFont);
        mPaintSystem = new Paint(mPaintFont);
        mPaintRed = new Paint(mPaintFont);

        mPaintFont.setColor(0xffffffff);

        mPaintSystem.setColor(mPaintFont.getColor());
        
        mPaintRed.setColor(0xc6ff0000);
        mPaintFont.setTextAlign(Paint.Align.CENTER);
        mPaintFont.setFakeBoldText(true);
        mPercentage = true;
        mWidth = 0;
        mHeight = 0;
        setStyle(style);
    }

    ///////////////////////////////////////////////////////////////////////////
    // public api
    ///////////////////////////////////////////////////////////////////////////


    public void setStyle(Style style) {
        switch (style) {
            case SOLID:
                // Stroke width is the circle size divided by this factor, e.g. a 38 px circle
                // gives a 4 px solid stroke or about 5.4 px dashed.
                mStrokeWidthFactor = 9.5f;
                mPathEffect = null;
                break;
            case DASHED:
                mStrokeWidthFactor = 7f;
                mPathEffect = new DashPathEffect(new float[] {
                        3, // number of pixels drawn
                        2 // space
                }, 0);
                break;
            default:
                break;
        }
        mRectLeft = null;
    }
    
    @Override
    public void setColor(int color) {
        mPaintFont.setColor(color); 
        // Darkens each RGB channel by 16, e.g. 0xffffffff becomes 0xffefefef. A channel below 0x10
        // becomes 0.
        mPaintGray.setColor(Color.argb(Color.alpha(color), Math.max(Color.red(color) - 0x10, 0), Math.max(Color.green(color) - 0x10, 0), Math.max(Color.blue(color) - 0x10, 0)));
        mPaintSystem.setColor(color); 
    }
    
    @Override
    public void setLevel(int level) {
        mLevel = level;
    }
    
    @Override
    public void setIsCharging(boolean isCharging) {
        mIsCharging = isCharging;
    }
    ///////////////////////////////////////////////////////////////////////////
    // drawing
    ///////////////////////////////////////////////////////////////////////////

    private void drawCircle(Canvas canvas, int level, int animOffset, float textX, RectF oval) {
        Paint usePaint;
        
        // At 15 percent and below the red paint is used for both the arc and the text.
        if (level <= 15) {
            usePaint = mPaintRed;
        } else {
            usePaint = mPaintSystem;
        }
        usePaint.setAntiAlias(true);
        usePaint.setPathEffect(mPathEffect);

        // levels of 97 and above are drawn as a full circle
        int padedLevel = level;
        if(padedLevel>=97){
        padedLevel=100;
        }
        // Text is skipped at 100, so only one or two digits are ever drawn, matching the "99"
        // width measured in initSizeBasedStuff; mPaintFont takes the arc color, so low-battery
        // text turns red.
        if (level < 100 && mPercentage) {
            mPaintFont.setColor(usePaint.getColor());
            canvas.drawText(Integer.toString(level), textX, mTextY, mPaintFont);
        }
        // draw thin gray ring
        canvas.drawArc(oval, 270 , 360 , false, mPaintGray);
        // usePaint is a shared member, so its color is saved here and restored after the charging
        // green is applied; without the restore the green would persist into later frames.
        int color = usePaint.getColor();
        if (mIsCharging && level > 15) {
            usePaint.setColor(0xc668bf60);
        }
        // draw colored arc representing charge level
        canvas.drawArc(oval, 270 + animOffset , 3.6f * padedLevel , false, usePaint);
        usePaint.setColor(color);
    }

    @Override
    public void draw(Canvas c) {
        int width = c.getWidth();
        int height = c.getHeight();

        // Both stored dimensions start at 0, so the first draw with a nonzero canvas always
        // computes the geometry.
        if (width != mWidth || height != mHeight) {
            initSizeBasedStuff(width, height);
        }

        // Called on every draw, so the animation is driven by the redraws it schedules itself.
        updateChargeAnim();

        drawCircle(c, mLevel, mIsCharging ? mAnimOffset : 0, mTextLeftX, mRectLeft);
    }

    private final Runnable mInvalidate = new Runnable() {
        public void run() {
            // Requests a redraw, which runs draw and therefore updateChargeAnim again, closing the
            // 50 ms animation loop.
            mImageView.postInvalidate();
        }
    };

    private void updateChargeAnim() {

        if (mIsCharging && mLevel < 97) {
            if (!mIsAnimating) {
                mIsAnimating = true;
            }
            // The offset steps 0, 3, ..., 360 and then wraps to 0, one step per frame, so a full
            // turn takes 121 frames, at least about 6 s at 50 ms each.
            if (mAnimOffset >= 360)
                mAnimOffset = 0;
            else
                mAnimOffset += 3;

            // Removing first keeps at most one pending invalidate, even when draw is also
            // triggered by other invalidations.
            mHandler.removeCallbacks(mInvalidate);
            mHandler.postDelayed(mInvalidate, 50);
        } else if (mIsAnimating) {
            mIsAnimating = false;
            mAnimOffset = 0;
            mHandler.removeCallbacks(mInvalidate);
        }
    }

    private void initSizeBasedStuff(int width, int height) {
        mWidth = width;
        mHeight = height;

        // The circle fits the shorter side and is anchored at the top-left corner.
        mCircleSize = Math.min(width, height);

        mPaintFont.setTextSize(mCircleSize / 1.8f);
        float strokeWidth = mCircleSize / mStrokeWidthFactor;
        mPaintRed.setStrokeWidth(strokeWidth);
        mPaintSystem.setStrokeWidth(strokeWidth);
        // The gray ring's stroke is 1/3.5 of the arc stroke, e.g. 4 px becomes about 1.14 px.
        mPaintGray.setStrokeWidth(strokeWidth / 3.5f);

        int pLeft = 0;

        // The oval is inset by half the stroke so the stroke stays inside the circle's box; with
        // size 38 and stroke 4 it spans 2 to 36 on both axes.
        mRectLeft = new RectF(pLeft + strokeWidth / 2.0f, 0 + strokeWidth / 2.0f, mCircleSize
                - strokeWidth / 2.0f + pLeft, mCircleSize - strokeWidth / 2.0f);

        int pRight = pLeft + mCircleSize;
        mRectRight = new RectF(mRectLeft.left + pRight, mRectLeft.top, mRectLeft.right + pRight,
                mRectLeft.bottom);

        // font sizing
        Rect bounds = new Rect();
        // The height of "99" is measured at the current text size to place the baseline.
        mPaintFont.getTextBounds("99", 0, 2, bounds); // 2 digits, try for max width

        mTextLeftX = mCircleSize / 2.0f;
        mTextRightX = mTextLeftX + pRight;
        // The baseline sits 55 percent of the leftover space above the bottom: size 38 with a 15
        // px text height gives 38 - 23 * 0.55 = 25.35.
        mTextY = mCircleSize - ((mCircleSize - (bounds.bottom - bounds.top)) * 0.55f);

        // From here on the text is drawn filled and stroked rather than as an outline.
        mPaintFont.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private void initSizeMeasureIconHeight()
    {
        Resources res = mImageView.getResources();

        // Uses the view's height, falling back to 12 dp converted to pixels when that height is
        // zero or negative.
        mCircleSize = mImageView.getHeight();
        if (mCircleSize <= 0) {
            mCircleSize = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 12, res.getDisplayMetrics());
        }
    }

    public static enum Style {
        SOLID,
        DASHED

    }
}
