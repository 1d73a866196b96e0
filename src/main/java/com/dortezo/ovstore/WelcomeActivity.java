/*
 * Splash screen that starts either an automatic login with the saved credentials or a plain
 * homepage request, then moves on when the reply arrives as an OvstoreEvent. A successful reply of
 * type "30" or "5" leads to MainActivity with the reply message as its "url". A failed "30" reply
 * goes to LoginActivity, and a failed "5" reply just closes the screen. Navigation is held back
 * until MIN_SHOW_WELCOME_TIME has passed since onCreate, using a delayed message on MyHandler.
 */
package com.dortezo.ovstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.dortezo.ovstore.http.HttpUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class WelcomeActivity extends Activity {
	
	/**
	 * Milliseconds; the splash stays up at least this long.
	 */
	private static final int MIN_SHOW_WELCOME_TIME = 1000;
	private static final int GO_TO_LOGIN_SCREEN = 1;
	private static final int GO_TO_MAIN_SCREEN = 2;
	
	private MyHandler mHandler;
	private long startTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_welcome);
		
		mHandler = new MyHandler(this);
		startTime = System.currentTimeMillis(); 
		// Drops any sticky reply left from an earlier run so onResume cannot act on a stale one.
		EventBus.getDefault().removeStickyEvent(OvstoreEvent.class);
		
		UserInfo user = Utils.getUserInfo(this);
		if(user != null) {
			HttpUtils.login(this, user.type, user.account, user.password);
		} else {
			HttpUtils.getHomepage(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
		// getStickyEvent may return null, which the instanceof check in onEvent ignores.
		onEvent(EventBus.getDefault().getStickyEvent(OvstoreEvent.class)); // the reply, if it came while paused
	}
	
	@Override
	protected void onPause() {
		// Pending navigation is cancelled while paused; onResume re-reads the sticky reply and
		// schedules it again if one is kept.
		mHandler.removeMessages(GO_TO_MAIN_SCREEN);
		mHandler.removeMessages(GO_TO_LOGIN_SCREEN);
		EventBus.getDefault().unregister(this);
		super.onPause();
	}
	
	public void onEvent(Object e) {
		if(!(e instanceof OvstoreEvent)) return;
		
		OvstoreEvent event = (OvstoreEvent)e;
		if("30".equals(event.getType())) {
			if(Utils.isLoginSuccess(event)) {
				String url = event.getMsg();
				long now = System.currentTimeMillis();
				long use = now - startTime;
				// For example, a reply 300 ms after onCreate is delayed by 1000 - 300 = 700 ms,
				// while one after 1200 ms navigates at once.
				if(use < MIN_SHOW_WELCOME_TIME) {
					Message msg = mHandler.obtainMessage(GO_TO_MAIN_SCREEN, url);
					mHandler.sendMessageDelayed(msg, MIN_SHOW_WELCOME_TIME-use);
				} else {
					goToMainScreen(url);
				}
			} else {
				Utils.showToast(this, event.getMsg());
				goToLoginScreen();
			}
		} else if("5".equals(event.getType())) {
			if("True".equals(event.getStatus())) {
				String url = event.getMsg();
				long now = System.currentTimeMillis();
				long use = now - startTime;
				if(use < MIN_SHOW_WELCOME_TIME) {
					Message msg = mHandler.obtainMessage(GO_TO_MAIN_SCREEN, url);
					mHandler.sendMessageDelayed(msg, MIN_SHOW_WELCOME_TIME-use);
				} else {
					goToMainScreen(url);
				}
			} else {
				Utils.showToast(this, event.getMsg());
				finish();
			}
		}
	}
	
	private void goToMainScreen(String url) {
		Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
		finish();
	}
	
	private void goToLoginScreen() {
		Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Holds the activity weakly so a queued message does not keep a finished activity alive; a
	 * message that arrives after it is collected is dropped.
	 */
	static class MyHandler extends Handler {
	    private WeakReference<WelcomeActivity> mOuter;
	    
	    public MyHandler(WelcomeActivity activity) {
	        mOuter = new WeakReference<WelcomeActivity>(activity);
	    }
	    
	    @Override public void handleMessage(Message msg) {
	        WelcomeActivity activity = mOuter.get();
	        if (activity != null) {
	        	switch(msg.what) {
	        	case GO_TO_LOGIN_SCREEN:
	        		activity.goToLoginScreen();
	        		break;
	        		
	        	case GO_TO_MAIN_SCREEN:
	        		activity.goToMainScreen((String)msg.obj);
	        		break;
	        	}
	        }
	    }
	}

}
