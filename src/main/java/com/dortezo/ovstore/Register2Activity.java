/*
 * Second step of registration or password recovery for the phone number passed in the "number"
 * extra: the user enters the SMS code and a new password twice. A 60-second countdown, driven by
 * mCountRunnable posted on a view, keeps the resend control disabled; onPause stops it and
 * onResume restarts it if time remains. Register and resend requests go through HttpUtils, and
 * their replies arrive as OvstoreEvents on EventBus. A successful type "40" reply saves the
 * credentials and returns the reply's URL to the caller with RESULT_OK. A successful type "20"
 * reply restarts the countdown.
 */
package com.dortezo.ovstore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortezo.ovstore.http.HttpUtils;

import de.greenrobot.event.EventBus;

public class Register2Activity extends Activity implements View.OnClickListener {

	private boolean isFindPassword;
    private TextView mResendTimeView;
    private EditText mCodeView;
    private EditText mConfirmPasswordView;
    private EditText mPasswordView;
    private String mNumber;
    private ProgressDialog mLoadingDialog;
	/**
	 * Seconds left before resend is allowed; reset to 60 after each successful resend.
	 */
	private int timeLeft = 60;
	private String password;
    
	/**
	 * Each tick decrements the count and reschedules itself. breakCount lets a tick that is
	 * already queued stop without doing anything.
	 */
	private Runnable mCountRunnable = new Runnable() {
		@Override
		public void run() {
			if (!breakCount) {
				timeLeft--;
				updateCount();
				if (timeLeft > 0) {
					long now = System.currentTimeMillis();
					// Aims each tick at the same millisecond within the second as when startCount
					// ran. For example, with offset 200 and now % 1000 = 215 the delay is 985 ms,
					// and at 150 it is 1050 ms.
					long delay = offset - now % 1000 + 1000;
					mPasswordView.postDelayed(mCountRunnable, delay);
				} else {
					stopCount();
				}
			}
		}
	};
	/**
	 * Set by stopCount and onPause; onResume restarts the count only if this is set and time is
	 * left.
	 */
	private boolean breakCount;
	
	/**
	 * now % 1000 at the last startCount, in the range 0 to 999.
	 */
	private int offset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register2);
		
		isFindPassword = getIntent().getBooleanExtra("is_find_password", false);
		
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		mNumber = getIntent().getStringExtra("number");
		TextView hintNumber = (TextView) findViewById(R.id.hint_number);
		String hint = getString(R.string.sent_to_phone, mNumber);
		hintNumber.setText(hint);
		
		mCodeView = (EditText) findViewById(R.id.verify_code);		
		mResendTimeView = (TextView) findViewById(R.id.resend_time);
		mResendTimeView.setOnClickListener(this);
		updateCount();
		
		mConfirmPasswordView = (EditText) findViewById(R.id.conform_passwprd);
		mPasswordView = (EditText) findViewById(R.id.input_password);
		Button register = (Button) findViewById(R.id.register);
		register.setOnClickListener(this);
		
		if (isFindPassword) {
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(R.string.find_password_title_2);
			register.setText(R.string.done);
		}
        
        startCount();
        
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        EventBus.getDefault().register(this);
        // On first start breakCount is false, so the count begun in onCreate is not doubled. After
        // the countdown has finished, timeLeft is 0 and nothing restarts.
        if (breakCount && timeLeft > 0) {
        	startCount();
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		breakCount = true;
		// Removes the queued tick so nothing updates while paused.
		mPasswordView.removeCallbacks(mCountRunnable);
		EventBus.getDefault().unregister(this);
	}
	
	private void updateCount() {
		String time = getString(R.string.resend_time, timeLeft);
		mResendTimeView.setText(time);
	}
	
    /**
     * Empty input on either side counts as a mismatch, so an empty confirmation always fails.
     */
    private boolean isPasswordSame(String pwd, String confirmPwd) {
    	if (!TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(confirmPwd)) {
        	return pwd.equals(confirmPwd);
    	} else {
    		return false;
    	}
    }
    
	/**
	 * Disables the resend view and schedules the first tick one second out. offset is captured
	 * here so later ticks keep the same phase.
	 */
	private void startCount() {
		breakCount = false;
		long now = System.currentTimeMillis();
		offset = (int) (now % 1000);
		mResendTimeView.setClickable(false);
		mResendTimeView.setEnabled(false);
        mResendTimeView.setBackgroundColor(getResources().getColor(R.color.count_disable_color));
		mPasswordView.postDelayed(mCountRunnable, 1000);
	}
	
	/**
	 * Re-enables resend and replaces the countdown text with the resend label.
	 */
	private void stopCount() {
		breakCount = true;
		mResendTimeView.setClickable(true);
		mResendTimeView.setEnabled(true);
        mResendTimeView.setBackgroundColor(getResources().getColor(R.color.count_enable_color));
        mResendTimeView.setText(R.string.resend_code);
	}
	
	/**
	 * Checks, in order, a password of at least 6 characters, a matching confirmation and a code of
	 * at least 6 characters. The first failing check shows its toast and no request is sent.
	 */
	private void register() {
		password = mPasswordView.getText().toString();
		if (TextUtils.isEmpty(password) || password.length() < 6) {
			Utils.showToast(this, R.string.toast_password_invalid);
			return;
		} 
		String confirmPwd = mConfirmPasswordView.getText().toString();
		if (!isPasswordSame(password, confirmPwd)) {
			Utils.showToast(this, R.string.toast_password_non_same);
			return;
		}
		String code = mCodeView.getText().toString();
		if (TextUtils.isEmpty(code) || code.length() < 6) {
			Utils.showToast(this, R.string.toast_code_invalid);
			return;
		} else {
	    	mLoadingDialog = Utils.showLoadingDialog(this);
			HttpUtils.register(this, mNumber, password, code);			
		}
	}
	
    /**
     * Returns the URL in the "url" extra, the key LoginActivity.onActivityResult reads.
     */
    private void returnBack(String url) {
    	Intent i = new Intent();
    	i.putExtra("url", url);
		setResult(RESULT_OK, i);
		finish();
    }
    
    public void onEvent(Object e) {
    	if (e instanceof OvstoreEvent) {
    		OvstoreEvent event = (OvstoreEvent) e;
            // The loading dialog is hidden for every OvstoreEvent before its type is checked.
            Utils.hideLoadingDialog(mLoadingDialog);
    		if ("40".equals(event.getType())) {
    			// Status must be exactly "True". The account is then saved with type "10", using
    			// the password kept by register().
    			if ("True".equals(event.getStatus())) {
    				UserInfo user = new UserInfo();
    				user.account = mNumber;
    				user.password = password;
    				user.type = "10";
    				Utils.saveUserInfo(this, user);
                    String url = event.getMsg();
                    returnBack(url);
    			} else {
    				Utils.showToast(this, event.getMsg());
    			}
    		} else if ("20".equals(event.getType())) {
    			Utils.showToast(this, event.getMsg());
    			// After a successful resend the countdown starts again from 60.
    			if ("True".equals(event.getStatus())) {
    				timeLeft = 60;
    				startCount();
    			}
    		}
    	}
    }
    
    private void sendVerifyCode() {
    	// Uses the same 11-character minimum as the login screen.
    	if (!TextUtils.isEmpty(mNumber) && mNumber.length() >= 11) {
    		HttpUtils.sendVerifyCode(this, mNumber);
    	} else {
    		Utils.showToast(this, R.string.toast_phone_invalid);
    	}
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.resend_time:
			sendVerifyCode();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.register:
			register();
			break;
		}
		
	}
	
}
