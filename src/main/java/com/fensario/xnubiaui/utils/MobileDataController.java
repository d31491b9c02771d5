/*
 * Reads mobile data usage for one SIM slot from the system network stats and policy services,
 * formats it as text, and switches mobile data on or off. The constructor obtains the services,
 * picks unit labels for the locale, opens a stats session and finds getSubscriberId by reflection
 * for the running SDK. getDataUsageInfo follows slot, then subscriber id, then template, then
 * matching policy, and picks a time window: the policy's billing cycle, or else the last 28 days.
 * getDataUsageInfoString formats that result. units and the reflected Method are static, so the
 * most recently constructed instance sets them for all.
 */
package com.fensario.xnubiaui.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkPolicy;
import android.net.NetworkPolicyManager;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.Build;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.fensario.xnubiaui.Utils;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.util.Locale;

public class MobileDataController {
	private static final String TAG = "MobileDataController";
	private static final boolean DEBUG = false;
    /**
     * 1024*1024*1024 = 1073741824 bytes; used as the warning level only when no policy matches.
     */
    private static final long DEFAULT_WARNING_LEVEL = 1024L*1024*1024;
	private static final int FIELDS = 10;
	private static final StringBuilder PERIOD_BUILDER = new StringBuilder(50);
	/**
	 * Set by the constructor; humanReadableByteCount reads it, so an instance must exist before
	 * formatting.
	 */
	private static String[] units;
	private static Method TelephonyManager_getSubscriberId;
	
	private final TelephonyManager mTelephonyManager;
    private final ConnectivityManager mConnectivityManager;
    private final INetworkStatsService mStatsService;
    private final NetworkPolicyManager mPolicyManager;
    private final Context mContext;
    
    private INetworkStatsSession mSession;
    private Callback mCallback;

    public MobileDataController(Context context) {
        mContext = context;
        mTelephonyManager = TelephonyManager.from(context);
        mConnectivityManager = ConnectivityManager.from(context);
        mStatsService = INetworkStatsService.Stub.asInterface(
                ServiceManager.getService(Context.NETWORK_STATS_SERVICE));
        mPolicyManager = NetworkPolicyManager.from(mContext);
        if (Locale.getDefault().getLanguage().equals("ru")) {
        	units = new String[]{"Б", "КБ", "МБ", "ГБ", "ТБ", "ПБ", "ЕБ"};
        } else {
        	units = new String[]{"B","KB","MB","GB","TB","PB","EB"};
        }

        // If opening fails, mSession stays null and getDataUsageInfo only logs "no stats session".
        try {
            mSession = mStatsService.openSession();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to open stats session", e);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to open stats session", e);
        }
        
        // The subscription id parameter is long below API 22 and int from 22 on. If the lookup
        // fails, the field stays null, and getSubscriberId's invoke throws and returns null.
        try {
            if (Build.VERSION.SDK_INT < 22) {
                TelephonyManager_getSubscriberId = TelephonyManager.class.getDeclaredMethod("getSubscriberId", long.class);
            } else {
                TelephonyManager_getSubscriberId = TelephonyManager.class.getDeclaredMethod("getSubscriberId", int.class);
            }
        } catch (Exception e) {}
    }
    
    private void warn(String msg) {
        Log.w(TAG, "Failed to get data usage, "+msg);
    }
    
    /**
     * Works on a copy. normalize carries overflow, so month 11 (December, 0-based) plus 1 becomes
     * January of the next year, and day 31 in a 30-day month rolls into the following month.
     */
    private static Time addMonth(Time t, int months) {
        Time rt = new Time(t);
        rt.set(t.monthDay, t.month+months, t.year);
        rt.normalize(false);
        return rt;
    }
    
    /**
     * On every failure path the fields of usage are left as they were, and only a warning is
     * logged.
     */
    public void getDataUsageInfo(DataUsageInfo usage, int slotId) {
        if (mSession == null) {
            warn("no stats session");
        } else if (!mTelephonyManager.hasIccCard(slotId)) {
            warn("no ICC card");
        } else {
            final String subscriberId = getSubscriberId(slotId);
            if (subscriberId == null) {
                warn("no subscriber id");
            } else {
                final NetworkTemplate template = NetworkTemplate.buildTemplateMobileAll(subscriberId);
                final NetworkPolicy policy = findNetworkPolicy(template);
                try {
                	final NetworkStatsHistory history = mSession.getHistoryForNetwork(template, FIELDS);
                	long end, start;
                    final long now = System.currentTimeMillis();
                    // cycleDay and cycleTimezone are read by field name via XposedHelpers.
                    if (policy != null && XposedHelpers.getIntField(policy, "cycleDay") > 0) {
                        final Time nowTime = new Time((String) XposedHelpers.getObjectField(policy, "cycleTimezone"));
                        nowTime.setToNow();
                        final Time policyTime = new Time(nowTime);
                        // Gives this month's cycle day in the policy's timezone. With cycleDay 15,
                        // on the 20th the window is the 15th to the 15th of next month; on the
                        // 10th it is the 15th of last month to the 15th of this month.
                        policyTime.set(XposedHelpers.getIntField(policy, "cycleDay"), policyTime.month, policyTime.year);
                        policyTime.normalize(false);
                        if (nowTime.after(policyTime)) {
                            start = policyTime.toMillis(false);
                            end = addMonth(policyTime, 1).toMillis(false);
                        } else {
                            start = addMonth(policyTime, -1).toMillis(false);
                            end = policyTime.toMillis(false);
                        }
                    } else {
                        // No billing cycle: use the last 28 days
                        end = now;
                        start = end - 28*86400000L;
                    }
                    final long a = System.currentTimeMillis();
                    final NetworkStatsHistory.Entry entry = history.getValues(start, end, now, null);
                    final long b = System.currentTimeMillis();
                    if (DEBUG) Log.d(TAG, "history call from " + start + " to " + end + " now=" + now
                            + " a=" + a + " b=" + b + " entry=" + historyEntryToString(entry));
                    if (entry == null) {
                        warn("no entry data");
                    } else {
                    	// Usage counts received and sent bytes together.
                    	usage.usageLevel = entry.rxBytes + entry.txBytes;
                        if (policy != null) {
                        	// Non-positive policy values are stored as 0, so
                        	// getDataUsageInfoString then omits the limit.
                        	usage.limitLevel = policy.limitBytes > 0 ? policy.limitBytes: 0;
                            usage.warningLevel = policy.warningBytes > 0 ? policy.warningBytes: 0;
                        } else {
                        	// Without a policy, limitLevel stays 0, so only the usage is shown.
                        	usage.warningLevel = DEFAULT_WARNING_LEVEL;
                        }
                    }
                } catch (RemoteException e) {
                    warn("remote call failed");
                }
            }
        }
    }
    
    public String getDataUsageInfoString (int slotId) {
    	DataUsageInfo info = new DataUsageInfo();
    	getDataUsageInfo(info, slotId);
    	
    	if (info.limitLevel > 0) {
    		return humanReadableByteCount(info.usageLevel) + " / " + humanReadableByteCount(info.limitLevel);
    	} else {
    		return humanReadableByteCount(info.usageLevel);
    	}
    }

    /**
     * Returns the first policy whose template equals the given one, skipping null entries.
     */
    private NetworkPolicy findNetworkPolicy(NetworkTemplate template) {
        if (mPolicyManager == null || template == null) return null;
        final NetworkPolicy[] policies = mPolicyManager.getNetworkPolicies();
        if (policies == null) return null;
        final int N = policies.length;
        for (int i = 0; i < N; i++) {
            final NetworkPolicy policy = policies[i];
            if (policy == null) continue;
            if (template.equals(policy.template)) {
                return policy;
            }
        }
        return null;
    }

    private static String historyEntryToString(NetworkStatsHistory.Entry entry) {
        if (entry == null) return null;
        final StringBuilder sb = new StringBuilder();
        sb.append("Entry[")
        .append("bucketDuration=").append(entry.bucketDuration)
        .append(",bucketStart=").append(entry.bucketStart)
        .append(",activeTime=").append(entry.activeTime)
        .append(",rxBytes=").append(entry.rxBytes)
        .append(",rxPackets=").append(entry.rxPackets)
        .append(",txBytes=").append(entry.txBytes)
        .append(",txPackets=").append(entry.txPackets)
        .append(",operations=").append(entry.operations)
        .append(']');
        return sb.toString();
    }
    
    public void setMobileDataEnabled(boolean enabled) {
        mTelephonyManager.setDataEnabled(enabled);
        // The callback is told after the request is sent to TelephonyManager.
        if (mCallback != null ) mCallback.onMobileDataEnabled(enabled);
    }
    
    public boolean isMobileDataSupported() {
        // Both a supported mobile network type and a ready SIM are required.
        return mConnectivityManager.isNetworkSupported(ConnectivityManager.TYPE_MOBILE)
                && mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
    
    public boolean isMobileDataEnabled() {
        return mTelephonyManager.getDataEnabled();
    }
    
    private String getSubscriberId(int slotId) {
        // Only the first sub id is used; a null or empty array throws inside the try block, and
        // the method returns null.
        int subId[] = Utils.SubscriptionManager_getSubId(slotId);
        String subscriberId = null;
        try {
            if (Build.VERSION.SDK_INT < 22) {
                subscriberId = (String) TelephonyManager_getSubscriberId.invoke(mTelephonyManager, (long)subId[0]);
            } else {
                subscriberId = (String) TelephonyManager_getSubscriberId.invoke(mTelephonyManager, subId[0]);
            }
        } catch (Exception e) {}
        return subscriberId;
    }
    
    /**
     * Divides by 1024 while the value exceeds 1024, stopping at the last unit. For example, 1536
     * gives "1.50KB", but exactly 1024 stays "1024.00B" because the test is strict. The format
     * uses the default locale's decimal separator.
     */
    private static String humanReadableByteCount(long bytes) {
		double dbytes = bytes;
		int i = 0;
		for (i = 0; dbytes > 1024 && i < units.length - 1; i++) {
			dbytes /= 1024;
		}

		return String.format("%.2f",dbytes) + units[i];
	}

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
    
	/**
	 * Filled in by getDataUsageInfo; any field it doesn't set stays 0.
	 */
	public static class DataUsageInfo {
		public long warningLevel;
		public long limitLevel;
		public long usageLevel;
	}

    public interface Callback {
        void onMobileDataEnabled(boolean enabled);
    }
}
