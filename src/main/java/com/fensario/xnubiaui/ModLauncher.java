package com.fensario.xnubiaui;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XModuleResources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Launcher settings. The Nubia launcher is built on the Android 5 Launcher3, so the hooks name its
 * classes: Workspace, PagedView, Launcher, CellLayout, LauncherAppWidgetHost and DeviceProfile.
 */
public class ModLauncher {
	static final String pkg = "cn.nubia.launcher";

	public static void initResources(final XSharedPreferences prefs, final XC_InitPackageResources.InitPackageResourcesParam resparam) {
		XposedBridge.log("XNubiaUI: ModLauncher->initResources()");

		if (prefs.getBoolean("pref_cat_launcher_workspace_custom_grid_enable", false)) {
			XModuleResources modRes = XModuleResources.createInstance(XNubiaUI.MODULE_PATH, resparam.res);
			// The launcher's hotseat height and workspace top spacing, from the module, so a custom grid has room
			resparam.res.setReplacement(pkg, "dimen", "nubia_hotseat_height", modRes.fwd(R.dimen.nubia_hotseat_height));
			resparam.res.setReplacement(pkg, "dimen", "nubia_hotseat_height_landscape", modRes.fwd(R.dimen.nubia_hotseat_height_landscape));
			resparam.res.setReplacement(pkg, "dimen", "nubia_landscape_workspace_paddingtop", modRes.fwd(R.dimen.nubia_landscape_workspace_paddingtop));
			resparam.res.setReplacement(pkg, "dimen", "nubia_workspace_top_margin", modRes.fwd(R.dimen.nubia_workspace_top_margin));
		}
	}

	public static void init(final XSharedPreferences prefs, final XC_LoadPackage.LoadPackageParam lpparam) {
		XposedBridge.log("XNubiaUI: ModLauncher->init()");

		if (prefs.getBoolean("pref_cat_launcher_wallpaper_scroll", false)) try {
			// The wallpaper follows the workspace pages: offset 0 on the first page, 1 on the last
			Class<?> Workspace = XposedHelpers.findClass("com.android.launcher3.Workspace", lpparam.classLoader);
			XposedHelpers.findAndHookMethod(Workspace, "computeScroll", new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					ViewGroup ws = (ViewGroup) param.thisObject;
					int max = XposedHelpers.getIntField(ws, "mMaxScrollX");
					if (max > 0) {
						WallpaperManager wm = WallpaperManager.getInstance(ws.getContext());
						wm.setWallpaperOffsetSteps(1f / (ws.getChildCount() - 1), 1f);
						wm.setWallpaperOffsets(ws.getWindowToken(), Math.max(0f, Math.min(1f, ws.getScrollX() / (float) max)), 0.5f);
					}
				}
			});
		} catch (Throwable t) {
			XposedBridge.log(t);
		}

		// MainActivity keeps it off while the left screen is on
		if (prefs.getBoolean("pref_cat_launcher_circular_workscpace_enable", false)) try {
			// A release dragged a quarter page past the last page goes to the first one, and past the first to the last
			final Class<?> Workspace = XposedHelpers.findClass("com.android.launcher3.Workspace", lpparam.classLoader);
			Class<?> PagedView = XposedHelpers.findClass("com.android.launcher3.PagedView", lpparam.classLoader);
			XposedHelpers.findAndHookMethod(PagedView, "snapToDestination", new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					ViewGroup pv = (ViewGroup) param.thisObject;
					if (!Workspace.isInstance(pv)) return;
					int x = XposedHelpers.getIntField(pv, "mUnboundedScrollX");
					int edge = pv.getWidth() / 4;
					if (x < -edge) {
						XposedHelpers.callMethod(pv, "snapToPage", pv.getChildCount() - 1);
						param.setResult(null);
					} else if (x > XposedHelpers.getIntField(pv, "mMaxScrollX") + edge) {
						XposedHelpers.callMethod(pv, "snapToPage", 0);
						param.setResult(null);
					}
				}
			});
		} catch (Throwable t) {
			XposedBridge.log(t);
		}

		if (prefs.getBoolean("pref_cat_launcher_autorotate", false)) try {
			// Launcher unlocks its orientation (follows the sensor) when rotation is enabled
			Class<?> Launcher = XposedHelpers.findClass("com.android.launcher3.Launcher", lpparam.classLoader);
			XposedHelpers.findAndHookMethod(Launcher, "isRotationEnabled", new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					return true;
				}
			});
		} catch (Throwable t) {
			XposedBridge.log(t);
		}

		if (prefs.getBoolean("pref_cat_launcher_disable_left_screen", false)) try {
			// No custom content screen to the left of the first workspace page
			Class<?> Launcher = XposedHelpers.findClass("com.android.launcher3.Launcher", lpparam.classLoader);
			XposedHelpers.findAndHookMethod(Launcher, "hasCustomContentToLeft", new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					return false;
				}
			});
		} catch (Throwable t) {
			XposedBridge.log(t);
		}

		if (prefs.getBoolean("pref_cat_launcher_widgets_resize_enable", false)) try {
			// Every widget view is created resizable both ways, so the launcher shows its resize frame
			Class<?> LauncherAppWidgetHost = XposedHelpers.findClass("com.android.launcher3.LauncherAppWidgetHost", lpparam.classLoader);
			XposedHelpers.findAndHookMethod(LauncherAppWidgetHost, "onCreateView", Context.class, int.class, AppWidgetProviderInfo.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					((AppWidgetProviderInfo) param.args[2]).resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
				}
			});
		} catch (Throwable t) {
			XposedBridge.log(t);
		}

		if (prefs.getBoolean("pref_cat_launcher_hide_hotseat_icons_text", false)) try {
			// Icons added to the hotseat's cell layout keep their place but show no label
			Class<?> CellLayout = XposedHelpers.findClass("com.android.launcher3.CellLayout", lpparam.classLoader);
			XposedHelpers.findAndHookMethod(CellLayout, "addViewToCellLayout", View.class, int.class, int.class, "com.android.launcher3.CellLayout$LayoutParams", boolean.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if (XposedHelpers.getBooleanField(param.thisObject, "mIsHotseat") && param.args[0] instanceof TextView)
						XposedHelpers.callMethod(param.args[0], "setTextVisibility", false);
				}
			});
		} catch (Throwable t) {
			XposedBridge.log(t);
		}

		if (prefs.getBoolean("pref_cat_launcher_workspace_custom_grid_enable", false)) try {
			final int rows = Integer.valueOf(prefs.getString("pref_cat_launcher_workspace_custom_grid_rows", "5"));
			final int columns = Integer.valueOf(prefs.getString("pref_cat_launcher_workspace_custom_grid_columns", "4"));
			final int hotseat_icons = Integer.valueOf(prefs.getString("pref_cat_launcher_workspace_custom_grid_hotseat_icons", "4"));
			final int icon_size = prefs.getInt("pref_cat_launcher_workspace_custom_grid_icon_size", 100);
			// The grid and icon sizes (dp) are set before the profile turns them into pixels
			Class<?> DeviceProfile = XposedHelpers.findClass("com.android.launcher3.DeviceProfile", lpparam.classLoader);
			XposedHelpers.findAndHookMethod(DeviceProfile, "updateFromConfiguration", Context.class, Resources.class, int.class, int.class, int.class, int.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					Object dp = param.thisObject;
					XposedHelpers.setObjectField(dp, "numRows", (float) rows);
					XposedHelpers.setObjectField(dp, "numColumns", (float) columns);
					XposedHelpers.setObjectField(dp, "numHotseatIcons", (float) hotseat_icons);
					// Percent of the stock size, kept from the first call since this runs on every configuration change
					for (String f : new String[] { "iconSize", "hotseatIconSize" }) {
						Float stock = (Float) XposedHelpers.getAdditionalInstanceField(dp, f);
						if (stock == null)
							XposedHelpers.setAdditionalInstanceField(dp, f, stock = XposedHelpers.getFloatField(dp, f));
						XposedHelpers.setObjectField(dp, f, stock * icon_size / 100f);
					}
				}
			});
		} catch (Throwable t) {
			XposedBridge.log(t);
		}
	}
}
