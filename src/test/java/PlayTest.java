import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
	@Test
	public void playerMovesIsStoppedByWallsAndShootsAnEnemy() {
		GameScreen screen = Phone.startGame();
		GameScreen.scall = 10000; // no deaths in this test
		GameScreen.irstep[0] = 10000; // the stage's enemy stands still
		GameScreen.irx[0] = 42;
		GameScreen.iry[0] = 24;

		// moving up fires upward; the shot hits the enemy 36 pixels above
		GameScreen.node = 60;
		Phone.press(screen, Canvas.KEY_NUM2);
		Phone.await(() -> GameScreen.node < 60);
		assertEquals(0, GameScreen.dir);
		Phone.await(() -> GameScreen.score == 10);
		assertEquals(1, GameScreen.reac);

		// stage 1-1 has a wall at column 0, row 5: moving up from row 7 stops at row 6
		GameScreen.statex = 0;
		GameScreen.node = 84;
		screen.keyPressed(Canvas.KEY_NUM2);
		Phone.await(() -> GameScreen.node == 72);
		Phone.sleep(500);
		screen.keyReleased(Canvas.KEY_NUM2);
		assertEquals(72, GameScreen.node);

		// a shot fired up from row 7 stops at that wall and misses the enemy behind it
		Phone.await(() -> GameScreen.irvis[0] == 0);
		GameScreen.node = 84;
		GameScreen.irx[0] = 0;
		GameScreen.iry[0] = 40;
		GameScreen.irvis[0] = 2;
		screen.keyPressed(Canvas.KEY_NUM2);
		Phone.await(() -> GameScreen.pqvis[0] + GameScreen.pqvis[1] + GameScreen.pqvis[2] + GameScreen.pqvis[3] > 0);
		screen.keyReleased(Canvas.KEY_NUM2);
		Phone.await(() -> GameScreen.pqvis[0] + GameScreen.pqvis[1] + GameScreen.pqvis[2] + GameScreen.pqvis[3] == 0);
		Phone.sleep(300);
		assertEquals(10, GameScreen.score);
	}
}
