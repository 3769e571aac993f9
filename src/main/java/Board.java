/*
 * Holds the ball grid, together with the positions and flags that other code reads for the shot in
 * flight and its effects, and finds groups of joined balls. placeBall and markCell both run the
 * recursive join, which walks the six hexagonal neighbours. placeBall marks a same-colour group in
 * popCells. markCell fills connectedCells and visitedCells, which join never clears, so callers
 * clear them between uses. pickBall chooses new balls only from types still on the board.
 */
import java.util.Random;

/**
 * The ball grid and the ball in flight. The grid has 11 rows of 8 cells: 0 is empty, 1 to 9 are
 * ball types. Even rows hold 8 balls; odd rows hold 7, shifted half a ball to the right, so their
 * column 7 stays empty.
 */
public final class Board {

	/** Row steps to the six neighbours: left, right, two above, two below. */
	private static final int[] ROW_STEPS = { 0, 0, -1, -1, 1, 1 };

	/**
	 * Column steps to the six neighbours from an even row; from an odd row the steps to the rows
	 * above and below are one more.
	 */
	private static final int[] COLUMN_STEPS = { -1, 1, -1, 0, -1, 0 };

	/**
	 * One generator is shared by every Board.
	 */
	private static final Random random = new Random();

	public byte[][] cells = new byte[11][8];

	/** The ball on the launcher and the ball after it. */
	public byte currentBall;
	public byte queuedBall;

	/** The ball on the launcher and in flight; the flight starts at startX, startY. */
	public int ballX = 80;
	public int ballY = 178;
	public int startX = 80;
	public int startY = 178;
	public int ballAngle;

	/** The cells that the last match removed. */
	public boolean[][] popCells = new boolean[11][8];

	/** The cells joined to the top row. */
	public boolean[][] connectedCells = new boolean[11][8];

	/** The cells already visited by markCell. */
	public boolean[][] visitedCells = new boolean[11][8];

	/** The loose balls falling off the screen. */
	public byte[][] fallCells = new byte[11][8];

	/** Size of the group that the last placed ball joined. */
	public int matchCount;

	public boolean canShoot = true;
	public boolean ballFlying;
	public boolean boardChanged;
	public boolean clearPending;
	public boolean timerReset;
	public boolean leftHeld;
	public boolean rightHeld;
	public boolean centring;

	/** Explosions show (8 frames). */
	public boolean popActive;

	/** Score pop-ups show (16 frames). */
	public boolean popupsActive;

	/** Loose balls fall off the screen. */
	public boolean dropPending;

	/** The level intro shows while the level loads. */
	public boolean levelStarting;

	/** The shot countdown shows. */
	public boolean showCountdown;

	/** The board jitters before it drops. */
	public boolean showJitter;

	/**
	 * Marks in popCells every ball of that colour joined to the cell, and sets matchCount to the
	 * size of the group.
	 */
	public void placeBall(int row, int col, int color) {
		// popCells serves as both the visited grid and the mark grid. resetMarks must run before
		// each call, or earlier marks stop the walk.
		matchCount = join(row, col, color, popCells, popCells);
	}

	/** Clears popCells. */
	public void resetMarks() {
		clearGrid(popCells);
	}

	/**
	 * Marks in connectedCells every ball joined to the cell, skipping the cells in visitedCells.
	 * 
	 * @param anyColor <code>true</code> to join balls of every colour, else only of the cell's.
	 */
	public void markCell(int row, int col, boolean anyColor) {
		// With anyColor, colour 0 lets join follow every non-empty neighbour.
		join(row, col, anyColor ? 0 : cells[row][col], visitedCells, connectedCells);
	}

	/**
	 * Visits the cell and every ball joined to it, of that colour or, with colour 0, of any.
	 * 
	 * @return the number of cells visited.
	 */
	private int join(int row, int col, int color, boolean[][] visited, boolean[][] marks) {
		// The cell is marked before its neighbours are visited, so the recursion never comes back
		// to it.
		visited[row][col] = true;
		marks[row][col] = true;
		int count = 1;
		for (int i = 0; i < 6; i++) {
			int r = row + ROW_STEPS[i];
			// For the four neighbours in other rows, row % 2 adds one column on odd rows. From row
			// 1 column 3 the upper pair is row 0 columns 3 and 4; from row 2 column 3 it is row 1
			// columns 2 and 3.
			int c = col + COLUMN_STEPS[i] + (i >= 2 ? row % 2 : 0);
			// Rows run from 0 to 10, and empty cells are never joined.
			if (r >= 0 && r <= 10 && c >= 0 && c < 8 && cells[r][c] != 0 && !visited[r][c]
					&& (color == 0 || cells[r][c] == color)) {
				// The recursion is at most as deep as the number of balls, 88 at most.
				count += join(r, c, color, visited, marks);
			}
		}
		return count;
	}

	public static void clearGrid(boolean[][] grid) {
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid[i].length; j++) {
				grid[i][j] = false;
			}
		}
	}

	public static void clearGrid(byte[][] grid) {
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid[i].length; j++) {
				grid[i][j] = 0;
			}
		}
	}

	/**
	 * @return the number of balls on the board.
	 */
	public int countBalls() {
		int count = 0;
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < 8; j++) {
				if (cells[i][j] != 0) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * @return a random type among the balls on the board, or any of 1 to 8 when it is empty.
	 */
	public byte pickBall() {
		int count = countBalls();
		if (count == 0) {
			// nextInt(8) gives 0 to 7, so an empty board yields types 1 to 8.
			return (byte) (1 + random.nextInt(8));
		}
		// Taking the n-th ball in row-major order weights each type by its count. With three balls
		// of type 2 and one of type 5, type 2 comes up 3 times in 4.
		int n = random.nextInt(count);
		// The loop has no bound. It ends because n is below the number of balls it will meet.
		for (int i = 0; ; i++) {
			if (cells[i / 8][i % 8] != 0 && n-- == 0) {
				return cells[i / 8][i % 8];
			}
		}
	}

	/**
	 * Moves the queued ball to the launcher and queues a new one.
	 */
	public void nextBall() {
		// The queued ball moves up before the new pick, so the player always sees the next ball in
		// advance.
		currentBall = queuedBall;
		queuedBall = pickBall();
	}
}
