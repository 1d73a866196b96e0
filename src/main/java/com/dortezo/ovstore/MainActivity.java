/*
 * Hosts the store web page in a WebView, loading the URL passed in the "url" extra and exposing a
 * JavaScript bridge named OVStoreApi. Page scripts call the bridge to log out, log in again, scan
 * a QR code or request a location. Re-login and location requests go through WebViewHandler, and
 * the scan result and location come back into the page as javascript: URLs. Replies from HttpUtils
 * arrive as OvstoreEvents on EventBus while the activity is resumed: type "30" carries a login
 * result and type "0" an update check, which may offer a DownloadManager download of a newer APK.
 * Link clicks leave the WebView for mailto:, geo: and tel:, and are blocked when there is no
 * network.
 */
package com.dortezo.ovstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.baidu.location.LocationClient;
import com.dortezo.ovstore.Baidu.BaiduLocation;
import com.dortezo.ovstore.Baidu.BaiduUtils;
import com.dortezo.ovstore.http.HttpUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	
	/**
	 * Request code for CaptureActivity; onActivityResult only handles this code.
	 */
	private static final int REQUEST_SCAN_QR = 1;
	/**
	 * Message codes understood by WebViewHandler.handleMessage.
	 */
	public static final int MSG_GET_LOCATION_INFO = 1;
	public static final int MSG_GO_TO_LOGIN_AGAIN = 2;

    private boolean hasNetwork;
    private NetworkReceiver mNetworkReceiver;
    private ProgressDialog mLoadingDialog;
    private WebView mWebView;
    private WebViewHandler mHandler;
    private LocationClient mLocationClient;
    private ImageView mCoverView;
    /**
     * True until the page first passes 90% progress, which keeps the cover from being hidden more
     * than once.
     */
    private boolean isCoverShow = true;

	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		String url = getIntent().getStringExtra("url");

		// The reply is handled in onEvent as an event of type "0" and passed to checkUpdate.
		HttpUtils.queryUpdate(this);
		mHandler = new WebViewHandler(this);
		
		mCoverView = (ImageView) findViewById(R.id.cover_image);
		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Page scripts reach AppAPIJavaScript through the global name OVStoreApi.
		mWebView.addJavascriptInterface(new AppAPIJavaScript(), "OVStoreApi");
        mWebView.setWebViewClient(new WebViewClient() {     	
        	@Override  
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		boolean result;
        		// These schemes go to whatever external app handles them, and returning true stops
        		// the WebView from loading them itself.
        		if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        			startActivity(intent);
        			result = true;
        		} else {
	        		// Other URLs load in the WebView only when a network is available. Otherwise
	        		// the no-network screen is shown and the load is cancelled.
	        		boolean hasNetwork = Utils.checkNetworkState(MainActivity.this);
	        		if (!hasNetwork) {
	        			Utils.showNoNetworkScreen(MainActivity.this);
	        			result = true;
	        		} else {
	        			result = false;
	        		}
        		}
        		return result;
        	}
        	
		});
        mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress > 90 && isCoverShow) {
					mCoverView.setVisibility(View.GONE);
					isCoverShow = false;
				}
				super.onProgressChanged(view, newProgress);
			}
		});
        mWebView.loadUrl(url);
        
        hasNetwork = Utils.checkNetworkState(this);
		mNetworkReceiver = new NetworkReceiver();
	    // The receiver refreshes hasNetwork on every connectivity change until onDestroy
	    // unregisters it.
	    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);  
        registerReceiver(mNetworkReceiver, filter);

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mNetworkReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Subscribed only while resumed, so replies posted while the activity is paused are not
        // delivered here.
        EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}
	
    public void onEvent(Object obj) {
    	if (obj instanceof BaiduLocation) {
    		// Each location request gets a single fix: the client is stopped as soon as a fix
    		// arrives, and the fix's text is then passed to the page's setPrecision function.
    		BaiduUtils.stop(mLocationClient);
    		mWebView.loadUrl("javascript:setPrecision(\"" + obj.toString() + "\")");
    		
    	} else if (obj instanceof OvstoreEvent) {
    		OvstoreEvent event = (OvstoreEvent) obj;
    		if ("30".equals(event.getType())) {
    			Utils.hideLoadingDialog(mLoadingDialog);
    			if (Utils.isLoginSuccess(event)) {
    	            String url = event.getMsg();
    	            mWebView.loadUrl(url);
    			} else {
                    // A failed re-login drops the stored user and returns to the login screen.
                    clearAndLogin();
    			}
    		} else if ("0".equals(event.getType())) {
    			checkUpdate(event.getMsg());
    		}
    	}
    }

    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back walks the WebView history first and only leaves the activity when there is no
		// history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SCAN_QR) {
			if (resultCode == RESULT_OK) {
	            String scan = data.getStringExtra("scan_result");
	            // quote the scanned text so it is passed as a JS string literal
	            mWebView.loadUrl("javascript:setScanQR(" + JSONObject.quote(scan) + ")");
			}
		}
	}
	
    /**
     * Drops the first character of the server version, then compares its dotted numeric parts with
     * this app's versionName one by one, padding the shorter one with zeros; the first unequal
     * part decides. For example, "v1.2.10" against "1.2.9" gives parts 1,2,10 and 1,2,9, so the
     * third part gives diff 1 and an update is needed. "v1.2" against "1.2.0" gives diff 0
     * throughout and returns false.
     */
    private boolean needUpdate(String version) {
    	boolean update = false;
    	try {
    		PackageManager pm = getPackageManager();
    		PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
    		String[] curVersion = info.versionName.split("\\.");
            String[] v = version.substring(1).split("\\.");
            int diff = 0;
            // The loop stops at the first part whose difference is not zero.
            for (int i = 0; diff == 0 && i < Math.max(v.length, curVersion.length); i++) {
            	diff = (i < v.length ? Integer.parseInt(v[i]) : 0) - (i < curVersion.length ? Integer.parseInt(curVersion[i]) : 0);
            }
            update = diff > 0;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	return update;
    }
   
    /**
     * Reads appversion and appurl from the first object of the JSON array reply. An empty array or
     * a missing key throws JSONException, which is printed, and the check is skipped.
     */
    private void checkUpdate(String resp) {
		try {
			JSONArray jsonArray = new JSONArray(resp);
			JSONObject jb = jsonArray.getJSONObject(0);
			String version = jb.getString("appversion");
			String url = jb.getString("appurl");
			if (needUpdate(version)) {
				doUpdate(url, version);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Asks the user first. Only the positive button queues a DownloadManager request, titled
     * ovstore_<version>.apk, allowed on mobile and Wi-Fi, with a notification shown after
     * completion.
     */
    private void doUpdate(final String appurl, final String version) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.update_title)	
	         .setMessage(R.string.update_subtitle)
	         .setNegativeButton(android.R.string.cancel, null)
		     .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		    		DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		        	Uri uri = Uri.parse(appurl);
		        	DownloadManager.Request request = new DownloadManager.Request(uri);
		        	request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		        	String fileName = "ovstore_" + version +".apk";
		        	request.setTitle(fileName);
		        	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		        	downloadManager.enqueue(request);
		        }
		    });
		alert.show();	
	}
    
    /**
     * Retries login with the stored credentials, and the reply comes back to onEvent as type "30".
     * With nothing stored it goes straight to the login screen.
     */
    private void loginAgain() {
    	UserInfo user = Utils.getUserInfo(this);
    	if (user != null) {
        	mLoadingDialog = Utils.showLoadingDialog(this);
    		HttpUtils.login(this, user.type, user.account, user.password);
    	} else {
    		clearAndLogin();
    	}
    	
    }
    
    /**
     * Clears stored credentials before opening LoginActivity, and finishes this activity so Back
     * does not return to the page.
     */
    private void clearAndLogin() {
    	Utils.cleanUserInfo(this);
	    Intent intent = new Intent(this, LoginActivity.class);
	    startActivity(intent);
		finish();
    }
    
    /**
     * Static with a weak reference, so pending messages do not keep a destroyed activity alive,
     * and messages for a collected activity are dropped. It is created in onCreate, so it runs on
     * the main thread.
     */
    static class WebViewHandler extends Handler {
    	
         private WeakReference<MainActivity> mOuter;

         public WebViewHandler(MainActivity activity) {
        	 mOuter = new WeakReference<MainActivity>(activity);
         }
         
         @Override
         public void handleMessage(Message msg) {
        	 MainActivity activity = mOuter.get();
        	 if (activity != null) {
        		 switch (msg.what) {
        		 case MSG_GET_LOCATION_INFO:
					// Starts a location request only when none is running, so repeated page
					// requests do not create extra clients.
					if (!BaiduUtils.isStarted(activity.mLocationClient)) {
        	        	activity.mLocationClient = BaiduUtils.getLocation(activity);
					}
        			 break;
        		 case MSG_GO_TO_LOGIN_AGAIN:
        			 activity.loginAgain();
        			 break;
				}
        	 }
         }
         
     }

	public class NetworkReceiver extends BroadcastReceiver {  
		  
        @Override
		public void onReceive(Context context, Intent intent) {  
            String action= intent.getAction();  
            
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){  
            	hasNetwork = Utils.checkNetworkState(MainActivity.this);
            } 
		} 
	}
	
	/**
	 * Page scripts call these methods on a WebView thread rather than the main thread.
	 * goLoginAgain and getLocationInfo post to mHandler so their work runs on the main thread.
	 */
	public class AppAPIJavaScript {
		@JavascriptInterface  
		public void goToLogin(){
			clearAndLogin();
		}
		
		@JavascriptInterface  
		public void goLoginAgain(){
			mHandler.sendEmptyMessage(MSG_GO_TO_LOGIN_AGAIN);
		}
		
		@JavascriptInterface
		public void goToScanQR() {
	    	// The result comes back in onActivityResult under REQUEST_SCAN_QR.
	    	Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
	    	startActivityForResult(intent, REQUEST_SCAN_QR);
		}
		
		@JavascriptInterface
		public void getLocationInfo() {
			mHandler.sendEmptyMessage(MSG_GET_LOCATION_INFO);
		}
		
	}
	
}
