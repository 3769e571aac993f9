/*
 * Checks the pieces the screens are built on, one at a time. It covers how balls group and link to
 * the top on a Board, how balls are picked, how key codes are queued and recorded, how BitmapFont
 * measures and wraps text, MathUtil's integer trigonometry, and the record and text helpers. Tests
 * that use a board first assign a new one to the inherited board field, so no cells carry over
 * from an earlier test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Board, key input, font and helper rules that the game's screens rest on. */
public class PartsTest extends GameTestCase {

	@Test
	public void groupsFollowTheShiftOfTheOddRows() {
		board = new Board();
		// setCells fills one row per string. Row 0 has its 1 at column 2 and row 2 has its 1 at
		// column 0.
		setCells(new String[] { "00100000", "01000000", "10000000" });
		board.placeBall(1, 1, 1);
		// Only two cells count here: the row 0 ball joins and the row 2 ball does not, so which
		// cells are neighbours depends on the row.
		assertEquals(2, board.matchCount);
		assertTrue(board.popCells[0][2]);
		assertFalse(board.popCells[2][0]);
		// resetMarks clears the first placement's marks before the second layout is judged.
		board.resetMarks();
		setCells(new String[] { "11010000", "10000000", "01000000" });
		board.placeBall(2, 1, 1);
		// Four cells match, but the 1 at row 0 column 3 stays out because the empty cell at column
		// 2 separates it from the others in that row.
		assertEquals(4, board.matchCount);
		assertFalse(board.popCells[0][3]);
	}

	@Test
	public void ballsJoinedToTheTopAreMarkedOfAnyColour() {
		board = new Board();
		setCells(new String[] { "12000000", "03000000", "00000000", "00450000" });
		// The mark spreads from the top cell through balls of any type, so it reaches the 3 by way
		// of the 2. The empty row 2 stops it before the balls in row 3.
		board.markCell(0, 0, true);
		assertTrue(board.connectedCells[1][1]);
		assertFalse(board.connectedCells[3][2]);
		assertFalse(board.connectedCells[3][3]);
	}

	@Test
	public void pickBallTakesTheTypesOnTheBoard() {
		board = new Board();
		// On the board the test starts with, every pick is a type from 1 to 8.
		for (int i = 0; i < 100; i++) {
			int type = board.pickBall();
			assertTrue(type >= 1 && type <= 8);
		}
		// Only types 3 and 5 are present, so across 100 picks both must appear and no other type
		// may.
		setCells(new String[] { "35353535", "53535350", "35353535" });
		boolean[] seen = new boolean[10];
		for (int i = 0; i < 100; i++) {
			seen[board.pickBall()] = true;
		}
		assertTrue(seen[3] && seen[5]);
		assertEquals(2, count(seen));
	}

	@Test
	public void keysAreReadAsCharactersInOrder() {
		KeyInput input = new KeyInput();
		// The negative codes become characters 0 to 6 in order, and digits pass through as they
		// are. '*' becomes 2, the same as -5.
		int[] codes = { -6, -7, -5, -3, -4, -1, -2, '0', '9', '*' };
		for (int i = 0; i < codes.length; i++) {
			input.press(codes[i]);
		}
		input.release(-5);
		String keys = "";
		// Each keyPressed call takes the oldest queued character, until keyHit turns false.
		while (input.keyHit) {
			keys += input.keyPressed();
		}
		String expected = new String(new char[] { 0, 1, 2, 3, 4, 5, 6, '0', '9', 2 });
		assertEquals(expected, keys);
		assertEquals(1, input.keyState);
		// The history is 17 characters long: the ten keys fill its end and the seven earlier slots
		// stay zero.
		assertEquals("\0\0\0\0\0\0\0" + expected, new String(input.history));
		input.clearHistory();
		assertEquals(-1, new String(input.history).indexOf('2'));
	}

	@Test
	public void fontWrapsAtSpacesWithinTheWidth() throws Exception {
		BitmapFont font = new BitmapFont(new ResourceLoader().loadBytes("fontMenu_R3.ssf"));
		// A pair of characters measures exactly the sum of the two measured alone.
		assertEquals(font.measure("ab".toCharArray()),
				font.measure("a".toCharArray()) + font.measure("b".toCharArray()));
		String text = "one two three four five six seven eight nine ten Extraordinarily";
		char[][] lines = font.wrapText(text.toCharArray(), 60);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			String line = new String(lines[i]);
			// A line may be wider than 60 only if it has no space, so a word longer than the width
			// stands on a line by itself.
			assertTrue(font.measure(lines[i]) <= 60 || line.indexOf(' ') == -1);
			joined.append(i == 0 ? "" : " ").append(line);
		}
		assertTrue(lines.length > 3);
		// Joining the lines with single spaces rebuilds the text, so each break removes exactly
		// one space.
		assertEquals(text, joined.toString());
		assertEquals("Extraordinarily", new String(lines[lines.length - 1]));
	}

	@Test
	public void sineAndCosineHaveTheirSignInEveryQuadrant() {
		int[] degrees = { 30, 150, 210, 330, -30, 90, 180 };
		// Results are scaled by 10000, so sin 30 is 5000 and cos 30 is 8660. The angle -30 gives
		// the same results as 330.
		int[] sines = { 5000, 5000, -5000, -5000, -5000, 10000, 0 };
		int[] cosines = { 8660, -8660, -8660, 8660, 8660, 0, -10000 };
		for (int i = 0; i < degrees.length; i++) {
			assertEquals(sines[i], MathUtil.sin(degrees[i]));
			assertEquals(cosines[i], MathUtil.cos(degrees[i]));
		}
	}

	@Test
	public void recordHelpersWithAndWithoutAStore() throws Exception {
		// Before any write there is no record, and deleting a missing record does not throw.
		assertNull(MathUtil.readRecord("RBGame"));
		MathUtil.deleteSavedGame("RBGame");
		writeRecord("RBGame", "first");
		// A second write replaces the first instead of adding to it.
		writeRecord("RBGame", "second");
		assertEquals("second", readRecord("RBGame"));
		MathUtil.deleteSavedGame("RBGame");
		assertNull(MathUtil.readRecord("RBGame"));
		// Every occurrence is replaced, not just the first one.
		assertEquals("a-b-", MathUtil.replaceText("a$b$", "$", "-"));
	}

	private static int count(boolean[] seen) {
		int n = 0;
		for (int i = 0; i < seen.length; i++) {
			n += seen[i] ? 1 : 0;
		}
		return n;
	}
}
