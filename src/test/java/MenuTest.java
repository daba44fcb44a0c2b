/*
 * Walks the title menu, where 6 steps right and 4 steps left through five items, wrapping at both
 * ends without leaving the title, state 6; 5 on item 0 starts play, state 16, at level 0.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
	@Test
	public void rightAndLeftCycleTheFiveItemsAndFiveChooses() {
		GameScreen screen = Phone.start();
		for (int item : new int[] {1, 2, 3, 4, 0}) {
			Phone.press(screen, Canvas.KEY_NUM6);
			Phone.await(() -> GameScreen.menuItem == item);
		}
		Phone.press(screen, Canvas.KEY_NUM4);
		Phone.await(() -> GameScreen.menuItem == 4);
		Phone.press(screen, Canvas.KEY_NUM4);
		Phone.await(() -> GameScreen.menuItem == 3);
		assertEquals(6, GameScreen.state);

		// Two steps right from item 3 wrap to item 0.
		Phone.press(screen, Canvas.KEY_NUM6);
		Phone.press(screen, Canvas.KEY_NUM6);
		Phone.await(() -> GameScreen.menuItem == 0);
		Phone.press(screen, Canvas.KEY_NUM5);
		Phone.await(() -> GameScreen.state == 16);
		assertEquals(0, GameScreen.level);
	}
}
