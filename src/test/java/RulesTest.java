/*
 * Runs a live game through the GameTestCase helpers: startPlay, step to advance frames, key for a
 * press, and call with a method name. The tests check aiming, the shot countdown, the ball's
 * flight and where it sticks, game over, the board drop, the fallen-ball bonus, the high-score
 * table and the pause code that moves to the next level. Some tests change shared statics such as
 * GameCanvas.boardTop directly.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules of play that the screens of the game rest on. */
public class RulesTest extends GameTestCase {

	@Test
	public void aimTurnsWhileHeldStepsAndCentres() throws Exception {
		startPlay();
		// An angle of 75 after holding LEFT for five frames fits a start of 90 minus 3 degrees per
		// frame. A single '3' or '1' press moves the aim by that same step.
		game.view.keyPressed(LEFT);
		step(5);
		game.view.keyReleased(LEFT);
		step(1);
		assertEquals(75, game.view.angle);
		key('3');
		assertEquals(78, game.view.angle);
		key('1');
		key('1');
		assertEquals(72, game.view.angle);
		// Aimed left, a shot 10 ms ago shows the second frame (magenta) of animation 1.
		BufferedImage frames = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		frames.setRGB(1, 1, 0xffff00ff);
		ByteArrayOutputStream lqa = new ByteArrayOutputStream();
		lqa.write(new byte[] { 2, 1, 1, 1, 0, 100, 2, 0, 1 });
		ImageIO.write(frames, "png", lqa);
		game.view.shootAnimation = new SpriteAnimation(lqa.toByteArray());
		game.view.shootTime = game.frameTime - 10;
		// On this 176 by 208 image, the pixel at 85,186 must take the colour of the frame that is
		// showing.
		Image shot = Image.createImage(176, 208);
		game.view.paint(shot.getGraphics());
		int[] pixel = new int[1];
		shot.getRGB(pixel, 0, 1, 85, 186, 1, 1);
		assertEquals(0xff00ff, pixel[0] & 0xffffff);
		// Holding '2' brings the aim back to 90 within 20 frames.
		game.view.keyPressed('2');
		step(20);
		assertEquals(90, game.view.angle);
		game.view.keyReleased('2');
		game.view.keyPressed(RIGHT);
		// Sixty frames of RIGHT would pass 270, so the aim stops at its limit of 168.
		step(60);
		assertEquals(168, game.view.angle);
	}

	@Test
	public void countdownShootsForTheWaitingPlayer() throws Exception {
		startPlay();
		// With ticks at 0, 127 frames pass without a shot. The 128th frame fires, so shootTime is
		// set and state becomes 20.
		game.view.ticks = 0;
		step(127);
		assertEquals(0, game.view.shootTime);
		step(1);
		assertEquals(20, game.state);
		assertTrue(game.view.shootTime > 0);
	}

	@Test
	public void ballBouncesOffBothWalls() throws Exception {
		startPlay();
		// Starting at x 30 and aimed at 150, two moves reach the left wall at x 24 and mirror the
		// angle to 30. The ball then stays between 24 and 136, and hitting the right wall mirrors
		// the angle back to 150.
		board.startX = 30;
		board.ballAngle = 150;
		call("moveBall");
		call("moveBall");
		assertEquals(30, board.ballAngle);
		assertEquals(24, board.ballX);
		for (int i = 0; i < 25; i++) {
			call("moveBall");
			assertTrue(board.ballX >= 24 && board.ballX <= 136);
		}
		assertEquals(150, board.ballAngle);
	}

	@Test
	public void ballSticksBelowTheBallItHitsOrAtTheTop() throws Exception {
		startPlay();
		// A type 2 ball fired at a full top row sticks in row 1 column 3. With a single ball at
		// column 0, it sticks to the top at row 0 column 4.
		setCells(new String[] { "11111111" });
		board.currentBall = 2;
		key(FIRE);
		stepTo(0);
		step(40);
		assertEquals(2, board.cells[1][3]);
		setCells(new String[] { "10000000" });
		board.currentBall = 2;
		key(FIRE);
		stepTo(0);
		step(40);
		assertEquals(2, board.cells[0][4]);
	}

	@Test
	public void gameEndsWhenTheLowestBallReachesTheLauncher() throws Exception {
		startPlay();
		// A ball in row 9 is safe while boardTop is 20 but ends the game at 34, and a ball in row
		// 10 ends it even at 20. So game over depends on the lowest ball's height after the board
		// has dropped.
		board.cells[9][0] = 1;
		call("checkGameOver");
		assertEquals(0, game.state);
		GameCanvas.boardTop = 34;
		call("checkGameOver");
		assertEquals(1, game.state);
		game.state = 0;
		GameCanvas.boardTop = 20;
		board.cells[10][0] = 1;
		call("checkGameOver");
		assertEquals(1, game.state);
	}

	@Test
	public void boardDropsAfterTenShotsOrSixOnHard() throws Exception {
		startPlay();
		// Nine shots raise dropWarning without moving the board. The tenth lowers boardTop by 14,
		// to 34, and clears the warning. With shotsPerDrop at 6, six more shots drop it to 48.
		for (int i = 0; i < 9; i++) {
			call("countShot");
		}
		assertEquals(1, game.dropWarning);
		assertEquals(20, GameCanvas.boardTop);
		call("updateDropWarning");
		assertTrue(board.showJitter);
		call("countShot");
		assertEquals(34, GameCanvas.boardTop);
		assertEquals(0, game.dropWarning);
		game.view.shotsPerDrop = 6;
		for (int i = 0; i < 5; i++) {
			call("countShot");
		}
		assertTrue(game.dropWarning > 0);
		call("countShot");
		assertEquals(48, GameCanvas.boardTop);
	}

	@Test
	public void fallenBallsDoubleTheBonusUpToTheCap() throws Exception {
		startPlay();
		// The bonus is 10 times 2 to the power of the fallen count: 1 gives 20 and 10 gives 10240.
		// From 17 on it stays at 1310720, and no fallen balls add nothing.
		long[] bonus = { 0, 20, 40, 10240, 1310720, 1310720 };
		int[] fallen = { 0, 1, 2, 10, 17, 30 };
		for (int i = 0; i < fallen.length; i++) {
			game.view.score = 0;
			call("addScore", fallen[i]);
			assertEquals(bonus[i], game.view.score);
		}
	}

	@Test
	public void highScoreTakesTheLastPlaceOrTheFirst() throws Exception {
		startPlay();
		// A score of 150 replaces the lowest of the five entries. A score of 5000 goes in first
		// and pushes 150 off the list.
		game.view.score = 150;
		call("saveHighscores");
		assertEquals("AAA#1000#5#BBB#500#4#CCC#300#3#DDD#200#2#AAA#150#1#",
				readRecord("RBHighscores"));
		game.view.score = 5000;
		call("saveHighscores");
		assertEquals("AAA#5000#1#AAA#1000#5#BBB#500#4#CCC#300#3#DDD#200#2#",
				readRecord("RBHighscores"));
	}

	@Test
	public void pauseKeyCodeSkipsALevel() throws Exception {
		startPlay();
		// BACK and DOWN come before the code. The eight digits alone leave the level at 1, and '5'
		// moves play to level 2 in state 0. Twenty frames later the cells match the level 2 file.
		key(BACK);
		key(DOWN);
		int[] code = { '1', '3', '7', '9', '7', '9', '1', '3' };
		for (int i = 0; i < code.length; i++) {
			key(code[i]);
		}
		assertEquals(1, game.level);
		key('5');
		assertEquals(2, game.level);
		assertEquals(0, game.state);
		step(20);
		assertArrayEquals(levelFile(2), cellBytes());
	}
}
