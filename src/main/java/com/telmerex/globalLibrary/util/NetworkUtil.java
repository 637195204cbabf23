/*
 * Answers connectivity questions by delegating to NetConfig, and lets callers subscribe to changes
 * of the default network. Each listener gets its own NetworkCallback stored in a map, so a second
 * registration is ignored and unregistering removes exactly the callback made for it.
 */
package com.telmerex.globalLibrary.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.telmerex.net.NetConfig;

import java.util.HashMap;
import java.util.Map;

public final class NetworkUtil {
	/**
	 * 网络连接状态变化监听
	 */
	public interface NetworkConnectivityChangeListener {
		void networkConnectivityChange(boolean isConnected);
	}

	private static final Map<NetworkConnectivityChangeListener, ConnectivityManager.NetworkCallback> callbacks =
			new HashMap<NetworkConnectivityChangeListener, ConnectivityManager.NetworkCallback>();

	private NetworkUtil() {
	}

	public static boolean isNetworkConnectivity(Context context) {
		return NetConfig.isNetworkConnectivity(context);
	}

	public static String getNetworkType(Context context) {
		return NetConfig.getNetworkType(context);
	}

	/**
	 * 当前是否通过电信ctwap接入点联网
	 */
	public static boolean isCTWapConnectivity(Context context) {
		// Compares the type string case-insensitively, so "CTWAP" also matches.
		return "ctwap".equalsIgnoreCase(NetConfig.getNetworkType(context));
	}

	/**
	 * 注册网络连接变化监听（在主线程回调），同一监听只注册一次
	 */
	public static synchronized void registNetworkConnectivityChangeListener(Context context,
			final NetworkConnectivityChangeListener listener) {
		if (callbacks.containsKey(listener)) {
			return;
		}
		ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				// Only available and lost events are forwarded; capability changes on a connected
				// network are not reported.
				listener.networkConnectivityChange(true);
			}

			@Override
			public void onLost(Network network) {
				listener.networkConnectivityChange(false);
			}
		};
		// The main-looper Handler runs the callbacks on the UI thread, and the application context
		// keeps the registration from tying up an Activity.
		getConnectivityManager(context).registerDefaultNetworkCallback(callback, new Handler(Looper.getMainLooper()));
		callbacks.put(listener, callback);
	}

	public static synchronized void unRegisterNetworkConnectivityChangeListener(Context context,
			NetworkConnectivityChangeListener listener) {
		ConnectivityManager.NetworkCallback callback = callbacks.remove(listener);
		if (callback != null) {
			// Unregistering an unknown listener does nothing.
			getConnectivityManager(context).unregisterNetworkCallback(callback);
		}
	}

	private static ConnectivityManager getConnectivityManager(Context context) {
		return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
