/*
 * Turns a batch of ReportBean data strings into one JSON array and POSTs it. Normally the array's
 * bytes pass through a transform chain chosen once from the strategy's compress and encrypt flags
 * and are sent as application/octet-stream. The plain-text path sends the JSON as UTF-8
 * application/json. A non-200 response or network error surfaces as an IOException, which the
 * upload task turns into an UPLOAD_DONE result.
 */
package com.ju.lib.datareport;

import android.text.TextUtils;

import com.ju.lib.utils.log.LogUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReportPoster {
	private static final String TAG = ReportPoster.class.getSimpleName();

	private static final String AES_KEY = "REPLACE_KEY_0016";

	private static final String AES_IV = "REPLACE_IV_00016";

	/**
	 * Each node applies doTrans and passes the result to the next node; the base node returns its
	 * input unchanged, so a lone TransChain sends the bytes as they are.
	 */
	private static class TransChain {
		private TransChain mNext;

		public TransChain() {
		}

		public TransChain(TransChain next) {
			mNext = next;
		}

		protected byte[] doTrans(byte[] data) {
			return data;
		}

		public final byte[] trans(byte[] data) {
			data = doTrans(data);

			if (mNext == null) {
				return data;
			}

			return mNext.trans(data);
		}
	}

	private static class ZipChain extends TransChain {

		Zip mZip = new Zip();

		public ZipChain() {
		}

		public ZipChain(TransChain next) {
			super(next);
		}

		@Override
		protected byte[] doTrans(byte[] data) {
			return mZip.compress(data);
		}

	}

	private static class SecretChain extends TransChain {

		AES mSecret = new AES(AES_KEY, AES_IV);

		public SecretChain() {
		}

		public SecretChain(TransChain next) {
			super(next);
		}

		@Override
		protected byte[] doTrans(byte[] data) {
			return mSecret.encrypt(data);
		}

	}

	private final TransChain mChain; // 转换链

	public ReportPoster(Strategy strategy) {
		boolean isCompress = strategy.isCompress();
		boolean isEncrypt = strategy.isEncrypt();

		TransChain chain = null;

		// When both flags are on, compression runs first and encryption works on the compressed
		// bytes.
		if (isCompress) {
			if (isEncrypt) {
				chain = new ZipChain(new SecretChain());
			} else {
				chain = new ZipChain();
			}
		} else {
			if (isEncrypt) {
				chain = new SecretChain();
			} else {
				chain = new TransChain();
			}
		}

		mChain = chain;
	}

	public void post(String url, Collection<ReportBean> beans) throws IOException {
		post(url,beans,false) ;
	}

	/**
	 * 上传数据
	 * @param usePlainText 是否采用明文方式上传（在循环上报的情况下不做加密压缩操作）
	 */
	public void post(String url, Collection<ReportBean> beans,boolean usePlainText) throws IOException {
		// A bean whose data is not a valid JSON object is skipped without error; if all are
		// skipped, the array is "[]".
		JSONArray json = new JSONArray();
		for (ReportBean bean : beans) {
			try {
				json.put(new JSONObject(bean.getData()));
			} catch (JSONException e) {
			}
		}

		if (usePlainText) {
			uploadPlainText(url,json.toString());

		} else {
			// getBytes() uses the platform default charset, unlike the UTF-8 plain-text path.
			byte[] data = json.toString().getBytes();
			data = mChain.trans(data);
			upload(url, data);
		}
	}

	private void upload(String url, byte[] data) throws IOException {
		LogUtil.d(TAG, "upload: " + url + ", length = " + data.length);
		// Zero-length output returns without a request and without throwing, so the caller treats
		// it as a success.
		if (data.length == 0) {
			LogUtil.d(TAG, "upload data length is 0");
			return;
		}

		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		try {
			URL reportUrl = new URL(url);
			conn = (HttpURLConnection) reportUrl.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// A 6-second connect and read timeout; a read timeout throws SocketTimeoutException
			// back to the upload task.
			conn.setConnectTimeout(6 * 1000);
			conn.setReadTimeout(6 * 1000);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.connect();

			dos = new DataOutputStream(conn.getOutputStream());

			dos.write(data);
			dos.flush();

			int responseCode = conn.getResponseCode();
			LogUtil.d(TAG, url + " RESPONSE " + responseCode);
			// Only 200 counts as success; any other code is thrown as an IOException so the caller
			// reports failure.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("Response code: " + responseCode);
			}

		} finally {
			// Runs on success and on exceptions, closing the stream and releasing the connection.
			Util.close(dos);

			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 采用json数据明文上传
	 */
	private void uploadPlainText(String url, String data) throws IOException {
		LogUtil.d(TAG, "upload: " + url + ", data = " +data);

		HttpURLConnection conn = null;
		DataOutputStream dos = null;

		if(TextUtils.isEmpty(data)){
			LogUtil.e(TAG, "uploadPlainText put data is null");
			return ;
		}

		try {
			URL reportUrl = new URL(url);
			conn = (HttpURLConnection) reportUrl.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setConnectTimeout(6 * 1000);
			conn.setReadTimeout(6 * 1000);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.connect();

			dos = new DataOutputStream(conn.getOutputStream());

			dos.write(data.getBytes("UTF-8"));
			dos.flush();

			int responseCode = conn.getResponseCode();
			LogUtil.d(TAG, url + " RESPONSE " + responseCode);
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("Response code: " + responseCode);
			}

		} finally {
			Util.close(dos);

			if (conn != null) {
				conn.disconnect();
			}
		}
	}

}
