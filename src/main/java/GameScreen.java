/*
 * Runs a small top-down shooting game on a MIDP canvas using two threads. A key-polling thread ORs
 * held keys and rising edges into shared static fields every 16 ms, and the game loop in run
 * consumes them once per 100 ms tick. Each tick, updateState advances the screen state machine in
 * state; in state 16 the loop then moves the player, enemies, shots and bomb, and finally draws
 * that state's frame into bufferGraphics. Sprites are queued as id/x/y triples and blitted after
 * the tiles, and the 10x8 map of 12-pixel cells is repainted only where dirty marks ask for it.
 * Stages come from one resource file, the best score is kept in a record store, and Nokia tone
 * melodies play on short-lived threads.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Game state sits in static fields, which the key thread, the game loop and commandAction read and
 * write directly; only the sound and command entry points are synchronized.
 */
public class GameScreen extends SoftKeyCanvas implements Runnable,
		CommandListener, SoundListener {

	public boolean active = false;
	public static IniResources texts;
	public static Command startCommand;
	public static Command resumeCommand;
	public static Command menuCommand;
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static int MAX_WIDTH;
	public static int MAX_HEIGHT;
	public static int keysNow;      // keys held during the last tick
	/**
	 * Held-key bits ORed in by the polling thread since the last tick; run copies it into keysNow
	 * and clears it, so a key held for only part of a tick still counts.
	 */
	public static int keysAccum;
	public static int keysPressed;  // keys newly pressed during the last tick
	/**
	 * Rising-edge bits gathered by the polling thread; run moves them into keysPressed once per
	 * tick, so menu and bomb actions fire once per press rather than once per held tick.
	 */
	public static int keysEdge;
	public static int frameReady; // Frame ready flag
	public static Random random;
	/**
	 * Codes step 0, 2, 4 (title), 6 (menu), 8 (stage setup), 12 and 14 (ready banner), then 16
	 * (play); 18, 20 and 22 are the end screens, 24 and 26 follow each group of six stages, and 50
	 * and 51 are the two text screens reached from the menu.
	 */
	public static int state; // Current state
	/**
	 * Handshake between run's per-state drawing and updateState: run sets it once the one-off
	 * drawing is finished, and updateState waits for it before leaving the state, so a stage is
	 * drawn once before the banner appears.
	 */
	public static int stepDone; // Frame of the current state has been drawn
	public static int stateTimer; // State timer
	public static int stageCleared; // Stage cleared flag
	/**
	 * Ranges 0..29 during play; every sixth stage (level % 6 == 5) is a boss stage that is cleared
	 * by destroying every enemy instead of reaching the top row.
	 */
	public static int level;
	public static int lives; // Lives
	public static int bombs;
	public static int deaths;
	public static int enemiesDestroyed; // Enemies destroyed
	public static int wol;
	/**
	 * 2 means playing, 4 means just hit, and 6 means respawn after the explosion delay.
	 */
	public static int playerState; // Player state
	/**
	 * 0 up, 1 down, 2 left, 3 right, 4 exploding; it is also added to the base sprite index when
	 * the player is drawn.
	 */
	public static int dir; // Player direction
	public static int playerDelay; // Player delay timer
	/**
	 * Counts down once per tick; the player sprite is skipped on odd values, which makes it blink.
	 */
	public static int invulnerability; // Invulnerability timer
	/**
	 * Pixel position of the top-left corner of the 12-pixel player sprite inside the 96x120
	 * playfield.
	 */
	public static int playerX; // Player x
	public static int playerY; // Player y
	public static int animationCounter; // Animation counter
	public static int fireDelay; // Auto-fire delay

	// Enemies
	public static int[] enemyState;
	/**
	 * Taken from two bits of the stage data: 0 is a small enemy that moves and aims; any other
	 * value is a big enemy that stays put and fires downward.
	 */
	public static int[] enemySize;
	/**
	 * Uses the same direction codes as dir, plus 5, which hides a destroyed enemy from
	 * drawEnemies.
	 */
	public static int[] enemyDir;
	public static int[] enemyDelay;
	public static int[] enemyX;
	public static int[] enemyY;
	/**
	 * Current leg of a patrol (0 forward, 1 back), or an ever-growing counter whose low bit picks
	 * the axis while chasing.
	 */
	public static int[] enemyPhase;
	public static int[] enemyAnimation;
	/**
	 * For small enemies: 0 patrols vertically, 1 patrols horizontally, and any other value chases
	 * the player.
	 */
	public static int[] enemyMovement;
	/**
	 * Raw stage byte whose high nibble is the respawn column and low nibble the respawn row, both
	 * in 12-pixel cells.
	 */
	public static int[] enemyRespawnCell;
	public static int[] enemyRespawns;

	// Player shots
	public static int[] shotState;
	/**
	 * The player-shot arrays are indexed together; a slot is free when shotState is 0 and in
	 * flight when it is 2.
	 */
	public static int[] shotX;
	public static int[] shotY;
	public static int[] shotDir;
	public static int[] shotFrames;

	// Enemy shots
	public static int[] enemyShotState;
	/**
	 * Eight enemy-shot slots laid out like the player shots, plus enemyShotLevel: 1 for small
	 * enemies and 2 for big ones, passed to canFly to decide which tiles stop the shot.
	 */
	public static int[] enemyShotX;
	public static int[] enemyShotY;
	public static int[] enemyShotDir;
	public static int[] enemyShotFrames;
	public static int[] enemyShotLevel;

	// Bomb effect
	public static int bombState;
	/**
	 * bombState is 0 when idle, 2 while the bomb rises and 4 while it explodes; bombFrame counts
	 * ticks inside the current phase.
	 */
	public static int bombX;
	public static int bombY;
	public static int bombFrame;

	public static int score;
	public static int hi; // best score
	public static int trama = 0;
	public static int menuItem; // Selected menu item
	public static int bonusCounter;
	public static String text;
	/**
	 * Tile codes 0..15 come from stage nibbles: codes below 11 block walking and codes below 7
	 * stop ordinary shots; 14 and 15 are painted as flat colour, and every other code is used as
	 * an image index.
	 */
	public static int[][] map; // Field [Vertical][Horizontal]
	/**
	 * 1 marks a cell that a sprite covered this frame, so redrawDirty restores its tile before the
	 * next frame.
	 */
	public static int[][] dirty; // Cells to redraw
	public static short soundId = -1;
	public static boolean enabled = true;
	public static long lastTick;
	public static short frameCount = 0;
	/**
	 * Indices 0..13 are drawn as map tiles, and higher indices are sprites and status-panel
	 * images.
	 */
	public static Image[] images = new Image[41];
	/**
	 * 0 means sound is on; the menu toggles it between 0 and 1.
	 */
	public static int soundMuted;
	public static int tik = 0;
	public static byte[] buffer2 = new byte[64];
	public static int MenuQuality = 0;
	/**
	 * Flat list of id, x, y triples filled by queueSprite and the shot drawers, with room for 100
	 * sprites per frame.
	 */
	public static short[] drawQueue = new short[300];
	public static int drawQueueLength = 0;
	public static Font font;
	public static Thread keyThread;
	/**
	 * Forces redrawDirty to repaint every cell once; it is set on entering play so the ready
	 * banner is erased.
	 */
	public boolean redrawAll = false;

	private Sound[] sounds;
	/**
	 * Loop counts passed to Sound.play per slot; slots 0 and 1 use 0, and only those slots get the
	 * listener that restarts them.
	 */
	private static final int[] soundLoops = { 0, 0, 1, 1, 1, 1 };
	private int[] soundStates = new int[6]; // Sounds states
	public int playingSound = -1;
	private boolean soundPending = false;
	private int soundVolume = 0;
	private static final String[] soundNames = { "0", "1", "2", "3", "4", "5" };
	public wolfs midlet;
	public boolean running, paused;
	public int pendingSound = -1; // Melody to restart after pause
	/**
	 * Ticks spent on the end screen; state 22 returns to the title after more than 50 (about five
	 * seconds).
	 */
	public int waitCounter = 0;

	/**
	 * Builds a fixed 120x120 layout, loads the texts and commands, allocates every array, then
	 * loads sounds and images before starting the key thread and the game loop. The arrays must
	 * exist before resetGame runs and before either thread starts.
	 */
	public GameScreen(wolfs midlet) {
		this.midlet = midlet;
		SCREEN_WIDTH = 120;
		SCREEN_HEIGHT = 120;
		MAX_WIDTH = SCREEN_WIDTH;
		MAX_HEIGHT = SCREEN_HEIGHT;

		random = new Random();
		try {
			texts = new IniResources(midlet, "/data/t.txt"); // open INI set
		} catch (IOException e1) {
		}

		// Create commands
		startCommand = new Command(texts.getValue("t.0"), Command.SCREEN, 1);
		resumeCommand = new Command(texts.getValue("t.1"), Command.SCREEN, 1);
		menuCommand = new Command(texts.getValue("t.2"), Command.SCREEN, 2);

		// Set default state
		state = 0;
		stepDone = 0;
		frameReady = 0;

		// Create arrays
		enemyState = new int[4];
		enemySize = new int[4];
		enemyDir = new int[4];
		enemyDelay = new int[4];
		enemyX = new int[4];
		enemyY = new int[4];
		enemyPhase = new int[4];
		enemyAnimation = new int[4];
		enemyMovement = new int[4];
		enemyRespawnCell = new int[4];
		enemyRespawns = new int[4];
		shotState = new int[4];
		shotX = new int[4];
		shotY = new int[4];
		shotDir = new int[4];
		shotFrames = new int[4];
		enemyShotState = new int[8];
		enemyShotX = new int[8];
		enemyShotY = new int[8];
		enemyShotDir = new int[8];
		enemyShotFrames = new int[8];
		enemyShotLevel = new int[8];
		// Ten rows by eight columns of 12-pixel cells make a 96x120 playfield, which leaves x
		// 96..119 for the status panel.
		map = new int[10][8];
		dirty = new int[10][8];

		resetGame();
		wol = 0;
		loadSounds(); // Load sounds

		//load pictures
		for (int file = 0; file < images.length; file++) {
			try {
				// A missing or broken image leaves its slot null.
				images[file] = Image.createImage("/img/" + file + ".png");
			} catch (Exception e) {
			}
		}

		// Start key polling thread
		this.running = true;
		// Polls the canvas key state about every 16 ms, so a 100 ms game tick sees about six
		// samples ORed together.
		keyThread = new Thread() {
			public int kstate;
			public int previous;

			public void run() {
				keysAccum = 0;
				keysEdge = 0;
				while (running) {
					previous = kstate;
					kstate = takeKeyState();
					// Keeps only bits that turned on since the last poll; for example previous
					// 0b0100 and now 0b0110 give 0b0010, the newly pressed key only.
					keysEdge |= (kstate ^ previous) & kstate; // rising
					keysAccum |= kstate;
					try {
						Thread.sleep(16);
					} catch (Exception e) {
					}
				}
			}
		};
		keyThread.start();
		new Thread(this).start();

		this.setCommandListener(this);
	}

	/**
	 * Stops every melody, records 0 or 4 as the melody to resume after a pause, then plays the
	 * requested slot with 1 and 4 swapped: asking for 1 plays sounds[4] and asking for 4 plays
	 * sounds[1].
	 */
	public synchronized void playSound(int id) {
		try {
			for (int i = 0; i < sounds.length; i++) {
				// The listener is detached before stopping, so this stop does not go through
				// soundStateChanged's restart.
				sounds[i].setSoundListener(null);
				sounds[i].stop();
			}
			if (id == 0 || id == 4) {
				pendingSound = id; // restarted after pause
			} else {
				pendingSound = -1;
			}
			if (id == 1) {
				id = 4;
			} else if (id == 4) {
				id = 1; // swapping sounds
			}
			sounds[id].play(soundLoops[id]);
			// The loop count is looked up after the swap, so only slots 0 and 1 get the restart
			// listener.
			if (soundLoops[id] == 0)
				sounds[id].setSoundListener(this); // finished
		} catch (Exception e) {
		}
	}

	/**
	 * Restarts the first two melodies two seconds after they stop.
	 */
	public void soundStateChanged(Sound s, int state) {
		// Runs on whatever thread delivers the event and blocks it for the two-second pause before
		// replaying.
		if ((s == sounds[0]) || (s == sounds[1])) // active phrases
			if (state == Sound.SOUND_STOPPED) { // completion
				try {Thread.sleep(2000);} catch (Exception e) {}
				try {s.play(0);} catch (Exception e) {} // Restart sound playback
			}
	}

	/**
	 * Load ringtone melodies from resources.
	 */
	public void loadSounds() {
		// A melody that fails to load leaves its slot null.
		sounds = new Sound[6];
		for (int i = 0; i < sounds.length; i++) {
			try {
				sounds[i] = new Sound(readResource("/sound/" + soundNames[i]
						+ ".ott"), Sound.FORMAT_TONE);
				System.gc();
			} catch (Exception e) {}
		}
	}

	/**
	 * Read resource to byte array.
	 */
	public byte[] readResource(String resName) {
		// Copies the resource one byte at a time until read returns -1; any failure, including a
		// missing resource, ends in the catch and the method returns null.
		ByteArrayOutputStream content = null;
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream(resName);
			content = new ByteArrayOutputStream();
			int c = is.read();
			while (c >= 0) {
				content.write(c);
				c = is.read();
			}
			return content.toByteArray();
		} catch (Exception e) {
		} finally {
			try {is.close();} catch (Exception e) {}
			try {content.close();} catch (Exception e) {}
		}
		return null;
	}

	/**
	 * Pauses play when the canvas is hidden, so an incoming call or a menu switch does not let
	 * enemies keep moving.
	 */
	public void hideNotify() {
		pauseGame(true);
		resetKeyState();
	}

	/**
	 * Game loop: it spins with 1 ms sleeps until 100 ms have passed since lastTick, then snapshots
	 * the keys, runs updateState, simulates play in state 16, draws the current state and flushes
	 * the sprite queue.
	 */
	public void run() {
		font = bufferGraphics.getFont(); // font initialization

		paused = false;
		while (running) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
			} // cpu time-sharing

			// For example, with lastTick at 1000 the loop keeps skipping until the clock reads
			// 1100 or more, which gives at most ten ticks per second.
			if (System.currentTimeMillis() - lastTick < 100) {
				continue;
			} // 10 frames per second
			lastTick = System.currentTimeMillis(); // timestamp
			// Update key states
			keysNow = keysAccum;
			keysAccum = 0;
			keysPressed = keysEdge;
			keysEdge = 0;
			// Give generator a shake
			random.nextInt();

			// Update state
			Graphics g = bufferGraphics;

			// Runs before the simulation and before the drawing switch, so a state change made
			// here is simulated and drawn in this same tick.
			updateState(g);

			// Simulate gameplay
			if (!paused && state == 16) {
				// While playerDelay is non-zero, input and player logic are frozen and the delay
				// only counts down; the explosion uses this for 20 ticks.
				if (playerDelay == 0) {
					// The keys are tested in the order left, right, up, down, so a later key wins
					// dir; a diagonal moves 2 px on both axes when each step is allowed.
					if ((keysNow & 4) != 0) { // LEFT
						dir = 2;
						if (canMove(playerX, playerY, 0)) playerX -= 2;
					}
					if ((keysNow & 8) != 0) { // RIGHT
						dir = 3;
						if (canMove(playerX, playerY, 1)) playerX += 2;
					}
					if ((keysNow & 1) != 0) { // UP
						dir = 0;
						if (canMove(playerX, playerY, 2)) playerY -= 2;
					}
					if ((keysNow & 2) != 0) { // DOWN
						dir = 1;
						if (canMove(playerX, playerY, 3)) playerY += 2;
					}

					switch (playerState) {
					case 2: // Normal game
						if (invulnerability != 0) invulnerability--;

						if (stageCleared == 0) {
							// On a boss stage, clearing is checked before firing, so the tick that
							// clears the stage skips the rest of the player logic.
							if ((level + 1) % 6 == 0) {
								// Boss stage: cleared when all enemies are gone
								boolean allCleared = true;
								for (int i = 0; i < 4; i++) {
									if (enemyState[i] != 0) {
										allCleared = false;
									}
								}
								if (allCleared) {
									stageCleared = 1;
									break;
								}
							} else if (playerY <= 0) {
								stageCleared = 1;
								break;
							}
						}

						// Any direction key fires
						if ((keysNow & 0xf) != 0) {
							// With a direction held the counter goes 0 (fire, reset to 2), 2, 1, 0
							// (fire), which gives one shot every three ticks; releasing all keys
							// resets it to 0, so the next press fires at once.
							if (fireDelay-- == 0) {
								fireDelay = 2;
								// Takes the first free slot of four; when all four are in flight
								// no shot is fired.
								for (int i = 0; i < 4; i++) {
									if (shotState[i] == 0) {
										shotState[i] = 2;
										if (dir == 0) {
											shotX[i] = playerX + 5;
											shotY[i] = playerY + 1;
										} else if (dir == 1) {
											shotX[i] = playerX + 5;
											shotY[i] = playerY + 8;
										} else if (dir == 2) {
											shotX[i] = playerX + 1;
											shotY[i] = playerY + 4;
										} else {
											shotX[i] = playerX + 10;
											shotY[i] = playerY + 4;
										}
										shotDir[i] = dir;
										shotFrames[i] = 8;
										break;
									}
								}
							}
						} else {
							fireDelay = 0; // reset if no FIRE
						}

						// Launch a bomb
						if ((keysPressed & 0x10) != 0 && bombs != 0 && bombState == 0) {
							bombs--;
							bombState = 2;
							bombX = playerX;
							bombY = playerY;
							bombFrame = 0;
							break;
						}

						// The player's hurtbox is the 6x6 square 3 px inside the sprite.
						if (invulnerability == 0 && hitEnemy(playerX + 3, playerY + 3, 6, 6) != -1) {
							playerDelay = 0;
							playerState = 4;
						}
						break;
					case 4: // Start of explosion
						dir = 4;
						// With a 20-tick delay the explosion shows for about two seconds before
						// case 6 respawns the player.
						playerDelay = 20;
						playerState = 6;
						playSoundIfOn(2); // Explosion sound
						break;
					case 6: // Respawn
						deaths++;
						// When lives reaches 0, updateState switches to game over on the next
						// tick.
						lives--;
						dir = 0;
						playerDelay = 0;
						invulnerability = 15;
						fireDelay = 0;
						// Searches the bottom row outward from the centre, in columns 3, 4, 2, 5,
						// 1, 6, 0, 7, and uses the first walkable cell (above 10); if none is
						// walkable, playerX keeps its old value.
						for (int i = 0; i < 4; i++) {
							if (map[9][3 - i] > 10) {
								playerX = 12 * (3 - i);
								break;
							}
							if (map[9][4 + i] > 10) {
								playerX = 12 * (4 + i);
								break;
							}
						}
						playerY = 108;
						bombs = 3;
						playerState = 2;
						// The stage melody restarts only while lives remain, so the game-over tune
						// is not overlapped.
						if (lives > 0) {
							if ((level + 1) % 6 == 0) {
								playSoundIfOn(4);
							} else {
								playSoundIfOn(0);
							}
						}
						break;
					default:
						break;
					}
				} else {
					playerDelay--;
				}

				// Logic of enemies
				for (int i = 0; i < 4; i++) {
					if (enemyDelay[i] == 0) {
						switch (enemyState[i]) {
						case 2: // Active
							// At level 0 the chance is 1 in 45 per tick, and at level 29 it is 1
							// in 16; the 0xffff mask keeps the dividend non-negative.
							if ((random.nextInt() & 0xffff) % (45 - level) == 0) {
								for (int q = 0; q < 8; q++) {
									if (enemyShotState[q] == 0) {
										enemyShotState[q] = 2;
										// Big enemies always fire straight down with level-2 shots
										// that live 14 frames, so those shots pass through
										// everything but tile 0.
										if (enemySize[i] != 0) {
											enemyShotX[q] = enemyX[i] + 5;
											enemyShotY[q] = enemyY[i] + 6;
											enemyShotDir[q] = 1;
											enemyShotFrames[q] = 14;
											enemyShotLevel[q] = 2;
											break;
										}
										if (enemyDir[i] == 0) {
											enemyShotX[q] = enemyX[i] + 5 + 1;
											enemyShotY[q] = enemyY[i] + 1;
										} else if (enemyDir[i] == 1) {
											enemyShotX[q] = enemyX[i] + 5 + 1;
											enemyShotY[q] = enemyY[i] + 8;
										} else if (enemyDir[i] == 2) {
											enemyShotX[q] = enemyX[i] + 1;
											enemyShotY[q] = enemyY[i] + 4 - 1;
										} else {
											enemyShotX[q] = enemyX[i] + 10;
											enemyShotY[q] = enemyY[i] + 4 - 1;
										}
										enemyShotDir[q] = enemyDir[i];
										enemyShotFrames[q] = 8;
										enemyShotLevel[q] = 1;
										break;
									}
								}
							}
							// Only small enemies move; big ones keep the position set at load or
							// respawn time.
							if (enemySize[i] == 0) {
								if (enemyMovement[i] == 0) { // Patrol up and down
									// Moves one pixel per tick until canMove refuses, then flips
									// the phase; the reversal uses up a tick without moving.
									if (enemyPhase[i] == 0) {
										if (canMove(enemyX[i], enemyY[i], 3)) {
											enemyY[i]++;
											enemyDir[i] = 1;
											break;
										}
										enemyPhase[i] = 1;
										break;
									}
									if (canMove(enemyX[i], enemyY[i], 2)) {
										enemyY[i]--;
										enemyDir[i] = 0;
										break;
									}
									enemyPhase[i] = 0;
									break;
								}
								if (enemyMovement[i] == 1) { // Patrol left and right
									if (enemyPhase[i] == 0) {
										if (canMove(enemyX[i], enemyY[i], 1)) {
											enemyX[i]++;
											enemyDir[i] = 3;
											break;
										}
										enemyPhase[i] = 1;
										break;
									}
									if (canMove(enemyX[i], enemyY[i], 0)) {
										enemyX[i]--;
										enemyDir[i] = 2;
										break;
									}
									enemyPhase[i] = 0;
									break;
								}
								// Chase the player, alternating axes
								if ((enemyPhase[i]++ & 1) == 0) {
									if (enemyY[i] > playerY) {
										if (canMove(enemyX[i], enemyY[i], 2)) {
											enemyY[i]--;
											enemyDir[i] = 0;
										}
										break;
									}
									if (enemyY[i] < playerY && canMove(enemyX[i], enemyY[i], 3)) {
										enemyY[i]++;
										enemyDir[i] = 1;
									}
									break;
								}
								if (enemyX[i] > playerX) {
									if (canMove(enemyX[i], enemyY[i], 0)) {
										enemyX[i]--;
										enemyDir[i] = 2;
									}
									break;
								}
								if (enemyX[i] < playerX && canMove(enemyX[i], enemyY[i], 1)) {
									enemyX[i]++;
									enemyDir[i] = 3;
								}
							}
							break;
						case 4: // Hit
							enemyDir[i] = 4; // Explosion animation
							enemyDelay[i] = 8; // Pause
							enemyState[i] = 6;
							// Score is awarded here, one tick after the hit, so each destroyed
							// enemy adds 10 points.
							score += 10;
							break;
						case 6: // Exploded
							enemyDir[i] = 5;
							enemyDelay[i] = 0;
							enemyState[i] = 0; // Become inactive
							if (enemyRespawns[i] != 0) { // Respawns left
								enemyRespawns[i]--;
								// The random respawn delay is 5 to 14 ticks.
								enemyDelay[i] = 5 + (random.nextInt() & 0xffff) % 10;
								enemyState[i] = 8;
							}
							break;
						case 8: // Reappear
							// For example a cell byte of 0x35 puts the enemy at x 36 and y 60
							// before any big-enemy offset.
							enemyX[i] = 12 * ((enemyRespawnCell[i] >> 4) & 0x0f);
							enemyY[i] = 12 * ((enemyRespawnCell[i] >> 0) & 0x0f);
							// Mirrors loadStage: big enemies are shifted 6 px along the axis
							// chosen by enemyMovement.
							if (enemySize[i] != 0) {
								enemyDir[i] = 0;
								if (enemyMovement[i] == 0) {
									enemyX[i] = enemyX[i] + 6;
								} else {
									enemyY[i] = enemyY[i] + 6;
								}
							} else {
								enemyDir[i] = 1;
							}
							enemyState[i] = 2;
							break;
						default:
							break;
						}
					} else {
						enemyDelay[i]--;
					}
				}

				// Player shots
				for (int q = 0; q < 4; q++) {
					switch (shotState[q]) {
					case 2:
						// check collision with enemies
						int hit = hitEnemy(shotX[q], shotY[q], 2, 2);
						if (hit != -1) {
							// Marking the enemy as 4 hands it to the enemy loop above on the next
							// tick, which plays the explosion and adds the score.
							enemyState[hit] = 4;
							enemyDelay[hit] = 0;
							shotState[q] = 0;
							enemiesDestroyed++;
							break;
						}
						// Once the 8-frame lifetime runs out the slot is freed, but the move below
						// still runs this tick.
						if (shotFrames[q]-- == 0) {
							shotState[q] = 0;
						}
						// Move shot
						if (shotDir[q] == 0) {
							// Checks the point just ahead of the shot; canFly at level 0 stops it
							// on tiles below 7 or past the screen edge, and the shot moves 4 px
							// per tick.
							if (canFly(shotX[q], shotY[q] - 4, 2, 0)) {
								shotY[q] -= 4; // Move UP
								break;
							}
							shotState[q] = 0;
							break;
						}
						if (shotDir[q] == 1) {
							if (canFly(shotX[q], shotY[q] + 5, 3, 0)) {
								shotY[q] += 4; // Move DOWN
								break;
							}
							shotState[q] = 0;
							break;
						}
						if (shotDir[q] == 2) {
							if (canFly(shotX[q] - 4, shotY[q], 0, 0)) {
								shotX[q] -= 4; // Move LEFT
								break;
							}
							shotState[q] = 0;
							break;
						}
						if (shotDir[q] == 3) {
							if (canFly(shotX[q] + 5, shotY[q], 1, 0)) {
								shotX[q] += 4; // Move RIGHT
								break;
							}
							shotState[q] = 0;
						}
						break;
					default:
						break;
					}
				}

				// Enemy shots
				for (int q = 0; q < 8; q++) {
					switch (enemyShotState[q]) {
					case 2:
						// Enemy shots skip the test during invulnerability; hitPlayer also ignores
						// them unless playerState is 2.
						if (invulnerability == 0 && hitPlayer(enemyShotX[q], enemyShotY[q], 2, 2)) {
							playerDelay = 0;
							playerState = 4;
							enemyShotState[q] = 0; // Stop rocket
							break;
						}
						if (enemyShotFrames[q]-- == 0) {
							enemyShotState[q] = 0;
						}
						// Enemy shots move 3 px per tick, which is slower than the player's 4 px.
						int shotLevel = enemyShotLevel[q];
						if (enemyShotDir[q] == 0) {
							if (canFly(enemyShotX[q], enemyShotY[q] - 4, 2, shotLevel)) {
								enemyShotY[q] -= 3; // Move UP
								break;
							}
							enemyShotState[q] = 0;
							break;
						}
						if (enemyShotDir[q] == 1) {
							if (canFly(enemyShotX[q], enemyShotY[q] + 5, 3, shotLevel)) {
								enemyShotY[q] += 3; // Move DOWN
								break;
							}
							enemyShotState[q] = 0;
							break;
						}
						if (enemyShotDir[q] == 2) {
							if (canFly(enemyShotX[q] - 4, enemyShotY[q], 0, shotLevel)) {
								enemyShotX[q] -= 3; // Move LEFT
								break;
							}
							enemyShotState[q] = 0;
							break;
						}
						if (enemyShotDir[q] == 3) {
							if (canFly(enemyShotX[q] + 5, enemyShotY[q], 1, shotLevel)) {
								enemyShotX[q] += 3; // Move RIGHT
								break;
							}
							enemyShotState[q] = 0;
						}
						break;
					default:
						break;
					}
				}

				// Logic of bomb effect
				switch (bombState) {
				case 2: // Flying
					// Level 3 ignores tiles, so the bomb only stops at the top edge; it rises 4 px
					// per tick.
					if (canFly(bombX, bombY, 2, 3)) {
						bombY -= 4;
						// The old value is compared, so the bomb explodes on the ninth rising
						// tick, about 36 px above where it was thrown.
						if (bombFrame++ == 8) {
							bombFrame = 0;
							bombState = 4;
						}
						break;
					}
					bombState = 0;
					break;
				case 4: // Exploding
					// The explosion tests a 12x12 area for four ticks and destroys at most one
					// enemy per tick.
					if (bombFrame++ < 4) {
						int hit = hitEnemy(bombX, bombY, 12, 12);
						if (hit != -1) {
							enemyState[hit] = 4;
							enemyDelay[hit] = 0;
							enemiesDestroyed++;
						}
						break;
					}
					bombState = 0;
					break;
				default:
					break;
				}
			}

			frameReady = 1; // Draw new frame

			// Draw frame according to current state
			switch (state) {
			// Draws the status panel frame, the stage label and the bomb icon, then the stage
			// tiles; stepDone lets updateState move on to the banner next tick.
			case 8: // Game Init
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setColor(0x000000);
				g.fillRect(96, 0, 30, 120);
				g.setColor(0x54541D);
				g.drawRect(96, 0, 23, 119);
				g.setColor(0xffffff);
				// The label is group-stage, so level 7 shows "2-2".
				g.drawString((level / 6 + 1) + "-" + (level % 6 + 1), 100, 14, 20);
				g.drawImage(images[30], 99, 100, 20);
				loadStage(g, level);// Load new stage
				stepDone = 1;
				break;
			case 10: // Load next stage
				if (level < 30) {
					loadStage(g, level);
					g.setColor(0xFFFFFF);
					g.fillRect(97, 25, 22, 12);
					g.setColor(0x000000);
					// draw level number
					g.drawString((level / 6 + 1) + "-" + (level % 6 + 1), 100, 38, 20);
					stageCleared = 0;// Stage not yet cleared
				}
				stepDone = 1;
				break;
			case 16: // Gameplay
				drawStatusBar(g);
				redrawDirty(g);
				// While the player explodes (dir 4) the player is drawn first, so enemies and
				// shots appear over the explosion.
				if (dir != 4) {
					drawEnemies(g);
					drawShots(g);
					drawPlayer(g);
					drawEnemyShots(g);
				} else {
					drawPlayer(g);
					drawEnemyShots(g);
					drawEnemies(g);
					drawShots(g);
				}
				drawSpecEffect(g);
				break;
			case 18: // Game over
				clearScreen(g);
				text = texts.getValue("t.15");
				g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 32, 20);
				queueSprite(42, 70, 24);
				queueSprite(54, 70, 18);
				queueSprite(66, 70, 23);
				text = texts.getValue("t.16") + String.valueOf(score);
				g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 100, 36);
				// The best score is saved when it is beaten, which happens once because hi then
				// equals score.
				if (hi < score) {
					hi = score;
					saveHighScore("data", hi);
				}
				stepDone = 1;
				break;
			// After drawing its text this case falls into case 22 and also draws the blinking
			// sprite on the first tick.
			case 20: // All stages completed
				clearScreen(g);
				g.drawString(texts.getValue("t.18"), 18, 32, 36);
				g.drawString(texts.getValue("t.19"), 13, 46, 36);
				text = texts.getValue("t.20");
				g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 72, 36);
				text = "" + score;
				g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 90, 36);
				text = texts.getValue("t.15");
				g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 114, 36);
				if (hi < score) {
					hi = score;
					saveHighScore("data", hi);
				}
				stepDone = 1;
				// falls through
			case 22: {
				int shift;
				// The shift alternates every five counts; with no lives left the extra increment
				// below doubles the rate, so the game-over letters wobble faster.
				if (++animationCounter % 10 < 5) {
					shift = 0;
				} else {
					shift = 1;
				}
				if (lives == 0) {
					queueSprite(42 - shift, 70, 24);
					queueSprite(54, 70, 18);
					queueSprite(66 + shift, 70, 23);
					animationCounter++;
				} else if (shift == 0) {
					queueSprite(28, 60, 20);
				} else {
					queueSprite(28, 60, 15);
				}
				break;
			}
			case 24: // Group of stages completed
				if (stepDone == 0) {
					clearScreen(g);
					// Uses the group number just finished, because level has already been advanced
					// past the boundary.
					String s1 = texts.getValue("t.22") + (level / 6);
					g.drawString(s1, (SCREEN_WIDTH - g.getFont().stringWidth(s1)) / 2, 50, 36);
					String s2 = texts.getValue("t.23");
					g.drawString(s2, (SCREEN_WIDTH - g.getFont().stringWidth(s2)) / 2, 66, 36);
					String s3 = texts.getValue("t.24");
					g.drawString(s3, (SCREEN_WIDTH - g.getFont().stringWidth(s3)) / 2, 82, 36);
					queueSprite(54, 94, 15);
					stepDone = 1;
					// For example, finishing a group with 4 bombs adds 500 + 400 = 900 points.
					score = score + 500 + bombs * 100;
				}
				// falls through
			case 26:
				// Shares animationCounter with drawPlayer and the end screens and alternates two
				// sprites every five counts.
				if (++animationCounter % 10 < 5) {
					queueSprite(54, 94, 20);
					break;
				}
				queueSprite(54, 94, 15);
				break;
			case 28:
				if (stepDone == 0) {
					clearScreen(g);
					text = texts.getValue("t.15");
					g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 60, 20);
					stepDone = 1;
				}
				break;
			default:
				break;
			}
			flushDrawQueue();

			System.gc(); // free memory
		}
	}

	/**
	 * Leaves white selected, so the text drawn next shows on the black background.
	 */
	public void clearScreen(Graphics g) {
		// Clear screen with black color
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
	}

	/**
	 * Advances the screen state machine by one tick and draws overlays for screens that redraw
	 * every tick; run calls it before the gameplay step and before its own drawing switch.
	 */
	private void updateState(Graphics g) {

		switch (state) {
		case 0:
			hi = readHighScore("data");// Read best score from RMS
			state = 2; // Next step
			break;
		case 2:
			state = 4;
			break;
		// Draws the title once and moves straight to the menu, which redraws its own parts every
		// tick.
		case 4: // Title screen
			g.setColor(0xB4B414);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.drawImage(images[31], 0, 0, 20);
			g.setColor(0x000000);
			text = texts.getValue("t.25");
			g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 62, 20);
			text = String.valueOf(hi);
			g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 74, 20);
			text = texts.getValue("t.26");
			g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 118, 36);
			state = 6;
			menuItem = 0;
			break;
		case 6: // Main menu
			removeCommand(startCommand);

			g.drawImage(images[31], 0, 0, 20);

			g.setColor(0xFFFFFF);
			text = texts.getValue("t.25");
			g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 62, 20);

			text = String.valueOf(hi);
			g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 74, 20);

			g.setColor(0x000000);
			text = texts.getValue("t.26");
			g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 118, 36);

			// Main menu drawer routine
			g.setColor(0x000000);

			if (menuItem == 0) {text = texts.getValue("t.27");}//start
			if (menuItem == 1) {
				if (soundMuted == 0) { text = texts.getValue("t.28");
				} else { text = texts.getValue("t.29");}
			}
			if (menuItem == 2) {text = texts.getValue("t.30");}
			if (menuItem == 3) {text = texts.getValue("t.31");}
			if (menuItem == 4) {text = texts.getValue("t.32");}

			// A black copy drawn one pixel right and down, then the white copy on top, gives the
			// menu item a shadow.
			g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2 + 1, 103, 36);// shadow
			g.setColor(0xFFFFFF);
			g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 102, 36);

			// Check if key has been pressed
			if ((keysPressed & 4) != 0 && --menuItem < 0) {
				menuItem = 4;
			}

			if ((keysPressed & 8) != 0 && ++menuItem > 4) {
				menuItem = 0;
			}

			// Either key bit 0x10 or 0x40 confirms the selected item.
			if ((keysPressed & 0x50) != 0) {
				stepDone = 0;
				if (menuItem == 0) { 	// New game starting
					addCommand(startCommand);
					state = 8;
					score = 0;
					bonusCounter = 0;
					playSoundIfOn(0);
				} else {
					if (menuItem == 1) {
						// Toggles between 0 and 1: 0 becomes -1 and is corrected to 1, and 1
						// becomes 0.
						if (--soundMuted < 0) { soundMuted = 1; }
					}
					if (menuItem == 2) {
						state = 50;
					}
					if (menuItem == 3) {
						state = 51;
					}
					if (menuItem == 4) {
						midlet.destroyApp(true);
						midlet.notifyDestroyed(); // Exit game
					}
				}
			}
			break;

		case 8: // Stage drawn
			drawStatusBar(g);

			// Waits for run to set stepDone after drawing the stage, then shows the ready banner
			// for 10 ticks.
			if (stepDone != 0) {
				if (((level + 1) % 6) == 0) {
					playSoundIfOn(4);
				}
				stageCleared = 0;
				stateTimer = 10;
				stepDone = 0;
				state = 12;
			}
			break;

		case 10:
			drawStatusBar(g);
			if (stepDone != 0) {
				System.gc();
				stateTimer = 10;
				stepDone = 0;
				state = 12;
			}
			break;

		case 12:
			drawEnemies(g);
			drawPlayer(g);
			queueSprite(16, 40, 38);
			drawStatusBar(g);
			// Counts 10, 9, ..., 0 and then switches to the second banner phase with 4 ticks.
			if (stateTimer == 0) {
				stateTimer = 4;
				state = 14;
				break;
			}
			stateTimer--;
			break;

		case 14:
			drawEnemies(g);
			drawPlayer(g);
			drawStatusBar(g);

			if (stateTimer == 0) {
				// The first play frame repaints every cell, which wipes the banner sprite from the
				// back buffer.
				redrawAll = true;
				state = 16;
			} else {
				queueSprite(16, 40, 38);
			}
			stateTimer--;
			break;

		case 16: // Play game's state
			stepDone = 0;

			// Cycles the timer through 0..5 during play; drawStatusBar derives its blink from it.
			if (stateTimer++ > 4) {
				stateTimer = 0;
			}

			// Check if game has been finished
			if (lives == 0) { // No more lives
				stateTimer = 100;
				state = 18;
				break;
			}
			// Check if stage has been cleared
			if (stageCleared == 1) {
				playerState = 2;
				if (bombs < 9) {
					bombs++;
				}

				// Now check if it was last stage
				if (++level >= 30) {
					stateTimer = 100;
					state = 20;
					break;
				}

				// Every sixth stage gives an extra life (capped at 9), recentres the player at x
				// 42 and holds the group screen for 50 ticks; on ordinary stages playerX carries
				// over because loadStage resets only playerY.
				if (level % 6 == 0) {
					if (lives < 9) {
						lives++;
					}
					playerX = 42;
					stateTimer = 50;
					state = 24;
					break;
				}
				state = 8;
			}
			break;

		case 18:
			if (stepDone != 0) {
				playSoundIfOn(3);
				waitCounter = 0;
				animationCounter = 0;
				state = 22;
			}
			break;

		case 20:
			if (stepDone != 0) {
				playSoundIfOn(5);
				waitCounter = 0;
				animationCounter = 0;
				state = 22;
			}
			break;

		case 22: // Wait for a key or timeout
			waitCounter++;
			// Any new press, or more than 50 ticks, returns to the title with a fresh game.
			if (keysPressed == 0 && waitCounter <= 50) {
				break;
			}
			resetGame();
			state = 4;
			break;

		case 24:
			if (stepDone != 0) {
				playSoundIfOn(1);
				animationCounter = 0;
				state = 26;
			}
			break;

		case 26:
			// After the 50-tick wait, it also waits until isSoundPlaying(1) is false before
			// restarting the stage melody and loading the next stage.
			if (stateTimer == 0) {
				if (!isSoundPlaying(1) && stepDone != 0) {
					stepDone = 0;
					playSoundIfOn(0);
					state = 8;
				}
				break;
			}
			stateTimer--;
			break;

		case 28:
			if ((keysPressed & 0x10) != 0) {
				resetGame();
				state = 4;
			}
			break;

		case 30:
			menuItem = 0;
			MenuQuality = 0;
			state = 32;
			break;

		case 50:
			g.setColor(0x000000);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// Shifts the help text 24 px up; the translation is undone before the soft-key label,
			// which is placed against the untranslated bottom edge.
			g.translate(0, -24);
			g.setColor(0xFFFFFF);

			text = texts.getValue("t.34");
			g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 25, 20);
			text = texts.getValue("t.35");
			g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 40, 20);
			text = texts.getValue("t.36");
			g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 55, 20);

			g.setColor(0x00FFFF);
			text = texts.getValue("t.37");
			g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 70, 20);
			text = texts.getValue("t.38");
			g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 85, 20);
			text = texts.getValue("t.39");
			g.drawString(text, (SCREEN_WIDTH - font.stringWidth(text)) / 2, 100, 20);
			g.translate(0, 24);
			// Drawing soft keys
			text = texts.getValue("t.2");
			g.setColor(255, 255, 255);
			g.drawString(text, 1, height - 3 - g.getTranslateY(), 36);

			if ((keysPressed & 0x50) != 0) {
				// Returning to state 0 reloads the best score and goes back through the title
				// screen.
				state = 0;
			}
			break;

		case 51:
			clearScreen(g);
			text = texts.getValue("t.41");
			g.drawString(text, originX, 10, 20);

			text = texts.getValue("t.44");
			g.drawString(text, originX, 30, 20);
			text = texts.getValue("t.45");
			g.drawString(text, originX, 42, 20);
			text = texts.getValue("t.46");
			g.drawString(text, originX, 54, 20);
			text = texts.getValue("t.47");
			g.drawString(text, originX, 69, 20);
			text = texts.getValue("t.48");
			g.drawString(text, originX, 81, 20);

			// Drawing soft keys
			text = texts.getValue("t.2");
			g.setColor(255, 255, 255);
			g.drawString(text, 1, height - 3 - g.getTranslateY(), 36);

			if ((keysPressed & 0x50) != 0)
				state = 0;
			break;

		default:
			break;
		}
	}

	/**
	 * Restores a new-game player and clears enemies, the bomb and the dirty map; score is zeroed
	 * separately when a game starts from the menu, and shots are cleared by loadStage.
	 */
	public void resetGame() {
		stageCleared = 0;
		level = 0;
		lives = 3;
		bombs = 3;
		deaths = 0;
		enemiesDestroyed = 0;
		wol = 0;
		for (int q = 0; q < 10; q++) {
			for (int n = 0; n < 8; n++) {
				dirty[q][n] = 0;
			}
		}
		playerState = 2;
		dir = 0;
		playerDelay = 0;
		invulnerability = 0;
		playerX = 42;
		playerY = 108;
		animationCounter = 0;
		fireDelay = 0;
		for (int i = 0; i < 4; i++) enemyState[i] = 0;
		bombState = 0;
	}

	/**
	 * Clears every shot and the bomb, reads stage data from MP.STG into map and the enemy arrays,
	 * then paints all 80 tiles onto g; a read error leaves the remaining data from the previous
	 * stage.
	 */
	public void loadStage(Graphics g, int stage) {

		for (int i = 0; i < 4; i++) {
			enemyState[i] = 0;
		}

		for (int i = 0; i < 4; i++) {shotState[i] = 0;}

		for (int i = 0; i < 8; i++) {enemyShotState[i] = 0;}

		bombState = 0;

		playerY = 108;
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/data/MP.STG"));

			// Each stage takes 53 bytes
			dis.skip(stage * 53);
			byte b;
			for (byte y = 0; y < 10; y++) {
				for (byte x = 0; x < 4; x++) {
					b = dis.readByte();
					// Each byte packs two cells, high nibble first; for example 0x3E gives 3 on
					// the left and 14 on the right, and the mask cancels sign extension.
					map[y][2 * x + 0] = (b >> 4) & 0x0f;
					map[y][2 * x + 1] = (b >> 0) & 0x0f;
				}
			}
			// Number of enemies
			byte enemyCount = dis.readByte();
			for (int q = 0; q < 4; q++) {
				if (q < enemyCount) {// Enemy is to be placed in this slot
					b = dis.readByte();
					enemyX[q] = ((b >> 4) & 0x0f) * 12;// Convert to pixels
					enemyY[q] = ((b >> 0) & 0x0f) * 12;// Convert to pixels
					enemyRespawnCell[q] = dis.readByte(); // respawn position
					b = dis.readByte();
					// For example a flags byte of 0x52 gives size 1, movement 1 and 2 respawns.
					enemySize[q] = (b >> 6) & 3;
					enemyMovement[q] = (b >> 4) & 3;
					enemyRespawns[q] = b & 0x0f;
					enemyState[q] = 2;
				} else { // Not present
					enemyState[q] = 0;
				}
				// Big enemies are shifted 6 px right when movement is 0 and 6 px down otherwise,
				// and they face up.
				if (enemySize[q] != 0) {
					enemyDir[q] = 0;
					if (enemyMovement[q] == 0) {
						enemyX[q] = enemyX[q] + 6;
					} else {
						enemyY[q] = enemyY[q] + 6;
					}
				} else {
					enemyDir[q] = 1;
				}
				enemyDelay[q] = 0; // Init defaults for the enemy
				enemyPhase[q] = 0;
				enemyAnimation[q] = 0;
			}
			dis.close();
		} catch (IOException e) {
		}

		for (byte y = 0; y < 10; y++) {
			for (byte x = 0; x < 8; x++) {
				if (map[y][x] > 13) {
					if (map[y][x] == 15) {
						g.setColor(0x282828);
					} else {
						g.setColor(0xC8C86C);
					}
					g.fillRect(12 * x, 12 * y, 12, 12);
				} else {
					g.drawImage(images[map[y][x]], 12 * x, 12 * y, 20);
				}
			}
		}
	}

	/**
	 * Returns the first active enemy whose hitbox (x from enemyX+2 to +9, y from enemyY to
	 * enemyY+11, less 6 per size step) touches the box at (x, y) sized xs by ys, or -1. For
	 * example a size-1 enemy at y 60 can be hit only for y up to 65.
	 */
	public int hitEnemy(int x, int y, int xs, int ys) {
		for (int i = 0; i < 4; i++) {
			if (enemyState[i] == 2 && x + xs >= enemyX[i] + 2 && x <= enemyX[i] + 9
					&& y + ys >= enemyY[i] && y <= enemyY[i] + 11 - 6 * enemySize[i]) {
				return i;
			}
		}
		// No collision has been found
		return -1;
	}

	public boolean hitPlayer(int x, int y, int xs, int ys) {
		// Uses the same 8-pixel-wide hitbox as an enemy, and only counts while the player is in
		// the playing state.
		if (playerState == 2 && (x + xs >= playerX + 2) && (x <= playerX + 9)
				&& (y + ys >= playerY) && (y <= playerY + 11)) {
			return true;
		}
		return false;
	}

	/** Checks whether a 12x12 sprite at (x, y) can step in dir (0 left, 1 right, 2 up, 3 down). **/
	public boolean canMove(int x, int y, int dir) {
		// For example at (26, 36) going down: cell (2, 3) with offset 2 on x, so both map[4][2]
		// and map[4][3] must be 11 or more; a sprite that sits inside a cell and is not aligned to
		// it moves freely.
		int x1, y1, xo, yo;

		x1 = x / 12;// X block
		y1 = y / 12;// Y block

		xo = x % 12; // X offset in pixels inside block

		yo = y % 12;// Y offset in pixels inside block

		if (dir == 3) // DOWN
		{
			// 108 is the top of the last row (9 x 12); the right limit 84 is the last column (7 x
			// 12).
			if (y >= 108) {
				return false;
			} // bottom border

			if (yo == 0) {
				if (map[y1 + 1][x1 + 0] < 11) {
					return false;
				}
				if (xo != 0) {
					if (map[y1 + 1][x1 + 1] < 11) {
						return false;
					}
				}
			}
		} else if (dir == 1) { // RIGHT
			if (x >= 84) {
				return false;
			} // right border

			if (xo == 0) {
				if (map[y1 + 0][x1 + 1] < 11) {
					return false;
				}
				if (yo != 0) {
					if (map[y1 + 1][x1 + 1] < 11) {
						return false;
					}
				}
			}
		} else if (dir == 2) { // UP
			if (y <= 0) {
				return false;
			} // upper border
			if (yo == 0) {
				if (map[y1 - 1][x1 + 0] < 11) {
					return false;
				}
				if (xo != 0) {
					if (map[y1 - 1][x1 + 1] < 11) {
						return false;
					}
				}
			}
		} else if (dir == 0) { // LEFT
			if (x <= 0) {
				return false;
			} // left border

			if (xo == 0) {
				if (map[y1 + 0][x1 - 1] < 11) {
					return false;
				}
				if (yo != 0) {
					if (map[y1 + 1][x1 - 1] < 11) {
						return false;
					}
				}
			}
		}
		return true; // All is Ok!
	}

	/**
	 * Checks whether a projectile point (x, y) moving in dir stays on screen and
	 * is not blocked. Levels 0-1 are stopped by tiles below 7, level 2 only by
	 * tile 0, higher levels pass everything.
	 */
	public boolean canFly(int x, int y, int dir, int shotLevel) {
		if (dir == 3) {
			if (y > 118) {
				return false;
			}
		} else if (dir == 1) {
			if (x > 94) {
				return false;
			}
		} else if (dir == 2) {
			if (y < 0) {
				return false;
			}
		} else if (dir == 0 && x < 0) {
			return false;
		}

		if (shotLevel < 2) {
			// The probe point is mapped to one cell; for example (50, 30) tests map[2][4].
			if (map[y / 12][x / 12] < 7) {
				return false;
			}
		} else if (shotLevel < 3 && map[y / 12][x / 12] < 1) {
			return false;
		}
		return true;
	}

	// Redraw dirty cells
	public void redrawDirty(Graphics g) {
		// Repaints cells marked by this frame's sprites, or every cell when redrawAll is set, and
		// clears each mark once it is repainted.
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 8; x++) {
				if ((dirty[y][x] != 0) || redrawAll) {
					if (map[y][x] > 13) {
						if (map[y][x] == 15) {
							g.setColor(0x282828);
						} else {
							g.setColor(0xC8C86C);
						}
						g.fillRect(12 * x, 12 * y, 12, 12);
					} else {
						g.drawImage(images[map[y][x]], 12 * x, 12 * y, 20);
					}

					dirty[y][x] = 0;
				}
			}
		}
		redrawAll = false;
	}

	public void drawPlayer(Graphics g) {
		// Blinks while invulnerable
		if (invulnerability % 2 == 0) {
			int adding = 0;

			// Sprite ids 14..18 follow dir, and up or down walking adds 5 on two of every six
			// counts; the counter is shared with the end-screen animation.
			if (dir < 2 && ++animationCounter % 6 > 3) {
				adding = 5;
			}
			queueSprite(playerX, playerY, 14 + dir + adding);
			markDirty(g, playerX / 12, playerY / 12);
		}
	}

	public void drawEnemies(Graphics g) {
		for (int i = 0; i < 4; i++) {
			// Enemies in dir 5 are skipped; ids start at 21 plus dir, small walkers add 5 for the
			// walk frame, big enemies facing up add 7, and a big explosion is raised 5 px.
			if (enemyState[i] != 0 && enemyDir[i] != 5) {
				int adding = 0;
				int yOffset = 0;
				if (enemySize[i] == 0) {
					if (enemyDir[i] < 2 && ++enemyAnimation[i] % 6 > 3) {
						adding = 5;
					}
				} else {
					if (enemyDir[i] == 0) {
						adding = 7;
					}
					if (enemyDir[i] == 4) {
						yOffset = 5;
					}
				}
				queueSprite(enemyX[i], enemyY[i] - yOffset, 21 + enemyDir[i] + adding);
				markDirty(g, enemyX[i] / 12, (enemyY[i] - yOffset) / 12);
			}
		}
	}

	public void drawShots(Graphics g) {
		for (int q = 0; q < 4; q++) {
			if (shotState[q] != 0) {
				// Writes the triple directly with image id 32; enemy shots use 33.
				drawQueue[drawQueueLength++] = 32;
				drawQueue[drawQueueLength++] = (short) shotX[q];
				drawQueue[drawQueueLength++] = (short) shotY[q];
				markDirty(g, shotX[q] / 12, shotY[q] / 12);
			}
		}
	}

	public void drawEnemyShots(Graphics g) {
		for (int q = 0; q < 8; q++) {
			if (enemyShotState[q] != 0) {
				drawQueue[drawQueueLength++] = 33;
				drawQueue[drawQueueLength++] = (short) enemyShotX[q];
				drawQueue[drawQueueLength++] = (short) enemyShotY[q];
				markDirty(g, enemyShotX[q] / 12, enemyShotY[q] / 12);
			}
		}
	}

	public void drawSpecEffect(Graphics g) {
		int x = bombX;
		int y = bombY;
		if (bombState != 0) {
			if (bombState == 2) {
				// The four rising frames cycle through ids 34..37, and x sways by bombFrame - 8,
				// so frame 2 is drawn 3 px left of bombX.
				drawQueue[drawQueueLength++] = (short) (34 + (bombFrame & 3));
				if (bombFrame < 8) {
					x = bombX + 3 + (bombFrame - 8);
				} else {
					x = bombX + 3 - (bombFrame - 8);
				}
				drawQueue[drawQueueLength++] = (short) x;
				drawQueue[drawQueueLength++] = (short) y;
			} else if (bombState == 4) {
				queueSprite(bombX, bombY, 29);
			}
			markDirty(g, x / 12, y / 12);
		}
	}

	// Mark the 2x2 cells under a sprite for redrawing
	public void markDirty(Graphics g, int x, int y) {
		// x and y are cell coordinates of the sprite's top-left; four cells are marked because a
		// 12-pixel sprite can straddle two columns and two rows. For example a sprite at (30, 40)
		// marks cells x 2..3, y 3..4, clipped at the right and bottom edges.
		if (y + 0 < 10 && x + 0 < 8) {
			dirty[y + 0][x + 0] = 1;
		}
		if (y + 0 < 10 && x + 1 < 8) {
			dirty[y + 0][x + 1] = 1;
		}
		if (y + 1 < 10 && x + 0 < 8) {
			dirty[y + 1][x + 0] = 1;
		}
		if (y + 1 < 10 && x + 1 < 8) {
			dirty[y + 1][x + 1] = 1;
		}
	}

	// Drawing status bar (lives, bombs and stage icon)
	public void drawStatusBar(Graphics g) {
		// Blinks off the panel: the stage label box is blanked when blink is 0 and the stage icon
		// is hidden when blink is 3.
		int blink = stateTimer % 8;
		g.setColor(0x000000);
		g.fillRect(100, 54, 19, 19); // Background
		g.fillRect(110, 76, 9, 19); // Background
		g.fillRect(110, 66, 9, 19); // Background
		if (blink == 0) {	g.fillRect(97, 44, 22, 13);}
		g.fillRect(98, 100, 21, 16);
		g.setColor(0xFFFFFF);

		if (lives > 0) {
			// Shows reserve lives, the current one not included, so 3 lives display as 2.
			g.drawString("" + (lives - 1), 112, 79, 20);
		}

		g.drawString("" + bombs, 112, 100, 20);

		g.drawImage(images[30], 99, 100, 20);

		if (blink != 3) {
			if (((level + 1) % 6) == 0) {
				g.drawImage(images[40], 100, 56, 20);
			} else {
				g.drawImage(images[39], 100, 56, 20);
			}
		}
		queueSprite(98, 79, 16);
	}

	// Queue a sprite for drawing at the end of the frame
	private void queueSprite(int x, int y, int id) {
		// Sprites are drawn in queue order, so a later entry lands on top of an earlier one.
		drawQueue[drawQueueLength++] = (short) id;
		drawQueue[drawQueueLength++] = (short) x;
		drawQueue[drawQueueLength++] = (short) y;
	}

	private void flushDrawQueue() {
		// Blits every queued triple onto the back buffer, then repaint and serviceRepaints push
		// the frame to the screen before the next tick starts.
		int i = 0;
		while (i < drawQueueLength) {
			short v = drawQueue[i++];
			short x = drawQueue[i++];
			short y = drawQueue[i++];
			bufferGraphics.drawImage(images[v], x, y, 20);
		}
		drawQueueLength = 0;
		repaint();
		serviceRepaints();
	}

	// Read highest score from RMS
	private int readHighScore(String name) {
		int hi = 0;
		RecordStore recordStore = null;
		try {
			// Opening with create set to true makes an empty store on first run, which reads back
			// as 0.
			recordStore = RecordStore.openRecordStore(name, true);
			if (recordStore.getNumRecords() == 0) {
				hi = 0;
			} else {
				// The score is the first int of record 1.
				byte[] record = recordStore.getRecord(1);
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(record));
				hi = dis.readInt();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			hi = 0;
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception f) {
			}
		}
		return hi;
	}

	// Store score to RMS
	private void saveHighScore(String name, int hs) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(hs);
			byte[] ba = baos.toByteArray();
			try {
				// Record 1 is overwritten when it exists; otherwise addRecord creates it, and in a
				// new store the first record gets id 1.
				recordStore.setRecord(1, ba, 0, ba.length);
			} catch (InvalidRecordIDException e) {
				recordStore.addRecord(ba, 0, ba.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception f) {
			}
		}
	}

	// Stop sound playback
	public void pauseSounds(boolean b) {
		// Saves each sound's state and stops all of them; with b false, pendingSound is cleared so
		// a later resume does not restart a melody.
		if (sounds != null) {
			for (int i = 0; i < sounds.length; i++) {
				try {
					soundStates[i] = sounds[i].getState();
					if (!b) {
						pendingSound = -1;// Do not restart on resume
					}
					sounds[i].setSoundListener(null);
					sounds[i].stop();
				} catch (Exception e) {
				}
			}
		}
	}

	public void pauseGame(boolean b) {
		// If in gameplay, remove Command and pause
		if ((state == 16) || (state == 14) || (state == 12)) {
			super.showSoftKeys = true;
			paused = true;
			removeCommand(startCommand);
			addCommand(resumeCommand);
			addCommand(menuCommand);
			if (soundMuted == 0) { // Sound is on
				pauseSounds(b);
			}
		}
	}

	public synchronized void commandAction(Command command,
			Displayable displayable) {
		// The start command doubles as the pause key during play.
		if (command == startCommand && state == 16) {
			pauseGame(true);
		}

		if (command == resumeCommand) {
			paused = false;
			super.showSoftKeys = false;
			removeCommand(resumeCommand);
			addCommand(startCommand);
			removeCommand(menuCommand);
			// Restarts the remembered stage melody on its own thread, since playSound is
			// synchronized and may block.
			if (pendingSound != -1) {
				startSound(pendingSound);
			}
		}

		if (command == menuCommand) {
			paused = false;
			super.showSoftKeys = false;
			removeCommand(menuCommand);
			removeCommand(startCommand);
			removeCommand(resumeCommand);
			// Returning to the menu discards the game in progress and stops sounds without keeping
			// a melody to resume.
			resetGame();
			state = 4;

			// Stop all sounds and remove listener
			pauseSounds(false);
		}
	}

	@Override
	public void releaseResources() {
		// Stops both loops, which poll running, before the sounds and images are dropped.
		this.running = false;

		// Unregister commands
		removeCommand(startCommand);
		removeCommand(resumeCommand);
		removeCommand(menuCommand);

		// Stop playing sounds and release resources
		pauseSounds(false);
		for (int i = 0; i < sounds.length; i++)
			sounds[i] = null;

		for (int i = 0; i < images.length; i++) {
			images[i] = null;
			System.gc();
		}
	}

	public boolean isSoundPlaying(int id) {
		try {
			// Any exception from the sound, as well as a missing slot, counts as not playing.
			return (sounds != null) && (sounds[id] != null)
					&& sounds[id].getState() == Sound.SOUND_PLAYING;
		} catch (Exception e) {
			return false;
		}
	}

	public void startSound(final int id) {
		if (sounds == null) {
			loadSounds(); // load sounds
		}
		if ((id >= 0) && (id < sounds.length)) {
			// Each request gets its own thread, so the caller never waits on the synchronized
			// playSound.
			new Thread(new Runnable() {
				public int soundIndex = id;

				public void run() {
					playSound(soundIndex);
				}
			}).start();
		}
	}

	/**
	 * Start melody if sound is on.
	 */
	public synchronized void playSoundIfOn(int id) {
		// Lets the game logic call for melodies freely; nothing plays while soundMuted is 1.
		if (soundMuted == 0) {
			startSound(id);
		}
	}
}
