/*
 * Xposed entry point that reads the module's shared preferences once in the zygote, then routes
 * each process's resource and class-loading callbacks to per-app modification classes by package
 * name. initZygote must run first: it stores the module path, decides the Russian-locale flag and
 * creates prefs, which the two later callbacks all read. Hooks that every app inherits (action bar
 * height, the contacts index letters, the USB prompt resource) are installed in the zygote.
 * Framework hooks are installed only when the "android" package loads. Individual hooks here are
 * gated by boolean preferences defaulting to false, and the Mod classes receive prefs as well.
 */
package com.fensario.xnubiaui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.XModuleResources;
import android.content.res.XResources;
import android.text.TextUtils;
import android.view.ViewGroup;

import de.robv.android.xposed.IXposedHookInitPackageResources;
import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.Locale;

public final class XNubiaUI implements IXposedHookZygoteInit, IXposedHookInitPackageResources, IXposedHookLoadPackage {
    /**
     * Derived from the class rather than written out, and also used below as the
     * XSharedPreferences name.
     */
    public final static String PACKAGE_NAME = XNubiaUI.class.getPackage().getName();
    /**
     * Filled from startupParam in initZygote and null until then.
     */
    public static String MODULE_PATH = null;
    /**
     * Decided once from the zygote's default locale, so a later language change does not update
     * it; it gates the Russian contacts features in all three callbacks.
     */
    public static boolean IsRuLocale;
	/**
	 * Created in initZygote and read by every later callback in each forked process.
	 */
	private static XSharedPreferences prefs;
	@Override
	public void initZygote(StartupParam startupParam) throws Throwable {
		XposedBridge.log("XNubiaUI: initZygote()");
		MODULE_PATH = startupParam.modulePath;
        // Module resources are loaded from the APK path here only to read the version string for
        // the log.
        XModuleResources modRes = XModuleResources.createInstance(MODULE_PATH, null);
		XposedBridge.log("XNubiaUI: MODULE_PATH = " +  MODULE_PATH);
		XposedBridge.log("XNubiaUI: PACKAGE_NAME = " +  PACKAGE_NAME);
		XposedBridge.log("XNubiaUI: Version: " + modRes.getString(R.string.version));
        
	    if(Locale.getDefault().getLanguage().equals("ru")){
			IsRuLocale = true;
		} else {
			IsRuLocale = false;
		}
        prefs = new XSharedPreferences(PACKAGE_NAME);
        prefs.makeWorldReadable();
        //Реинициализация параметров размера иконок строки состояния
        try {
            // The default is "0", which is not empty, so removal is attempted whenever the key is
            // absent too; any exception is swallowed so zygote setup continues.
            String sb_icons_size = prefs.getString("pref_cat_systemui_statusbar_icons_size", "0"); 
            if(!TextUtils.isEmpty(sb_icons_size)){
               prefs.edit().remove("pref_cat_systemui_statusbar_icons_size").commit();
        }
        } catch (Exception e) {
	    }
	    //Отключение запроса выбора типа подключения при одновременной зарядке с подключением к ПК на NFC.
        if (prefs.getBoolean("pref_cat_settings_disable_always_popup_usb_computer_connection_option", false)) {
            // A system-wide replacement applies to every package, so it has to be registered in
            // the zygote before apps fork.
            XResources.setSystemWideReplacement("android", "bool", "always_popup_usb_computer_connection_option", false);  
        }
		// Key remapping and the pattern utilities are set up regardless of preferences, while the
		// gesture module is set up only when its switch is on.
		ModHwKeys.initZygote(prefs); //Смена клавиш
		
		if(prefs.getBoolean("pref_cat_settings_gesture_enable", false)){
			ModEdgeGesture.initZygote(prefs);
		}
		ModPatternUtils.initZygote(prefs); 
		
		// Either orientation preference installs one hook shared by both apps; the hook itself
		// tells them apart by the context string.
		if(prefs.getBoolean("pref_cat_contacts_allow_change_orientation", false) || prefs.getBoolean("pref_cat_mms_allow_change_orientation", false)){
		Class<?> AbsActionBarView = XposedHelpers.findClass("com.android.internal.widget.AbsActionBarView", null);
        XposedHelpers.findAndHookMethod(AbsActionBarView, "setContentHeight", int.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                ViewGroup vg = (ViewGroup) param.thisObject;
                Context context = vg.getContext();
                String contextStr = context.toString();
               // An Activity's default toString includes its class name, which is what the match
               // relies on; in landscape the requested height becomes 90 before setContentHeight
               // runs, and in portrait it passes through unchanged.
               if ((contextStr.contains("PeopleActivity") || contextStr.contains("MmsMainActivity")) && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    param.args[0] = 90;
                }
            }
        });
		}
		
		// Both the locale flag and the preference must hold before the index letters are replaced.
		if(IsRuLocale){
	   if(prefs.getBoolean("pref_cat_contacts_russian_quick_navigation_bar", false)){
	   Class<?> NubiaCharacterListView = XposedHelpers.findClass("nubia.widget.NubiaCharacterListView", null);
        XposedHelpers.findAndHookMethod(NubiaCharacterListView, "init", Context.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
				// The replacement alphabets are Cyrillic: the first lists 29 letters followed by
				// "#", the second is an 18-entry list that starts with "#".
				String[] new_b_str_arr = {"А", "Б", "В", "Г", "Д", "Е", "Ж", "З", "И", "К", "Л", "М", "Н", "О", "П", "Р", "С", "Т", "У", "Ф", "Х", "Ц", "Ч", "Ш", "Щ", "Ы", "Э", "Ю", "Я", "#"};
				String[] new_c_str_arr = {"#", "А", "В", "Д", "Е", "З", "И", "Л", "М", "О", "Р", "Т", "Ф", "Ц", "Ч", "Ш", "Э", "Я"};
                // Written in beforeHookedMethod, so the fields hold these arrays before the
                // original init body runs.
                XposedHelpers.setObjectField(param.thisObject, "b", new_b_str_arr);
				XposedHelpers.setObjectField(param.thisObject, "c", new_c_str_arr);
           }
           });
	   }
	   }
	}

	@Override
	public void handleInitPackageResources(XC_InitPackageResources.InitPackageResourcesParam resparam) throws Throwable {
		// Runs once per package's resources; each branch hands prefs and resparam to that app's
		// module, so prefs must already exist from initZygote.
		if (resparam.packageName.equals("android")) 
			{
			
			} else if (resparam.packageName.equals("com.android.contacts")){
                ModContacts.initResources(prefs, resparam);
            } else if (IsRuLocale && resparam.packageName.equals("com.android.providers.contacts")){
		    // The contacts provider is modified only with the Russian locale and the T9 preference
		    // on; otherwise no module touches it.
		    if(prefs.getBoolean("pref_cat_contacts_fix_rus_t9", false)){
	        ModContactsProvider.initResources(prefs, resparam);
		}}
			else if (resparam.packageName.equals("com.android.settings")) {
                ModSettings.initResources(prefs, resparam);
			} else if (resparam.packageName.equals("com.android.systemui")){
				ModSystemUI.initResources(prefs, resparam);
			} else if (resparam.packageName.equals("cn.nubia.launcher")) {
                ModLauncher.initResources(prefs, resparam);
            } else if (resparam.packageName.equals("com.android.gallery3d")) {
			    ModGallery.initResources(prefs, resparam);
	        } else if (resparam.packageName.equals("com.android.mms")) {
				ModMms.initResources(prefs, resparam);
			} else if (resparam.packageName.equals("com.android.incallui")) {
				ModInCallUI.initResources(prefs, resparam);		
            } else if (resparam.packageName.equals("cn.nubia.deskclock.preset")) {
                ModDeskClock.initResources(prefs, resparam);
            } else if (resparam.packageName.equals("cn.nubia.fmradio.preset")) {
                ModFMRadio.initResources(prefs, resparam);
			} else if (resparam.packageName.equals("cn.nubia.control")) {
                ModIRControl.initResources(prefs, resparam);
            } else if (resparam.packageName.equals("cn.nubia.music.preset")) {
            }
	}

	@Override
	public void handleLoadPackage(final XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
		// Same routing as the resource callback but for class hooks; the package set differs, with
		// telecom and the clock widget getting code hooks only and the IR control app getting
		// resources only.
		if (lpparam.packageName.equals("com.android.contacts")) {
			ModContacts.init(prefs, lpparam);
		} else if (IsRuLocale && lpparam.packageName.equals("com.android.providers.contacts")) {
			if(prefs.getBoolean("pref_cat_contacts_fix_rus_t9", false)){
			ModContactsProvider.init(prefs, lpparam);
		}}
		    else if (lpparam.packageName.equals("com.android.server.telecom")) {
			ModTelecom.init(prefs, lpparam);
		} else if (lpparam.packageName.equals("com.android.systemui")){
		    ModSystemUI.init(prefs, lpparam);
		} else if (lpparam.packageName.equals("com.android.settings")){
		    ModSettings.init(prefs, lpparam);
		} else if (lpparam.packageName.equals("cn.nubia.launcher")){
            ModLauncher.init(prefs, lpparam);
		} else if (lpparam.packageName.equals("com.android.mms")){
		    ModMms.init(prefs, lpparam);
		} else if (lpparam.packageName.equals("cn.nubia.clock.widget.preset")){
		    ModNubiaClockWidget.init(prefs, lpparam);
		} else if (lpparam.packageName.equals("com.android.incallui")) 
		{ModInCallUI.init(prefs, lpparam);
		}
		else if (lpparam.packageName.equals("cn.nubia.deskclock.preset")) 
		{ModDeskClock.init(prefs, lpparam);
		}else if (lpparam.packageName.equals("cn.nubia.music.preset")) 
        {
        }else if (lpparam.packageName.equals("cn.nubia.fmradio.preset")) 
		{ModFMRadio.init(prefs, lpparam);
		} else if (lpparam.packageName.equals("com.android.gallery3d")) {
			ModGallery.init(prefs, lpparam);
	    }
		// A separate if, not part of the chain above, so the system-server hooks are added
		// independently of the per-app routing.
		if(lpparam.packageName.equals("android")){
		XposedBridge.log("XNubiaUI: android");
		     if(prefs.getBoolean("pref_cat_breathinglight_settings_enable", false)){
			    ModBreathingLight.init(prefs, lpparam);
			}
			 if(prefs.getBoolean("pref_cat_systemui_ext_reboot_enable", false)){
		     ModExtReboot.init(prefs, lpparam);
		     }
			if(prefs.getBoolean("pref_cat_settings_disable_data_usage_restricted_notification", false)){
		    Class<?> NetworkPolicyManagerService = XposedHelpers.findClass("com.android.server.net.NetworkPolicyManagerService", lpparam.classLoader);
            // Replacing the method means its original body never runs, so no restricted-data
            // notification is queued.
            XposedHelpers.findAndHookMethod(NetworkPolicyManagerService, "enqueueRestrictedNotification", String.class, new XC_MethodReplacement() {
               @Override
               protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {			 
				    return 0;
	           }
           });
		   }
		   if(prefs.getBoolean("pref_cat_settings_show_naviagation_bar", false)){
		    Class<?> WindowManagerService = XposedHelpers.findClass("com.android.server.wm.WindowManagerService", lpparam.classLoader);
            // Forces the window manager to report a navigation bar on every call, whatever the
            // device configuration says.
            XposedHelpers.findAndHookMethod(WindowManagerService, "hasNavigationBar", new XC_MethodReplacement() {
                @Override
                protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {			 
				    return true;
            }
           });
            }
			// Runs on every load of the android package, with no preference gate here.
			ModPatternUtils.init(prefs, lpparam);
		}
		
	}
}
