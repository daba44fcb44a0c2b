import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BombTest {
	@Test
	public void fiveThrowsABombUpwardThatBlastsAnEnemy() {
		GameScreen screen = Phone.startGame();
		GameScreen.invulnerability = 10000; // no deaths in this test
		GameScreen.enemyDelay[0] = 10000; // the stage's enemy stands still, 36 pixels above the player
		GameScreen.enemyX[0] = 42;
		GameScreen.enemyY[0] = 72;
		assertEquals(3, GameScreen.bombs);

		Phone.press(screen, Canvas.KEY_NUM5);
		Phone.await(() -> GameScreen.bombs == 2);
		// State 4 is reached with the bomb at the enemy's row, y 72; the blast then destroys the
		// enemy for 10 points.
		Phone.await(() -> GameScreen.bombState == 4);
		assertEquals(72, GameScreen.bombY);
		Phone.await(() -> GameScreen.score == 10);
		assertEquals(1, GameScreen.enemiesDestroyed);
		Phone.await(() -> GameScreen.bombState == 0);

		// one bomb in the air at a time
		Phone.press(screen, Canvas.KEY_NUM5);
		Phone.await(() -> GameScreen.bombs == 1);
		// A second press while the bomb is still out must not use up a bomb; 300 ms gives the key
		// thread time to act on it.
		Phone.press(screen, Canvas.KEY_NUM5);
		Phone.sleep(300);
		assertEquals(1, GameScreen.bombs);
	}
}
