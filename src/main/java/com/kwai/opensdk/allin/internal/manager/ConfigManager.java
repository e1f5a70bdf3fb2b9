/*
 * Answers SDK feature switches. The cert, anti-addiction and feedback getters first look for a
 * string entry in the private overrides map and, if one is present, return it parsed with
 * Boolean.valueOf, so "TRUE" gives true and any other text gives false. Without an entry, and
 * always for the A/B test and identifier collection getters, the answer comes from ConfigTask.
 */
package com.kwai.opensdk.allin.internal.manager;

import com.kwai.opensdk.allin.client.Config;
import com.kwai.opensdk.allin.internal.task.ConfigTask;

import java.util.HashMap;
import java.util.Map;

public class ConfigManager {
	private static Map<String, String> overrides = new HashMap<String, String>();

	public static boolean isCertForce() {
		if(overrides.containsKey("isCertForce")) {
			return Boolean.valueOf(overrides.get("isCertForce"));
		}
		return ConfigTask.isCertForce();
	}

	public static boolean isCertRequired() {
		if(overrides.containsKey("isCertRequired")) {
			return Boolean.valueOf(overrides.get("isCertRequired"));
		}
		return ConfigTask.isCertRequired();
	}

	public static boolean isAntiAddictionEnabled() {
		// The override key here is needAntiAddiction rather than the method's name, and the
		// feedback getter's key is spelled isFeedBackEnable.
		if(overrides.containsKey("needAntiAddiction")) {
			return Boolean.valueOf(overrides.get("needAntiAddiction"));
		}
		return ConfigTask.isAntiAddiction();
	}

	public static boolean isAntiAddictionCustomUi() {
		if(overrides.containsKey("needAntiAddictionCustomUi")) {
			return Boolean.valueOf(overrides.get("needAntiAddictionCustomUi"));
		}
		return ConfigTask.isAntiAddictionCustomUi();
	}

	public static boolean isAbTestEnabled() {
		return ConfigTask.isAbTestEnabled();
	}

	public static boolean isFeedbackEnabled() {
		if(overrides.containsKey("isFeedBackEnable")) {
			return Boolean.valueOf(overrides.get("isFeedBackEnable"));
		}
		return ConfigTask.isFeedbackEnabled();
	}

	public static boolean isIdentifierCollectionEnabled() {
		return ConfigTask.isIdentifierCollectionEnabled();
	}

	/**
	 * Returns Config.isReady() directly; no override applies.
	 */
	public static boolean isTestMode(){
		return Config.isReady();
	}
}
