/*
 * Stores report events per type in ReportDatabase and uploads them in batches according to a
 * strategy fetched from the server. Every state change runs as a message on a single Handler
 * looper (INIT, SAVE, REQUEST_STRATEGY, STRATEGY_DONE, UPLOAD, UPLOAD_DONE). Network work, which
 * is fetching the strategy and posting a batch, runs on the supplied Executor and reports back by
 * posting a message. A strategy must arrive before any upload: STRATEGY_DONE builds the
 * ReportPoster, gives each TypeInfo its per-type strategy and starts uploading. getStrategy lets
 * other threads block on LOCK until a fetch succeeds or fails.
 */
package com.ju.lib.datareport;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ju.lib.utils.log.LogUtil;

import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;

class ReportExecutor {
	private static final String TAG = ReportExecutor.class.getSimpleName();

	/**
	 * Guards mStrategy and mStrategyStatus for threads calling getStrategy. Waiters are woken by
	 * notifyAll in STRATEGY_DONE and in updateStrategy.
	 */
	private static final Object LOCK = new Object();

	private static final String AES_KEY = "REPLACE_KEY_0016";

	private static final String AES_IV = "REPLACE_IV_00016";

	/**
	 * Batch size that getPackageCount uses when the strategy's file size is zero or negative.
	 */
	private static final int DEFAULT_MAX_COUNT = 10;

	/**
	 * Message codes dispatched by mCallback on the handler looper.
	 */
	private static final int INIT = 0;

	private static final int SAVE = 1;

	private static final int REQUEST_STRATEGY = 2;

	private static final int STRATEGY_DONE = 3;

	private static final int UPLOAD = 4;

	private static final int UPLOAD_DONE = 5;

	/**
	 * Caps the wait before a delayed UPLOAD at 30 minutes (1,800,000 ms), so a long strategy
	 * duration never postpones a recheck beyond that.
	 */
	private static final long MAX_DELAY = 30*60 * 1000L;

	/**
	 * Tracks both the shared strategy fetch and each type's upload; DOING means a background task
	 * is in flight.
	 */
	private enum Status {
		UNDONE, DOING, DONE, ERROR
	}

	/**
	 * Upload state for one report type. mCount is the handler's running count of stored rows,
	 * mBuffer is the batch currently loaded or being posted, and mStatus blocks a second
	 * concurrent upload.
	 */
	private static class TypeInfo {

		final int mType;

		long mCount = 0;

		Status mStatus = Status.UNDONE;

		Strategy.TypeStrategy mStrategy;

		List<ReportBean> mBuffer;

		/**
		 * Only for type 0, appends ",{reportTime:<now in ms>}" to each buffered bean's
		 * extraMessage when that field exists and lacks "reportTime:", then rewrites the bean's
		 * data. Beans without the field, and beans whose JSON fails to parse, are left as they
		 * are.
		 */
		public void setReportTime() {
			if (null != mBuffer && mType == 0) {
				for (ReportBean reportBean : mBuffer) {
					try {
						JSONObject jsonData = new JSONObject(reportBean.getData());
						if (!jsonData.has("extraMessage")) {
							continue;
						}
						String extraMsg = jsonData.optString("extraMessage", "");
						StringBuilder stringBuilder = new StringBuilder();
						if (!extraMsg.contains("reportTime:")) {
							stringBuilder.append(extraMsg);
							stringBuilder.append(",{");
							stringBuilder.append("reportTime:");
							stringBuilder.append(System.currentTimeMillis() + "");
							stringBuilder.append("}");
							jsonData.put("extraMessage", stringBuilder.toString());
							reportBean.setData(jsonData.toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * 是循环上报且不使用加密方式
		 */
		public boolean isCycleAndUsePlainText() {
				// When true, post sends plain JSON and skips the compress/encrypt chain.
				return 4==mType && null!=mStrategy && !mStrategy.getIsUseEncrypt();
		}

		public TypeInfo(int type) {
			mType =  type;
		}

		@Override
		public String toString() {
			return "TypeInfo: mType = " + mType + ", mStatus = " + mStatus + ", mCount = " + mCount;
		}
	}

	/**
	 * Holds types 0, 1, 2 and 4, set in the constructor; type 3 has no entry, so getTypeInfo(3)
	 * returns null.
	 */
	private TypeInfo[] mTypes;

	private Handler mHandler;

	private Context mContext;

	private Executor mExecutor;

	private Reporter.StrategyListener mStrategyListener;

	private String mKey;

	private String mDeviceId;

	private String mVersion;

	private Strategy mStrategy;

	/**
	 * Moves from UNDONE to DOING in requestStrategy, then to DONE or ERROR in STRATEGY_DONE;
	 * updateStrategy resets it to UNDONE.
	 */
	private Status mStrategyStatus = Status.UNDONE;

	private final String mStrategyUrl;

	private Handler.Callback mCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case INIT:
				// On startup, if any type already has stored rows under this key, one strategy
				// fetch is started so leftover rows get uploaded.
				for (TypeInfo type : mTypes) {
					long count = ReportDatabase.getInstance(mContext).getCount(mKey, type.mType);
					if (count > 0) {
						LogUtil.d(TAG, "type = " + type + ", count = " + count);
						requestStrategy();
						break;
					}
				}
				return true;

			case SAVE:
				ReportBean bean = (ReportBean) msg.obj;
				// Before a strategy arrives mStrategy is null, so every bean is stored.
				if (null != mStrategy && !mStrategy.getTags().contains(bean.getEventCode())) {// 不符合策略配置的tag进行过滤
					LogUtil.d(TAG, "filter: " + bean.getEventCode());
					return true;
				}
				TypeInfo type = getTypeInfo(bean.getType());
				// A type whose strategy is disabled drops new beans. A bean of an unknown type is
				// still inserted but is never counted or uploaded here.
				if (type != null && (type.mStrategy != null && !type.mStrategy.isStatus())) {
					return true;
				}
				long cnt = ReportDatabase.getInstance(mContext).insert(bean);
				LogUtil.d(TAG, "save: " + cnt + ", " + type);

				// Only a successful insert raises the in-memory count; strategy() then either
				// fetches the strategy or tries an upload.
				if (type != null && cnt > 0) {
					type.mCount += 1;
					strategy(type);
				}
				return true;

			case REQUEST_STRATEGY:
				// Skips the fetch when one is already running or has finished, so repeated
				// getStrategy calls don't send duplicate requests.
				if (mStrategyStatus == Status.UNDONE) {
					requestStrategy();
				}
				return true;

			case STRATEGY_DONE:
				// A null result from StrategyHelper marks ERROR and wakes waiters; the next SAVE
				// or UPLOAD retries through strategy().
				if (msg.obj == null) {
					LogUtil.d(TAG, "STRATEGY_DONE: obj is null");
					synchronized (LOCK) {
						mStrategyStatus = Status.ERROR;
						LOCK.notifyAll();
					}
				} else {
					synchronized (LOCK) {
						mStrategy = (Strategy) msg.obj;
						mStrategyStatus = Status.DONE;
						LOCK.notifyAll();
					}
					// Notifies the listener, purges stored rows whose tags are not allowed, and
					// builds a poster with the strategy's compress/encrypt flags. Each enabled
					// type then reloads its count from the database and starts uploading; a
					// disabled type has its rows for this key removed.
					mStrategyListener.onFinished(mStrategy);
					ReportDatabase.getInstance(mContext).filter(mStrategy.getTags());

					mPoster = new ReportPoster(mStrategy);

					for (TypeInfo info : mTypes) {
						info.mStrategy = getStrategy(info.mType, mStrategy);
						if (info.mStrategy != null && info.mStrategy.isStatus()) {
							info.mCount = ReportDatabase.getInstance(mContext).getCount(mKey, info.mType);
							LogUtil.d(TAG, mKey + ", " + info.mType + " init count: " + info.mCount);

							upload(info);
						} else {
							ReportDatabase.getInstance(mContext).filter(mKey, info.mType);
						}
					}
				}
				return true;

			case UPLOAD: {
				// Delayed recheck scheduled by upload(). It goes through strategy() so that a
				// reset strategy is fetched again before posting.
				type = (TypeInfo) msg.obj;
				strategy(type);
			}
				break;

			case UPLOAD_DONE:
				type = (TypeInfo) msg.obj;
				LogUtil.d(TAG, "UPLOAD_DONE: " + msg.arg1);
				// arg1 of 1 means the post counts as successful: the posted rows are deleted,
				// mCount drops by the number deleted, and the next batch is tried at once. If
				// nothing is deleted, the status resets without a retry.
				if (msg.arg1 != 0) {
					LogUtil.d(TAG, "count = " + type.mCount + ", buffer = " + type.mBuffer.size());
					type.mStatus = Status.DONE;
					int num = ReportDatabase.getInstance(mContext).delete(type.mBuffer);
					LogUtil.d(TAG, "delete: " + num);
					if (num > 0) {
						type.mCount -= num;
						type.mBuffer = null;
						upload(type);
					} else {
						type.mStatus = Status.UNDONE;
						LogUtil.d(TAG, "delete fail mBuffer: " + type.mBuffer.toString());
						type.mBuffer = null;
					}
				} else {
					// On failure, if the database reports more than 100 rows for this type, the
					// failed batch is deleted anyway to bound storage and the next batch is tried.
					// Otherwise the batch stays stored for a later attempt.
					if (ReportDatabase.getInstance(mContext).getCount(type.mType) > 100) {
						type.mStatus = Status.DONE;
						int num = ReportDatabase.getInstance(mContext).delete(type.mBuffer);
						if (num > 0) {
							type.mCount -= num;
							type.mBuffer = null;
							upload(type);
						} else {
							type.mStatus = Status.UNDONE;
							type.mBuffer = null;
						}
					} else {
						type.mStatus = Status.UNDONE;
						type.mBuffer = null;
					}
				}
				return true;
			}

			return false;
		}

	};

	private ReportPoster mPoster;

	ReportExecutor(Context context, Looper looper, Executor executor, String deviceId, String key, String version,
			Reporter.StrategyListener listener, String strategyUrl) {
		this.mTypes = new TypeInfo[] { new TypeInfo(0), new TypeInfo(1),
				new TypeInfo(2), new TypeInfo(4) };
		mContext = context.getApplicationContext();
		mDeviceId = deviceId;
		mKey = key;
		mVersion = version;
		mExecutor = executor;
		mStrategyListener = listener;
		mHandler = new Handler(looper, mCallback);
		// INIT runs on the looper after the constructor has queued it.
		mHandler.sendEmptyMessage(INIT);
		this.mStrategyUrl = strategyUrl;
	}

	/**
	 * Returns the cached strategy, or asks the handler to fetch one and blocks until the status
	 * leaves UNDONE/DOING. It can return null after a failed fetch or an interrupt, and the
	 * interrupt flag is restored. Calling it on the handler's own looper thread would block
	 * STRATEGY_DONE forever.
	 */
	public Strategy getStrategy() {
		synchronized (LOCK) {
			if (mStrategy == null) {
				mHandler.sendEmptyMessage(REQUEST_STRATEGY);

				while (mStrategyStatus == Status.UNDONE || mStrategyStatus == Status.DOING) {
					try {
						LOCK.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
			return mStrategy;
		}
	}

	/**
	 * Only enqueues SAVE; filtering and persistence happen on the handler thread in the order
	 * reported.
	 */
	public void report(ReportBean bean) {
		mHandler.obtainMessage(SAVE, 0, 0, bean).sendToTarget();
	}

	public void report(Collection<ReportBean> beans) {
		for (ReportBean bean : beans) {
			mHandler.obtainMessage(SAVE, 0, 0, bean).sendToTarget();
		}
	}

	/**
	 * Maps type codes to per-type strategies; types 0 and 3 share the exception strategy, and any
	 * other code yields null.
	 */
	private Strategy.TypeStrategy getStrategy(int type, Strategy strategy) {
		switch (type) {
		case 0:
			return strategy.getExceptionStrategy();

		case 1:
			return strategy.getDebugStrategy();

		case 2:
			return strategy.getBusinessStrategy();

		case 3:
			return strategy.getExceptionStrategy();
            case 4:
			return strategy.getCycleStrategy();
		}

		return null;
	}

	private TypeInfo getTypeInfo(int type) {
		for (int i = 0; i < mTypes.length; i += 1) {
			if (mTypes[i].mType == type) {
				return mTypes[i];
			}
		}

		return null;
	}

	private void strategy(TypeInfo type) {
		LogUtil.d(TAG, "mStrategyStatus = " + mStrategyStatus);
		// A fetch in progress (DOING) needs nothing here, because STRATEGY_DONE uploads every
		// enabled type.
		switch (mStrategyStatus) {
		case UNDONE:
		case ERROR:
			requestStrategy();
			break;

		case DONE:
			upload(type);
			break;
		}
	}

	/**
	 * Only resets the status so the next SAVE, UPLOAD or getStrategy refetches. mStrategy is kept,
	 * so getStrategy still returns the old strategy until it is replaced.
	 */
	public void updateStrategy() {
		LogUtil.d(TAG, "updateStrategy start ");
		synchronized (LOCK) {
			mStrategyStatus = Status.UNDONE;
			LOCK.notifyAll();
		}
	}

	private void requestStrategy() {
		LogUtil.d(TAG, "requestStrategy");
		// Set to DOING before the task is queued, so later checks on the handler thread see a
		// fetch in progress. The result is posted back as STRATEGY_DONE even when it is null.
		mStrategyStatus = Status.DOING;

		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				StrategyHelper helper = new StrategyHelper(mContext, mKey, mDeviceId, mVersion,mStrategyUrl);
				Strategy strategy = helper.getStrategy();
				mHandler.obtainMessage(STRATEGY_DONE, strategy).sendToTarget();
			}

		});
	}

	private void upload(final TypeInfo type) {
		if (type == null) {
			LogUtil.d(TAG, "upload type == null");
			return;
		}
		LogUtil.d(TAG, "type = " + type.mType + ", status = " + type.mStatus + ", count = " + type.mCount);
		// Allows only one upload per type at a time; UPLOAD_DONE clears DOING.
		if (type.mStatus == Status.DOING) {
			LogUtil.d(TAG, "Status uninit! ");
			return;
		} else if (type.mCount <= 0) {
			LogUtil.d(TAG, "Count uninit! ");
			return;
		} else if (mPoster == null) {
			LogUtil.d(TAG, "Poster uninit! ");
			return;
		} else if (type.mStrategy == null || !type.mStrategy.isStatus()) {
			LogUtil.d(TAG, "Strategy uninit! type.mStrategy = " + type.mStrategy);
			return;
		}

		int fileSize = type.mStrategy.getFileSize();

		LogUtil.d(TAG, "fileSize = " + fileSize + ", type.mCount = " + type.mCount);
		int packageCount = getPackageCount(type);
		// With fewer stored rows than a full package, the upload waits until the oldest buffered
		// bean is older than the strategy duration, both in seconds. Example: oldest time 1000 s,
		// duration 600 s, now 1,500,000 ms gives delay 1,600,000 − 1,500,000 = 100,000 ms, so
		// UPLOAD fires in 100 s. A computed 2,000,000 ms is capped to 1,800,000.
		if (fileSize > type.mCount) {
			if (type.mBuffer == null) {
				try {
					type.mBuffer = ReportDatabase.getInstance(mContext).query(mKey, type.mType, packageCount);
				} catch (IllegalArgumentException e) {
					type.mBuffer = ReportDatabase.getInstance(mContext).query(mKey, type.mType);
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (type.mBuffer == null || type.mBuffer.isEmpty()) {
				LogUtil.d(TAG, "Buffer isEmpty! ");
				return;
			}

			long delay = (type.mBuffer.get(0).getTime() + type.mStrategy.getDuration()) * 1000L
					- System.currentTimeMillis();
			LogUtil.d(TAG, "delay: " + delay);
			if (delay > 0) {
				delay = delay > MAX_DELAY ? MAX_DELAY : delay;
				Message message = mHandler.obtainMessage(UPLOAD, type);
				mHandler.sendMessageDelayed(message, delay);
				return;
			}
		}

		LogUtil.d(TAG, "type.mBuffer: " + (type.mBuffer == null ? 0 : type.mBuffer.size()));
		// Reloads when there is no buffer, or when it is smaller than a package yet not every
		// counted row. Example: package 10, count 15, buffer 5 refetches; count 5, buffer 5 keeps
		// it.
		if (type.mBuffer == null || (type.mBuffer.size() < packageCount && type.mBuffer.size() != type.mCount)) {
			try {
				type.mBuffer = ReportDatabase.getInstance(mContext).query(mKey, type.mType, packageCount);
			} catch (IllegalArgumentException e) {
				type.mBuffer = ReportDatabase.getInstance(mContext).query(mKey, type.mType);
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (type.mBuffer == null || type.mBuffer.isEmpty()) {
			LogUtil.d(TAG, "Buffer isEmpty again! ");
			return;
		}

		LogUtil.d(TAG, "UPLOAD: " + type.mType + ", " + type.mBuffer.size());
		// Set on the handler thread before the post starts, so a SAVE arriving mid-upload cannot
		// start a second one.
		type.mStatus = Status.DOING;

		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					type.setReportTime();
					// 循环采用不加密上传
					mPoster.post(type.mStrategy.getUrl(), type.mBuffer, type.isCycleAndUsePlainText());
					mHandler.obtainMessage(UPLOAD_DONE, 1, 0, type).sendToTarget();
				} catch (Exception e) {
					if (e.getMessage() == null && e instanceof SocketTimeoutException) {
						//当读数据超时 默认为已上传成功 故打包上传的时候可能会丢失一定的数据
						LogUtil.d(TAG, "UPLOAD: finish is read time out");
						mHandler.obtainMessage(UPLOAD_DONE, 1, 0, type).sendToTarget();
					} else {
						// Any other exception posts arg1 0, which UPLOAD_DONE handles as a
						// failure.
						mHandler.obtainMessage(UPLOAD_DONE,0 ,0, type).sendToTarget();
					}
				}
			}

		});
	}

	/**
	 * The same file size also serves as the row threshold in upload(), so a batch is sent without
	 * waiting once that many rows are stored.
	 */
	private int getPackageCount(TypeInfo info) {
		int count = info.mStrategy.getFileSize();
		return count > 0 ? count : DEFAULT_MAX_COUNT;
	}

}
