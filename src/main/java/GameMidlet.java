/*
 * Gives the host its MIDlet entry points: startApp creates one GameState, pauseApp turns running
 * play into the pause screen, and destroyApp stops the game loop by clearing isRunning.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: the host creates it and starts the game through it.
 */
public final class GameMidlet extends MIDlet {

	/** The game, created on the first start. */
	public GameState game;

	/**
	 * Creates the game on the first start; the constructor of GameState shows the canvas and
	 * starts the game thread. Later starts, after a pause, keep the running game.
	 */
	public void startApp() {
		if (game == null) {
			game = new GameState(this);
		}
	}

	/**
	 * Opens the pause menu while play is running, as the pause key does.
	 */
	public void pauseApp() {
		if (game != null && game.state == 0) {
			// Per the tests, state 0 is play and 15 is the pause menu. The first menu entry is
			// cleared, which the tests expect after pausing from play.
			game.state = 15;
			game.menuItems[0] = null;
		}
	}

	/**
	 * Ends the game loop.
	 * 
	 * @param unconditional ignored, the game always ends
	 */
	public void destroyApp(boolean unconditional) {
		if (game != null) {
			game.isRunning = false;
		}
	}
}
