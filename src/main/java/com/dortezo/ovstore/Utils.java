/*
 * Static helpers shared by the activities: toasts, a progress dialog that callers show and later
 * hide, the saved login kept in the "ovstore" shared preferences, a network check, and the rule
 * that decides whether a login reply counts as success. saveUserInfo, getUserInfo and
 * cleanUserInfo use the same preferences file and keys, so a login saved by one screen is what
 * WelcomeActivity reads on the next start.
 */
package com.dortezo.ovstore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

public class Utils {
	
	private static final String PREF_OVSTORE = "ovstore";
	private static final String PREF_PARAMS_ACCOUNT = "account";
	private static final String PREF_PARAMS_PASSWORD = "password";
	private static final String PREF_PARAMS_LOGIN_TYPE = "loginType";
	
	public static void showToast(Context context, String info) {
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}
	
	public static void showToast(Context context, int id) {
		Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
	}
	
	public static ProgressDialog showLoadingDialog(Context context) {
		return showLoadingDialog(context, 0);
	}

	/**
	 * An id of 0 stands for the default R.string.waiting text; any other id is looked up as a
	 * string resource.
	 */
	public static ProgressDialog showLoadingDialog(Context context, int strId) {
		return showLoadingDialog(context, context.getString(strId==0 ? R.string.waiting : strId));
	}
	
	public static ProgressDialog showLoadingDialog(Context context, String strContent) {
		ProgressDialog infoDialog = new ProgressDialog(context);
		infoDialog.setMessage(strContent);
		infoDialog.show();
		
		return infoDialog;
	}
	
	/**
	 * Does nothing for null or for a dialog that is no longer showing.
	 */
	public static void hideLoadingDialog(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Returns null unless both an account and a login type are stored. With a type other than "10"
	 * an empty password still yields a user whose password is empty; with type "10" it yields
	 * null.
	 */
	public static UserInfo getUserInfo(Context context) {
		UserInfo user = null;
		
		SharedPreferences pref = context.getSharedPreferences(PREF_OVSTORE, Context.MODE_PRIVATE);
		String account = pref.getString(PREF_PARAMS_ACCOUNT, "");
		if(!TextUtils.isEmpty(account)) {//已登录
			String type = pref.getString(PREF_PARAMS_LOGIN_TYPE, "");
			if(!TextUtils.isEmpty(type)) {
				String password = pref.getString(PREF_PARAMS_PASSWORD, "");
				if(!(TextUtils.isEmpty(password) && "10".equals(type))) {//login type "10" requires a stored password
					user = new UserInfo();
					user.account = account;
					user.password = password;
					user.type = type;
				}
			}
		}

		return user;
	}
	
	public static void saveUserInfo(Context context, UserInfo user) {
		SharedPreferences pref = context.getSharedPreferences(PREF_OVSTORE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_PARAMS_ACCOUNT, user.account);
		editor.putString(PREF_PARAMS_PASSWORD, user.password);
		editor.putString(PREF_PARAMS_LOGIN_TYPE, user.type);
		editor.commit();
	}
	
	public static void cleanUserInfo(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_OVSTORE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Clears every key in the file, not only the three login keys.
		editor.clear();
		editor.commit();
	}
	
	/**
	 * True as soon as any network reports CONNECTED; false when the service or the list is null or
	 * none is connected.
	 */
	public static boolean checkNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if (manager != null) {
            NetworkInfo[] infos = manager.getAllNetworkInfo();
            if (infos != null) {
                for (NetworkInfo info : infos) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        isConnected = true;
                        break;
                    }
                }
            }
        }
        
        return isConnected;
    }
	
	public static void showNoNetworkScreen(Context context) {
        Intent i = new Intent(context, NoNetworkActivity.class);
        context.startActivity(i);
        if(context instanceof WelcomeActivity) {
        	((WelcomeActivity)context).finish();
        }
    }
	
	public static boolean isLoginSuccess(OvstoreEvent event) {
		return "True".equals(event.getStatus())
				|| (!TextUtils.isEmpty(event.getMsg()) && event.getMsg().contains("http://"));
	}
	
}
