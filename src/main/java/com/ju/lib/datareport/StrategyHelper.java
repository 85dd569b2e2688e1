/*
 * Makes one blocking HTTP GET per getStrategy call and turns a 200 response body into a Strategy.
 * Every failure path yields null: an empty URL, a non-200 code, or an IO or JSON error. The stream
 * and the connection are released in finally.
 */
package com.ju.lib.datareport;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.ju.lib.utils.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从strategyUrl获取汇报策略
 */
class StrategyHelper {
	private static final String TAG = StrategyHelper.class.getSimpleName();

	private final String mKey;

	private final String mDeviceId;

	private final String mVersion;

	private final String mStrategyUrl;

	StrategyHelper(Context context, String key, String deviceId, String version, String strategyUrl) {
		mKey = key;
		mDeviceId = deviceId;
		mVersion = version;
		mStrategyUrl = strategyUrl;
	}

	/**
	 * @return 汇报策略，获取失败时为null
	 */
	public Strategy getStrategy() {
		if (TextUtils.isEmpty(mStrategyUrl)) {
			LogUtil.e(TAG, "strategyUrl is empty");
			return null;
		}

		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			// Uri.Builder percent-encodes each value, so a key containing & or spaces stays one
			// parameter.
			String url = Uri.parse(mStrategyUrl).buildUpon().appendQueryParameter("key", mKey)
					.appendQueryParameter("deviceId", mDeviceId).appendQueryParameter("version", mVersion).toString();
			conn = (HttpURLConnection) new URL(url).openConnection();
			// A timeout raises an IOException subclass, so it also ends in null, after at most six
			// seconds per phase.
			conn.setConnectTimeout(6 * 1000);
			conn.setReadTimeout(6 * 1000);

			int responseCode = conn.getResponseCode();
			LogUtil.d(TAG, url + " RESPONSE " + responseCode);
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return null;
			}

			is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int len; (len = is.read(buffer)) != -1;) {
				bos.write(buffer, 0, len);
			}
			// The body is decoded only after all bytes are read, so a UTF-8 character split across
			// two 1024-byte reads stays whole.
			return new Strategy(new JSONObject(bos.toString("UTF-8")));
		} catch (IOException | JSONException e) {
			LogUtil.e(TAG, "getStrategy: " + e);
			return null;
		} finally {
			Util.close(is);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
