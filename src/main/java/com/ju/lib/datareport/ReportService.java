/*
 * Runs on the IntentService worker thread and handles keys one at a time, fetching each key's
 * strategy over the network before reading that key's records.
 */
package com.ju.lib.datareport;

import android.app.IntentService;
import android.content.Intent;

import com.ju.lib.utils.log.LogUtil;

import java.io.IOException;
import java.util.List;

/**
 * 上传各key的崩溃记录（类型3），上传成功后删除
 */
public class ReportService extends IntentService {
	private static final String TAG = ReportService.class.getSimpleName();

	static final String EXTRA_DEVICE_ID = "deviceId";

	static final String EXTRA_VERSION = "version";

	static final String EXTRA_STRATEGY_URL = "strategyUrl";

	public ReportService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ReportDatabase db = ReportDatabase.getInstance(this);
		for (String key : db.getKeys(3)) {
			Strategy strategy = new StrategyHelper(this, key, intent.getStringExtra(EXTRA_DEVICE_ID),
					intent.getStringExtra(EXTRA_VERSION), intent.getStringExtra(EXTRA_STRATEGY_URL)).getStrategy();
			// When there is no strategy, no exceptionStrategy block or no true status, the key's
			// records stay in the table for a later start.
			if (strategy == null || strategy.getExceptionStrategy() == null || !strategy.getExceptionStrategy().isStatus()) {
				continue;
			}
			// All type 3 rows of the key go in one post, with no limit from fileSize; an
			// IOException leaves them in the table.
			List<ReportBean> beans = db.query(key, 3);
			try {
				new ReportPoster(strategy).post(strategy.getExceptionStrategy().getUrl(), beans);
				LogUtil.d(TAG, "crash " + key + " delete: " + db.delete(beans));
			} catch (IOException e) {
				LogUtil.e(TAG, "crash " + key + ": " + e);
			}
		}
	}
}
