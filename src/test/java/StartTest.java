/*
 * Checks that start-up ends on the loaded screen, state 7, with an 8 by 8 board dealt.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest
{
	@Test
	public void theHostStartsTheMidletUpToTheLoadedScreen() throws Exception
	{
		Phone.start();

		assertEquals(7, Phone.engine.state);
		assertEquals(7, Phone.engine.screenId);
		assertEquals(8, Phone.canvas.cards.length);
		for (int col = 0; col < 8; col++)
		{
			assertEquals(8, Phone.canvas.cards[col].length);
			for (int row = 0; row < 8; row++)
			{
				// Only the cursor's cell holds -12; every other card is 1 to 11 or -1 to -11.
				int value = Phone.canvas.cards[col][row][0];
				if (col == Phone.canvas.cursorCol && row == Phone.canvas.cursorRow)
					assertEquals(-12, value);
				else
					assertTrue(Math.abs(value) >= 1 && Math.abs(value) <= 11);
			}
		}
	}
}
