/*
 * Works out which app currently answers the HOME intent and acts on that. If this package's
 * launcher activity is the default, or no default is set, it fires HOME straight away. Otherwise
 * it shows an overlay dialog that sends the user to the home settings or to the app-details
 * settings. The callback's onDismissDialog runs on each path that ends the flow. If opening
 * settings throws, setDefLauncher is the fallback.
 */
package com.mivovel.apps.applock.helper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.List;

public class SetDefaultLauncher {
	private static final String LAUNCHER_CLASS   = "com.mivovel.apps.ui.launcher.MainLauncherActivity";
	private static final String LAUNCHER_PACKAGE = "com.mivovel.apps";
	private Context context;
	private CallbackSetDefaultLauncher callbackSetDefaultLauncher;

	public SetDefaultLauncher(Context context, CallbackSetDefaultLauncher callbackSetDefaultLauncher) {
		this.context = context;
		this.callbackSetDefaultLauncher = callbackSetDefaultLauncher;
	}

	/**
	 * Returns true when HOME was started at once and false when the dialog was shown instead. In
	 * the false case the callback fires later, from the dialog's buttons or its cancel listener.
	 */
	public boolean launchHomeOrClearDefaultsDialog() {
		Intent localIntent = new Intent("android.intent.action.MAIN");
		localIntent.addCategory("android.intent.category.HOME");
		// When several launchers exist and none is default, the resolved entry is the platform's
		// chooser rather than a launcher. The chooser is not among the queryIntentActivities
		// results, so the next line maps that case to NO_DEFAULT.
		ResolveInfo info = context.getPackageManager().resolveActivity(localIntent, 0);
		// For example, a match on com.mivovel.apps with MainLauncherActivity gives GEL_IS_DEFAULT.
		// A third-party launcher found in the query list gives OTHER_LAUNCHER_IS_DEFAULT. A null
		// result, or one missing from the list, gives NO_DEFAULT.
		HomeState state = info != null && info.activityInfo != null && LAUNCHER_PACKAGE.equals(info.activityInfo.applicationInfo.packageName) && LAUNCHER_CLASS.equals(info.activityInfo.name) ? HomeState.GEL_IS_DEFAULT : ((info == null) || (info.activityInfo == null) || !inResolveInfoList(info, context.getPackageManager().queryIntentActivities(localIntent, 0)) ? HomeState.NO_DEFAULT : HomeState.OTHER_LAUNCHER_IS_DEFAULT);

		switch (state) {
			case NO_DEFAULT:
			// With no default set, firing HOME lets the system chooser appear so the user can pick
			// this launcher. When this launcher is already the default, it simply goes home.
			case GEL_IS_DEFAULT: {
				Intent selector = new Intent("android.intent.action.MAIN");
				selector.addCategory("android.intent.category.HOME");
				selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(selector);
				callbackSetDefaultLauncher.onDismissDialog();
				return true;
			}
			case OTHER_LAUNCHER_IS_DEFAULT:
				// info is non-null here because OTHER_LAUNCHER_IS_DEFAULT is only chosen after the
				// null checks, and the dialog reads its package name.
				showClearDefaultsDialog(info);
				break;

		}
		return false;
	}

	@SuppressLint("NewApi")
	private void showClearDefaultsDialog(ResolveInfo info) {
		Intent intent;
		// ACTION_HOME_SETTINGS exists only from Lollipop, and even then a device may have no
		// activity for it. So it is resolved first, and the current launcher's app-details page is
		// used when nothing answers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(new Intent(Settings.ACTION_HOME_SETTINGS), 0);
			if (resolveInfo != null) {
				intent = new Intent(Settings.ACTION_HOME_SETTINGS);
			} else {
				intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", info.activityInfo.packageName, null));
			}
		} else {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", info.activityInfo.packageName, null));
		}
		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setCancelable(false)
				.setMessage("Set Default Queue App Launcher!")
				.setNegativeButton("cancel", (dialog, which) -> {
					callbackSetDefaultLauncher.onDismissDialog();
					dialog.dismiss();
				}).setOnCancelListener(dialog -> {
					callbackSetDefaultLauncher.onDismissDialog();
					dialog.dismiss();
				})
				.setPositiveButton("Setting", (dialog, which) -> {
					// The callback runs before the settings screen is started, so it still fires
					// when startActivity throws and the fallback runs.
					callbackSetDefaultLauncher.onDismissDialog();
					try {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						setDefLauncher(context);
					}
				})
				.create();

		// Shown as a system overlay so it can appear outside an activity
		int LAYOUT_FLAG;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		// The window type is set before show() so the dialog is created as an overlay window.
		alertDialog.getWindow().setType(LAYOUT_FLAG);
		alertDialog.show();
	}

	/**
	 * Linear scan that matches on both activity name and package name. An empty list returns false
	 * at once, and the first match returns true.
	 */
	private boolean inResolveInfoList(ResolveInfo info, List<ResolveInfo> list) {
		Iterator<ResolveInfo> iterator = list.iterator();
		ResolveInfo candidate;
		do {
			if (!iterator.hasNext()) return false;
			candidate = iterator.next();
		} while ((!candidate.activityInfo.name.equals(info.activityInfo.name)) || (!candidate.activityInfo.packageName.equals(info.activityInfo.packageName)));
		return true;
	}

	// Briefly enables the launcher component and opens HOME so the system shows the launcher chooser
	private void setDefLauncher(Context context) {
		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(LAUNCHER_PACKAGE, LAUNCHER_CLASS);
		pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_HOME);
		selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(selector);

		// Set back to its manifest state right after the start call, so the component stays a HOME
		// candidate.
		pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
	}

	enum HomeState {
		GEL_IS_DEFAULT, OTHER_LAUNCHER_IS_DEFAULT, NO_DEFAULT
	}

	public interface CallbackSetDefaultLauncher {
		void onDismissDialog();
	}
}
