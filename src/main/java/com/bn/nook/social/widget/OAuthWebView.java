package com.bn.nook.social.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.IAuthenticationRequestHandler;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.social.R;

import java.net.URLEncoder;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthWebView extends WebView {
	private static final String			TAG	= OAuthWebView.class.getSimpleName();

	private static final Uri			DEVICE_MANAGER_CONTENT_URI			= Uri.parse("content://com.bn.provider.devicemanagerprovider/registry?notify=false");

	private OnCloudResponseListener		mCloudResponseListener;
	private int							mSocialNetwork = -1;
	private String						mUrl;
	
	private Bundle						mOauthExtras;
	
	/**
	 * Constructs a new instance of OAuthWebView without any given attrs.
	 *
	 * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
	 */
	public OAuthWebView(Context context) {
		super(context);
	}


	/**
	 * Constructs a new instance of OAuthWebView.
	 *
	 * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public OAuthWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	/**
	 * Constructs a new instance of OAuthWebView.
	 *
	 * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyle An attribute in the current theme that contains a reference to a style resource that supplies
	 *        default values for the view. Can be 0 to not look for defaults.
	 */
	public OAuthWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Sets a callback to fire when a cloud response comes back.
	 *
	 * @param listener The listener to fire.
	 */
	public void setOnCloudResponseListener(OnCloudResponseListener listener) {
		mCloudResponseListener = listener;
	}
	
	
	/***
	 * Initializes the webview to authenticate with the social network.
	 *
	 * @param socialNetwork The social network to authenticate.
	 */
	public void init(int socialNetwork) {
		init(socialNetwork, null);
	}
	
	
	/***
	 * Initializes the webview to authenticate with the social network.
	 *
	 * @param socialNetwork The social network to authenticate.
	 * @param oauthExtras Optional extra parameters to pass in the cloud request.
	 */
	public void init(int socialNetwork, Bundle oauthExtras) {
		mSocialNetwork = socialNetwork;
		mOauthExtras = oauthExtras;
		
		(new GetUrlInfoTask()).execute();
	}
	
	
	/***
	 * Reloads the webview with the same url as when init was called.
	 */
	@Override
	public void reload() {
		if (mUrl != null) {
			loadUrl(mUrl);
		}	
	}
	
	/**
	 * Returns whether or not the web view is already initialized.
	 */
	public boolean isInited() {
		return mUrl != null;
	}
	
	
	/***
	 * Initializes the webview, loads and displays the social login page where
	 * user authenticates with the social network.
	 * 
	 * @param deviceInfo The cloud device to send to the cloud server.
	 */
	private void initWebView(DeviceInfo deviceInfo) {
 		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		// Don't store passwords.
		webSettings.setSavePassword(false);
		
		// Enable zoom control so that users can read and review the login page easily.
        webSettings.setBuiltInZoomControls(true);
        
        addJavascriptInterface(new CloudJavaScriptInterface(), "androidClient");
        
		String encryptedString = encryptOAuthParam(deviceInfo.accountId, deviceInfo.deviceToken, 
				deviceInfo.serialNumber, deviceInfo.privateHash, mSocialNetwork, mOauthExtras);

		mUrl = deviceInfo.bnCloudUrl + "?" + encryptedString;
		
		loadUrl(mUrl);
	}
	
	/**
	 * Gets the OAuth url of the cloud server from Device Manager Provider.
	 *
	 * @param context Any context to use. Must not be {@code null}.
	 *
	 * @return The OAuth url.
	 */
	private static String getOauthUrl(Context context) {
		final String[] OAUTH_KEY = {"com.bn.device.cloud.oauth_url"};
		String bnCloudUrl = null;
		
		Cursor c = null;
		final String errorMessage = "Not able to query info";
		try {
			c = context.getContentResolver().query(
					DEVICE_MANAGER_CONTENT_URI,
					new String[] {"value"},
					"name=?", OAUTH_KEY, null);

			if (c != null) {
				int columnValueIndex = c
						.getColumnIndexOrThrow("value");
				if (c.moveToFirst()) {
					bnCloudUrl = c.getString(columnValueIndex);
				}
			}
		} catch (SQLiteException ex) {
			Log.e(TAG, errorMessage, ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return bnCloudUrl;
	}
	
	
	/**
	 * Encrypt the account id and the device token with the private key.
	 *
	 * @param accountId The account id as a numeric param.
	 * @param deviceToken The device toke to encrypt as a plain text string.
	 * @param serialNumber The Device Serial Number of this device.
	 * @param privateHash for SSO and oauth authentication.
	 * @param socialNetwork The social network to authenticate.
	 * @param oauthExtras Optional extra parameters to pass in the cloud request.
	 *
	 * @return The query string holding the serial number and the encrypted sign.
	 */
	private static String encryptOAuthParam(
			long accountId, 
			String deviceToken, 
			String serialNumber, 
			String privateHash,
			int socialNetwork,
			Bundle oauthExtras) {
		StringBuilder sb = new StringBuilder();

		try {
			KeySpec keySpec = new DESKeySpec(privateHash.getBytes("UTF-8"));
			SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(
					keySpec);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);

			byte[] plainText = ("{\"accountId\":"
					+ String.valueOf(accountId) + ",\"deviceToken\":\"" + deviceToken + "\"}")
					.getBytes("UTF-8");

			byte[] cipherText = cipher.doFinal(plainText);

			byte[] encryptedBytes = Base64.encodeBase64(cipherText);

			String encrypted = new String(encryptedBytes);
			sb.append("serialNo=").append(serialNumber);

			final String esign = URLEncoder.encode(encrypted, "UTF-8");
			sb.append("&esign=").append(esign);
			
			if( PlatformIface.GOSSAMER) {
				sb.append("&devType=")
				.append(2);
			}
			
			if (socialNetwork != -1) {
				sb.append("&").append("networkType").append("=").append (socialNetwork);
			}

			if (oauthExtras != null && oauthExtras.getBoolean("com.bn.nook.social.util.CommonSocialUtil.OauthIsViewMode")) {
				sb.append("&oauthView=true");
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Gets the private key from Device Manager Provider
	 *
	 * @param context The context to use to access the key. Must be not {@code null}.
	 *
	 * @return The Private key on this device.
	 */
	private static String getPrivateKey(Context context) {
		// Get the private key from DeviceManager provider.
		final String[] PRIVATE_KEY = {"com.bn.device.system.private_key_hash"};
		String privateKey = null;
		
		Cursor c = null;
		final String errorMessage = "Not able to query info";
		try {
			c = context.getContentResolver().query(
					DEVICE_MANAGER_CONTENT_URI,
					new String[] {"value"},
					"name=?", PRIVATE_KEY, null);

			if (c != null) {
				int columnValueIndex = c
						.getColumnIndexOrThrow("value");
				if (c.moveToFirst()) {
					privateKey = c.getString(columnValueIndex);
				}
			}
		} catch (SQLiteException ex) {
			Log.e(TAG, errorMessage, ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return privateKey;
	}
	
	
	/**
	 * Gets the serial number from Device Manager Provider.
	 *
	 * @param context The context to use to access the serial number. Must not be {@code null}.
	 *
	 * @return The serial number of this device.
	 */
	private static String getSerialNumber(Context context) {
		// Get the sn from DeviceManager provider.
		final String[] SN_KEY = {"com.bn.device.system.serial_number"};
		String serialNumber = null;
		
		Cursor c = null;
		final String errorMessage = "Not able to query info";
		try {
		    c = context.getContentResolver().query(
		    		DEVICE_MANAGER_CONTENT_URI,
		    		new String[] {"value"},
		            "name=?", SN_KEY, null);

		    if (c != null) {
		        int columnValueIndex = c.getColumnIndexOrThrow("value");
		        if (c.moveToFirst()) {
		            serialNumber = c.getString(columnValueIndex);
		        }
		    }
		} catch (SQLiteException ex) {
		    Log.e(TAG, errorMessage, ex);
		} finally {
		    if (c != null) {
		        c.close();
		    }
		}
		
		return serialNumber;
	}
	
	/**
	 * Calls the original clearCache(), then removes all cookies.
	 * 
	 * @param includeDiskFiles
	 */
	@Override
	public void clearCache(boolean includeDiskFiles) {
        super.clearCache(includeDiskFiles);  
        
        CookieSyncManager.createInstance(getContext());
        
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
	}
	
	
	private class GetUrlInfoTask extends AsyncTask<Void, Void, DeviceInfo> {

		@Override
		protected DeviceInfo doInBackground(Void... params) {
			Context context = getContext();
			
			IAuthenticationRequestHandler authHandler = AuthenticationManager
					.getAuthenticationManager(context);
			
			long accountId = authHandler.getUserData().getAccountID();
			String deviceToken = authHandler.getDeviceData().getToken();
			
			return new DeviceInfo(
					accountId, 
					deviceToken, 
					getPrivateKey(context), 
					getSerialNumber(context), 
					getOauthUrl(context));
		}
		
		
		@Override
		protected void onPostExecute(DeviceInfo result) {
			initWebView(result);
		}
	}
	
	
	private class CloudJavaScriptInterface {
		/**
		 * Parses the JSON response and calls the response listener, if set, on the UI thread.
		 *
		 * @param jsonStr The response in JSON.
		 */
		@JavascriptInterface
		public void onCloudResponse(final String jsonStr) {
			// Pages call in on the bridge's thread; the page's address is read on the UI thread.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				post(new Runnable() {
					@Override
					public void run() {
						onCloudResponse(jsonStr);
					}
				});
				return;
			}
			// Only the cloud's own sign-in host may answer, not a foreign page a link led to.
			if (!TextUtils.equals(Uri.parse(mUrl).getHost(), Uri.parse(getUrl()).getHost())) {
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				
				if (mCloudResponseListener != null) {
					mCloudResponseListener.onCloudResponse(jsonObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	

	private static class DeviceInfo {
		public long accountId;
		public String deviceToken;
		public String privateHash;
		public String serialNumber;
		public String bnCloudUrl;

		public DeviceInfo(
				long accountId_, 
				String deviceToken_, 
				String privateHash_, 
				String serialNumber_,
				String url) {
			
			this.accountId = accountId_;
			this.deviceToken = deviceToken_;
			this.privateHash = privateHash_;
			this.serialNumber = serialNumber_;
			this.bnCloudUrl = url;
		}
	}
	
	
	/**
	 * Interface definition for a callback to be invoked when the OAuthWebView posts
	 * a cloud response back.
	 */
	public interface OnCloudResponseListener {

		public abstract void onCloudResponse(JSONObject jsonObject);
	}
	
	
	public static class DefaultOAuthWebViewClient extends WebViewClient {
		
		private boolean mIsErrorPending;
		private ProgressBar mProgressBar;
		
		public DefaultOAuthWebViewClient(ProgressBar progressBar) {
			mProgressBar = progressBar;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mProgressBar.setVisibility(View.VISIBLE);
			
			if (!mIsErrorPending) {
				view.setVisibility(View.VISIBLE);			
			}
		}

		
		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressBar.setVisibility(View.GONE);
			
			if (mIsErrorPending) {
				view.setVisibility(View.INVISIBLE);
				mIsErrorPending = false;	// Reset error state.
			}
		}
		
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			mIsErrorPending = true;
			mProgressBar.setVisibility(View.GONE);
			
			Toast.makeText(view.getContext(), R.string.oauth_webview_error, Toast.LENGTH_LONG).show();
		}
		
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
		    view.loadUrl(url);
		    return true;
		}
	}
	
	
	public static class DefaultOAuthWebChromeClient extends WebChromeClient {
		
		private ProgressBar mProgressBar;
		
		public DefaultOAuthWebChromeClient(ProgressBar progressBar) {
			mProgressBar = progressBar;
		}
		
		@Override
		public void onProgressChanged(WebView view, int progress) {
			mProgressBar.setProgress(progress);
		}
	}
}
