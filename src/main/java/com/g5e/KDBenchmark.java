package com.g5e;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Recorded benchmark results by device name (Build.MODEL); a higher score is a faster device.
 * "iphone4" is the reference that decides whether double-resolution assets are worth loading.
 */
public class KDBenchmark {
	/** Names the device this runs on. */
	public static final String SELF = "self";

	/**
	 * Each row is a name, then a score. Names are matched exactly against Build.MODEL, case
	 * included, and a repeated name keeps its last score.
	 */
	private static final Object[][] RESULTS = {
		{ "iphone4", 100 },
		{ "Nexus One", 62 },
		{ "Nexus S", 78 },
		{ "Galaxy Nexus", 131 },
		{ "Nexus 7", 176 },
		{ "GT-I9000", 74 },
		{ "GT-I9100", 118 },
		{ "GT-I9300", 205 },
		{ "GT-P1000", 70 },
		{ "GT-P7500", 122 },
		{ "Kindle Fire", 96 },
		{ "HTC Desire", 58 },
		{ "HTC Sensation", 104 },
		{ "MB860", 92 },
		{ "Xoom", 110 },
	};

	private final Map<String, Integer> m_Results = new HashMap<String, Integer>();

	public KDBenchmark() {
		for (Object[] result : RESULTS)
			m_Results.put((String)result[0], (Integer)result[1]);
	}

	/** The recorded result, null when the device has none. */
	public Integer get(String device) {
		// A device literally named "self" can't be looked up. A null name gives null.
		return m_Results.get(SELF.equals(device) ? Build.MODEL : device);
	}
}
