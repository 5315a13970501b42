import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// starts the MIDlet in MicroEmulator's headless mode and works it as the host does
public class Phone
{
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	static GameEngine engine;
	static GameCanvas canvas;

	static void start() throws Exception
	{
		// With the system class loader, the MIDlet shares the test's classes, so the cast to
		// GameEngine and the field reads work.
		Headless.main(new String[] { "--usesystemclassloader", "--device", "phone/device.xml", "--propertiesjad", "target/cardgame.jad", "GameEngine" });
		// canvas is set once startApp has got past creating it.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameEngine && ((GameEngine) MIDletBridge.getCurrentMIDlet()).canvas != null);
		engine = (GameEngine) MIDletBridge.getCurrentMIDlet();
		canvas = engine.canvas;
		// Loading is over once initialized is set and progress is back to 0.
		waitFor(() -> engine.initialized && canvas.progress == 0);
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception
	{
		// The test fails after 10 s of polling every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	// runs on the host's event thread and waits until it has run
	static void serially(Runnable r) throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] thrown = new Throwable[1];
		// callSerially runs after events already queued, so the latch opens only once earlier key
		// events have been handled.
		Display.getDisplay(engine).callSerially(() ->
		{
			try
			{
				r.run();
			} catch (Throwable t)
			{
				// The throwable is caught so that the latch always opens; it is thrown again on
				// the test thread.
				thrown[0] = t;
			}
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		if (thrown[0] != null)
			throw new AssertionError(thrown[0]);
	}

	// a key pressed and released on whatever is on show: the host queues both on its event thread
	static void key(int keyCode) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		// This returns only after both key events have been handled.
		serially(() ->
		{
		});
	}

	static void action(int gameAction) throws Exception
	{
		// A game action goes through the canvas's own key code, so the tests do not depend on the
		// device's key layout.
		key(canvas.getKeyCode(gameAction));
	}

	static void fire() throws Exception
	{
		action(Canvas.FIRE);
	}

	// picks a main menu item as the host's list does (headless, the list has no key handling)
	static void choose(String item) throws Exception
	{
		waitFor(() -> engine.state == 1 && Display.getDisplay(engine).getCurrent() == engine.menu);
		serially(() ->
		{
			for (int i = 0; i < engine.menu.size(); i++)
				if (engine.menu.getString(i).equals(item))
				{
					// This selects the item and then sends SELECT_COMMAND, as an IMPLICIT list
					// does.
					engine.menu.setSelectedIndex(i, true);
					engine.commandAction(List.SELECT_COMMAND, engine.menu);
					return;
				}
			fail(item);
		});
	}

	// a private flag of the canvas
	static boolean flag(String name) throws Exception
	{
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getBoolean(canvas);
	}

	// every card taken but the cursor's cell and the given (column, row, value) cards;
	// the human moves next along the turn's line
	static void deal(int col, int row, int turn, int... cards) throws Exception
	{
		serially(() ->
		{
			for (int c = 0; c < 8; c++)
				for (int r = 0; r < 8; r++)
				{
					// Each cell is {value, state}. State 2 marks a taken cell; the cursor's cell
					// gets -1, and a dealt card gets 1 when negative, 0 otherwise.
					canvas.cards[c][r][0] = -12;
					canvas.cards[c][r][1] = 2;
				}
			canvas.cards[col][row][1] = -1;
			for (int i = 0; i < cards.length; i += 3)
			{
				canvas.cards[cards[i]][cards[i + 1]][0] = cards[i + 2];
				canvas.cards[cards[i]][cards[i + 1]][1] = cards[i + 2] < 0 ? 1 : 0;
			}
			// The cursor is in pixels: the column times cellWidth plus boardOffsetX.
			canvas.cursorX = col * GameCanvas.cellWidth + GameCanvas.boardOffsetX;
			canvas.cursorY = row * GameCanvas.cellHeight + GameCanvas.boardOffsetY;
			canvas.prevCol = col;
			canvas.prevRow = row;
			// Turn 1 moves along the row and turn 2 along the column.
			canvas.turn = turn;
			canvas.player = 1;
		});
	}

	// New game from the menu, the skill menu left with fire, up to the human's move on the board
	static void newGame() throws Exception
	{
		choose("New game");
		// This covers the skill menu's 500 ms before fire counts.
		Thread.sleep(600);
		fire();
		waitFor(() -> !flag("inMenu") && canvas.player == 1);
	}
}
