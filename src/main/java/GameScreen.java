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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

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
	public static int keysAccum;
	public static int keysPressed;  // keys newly pressed during the last tick
	public static int keysEdge;
	public static int frameReady; // Frame ready flag
	public static Random random;
	public static int state; // Current state
	public static int stepDone; // Frame of the current state has been drawn
	public static int queue; // State timer
	public static int stclr; // Stage cleared flag
	public static int level;
	public static int liv; // Lives
	public static int bombs;
	public static int deaths;
	public static int reac; // Enemies destroyed
	public static int wol;
	public static int stadia; // Player state
	public static int dir; // Player direction
	public static int result; // Player delay timer
	public static int scall; // Invulnerability timer
	public static int statex; // Player x
	public static int node; // Player y
	public static int trama2; // Animation counter
	public static int fire; // Auto-fire delay

	// Enemies
	public static int[] irvis;
	public static int[] irsiz;
	public static int[] irvec;
	public static int[] irstep;
	public static int[] irx;
	public static int[] iry;
	public static int[] irpause;
	public static int[] irtest;
	public static int[] irax;
	public static int[] irspr;
	public static int[] irshot;

	// Player shots
	public static int[] pqvis;
	public static int[] pqx;
	public static int[] pqy;
	public static int[] pqvec;
	public static int[] pqcadr;

	// Enemy shots
	public static int[] iqvis;
	public static int[] iqx;
	public static int[] iqy;
	public static int[] iqvec;
	public static int[] iqcadr;
	public static int[] iqlevel;

	// Bomb effect
	public static int effvis;
	public static int effx;
	public static int effy;
	public static int effcadr;

	public static int score;
	public static int hi; // best score
	public static int trama = 0;
	public static int men; // Selected menu item
	public static int bonusCounter;
	public static String text;
	public static int[][] map; // Field [Vertical][Horizontal]
	public static int[][] dirty; // Cells to redraw
	public static short soundId = -1;
	public static boolean enabled = true;
	public static long lastTick;
	public static short frameCount = 0;
	public static Image[] pucid = new Image[41];
	public static int soundMuted;
	public static int tik = 0;
	public static byte[] buffer2 = new byte[64];
	public static int MenuQuality = 0;
	public static short[] drawQueue = new short[300];
	public static int qs = 0;
	public static Font font;
	public static Thread keyThread;
	public boolean redrawAll = false;

	private Sound[] sounds;
	private static final int[] soundLoops = { 0, 0, 1, 1, 1, 1 };
	private int[] soundStates = new int[6]; // Sounds states
	public int playingSound = -1;
	private boolean soundPending = false;
	private int soundVolume = 0;
	private static final String[] soundNames = { "0", "1", "2", "3", "4", "5" };
	public wolfs midlet;
	public boolean running, paused;
	public int pendingSound = -1; // Melody to restart after pause
	public int acx = 0;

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
		irvis = new int[4];
		irsiz = new int[4];
		irvec = new int[4];
		irstep = new int[4];
		irx = new int[4];
		iry = new int[4];
		irpause = new int[4];
		irtest = new int[4];
		irax = new int[4];
		irspr = new int[4];
		irshot = new int[4];
		pqvis = new int[4];
		pqx = new int[4];
		pqy = new int[4];
		pqvec = new int[4];
		pqcadr = new int[4];
		iqvis = new int[8];
		iqx = new int[8];
		iqy = new int[8];
		iqvec = new int[8];
		iqcadr = new int[8];
		iqlevel = new int[8];
		map = new int[10][8];
		dirty = new int[10][8];

		resetGame();
		wol = 0;
		loadSounds(); // Load sounds

		//load pictures
		for (int file = 0; file < 41; file++) {
			try {
				pucid[file] = Image.createImage("/img/" + file + ".png");
			} catch (Exception e) {
			}
		}

		// Start key polling thread
		this.running = true;
		keyThread = new Thread() {
			public int kstate;
			public int ka;

			public void run() {
				keysAccum = 0;
				keysEdge = 0;
				while (running) {
					ka = kstate;
					kstate = takeKeyState();
					keysEdge |= (kstate ^ ka) & kstate; // rising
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

	public synchronized void playSound(int id) {
		try {
			for (int i = 0; i < sounds.length; i++) {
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
			if (soundLoops[id] == 0)
				sounds[id].setSoundListener(this); // finished
		} catch (Exception e) {
		}
	}

	/**
	 * Restarts the first two melodies two seconds after they stop.
	 */
	public void soundStateChanged(Sound s, int state) {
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

	public void hideNotify() {
		pauseGame(true);
		resetKeyState();
	}

	public void run() {
		font = bufferGraphics.getFont(); // font initialization

		paused = false;
		while (running) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
			} // cpu time-sharing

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

			updateState(g);

			// Simulate gameplay
			if (!paused && state == 16) {
				if (result == 0) {
					if ((keysNow & 4) != 0) { // LEFT
						dir = 2;
						if (canMove(statex, node, 0)) statex -= 2;
					}
					if ((keysNow & 8) != 0) { // RIGHT
						dir = 3;
						if (canMove(statex, node, 1)) statex += 2;
					}
					if ((keysNow & 1) != 0) { // UP
						dir = 0;
						if (canMove(statex, node, 2)) node -= 2;
					}
					if ((keysNow & 2) != 0) { // DOWN
						dir = 1;
						if (canMove(statex, node, 3)) node += 2;
					}

					switch (stadia) {
					case 2: // Normal game
						if (scall != 0) scall--;

						if (stclr == 0) {
							if ((level + 1) % 6 == 0) {
								// Boss stage: cleared when all enemies are gone
								boolean allCleared = true;
								for (int i = 0; i < 4; i++) {
									if (irvis[i] != 0) {
										allCleared = false;
									}
								}
								if (allCleared) {
									stclr = 1;
									break;
								}
							} else if (node <= 0) {
								stclr = 1;
								break;
							}
						}

						// Any direction key fires
						if ((keysNow & 0xf) != 0) {
							if (fire-- == 0) {
								fire = 2;
								for (int i = 0; i < 4; i++) {
									if (pqvis[i] == 0) {
										pqvis[i] = 2;
										if (dir == 0) {
											pqx[i] = statex + 5;
											pqy[i] = node + 1;
										} else if (dir == 1) {
											pqx[i] = statex + 5;
											pqy[i] = node + 8;
										} else if (dir == 2) {
											pqx[i] = statex + 1;
											pqy[i] = node + 4;
										} else {
											pqx[i] = statex + 10;
											pqy[i] = node + 4;
										}
										pqvec[i] = dir;
										pqcadr[i] = 8;
										break;
									}
								}
							}
						} else {
							fire = 0; // reset if no FIRE
						}

						// Launch a bomb
						if ((keysPressed & 0x10) != 0 && bombs != 0 && effvis == 0) {
							bombs--;
							effvis = 2;
							effx = statex;
							effy = node;
							effcadr = 0;
							break;
						}

						if (scall == 0 && hitEnemy(statex + 3, node + 3, 6, 6) != -1) {
							result = 0;
							stadia = 4;
						}
						break;
					case 4: // Start of explosion
						dir = 4;
						result = 20;
						stadia = 6;
						playSoundIfOn(2); // Explosion sound
						break;
					case 6: // Respawn
						deaths++;
						liv--;
						dir = 0;
						result = 0;
						scall = 15;
						fire = 0;
						for (int i = 0; i < 4; i++) {
							if (map[9][3 - i] > 10) {
								statex = 12 * (3 - i);
								break;
							}
							if (map[9][4 + i] > 10) {
								statex = 12 * (4 + i);
								break;
							}
						}
						node = 108;
						bombs = 3;
						stadia = 2;
						if (liv > 0) {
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
					result--;
				}

				// Logic of enemies
				for (int i = 0; i < 4; i++) {
					if (irstep[i] == 0) {
						switch (irvis[i]) {
						case 2: // Active
							if ((random.nextInt() & 0xffff) % (45 - level) == 0) {
								for (int q = 0; q < 8; q++) {
									if (iqvis[q] == 0) {
										iqvis[q] = 2;
										if (irsiz[i] != 0) {
											iqx[q] = irx[i] + 5;
											iqy[q] = iry[i] + 6;
											iqvec[q] = 1;
											iqcadr[q] = 14;
											iqlevel[q] = 2;
											break;
										}
										if (irvec[i] == 0) {
											iqx[q] = irx[i] + 5 + 1;
											iqy[q] = iry[i] + 1;
										} else if (irvec[i] == 1) {
											iqx[q] = irx[i] + 5 + 1;
											iqy[q] = iry[i] + 8;
										} else if (irvec[i] == 2) {
											iqx[q] = irx[i] + 1;
											iqy[q] = iry[i] + 4 - 1;
										} else {
											iqx[q] = irx[i] + 10;
											iqy[q] = iry[i] + 4 - 1;
										}
										iqvec[q] = irvec[i];
										iqcadr[q] = 8;
										iqlevel[q] = 1;
										break;
									}
								}
							}
							if (irsiz[i] == 0) {
								if (irax[i] == 0) { // Patrol up and down
									if (irpause[i] == 0) {
										if (canMove(irx[i], iry[i], 3)) {
											iry[i]++;
											irvec[i] = 1;
											break;
										}
										irpause[i] = 1;
										break;
									}
									if (canMove(irx[i], iry[i], 2)) {
										iry[i]--;
										irvec[i] = 0;
										break;
									}
									irpause[i] = 0;
									break;
								}
								if (irax[i] == 1) { // Patrol left and right
									if (irpause[i] == 0) {
										if (canMove(irx[i], iry[i], 1)) {
											irx[i]++;
											irvec[i] = 3;
											break;
										}
										irpause[i] = 1;
										break;
									}
									if (canMove(irx[i], iry[i], 0)) {
										irx[i]--;
										irvec[i] = 2;
										break;
									}
									irpause[i] = 0;
									break;
								}
								// Chase the player, alternating axes
								if ((irpause[i]++ & 1) == 0) {
									if (iry[i] > node) {
										if (canMove(irx[i], iry[i], 2)) {
											iry[i]--;
											irvec[i] = 0;
										}
										break;
									}
									if (iry[i] < node && canMove(irx[i], iry[i], 3)) {
										iry[i]++;
										irvec[i] = 1;
									}
									break;
								}
								if (irx[i] > statex) {
									if (canMove(irx[i], iry[i], 0)) {
										irx[i]--;
										irvec[i] = 2;
									}
									break;
								}
								if (irx[i] < statex && canMove(irx[i], iry[i], 1)) {
									irx[i]++;
									irvec[i] = 3;
								}
							}
							break;
						case 4: // Hit
							irvec[i] = 4; // Explosion animation
							irstep[i] = 8; // Pause
							irvis[i] = 6;
							score += 10;
							break;
						case 6: // Exploded
							irvec[i] = 5;
							irstep[i] = 0;
							irvis[i] = 0; // Become inactive
							if (irshot[i] != 0) { // Respawns left
								irshot[i]--;
								irstep[i] = 5 + (random.nextInt() & 0xffff) % 10;
								irvis[i] = 8;
							}
							break;
						case 8: // Reappear
							irx[i] = 12 * ((irspr[i] >> 4) & 0x0f);
							iry[i] = 12 * ((irspr[i] >> 0) & 0x0f);
							if (irsiz[i] != 0) {
								irvec[i] = 0;
								if (irax[i] == 0) {
									irx[i] = irx[i] + 6;
								} else {
									iry[i] = iry[i] + 6;
								}
							} else {
								irvec[i] = 1;
							}
							irvis[i] = 2;
							break;
						default:
							break;
						}
					} else {
						irstep[i]--;
					}
				}

				// Player shots
				for (int q = 0; q < 4; q++) {
					switch (pqvis[q]) {
					case 2:
						// check collision with enemies
						int hit = hitEnemy(pqx[q], pqy[q], 2, 2);
						if (hit != -1) {
							irvis[hit] = 4;
							irstep[hit] = 0;
							pqvis[q] = 0;
							reac++;
							break;
						}
						if (pqcadr[q]-- == 0) {
							pqvis[q] = 0;
						}
						// Move shot
						if (pqvec[q] == 0) {
							if (canFly(pqx[q], pqy[q] - 4, 2, 0)) {
								pqy[q] -= 4; // Move UP
								break;
							}
							pqvis[q] = 0;
							break;
						}
						if (pqvec[q] == 1) {
							if (canFly(pqx[q], pqy[q] + 5, 3, 0)) {
								pqy[q] += 4; // Move DOWN
								break;
							}
							pqvis[q] = 0;
							break;
						}
						if (pqvec[q] == 2) {
							if (canFly(pqx[q] - 4, pqy[q], 0, 0)) {
								pqx[q] -= 4; // Move LEFT
								break;
							}
							pqvis[q] = 0;
							break;
						}
						if (pqvec[q] == 3) {
							if (canFly(pqx[q] + 5, pqy[q], 1, 0)) {
								pqx[q] += 4; // Move RIGHT
								break;
							}
							pqvis[q] = 0;
						}
						break;
					default:
						break;
					}
				}

				// Enemy shots
				for (int q = 0; q < 8; q++) {
					switch (iqvis[q]) {
					case 2:
						if (scall == 0 && hitPlayer(iqx[q], iqy[q], 2, 2)) {
							result = 0;
							stadia = 4;
							iqvis[q] = 0; // Stop rocket
							break;
						}
						if (iqcadr[q]-- == 0) {
							iqvis[q] = 0;
						}
						int shotLevel = iqlevel[q];
						if (iqvec[q] == 0) {
							if (canFly(iqx[q], iqy[q] - 4, 2, shotLevel)) {
								iqy[q] -= 3; // Move UP
								break;
							}
							iqvis[q] = 0;
							break;
						}
						if (iqvec[q] == 1) {
							if (canFly(iqx[q], iqy[q] + 5, 3, shotLevel)) {
								iqy[q] += 3; // Move DOWN
								break;
							}
							iqvis[q] = 0;
							break;
						}
						if (iqvec[q] == 2) {
							if (canFly(iqx[q] - 4, iqy[q], 0, shotLevel)) {
								iqx[q] -= 3; // Move LEFT
								break;
							}
							iqvis[q] = 0;
							break;
						}
						if (iqvec[q] == 3) {
							if (canFly(iqx[q] + 5, iqy[q], 1, shotLevel)) {
								iqx[q] += 3; // Move RIGHT
								break;
							}
							iqvis[q] = 0;
						}
						break;
					default:
						break;
					}
				}

				// Logic of bomb effect
				for (int q = 0; q < 1; q++) {
					switch (effvis) {
					case 2: // Flying
						if (canFly(effx, effy, 2, 3)) {
							effy -= 4;
							if (effcadr++ == 8) {
								effcadr = 0;
								effvis = 4;
							}
							break;
						}
						effvis = 0;
						break;
					case 4: // Exploding
						if (effcadr++ < 4) {
							int st = hitEnemy(effx, effy, 12, 12);
							if (st != -1) {
								irvis[st] = 4;
								irstep[st] = 0;
								reac++;
							}
							break;
						}
						effvis = 0;
						break;
					default:
						break;
					}
				}
			}

			frameReady = 1; // Draw new frame

			// Draw frame according to current state
			switch (state) {
			case 8: // Game Init
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 120, 120);
				g.setColor(0x000000);
				g.fillRect(96, 0, 30, 120);
				g.setColor(0x54541D);
				g.drawRect(96, 0, 23, 119);
				g.setColor(0xffffff);
				g.drawString((level / 6 + 1) + "-" + (level % 6 + 1), 100, 14, 20);
				g.drawImage(pucid[30], 99, 100, 20);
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
					stclr = 0;// Stage not yet cleared
				}
				stepDone = 1;
				break;
			case 16: // Gameplay
				stMenuMus(g);
				redrawDirty(g);
				if (dir != 4) {
					drawIraxa(g);
					drawPlasma(g);
					drawPlayer(g);
					drawPqvis(g);
				} else {
					drawPlayer(g);
					drawPqvis(g);
					drawIraxa(g);
					drawPlasma(g);
				}
				drawSpecEffect(g);
				break;
			case 18: // Game over
				clearScreen(g);
				text = texts.getValue("t.15");
				g.drawString(text, (120 - font.stringWidth(text)) / 2, 32, 20);
				pucGe(42, 70, 24);
				pucGe(54, 70, 18);
				pucGe(66, 70, 23);
				text = texts.getValue("t.16") + String.valueOf(score);
				g.drawString(text, (120 - font.stringWidth(text)) / 2, 100, 36);
				if (hi < score) {
					hi = score;
					saveHighScore("data", hi);
				}
				stepDone = 1;
				break;
			case 20: // All stages completed
				clearScreen(g);
				g.drawString(texts.getValue("t.18"), 18, 32, 36);
				g.drawString(texts.getValue("t.19"), 13, 46, 36);
				text = texts.getValue("t.20");
				g.drawString(text, (120 - font.stringWidth(text)) / 2, 72, 36);
				text = "" + score;
				g.drawString(text, (120 - font.stringWidth(text)) / 2, 90, 36);
				text = texts.getValue("t.15");
				g.drawString(text, (120 - font.stringWidth(text)) / 2, 114, 36);
				if (hi < score) {
					hi = score;
					saveHighScore("data", hi);
				}
				stepDone = 1;
				// falls through
			case 22: {
				int shift;
				if (++trama2 % 10 < 5) {
					shift = 0;
				} else {
					shift = 1;
				}
				if (liv == 0) {
					pucGe(42 - shift, 70, 24);
					pucGe(54, 70, 18);
					pucGe(66 + shift, 70, 23);
					trama2++;
				} else if (shift == 0) {
					pucGe(28, 60, 20);
				} else {
					pucGe(28, 60, 15);
				}
				break;
			}
			case 24: // Group of stages completed
				if (stepDone == 0) {
					clearScreen(g);
					String s1 = texts.getValue("t.22") + (level / 6);
					g.drawString(s1, (120 - g.getFont().stringWidth(s1)) / 2, 50, 36);
					String s2 = texts.getValue("t.23");
					g.drawString(s2, (120 - g.getFont().stringWidth(s2)) / 2, 66, 36);
					String s3 = texts.getValue("t.24");
					g.drawString(s3, (120 - g.getFont().stringWidth(s3)) / 2, 82, 36);
					pucGe(54, 94, 15);
					stepDone = 1;
					score = score + 500 + bombs * 100;
				}
				// falls through
			case 26:
				if (++trama2 % 10 < 5) {
					pucGe(54, 94, 20);
					break;
				}
				pucGe(54, 94, 15);
				break;
			case 28:
				if (stepDone == 0) {
					clearScreen(g);
					text = texts.getValue("t.15");
					g.drawString(text, (120 - font.stringWidth(text)) / 2, 60, 20);
					stepDone = 1;
				}
				break;
			default:
				break;
			}
			flushAmigos();

			System.gc(); // free memory
		}
	}

	public void clearScreen(Graphics g) {
		// Clear screen with black color
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
	}

	private void updateState(Graphics g) {

		switch (state) {
		case 0:
			hi = readHighScore("data");// Read best score from RMS
			state = 2; // Next step
			break;
		case 2:
			state = 4;
			break;
		case 4: // Title screen
			g.setColor(0xB4B414);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.drawImage(pucid[31], 0, 0, 20);
			g.setColor(0x000000);
			text = texts.getValue("t.25");
			g.drawString(text, (120 - font.stringWidth(text)) / 2, 62, 20);
			text = String.valueOf(hi);
			g.drawString(text, (120 - font.stringWidth(text)) / 2, 74, 20);
			text = texts.getValue("t.26");
			g.drawString(text, (120 - font.stringWidth(text)) / 2, 118, 36);
			state = 6;
			men = 0;
			break;
		case 6: // Main menu
			removeCommand(startCommand);

			g.drawImage(pucid[31], 0, 0, 20);

			g.setColor(0xFFFFFF);
			text = texts.getValue("t.25");
			g.drawString(text, (120 - font.stringWidth(text)) / 2, 62, 20);

			text = String.valueOf(hi);
			g.drawString(text, (120 - font.stringWidth(text)) / 2, 74, 20);

			g.setColor(0x000000);
			text = texts.getValue("t.26");
			g.drawString(text, (120 - font.stringWidth(text)) / 2, 118, 36);

			// Main menu drawer routine
			g.setColor(0x000000);

			if (men == 0) {text = texts.getValue("t.27");}//start
			if (men == 1) {
				if (soundMuted == 0) { text = texts.getValue("t.28");
				} else { text = texts.getValue("t.29");}
			}
			if (men == 2) {text = texts.getValue("t.30");}
			if (men == 3) {text = texts.getValue("t.31");}
			if (men == 4) {text = texts.getValue("t.32");}

			g.drawString(text, (120 - font.stringWidth(text)) / 2 + 1, 103, 36);// shadow
			g.setColor(0xFFFFFF);
			g.drawString(text, (120 - font.stringWidth(text)) / 2, 102, 36);

			// Check if key has been pressed
			if ((keysPressed & 4) != 0 && --men < 0) {
				men = 4;
			}

			if ((keysPressed & 8) != 0 && ++men > 4) {
				men = 0;
			}

			if ((keysPressed & 0x50) != 0) {
				stepDone = 0;
				if (men == 0) { 	// New game starting
					addCommand(startCommand);
					state = 8;
					score = 0;
					bonusCounter = 0;
					playSoundIfOn(0);
				} else {
					if (men == 1) {
						if (--soundMuted < 0) { soundMuted = 1; }
					}
					if (men == 2) {
						state = 50;
					}
					if (men == 3) {
						state = 51;
					}
					if (men == 4) {
						midlet.destroyApp(true);
						((MIDlet) midlet).notifyDestroyed(); // Exit game
					}
				}
			}
			break;

		case 8: // Stage drawn
			stMenuMus(g);

			if (stepDone != 0) {
				if (((level + 1) % 6) == 0) {
					playSoundIfOn(4);
				}
				stclr = 0;
				queue = 10;
				stepDone = 0;
				state = 12;
			}
			break;

		case 10:
			stMenuMus(g);
			if (stepDone != 0) {
				System.gc();
				queue = 10;
				stepDone = 0;
				state = 12;
			}
			break;

		case 12:
			drawIraxa(g);
			drawPlayer(g);
			pucGe(16, 40, 38);
			stMenuMus(g);
			if (queue == 0) {
				queue = 4;
				state = 14;
				break;
			}
			queue--;
			break;

		case 14:
			drawIraxa(g);
			drawPlayer(g);
			stMenuMus(g);

			if (queue == 0) {
				redrawAll = true;
				state = 16;
			} else {
				pucGe(16, 40, 38);
			}
			queue--;
			break;

		case 16: // Play game's state
			stepDone = 0;

			if (queue++ > 4) {
				queue = 0;
			}

			// Check if game has been finished
			if (liv == 0) { // No more lives
				queue = 100;
				state = 18;
				break;
			}
			// Check if stage has been cleared
			if (stclr == 1) {
				stadia = 2;
				if (bombs < 9) {
					bombs++;
				}

				// Now check if it was last stage
				if (++level >= 30) {
					queue = 100;
					state = 20;
					break;
				}

				if (level % 6 == 0) {
					if (liv < 9) {
						liv++;
					}
					statex = 42;
					queue = 50;
					state = 24;
					break;
				}
				state = 8;
			}
			break;

		case 18:
			if (stepDone != 0) {
				playSoundIfOn(3);
				acx = 0;
				trama2 = 0;
				state = 22;
			}
			break;

		case 20:
			if (stepDone != 0) {
				playSoundIfOn(5);
				acx = 0;
				trama2 = 0;
				state = 22;
			}
			break;

		case 22: // Wait for a key or timeout
			acx++;
			if (keysPressed == 0 && acx <= 50) {
				break;
			}
			resetGame();
			state = 4;
			break;

		case 24:
			if (stepDone != 0) {
				playSoundIfOn(1);
				trama2 = 0;
				state = 26;
			}
			break;

		case 26:
			if (queue == 0) {
				if (!isSoundPlaying(1) && stepDone != 0) {
					stepDone = 0;
					playSoundIfOn(0);
					state = 8;
				}
				break;
			}
			queue--;
			break;

		case 28:
			if ((keysPressed & 0x10) != 0) {
				resetGame();
				state = 4;
			}
			break;

		case 30:
			men = 0;
			MenuQuality = 0;
			state = 32;
			break;

		case 50:
			g.setColor(0x000000);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.translate(0, -24);
			g.setColor(0xFFFFFF);

			text = texts.getValue("t.34");
			g.drawString(text, (120 - font.stringWidth(text)) / 2, 25, 20);
			text = texts.getValue("t.35");
			g.drawString(text, (120 - font.stringWidth(text)) / 2, 40, 20);
			text = texts.getValue("t.36");
			g.drawString(text, (120 - font.stringWidth(text)) / 2, 55, 20);

			g.setColor(0x00FFFF);
			text = texts.getValue("t.37");
			g.drawString(text, (120 - font.stringWidth(text)) / 2, 70, 20);
			text = texts.getValue("t.38");
			g.drawString(text, (120 - font.stringWidth(text)) / 2, 85, 20);
			text = texts.getValue("t.39");
			g.drawString(text, (120 - font.stringWidth(text)) / 2, 100, 20);
			g.translate(0, 24);
			// Drawing soft keys
			text = texts.getValue("t.2");
			g.setColor(255, 255, 255);
			g.drawString(text, 1, height - 3 - g.getTranslateY(), 36);

			if ((keysPressed & 0x50) != 0) {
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

	public void resetGame() {
		stclr = 0;
		level = 0;
		liv = 3;
		bombs = 3;
		deaths = 0;
		reac = 0;
		wol = 0;
		for (int q = 0; q < 10; q++) {
			for (int n = 0; n < 8; n++) {
				dirty[q][n] = 0;
			}
		}
		stadia = 2;
		dir = 0;
		result = 0;
		scall = 0;
		statex = 42;
		node = 108;
		trama2 = 0;
		fire = 0;
		for (int i = 0; i < 4; i++) irvis[i] = 0;
		effvis = 0;
	}

	public void loadStage(Graphics g, int stage) {

		for (int i = 0; i < 4; i++) {
			irvis[i] = 0;
		}

		for (int i = 0; i < 4; i++) {pqvis[i] = 0;}

		for (int i = 0; i < 8; i++) {iqvis[i] = 0;}

		for (int i = 0; i < 1; i++) { effvis = 0;}

		node = 108;
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/data/MP.STG"));

			// Each stage takes 53 bytes
			dis.skip(stage * 53);
			byte b;
			for (byte y = 0; y < 10; y++) {
				for (byte x = 0; x < 4; x++) {
					b = dis.readByte();
					map[y][2 * x + 0] = (byte) ((b >> 4) & 0x0f);
					map[y][2 * x + 1] = (byte) ((b >> 0) & 0x0f);
				}
			}
			// Number of enemies
			byte kol = dis.readByte();
			for (int q = 0; q < 4; q++) {
				if (q < kol) {// Enemy is to be placed in this slot
					b = dis.readByte();
					irx[q] = ((b >> 4) & 0x0f) * 12;// Convert to pixels
					iry[q] = ((b >> 0) & 0x0f) * 12;// Convert to pixels
					irspr[q] = dis.readByte(); // respawn position
					b = dis.readByte();
					irsiz[q] = (byte) ((b >> 6) & 3);
					irax[q] = (byte) ((b >> 4) & 3);
					irshot[q] = (byte) (b & 0x0f);
					irvis[q] = 2;
				} else { // Not present
					irvis[q] = 0;
				}
				if (irsiz[q] != 0) {
					irvec[q] = 0;
					if (irax[q] == 0) {
						irx[q] = irx[q] + 6;
					} else {
						iry[q] = iry[q] + 6;
					}
				} else {
					irvec[q] = 1;
				}
				irstep[q] = 0; // Init defaults for the enemy
				irpause[q] = 0;
				irtest[q] = 0;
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
					g.drawImage(pucid[map[y][x]], 12 * x, 12 * y, 20);
				}
			}
		}
	}

	public int hitEnemy(int x, int y, int xs, int ys) {
		for (int i = 0; i < 4; i++) {
			if (irvis[i] == 2 && x + xs >= irx[i] + 2 && x <= irx[i] + 9
					&& y + ys >= iry[i] && y <= iry[i] + 11 - 6 * irsiz[i]) {
				return i;
			}
		}
		// No collision has been found
		return -1;
	}

	public boolean hitPlayer(int x, int y, int xs, int ys) {
		if (stadia == 2 && (x + xs >= statex + 2) && (x <= statex + 9)
				&& (y + ys >= node) && (y <= node + 11)) {
			return true;
		}
		return false;
	}

	/** Checks whether a 12x12 sprite at (x, y) can step in dir (0 left, 1 right, 2 up, 3 down). **/
	public boolean canMove(int x, int y, int dir) {
		int x1, y1, xo, yo;

		x1 = x / 12;// X block
		y1 = y / 12;// Y block

		xo = x % 12; // X offset in pixels inside block

		yo = y % 12;// Y offset in pixels inside block

		if (dir == 3) // DOWN
		{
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
	public boolean canFly(int x, int y, int dir, int floator) {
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

		if (floator < 2) {
			if (map[y / 12][x / 12] < 7) {
				return false;
			}
		} else if (floator < 3 && map[y / 12][x / 12] < 1) {
			return false;
		}
		return true;
	}

	// Redraw dirty cells
	public void redrawDirty(Graphics g) {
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
						g.drawImage(pucid[map[y][x]], 12 * x, 12 * y, 20);
					}

					dirty[y][x] = 0;
				}
			}
		}
		redrawAll = false;
	}

	public void drawPlayer(Graphics g) {
		// Blinks while invulnerable
		if (scall % 2 == 0) {
			int adding = 0;

			if (dir < 2 && ++trama2 % 6 > 3) {
				adding = 5;
			}
			pucGe(statex, node, 14 + dir + adding);
			markDirty(g, statex / 12, node / 12);
		}
	}

	public void drawIraxa(Graphics g) {
		for (int i = 0; i < 4; i++) {
			if (irvis[i] != 0 && irvec[i] != 5) {
				int adding = 0;
				int plat = 0;
				if (irsiz[i] == 0) {
					if (irvec[i] < 2 && ++irtest[i] % 6 > 3) {
						adding = 5;
					}
				} else {
					if (irvec[i] == 0) {
						adding = 7;
					}
					if (irvec[i] == 4) {
						plat = 5;
					}
				}
				pucGe(irx[i], iry[i] - plat, 21 + irvec[i] + adding);
				markDirty(g, irx[i] / 12, (iry[i] - plat) / 12);
			}
		}
	}

	public void drawPlasma(Graphics g) {
		for (int q = 0; q < 4; q++) {
			if (pqvis[q] != 0) {
				drawQueue[qs++] = 32;
				drawQueue[qs++] = (short) pqx[q];
				drawQueue[qs++] = (short) pqy[q];
				markDirty(g, pqx[q] / 12, pqy[q] / 12);
			}
		}
	}

	public void drawPqvis(Graphics g) {
		for (int q = 0; q < 8; q++) {
			if (iqvis[q] != 0) {
				drawQueue[qs++] = 33;
				drawQueue[qs++] = (short) iqx[q];
				drawQueue[qs++] = (short) iqy[q];
				markDirty(g, iqx[q] / 12, iqy[q] / 12);
			}
		}
	}

	public void drawSpecEffect(Graphics g) {
		int x = effx;
		int y = effy;
		if (effvis != 0) {
			if (effvis == 2) {
				drawQueue[qs++] = (short) (34 + (effcadr & 3));
				if (effcadr < 8) {
					x = effx + 3 + (effcadr - 8);
				} else {
					x = effx + 3 - (effcadr - 8);
				}
				drawQueue[qs++] = (short) x;
				drawQueue[qs++] = (short) y;
			} else if (effvis == 4) {
				pucGe(effx, effy, 29);
			}
			markDirty(g, x / 12, y / 12);
		}
	}

	// Mark the 2x2 cells under a sprite for redrawing
	public void markDirty(Graphics g, int x, int y) {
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
	public void stMenuMus(Graphics g) {
		int vis = queue % 8;
		g.setColor(0x000000);
		g.fillRect(100, 54, 19, 19); // Background
		g.fillRect(110, 76, 9, 19); // Background
		g.fillRect(110, 66, 9, 19); // Background
		if (vis == 0) {	g.fillRect(97, 44, 22, 13);}
		g.fillRect(98, 100, 21, 16);
		g.setColor(0xFFFFFF);

		if (liv > 0) {
			g.drawString("" + (liv - 1), 112, 79, 20);
		}

		g.drawString("" + bombs, 112, 100, 20);

		g.drawImage(pucid[30], 99, 100, 20);

		if (vis != 3) {
			if (((level + 1) % 6) == 0) {
				g.drawImage(pucid[40], 100, 56, 20);
			} else {
				g.drawImage(pucid[39], 100, 56, 20);
			}
		}
		pucGe(98, 79, 16);
	}

	// Queue a sprite for drawing at the end of the frame
	private void pucGe(int x, int y, int id) {
		drawQueue[qs++] = (short) id;
		drawQueue[qs++] = (short) x;
		drawQueue[qs++] = (short) y;
	}

	private void flushAmigos() {
		int i = 0;
		while (i < qs) {
			short v = drawQueue[i++];
			short x = drawQueue[i++];
			short y = drawQueue[i++];
			bufferGraphics.drawImage(pucid[v], x, y, 20);
		}
		qs = 0;
		repaint();
		serviceRepaints();
	}

	// Read highest score from RMS
	private int readHighScore(String name) {
		int hi = 0;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			if (recordStore.getNumRecords() == 0) {
				hi = 0;
			} else {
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
		int t = hs;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(t);
			byte[] ba = baos.toByteArray();
			try {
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
		if (command == startCommand && state == 16) {
			pauseGame(true);
		}

		if (command == resumeCommand) {
			paused = false;
			super.showSoftKeys = false;
			removeCommand(resumeCommand);
			addCommand(startCommand);
			removeCommand(menuCommand);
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
			resetGame();
			state = 4;

			// Stop all sounds and remove listener
			pauseSounds(false);
		}
	}

	@Override
	public void releaseResources() {
		this.running = false;

		// Unregister commands
		removeCommand(startCommand);
		removeCommand(resumeCommand);
		removeCommand(menuCommand);

		// Stop playing sounds and release resources
		pauseSounds(false);
		for (int i = 0; i < sounds.length; i++)
			sounds[i] = null;

		for (int i = 0; i < pucid.length; i++) {
			pucid[i] = null;
			System.gc();
		}
	}

	public boolean isSoundPlaying(int id) {
		try {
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
		if (soundMuted == 0) {
			startSound(id);
		}
	}
}
