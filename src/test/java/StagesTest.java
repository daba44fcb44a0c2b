import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StagesTest {
	@Test
	public void topClearsAStageBossesAZoneAndStageThirtyTheGame() {
		GameScreen screen = Phone.startGame();
		GameScreen.scall = 10000; // no deaths in this test

		// reaching the top row loads the next stage, with one more bomb
		GameScreen.node = 2;
		Phone.press(screen, Canvas.KEY_NUM2);
		Phone.await(() -> GameScreen.level == 1 && GameScreen.node == 108);
		assertEquals(4, GameScreen.bombs);
		Phone.await(() -> GameScreen.state == 16);

		// stage 1-6 is a boss stage: the top does not clear it, destroying its bosses does
		GameScreen.level = 4;
		GameScreen.node = 2;
		Phone.press(screen, Canvas.KEY_NUM2);
		Phone.await(() -> GameScreen.level == 5 && GameScreen.state == 16);
		GameScreen.scall = 10000;
		assertEquals(2, GameScreen.irvis[1]);
		assertEquals(1, GameScreen.irsiz[1]);
		GameScreen.node = 0;
		Phone.sleep(300);
		assertEquals(5, GameScreen.level);

		int score = GameScreen.score;
		int lives = GameScreen.liv;
		GameScreen.irvis[0] = 4;
		GameScreen.irvis[1] = 4;
		Phone.await(() -> GameScreen.state == 26);
		assertEquals(6, GameScreen.level);
		assertEquals(lives + 1, GameScreen.liv);
		assertEquals(6, GameScreen.bombs);
		assertEquals(score + 20 + 500 + 6 * 100, GameScreen.score);

		// clearing stage 30 ends the game with the all-done screen
		Phone.await(() -> GameScreen.state == 16);
		GameScreen.scall = 10000;
		GameScreen.level = 29;
		for (int i = 0; i < 4; i++) {
			GameScreen.irvis[i] = 0;
		}
		Phone.await(() -> GameScreen.state == 22);
		assertEquals(30, GameScreen.level);
	}
}
