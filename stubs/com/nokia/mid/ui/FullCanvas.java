/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas
 * that turns full-screen mode on in its constructor and names the left soft key's
 * code, nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	// Key code of the left soft key
	public static final int KEY_SOFTKEY1 = -6;

	/**
	 * Unlike Nokia's FullCanvas, which throws IllegalStateException on addCommand, this stub
	 * accepts commands.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
