/*
 * Checks that sound 0 plays once a game starts and stops when a paused game returns to the title,
 * and that after menu item 1 sets soundMuted to 1, none of sounds 0 to 5 plays in a new game.
 */
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundTest {
	@Test
	public void stageTunePlaysOnlyWhileSoundIsOn() {
		GameScreen screen = Phone.startGame();
		Phone.await(() -> screen.isSoundPlaying(0));

		// pause, then back to the menu: the tune stops
		Phone.press(screen, Phone.LEFT_SOFT);
		Phone.await(() -> screen.paused);
		Phone.press(screen, Phone.RIGHT_SOFT);
		Phone.await(() -> GameScreen.state == 6);
		assertFalse(screen.isSoundPlaying(0));

		Phone.press(screen, Canvas.KEY_NUM6);
		Phone.await(() -> GameScreen.menuItem == 1);
		Phone.press(screen, Canvas.KEY_NUM5);
		Phone.await(() -> GameScreen.soundMuted == 1);
		Phone.press(screen, Canvas.KEY_NUM4);
		Phone.await(() -> GameScreen.menuItem == 0);
		Phone.press(screen, Canvas.KEY_NUM5);
		Phone.await(() -> GameScreen.state == 16);
		for (int i = 0; i < 6; i++) {
			assertFalse(screen.isSoundPlaying(i));
		}
	}
}
