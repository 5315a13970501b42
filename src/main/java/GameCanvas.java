/*
 * Runs a small card-grid game on a MIDP canvas: a load thread shows a title picture and builds the
 * board, then a game thread repeats update, repaint and sleep until its thread field is cleared.
 * Key presses become bits in keyState and reach handleKeyInput, which moves the pixel cursor along
 * free cards, drives the skill menu and raises fireRequested. updateGame consumes those flags once
 * per frame, alternates the human move (checkTurnTimeout) with the computer move (computerMove),
 * detects the end of a round and hands over to resetTurn, which scores, advances the level and
 * writes the seven-byte save record. Drawing is split between an off-screen boardBuffer, changed
 * in steps by paintBoard and paintResult, and paintGame, which copies that buffer and overlays the
 * cursor layer, timer bar, turn markers and the animated score count. Sounds are found by id as
 * resource files, and their players are kept in parallel vectors so a later call can reuse them.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable
{

	/**
	 * The vector most recently made by addLayer; the int that addLayer returns is that vector's
	 * index in layers, which every other layer method takes as its argument.
	 */
	Vector layer;
	Vector layers = new Vector();

	/**
	 * players, soundIds and soundKinds are kept parallel: one index holds a sound id, its format
	 * code (3, 4 or 5) and its Player, or null when no player could be made.
	 */
	Vector players = new Vector();
	Vector soundIds = new Vector();
	Vector soundKinds = new Vector();
	Hashtable cache = new Hashtable();

	public GameEngine engine;

	/**
	 * Set true after each paint and cleared by gameLoop just before it asks for the next repaint,
	 * so while alwaysUpdate is true the game state only advances once the previous frame has
	 * actually been painted.
	 */
	public boolean repaintPending = true;

	int tick;

	public Thread gameThread = null;

	/**
	 * Target frame length in milliseconds; gameLoop sleeps for whatever is left of it after update
	 * and paint, but never less than 5 ms, so with the value 0 every pass sleeps 5 ms.
	 */
	int frameDelay = 0;

	/**
	 * When true, the directional game actions set bits 22 to 26 instead of the digit-key bits 4,
	 * 6, 2, 8 and 5, so they can be told apart from the keypad digits; handleKeyInput only tests
	 * the digit bits.
	 */
	public boolean altKeyMode = false;

	public byte[] keyBuffer;

	public boolean alwaysUpdate = true;

	/**
	 * One bit per input: bits 0 to 9 for the digit keys, 10 for star, 11 for pound, 14 and 15 for
	 * the two soft keys, and 22 to 26 for the alternative directions and fire.
	 */
	public static final int KEY_BIT_0 = 0x0001;
	public static final int KEY_BIT_1 = 0x0002;
	public static final int KEY_BIT_2 = 0x0004;
	public static final int KEY_BIT_3 = 0x0008;
	public static final int KEY_BIT_4 = 0x0010;
	public static final int KEY_BIT_5 = 0x0020;
	public static final int KEY_BIT_6 = 0x0040;
	public static final int KEY_BIT_7 = 0x0080;
	public static final int KEY_BIT_8 = 0x0100;
	public static final int KEY_BIT_9 = 0x0200;
	public static final int KEY_BIT_10 = 0x0400;
	public static final int KEY_BIT_11 = 0x0800;
	public static final int KEY_BIT_12 = 0x1000;
	public static final int KEY_BIT_13 = 0x2000;
	public static final int KEY_BIT_14 = 0x4000;
	public static final int KEY_BIT_15 = 0x8000;
	public static final int KEY_BIT_16 = 0x10000;
	public static final int KEY_BIT_17 = 0x20000;
	public static final int KEY_BIT_18 = 0x40000;
	public static final int KEY_BIT_19 = 0x80000;
	public static final int KEY_BIT_20 = 0x100000;
	public static final int KEY_BIT_21 = 0x200000;
	public static final int KEY_BIT_22 = 0x400000;
	public static final int KEY_BIT_23 = 0x800000;
	public static final int KEY_BIT_24 = 0x1000000;
	public static final int KEY_BIT_25 = 0x2000000;
	public static final int KEY_BIT_26 = 0x4000000;

	public static final int KEY_VALUE_TWO = KEY_BIT_1;

	/**
	 * Device key codes of the two soft keys, read by initEngine; keyPressed tests them before the
	 * digit keys, so a soft key whose code equals a digit code counts as the soft key.
	 */
	public int[] softKeyCodes = new int[2];


	/**
	 * Bit set of held keys made from the KEY_BIT constants; handleKeyInput compares it with single
	 * bits using ==, so a move or fire is only recognised while exactly one key bit is set.
	 */
	public long keyState;

	Thread loadThread = null;

	/**
	 * Loading progress in percent for paintLoading: values 1 to 99 draw a growing bar, 100 the
	 * finished bar picture, and 0 marks loading as done, which handleSoftKey and handleBackKey
	 * require before changing the engine state.
	 */
	public int progress = 1;
	Image titleImage = null;
	public boolean firstStart = true;
	public int barColor = 0;
	/**
	 * The progress bar sits one pixel in from the left and six up from the bottom, spanning the
	 * width less two pixels; on a 128 by 128 canvas that is x 1, y 122, width 126, height 5.
	 */
	int barX = 1;
	int barY = (getHeight() - 6);
	int barWidth = (getWidth() - 2);
	int barHeight = 5;
	int borderColor = 0;
	boolean busy = false;
	/**
	 * Keeps the two-second title picture from being shown again when loadTitle runs another time.
	 */
	boolean titleShown = false;

	public boolean menuOpen = true;




	public void setEngine(GameEngine engine)
	{
		this.engine = engine;
	}

	/**
	 * Makes an empty layer, appends it and returns its index; the first call returns 0 and the
	 * next 1, which initBoard stores as boardLayer and spriteLayer.
	 */
	public int addLayer()
	{
		layer = new Vector();
		layers.addElement(layer);
		return layers.size() - 1;
	}

	/**
	 * Draws the frame and then marks it as painted, which lets gameLoop run the next update when
	 * alwaysUpdate is set.
	 */
	public void paint(Graphics g)
	{
		paintGame(g);
		repaintPending = true;
	}

	public void playSound(int id)
	{
		loadAndPlaySound(id, false);
	}

	// format:
	// 3: MIDI
	// 4: WAV
	// 5: iMelody
	public void loadAndPlaySound(int id, boolean loop)
	{
		// Does nothing at all while sound is off; the engine flag is checked before any player is
		// stopped, so a sound already playing keeps playing.
		if (!engine.soundOn)
			return;

		// Every stored player is stopped first, so at most one sound started here plays at a time.
		stopSounds();

		// A sound loaded before reuses its stored Player; its loop count stays as it was set on
		// first load, so the loop argument only takes effect the first time an id is played.
		if (soundIds.indexOf(new Integer(id)) > -1)
		{
			try
			{
				Player soundPlayer = (Player) players.elementAt(soundIds.indexOf(new Integer(id)));
				if (soundPlayer != null)
					soundPlayer.start();
			} catch (Exception e)
			{
			}
		} else
		{
			int format = 0;

			// Resource names are an underscore plus the upper-case hex id, e.g. id 26 looks up
			// /_1A.mid, then /_1A.txt; when neither stream exists, format 4 is assumed and the WAV
			// is opened later by locator string.
			InputStream inputStream = getClass().getResourceAsStream("/_" + Integer.toHexString(id).toUpperCase() + ".mid");
			if (inputStream != null)
			{
				format = 3;
			} else
			{
				inputStream = getClass().getResourceAsStream("/_" + Integer.toHexString(id).toUpperCase() + ".txt");
				if (inputStream != null)
				{
					format = 5;
				} else
				{
					format = 4;
				}
			}

			// The id is recorded before the player is made, so a sound whose player fails is not
			// retried: later calls find the id, get the null entry and skip start.
			soundIds.addElement(new Integer(id));
			soundKinds.addElement(new Integer(format));
			// a sound whose player can't be made keeps its place with none
			players.addElement(null);

			// midi: format is 3
			if (format == 3)
			{
				try
				{
					// The player is stored before realize and prefetch, so if one of those throws,
					// the partly prepared player stays in the list; loop count -1 repeats without
					// end and 1 plays once.
					Player soundPlayer = Manager.createPlayer(inputStream, "audio/midi");

					players.setElementAt(soundPlayer, players.size() - 1);
					soundPlayer.setLoopCount(loop ? -1 : 1);
					soundPlayer.realize();
					soundPlayer.prefetch();
					soundPlayer.start();
				} catch (Exception e)
				{
				}
				// wave: format is 4
			} else if (format == 4)
			{
				try
				{
					// The WAV is opened through a locator string carrying PCM encoding parameters,
					// not through a stream, because this branch is reached only when neither
					// stream lookup returned one.
					Player soundPlayer = Manager.createPlayer("resource://audio/_" + Integer.toHexString(id).toUpperCase() + ".wav?encoding=pcm&rate=8000&bits=16&channels=1");

					players.setElementAt(soundPlayer, players.size() - 1);
					soundPlayer.setLoopCount(loop ? -1 : 1);
					soundPlayer.realize();
					soundPlayer.prefetch();
					soundPlayer.start();
				} catch (Exception e)
				{
				}
				// melody: format is 5
			} else if (format == 5)
			{
				try
				{
					// iMelody text uses the stream opened from the .txt resource in the lookup
					// above.
					Player soundPlayer = Manager.createPlayer(inputStream, "audio/imelody");

					players.setElementAt(soundPlayer, players.size() - 1);
					soundPlayer.setLoopCount(loop ? -1 : 1);
					soundPlayer.realize();
					soundPlayer.prefetch();
					soundPlayer.start();
				} catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Stops each stored Player and skips null entries; an exception from one stop ends the whole
	 * loop, leaving later players running.
	 */
	public void stopSounds()
	{
		try
		{
			for (int i = 0; i < players.size(); i++)
			{
				Player plyr = (Player) players.elementAt(i);
				if (plyr != null)
					plyr.stop();
			}
		} catch (Exception e)
		{
		}
	}

	public int layerSize(int layer)
	{
		// The layer index must come from addLayer; an index outside layers throws from elementAt.
		Vector l = (Vector) layers.elementAt(layer);
		return l.size();
	}

	public void addToLayer(int layer, Object object)
	{
		Vector l = (Vector) layers.elementAt(layer);
		l.addElement(object);
	}

	public void clearLayer(int layer)
	{
		// Removes from the front until empty; the Vector itself stays in layers, so the layer
		// index remains valid for later addToLayer calls.
		Vector l = (Vector) layers.elementAt(layer);
		while (l.size() > 0)
			l.removeElementAt(0);
	}

	// layers are painted from the last element to the first
	public void paintLayer(int layer, Graphics g, int offsetX, int offsetY)
	{
		// Walking backwards paints the last added object first and the first added one last, so
		// element 0 ends up on top; objects that are neither Sprite nor TileMap are skipped.
		Vector l = (Vector) layers.elementAt(layer);
		for (int i = l.size() - 1; i >= 0; i--)
		{
			Object object = l.elementAt(i);
			if (object instanceof Sprite)
			{
				Sprite s = (Sprite) object;
				s.paintAt(g, offsetX, offsetY);
			} else if (object instanceof TileMap)
			{
				TileMap m = (TileMap) object;
				m.paintAt(g, offsetX, offsetY);
			}
		}
	}


	public void onPauseChanged(boolean isPause)
	{
	}

	/**
	 * Stores the engine, makes the five-byte key buffer and reads both soft key codes from engine
	 * integers 5000 and 5001.
	 */
	public void initEngine(GameEngine engine)
	{
		setEngine(engine);
		keyBuffer = GameEngine.createByteArray(5);

		// soft key codes are stored as unsigned 16 bit values
		for (int i = 0; i < 2; i++)
		{
			softKeyCodes[i] = engine.readInt(5000 + i);
			// The stored value is unsigned, so e.g. a stored 65530 exceeds 32767 and becomes 65530
			// - 65536 = -6, the signed form compared against key codes in keyPressed.
			if (softKeyCodes[i] > Short.MAX_VALUE)
				softKeyCodes[i] -= 65536;
		}
	}


	/**
	 * Runs until gameThread is cleared or replaced; each pass measures the time since the last
	 * pass, updates the state, paints synchronously and sleeps for the rest of the frame.
	 */
	public void gameLoop()
	{
		long time = System.currentTimeMillis();
		long rest = 5;
		long diff;

		while (true)
		{
			// stop when this is no longer the game thread
			if (Thread.currentThread() != gameThread || gameThread == null)
				break;

			long systemTime = System.currentTimeMillis();
			// diff is the time in milliseconds since the previous pass and becomes the frame delta
			// for updateGame; on the first pass it is measured from loop entry and so is close to
			// 0.
			diff = (int) (systemTime - time);
			time = systemTime;

			// With alwaysUpdate true, updateGame runs only if paint ran since the last pass; with
			// it false every pass updates whether or not a frame was painted.
			if (repaintPending || !alwaysUpdate)
			{
				updateGame(diff);
			}

			repaintPending = false;
			repaint();
			// serviceRepaints blocks until the pending paint has finished, so update and paint of
			// one frame do not overlap and repaintPending is already true again before the next
			// check.
			serviceRepaints();

			try
			{
				// The sleep fills the rest of frameDelay: e.g. frameDelay 50 and 30 ms spent gives
				// 20 ms, while 60 ms spent gives the 5 ms floor.
				rest = Math.max(5, frameDelay - (System.currentTimeMillis() - systemTime));

				Thread.sleep(rest);
			} catch (Exception e)
			{
				System.out.println("ERROR: " + e);
			}
		}
	}

	/**
	 * Turns one key code into a KEY_BIT and ORs it into keyState, so bits add up while keys are
	 * held until keyReleased clears them; the combined state is then passed to handleKeyInput.
	 */
	public void keyPressed(int keyCode)
	{
		int gameAction = 0;

		if (keyCode == softKeyCodes[0])
		{
			keyState |= KEY_BIT_14;
		} else if (keyCode == softKeyCodes[1])
		{
			keyState |= KEY_BIT_15;

			// scan for number keys
		} else if (keyCode == KEY_NUM0)
		{
			keyState |= KEY_BIT_0;
		} else if (keyCode == KEY_NUM1)
		{
			keyState |= KEY_BIT_1;
		} else if (keyCode == KEY_NUM2)
		{
			keyState |= KEY_BIT_2;
		} else if (keyCode == KEY_NUM3)
		{
			keyState |= KEY_BIT_3;
		} else if (keyCode == KEY_NUM4)
		{
			keyState |= KEY_BIT_4;
		} else if (keyCode == KEY_NUM5)
		{
			keyState |= KEY_BIT_5;
		} else if (keyCode == KEY_NUM6)
		{
			keyState |= KEY_BIT_6;
		} else if (keyCode == KEY_NUM7)
		{
			keyState |= KEY_BIT_7;
		} else if (keyCode == KEY_NUM8)
		{
			keyState |= KEY_BIT_8;
		} else if (keyCode == KEY_NUM9)
		{
			keyState |= KEY_BIT_9;

			// some additional key definitions
		} else if (keyCode == KEY_POUND)
		{
			keyState |= KEY_BIT_11;
		} else if (keyCode == KEY_STAR)
		{
			keyState |= KEY_BIT_10;
		} else
		{
			try
			{
				// getGameAction throws for codes the device does not map; the exception leaves
				// gameAction at 0, which matches none of the direction constants, so such a key
				// sets no bit.
				gameAction = getGameAction(keyCode);
			} catch (Exception e)
			{
			}

			// game actions map to the number key bits unless altKeyMode is set
			if (gameAction == LEFT)
			{
				if (altKeyMode)
					keyState |= KEY_BIT_22;
				else
					keyState |= KEY_BIT_4;
			}
			if (gameAction == RIGHT)
			{
				if (altKeyMode)
					keyState |= KEY_BIT_23;
				else
					keyState |= KEY_BIT_6;
			}
			if (gameAction == UP)
			{
				if (altKeyMode)
					keyState |= KEY_BIT_24;
				else
					keyState |= KEY_BIT_2;
			}
			if (gameAction == DOWN)
			{
				if (altKeyMode)
					keyState |= KEY_BIT_25;
				else
					keyState |= KEY_BIT_8;
			}
			if (gameAction == FIRE)
			{
				if (altKeyMode)
					keyState |= KEY_BIT_26;
				else
					keyState |= KEY_BIT_5;
			}
		}

		// Only a non-zero state reaches handleKeyInput, so an unmapped key does nothing unless
		// another key bit is already set.
		if (keyState != 0)
			handleKeyInput(keyState);
	}

	/**
	 * Clears all of keyState before the per-key clearing, so releasing any key drops every held
	 * bit; the result passed on is therefore 0.
	 */
	final public void keyReleased(int keyCode)
	{
		keyState = 0;

		int gameAction = 0;
		try
		{
			gameAction = getGameAction(keyCode);
		} catch (Exception e)
		{
		}

		if (gameAction == LEFT)
		{
			if (altKeyMode)
				keyState &= ~KEY_BIT_22;
			else
				keyState &= ~KEY_BIT_4;
		}
		if (gameAction == RIGHT)
		{
			if (altKeyMode)
				keyState &= ~KEY_BIT_23;
			else
				keyState &= ~KEY_BIT_6;
		}
		if (gameAction == UP)
		{
			if (altKeyMode)
				keyState &= ~KEY_BIT_24;
			else
				keyState &= ~KEY_BIT_2;
		}
		if (gameAction == DOWN)
		{
			if (altKeyMode)
				keyState &= ~KEY_BIT_25;
			else
				keyState &= ~KEY_BIT_8;
		}
		if (gameAction == FIRE)
		{
			if (altKeyMode)
				keyState &= ~KEY_BIT_26;
			else
				keyState &= ~KEY_BIT_5;
		}

		// scan for number keys
		if (keyCode == KEY_NUM0)
		{
			keyState &= ~KEY_BIT_0;
		} else if (keyCode == KEY_NUM1)
		{
			keyState &= ~KEY_BIT_1;
		} else if (keyCode == KEY_NUM2)
		{
			keyState &= ~KEY_BIT_2;
		} else if (keyCode == KEY_NUM3)
		{
			keyState &= ~KEY_BIT_3;
		} else if (keyCode == KEY_NUM4)
		{
			keyState &= ~KEY_BIT_4;
		} else if (keyCode == KEY_NUM5)
		{
			keyState &= ~KEY_BIT_5;
		} else if (keyCode == KEY_NUM6)
		{
			keyState &= ~KEY_BIT_6;
		} else if (keyCode == KEY_NUM7)
		{
			keyState &= ~KEY_BIT_7;
		} else if (keyCode == KEY_NUM8)
		{
			keyState &= ~KEY_BIT_8;
		} else if (keyCode == KEY_NUM9)
		{
			keyState &= ~KEY_BIT_9;

			// some additional key definitions
		} else if (keyCode == KEY_POUND)
		{
			keyState &= ~KEY_BIT_11;
		} else if (keyCode == KEY_STAR)
		{
			keyState &= ~KEY_BIT_10;
		} else if (keyCode == softKeyCodes[0])
		{
			keyState &= ~KEY_BIT_14;
		} else if (keyCode == softKeyCodes[1])
		{
			keyState &= ~KEY_BIT_15;
		}

		// handleBackKey acts on the engine's screen id, not on the bits passed to it.
		handleBackKey(keyState);
	}

	public void initGame(GameEngine engine)
	{
		initEngine(engine);
	}

	/**
	 * The first soft key, once loading is done (progress 0), asks the engine for state 1; keyState
	 * is cleared whenever that bit is present so the press is not seen again.
	 */
	public void handleSoftKey(long keys)
	{
		if ((keys & KEY_BIT_14) > 0)
		{
			if (progress == 0)
			{
				engine.setState(1);
			}

			keyState = 0;
		}
	}

	/**
	 * Called on every key release; only while the engine shows screen 7 does it set menuOpen and,
	 * after loading, switch the engine to state 1.
	 */
	public void handleBackKey(long keys)
	{
		if (engine.screenId == 7)
		{
			menuOpen = true;

			if (progress == 0)
			{
				engine.setState(1);
			}

			keyState = 0;
		}
	}

	/**
	 * The first call starts the load thread; every later call drops the load thread reference and
	 * starts a new game thread. Both run run(), which picks its work by comparing the current
	 * thread with these fields.
	 */
	public void startThread()
	{
		if (firstStart)
		{
			firstStart = false;
			loadThread = new Thread(this);
			loadThread.start();
		} else
		{
			loadThread = null;
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * Clearing the fields is the stop signal: gameLoop leaves its loop on the next pass because
	 * gameThread no longer names the running thread.
	 */
	public void stopThread()
	{
		gameThread = null;
		loadThread = null;
	}

	/**
	 * Set by hideNotify when the canvas is hidden during engine state 2, so showNotify restarts
	 * only a game it stopped itself.
	 */
	private boolean pausedBySystem;

	public void showNotify()
	{
		if (pausedBySystem && engine.state == 2)
		{
			restartGame();
			pausedBySystem = false;
		}
	}

	public void hideNotify()
	{
		if (engine.state == 2)
		{
			pausedBySystem = true;
			stopGame();
		}
	}


	public void run()
	{
		// A thread that is neither the load thread nor the game thread, e.g. one replaced before
		// it got to run, returns without doing anything.
		Thread t = Thread.currentThread();

		if (t == loadThread)
			loadTitle();
		else if (t == gameThread)
		{
			// Entering the game loop drops the loading pictures so their memory can be reclaimed
			// by the following collection.
			titleImage = null;
			barImage = null;
			System.gc();
			gameLoop();
		}
	}

	/**
	 * Shows picture 0 for two seconds once, then loads picture 2 as the loading screen, cuts the
	 * bar strip out of it and builds the board if the engine is not yet initialized.
	 */
	public void loadTitle()
	{
		try
		{
			if (!titleShown)
			{
				titleImage = engine.loadImage(0);
				if (titleImage != null)
				{
					repaint();
					// The sleep keeps the title on screen; paintLoading draws titleImage once and
					// then clears the field.
					Thread.sleep(2000);
				}
				titleShown = true;
			}
		} catch (Exception e)
		{
		}

		titleImage = engine.loadImage(2);
		barImage = Image.createImage(barWidth, barHeight);
		// Drawing the loading picture shifted by the bar position copies the part under the bar
		// into barImage, e.g. a bar at (1, 122) draws the picture at (-1, -122), so at progress
		// 100 the bar area shows the picture again.
		barImage.getGraphics().drawImage(titleImage, -barX, -barY, Graphics.LEFT | Graphics.TOP);

		repaint();

		if (!engine.initialized)
		{
			initBoard();
			// initialized is set only after initBoard returns, so a later loadTitle call skips
			// building the board again.
			engine.initialized = true;
		}
	}

	/**
	 * Repaints synchronously and sleeps 10 ms, so each step reported by initBoard reaches the
	 * screen before loading goes on.
	 */
	public void setProgress(int progress)
	{
		this.progress = progress;
		repaint();
		serviceRepaints();
		try
		{
			Thread.sleep(10);
		} catch (Exception e)
		{
		}
	}


	Image barImage;
	GameEngine loadedEngine;



	public void paintLoading(Graphics g)
	{
		// Only engine state 7 draws anything; in other states the clip is reset and nothing else
		// happens.
		g.setClip(0, 0, getWidth(), getHeight());

		if (engine.state == 7)
		{
			if (titleImage != null)
			{
				g.setColor(0x000000);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(titleImage,
					(getWidth() - titleImage.getWidth()) / 2,
					(getHeight() - titleImage.getHeight()) / 2,
					Graphics.LEFT | Graphics.TOP);
				// titleImage is cleared after it is drawn, so the centred picture is drawn on one
				// paint and later paints draw only the bar.
				titleImage = null;
			}

			if (progress == 100)
			{
				if (barImage != null)
					g.drawImage(barImage, barX, barY, Graphics.TOP | Graphics.LEFT);
			} else if (progress > 0)
				{
					g.setColor(barColor);
					// The filled width grows from 0 at progress 1: e.g. progress 41 with width 126
					// fills 40 * 126 / 100 = 50 pixels.
					g.fillRect(barX, barY, (progress - 1) * barWidth / 100, barHeight);
					g.setColor(borderColor);
					g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
				}
		}
	}

	public void playSoundIfReady(int id)
	{
		// Same as playSound, which repeats the soundOn test in loadAndPlaySound.
		if (engine.soundOn)
			playSound(id);
	}

	public GameCanvas(GameEngine engine)
	{
		// initGame stores the engine and the key setup; loadedEngine then keeps the same engine
		// for the game logic below.
		initGame(engine);

		loadedEngine = engine;
		// Engine integer 5014 is the same value initBoard reads as theme; when it is 1 the
		// engine's version text is replaced.
		if (loadedEngine.readInt(5014) == 1)
			loadedEngine.versionString = "\n(c) 2004\nstudio.example\n\nwww.studio.example\n\nVersion: ";
	}


	Image boardBackground;
	Image resultImage;
	Image topBorderImage;
	Image cursorImage;
	Image digitFont;
	Image digitFontAlt;
	Image screenBackground;
	Image bottomBar;
	Image letterFont;
	Image cardFaceImage;
	Image cardBackImage;
	Image optionIcon;

	private Image boardBuffer;
	Graphics bufferGraphics;

	Sprite cursorSprite;
	Sprite menuSprite;

	/**
	 * Board geometry set by initBoard; these fields are static, so every GameCanvas instance
	 * shares them.
	 */
	static int columns;
	static int rows;
	static int screenWidth;
	static int screenHeight;
	static int boardWidth;
	static int boardHeight;
	static int cellWidth;
	static int cellHeight;
	static int theme;
	static int firstLevel;
	static int boardOffsetX;
	static int boardOffsetY;

	// current cursor position
	public int cursorX;
	public int cursorY;
	/**
	 * cursorX and cursorY are pixel positions and lead during the human move; updateGame
	 * recomputes cursorCol and cursorRow from them each frame.
	 */
	public int cursorCol;
	public int cursorRow;

	// last cursor position (12 before the first move)
	public int prevCol;
	/**
	 * paintBoard treats prevCol 12 as the signal to draw the full board, then stores the cursor
	 * cell here so the next call can blank it.
	 */
	public int prevRow;

	// current level
	public int level;

	// layer holding the cursor sprite
	public int boardLayer;

	// layer holding the menu sprite
	public int spriteLayer;

	// direction of the next move: 1 horizontal, 2 vertical, 0 none left
	public int turn;

	// whose move it is: 1 human, 2 computer
	public int player;

	// 0 not decided, 1 won, 2 lost
	public int outcome;

	// total score
	public int totalScore;

	// current score of the 2nd player
	public int player2Score;

	// current score of the 1st player
	public int player1Score;

	// score of the 2nd player one step above
	public int lastPlayer2Score;

	// score of the 1st player one step above
	public int lastPlayer1Score;

	/**
	 * Stage of the score count on the result screen: 0 counts the point difference, 1 the time
	 * bonus, 2 raises the shown total, 3 is finished.
	 */
	public int bonusPhase;

	/**
	 * highlightColor, frameColor and selectColor are chosen by theme in initBoard and used for
	 * blanking, the current menu choice and the other menu row's choice.
	 */
	public int highlightColor;

	public int frameColor;

	public int selectColor;

	/**
	 * Counters of the score animation: paintResult sets their start values and paintGame steps
	 * them once per paint.
	 */
	public int bonusPointsLeft;
	public int timeBonusLeft;
	public int bonusPointsShown;
	public int scoreShown;

	/**
	 * 0 selects the difficulty row, 1 the time mode row of the skill menu; arrowPhase is the x of
	 * the marker moving along the result separators, running 1 to 124.
	 */
	public short menuRow;
	public short arrowPhase;

	// 1st array index: column,
	// 2nd array index: row,
	// 3rd array index:
	// 0 = card value (negative for state 1, -12 on the cursor cell)
	// 1 = 0: positive card
	//     1: negative card
	//     2: taken
	//    -1: cursor cell
	public int[][][] cards;

	/**
	 * playerOrder[p - 1] is the direction (1 horizontal, 2 vertical) that player p uses when a
	 * round starts; startNewMatch gives the two entries different values.
	 */
	public int[] playerOrder;
	/**
	 * Seven-byte save record: 0 highest unlocked difficulty, 1 level, 2 difficulty, 3 time mode, 4
	 * playerOrder[1], 5 the score below 100 and 6 the hundreds.
	 */
	byte[] saveData;


	private boolean showResult;
	private boolean inMenu;
	private boolean resultDrawn;
	private boolean resultRevealed;
	private boolean gameWon;
	private boolean returnToMenu;
	private boolean blackout;
	private boolean restartPending;
	private boolean menuActive;

	boolean fireRequested;
	boolean timerRunning;
	boolean menuDirty;
	boolean waitingTimer;
	boolean turnEnded;
	boolean moved;
	boolean menuFirstDraw;
	boolean turnChanged;
	boolean endGame;
	boolean firstResultDraw;

	int difficulty; // 1=easy, 2=medium, 3=hard
	int timeMode = 1; // 1=no limit, 2=15 seconds, 3=10 seconds

	long menuStartTime;

	/**
	 * 0 means no start message, a timestamp means the start message began then, and 1 is set by
	 * paintMenu to say the message is over.
	 */
	long messageStart;

	/**
	 * Points earned for quick human moves in the current round; resetTurn adds them to totalScore
	 * when the round is won and then zeroes them.
	 */
	long timeBonusAccum;
	long bonusStartTime;
	long finalBonusStart;
	long timeBonusStart;
	long turnElapsed;

		/**
		 * In the font picture lettersAlphabet fills the first 8-pixel row and symbolsAlphabet the
		 * second; drawing the picture 8 pixels higher brings the second row into the clip, and a
		 * character in neither string, such as a space, draws nothing.
		 */
		String lettersAlphabet;
		String symbolsAlphabet;

	Vector unusedList;

	/**
	 * Reads the board layout from engine integers 5010 to 5014, loads the shared pictures and the
	 * cursor sprite, deals the first board and loads or creates the save record, reporting
	 * progress from 1 to 100 and ending at 0.
	 */
	public void initBoard()
	{
		setProgress(1);
		columns = loadedEngine.readInt(5010);
		rows = loadedEngine.readInt(5011);
		boardWidth = loadedEngine.readInt(5012);
		boardHeight = loadedEngine.readInt(5013);
		theme = loadedEngine.readInt(5014);

		screenWidth = getWidth();
		screenHeight = getHeight();
		// E.g. a 96-pixel board with 8 columns gives 12-pixel cells, and on a 128-pixel screen the
		// board starts at x (128 - 96) / 2 = 16.
		cellWidth = boardWidth / columns;
		cellHeight = boardHeight / rows;
		boardOffsetX = (screenWidth - boardWidth) / 2;
		boardOffsetY = 0;

		// Level values start at 32 and also serve as picture ids in paintResult; level -
		// firstLevel + 1 is the shown level number, e.g. level 34 shows 3.
		firstLevel = 32;

		digitFont = loadedEngine.loadImage(16);
		screenBackground = loadedEngine.loadImage(19);

		setProgress(10);
		bottomBar = loadedEngine.loadImage(21);
		digitFontAlt = loadedEngine.loadImage(22);

		cursorSprite = Sprite.loadSprite(loadedEngine, 241);

		setProgress(20);

		boardBuffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = boardBuffer.getGraphics();

		setProgress(30);

		// The board layer is made first and gets index 0, the sprite layer index 1; only the board
		// layer receives a sprite here.
		boardLayer = addLayer();
		spriteLayer = addLayer();

		addToLayer(boardLayer, cursorSprite);

		cards = new int[columns][rows][2];
		level = firstLevel;
		fireRequested = false;
		timerRunning = false;
		waitingTimer = false;
		moved = false;
		turnEnded = false;
		firstResultDraw = true;
		menuRow = 0;
		arrowPhase = 1;

		setProgress(40);

		// The cursor starts on a random cell, which becomes the cursor cell below and so never
		// holds a card.
		cursorCol = GameEngine.randomInt(columns);
		cursorRow = GameEngine.randomInt(rows);
		prevCol = 12;
		prevRow = 12;
		cursorX = cursorCol * cellWidth + boardOffsetX;
		cursorY = cursorRow * cellHeight + boardOffsetY;
		outcome = 0;
		showResult = false;
		resultDrawn = false;
		resultRevealed = false;

		// random values 1..11, negated for negative cards
		for (int col = columns - 1; col >= 0; col--)
			for (int row = rows - 1; row >= 0; row--)
			{
				cards[col][row][0] = GameEngine.randomInt(11) + 1;
				cards[col][row][1] = GameEngine.randomInt(2);
				if (cards[col][row][1] == 1)
					cards[col][row][0] = -cards[col][row][0];
			}

		setProgress(60);

		// -12 lies below every card value (-11 to 11), so search loops that start with max -12 and
		// use > never pick the cursor cell; a cell keeps -12 after it is marked taken, so taken
		// cells are skipped too.
		cards[cursorCol][cursorRow][1] = -1;
		cards[cursorCol][cursorRow][0] = -12;

		totalScore = 0;

		messageStart = 0;

		timeBonusAccum = 0;

		lettersAlphabet = "ABCDEFGHIJKLMNOP";
		symbolsAlphabet = "QRSTUVWXYZ.-+*:!";

		unusedList = new Vector();

		setProgress(80);

		// When no save record is returned, a fresh one is made with all bytes 0 except byte 4,
		// which is set to -1.
		saveData = loadedEngine.readBytes(0);
		if (saveData == null)
		{
			saveData = new byte[7];
			for (int i = 6; i >= 0; i--)
				saveData[i] = 0;
			saveData[4] = (byte) - 1;
			saveData[0] = 0;
		}

		difficulty = 1;

		playerOrder = new int[2];

		endGame = false;
		returnToMenu = false;

		turnChanged = false;
		blackout = false;
		restartPending = false;

		turnElapsed = 0;

		// Theme 0 uses the first colour set and any other theme the second.
		if (theme == 0)
		{
			highlightColor = 0x11791A;
			frameColor = 0xCA2E2E;
			selectColor = 0x8A0101;
		} else
		{
			highlightColor = 0x7F264C;
			frameColor = 0xCA8A55;
			selectColor = 0x745F4D;
		}
		// 100 shows the finished bar picture; 0 then marks loading as done for handleSoftKey and
		// handleBackKey.
		setProgress(100);

		setProgress(0);
	}

	/**
	 * Picks the starting direction and the starting player at random and gives the other player
	 * the other direction, e.g. turn 2 with player 1 gives playerOrder {2, 1}; then opens the
	 * skill menu with its selection sprite.
	 */
	public void startNewMatch()
	{
		turn = GameEngine.randomInt(2) + 1;
		player = GameEngine.randomInt(2) + 1;
		if (player == 1)
		{
			playerOrder[0] = turn;
			// turn % 2 + 1 swaps the directions: 1 becomes 2 and 2 becomes 1.
			playerOrder[1] = (turn) % 2 + 1;
		} else
		{
			playerOrder[1] = turn;
			playerOrder[0] = (turn) % 2 + 1;
		}
		menuSprite = Sprite.loadSprite(loadedEngine, 244);
		addToLayer(spriteLayer, menuSprite);

		lastPlayer1Score = 0;
		lastPlayer2Score = 0;
		player1Score = 0;
		player2Score = 0;

		// inMenu makes paintGame draw the menu, menuFirstDraw draws its text once, menuDirty
		// redraws the selection frames, and menuActive lets handleKeyInput take menu keys.
		inMenu = true;
		menuDirty = true;
		menuFirstDraw = true;
		menuActive = true;
		// handleKeyInput accepts the fire that leaves the menu only 500 ms after this time.
		menuStartTime = System.currentTimeMillis();
	}

	public void restartGame()
	{
		startThread();
	}


	/**
	 * Restores a saved game: directions from byte 4, then a fresh board from resetTurn(false)
	 * while outcome is 0 so nothing is scored, then level, difficulty, time mode and score from
	 * the record; blackout has paintGame cover the screen meanwhile.
	 */
	public void loadSavedState()
	{
		blackout = true;

		outcome = 0;

		playerOrder[1] = saveData[4];
		playerOrder[0] = (saveData[4] % 2 + 1);

		resetTurn(false);

		level = saveData[1];
		difficulty = saveData[2];
		timeMode = saveData[3];
		// The score is the hundreds byte times 100 plus the units byte, e.g. bytes 6 = 12 and 5 =
		// 34 give 1234.
		totalScore = saveData[6] * 100 + saveData[5];

		blackout = false;
		repaint();
	}


	public int getTotalScore()
	{
		return totalScore;
	}

	// deals a new board; after a won round the score is added,
	// the level advances and the progress is saved
	public void resetTurn(boolean paintBoard)
	{
		// A new Graphics from the buffer starts with the default clip and colour, not those left
		// by earlier drawing.
		bufferGraphics = boardBuffer.getGraphics();

		fireRequested = false;
		timerRunning = false;
		firstResultDraw = true;
		showResult = false;
		resultDrawn = false;
		resultRevealed = false;
		turnChanged = false;
		restartPending = false;

		// A new cursor sprite replaces the one paintResult cleared; the board layer is emptied
		// first so only this sprite is painted on the board.
		cursorSprite = Sprite.loadSprite(loadedEngine, 241);

		clearLayer(boardLayer);
		addToLayer(boardLayer, cursorSprite);
		cursorCol = GameEngine.randomInt(columns);
		cursorRow = GameEngine.randomInt(rows);
		prevCol = 12;
		prevRow = 12;
		cursorX = cursorCol * cellWidth + boardOffsetX;
		cursorY = cursorRow * cellHeight + boardOffsetY;
		cursorSprite.setOffset(cursorX + 6, cursorY + 6);

		for (int col = columns - 1; col >= 0; col--)
			for (int row = rows - 1; row >= 0; row--)
			{
				cards[col][row][0] = GameEngine.randomInt(11) + 1;
				cards[col][row][1] = GameEngine.randomInt(2);
				if (cards[col][row][1] == 1)
					cards[col][row][0] = -cards[col][row][0];
			}

		cards[cursorCol][cursorRow][1] = -1;
		cards[cursorCol][cursorRow][0] = -12;

		// after the last turn you won
		if (outcome == 1)
		{
			// Round score is the point difference times difficulty times time mode plus the time
			// bonus, e.g. 30 to 18 on medium with 15 seconds gives 12 * 2 * 2 = 48 plus the bonus.
			totalScore += (player1Score - player2Score) * difficulty * timeMode + (int) timeBonusAccum;

			// The final level depends on the difficulty: winning level 38 ends an easy game, 39
			// medium and 40 hard; updateGame then rebuilds the board and returns to the menu.
			if (difficulty == 1 && level == firstLevel + 6 || difficulty == 2 && level == firstLevel + 7 || difficulty == 3 && level == firstLevel + 8)
			{
				returnToMenu = true;
				updateGame(50);
			} else
			{
				level = level + 1;
				// After a win the computer, player 2, starts the next round; after a loss player 1
				// starts. Both cases set messageStart so paintMenu shows the start message.
				player = 2;
				messageStart = System.currentTimeMillis();

				// Progress is saved only while the new level is below 39.
				if (level < 39)
				{
					byte unlocked = saveData[0];
					try
					{
						// The record store is deleted before writeRecord is called; when it does
						// not exist the exception is ignored.
						RecordStore.deleteRecordStore("RSAD8");
					} catch (Exception e)
					{
					}
					// The unlocked difficulty rises only on reaching level 38, and only to the
					// current difficulty when that is higher than the stored one.
					if (level == firstLevel + 6)
					{
						if ((byte) difficulty > unlocked)
						{
							saveData[0] = (byte) difficulty;
						} else
						{
							saveData[0] = unlocked;
						}
					}
					saveData[1] = (byte) level;
					saveData[2] = (byte) difficulty;
					saveData[3] = (byte) timeMode;
					saveData[4] = (byte) playerOrder[1];
					// Splits the score for the two bytes, e.g. 1234 stores 34 in byte 5 and (1234
					// - 34) / 100 = 12 in byte 6.
					saveData[5] = (byte)(totalScore % 100);
					saveData[6] = (byte)((totalScore - saveData[5]) / 100);

					loadedEngine.writeRecord(0, saveData, true);
				}
			}
		} else
		{
			player = 1;
			messageStart = System.currentTimeMillis();
		}
		// The starting player's direction becomes the direction of the first move of the new
		// round.
		turn = playerOrder[player - 1];

		inMenu = true;
		endGame = false;
		outcome = 0;
		lastPlayer1Score = 0;
		lastPlayer2Score = 0;
		player1Score = 0;
		player2Score = 0;
		timeBonusAccum = 0;

		// Reloads the two digit fonts that paintResult released before the result picture.
		digitFont = loadedEngine.loadImage(16);
		digitFontAlt = loadedEngine.loadImage(22);

		if (paintBoard)
		{
			paintBoard(bufferGraphics);
		}
	}

	public void stopGame()
	{
		stopThread();
	}

	/**
	 * Runs each frame of the human move: first checks the time limit, then carries out a pending
	 * fire on a free card.
	 */
	public void checkTurnTimeout()
	{
		// The limit is ((timeMode - 1) % 2 + 2) * 5 seconds: mode 2 gives 3 * 5 = 15 s and mode 3
		// gives 2 * 5 = 10 s.
		boolean inTime = false;

		if (timeMode == 1) // no time limit
			inTime = true;
		else if (turnElapsed <= ((timeMode - 1) % 2 + 2) * 5 * 1000)
			inTime = true;
		else
		{
			// time is up: no move left
			waitingTimer = false;
			// turn 0 leaves no direction to scan, so updateGame keeps showResult set and, with
			// turn 0, the round is lost.
			turn = 0;
			turnEnded = true;
		}

		if (fireRequested && inTime)
		{
			fireRequested = false;

			// A fire counts only when the cursor is on a free card, i.e. has moved off the cursor
			// cell, and once paintBoard has drawn the board and stored prevCol.
			if (cards[cursorCol][cursorRow][1] != -1 && prevCol != 12)
			{
				timerRunning = false;

				// The cell the cursor left becomes taken, the card under the cursor is added to
				// the human's score, and that cell becomes the new cursor cell.
				cards[prevCol][prevRow][1] = 2;

				player1Score = player1Score + cards[cursorCol][cursorRow][0];

				cards[cursorCol][cursorRow][1] = -1;
				cards[cursorCol][cursorRow][0] = -12;

				// Redraws only the changed cells and scores into the buffer, since prevCol is no
				// longer 12.
				paintBoard(bufferGraphics);

				// next turn
				if (turn == 1)
				{
					turn = 2;
				} else
				{
					turn = 1;
				}

				// The move passes to the computer, whose move runs in the next update.
				player = 2;

				// bonus for a fast move
				if (timeMode == 2)
				{
					// Bonus by whole seconds left in mode 2: e.g. 3.5 s used gives 15 - 3 = 12,
					// more than 10, so 3 points.
					if (15 - turnElapsed / 1000 > 10)
						timeBonusAccum += 3;
					else if (15 - turnElapsed / 1000 > 5)
						timeBonusAccum += 2;
					else
						timeBonusAccum += 1;
				} else if (timeMode == 3)
					{
						// Mode 3 uses 2-second steps: e.g. 1.2 s used gives 10 - 1 = 9, more than
						// 8, so 5 points; 9 s used gives 1 point.
						if (10 - turnElapsed / 1000 > 8)
							timeBonusAccum += 5;
						else if (10 - turnElapsed / 1000 > 6)
							timeBonusAccum += 4;
						else if (10 - turnElapsed / 1000 > 4)
							timeBonusAccum += 3;
						else if (10 - turnElapsed / 1000 > 2)
							timeBonusAccum += 2;
						else
							timeBonusAccum += 1;
					}

				waitingTimer = false;
				turnEnded = true;
			}
		}
	}

	/**
	 * Plays a move for the side in player: easy takes the best card in the line, medium does so
	 * when randomInt(10) + 1 is below 6 and otherwise looks ahead, hard always looks ahead.
	 */
	public void computerMove()
	{
		int[] playerCell = new int[3];

		if (difficulty == 1)
		{
			playerCell = findNeighborCell(cursorCol, cursorRow, turn);
		} else if (difficulty == 2)
			{
				if (GameEngine.randomInt(10) + 1 < 6)
					playerCell = findNeighborCell(cursorCol, cursorRow, turn);
				else
					playerCell = findMoveWithBoard(cursorCol, cursorRow, turn, cards);
			} else if (difficulty == 3)
				playerCell = findMoveWithBoard(cursorCol, cursorRow, turn, cards);
		cursorCol = playerCell[0];
		cursorRow = playerCell[1];

		cursorX = cursorCol * cellWidth + boardOffsetX;
		cursorY = cursorRow * cellHeight + boardOffsetY;
		// Same take-and-score steps as checkTurnTimeout, but the card goes to whichever player is
		// to move; updateGame calls this only when player is not 1.
		cards[prevCol][prevRow][1] = 2;
		if (player == 1)
			player1Score += cards[cursorCol][cursorRow][0];
		else
			player2Score += cards[cursorCol][cursorRow][0];
		cards[cursorCol][cursorRow][1] = -1;
		cards[cursorCol][cursorRow][0] = -12;
		paintBoard(bufferGraphics);
		if (turn == 1)
		{
			turn = 2;
		} else
		{
			turn = 1;
		}
		long now = System.currentTimeMillis();
		// Spins for about 100 ms on the calling thread before the move is handed over.
		while (System.currentTimeMillis() - now < 100)
		{
		}

		// Hands the move to the other player; moved makes updateGame check for the end of the
		// round, and turnChanged resets the human's timer.
		if (player == 1)
		{
			player = 2;
		} else
		{
			player = 1;
		}
		moved = true;
		turnChanged = true;
	}


	// best card in the same row (computerTurn 1) or column (otherwise);
	// returns column, row and value
	public int[] findNeighborCell(int cursorCol, int cursorRow, int computerTurn)
	{
		// Starts from the start cell, which is returned unchanged when neither side holds a card
		// above -12.
		int[] calculated = new int[3];
		calculated[0] = cursorCol;
		calculated[1] = cursorRow;
		calculated[2] = cards[cursorCol][cursorRow][0];
		int colL = 0;
		int colR = 0;
		int max;
		boolean foundL = false;
		boolean foundR = false;
		if (computerTurn == 1)
			// the same row
		{
			if (cursorCol > 0)
			{
				// Only cards above -12 are found, i.e. free ones; with > instead of >= the nearest
				// cell wins among equal values on each side.
				max = -12;
				for (int col = cursorCol - 1; col >= 0; col--)
					if (cards[col][cursorRow][0] > max)
					{
						max = cards[col][cursorRow][0];
						colL = col;
						foundL = true;
					}
			}

			if (cursorCol < columns)
			{
				max = -12;
				for (int col = cursorCol + 1; col < columns; col++)
					if (cards[col][cursorRow][0] > max)
					{
						max = cards[col][cursorRow][0];
						colR = col;
						foundR = true;
					}
			}

			// no free card on either side keeps the start cell
			if (foundL == false && foundR != false) // edge
				calculated[0] = colR;
			if (foundR == false && foundL != false) // edge
				calculated[0] = colL;

			// both sides found: take the greater, on a tie the nearer one
			if (foundL != false && foundR != false)
				if (cards[colL][cursorRow][0] == cards[colR][cursorRow][0])
				{
					// Equal values on both sides: the nearer side wins, and at equal distance the
					// left one.
					if (cursorCol - colL > colR - cursorCol)
						calculated[0] = colR;
					else
						calculated[0] = colL;
				} else
				{
					if (cards[colL][cursorRow][0] > cards[colR][cursorRow][0])
						calculated[0] = colL;
					else if (cards[colL][cursorRow][0] < cards[colR][cursorRow][0])
						calculated[0] = colR;
				}
		} else
			// the same column
		{
			if (cursorRow > 0)
			{
				max = -12;
				for (int row = cursorRow - 1; row >= 0; row--)
					if (cards[cursorCol][row][0] > max)
					{
						max = cards[cursorCol][row][0];
						// In this branch colL and colR hold row indices above and below the start
						// row.
						colL = row;
						foundL = true;
					}
			}

			if (cursorRow < rows)
			{
				max = -12;
				for (int row = cursorRow + 1; row < rows; row++)
					if (cards[cursorCol][row][0] > max)
					{
						max = cards[cursorCol][row][0];
						colR = row;
						foundR = true;
					}
			}

			if (foundL == false && foundR != false) // edge
				calculated[1] = colR;
			if (foundR == false && foundL != false) // edge
				calculated[1] = colL;

			// both sides found: take the greater, on a tie the nearer one
			if (foundL != false && foundR != false)
				if (cards[cursorCol][colL][0] == cards[cursorCol][colR][0])
				{
					if (cursorRow - colL > colR - cursorRow)
						calculated[1] = colR;
					else
						calculated[1] = colL;
				} else
				{
					if (cards[cursorCol][colL][0] > cards[cursorCol][colR][0])
						calculated[1] = colL;
					else if (cards[cursorCol][colL][0] < cards[cursorCol][colR][0])
						calculated[1] = colR;
				}
		}
		// Slot 2 holds the value of the chosen cell; for the unchanged start cell that is -12.
		calculated[2] = cards[calculated[0]][calculated[1]][0];
		return calculated;
	}

	// looks one move ahead: prefers a card that wins, else the best
	// difference between this card and the opponent's best answer
	public int[] findMoveWithBoard(int cursorCol, int cursorRow, int computerTurn, int[][][] checkedCardList)
	{
		int calculatedCol = cursorCol;
		int calculatedRow = cursorRow;
		int score;
		int count = 0;
		int[] calculated = new int[3];

		// Counts the free cards left on the whole board; a count of 1 means the next card taken is
		// the last.
		for (int row = rows - 1; row >= 0; row--)
			for (int col = columns - 1; col >= 0; col--)
				if (checkedCardList[col][row][1] == 0 || checkedCardList[col][row][1] == 1)
					count++;

		// computerTurn 1 scans the cursor row; for each free card findNeighborCell gives the
		// opponent's best reply in that card's column.
		if (computerTurn == 1)
		{
			calculatedCol = -12;
			score = -23;
			for (int col = columns - 1; col >= 0; col--)
			{
				if (checkedCardList[col][cursorRow][1] == 0 || checkedCardList[col][cursorRow][1] == 1)
				{
					// With a single free card left it is chosen at once; setting col to -1 ends
					// the loop.
					if (count == 1)
					{
						calculatedCol = col;
						col = -1;
					} else
					{
						int[] calculatedMatch = findNeighborCell(col, cursorRow, 2);
						int matchRow = calculatedMatch[1];
						int foundValue = calculatedMatch[2];
						// When the reply search stays on the card's own row, that column has no
						// other free card, so foundValue is the card's own value; the card is
						// chosen at once if adding it puts the mover ahead.
						if (matchRow == cursorRow)
						{
							if (player == 2)
							{
								if (player2Score + foundValue > player1Score)
								{
									calculatedCol = col;
									col = -1;
								}
							} else if (player1Score + foundValue > player2Score)
							{
								calculatedCol = col;
								col = -1;
							}
						}
						// Otherwise the card is rated by its value minus the opponent's best
						// reply; score starts at -23, below the lowest possible -11 - 11 = -22, so
						// the first free card is always accepted.
						if (col != -1 && checkedCardList[col][cursorRow][0] - foundValue >= score)
						{
							int oldCol = calculatedCol;
							int oldScore = score;
							score = checkedCardList[col][cursorRow][0] - foundValue;
							// On an equal rating the earlier choice is kept when its own card is
							// higher.
							if (oldScore == score && checkedCardList[oldCol][cursorRow][0] > checkedCardList[col][cursorRow][0])
								calculatedCol = oldCol;
							else
								calculatedCol = col;
						}
					}
				}
			}
			// calculatedCol stays -12 only when the row has no free card; then findNeighborCell
			// runs for each column and the column from its last call, for column 0, is kept.
			if (calculatedCol == -12)
			{
				for (int col = columns - 1; col >= 0; col--)
					calculatedCol = findNeighborCell(col, cursorRow, turn)[0];
			}
		} else
		{
			calculatedRow = -12;
			score = -23;
			for (int row = rows - 1; row >= 0; row--)
			{
				if (checkedCardList[cursorCol][row][1] == 0 || checkedCardList[cursorCol][row][1] == 1)
				{
					if (count == 1)
					{
						calculatedRow = row;
						row = -1;
					} else
					{
						// Vertical move: the same rating as above, with the opponent's reply
						// searched in each candidate's row.
						int[] calculatedMatch = findNeighborCell(cursorCol, row, 1);
						int matchCol = calculatedMatch[0];
						int foundValue = calculatedMatch[2];
						if (matchCol == cursorCol)
						{
							if (player == 2)
							{
								if (player2Score + foundValue > player1Score)
								{
									calculatedRow = row;
									row = -1;
								}
							} else if (player1Score + foundValue > player2Score)
							{
								calculatedRow = row;
								row = -1;
							}
						}
						if (row != -1 && checkedCardList[cursorCol][row][0] - foundValue >= score)
						{
							int oldRow = calculatedRow;
							int oldScore = score;
							score = checkedCardList[cursorCol][row][0] - foundValue;
							if (oldScore == score && checkedCardList[cursorCol][oldRow][0] > checkedCardList[cursorCol][row][0])
								calculatedRow = oldRow;
							else
								calculatedRow = row;
						}
					}
				}
			}
			if (calculatedRow == -12)
			{
				for (int row = rows - 1; row >= 0; row--)
					calculatedRow = findNeighborCell(cursorCol, row, turn)[1];
			}
		}
		calculated[0] = calculatedCol;
		calculated[1] = calculatedRow;
		// The value of the chosen cell is returned in slot 2.
		calculated[2] = checkedCardList[calculated[0]][calculated[1]][0];
		return calculated;
	}

	public void updateGame(long deltaTime)
	{
		System.gc();

		if (cursorSprite != null)
			cursorSprite.update(deltaTime);

		// Set by a fire press after the final win; deals a new board and shows the start message
		// again.
		if (restartPending)
		{
			gameWon = false;
			fireRequested = false;
			resetTurn(true);
		}

		// Set by the second soft key or the final level; resets the engine, rebuilds the board,
		// starts a new match in the skill menu and returns without further updates.
		if (returnToMenu)
		{
			returnToMenu = false;
			loadedEngine.resetGame();

			stopGame();
			initBoard();
			startNewMatch();
			loadedEngine.setState(1);

			return;
		}


		// Cell indices follow the pixel cursor, e.g. cursorX 52 with offset 16 and 12-pixel cells
		// gives column 3.
		cursorCol = (cursorX - boardOffsetX) / cellWidth;
		cursorRow = (cursorY - boardOffsetY) / cellHeight;

		if (inMenu)
		{
			if (menuSprite != null)
				menuSprite.update(deltaTime);

			// A fire in the menu starts the two-second start message; paintMenu draws it and sets
			// messageStart to 1 when it is over.
			if (fireRequested)
			{
				messageStart = System.currentTimeMillis();
				fireRequested = false;
			}

			// the start message has been shown long enough
			if (messageStart == 1)
			{
				inMenu = false;
				messageStart = 0;
				paintBoard(bufferGraphics);
			}


		} else
		{
			// the round ends when no card is left in the line of the next move
			if (turnEnded || moved)
			{
				// showResult starts true and is cleared as soon as a free card exists in the
				// cursor row (turn 1) or column (turn 2); setting the loop variable to 0 ends the
				// scan. With turn 0 no scan runs.
				showResult = true;
				turnEnded = false;
				moved = false;

				if (turn == 1)
				{
					for (int col = columns - 1; col >= 0; col--)
					{
						if (cards[col][cursorRow][1] == 0 || cards[col][cursorRow][1] == 1)
						{
							col = 0;
							showResult = false;
						}
					}
				} else if (turn == 2)
					{
						for (int row = rows - 1; row >= 0; row--)
						{
							if (cards[cursorCol][row][1] == 0 || cards[cursorCol][row][1] == 1)
							{
								row = 0;
								showResult = false;
							}
						}
					}
			}

			if (showResult)
			{
				if (!resultDrawn)
				{
					// The outcome is decided once per round: a timeout (turn 0) always loses,
					// otherwise player 1 wins only with a strictly higher score, so a tie loses.
					outcome = 2; // lost

					if (turn != 0)
					{
						if (player1Score > player2Score)
						{
							outcome = 1; // won
						}
					}
					paintResult(bufferGraphics);
				}
				// The first fire reveals the score screen; the next one deals a new board, unless
				// the final game was won, when the screen is painted again.
				if (fireRequested)
				{
					if (!resultRevealed)
					{
						fireRequested = false;
						resultRevealed = true;
						paintResult(bufferGraphics);
					} else
					{
						if (!gameWon)
						{
							fireRequested = false;
							resetTurn(true);
						} else
						{
							paintResult(bufferGraphics);
						}
					}
				}
			} else
				{
					// In timed modes the clock runs on every non-result frame; it is zeroed when
					// the move comes back to the human and when paintBoard draws the full board.
					if (timeMode != 1)
						turnElapsed += deltaTime;

					if (player == 1)
					{
						if (timeMode != 1)
						{
							waitingTimer = true;

							if (turnChanged)
							{
								turnElapsed = 0;
								turnChanged = false;
							}
						}
						timerRunning = true;

						checkTurnTimeout();
					} else
					{
						timerRunning = false;

						computerMove();
					}
					// Scores as of this update, kept after each move.
					lastPlayer2Score = player2Score;
					lastPlayer1Score = player1Score;
				}
		}
	}


	public void paintGame(Graphics g)
	{
		// Outside engine state 2 only the loading screen is drawn.
		if (engine.state != 2)
		{
			paintLoading(g);
			return;
		}

		System.gc();

		// The board comes from the off-screen buffer, while paintMenu draws the menu straight onto
		// the screen.
		if (!inMenu)
			g.drawImage(boardBuffer, 0, 0, 0);
		else
			paintMenu(g);

		if (!inMenu && showResult != true)
		{
			// The cursor sprite follows the pixel cursor, 6 pixels in from the cell corner.
			cursorSprite.setOffset(cursorX + 6, cursorY + 6);

			paintLayer(boardLayer, g, 0, 0);

			if (waitingTimer)
			{
				// remaining time bar: green, then yellow, then red
				int countDown;

				// Countdown from 30: mode 2 loses 2 per second of its 15 and mode 3 loses 3 per
				// second of its 10, so both reach 0 at the limit; e.g. 4 s in mode 3 gives 18, a
				// yellow bar 10 pixels long.
				if (timeMode == 2)
					countDown = (int)(30 - turnElapsed / 1000 * 2);
				else
					countDown = (int)(30 - turnElapsed / 1000 * 3);

				g.setClip(0, 0, screenWidth, screenHeight);
				if (countDown > 20)
				{
					g.setColor(0x32B932);
					g.fillRect(boardOffsetX + 12, 120, countDown / 2 + 1, 1);
					g.setColor(0x32CD32);
					g.fillRect(boardOffsetX + 11, 121, countDown / 2 + 2, 1);
					g.setColor(0x32FF32);
					g.fillRect(boardOffsetX + 12, 122, countDown / 2 + 1, 1);
				} else if (countDown <= 20 && countDown > 10)
					{
						g.setColor(0xB9B932);
						g.fillRect(boardOffsetX + 12, 120, countDown / 2 + 1, 1);
						g.setColor(0xCDCD32);
						g.fillRect(boardOffsetX + 11, 121, countDown / 2 + 2, 1);
						g.setColor(0xFFFF32);
						g.fillRect(boardOffsetX + 12, 122, countDown / 2 + 1, 1);
					} else if (countDown <= 10)
						{
							g.setColor(0xB93232);
							g.fillRect(boardOffsetX + 12, 120, countDown / 2 + 1, 1);
							g.setColor(0xCD3232);
							g.fillRect(boardOffsetX + 11, 121, countDown / 2 + 2, 1);
							g.setColor(0xFF3232);
							g.fillRect(boardOffsetX + 11, 122, countDown / 2 + 1, 1);
						}
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			if (!inMenu)
			{
				// markers showing whose move it is
				if (player == 1)
				{
					// Green marks the side to move, left for player 1 and right for player 2; the
					// other side is drawn in red.
					g.setColor(0x12CF05);
					g.fillRect(3, 96, 9, 6);
					g.drawRect(4, 95, 6, 7);

					g.setColor(0xAA2900);
					g.fillRect(128 - 11, 96, 9, 6);
					g.drawRect(128 - 10, 95, 6, 7);
				} else
				{
					g.setColor(0xAA2900);
					g.fillRect(3, 96, 9, 6);
					g.drawRect(4, 95, 6, 7);

					g.setColor(0x12CF05);
					g.fillRect(128 - 11, 96, 9, 6);
					g.drawRect(128 - 10, 95, 6, 7);
				}

			}
		}

		// animated score count on the result screen
		if (resultRevealed && outcome == 1 && endGame != true)
		{
			// The marker moves one pixel per paint along both separator lines and wraps from 124
			// back to 1.
			g.setColor(0xDDC5C1);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(arrowPhase, 37, 2, 3);
			g.fillRect(arrowPhase, 95, 2, 3);
			if (arrowPhase == 124)
				arrowPhase = 1;
			else
				arrowPhase++;

			// After 2 s each paint takes one step: phase 0 moves one point of the difference,
			// worth difficulty * timeMode; phase 1, after 1.5 s more, moves one time bonus point;
			// phase 2, after 2 s more, raises scoreShown by 1.
			if (System.currentTimeMillis() - bonusStartTime >= 2000)
			{
				if (bonusPhase == 0)
				{
					bonusPointsLeft--;
					bonusPointsShown += difficulty * timeMode;
				} else if (bonusPhase == 1)
				{
					if (System.currentTimeMillis() - timeBonusStart > 1500)
					{
						timeBonusLeft--;
						bonusPointsShown++;
					}
				} else if (bonusPhase == 2)
				{
					if (System.currentTimeMillis() - finalBonusStart > 2000)
						scoreShown++;
				}
			}
			int calculatedRest = bonusPointsShown;
			int charValue;
			int xpos = 128 - 1;
			// Four digits right-aligned ending at x 119; digit d is shown by shifting the digit
			// strip left d * 8 inside an 8-pixel clip, e.g. 305 draws 0, 3, 0, 5 from left to
			// right.
			for (int x = 4; x > 0; x--)
			{
				xpos = xpos - 8;
				g.setClip(xpos, 85, 8, 8);
				charValue = calculatedRest % 10;
				g.drawImage(digitFont, xpos - (charValue * 8), 85, 0);
				calculatedRest = (calculatedRest - charValue) / 10;
			}
			calculatedRest = scoreShown;
			xpos = 128 - 1;
			for (int x = 4; x > 0; x--)
			{
				xpos = xpos - 8;
				g.setClip(xpos, 101, 8, 8);
				charValue = calculatedRest % 10;
				g.drawImage(digitFont, xpos - (charValue * 8), 101, 0);
				calculatedRest = (calculatedRest - charValue) / 10;
			}

			// Phase 0 ends when the whole difference is moved, phase 1 when the time bonus is, and
			// phase 2 when scoreShown, which starts at the old total, has grown by
			// bonusPointsShown.
			if (bonusPointsLeft == 0 && bonusPhase == 0)
			{
				bonusPhase = 1;
				timeBonusStart = System.currentTimeMillis();
			}
			if (timeBonusLeft == 0 && bonusPhase == 1)
			{
				bonusPhase = 2;
				finalBonusStart = System.currentTimeMillis();
			}
			if (bonusPhase == 2 && scoreShown == totalScore + bonusPointsShown)
				bonusPhase = 3;
		}

		// Drawn last, so during loadSavedState the black rectangle covers everything else.
		if (blackout)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	public void paintBoard(Graphics g)
	{
		System.gc();

			if (!inMenu)
			{
				// full board is drawn only before the first move
				if (prevCol == 12)
				{
					// Full redraw of the buffer: background strip, top borders, grid lines, every
					// free card and the level digit; the pictures are released right after use.
					boardBackground = loadedEngine.loadImage(18);
					topBorderImage = loadedEngine.loadImage(49);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(boardBackground, 0, 93, 0);
					g.drawImage(topBorderImage, 0, 0, 0);
					g.drawImage(topBorderImage, 112, 0, 0);
					topBorderImage = null;
					System.gc();

					g.setColor(0x000000);
					for (int i = 0; i < 9; i++)
						g.drawLine(boardOffsetX + i * cellWidth, boardOffsetY, boardOffsetX + i * cellWidth, boardOffsetY + 96);
					for (int i = 0; i < 9; i++)
						g.drawLine(boardOffsetX + 1, boardOffsetY + i * cellHeight, boardOffsetX + 95, boardOffsetY + i * cellHeight);
					boardBackground = null;

					cardFaceImage = loadedEngine.loadImage(176);
					cardBackImage = loadedEngine.loadImage(177);
					for (int col = columns - 1; col >= 0; col--)
						for (int row = rows - 1; row >= 0; row--)
						{
							// Each card is an 11-pixel tile; the clip keeps one tile and the strip
							// is shifted left (value - 1) * 11, e.g. value 4 shifts 33 pixels.
							// State 0 uses picture 177, state 1 picture 176 with the absolute
							// value.
							g.setClip(col * cellWidth + boardOffsetX + 1, row * cellHeight + boardOffsetY + 1, 11, 11);
							if (cards[col][row][1] == 0)
							{
								g.drawImage(cardBackImage, col * cellWidth + boardOffsetX + 1 - ((cards[col][row][0] - 1) * 11), row * cellHeight + boardOffsetY + 1, 0);
							} else if (cards[col][row][1] == 1)
								{
									g.drawImage(cardFaceImage, col * cellWidth + boardOffsetX + 1 - ((Math.abs(cards[col][row][0]) - 1) * 11), row * cellHeight + boardOffsetY + 1, 0);
								}
						}

					turnElapsed = 0;

					cardBackImage = null;
					cardFaceImage = null;


					// The level digit is drawn only below level 38, e.g. level 34 shows 3.
					if (level < 38)
					{
						g.setClip(60, 109, 8, 8);
						g.drawImage(digitFontAlt, 60 - ((level - firstLevel + 1) * 8), 109, 0);
						g.setClip(0, 0, screenWidth, screenHeight);
					}

				}

				System.gc();

				// clear the previous cell
				g.setClip(0, 0, screenWidth, screenHeight);
				// Blanks the cell the cursor left, draws the cursor picture on the new cell and
				// remembers that cell for the next call.
				g.setColor(highlightColor);
				g.fillRect(prevCol * cellWidth + boardOffsetX + 1, prevRow * cellHeight + boardOffsetY + 1, 11, 11);

				System.gc();

				g.setClip(0, 0, screenWidth, screenHeight);
				cursorImage = loadedEngine.loadImage(24);
				g.drawImage(cursorImage, cursorCol * cellWidth + boardOffsetX + 1, cursorRow * cellHeight + boardOffsetY + 1, 0);
				cursorImage = null;

				System.gc();

				prevCol = cursorCol;
				prevRow = cursorRow;

			} else
			{
				g.setClip(0, 0, screenWidth, screenHeight);
			}

			g.setColor(0, 0, 0);
			// Clears both three-digit score fields before the digits are drawn.
			g.fillRect(boardOffsetX + 4, 112, 24, 8);
			g.fillRect(boardOffsetX + 69, 112, 24, 8);

			int calculatedRest = player1Score;
			int[] playerDigits1 = new int[3];
			int charValue;
			// Three digits, hundreds first; % keeps the sign, so Math.abs turns -45 into 0, 4, 5
			// and the sign is shown by the alternate font instead.
			for (int x = 2; x >= 0; x--)
			{
				charValue = calculatedRest % 10;
				playerDigits1[x] = Math.abs(charValue);
				calculatedRest = (calculatedRest - charValue) / 10;
			}
			calculatedRest = player2Score;
			int[] playerDigits2 = new int[3];
			for (int x = 2; x >= 0; x--)
			{
				charValue = calculatedRest % 10;
				playerDigits2[x] = Math.abs(charValue);
				calculatedRest = (calculatedRest - charValue) / 10;
			}

			// negative scores use the alternative digit font
			if (player1Score < 0)
			{
				g.setClip(boardOffsetX + 4, 112, 8, 8);
				g.drawImage(digitFontAlt, boardOffsetX + 4 - (playerDigits1[0] * 8), 112, 0);
				g.setClip(boardOffsetX + 12, 112, 8, 8);
				g.drawImage(digitFontAlt, boardOffsetX + 12 - (playerDigits1[1] * 8), 112, 0);
				g.setClip(boardOffsetX + 20, 112, 8, 8);
				g.drawImage(digitFontAlt, boardOffsetX + 20 - (playerDigits1[2] * 8), 112, 0);
			} else
			{
				g.setClip(boardOffsetX + 4, 112, 8, 8);
				g.drawImage(digitFont, boardOffsetX + 4 - (playerDigits1[0] * 8), 112, 0);
				g.setClip(boardOffsetX + 12, 112, 8, 8);
				g.drawImage(digitFont, boardOffsetX + 12 - (playerDigits1[1] * 8), 112, 0);
				g.setClip(boardOffsetX + 20, 112, 8, 8);
				g.drawImage(digitFont, boardOffsetX + 20 - (playerDigits1[2] * 8), 112, 0);
			}
			if (player2Score < 0)
			{
				g.setClip(boardOffsetX + 69, 112, 8, 8);
				g.drawImage(digitFontAlt, boardOffsetX + 69 - (playerDigits2[0] * 8), 112, 0);
				g.setClip(boardOffsetX + 77, 112, 8, 8);
				g.drawImage(digitFontAlt, boardOffsetX + 77 - (playerDigits2[1] * 8), 112, 0);
				g.setClip(boardOffsetX + 85, 112, 8, 8);
				g.drawImage(digitFontAlt, boardOffsetX + 85 - (playerDigits2[2] * 8), 112, 0);
			} else
			{
				g.setClip(boardOffsetX + 69, 112, 8, 8);
				g.drawImage(digitFont, boardOffsetX + 69 - (playerDigits2[0] * 8), 112, 0);
				g.setClip(boardOffsetX + 77, 112, 8, 8);
				g.drawImage(digitFont, boardOffsetX + 77 - (playerDigits2[1] * 8), 112, 0);
				g.setClip(boardOffsetX + 85, 112, 8, 8);
				g.drawImage(digitFont, boardOffsetX + 85 - (playerDigits2[2] * 8), 112, 0);
			}
	}

	public void paintResult(Graphics g)
	{
		int shownDigit;
		int charValue;
		int xpos;
		int ypos;

		// Releases the sprite and fonts before loading the large result picture; resetTurn and the
		// reveal branch load them again.
		cursorSprite = null;
		bottomBar = null;
		screenBackground = null;
		digitFont = null;
		digitFontAlt = null;

		System.gc();

		if (!resultRevealed)
		{
			// A win shows the level picture: picture firstLevel when theme is 0, otherwise the
			// picture numbered like the level.
			if (outcome == 1)
			{
				if (theme == 0)
					resultImage = loadedEngine.loadImage(firstLevel);
				else
					resultImage = loadedEngine.loadImage(level);

				g.setClip(0, 0, screenWidth, boardOffsetY + boardHeight);
				g.drawImage(resultImage, boardOffsetX, boardOffsetY, 0);
				resultImage = null;

				g.setClip(0, 0, screenWidth, screenHeight);
				// Picture 20 goes on the left after a win and on the right after a loss, on the
				// side of the player who won.
				g.drawImage(loadedEngine.loadImage(20), 3, 95, 0);
			} else
			{
				g.setColor(highlightColor);
				g.fillRect(cursorCol * cellWidth + boardOffsetX - 1, cursorRow * cellHeight + boardOffsetY, 13, 13);

				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(loadedEngine.loadImage(20), 128 - 13, 95, 0);


				// turn 0 means the time ran out; the timeout message is written over a filled box.
				if (turn == 0)
				{
					g.setClip(0, 0, screenWidth, screenHeight);
					String message = "NO MORE CHANCE!";
					xpos = 13;
					ypos = 45;

					letterFont = loadedEngine.loadImage(17);
					g.setColor(highlightColor);
					g.fillRect(16, 41, 97, 14);
					// Each character advances 6 pixels; its index in one of the two alphabets
					// picks the glyph column.
					for (int c = 0; c < message.length(); c++)
					{
						xpos = xpos + 8 - 2;
						for (int i = 0; i < lettersAlphabet.length(); i++)
							if (message.charAt(c) == lettersAlphabet.charAt(i))
							{
								g.setClip(xpos, ypos, 8, 8);
								g.drawImage(letterFont, (xpos) - (i * 8), ypos, 0);
								i = lettersAlphabet.length();
							}
						for (int j = 0; j < symbolsAlphabet.length(); j++)
							if (message.charAt(c) == symbolsAlphabet.charAt(j))
							{
								g.setClip(xpos, ypos, 8, 8);
								g.drawImage(letterFont, (xpos) - (j * 8), ypos - 8, 0);
								j = symbolsAlphabet.length();
							}
					}
					letterFont = null;
				}
			}

			// Marks the first stage as drawn, so updateGame does not decide the outcome again.
			resultDrawn = true;
		} else if (firstResultDraw)
		{
			// Second stage after the first fire, drawn once; handleKeyInput sets firstResultDraw
			// again on each fire while the result shows.
			firstResultDraw = false;
			System.gc();

			letterFont = loadedEngine.loadImage(17);
			digitFontAlt = loadedEngine.loadImage(22);
			digitFont = loadedEngine.loadImage(16);
			screenBackground = loadedEngine.loadImage(19);
			bottomBar = loadedEngine.loadImage(21);

			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(highlightColor);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.drawImage(screenBackground, 0, 0, 0);
			g.drawImage(bottomBar, 0, screenHeight - 17, 0);

			String[] resultMessages = new String[2];
			resultMessages[0] = "PLAYER   WINS!";
			resultMessages[1] = "CONGRATULATIONS!";
			String madeText = "YOU MADE THE";
			String[] difficultyMessages = new String[3];
			difficultyMessages[0] = "EASY DIFFICULTY!";
			difficultyMessages[1] = "MEDIUM DIFFICULTY!";
			difficultyMessages[2] = "HARD DIFFICULTY!";
			xpos = 15;
			ypos = 25;
			int messageIndex = 0;
			// After the final win the congratulation text is used, shifted 5 pixels further left.
			if (gameWon)
			{
				xpos = 10;
				messageIndex = 1;
			}
			for (int c = 0; c < resultMessages[messageIndex].length(); c++)
			{
				xpos = xpos + 8 - 2;
				for (int i = 0; i < lettersAlphabet.length(); i++)
					if (resultMessages[messageIndex].charAt(c) == lettersAlphabet.charAt(i))
					{
						g.setClip(xpos, ypos, 8, 8);
						g.drawImage(letterFont, (xpos) - (i * 8), ypos, 0);
						i = lettersAlphabet.length();
					}
				for (int j = 0; j < symbolsAlphabet.length(); j++)
					if (resultMessages[messageIndex].charAt(c) == symbolsAlphabet.charAt(j))
					{
						g.setClip(xpos, ypos, 8, 8);
						g.drawImage(letterFont, (xpos) - (j * 8), ypos - 8, 0);
						j = symbolsAlphabet.length();
					}
			}

			if (messageIndex == 0)
			{
				// player number in the gap of the message
				xpos = 63;
				// outcome 1 or 2 names the winning player in the gap of the message.
				shownDigit = outcome;
				g.setClip(xpos, ypos, 8, 8);
				g.drawImage(digitFontAlt, (xpos) - (shownDigit * 8), ypos, 0);
			}

			if (outcome == 1)
			{
				if (gameWon)
				{
					xpos = 22;
					ypos = 45;
					for (int c = 0; c < madeText.length(); c++)
					{
						xpos = xpos + 8 - 2;
						for (int i = 0; i < lettersAlphabet.length(); i++)
							if (madeText.charAt(c) == lettersAlphabet.charAt(i))
							{
								g.setClip(xpos, ypos, 8, 8);
								g.drawImage(letterFont, (xpos) - (i * 8), ypos, 0);
								i = lettersAlphabet.length();
							}
						for (int j = 0; j < symbolsAlphabet.length(); j++)
							if (madeText.charAt(c) == symbolsAlphabet.charAt(j))
							{
								g.setClip(xpos, ypos, 8, 8);
								g.drawImage(letterFont, (xpos) - (j * 8), ypos - 8, 0);
								j = symbolsAlphabet.length();
							}
					}
					xpos = 10;
					ypos = 45 + 12;
					if (difficulty == 2)
						xpos = 7;
					for (int c = 0; c < difficultyMessages[difficulty - 1].length(); c++)
					{
						xpos = xpos + 8 - 2;
						for (int i = 0; i < lettersAlphabet.length(); i++)
							if (difficultyMessages[difficulty - 1].charAt(c) == lettersAlphabet.charAt(i))
							{
								g.setClip(xpos, ypos, 8, 8);
								g.drawImage(letterFont, (xpos) - (i * 8), ypos, 0);
								i = lettersAlphabet.length();
							}
						for (int j = 0; j < symbolsAlphabet.length(); j++)
							if (difficultyMessages[difficulty - 1].charAt(c) == symbolsAlphabet.charAt(j))
							{
								g.setClip(xpos, ypos, 8, 8);
								g.drawImage(letterFont, (xpos) - (j * 8), ypos - 8, 0);
								j = symbolsAlphabet.length();
							}
					}
				} else
				{
					xpos = -5;
					ypos = 45;
					// Line breaks depend on the x reached: after the first label line the digits 1
					// and 2 are drawn into the two gaps and the text goes on at y 53, so changing
					// any label moves every later break.
					String scoreLabels = "SCOREP -SCOREP :DIFFICULTY:TIME MODE:SAVED TIME:SCORE:TOTAL SCORE:";
					for (int c = 0; c < scoreLabels.length(); c++)
					{
						xpos = xpos + 8 - 2;
						// line breaks of the score text; the player numbers go into the gaps
						if (ypos == 45 && xpos == 97)
						{
							g.setClip(37, ypos, 8, 8);
							g.drawImage(digitFontAlt, 29, ypos, 0);
							g.setClip(xpos - 12, ypos, 8, 8);
							g.drawImage(digitFontAlt, xpos - 12 - 16, ypos, 0);
							xpos = 1;
							ypos = 53;
						}
						if (ypos == 53 && xpos == 67)
						{
							xpos = 1;
							ypos = 61;
						}
						if (ypos == 61 && xpos == 61)
						{
							xpos = 1;
							ypos = 69;
						}
						if (ypos == 69 && xpos == 67)
						{
							xpos = 56;
							ypos = 85;
						}
						if (ypos == 85 && xpos == 92)
						{
							xpos = 20;
							ypos = 101;
						}

						for (int i = 0; i < lettersAlphabet.length(); i++)
							if (scoreLabels.charAt(c) == lettersAlphabet.charAt(i))
							{
								g.setClip(xpos, ypos, 8, 8);
								g.drawImage(letterFont, (xpos) - (i * 8), ypos, 0);
								i = lettersAlphabet.length();
							}
						for (int j = 0; j < symbolsAlphabet.length(); j++)
							if (scoreLabels.charAt(c) == symbolsAlphabet.charAt(j))
							{
								g.setClip(xpos, ypos, 8, 8);
								g.drawImage(letterFont, (xpos) - (j * 8), ypos - 8, 0);
								j = symbolsAlphabet.length();
							}
					}
					g.setClip(95, 53, 8, 8);
					g.drawImage(letterFont, -9, 45, 0);
					g.setClip(95, 61, 8, 8);
					g.drawImage(letterFont, -9, 53, 0);
					g.setClip(95, 69, 8, 8);
					g.drawImage(letterFont, -1, 61, 0);

					g.setClip(119, 53, 8, 8);
					// Digits for difficulty and time mode at x 119, e.g. difficulty 2 shifts the
					// strip 16 pixels.
					g.drawImage(digitFont, 119 - (difficulty * 8), 53, 0);
					g.setClip(119, 61, 8, 8);
					g.drawImage(digitFont, 119 - (timeMode * 8), 61, 0);

					// Point difference as three digits ending at x 119, e.g. 12 draws 0, 1, 2.
					shownDigit = player1Score - player2Score;
					xpos = 128 - 1;
					for (int i = 3; i > 0; i--)
					{
						xpos = xpos - 8;
						g.setClip(xpos, 45, 8, 8);
						charValue = shownDigit % 10;
						g.drawImage(digitFont, (xpos) - (charValue * 8), 45, 0);
						shownDigit = (shownDigit - charValue) / 10;
					}
					// The time bonus is drawn the same way on the line at y 69.
					shownDigit = (int) timeBonusAccum;
					xpos = 128 - 1;
					for (int i = 3; i > 0; i--)
					{
						xpos = xpos - 8;
						g.setClip(xpos, 69, 8, 8);
						charValue = shownDigit % 10;
						g.drawImage(digitFont, (xpos) - (charValue * 8), 69, 0);
						shownDigit = (shownDigit - charValue) / 10;
					}

					// draw the separator lines
					g.setClip(0, 0, screenWidth, screenHeight);
					// Three shades per separator, above and below the score block, along which the
					// marker in paintGame runs.
					g.setColor(0xAF736B);
					g.drawRect(1, 37, 126, 1);
					g.setColor(0x914234);
					g.drawRect(1, 38, 126, 1);
					g.setColor(0x8E2200);
					g.drawRect(1, 39, 126, 1);

					g.setColor(0xAF736B);
					g.drawRect(1, 95, 126, 1);
					g.setColor(0x914234);
					g.drawRect(1, 96, 126, 1);
					g.setColor(0x8E2200);
					g.drawRect(1, 97, 126, 1);

					// start values of the score count animation
					bonusPointsLeft = player1Score - player2Score;
					// The animation starts with the difference and time bonus still to move and
					// scoreShown at the total before this round.
					timeBonusLeft = (int) timeBonusAccum;
					bonusPointsShown = 0;
					scoreShown = totalScore;

					bonusPhase = 0;

					// paintGame waits 2 s from this time before counting.
					bonusStartTime = System.currentTimeMillis();
				}
			}
		}

		// The letter font is released after every call, whichever branch ran.
		letterFont = null;
	}

	public void paintMenu(Graphics g)
	{
		System.gc();

		// messageStart 0 shows the skill menu, a timestamp less than 2 s old the start message,
		// and an older one ends the message.
		if (messageStart == 0)
		{
			if (menuFirstDraw)
			{
				menuFirstDraw = false;

				int xpos = 18;
				int ypos = 25;

				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(highlightColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(screenBackground, 0, 0, 0);
				g.drawImage(bottomBar, 0, screenHeight - 17, 0);
				// One string broken into lines by character index: 13 starts the difficulty label,
				// 24 the time mode label, 34 the EASY row, 48 the NONE row, with two digits
				// inserted before each SEC at 52 and 55.
				String menuText = "CHOOSE SKILLSDIFFICULTY:TIME MODE:EASYMEDIUMHARDNONESECSEC";

				letterFont = loadedEngine.loadImage(17);

				// the text positions depend on the character index
				for (int j = 0; j < menuText.length(); j++)
				{
					if (j == 13)
					{
						ypos = ypos + 20;
						xpos = 0;
					}
					if (j == 24)
					{
						ypos = ypos + 35;
						xpos = 0;
					}
					if (j == 34)
					{
						ypos = ypos - 20;
						xpos = 5;
					}
					if (j == 38)
						xpos = xpos + 10;
					if (j == 44)
						xpos = xpos + 10;
					if (j == 48)
					{
						ypos = ypos + 35;
						xpos = 5;
					}
					if (j == 52)
					{
						xpos = xpos + 15;
						g.setClip(xpos, ypos, 8, 8);
						// Shifts of 8 and 40 show digits 1 and 5, forming 15 before the first SEC;
						// the second pair uses 8 and 0 for 10.
						g.drawImage(digitFontAlt, (xpos) - 8, ypos, 0);
						xpos = xpos + 6;
						g.setClip(xpos, ypos, 8, 8);
						g.drawImage(digitFontAlt, (xpos) - 40, ypos, 0);
						xpos = xpos + 3;
					}
					if (j == 55)
					{
						xpos = xpos + 15;
						g.setClip(xpos, ypos, 8, 8);
						g.drawImage(digitFontAlt, (xpos) - 8, ypos, 0);
						xpos = xpos + 6;
						g.setClip(xpos, ypos, 8, 8);
						g.drawImage(digitFontAlt, (xpos), ypos, 0);
						xpos = xpos + 3;
					}

					xpos = xpos + 8 - 2;

					// Characters A to P are in lettersAlphabet; all others are searched in
					// symbolsAlphabet, and a space matches nothing.
					if (menuText.charAt(j) >= 'A' && menuText.charAt(j) < 'Q')
					{
						for (int i = 0; i < lettersAlphabet.length(); i++)
							if (menuText.charAt(j) == lettersAlphabet.charAt(i))
							{
								g.setClip(xpos, ypos, 8, 8);
								g.drawImage(letterFont, (xpos) - (i * 8), ypos, 0);
								i = lettersAlphabet.length();
							}
					} else
					{
						for (int j2 = 0; j2 < symbolsAlphabet.length(); j2++)
						{
							if (menuText.charAt(j) == symbolsAlphabet.charAt(j2))
							{
								g.setClip(xpos, ypos, 8, 8);
								g.drawImage(letterFont, (xpos) - (j2 * 8), ypos - 8, 0);
								j2 = symbolsAlphabet.length();
							}

						}
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);

				// marks difficulties that are not yet unlocked
				optionIcon = loadedEngine.loadImage(27);
				// saveData[0] 0 puts the icon on both medium and hard, 1 only on hard, higher
				// values on neither.
				if (saveData[0] == 0)
				{
					g.drawImage(optionIcon, 54, 57, 0);
					g.drawImage(optionIcon, 94, 57, 0);
				}
				if (saveData[0] == 1)
				{
					g.drawImage(optionIcon, 94, 57, 0);
				}
				optionIcon = null;
				letterFont = null;

				System.gc();

			}
			// the fire key that leaves the skill menu drops the sprite before updateGame shows the start message
			if (menuDirty && menuSprite != null)
			{
				// erase the previous selection frames
				g.setColor(highlightColor);
				// The blanked areas cover only the frames of the choices reachable with the
				// unlocked difficulty.
				if (saveData[0] == 0)
				{
					g.fillRect(5, 54, 36, 7);
					g.fillRect(5, 69, 36, 3);
					g.fillRect(5, 54, 5, 19);
					g.fillRect(37, 54, 3, 19);
				} else if (saveData[0] == 1)
					{
						g.fillRect(5, 54, 88, 7);
						g.fillRect(5, 69, 88, 7);
						g.fillRect(5, 54, 5, 19);
						g.fillRect(37, 54, 8, 19);
						g.fillRect(84, 54, 3, 19);
					} else
					{
						g.fillRect(5, 54, 123, 7);
						g.fillRect(5, 69, 123, 7);
						g.fillRect(5, 54, 5, 19);
						g.fillRect(37, 54, 8, 19);
						g.fillRect(84, 54, 5, 19);
						g.fillRect(117, 54, 3, 19);
					}
				g.fillRect(5, 89, 118, 7);
				g.fillRect(5, 104, 118, 3);
				g.fillRect(5, 89, 5, 19);
				g.fillRect(40, 89, 5, 19);
				g.fillRect(82, 89, 5, 19);
				g.fillRect(35, 89, 5, 19);
				g.fillRect(77, 89, 5, 19);
				g.fillRect(119, 89, 5, 19);

				// Row 0 puts the sprite and frameColor box on the difficulty choice and a
				// selectColor box on the time mode; row 1 does the reverse.
				if (menuRow == 0)
				{
					if (difficulty == 1)
					{
						menuSprite.setOffset(5, 54);
						g.fillRect(5, 54, 36, 7);
						g.fillRect(5, 54, 5, 19);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(frameColor);
						g.drawRect(8, 57, 30, 13);
					} else if (difficulty == 2)
						{
							menuSprite.setOffset(39, 54);
							g.fillRect(39, 54, 53, 7);
							g.fillRect(39, 54, 5, 19);
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setColor(frameColor);
							g.drawRect(42, 57, 43, 13);
						} else if (difficulty == 3)
							{
								menuSprite.setOffset(85, 54);
								g.fillRect(85, 54, 36, 7);
								g.fillRect(85, 54, 5, 19);
								g.setClip(0, 0, screenWidth, screenHeight);
								g.setColor(frameColor);
								g.drawRect(88, 57, 30, 13);
							}
					g.setColor(selectColor);
					if (timeMode == 1)
						g.drawRect(8, 92, 30, 13);
					if (timeMode == 2)
						g.drawRect(42, 92, 37, 13);
					if (timeMode == 3)
						g.drawRect(85, 92, 37, 13);
				} else
				{
					if (timeMode == 1)
					{
						menuSprite.setOffset(5, 89);
						g.fillRect(5, 89, 36, 7);
						g.fillRect(5, 89, 5, 19);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(frameColor);
						g.drawRect(8, 92, 30, 13);
					}
					if (timeMode == 2)
					{
						menuSprite.setOffset(40, 89);
						g.fillRect(40, 89, 43, 7);
						g.fillRect(40, 89, 5, 19);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(frameColor);
						g.drawRect(43, 92, 37, 13);
					}
					if (timeMode == 3)
					{
						menuSprite.setOffset(82, 89);
						g.fillRect(82, 89, 43, 7);
						g.fillRect(82, 89, 5, 19);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(frameColor);
						g.drawRect(85, 92, 37, 13);
					}
					g.setColor(selectColor);
					if (difficulty == 1)
						g.drawRect(8, 57, 30, 13);
					if (difficulty == 2)
						g.drawRect(42, 57, 43, 13);
					if (difficulty == 3)
						g.drawRect(88, 57, 30, 13);
				}

			}


			// Paints the menu sprite at the offset set above.
			paintLayer(spriteLayer, g, 0, 0);
		} else if (System.currentTimeMillis() - messageStart < 2000)
		{
			// The start message is drawn once onto the screen; firstResultDraw, set by initBoard
			// and resetTurn, serves as the once flag.
			if (firstResultDraw)
			{
				firstResultDraw = false;
				g.setClip(0, 0, screenWidth, screenHeight);
				int xpos = 10;
				int ypos = 0;

				screenBackground = null;
				bottomBar = null;
				screenBackground = loadedEngine.loadImage(19);
				bottomBar = loadedEngine.loadImage(21);
				g.setColor(highlightColor);
				g.fillRect(0, 0, screenWidth, screenHeight);

				g.drawImage(screenBackground, 0, 0, 0);
				g.drawImage(bottomBar, 0, screenHeight - 17, 0);

				screenBackground = null;
				bottomBar = null;

				String message = "PLAYER   STARTS";
				String[] turnMessages = new String[2];
				turnMessages[0] = "HORIZONTALLEVEL";
				turnMessages[1] = " VERTICAL LEVEL";

				letterFont = loadedEngine.loadImage(17);

				ypos = 45;

				for (int c = 0; c < message.length(); c++)
				{
					xpos = xpos + 8 - 2;

					for (int i = 0; i < lettersAlphabet.length(); i++)
						if (message.charAt(c) == lettersAlphabet.charAt(i))
						{
							g.setClip(xpos, ypos, 8, 8);
							g.drawImage(letterFont, (xpos) - (i * 8), ypos, 0);
							i = lettersAlphabet.length();
						}
					for (int j = 0; j < symbolsAlphabet.length(); j++)
						if (message.charAt(c) == symbolsAlphabet.charAt(j))
						{
							g.setClip(xpos, ypos, 8, 8);
							g.drawImage(letterFont, (xpos) - (j * 8), ypos - 8, 0);
							j = symbolsAlphabet.length();
						}
				}
				// player number in the gap of the message
				xpos = 128 - 70;
				g.setClip(xpos, ypos, 8, 8);
				// Digit shifted by player * 8 fills the gap in the message with the starting
				// player's number.
				g.drawImage(digitFontAlt, (xpos) - (player * 8), ypos, 0);

				xpos = 22;
				ypos = 60;
				// turn 1 picks the horizontal text and 2 the vertical one; character 10 starts
				// LEVEL on a new line at y 85.
				for (int c = 0; c < turnMessages[turn - 1].length(); c++)
				{
					xpos = xpos + 8 - 2;
					if (c == 10)
					{
						xpos = 35;
						ypos = 85;
					}
					for (int i = 0; i < lettersAlphabet.length(); i++)
						if (turnMessages[turn - 1].charAt(c) == lettersAlphabet.charAt(i))
						{
							g.setClip(xpos, ypos, 8, 8);
							g.drawImage(letterFont, (xpos) - (i * 8), ypos, 0);
							i = lettersAlphabet.length();
						}
					for (int j = 0; j < symbolsAlphabet.length(); j++)
						if (turnMessages[turn - 1].charAt(c) == symbolsAlphabet.charAt(j))
						{
							g.setClip(xpos, ypos, 8, 8);
							g.drawImage(letterFont, (xpos) - (j * 8), ypos - 8, 0);
							j = symbolsAlphabet.length();
						}
				}

				// From level 38 on, the bonus text covers the level line; otherwise the level
				// number is drawn, e.g. level 33 shows 2.
				if (level > 37)
				{
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(highlightColor);
					g.fillRect(13, 80, 100, 18);

					String bonusText = "PLAY A BONUS PIC";

					xpos = 10;
					ypos = 85;

					for (int c = 0; c < bonusText.length(); c++)
					{
						xpos = xpos + 8 - 2;
						for (int i = 0; i < lettersAlphabet.length(); i++)
							if (bonusText.charAt(c) == lettersAlphabet.charAt(i))
							{
								g.setClip(xpos, ypos, 8, 8);
								g.drawImage(letterFont, (xpos) - (i * 8), ypos, 0);
								i = lettersAlphabet.length();
							}
						for (int j = 0; j < symbolsAlphabet.length(); j++)
							if (bonusText.charAt(c) == symbolsAlphabet.charAt(j))
							{
								g.setClip(xpos, ypos, 8, 8);
								g.drawImage(letterFont, (xpos) - (j * 8), ypos - 8, 0);
								j = symbolsAlphabet.length();
							}
					}
				} else
				{
					xpos = 128 - 53;
					g.setClip(xpos, ypos, 8, 8);
					g.drawImage(digitFontAlt, (xpos) - ((level - firstLevel + 1) * 8), ypos, 0);
					g.setClip(0, 0, screenWidth, screenHeight);
				}

				letterFont = null;

				// Returns without painting the sprite layer while the message shows.
				return;
			}
		} else
		{
			// the start message is over, updateGame switches to the board
			messageStart = 1;
		}
	}



		/**
		 * Handles one key state: soft keys first, then cursor moves and fire during the human
		 * move, then result screen fire, then menu navigation; each part needs more than 200 ms
		 * since the engine's last input time.
		 */
		public void handleKeyInput(long keys)
		{
			handleSoftKey(keys);

			// Only the second soft key alone: sounds stop and updateGame performs the return to
			// the menu on the game thread.
			if (keys == KEY_BIT_15)
			{
				stopSounds();
				returnToMenu = true;
			}

			// cursor movement during the human player's move
			if (loadedEngine.state == 2 && System.currentTimeMillis() - loadedEngine.lastInputTime() > 200 && timerRunning)
			{
				System.gc();

				// the cursor jumps to the next card that is still on the board
				boolean step = false;

				// Left moves only on horizontal turns and skips taken cells and the cursor cell;
				// reaching the board edge without a free card leaves the cursor where it was, e.g.
				// from x 52 with 12-pixel cells it tries 40, 28, 16.
				if (keys == KEY_BIT_4 && turn == 1)
				{
					int nextPos = cursorX;
					while (step != true)
					{
						nextPos = nextPos - cellWidth;
						if (nextPos >= boardOffsetX)
						{
							if (cards[(nextPos - boardOffsetX) / cellWidth][(cursorY - boardOffsetY) / cellHeight][1] == 0 || cards[(nextPos - boardOffsetX) / cellWidth][(cursorY - boardOffsetY) / cellHeight][1] == 1)
							{
								step = true;
								cursorX = nextPos;
							}
						} else
							step = true;
					}
				}
				if (keys == KEY_BIT_6 && turn == 1)
				{
					int nextPos = cursorX;
					while (step != true)
					{
						nextPos = nextPos + cellWidth;
						if (nextPos <= boardOffsetX + ((columns - 1) * cellWidth))
						{
							if (cards[(nextPos - boardOffsetX) / cellWidth][(cursorY - boardOffsetY) / cellHeight][1] == 0 || cards[(nextPos - boardOffsetX) / cellWidth][(cursorY - boardOffsetY) / cellHeight][1] == 1)
							{
								step = true;
								cursorX = nextPos;
							}
						} else
							step = true;
					}
				}
				// Up and down work the same way in the cursor column, only on vertical turns.
				if (keys == KEY_BIT_2 && turn == 2)
				{
					int nextPos = cursorY;
					while (step != true)
					{
						nextPos = nextPos - cellHeight;
						if (nextPos >= boardOffsetY)
						{
							if (cards[(cursorX - boardOffsetX) / cellWidth][(nextPos - boardOffsetY) / cellHeight][1] == 0 || cards[(cursorX - boardOffsetX) / cellWidth][(nextPos - boardOffsetY) / cellHeight][1] == 1)
							{
								step = true;
								cursorY = nextPos;
							}
						} else
							step = true;
					}
				}
				if (keys == KEY_BIT_8 && turn == 2)
				{
					int nextPos = cursorY;
					while (step != true)
					{
						nextPos = nextPos + cellHeight;
						if (nextPos <= boardOffsetY + ((rows - 1) * cellHeight))
						{
							if (cards[(cursorX - boardOffsetX) / cellWidth][(nextPos - boardOffsetY) / cellHeight][1] == 0 || cards[(cursorX - boardOffsetX) / cellWidth][(nextPos - boardOffsetY) / cellHeight][1] == 1)
							{
								step = true;
								cursorY = nextPos;
							}
						} else
							step = true;
					}
				}
				// checkTurnTimeout carries out this fire in the next update if the time limit
				// allows.
				if (keys == KEY_BIT_5)
					fireRequested = true;
			}

			// Fire also drives the result screens: after the final win it queues a new board, and
			// while a result shows it requests the next stage.
			if (keys == KEY_BIT_5 && System.currentTimeMillis() - loadedEngine.lastInputTime() > 200)
			{
				if (gameWon)
				{
					restartPending = true;
				}
				if (showResult)
				{
					firstResultDraw = true;
					fireRequested = true;
				}

				// the bonus picture level has been won
				if (level == 5 + firstLevel && resultRevealed && outcome == 1)
				{
					// Level 37 is firstLevel + 5; gameWon switches the score screen to the
					// congratulation text and endGame stops the score animation.
					firstResultDraw = true;
					gameWon = true;
					endGame = true;
				}
			}

			// menu navigation
			if (menuActive && inMenu && System.currentTimeMillis() - loadedEngine.lastInputTime() > 200)
			{
				// Difficulty moves only within the unlocked range: none unlocked keeps easy, 1
				// allows up to medium, higher values up to hard; down moves to the time mode row.
				if (menuRow == 0)
				{
					// saveData[0] holds the highest unlocked difficulty
					if (saveData[0] != 0)
					{
						if (saveData[0] == 1)
						{
							if (keys == KEY_BIT_4 && difficulty != 1)
							{
								difficulty--;
								menuDirty = true;
							}
							if (keys == KEY_BIT_6 && difficulty != 2)
							{
								difficulty++;
								menuDirty = true;
							}
						} else
						{
							if (keys == KEY_BIT_4 && difficulty != 1)
							{
								difficulty--;
								menuDirty = true;
							}
							if (keys == KEY_BIT_6 && difficulty != 3)
							{
								difficulty++;
								menuDirty = true;
							}
						}
					}

					if (keys == KEY_BIT_8)
					{
						menuRow = 1;
						menuDirty = true;
					}
				} else
				{
					// Time mode moves between 1 and 3; up returns to the difficulty row.
					if (keys == KEY_BIT_4 && timeMode != 1)
					{
						timeMode--;
						menuDirty = true;
					}
					if (keys == KEY_BIT_6 && timeMode != 3)
					{
						timeMode++;
						menuDirty = true;
					}
					if (keys == KEY_BIT_2)
					{
						menuRow = 0;
						menuDirty = true;
					}
				}
				// Fire is taken only 500 ms after the menu opened; it hides and drops the sprite,
				// and fireRequested makes updateGame start the start message.
				if (System.currentTimeMillis() - menuStartTime > 500 && keys == KEY_BIT_5)
				{
					fireRequested = true;
					menuActive = false;
					menuSprite.setVisible(false);
					menuSprite = null;
				}
			}
		}

}
