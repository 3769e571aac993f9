/*
 * Drives a ball-shooting puzzle game. A thread started by the constructor calls update about every
 * 60 ms, and update dispatches on state. Play aims a launcher, flies the ball with wall bounces
 * and attaches it to an offset grid, clears groups of three or more and drops balls cut off from
 * the top row. It also lowers the board after a set number of shots and ends the game when the
 * lowest row reaches the launcher. Menus share menuItems and compare the chosen label with
 * view.texts. Progress, settings and scores are stored as '#'-separated strings in the records
 * RBGame, RBIdiom and RBHighscores, read back through nextToken and the shared parseEnd cursor.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;

/**
 * Runs the game loop on its own thread and drives every screen through the field state: 0 play, 1
 * wait before game over, 2 and 3 start-up counters, 4 language, 5 sound, 6 main menu, 7 continue,
 * 9 help, 10 about, 11 new-game screens, 12 high scores, 13 name entry, 14 saved-game warning,
 * 15 pause, 16 level end, 17 finale, 18 game over, 19 load or save, 20 sound effect, 21
 * difficulty. Setting menuItems[0] to null on a change makes the next state fill its items once.
 */
public final class GameState implements Runnable {

    /**
     * Cleared by the quit item of the main menu; run then leaves its loop and calls
     * notifyDestroyed.
     */
    public boolean isRunning = true;
    /**
     * Set to 100 when the first start-up counter finishes.
     */
    public byte loadProgress;
    public byte state = 2;
    // state entered after a sound effect or after leaving the help screen
    public byte returnState = 2;
    public byte level;
    /**
     * Time of the current frame, taken at the top of each run pass; levelStart and levelTime are
     * measured against it.
     */
    public long frameTime = 0L;
    private long timeOffset = 0L;
    /**
     * Milliseconds the last cleared level took; checkLevelCleared derives levelSeconds from it.
     */
    public long levelTime = 0L;
    private long levelStart = 0L;
    /**
     * Frame counter for the level-start phase; updateLevelStart ends that phase after 16 frames.
     */
    private long startCounter = 0L;
    /**
     * Shared by the stages of updateIntermission and reset to 0 whenever a stage ends, so each
     * stage times itself from zero.
     */
    public long intermissionCounter = 0L;
    /**
     * Frame counter for the finale screens, reset to 0 at each change of screen.
     */
    public long endCounter = 0L;
    public long introCounter = 0L;
    public long loadCounter = 0L;
    /**
     * Shots since the board last dropped; countShot compares it with view.shotsPerDrop.
     */
    private long shotCount = 0L;
    /**
     * 0 while no drop is near; set to 1 one shot before a drop, then counted up each frame by
     * updateDropWarning until the drop resets it.
     */
    public long dropWarning = 0L;
    private byte splashCounter;
    private byte logoCounter;
    /**
     * Frame counter shared by the game-over wait (state 1) and the game-over screen (state 18).
     */
    private int screenCounter = 0;
    public KeyInput input;
    /**
     * Labels of the current menu, at most 10. The key handlers compare the selected label with
     * view.texts to decide the action, so the labels of one menu must all differ.
     */
    public String menuItems[];
    public byte menuItem;
    public byte loadMenuItem;
    public byte languageItem;
    public byte pauseMenuItem;
    public byte difficultyItem;
    public byte letter;
    /**
     * Index into alphabetLetters for each of the three name letters; all start at 0, matching the
     * 'A' in playerName.
     */
    public byte letterIndex[] = {
        0, 0, 0
    };
    public GameCanvas view;
    public GameMidlet midlet;
    /**
     * Read cursor into the record string parsed by nextToken; each loader sets it to 0 before its
     * first token.
     */
    public int parseEnd;
    public static final String alphabetLetters[];
    public char playerName[] = {
        'A', 'A', 'A'
    };
    /**
     * Defaults used when no RBHighscores record exists. Each entry is name, score and level as
     * strings, best first. qualifiesForHighscore overwrites them from the record, and
     * saveHighscores inserts into whatever they then hold.
     */
    private String highscores[][] = {
        {
            "AAA", "1000", "5"
        }, {
            "BBB", "500", "4"
        }, {
            "CCC", "300", "3"
        }, {
            "DDD", "200", "2"
        }, {
            "EEE", "100", "1"
        }
    };
    public String language = "";
    public String soundSetting = "";
    public String difficulty = "";
    /**
     * Ticks since the ball left its current start point; moveBall resets it on a wall bounce and
     * onBallPlaced on attachment.
     */
    public byte flightTicks;
    public byte textLines;
    public byte textScrollY;
    public byte aboutLines;
    public byte aboutScrollY;
    public int gaugeScale;
    public boolean scrollUpKeyDown = false;
    public boolean scrollDownKeyDown = false;
    public boolean showShadedGame = false;
    public boolean showPortrait = false;
    public boolean showTargets = false;
    public boolean isLevelComplete = false;
    public boolean isGameWonShowing = false;
    public boolean isScoreShown = false;
    public boolean showFirstScreen = false;
    public boolean showSecondScreen = false;
    public boolean showThirdScreen = false;
    public boolean showLastScreen = false;
    public boolean effectPlayed = false;
    /**
     * Sound for state 20 to start; effectPlayed is set there so it starts once.
     */
    public int pendingSound;
    /** The last level-end fill bonus, shown by the next level's intro. */
    public long bonus;
    public long levelSeconds = 0L;
    public long totalSeconds = 0L;
    /**
     * Counts frames after a shot key: 0 just after the key, the ball launches at 5, and a new shot
     * needs 6. Starting at 6 lets the first shot go at once.
     */
    public byte shotCooldown = 6;

    static
    {
        // sine table (0..90 degrees, scaled by 10000); not used here
        int[] sineTable = {
            0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924,
            3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592,
            5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771,
            7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272,
            9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962,
            9976, 9986, 9994, 9998, 10000
        };
        // 38 symbols for name entry, so the letter indices run 0..37.
        alphabetLetters = new String[] {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", 
            "K", "L", "M", "N", "\321", "O", "P", "Q", "R", "S", 
            "T", "U", "V", "W", "X", "Y", "Z", "-", "0", "1", 
            "2", "3", "4", "5", "6", "7", "8", "9"
        };
    }

    /**
     * The canvas is made current before the thread starts, so the first frame has a display
     * target. The loop thread is started last, after every field above is set.
     */
    public GameState(GameMidlet gameMidlet)
    {
        view            = new GameCanvas(this);
        midlet          = gameMidlet;
        input           = new KeyInput();
        parseEnd        = 0;
        flightTicks     = 0;
        menuItems       = new String[10];
        menuItem        = 0;
        loadMenuItem    = 0;
        languageItem    = 0;
        pauseMenuItem   = 0;
        difficultyItem  = 0;
        letter          = 0;
        level           = 1;
        splashCounter   = 0;
        logoCounter     = 0;
        loadProgress    = 0;
        Display.getDisplay(gameMidlet).setCurrent(view);
        new Thread(this).start();
    }
    
    /**
     * Each pass measures frameTime, updates, repaints and waits in serviceRepaints until painting
     * ends, then sleeps what is left of a 60 ms frame. Example: a pass that took 25 ms sleeps 35
     * ms.
     */
    public final void run()
    {
        while(isRunning)
        {
            frameTime = System.currentTimeMillis() - timeOffset;
            update();
            view.repaint();
            view.serviceRepaints();
            long now = System.currentTimeMillis() - timeOffset;
            try
            {
                if(now - frameTime < 60L)
                {
                    Thread.sleep(60L - (now - frameTime));
                    // A normal frame skips the long-frame test below; during play, a pass that
                    // took over 10 s calls pauseApp.
                    continue;
                }
                if(state == 0 && now - frameTime > 10000L)
                    midlet.pauseApp();
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        // Reached once isRunning goes false.
        midlet.notifyDestroyed();
    }

    /**
     * One call per frame. Each case does its own per-frame work, then drains the key queue through
     * its handler. A state with a menu builds menuItems on its first frame, because every change
     * of state clears menuItems[0].
     */
    private void update()
    {
        switch(state)
        {
            case 0: // playing
                // While levelStarting is set, nothing else of play runs. The setup below repeats
                // on each frame of the start phase until updateLevelStart clears the flag, and it
                // waits while balls from the last clear are still falling (dropPending).
                if(view.board.levelStarting)
                {
                    // Past level 28, which the level jump in checkCheatCode can reach, the game
                    // goes to the game-over wait instead of loading a level.
                    if(level <= 28)
                    {
                        if(!view.board.dropPending)
                        {
                            if(view.soundPlayer.isPlaying(view.mainMusic))
                                stopSound(view.mainMusic);
                            loadLevel();
                            flushKeys();
                            // The board top goes back to 20 and the aim to straight up (90) for
                            // the new level.
                            GameCanvas.boardTop = 20;
                            view.angle = 90;
                            dropWarning = 0L;
                            shotCount = 0L;
                            levelSeconds = 0L;
                            view.ticks = 0;
                            view.board.currentBall = view.board.pickBall();
                            view.board.queuedBall = view.board.pickBall();
                            updateLevelStart();
                        }
                        return;
                    }
                    screenCounter = 0;
                    state = 1;
                    return;
                }
                // Order matters: keys first, then the flying ball, then the game-over test on the
                // settled board, then the timers and the aim.
                handleGameKeys();
                updateBall();
                checkGameOver();
                updateTimer();
                updateDropWarning();
                updateAim();
                // onBallPlaced sets boardChanged, so nextBall runs once per placement.
                if(view.board.boardChanged)
                {
                    view.board.nextBall();
                    view.board.boardChanged = false;
                }
                // Shot sequence: the shot key sets shotCooldown to 0 and passes through state 20
                // for the kick sound. Back in play the counter goes 1 to 5, launching the ball at
                // 5 with the current aim, then reaches 6, which stops the counting and allows the
                // next shot.
                if(shotCooldown <= 5)
                {
                    shotCooldown++;
                    if(shotCooldown == 5)
                    {
                        view.board.ballFlying = true;
                        view.board.canShoot = false;
                        // The aim is mirrored into the flight angle: aim 60 gives 180 - 60 = 120,
                        // and aim 90 stays 90.
                        view.board.ballAngle = 180 - view.angle;
                        view.ticks = 0;
                    }
                }
                return;

            // After 48 frames with keys discarded, the game-over screen opens with its panel and
            // text at their starting offsets.
            case 1:
                screenCounter++;
                if(screenCounter / 16 >= 3)
                {
                    screenCounter = 0;
                    menuItems[0] = null;
                    state = 18;
                    view.panelX = -161;
                    view.textX = 176;
                }
                flushKeys();
                return;

            // Until a language is read, the settings record is read again on each frame. After 48
            // frames the logo counter takes over.
            case 2:
                splashCounter++;
                if(soundSetting.length() == 0 && language.length() == 0)
                    loadSettings();
                if(splashCounter / 16 >= 3)
                {
                    loadProgress = 100;
                    state = 3;
                }
                return;

            // soundSetting is never stored, so it is empty here and the branch turns on whether a
            // language was stored.
            case 3:
                logoCounter++;
                if(logoCounter / 16 >= 3)
                {
                    logoCounter = 0;
                    if(soundSetting.length() == 0 && language.length() == 0)
                    {
                        // With no stored language, the Spanish texts give the language menu its
                        // labels.
                        language = "SPANISH";
                        loadTexts();
                        view.logoImage = null;
                        state = 4;
                        return;
                    }
                    loadTexts();
                    state = 5;
                    // Keys pressed during start-up are dropped from the history that
                    // checkCheatCode searches.
                    input.clearHistory();
                }
                return;

            case 4: // language selection
                // Labels 9..12 are the four language names; handleLanguageKeys matches the choice
                // against these same entries.
                if(menuItems[0] == null)
                {
                    menuItems[0] = view.texts[9];
                    menuItems[1] = view.texts[10];
                    menuItems[2] = view.texts[11];
                    menuItems[3] = view.texts[12];
                }
                handleLanguageKeys();
                return;

            case 5: // sound selection
                if(menuItems[0] == null)
                    menuItems[0] = view.texts[48];
                // Music starts only once a sound choice is made, because resumeSound plays only
                // while soundSetting is ON.
                if(!view.soundPlayer.isPlaying(view.mainMusic))
                    resumeSound(view.mainMusic);
                handleSoundKeys();
                return;

            case 6: // main menu
                // Seven items, matching the 0..6 wrap in handleMainMenuKeys. Item 1 shows the
                // current sound state, so pressing it toggles the state.
                if(menuItems[0] == null)
                {
                    menuItems[0] = view.texts[0];
                    if(soundSetting.equals("ON"))
                        menuItems[1] = view.texts[13];
                    else
                        menuItems[1] = view.texts[14];
                    menuItems[2] = view.texts[7];
                    menuItems[3] = view.texts[8];
                    menuItems[4] = view.texts[1];
                    menuItems[5] = view.texts[2];
                    menuItems[6] = view.texts[3];                    
                    view.gameLogoImage = null;
                }
                if(!view.soundPlayer.isPlaying(view.mainMusic))
                    resumeSound(view.mainMusic);
                handleMainMenuKeys();
                return;

            case 7: // continue saved game?
                if(menuItems[0] == null)
                {
                    // With no saved game there is nothing to continue, and the difficulty menu
                    // follows.
                    if(MathUtil.readRecord("RBGame") != null)
                    {
                        menuItems[0] = view.texts[4];
                        menuItems[1] = view.texts[5];
                    } else
                    {
                        menuItems[0] = null;
                        state = 21;
                    }
                }
                if(!view.soundPlayer.isPlaying(view.mainMusic))
                    resumeSound(view.mainMusic);
                handleContinueKeys();
                return;

            case 9: // help
                if(menuItems[0] == null)
                {
                    // Text is wrapped at 106 px and 7 lines fit on screen, so textScrollY ranges
                    // over 0..textLines - 7. The text must wrap to more than 7 lines, because 710
                    // / (textLines - 7) divides by zero at 7. Example: 27 lines give gaugeScale
                    // 35.
                    textLines = (byte)view.menuFont.wrapText(view.texts[19].toCharArray(), 106).length;
                    textScrollY = 0;
                    gaugeScale = 710 / (textLines - 7);
                    menuItems[0] = "help";
                    scrollUpKeyDown = false;
                    scrollDownKeyDown = false;
                }
                handleHelpKeys();
                // One line per frame while a scroll key is held. Up wins if both flags are set,
                // and the position stays within 0..textLines - 7.
                if(scrollUpKeyDown)
                {
                    if(textScrollY > 0)
                        textScrollY--;
                } else
                if(scrollDownKeyDown && textScrollY < textLines - 7)
                    textScrollY++;
                return;

            case 10: // about
                if(menuItems[0] == null)
                {
                    // Same scheme as help, using text 24 with its own line count and scroll
                    // position; it too must wrap to more than 7 lines.
                    aboutLines = (byte)view.menuFont.wrapText(view.texts[24].toCharArray(), 106).length;
                    aboutScrollY = 0;
                    gaugeScale = 710 / (aboutLines - 7);
                    menuItems[0] = "about";
                    scrollUpKeyDown = false;
                    scrollDownKeyDown = false;
                }
                handleAboutKeys();
                if(scrollUpKeyDown)
                {
                    if(aboutScrollY > 0)
                        aboutScrollY--;
                } else
                if(scrollDownKeyDown && aboutScrollY < aboutLines - 7)
                    aboutScrollY++;
                if(!view.soundPlayer.isPlaying(view.mainMusic))
                    resumeSound(view.mainMusic);
                return;
                
            case 11: // new game intro screens
                updateNewGameIntro();
                handleNewGameIntroKeys();
                return;

            case 12: // high scores
                // loadHighscoreLines sets menuItems[0] to a non-null string first, so the lines
                // load once per visit.
                if(menuItems[0] == null)
                    loadHighscoreLines();
                if(!view.soundPlayer.isPlaying(view.mainMusic))
                    resumeSound(view.mainMusic);
                handleHighscoreKeys();
                return;

            case 13: // name input
                handleNameInputKeys();
                return;

            // Reached from the difficulty menu when a saved game exists.
            case 14:
                handleSavedGameKeys();
                return;

            case 15: // pause menu
                if(menuItems[0] == null)
                {
                    menuItems[0] = view.texts[22];
                    menuItems[1] = view.texts[23];
                    // The sound label follows the current setting, as in the main menu.
                    if(soundSetting.equals("ON"))
                        menuItems[2] = view.texts[13];
                    else
                    if(soundSetting.equals("OFF"))
                        menuItems[2] = view.texts[14];
                    menuItems[3] = view.texts[1];
                }
                handlePauseKeys();
                return;

            case 16: // level finished
                // Balls still falling from the last clear keep moving before the level-end
                // sequence starts.
                if(!view.board.dropPending)
                    updateLevelEnd();
                else
                    updateBall();
                handleIntermissionKeys();
                return;

            case 17: // all levels finished
                updateFinale();
                handleFinaleKeys();
                return;

            case 18: // game over
                // After 80 frames, name entry follows if the score beats the fifth entry, and the
                // main menu otherwise. The fire key takes the same exit early.
                screenCounter++;
                if(screenCounter / 16 >= 5)
                {
                    if(qualifiesForHighscore())
                    {
                        input.clearHistory();
                        menuItems[0] = null;
                        state = 13;
                    } else
                    {
                        menuItems[0] = null;
                        state = 6;
                    }
                    screenCounter = 0;
                }
                handleGameOverKeys();
                return;

            case 19: // load or save game
                updateLoadSave();
                handleLoadSaveKeys();
                return;

            case 20: // play a sound effect, then go to returnState
                // Paints once more before the sound starts, so the frame that set it off is on
                // screen. state switches back in this same call, so state 20 lasts one frame.
                view.repaint();
                view.serviceRepaints();
                flushKeys();
                if(!effectPlayed)
                {
                    startSound(pendingSound);
                    menuItems[0] = null;
                    state = returnState;
                    effectPlayed = true;
                }
                flushKeys();
                return;

            case 21: // difficulty selection
                // Two labels; handleDifficultyKeys turns the chosen one into the number of shots
                // per board drop.
                if(menuItems[0] == null)
                {
                    menuItems[0] = view.texts[31];
                    menuItems[1] = view.texts[32];
                }
                if(!view.soundPlayer.isPlaying(view.mainMusic))
                    resumeSound(view.mainMusic);
                handleDifficultyKeys();
                return;

            default:
                return;
        }
    }

    /**
     * Matched balls are cleared first. The ball then advances two steps per frame, with a contact
     * test after each, so contact is checked every 6 px rather than every 12. The second step is
     * skipped once the first has attached the ball, because onBallPlaced clears ballFlying.
     */
    private void updateBall()
    {
        // A match left by the previous placement is cleared first: matched cells are removed and
        // scored, the pop sound plays, then loose balls fall.
        if(view.board.clearPending)
        {
            removeMatched();
            startSound(view.popSound);
            dropLoose();
        }
        // Checked before moving, so a cleared board ends the level even when no ball is in flight.
        checkLevelCleared();
        if(view.board.ballFlying)
        {
            moveBall();
            if(view.board.ballY <= GameCanvas.boardTop)
            {
                attachToTop();
            } else
            {
                try
                {
                    attachToGrid();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
        if(view.board.ballFlying)
        {
            moveBall();
            if(view.board.ballY <= GameCanvas.boardTop)
            {
                attachToTop();
            } else
            {
                try
                {
                    attachToGrid();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Rounds the ball's x to the nearest top-row column. ballX 60 gives 36 / 16 = 2 with remainder
     * 4, so column 2. ballX 64 gives remainder 8, so column 3. moveBall keeps ballX within
     * 24..136, so the column stays within 0..7. If that cell is taken, nothing changes and
     * ballFlying stays set.
     */
    private void attachToTop()
    {
        int col = (view.board.ballX - 24) / 16;
        int rest = (view.board.ballX - 24) % 16;
        if(rest >= 8)
            col++;
            
        if(view.board.cells[0][col] == 0)
        {
            view.board.cells[0][col] = view.board.currentBall;
            onBallPlaced(0, col, view.board.currentBall);
        }
    }

    /**
     * Finds the first occupied cell whose centre lies within 14 px of the ball's centre, scanning
     * row index 9 up to 0 and columns left to right. The ball goes into a neighbour chosen by the
     * side it came from. Returns true once placed, and false when nothing is touched, which leaves
     * the ball flying.
     */
    private boolean attachToGrid()
    {
        int dx = 0;
        int dy = 0;
        int dist = 0;
        // Ball centre: ballX and ballY are the top-left corner of a 16 px ball.
        int ballY = view.board.ballY + 8;
        int ballX = view.board.ballX + 8;
        for(int row = 10; row > 0; row--)
        {
            int fullRow;
            int maxCol;
            int xOffset;
            // rows alternate between 8 cells and 7 cells shifted by half a cell
            if((row - 1) / 2 * 2 == row - 1)
            {
                fullRow = 1;
                maxCol = 8;
                xOffset = 0;
            } else
            {
                fullRow = 0;
                maxCol = 7;
                xOffset = 8;
            }
            for(int col = 0; col < maxCol; col++)
            {
                if(view.board.cells[row - 1][col] == 0)
                    continue;
                // Cell centre: a 24 px margin plus half a ball, 16 px per column, plus the row
                // shift. Rows are 14 px apart, with index 0 at boardTop.
                int cellX = 32 + col * 16 + xOffset;
                int dCenterY = ballY - ((row == 1 ? GameCanvas.boardTop : GameCanvas.boardTop + (row - 1) * 14) + 8);
                int dCenterX = cellX - ballX;
                // 196 is 14 squared, so contact means the centres are within 14 px.
                if(dCenterX * dCenterX + dCenterY * dCenterY <= 196)
                {
                    // dCenterX > 0 means the ball is left of the cell. If it is 12 px or more to
                    // the left and the left neighbour is taken, this cell is passed over.
                    if(dCenterX > 0)
                    {
                        if(dCenterX < 12 || col <= 0 || view.board.cells[row - 1][col - 1] == 0)
                        {
                            int r;
                            int c;
                            // A ball 6 px or more below the cell's centre goes into the row below;
                            // otherwise it goes beside the cell on the left. Example: index 2,
                            // column 3 has centre x 80. A ball centre at x 74 and 10 px lower
                            // gives dCenterX 6 and goes to cells[3][2], whose centre in that
                            // shifted row is x 72.
                            if(dCenterY >= 6)
                            {
                                if(fullRow != 0)
                                {
                                    // In a full row the lower-left neighbour has a column one
                                    // less; column 0 has none, so the ball goes straight below.
                                    if(col > 0)
                                    {
                                        view.board.cells[row][col - 1] = view.board.currentBall;
                                        r = row;
                                        c = col - 1;
                                    } else
                                    {
                                        view.board.cells[row][col] = view.board.currentBall;
                                        r = row;
                                        c = col;
                                    }
                                } else
                                {
                                    // Below a shifted row the lower-left neighbour keeps the same
                                    // column index.
                                    view.board.cells[row][col] = view.board.currentBall;
                                    r = row;
                                    c = col;
                                }
                            } else
                            if(col > 0)
                            {
                                view.board.cells[row - 1][col - 1] = view.board.currentBall;
                                r = row - 1;
                                c = col - 1;
                            } else
                            {
                                view.board.cells[row][col] = view.board.currentBall;
                                r = row;
                                c = col;
                            }
                            onBallPlaced(r, c, view.board.currentBall);
                            return true;
                        }
                    } else if(dCenterX > -12 || col >= 7 || view.board.cells[row - 1][col + 1] == 0)
                    {
                        int r;
                        int c;
                        // Lower-right neighbour: column + 1 below a shifted row, the same column
                        // below a full row, and column - 1 from the last column of a full row.
                        if(dCenterY >= 6)
                        {
                            if(fullRow == 0)
                            {
                                view.board.cells[row][col + 1] = view.board.currentBall;
                                r = row;
                                c = col + 1;
                            } else
                            if(col >= 7)
                            {
                                view.board.cells[row][col - 1] = view.board.currentBall;
                                r = row;
                                c = col - 1;
                            } else
                            {
                                view.board.cells[row][col] = view.board.currentBall;
                                r = row;
                                c = col;
                            }
                        } else
                        if(col < maxCol - 1)
                        {
                            view.board.cells[row - 1][col + 1] = view.board.currentBall;
                            r = row - 1;
                            c = col + 1;
                        } else
                        {
                            view.board.cells[row][col] = view.board.currentBall;
                            r = row;
                            c = col;
                        }
                        onBallPlaced(r, c, view.board.currentBall);
                        return true;
                    }
                }
            }

        }

        return false;
    }

    /**
     * The position is recomputed from the start point and the tick count, 6 units per tick along
     * ballAngle with the trigonometric results divided by 10000, so rounding errors do not build
     * up. A wall at x 24 or 136 mirrors the angle (120 becomes 60), clamps x to the wall and
     * restarts the count from there.
     */
    private void moveBall()
    {
        flightTicks++;
        view.board.ballX = view.board.startX + MathUtil.cos(view.board.ballAngle) * 6 * flightTicks / 10000;
        view.board.ballY = view.board.startY - MathUtil.sin(view.board.ballAngle) * 6 * flightTicks / 10000;
        if(view.board.ballX < 24)
        {
            view.board.ballAngle = 180 - view.board.ballAngle;
            view.board.ballX += 24 - view.board.ballX;
        } else
        {
            if(view.board.ballX <= 136)
                return;
            view.board.ballAngle = 180 - view.board.ballAngle;
            view.board.ballX += 136 - view.board.ballX;
        }
        // bounced off a wall: restart the flight from here
        view.board.startX = view.board.ballX;
        view.board.startY = view.board.ballY;
        flightTicks = 0;
    }

    /**
     * Returns the ball to the launcher at (80, 178), counts the shot toward the next board drop,
     * and lets placeBall place the ball. A matchCount of 3 or more is cleared by the next
     * updateBall. State 20 plays the hit sound and returns to play; because state is no longer 0,
     * updateTimer skips the rest of this frame.
     */
    private void onBallPlaced(int gridRow, int gridCol, int markColor)
    {
        flightTicks = 0;
        view.board.ballX = 80;
        view.board.ballY = 178;
        view.board.startX = 80;
        view.board.startY = 178;
        view.board.ballFlying = false;
        view.board.boardChanged = true;
        view.board.canShoot = true;
        countShot();
        view.board.resetMarks();
        // Flagged after resetMarks, so the reset does not wipe the flag.
        view.board.popCells[gridRow][gridCol] = true;
        view.board.placeBall(gridRow, gridCol, markColor);
        if(view.board.matchCount >= 3)
            view.board.clearPending = true;
        view.ticks = 0;
        state = 20;
        returnState = 0;
        pendingSound = view.hitSound;
        effectPlayed = false;
    }

    /**
     * timerReset, set when a level is cleared or jumped, restarts the level clock from this frame.
     * Runs only in state 0.
     */
    private void updateTimer()
    {
        if(state == 0)
        {
            if(view.board.timerReset)
            {
                levelStart = frameTime;
                view.board.timerReset = false;
            }
            updateShotTimer();
        }
    }

    /**
     * The level ends when countBalls reaches zero; levelSeconds is whole seconds since
     * levelStart. Before level 28 the level-end sequence (state 16) follows, and level 28 leads to
     * the finale (state 17).
     */
    private void checkLevelCleared()
    {
        if(state == 0 && view.board.countBalls() == 0)
        {
            levelTime = frameTime - levelStart;
            levelSeconds = levelTime / 1000L;
            if(level < 28)
            {
                view.targetIndex = 0;
                showShadedGame = true;
                showPortrait = false;
                showTargets = false;
                isLevelComplete = false;
                state = 16;
                view.board.levelStarting = false;
                view.board.timerReset = true;
                view.board.boardChanged = false;
                return;
            }
            isGameWonShowing = true;
            isScoreShown = false;
            showFirstScreen = false;
            showSecondScreen = false;
            showLastScreen = false;
            endCounter = 0L;
            state = 17;
        }
    }

    /**
     * Runs only when the ball is ready and no clear is waiting, so a row about to be cleared does
     * not end the game. The loop leaves lastRow at the highest row index holding a ball. That
     * row's bottom edge is then compared with the launcher line at y 178.
     */
    private void checkGameOver()
    {
        int lastRow = 0;
        if(view.board.canShoot && !view.board.clearPending)
        {
            for(int row = 0; row <= 10; row++)
            {
                for(int col = 0; col < 8; col++)
                    if(view.board.cells[row][col] != 0)
                    {
                        lastRow = row;
                        break;
                    }

            }

            int ballTopY;
            int ballHeight;
            // With only row 0 in use, the bottom is taken as boardTop + 24.
            if(lastRow == 0)
            {
                ballTopY = GameCanvas.boardTop + 16;
                ballHeight = 8;
            } else
            {
                // Example with boardTop 20: lastRow 9 gives 20 + 32 + 98 + 7 = 157, bottom 173,
                // and play goes on. lastRow 10 gives 171, bottom 187, which passes 178, so state
                // 1.
                ballTopY = GameCanvas.boardTop + 32 + (lastRow - 2) * 14 + 7;
                ballHeight = 16;
            }
            if(ballTopY + ballHeight > 178)
                state = 1;
        }
    }

    /**
     * Empties every cell flagged in popCells and adds 10 per matched ball: a group of 4 gives 40.
     * Clearing clearPending keeps the clear from repeating next frame.
     */
    private void removeMatched()
    {
        for(int row = 0; row <= 10; row++)
        {
            for(int col = 0; col < 8; col++)
                if(view.board.popCells[row][col])
                    view.board.cells[row][col] = 0;

        }

        view.board.popActive = true;
        view.board.popupsActive = true;
        view.score += view.board.matchCount * 10;
        view.board.clearPending = false;
    }

    /**
     * connectedCells is the set of cells reached from the top row through markCell. Every
     * other ball moves into fallCells, is removed from cells and is scored through addScore.
     */
    private void dropLoose()
    {
        int fallen = 0;
        Board.clearGrid(view.board.connectedCells);
        Board.clearGrid(view.board.fallCells);
        for(int col = 0; col < 8; col++)
        {
            if(view.board.cells[0][col] == 0)
                continue;
            // visitedCells is cleared for each top-row seed while connectedCells keeps adding up,
            // so each seed runs its own search and their union remains.
            Board.clearGrid(view.board.visitedCells);
            view.board.connectedCells[0][col] = true;
            view.board.markCell(0, col, true);
        }

        // every ball not connected to the top row falls
        for(int row = 0; row <= 10; row++)
        {
            for(int col = 0; col < 8; col++)
                if(!view.board.connectedCells[row][col] && view.board.cells[row][col] != 0)
                {
                    // dropPending keeps state 16 moving the falling balls and makes a new level
                    // wait for them.
                    view.board.dropPending = true;
                    view.board.fallCells[row][col] = view.board.cells[row][col];
                    view.board.cells[row][col] = 0;
                    fallen++;
                }

        }
        // The score for falling balls grows with their count; see addScore.
        addScore(fallen);
    }

    /**
     * Drains queued key events. keyState 0 acts as a press and 1 as a release; other states are
     * ignored. The left and right keys set held flags that updateAim turns into 3° per frame. Keys
     * '1' and '3' nudge the aim by 3° on release.
     */
    private void handleGameKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0 && input.keyState != 1)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                if(input.keyState == 0)
                {
                    // Drops the rest of the queue, so one press fires once.
                    flushKeys();
                    // A shot needs the ball ready and the previous shot sequence finished at
                    // shotCooldown 6.
                    if(view.board.canShoot && shotCooldown == 6)
                    {
                        pendingSound = view.kickSound;
                        effectPlayed = false;
                        returnState = 0;
                        state = 20;
                        view.shootTime = System.currentTimeMillis();
                        shotCooldown = 0;
                    }
                }
                break;

            case 1: // '\001'
                if(input.keyState == 0)
                {
                    // Pause; menuItems[0] null makes state 15 build its menu.
                    state = 15;
                    menuItems[0] = null;
                }
                break;

            case 3: // '\003'
            case 52: // '4'
                if(input.keyState == 0)
                {
                    view.board.leftHeld = true;
                    view.board.rightHeld = false;
                } else
                if(input.keyState == 1)
                {
                    view.board.leftHeld = false;
                    view.board.rightHeld = false;
                }
                break;

            case 4: // '\004'
            case 54: // '6'
                if(input.keyState == 0)
                {
                    view.board.rightHeld = true;
                    view.board.leftHeld = false;
                } else
                if(input.keyState == 1)
                {
                    view.board.rightHeld = false;
                    view.board.leftHeld = false;
                }
                break;

            // Key 2 centres the aim. Within 3° of 90 it snaps to 90; otherwise it turns toward 90
            // while the key is held.
            case 5: // '\005'
            case 50: // '2'
                if(view.angle <= 93 && view.angle >= 87)
                {
                    view.board.leftHeld = false;
                    view.board.rightHeld = false;
                    view.board.centring = false;
                    view.angle = 90;
                } else
                if(view.angle < 87)
                {
                    if(input.keyState == 0)
                    {
                        view.board.rightHeld = true;
                        view.board.leftHeld = false;
                        view.board.centring = true;
                    } else
                    if(input.keyState == 1)
                    {
                        view.board.rightHeld = false;
                        view.board.centring = false;
                        view.board.leftHeld = false;
                    }
                } else
                if(view.angle > 93)
                    if(input.keyState == 0)
                    {
                        view.board.leftHeld = true;
                        view.board.rightHeld = false;
                        view.board.centring = true;
                    } else
                    if(input.keyState == 1)
                    {
                        view.board.leftHeld = false;
                        view.board.rightHeld = false;
                        view.board.centring = false;
                    }
                break;

            case 49: // '1'
                if(input.keyState == 1)
                {
                    if(view.angle - 3 > 10)
                        view.angle -= 3;
                    view.board.leftHeld = false;
                    view.board.rightHeld = false;
                }
                break;

            case 51: // '3'
                if(input.keyState == 1)
                {
                    if(view.angle + 3 < 170)
                        view.angle += 3;
                    view.board.rightHeld = false;
                    view.board.leftHeld = false;
                }
                break;
            }
        }
    }

    /**
     * Joins the key history and searches it for a fixed key sequence. On a match it moves to the
     * next level and starts that level fresh. Returns whether it matched. Runs on each fire press
     * in the pause menu.
     */
    private boolean checkCheatCode()
    {
        String s = "";
        for(int j = 0; j < input.history.length; j++)
            s += input.history[j];

        if(s.indexOf("11337799779911335") != -1)
        {
            level++;
            view.board.levelStarting = true;
            view.board.timerReset = true;
            view.board.boardChanged = false;
            return true;
        } else
        {
            return false;
        }
    }
    
    /**
     * The aim stays strictly between 10 and 170, moving in 3° steps. While centring, set by key 2,
     * it only turns toward 90 and stops there instead of passing it.
     */
    private void updateAim()
    {
        if(!view.board.centring)
        {
            if(view.board.leftHeld)
            {
                if(view.angle - 3 <= 10)
                    return;
                view.angle -= 3;
            } else
            if(view.board.rightHeld)
            {
                if(view.angle + 3 >= 170)
                    return;
                view.angle += 3;
            }
        } else
        if(view.board.leftHeld)
        {
            // While centring, the aim stops at 90: from 93 the left flag moves it to 90, and a
            // further step to 87 is refused.
            if(view.angle - 3 < 90)
                return;
            view.angle -= 3;
        } else
        if(view.board.rightHeld)
        {
            if(view.angle + 3 > 90)
                return;
            view.angle += 3;
        }
    }

    /**
     * Counts the 16 frames of the start phase, then ends the phase and zeroes bonus.
     */
    private void updateLevelStart()
    {
        if(startCounter / 16L < 1L)
            startCounter += 1L;
        else
        {
            view.board.levelStarting = false;
            startCounter = 0L;
            bonus = 0L;
        }
    }

    /**
     * Stage timer behind updateLevelEnd. After the portrait stage, levelStarting is set, so
     * returning to play loads the next level. The targets stage is advanced in updateLevelEnd, not
     * here.
     */
    private void updateIntermission()
    {
        if(showShadedGame)
        {
            if(intermissionCounter / 16L < 1L)
                intermissionCounter += 1L;
            else
            {
                intermissionCounter = 0L;
                showShadedGame = false;
                showPortrait = true;
                view.board.levelStarting = false;
            }
        } else
        if(showPortrait)
        {
            if(intermissionCounter / 16L < 2L)
                intermissionCounter += 1L;
            else
            {
                intermissionCounter = 0L;
                view.board.levelStarting = true;
                showPortrait = false;
                showTargets = true;
            }
        } else
        if(!showTargets)
        {
            if(isLevelComplete)
            {
                if(intermissionCounter / 16L < 5L)
                    intermissionCounter += 1L;
                else
                {
                    intermissionCounter = 0L;
                    // The level number goes up here or in handleIntermissionKeys, whichever comes
                    // first; both reset the same flags.
                    level++;
                    showShadedGame = false;
                    showPortrait = false;
                    showTargets = false;
                    isLevelComplete = false;
                    state = 0;
                    view.panelX = -161;
                    view.textX = 176;
                }
            }
        }
    }
    
    /**
     * Shows the game-won text for 48 frames, fills cells until targetIndex passes 88,
     * then shows screens of 96, 96 and 48 frames before name entry or the main menu.
     */
    private void updateFinale()
    {
        if(isGameWonShowing)
        {
            if(endCounter / 16L < 3L)
                endCounter += 1L;
            else
            {
                endCounter = 0L;
                isGameWonShowing = false;
                isScoreShown = true;
                view.targetIndex = 0;
            }
        } else
        if(isScoreShown)
        {
            view.targetIndex++;
            if(view.targetIndex > 88)
            {
                isScoreShown = false;
                showFirstScreen = true;
                // Storing DIFICULT unlocks the second choice in the difficulty menu, whose cursor
                // moves only when difficulty holds that value.
                difficulty = "DIFICULT";
                saveSettings();
                view.targetIndex--;
                endCounter = 0L;
                view.panelX = -161;
                view.textX = 176;
                // Fill bonus: 10 per filled cell, or 1000 when all 80 are filled. Example: 50
                // cells give 500.
                if(view.filledCells > 0)
                {
                    if(view.filledCells != 80)
                        view.score += view.filledCells * 10;
                    else
                        view.score += 1000L;
                    view.filledCells = 0;
                }
            }
        } else
        if(showFirstScreen)
        {
            if(endCounter / 16L < 6)
                endCounter += 1L;
            else
            {
                endCounter = 0L;
                showFirstScreen = false;
                showSecondScreen = true;
                view.panelX = -161;
                view.textX = 176;
            }
        } else
        if(showSecondScreen)
        {
            if(endCounter / 16L < 6)
                endCounter += 1L;
            else
            {
                endCounter = 0L;
                showSecondScreen = false;
                showLastScreen = true;
                view.panelX = -161;
                view.textX = 176;
            }
        } else
        if(showLastScreen)
        {
            if(endCounter / 16L < 3L)
                endCounter += 1L;
            else
            {
                endCounter = 0L;
                showLastScreen = false;
                if(qualifiesForHighscore())
                {
                    input.clearHistory();
                    menuItems[0] = null;
                    state = 13;
                } else
                {
                    menuItems[0] = null;
                    state = 6;
                }
            }
        }
    }

    /**
     * Each of the three intro screens shows for 80 frames. The third leads to the last screen,
     * which stays until the fire key starts the game in handleNewGameIntroKeys. The panel and text
     * restart from their starting offsets on every change.
     */
    private void updateNewGameIntro()
    {
        if(showFirstScreen)
        {
            if(introCounter / 16L < 5L)
            {
                introCounter += 1L;
                return;
            }
            introCounter = 0L;
            showFirstScreen = false;
            showSecondScreen = true;
            showThirdScreen = false;
            showLastScreen = false;
        } else
        if(showSecondScreen)
        {
            if(introCounter / 16L < 5L)
            {
                introCounter += 1L;
                return;
            }
            introCounter = 0L;
            showFirstScreen = false;
            showSecondScreen = false;
            showThirdScreen = true;
            showLastScreen = false;
        } else
        {
            if(!showThirdScreen)
                return;
            if(introCounter / 16L < 5L)
            {
                introCounter += 1L;
                return;
            }
            introCounter = 0L;
            showFirstScreen = false;
            showSecondScreen = false;
            showThirdScreen = false;
            showLastScreen = true;
        }
        view.panelX = -161;
        view.textX = 176;
    }

    /**
     * showFirstScreen means loading and showSecondScreen means saving. After 80 frames a load goes
     * on into play and a save returns to the main menu. The fire key in handleLoadSaveKeys does
     * the same at once.
     */
    private void updateLoadSave()
    {
        if(showFirstScreen)
        {
            if(loadCounter / 16L < 5L)
            {
                loadCounter += 1L;
                return;
            }
            loadCounter = 0L;
            showFirstScreen = false;
            view.panelX = -161;
            view.textX = 176;
            loadGame();
            // The background and ceiling are flagged for redraw, since boardTop and the cells now
            // come from the record.
            view.redrawBackground = true;
            view.redrawCeiling = true;
            menuItems[0] = null;
            state = 0;
        } else
        {
            if(!showSecondScreen)
                return;
            if(loadCounter / 16L < 5L)
            {
                loadCounter += 1L;
                return;
            }
            loadCounter = 0L;
            showSecondScreen = false;
            view.panelX = -161;
            view.textX = 176;
            saveGame();
            menuItems[0] = null;
            state = 6;
        }
    }
    
    /**
     * view.shotsPerDrop is the number of shots between board drops: 10 or 6, chosen with the
     * difficulty. Example with 6: the 5th shot starts dropWarning, and the 6th lowers the board
     * 14 px (one row pitch) and restarts the count.
     */
    private void countShot()
    {
        shotCount++;
        if(shotCount >= view.shotsPerDrop)
        {
            // the board moves one row down
            GameCanvas.boardTop += 14;
            view.redrawCeiling = true;
            dropWarning = 0L;
            shotCount = 0L;
            return;
        }
        // One shot before the drop the warning starts at 1; updateDropWarning then counts it up
        // each frame until the drop resets it.
        if(shotCount == view.shotsPerDrop - 1)
            dropWarning++;
    }

    private void updateDropWarning()
    {
        if(dropWarning > 0L)
        {
            dropWarning++;
            view.board.showJitter = true;
        }
    }
    
    /**
     * view.ticks counts play frames since the ball became ready; it is reset on launch, placement,
     * level start and resume. The countdown shows from 80 frames, and at 128 the ball is shot as
     * if by the key.
     */
    private void updateShotTimer()
    {
        view.ticks++;
        if(view.ticks / 16 >= 8)
        {
            // time is up: the ball is shot automatically
            if(view.board.canShoot && shotCooldown == 6)
            {
                shotCooldown = 0;
                state = 20;
                returnState = 0;
                pendingSound = view.kickSound;
                effectPlayed = false;
                view.shootTime = System.currentTimeMillis();
            }
        } else
        if(view.ticks / 16 >= 5)
            view.board.showCountdown = true;
    }

    /**
     * Reads /nivel<level>.txt as bytes, 8 per row, stopping at a byte of -1 or at the end of the
     * file. Cells the file does not reach keep their earlier values. If the resource is missing,
     * the first read throws, the exception is caught, and the cells stay unchanged. The stream is
     * closed in both cases.
     */
    private void loadLevel()
    {
        int row = 0;
        int col = 0;
        view.redrawBackground = true;
        DataInputStream stream = null;
        try
        {
            byte value;
            // Example: level 3 reads /nivel3.txt from the application resources.
            stream = new DataInputStream(getClass().getResourceAsStream("/nivel" + level + ".txt"));
            while((value = stream.readByte()) != -1)
            {
                // Each byte is stored as read in the next cell, filling row 0 left to right, then
                // row 1, and so on.
                view.board.cells[row][col] = value;
                col++;
                if(col >= 8)
                {
                    col = 0;
                    row++;
                }
            }
            stream.close();
        }
        catch(Exception exception)
        {
            // end of the level data or missing level file
            try
            {
                stream.close();
            }
            catch(Exception closeException) { }
        }
    }
    
    /**
     * Each extra falling ball doubles the bonus, 20 × 2^(count - 1): 1 ball gives 20 and 3 give
     * 80. Counts above 17 are capped at 1310720, and 0 or less adds nothing.
     */
    private void addScore(int count)
    {
        if(count > 17)
            count = 17;
        switch(count)
        {
        case 1:
            view.score += 20L;
            break;

        case 2:
            view.score += 40L;
            break;

        case 3:
            view.score += 80L;
            break;

        case 4:
            view.score += 160L;
            break;

        case 5:
            view.score += 320L;
            break;

        case 6:
            view.score += 640L;
            break;

        case 7:
            view.score += 1280L;
            break;

        case 8:
            view.score += 2560L;
            break;

        case 9:
            view.score += 5120L;
            break;

        case 10:
            view.score += 10240L;
            break;

        case 11:
            view.score += 20480L;
            break;

        case 12:
            view.score += 40960L;
            break;

        case 13:
            view.score += 81920L;
            break;

        case 14:
            view.score += 163840L;
            break;

        case 15:
            view.score += 327680L;
            break;

        case 16:
            view.score += 655360L;
            break;

        case 17:
            view.score += 1310720L;
            break;

        default:
            return;
        }
    }

    /**
     * Only presses (keyState 0) count. Fire acts on the selected label. The left and right keys
     * move the cursor, wrapping between 0 and 6.
     */
    private void handleMainMenuKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                if(menuItems[menuItem].equals(view.texts[0]))
                {
                    menuItems[0] = null;
                    state = 7;
                } else
                if(menuItems[menuItem].equals(view.texts[14]))
                {
                    soundSetting = "ON";
                    menuItems[menuItem] = view.texts[13];
                } else
                if(menuItems[menuItem].equals(view.texts[13]))
                {
                    // The music is stopped while soundSetting is still ON, because stopSound does
                    // nothing otherwise.
                    if(view.soundPlayer.isPlaying(view.mainMusic))
                        stopSound(view.mainMusic);
                    soundSetting = "OFF";
                    menuItems[menuItem] = view.texts[14];
                } else
                if(menuItems[menuItem].equals(view.texts[7]))
                {
                    menuItems[0] = null;
                    state = 4;
                } else
                if(menuItems[menuItem].equals(view.texts[8]))
                {
                    menuItems[0] = null;
                    state = 12;
                } else
                if(menuItems[menuItem].equals(view.texts[1]))
                {
                    menuItems[0] = null;
                    state = 9;
                    // Closing help returns to the main menu.
                    returnState = 6;
                } else
                if(menuItems[menuItem].equals(view.texts[2]))
                {
                    menuItems[0] = null;
                    state = 10;
                } else
                if(menuItems[menuItem].equals(view.texts[3]))
                    isRunning = false;
                break;

            case 3: // '\003'
            case 52: // '4'
                if(menuItem == 0)
                    menuItem = 6;
                else
                    menuItem--;
                break;

            case 4: // '\004'
            case 54: // '6'
                if(menuItem == 6)
                    menuItem = 0;
                else
                    menuItem++;
                break;
            }
        }
    }
    
    /**
     * Two items, continue and new game, wrapping between 0 and 1. Continue opens state 19 in
     * loading mode, new game goes to the difficulty menu, and key code 1 returns to the main menu.
     */
    private void handleContinueKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                if(menuItems[loadMenuItem].equals(view.texts[4]))
                {
                    menuItems[0] = null;
                    loadCounter = 0L;
                    state = 19;
                    view.panelX = -161;
                    view.textX = 176;
                    showFirstScreen = true;
                    showSecondScreen = false;
                    loadCounter = 0L;
                } else
                if(menuItems[loadMenuItem].equals(view.texts[5]))
                {
                    menuItems[0] = null;
                    state = 21;
                }
                break;

            case 1: // '\001'
                menuItems[0] = null;
                state = 6;
                break;

            case 3: // '\003'
            case 52: // '4'
                if(loadMenuItem == 0)
                    loadMenuItem = 1;
                else
                    loadMenuItem--;
                break;

            case 4: // '\004'
            case 54: // '6'
                if(loadMenuItem == 1)
                    loadMenuItem = 0;
                else
                    loadMenuItem++;
                break;
            }
        }
    }

    /**
     * Fire moves to the next intro screen. On the last screen it starts level 1 with the score,
     * times, shot count and board top reset, and levelStarting makes state 0 load the level. Key
     * code 1 jumps to the last screen, except from the third, where it is ignored.
     */
    private void handleNewGameIntroKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                if(showLastScreen)
                {
                    // start a new game
                    introCounter = 0L;
                    showFirstScreen = false;
                    showSecondScreen = false;
                    showThirdScreen = false;
                    showLastScreen = false;
                    level = 1;
                    view.score = 0L;
                    totalSeconds = 0L;
                    shotCount = 0L;
                    dropWarning = 0L;
                    levelSeconds = 0L;
                    GameCanvas.boardTop = 20;
                    view.board.levelStarting = true;
                    menuItems[0] = null;
                    state = 0;
                } else
                if(showFirstScreen)
                {
                    introCounter = 0L;
                    showFirstScreen = false;
                    showSecondScreen = true;
                    showThirdScreen = false;
                    showLastScreen = false;
                    view.panelX = -161;
                    view.textX = 176;
                } else
                if(showSecondScreen)
                {
                    introCounter = 0L;
                    showFirstScreen = false;
                    showSecondScreen = false;
                    showThirdScreen = true;
                    showLastScreen = false;
                    view.panelX = -161;
                    view.textX = 176;
                } else
                if(showThirdScreen)
                {
                    introCounter = 0L;
                    showFirstScreen = false;
                    showSecondScreen = false;
                    showThirdScreen = false;
                    showLastScreen = true;
                    view.panelX = -161;
                    view.textX = 176;
                } else
                {
                    // With no screen flag set, fire only clears the key history.
                    input.clearHistory();
                }
                break;

            case 1: // '\001'
                if(!showThirdScreen)
                {
                    introCounter = 0L;
                    showFirstScreen = false;
                    showSecondScreen = false;
                    showThirdScreen = false;
                    showLastScreen = true;
                    view.panelX = -161;
                    view.textX = 176;
                }
                break;
            }
        }
    }

    /**
     * Fire moves ahead one finale screen, and from the last into name entry or the main menu. Key
     * code 1 ends the finale at once, except on the last screen, where it does nothing. Leaving
     * the first screen by fire and every use of key code 1 store DIFICULT, as updateFinale does,
     * so skipping does not lose it.
     */
    private void handleFinaleKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                if(showFirstScreen)
                {
                    difficulty = "DIFICULT";
                    saveSettings();
                    endCounter = 0L;
                    showFirstScreen = false;
                    showSecondScreen = true;
                    view.panelX = -161;
                    view.textX = 176;
                } else
                if(showSecondScreen)
                {
                    endCounter = 0L;
                    showSecondScreen = false;
                    showLastScreen = true;
                    view.panelX = -161;
                    view.textX = 176;
                } else
                if(showLastScreen)
                {
                    endCounter = 0L;
                    showLastScreen = false;
                    if(qualifiesForHighscore())
                    {
                        input.clearHistory();
                        menuItems[0] = null;
                        state = 13;
                    } else
                    {
                        menuItems[0] = null;
                        state = 6;
                    }
                } else
                {
                    input.clearHistory();
                }
                break;

            case 1: // '\001'
                if(!showLastScreen)
                {
                    difficulty = "DIFICULT";
                    saveSettings();
                    endCounter = 0L;
                    showLastScreen = false;
                    if(qualifiesForHighscore())
                    {
                        input.clearHistory();
                        menuItems[0] = null;
                        state = 13;
                    } else
                    {
                        menuItems[0] = null;
                        state = 6;
                    }
                }
                break;
            }
        }
    }

    /**
     * Fire leaves the game-over screen early, by the same rule as the 80-frame timer.
     */
    private void handleGameOverKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                if(qualifiesForHighscore())
                {
                    input.clearHistory();
                    menuItems[0] = null;
                    state = 13;
                } else
                {
                    menuItems[0] = null;
                    state = 6;
                }
                screenCounter = 0;
                break;
            }
        }
    }

    /**
     * Fire can skip the 80-frame wait only after the level is complete; the earlier stages cannot
     * be skipped.
     */
    private void handleIntermissionKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                if(isLevelComplete)
                {
                    intermissionCounter = 0L;
                    level++;
                    showShadedGame = false;
                    showPortrait = false;
                    showTargets = false;
                    isLevelComplete = false;
                    state = 0;
                    view.panelX = -161;
                    view.textX = 176;
                }
                break;
            }
        }
    }

    /**
     * Fire finishes the load or save at once, with the same steps as updateLoadSave.
     */
    private void handleLoadSaveKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                if(showFirstScreen)
                {
                    loadCounter = 0L;
                    showFirstScreen = false;
                    view.panelX = -161;
                    view.textX = 176;
                    loadGame();
                    view.redrawBackground = true;
                    view.redrawCeiling = true;
                    menuItems[0] = null;
                    state = 0;
                } else
                if(showSecondScreen)
                {
                    loadCounter = 0L;
                    showSecondScreen = false;
                    view.panelX = -161;
                    view.textX = 176;
                    saveGame();
                    menuItems[0] = null;
                    state = 6;
                }
                break;
            }
        }
    }

    /**
     * Discards every queued key and clears the history after each one, so no queued press acts
     * later or counts toward the sequence checkCheatCode looks for.
     */
    private void flushKeys()
    {
        while(input.keyHit)
        {
            input.keyPressed();
            input.clearHistory();
        }
    }

    /**
     * Fire starts the new-game intro at its first screen; key code 1 goes back to the continue
     * menu. Nothing here touches the RBGame record.
     */
    private void handleSavedGameKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                introCounter = 0L;
                view.panelX = -161;
                view.textX = 176;
                showFirstScreen = true;
                showSecondScreen = false;
                showThirdScreen = false;
                showLastScreen = false;
                menuItems[0] = null;
                state = 11;
                break;

            case 1: // '\001'
                menuItems[0] = null;
                state = 7;
                break;
            }
        }
    }

    /**
     * Presses and releases both count, so the scroll flags follow the key: a press sets one flag
     * and a release clears both. Fire or key code 1 returns to the main menu on press. The scroll
     * keys also clear the key history.
     */
    private void handleAboutKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0 && input.keyState != 1)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 53: // '5'
                if(input.keyState == 0)
                {
                    menuItems[0] = null;
                    state = 6;
                }
                break;

            case 5: // '\005'
            case 50: // '2'
                input.clearHistory();
                if(input.keyState == 0)
                {
                    scrollUpKeyDown = true;
                    scrollDownKeyDown = false;
                }
                if(input.keyState == 1)
                {
                    scrollUpKeyDown = false;
                    scrollDownKeyDown = false;
                }
                break;

            case 6: // '\006'
            case 56: // '8'
                input.clearHistory();
                if(input.keyState == 0)
                {
                    scrollUpKeyDown = false;
                    scrollDownKeyDown = true;
                }
                if(input.keyState == 1)
                {
                    scrollUpKeyDown = false;
                    scrollDownKeyDown = false;
                }
                break;
            }
        }
    }

    /**
     * Up and down wrap over the four items 0..3. Fire loads the chosen language's texts, fills the
     * placeholder in text 24 and stores the setting. It then goes to sound selection while no
     * sound choice exists, or to the main menu.
     */
    private void handleLanguageKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                if(!language.equals(menuItems[languageItem]))
                {
                    // Labels are compared with the current texts, the same ones the menu was built
                    // from; view.texts changes only after a match.
                    if(menuItems[languageItem].equals(view.texts[10]))
                    {
                        language = "SPANISH";
                        view.texts = MathUtil.readTexts(view.resources.open("SPANISH.LNG"));
                        view.texts[24] = MathUtil.replaceText(view.texts[24], "$SRL$", "LQNS62001");
                        menuItems[0] = null;
                        if(soundSetting.length() == 0)
                            state = 5;
                        else
                            state = 6;
                        saveSettings();
                    } else
                    if(menuItems[languageItem].equals(view.texts[11]))
                    {
                        language = "FRENCH";
                        view.texts = MathUtil.readTexts(view.resources.open("FRENCH.LNG"));
                        view.texts[24] = MathUtil.replaceText(view.texts[24], "$SRL$", "LQNS62001");
                        menuItems[0] = null;
                        if(soundSetting.length() == 0)
                            state = 5;
                        else
                            state = 6;
                        saveSettings();
                    } else
                    if(menuItems[languageItem].equals(view.texts[9]))
                    {
                        language = "ENGLISH";
                        view.texts = MathUtil.readTexts(view.resources.open("ENGLISH.LNG"));
                        view.texts[24] = MathUtil.replaceText(view.texts[24], "$SRL$", "LQNS62001");
                        menuItems[0] = null;
                        if(soundSetting.length() == 0)
                            state = 5;
                        else
                            state = 6;
                        saveSettings();
                    } else
                    if(menuItems[languageItem].equals(view.texts[12]))
                    {
                        language = "GERMAN";
                        view.texts = MathUtil.readTexts(view.resources.open("GERMAN.LNG"));
                        view.texts[24] = MathUtil.replaceText(view.texts[24], "$SRL$", "LQNS62001");
                        menuItems[0] = null;
                        if(soundSetting.length() == 0)
                            state = 5;
                        else
                            state = 6;
                        saveSettings();
                    }
                }
                break;

            case 1: // '\001'
                menuItems[0] = null;
                state = 6;
                break;

            case 5: // '\005'
            case 50: // '2'
                if(languageItem == 0)
                    languageItem = 3;
                else
                    languageItem--;
                break;

            case 6: // '\006'
            case 56: // '8'
                if(languageItem == 3)
                    languageItem = 0;
                else
                    languageItem++;
                break;
            }
        }
    }

    /**
     * Fire turns sound on and starts the music; key code 1 turns it off. Any other key reaches the
     * default case, whose continue skips the move to the main menu below.
     */
    private void handleSoundKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                soundSetting = "ON";
                if(!view.soundPlayer.isPlaying(view.mainMusic))
                    resumeSound(view.mainMusic);
                break;

            case 1: // '\001'
                // Stopped before the setting changes, since stopSound acts only while ON.
                if(view.soundPlayer.isPlaying(view.mainMusic))
                    stopSound(view.mainMusic);
                soundSetting = "OFF";
                break;

            default:
                continue;

            }
            menuItems[0] = null;
            state = 6;
        }
    }

    /**
     * Fire sets the shots per board drop from the label: 10 for texts[31] and 6 otherwise. With a
     * saved game the warning screen (14) comes next, otherwise the intro. Up and down move between
     * the two items only when difficulty is DIFICULT, as stored by the finale; otherwise
     * difficultyItem stays where it is.
     */
    private void handleDifficultyKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                if(!soundSetting.equals(menuItems[difficultyItem]))
                {
                    if(menuItems[difficultyItem].equals(view.texts[31]))
                        view.shotsPerDrop = 10;
                    else
                        view.shotsPerDrop = 6;
                    menuItems[0] = null;
                    if(MathUtil.readRecord("RBGame") != null)
                    {
                        state = 14;
                    } else
                    {
                        introCounter = 0L;
                        view.panelX = -161;
                        view.textX = 176;
                        showFirstScreen = true;
                        showSecondScreen = false;
                        showThirdScreen = false;
                        showLastScreen = false;
                        menuItems[0] = null;
                        state = 11;
                    }
                }
                break;

            case 1: // '\001'
                menuItems[0] = null;
                state = 6;
                input.clearHistory();
                break;

            case 5: // '\005'
            case 50: // '2'
                if(difficulty.equals("DIFICULT"))
                    if(difficultyItem == 0)
                        difficultyItem = 1;
                    else
                        difficultyItem--;
                break;

            case 6: // '\006'
            case 56: // '8'
                if(difficulty.equals("DIFICULT"))
                    if(difficultyItem == 1)
                        difficultyItem = 0;
                    else
                        difficultyItem++;
                break;
            }
        }
    }

    /**
     * Fire returns to the main menu.
     */
    private void handleHighscoreKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                menuItems[0] = null;
                state = 6;
                break;
            }
        }
    }

    /**
     * Left and right pick one of the three letters, wrapping 0..2. Up and down step that letter's
     * symbol through alphabetLetters, wrapping 0..37, and copy the symbol's first char into
     * playerName. Fire saves the table and shows it.
     */
    private void handleNameInputKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                saveHighscores();
                menuItems[0] = null;
                state = 12;
                break;

            case 3: // '\003'
            case 52: // '4'
                if(letter == 0)
                    letter = 2;
                else
                    letter--;
                break;

            case 4: // '\004'
            case 54: // '6'
                if(letter == 2)
                    letter = 0;
                else
                    letter++;
                break;

            case 5: // '\005'
            case 50: // '2'
                if(letterIndex[letter] == 0)
                    letterIndex[letter] = 37;
                else
                    letterIndex[letter]--;
                playerName[letter] = alphabetLetters[letterIndex[letter]].charAt(0);
                break;

            case 6: // '\006'
            case 56: // '8'
                if(letterIndex[letter] == 37)
                    letterIndex[letter] = 0;
                else
                    letterIndex[letter]++;
                playerName[letter] = alphabetLetters[letterIndex[letter]].charAt(0);
                break;
            }
        }
    }

    /**
     * Works like the about screen, but closing returns to returnState: 6 from the main menu, 0
     * from the pause menu. Closing with fire also clears the key history.
     */
    private void handleHelpKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0 && input.keyState != 1)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                if(input.keyState == 0)
                {
                    input.clearHistory();
                    menuItems[0] = null;
                    state = returnState;
                }
                break;

            case 1: // '\001'
                if(input.keyState == 0)
                {
                    menuItems[0] = null;
                    state = returnState;
                }
                break;

            case 5: // '\005'
            case 50: // '2'
                input.clearHistory();
                if(input.keyState == 0)
                {
                    scrollUpKeyDown = true;
                    scrollDownKeyDown = false;
                }
                if(input.keyState == 1)
                {
                    scrollUpKeyDown = false;
                    scrollDownKeyDown = false;
                }
                break;

            case 6: // '\006'
            case 56: // '8'
                input.clearHistory();
                if(input.keyState == 0)
                {
                    scrollUpKeyDown = false;
                    scrollDownKeyDown = true;
                }
                if(input.keyState == 1)
                {
                    scrollUpKeyDown = false;
                    scrollDownKeyDown = false;
                }
                break;
            }
        }
    }

    /**
     * Four items wrapping 0..3: save, resume, sound toggle and help. Each fire press first runs
     * checkCheatCode on the key history. Key code 1 resumes without restarting the shot timer.
     */
    private void handlePauseKeys()
    {
        while(input.keyHit)
        {
            char key = input.keyPressed();
            if(input.keyState != 0)
                continue;
            switch(key)
            {
            case 0: // '\0'
            case 2: // '\002'
            case 53: // '5'
                checkCheatCode();
                // Save: state 19 in saving mode, which writes RBGame and then returns to the main
                // menu.
                if(menuItems[pauseMenuItem].equals(view.texts[22]))
                {
                    menuItems[0] = null;
                    loadCounter = 0L;
                    state = 19;
                    showFirstScreen = false;
                    showSecondScreen = true;
                } else
                if(menuItems[pauseMenuItem].equals(view.texts[23]))
                {
                    menuItems[0] = null;
                    // Resuming restarts the shot timer, so time spent in the pause does not count
                    // toward the automatic shot.
                    state = 0;
                    returnState = 15;
                    view.ticks = 0;
                } else
                if(menuItems[pauseMenuItem].equals(view.texts[13]))
                {
                    // Only the setting and its label change here; running music is not stopped.
                    soundSetting = "OFF";
                    menuItems[pauseMenuItem] = view.texts[14];
                } else
                if(menuItems[pauseMenuItem].equals(view.texts[14]))
                {
                    soundSetting = "ON";
                    menuItems[pauseMenuItem] = view.texts[13];
                } else
                if(menuItems[pauseMenuItem].equals(view.texts[1]))
                {
                    menuItems[0] = null;
                    state = 9;
                    // Help closes straight back to play.
                    returnState = 0;
                }
                break;

            case 1: // '\001'
                menuItems[0] = null;
                state = 0;
                break;

            case 5: // '\005'
            case 50: // '2'
                if(pauseMenuItem == 0)
                    pauseMenuItem = 3;
                else
                    pauseMenuItem--;
                break;

            case 6: // '\006'
            case 56: // '8'
                if(pauseMenuItem == 3)
                    pauseMenuItem = 0;
                else
                    pauseMenuItem++;
                break;
            }
        }
    }

    /**
     * Returns the text from parseEnd up to the next '#' and moves parseEnd past that '#'. Example:
     * with "AAA#1000#" and parseEnd 0 it returns AAA, then 1000, leaving parseEnd at 9. A null
     * record gives "0" without moving. A missing '#' runs charAt past the end and throws, which
     * each caller catches.
     */
    private String nextToken(String record)
    {
        if(record == null)
            return "0";
        String text = "";
        for(; record.charAt(parseEnd) != '#'; parseEnd++)
            text += record.charAt(parseEnd);

        parseEnd++;
        return text;
    }

    /**
     * Also refreshes highscores from RBHighscores, which saveHighscores relies on. A score
     * qualifies only by beating the fifth entry; a tie does not. Without the record the defaults
     * apply, so a score over 100 qualifies. Any read or parse error gives false.
     */
    private boolean qualifiesForHighscore()
    {
        try
        {
            DataInputStream stream = MathUtil.readRecord("RBHighscores");
            if(stream != null)
            {
                String record = stream.readUTF();
                parseEnd = 0;
                for(int x = 0; x < 5; x++)
                {
                    highscores[x][0] = nextToken(record);
                    highscores[x][1] = nextToken(record);
                    highscores[x][2] = nextToken(record);
                }

                if(view.score > Long.parseLong(highscores[4][1]))
                    return true;
                else
                    return false;
            }
            if(view.score > Long.parseLong(highscores[4][1]))
                return true;
            else
                return false;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Record RBGame is one UTF string of '#'-terminated fields: level, score, shotCount,
     * levelSeconds, dropWarning, boardTop, current ball, queued ball, the 11 × 8 cells row by row,
     * then the shots per board drop (view.shotsPerDrop). loadGame reads the same order, so
     * changing one means changing the other. writeUTF limits the encoded string to 65535 bytes.
     */
    public final void saveGame()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream outputstream = new DataOutputStream(bytearrayoutputstream);
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append(level);
            stringbuffer.append("#");
            stringbuffer.append(view.score);
            stringbuffer.append("#");
            stringbuffer.append(shotCount);
            stringbuffer.append("#");
            stringbuffer.append(levelSeconds);
            stringbuffer.append("#");
            stringbuffer.append(dropWarning);
            stringbuffer.append("#");
            stringbuffer.append(GameCanvas.boardTop);
            stringbuffer.append("#");
            stringbuffer.append(view.board.currentBall);
            stringbuffer.append("#");
            stringbuffer.append(view.board.queuedBall);
            stringbuffer.append("#");
            for(int row = 0; row <= 10; row++)
            {
                for(int col = 0; col < 8; col++)
                {
                    stringbuffer.append(view.board.cells[row][col]);
                    stringbuffer.append("#");
                }

            }
            stringbuffer.append(view.shotsPerDrop);
            stringbuffer.append("#");

            outputstream.writeUTF(stringbuffer.toString());
            // The bytes written through outputstream become the RBGame record.
            MathUtil.writeRecord("RBGame", bytearrayoutputstream);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Record RBIdiom is "language#difficulty#", the order loadSettings reads. soundSetting is not
     * part of it.
     */
    private void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream outputstream = new DataOutputStream(bytearrayoutputstream);
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append(language);
            stringbuffer.append("#");
            stringbuffer.append(difficulty);
            stringbuffer.append("#");
            outputstream.writeUTF(stringbuffer.toString());
            MathUtil.writeRecord("RBIdiom", bytearrayoutputstream);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Finds where the score belongs in highscores, as last filled by qualifiesForHighscore, shifts
     * the lower entries down and drops the old fifth. It then writes all five as name#score#level#
     * into RBHighscores.
     */
    private void saveHighscores()
    {
        int i = 4;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream outputstream = new DataOutputStream(bytearrayoutputstream);
            StringBuffer stringbuffer = new StringBuffer();
            // find the last entry the score beats
            while(view.score > Long.parseLong(highscores[i][1])) 
            {
                if(i < 0)
                    break;
                i--;
                if(i < 0)
                    break;
            }
            // Example: beating entries 2, 3 and 4 but not 1 stops i at 1; the loop then copies 3
            // to 4 and 2 to 3 and writes the new entry at 2. Beating all five ends with i at -1
            // and writes at 0. When i + 1 is 4, only the last entry is replaced.
            if(i + 1 == 4)
            {
                highscores[i + 1][0] = "" + playerName[0] + playerName[1] + playerName[2];
                highscores[i + 1][1] = "" + view.score;
                highscores[i + 1][2] = "" + level;
            } else
            {
                for(int x = 3; x >= i + 1; x--)
                {
                    highscores[x + 1][0] = highscores[x][0];
                    highscores[x + 1][1] = highscores[x][1];
                    highscores[x + 1][2] = highscores[x][2];
                    if(x == i + 1)
                    {
                        highscores[x][0] = "" + playerName[0] + playerName[1] + playerName[2];
                        highscores[x][1] = "" + view.score;
                        highscores[x][2] = "" + level;
                    }
                }
            }
            for(int j = 0; j < 5; j++)
            {
                stringbuffer.append(highscores[j][0]);
                stringbuffer.append("#");
                stringbuffer.append(highscores[j][1]);
                stringbuffer.append("#");
                stringbuffer.append(highscores[j][2]);
                stringbuffer.append("#");
            }

            outputstream.writeUTF(stringbuffer.toString());
            MathUtil.writeRecord("RBHighscores", bytearrayoutputstream);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Reads RBGame in the order saveGame writes it, narrowing level and the balls to bytes.
     * levelStarting is cleared so state 0 plays the restored board instead of loading the level
     * file over it. With no record nothing changes. A parse error stops partway and leaves the
     * fields read before it restored.
     */
    private void loadGame()
    {
        try
        {
            DataInputStream stream = MathUtil.readRecord("RBGame");
            if(stream != null)
            {
                String record = stream.readUTF();
                parseEnd = 0;
                level = (byte)Integer.parseInt(nextToken(record));
                view.score = Long.parseLong(nextToken(record));
                shotCount = Integer.parseInt(nextToken(record));
                levelSeconds = Long.parseLong(nextToken(record));
                dropWarning = Integer.parseInt(nextToken(record));
                GameCanvas.boardTop = Integer.parseInt(nextToken(record));
                view.board.currentBall = (byte)Integer.parseInt(nextToken(record));
                view.board.queuedBall = (byte)Integer.parseInt(nextToken(record));
                for(int row = 0; row <= 10; row++)
                {
                    for(int col = 0; col < 8; col++)
                        view.board.cells[row][col] = (byte)Integer.parseInt(nextToken(record));

                }

                view.board.levelStarting = false;
                if(view.soundPlayer.isPlaying(view.mainMusic))
                    stopSound(view.mainMusic);
                // read last, so a record saved without it still restores the board
                view.shotsPerDrop = (byte)Integer.parseInt(nextToken(record));
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Restores language and difficulty from RBIdiom; without the record both keep their values.
     */
    private void loadSettings()
    {
        try
        {
            DataInputStream stream = MathUtil.readRecord("RBIdiom");
            if(stream != null)
            {
                String record = stream.readUTF();
                parseEnd = 0;
                language = nextToken(record);
                difficulty = nextToken(record);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Builds five "name  score  level" lines, from the default table without a record. On a parse
     * error the lines keep whatever was filled before it.
     */
    private void loadHighscoreLines()
    {
        String s = "";
        // Made non-null before anything can fail, so state 12 does not call this again on every
        // frame.
        menuItems[0] = s;
        menuItems[1] = s;
        menuItems[2] = s;
        menuItems[3] = s;
        menuItems[4] = s;
        try
        {
            DataInputStream stream = MathUtil.readRecord("RBHighscores");
            if(stream != null)
            {
                String record = stream.readUTF();
                parseEnd = 0;
                menuItems[0] = nextToken(record) + "  " + nextToken(record) + "  " + nextToken(record);
                menuItems[1] = nextToken(record) + "  " + nextToken(record) + "  " + nextToken(record);
                menuItems[2] = nextToken(record) + "  " + nextToken(record) + "  " + nextToken(record);
                menuItems[3] = nextToken(record) + "  " + nextToken(record) + "  " + nextToken(record);
                menuItems[4] = nextToken(record) + "  " + nextToken(record) + "  " + nextToken(record);
            } else
            {
                for(int x = 0; x < 5; x++)
                    menuItems[x] = highscores[x][0] + "  " + highscores[x][1] + "  " + highscores[x][2];
            }
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Loads the stored language's .LNG texts, Spanish when none is stored, and fills the $SRL$
     * placeholder in text 24.
     */
    private void loadTexts()
    {
        if(language.length() > 0)
            view.texts = MathUtil.readTexts(view.resources.open(language + ".LNG"));
        else
            view.texts = MathUtil.readTexts(view.resources.open("SPANISH.LNG"));
        view.texts[24] = MathUtil.replaceText(view.texts[24], "$SRL$", "LQNS62001");
    }

    /**
     * startSound and resumeSound make the same test: play only while soundSetting is ON, so
     * nothing plays before the sound choice is made.
     */
    private void startSound(int sound)
    {
        if(soundSetting.equals("ON"))
            view.soundPlayer.play(sound);
    }

    private void resumeSound(int sound)
    {
        if(soundSetting.equals("ON"))
            view.soundPlayer.play(sound);
    }

    /**
     * Stops only while ON; callers that turn sound off call this before changing the setting.
     */
    private void stopSound(int sound)
    {
        if(soundSetting.equals("ON"))
            view.soundPlayer.stop(sound);
    }
 
    /**
     * Runs in order: the shaded game for 16 frames with the bonus sound on its first frame; the
     * portrait for 32 frames, which also sets levelStarting, so the next level loads on return to
     * play; the cell fill until targetIndex passes 88; then the bonus and 80 frames before level++
     * and play.
     */
    private void updateLevelEnd()
    {
        if(showShadedGame)
        {
            if(intermissionCounter == 0L)
                resumeSound(view.transitionSound);
            updateIntermission();
        } else
        if(showPortrait)
        {
            updateIntermission();
        } else
        if(showTargets)
        {
            // One more cell per frame until targetIndex passes 88; the decrement then leaves it at
            // 88.
            view.targetIndex++;
            if(view.targetIndex > 88)
            {
                showTargets = false;
                isLevelComplete = true;
                intermissionCounter = 0L;
                view.targetIndex--;
            }
        } else
        if(isLevelComplete)
        {
            // filledCells is zeroed after the bonus, so the score gains it once even though this
            // stage runs 80 frames. Example: 35 cells give 350; all 80 give 1000 rather than 800.
            if(view.filledCells > 0)
            {
                if(view.filledCells != 80)
                    bonus = view.filledCells * 10;
                else
                    bonus = 1000L;
                view.score += bonus;
                view.filledCells = 0;
            }
            updateIntermission();
        }
    }
}
