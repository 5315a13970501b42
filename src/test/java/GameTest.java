import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// a game from the menu: skills, start message, a round to its result, the next level, the menu and back
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
		canvas = Phone.canvas;
		// A key on the loaded screen opens the main menu.
		Phone.key(Canvas.KEY_NUM5);
	}

	@Test
	public void a_newGameLeadsThroughSkillsAndStartMessageToTheBoard() throws Exception
	{
		Phone.choose("New game");
		Phone.waitFor(() -> Display.getDisplay(Phone.engine).getCurrent() == canvas);
		assertEquals(2, Phone.engine.state);
		assertTrue(Phone.flag("menuActive"));

		// keys count 200 ms after the menu choice, fire once the skill menu has been up for 500 ms
		Thread.sleep(600);
		// DOWN and RIGHT leave time mode 2, which test d expects to be restored from the save.
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.RIGHT);
		assertEquals(2, canvas.timeMode);

		// fire drops the skill menu's sprite: a paint before the next updateGame must still work
		canvas.stopGame();
		Thread.sleep(100);
		Phone.fire();
		// The paint runs on the event thread, as the host's paint does.
		Phone.serially(() -> canvas.paint(Image.createImage(128, 128).getGraphics()));
		canvas.startThread();
		Phone.waitFor(() -> canvas.messageStart > 1);
		assertTrue(Phone.flag("inMenu"));

		Phone.waitFor(() -> !Phone.flag("inMenu"));
		// A new game starts at level 32.
		assertEquals(32, canvas.level);
		assertTrue(canvas.gameThread.isAlive());
	}

	@Test
	public void b_aRoundIsPlayedToItsResultAndTheNextLevel() throws Exception
	{
		Phone.waitFor(() -> canvas.player == 1);
		// The human takes the 7 along row 0 against the computer's 3, so the round is won.
		canvas.player2Score = 3;
		Phone.deal(0, 0, 1, 5, 0, 7);
		Phone.waitFor(() -> canvas.timerRunning);

		Phone.action(Canvas.RIGHT);
		Phone.fire();
		Phone.waitFor(() -> Phone.flag("showResult"));
		assertEquals(7, canvas.player1Score);
		assertEquals(1, canvas.outcome);

		Phone.fire();
		Phone.waitFor(() -> Phone.flag("resultRevealed"));
		Phone.fire();
		// The save is written only after the score sheet is left. Byte 1 holds the level.
		Phone.waitFor(() -> Phone.engine.readBytes(0) != null);
		assertEquals(33, canvas.level);
		assertEquals(33, Phone.engine.readBytes(0)[1]);
		assertFalse(Phone.flag("showResult"));
	}

	@Test
	public void c_rightSoftKeyReturnsToTheMenuAndNewGameStartsAfresh() throws Exception
	{
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Display.getDisplay(Phone.engine).getCurrent() == Phone.engine.menu);
		assertEquals(1, Phone.engine.state);

		Phone.choose("New game");
		Phone.waitFor(() -> Display.getDisplay(Phone.engine).getCurrent() == canvas);
		assertEquals(32, canvas.level);
		// Even with a save present, New game starts from level 32 and score 0.
		assertEquals(0, canvas.getTotalScore());
		assertTrue(Phone.flag("menuActive"));
		assertTrue(Phone.flag("inMenu"));
	}

	@Test
	public void d_continueResumesTheSavedLevel() throws Exception
	{
		// The left soft key leaves the skill menu for the main menu.
		Phone.key(Phone.LEFT_SOFT);
		Phone.choose("Continue");
		Phone.waitFor(() -> Display.getDisplay(Phone.engine).getCurrent() == canvas);

		assertEquals(33, canvas.level);
		assertEquals(1, canvas.difficulty);
		assertEquals(2, canvas.timeMode);
		// (7 - 3) * difficulty 1 * time mode 2, and 3 for a move in the first 5 s
		assertEquals(11, canvas.getTotalScore());
		Phone.waitFor(() -> !Phone.flag("inMenu"));
	}

	@Test
	public void e_hidingTheCanvasStopsTheLoopAndShowingItRestartsIt() throws Exception
	{
		Form call = new Form("call");
		Phone.serially(() -> Display.getDisplay(Phone.engine).setCurrent(call));
		// Hiding the canvas ends the loop and clears gameThread.
		Phone.waitFor(() -> canvas.gameThread == null);

		Phone.serially(() -> Display.getDisplay(Phone.engine).setCurrent(canvas));
		Phone.waitFor(() -> canvas.gameThread != null && canvas.gameThread.isAlive());
		assertEquals(2, Phone.engine.state);

		// the host pauses the MIDlet and resumes it with startApp: the game goes on
		Phone.serially(() ->
		{
			Phone.engine.pauseApp();
			// startApp returns at once because the canvas already exists.
			Phone.engine.startApp();
		});
		assertSame(canvas, Phone.engine.canvas);
		assertEquals(2, Phone.engine.state);
	}
}
