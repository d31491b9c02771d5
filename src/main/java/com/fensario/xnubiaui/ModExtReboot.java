/*
 * Replaces the reboot action of the Nubia power menu with a dialog offering a normal reboot, a
 * soft restart, recovery or bootloader. initZygote and init each hook two places in
 * NubiaGlobalActions. The constructor hook captures the menu's context and loads the dialog's
 * localized strings into static fields. The setAllClickListener hook then swaps the reboot item's
 * click listener, which reads those fields when the dialog is built, so the constructor hook must
 * fire before any click. The two entry points differ only in option 1: initZygote kills
 * system_server by name, while init calls performSoftReboot.
 */
package com.fensario.xnubiaui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.IOException;

public class ModExtReboot {

    /**
     * Context of the most recently constructed NubiaGlobalActions, used to build the dialog and to
     * look up PowerManager; it stays null until the constructor hook has run.
     */
    private static Context mContext;
    private static Object mWindowManagerFuncs;
    /**
     * Dialog labels, in the order the switch indexes them: 0 reboot, 1 fast reboot, 2 recovery, 3
     * bootloader. They are overwritten on every constructor run, so a click uses the strings
     * loaded last.
     */
    private static String ext_reboot_reboot;
    private static String ext_reboot_fastreboot;
    private static String ext_reboot_recovery;
    private static String ext_reboot_bootloader;
    private static String ext_reboot_title;
    private static String ok;
    private static String cancel;

    /**
     * A null class loader makes XposedHelpers.findClass fall back to Xposed's boot class loader,
     * where this framework class is resolved.
     */
    public static void initZygote(final XSharedPreferences prefs) {
        XposedBridge.log("XNubiaUI: ModExtReboot->initZygote()");

        Class<?> NubiaGlobalActions = XposedHelpers.findClass("com.android.internal.policy.impl.NubiaGlobalActions", null);

        XposedBridge.hookAllConstructors(NubiaGlobalActions, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                // Runs after the constructor, so the instance fields are already assigned when
                // they are read.
                mWindowManagerFuncs = XposedHelpers.getObjectField(param.thisObject, "mWindowManagerFuncs");
                mContext = (Context) XposedHelpers.getObjectField(param.thisObject, "mContext");
                
                // The module strings and the platform ok and cancel ids are all read through the
                // resources of the context Utils.getGbContext returns for mContext.
                Resources GbRes = Utils.getGbContext(mContext).getResources();
                ext_reboot_reboot = GbRes.getString(R.string.ext_reboot_reboot);             
                ext_reboot_fastreboot = GbRes.getString(R.string.ext_reboot_fastreboot);         
                ext_reboot_recovery = GbRes.getString(R.string.ext_reboot_recovery);       
                ext_reboot_bootloader = GbRes.getString(R.string.ext_reboot_bootloader);      
                ext_reboot_title = GbRes.getString(R.string.ext_reboot_title);
                ok = GbRes.getString(android.R.string.ok);
                cancel = GbRes.getString(android.R.string.cancel);
            }
        });

        // Hooked after rather than before, so the listener set here replaces whatever the original
        // setAllClickListener put on mRebootLayout.
        XposedHelpers.findAndHookMethod(NubiaGlobalActions, "setAllClickListener", new XC_MethodHook() {

            @Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
            }

            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                // Any failure, such as a missing mRebootLayout field or one that is not a
                // FrameLayout, is logged and leaves the stock listener in place.
                try {
                    FrameLayout mRebootLayout = (FrameLayout) XposedHelpers.getObjectField(param.thisObject, "mRebootLayout");
                    mRebootLayout.setOnClickListener(new View.OnClickListener() {
                        // Carries the checked row from the single-choice callback to the OK
                        // callback; it belongs to this one listener, which is reused for every
                        // click on the reboot item.
                        int mChoice = 0;

                        @Override
                        public void onClick(View v) {
                            final String[] items = new String[]{
                                ext_reboot_reboot,
                                ext_reboot_fastreboot,
                                ext_reboot_recovery,
                                ext_reboot_bootloader
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                            builder.setTitle(ext_reboot_title);
                            // Row 0 starts checked; each tap stores that row's index in mChoice
                            // without closing the dialog.
                            builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mChoice = which;
                                }
                            });
                            // A null listener means Cancel only dismisses the dialog, with no
                            // reboot.
                            builder.setNegativeButton(cancel, null);
                            builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PowerManager mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                                    // Example: tapping the third row sets mChoice to 2, so OK
                                    // calls reboot("recovery"); if no row is tapped, mChoice stays
                                    // 0 and the default branch runs.
                                    switch (mChoice) {
                                        case 1:
                                            // Soft reboot: terminate system_server so it restarts
                                            try {
                                                // With -f, pkill matches against each full command
                                                // line and sends SIGTERM to every process whose
                                                // command line contains system_server; an
                                                // IOException is only printed, so a failed exec
                                                // leaves the device running.
                                                Runtime.getRuntime().exec(new String[]{"pkill", "-TERM", "-f", "system_server"});
                                            } catch (IOException ioe) {
                                                ioe.printStackTrace();
                                            }
                                            break;
                                        case 2:
                                            mPowerManager.reboot("recovery");
                                            break;
                                        case 3:
                                            mPowerManager.reboot("bootloader");
                                            break;
                                        case 0:
                                        default:
                                            // Value 0 and any value outside 1 to 3 call reboot
                                            // with an empty reason string.
                                            mPowerManager.reboot("");
                                    }
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            Window window = alertDialog.getWindow();
                            // Gives the dialog a system window type, since it is built from the
                            // global-actions context rather than from an activity.
                            window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
                            window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                            // Reset on every open because mChoice outlives each dialog: if
                            // recovery (2) was picked and the dialog cancelled, the next dialog
                            // would show row 0 checked while OK still went to recovery.
                            mChoice = 0;
                            alertDialog.show();
                        }
                    });
                } catch (Throwable t) {
                    XposedBridge.log(t);
                }
            }
        });
    }

    /**
     * Only logs; no resources are changed for the reboot dialog.
     */
    public static void initResources(final XSharedPreferences prefs, final XC_InitPackageResources.InitPackageResourcesParam resparam) {
        XposedBridge.log("XNubiaUI: ModExtReboot->initResources()");
    }

    /**
     * Installed from the package-load callback, yet the class is still resolved through the boot
     * class loader rather than lpparam.classLoader.
     */
    public static void init(final XSharedPreferences prefs, final XC_LoadPackage.LoadPackageParam lpparam) {
        XposedBridge.log("XNubiaUI: ModExtReboot->init()");

        Class<?> NubiaGlobalActions = XposedHelpers.findClass("com.android.internal.policy.impl.NubiaGlobalActions", null);

        XposedBridge.hookAllConstructors(NubiaGlobalActions, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                mWindowManagerFuncs = XposedHelpers.getObjectField(param.thisObject, "mWindowManagerFuncs");
                mContext = (Context) XposedHelpers.getObjectField(param.thisObject, "mContext");
                
                Resources GbRes = Utils.getGbContext(mContext).getResources();
                ext_reboot_reboot = GbRes.getString(R.string.ext_reboot_reboot);             
                ext_reboot_fastreboot = GbRes.getString(R.string.ext_reboot_fastreboot);         
                ext_reboot_recovery = GbRes.getString(R.string.ext_reboot_recovery);       
                ext_reboot_bootloader = GbRes.getString(R.string.ext_reboot_bootloader);      
                ext_reboot_title = GbRes.getString(R.string.ext_reboot_title);
                ok = GbRes.getString(android.R.string.ok);
                cancel = GbRes.getString(android.R.string.cancel);
            }
        });

        XposedHelpers.findAndHookMethod(NubiaGlobalActions, "setAllClickListener", new XC_MethodHook() {

            @Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
            }

            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                try {
                    FrameLayout mRebootLayout = (FrameLayout) XposedHelpers.getObjectField(param.thisObject, "mRebootLayout");
                    mRebootLayout.setOnClickListener(new View.OnClickListener() {
                        int mChoice = 0;

                        @Override
                        public void onClick(View v) {
                            final String[] items = new String[]{
                                ext_reboot_reboot,
                                ext_reboot_fastreboot,
                                ext_reboot_recovery,
                                ext_reboot_bootloader
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                            builder.setTitle(ext_reboot_title);
                            builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mChoice = which;
                                }
                            });
                            builder.setNegativeButton(cancel, null);
                            builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PowerManager mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                                    switch (mChoice) {
                                        case 1:
                                            // Goes through performSoftReboot, which tries the
                                            // power service first and init properties second.
                                            performSoftReboot();
                                            break;
                                        case 2:
                                            mPowerManager.reboot("recovery");
                                            break;
                                        case 3:
                                            mPowerManager.reboot("bootloader");
                                            break;
                                        case 0:
                                        default:
                                            mPowerManager.reboot("");
                                    }
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            Window window = alertDialog.getWindow();
                            window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
                            window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                            mChoice = 0;
                            alertDialog.show();
                        }
                    });
                } catch (Throwable t) {
                    XposedBridge.log(t);
                }
            }
        });
  }
    
    /**
     * Restarts the framework without a full reboot. It fetches the "power" binder from the hidden
     * ServiceManager, wraps it with IPowerManager.Stub.asInterface, and calls the proxy's crash
     * method with a message. Every step is reflective, so a missing class or method throws into
     * the fallback.
     */
    public static void performSoftReboot() {
      try {
          Class<?> classSm = XposedHelpers.findClass("android.os.ServiceManager", null);
          Class<?> classIpm = XposedHelpers.findClass("android.os.IPowerManager.Stub", null);
          IBinder b = (IBinder)XposedHelpers.callStaticMethod(classSm, "getService", new Object[] {"power"});
          Object ipm = XposedHelpers.callStaticMethod(classIpm, "asInterface", new Object[] {b});
          XposedHelpers.callMethod(ipm, "crash", new Object[]  {"Hot reboot"});
      } catch (Throwable t1) {
          // Fall back to restarting surfaceflinger and zygote via init
          try {
              Utils.SystemProp.set("ctl.restart", "surfaceflinger");
              Utils.SystemProp.set("ctl.restart", "zygote");
          } catch (Throwable t2) {
              // Both errors are logged only when the fallback also throws; if the fallback
              // succeeds, the first failure leaves no trace in the log.
              XposedBridge.log(t1);
              XposedBridge.log(t2);
          }
      }
    }
}
