package com.gardeza.engine;

import com.android.vending.expansion.zipfile.APEZProvider;

/**
 * Serves the files of the game's expansion zip, such as movie clips, to readers like the video
 * view.
 */
public class KissContentProvider extends APEZProvider {
}
