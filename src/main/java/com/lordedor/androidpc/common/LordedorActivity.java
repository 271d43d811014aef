/*
 * Base activity that holds the app back until device rules and runtime permissions allow it to
 * run. onStart shows a blocking dialog for restricted models or apps. Otherwise it may show a
 * one-time confirmation screen, then checks the core permissions. It calls onCreateBeWraped when
 * all are granted, or starts the permission flow. That flow asks the system for missing
 * permissions through reflection, or shows a dialog that leads to the app's settings page. It
 * records requested permissions in "permission2.pref", which later changes which permission set
 * counts as core. A desktop-mode receiver is registered from onPostCreate until onDestroy.
 */
package com.lordedor.androidpc.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.lordedor.androidpc.common.netffice.NetfficeConnectMgr;
import com.lordedor.androidpc.common.permission.PermissionConfirmActivity;
import com.lordedor.androidpc.common.policy.Policy;
import com.lordedor.androidpc.common.utils.CommonUtils;
import com.lordedor.androidpc.common.utils.DeviceRestrictions;
import com.lordedor.androidpc.common.utils.DialogDismissListener;
import com.lordedor.androidpc.common.utils.DialogExitListener;
import com.tf.base.apc.ApcConfig;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;

public class LordedorActivity extends Activity {
	/**
	 * startPermissionActivity compares actionId with this; 0 picks REQUEST_CODE_CHECK_PERMISSION
	 * and the single-top flag, any other id picks REQUEST_CODE_CHECK_PERMISSION_ACTION.
	 */
	private final static int        ACTION_ID_CHECK_CORE_PERMISSION = 0;

	private static final String     IS_NOT_RESUMEABLE                     = "isNotResumeable";

    protected static final int REQUEST_CHECK_PERMISSION = 131123;
    /**
     * onActivityResult branches on this code and on the two that follow.
     */
    public static final int REQUEST_CODE_CHECK_PERMISSION = 173841;
    public static final int REQUEST_CODE_CHECK_PERMISSION_ON_CREATE_TIME = 173842;
    public static final int REQUEST_CODE_CHECK_PERMISSION_ACTION = 173843;
    public static final int REQUEST_CODE_CHECK_PERMISSION_CONFIRM_ACTION = 173844;

    public String mSessionId;
    public String mFileId;
    public String mLockId;
	protected boolean               mIsLockedFile = false;
	protected NetfficeConnectMgr    netfficeConnectMgr;
	public boolean                  mIsOpenedFromNetfficeApp = false;
	protected boolean               mIsOpenedFromNetfficeLauncher = false;
	
	@SuppressWarnings("unused")
	private boolean isShowingCheckPermissionDialog = false;
	/**
	 * Set just before the reflective requestPermissions call and cleared in
	 * onRequestPermissionsResult, so a second request made while the system dialog is open is
	 * dropped.
	 */
	private boolean                 isDialogShowing = false;

	/**
	 * In milliseconds: 25 × 60 × 1000 = 1,500,000.
	 */
	public static final long LOCK_INTERVER = 25 * 60 * 1000;    // 25분 설정
	protected Timer                 mLockTimer;

	public boolean isOpenedFromNetfficeApp() {
        return mIsOpenedFromNetfficeApp;
    }

	public boolean isLockedFile() {
        return mIsLockedFile;
    }

	public void setLockId(String lockId) {
        mLockId = lockId;
    }

	public static final boolean IS_N_OVER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
	/**
	 * Case-sensitive substring test on the model name.
	 */
	public static final boolean IS_CHROMEBOOK = Build.MODEL.contains("Chromebook");

	public Policy policy;

	/**
	 * 핵심 권한이 모두 허용된 후 호출된다.
	 *
	 * @param savedInstanceState
	 */
	protected void onCreateBeWraped(Bundle savedInstanceState) {
		// Runs from onStart whenever all core permissions are granted and from
		// onRequestPermissionsResult, always with a null bundle. It can therefore run more than
		// once per instance, for example after each return from the background.
		;
	}

	/**
	 * actionId comes from the result intent's "actionId" extra, or -1 when that extra is missing;
	 * the default does nothing.
	 */
	protected void onRuntimePermissionActivityResult(int actionId, String[] permission, int[] grantResults) {

	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// crashlytics 사용을 위한 fabric 설정
		Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
		// Dialog-style subclasses close instead of asking when any core permission is missing.
		if(isDialogActivity()) {
			if (!CommonUtils.isAllGranted(CommonUtils.checkSelfPermissions(this, getCorePermission()))) {
				finish();
			}
		}

		if(isNotResumeable()) {
			if (!CommonUtils.isAllGranted(CommonUtils.checkSelfPermissions(this, getCorePermission()))) {

				// Reads the stored "permissionConfirm" flag directly from the preferences, while
				// onStart uses CommonUtils.isPermissionConfirmed.
				SharedPreferences preferences = getSharedPreferences("permission2.pref", Context.MODE_PRIVATE);
				boolean permissionConfirm = preferences.getBoolean("permissionConfirm", false);

				if (isPermissionConfirmShow == false && permissionConfirm == false) {
					isPermissionConfirmShow = true;

					Intent confirmIntent = new Intent(this, PermissionConfirmActivity.class);

					// The result comes back to onActivityResult under
					// REQUEST_CODE_CHECK_PERMISSION_CONFIRM_ACTION.
					startActivityForResult(confirmIntent, REQUEST_CODE_CHECK_PERMISSION_CONFIRM_ACTION);
				} else {
					// The request runs in this activity, which stays for its result.
					startcheckCorePermissionActivity(false);
				}
			}
		}
    }

    @Override
	protected void onStart() {
		super.onStart();

		// 제품별 기기 제한 처리
		if (DeviceRestrictions.isAnyBlockedAppInstalled(this) || DeviceRestrictions.isBlockedDeviceModel()) {
			// "허용 되지 않는 기기" 다이얼로그 표시
			String msg = this.getString(R.string.product_not_allowed_device);
			// Restricted app or model: OK dismisses the dialog, its dismiss ends the process,
			// and no permission check runs in this branch.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg);
			builder.setOnDismissListener(new DialogExitListener());
			builder.setPositiveButton("OK", new DialogDismissListener());
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			if (this.isNotResumeable()) {
				// A non-resumable activity that already opened the confirmation screen in onCreate
				// stops here, so a second screen is not started.
				if (this.isPermissionConfirmShow) {
					return;
				}
			}

			boolean needCheckCorePermission = true;
			boolean permissionConfirm = CommonUtils.isPermissionConfirmed(this);

			// First pass: the confirmation screen opens and the flag is set. When this activity
			// starts again and confirmation is still missing, the next check finishes it.
			if (this.isPermissionConfirmShow == false && permissionConfirm == false && ApcConfig.permissionConfirmEnabled) {
				this.isPermissionConfirmShow = true;

				Intent confirmIntent = new Intent(this, PermissionConfirmActivity.class);

				this.startActivity(confirmIntent);
				return;
			}
			if (this.isPermissionConfirmShow == true && permissionConfirm == false && ApcConfig.permissionConfirmEnabled) {
				this.isPermissionConfirmShow = false;
				finish();
				return;
			}

			String[] permission = getCorePermission();
			// Passing true means that a permission dropped by filtering does not end the activity.
			int[] permissionState = this.checkRuntimePermissions(true, permission);
			ArrayList<String> deniedPermissionList = new ArrayList<String>();
			for (int i = 0; i < permissionState.length; i++) {
				if (permissionState[i] != PackageManager.PERMISSION_GRANTED) {
					needCheckCorePermission = false;
					deniedPermissionList.add(permission[i]);
				}
			}

			// Every core permission is granted, so the subclass setup runs; otherwise the
			// permission flow starts.
			if (needCheckCorePermission) {
				this.onCreateBeWraped(null);
			} else {
				this.startcheckCorePermissionActivity(true);
			}
		}
	}

    protected boolean isDialogActivity() {
    	return false;
    }

    protected boolean isNotResumeable() {
    	return false;
    }
	/**
	 * Uses the full set when any tracked permission has no stored flag, since the default true
	 * means it was never requested. The basic set is used only when every tracked permission was
	 * recorded false by onRequestPermissionsResult. Example: tracked {A, B}, A requested before
	 * and B never → B reads true → full set.
	 */
	protected String[] getCorePermission() {
		SharedPreferences pref = getSharedPreferences("permission2.pref", MODE_PRIVATE);
		String[] trackedPermissions = CommonUtils.getTrackedPermissions();
		boolean fullPermission = false;
		for(String permission : trackedPermissions) {
			if(pref.getBoolean(permission, true)) {
				fullPermission = true;
				break;
			}
		}

		if(fullPermission) {
			return CommonUtils.filterPermissions(this, CommonUtils.getFullPermissions());
		} else {
			return CommonUtils.filterPermissions(this, CommonUtils.getBasicPermissions());
		}
	}

	protected int[] checkRuntimePermissions(String[] permisions) {
		return checkRuntimePermissions(false, permisions);
	}

	protected int[] checkRuntimePermissions(boolean checkByPackageManager, String[] permisions) {
		String[] filterPermissions = CommonUtils.filterPermissions(this, permisions);
		// When checkByPackageManager is false, any permission removed by filtering shows a toast
		// and finishes the activity.
		if(filterPermissions == null || permisions == null || (filterPermissions.length != permisions.length && !checkByPackageManager)) {
			Toast.makeText(this, R.string.permission_invalid, Toast.LENGTH_SHORT).show();
			finish();
		}

		// The returned states follow the order of the filtered array, not of the array passed in.
		return CommonUtils.checkSelfPermissions(this, filterPermissions);
	}

	protected void startcheckCorePermissionActivity(boolean isResumeable) {
		String[] permissions = CommonUtils.filterPermissions(this, getCorePermission());
		startPermissionActivity(isResumeable, true, permissions);
	}

	protected void startRuntimePermisionActivity(int actionId, String[] permisions) {
		startPermissionActivity(true, actionId, permisions);
	}

	protected void startPermissionActivity(boolean isResumeable, int actionId, String[] permisions) {

    	// Built for this package only, so only a handler inside the app can receive it; if no
    	// handler exists, the error is only logged.
    	Intent intent = new Intent("com.tf.intent.action.CHECK_PERMISSION");
    	intent.setPackage(getPackageName());
	    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("isResumeable", isResumeable);
		intent.putExtra("actionId", actionId);
		intent.putExtra("requirePermissions", permisions);

		try {
			if(actionId == ACTION_ID_CHECK_CORE_PERMISSION) {
				intent.putExtra("checkCorePermission", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, REQUEST_CODE_CHECK_PERMISSION);
			} else {
			    intent.putExtra("checkCorePermission", false);
				startActivityForResult(intent, REQUEST_CODE_CHECK_PERMISSION_ACTION);
			}
		} catch (ActivityNotFoundException e) {
			Log.e("RequestPermission", e.getMessage());
		}
	}


	protected void startPermissionActivity(boolean isResumeable, boolean checkCorePermission, String[] permisions) {
		// Runs the check inside this activity with isResumeable true, so
		// notifyPermissionsAreGranted always broadcasts on this path.
		checkPermissions(true, permisions);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_CODE_CHECK_PERMISSION_CONFIRM_ACTION) {
            // The OK result from the confirmation screen starts the permission check, whose
            // result comes back to this activity; any other result finishes it.
            if(resultCode == RESULT_OK) {
                //ok 클릭시 permission 요청창 출력
                startcheckCorePermissionActivity(false);
            } else {
                finish();
            }
        }

		// Without result data, only a cancelled core-permission request closes the activity.
		if(data == null) {
			if(requestCode == REQUEST_CODE_CHECK_PERMISSION && resultCode == RESULT_CANCELED) {
				finish();
			}
			return;
		}

		String[] permissions = data.getStringArrayExtra("permissions");
		int[] grantResults = data.getIntArrayExtra("grantResults");

		// A cancelled or partly denied core request finishes the activity.
		if(requestCode == REQUEST_CODE_CHECK_PERMISSION) {
			if(resultCode == RESULT_CANCELED) {
				finish();
			}

			boolean success = CommonUtils.isGrantSuccess(permissions, grantResults);
			if(!success) {
				finish();
			}

		} else if(requestCode == REQUEST_CODE_CHECK_PERMISSION_ACTION) {
            // Forwards the action result to the subclass hook with its action id.
            onRuntimePermissionActivityResult(data.getIntExtra("actionId", -1), permissions, grantResults);
		}
	}

	private void requestRuntimePermissions(String[] permissions, int requestCode) {
		if (permissions == null || permissions.length == 0) {
			return;
		}
		
		int targetSdkVersion = getApplicationInfo().targetSdkVersion;

		// Runtime requests apply only when both the device and the target SDK are API 23 or later;
		// older setups return without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && targetSdkVersion >= Build.VERSION_CODES.M) {
			try {
				// 권한 요청 다이얼로그가 떠 있는 동안에는 다시 요청하지 않는다.
				if (!isDialogShowing) {
					isDialogShowing = true;
					Method method = this.getClass().getMethod("requestPermissions", String[].class, int.class);
					// The system reports the outcome in onRequestPermissionsResult.
					method.invoke(this, permissions, requestCode);
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The rationale loop keeps only the last permission's answer. Any permission without a stored
	 * flag (never requested) then forces true. So the result is false only when every permission
	 * was requested before and the system shows no rationale for the last one. Example: [CAMERA],
	 * requested before, rationale false → false → settings dialog.
	 */
	private boolean shouldShowRequestPermissionRationale(String[] permissions) {
		boolean result = true;
		boolean required = false;
		try {
			Method method = this.getClass().getMethod("shouldShowRequestPermissionRationale", String.class);
			result = true;
			for (String permission : permissions) {
				result = (Boolean)method.invoke(this, permission);
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		SharedPreferences pref = getSharedPreferences("permission2.pref", MODE_PRIVATE);
		for(String permission : permissions) {
			if(!pref.getBoolean(permission, true)){
				required = true;
			}

			if (pref.getBoolean(permission, true)) {
				result = true;
			}
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	private void checkPermissions(boolean isResumeable, String[] permissions) {
		int[] permissionState = CommonUtils.checkSelfPermissions(this, permissions);
		ArrayList<String> deniedPermissionList = new ArrayList<String>();
		boolean isAllPermissionsGranted = true;
		for (int i = 0; i < permissionState.length; i++) {
			if (permissionState[i] != PackageManager.PERMISSION_GRANTED) {
				isAllPermissionsGranted = false;
				deniedPermissionList.add(permissions[i]);
			}
		}

		if (isAllPermissionsGranted) {
			notifyPermissionsAreGranted(isResumeable, permissions, permissionState);
			finish();
			return;
		}

		// 권한 요청을 활성화 시킨다.
		updateMessage(deniedPermissionList);
	}

	@SuppressWarnings("deprecation")
	private void updateMessage(final ArrayList<String> deniedPermissionList) {
		String[] denieds = deniedPermissionList.toArray(new String[deniedPermissionList.size()]);
		// True asks the system with request code 1234; false shows a custom dialog that points to
		// the app's settings.
		if(shouldShowRequestPermissionRationale(denieds)) {
			requestRuntimePermissions(denieds, 1234);
		} else {
		
			// Make message
			String label = getString(getApplicationInfo().labelRes);
			SpannableStringBuilder message = new SpannableStringBuilder();
			message.append(getString(R.string.permission_dialog_message, label));
			// Makes the app label bold at its first occurrence in the message. For example, a
			// 4-character label found at index 10 gets a bold span from 10 to 14.
			int boldStart = message.toString().indexOf(label);
			int boldEnd = boldStart +label.length();
			StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
			message.setSpan(boldSpan, boldStart, boldEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
			View root = LayoutInflater.from(this).inflate(R.layout.permission_dialog, null);
		
			TextView messageView = (TextView) root.findViewById(R.id.message);
			messageView.setText(message);
		
			LinearLayout permissionLayout = (LinearLayout) root.findViewById(R.id.permission_list);
			for (String permission : deniedPermissionList) {
				PermissionInfo info;
				try {
					// Adds one row per denied permission, showing its group's icon and label; a
					// permission or group that cannot be found is skipped after printing the stack
					// trace.
					info = getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
					PermissionGroupInfo groupInfo = getPackageManager().getPermissionGroupInfo(info.group, PackageManager.GET_META_DATA);
					TextView permisionView = new TextView(this);
					permisionView.setCompoundDrawablePadding(10);

					Drawable icon = groupInfo.loadIcon(getPackageManager());
					icon.mutate().setColorFilter(0x80252525, PorterDuff.Mode.MULTIPLY);
					permisionView
							.setCompoundDrawablesRelativeWithIntrinsicBounds(
									icon,
									null, null, null);
					permisionView.setText(groupInfo.loadLabel(getPackageManager()));
					permisionView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
					permisionView.setGravity(Gravity.CENTER_VERTICAL);
					permisionView.setTextColor(getResources().getColor(android.R.color.black));
					permissionLayout.addView(permisionView);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		
			// Make Dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
			builder.setView(root);
			// Uses the app's own "cancel" string when it exists; getIdentifier returns 0
			// otherwise, and the platform string is used instead.
			int noId = getResources().getIdentifier("cancel", "string", getPackageName());
			if(noId <= 0) {
				noId = android.R.string.cancel;
			}
			builder.setNegativeButton(noId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setPositiveButton(R.string.permission_dialog_btn_positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The settings button opens this app's details page and leaves the activity
					// open; the cancel button and the back key both finish it.
					Intent intent = new Intent(
							Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.parse("package:" + getPackageName());
					intent.setData(uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});

			AlertDialog dialog = builder.create();
			// Touching outside does not dismiss the dialog, so only the buttons or back can close
			// it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	private void notifyPermissionsAreGranted(boolean isResumeable, String[] permissions, int[] permissionsState) {
		Intent intent = new Intent();
		intent.putExtra("permissions", permissions);
		intent.putExtra("grantResults", permissionsState);

		// Nothing is sent when the flag is false.
		if(isResumeable) {
			sendBroadcast(intent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean denied = false;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				denied = true;
			}
		}

		// Clears the guard so that a later requestRuntimePermissions call can ask again.
		isDialogShowing = false;

		SharedPreferences pref = getSharedPreferences("permission2.pref", MODE_PRIVATE);
		for(String permission : permissions) {
			// Each requested permission is stored as false, whatever the outcome.
			// getCorePermission and the rationale check read these flags to tell requested
			// permissions from new ones.
			pref.edit().putBoolean(permission, false).commit();
		}
		notifyPermissionsAreGranted(true, permissions, grantResults);
		ArrayList<String> deniedPermissionList = new ArrayList<String>();
		boolean isAllPermissionsGranted = true;
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				isAllPermissionsGranted = false;
			}
		}

		// Any denial finishes the activity, and so does an interrupted request, which delivers
		// an empty grantResults array.
		if((denied && !isAllPermissionsGranted) || grantResults.length == 0) {
			finish();
			return;
		}

		// Setup runs first, then the subclass refresh hook.
		onCreateBeWraped(null);

		refresh();
	}

	//자식 activity에서 refresh로직이 필요하 경우 해당 메소드를 override 한다.
	protected void refresh() {
	}

	/**
	 * Values taken by onBroadcastReceive; its default ignores them.
	 */
	public enum BroadcastMessage {
		DeX_On,
		DeX_Off
	}

	protected void onBroadcastReceive(BroadcastMessage message) {
		;
	}

	protected void dexOnOffMessage(){

    }

	//============================== DeX 관련 ==========================================
	// DeX Mode On/Off 관련 방송 받기
	private BroadcastReceiver mDesktopModeBR = null;
	/**
	 * onResume checks this flag, calls dexOnOffMessage once and clears it.
	 */
	private boolean isDeXModeChanged = false;
	public static final String DEX_ON_ACTION = "android.app.action.ENTER_KNOX_DESKTOP_MODE";
	public static final String DEX_OFF_ACTION = "android.app.action.EXIT_KNOX_DESKTOP_MODE";

	protected boolean mInitModeDeX = false;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Registered here and unregistered in onDestroy; the field is then set to null, which
		// stops a second unregister.
		mDesktopModeBR = new DesktopModeReceiver();
		IntentFilter destopFilter = new IntentFilter();
		destopFilter.addAction(DEX_ON_ACTION);
		destopFilter.addAction(DEX_OFF_ACTION);

		registerReceiver(mDesktopModeBR, new IntentFilter(destopFilter));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A pending desktop-mode change is delivered only once, on the next resume.
		if (isDeXModeChanged == true) {
			dexOnOffMessage();
			isDeXModeChanged = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mDesktopModeBR != null) {
			unregisterReceiver(mDesktopModeBR);
			mDesktopModeBR = null;
		}
	}

	/**
	 * Shared between onCreate, onStart and onActivityResult so that the confirmation screen opens
	 * only once per instance.
	 */
	public boolean isPermissionConfirmShow = false;
	public void startTimer() {
	}
	/**
	 * Registered for both desktop-mode actions; its onReceive body is empty, so these broadcasts
	 * change no state here.
	 */
	class DesktopModeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
