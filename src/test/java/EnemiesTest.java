import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EnemiesTest {
	/** Puts an enemy shot just above the player, flying down onto it. */
	static void shootAtPlayer() {
		GameScreen.iqx[0] = GameScreen.statex + 5;
		GameScreen.iqy[0] = GameScreen.node - 6;
		GameScreen.iqvec[0] = 1;
		GameScreen.iqcadr[0] = 8;
		GameScreen.iqlevel[0] = 1;
		GameScreen.iqvis[0] = 2;
	}

	@Test
	public void enemiesPatrolChaseAndShootAndTheLastLifeEndsTheGame() throws Exception {
		GameScreen screen = Phone.startGame();
		GameScreen.scall = 10000; // no deaths in this test
		// up and down in column 1 of stage 1-1, between the walls of rows 1 and 5
		Phone.await(() -> GameScreen.iry[0] == 48);
		Phone.await(() -> GameScreen.iry[0] == 47);
		assertEquals(12, GameScreen.irx[0]);

		// a chaser closes in on the player along the bottom row
		GameScreen.irax[0] = 2;
		GameScreen.irx[0] = 0;
		GameScreen.iry[0] = 108;
		Phone.await(() -> GameScreen.irx[0] > 6);

		// a shot that hits costs a life: the player respawns in the bottom row
		GameScreen.irstep[0] = 10000; // the enemy stands still, out of the way
		GameScreen.iry[0] = 0;
		for (int q = 0; q < 8; q++) {
			GameScreen.iqvis[q] = 0;
		}
		GameScreen.node = 60;
		GameScreen.scall = 0;
		GameScreen.bombs = 1;
		shootAtPlayer();
		Phone.await(() -> GameScreen.liv == 2);
		Phone.await(() -> GameScreen.stadia == 2);
		assertEquals(108, GameScreen.node);
		assertEquals(3, GameScreen.bombs);

		// a hit while invulnerable after the respawn does nothing
		shootAtPlayer();
		Phone.await(() -> GameScreen.iqvis[0] == 0);
		assertEquals(2, GameScreen.stadia);

		Phone.await(() -> GameScreen.scall == 0);
		GameScreen.liv = 1;
		GameScreen.score = 770;
		shootAtPlayer();
		Phone.await(() -> GameScreen.state == 22);
		assertEquals(770, GameScreen.hi);
		RecordStore store = RecordStore.openRecordStore("data", false);
		assertEquals(770, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
		store.closeRecordStore();

		Phone.press(screen, Canvas.KEY_NUM5);
		Phone.await(() -> GameScreen.state == 6);
		assertEquals(770, GameScreen.hi);
		assertEquals(3, GameScreen.liv);
	}
}
