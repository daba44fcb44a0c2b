// Stand-in for the Nokia UI API's FullCanvas, which a Nokia phone provides and no
// registry serves: a Canvas that takes the whole screen (MIDP 2.0 full-screen mode).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub accepts addCommand and setCommandListener, which the real
 * class rejects with IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
