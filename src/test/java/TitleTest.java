/*
 * Checks that the title has texts for keys t.25 to t.32 and that it takes its high score from an
 * int written with DataOutputStream into the record store named data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TitleTest {
	@Test
	public void titleShowsTextsAndHighScoreFromRecordStore() throws Exception {
		Phone.start();
		for (int key : new int[] {25, 26, 27, 28, 29, 30, 31, 32}) {
			assertFalse(GameScreen.texts.getValue("t." + key).startsWith("null"));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeInt(4321);
		// The second argument creates the store if needed, so the record can be added here.
		RecordStore store = RecordStore.openRecordStore("data", true);
		store.addRecord(bytes.toByteArray(), 0, 4);
		store.closeRecordStore();

		// Going back to state 0 makes the title load again and read the new record.
		GameScreen.state = 0; // the title again, as after an info screen
		Phone.await(() -> GameScreen.state == 6);
		assertEquals(4321, GameScreen.hi);
	}
}
