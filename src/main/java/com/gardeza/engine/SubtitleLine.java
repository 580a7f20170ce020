/*
 * Holds one subtitle cue: a from/to span and its text, trimmed, then passed through
 * KissEngineRenderer.nativeTranslate.
 */
package com.gardeza.engine;

class SubtitleLine {
	long from, to;
	String text;

	public SubtitleLine(long from, long to, String text) {
		this.from = from;
		this.to = to;
		// Null text throws NullPointerException at trim(), before the native call runs.
		this.text = KissEngineRenderer.nativeTranslate(text.trim());
	}
}
