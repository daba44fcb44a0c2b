import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Starts the real MIDlet in a headless MicroEmulator, as the phone does, and drives its keys. */
public class Phone {
	/**
	 * Key codes of the left and right soft keys, passed straight to keyPressed.
	 */
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	public static GameScreen start() {
		// The emulator runs on its own thread so that start can poll for the game screen; "--rms
		// memory" keeps record stores in memory.
		new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "wolfs"})).start();
		// State 6 is the title menu, which every test starts from.
		await(() -> wolfs.display != null && wolfs.display.getCurrent() instanceof GameScreen && GameScreen.state == 6);
		return (GameScreen) wolfs.display.getCurrent();
	}

	/** Starts the phone and, from the title, a game; returns once play has begun. */
	public static GameScreen startGame() {
		GameScreen screen = start();
		press(screen, Canvas.KEY_NUM5);
		await(() -> GameScreen.state == 16);
		return screen;
	}

	/** Waits, a few seconds at most, until the condition holds. */
	public static void await(BooleanSupplier condition) {
		// Ten seconds at most, polled every 10 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(10);
		}
	}

	/** Holds a key long enough for the key thread to see it, then lets a tick pass. */
	public static void press(GameScreen screen, int key) {
		screen.keyPressed(key);
		// 50 ms lets the key thread see the key down; 150 ms after release lets a tick pass before
		// the next step.
		sleep(50);
		screen.keyReleased(key);
		sleep(150);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked so that callers and lambdas need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
