import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EnemiesTest {
	/** Puts an enemy shot just above the player, flying down onto it. */
	static void shootAtPlayer() {
		GameScreen.enemyShotX[0] = GameScreen.playerX + 5;
		GameScreen.enemyShotY[0] = GameScreen.playerY - 6;
		GameScreen.enemyShotDir[0] = 1;
		GameScreen.enemyShotFrames[0] = 8;
		GameScreen.enemyShotLevel[0] = 1;
		// The state is set last so that the game thread never sees a live shot that still has old
		// position or direction.
		GameScreen.enemyShotState[0] = 2;
	}

	@Test
	public void enemiesPatrolChaseAndShootAndTheLastLifeEndsTheGame() throws Exception {
		GameScreen screen = Phone.startGame();
		GameScreen.invulnerability = 10000; // no deaths in this test
		// up and down in column 1 of stage 1-1, between the walls of rows 1 and 5
		Phone.await(() -> GameScreen.enemyY[0] == 48);
		Phone.await(() -> GameScreen.enemyY[0] == 47);
		assertEquals(12, GameScreen.enemyX[0]);

		// a chaser closes in on the player along the bottom row
		GameScreen.enemyMovement[0] = 2;
		GameScreen.enemyX[0] = 0;
		GameScreen.enemyY[0] = 108;
		Phone.await(() -> GameScreen.enemyX[0] > 6);

		// a shot that hits costs a life: the player respawns in the bottom row
		GameScreen.enemyDelay[0] = 10000; // the enemy stands still, out of the way
		GameScreen.enemyY[0] = 0;
		// Clear all eight enemy shots so that only the shot placed below can hit.
		for (int q = 0; q < 8; q++) {
			GameScreen.enemyShotState[q] = 0;
		}
		GameScreen.playerY = 60;
		// The hit must count this time, and bombs at 1 shows that losing a life refills them to 3.
		GameScreen.invulnerability = 0;
		GameScreen.bombs = 1;
		shootAtPlayer();
		Phone.await(() -> GameScreen.lives == 2);
		Phone.await(() -> GameScreen.playerState == 2);
		assertEquals(108, GameScreen.playerY);
		assertEquals(3, GameScreen.bombs);

		// a hit while invulnerable after the respawn does nothing
		shootAtPlayer();
		Phone.await(() -> GameScreen.enemyShotState[0] == 0);
		assertEquals(2, GameScreen.playerState);

		// Wait out the respawn invulnerability, or the final shot would do nothing.
		Phone.await(() -> GameScreen.invulnerability == 0);
		GameScreen.lives = 1;
		GameScreen.score = 770;
		shootAtPlayer();
		Phone.await(() -> GameScreen.state == 22);
		// Losing the last life saves the score as the high score: an int in record 1 of the store
		// "data".
		assertEquals(770, GameScreen.hi);
		RecordStore store = RecordStore.openRecordStore("data", false);
		assertEquals(770, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
		store.closeRecordStore();

		// Five on the game-over screen returns to the title with lives back at 3 and the high
		// score kept.
		Phone.press(screen, Canvas.KEY_NUM5);
		Phone.await(() -> GameScreen.state == 6);
		assertEquals(770, GameScreen.hi);
		assertEquals(3, GameScreen.lives);
	}
}
