/*
 * Stand-in for cocos2d-x's Cocos2dxActivity, the game engine's activity, which is not rebuilt here:
 * it gives the engine's handler, the message boxes, the ad switch and the purchase hooks that the
 * services call.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class Cocos2dxActivity extends Activity {
	public static boolean LOG_ENABLE = false;
	public static Handler mHandler;
	private static Cocos2dxActivity runningActivity;
	private boolean adsShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		runningActivity = this;
		// Messages sent to this handler are only printed with their what code, unlike the engine's
		// handler, which acts on its message codes, such as showing a dialog.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("Cocos2dxActivity: message " + msg.what);
			}
		};
	}

	public static void showMessageBox(String title, String message) {
		showDialog(title, message, null);
	}

	public static void showInfoMessage(String title, String message, String url) {
		showDialog(title, message, url);
	}

	private static void showDialog(final String title, final String message, final String url) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(runningActivity).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, null);
				if (url != null) {
					builder.setNeutralButton(url, null);
				}
				builder.show();
			}
		});
	}

	public void applyAds(boolean show) {
		adsShown = show;
		System.out.println("Cocos2dxActivity: ads " + (show ? "shown" : "hidden"));
	}

	public boolean isAdsShown() {
		return adsShown;
	}

	public abstract void purchase();

	public abstract boolean isPurchasedImpl(String productId);
}
