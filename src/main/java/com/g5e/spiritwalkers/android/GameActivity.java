/*
 * Subclasses KissEngineActivity in this package, always calling its constructor with the flag
 * true.
 */
package com.g5e.spiritwalkers.android;

import com.gardeza.engine.KissEngineActivity;

public class GameActivity extends KissEngineActivity {
	public GameActivity() {
		super(true);
	}
}
