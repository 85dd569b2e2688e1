/*
 * Gives one key its public API: report, getStrategy and updateStrategy pass straight to a
 * ReportExecutor made in the constructor. The executor gets a fixed relay listener, so the app's
 * listener can be set, replaced or cleared at any time. The volatile field makes the latest
 * listener visible on the executor's thread.
 */
package com.ju.lib.datareport;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collection;
import java.util.concurrent.Executor;

/**
 * 一个key的汇报者，由ReportManager.getReporter获得
 */
public class Reporter {

	public interface StrategyListener {
		void onFinished(Strategy strategy);
	}

	private final ReportExecutor mExecutor;

	private volatile StrategyListener mStrategyListener;

	Reporter(Context context, Looper looper, Executor executor, String deviceId, String key, String version,
			String strategyUrl) {
		mExecutor = new ReportExecutor(context, looper, executor, deviceId, key, version, new StrategyListener() {

			@Override
			public void onFinished(Strategy strategy) {
				// Reading the field once means a concurrent setStrategyListener(null) cannot slip
				// in between the null check and the call.
				StrategyListener listener = mStrategyListener;
				if (listener != null) {
					listener.onFinished(strategy);
				}
			}

		}, strategyUrl);
	}

	/**
	 * 启动ReportService上传崩溃记录
	 */
	static void startReportService(Context context, String deviceId, String version, String strategyUrl) {
		Intent intent = new Intent(context, ReportService.class);
		// These extras are what the service needs to build its own StrategyHelper for each key.
		intent.putExtra(ReportService.EXTRA_DEVICE_ID, deviceId);
		intent.putExtra(ReportService.EXTRA_VERSION, version);
		intent.putExtra(ReportService.EXTRA_STRATEGY_URL, strategyUrl);
		context.startService(intent);
	}

	public void setStrategyListener(StrategyListener listener) {
		mStrategyListener = listener;
	}

	public void report(ReportBean bean) {
		mExecutor.report(bean);
	}

	public void report(Collection<ReportBean> beans) {
		mExecutor.report(beans);
	}

	/**
	 * 等待并返回汇报策略，获取失败时为null
	 */
	public Strategy getStrategy() {
		return mExecutor.getStrategy();
	}

	public void updateStrategy() {
		mExecutor.updateStrategy();
	}
}
