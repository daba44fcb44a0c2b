/*
 * Pauses a running game with the left soft key, which brings in resume and menu soft keys and
 * freezes the player and enemy; the left soft key resumes play, and the right soft key goes back
 * to the title with lives unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest {
	@Test
	public void leftSoftKeyPausesThenResumeGoesOnAndMenuReturnsToTheTitle() {
		GameScreen screen = Phone.startGame();
		GameScreen.invulnerability = 10000; // no deaths in this test
		Phone.press(screen, Phone.LEFT_SOFT);
		Phone.await(() -> screen.paused);
		assertTrue(screen.showSoftKeys);
		assertEquals(GameScreen.resumeCommand, screen.leftCommand);
		assertEquals(GameScreen.menuCommand, screen.rightCommand);

		// nothing moves while paused
		int enemyY = GameScreen.enemyY[0];
		// Raw press and release keep the key held for half a second, long enough to move a running
		// player.
		screen.keyPressed(Canvas.KEY_NUM2);
		Phone.sleep(500);
		screen.keyReleased(Canvas.KEY_NUM2);
		assertEquals(108, GameScreen.playerY);
		assertEquals(enemyY, GameScreen.enemyY[0]);

		Phone.press(screen, Phone.LEFT_SOFT);
		Phone.await(() -> !screen.paused);
		Phone.press(screen, Canvas.KEY_NUM2);
		Phone.await(() -> GameScreen.playerY < 108);

		Phone.press(screen, Phone.LEFT_SOFT);
		Phone.await(() -> screen.paused);
		Phone.press(screen, Phone.RIGHT_SOFT);
		Phone.await(() -> GameScreen.state == 6);
		assertEquals(3, GameScreen.lives);
	}
}
