/*
 * Keeps a single process-wide instance that creates one Reporter per key; all Reporters share one
 * background HandlerThread looper and one cached thread pool. The first getInstance call fixes the
 * device id, version and strategy URL, and later calls return that instance whatever arguments
 * they pass. At construction, stored rows of type 3 cause the report service to be started.
 */
package com.ju.lib.datareport;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.ju.lib.utils.log.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 每个ReportManager包含多个Reporter，
 * 每个Reporter负责按类型持久化，统计缓存条数，
 * 进而根据条件比对和服务器下发的汇报策略进行打包并上传
 */
public class ReportManager {
	private static final String TAG = ReportManager.class.getSimpleName();

	/**
	 * volatile so the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile ReportManager INSTANCE;

	private final String mStrategyUrl;
	
	/**
	 * Passes an empty strategy URL. The empty-deviceId check runs only while the instance is being
	 * created.
	 */
	public static final ReportManager getInstance(Context context, String deviceId, String version) {
		if (INSTANCE == null) {
			synchronized (ReportManager.class) {
				if (INSTANCE == null) {
					if (TextUtils.isEmpty(deviceId)) {
						throw new IllegalArgumentException("deviceId is empty! ");
					}
					INSTANCE = new ReportManager(context, deviceId, version,"");
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * 需要指定上报汇报策略地址
	 */
	public static final ReportManager getInstance(Context context, String deviceId, String version,String strategyUrl) {
		if (INSTANCE == null) {
			synchronized (ReportManager.class) {
				if (INSTANCE == null) {
					if (TextUtils.isEmpty(deviceId)) {
						throw new IllegalArgumentException("deviceId is empty! ");
					}
					INSTANCE = new ReportManager(context, deviceId, version,strategyUrl);
				}
			}
		}
		return INSTANCE;
	}
	
	private Context mContext;

	private String mDeviceId;

	private String mVersion;

	private HandlerThread mThread;

	private Executor mExecutor;

	private Map<String, Reporter> mReporters;

	private ReportManager(Context context, String deviceId, String version,String strategyUrl) {
		mContext = context.getApplicationContext();
		mDeviceId = deviceId;
		mVersion = version;
		this.mStrategyUrl = strategyUrl;
		// ReportExecutor keeps no TypeInfo for type 3, so if any such rows exist,
		// Reporter.startReportService is called with the same parameters.
		long count = ReportDatabase.getInstance(context).getCount(3);
		LogUtil.d(TAG, "crash count: " + count);
		if (count > 0) {
			Reporter.startReportService(context, deviceId, version,strategyUrl);
		}
	}

	/**
	 * Throws on an empty key. The first call lazily starts the "REPORT" thread, the pool and the
	 * map; later calls reuse them and return the same Reporter for the same key. Everything is
	 * under the instance lock.
	 */
	public Reporter getReporter(String key) {
		if (TextUtils.isEmpty(key)) {
			throw new IllegalArgumentException("key is empty! ");
		}
		synchronized (this) {
			Reporter reporter = null;
			if (mReporters == null) {
				mThread = new HandlerThread("REPORT", Process.THREAD_PRIORITY_BACKGROUND);
				mThread.start();
				mExecutor = Executors.newCachedThreadPool();
				mReporters = new HashMap<String, Reporter>();
			} else {
				reporter = mReporters.get(key);
			}
			if (reporter == null) {
				reporter = new Reporter(mContext, mThread.getLooper(), mExecutor, mDeviceId, key, mVersion,mStrategyUrl);
				LogUtil.d(TAG, "Reporter: " + key);
				mReporters.put(key, reporter);
			}
			return reporter;
		}
	}

}
