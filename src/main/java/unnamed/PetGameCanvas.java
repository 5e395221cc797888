/*
 * Runs a virtual pet game on a 128x160 full-screen canvas, covering the splash, sound question,
 * title card, main menu, name entry, pet screen, minigames, options, dialogs, help pages, high
 * scores and a pause card. run() asks for a repaint every 20 ms, or every 150 ms on screen 9. Each
 * paint polls KeyInput, runs handleInput for the current screen and then draws that screen, so the
 * byte `screen` and the phase fields form one state machine shared by input and drawing. Screen
 * changes go through setNextScreen(byte), which switches at once or first plays a closing circular
 * wipe. setGameMode leads to loading screen 2, where drawProgress starts a thread that runs
 * loadMode for gameMode, and endMode picks the next screen once the bar reaches 100. The world
 * clock, the pet-ownership flag and the high scores are kept in SaveStore records, and images and
 * sound are loaded and dropped per mode, followed by collectGarbage.
 */
package unnamed;

import game.Panda;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the game Canvas
 */
public final class PetGameCanvas extends Canvas implements Runnable {

    /** Characters that can be picked when entering the pet name */
    private static final String NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";

    /** Font */
    public static BitmapFont mainFont;

    /** Small Font */
    public static BitmapFont smallFont;

    /** Pet */
    public PetState pet;

    /** Renderer */
    public static Renderer renderer;

    /** Random */
    public static Random random = new Random();

    /** Minigame */
    public Scene minigame;

    /** Minigame type */
    public int minigameType;

    /** Slot images */
    public Image[] slotImages;

    /** Minigame button images */
    public Image[] gameButtons;

    /** Food images */
    public Image[] foodImages;

    /** Tool images */
    public Image[] toolImages;

    /** Drink images */
    public Image[] drinkImages;

    /** Shop item images */
    public Image[] shopImages;

    /** Back button */
    public Image backButton;

    /** Item focus selector */
    public Image ifSelector;

    /** Submenu selector */
    public Image ifSubselector;

    /**
     * Index of the highlighted image in the bottom slot row (row 0 of paintSlots); handleSelection
     * wraps it between 0 and the slot count minus one, and the confirm key picks the slot action
     * from its value.
     */
    public int slotCursor;

    /**
     * Row of the highlighted food inside a window of at most three visible rows; the food actually
     * selected is foodCursor + foodScroll, so the pair must always be reset together, as
     * handleSelection and loadGameSprites do.
     */
    public int foodCursor;

    /**
     * Number of food entries scrolled off above the window; it only grows when the cursor already
     * sits on the last visible row and more entries follow.
     */
    public int foodScroll;

    /**
     * Window cursor for the tool column, used like foodCursor; the chosen tool is toolCursor +
     * toolScroll.
     */
    public int toolCursor;

    /**
     * Scroll offset of the tool column, paired with toolCursor.
     */
    public int toolScroll;

    /**
     * Window cursor for the minigame column; gameCursor + gameScroll indexes gameButtons, whose
     * last entry is the back button set by loadGameSprites.
     */
    public int gameCursor;

    /**
     * Scroll offset of the minigame column, paired with gameCursor.
     */
    public int gameScroll;

    /**
     * Highlighted image in the drink row (row 1 of paintSlots); wraps like slotCursor while
     * focusedColumn is 4.
     */
    public int drinkCursor;

    /**
     * Gate for list handling: handleSelection reacts to keys and drawStore draws its column only
     * while this is 0; setNextScreen() sets it to 0 whenever the pet screen opens.
     */
    public byte subState;

    /** Background animation */
    public Animation bg;

    /** Current background animation */
    public Animation currentBg;

    /* Screen states and phases */
    public byte screen;

    /**
     * Screen to return to; saved by setNextScreen(), openOptions, showDialog and hideNotify, and
     * restored by the pause screen, the high-score back key and the option and dialog keys.
     */
    public byte previousScreen;

    /**
     * Target recorded by setNextScreen(byte) and applied by setNextScreen(); while a closing wipe
     * runs it holds the screen to switch to when the wipe ends.
     */
    public byte nextScreen;

    /**
     * Selects the load job loadMode runs on the loader thread and the screen endMode moves to
     * afterwards; within this class it is assigned only by setGameMode.
     */
    public byte gameMode;

    /**
     * Phase of the pet screen in render: 1 updates and draws the pet with its overlays, 2 draws
     * the closing wipe before the loading screen.
     */
    public byte mainPhase;

    /**
     * Overlay on the pet screen while mainPhase is 1: 0 normal play, 3 the panel for a dead pet, 4
     * the status card, 5 tutorial text, 7 a message box; handleInput returns 2 and 4 to 0 on key
     * 131072.
     */
    public byte subPhase;

    /**
     * Main-menu phase: 1 accepts input, 0 and 2 draw the menu under a wipe, and 2 completes the
     * pending screen change when it ends; the title card (screen 16) also needs it to be 1 before
     * a key counts.
     */
    public byte menuPhase;

    /**
     * Minigame phase on screen 1: 1 updates and draws the scene, 2 keeps drawing it under the
     * closing wipe and then releases it.
     */
    public byte introPhase;

    /**
     * Written true by the loader thread after loadMode returns and read by the paint thread, which
     * lets the bar pass 99 only after that.
     */
    public boolean loadingDone;

    public static Image arrowImage;

    public GameState gameState;

    public Image cover;

    public Image logo;

    /**
     * Row of the highlighted entry in a scrolling window of visibleMenuRows rows, moved together
     * with menuScroll by handleMenuInput; drawMainMenu itself draws only the entry at menuIndex.
     */
    public int menuRow;

    /**
     * Direction flag shared by the bouncing arrows of drawMainMenu (offset 0..4) and paintArrow
     * (offset 0..5); true while the offset grows, and both flip it at their own limits.
     */
    public boolean arrowBounce = true;

    /**
     * Entries scrolled above the menu window; handleMenuInput keeps menuRow + menuScroll below the
     * count of reachable entries.
     */
    public int menuScroll;

    /**
     * Menu rows that fit below the title, computed when the title card is left; see the worked
     * numbers in handleInput.
     */
    public int visibleMenuRows;

    /**
     * Lowest y available for menu rows: screen height minus title height minus 16 pixels of
     * margin.
     */
    public int menuBottom;

    /**
     * Index into MenuText.mainMenu of the entry shown and acted on; navigation always skips
     * entries 2 and 3, skips 1 when no pet is saved and skips 5 when there is no store URL.
     */
    public int menuIndex;

    /**
     * Whether a saved pet exists; read from the "own" field of the "ownPet" record by initMainMenu
     * and written back by releaseMainMenu, saveWorld and loadMode mode 6.
     */
    public boolean hasOwnPet;

    public int nameEntryMode;

    /**
     * Name confirmed on the name screen, stored only when it is not all spaces and just before
     * mode 6 creates the new pet.
     */
    public String enteredName;

    public static Image softKeyImage;

    /**
     * Five editable characters, each taken from NAME_CHARS; starts as five copies of its first
     * character and is rebuilt the same way by clearName.
     */
    public StringBuffer nameBuffer = new StringBuffer(NAME_CHARS.substring(0, 1)
            + NAME_CHARS.substring(0, 1) + NAME_CHARS.substring(0, 1)
            + NAME_CHARS.substring(0, 1) + NAME_CHARS.substring(0, 1));

    /**
     * Position 0..4 in nameBuffer being edited; wraps at both ends in handleNameInput.
     */
    public int nameCursor;

    /**
     * Index in NAME_CHARS of the character under nameCursor; searched again whenever the cursor
     * moves, so the next step continues from the character shown rather than from the last edited
     * cell.
     */
    public int charIndex;

    /**
     * Character under the cursor, held while its index is looked up in NAME_CHARS.
     */
    public int currentChar;

    /**
     * Five spaces: a name equal to this hides the confirm soft key and cannot be confirmed.
     */
    public String blankName = "     ";

    public Image[] skillIcons;

    /**
     * Highlighted options entry; openOptions sets it to 0 and handleOptionInput wraps it over the
     * option list.
     */
    public int optionCursor;

    /**
     * Bounce offset 0..5 of the arrow paintArrow draws in the bottom left corner.
     */
    public int arrowOffset;

    /**
     * Splash images shown in order; set to null once all have been shown, after which renderSplash
     * draws nothing more.
     */
    private Image[] splash;

    /**
     * Frames each splash image stays on screen, indexed like splash.
     */
    private int[] splashDuration;

    /**
     * Index of the splash image on screen; it also picks the background colour in renderSplash,
     * and the skip key raises it too.
     */
    private byte splashIndex;

    /**
     * Frames the current splash image has been shown; a byte, so a duration above 127 could never
     * be reached.
     */
    private byte splashTimer;

    /**
     * Built on the first draw of screen 10 and reused afterwards; the menu and options reset its
     * page and scroll offset before reopening it.
     */
    public TextLayout gameInfoText;

    /**
     * Built on the first draw of screen 11 and reused; the menu resets its page and scroll offset
     * before reopening.
     */
    public TextLayout aboutText;

    /**
     * Question shown by screen 13 and the meaning of its keys: 0 exit from the menu, 2 replace the
     * saved pet, 1 and 5 exit, 3 and 6 return to the menu; 1, 3, 5 and 6 come from the options.
     */
    public byte dialogType;

    /**
     * Where the options screen was opened: 0 from the pet screen, 1 from a minigame; it decides
     * which screen resume returns to and which dialog types the options use.
     */
    public byte optionSource;

    public boolean enableSound = true;

    public static Image statusPanelCorner;

    public Image skillIcon;

    public Image[] extraIcons;

    /**
     * First high-score row shown; handleHighScoresInput keeps it between 0 and 8 minus
     * visibleScoreRows.
     */
    public byte scoreScroll;

    /**
     * Eight scores kept in descending order by insertScore; highScoreNames holds the matching name
     * at the same index.
     */
    public int[] highScores = new int[8];

    public String[] highScoreNames = new String[8];

    /**
     * High-score rows that fit on the screen, recomputed on every draw and used to bound
     * scrolling.
     */
    public int visibleScoreRows;

    /**
     * Board used by initScores when no saved scores exist, already in descending order.
     */
    public final int[] defaultScores = {800, 700, 600, 500, 400, 300, 200, 100};

    public static String[] texts;

    public static String ecapUrl = null;

    public static String hsOnlineUrl = null;

    /**
     * True only when the store URL property is set to something other than "0", "" or "null";
     * without it menu entry 5 is skipped.
     */
    public boolean hasUrl;

    public int titleHeight;

    public static Image arrow;

    /**
     * Outward bounce offset 0..4 of the two arrows beside the main-menu label.
     */
    public int menuArrowOffset;

    public Animation effectAnim;

    /**
     * Bounce offset 0..3 of the scroll arrows above and below an item column, shared by all three
     * columns.
     */
    public int listArrowOffset;

    /**
     * Direction of listArrowOffset: true while it grows.
     */
    public boolean listArrowUp;

    public Animation copyrightAnim;

    public int copyrightAnimWidth;

    public int copyrightAnimHeight;

    public SoundPlayer sound;

    public static String[] soundFiles;

    public static int[][] soundParams;

    public static boolean[] soundLoops;

    public Animation loadingAnim;

    /**
     * Set by endMode and consumed in the same paint, where finishLoading frees the loading
     * animation.
     */
    public boolean loadingFinished;

    /**
     * Set by setGameMode; drawProgress clears it and starts one loader thread for each request.
     */
    public boolean startLoading;

    public TextLayout tutorialText;

    public TextLayout messageText;

    /**
     * Text rows that fit in the message box, computed by showMessage from the arrow height.
     */
    public int messageRows;

    /**
     * Horizontal offset of drawScrollingText; static, so every caller of that method shares one
     * offset.
     */
    public static int scrollOffset;

    public static Image popupCorner;

    public static Image highlightCorner;

    public static Animation leftSoftKeyAnim;

    public static Animation rightSoftKeyAnim;

    public static int softKeyAnimWidth;

    public static int softKeyAnimHeight;

    public static Image infoImage;

    /**
     * Frame counter of the info button blink in drawPanel: it rises to 5 while the button is off
     * and falls to 0 while it is on.
     */
    public static int infoBlinkCounter;

    public static boolean infoBlinkOn;

    public static Animation pandaAnim;

    /**
     * Name screen phase: 0 accepts input, 1 draws the closing wipe before loading.
     */
    public byte nameEntryPhase;

    /**
     * Options phase: 0 accepts input and shows the soft keys, 1 draws the closing wipe instead.
     */
    public byte optionPhase;

    /**
     * True when screen 10 was opened from the options, so its back key returns to screen 4 rather
     * than to the main menu.
     */
    public boolean gameInfoFromOptions;

    /**
     * Frame counter for the blinking prompt on the title card.
     */
    public int blinkCount;

    /**
     * Whether the title card prompt is visible this frame.
     */
    public boolean showPressKey;

    public Animation statusAnim;

    /**
     * Loading bar percentage 0..100; it climbs one step per frame to 99 and reaches 100 only after
     * loadingDone.
     */
    public int progress;

    public Image pandaB;

    /**
     * run() keeps repainting only while this is true.
     */
    public boolean running;

    /**
     * Wipe direction: 0 closes (angle grows 0 to 90), 1 opens (angle falls 90 to 0).
     */
    public static byte transitionType;

    /**
     * False while a wipe runs; handleInput then ignores keys on every screen but 17, and
     * paintArrow draws nothing.
     */
    public static boolean transitionDone = true;

    /**
     * Sweep in degrees of each of the four arcs drawn by drawTransition.
     */
    public static int transAngle;

    /**
     * Result of findRank: whether the pet's score beats an entry on the board.
     */
    public boolean isNewHighScore;

    /**
     * One-based rank found by findRank; when no entry is beaten the loop leaves it at 8.
     */
    public int rankPosition;

    /**
     * Runs setup in a fixed order inside one try block: full screen, state, keys, texts,
     * properties, fonts, splash, shared images and scores. An exception is printed and every later
     * step is skipped, leaving those fields null or empty.
     */
    public PetGameCanvas() {
        try {
            setFullScreenMode(true);
            gameState = new GameState();
            KeyInput.init();
            loadText();
            loadAppProperties();
            // Fonts are static, so they are loaded only when no earlier instance did; both names
            // then refer to one font, and the Layout line metrics are copied from it.
            if ((mainFont == null) && (smallFont == null)) {
                mainFont = new BitmapFont(
                        new DataInputStream(this.getClass().getResourceAsStream(
                                "/res/font.ssf")), null);
                Layout.lineHeight = mainFont.ascent + mainFont.descent;
                Layout.ascent = mainFont.ascent;
                smallFont = mainFont;
                Layout.rowHeight = Layout.lineHeight;
                Layout.baseline = Layout.ascent;
            }

            // loadSplash selects screen 5, so the first paint shows the splash.
            loadSplash();
            arrowImage = Image.createImage("/res/arrow.png");
            softKeyImage = Image.createImage("/res/button.png");
            infoImage = Image.createImage("/res/infoButton.png");
            // arrow and arrowImage refer to the same image; some drawing code uses one name and
            // some the other.
            arrow = arrowImage;
            loadHighScores();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Labels for all screens
     */
    private static void loadText() {
        // Loads every label into the static texts array; the rest of the class indexes it by fixed
        // ids, so the resource must hold every id used here.
        texts = new textLoader().load("/res/txt.lang");
    }

    /**
     * Maps a list of text ids to their strings in the same order, e.g. ids {4, 7} give {texts[4],
     * texts[7]}; a new array is built on every call.
     */
    private static String[] textsFor(int[] ids) {
        String[] result = new String[ids.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = texts[ids[i]];
        }
        return result;
    }

    /**
     * Prepares one logo image shown for 60 frames and selects screen 5; a failed image load is
     * printed and leaves splash null.
     */
    private void loadSplash() {
        try {
            splash = new Image[] { Image.createImage("/res/logo.png") };
        } catch (Exception e) {
            e.printStackTrace();
        }
        splashDuration = new int[] { 60 };
        screen = 5;
    }

    /**
     * Checks the skip key, then draws the current splash centred on a coloured 128x160 fill, e.g.
     * a 100x50 logo lands at (14, 55). Once splashIndex passes the last image, splash is cleared
     * and setGameMode(0) starts loading the main menu.
     */
    private void renderSplash(Graphics g) {
        update();

        if (splash != null) {
            if (splashIndex >= splash.length) {
                splash = null;
                setGameMode((byte) 0);
                return;
            }
            int bgColors[] = { 0x670707, 0xFE0000 };
            g.setColor(bgColors[splashIndex]);
            g.fillRect(0, 0, 128, 160);
            // draw logo
            int x = (128 - splash[splashIndex].getWidth()) / 2;
            int y = (160 - splash[splashIndex].getHeight()) / 2;
            g.drawImage(splash[splashIndex], x, y, 0);
            // The timer counts 0..60 before moving on, so each image stays for 61 frames.
            if (splashTimer >= splashDuration[splashIndex]) {
                splashIndex++;
                splashTimer = 0;
            } else {
                splashTimer++;
            }
        }
    }

    /** Skips the current splash image on key press */
    private void update() {
        // Resetting the timer gives the next image its full duration; renderSplash's index check
        // then ends the splash when no image is left.
        if (KeyInput.isHeld(1048576)) {
            splashIndex++;
            splashTimer = 0;
        }
    }

    /**
     * Scrolls the footer text along the bottom line between the two soft-key halves, then removes
     * the clip drawScrollingText set; when the constructor created the fonts, smallFont and
     * mainFont are one object, so this clears that clip.
     */
    private static void drawCopyRight(Graphics g) {
        drawScrollingText(g, "(C) 2008 EXAMPLE GAMES.", mainFont, buttonHalfWidth(softKeyImage),
                160 - Layout.lineHeight, 128 - buttonHalfWidth(softKeyImage) * 2, Layout.lineHeight);
        smallFont.setClipArea(false, 0, 0, 128, 160);
    }

    /**
     * @param g
     */
    public final void paint(Graphics g) {
        // Each frame fetches the renderer for this Graphics, polls keys and handles input before
        // drawing, so a key acts in the same frame it is seen; the switch then draws the branch
        // for the current screen. Exceptions are printed and the frame simply ends.
        try {
            renderer = RendererFactory.getRenderer(g);

            KeyInput.poll();
            handleInput();

            switch (screen) {
            case 0:
                render(g);
                return;

            case 1:
                renderIntro(g);
                paintArrow(g);
                return;

            case 2:
                // endMode runs once loading is done and the bar shows 100; it moves screen away
                // from 2, so this branch is not reached again for the same load.
                if (loadingDone && progress == 100) {
                    endMode();
                }
                drawProgress(g);
                // endMode sets loadingFinished in this same frame, so finishLoading frees the
                // loading resources right away.
                if (loadingFinished) {
                    finishLoading();
                    return;
                }
                break;

            case 3:
                // Phases 0 and 2 draw the menu under the wipe; 0 becomes interactive phase 1 when
                // the wipe ends, 2 completes the pending screen change.
                switch (menuPhase) {
                case 0:
                    drawMainMenu(g);
                    drawCopyRight(g);
                    if (drawTransition(g, 0, 0)) {
                        menuPhase = 1;
                    }
                    return;

                case 1:
                    drawMainMenu(g);
                    drawCopyRight(g);
                    return;

                case 2:
                    drawMainMenu(g);
                    drawCopyRight(g);
                    if (drawTransition(g, 0, 0)) {
                        setNextScreen();
                    }
                    return;

                default:
                    return;
                }

            case 4:
                drawOption(g);
                break;

            case 5:
                renderSplash(g);
                return;

            // Screens 6 and 9 draw nothing here.
            case 6:
            case 9:
                return;

            case 8:
                switch (nameEntryPhase) {
                case 0:
                    drawEnterName(g);
                    return;

                case 1:
                    drawEnterName(g);
                    if (drawTransition(g, 0, 0)) {
                        setNextScreen();
                    }
                    return;

                default:
                    return;
                }

            case 10:
                drawGameInfo(g);
                return;

            case 11:
                drawAboutMenu(g);
                return;

            case 13:
                renderDialog(g);
                return;

            case 14:
                drawHighScores(g);
                return;

            case 15: {
                // Sound question: the animation is centred in the area below a 12-pixel top
                // margin, and the two answers share the bottom line, one with style 0 and one with
                // style 1; handleInput decides on the keys.
                clearToMenuColor(g);
                if (copyrightAnim != null) {
                    copyrightAnim.drawAndAdvance(g, (128 - copyrightAnimWidth) / 2,
                            12 + (120 - copyrightAnimHeight) / 2);
                }
                TextLayout info = new TextLayout(texts[72], 128,
                        Layout.rowHeight, 10, Layout.font, true, smallFont);
                info.setStyle((byte) 3, 0, 0xFFFFFF, 0);
                // The info text sits directly above the animation: its total line height is
                // subtracted from the animation's top edge.
                info.draw(g, 0, 12 + (120 - copyrightAnimHeight)
                        / 2 - linesHeight(info, Layout.rowHeight));
                TextLayout yesLabel = new TextLayout(texts[17], 120,
                        Layout.lineHeight, 1, Layout.font, true, mainFont);
                yesLabel.setStyle((byte) 0, 0, 0xFFFFFF, 0);
                yesLabel.draw(g, 4, 160 - Layout.lineHeight);

                TextLayout noLabel = new TextLayout(texts[18], 120,
                        Layout.lineHeight, 1, Layout.font, true, mainFont);
                noLabel.setStyle((byte) 1, 0, 0xFFFFFF, 0);
                noLabel.draw(g, 4, 160 - Layout.lineHeight);
                return;
            }

            case 16: {
                TextLayout pressKey = new TextLayout(texts[85], 120,
                        Layout.rowHeight, 10, Layout.font, true, smallFont);
                pressKey.setStyle((byte) 3, 0, 0xFFFFFF, 0);

                if (cover != null) {
                    g.drawImage(cover, 0, 0, 0);
                }
                // The prompt is drawn above the footer line with the small-font clip reset first.
                if (showPressKey) {
                    smallFont.setClipArea(false, 0, 0, 128, 160);
                    pressKey.draw(g, 4,
                            160 - Layout.lineHeight
                                    - linesHeight(pressKey,
                                            Layout.rowHeight));
                }
                drawCopyRight(g);
                // blink the "press key" text
                if (showPressKey) {
                    // The prompt shows for 11 frames while blinkCount rises 0..10, hides for 11
                    // frames while it falls back to 0, and repeats.
                    if (blinkCount < 10) {
                        blinkCount++;
                    } else {
                        showPressKey = false;
                    }
                } else {
                    if (blinkCount > 0) {
                        blinkCount--;
                    } else {
                        showPressKey = true;
                    }
                }
                return;
            }

            case 17: {
                // Pause card: a popup frame with the texts[109] tip centred vertically in a
                // 104-pixel column.
                drawPopupBorder(g, renderer, popupCorner);
                TextLayout pauseTip = new TextLayout(texts[109], 104,
                        Layout.rowHeight, 10, Layout.font, true, smallFont);
                pauseTip.setStyle((byte) 3, 0, 0xFFFFFF, 0);
                pauseTip.draw(g, 12, (160 - linesHeight(pauseTip,
                        Layout.rowHeight)) / 2);
                return;
            }

            default:
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repaint loop for the game thread: request a repaint, then sleep 20 ms, or 150 ms on screen
     * 9. Interrupts are ignored, and the loop ends only when running is false.
     */
    public final void run() {
        while (running) {
            repaint();
            try {
                if (screen == 9) {
                    Thread.sleep(150L);
                } else {
                    Thread.sleep(20L);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Draws the pet screen: background first, then either the pet with one of its overlays or the
     * closing wipe. The world clock advances only through updateDayCycle here, so time stands
     * still while the pet screen is not drawn.
     */
    private void render(Graphics g) {
        clearScreen(g, 0);
        paintSky(g);
        switch (mainPhase) {
        case 1:
            updateDayCycle();
            switch (subPhase) {
            case 0:
                // Update comes before render so the pet is drawn in its new state.
                pet.update();
                pet.render(g);
                paintImages(g);
                // The animated panda is preferred, placed in the bottom right corner from its
                // current frame size; the still image is drawn only when no animation exists.
                if (pandaAnim != null) {
                    pandaAnim.drawAndAdvance(g, sum(128 - animWidth(pandaAnim), 0),
                            sum(160 - animHeight(pandaAnim), 0));
                } else if (pandaB != null) {
                    resetScreen(g);
                    g.drawImage(pandaB, 128 - pandaB.getWidth(),
                            160 - pandaB.getHeight(), 0);
                }
                resetScreen(g);
                break;

            case 3: {
                // Dead-pet panel: the text is centred in the 74-pixel inner height, e.g. two lines
                // of height 10 are drawn at y = 40 + 3 + (74 - 20) / 2 = 70.
                int y = sum(40, 0);
                int x = sum(16, 0);
                drawPanel(g, x, y, 96, 80, true);
                TextLayout tl = new TextLayout(texts[88], 84,
                        Layout.lineHeight, 74 / Layout.lineHeight,
                        Layout.font, true, mainFont);
                tl.setStyle((byte) 3, 0, 0xFFFFFF, 0);
                tl.draw(g, x + 6, y + 3 + (74 - linesHeight(tl,
                        Layout.lineHeight)) / 2);
                break;
            }

            case 4:
                paintPetStatus(g);
                break;

            case 7:
                pet.update();
                pet.render(g);
                drawMessage(g);
                break;

            default:
                break;
            }

            // Debug overlay listing clock and stats, the selected row in red and the others in
            // yellow; adjustStat runs first so a change shows in the same frame.
            if (gameState.showStats) {
                adjustStat();
                resetScreen(g);
                g.setColor(0xFFFFFF);
                g.drawString("TIME=" + gameState.worldTime, 0, 0, 0);
                for (int i = 0; i < 5; i++) {
                    if (i != gameState.selectedStat) {
                        g.setColor(0xF1DE3A);
                    } else {
                        g.setColor(0xFF0000);
                    }
                    switch (i) {
                    case 0:
                        g.drawString("HUNGER=" + pet.hunger, 0, 20, 0);
                        break;

                    case 1:
                        g.drawString("CLEANNESS=" + pet.cleanness, 0, 40, 0);
                        break;

                    case 2:
                        g.drawString("MOOD=" + pet.mood, 0, 60, 0);
                        break;

                    case 3:
                        g.drawString("TIREDNESS=" + pet.tiredness, 0, 80, 0);
                        break;

                    case 4:
                        g.drawString("DAYS=" + pet.days, 0, 100, 0);
                        break;

                    default:
                        break;
                    }
                }
            }
            paintArrow(g);
            return;

        case 2:
            // When the wipe ends: switch to the loading screen and stop the music; game sprites
            // are kept for mode 5, and the sound player also for mode 3.
            if (drawTransition(g, 0, 0)) {
                setNextScreen();
                stopMusic();
                if (gameMode != 5) {
                    releaseGameSprites();
                    if (gameMode != 3) {
                        releaseSound();
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * @param keyCode
     */
    public final void keyPressed(int keyCode) {
        // Key codes are stored as absolute values, so a negative code and its positive counterpart
        // register as the same key.
        KeyInput.onPress(Math.abs(keyCode));
    }

    /**
     * @param keyCode
     */
    public final void keyReleased(int keyCode) {
        // Releases use the same absolute mapping so they match the stored presses.
        KeyInput.onRelease(Math.abs(keyCode));
    }

    /** Debug overlay: selects and changes the pet's stats */
    private void adjustStat() {
        // Only one branch runs per call, in the order 1, 2, 4, 8. Keys 1 and 2 move the selection
        // through stats 0..4 with wrap; 4 lowers the chosen stat by one down to 0, and 8 raises it
        // up to 100, except days, which has no upper limit.
        if (KeyInput.isHeld(1)) {
            if (gameState.selectedStat > 0) {
                gameState.selectedStat--;
            } else {
                gameState.selectedStat = 4;
            }
        } else if (KeyInput.isHeld(2)) {
            if (gameState.selectedStat < 4) {
                gameState.selectedStat++;
            } else {
                gameState.selectedStat = 0;
            }
        } else if (KeyInput.isHeld(4)) {
            switch (gameState.selectedStat) {
            case 0:
                if (pet.hunger > 0) {
                    pet.hunger--;
                }
                break;

            case 1:
                if (pet.cleanness > 0) {
                    pet.cleanness--;
                }
                break;

            case 2:
                if (pet.mood > 0) {
                    pet.mood--;
                }
                break;

            case 3:
                if (pet.tiredness > 0) {
                    pet.tiredness--;
                }
                break;

            case 4:
                if (pet.days > 0) {
                    pet.days--;
                }
                break;

            default:
            }
        } else if (KeyInput.isHeld(8)) {
            switch (gameState.selectedStat) {
            case 0:
                if (pet.hunger < 100) {
                    pet.hunger++;
                }
                break;

            case 1:
                if (pet.cleanness < 100) {
                    pet.cleanness++;
                }
                break;

            case 2:
                if (pet.mood < 100) {
                    pet.mood++;
                }
                break;

            case 3:
                if (pet.tiredness < 100) {
                    pet.tiredness++;
                }
                break;

            case 4:
                pet.days++;
                break;

            default:
            }
        }
    }

    private void handleInput() {

        // While a wipe runs only the pause card accepts keys, so no second screen change can start
        // before the first completes.
        if (!transitionDone) {
            if (screen != 17) {
                return;
            }
        }

        switch (screen) {

        case 0:
            // Key 65536 opens the options from the pet screen and stops the music.
            if (KeyInput.isHeld(65536)) {
                if (screen == 0) {
                    openOptions((byte) 0);
                    stopMusic();
                }
                return;
            }

            switch (subPhase) {

            case 0:
                // Key 131072 opens the status card from normal play.
                if (KeyInput.isHeld(131072)) {
                    subPhase = 4;
                    return;
                }

                handleSelection();
                break;

            case 2:
            case 4:
                if (KeyInput.isHeld(131072)) {
                    subPhase = 0;
                }
                break;

            case 3:
                if (KeyInput.isHeld(1048576)) {
                    // On a dead pet the confirm key records the score, forgets the pet and loads
                    // mode 2, which saves and returns to the menu.
                    insertScore();
                    hasOwnPet = false;
                    setGameMode((byte) 2);
                }
                break;

            case 5:
                if (KeyInput.isHeld(1048576)) {
                    // Each confirm advances tutorialIndex; tutorialBusy is cleared only while the
                    // new index is 8 or less.
                    subPhase = 0;
                    gameState.tutorialIndex++;
                    if (gameState.tutorialIndex > 8) {
                        return;
                    }
                    gameState.tutorialBusy = false;
                    return;
                }
                // Without a confirm, the tutorial text pages with the keys.
                tutorialText.scroll((byte) 1);
                break;

            case 7:
                if (KeyInput.isHeld(1048576)) {
                    subPhase = 0;
                    // A pending upgrade is consumed once; only a pet below level 1 levels up,
                    // which reloads its resources and music through mode 5.
                    if (gameState.needsUpgrade) {
                        gameState.needsUpgrade = false;

                        if (pet.level < 1) {
                            pet.level++;
                            setGameMode((byte) 5);
                        }
                    }
                }
                messageText.scroll((byte) 1);
                break;

            default:
                break;
            }

            // secret key sequence toggles the debug stats overlay
            if (KeyInput.matchesCombo(new int[] { 32, 128, 2048, 8192, 8192, 2048, 128, 32 })) {
                gameState.showStats = !gameState.showStats;
                return;
            }
            break;

        case 1:
            if (KeyInput.isHeld(65536)) {
                openOptions((byte) 1);
                return;
            }

            // With the debug overlay on, key 16 calls minigame.enter(true); otherwise the scene
            // handles its own keys.
            if (gameState.showStats && KeyInput.isHeld(16)) {
                minigame.enter(true);
                return;
            }

            minigame.handleKeys();
            return;

        case 3:
            // Menu keys count only in phase 1, not while a wipe is drawn.
            if (menuPhase == 1) {
                handleMenuInput();
                return;
            }
            break;

        case 4:
            handleOptionInput();
            return;

        case 6:
            return;

        case 8:
            handleNameInput();
            return;

        case 9:
            return;

        case 10:
            handleGameInfoInput();
            return;

        case 11:
            handleAboutInput();
            return;

        case 13:
            handleDialogInput();
            return;

        case 14:
            handleHighScoresInput();
            break;

        case 15:
            // Either confirm key turns sound on and starts track 0 looping; key 131072 turns it
            // off. Both go on to the title card.
            if (KeyInput.isHeld(65536) || KeyInput.isHeld(1048576)) {
                enableSound = true;
                setNextScreen((byte) 16);
                if (sound != null) {
                    sound.play(0, -1);
                }
            } else if (KeyInput.isHeld(131072)) {
                enableSound = false;
                setNextScreen((byte) 16);
            }
            break;

        case 16:
            // Leaving the title card works out the menu window: e.g. titleHeight 40, arrow height
            // 8 and baseline 8 give menuBottom 104 and (104 - 16 - 8) / 16 = 5 rows.
            if (menuPhase == 1 && KeyInput.isHeld(1048576)) {
                setNextScreen((byte) 3);
                menuBottom = 160 - titleHeight - 4 - 12;
                visibleMenuRows = (menuBottom - frameHeight(arrow) * 2 - 8) / (Layout.baseline * 2);
                return;
            }
            break;

        case 17:
            // Resume restores the saved screen and replays the music unless that screen is the
            // options, a minigame or the loading screen, or sound is off.
            if (KeyInput.isHeld(1048576)) {
                screen = previousScreen;
                if (screen != 4 && sound != null && enableSound && screen != 1 && screen != 2) {
                    sound.replay();
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * @param g
     * @param color
     */
    public static void clearScreen(Graphics g, int color) {
        // The clip is reset to the full 128x160 screen first, so the fill covers everything even
        // after a helper left a small clip.
        g.setClip(0, 0, 128, 160);
        g.setColor(color);
        g.fillRect(0, 0, 128, 160);
    }

    /**
     * @param g
     */
    public static void resetScreen(Graphics g) {
        // Many drawing helpers call this because drawFrame, drawSoftKeys and drawPanel leave a
        // narrow clip behind.
        g.setClip(0, 0, 128, 160);
    }

    /**
     * @param type 0 closes the screen, 1 opens it
     */
    private static void setTransition(byte type) {
        // Type 0 starts from angle 0 and type 1 from 90; any other type leaves the angle as it
        // was.
        transitionType = type;
        transitionDone = false;
        if (transitionType == 0) {
            transAngle = 0;
        } else if (transitionType == 1) {
            transAngle = 90;
        }
    }

    /**
     * @param g
     * @param posx
     * @param posy
     * @return whether the transition has finished
     */
    private static boolean drawTransition(Graphics g, int posx, int posy) {
        // Fills four arcs of a 228-pixel circle centred at (64, 80), the screen centre, starting
        // at 90, 0, 180 and 270 degrees, each with sweep transAngle; at 90 they join into a full
        // disc of radius 114, wider than the 102 pixels to a corner. The angle moves 2 degrees per
        // call, so a close from 0 reaches 90 after 45 calls and reports done on the 46th.
        resetScreen(g);
        g.setColor(0x0E0227);
        g.fillArc(-50, -34, 228, 228, 90, transAngle);
        g.fillArc(-50, -34, 228, 228, 0, transAngle);
        g.fillArc(-50, -34, 228, 228, 180, transAngle);
        g.fillArc(-50, -34, 228, 228, 270, transAngle);

        if (transitionType == 0) {
            if (transAngle < 90) {
                transAngle += 2;
            } else {
                transitionDone = true;
            }
        } else if (transitionType == 1) {
            if (transAngle > 0) {
                transAngle -= 2;
            } else {
                transitionDone = true;
            }
        }
        return transitionDone;
    }

    /**
     * Draws the item interface for gameState.focusedColumn: 0 the slot row, 1 minigames, 2 food, 3
     * tools (each column above the slot row), 4 the drink row. A column shows an up arrow while
     * the selection is past its first entry and a down arrow while entries follow it.
     */
    private void paintImages(Graphics g) {
        if (slotImages != null) {
            resetScreen(g);
            switch (gameState.focusedColumn) {
            case 0:
                paintSlots(g, 0);
                return;

            case 1: {
                // top is the position of the topmost visible item, used to place the scroll arrows
                // above and below the column.
                int top[] = drawStore(g, 2);
                paintSlots(g, 0);
                if (subState == 0 && gameButtons != null) {
                    int imgw = gameButtons[0].getWidth();
                    int imgh = gameButtons[0].getHeight();
                    int visible;
                    // The window holds at most three rows, so the down arrow goes below three item
                    // heights at most.
                    if (gameButtons.length > 3) {
                        visible = 3;
                    } else {
                        visible = gameButtons.length;
                    }
                    // Arrows are centred on the item width and pushed outward by the bounce
                    // offset.
                    if (gameCursor + gameScroll > 0) {
                        drawFrame(g, arrow, 2,
                                top[0] + (imgw - frameWidth(arrow)) / 2,
                                top[1] - frameHeight(arrow) - listArrowOffset);
                    }
                    if (gameCursor + gameScroll < gameButtons.length - 1) {
                        drawFrame(g, arrow, 1,
                                top[0] + (imgw - frameWidth(arrow)) / 2,
                                top[1] + visible * imgh + listArrowOffset);
                    }

                    // listArrowOffset bounces between 0 and 3, flipping direction at each end.
                    if (listArrowUp) {
                        if (listArrowOffset < 3) {
                            listArrowOffset++;
                        } else {
                            listArrowUp = false;
                        }
                    } else {
                        if (listArrowOffset > 0) {
                            listArrowOffset--;
                        } else {
                            listArrowUp = true;
                        }
                    }
                }
                break;
            }

            case 2: {
                int top[] = drawStore(g, 0);
                paintSlots(g, 0);
                if (subState == 0 && foodImages != null) {
                    int imgw = foodImages[0].getWidth();
                    int imgh = foodImages[0].getHeight();
                    int visible;
                    if (foodImages.length > 3) {
                        visible = 3;
                    } else {
                        visible = foodImages.length;
                    }

                    if (foodCursor + foodScroll > 0) {
                        drawFrame(g, arrow, 2,
                                top[0] + (imgw - frameWidth(arrow)) / 2,
                                top[1] - frameHeight(arrow) - listArrowOffset);
                    }

                    if (foodCursor + foodScroll < foodImages.length - 1) {
                        drawFrame(g, arrow, 1,
                                top[0] + (imgw - frameWidth(arrow)) / 2,
                                top[1] + visible * imgh + listArrowOffset);
                    }

                    if (listArrowUp) {
                        if (listArrowOffset < 3) {
                            listArrowOffset++;
                        } else {
                            listArrowUp = false;
                        }
                    } else {
                        if (listArrowOffset > 0) {
                            listArrowOffset--;
                        } else {
                            listArrowUp = true;
                        }
                    }
                }
                break;
            }

            case 3: {
                int top[] = drawStore(g, 1);
                paintSlots(g, 0);
                if (subState == 0 && toolImages != null) {
                    int imgw = toolImages[0].getWidth();
                    int imgh = toolImages[0].getHeight();
                    int visible;
                    if (toolImages.length > 3) {
                        visible = 3;
                    } else {
                        visible = toolImages.length;
                    }

                    if (toolCursor + toolScroll > 0) {
                        drawFrame(g, arrow, 2,
                                top[0] + (imgw - frameWidth(arrow)) / 2,
                                top[1] - frameHeight(arrow) - listArrowOffset);
                    }

                    if (toolCursor + toolScroll < toolImages.length - 1) {
                        drawFrame(g, arrow, 1,
                                top[0] + (imgw - frameWidth(arrow)) / 2,
                                top[1] + visible * imgh + listArrowOffset);
                    }

                    if (listArrowUp) {
                        if (listArrowOffset < 3) {
                            listArrowOffset++;
                        } else {
                            listArrowUp = false;
                        }
                    } else {
                        if (listArrowOffset > 0) {
                            listArrowOffset--;
                        } else {
                            listArrowUp = true;
                        }
                    }
                }
                break;
            }

            case 4:
                paintSlots(g, 1);
                return;

            default:
                break;
            }
        }
    }

    /** Draws the bottom row of slot (row 0) or drink (row 1) images */
    private void paintSlots(Graphics g, int row) {
        // Centres the row: n images of width w with gaps of w/2 span n*w + (n-1)*w/2. E.g. four
        // 20-pixel images span 80 + 30 = 110, x starts at 9 and y is 160 - 20 - 5 = 135. The
        // selector is centred behind the selected image; any row other than 0 or 1 draws nothing.
        Image[] images = null;
        int selected = 0;
        if (row == 0) {
            images = slotImages;
            selected = slotCursor;
        } else if (row == 1) {
            images = drinkImages;
            selected = drinkCursor;
        }
        if (images != null) {
            int count = images.length;
            int width = images[0].getWidth();
            int height = images[0].getHeight();
            int gap = width / 2;
            int x = (128 - (width * count + gap * (count - 1))) / 2;
            int y = sum(160 - height - height / 4, 0);
            for (int i = 0; i < count; i++) {
                resetScreen(g);
                if (i == selected && ifSelector != null) {
                    g.drawImage(ifSelector,
                            x - (ifSelector.getWidth() - width) / 2,
                            y - (ifSelector.getHeight() - height) / 2, 0);
                }
                g.drawImage(images[i], x, y, 0);
                x += width + gap;
            }
        }
    }

    /**
     * Draws the pop-up column of food (0), tool (1) or minigame (2) items above the slot row.
     *
     * @return the position of the topmost visible item
     */
    private int[] drawStore(Graphics g, int col) {
        // Computes the slot row layout like paintSlots, then stacks up to three items above one
        // slot (food over slot 0, tools over slot 1, minigames over slot 2). Item j sits at bottom
        // - (visible - j) * itemH, so j 0 is topmost and the last row rests on the selector; row j
        // shows entry scroll + j, and the highlight compares j with the window cursor, not with
        // the absolute index.
        resetScreen(g);
        Image items[] = null;
        int selection = 0;
        int scroll = 0;
        int slotW = 0;
        int slotH = 0;
        int gap = 0;
        int rowWidth = 0;
        int top[] = new int[2];

        if (slotImages != null) {
            int slotCount = slotImages.length;
            slotW = slotImages[0].getWidth();
            slotH = slotImages[0].getHeight();
            gap = slotW / 2;
            rowWidth = slotW * slotCount + gap * (slotCount - 1);
        }
        int slotX = (128 - rowWidth) / 2;
        if (col == 0) {
            items = foodImages;
            selection = foodCursor;
            scroll = foodScroll;
        } else if (col == 1) {
            items = toolImages;
            selection = toolCursor;
            scroll = toolScroll;
            slotX += slotW + gap;
        } else if (col == 2) {
            items = gameButtons;
            selection = gameCursor;
            scroll = gameScroll;
            slotX += (slotW + gap) * 2;
        }

        if (items != null) {
            int itemCount = items.length;
            int itemW = items[0].getWidth();
            int itemH = items[0].getHeight();

            // center the item column on its slot
            int itemX = slotX - (itemW - slotW) / 2;
            // bottom is the slot row's top edge, raised by how far the selector image overhangs a
            // slot.
            int bottom = sum(160 - slotH - slotH / 4, 0);
            if (ifSelector != null) {
                bottom -= (ifSelector.getHeight() - slotH) / 2;
            }
            int visible;
            if (itemCount > 3) {
                visible = 3;
            } else {
                visible = itemCount;
            }

            for (int j = 0; j < visible; j++) {
                switch (subState) {
                case 0:
                    if (j == selection) {
                        g.setColor(0xE82372);
                    } else {
                        g.setColor(0x003950);
                    }
                    // Items are drawn only while a column is open, but top is filled for row 0
                    // either way.
                    if (gameState.focusedColumn != 0) {
                        g.fillRect(itemX, bottom - (visible - j) * itemH, itemW,
                                itemH);
                        g.drawImage(items[scroll + j], itemX, bottom
                                - (visible - j) * itemH, 0);
                        if (j == selection) {
                            g.drawImage(ifSubselector, itemX + (itemW - ifSubselector.getWidth()) / 2,
                                    bottom - (visible - j) * itemH + (itemH - ifSubselector.getHeight())
                                            / 2 + 1, 0);
                        }
                    }

                    if (j == 0) {
                        top[0] = itemX;
                        top[1] = bottom - (visible - j) * itemH;
                    }
                    break;

                default:
                    break;
                }
            }
        }
        return top;
    }

    /**
     * Key handling in normal play. itemCount depends on the focused list; keys 8 and 4 wrap
     * through the slot or drink row, keys 1 and 2 move a column's window cursor and scroll at its
     * edges, and confirm applies the item. E.g. 5 foods: from cursor 2, scroll 0, key 2 raises
     * scroll to 1, then 2 (index 4), after which 2 + 2 is the last index and nothing changes.
     */
    private void handleSelection() {
        int itemCount = 0;

        switch (gameState.focusedColumn) {
        case 0:
            itemCount = slotImages.length;
            break;

        case 1:
            itemCount = gameButtons.length;
            break;

        case 2:
            itemCount = foodImages.length;
            break;

        case 3:
            itemCount = toolImages.length;
            break;

        case 4:
            itemCount = drinkImages.length;
            break;

        default:
            break;
        }
        if (subState == 0) {
            // Window height for the column: three rows or fewer when the list is shorter.
            int visible;
            if (itemCount > 3) {
                visible = 3;
            } else {
                visible = itemCount;
            }

            if (KeyInput.isHeld(8)) {
                switch (gameState.focusedColumn) {
                case 0:
                    if (slotCursor < itemCount - 1) {
                        slotCursor++;
                    } else {
                        slotCursor = 0;
                    }
                    break;

                case 4:
                    if (drinkCursor < itemCount - 1) {
                        drinkCursor++;
                    } else {
                        drinkCursor = 0;
                    }
                    break;

                default:
                    break;
                }
                return;
            }

            if (KeyInput.isHeld(4)) {
                switch (gameState.focusedColumn) {
                case 0:
                    if (slotCursor > 0) {
                        slotCursor--;
                    } else {
                        slotCursor = itemCount - 1;
                    }
                    break;

                case 4:
                    if (drinkCursor > 0) {
                        drinkCursor--;
                    } else {
                        drinkCursor = itemCount - 1;
                    }
                    break;

                default:
                    break;
                }
                return;
            }

            if (KeyInput.isHeld(1)) {
                switch (gameState.focusedColumn) {
                case 1:
                    if (gameCursor > 0) {
                        gameCursor--;
                    } else if (gameScroll > 0) {
                        gameScroll--;
                    }
                    break;

                case 2:
                    if (foodCursor > 0) {
                        foodCursor--;
                    } else if (foodScroll > 0) {
                        foodScroll--;
                    }
                    break;

                case 3:
                    if (toolCursor > 0) {
                        toolCursor--;
                    } else if (toolScroll > 0) {
                        toolScroll--;
                    }
                    break;

                default:
                    break;
                }
                return;
            }
            if (KeyInput.isHeld(2)) {
                switch (gameState.focusedColumn) {
                case 1:
                    if (gameCursor < visible - 1) {
                        gameCursor++;
                    } else if (gameCursor + gameScroll < itemCount - 1) {
                        gameScroll++;
                    }
                    break;

                case 2:
                    if (foodCursor < visible - 1) {
                        foodCursor++;
                    } else if (foodCursor + foodScroll < itemCount - 1) {
                        foodScroll++;
                    }
                    break;

                case 3:
                    if (toolCursor < visible - 1) {
                        toolCursor++;
                    } else if (toolCursor + toolScroll < itemCount - 1) {
                        toolScroll++;
                    }
                    break;

                default:
                    break;
                }
                return;
            }

            // Confirm is refused while pet.sleepState is 0 and pet.activity is 4, and while a
            // tutorial step is busy.
            if (KeyInput.isHeld(1048576)) {
                if (pet.sleepState == 0 && pet.activity == 4) {
                    return;
                }
                if (gameState.tutorialBusy) {
                    return;
                }
                switch (gameState.focusedColumn) {
                case 0:
                    // Slot actions: slots 0 and 1 apply entry 1 of item kinds 2 and 3 (the kinds
                    // the food and tool columns pass below); slot 2 opens the minigame column
                    // unless the pet is sick; slot 3 applies kind 0 only to a sick pet. texts[111]
                    // and texts[110] explain a refusal.
                    switch (slotCursor) {
                    case 0:
                        pet.applyItem((byte) 1, 2);
                        subState = 0;
                        break;

                    case 1:
                        pet.applyItem((byte) 1, 3);
                        subState = 0;
                        break;

                    case 2:
                        if (!pet.isSick) {
                            gameState.focusedColumn = 1;
                        } else {
                            showMessage(texts[111]);
                        }
                        subState = 0;
                        break;

                    case 3:
                        if (pet.isSick) {
                            pet.applyItem((byte) 1, 0);
                        } else {
                            showMessage(texts[110]);
                        }
                        break;

                    default:
                        break;
                    }
                    break;

                case 1:
                    // the last entry is the back button
                    if (gameCursor + gameScroll != gameButtons.length - 1) {
                        pet.applyItem((byte) (gameCursor + gameScroll), 1);
                    }
                    // Any confirm inside a column closes it back to the slot row.
                    gameState.focusedColumn = 0;
                    break;

                case 2:
                    if (foodCursor + foodScroll != foodImages.length - 1) {
                        pet.applyItem((byte) (foodCursor + foodScroll), 2);
                    }
                    gameState.focusedColumn = 0;
                    break;

                case 3:
                    if (toolCursor + toolScroll != toolImages.length - 1) {
                        // Tool entry 3 applies kind 0 entry 0 instead, the same call slot 3 makes
                        // for a sick pet.
                        if (toolCursor + toolScroll != 3) {
                            pet.applyItem((byte) (toolCursor + toolScroll), 3);
                        } else {
                            pet.applyItem((byte) 0, 0);
                        }
                    }
                    gameState.focusedColumn = 0;
                    break;

                default:
                    break;
                }
                // After a confirm every column reopens at its first entry.
                foodCursor = 0;
                gameCursor = 0;
                toolCursor = 0;
                foodScroll = 0;
                gameScroll = 0;
                toolScroll = 0;
            }
        }
    }

    /**
     * Fills the light green base and, unless hideBackground is set, makes bg the current
     * background; the background is drawn and advanced at the top left, and with hideBackground
     * set currentBg keeps whatever it last held.
     */
    private void paintSky(Graphics g) {
        if (!gameState.hideBackground) {
            if (gameState.isDay) {
                clearScreen(g, 0xD2F263);
                currentBg = bg;
            } else {
                clearScreen(g, 0xD2F263);
                currentBg = bg;
            }
        } else {
            clearScreen(g, 0xD2F263);
        }

        if (currentBg != null) {
            currentBg.drawAndAdvance(g, sum(0, 0), sum(0, 0));
        }

        resetScreen(g);
    }

    /**
     * @param input1
     * @param input2
     * @return
     */
    public static int sum(int input1, int input2) {
        // Plain addition; every caller here passes 0 as the second term.
        return input1 + input2;
    }

    /**
     * Requests a collection and yields the thread; called after resources are dropped.
     */
    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    /**
     * @param g
     * @param fx
     * @param fy
     * @param fw
     * @param fh
     * @param showInfo draw the blinking info button in the bottom left corner
     */
    public static void drawPanel(Graphics g, int fx, int fy, int fw, int fh,
            boolean showInfo) {
        // Nested fills draw a five-colour border 5 pixels wide around a light yellow inside of fw
        // - 10 by fh - 10. The info image holds two frames side by side; a clip of half its width
        // shows the right frame while infoBlinkOn. The counter rises to 5 while off and falls to 0
        // while on, so each state lasts 6 frames.
        resetScreen(g);
        g.setColor(0xFFFFFF);
        g.fillRect(fx, fy, fw, fh);
        g.setColor(0x0);
        g.fillRect(fx + 1, fy + 1, fw - 2, fh - 2);
        g.setColor(0x33CC54);
        g.fillRect(fx + 2, fy + 2, fw - 4, fh - 4);
        g.setColor(0x0);
        g.fillRect(fx + 4, fy + 4, fw - 8, fh - 8);
        g.setColor(0xFFFFAA);
        g.fillRect(fx + 5, fy + 5, fw - 10, fh - 10);
        if (infoImage != null && showInfo) {
            int img_w = infoImage.getWidth() / 2;
            int img_h = infoImage.getHeight();
            int img_y = fy + 5 + fh - 10 - img_h;
            int img_x = fx + 5;
            g.setClip(img_x, img_y, img_w, img_h);
            g.drawImage(infoImage, img_x - (infoBlinkOn ? img_w : 0), img_y, 0);
            if (infoBlinkOn) {
                if (infoBlinkCounter > 0) {
                    infoBlinkCounter--;
                } else {
                    infoBlinkOn = false;
                }
            } else {
                if (infoBlinkCounter < 5) {
                    infoBlinkCounter++;
                } else {
                    infoBlinkOn = true;
                }
            }
        }
    }

    /**
     * Loads or releases resources for the current game mode; runs on the loading thread.
     */
    public final void loadMode() {
        // Runs on the loader thread started by drawProgress while the paint thread keeps drawing
        // the bar. Each mode releases or loads what its next screen needs; an exception is printed
        // and the load still counts as done.
        try {
            switch (gameMode) {
            case 0:
                initMainMenu();
                return;

            case 1:
                stopMusic();
                releaseMainMenu();
                closeSound();
                loadWorld();
                createPet();
                pet.load();
                // The offline penalty applies once per GameState: every full 6 hours away costs 2
                // points of hunger, tiredness and cleanness. E.g. 13 hours give 13 / 6 = 2, so
                // each drops by 4; under 6 hours nothing changes.
                if (!gameState.offlinePenaltyApplied) {
                    gameState.offlinePenaltyApplied = true;
                    if (gameState.offlineHours >= 6) {
                        pet.adjustHunger(-2 * (gameState.offlineHours / 6));
                        pet.adjustTiredness(-2 * (gameState.offlineHours / 6));
                        pet.adjustCleanness(-2 * (gameState.offlineHours / 6));
                    }
                }
                pet.setLevel(pet.level);
                pet.resume();
                loadGameSprites();
                initGameSound();
                return;

            case 2:
                // Mode 2 saves the pet, the high scores and the world before the menu resources
                // are loaded.
                releaseMinigame();
                pet.save();
                saveHighScores();
                saveWorld();
                initMainMenu();
                return;

            case 3:
                // Builds the scene for minigameType; pets below level 2 get level 1, the others
                // level 2.
                switch (minigameType) {
                case 0:
                    minigame = new BambooScene(pet);
                    break;

                case 1:
                    minigame = new FlyPandaScreen(pet);
                    break;

                default:
                    break;
                }
                if (minigame != null) {
                    if (pet.level < 2) {
                        minigame.onLevelChange(1);
                        return;
                    }
                    minigame.onLevelChange(2);
                    return;
                }
                break;

            case 4:
                loadGameSprites();
                pet.setLevel(pet.level);
                return;

            case 5:
                // Level change: pet resources are reloaded for the new level and soundFiles[0] is
                // updated to the matching track before the player reloads slot 0.
                pet.release();
                pet.setLevel(pet.level);
                soundFiles[0] = "/res/sound/panda" + pet.level + ".mid";
                if (sound != null) {
                    sound.reloadSound(0, "panda" + pet.level + ".mid");
                    return;
                }
                break;

            case 6: {
                stopMusic();
                releaseMainMenu();
                closeSound();
                // New game: a fresh GameState and pet are created, saved, and the ownership flag
                // is written as "1" at once, before the game sound starts.
                gameState = new GameState();
                createPet();
                pet.init();
                pet.setLevel(pet.level);
                pet.save();
                loadGameSprites();
                hasOwnPet = true;
                SaveStore ownStore = new SaveStore();
                ownStore.openStore("ownPet");
                ownStore.putString("own", "1");
                ownStore.save();
                initGameSound();
                collectGarbage();
                return;
            }

            case 7:
                return;

            case 8:
                initMainMenu();
                break;

            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param mode
     */
    public final void setGameMode(byte mode) {
        // Requests the loading screen (possibly after a closing wipe) and arms drawProgress to
        // start one loader thread for mode, with the bar back at 0.
        setNextScreen((byte) 2);
        gameMode = mode;
        loadingDone = false;
        startLoading = true;
        progress = 0;
    }

    /** Leaves the loading screen once the current game mode has been loaded */
    private void endMode() {
        // Maps the finished mode to its next screen: 0 to the sound question, 2 and 8 to the menu,
        // 3 to the minigame, 1, 4, 5 and 6 to the pet screen, 7 to screen 6. loadingFinished then
        // lets paint free the loading resources.
        switch (gameMode) {
        case 0:
            setNextScreen((byte) 15);
            break;

        case 1:
        case 6:
            if (!pet.isSick) {
                pet.finishAction();
            }
            setNextScreen((byte) 0);
            break;

        case 2:
            setNextScreen((byte) 3);
            if (enableSound && sound != null) {
                sound.play(0, -1);
            }
            break;

        case 3:
            setNextScreen((byte) 1);
            break;

        case 4:
            setNextScreen((byte) 0);
            pet.finishAction();
            // After a minigame, a pending gift marks an upgrade and shows texts[112]; the
            // message's confirm key then carries out the upgrade.
            if (pet.hasPendingGift) {
                gameState.needsUpgrade = true;
                showMessage(texts[112]);
            }
            break;

        case 5:
            setNextScreen((byte) 0);
            pet.finishAction();
            break;

        case 7:
            setNextScreen((byte) 6);
            break;

        case 8:
            setNextScreen((byte) 3);
            break;

        default:
            break;
        }
        loadingFinished = true;
    }

    /**
     * @param g
     */
    private void drawProgress(Graphics g) {
        // Bar width is 120 * progress / 100, e.g. 60 pixels at 50. The first call after
        // setGameMode starts the loader thread, and loadingDone is written by that thread.
        clearScreen(g, 0x0E0227);
        g.setColor(0x30466F);
        g.fillRect(2, 148, 124, 6);
        g.setColor(0x9EFFD8);
        g.fillRect(4, 150, 120 * progress / 100, 2);

        // Progress waits at 99 until loading is done, so 100 means both the animation and the load
        // are complete.
        if (progress < 99) {
            progress++;
        }
        if (loadingDone && progress == 99) {
            progress = 100;
        }
        if (startLoading) {
            startLoading = false;
            new Thread(new Runnable() {
                public final void run() {
                    loadMode();
                    loadingDone = true;
                }
            }).start();
        }
    }

    /**
     * Detaches the loading animation's sheet, clears the flag set by endMode and collects garbage.
     */
    private void finishLoading() {
        if (loadingAnim != null) {
            loadingAnim.sheet.sheet = null;
        }
        loadingAnim = null;
        loadingFinished = false;
        collectGarbage();
    }

    /**
     * @return the number of lines drawn
     */
    private static int drawTextLabel(Graphics g, String txt, int startx,
            int starty, int xoff, int realW, int row,
            Font mf, byte align, boolean keepline,
            BitmapFont fontTable) {
        // Lays out txt in a TextLayout and draws it at (startx, starty) with colour -1 passed to
        // setStyle.
        TextLayout tl = new TextLayout(txt, realW, Layout.rowHeight, row, mf,
                keepline, fontTable);
        tl.setStyle(align, xoff, -1, 0);
        tl.draw(g, startx, starty);

        return tl.pageData.length;
    }

    /**
     * Records the target, then for screens 0, 1, 3, 4 and 8 a move to the loading screen sets the
     * phase that makes paint draw the closing wipe, and the wipe's end calls setNextScreen();
     * other targets switch at once. For any screen not listed, only nextScreen is recorded.
     */
    private void setNextScreen(byte scr) {
        this.nextScreen = scr;

        switch (screen) {

        case 0:
            if (this.nextScreen == 2) {
                mainPhase = 2;
                setTransition((byte) 0);
            } else {
                setNextScreen();
            }
            return;

        case 1:
            if (this.nextScreen == 2) {
                introPhase = 2;
                setTransition((byte) 0);
            } else {
                setNextScreen();
            }
            return;

        case 2:
        case 5:
        case 7:
        case 9:
        case 10:
        case 11:
        case 15:
        case 16:
        case 18:
            setNextScreen();
            return;

        case 3:
            if (this.nextScreen == 2) {
                menuPhase = 2;
                setTransition((byte) 0);
            } else {
                setNextScreen();
            }
            return;

        case 4:
            if (this.nextScreen == 2) {
                optionPhase = 1;
                setTransition((byte) 0);
            } else {
                setNextScreen();
            }
            return;

        case 8:
            if (this.nextScreen == 2) {
                nameEntryPhase = 1;
                setTransition((byte) 0);
            } else {
                setNextScreen();
            }
            return;

        case 13:
            // From a dialog only type 2 switches; screen is set to 3 first, so the menu becomes
            // previousScreen.
            switch (dialogType) {
            case 2:
                screen = 3;
                setNextScreen();
                return;

            default:
                return;
            }

        default:
            break;
        }
    }

    /**
     * Applies nextScreen and prepares the entered screen: the pet screen picks the dead panel or
     * normal play, starts music and shows a pending upgrade message; the menu and title card
     * become interactive; name entry starts blank.
     */
    private void setNextScreen() {
        previousScreen = screen;
        screen = nextScreen;
        switch (screen) {
        case 0:
            subState = 0;
            mainPhase = 1;

            if (pet.isDead) {
                subPhase = 3;
            } else {
                subPhase = 0;
            }
            playMusic();

            if (gameState.needsUpgrade) {
                showMessage(texts[112]);
                return;
            }
            break;

        case 1:
            introPhase = 1;
            return;

        case 3:
            menuPhase = 1;
            return;

        case 8:
            clearName();
            nameEntryPhase = 0;
            break;

        case 16:
            menuPhase = 1;
            return;

        default:
            break;
        }
    }

    /**
     * Phase 1 runs the minigame until it reports finished, then loads mode 4 to return to the pet;
     * phase 2 draws the last scene under the closing wipe and frees it once the wipe completes.
     */
    private void renderIntro(Graphics g) {
        switch (introPhase) {
        case 1:
            minigame.update();
            minigame.render(g);

            if (minigame.finished) {
                setGameMode((byte) 4);
                return;
            }
            break;

        case 2:
            minigame.render(g);
            if (drawTransition(g, 0, 0)) {
                setNextScreen();
                releaseMinigame();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Lets the scene release its resources before the reference is dropped.
     */
    private void releaseMinigame() {
        if (minigame != null) {
            minigame.release();
            minigame = null;
        }
    }

    /**
     * Draws one frame of an image strip with four frames side by side.
     */
    public static void drawFrame(Graphics g, Image image, int frame, int x, int y) {
        // E.g. a 32-pixel strip gives 8-pixel frames, and frame 2 draws the image at x - 16 inside
        // an 8-pixel clip; the clip stays set afterwards.
        if (image != null) {
            int frameW = image.getWidth() / 4;
            g.setClip(x, y, frameW, image.getHeight());
            g.drawImage(image, x - frame * frameW, y, 0);
        }
    }

    /**
     * Width of one of the four frames, or 0 without an image.
     */
    public static int frameWidth(Image image) {
        if (image != null) {
            return image.getWidth() / 4;
        }
        return 0;
    }

    /**
     * Frame height equals the strip height, or 0 without an image.
     */
    public static int frameHeight(Image image) {
        if (image != null) {
            return image.getHeight();
        }
        return 0;
    }

    /**
     * Advances the clock only in normal play on the pet screen. worldTime runs 0..8000 and then
     * wraps to 0, adding a day (and a counted day while pet.isCounting); it is day up to 5000.
     * Each tick landing on a multiple of 1000, including 0 after a wrap, calls pet.onHourPassed.
     */
    private void updateDayCycle() {
        if (screen == 0 && mainPhase == 1 && subPhase == 0) {
            if (gameState.worldTime < 8000) {
                gameState.worldTime++;
            } else {
                gameState.worldTime = 0;
                pet.days++;
                if (pet.isCounting) {
                    pet.countedDays++;
                }
            }
            if (gameState.worldTime <= 5000) {
                if (!gameState.isDay) {
                    gameState.isDay = true;
                }
            } else if (gameState.isDay) {
                gameState.isDay = false;
            }
            if (gameState.worldTime % 1000 == 0) {
                pet.onHourPassed();
                randomInt(3, 0);
            }
        }
    }

    /**
     * Returns a value from offset to offset + range - 1 from the remainder of nextInt(); range
     * must not be 0.
     */
    public static int randomInt(int range, int offset) {
        return Math.abs(random.nextInt() % range) + offset;
    }

    /**
     * @param text
     * @param fontTable
     * @param font
     * @return
     */
    public static int textWidth(String text, BitmapFont fontTable,
                                Font font) {
        // Uses the bitmap font when given, else the device font, else returns 0.
        int w = 0;
        if (fontTable != null) {
            w = fontTable.measure(text.toCharArray());
        } else if (font != null) {
            w = font.stringWidth(text);
        }
        return w;
    }

    /**
     * Shows only the entry at menuIndex, centred above the soft keys, with arrow frames 0 and 3
     * either side bouncing outward 0..4 pixels. Entry 6 appends the sound state, texts[12] when on
     * and texts[13] when off.
     */
    private void drawMainMenu(Graphics g) {
        clearScreen(g, 0);
        clearToMenuColor(g);
        if (logo != null) {
            g.drawImage(logo, (128 - logo.getWidth()) / 2, 0, 0);
        }
        int arrowW = frameWidth(arrowImage);
        int arrowH = frameHeight(arrowImage);
        String label = textsFor(MenuText.mainMenu)[menuIndex];
        if (menuIndex == 6) {
            label = label + ": " + (enableSound ? texts[12] : texts[13]);
        }
        int labelWidth = textWidth(label, mainFont, Layout.font);
        TextLayout tl = new TextLayout(label, 116 - arrowW * 2, Layout.lineHeight, 1,
                Layout.font, true, mainFont);
        tl.setStyle((byte) 3, 0, 0xFFFFFF, 0);
        tl.draw(g, 6 + arrowW, 160 - Layout.lineHeight * 3);
        drawFrame(g, arrowImage, 0, (128 - labelWidth) / 2 - arrowW - menuArrowOffset,
                160 - Layout.lineHeight * 3 + (Layout.ascent - arrowH) / 2);
        drawFrame(g, arrowImage, 3, (128 - labelWidth) / 2 + labelWidth + menuArrowOffset,
                160 - Layout.lineHeight * 3 + (Layout.ascent - arrowH) / 2);
        if (arrowBounce) {
            if (menuArrowOffset < 4) {
                menuArrowOffset++;
            } else {
                arrowBounce = false;
            }
        } else if (menuArrowOffset > 0) {
            menuArrowOffset--;
        } else {
            arrowBounce = true;
        }
        drawSoftKeys(g, softKeyImage, 0, -1, 160 - buttonHeight(softKeyImage));
    }

    /**
     * Loads the cover and title, reads the ownership flag (0 when missing) and creates the menu
     * music player if none exists; the selection is reset even when loading failed.
     */
    private void initMainMenu() {
        try {
            cover = Image.createImage("/res/cover.png");
            logo = Image.createImage("/res/gameTitle.png");
            titleHeight = logo.getHeight();
            SaveStore store = new SaveStore();
            store.openStore("ownPet");
            if (SaveStore.getInt("own", 0) == 0) {
                hasOwnPet = false;
            } else {
                hasOwnPet = true;
            }
            store.save();
            initMenuSound();
        } catch (Exception e) {
            e.printStackTrace();
        }
        menuRow = 0;
        menuIndex = 0;
        menuScroll = 0;
        collectGarbage();
    }

    /**
     * Drops the menu images and animation and writes hasOwnPet back to the "ownPet" record; a
     * store failure is ignored.
     */
    private void releaseMainMenu() {
        cover = null;
        logo = null;
        if (copyrightAnim != null) {
            copyrightAnim.sheet.sheet = null;
        }
        copyrightAnim = null;
        try {
            SaveStore store = new SaveStore();
            store.openStore("ownPet");
            store.putString("own", "" + (hasOwnPet ? 1 : 0));
            store.save();
        } catch (Exception e) {
        }
        collectGarbage();
    }

    /**
     * ml counts the reachable entries: the list length minus entries 2 and 3, minus one more
     * without a saved pet and one more without a URL. menuRow and menuScroll wrap around ml, e.g.
     * ml 6 with 5 rows wraps from the top to row 4, scroll 1, while menuIndex wraps over the full
     * list and is nudged past hidden entries.
     */
    private void handleMenuInput() {
        int ml = textsFor(MenuText.mainMenu).length;
        if (!hasOwnPet) {
            ml--;
        }
        if (!hasUrl) {
            ml--;
        }
        ml--;
        ml--;

        if (KeyInput.isHeld(4) || KeyInput.isHeld(1)) {
            if (menuRow > 0) {
                menuRow--;
            } else if (menuScroll > 0) {
                menuScroll--;
            } else {
                menuRow = visibleMenuRows - 1;
                menuScroll = ml - menuRow - 1;
            }

            // The skip checks run from high to low so a run of hidden entries collapses in one
            // press, e.g. 4 to 3 to 2 to 1, and on to 0 when no pet is saved.
            if (menuIndex > 0) {
                menuIndex--;
            } else {
                menuIndex = textsFor(MenuText.mainMenu).length - 1;
            }
            // skip the entries that are not available
            if (!hasUrl && menuIndex == 5) {
                menuIndex--;
            }
            if (menuIndex == 3) {
                menuIndex--;
            }
            if (menuIndex == 2) {
                menuIndex--;
            }
            if (!hasOwnPet && menuIndex == 1) {
                menuIndex--;
            }
            return;
        }

        if (KeyInput.isHeld(8) || KeyInput.isHeld(2)) {
            if (menuRow < visibleMenuRows - 1) {
                menuRow++;
            } else if (menuRow + menuScroll < ml - 1) {
                menuScroll++;
            } else {
                menuRow = 0;
                menuScroll = 0;
            }

            // Here the checks run from low to high: 1 (without a pet) to 2 to 3 to 4, and 5 to 6
            // without a URL.
            if (menuIndex < textsFor(MenuText.mainMenu).length - 1) {
                menuIndex++;
            } else {
                menuIndex = 0;
            }
            if (!hasOwnPet && menuIndex == 1) {
                menuIndex++;
            }
            if (menuIndex == 2) {
                menuIndex++;
            }
            if (menuIndex == 3) {
                menuIndex++;
            }
            if (!hasUrl && menuIndex == 5) {
                menuIndex++;
            }
            return;
        }

        if (KeyInput.isHeld(1048576) || KeyInput.isHeld(65536)) {
            switch (menuIndex) {
            case 0:
                if (hasOwnPet) {
                    showDialog((byte) 2);
                    return;
                }
                nameEntryMode = 1;
                setNextScreen((byte) 8);
                return;

            case 1:
                setGameMode((byte) 1);
                return;

            case 2:
                return;

            case 3:
                setGameMode((byte) 7);
                return;

            case 4:
                setNextScreen((byte) 14);
                scoreScroll = 0;
                return;

            case 5: {
                // Entry 5 opens the store URL on a separate thread and then asks the application
                // to close.
                Thread urlThread = new Thread() {
                    public final void run() {
                        if (ecapUrl != null) {
                            try {
                                Panda.instance.platformRequest(ecapUrl);
                            } catch (ConnectionNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                urlThread.start();
                Panda.instance.destroyApp(true);
                return;
            }

            case 6:
                // Entry 6 toggles sound, starting track 0 looping or stopping the music.
                enableSound = !enableSound;
                if (enableSound) {
                    if (sound != null) {
                        sound.play(0, -1);
                    }
                } else {
                    stopMusic();
                }
                return;

            case 7:
                setNextScreen((byte) 10);
                if (gameInfoText != null) {
                    gameInfoText.currentPage = 0;
                    gameInfoText.scrollOffset = 0;
                }
                return;

            case 8:
                setNextScreen((byte) 11);
                if (aboutText != null) {
                    aboutText.currentPage = 0;
                    aboutText.scrollOffset = 0;
                }
                return;

            case 9:
                showDialog((byte) 0);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Loads b0..b3 for the slot row, gb0 and gb1 for the minigame column with backButton as its
     * third entry, plus the background, selectors and panda image; every cursor then starts at the
     * first entry. A failure leaves the remaining images null.
     */
    private void loadGameSprites() {
        try {
            backButton = Image.createImage("/res/bb.png");
            slotImages = new Image[4];
            for (int i = 0; i < slotImages.length; i++) {
                slotImages[i] = Image.createImage("/res/b" + i + ".png");
            }
            gameButtons = new Image[3];
            for (int i = 0; i < gameButtons.length - 1; i++) {
                gameButtons[i] = Image.createImage("/res/gb" + i + ".png");
            }
            // the last minigame entry is the back button
            gameButtons[gameButtons.length - 1] = backButton;
            bg = new Animation("/res/bg0.dat", "/res/bg0.png");
            ifSelector = Image.createImage("/res/ifSelector.png");
            pandaB = Image.createImage("/res/pandaB.png");
            ifSubselector = Image.createImage("/res/ifSubselector.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        foodCursor = 0;
        gameCursor = 0;
        toolCursor = 0;
        foodScroll = 0;
        gameScroll = 0;
        toolScroll = 0;
        slotCursor = 0;
        drinkCursor = 0;
    }

    /**
     * Clears each image slot before dropping each array, releases the pet's resources, detaches
     * the animation sheets and collects garbage; pet must exist here.
     */
    private void releaseGameSprites() {
        backButton = null;
        if (slotImages != null) {
            for (int i = 0; i < slotImages.length; i++) {
                slotImages[i] = null;
            }
        }
        slotImages = null;

        if (gameButtons != null) {
            for (int i = 0; i < gameButtons.length; i++) {
                gameButtons[i] = null;
            }
        }
        gameButtons = null;

        if (toolImages != null) {
            for (int i = 0; i < toolImages.length; i++) {
                toolImages[i] = null;
            }
        }
        toolImages = null;

        if (foodImages != null) {
            for (int i = 0; i < foodImages.length; i++) {
                foodImages[i] = null;
            }
        }
        foodImages = null;
        bg = null;
        ifSelector = null;
        pet.release();
        if (skillIcons != null) {
            for (int i = 0; i < skillIcons.length; i++) {
                skillIcons[i] = null;
            }
        }
        skillIcons = null;

        if (shopImages != null) {
            for (int i = 0; i < shopImages.length; i++) {
                shopImages[i] = null;
            }
        }
        shopImages = null;
        skillIcon = null;
        if (extraIcons != null) {
            for (int i = 0; i < extraIcons.length; i++) {
                extraIcons[i] = null;
            }
        }
        extraIcons = null;
        if (effectAnim != null) {
            effectAnim.sheet.sheet = null;
        }
        effectAnim = null;
        ifSubselector = null;
        if (pandaAnim != null) {
            pandaAnim.sheet.sheet = null;
        }
        pandaAnim = null;
        if (statusAnim != null) {
            statusAnim.sheet.sheet = null;
        }
        statusAnim = null;

        collectGarbage();
    }

    /**
     * The pet gets this canvas so it can reach the shared state.
     */
    private void createPet() {
        pet = new PetState(this);
    }

    /**
     * @param g
     */
    private void drawEnterName(Graphics g) {
        // Lays out five cells of width charW (the width of "W") with 7-pixel gaps, e.g. charW 6
        // gives 30 + 28 = 58 pixels starting at x 35. Arrow frames 2 and 1 sit above and below the
        // cursor cell, a double line underlines the row, and the confirm key shows only when the
        // name is not all spaces.
        clearToMenuColor(g);
        TextLayout title = new TextLayout(texts[87], 128,
                Layout.rowHeight, 1, Layout.font, true, smallFont);
        title.setStyle((byte) 3, 0, 0xFFFFFF, 0);
        title.draw(g, 0, 12 + Layout.rowHeight);

        int offset = 0;
        int charW = textWidth("W", mainFont, Layout.font);
        int arrowW = frameWidth(arrowImage);
        int arrowH = frameHeight(arrowImage);
        int startX = (128 - nameBuffer.length() * charW - (nameBuffer.length() - 1) * 7) / 2;
        int rowY = 12 + (120 - (Layout.rowHeight + arrowH * 2)) / 2;
        for (int i = 0; i < nameBuffer.length(); i++) {
            drawTextLabel(g, String.valueOf(nameBuffer.charAt(i)),
                    startX + offset, rowY + arrowH, 0, charW, 1, Layout.font, (byte) 0,
                    true, mainFont);
            if (i == nameCursor) {
                drawFrame(g, arrowImage, 2, startX + offset - (arrowW - charW) / 2 - 2, rowY);
                drawFrame(g, arrowImage, 1, startX + offset - (arrowW - charW) / 2 - 2,
                        rowY + arrowH + Layout.lineHeight - 2);
            }
            offset += charW + 7;
        }
        resetScreen(g);
        drawSeparator(g, startX, rowY + arrowH * 2 + Layout.lineHeight,
                nameBuffer.length() * charW + (nameBuffer.length() - 1) * 7);

        if (!nameBuffer.toString().equals(blankName)) {
            drawSoftKeys(g, softKeyImage, 0, 128 - buttonHalfWidth(softKeyImage), 160 - buttonHeight(softKeyImage) - 1);
        } else {
            drawSoftKeys(g, softKeyImage, -1, 128 - buttonHalfWidth(softKeyImage), 160 - buttonHeight(softKeyImage) - 1);
        }
    }

    /**
     * Keys 2 and 1 step the cell under the cursor through the 37 characters of NAME_CHARS with
     * wrap; keys 8 and 4 move the cursor with wrap. A blank name cannot be confirmed, and key
     * 131072 returns to the menu.
     */
    private void handleNameInput() {
        if (KeyInput.isHeld(2)) {
            if (charIndex < NAME_CHARS.length() - 1) {
                charIndex++;
            } else {
                charIndex = 0;
            }
            nameBuffer.setCharAt(nameCursor, NAME_CHARS.charAt(charIndex));
        } else if (KeyInput.isHeld(1)) {
            if (charIndex > 0) {
                charIndex--;
            } else {
                charIndex = NAME_CHARS.length() - 1;
            }
            nameBuffer.setCharAt(nameCursor, NAME_CHARS.charAt(charIndex));
        }
        if (KeyInput.isHeld(8)) {
            if (nameCursor < nameBuffer.length() - 1) {
                nameCursor++;
            } else {
                nameCursor = 0;
            }

            currentChar = nameBuffer.charAt(nameCursor);
            for (int i = 0; i < NAME_CHARS.length(); i++) {
                if (currentChar == NAME_CHARS.charAt(i)) {
                    charIndex = i;
                    break;
                }
            }
        } else if (KeyInput.isHeld(4)) {
            if (nameCursor > 0) {
                nameCursor--;
            } else {
                nameCursor = nameBuffer.length() - 1;
            }

            currentChar = nameBuffer.charAt(nameCursor);
            for (int i = 0; i < NAME_CHARS.length(); i++) {
                if (currentChar == NAME_CHARS.charAt(i)) {
                    charIndex = i;
                    break;
                }
            }
        }
        if (KeyInput.isHeld(1048576) || KeyInput.isHeld(65536)) {
            if (!nameBuffer.toString().equals(blankName)) {
                enteredName = nameBuffer.toString();
                setGameMode((byte) 6);
            }
        } else if (KeyInput.isHeld(131072)) {
            setNextScreen((byte) 3);
        }
    }

    //reset the name
    private void clearName() {
        // Five copies of the first character, with cursor and character index back at 0.
        nameBuffer = new StringBuffer(NAME_CHARS.substring(0, 1)
                + NAME_CHARS.substring(0, 1) + NAME_CHARS.substring(0, 1)
                + NAME_CHARS.substring(0, 1) + NAME_CHARS.substring(0, 1));
        nameCursor = 0;
        charIndex = 0;
    }

    /**
     * Draws the left and/or right soft key; a negative value hides that key.
     */
    private static void drawSoftKeys(Graphics g, Image image, int leftX,
                                     int rightX, int firstY) {
        // The image holds the left key in its left half and the right key in its right half. Only
        // the sign of leftX and rightX matters: the left key goes at x 0 and the right at 128
        // minus half the width. E.g. a 40-pixel image gives a right clip at x 108 with the image
        // drawn at 88, so its right half fills it.
        boolean show_OK = true;
        boolean show_BACK = true;

        if (leftX < 0) {
            show_OK = false;
        }
        if (rightX < 0) {
            show_BACK = false;
        }

        int w = 128 - buttonHalfWidth(image);
        if (image != null) {
            int halfWidth = image.getWidth() / 2;
            int height = image.getHeight();

            if (show_OK) {
                g.setClip(0, firstY, halfWidth, height);
                g.drawImage(image, 0, firstY, 0);
            }

            if (show_BACK) {
                g.setClip(w, firstY, halfWidth, height);
                g.drawImage(image, w - halfWidth, firstY, 0);
            }
        }
    }

    /**
     * Half the width of the two-key image, or 0 without one.
     */
    private static int buttonHalfWidth(Image image) {
        if (image != null) {
            return image.getWidth() / 2;
        }
        return 0;
    }

    /**
     * Height of the soft-key image, or 0 without one.
     */
    private static int buttonHeight(Image image) {
        if (image != null) {
            return image.getHeight();
        }
        return 0;
    }

    /**
     * Stores clock, day flag, tutorial step and upgrade flag as strings in the "world" record,
     * booleans as 1 or 0; without a pet it also writes "0" to the "ownPet" record. Failures are
     * printed.
     */
    public final void saveWorld() {
        SaveStore store = new SaveStore();
        try {
            store.openStore("world");

            store.putString("worldTime", "" + gameState.worldTime);
            store.putString("isDay", "" + (gameState.isDay ? 1 : 0));
            store.putString("tutorialIndex", "" + gameState.tutorialIndex);
            store.putString("isNeedUpgrade", "" + (gameState.needsUpgrade ? 1 : 0));

            store.save();

            if (!hasOwnPet) {
                SaveStore ownStore = new SaveStore();
                ownStore.openStore("ownPet");
                ownStore.putString("own", "0");
                ownStore.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        collectGarbage();
    }

    /**
     * @param input
     * @param lineheight
     * @return
     */
    public static int linesHeight(TextLayout input, int lineheight) {
        // Height of all laid-out lines: line count times lineheight, or 0 for no layout.
        if (input != null) {
            return input.pageData.length * lineheight;
        }
        return 0;
    }

    /**
     * Reads back what saveWorld wrote; a missing value defaults to 0, meaning time 0, night and no
     * upgrade.
     */
    private void loadWorld() {
        SaveStore store = new SaveStore();
        try {
            store.openStore("world");
            gameState.worldTime = SaveStore.getInt("worldTime", 0);
            int isDay = SaveStore.getInt("isDay", 0);
            gameState.isDay = isDay == 1;
            gameState.tutorialIndex = SaveStore.getInt("tutorialIndex", 0);
            int needsUpgrade = SaveStore.getInt("isNeedUpgrade", 0);
            gameState.needsUpgrade = needsUpgrade == 1;
            store.save();
        } catch (Exception e) {
            e.printStackTrace();
        }

        collectGarbage();
    }

    /**
     * Entries are 2 * ascent apart and the block, (2 * count - 1) * ascent tall, is centred in the
     * panel: e.g. 5 entries with ascent 8 start at y = 23 + (114 - 72) / 2 = 44. The highlight is
     * 1.5 times the label width but at least 35, centred, starting half an ascent above the text.
     */
    private void drawOption(Graphics g) {
        drawPopupBorder(g, renderer, popupCorner);
        drawPanel(g, 21, 20, 85, 120, false);
        int count = textsFor(MenuText.optionMenu).length;
        int y = 23 + (114 - (count + count - 1) * Layout.ascent) / 2;
        for (int i = 0; i < count; i++) {
            TextLayout itemLayout;
            int labelWidth;
            if (i != 1) {
                itemLayout = new TextLayout(textsFor(MenuText.optionMenu)[i], 79,
                        Layout.ascent, 1, Layout.font, true, mainFont);
                labelWidth = textWidth(textsFor(MenuText.optionMenu)[i], mainFont, Layout.font);
            } else {
                itemLayout = new TextLayout(textsFor(MenuText.optionMenu)[i] + ": "
                        + (enableSound ? texts[12] : texts[13]), 79,
                        Layout.ascent, 1, Layout.font, true, mainFont);
                labelWidth = textWidth(textsFor(MenuText.optionMenu)[i] + ": "
                        + (enableSound ? texts[12] : texts[13]), mainFont,
                        Layout.font);
            }

            itemLayout.setStyle((byte) 3, 0, 0xFFFFFF, 0);
            int itemW = labelWidth * 3 / 2;
            if (itemW < 35) {
                itemW = 35;
            }
            if (i == optionCursor) {
                drawHighlightBox(g, (128 - itemW) / 2,
                        y - (Layout.ascent * 2 - Layout.ascent) / 2,
                        itemW, Layout.ascent * 2);
            }
            itemLayout.draw(g, 24, y);
            y += Layout.ascent * 2;
        }

        if (optionPhase == 1 && drawTransition(g, 0, 0)) {
            setNextScreen();
        }
        if (optionPhase != 1) {
            drawSoftKeys(g, softKeyImage, 0, 128 - buttonHalfWidth(softKeyImage), 160 - buttonHeight(softKeyImage));
        }
    }

    /**
     * Keys count only in phase 0. Keys 1 and 2 wrap the cursor; confirm runs the entry (resume,
     * sound, help, menu, exit); key 131072 resumes like entry 0.
     */
    private void handleOptionInput() {
        if (optionPhase == 0) {
            if (KeyInput.isHeld(1)) {
                if (optionCursor > 0) {
                    optionCursor--;
                } else {
                    optionCursor = textsFor(MenuText.optionMenu).length - 1;
                }
                return;
            }

            if (KeyInput.isHeld(2)) {
                if (optionCursor < textsFor(MenuText.optionMenu).length - 1) {
                    optionCursor++;
                } else {
                    optionCursor = 0;
                }
                return;
            }

            if (KeyInput.isHeld(1048576) || KeyInput.isHeld(65536)) {
                switch (optionCursor) {
                case 0:
                    // Resume sets screen directly, bypassing setNextScreen, so no phase is reset
                    // and previousScreen keeps its value.
                    if (optionSource == 0) {
                        screen = 0;
                        playMusic();
                    } else if (optionSource == 1) {
                        screen = 1;
                    }
                    break;

                case 1:
                    enableSound = !enableSound;
                    if (enableSound && sound != null) {
                        // Turning sound on plays track 1 once.
                        sound.play(1, 1);
                    }
                    break;

                case 2:
                    gameInfoFromOptions = true;
                    setNextScreen((byte) 10);
                    if (gameInfoText != null) {
                        gameInfoText.currentPage = 0;
                        gameInfoText.scrollOffset = 0;
                    }
                    break;

                case 3:
                    if (optionSource == 0) {
                        showDialog((byte) 3);
                    } else if (optionSource == 1) {
                        showDialog((byte) 6);
                    }
                    break;

                case 4:
                    if (optionSource == 0) {
                        showDialog((byte) 1);
                    } else if (optionSource == 1) {
                        showDialog((byte) 5);
                    }
                    break;

                default:
                    break;
                }
                return;
            }

            if (KeyInput.isHeld(131072)) {
                if (optionSource == 0) {
                    screen = 0;
                    playMusic();
                } else if (optionSource == 1) {
                    screen = 1;
                }
            }
        }
    }

    /**
     * @param source 0 when opened from the pet screen, 1 from a minigame
     */
    private void openOptions(byte source) {
        previousScreen = screen;
        screen = 4;
        optionSource = source;
        optionPhase = 0;
        optionCursor = 0;
    }

    /**
     * Skipped during a wipe; otherwise draws arrow frame 1 in the bottom left corner, bouncing
     * 0..5 pixels upward.
     */
    private void paintArrow(Graphics g) {
        if (!transitionDone) {
            return;
        }
        drawFrame(g, arrow, 1, 0, 160 - frameHeight(arrow) - arrowOffset);
        if (arrowBounce) {
            if (arrowOffset < 5) {
                arrowOffset++;
            } else {
                arrowBounce = false;
            }
        } else if (arrowOffset > 0) {
            arrowOffset--;
        } else {
            arrowBounce = true;
        }
    }

    /**
     * Frame bounds come as x0, y0, x1, y1, so the width is x1 - x0; 0 without an animation.
     */
    private static int animWidth(Animation anim) {
        if (anim != null) {
            int[] bounds = anim.getFrameData(anim.currentFrame);
            return bounds[2] - bounds[0];
        }
        return 0;
    }

    /**
     * Height is y1 - y0 of the current frame's bounds; 0 without an animation.
     */
    private static int animHeight(Animation anim) {
        if (anim != null) {
            int[] bounds = anim.getFrameData(anim.currentFrame);
            return bounds[3] - bounds[1];
        }
        return 0;
    }

    /**
     * Title, then the help text paged into rows that fit between the arrow areas; arrows show when
     * earlier or later pages exist, and only the back key is drawn.
     */
    private void drawGameInfo(Graphics g) {
        clearToMenuColor(g);
        int arrowWidth = frameWidth(arrowImage);
        int arrowHeight = frameHeight(arrowImage);
        drawTextLabel(g, textsFor(MenuText.mainMenu)[7], 0, arrowHeight * 2, 0, 128, 1, Layout.font, (byte) 3, true, smallFont);

        if (gameInfoText == null) {
            gameInfoText = new TextLayout(texts[19], 104, Layout.lineHeight,
                    (160 - Layout.lineHeight - arrowHeight * 4) / Layout.lineHeight,
                    Layout.font, true, mainFont);
            gameInfoText.setStyle((byte) 3, 0, 0xFFFFFF, 0);
        }
        gameInfoText.draw(g, 12, arrowHeight * 2 + Layout.rowHeight);
        resetScreen(g);
        if (gameInfoText.currentPage > 0) {
            drawFrame(g, arrowImage, 2, (128 - arrowWidth) / 2, arrowHeight / 2);
        }

        if (gameInfoText.currentPage < gameInfoText.pageCount - 1) {
            drawFrame(g, arrowImage, 1, (128 - arrowWidth) / 2, 160 - arrowHeight * 3 / 2);
        }
        drawSoftKeys(g, softKeyImage, -1, 128 - buttonHalfWidth(softKeyImage), 160 - buttonHeight(softKeyImage) - 1);
    }

    /**
     * Back returns to the menu, or to the options when opened from there; other keys page the
     * text.
     */
    private void handleGameInfoInput() {
        if (KeyInput.isHeld(131072)) {
            if (!gameInfoFromOptions) {
                setNextScreen((byte) 3);
                return;
            }
            gameInfoFromOptions = false;
            screen = 4;
            return;
        }
        if (gameInfoText != null) {
            gameInfoText.scroll((byte) 1);
        }
    }

    private void drawAboutMenu(Graphics g) {
        clearToMenuColor(g);
        int arrowWidth = frameWidth(arrowImage);
        int arrowHeight = frameHeight(arrowImage);
        drawTextLabel(g, textsFor(MenuText.mainMenu)[8], 0, arrowHeight * 2, 0, 128, 1, Layout.font, (byte) 3, true, smallFont);

        if (aboutText == null) {
            String[] textAboutMenu = textsFor(MenuText.aboutLines);
            textAboutMenu[9] = Panda.instance.getAppProperty("MIDlet-Version");
            aboutText = new TextLayout(textAboutMenu, 104, Layout.lineHeight,
                    (160 - Layout.lineHeight - arrowHeight * 4) / Layout.lineHeight,
                    Layout.font, true, mainFont);
            aboutText.setStyle((byte) 3, 0, 0xFFFFFF, 0);
        }
        aboutText.draw(g, 12, arrowHeight * 2 + Layout.rowHeight);
        resetScreen(g);
        if (aboutText.currentPage > 0) {
            drawFrame(g, arrowImage, 2, (128 - arrowWidth) / 2, arrowHeight / 2);
        }

        if (aboutText.currentPage < aboutText.pageCount - 1) {
            drawFrame(g, arrowImage, 1, (128 - arrowWidth) / 2, 160 - arrowHeight * 3 / 2);
        }

        drawSoftKeys(g, softKeyImage, -1, 128 - buttonHalfWidth(softKeyImage), 160 - buttonHeight(softKeyImage) - 1);
    }

    /**
     * Back returns to the menu; other keys page the text.
     */
    private void handleAboutInput() {
        if (KeyInput.isHeld(131072)) {
            setNextScreen((byte) 3);
            return;
        }
        if (aboutText != null) {
            aboutText.scroll((byte) 1);
        }
    }

    /**
     * Remembers the current screen and shows question type on screen 13.
     */
    private void showDialog(byte type) {
        previousScreen = screen;
        screen = 13;
        dialogType = type;
    }

    /**
     * Types 0 and 2 draw over the main menu, the others over the popup frame; the question sits
     * centred in a panel with both soft keys.
     */
    private void renderDialog(Graphics g) {
        resetScreen(g);
        String label = "";
        switch (dialogType) {
        case 0: // exit from the main menu
            drawMainMenu(g);
            label = texts[79];
            break;

        case 1:
        case 5:
            drawPopupBorder(g, renderer, popupCorner);
            label = texts[79];
            break;

        case 2: // a pet already exists
            drawMainMenu(g);
            label = texts[1];
            break;

        case 3:
        case 6:
            drawPopupBorder(g, renderer, popupCorner);
            label = texts[81];
            break;

        default:
            break;
        }

        drawPanel(g, 21, 40, 85, 80, false);
        TextLayout labelLayout = new TextLayout(label, 73, Layout.lineHeight, 74 / Layout.lineHeight,
                Layout.font, true, mainFont);
        labelLayout.setStyle((byte) 3, 0, 0xFFFFFF, 0);
        labelLayout.draw(g, 27, 43 + (74 - linesHeight(labelLayout, Layout.lineHeight)) / 2);
        drawSoftKeys(g, softKeyImage, 0, 128 - buttonHalfWidth(softKeyImage), 160 - buttonHeight(softKeyImage));
    }

    /**
     * Confirm: 0, 1 and 5 close the application, 2 discards the saved pet and opens name entry, 3
     * and 6 return to the menu. Back returns to the menu for 0 and 2 and to the options for the
     * rest.
     */
    private void handleDialogInput() {
        if (KeyInput.isHeld(1048576) || KeyInput.isHeld(65536)) {
            switch (dialogType) {
            case 0:
            case 1:
            case 5:
                Panda.instance.destroyApp(true);
                return;

            case 2:
                hasOwnPet = false;
                nameEntryMode = 1;
                setNextScreen((byte) 8);
                break;

            case 3: // back to the main menu
            case 6:
                if (pet.isDead) {
                    hasOwnPet = false;
                }
                // Setting screen 4 first makes setGameMode's change run through the options wipe;
                // game resources are freed at once, before mode 2 saves and loads the menu.
                screen = 4;
                setGameMode((byte) 2);
                releaseGameSprites();
                releaseMinigame();
                releaseSound();
                collectGarbage();
                return;

            default:
                break;
            }
            return;
        }
        if (KeyInput.isHeld(131072)) {
            switch (dialogType) {
            case 0:
            case 2:
                // Back from a menu question returns to the menu screen.
                previousScreen = screen;
                screen = 3;
                break;

            case 1:
            case 3:
            case 5:
            case 6:
                previousScreen = screen;
                screen = 4;
                return;

            default:
                break;
            }
        }
    }

    /**
     * Top box shows name and score, the lower box hunger, tiredness and mood as text with bars;
     * only the back key is drawn.
     */
    private void paintPetStatus(Graphics g) {
        drawPopupBorder(g, renderer, popupCorner);
        int x = sum(7, 0);
        int y = sum(7, 0);

        drawCorneredBox(g, renderer, statusPanelCorner, x, y, 114, 42);
        drawCorneredBox(g, renderer, statusPanelCorner, x, y + 42 + 4, 114, 100);

        int initialX = x + 4;
        int initialY = y + (42 - Layout.lineHeight * 2) / 2;

        TextLayout textLine = new TextLayout(texts[83] + ": "
                + pet.petName, 114, Layout.lineHeight, 1, Layout.font, true,
                mainFont);
        textLine.setStyle((byte) 0, 0, 0xFFFFFF, 0);
        textLine.draw(g, initialX, initialY);

        initialY += Layout.lineHeight;

        textLine = new TextLayout(texts[84] + ": "
                + pet.score, 114, Layout.lineHeight, 1, Layout.font, true,
                mainFont);
        textLine.setStyle((byte) 0, 0, 0xFFFFFF, 0);
        textLine.draw(g, initialX, initialY);

        int barGap = Layout.ascent / 2;
        // Centres three label and bar pairs in the 100-pixel box: e.g. lineHeight 10 and ascent 8
        // give barGap 4 and statY = 53 + (100 - 52) / 2 = 77.
        int statY = 53 + (100 - (Layout.lineHeight * 3 + barGap * 3 + Layout.lineHeight)) / 2;

        textLine = new TextLayout(texts[90] + ": "
                + pet.hunger + "%", 114, Layout.lineHeight, 1, Layout.font, true,
                mainFont);
        textLine.setStyle((byte) 0, 0, 0xFFFFFF, 0);
        textLine.draw(g, 21, statY);
        statY += Layout.lineHeight;
        drawStatBar(g, 21, statY, 85, pet.hunger);
        statY += Layout.lineHeight / 2 + barGap;

        textLine = new TextLayout(texts[92] + ": "
                + pet.tiredness + "%", 114, Layout.lineHeight, 1, Layout.font,
                true, mainFont);
        textLine.setStyle((byte) 0, 0, 0xFFFFFF, 0);
        textLine.draw(g, 21, statY);
        statY += Layout.lineHeight;
        drawStatBar(g, 21, statY, 85, pet.tiredness);
        statY += Layout.lineHeight / 2 + barGap;

        textLine = new TextLayout(texts[89] + ": "
                + pet.mood + "%", 114, Layout.lineHeight, 1, Layout.font, true,
                mainFont);
        textLine.setStyle((byte) 0, 0, 0xFFFFFF, 0);
        textLine.draw(g, 21, statY);
        drawStatBar(g, 21, statY + Layout.lineHeight, 85, pet.mood);

        drawSoftKeys(g, softKeyImage, -1, 128 - buttonHalfWidth(softKeyImage) - 5, 160 - buttonHeight(softKeyImage) - 5);
    }

    /** Draws a progress bar filled to the given percentage */
    private static void drawStatBar(Graphics g, int x, int y, int w,
                                    int percent) {
        // Bar height is half the ascent; the fill is (w - 2) * percent / 100, e.g. 41 pixels for
        // 50 percent in an 85-pixel bar.
        int h = Layout.ascent / 2;
        g.setColor(0x30466F);
        g.fillRect(x, y, w, h);
        g.setColor(0x9EFFD8);
        g.fillRect(x + 1, y + 1, (w - 2) * percent / 100, h - 2);
    }

    /**
     * Draws a framed box with the corner image mirrored into all four corners.
     */
    public static void drawCorneredBox(Graphics g, Renderer rm, Image corner, int fx, int fy,
                                       int fw, int fh) {
        // Draws a two-pixel border, then the corner image plain at top left and through the
        // renderer at the other three corners, each with its own transform code after the source
        // rectangle is set to the whole image.
        g.setColor(0x339966);
        g.fillRect(fx, fy, fw, fh);
        g.setColor(0xFFFFAA);
        g.fillRect(fx + 2, fy + 2, fw - 4, fh - 4);
        if (corner != null) {
            int imgw = corner.getWidth();
            int imgh = corner.getHeight();
            g.drawImage(corner, fx, fy, 0);
            rm.setSourceRect(0, 0, imgw, imgh);
            rm.drawImage(corner, fx + fw - imgw, fy, 8192);
            rm.drawImage(corner, fx, fy + fh - imgh, 16384);
            rm.drawImage(corner, fx + fw - imgw, fy + fh - imgh, 180);
        }
    }

    /**
     * Two one-pixel lines two pixels apart, drawn with the clip reset.
     */
    private static void drawSeparator(Graphics g, int x, int y, int width) {
        resetScreen(g);
        g.setColor(0x6666CC);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y + 2, x + width, y + 2);
    }

    //Initiate the high score board
    private void initScores() {
        // Fills the board with the default scores and the name "AAAAA".
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = defaultScores[i];
            highScoreNames[i] = "AAAAA";
        }
    }

    //Checking the ranking of the score
    private void findRank() {
        // Finds the first entry the score beats strictly: with 800..100 on the board, 650 fails on
        // 800 and 700 and beats 600, so rankPosition is 3. A tie does not beat an entry.
        isNewHighScore = false;
        rankPosition = 0;
        for (int i = 0; i < highScores.length; i++) {
            rankPosition++;
            if (pet.score > highScores[i]) {
                isNewHighScore = true;
                return;
            }
        }
    }

    //insert the new score into highscore board
    private void insertScore() {
        // Shifts entries below the rank down one place, dropping the last: for rank 3, slots 7..3
        // take the values of 6..2, and slot 2 receives the pet's score and name.
        findRank();
        if (isNewHighScore) {
            for (int i = highScores.length - 1; i > rankPosition - 1; i--) {
                highScores[i] = highScores[i - 1];
                highScoreNames[i] = highScoreNames[i - 1];
            }
            highScores[rankPosition - 1] = pet.score;
            highScoreNames[rankPosition - 1] = pet.petName;
        }
    }

    //Save the scores
    private void saveHighScores() {
        // Writes each entry as "point" + i and "name" + i into the "highScore" record; failures
        // are ignored.
        SaveStore store = new SaveStore();
        try {
            store.openStore("highScore");
            for (int i = 0; i < highScores.length; i++) {
                store.putString("point" + i, "" + highScores[i]);
                store.putString("name" + i, highScoreNames[i]);
            }
            store.save();
        } catch (Exception e) {
        }
    }

    /**
     * A missing "name0" means nothing was saved, so the defaults are used; otherwise all eight
     * entries are read, missing points as 0.
     */
    private void loadHighScores() {
        SaveStore store = new SaveStore();
        try {
            store.openStore("highScore");
            if (SaveStore.getString("name0") == null) {
                initScores();
            } else {
                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = SaveStore.getInt("point" + i, 0);
                    highScoreNames[i] = SaveStore.getString("name" + i);
                }
            }
            store.save();
        } catch (Exception e) {
        }
    }

    /**
     * @param g
     */
    private void drawHighScores(Graphics g) {
        // Rank, name and score columns: the rank column is as wide as texts[82] plus 4 and the
        // rest is split evenly. visibleScoreRows rows, 1.5 line heights apart, start 1.5 lines
        // below the header, and arrows mark rows above or below the window of eight.
        int arrowWidth = frameWidth(arrow);
        int arrowHeight = frameHeight(arrow);
        int y = 12 + arrowHeight * 2;
        int lineHeight = Layout.lineHeight;
        clearToMenuColor(g);

        TextLayout textLayoutItem = new TextLayout(textsFor(MenuText.mainMenu)[4], 128, Layout.rowHeight,
                1, Layout.font, true, smallFont);
        textLayoutItem.setStyle((byte) 3, 0, 0xFFFFFF, 0);
        textLayoutItem.draw(g, 0, y);

        y += Layout.rowHeight;
        int rankWidth = textWidth(texts[82], mainFont, Layout.font);
        textLayoutItem = new TextLayout(texts[82],
                rankWidth + 4, Layout.lineHeight, 1, Layout.font,
                true, mainFont);
        textLayoutItem.setStyle((byte) 3, 0, 0xFFFFFF, 0);
        textLayoutItem.draw(g, 0, y);

        textLayoutItem = new TextLayout(texts[83],
                (128 - (rankWidth + 4)) / 2, Layout.lineHeight, 1, Layout.font,
                true, mainFont);
        textLayoutItem.setStyle((byte) 3, 0, 0xFFFFFF, 0);
        textLayoutItem.draw(g, rankWidth + 4, y);

        textLayoutItem = new TextLayout(texts[84],
                (128 - (rankWidth + 4)) / 2, Layout.lineHeight, 1, Layout.font,
                true, mainFont);
        textLayoutItem.setStyle((byte) 3, 0, 0xFFFFFF, 0);
        textLayoutItem.draw(g, rankWidth + 4 + (128 - (rankWidth + 4)) / 2, y);

        int begin = y + Layout.lineHeight * 3 / 2;
        visibleScoreRows = (120 - Layout.rowHeight - arrowHeight * 2 - Layout.lineHeight * 5 / 2)
                / (lineHeight + lineHeight / 2);
        for (int i = 0; i < visibleScoreRows; i++) {
            if (i < 8) {
                drawTextLabel(g, "" + (i + scoreScroll + 1) + ".", 0, begin, 0, rankWidth + 4, 1,
                        Layout.font, (byte) 3, true, mainFont);
                drawTextLabel(g, highScoreNames[i + scoreScroll], rankWidth + 4, begin, 0,
                        (128 - (rankWidth + 4)) / 2, 1, Layout.font, (byte) 3, true, mainFont);
                drawTextLabel(g, formatScore(highScores[i + scoreScroll]),
                        rankWidth + 4 + (128 - (rankWidth + 4)) / 2, begin, 0,
                        (128 - (rankWidth + 4)) / 2, 1, Layout.font, (byte) 3, true, mainFont);
                begin += Layout.lineHeight + Layout.lineHeight / 2;
            }
        }
        if (scoreScroll > 0) {
            drawFrame(g, arrow, 2, (128 - arrowWidth) / 2, arrowHeight / 2);
        }
        if (visibleScoreRows + scoreScroll < 8) {
            drawFrame(g, arrow, 1, (128 - arrowWidth) / 2, 160 - arrowHeight * 3 / 2);
        }

        drawSoftKeys(g, softKeyImage, -1, 128 - buttonHalfWidth(softKeyImage), 160 - buttonHeight(softKeyImage) - 1);
    }

    /**
     * Back returns to the saved screen, making the menu interactive; keys 1 and 2 scroll within
     * 0..8 - visibleScoreRows.
     */
    private void handleHighScoresInput() {
        if (KeyInput.isHeld(131072)) {
            screen = previousScreen;
            if (screen == 3) {
                menuPhase = 1;
            }
        } else if (KeyInput.isHeld(1)) {
            if (scoreScroll > 0) {
                scoreScroll--;
            }
        } else if (KeyInput.isHeld(2)) {
            if (scoreScroll + visibleScoreRows < 8) {
                scoreScroll++;
            }
        }
    }

    //String output to be consistent with "0,000"
    private static String formatScore(int score) {
        // Inserts a comma after the first group and after every three digits that follow, except
        // at the end: 1234567 gives "1,234,567", 12345 gives "12,345" and 800 stays "800".
        String s = "";
        String digits = "" + score;
        int firstGroup = firstGroupLength(digits);
        for (int i = 0; i < digits.length(); i++) {
            s = s + digits.substring(i, i + 1);
            if (i + 1 >= firstGroup
                    && (i + 1 - firstGroup) % 3 == 0
                    && i + 1 < digits.length()) {
                s = s + ",";
            }
        }

        return s;
    }

    /** Length of the leading digit group before the first thousands separator */
    private static int firstGroupLength(String a) {
        // E.g. 5 digits give 2 and 6 digits give 3, so a full group is never empty.
        int i = a.length() % 3;
        if (i == 0) {
            return 3;
        }
        return i;
    }

    /**
     * Reads the store URL and high-score URL properties; hasUrl is false on any failure.
     */
    private void loadAppProperties() {
        try {
            if (Panda.instance != null) {
                ecapUrl = Panda.instance.getAppProperty("URL_ECAP_GMG");
            }
            if (ecapUrl != null && !ecapUrl.equals("0") && !ecapUrl.equals("")
                    && !ecapUrl.equals("null")) {
                hasUrl = true;
            } else {
                hasUrl = false;
            }

            hsOnlineUrl = Panda.instance.getAppProperty("URL_HS_ONLINE");
        } catch (Exception e) {
            e.printStackTrace();
            hasUrl = false;
        }
    }

    //Fill back the main image with pure color
    private static void clearToMenuColor(Graphics g) {
        clearScreen(g, 0xA9D742);
    }

    /**
     * Nested fills frame the whole screen like drawPanel, the corner image is placed in all four
     * corners, and the soft-key animations go just inside the bottom corners.
     */
    private static void drawPopupBorder(Graphics g, Renderer rm, Image corner) {
        clearScreen(g, 0xFFFFFF);
        g.setColor(0);
        g.fillRect(1, 1, 126, 158);
        g.setColor(0x33CC54);
        g.fillRect(2, 2, 124, 156);
        g.setColor(0);
        g.fillRect(4, 4, 120, 152);
        g.setColor(0xFFFFAA);
        g.fillRect(5, 5, 118, 150);
        g.setColor(0xAACC66);
        g.fillRect(7, 7, 114, 146);
        if (corner != null) {
            int width = corner.getWidth();
            int height = corner.getHeight();
            g.drawImage(corner, 0, 0, 0);
            rm.setSourceRect(0, 0, width, height);
            rm.drawImage(corner, 128 - width, 0, 8192);
            rm.drawImage(corner, 0, 160 - height, 16384);
            rm.drawImage(corner, 128 - width, 160 - height, 180);
        }
        drawSoftKeyAnims(g, 128 - softKeyAnimWidth - 7, 153 - softKeyAnimHeight, 7, 7);
    }

    /**
     * Keeps an existing player, so the menu can reuse the one already playing.
     */
    private void initMenuSound() {
        if (sound == null) {
            soundFiles = new String[] { "/res/sound/menu.mid" };
            soundParams = new int[][] { { 0, 0, 0 } };
            soundLoops = new boolean[] { true };
            sound = new SoundPlayer(soundFiles, soundParams, soundLoops, true);
        }
    }

    /**
     * Shuts down and always drops the player.
     */
    private void closeSound() {
        if (sound != null) {
            sound.shutdown();
        }
        sound = null;
    }

    /**
     * Track 0 is the level's music, looping; track 1 is a tip sound played once.
     */
    private void initGameSound() {
        soundFiles = new String[] { "/res/sound/panda" + pet.level + ".mid",
                "/res/sound/tip.mid" };
        soundParams = new int[][] { { 0, 0, 0 }, { 1, 0, 0 } };
        soundLoops = new boolean[] { true, false };
        sound = new SoundPlayer(soundFiles, soundParams, soundLoops, true);
    }

    /**
     * Shuts down and drops the player, collecting garbage only when one existed.
     */
    private void releaseSound() {
        if (sound != null) {
            sound.shutdown();
            sound = null;
            collectGarbage();
        }
    }

    /**
     * Starts track 0 looping, only when sound is on.
     */
    private void playMusic() {
        if (sound != null && enableSound) {
            sound.play(0, -1);
        }
    }

    /**
     * Stops the music without releasing the player.
     */
    private void stopMusic() {
        if (sound != null) {
            sound.stop();
        }
    }

    /**
     * Hiding the canvas saves the screen, shows pause card 17 and stops all sound; skipped on 9
     * and 17 so a second call does not overwrite previousScreen with 17.
     */
    public final void hideNotify() {
        if (screen != 9 && screen != 17) {
            previousScreen = screen;
            screen = 17;
            if (sound != null) {
                sound.stopAll();
            }
        }
    }

    /**
     * Nothing resumes here; the pause card waits for a key.
     */
    public final void showNotify() {
    }

    /**
     * Text longer than messageRows starts below the top arrow, shorter text is centred in the
     * 80-pixel panel; arrows mark earlier and later pages.
     */
    private void drawMessage(Graphics g) {
        int arrowH = frameHeight(arrowImage);
        int arrowW = frameWidth(arrowImage);
        drawPanel(g, 3, 40, 122, 80, true);
        if (messageText.pageData.length > messageRows) {
            messageText.draw(g, 9, 42 + arrowH);
        } else {
            messageText.draw(g, 9, 40 + (80 - linesHeight(messageText, Layout.lineHeight)) / 2);
        }
        if (messageText.currentPage > 0) {
            drawFrame(g, arrowImage, 2, 3 + (122 - arrowW) / 2, 40 + arrowH / 2);
        }
        if (messageText.currentPage < messageText.pageCount - 1) {
            drawFrame(g, arrowImage, 1, 3 + (122 - arrowW) / 2, 120 - arrowH * 3 / 2);
        }
    }

    /**
     * Switches the pet screen to the message box; e.g. arrow height 8 and line height 10 give (76
     * - 16) / 10 = 6 rows.
     */
    private void showMessage(String message) {
        subPhase = 7;
        int arrowH = frameHeight(arrowImage);
        messageRows = (76 - arrowH * 2) / Layout.lineHeight;
        messageText = new TextLayout(message, 110, Layout.lineHeight, messageRows,
                Layout.font, true, mainFont);
        messageText.setStyle((byte) 3, 0, 0xFFFFFF, 0);
    }

    /** Draws a text line that scrolls horizontally through the given area */
    private static void drawScrollingText(Graphics g, String text, BitmapFont font, int x, int y, int w, int h) {
        // The clip is inset by one "W" width on each side; the offset grows by one pixel per call
        // until it passes the text width, then jumps to -w so the text re-enters from the right.
        if (font != null) {
            font.setClipArea(true, x + font.measure("W".toCharArray()), y,
                    w - font.measure("W".toCharArray()) * 2, h);
            font.drawString(g, text, x - scrollOffset, y, Graphics.TOP | Graphics.LEFT);
        }
        if (scrollOffset < textWidth(text, font, Layout.font)) {
            scrollOffset++;
            return;
        }
        scrollOffset = -w;
    }

    /**
     * A negative x hides that animation.
     */
    private static void drawSoftKeyAnims(Graphics g, int leftX, int leftY, int rightX, int rightY) {
        if (leftSoftKeyAnim != null && leftX >= 0) {
            leftSoftKeyAnim.drawAndAdvance(g, leftX, leftY);
        }
        if (rightSoftKeyAnim != null && rightX >= 0) {
            rightSoftKeyAnim.drawAndAdvance(g, rightX, rightY);
        }
    }

    /**
     * Same corner technique as drawCorneredBox, using the highlight corner and the renderer
     * fetched for the current frame.
     */
    private static void drawHighlightBox(Graphics g, int fx, int fy, int fw, int fh) {
        g.setColor(0x339966);
        g.fillRect(fx, fy, fw, fh);
        g.setColor(0xFFFF55);
        g.fillRect(fx + 2, fy + 2, fw - 4, fh - 4);
        if (highlightCorner != null) {
            int imgw = highlightCorner.getWidth();
            int imgh = highlightCorner.getHeight();
            g.drawImage(highlightCorner, fx, fy, 0);
            renderer.setSourceRect(0, 0, imgw, imgh);
            renderer.drawImage(highlightCorner, fx + fw - imgw, fy, 8192);
            renderer.drawImage(highlightCorner, fx, fy + fh - imgh, 16384);
            renderer.drawImage(highlightCorner, fx + fw - imgw, fy + fh - imgh, 180);
        }
    }
}
