import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet class
 */
public class wolfs extends MIDlet {
	/** An indentifier, such specifier for current Displayable Image or Canvas */
	public static Display display;

	/** GameScreen class is the main screen */
	private GameScreen screen = new GameScreen(this);

	/** Constructor to prepare Display */
	public wolfs() {
		this.display = Display.getDisplay(this);
	}

	/**
	 * Set the game screen as Display's current
	 */
	public void startApp() {
		display.setCurrent(screen);
	}

	public void pauseApp() {
	}

	/**
	 * Release the game screen and destroy
	 * @param unconditional A flag to indicate unconditional or not
	 */
	public void destroyApp(boolean unconditional) {
		screen.releaseResources();
		notifyDestroyed();
	}
}
