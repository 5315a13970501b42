/*
 * Plays single rounds by hand: the board is dealt straight into the canvas, keys go through the
 * host's event thread, and each updateGame(0) is one loop step, so scores, turns, cursor moves,
 * time bonuses, the computer's choices, saving and the skill menu are checked at exact points. One
 * game is started for the class; each test begins on a reset board.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// the rules of a round, with the game loop stopped so that each updateGame is the test's own
public class RulesTest
{
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
		canvas = Phone.canvas;
		Phone.key(Canvas.KEY_NUM5);
		play();
	}

	// a new game from the menu, its loop stopped
	static void play() throws Exception
	{
		Phone.newGame();
		Thread loop = canvas.gameThread;
		canvas.stopGame();
		// join waits until the loop thread has ended, so no loop step runs alongside the test's
		// own updateGame calls.
		loop.join();
	}

	// a new board after a lost round, the start message over
	@Before
	public void freshRound() throws Exception
	{
		// Outcome 2 is what the tests assert for a lost round; timeMode 1 is the mode for tests
		// that set none.
		canvas.outcome = 2;
		canvas.timeMode = 1;
		canvas.resetTurn(false);
		canvas.messageStart = 1;
		canvas.updateGame(0);
		assertFalse(Phone.flag("inMenu"));
	}

	// the human's move: a key, fire, then the loop's next step
	static void move(int gameAction) throws Exception
	{
		canvas.updateGame(0);
		Phone.action(gameAction);
		Phone.fire();
		canvas.updateGame(0);
	}

	@Test
	public void theRoundEndsWhenTheNextLineHoldsNoCardAndIsWonOnlyWithTheHigherScore() throws Exception
	{
		// the human takes 7, the computer answers with the 3 in that column, then row 4 is empty
		Phone.deal(0, 0, 1, 5, 0, 7, 5, 4, 3);
		// The human goes right along row 0 and takes the 7 in column 5; the computer's line is
		// then column 5, where it takes the 3 in row 4.
		move(Canvas.RIGHT);
		assertEquals(7, canvas.player1Score);
		canvas.updateGame(0);
		assertFalse(Phone.flag("showResult"));
		assertEquals(3, canvas.player2Score);
		assertEquals(4 * GameCanvas.cellHeight, canvas.cursorY);
		canvas.updateGame(0);
		// Row 4 now holds no card, so this step ends the round, and 7 against 3 gives outcome 1.
		assertTrue(Phone.flag("showResult"));
		assertEquals(1, canvas.outcome);

		// a tie is lost
		freshRound();
		// Preset so that taking the 7 ties at 7 to 7.
		canvas.player2Score = 7;
		Phone.deal(0, 0, 1, 5, 0, 7);
		move(Canvas.RIGHT);
		canvas.updateGame(0);
		assertTrue(Phone.flag("showResult"));
		assertEquals(2, canvas.outcome);
	}

	@Test
	public void theTimeRunningOutLosesAndTakesNoCard() throws Exception
	{
		canvas.timeMode = 2;
		canvas.player1Score = 20;
		Phone.deal(0, 0, 1, 5, 0, 7, 5, 4, 3);
		canvas.updateGame(0);
		// 15001 ms is past the time allowed in mode 2, while 14.5 s still earns a bonus in the
		// table below.
		canvas.turnElapsed = 15001;
		move(Canvas.RIGHT);
		assertEquals(20, canvas.player1Score);
		assertEquals(0, canvas.turn);
		canvas.updateGame(0);
		assertTrue(Phone.flag("showResult"));
		assertEquals(2, canvas.outcome);
	}

	@Test
	public void theCursorSkipsTakenCellsStopsAtTheEdgeAndFireTakesTheCard() throws Exception
	{
		Phone.deal(2, 3, 1, 0, 3, 4, 6, 3, -5, 2, 5, 9);
		canvas.updateGame(0);
		// Column 1 is taken, so one LEFT jumps from column 2 to column 0, and a second stays at
		// the edge.
		Phone.action(Canvas.LEFT);
		assertEquals(GameCanvas.boardOffsetX, canvas.cursorX);
		Phone.action(Canvas.LEFT);
		assertEquals(GameCanvas.boardOffsetX, canvas.cursorX);
		Phone.action(Canvas.RIGHT);
		Phone.action(Canvas.RIGHT);
		assertEquals(GameCanvas.boardOffsetX + 6 * GameCanvas.cellWidth, canvas.cursorX);
		// the other direction is not this turn's
		Phone.action(Canvas.DOWN);
		// Turn 1 moves along the row, so DOWN leaves the cursor in row 3 and the 9 out of reach.
		assertEquals(3 * GameCanvas.cellHeight, canvas.cursorY);

		Phone.fire();
		canvas.updateGame(0);
		assertEquals(-5, canvas.player1Score);
		// The taken cell gets the values the dealt cursor cell had, the cell left behind is marked
		// 2 like dealt taken cells, and the move passes to the computer.
		assertArrayEquals(new int[] { -12, -1 }, canvas.cards[6][3]);
		assertEquals(2, canvas.cards[2][3][1]);
		assertEquals(2, canvas.turn);
		assertEquals(2, canvas.player);
	}

	@Test
	public void fastMovesEarnTheTimeBonusOfTheirStep() throws Exception
	{
		// time mode, seconds used, bonus
		int[][] steps = { { 2, 4, 3 }, { 2, 9, 2 }, { 2, 14, 1 }, { 3, 1, 5 }, { 3, 3, 4 }, { 3, 5, 3 }, { 3, 7, 2 }, { 3, 9, 1 }, { 1, 30, 0 } };
		for (int[] step : steps)
		{
			freshRound();
			canvas.timeMode = step[0];
			Phone.deal(0, 0, 1, 5, 0, 7, 5, 4, 3);
			canvas.updateGame(0);
			// The extra 500 ms keeps the time inside its second; for example mode 3 with 3.5 s
			// used pays 4.
			canvas.turnElapsed = step[1] * 1000 + 500;
			move(Canvas.RIGHT);
			assertEquals(7, canvas.player1Score);
			assertEquals(step[2], canvas.timeBonusAccum);
		}
	}

	@Test
	public void theComputerTakesTheBestCardOfItsLineAndTheNearerOnATie() throws Exception
	{
		Phone.deal(3, 2, 1, 0, 2, 5, 1, 2, 9, 5, 2, 7, 7, 2, -3);
		assertArrayEquals(new int[] { 1, 2, 9 }, canvas.findNeighborCell(3, 2, 1));

		// Both 8s tie, at columns 0 and 4; from column 3 the one at column 4 is nearer, and in the
		// next deal column 2 beats column 7.
		Phone.deal(3, 2, 1, 0, 2, 8, 4, 2, 8);
		assertArrayEquals(new int[] { 4, 2, 8 }, canvas.findNeighborCell(3, 2, 1));
		Phone.deal(3, 2, 1, 2, 2, 8, 7, 2, 8);
		assertArrayEquals(new int[] { 2, 2, 8 }, canvas.findNeighborCell(3, 2, 1));

		// cards on one side only, in a column
		Phone.deal(4, 7, 2, 4, 1, 6, 4, 5, -2, 4, 0, 1);
		assertArrayEquals(new int[] { 4, 1, 6 }, canvas.findNeighborCell(4, 7, 2));
	}

	@Test
	public void theHardComputerLooksAheadTheSameWayInRowsAndColumns() throws Exception
	{
		// the 9 lets the opponent answer 11; the 5 leaves no answer
		Phone.deal(3, 2, 1, 1, 2, 9, 1, 6, 11, 6, 2, 5);
		canvas.player = 2;
		assertEquals(1, canvas.findNeighborCell(3, 2, 1)[0]);
		// Looking one move ahead, it prefers the 5, which leaves column 6 with nothing for the
		// opponent, to the 9, which opens the 11 in column 1.
		assertArrayEquals(new int[] { 6, 2, 5 }, canvas.findMoveWithBoard(3, 2, 1, canvas.cards));

		// the same board mirrored on the diagonal, and another
		Phone.deal(2, 3, 2, 2, 1, 9, 6, 1, 11, 2, 6, 5);
		canvas.player = 2;
		assertArrayEquals(new int[] { 2, 6, 5 }, canvas.findMoveWithBoard(2, 3, 2, canvas.cards));
		Phone.deal(6, 3, 1, 3, 3, 2, 3, 7, 11, 0, 3, 6);
		canvas.player = 2;
		// In row 3 the 2 at column 3 would open the 11 in that column, so the farther 6 at column
		// 0 is chosen; the last board mirrors this one.
		assertArrayEquals(new int[] { 0, 3, 6 }, canvas.findMoveWithBoard(6, 3, 1, canvas.cards));
		Phone.deal(3, 6, 2, 3, 3, 2, 7, 3, 11, 3, 0, 6);
		canvas.player = 2;
		assertArrayEquals(new int[] { 3, 0, 6 }, canvas.findMoveWithBoard(3, 6, 2, canvas.cards));
	}

	// a round won by the human, up to the score sheet
	static void winRound() throws Exception
	{
		Phone.deal(0, 0, 1, 5, 0, 7);
		move(Canvas.RIGHT);
		canvas.updateGame(0);
		assertEquals(1, canvas.outcome);
		Phone.fire();
		canvas.updateGame(0);
		assertTrue(Phone.flag("resultRevealed"));
	}

	@Test
	public void aWonLevelIsSavedAndLoadSavedStateRestoresIt() throws Exception
	{
		canvas.saveData[0] = 0;
		canvas.level = 36;
		canvas.difficulty = 1;
		canvas.timeMode = 3;
		canvas.totalScore = 250;
		winRound();
		Phone.fire();
		// The record holds saveData[0], the next level 37, the difficulty, the time mode and
		// playerOrder[1], then 276 as 76 and 2, that is 76 + 2 * 100.
		canvas.updateGame(0);
		// 250 + 7 * difficulty 1 * time mode 3 + the time bonus 5, split over bytes 5 and 6
		assertArrayEquals(new byte[] { 0, 37, 1, 3, (byte) canvas.playerOrder[1], 76, 2 }, Phone.engine.readBytes(0));

		int order = canvas.playerOrder[1];
		canvas.level = 32;
		canvas.difficulty = 3;
		canvas.timeMode = 1;
		canvas.totalScore = 0;
		canvas.playerOrder[1] = 0;
		canvas.loadSavedState();
		assertEquals(37, canvas.level);
		assertEquals(1, canvas.difficulty);
		assertEquals(3, canvas.timeMode);
		assertEquals(276, canvas.getTotalScore());
		assertEquals(order, canvas.playerOrder[1]);
		// the human moves first, in the other direction
		assertEquals(order % 2 + 1, canvas.turn);
	}

	@Test
	public void theSkillMenuDoesNotMoveToALockedDifficulty() throws Exception
	{
		// The highest difficulty RIGHT reaches is saveData[0] + 1: 0 keeps 1, 1 stops at 2 after
		// two presses, 2 reaches 3.
		canvas.startNewMatch();
		canvas.difficulty = 1;
		canvas.saveData[0] = 0;
		Phone.action(Canvas.RIGHT);
		assertEquals(1, canvas.difficulty);

		canvas.saveData[0] = 1;
		Phone.action(Canvas.RIGHT);
		Phone.action(Canvas.RIGHT);
		assertEquals(2, canvas.difficulty);

		canvas.saveData[0] = 2;
		Phone.action(Canvas.RIGHT);
		assertEquals(3, canvas.difficulty);
	}

	@Test
	public void finishingADifficultyShowsCongratulationsThenItsBonusLevelThenTheMenu() throws Exception
	{
		canvas.saveData[0] = 0;
		canvas.level = 37;
		canvas.difficulty = 1;
		winRound();
		Phone.fire();
		canvas.updateGame(0);
		assertTrue(Phone.flag("gameWon"));

		Phone.fire();
		canvas.updateGame(0);
		assertFalse(Phone.flag("gameWon"));
		assertEquals(38, canvas.level);
		// the next difficulty is unlocked
		assertEquals(1, Phone.engine.readBytes(0)[0]);

		canvas.messageStart = 1;
		canvas.updateGame(0);
		winRound();
		Phone.fire();
		canvas.updateGame(0);
		// Winning level 38 returns to the main menu with the level back at 32, where a new game
		// starts.
		assertEquals(1, Phone.engine.state);
		assertEquals(32, canvas.level);

		// A new game with its loop stopped, so tests that run after this one find a board again.
		play();
	}
}
