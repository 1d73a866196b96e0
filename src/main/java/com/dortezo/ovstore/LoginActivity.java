/*
 * Login screen that takes an account and password, or starts QQ or Weixin login, and sends each
 * attempt through HttpUtils.login. All three paths fill the shared user object and call doLogin,
 * which shows a loading dialog. The reply arrives later as an OvstoreEvent on EventBus, where
 * onEvent hides the dialog and then either saves the user and opens MainActivity with the returned
 * URL or shows the returned message. QQ and Weixin results also arrive in onEvent, as QQEvent and
 * WeixinEvent. The register and find-password screens are started for a result, and an OK result
 * opens MainActivity directly.
 */
package com.dortezo.ovstore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortezo.ovstore.http.HttpUtils;
import com.dortezo.ovstore.qq.BaseApiListener;
import com.dortezo.ovstore.qq.BaseUiListener;
import com.dortezo.ovstore.qq.QQEvent;
import com.dortezo.ovstore.wxapi.Weixin;
import com.dortezo.ovstore.wxapi.WeixinEvent;
import com.tencent.tauth.Tencent;

import de.greenrobot.event.EventBus;

public class LoginActivity extends Activity implements View.OnClickListener{

	private static final String QQ_APPID = "YOUR_QQ_APP_ID";
	/**
	 * Request code used for both the register and the find-password launches, so onActivityResult
	 * treats their results the same way.
	 */
	private static final int REGISTER_ACTIVITY = 1;
	private static final int FORGET_ACTIVITY = 2;
    private EditText mAccountView;
    private EditText mPasswordView;
    private BaseUiListener mUiListener;
	private BaseApiListener mApiListener;
	private Weixin mWeixin;
	private Tencent mTencent;
	/**
	 * Single UserInfo reused by every login path. Each attempt overwrites its fields, and on
	 * success this same object is saved, so it holds whatever the most recent doLogin call put in
	 * it.
	 */
	private UserInfo user;

	private ProgressDialog mLoadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mAccountView = (EditText) findViewById(R.id.account);
		mPasswordView = (EditText) findViewById(R.id.password);
		Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(this);
		ImageView clearAccount = (ImageView) findViewById(R.id.account_clear);
		clearAccount.setOnClickListener(this);
		
        CheckBox passwordCheckbox = (CheckBox) findViewById(R.id.checkbox_show_pwd);
        // Switches the password field between plain and masked display.
        passwordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mPasswordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }

            }
        });
        
        TextView goRegister = (TextView) findViewById(R.id.go_register);
        goRegister.setOnClickListener(this);
        TextView goFindPassword = (TextView) findViewById(R.id.find_password);
        goFindPassword.setOnClickListener(this);
        
        ImageView weixin = (ImageView) findViewById(R.id.login_weixin);
        weixin.setOnClickListener(this);
        ImageView qq = (ImageView) findViewById(R.id.login_qq);
        qq.setOnClickListener(this);
        
        mTencent = Tencent.createInstance(QQ_APPID, getApplicationContext());
        mUiListener = new BaseUiListener();
        mApiListener = new BaseApiListener();
        user = new UserInfo();
        
        // Registered for the whole life of the activity, until onDestroy, so login replies are
        // still handled while another screen is in front.
        EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Passes the server-supplied URL to MainActivity and finishes this screen so Back does not
	 * return to login.
	 */
	private void goMainScreen(String url) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
		finish();
	}
    
    private void goRegisterScreen() {
    	Intent intent = new Intent(this, RegisterActivity.class);
    	startActivityForResult(intent, REGISTER_ACTIVITY);
    }

    private void goFindPassword() {
    	// Opens the same screen as registration, with a flag set and under the same request code.
    	Intent intent = new Intent(this, RegisterActivity.class);
    	intent.putExtra("is_find_password", true);
    	startActivityForResult(intent, REGISTER_ACTIVITY);
    }
    
    private void loginByQQ() {
    	// Login is only started when there is no valid QQ session; with a valid session this
    	// method does nothing.
    	if (!mTencent.isSessionValid()) {
            String scope = "get_user_info,add_t";
    		mTencent.login(this, scope, mUiListener);
    	}
    }
    
    private void loginByWeixin() {
    	mWeixin = Weixin.getInstance(this);
    	mWeixin.login();
    }
    
    private void login() {
    	user.account = mAccountView.getText().toString();
		// Accounts shorter than 11 characters are rejected before the password is read. For
		// example, a 10-character entry shows the invalid-phone toast and no request is sent.
		if (TextUtils.isEmpty(user.account) || user.account.length() < 11) {
			Utils.showToast(this, R.string.toast_phone_invalid);
			return;
		}
        user.password = mPasswordView.getText().toString();
		// Passwords need at least 6 characters; an empty field fails the same check.
		if (TextUtils.isEmpty(user.password) || user.password.length() < 6) {
			Utils.showToast(this, R.string.toast_password_invalid);
			return;
		}
        // Password logins are sent with type "10"; the QQ and Weixin paths send "30" and "20"
        // instead.
        user.type = "10";
        doLogin(user);
    }
    
    private void queryRegister() {
    	String num = mAccountView.getText().toString();
		if (!TextUtils.isEmpty(num) && num.length() >= 11) {
    		HttpUtils.queryRegister(this, num);		
    	} else {
    		Utils.showToast(this, R.string.toast_phone_invalid);
    	}
    }
    
    private void doLogin(UserInfo u) {
    	// The dialog handle is kept so onEvent can hide it when the reply of type "30" arrives.
    	mLoadingDialog = Utils.showLoadingDialog(this);
        HttpUtils.login(this, u.type, u.account, u.password);
    }
        
    /**
     * Takes Object so every posted event reaches it, then branches on the runtime class.
     */
    public void onEvent(Object e) {
    	if (e instanceof OvstoreEvent) {
    		OvstoreEvent event = (OvstoreEvent) e;
    		// Only OvstoreEvents of type "30" are acted on; other types are ignored here.
    		if ("30".equals(event.getType())) {
    			Utils.hideLoadingDialog(mLoadingDialog);
    			if (Utils.isLoginSuccess(event)) {
    				// Saves the shared user, which still holds the credentials the last doLogin
    				// call used.
    				Utils.saveUserInfo(this, user);
                    String url = event.getMsg();
                    goMainScreen(url);
    			} else {
    				Utils.showToast(this, event.getMsg());  				
    			}
    		}
    	} else if (e instanceof QQEvent) {
    		// A result of 0 is treated as success, and the openid becomes the account with an
    		// empty password.
    		if (((QQEvent) e).result == 0) {
    			user.account = ((QQEvent) e).openid;
    			user.password = "";
    			user.type = "30";
    			doLogin(user);
    		} else {
    			Utils.showToast(this, R.string.qq_login_fail);
    		}
    	} else if (e instanceof WeixinEvent) {
    		String unionid = ((WeixinEvent) e).unionid;
    		// An empty or null unionid counts as failure.
    		if (!TextUtils.isEmpty(unionid)) {
    			user.account = unionid;
    			user.password = "";
    			user.type = "20";
    			doLogin(user);
    		} else {
    			Utils.showToast(this, R.string.weixin_login_fail);
    		}
    		
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (REGISTER_ACTIVITY == requestCode) {
    		if (resultCode == RESULT_OK) {
    			// The register screen hands back the URL to open in the "url" extra.
    			String url = data.getStringExtra("url");
    			goMainScreen(url);
    		}
    	} else {
    		// Any other request code is passed to the Tencent SDK so a QQ login result reaches
    		// mUiListener.
    		Tencent.onActivityResultData(requestCode, resultCode, data, mUiListener);
    	}
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_clear:
			mAccountView.setText("");
			break;
	    case R.id.login_button:
	        login();
	        break;
	    case R.id.find_password:
	        goFindPassword();
	        break;
		case R.id.go_register:
			goRegisterScreen();
			break;
		 case R.id.login_weixin:
			 loginByWeixin();
		        break;
		 case R.id.login_qq:
			 loginByQQ();
		        break;
		}
		
	}
	
}
