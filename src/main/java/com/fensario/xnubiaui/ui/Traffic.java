/*
 * Shows network throughput in a TextView, refreshed by a self-rescheduling poll. update posts a
 * Runnable after 1100 ms, which sends a message to a handler that calls handleMessage. That method
 * samples the TrafficStats totals, turns the byte deltas into per-second rates, formats them with
 * small raised arrows, and schedules the next poll unless traffic has been idle for three samples.
 * showTraffic selects hidden (0), download only (1), upload only (2) or both on two lines (3);
 * updateSettings applies the mode and requests a sample when the view is attached. The counters,
 * mode, text and both handlers are static, so all instances share them, and each new instance
 * replaces the handlers and resets the mode.
 */
package com.fensario.xnubiaui.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class Traffic extends TextView {
	static ConnectivityManager mConnectivityManager;
	static Handler mTrafficHandler;
	/**
	 * Display mode from 0 to 3; out-of-range values passed to showTraffic fall back to 0.
	 */
	static int showTraffic = 0;
	Context mContext;
    private float mBaseTextSize = 0.0f;
    private boolean mAttached;
    private int mIdleCounter;
    
    /**
     * Byte totals and time of the last accepted sample; the next sample's rates are the
     * differences from these.
     */
    static long totalTxBytes = 0;
    static long totalRxBytes = 0;
    static long lastUpdateTime = 0;
    static float speedTx;
    static float speedRx;
    static String strText;
    Handler mHandler;
    
    static Runnable mRunnable;
    
    static DecimalFormat decimalFormat = new DecimalFormat("##0.00");
    
    public static boolean isOnline() {
        NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }
    
    public void showTraffic(int type) {
    	showTraffic = type;
    	if (showTraffic < 0 || showTraffic > 3) {
    		showTraffic = 0;
    	}
    	
    	updateSettings();
    }
    
    public void SetTextSize(float size) {
    	mBaseTextSize = size;
        // Mode 3 uses 7/12 of the base size so that two lines fit where one would: a base size of
        // 12 becomes 7.
        if (showTraffic == 3) {
            setTextSize(mBaseTextSize / 12.0f * 7.0f);
        } else {
            setTextSize(mBaseTextSize);
        }
	}
    
    private void updateSettings() {
        if (showTraffic > 0) {
            // A sample is requested only while attached; the text set below is a zero placeholder
            // until a sample's result replaces it.
            if (mAttached) {
            	updateTraffic();
            }
        	
        	setVisibility(View.VISIBLE);
        	
        	strText = showTraffic == 3 ? "0 B/s\n0 B/s" : "0 B/s";
        	
        	setText(strText);
        	
            if (showTraffic == 3) {
                setTextSize(mBaseTextSize * 7.0f/12.0f);
                setLineSpacing(0.0f, 0.9f);
            } else {
                setTextSize(mBaseTextSize);
                setLineSpacing(0.0f, 1.0f);
            }
        } else {
            setVisibility(View.GONE);
        }
    }
    
    public Traffic(Context context) {
        this(context, null);
    }

    public Traffic(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public Traffic(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        
        // The delayed tick posted by update; it hands off to mTrafficHandler, so the work runs in
        // handleMessage.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                mTrafficHandler.sendEmptyMessage(0);
            }
        };
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mHandler = new Handler();
        mTrafficHandler = new IncomingHandler(this);
        mBaseTextSize = 12.0f;
        // Reads the static mode left by any earlier instance before resetting it to 0, so a new
        // view starts in mode 0 until showTraffic is called.
        if (showTraffic == 3) {
        	strText = "0 B/s\n0 B/s";
        } else {
        	strText = "0 B/s";
        }
        showTraffic = 0;
        mIdleCounter = 0;
    }
    
    /**
     * Raises spanned text by a fraction of the font ascent, which is negative: with an ascent of
     * -20 and a ratio of 0.3, the baseline moves up 6 px. Applying the same shift when drawing and
     * when measuring keeps layout and drawing consistent.
     */
    public class SuperscriptSpanAdjuster extends MetricAffectingSpan {
    	double ratio = 0.5;
    	
    	public SuperscriptSpanAdjuster() {}

    	public SuperscriptSpanAdjuster(double ratio) {
    		this.ratio = ratio;
    	}
    	
		@Override
		public void updateDrawState(TextPaint tp) {
			tp.baselineShift += (int) (tp.ascent() * ratio);
		}

		@Override
		public void updateMeasureState(TextPaint tp) {
			tp.baselineShift += (int) (tp.ascent() * ratio);
		}
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag prevents registering the receiver twice; updateSettings runs after the flag is
        // set, so it requests a sample.
        if (!mAttached) {
            mAttached = true;
            
            updateSettings();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Passing the view's handler delivers broadcasts on the view's thread, so
            // updateSettings can touch the view.
            getContext().registerReceiver(mIntentReceiver, filter, null, getHandler());
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mRunnable); // attaching again restarts polling
        if (mAttached) {
        	mContext.unregisterReceiver(mIntentReceiver);
            mAttached = false;
        }
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // A connectivity change reapplies the settings, which also requests a fresh sample
                // and restarts polling.
                updateSettings();
            } else if(action.equals(Intent.ACTION_TIME_TICK)) {
            	mTrafficHandler.sendEmptyMessage(0);
            }
        }
    };
    
	static class IncomingHandler extends Handler {
	    /**
	     * The view is held weakly so that a queued message does not keep a detached view
	     * reachable; if the view has been collected, the message is dropped.
	     */
	    private final WeakReference<Traffic> mTraffic; 

	    IncomingHandler(Traffic traffic) { 
	    	mTraffic = new WeakReference<Traffic>(traffic);
	    }
	    
	    @Override
	    public void handleMessage(Message msg)
	    {
        	Traffic traffic = mTraffic.get();
        	if (traffic != null) {
        		traffic.handleMessage(msg);
        	}
        }
    }
	
    public void update() {
        // Removing first keeps one pending tick, so repeated calls don't start parallel polling
        // loops.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 1100);
    }
	
    public void updateTraffic() {
    	mTrafficHandler.sendEmptyMessage(0);
    }
    
    public void handleMessage(Message msg) {
        long timeDelta = SystemClock.elapsedRealtime() - lastUpdateTime;
        
        // Ticks that arrive less than a second after the last sample are deferred, so no rate is
        // computed over a short window.
        if (timeDelta < 1000) {
        	update();
        } else {
    		int pos1 = -1;
    		int pos2 = -1;
        	
        	if (showTraffic > 0) {
                // Rates use long arithmetic before becoming float: 5000 bytes over 2000 ms gives
                // 2500 B/s, with any fraction truncated.
                speedTx = ((TrafficStats.getTotalTxBytes() - totalTxBytes) * 1000 / timeDelta);
                speedRx = ((TrafficStats.getTotalRxBytes() - totalRxBytes) * 1000 / timeDelta);
                
                StringBuilder output = new StringBuilder(128);

                if (showTraffic == 1) {
                	output.append(getSpeedStr(speedRx));
                	
                	// pos1 marks where the two-character space-and-arrow suffix starts; a filled
                	// arrow means traffic in this sample, and a hollow one means none.
                	pos1 = output.length();
                	
                	if (speedRx != 0) {
                		mIdleCounter = 0;
                		output.append(" \u25bc");
                	} else {
                		// Consecutive idle samples are counted; the count decides below whether
                		// polling continues.
                		mIdleCounter++;
                		output.append(" \u25bd");
                	}
                } else if (showTraffic == 2) {
                	output.append(getSpeedStr(speedTx));
                
                	pos1 = output.length();
                	
                	if (speedTx != 0) {
                		mIdleCounter = 0;
                		output.append(" \u25b2");
                	} else {
                		mIdleCounter++;
                		output.append(" \u25b3");
                	}
                } else {
                	output.append(getSpeedStr(speedTx));

                	// In mode 3, pos2 marks the upload arrow on the first line and pos1 marks the
                	// download arrow on the second.
                	pos2 = output.length();

                	if (speedTx != 0) {
                		output.append(" \u25b2\n");
                	} else {
                		output.append(" \u25b3\n");
                	}

                	output.append(getSpeedStr(speedRx));

                	pos1 = output.length();
                	
                	if (speedRx != 0) {
                		output.append(" \u25bc");
                	} else {
                		output.append(" \u25bd");
                	}
                	
        			if (speedTx != 0 || speedRx != 0) {
        				mIdleCounter = 0;
        			} else {
        				mIdleCounter++;
        			}
                }
                
                strText = output.toString();
            }
        	
        	// The totals and time are refreshed even in mode 0, so a later mode change measures
        	// from this point.
        	lastUpdateTime = SystemClock.elapsedRealtime();
        	
            totalTxBytes = TrafficStats.getTotalTxBytes();
            totalRxBytes = TrafficStats.getTotalRxBytes();

            // create spannable
    		Spannable span = new SpannableString(strText);

    		// Both markers stay -1 unless a rate line was built, so otherwise no spans are
    		// applied; each span covers the space and the arrow, shrinking them to 60% and raising
    		// them.
    		if (pos1 > 0) {
    			span.setSpan(new RelativeSizeSpan(0.6f), pos1, pos1 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    			span.setSpan(new SuperscriptSpanAdjuster(0.3f), pos1, pos1 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		}
            
    		if (pos2 > 0) {
    			span.setSpan(new RelativeSizeSpan(0.6f), pos2, pos2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    			span.setSpan(new SuperscriptSpanAdjuster(0.2f), pos2, pos2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		}
    		
            setText(span);
            // Polling stops after the third consecutive idle sample; a later message, such as one
            // from updateTraffic, takes another sample, and the loop resumes only if a sample sees
            // traffic.
            if (mIdleCounter < 3) {
            	update();
            }
        }
    }
    
    /**
     * Units step at 1024 and 1048576, with two decimals: 512 gives "512.00 B/s", 1536 gives "1.50
     * K/s", and exactly 0 gives "0 B/s".
     */
    private static String getSpeedStr(float speed) {
    	return speed == 0 ? "0 B/s" :
    			speed < 1024f ? decimalFormat.format(speed) + " B/s" :
    			speed < 1048576f ? decimalFormat.format(speed / 1024f) + " K/s" :
    			decimalFormat.format(speed / 1048576f) + " M/s";
    }
    
}
