/*
 * Parses the strategy JSON once into a tag set, compress and encrypt flags, and four per-type
 * TypeStrategy blocks. Fields are read with opt methods, so an absent value becomes false, 0 or an
 * empty string instead of an error. A missing or non-object block becomes null, which callers such
 * as ReportService check before use.
 */
package com.ju.lib.datareport;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器下发的汇报策略
 */
public class Strategy {

	public static class TypeStrategy {
		private final boolean mStatus;

		/**
		 * In ReportManagerTest a fileSize of 2 sends three records as one batch of two and keeps
		 * the third.
		 */
		private final int mFileSize;

		private final long mDuration; // 秒

		private final String mUrl;

		private final boolean mIsUseEncrypt;

		TypeStrategy(JSONObject json) {
			mStatus = json.optBoolean("status");
			mFileSize = json.optInt("fileSize");
			mDuration = json.optLong("duration");
			mUrl = json.optString("url");
			mIsUseEncrypt = json.optBoolean("isUseEncrypt");
		}

		public boolean isStatus() {
			return mStatus;
		}

		public int getFileSize() {
			return mFileSize;
		}

		public long getDuration() {
			return mDuration;
		}

		public String getUrl() {
			return mUrl;
		}

		public boolean getIsUseEncrypt() {
			return mIsUseEncrypt;
		}
	}

	private final Set<String> mTags = new HashSet<String>();

	private final boolean mCompress;

	private final boolean mEncrypt;

	private final TypeStrategy mExceptionStrategy;

	private final TypeStrategy mDebugStrategy;

	private final TypeStrategy mBusinessStrategy;

	private final TypeStrategy mCycleStrategy;

	Strategy(JSONObject json) {
		JSONArray tags = json.optJSONArray("tags");
		// A missing tags array leaves the set empty; repeated tags collapse into one entry.
		for (int i = 0; tags != null && i < tags.length(); i += 1) {
			mTags.add(tags.optString(i));
		}
		mCompress = json.optBoolean("compress");
		mEncrypt = json.optBoolean("encrypt");
		mExceptionStrategy = typeStrategy(json, "exceptionStrategy");
		mDebugStrategy = typeStrategy(json, "debugStrategy");
		mBusinessStrategy = typeStrategy(json, "businessStrategy");
		mCycleStrategy = typeStrategy(json, "cycleStrategy");
	}

	private static TypeStrategy typeStrategy(JSONObject json, String name) {
		JSONObject type = json.optJSONObject(name);
		return type == null ? null : new TypeStrategy(type);
	}

	public Collection<String> getTags() {
		// Hands out the set itself, so changes made by a caller change this strategy too.
		return mTags;
	}

	public boolean isCompress() {
		return mCompress;
	}

	public boolean isEncrypt() {
		return mEncrypt;
	}

	public TypeStrategy getExceptionStrategy() {
		return mExceptionStrategy;
	}

	public TypeStrategy getDebugStrategy() {
		return mDebugStrategy;
	}

	public TypeStrategy getBusinessStrategy() {
		return mBusinessStrategy;
	}

	public TypeStrategy getCycleStrategy() {
		return mCycleStrategy;
	}
}
