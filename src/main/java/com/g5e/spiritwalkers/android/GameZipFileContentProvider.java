/*
 * Declares KissContentProvider under this package's class name, adding no members or overrides.
 */
package com.g5e.spiritwalkers.android;

import com.gardeza.engine.KissContentProvider;

public class GameZipFileContentProvider extends KissContentProvider {

}
