import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StagesTest {
	@Test
	public void topClearsAStageBossesAZoneAndStageThirtyTheGame() {
		GameScreen screen = Phone.startGame();
		GameScreen.invulnerability = 10000; // no deaths in this test

		// reaching the top row loads the next stage, with one more bomb
		GameScreen.playerY = 2;
		Phone.press(screen, Canvas.KEY_NUM2);
		Phone.await(() -> GameScreen.level == 1 && GameScreen.playerY == 108);
		// Clearing a stage raises the bombs from 3 to 4.
		assertEquals(4, GameScreen.bombs);
		Phone.await(() -> GameScreen.state == 16);

		// stage 1-6 is a boss stage: the top does not clear it, destroying its bosses does
		GameScreen.level = 4;
		GameScreen.playerY = 2;
		Phone.press(screen, Canvas.KEY_NUM2);
		Phone.await(() -> GameScreen.level == 5 && GameScreen.state == 16);
		GameScreen.invulnerability = 10000;
		assertEquals(2, GameScreen.enemyState[1]);
		assertEquals(1, GameScreen.enemySize[1]);
		GameScreen.playerY = 0;
		Phone.sleep(300);
		assertEquals(5, GameScreen.level);

		int score = GameScreen.score;
		int lives = GameScreen.lives;
		// Both bosses, in slots 0 and 1, must be destroyed for the zone to end.
		GameScreen.enemyState[0] = 4;
		GameScreen.enemyState[1] = 4;
		Phone.await(() -> GameScreen.state == 26);
		assertEquals(6, GameScreen.level);
		assertEquals(lives + 1, GameScreen.lives);
		assertEquals(6, GameScreen.bombs);
		// Example: 20 + 500 + 6 bombs × 100 = 1120 points added, plus one life.
		assertEquals(score + 20 + 500 + 6 * 100, GameScreen.score);

		// clearing stage 30 ends the game with the all-done screen
		Phone.await(() -> GameScreen.state == 16);
		GameScreen.invulnerability = 10000;
		// Level 29 is stage 30; once no enemy is left, it ends the game on state 22 with level 30.
		GameScreen.level = 29;
		for (int i = 0; i < 4; i++) {
			GameScreen.enemyState[i] = 0;
		}
		Phone.await(() -> GameScreen.state == 22);
		assertEquals(30, GameScreen.level);
	}
}
