/*
 * Adds up to three independent Settings-app hooks, each gated by its own preference. The first
 * adds an extra entry to the lock-method chooser and handles its click itself. The second sends
 * the account header to the standard accounts screen when no account of one type exists. The third
 * places a switch on each SIM state row and toggles that slot's subscription when the row is
 * tapped. initResources stores the title text that the added lock entry displays.
 */
package com.fensario.xnubiaui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.SubscriptionManager;
import android.util.MutableBoolean;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import nubia.widget.NubiaSwitch;

public class ModSettings {

    final static String pkg = "com.android.settings";

    /**
     * Read from the Settings app's own resources; if the lookup throws, for example when
     * getIdentifier returns 0, the resource name itself is used as the title.
     */
    static String unlock_set_unlock_off_title;

    /**
     * Hold the most recently created switch for slot 0 and for any other slot; the click listener
     * updates these fields, so building a new row replaces the earlier reference.
     */
    static NubiaSwitch mSim1Switch;
    static NubiaSwitch mSim2Switch;

    public static void initResources(XSharedPreferences prefs, XC_InitPackageResources.InitPackageResourcesParam resparam) {

        XposedBridge.log("XNubiaUI: ModSettings->initResources()");

        try {
            unlock_set_unlock_off_title = resparam.res.getString(resparam.res.getIdentifier("unlock_set_unlock_off_title", "string", pkg));
        } catch (Exception e) {
            unlock_set_unlock_off_title = "unlock_set_unlock_off_title";
        }

    }

    public static void init(XSharedPreferences prefs, XC_LoadPackage.LoadPackageParam lpparam) {

        XposedBridge.log("XNubiaUI: ModSettings->init()");

        if (prefs.getBoolean("pref_cat_settings_allow_disable_lockscreen", false)) {
            Class<?> ChooseLockGenericFragment = XposedHelpers.findClass("com.android.settings.ChooseLockGeneric$ChooseLockGenericFragment", lpparam.classLoader);

            // After the original method runs, a non-persistent screen keyed "unlock_set_off" is
            // appended at the end of the chooser's preference screen.
            XposedHelpers.findAndHookMethod(ChooseLockGenericFragment, "disableUnusablePreferences", int.class, MutableBoolean.class, new XC_MethodHook() {

                @Override
                protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {
                    PreferenceScreen preferenceScreen = (PreferenceScreen) XposedHelpers.callMethod(param.thisObject, "getPreferenceScreen");
                    Context context = (Context)XposedHelpers.callMethod(param.thisObject, "getActivity");
                    PreferenceManager manager = (PreferenceManager) XposedHelpers.callMethod(param.thisObject, "getPreferenceManager");

                    PreferenceScreen newPref = manager.createPreferenceScreen(context);
                    newPref.setPersistent(false);
                    newPref.setKey("unlock_set_off");
                    newPref.setTitle(unlock_set_unlock_off_title);
                    preferenceScreen.addPreference(newPref);
                }

            });

            XposedHelpers.findAndHookMethod(ChooseLockGenericFragment, "onPreferenceTreeClick", PreferenceScreen.class, Preference.class, new XC_MethodHook() {

                @Override
                protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {

                    Preference pref = (Preference) param.args[1];
                    final String key = pref.getKey();
                    // For the added entry, updateUnlockMethodAndFinish(0, true) is called and the
                    // result is forced to true, so the original handler never sees the unknown
                    // key.
                    if ("unlock_set_off".equals(key)) {
                        XposedHelpers.callMethod(param.thisObject, "updateUnlockMethodAndFinish", 0, true);
                        param.setResult(true);
                    } else {
                        // For any other choice, a stored lockscreen.disabled value of 1 is reset
                        // to 0 before the original handler runs.
                        Object lockPatternUtils = XposedHelpers.getObjectField(param.thisObject, "mLockPatternUtils");
                        long mode = (long) XposedHelpers.callMethod(lockPatternUtils, "getLong", "lockscreen.disabled", 0);
                        if (mode == 1) {
                            XposedHelpers.callMethod(lockPatternUtils, "setLong", "lockscreen.disabled", 0);
                        }
                    }
                }

            });


        }

        if (prefs.getBoolean("pref_cat_settings_disable_nubia_account", false)) {
            Class<?> SettingsActivity = XposedHelpers.findClass("com.android.settings.SettingsActivity", lpparam.classLoader);
            Class<?> PreferenceActivity_Header = XposedHelpers.findClass("com.android.settings.PreferenceActivity$Header", lpparam.classLoader);
            XposedHelpers.findAndHookMethod(SettingsActivity, "initNubiaAccountFragment", PreferenceActivity_Header, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {

                    Account[] accounts = AccountManager.get((Context)param.thisObject).getAccountsByType("com.ztemt");

                    // With no matching accounts, the header's fragment is redirected and
                    // setResult(null) skips the original method; with one or more, the original
                    // runs unchanged.
                    if (accounts == null || accounts.length <= 0) {
                        XposedHelpers.setObjectField(param.args[0], "fragment", "com.android.settings.accounts.AccountSettings");
                        param.setResult(null);
                    }
                }
            });
        }

        if (prefs.getBoolean("pref_cat_settings_allow_turn_on_off_sim", false)) {
            Class<?> NBMsimCardStatePreference = XposedHelpers.findClass("com.android.settings.msim.NBMsimCardStatePreference", lpparam.classLoader);

            XposedHelpers.findAndHookMethod(NBMsimCardStatePreference, "onCreateView", ViewGroup.class, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {

                    XposedBridge.log("XNubiaUI: -> ModSettings->NBMsimCardStatePreference->onCreateView()");

                    View view = (View) param.getResult();
                    Context context = view.getContext();
                    int slotId = XposedHelpers.getIntField(param.thisObject, "mSlotId");

                    // The slot id is stored as the view's tag so the shared click listener below
                    // can recover which SIM the row belongs to.
                    view.setTag(slotId);

                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    // The right margin comes from the theme's listPreferredItemPaddingRight and
                    // falls back to 0 when the theme leaves it unset.
                    int[] attrs = {android.R.attr.listPreferredItemPaddingRight};
                    TypedArray ta = context.obtainStyledAttributes(attrs);
                    rlp.rightMargin = ta.getDimensionPixelSize(0, 0);
                    ta.recycle();

                    // Slot 0 uses mSim1Switch and every other slot uses mSim2Switch. The switches
                    // are neither clickable nor focusable so that taps reach the row's listener,
                    // and the returned row must be a RelativeLayout for addView to work.
                    if (slotId == 0) {
                        mSim1Switch = new NubiaSwitch(context);
                        mSim1Switch.setClickable(false);
                        mSim1Switch.setFocusable(false);
                        mSim1Switch.setVisibility(View.VISIBLE);
                        ((RelativeLayout) view).addView(mSim1Switch, rlp);
                        int[] subId = Utils.SubscriptionManager_getSubId(0);
                        // The switch is checked only when the first subscription id for the slot
                        // reports state 1.
                        mSim1Switch.setChecked(Utils.SubscriptionManager_getSubState(subId[0]) == 1);
                        XposedBridge.log("mSlotId = "+ slotId + " subId = " + subId[0]);
                    } else {
                        mSim2Switch = new NubiaSwitch(context);
                        mSim2Switch.setClickable(false);
                        mSim2Switch.setFocusable(false);
                        mSim2Switch.setVisibility(View.VISIBLE);
                        ((RelativeLayout) view).addView(mSim2Switch, rlp);
                        int[] subId = Utils.SubscriptionManager_getSubId(1);
                        mSim2Switch.setChecked(Utils.SubscriptionManager_getSubState(subId[0]) == 1);
                        XposedBridge.log("mSlotId = "+ slotId + " subId = " +subId[0]);
                    }

                    view.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    XposedBridge.log("XNubiaUI: -> ModSettings->NBMsimCardStatePreference->onClick()");
                                    // Unboxes the Integer tag that onCreateView set from mSlotId.
                                    int slotId = (int)v.getTag();
                                    int[] subId = Utils.SubscriptionManager_getSubId(slotId);
                                    long state = Utils.SubscriptionManager_getSubState(subId[0]);
                                    XposedBridge.log("mSlotId = "+ slotId + " subId = " + subId[0]);
                                    // Toggle the SIM: activate if currently inactive, otherwise deactivate
                                    if (state == 0) {
                                        XposedHelpers.callStaticMethod(SubscriptionManager.class, "activateSubId", subId[0]);
                                    } else {
                                        XposedHelpers.callStaticMethod(SubscriptionManager.class, "deactivateSubId", subId[0]);
                                    }
                                    // The switch is set from the state read before the toggle:
                                    // state 0 becomes checked, any other state unchecked, and the
                                    // activation result is not read again.
                                    if (slotId == 0) {
                                        mSim1Switch.setChecked(state == 0);
                                    } else {
                                        mSim2Switch.setChecked(state == 0);
                                    }
                                }
                            }
                    );
                }
            });
        }
    }

}
