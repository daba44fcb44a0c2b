/*
 * Checks that choosing the last title item shuts the game down: the loop stops, the MIDlet is
 * unregistered from the emulator, the loaded images are dropped and the key thread ends.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitReleasesTheGameAndTellsThePhone() throws Exception {
		GameScreen screen = Phone.start();
		// From item 0, moving left wraps round to item 4.
		Phone.press(screen, Canvas.KEY_NUM4);
		Phone.await(() -> GameScreen.menuItem == 4);
		Phone.press(screen, Canvas.KEY_NUM5);
		Phone.await(() -> !screen.running);
		Phone.await(() -> MIDletBridge.getMIDletContext(screen.midlet) == null);
		assertNull(GameScreen.images[31]);
		GameScreen.keyThread.join(2000);
		assertFalse(GameScreen.keyThread.isAlive());
	}
}
