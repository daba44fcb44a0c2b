import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BombTest {
	@Test
	public void fiveThrowsABombUpwardThatBlastsAnEnemy() {
		GameScreen screen = Phone.startGame();
		GameScreen.scall = 10000; // no deaths in this test
		GameScreen.irstep[0] = 10000; // the stage's enemy stands still, 36 pixels above the player
		GameScreen.irx[0] = 42;
		GameScreen.iry[0] = 72;
		assertEquals(3, GameScreen.bombs);

		Phone.press(screen, Canvas.KEY_NUM5);
		Phone.await(() -> GameScreen.bombs == 2);
		Phone.await(() -> GameScreen.effvis == 4);
		assertEquals(72, GameScreen.effy);
		Phone.await(() -> GameScreen.score == 10);
		assertEquals(1, GameScreen.reac);
		Phone.await(() -> GameScreen.effvis == 0);

		// one bomb in the air at a time
		Phone.press(screen, Canvas.KEY_NUM5);
		Phone.await(() -> GameScreen.bombs == 1);
		Phone.press(screen, Canvas.KEY_NUM5);
		Phone.sleep(300);
		assertEquals(1, GameScreen.bombs);
	}
}
