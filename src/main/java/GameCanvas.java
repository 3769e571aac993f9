import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas. Draws every screen of the game, loads the resources and
 * forwards the key events to the game state.
 */
public final class GameCanvas extends Canvas {

	/** Top of the ball board. */
	public static int boardTop;

	/** Vertical offset of the falling balls. */
	public static int scrollOffset = 0;

	/** <code>true</code> while the falling balls still move up. */
	public static boolean scrollUp = true;

	public String[] texts;

	/** Shooter angle. */
	public int angle = 90;
	public boolean redrawBackground;
	public boolean redrawCeiling;
	public int ticks = 0;
	public byte shotsPerDrop = 10;
	public Board board;
	public long score = 0L;
	private GameState state;
	private Image[] ballImages;
	private Image ceilingImage;
	private Image netImage;

	/** Background image for animations. */
	public Image buffer;
	public Image logoImage;
	public Image gameLogoImage;
	private Image signalsImage;
	public Image menuLogoImage;
	private Image menuBackground;
	private Image alphaTile;
	private Image alpha2Image;
	private Image textFrameImage;
	private Image speechBubbleImage;
	private Image[] comicPanels;
	private Image fillTile;
	private Image gameFrameImage;
	private Image faceImage;
	private Image playerImage;
	private Image diegoImage;
	private Image circleImage;
	public BitmapFont menuFont;
	public BitmapFont numberFont;
	public BitmapFont smallFont;
	private byte animPhase = 0;
	private byte explosionFrame = 0;
	private byte popupFrame = 0;
	private String scoreText = "";

	/** Index of the board cell to fill. */
	public byte targetIndex = 0;

	/** Number of filled cells. */
	public byte filledCells = 0;

	public SoundPlayer soundPlayer;

	/** Transition music id. */
	public int transitionSound = 0;

	/** Kick sound id. */
	public int kickSound = 1;

	/** Hit sound id. */
	public int hitSound = 2;

	/** Pop explosion sound id. */
	public int popSound = 3;

	/** Main music id. */
	public int mainMusic = 4;
	public int panelX = -161;
	public int textX = 176;
	public SpriteAnimation shootAnimation;
	public SpriteAnimation explosionAnimation;
	public long shootTime;
	public long explosionStartTime;
	public ResourceLoader resources;

	/**
	 * Creates a new game canvas.
	 * 
	 * @param gameState The game state
	 */
	public GameCanvas(GameState gameState) {
		// Initialize members
		state = gameState;
		board = new Board();
		// 11 rows of 8 bytes, matching the row and column loops in the draw methods. The board
		// starts with a single ball of type 1 in the top-left cell.
		byte[][] cells = {
				{ 1, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0 } };
		board.cells = cells;
		texts = new String[50];

		board.currentBall = board.pickBall();
		board.queuedBall = board.pickBall();

		boardTop = 20;
		redrawBackground = true;
		redrawCeiling = true;

		resources = new ResourceLoader();

		// Menu images come first: this step creates the fonts and the buffer used by the paint
		// methods. The later loaders repaint through advanceLoading while the constructor runs.
		loadMenuImages();
		loadComicImages();
		loadGameImages();

		this.setFullScreenMode(true);
	}

	/**
	 * Paint the images to the screen.
	 * 
	 * @param g The Graphics object.
	 */
	public final void paint(Graphics g) {
		// Check the current screen
		switch (state.state) {
		// Screen ids with no case, 8 included, leave the screen unchanged.
		case 0:
			this.drawGame(g);
			break;
		case 1:
			this.drawGameOver(g);
			break;
		case 2:
			this.drawLogo(g);
			break;
		case 3:
			this.drawGameLogo(g);
			break;
		case 4:
			this.drawLanguageMenu(g);
			break;
		case 5:
			this.drawSoundMenu(g);
			break;
		case 6:
			this.drawMenu(g);
			break;
		case 7:
			this.drawContinueMenu(g);
			break;
		case 9:
			this.drawHelp(g);
			break;
		case 10:
			this.drawAbout(g);
			break;
		case 11:
			this.drawIntroText(g);
			break;
		case 12:
			this.drawScoreMenu(g);
			break;
		case 13:
			this.drawFinalScore(g);
			break;
		case 14:
			this.drawSavedGameWarning(g);
			break;
		case 15:
			this.drawGame(g);
			this.drawPauseMenu(g);
			break;
		case 16:
			this.drawLevelEnd(g);
			break;
		case 17:
			this.drawFinale(g);
			break;
		case 18:
			this.drawSpeechText(g, (byte) 3, texts[38]);
			this.drawFooter(g, false);
			break;
		case 19:
			this.drawComicSlide(g);
			break;
		case 20:
			// Screen 20 shows the game only while the hit sound is the current sound; otherwise
			// the screen is left as it was.
			if (state.pendingSound == hitSound) {
				this.drawGame(g);
			} else {
				return;
			}
			break;
		case 21:
			this.drawDifficultyMenu(g);
			break;
		default:
			return;
		}
	}

	private void drawGame(Graphics g) {
		// The frame, face, Diego and signal are drawn into buffer only when the flag is set. Every
		// frame then copies buffer, so changes to those parts need redrawBackground set to true.
		if (redrawBackground) {
			// Clip area
			buffer.getGraphics().setClip(0, 0, 176, 208);

			// Draw frame
			buffer.getGraphics().drawImage(gameFrameImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);

			// Draw face
			buffer.getGraphics().drawImage(faceImage, 152,
					162 - faceImage.getHeight() / 2, Graphics.TOP
							| Graphics.LEFT);

			// Draw Diego
			drawDiego(buffer.getGraphics());

			// Draw signal
			drawSignal(buffer.getGraphics(), 3, 151, 195);
			redrawBackground = false;
		}
		// The ceiling and the net are drawn into the same buffer, so they show only after the next
		// copy below.
		if (redrawCeiling) {
			drawCeiling(buffer.getGraphics());
			redrawCeiling = false;
		}
		// Draw buffered background
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		// Draw board
		drawBoard(g, 24);

		drawBoardJitter(g);

		if (board.popActive) {
			// explosionStartTime is taken on the first frame only, so the explosion animation time
			// is measured from the start of this pop.
			if (explosionFrame == 0) {
				explosionStartTime = System.currentTimeMillis();
			}
			// Explosions are drawn for 8 frames. The ninth call resets the counter and ends the
			// pop without drawing.
			if (explosionFrame < 8) {
				explosionFrame++;
				drawExplosion(g);
			}
			else {
				explosionFrame = 0;
				board.popActive = false;
			}
		}
		if (board.popupsActive) {
			// Check the animation frame
			if (popupFrame < 16) {
				// popupFrame runs from 1 to 16 while the pop-ups show. drawScorePopup subtracts it
				// from y, so the score texts rise 1 px per frame.
				popupFrame++;
				drawScorePopups(g);
			} else {
				popupFrame = 0;
				board.popupsActive = false;
			}
		}

		// Draw HUD
		drawHud(g);

		// Draw score
		drawScore(g);

		drawAimLines(g);

		drawCountdown(g);

		drawBallPreview(g);

		drawShootAnimation(g);

		if (board.dropPending) {
			drawFallingBalls(g);
		} else {
			if (board.levelStarting) {
				drawBonusText(g);
			}
		}
	}

	private void drawLevelEnd(Graphics g) {
		byte count = -1;
		if (board.dropPending) {
			drawGame(g);
			drawShade(g);
			return;
		}
		if (state.showShadedGame) {
			drawGame(g);
			drawShade(g);
			return;
		}
		if (state.showPortrait) {
			drawPlayerPortrait(g);
			return;
		}
		if (state.showTargets) {
			// Rows are scanned from the bottom (y = 162) upward in 14 px steps. With boardTop = 20
			// that gives 10 rows of 8 cells, the 80 cells that the check below waits for.
			for (int row = 162; row - 14 >= boardTop; row -= 14) {
				count++;
				for (int cell = 0; cell < 8; cell++) {
					// count starts at -1, so the bottom row is row 0 and targetIndex 0 is its
					// leftmost cell. For example, targetIndex 10 is the third cell of the second
					// row from the bottom.
					if (count * 8 + cell == targetIndex) {
						g.setClip(24 + cell * 16, row - 16, 16, 16);
						g.drawImage(fillTile, 24 + cell * 16, row - 16,
								Graphics.TOP | Graphics.LEFT);
						filledCells++;
						break;
					}
				}
			}
			drawPlayerPortrait(g);

			String filledText;
			// filledCells rises once for every paint that finds the target cell. The count text is
			// shown until it reaches 80, then texts[27] replaces it.
			if (filledCells != 80) {
				filledText = texts[26] + " " + 10 + " x " + filledCells;
				menuFont.drawText(g, filledText.toCharArray(), 58,
						69 + 4 * menuFont.lineHeight, Graphics.TOP
								| Graphics.LEFT);
				return;
			}
			filledText = texts[27];
			menuFont.drawText(g, filledText.toCharArray(), 58, 69 + 5
					* menuFont.lineHeight + menuFont.lineGap, Graphics.TOP
					| Graphics.LEFT);
			return;
		}
		if (state.isLevelComplete) {
			this.drawSpeechText(g, (byte) 3, texts[37]);
			this.drawFooter(g, false);
		}
	}

	/**
	 * Shade the whole screen with the half-transparent tile.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawShade(Graphics g) {
		g.setClip(0, 0, 176, 208);

		// Covers the whole 176x208 screen on top of what is already drawn. Callers draw the game
		// first.
		for (int i = 0; i <= 176; i += alphaTile.getWidth()) {
			for (int j = 0; j <= 208; j += alphaTile.getHeight()) {
				g.drawImage(alphaTile, i, j, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draw the finale.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawFinale(Graphics g) {
		String comicText;
		int count = -1;
		boolean drawFooter;

		if (state.isGameWonShowing) {
			drawGame(g);
			return;
		}
		if (state.isScoreShown) {
			for (int row = 162; row - 14 >= boardTop; row -= 14) {
				count++;
				for (int cell = 0; cell < 8; cell++) {
					if (count * 8 + cell == targetIndex) {
						g.setClip(24 + cell * 16, row - 16, 16, 16);
						g.drawImage(fillTile, 24 + cell * 16, row - 16,
								Graphics.TOP | Graphics.LEFT);
						filledCells++;
						break;
					}
				}
			}

			drawPlayerPortrait(g);
			String filledText;
			if (filledCells != 80) {
				filledText = texts[26] + " " + 10 + " x " + filledCells;
			} else {
				filledText = texts[27];
			}
			menuFont.drawText(g, filledText.toCharArray(), 58,
					69 + 3 * menuFont.lineHeight, Graphics.TOP
							| Graphics.LEFT);
			return;
		}
		if (state.showFirstScreen) {
			drawSpeechText(g, (byte) 4, texts[39]);
			drawFooter = true;
		} else if (state.showSecondScreen) {
			drawSpeechText(g, (byte) 3, texts[40]);
			drawFooter = true;
		} else {
			if (!state.showLastScreen) {
				return;
			}
			drawTiledPattern(g, 0, 0, 176, 208);
			if (shotsPerDrop == 6) {
				comicText = texts[29];
			} else {
				comicText = texts[28];
			}

			menuFont.drawWrapped(g, comicText.toCharArray(), 10, 20, 156,
					168, Graphics.TOP | Graphics.LEFT, 0, 10);
			// Runs on every paint of the final text, not just once.
			MathUtil.deleteSavedGame("RBGame");
			drawFooter = false;
		}
		this.drawFooter(g, drawFooter);
	}

	/**
	 * Draw game intro animation.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawIntroText(Graphics g) {
		String comicText;
		if (state.showFirstScreen) {
			this.drawComicText(g, (byte) 0, texts[34]);
			this.drawFooter(g, true);
		} else {
			if (state.showSecondScreen) {
				this.drawComicText(g, (byte) 1, texts[35]);
				this.drawFooter(g, true);
			} else {
				if (state.showThirdScreen) {
					this.drawSpeechText(g, (byte) 2, texts[36]);
					this.drawFooter(g, false);
				} else {
					if (state.showLastScreen) {
						drawTiledPattern(g, 0, 0, 176, 208);
						comicText = texts[30];
						menuFont.drawWrapped(g, comicText.toCharArray(), 10,
								10, 156, 168, Graphics.TOP | Graphics.LEFT, 0,
								10);
					}
				}
			}
		}
	}

	/**
	 * Draw bottom text for comic slides.
	 * 
	 * @param g The Graphics object.
	 * @param twoButtons <code>true</code> if two buttons, LSK and RSK
	 */
	private void drawFooter(Graphics g, boolean twoButtons) {
		// texts[43] goes at the left. With two buttons, texts[44] is right-aligned 10 px from the
		// right edge.
		String leftText = texts[43];
		menuFont.drawText(g, leftText.toCharArray(), 10, 185,
				Graphics.TOP | Graphics.LEFT);

		if (twoButtons) {
			String rightText = texts[44];
			menuFont.drawText(g, rightText.toCharArray(), 176
					- menuFont.measure(rightText.toCharArray()) - 10, 185,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draw a comic slide.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawComicSlide(Graphics g) {
		String comicText;
		if (state.showFirstScreen) {
			comicText = texts[41];
			this.drawComicText(g, (byte) 5, comicText);
			this.drawFooter(g, false);
			return;
		}
		if (state.showSecondScreen) {
			comicText = texts[42];
			this.drawComicText(g, (byte) 5, comicText);
			this.drawFooter(g, false);
		}
	}

	/**
	 * Draw game logo.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawGameLogo(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 176, 208);

		g.drawImage(gameLogoImage, 88, 104, Graphics.HCENTER
				| Graphics.VCENTER);
	}

	/**
	 * Draw splash screen.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawLogo(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 176, 208);

		g.drawImage(logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draw the main menu.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawMenu(Graphics g) {
		g.setClip(0, 0, 176, 208);

		// Draw background
		drawTiledPattern(g, 0, 0, 176, 208);
		g.setColor(255, 255, 255);
		g.drawRect(5, 5, 166, 198);
		g.drawRect(6, 6, 164, 196);

		// Draw logo
		this.drawMenuLogo(g);

		if (state.menuItems[0] != null) {
			this.drawSignal(g, 0, 13, 137);
			this.drawSignal(g, 1, 150, 137);
			menuFont.drawText(g, state.menuItems[state.menuItem].toCharArray(),
					88, 138, Graphics.HCENTER | Graphics.TOP);
		}
		this.drawSignal(g, 3, 10, 185);
	}

	/**
	 * Draw the continue question.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawContinueMenu(Graphics g) {
		g.setClip(0, 0, 176, 208);

		// Draw background
		drawTiledPattern(g, 0, 0, 176, 208);
		g.setColor(255, 255, 255);
		g.drawRect(5, 5, 166, 198);
		g.drawRect(6, 6, 164, 196);

		// Draw logo
		drawMenuLogo(g);

		if (state.menuItems[0] != null) {
			this.drawSignal(g, 0, 13, 137);
			this.drawSignal(g, 1, 150, 137);
			menuFont.drawText(g, state.menuItems[state.loadMenuItem].toCharArray(),
					88, 138, Graphics.HCENTER | Graphics.TOP);
		}
		this.drawSignal(g, 3, 10, 185);
		this.drawSignal(g, 4, 151, 185);
	}

	/**
	 * Draw the language menu.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawLanguageMenu(Graphics g) {
		int textY = 36;
		g.setClip(0, 0, 176, 208);
		// Draw background
		drawTiledPattern(g, 0, 0, 176, 208);
		g.setColor(255, 255, 255);
		g.drawRect(5, 5, 166, 198);
		g.drawRect(6, 6, 164, 196);

		for (int i = 0; i < 4; i++) {
			if (state.menuItems[i] != null) {
				if (state.languageItem == i) {
					String selectedItem = "  " + state.menuItems[i] + "  ";
					this.drawSignal(g, 1, 26, textY);
					menuFont.drawText(g, selectedItem.toCharArray(), 88,
							textY, Graphics.HCENTER | Graphics.TOP);
				} else {
					String normalItem = "  " + state.menuItems[i] + "  ";
					menuFont.drawText(g, normalItem.toCharArray(), 88,
							textY, Graphics.HCENTER | Graphics.TOP);
				}
				// textY advances only for items that are not null, so missing entries leave no
				// gap.
				textY += 41;
			}
		}
		this.drawSignal(g, 3, 10, 185);
		this.drawSignal(g, 2, 151, 185);
	}

	private void drawSoundMenu(Graphics g) {
		g.setClip(0, 0, 176, 208);
		// Draw background
		drawTiledPattern(g, 0, 0, 176, 208);
		g.setColor(255, 255, 255);
		g.drawRect(5, 5, 166, 198);
		g.drawRect(6, 6, 164, 196);

		for (int i = 0; i < 1; i++) {
			if (state.menuItems[i] != null) {
				String selectedItem = "  " + state.menuItems[i] + "  ";
				menuFont.drawText(g, selectedItem.toCharArray(), 88, 104,
						Graphics.HCENTER | Graphics.TOP);
			}
		}
		String continueText = texts[46];
		menuFont.drawText(g, continueText.toCharArray(), 10, 185,
				Graphics.TOP | Graphics.LEFT);
		String backText = texts[47];
		menuFont.drawText(g, backText.toCharArray(), 164
				- menuFont.measure(backText.toCharArray()), 185,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draw the difficulty menu.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawDifficultyMenu(Graphics g) {
		g.setClip(0, 0, 176, 208);

		// Draw background
		drawTiledPattern(g, 0, 0, 176, 208);
		g.setColor(255, 255, 255);
		g.drawRect(5, 5, 166, 198);
		g.drawRect(6, 6, 164, 196);
		menuFont.drawWrapped(g, texts[33].toCharArray(), 26, 34, 124, 178,
				Graphics.TOP | Graphics.LEFT, 0, 2);
		int textY = 34 + 3 * (menuFont.lineHeight + 10);
		for (int i = 0; i < 2; i++) {
			if (state.menuItems[i] != null) {
				if (state.difficultyItem == i) {
					String selectedItem = "  " + state.menuItems[i] + "  ";
					this.drawSignal(g, 1, 26, textY);
					menuFont.drawText(g, selectedItem.toCharArray(), 36,
							textY, Graphics.TOP | Graphics.LEFT);
				} else {
					String normalItem = "  " + state.menuItems[i] + "  ";
					menuFont.drawText(g, normalItem.toCharArray(), 36,
							textY, Graphics.TOP | Graphics.LEFT);
					// The difficulty comparison is exact and case-sensitive. Items that are not
					// selected are shaded unless the difficulty string matches it.
					if (!state.difficulty.equals("DIFICULT")) {
						// Shade the unavailable item
						g.setClip(36, textY, menuFont.measure(normalItem
								.toCharArray()) + 30, menuFont.lineHeight);
						for (int j = 36; j <= menuFont.measure(normalItem
								.toCharArray())
								+ alpha2Image.getWidth(); j += alpha2Image
								.getWidth()) {
							g.drawImage(alpha2Image, j, textY, Graphics.TOP
									| Graphics.LEFT);
						}
					}
				}
				textY += menuFont.lineHeight + 10;
			}
		}
		this.drawSignal(g, 3, 10, 185);
		this.drawSignal(g, 2, 151, 185);
	}

	/**
	 * Draw the high score list.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawScoreMenu(Graphics g) {
		int textY = 5 + menuFont.lineHeight;
		g.setClip(0, 0, 176, 208);
		// Draw background
		drawTiledPattern(g, 0, 0, 176, 208);
		g.setColor(255, 255, 255);
		g.drawRect(5, 5, 166, 198);
		g.drawRect(6, 6, 164, 196);

		String scores = "  " + texts[8] + "  ";
		menuFont.drawText(g, scores.toCharArray(), 88, textY,
				Graphics.HCENTER | Graphics.TOP);

		// Stops at the first null entry and shows at most 5 scores, 24 px apart.
		for (int i = 0; i < 5 && state.menuItems[i] != null; i++) {
			textY += 24;
			String normalItem = "  " + state.menuItems[i] + "  ";
			menuFont.drawText(g, normalItem.toCharArray(), 88, textY,
					Graphics.HCENTER | Graphics.TOP);
		}
		this.drawSignal(g, 3, 10, 185);
	}

	/**
	 * Draw the final score and the name entry.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawFinalScore(Graphics g) {
		drawTiledPattern(g, 0, 0, 176, 208);
		g.setColor(255, 255, 255);
		g.drawRect(5, 5, 166, 198);
		g.drawRect(6, 6, 164, 196);

		String text = " " + score + " ";
		menuFont.drawText(g, text.toCharArray(), 88, 84,
				Graphics.HCENTER | Graphics.TOP);
		text = "" + state.playerName[0];
		menuFont.drawText(g, text.toCharArray(), 68, 104,
				Graphics.HCENTER | Graphics.TOP);
		text = "" + state.playerName[1];
		menuFont.drawText(g, text.toCharArray(), 88, 104,
				Graphics.HCENTER | Graphics.TOP);
		text = "" + state.playerName[2];
		menuFont.drawText(g, text.toCharArray(), 108, 104,
				Graphics.HCENTER | Graphics.TOP);
		// The three letters of the name sit 20 px apart at x = 68, 88 and 108. Cursor values 0, 1
		// and 2 put the "--" marker under them.
		menuFont.drawText(g, "--".toCharArray(), 88 + (state.letter - 1)
				* 20, 114, Graphics.HCENTER | Graphics.TOP);

		this.drawSignal(g, 3, 10, 185);
	}

	/**
	 * Draw the help text and its scroll gauge.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawHelp(Graphics g) {
		// Draw background
		g.setClip(15, 31, 147, 147);
		drawTiledPattern(g, 15, 31, 147, 147);
		g.setColor(255, 255, 255);
		g.drawRect(15, 31, 146, 146);
		g.drawRect(16, 32, 144, 144);

		// Draw gauge
		g.drawLine(146, 50, 146, 126);
		if (state.textScrollY == state.textLines - 7) {
			g.drawRect(141, 121, 10, 5);
		} else {
			if (50 + state.gaugeScale * state.textScrollY / 10 < 50) {
				g.drawRect(141, 50, 10, 5);
			} else {
				g.drawRect(141, 50 + state.gaugeScale * state.textScrollY / 10,
						10, 5);
			}
		}

		// Draw signals
		this.drawSignal(g, 6, 140, 42);
		this.drawSignal(g, 5, 140, 127);

		// Draw text
		menuFont.drawWrapped(g, texts[19].toCharArray(), 30, 25, 106, 106,
				Graphics.TOP | Graphics.LEFT, state.textScrollY, 7);

		// Draw buttons
		this.drawSignal(g, 3, 19, 162);
		this.drawSignal(g, 4, 144, 162);
	}

	/**
	 * Draw the saved-game warning.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawSavedGameWarning(Graphics g) {
		g.setClip(0, 0, 176, 208);
		// Draw background
		drawTiledPattern(g, 0, 0, 176, 208);
		g.setColor(255, 255, 255);
		g.drawRect(5, 5, 166, 198);
		g.drawRect(6, 6, 164, 196);
		menuFont.drawWrapped(g, texts[21].toCharArray(), 15, 41, 146, 178,
				Graphics.TOP | Graphics.LEFT, 0, 7);
		this.drawSignal(g, 3, 10, 185);
		this.drawSignal(g, 2, 151, 185);
	}

	private void drawPauseMenu(Graphics g) {
		drawShade(g);
		// Draw background
		drawTiledPattern(g, 15, 31, 147, 147);
		g.setColor(255, 255, 255);
		g.drawRect(15, 31, 146, 146);
		g.drawRect(16, 32, 144, 144);

		int textY = 46;
		for (int i = 0; i < 4 && state.menuItems[i] != null; i++) {
			if (state.pauseMenuItem == i) {
				String selectedItem = "  " + state.menuItems[i] + "  ";
				this.drawSignal(g, 1, 25, textY);
				menuFont.drawText(g, selectedItem.toCharArray(), 40, textY,
						Graphics.TOP | Graphics.LEFT);
			} else {
				String normalItem = "  " + state.menuItems[i] + "  ";
				menuFont.drawText(g, normalItem.toCharArray(), 40, textY,
						Graphics.TOP | Graphics.LEFT);
			}
			textY += 20;
		}
		// Draw buttons
		this.drawSignal(g, 3, 19, 162);
		this.drawSignal(g, 2, 144, 162);
	}

	/**
	 * Draw the about text and its scroll gauge.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawAbout(Graphics g) {
		// Draw background
		g.setClip(15, 31, 147, 147);

		drawTiledPattern(g, 15, 31, 147, 147);
		g.setColor(255, 255, 255);
		g.drawRect(15, 31, 146, 146);
		g.drawRect(16, 32, 144, 144);

		// Draw gauge
		g.drawLine(146, 50, 146, 126);
		if (state.aboutScrollY == state.aboutLines - 7) {
			g.drawRect(141, 121, 10, 5);
		} else {
			g.drawRect(141, 50 + state.gaugeScale * state.aboutScrollY / 10, 10, 5);
		}

		// Draw signals
		this.drawSignal(g, 6, 140, 42);
		this.drawSignal(g, 5, 140, 127);

		// Draw text
		menuFont.drawWrapped(g, texts[24].toCharArray(), 30, 25, 106, 106,
				Graphics.TOP | Graphics.LEFT, state.aboutScrollY, 7);

		// Draw buttons
		this.drawSignal(g, 3, 19, 162);
		this.drawSignal(g, 4, 144, 162);
	}

	private void drawTiledPattern(Graphics g, int x, int y, int width,
			int height) {
		g.setClip(x, y, width, height);
		// Tiles are laid every 80 px, and the loop runs one tile past the extent so that the last
		// partial tile reaches the edge. The clip trims the excess.
		for (int i = y; i <= height + 80; i += 80) {
			for (int j = x; j <= width + 80; j += 80) {
				g.drawImage(menuBackground, j, i, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draw the board balls and the next shot.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawBoard(Graphics g, int x) {
		int cellY = boardTop;
		g.setClip(x, boardTop, 128, 142);
		// The board has 11 rows at a 14 px pitch while balls are 16 px high, so rows overlap by 2
		// px. Row 10 starts at boardTop + 140, which the 142 px clip still covers.
		for (int i = 0; i <= 10; i++) {
			// Even rows hold 8 balls; odd rows hold 7, shifted right by half a ball (8 px) so they
			// nest between the balls of the rows around them.
			if (i / 2 * 2 == i) {
				for (int j = 0; j < 8; j++) {
					if (board.cells[i][j] != 0) {
						drawBallAt(j * 16 + x, cellY, board.cells[i][j], g);
					}
				}
			} else {
				// Odd rows are shifted half a ball
				for (int j = 0; j < 7; j++) {
					if (board.cells[i][j] != 0) {
						drawBallAt(j * 16 + x + 8, cellY, board.cells[i][j], g);
					}
				}
			}
			cellY += 14;
		}
		g.setClip(20, 186, 24, 48);
		drawBallAt(24, 186, board.queuedBall, g);
	}

	/**
	 * Draws the balls exploding.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawExplosion(Graphics g) {
		int bubbleY = boardTop;
		g.setClip(24, boardTop, 128, 142);
		for (int i = 0; i <= 10; i++) {
			if (i / 2 * 2 == i) {
				for (int j = 0; j < 8; j++) {
					if (board.popCells[i][j]) {
						// Explosions are centred on the cell: +8 px on x and y. On odd rows x gets
						// +16, which is the row's 8 px shift plus the 8 px centring.
						explosionAnimation.draw(g, 0, state.frameTime - explosionStartTime,
								j * 16 + 24 + 8, bubbleY + 8, false);
					}
				}
			} else {
				for (int j = 0; j < 7; j++) {
					if (board.popCells[i][j]) {
						explosionAnimation.draw(g, 0, state.frameTime - explosionStartTime,
								j * 16 + 24 + 16, bubbleY + 8, false);
					}
				}
			}
			bubbleY += 14;
		}
	}

	/**
	 * Draw the points of the popped balls.
	 * 
	 * @param g
	 */
	private void drawScorePopups(Graphics g) {
		int value = 0;
		int cellY = boardTop;
		g.setClip(24, boardTop, 128, 142);
		if (animPhase < 3) {
			for (int i = 0; i <= 10; i++) {
				if (i / 2 * 2 == i) {
					for (int j = 0; j < 8; j++) {
						if (board.popCells[i][j]) {
							value++;
							drawScorePopup(j * 16 + 24, cellY, value, g);
						}
					}
				} else {
					for (int j = 0; j < 7; j++) {
						if (board.popCells[i][j]) {
							value++;
							drawScorePopup(j * 16 + 24 + 8, cellY, value, g);
						}
					}
				}
				cellY += 14;
			}
		}
	}

	/**
	 * Draw the ceiling and the net above the board.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawCeiling(Graphics g) {
		int x = 24;
		int cellY = boardTop - 16;
		// One row is drawn for every 14 px that boardTop has moved below 20. At the starting
		// value of 20 nothing is drawn; at 48 a ceiling row at y=32 and one net row at y=16 are
		// drawn.
		int maxRows = (boardTop - 20) / 14;
		g.setClip(24, 20, 128, boardTop);
		for (int i = 0; i < maxRows; i++) {
			if (i == 0) {
				g.drawImage(ceilingImage, 24, cellY, Graphics.TOP | Graphics.LEFT);
			} else {
				for (int j = 0; j < 8; j++) {
					g.drawImage(netImage, x, cellY, Graphics.TOP | Graphics.LEFT);
					x += 16;
				}
			}
			x = 24;
			cellY -= 16;
		}
	}

	/**
	 * Draw the gameover sequence.
	 * 
	 * @param g
	 */
	private void drawGameOver(Graphics g) {
		// Painting this screen changes the game data: every occupied cell and both pending balls
		// become type 9, the last ball image. The saved game is also deleted on every paint.
		board.currentBall = 9;
		board.queuedBall = 9;
		for (int i = 0; i <= 10; i++) {
			for (int j = 0; j < 8; j++) {
				if (board.cells[i][j] != 0) {
					board.cells[i][j] = 9;
				}
			}
		}
		drawGame(g);
		drawGameOverText(g);
		MathUtil.deleteSavedGame("RBGame");
	}

	private void drawFallingBalls(Graphics g) {
		int cellX;
		int cellY;

		g.setClip(24, boardTop, 128, 142);
		for (int i = 0; i <= 10; i++) {
			for (int j = 0; j < 8; j++) {
				if (scrollUp) {
					if (board.fallCells[i][j] != 0) {
						// The 32 px base is the board's left edge (24) plus 8. Odd rows get the
						// same extra 8 px shift as in drawBoard.
						cellX = 32 + j * 16 + (i % 2 == 0 ? 0 : 8);
						cellY = (i == 1 ? boardTop + 8
								: boardTop + 16 + (i - 2) * 14 + 7)
								+ scrollOffset;
						drawBallAt(cellX, cellY, board.fallCells[i][j], g);
					}
				} else {
					if (board.fallCells[i][j] != 0) {
						cellX = 32 + j * 16 + (i % 2 == 0 ? 0 : 8);

						cellY = (i == 1 ? boardTop + 8
								: boardTop + 16 + (i - 2) * 14 + 7)
								+ scrollOffset;
						drawBallAt(cellX, cellY, board.fallCells[i][j], g);
					}
				}
			}
		}
		// scrollOffset rises 4 px per frame until it reaches -12 (0, -4, -8, -12), then falls 10
		// px per frame. From -12 it needs 22 frames to reach 208, the screen height.
		scrollOffset = scrollUp ? scrollOffset - 4 : scrollOffset + 10;
		if (scrollOffset <= -12) {
			scrollUp = false;
		}
		// Once the balls are off the bottom of the screen, the wave ends and the shared static
		// state is reset for the next wave.
		if (scrollOffset >= 208) {
			board.dropPending = false;
			scrollOffset = 0;
			scrollUp = true;
		}
	}

	/**
	 * Draw the score.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawScore(Graphics g) {
		String score = String.valueOf(this.score);
		menuFont.drawText(g, score.toCharArray(), 24, 4, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draw the HUD
	 * 
	 * @param g The Graphics object.
	 */
	private void drawHud(Graphics g) {
		String levelText = texts[17] + state.level;
		menuFont.drawText(g, levelText.toCharArray(), 112, 4,
				Graphics.TOP | Graphics.LEFT);
		// The clip is reset to the full screen so later draws in drawGame are not limited to the
		// last text area.
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Called when some key is pressed
	 * 
	 * @param keyCode the key code of the pressed key
	 */
	public final void keyPressed(int keyCode) {
		state.input.press(keyCode);
	}

	/**
	 * Called when some key is released
	 * 
	 * @param keyCode The key code of the pressed key
	 */
	public final void keyReleased(int keyCode) {
		state.input.release(keyCode);
	}

	/**
	 * Draws the bubble to be fired.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawBallPreview(Graphics g) {
		g.setClip(72, 170, 40, 40);
		drawBallAt(board.ballX, board.ballY, board.currentBall, g);
	}

	private void drawShootAnimation(Graphics g) {
		if (angle >= 90) {
			shootAnimation.draw(g, 0, state.frameTime - shootTime, 85, 186,
					false);
		} else {
			shootAnimation.draw(g, 1, state.frameTime - shootTime, 85, 186,
					false);
		}
	}

	/**
	 * Draw count down bubble.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawCountdown(Graphics g) {
		String countdownNumber;

		if (board.showCountdown) {
			// The countdown drops by one every 16 ticks: ticks 0 to 15 show 8, and ticks 112 to
			// 127 show 1.
			countdownNumber = "" + (8 - ticks / 16);
			g.setClip(151, 104, circleImage.getWidth(), circleImage.getHeight());
			g.drawImage(circleImage, 151, 104, Graphics.TOP | Graphics.LEFT);
			numberFont.drawText(g, countdownNumber.toCharArray(),
					151 + circleImage.getWidth() / 2,
					95 + circleImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			// The flag is cleared after each draw, so the bubble stays visible only while it is
			// set again every frame.
			board.showCountdown = false;
			g.setClip(0, 0, 176, 208);
		}
	}

	/**
	 * Draw the game over text.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawGameOverText(Graphics g) {
		menuFont.drawText(g, texts[20].toCharArray(), 88, 104,
				Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Draw a ball at the specified location.
	 * 
	 * @param x X coordinate.
	 * @param y Y coordinate.
	 * @param ballType Bubble image id.
	 * @param g Graphics object.
	 */
	private void drawBallAt(int x, int y, int ballType, Graphics g) {
		g.setClip(x, y, 16, 16);
		// ballType is 1-based: 0 marks an empty cell and callers skip it, and ballImages holds 9
		// entries, so valid types are 1 to 9.
		g.drawImage(ballImages[ballType - 1], x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draw the exploding ball score.
	 * 
	 * @param x X coordinate.
	 * @param y Y coordinate.
	 * @param value Number of the explosion.
	 * @param g The Graphics object.
	 */
	private void drawScorePopup(int x, int y, int value, Graphics g) {
		// The n-th popped cell in scan order shows n * 10; for example, the third ball shows "30".
		scoreText = "" + (value * 10);
		menuFont.drawText(g, scoreText.toCharArray(), x, y - popupFrame, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Draw the shooter angle.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawAimLines(Graphics g) {
		int dx;
		int dy;
		int i;
		int x;
		int y;
		int x3;
		int y3;
		// At angle 90 the direction is -90. Because screen y grows downward, the sine of -90
		// points the aim straight up. For example, the tip at 40 px lies at (88, 146).
		int direction = angle - 180;

		// MathUtil results are divided by 10000, so they are used as values scaled by 10000. The
		// two base points lie 5 px on either side, perpendicular to the aim.
		x = 88 + 5 * MathUtil.cos(direction + 90) / 10000;
		y = 186 + 5 * MathUtil.sin(direction + 90) / 10000;
		x3 = 88 + 5 * MathUtil.cos(direction - 90) / 10000;
		y3 = 186 + 5 * MathUtil.sin(direction - 90) / 10000;
		g.setClip(24, boardTop, 128, 208);
		g.setColor(255, 255, 255);
		for (i = 0; i < 38; i++) {
			dx = 88 + i * MathUtil.cos(direction) / 10000;
			dy = 186 + i * MathUtil.sin(direction) / 10000;
			g.drawLine(x, y, dx, dy);
			g.drawLine(x3, y3, dx, dy);
		}
		dx = 88 + 40 * MathUtil.cos(direction) / 10000;
		dy = 186 + 40 * MathUtil.sin(direction) / 10000;
		g.setColor(255, 255, 255);
		g.drawLine(dx, dy, x, y);
		g.drawLine(dx, dy, x3, y3);
	}

	/**
	 * Draw a signal.
	 * 
	 * @param g The Graphics object.
	 * @param signalType Signal id.
	 * @param x X coordinate.
	 * @param y Y coordinate.
	 */
	private void drawSignal(Graphics g, int signalType, int x, int y) {
		// The clip opens a 15x13 window and the strip is shifted left by 15 px per index, so only
		// slot signalType shows. For example, type 3 at x=10 draws the strip at x=-35, which
		// exposes its columns 45 to 59.
		g.setClip(x, y, 15, 13);
		g.drawImage(signalsImage, x - 15 * signalType, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draw the menu logo.
	 * 
	 * @param g The Graphics object.
	 */
	private void drawMenuLogo(Graphics g) {
		if (menuLogoImage != null) {
			g.drawImage(menuLogoImage, 88, 69, Graphics.HCENTER
					| Graphics.VCENTER);
		}
	}

	private void drawBoardJitter(Graphics g) {
		if (board.showJitter) {
			// On odd frames the board area is repainted from the buffer and the board is drawn 2
			// px to the right, so the board jitters for as long as the flag keeps being set.
			if (state.frameTime % 2L != 0L) {
				g.setClip(24, boardTop, 128, 142);
				g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawBoard(g, 26);
			}
			board.showJitter = false;
		}
	}

	private void drawBonusText(Graphics g) {
		String text = texts[17] + " " + state.level;
		drawShade(g);
		// The level is shown only when it is 28 or less, and the bonus line only when
		// the bonus is positive.
		if (state.level <= 28) {
			menuFont.drawText(g, text.toCharArray(), 88, 104,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		if (state.bonus > 0L) {
			text = " BONUS " + state.bonus;
			menuFont.drawText(g, text.toCharArray(), 88, 124,
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private void drawPlayerPortrait(Graphics g) {
		String text = texts[25];
		g.setClip((176 - playerImage.getWidth()) / 2, 69
				- playerImage.getWidth(), playerImage.getWidth(), playerImage
				.getHeight());
		g.drawImage(playerImage, (176 - playerImage.getWidth()) / 2,
				69 - playerImage.getWidth(), Graphics.TOP | Graphics.LEFT);
		menuFont.drawText(g, text.toCharArray(), 88, 69
				+ 2 * menuFont.lineHeight, Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawComicText(Graphics g, byte imageIndex, String text) {
		drawTiledPattern(g, 0, 0, 176, 208);
		// The panel slides in from the left and the text frame from the right, 8 px per paint.
		// Starting at -161 and 176, the panel reaches 7 after 21 paints, and on the next paint
		// both snap to 7. Nothing in this class sets them back to their starting values.
		if (panelX + 8 > 7) {
			panelX = 7;
			textX = 7;
		} else {
			panelX += 8;
			textX = textX - 8;
		}
		g.setClip(panelX, 35, 161, 88);
		g.drawImage(comicPanels[imageIndex], panelX, 35, Graphics.TOP | Graphics.LEFT);
		g.setClip(textX, 128, 162, 45);
		g.drawImage(textFrameImage, textX, 128, Graphics.TOP | Graphics.LEFT);
		smallFont.drawBoxed(g, text.toCharArray(), textX + 3, 128, 156, 45,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawSpeechText(Graphics g, byte imageIndex, String text) {
		drawTiledPattern(g, 0, 0, 176, 208);
		// Same slide-in as drawComicText. panelX and textX are shared, so both methods continue
		// one another's position.
		if (panelX + 8 > 7) {
			panelX = 7;
			textX = 7;
		} else {
			panelX += 8;
			textX = textX - 8;
		}
		g.setClip(panelX, 16, 161, 88);
		g.drawImage(comicPanels[imageIndex], panelX, 16, Graphics.TOP | Graphics.LEFT);
		g.setClip(textX, 106, 163, 82);
		g.drawImage(speechBubbleImage, textX, 106, Graphics.TOP | Graphics.LEFT);
		smallFont.drawBoxed(g, text.toCharArray(), textX + 2, 106, 159, 82,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawDiego(Graphics g) {
		g.setClip(2, 159, diegoImage.getWidth(), diegoImage.getHeight());
		g.drawImage(diegoImage, 2, 159, Graphics.TOP | Graphics.LEFT);
	}

	private void loadMenuImages() {
		logoImage = resources.loadImage("logo.png");
		gameLogoImage = resources.loadImage("logoJuego.png");
		menuFont = new BitmapFont(resources.loadBytes("fontMenu_R3.ssf"));
		numberFont = new BitmapFont(resources.loadBytes("numeros.ssf"));
		smallFont = new BitmapFont(resources.loadBytes("small.ssf"));
		signalsImage = resources.loadImage("senales.png");
		menuBackground = resources.loadImage("fondoMenu.png");
		soundPlayer = new SoundPlayer();
		loadSounds();
		// The off-screen buffer matches the 176x208 layout that every draw method assumes.
		buffer = Image.createImage(176, 208);
	}

	private void loadComicImages() {
		alpha2Image = resources.loadImage("alpha2.png");
		// The increments in this method add up to 100 (10 plus ten times 9). The ones in
		// loadGameImages also add up to 100, giving a total of 200.
		advanceLoading((byte) 10);
		menuLogoImage = resources.loadImage("logoMenu.png");
		advanceLoading((byte) 9);
		// The arrays are only allocated when they are null. Panels 0 to 2 are kept if already
		// loaded; panels 3 to 5 are always reloaded.
		if (comicPanels == null) {
			comicPanels = new Image[6];
		}
		advanceLoading((byte) 9);
		if (comicPanels[0] == null) {
			comicPanels[0] = resources.loadImage("comicInicio1.png");
		}
		advanceLoading((byte) 9);
		if (comicPanels[1] == null) {
			comicPanels[1] = resources.loadImage("comicInicio2.png");
		}
		advanceLoading((byte) 9);
		if (comicPanels[2] == null) {
			comicPanels[2] = resources.loadImage("comicInicio3.png");
		}
		advanceLoading((byte) 9);
		comicPanels[3] = resources.loadImage("comicInterlevel.png");
		advanceLoading((byte) 9);
		comicPanels[4] = resources.loadImage("comicFin1.png");
		advanceLoading((byte) 9);
		comicPanels[5] = resources.loadImage("comicCargarGuardar.png");
		advanceLoading((byte) 9);
		textFrameImage = resources.loadImage("cuadro_text.png");
		advanceLoading((byte) 9);
		speechBubbleImage = resources.loadImage("bocadillo.png");
		advanceLoading((byte) 9);
	}

	private void loadGameImages() {
		if (ballImages == null) {
			ballImages = new Image[9];
		}
		advanceLoading((byte) 5);
		ballImages[0] = resources.loadImage("pelota_roja.png");
		advanceLoading((byte) 5);
		ballImages[1] = resources.loadImage("pelota_azul.png");
		advanceLoading((byte) 5);
		ballImages[2] = resources.loadImage("pelota_amarilla.png");
		advanceLoading((byte) 5);
		ballImages[3] = resources.loadImage("pelota_verde.png");
		advanceLoading((byte) 5);
		ballImages[4] = resources.loadImage("pelota_violeta.png");
		advanceLoading((byte) 5);
		ballImages[5] = resources.loadImage("pelota_blanca.png");
		advanceLoading((byte) 5);
		ballImages[6] = resources.loadImage("pelota_negra.png");
		advanceLoading((byte) 5);
		ballImages[7] = resources.loadImage("pelota_naranja.png");
		advanceLoading((byte) 5);
		ballImages[8] = resources.loadImage("pelota_oscura.png");
		advanceLoading((byte) 5);
		ceilingImage = resources.loadImage("techo.png");
		advanceLoading((byte) 5);
		netImage = resources.loadImage("malla.png");
		advanceLoading((byte) 5);
		alphaTile = resources.loadImage("alpha.png");
		advanceLoading((byte) 5);
		fillTile = resources.loadImage("tileRelleno.png");
		advanceLoading((byte) 5);
		playerImage = resources.loadImage("ronaldinhoOK.png");
		advanceLoading((byte) 5);
		diegoImage = resources.loadImage("diego.png");
		advanceLoading((byte) 5);
		circleImage = resources.loadImage("circulo.png");
		advanceLoading((byte) 5);
		gameFrameImage = resources.loadImage("interfaz_juego.png");
		advanceLoading((byte) 5);
		faceImage = resources.loadImage("caretoRonal.png");
		shootAnimation = new SpriteAnimation(
				resources.loadAnimationBytes("Ronaldinho_shoot.lqa"));
		advanceLoading((byte) 5);
		explosionAnimation = new SpriteAnimation(
				resources.loadAnimationBytes("explosions.lqa"));
		advanceLoading((byte) 5);
		// Set after loading, so animation times are not counted from before the resources were
		// ready.
		state.frameTime = System.currentTimeMillis();
	}

	private void loadSounds() {
		// The ids returned by load replace the field defaults. paint compares state.pendingSound
		// with hitSound, so it relies on these returned ids.
		kickSound = soundPlayer.load(resources.loadBytes("chutar.amr"), 1);
		hitSound = soundPlayer.load(resources.loadBytes("golpe.amr"), 1);
		popSound = soundPlayer.load(resources.loadBytes("pop.amr"), 1);
		mainMusic = soundPlayer.load(resources.loadBytes("mainMusic.mid"), 0);
		transitionSound = soundPlayer.load(
				resources.loadBytes("transicion.mid"), 0);
	}

	/**
	 * serviceRepaints makes the paint happen now, so progress is shown while the constructor is
	 * still loading.
	 */
	private void advanceLoading(byte increment) {
		state.loadProgress += increment;
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Called by the platform when the canvas leaves the display; the game is paused through the
	 * midlet.
	 */
	public final void hideNotify() {
		state.midlet.pauseApp();
	}
}
