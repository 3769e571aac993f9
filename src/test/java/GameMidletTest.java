/*
 * Drives the game through its screens with GameTestCase's frame stepping and key presses, and
 * checks states, texts, stored records and the board. Each test begins with empty record stores,
 * sets what it needs through writeRecord or public fields, then steps frames until it reaches the
 * state it wants. The numbers compared with game.state are the game's screen codes, such as 0 for
 * play, 6 for the main menu and 15 for the pause menu, as the tests show them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** One test for each thing the game does, through GameMidlet as the host starts it. */
public class GameMidletTest extends GameTestCase {

	@Test
	public void startShowsTheLogosThenTheLanguageMenuOnTheFirstRun() throws Exception {
		// startRunning leaves the real game thread running, so this polls with sleeps, up to 200 ×
		// 60 ms, until the language menu has entries.
		startRunning();
		assertEquals(2, game.state);
		for (int i = 0; i < 200 && game.menuItems[0] == null; i++) {
			Thread.sleep(60);
		}
		assertEquals(4, game.state);
		assertNull(game.view.logoImage);
		assertEquals("Inglés", game.menuItems[0]);
	}

	@Test
	public void startGoesToTheSoundQuestionWithAStoredLanguage() throws Exception {
		// The language record holds the language followed by '#'-separated fields. With one
		// stored, the start reaches the sound question, state 5, and its text is French.
		writeRecord("RBIdiom", "FRENCH##");
		start();
		stepTo(3);
		stepTo(5);
		step(1);
		assertEquals("Activer le son ?", game.menuItems[0]);
	}

	@Test
	public void chosenLanguageSwitchesTheTextsAndIsUsedAtTheNextStart() throws Exception {
		start();
		stepTo(4);
		// UP from the first language entry selects GERMAN, and FIRE stores it in RBIdiom followed
		// by '#'.
		key(UP);
		key(FIRE);
		assertEquals(5, game.state);
		assertEquals("GERMAN", game.language);
		assertEquals("Neues Spiel", game.view.texts[0]);
		assertEquals("GERMAN#", readRecord("RBIdiom").substring(0, 7));
		// A second start on the same stores reads the saved language back.
		start();
		stepTo(5);
		assertEquals("Neues Spiel", game.view.texts[0]);
	}

	@Test
	public void soundAnswersAndTogglesSetTheMusic() throws Exception {
		writeRecord("RBIdiom", "ENGLISH##");
		start();
		stepTo(5);
		// FIRE on the sound question answers yes.
		key(FIRE);
		assertEquals("ON", game.soundSetting);
		step(1);
		assertTrue(game.view.soundPlayer.isPlaying(game.view.mainMusic));
		// RIGHT moves to the second main-menu entry, the sound toggle. Its label becomes texts[14]
		// once the sound is off.
		key(RIGHT);
		key(FIRE);
		assertEquals("OFF", game.soundSetting);
		assertEquals(game.view.texts[14], game.menuItems[1]);
		assertFalse(game.view.soundPlayer.isPlaying(game.view.mainMusic));
		key(FIRE);
		assertEquals("ON", game.soundSetting);
	}

	@Test
	public void mainMenuCyclesItsEntriesAndExitEndsTheMidlet() throws Exception {
		startAtMenu();
		// LEFT from entry 0 wraps to the entry that shows texts[3], which is Exit, and RIGHT
		// brings the selection back to 0.
		key(LEFT);
		assertEquals(game.view.texts[3], game.menuItems[game.menuItem]);
		key(RIGHT);
		assertEquals(0, game.menuItem);
		key(LEFT);
		key(FIRE);
		assertFalse(game.isRunning);
		// run is called here to check that it returns once isRunning is false.
		game.run();
	}

	@Test
	public void newGameStepsThroughTheIntroToLevelOne() throws Exception {
		startAtMenu();
		key(FIRE);
		stepTo(21);
		// DOWN leaves the difficulty choice on item 0 while hard is locked.
		key(DOWN);
		assertEquals(0, game.difficultyItem);
		key(FIRE);
		assertEquals(11, game.state);
		// Each FIRE advances one intro screen, raising showSecondScreen, showThirdScreen and
		// showLastScreen in turn before play.
		key(FIRE);
		assertTrue(game.showSecondScreen);
		key(FIRE);
		assertTrue(game.showThirdScreen);
		key(FIRE);
		assertTrue(game.showLastScreen);
		key(FIRE);
		assertEquals(0, game.state);
		step(20);
		assertEquals(1, game.level);
		assertEquals(10, game.view.shotsPerDrop);
		// The 88 cells match nivel1.txt byte for byte.
		assertArrayEquals(levelFile(1), cellBytes());
	}

	@Test
	public void newGameWithASavedGameAsksFirstAndOffersHardOnceUnlocked() throws Exception {
		// DIFICULT in the language record unlocks hard. The game record makes the new-game entry
		// ask first, in state 7.
		writeRecord("RBIdiom", "ENGLISH#DIFICULT#");
		writeRecord("RBGame", "1#0#0#0#0#20#1#1#");
		start();
		stepTo(5);
		// BACK on the sound question answers no.
		key(BACK);
		stepTo(6);
		key(FIRE);
		stepTo(7);
		step(1);
		assertEquals(game.view.texts[4], game.menuItems[0]);
		key(RIGHT);
		key(FIRE);
		stepTo(21);
		// With hard unlocked, DOWN selects it. Hard gives 6 shots per drop, against 10 on level 1
		// of the first difficulty, and shows screen 14 before the intro, 11.
		key(DOWN);
		key(FIRE);
		assertEquals(6, game.view.shotsPerDrop);
		assertEquals(14, game.state);
		key(FIRE);
		assertEquals(11, game.state);
	}

	@Test
	public void shotPopsAGroupAndDropsTheLooseBalls() throws Exception {
		startPlay();
		// Row 0 has 2s in columns 3 and 4 and a 1 in column 7; odd row 1 has 3s in columns 2 and
		// 4. After the shot only one ball is left, and the 3 from row 1 column 2 is among the
		// falling ones.
		setCells(new String[] { "00022001", "00303000" });
		board.currentBall = 2;
		board.queuedBall = 4;
		key(FIRE);
		stepTo(0);
		// The score changes only a few frames after the ball lands, so this steps up to 40 frames.
		for (int i = 0; i < 40 && game.view.score == 0; i++) {
			step(1);
		}
		assertEquals(30 + 40, game.view.score);
		assertEquals(4, board.currentBall);
		assertEquals(1, board.countBalls());
		assertEquals(3, board.fallCells[1][2]);
		assertTrue(board.dropPending);
	}

	@Test
	public void emptyBoardEndsTheLevelAndLoadsTheNext() throws Exception {
		startPlay();
		setCells(new String[0]);
		step(1);
		// An empty board leads to state 16, and the bonus is added to the score before level 2
		// loads and the bonus returns to 0.
		assertEquals(16, game.state);
		stepTo(0);
		assertTrue(game.bonus > 0);
		assertEquals(game.bonus, game.view.score);
		step(20);
		assertEquals(2, game.level);
		assertEquals(0, game.bonus);
		assertArrayEquals(levelFile(2), cellBytes());
		// Every level file from 1 to 28 holds exactly 88 bytes, one per cell.
		for (int n = 1; n <= 28; n++) {
			assertEquals(88, levelFile(n).length);
		}
	}

	@Test
	public void pauseMenuOpensHelpTogglesSoundAndSavesTheGame() throws Exception {
		startPlay();
		key(BACK);
		assertEquals(15, game.state);
		step(1);
		assertEquals(game.view.texts[1], game.menuItems[3]);
		// UP from the first pause entry reaches Help, state 9, and BACK from Help returns to play.
		key(UP);
		key(FIRE);
		assertEquals(9, game.state);
		key(BACK);
		assertEquals(0, game.state);
		game.view.score = 120;
		// In the second pause, UP then FIRE turns the sound on, since it started off. UP, UP, FIRE
		// then saves and returns to the main menu, with level 1 and score 120 at the front of
		// RBGame.
		key(BACK);
		key(UP);
		key(FIRE);
		assertEquals("ON", game.soundSetting);
		assertEquals(game.view.texts[13], game.menuItems[2]);
		key(UP);
		key(UP);
		key(FIRE);
		stepTo(6);
		assertTrue(readRecord("RBGame").startsWith("1#120#"));
	}

	@Test
	public void continueRestoresTheSavedGame() throws Exception {
		// The first fields are level 5, score 1234, three further fields, board top 34, current
		// ball 2 and queued ball 3. Then come 88 cells in which only row 0 holds 4s.
		StringBuffer record = new StringBuffer("5#1234#3#40#0#34#2#3#");
		for (int i = 0; i < 88; i++) {
			record.append(i < 8 ? "4#" : "0#");
		}
		writeRecord("RBGame", record.toString());
		startAtMenu();
		key(FIRE);
		stepTo(7);
		key(FIRE);
		assertEquals(19, game.state);
		key(FIRE);
		assertEquals(0, game.state);
		assertEquals(5, game.level);
		assertEquals(1234, game.view.score);
		assertEquals(34, GameCanvas.boardTop);
		assertEquals(2, board.currentBall);
		assertEquals(3, board.queuedBall);
		assertEquals(8, board.countBalls());
		assertEquals(4, board.cells[0][7]);
	}

	@Test
	public void gameOverWithAHighScoreGoesToNameEntryAndStoresTheTable() throws Exception {
		startPlay();
		game.view.score = 450;
		// A ball in row 10, the last one, ends the game on the next frame.
		board.cells[10][3] = 1;
		step(1);
		assertEquals(1, game.state);
		stepTo(13);
		key(DOWN);
		key(DOWN);
		key(RIGHT);
		key(UP);
		key(FIRE);
		assertEquals(12, game.state);
		// Entries are a name, a score and a third field, each followed by '#', five in all,
		// ordered by score. The name entered, C9A, goes in at third place.
		assertEquals("AAA#1000#5#BBB#500#4#C9A#450#1#CCC#300#3#DDD#200#2#",
				readRecord("RBHighscores"));
		step(1);
		assertEquals("C9A  450  1", game.menuItems[2]);
	}

	@Test
	public void gameOverWithALowScoreGoesToTheMenu() throws Exception {
		startPlay();
		game.view.score = 100;
		board.cells[10][3] = 1;
		// A score of 100 only ties the lowest entry, so it gets no place: state 18 is followed by
		// the menu, and no table is stored.
		stepTo(18);
		key(FIRE);
		assertEquals(6, game.state);
		assertNull(MathUtil.readRecord("RBHighscores"));
	}

	@Test
	public void highScoresShowTheDefaultTable() throws Exception {
		startAtMenu();
		// Three RIGHT presses from entry 0 reach the high-score entry.
		key(RIGHT);
		key(RIGHT);
		key(RIGHT);
		key(FIRE);
		assertEquals(12, game.state);
		step(1);
		// Table lines separate the three fields with two spaces.
		assertEquals("AAA  1000  5", game.menuItems[0]);
		assertEquals("EEE  100  1", game.menuItems[4]);
		key(FIRE);
		assertEquals(6, game.state);
	}

	@Test
	public void helpScrollsAndReturnsToTheMenu() throws Exception {
		startAtMenu();
		game.menuItem = 4;
		key(FIRE);
		assertEquals(9, game.state);
		step(1);
		assertTrue(game.textLines > 7);
		// DOWN is held for 200 frames, and the scroll stops at textLines - 7. A single UP then
		// moves it back one line.
		game.view.keyPressed(DOWN);
		step(200);
		assertEquals(game.textLines - 7, game.textScrollY);
		game.view.keyReleased(DOWN);
		key(UP);
		assertEquals(game.textLines - 8, game.textScrollY);
		key(FIRE);
		assertEquals(6, game.state);
	}

	@Test
	public void aboutShowsTheSerialScrollsAndReturns() throws Exception {
		startAtMenu();
		game.menuItem = 5;
		key(FIRE);
		assertEquals(10, game.state);
		step(1);
		// The about text, texts[24], contains the serial.
		assertTrue(game.view.texts[24].indexOf("LQNS62001") != -1);
		assertTrue(game.aboutLines > 7);
		key(DOWN);
		assertTrue(game.aboutScrollY > 0);
		key(BACK);
		assertEquals(6, game.state);
	}

	@Test
	public void finishingTheLastLevelUnlocksHardAndShowsTheFinale() throws Exception {
		startPlay();
		// Level 28 is the last level file. Clearing it leads to the finale, state 17, and adds
		// DIFICULT to RBIdiom.
		game.level = 28;
		setCells(new String[0]);
		step(1);
		assertEquals(17, game.state);
		while (!game.isScoreShown) {
			step(1);
		}
		assertEquals(1, game.view.filledCells);
		stepTo(13);
		assertEquals("ENGLISH#DIFICULT#", readRecord("RBIdiom"));
	}

	@Test
	public void hidingTheCanvasPausesPlayOnly() throws Exception {
		startAtMenu();
		// Hiding the canvas leaves the menu unchanged but sends play to the pause menu, just as
		// pauseApp does.
		game.view.hideNotify();
		assertEquals(6, game.state);
		startPlay();
		game.view.hideNotify();
		assertEquals(15, game.state);
		assertNull(game.menuItems[0]);
	}
}
