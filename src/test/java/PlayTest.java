import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
	@Test
	public void playerMovesIsStoppedByWallsAndShootsAnEnemy() {
		GameScreen screen = Phone.startGame();
		GameScreen.invulnerability = 10000; // no deaths in this test
		GameScreen.enemyDelay[0] = 10000; // the stage's enemy stands still
		GameScreen.enemyX[0] = 42;
		GameScreen.enemyY[0] = 24;

		// moving up fires upward; the shot hits the enemy 36 pixels above
		GameScreen.playerY = 60;
		Phone.press(screen, Canvas.KEY_NUM2);
		Phone.await(() -> GameScreen.playerY < 60);
		// Moving also sets the firing direction; 0 is up.
		assertEquals(0, GameScreen.dir);
		Phone.await(() -> GameScreen.score == 10);
		assertEquals(1, GameScreen.enemiesDestroyed);

		// stage 1-1 has a wall at column 0, row 5: moving up from row 7 stops at row 6
		GameScreen.playerX = 0;
		GameScreen.playerY = 84;
		screen.keyPressed(Canvas.KEY_NUM2);
		Phone.await(() -> GameScreen.playerY == 72);
		// Holding on for another 500 ms shows the wall stops the player and is not just slow
		// movement.
		Phone.sleep(500);
		screen.keyReleased(Canvas.KEY_NUM2);
		assertEquals(72, GameScreen.playerY);

		// a shot fired up from row 7 stops at that wall and misses the enemy behind it
		Phone.await(() -> GameScreen.enemyState[0] == 0);
		GameScreen.playerY = 84;
		GameScreen.enemyX[0] = 0;
		GameScreen.enemyY[0] = 40;
		GameScreen.enemyState[0] = 2;
		screen.keyPressed(Canvas.KEY_NUM2);
		// The player's shots use slots 0 to 3.
		Phone.await(() -> GameScreen.shotState[0] + GameScreen.shotState[1] + GameScreen.shotState[2] + GameScreen.shotState[3] > 0);
		screen.keyReleased(Canvas.KEY_NUM2);
		Phone.await(() -> GameScreen.shotState[0] + GameScreen.shotState[1] + GameScreen.shotState[2] + GameScreen.shotState[3] == 0);
		// The score must stay at 10 because the enemy behind the wall is not hit.
		Phone.sleep(300);
		assertEquals(10, GameScreen.score);
	}
}
