/*
 * Opens two info screens from the title menu and closes each again: item 2, chosen with 5, shows
 * state 50, and item 3, chosen with the left soft key, shows state 51; both return to the title,
 * state 6.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InfoScreensTest {
	@Test
	public void eachInfoScreenOpensAndGoesBackToTheTitle() {
		GameScreen screen = Phone.start();
		Phone.press(screen, Canvas.KEY_NUM6);
		Phone.press(screen, Canvas.KEY_NUM6);
		Phone.await(() -> GameScreen.menuItem == 2);
		Phone.press(screen, Canvas.KEY_NUM5);
		Phone.await(() -> GameScreen.state == 50);
		Phone.press(screen, Canvas.KEY_NUM5);
		// Leaving the info screen also puts the menu back on item 0.
		Phone.await(() -> GameScreen.state == 6 && GameScreen.menuItem == 0);

		Phone.press(screen, Canvas.KEY_NUM4);
		Phone.await(() -> GameScreen.menuItem == 4);
		Phone.press(screen, Canvas.KEY_NUM4);
		Phone.await(() -> GameScreen.menuItem == 3);
		Phone.press(screen, Phone.LEFT_SOFT);
		Phone.await(() -> GameScreen.state == 51);
		Phone.press(screen, Phone.LEFT_SOFT);
		Phone.await(() -> GameScreen.state == 6);
	}
}
