/*
 * Carries one record between the reporter API and ReportDatabase; only the data text can change
 * after construction.
 */
package com.ju.lib.datareport;

/**
 * 一条汇报记录：数据为JSON对象文本，时间以秒计
 */
public class ReportBean {
	private long mId;

	private String mKey;

	private int mType;

	private String mEventCode;

	private String mData;

	private long mTime;

	public ReportBean(String key, int type, String eventCode, String data) {
		// The id 0 is never written by insert, which lets the table assign the id; dividing
		// milliseconds by 1000 truncates, so 12345678999 ms gives 12345678 s.
		this(0, key, type, eventCode, data, System.currentTimeMillis() / 1000);
	}

	ReportBean(long id, String key, int type, String eventCode, String data, long time) {
		mId = id;
		mKey = key;
		mType = type;
		mEventCode = eventCode;
		mData = data;
		mTime = time;
	}

	public long getId() {
		return mId;
	}

	public String getKey() {
		return mKey;
	}

	public int getType() {
		return mType;
	}

	public String getEventCode() {
		return mEventCode;
	}

	public String getData() {
		return mData;
	}

	public void setData(String data) {
		mData = data;
	}

	public long getTime() {
		return mTime;
	}
}
