/*
 * Asks for a phone number, requests a verification code for it, and on success opens
 * Register2Activity with that number. The same screen serves password recovery when started with
 * "is_find_password" set, which swaps the title and hint and is passed on to the next screen. The
 * server reply arrives as an OvstoreEvent on the EventBus rather than as a return value, so
 * sendVerifyCode only starts the request and onEvent finishes it. When the next screen returns
 * RESULT_OK, its "url" extra is handed back to this screen's caller and this screen closes.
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

public class RegisterActivity extends Activity implements View.OnClickListener {

	private static final int GO_TO_NEXT = 1;
	
	private EditText mPhoneNumberView;
	private ProgressDialog mLoadingDialog;
	private String mNumber;
	/**
	 * Read once from the launching intent; true switches the screen to password recovery.
	 */
	private boolean isFindPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		Button next = (Button)findViewById(R.id.next);
		next.setOnClickListener(this);
		
		mPhoneNumberView = (EditText)findViewById(R.id.account);
		ImageView clearAccount = (ImageView)findViewById(R.id.account_clear);
		clearAccount.setOnClickListener(this);
		
		TextView login = (TextView)findViewById(R.id.login_now);
		login.setOnClickListener(this);
		TextView askHelp = (TextView)findViewById(R.id.ask_help);
		askHelp.setOnClickListener(this);
		
		ImageView back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(this);
		
		isFindPassword = getIntent().getBooleanExtra("is_find_password", false);
		if(isFindPassword) {
			((TextView)findViewById(R.id.title)).setText(R.string.find_password_title);
			((TextView)findViewById(R.id.hint_title)).setText(R.string.find_password_hint);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering only between onResume and onPause means a reply is handled only while the
		// screen is in front.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}
	
	private void sendVerifyCode() {
		// Stored before validation because goToNext later sends this field as the "number" extra.
		mNumber = mPhoneNumberView.getText().toString();
		// Checks length only: 10 characters is rejected, 11 or more passes, and digits are not
		// checked.
		if(TextUtils.isEmpty(mNumber) || mNumber.length() < 11) {
			Utils.showToast(this, R.string.toast_phone_invalid);
			return;
		}
		
		mLoadingDialog = Utils.showLoadingDialog(this, 0);
		HttpUtils.sendVerifyCode(this, mNumber);
	}
	
	private void goToNext() {
		Intent i = new Intent(this, Register2Activity.class);
		i.putExtra("number", mNumber);
		i.putExtra("is_find_password", isFindPassword);
		startActivityForResult(i, GO_TO_NEXT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case GO_TO_NEXT:
			if(resultCode != RESULT_OK) return;
			
			String url = data.getStringExtra("url");
			Intent i = new Intent();
			i.putExtra("url", url);
			setResult(RESULT_OK, i);
			finish();
			break;
			
			default:
				break;
		}
	}

	public void onEvent(Object e) {
		if(!(e instanceof OvstoreEvent)) return;
		
		OvstoreEvent event = (OvstoreEvent)e;
		// Any event type but "20" is ignored, so the loading dialog stays up until such a reply
		// comes.
		if("20".equals(event.getType())) {
			Utils.hideLoadingDialog(mLoadingDialog);
			if("True".equals(event.getStatus())) {
				goToNext();
			} else {
				Utils.showToast(this, event.getMsg());
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back:
		case R.id.login_now:
			finish();
			break;
			
		case R.id.next:
			sendVerifyCode();
			break;
			
		case R.id.account_clear:
			mPhoneNumberView.setText("");
			break;
			
			default:
				break;
		}
	}
}
