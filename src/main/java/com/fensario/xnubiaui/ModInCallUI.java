/*
 * Restyles and extends the in-call UI app through Xposed in two phases. initResources swaps
 * dimension resources, reshapes the call-info layout and adds module drawables and strings. init
 * hooks activity, fragment, notifier and presenter methods of the loaded package. Both read the
 * same preferences, and init's hooks use resource ids that initResources stores in static fields.
 * With heads-up answering on, the notifier hooks share static state: getNotificationBuilder resets
 * action flags and captures the builder, the add*Action hooks set flags, and getBgCallNotification
 * rebuilds the notification from that builder.
 */
package com.fensario.xnubiaui;

import static de.robv.android.xposed.XposedHelpers.callMethod;
import static de.robv.android.xposed.XposedHelpers.callStaticMethod;
import static de.robv.android.xposed.XposedHelpers.findAndHookConstructor;
import static de.robv.android.xposed.XposedHelpers.findAndHookMethod;
import static de.robv.android.xposed.XposedHelpers.findClass;
import static de.robv.android.xposed.XposedHelpers.getBooleanField;
import static de.robv.android.xposed.XposedHelpers.getObjectField;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XModuleResources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.android.internal.telecom.ITelecomService;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LayoutInflated;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.List;

public class ModInCallUI {

	/**
	 * Target package name, used for getIdentifier lookups, resource replacements and as the
	 * package of every RemoteViews built below.
	 */
	final static String pkg = "com.android.incallui";
	
	/**
	 * Framework ids for the notification action row, its button text view and the button layout;
	 * they are resolved only when heads-up answering is enabled, so otherwise they keep their
	 * default 0.
	 */
	static int id_actions;
	static int id_action0;
	static int id_notification_material_action;
	/**
	 * Ids of module drawables and a module string after addResource has copied them into the
	 * target's resources, so they are valid in that package's RemoteViews and dialogs.
	 */
	static int id_ic_text_holo_light;
	static int id_reject_call_with_message_title;
	static int id_custom_message_cancel;
	static int id_ic_call_green_24dp;
	static int id_ic_close_dk_red;
	/**
	 * Ids of views inside the nubia_call_info layout, looked up by name in the target package and
	 * used by the layout hook and the dialpad hook.
	 */
	static int id_nPhotoBg;
	static int id_nPhoto;
	static int id_nTopSpace;
	static int id_nPrimary_calll_banner;
	static int id_nPhotoContainerLayout;
	/**
	 * Pixel height of nubia_call_info_top_space as read after any replacement; the dialpad hook
	 * restores this height when the dialpad closes.
	 */
	static int nubia_call_info_top_space;
	
	/**
	 * Last notification returned by the getBgCallNotification hook, reposted under id 1 when the
	 * reject-with-message dialog is cancelled.
	 */
	static Notification mNotification;
	/**
	 * Taken from the notifier's own field after its constructor runs, so it stays null until a
	 * StatusBarNotifier has been created.
	 */
	static NotificationManager mNotificationManager;
	
	/**
	 * Set when the call is answered from the notification; onDestroy and onStart hooks each clear
	 * their flag after acting once.
	 */
	static boolean isForceNotificationCancel;
	static boolean isDisableShowInCallUI;
	/**
	 * Reset to false after each getNotificationBuilder call and set by the matching add*Action
	 * hook; only IsHasAnswerAction decides whether the heads-up buttons are rebuilt.
	 */
	static boolean IsHasAnswerAction;
	static boolean IsHasDismissAction;
	static boolean IsHasVoiceAction;
	static boolean IsHasHangupAction;
	static boolean IsHasMoreAction;
	
	static boolean IsAutoAnswer = false;
	
	/**
	 * Builder returned by the latest getNotificationBuilder call, which getBgCallNotification
	 * builds from.
	 */
	static Notification.Builder notificationBuilder;
	
	/**
	 * Runs on the target's resources: picks dimension replacements by photo size, hooks layout
	 * inflation for full mode, then caches ids used later by init's hooks.
	 */
	public static void initResources(XSharedPreferences prefs, final XC_InitPackageResources.InitPackageResourcesParam resparam)
	{
		XposedBridge.log("XNubiaUI: ModInCallUI->initResources()");
		
		// Wraps the module's own resources so fwd() can hand module values to the target as
		// replacements.
		final XModuleResources modRes = XModuleResources.createInstance(XNubiaUI.MODULE_PATH, resparam.res);
		
		// Stored as a string; 0 keeps stock sizes while 1, 2 and 3 pick the medium, big and full
		// resource sets. A non-numeric value makes Integer.valueOf throw NumberFormatException.
		final int photo_size = Integer.valueOf(prefs.getString("pref_cat_incall_foto_size", "0"));
		
		id_nPhotoBg = resparam.res.getIdentifier("nPhotoBg", "id", pkg);
		id_nPhoto = resparam.res.getIdentifier("nPhoto", "id", pkg);
		id_nTopSpace = resparam.res.getIdentifier("nTopSpace", "id", pkg);
		id_nPrimary_calll_banner = resparam.res.getIdentifier("nPrimary_calll_banner", "id", pkg);
		id_nPhotoContainerLayout = resparam.res.getIdentifier("nPhotoContainerLayout", "id", pkg);
		
		// Medium mode replaces only the photo, background and call-state margin; keyguard sizes
		// stay stock.
		if (photo_size == 1)
		{
		    resparam.res.setReplacement(pkg, "dimen", "nubia_photo_bg_size", modRes.fwd(R.dimen.medium_nubia_photo_bg_size));
	    	resparam.res.setReplacement(pkg, "dimen", "nubia_photo_size", modRes.fwd(R.dimen.medium_nubia_photo_size));
	    	resparam.res.setReplacement(pkg, "dimen", "nubia_call_state_margin_top", modRes.fwd(R.dimen.medium_nubia_call_state_margin_top));
		}
		else if (photo_size == 2)
		{
		    resparam.res.setReplacement(pkg, "dimen", "nubia_photo_bg_size", modRes.fwd(R.dimen.big_nubia_photo_bg_size));
	    	resparam.res.setReplacement(pkg, "dimen", "nubia_photo_size", modRes.fwd(R.dimen.big_nubia_photo_size));
	    	resparam.res.setReplacement(pkg, "dimen", "nubia_call_state_margin_top", modRes.fwd(R.dimen.big_nubia_call_state_margin_top));
	    	resparam.res.setReplacement(pkg, "dimen", "nubia_call_button_keyguard_height", modRes.fwd(R.dimen.big_nubia_call_button_keyguard_height));
	    	resparam.res.setReplacement(pkg, "dimen", "nubia_keyguard_respond_sms_textview_margin_top", modRes.fwd(R.dimen.big_nubia_keyguard_respond_sms_textview_margin_top));
		}
		else if (photo_size == 3)
		{
		    // Full mode reuses the big photo size but has its own value for every other dimension,
		    // and also replaces the top space, which changes what is read into
		    // nubia_call_info_top_space below.
		    resparam.res.setReplacement(pkg, "dimen", "nubia_photo_space_height", modRes.fwd(R.dimen.full_nubia_photo_space_height));
		    resparam.res.setReplacement(pkg, "dimen", "nubia_photo_margin_bottom", modRes.fwd(R.dimen.full_nubia_photo_margin_bottom));
	    	resparam.res.setReplacement(pkg, "dimen", "nubia_photo_bg_size", modRes.fwd(R.dimen.full_nubia_photo_bg_size));
	    	resparam.res.setReplacement(pkg, "dimen", "nubia_photo_size", modRes.fwd(R.dimen.big_nubia_photo_size));
	    	resparam.res.setReplacement(pkg, "dimen", "nubia_call_state_margin_top", modRes.fwd(R.dimen.full_nubia_call_state_margin_top));
	    	resparam.res.setReplacement(pkg, "dimen", "nubia_call_button_keyguard_height", modRes.fwd(R.dimen.full_nubia_call_button_keyguard_height));
	    	resparam.res.setReplacement(pkg, "dimen", "nubia_keyguard_respond_sms_textview_margin_top", modRes.fwd(R.dimen.full_nubia_keyguard_respond_sms_textview_margin_top));
	    	resparam.res.setReplacement(pkg, "dimen", "nubia_call_info_top_space", modRes.fwd(R.dimen.full_nubia_call_info_top_space));
	        
	        // Runs each time nubia_call_info is inflated, editing the views after the stock layout
	        // has been built.
	        resparam.res.hookLayout(pkg, "layout", "nubia_call_info", new XC_LayoutInflated() {
			    
	            @Override
	            public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
	            	
	            	// Full-size mode hides the photo background and lets the photo container fill
	            	// its parent instead of sitting below another view.
	            	ImageView nPhotoBg = ((ImageView)liparam.view.findViewById(id_nPhotoBg));
	            	// Each view is null-checked so a layout lacking it is left as it is instead of
	            	// throwing.
	            	if (nPhotoBg != null)
	            		nPhotoBg.setVisibility(View.GONE);

	            	RelativeLayout nPhotoContainerLayout = (RelativeLayout)liparam.view.findViewById(id_nPhotoContainerLayout);
	            	if (nPhotoContainerLayout != null)
	            	{
	            		RelativeLayout.LayoutParams nPhotoContainerLayoutLayoutParams = (RelativeLayout.LayoutParams) nPhotoContainerLayout.getLayoutParams();
	            		// Dropping the BELOW rule before setting MATCH_PARENT lets the container
	            		// start at the parent's top rather than under its anchor view.
	            		nPhotoContainerLayoutLayoutParams.removeRule(RelativeLayout.BELOW);
	            		nPhotoContainerLayoutLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
	            		nPhotoContainerLayoutLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
	            		nPhotoContainerLayout.setLayoutParams(nPhotoContainerLayoutLayoutParams);
	            		
		            	ImageView nPhoto = (ImageView)nPhotoContainerLayout.findViewById(id_nPhoto);
		            	if (nPhoto != null)
		            	{
		            		RelativeLayout.LayoutParams nPhotoLayoutParams = (RelativeLayout.LayoutParams) nPhoto.getLayoutParams();
		            		nPhotoLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		            		nPhotoLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		                	nPhoto.setLayoutParams(nPhotoLayoutParams);
		                	// CENTER_CROP scales the photo to cover the whole area and crops the
		                	// overflow, so no bars show around it.
		                	nPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
		            	}
	            	}

	            	RelativeLayout nPrimary_calll_banner = (RelativeLayout)liparam.view.findViewById(id_nPrimary_calll_banner);
			        if (nPrimary_calll_banner != null)
			        {
			        	RelativeLayout.LayoutParams nPrimary_calll_bannerLayoutParams = (RelativeLayout.LayoutParams) nPrimary_calll_banner.getLayoutParams();
			        	// Re-anchors the banner under nTopSpace, so when the dialpad hook changes
			        	// nTopSpace's height the banner moves with it.
			        	nPrimary_calll_bannerLayoutParams.removeRule(RelativeLayout.BELOW);
			        	nPrimary_calll_bannerLayoutParams.addRule(RelativeLayout.BELOW, id_nTopSpace);
			        	nPrimary_calll_banner.setLayoutParams(nPrimary_calll_bannerLayoutParams);
			        }
	            }
	        });
		}
		
		// Read after the replacements above are registered, so in full mode it picks up the module
		// value. The int cast truncates, e.g. 37.5 pixels becomes 37.
		nubia_call_info_top_space = (int)resparam.res.getDimension(resparam.res.getIdentifier("nubia_call_info_top_space", "dimen", pkg));
		
		if (prefs.getBoolean("pref_cat_incallui_headsup_call_answer", false))
		{
	        // addResource returns an id in the target's resource space, which is what the heads-up
	        // RemoteViews need for their compound drawables.
	        id_ic_call_green_24dp = resparam.res.addResource(modRes, R.drawable.ic_call_green_24dp);
	        id_ic_close_dk_red = resparam.res.addResource(modRes, R.drawable.ic_close_dk_red);
	        id_ic_text_holo_light = resparam.res.addResource(modRes, R.drawable.ic_text_holo_light);
	        
	        id_reject_call_with_message_title = resparam.res.addResource(modRes, R.string.pref_cat_incallui_reject_call_with_message_title);
	        
	        // Framework ids of the notification template's action container and its button; the
	        // heads-up rebuild clears and refills that container.
	        id_actions = resparam.res.getIdentifier( "actions", "id", "android" );
	        id_action0 = resparam.res.getIdentifier( "action0", "id", "android" );
	        id_notification_material_action = resparam.res.getIdentifier( "notification_material_action", "layout", "android" );
	        
	        // Stock cancel string of the target, reused as the reject dialog's negative button
	        // label.
	        id_custom_message_cancel = resparam.res.getIdentifier("custom_message_cancel", "string", pkg);
		}
	}

	/**
	 * Registers hooks in the loaded target package according to the preferences; each hook reads
	 * the static state that initResources and the other hooks fill.
	 */
	public static void init(XSharedPreferences prefs, final XC_LoadPackage.LoadPackageParam lpparam)
	{
		XposedBridge.log("XNubiaUI: ModInCallUI->init()");
		
		final int photo_size = Integer.valueOf(prefs.getString("pref_cat_incall_foto_size", "0"));
		
		Class<?> InCallActivity = findClass("com.android.incallui.InCallActivity", lpparam.classLoader);
		// Full photo mode needs the unprocessed bitmap and a black status bar under the enlarged
		// photo.
		if (photo_size == 3)
		{
	        Class<?> NBCirclePhoto = findClass("com.android.incallui.nubia.util.photo.NBCirclePhoto", lpparam.classLoader);
			// The replacement skips the original body entirely and returns the input bitmap as is.
			findAndHookMethod(NBCirclePhoto, "getCirclePhoto", Bitmap.class, new XC_MethodReplacement() {
				
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					return param.args[0];
				}
			});
			
			// Window.setStatusBarColor exists only from API 21, so the hook is registered only
			// there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				findAndHookMethod(InCallActivity, "onCreate", Bundle.class, new XC_MethodHook() {

					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {

				        // Runs after the original onCreate so the activity window already exists.
				        Window window = (Window) callMethod(param.thisObject, "getWindow");
						window.setStatusBarColor(Color.BLACK);
					}
				});
			}
		}

		// findClass and findAndHookMethod throw when the class or method is absent; the empty
		// catch lets the rest of init still register its hooks.
		try
		{
			Class<?> NBCallInfoFragment = findClass("com.android.incallui.nubia.ui.base.NBCallInfoFragment", lpparam.classLoader);

			findAndHookMethod(NBCallInfoFragment, "onDialpadChanged",
					"com.android.incallui.nubia.model.controller.NBUIState", new XC_MethodHook() {
						@Override
						protected void afterHookedMethod(MethodHookParam param) throws Throwable {

							boolean mDialpadVisible = getBooleanField(param.args[0], "mDialpadVisible");

							Fragment fragment = (Fragment) param.thisObject;
							ViewGroup vg = (ViewGroup) fragment.getView();

							View nTopSpace = vg.findViewById(id_nTopSpace);

							ViewGroup.LayoutParams nTopSpaceLayoutParams = nTopSpace.getLayoutParams();

							// Dialpad open shrinks nTopSpace to a fixed 51.5dp; closed restores
							// the height read in initResources, so the view swaps between just
							// these two heights.
							if (mDialpadVisible) {
								nTopSpaceLayoutParams.height = Utils.dp2pix(nTopSpace.getContext(), 51.5f);
							} else {
								nTopSpaceLayoutParams.height = nubia_call_info_top_space;
							}
						}
					});
		}
		catch (Throwable e) {}
		
		// Heads-up answering block: every hook below is registered only when this preference is
		// on.
		if (prefs.getBoolean("pref_cat_incallui_headsup_call_answer", false))
		{
			// Read once here and captured by the hooks, which use its value for the life of the
			// process.
			final boolean reject_call_with_message = prefs.getBoolean("pref_cat_incallui_reject_call_with_message", false);
			
			Class<?> StatusBarNotifier = findClass("com.android.incallui.StatusBarNotifier", lpparam.classLoader);
			Class<?> Call = findClass("com.android.incallui.Call", lpparam.classLoader);
			final Class<?> CallList = findClass("com.android.incallui.CallList", lpparam.classLoader);
			Class<?> NBStatusBarManager = findClass("com.android.incallui.nubia.model.NBStatusBarManager", lpparam.classLoader);
			final Class<?> InCallApp_NotificationBroadcastReceiver = findClass("com.android.incallui.InCallApp$NotificationBroadcastReceiver", lpparam.classLoader);
			final Class<?> NBUIController = findClass("com.android.incallui.nubia.model.controller.NBUIController", lpparam.classLoader);
			Class<?> InCallPresenter = findClass("com.android.incallui.InCallPresenter", lpparam.classLoader);

			// After the notifier is constructed, its NotificationManager is copied out for the
			// dialog and onDestroy hooks.
			findAndHookConstructor(StatusBarNotifier, Context.class, "com.android.incallui.NBContactInfoCache", new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {

					mNotificationManager = (NotificationManager)getObjectField(param.thisObject, "mNotificationManager");
				}
			});

			// A true first argument is flipped to false when the screen is interactive and
			// unlocked, so it stays true only while the device is locked or not interactive; a
			// false argument is never changed.
			findAndHookMethod(StatusBarNotifier, "updateNotification", boolean.class, "com.android.incallui.InCallPresenter$InCallState", CallList, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {

					if ((Boolean)param.args[0]) {
						Context mContext = (Context) getObjectField(param.thisObject, "mContext");

						KeyguardManager keyMgr = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
						boolean isKeyguardLocked = keyMgr.isKeyguardLocked();

						PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
						DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
						boolean isInteractive = powerManager.isInteractive();

						XposedBridge.log("isKeyguardLocked = " + isKeyguardLocked);
						XposedBridge.log("isInteractive = " + isInteractive);

						// Display states are only logged and take no part in the decision.
						for (Display display : displayManager.getDisplays()) {
							XposedBridge.log("display state = " + display.getState());
						}

						if (isInteractive && !isKeyguardLocked) {
							XposedBridge.log("Skipping...");
							param.args[0] = false;//do not create InCall notification
						} else
							XposedBridge.log("Process...");
					}
				}
			});
			
			// Each new builder starts a fresh round, so the flags only reflect add*Action calls
			// made after the latest builder was created.
			findAndHookMethod(StatusBarNotifier, "getNotificationBuilder", new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					
					IsHasAnswerAction = false;
					IsHasDismissAction = false;
					IsHasHangupAction = false;
					IsHasVoiceAction = false;
					IsHasMoreAction = false;
					
			        notificationBuilder = (Notification.Builder)param.getResult();
				}
			});
			
			// Runs before the original and, only when the keyguard is unlocked, supplies its own
			// result, so the original never builds the notification. It rebuilds from notificationBuilder,
			// which getNotificationBuilder must have captured earlier in the same update; when
			// locked, the original runs unchanged.
			findAndHookMethod(NBStatusBarManager, "getBgCallNotification", Context.class, String.class, boolean.class, int.class, Bitmap.class, long.class, PendingIntent.class, PendingIntent.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					Context mContext = (Context)param.args[0];
					KeyguardManager keyMgr = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
					boolean isKeyguardLocked = keyMgr.isKeyguardLocked();
					if (!isKeyguardLocked)
					{
						// An empty pattern replaces whatever vibration the builder carried, so the
						// rebuilt notification has no vibration.
						notificationBuilder.setVibrate(new long[0]);
						Notification n = notificationBuilder.build();
						
						if (IsHasAnswerAction) {
							// With no heads-up view the notification is returned with its stock
							// buttons.
							RemoteViews container = n.headsUpContentView;
							
							if (container != null) {
								
								// Clears the stock buttons before the custom ones are added to the
								// same container.
								container.removeAllViews(id_actions);
								
								Notification.Action[] actions = n.actions;
								
								// Index 0 gets the red close icon and index 1 the green call icon;
								// the buttons below take their intents from the same indices, and
								// the icon change is also carried in n.actions.
								actions[0].icon = id_ic_close_dk_red;
								actions[1].icon = id_ic_call_green_24dp;
								
						        // With messaging on, three icon-only buttons are added in order:
						        // reject, message, answer.
						        if (reject_call_with_message)
						        {
									RemoteViews button0 = new RemoteViews(pkg, id_notification_material_action);
									button0.setTextViewText(id_action0, "");
									button0.setTextViewCompoundDrawables(id_action0, actions[0].icon, 0, 0, 0);
									button0.setOnClickPendingIntent(id_action0, actions[0].actionIntent );
							        container.addView(id_actions, button0);
									
							        // The broadcast targets the app's own receiver, whose
							        // onReceive hook below catches this action; request code 0 and
							        // flags 0 make an existing matching PendingIntent be reused.
							        Intent NotificationIntent = new Intent("com.android.incallui.ACTION_REJECT_CALL_WITH_MESSAGE", null, mContext, InCallApp_NotificationBroadcastReceiver);
									PendingIntent pend;
									pend = PendingIntent.getBroadcast(mContext, 0, NotificationIntent, 0);
									
									RemoteViews button1 = new RemoteViews(pkg, id_notification_material_action);
						        	button1.setTextViewText(id_action0, "");
								    button1.setTextViewCompoundDrawables(id_action0, id_ic_text_holo_light, 0, 0, 0);
								    button1.setOnClickPendingIntent(id_action0, pend);
								    container.addView(id_actions, button1);
								    
									RemoteViews button2 = new RemoteViews(pkg, id_notification_material_action);
									button2.setTextViewText(id_action0, "");
									button2.setTextViewCompoundDrawables(id_action0, actions[1].icon, 0, 0, 0);
									button2.setOnClickPendingIntent(id_action0, actions[1].actionIntent );
									container.addView(id_actions, button2);
						        }
						        else
								{
									// Without messaging, two buttons keep their original titles
									// next to the new icons.
									RemoteViews button0 = new RemoteViews(pkg, id_notification_material_action);
									button0.setTextViewText(id_action0, actions[0].title);
									button0.setTextViewCompoundDrawables(id_action0, actions[0].icon, 0, 0, 0);
									button0.setOnClickPendingIntent(id_action0, actions[0].actionIntent );
							        container.addView(id_actions, button0);
									
									RemoteViews button1 = new RemoteViews(pkg, id_notification_material_action);
									button1.setTextViewText(id_action0, actions[1].title);
									button1.setTextViewCompoundDrawables(id_action0, actions[1].icon, 0, 0, 0);
									button1.setOnClickPendingIntent(id_action0, actions[1].actionIntent );
							        container.addView(id_actions, button1);
								}
							}
						}
						
						// Kept so that cancelling the reject dialog can repost this exact
						// notification.
						mNotification = n;
						
						// Setting a result in a before hook skips the original method, so its own
						// notification is never built.
						param.setResult(n);
					}
				}
			});
			
			if (reject_call_with_message)
			{
				findAndHookMethod(InCallApp_NotificationBroadcastReceiver, "onReceive", Context.class, Intent.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
						
						final Context context = (Context)param.args[0];
						Intent intent = (Intent)param.args[1];
						// Only this custom action is handled here; since no result is set, the
						// original onReceive still runs afterwards for every intent.
						if(intent.getAction().equals("com.android.incallui.ACTION_REJECT_CALL_WITH_MESSAGE")) {
							
							// A failure to silence is logged and ignored so the reply dialog still
							// opens.
							try {
								callMethod(getTelecomService(), "silenceRinger");
							} catch (Throwable e) {
								XposedBridge.log(e);
							}

							// Walks from the controller singleton to its UI state's primary call
							// to get the id whose canned replies are shown.
							final Object mNBUIController = XposedHelpers.callStaticMethod(NBUIController, "getInstance");
							Object mNBUIStateCtrl = getObjectField(mNBUIController, "mNBUIStateCtrl");
							Object mPrimary = getObjectField(mNBUIStateCtrl, "mPrimary");
							
							Object mCallList = XposedHelpers.callStaticMethod(CallList, "getInstance");
							// Each reply becomes one list item; the tapped index picks the same
							// string from this list for rejectCallWithMessage.
							final List<String> textResponses = (List<String>)XposedHelpers.callMethod(mCallList, "getTextResponses", XposedHelpers.callMethod(mPrimary, "getId"));
							
					        AlertDialog.Builder builder = new AlertDialog.Builder(context);
					        
					        builder.setTitle(id_reject_call_with_message_title);
					        
				            builder.setItems(textResponses.toArray(new String[0]), new DialogInterface.OnClickListener() {
					            @Override
					            public void onClick(DialogInterface dialog, int which) {
				            		XposedHelpers.callMethod(mNBUIController, "rejectCallWithMessage", textResponses.get(which));
					            }
					        });
					        
				            // Cancelling reposts the saved notification under id 1, the id removed
				            // below, bringing the heads-up buttons back.
				            builder.setNegativeButton(id_custom_message_cancel, new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface dialog, int which) {
									
				                	mNotificationManager.notify(1, mNotification);
				                }
				            });

				            builder.setCancelable(true);
				            
				            AlertDialog alertDialog = builder.create();

			            	// One-pixel horizontal gradient divider between reply items.
			            	alertDialog.getListView().setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,new int[] {0x404040,0xc6c6c6c6,0x404040}));
			            	alertDialog.getListView().setDividerHeight(1);
			            	
				            Window window = alertDialog.getWindow();
				            // A system window type lets the dialog appear from the receiver's
				            // context, which has no activity window.
				            window.setType(WindowManager.LayoutParams.TYPE_PHONE);
				            
				            WindowManager.LayoutParams wlp = window.getAttributes();
				            // Anchors the dialog at the bottom centre of the screen.
				            wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				            window.setAttributes(wlp);
				            
				            // Removes notification id 1 while the dialog is showing; cancel
				            // reposts it under the same id.
				            mNotificationManager.cancel(1);
				            
				            alertDialog.show();
						}
					}
				});
			}
			
			// Replaces answering entirely: both flags are raised so the next onStart sends the
			// call screen back and the next onDestroy clears notifications, and 0 is returned
			// without running the original.
			findAndHookMethod(InCallPresenter, "answerIncomingCall", Context.class, int.class, new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					
					XposedBridge.log("-> ModInCallUI->InCallPresenter->answerIncomingCall()");
					
					isDisableShowInCallUI = true;
					isForceNotificationCancel = true;

					callMethod(callStaticMethod(NBUIController, "getInstance"), "answerCall");
					return 0;
				}
			});
			
			// These four hooks only record which actions the current builder received.
			findAndHookMethod(StatusBarNotifier, "addAnswerAction", Notification.Builder.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					IsHasAnswerAction = true;
				}
			});
			
			findAndHookMethod(StatusBarNotifier, "addDismissAction", Notification.Builder.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					IsHasDismissAction = true;
				}
			});
			
			findAndHookMethod(StatusBarNotifier, "addVoiceAction", Notification.Builder.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					IsHasVoiceAction = true;
				}
			});

			findAndHookMethod(StatusBarNotifier, "addHangupAction", Notification.Builder.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					IsHasHangupAction = true;
				}
			});

			if (prefs.getBoolean("pref_cat_incallui_hide_incallui", false)) {
				findAndHookMethod(InCallActivity, "onStart", new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
						// One-shot: the flag is cleared on the first onStart, so later starts show
						// the call screen normally.
						if (isDisableShowInCallUI) {
							isDisableShowInCallUI = false;
							Activity activity = (Activity) param.thisObject;
							activity.moveTaskToBack(true);
						}
					}
				});

				findAndHookMethod(InCallActivity, "onDestroy", new XC_MethodReplacement() {
					@Override
					protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {

						final String TAG = "ModInCallUI->InCallActivity->onDestroy()";
						XposedBridge.log("XNubiaUI: -> " + TAG);

						// Sleeps on the calling thread around the original onDestroy, delaying it
						// by 800 ms in total.
						SystemClock.sleep(500);

						Object ret = XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);

						SystemClock.sleep(300);

						// The background thread calls cancelAll 10 times, 300 ms apart, for about
						// 3 s, clearing this app's notifications again each time they reappear in
						// that window.
						if (isForceNotificationCancel && mNotificationManager != null) {

							isForceNotificationCancel = false;

							Thread thread = new Thread() {
								@Override
								public void run() {

									int i = 0;
									try {
										while (i++ < 10) {
											sleep(300);
											XposedBridge.log("mNotificationManager.cancelAll()");
											mNotificationManager.cancelAll();
										}
									} catch (Throwable ex) {
										XposedBridge.log(ex);
									}
								}
							};
							thread.start();
						}

						XposedBridge.log("XNubiaUI: <- " + TAG);

						return ret;
					}
				});
			}
			
			findAndHookMethod(StatusBarNotifier, "createIncomingCallNotification", Call, int.class, Notification.Builder.class, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                	// Only when the second argument equals 3 is the builder's timestamp reset to
                	// the current time, after the original has filled the builder.
                	int state = (Integer)param.args[1];
		            if (state == 3)
		            {
		                Notification.Builder builder = (Notification.Builder)param.args[2];
		                builder.setWhen(System.currentTimeMillis());
		            }
                }
            });
		}
	}

    /**
     * Looks up the telecom binder by its service name and wraps it in the interface; used only to
     * silence the ringer.
     */
    private static ITelecomService getTelecomService() {
        return ITelecomService.Stub.asInterface(ServiceManager.getService("telecom"));
    }
}
