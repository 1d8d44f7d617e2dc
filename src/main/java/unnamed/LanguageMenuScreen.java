/*
 * Runs a first-start sequence: a splash image on a two-second timer, then a grid of five language
 * entries, then a prompt that turns music and sound on or off while two panels slide in and out,
 * then a loading image on a second two-second timer before switching to LevelMenuScreen. The state
 * field drives update, paint and both input methods. advanceState performs every move to the next
 * state, releasing the previous state's images and sprites and loading the next ones, so paint
 * only reads resources that the current state has loaded. update counts the timer down in states 0
 * and 3, bounces bobOffset in state 1, and moves the panels in state 2, and it requests a repaint
 * on every call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class LanguageMenuScreen implements Screen {

    /**
     * Used to request repaints and, at the end, to replace this screen with the next one.
     */
    private GameCanvas canvas;

    /** game logic vars. **/
    private long timer;
    private int state;

    /** rendering vars. **/
    private Sprite itemSprite;
    /**
     * Drawn with frame 0 normally and frame 1 while action 5 is held in state 1.
     */
    private Sprite arrowSprite;
    /**
     * Indexed from moveSelection's confirm case, which shifts selections 3 and 4 to entries 4 and
     * 5, so entry 3 is never passed to setLanguage.
     */
    private static String[] languageCodes = {
        "en", "de", "fr", "tr", "es", "pt"
    };
    // sprite frame for each language entry; entry 3 is never drawn
    private static final int[] frameOrder = { 5, 4, 1, 0, 3, 2 };
    /**
     * Five grid positions filled row by row: index i sits in column i % 2 and row i / 2, so index
     * 4 is alone in the left column of the third row.
     */
    private Rect[] itemRects = new Rect[5];
    /**
     * Index into itemRects, kept within 0 to 4 by moveSelection.
     */
    private int selectedIndex;
    private int bobOffset;
    /**
     * Set from the item sprite's width: for a 20-pixel sprite bobStep is 80 and bobRange is 640.
     */
    private int bobRange;
    private int bobStep;

    private int arrowFrame;

    /**
     * Prompt panel, created in the move from state 1 to 2 and null before that.
     */
    private ScrollPanel scroller;
    private Rect[] scrollBounds = new Rect[2];
    /**
     * Pixels each panel moves per update; a 240-pixel-wide screen gives 6.
     */
    private int scrollStep;

    /**
     * bgX1 is the left panel's x and bgX2 the right panel's x; both start off screen and slide to
     * 0 and rightBoundInset.
     */
    private int bgX1;
    private int bgX2;
    private int bgY;
    /**
     * leftBound puts the left panel just past the left edge, rightBound puts the right panel just
     * past the right edge, and rightBoundInset is where the right panel rests flush with the right
     * edge.
     */
    private int leftBound;
    private int rightBoundInset;
    private int rightBound;
    /**
     * scrollingLeft is set while the panels slide in, scrollingRight while they slide out.
     */
    private boolean scrollingLeft;
    private boolean scrollingRight;

    /**
     * Only stores the canvas; every resource is loaded in load and advanceState.
     */
    public LanguageMenuScreen(final GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    public void load() {
        // The sound is stopped if it is already playing, so entering this screen always starts it
        // from the beginning.
        GameCanvas.sound.stop();
        GameCanvas.sound.play(6, 1);

        // splash image shown while the timer runs
        Resources.loadImage(1);
        state = 0;
        // Starts the two-second splash timer counted down by update's default branch.
        timer = 2000;
    }

    public void unload() {
        Resources.release();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void update(final long elapsedMillis) {
        switch (state) {
            // 0 splash
            // 1 language selection
            // 2 panels sliding and prompt
            // 3 loading
            case 1:
                // bounce between 0 and bobRange
                bobOffset += bobStep;
                // Both checks use the end values themselves, so with step 80 and range 640 the
                // offset runs 80, 160 up to 640, then reverses back down to 0 and reverses again.
                if (bobOffset <= 0 || bobOffset >= bobRange) {
                    bobStep = -bobStep;
                }
                break;

            case 2:
                // slide both panels in
                if (scrollingLeft) {
                    boolean arrived = true;
                    // The left panel stops exactly at 0: from -4 with step 6, -4 + 6 is not below
                    // 0, so it is set to 0 instead of 2.
                    if (bgX1 + scrollStep < 0) {
                        arrived = false;
                        bgX1 += scrollStep;
                    } else {
                        bgX1 = 0;
                    }

                    if (bgX2 - scrollStep > rightBoundInset) {
                        arrived = false;
                        bgX2 -= scrollStep;
                    } else {
                        bgX2 = rightBoundInset;
                    }

                    // Only when both panels are in place does the slide end, after which
                    // handleInput starts accepting the soft keys.
                    if (arrived) {
                        scrollingLeft = false;
                    }
                }

                // slide both panels out, then move on
                if (scrollingRight) {
                    boolean arrived = true;
                    if (bgX1 - scrollStep > leftBound) {
                        arrived = false;
                        bgX1 -= scrollStep;
                    } else {
                        bgX1 = leftBound;
                    }

                    if (bgX2 + scrollStep < rightBound) {
                        arrived = false;
                        bgX2 += scrollStep;
                    } else {
                        bgX2 = rightBound;
                    }

                    // Reaching both off-screen targets is the only way out of state 2.
                    if (arrived) {
                        scrollingRight = false;
                        advanceState();
                    }
                }

                // The prompt panel animates in the same update as the panel slides, but only while
                // visible and expanding or collapsing.
                if (scroller.visible
                        && (scroller.expanding || scroller.collapsing)) {
                    scroller.animate();
                }

                break;

            // Covers states 0 and 3: with 2000 ms and 50 ms per update, 40 updates bring the timer
            // to 0 and the 41st advances the state.
            default:
                if (timer > 0) {
                    timer -= elapsedMillis;
                } else {
                    advanceState();
                }
        }

        canvas.repaint();
    }

    /*
     * advance the state.
     */
    private void advanceState() {
        switch (state) {
            case 0:
                // The splash image is released before the menu images and sprites are loaded.
                // paint for state 1 relies on images 5–7 being loaded through drawBackground.
                Resources.unloadImages();
                Resources.loadImages(
                        new int[] {
                            5, 6, 7
                        }
                );
                Resources.loadSprite(2);
                itemSprite = Resources.sprites[2];
                Resources.loadSprite(1);
                arrowSprite = Resources.sprites[1];

                selectedIndex = 0;
                // two columns, three rows of entries
                final int w = itemSprite.getWidth();
                final int h = itemSprite.getHeight();
                // Three equal gaps around two columns: a 240-pixel screen with 60-pixel entries
                // gives 40, so the columns start at x 40 and 140.
                final int hSpacing = (GameCanvas.screenWidth - (w << 1)) / 3;
                // Four gaps around three rows: a 320-pixel screen with 60-pixel entries gives 35,
                // so the rows start at y 35, 130 and 225.
                final int vSpacing = (GameCanvas.screenHeight - (h * 3)) / 4;

                for (int i = 0; i < 5; ++i) {
                    itemRects[i] =
                            new Rect(
                                    hSpacing + ((i % 2) * (w + hSpacing)),
                                    vSpacing + ((i / 2) * (h + vSpacing)),
                                    w,
                                    h
                            );
                }

                bobOffset = 0;
                bobStep = itemSprite.getWidth() << 2;
                bobRange = bobStep << 3;

                arrowFrame = 0;

                state = 1;
                break;

            case 1:
                // The language sprites are released before the panel sprite is loaded. From here
                // on paint uses only Resources.sprites[0], not itemSprite or arrowSprite.
                Resources.unloadSprite(2);
                Resources.unloadSprite(1);
                Resources.loadSprites(
                        new int[] {
                            0
                        }
                );

                Resources.loadFont(1);
                final int PADDING = Resources.fonts[1].getHeight();
                scroller = new ScrollPanel(
                        Config.panelFill,
                        Config.panelBorder);

                // The first value is seven-eighths of the shorter screen side (240 by 320 gives
                // 240 - 30 = 210), the second is two font heights and the third is half the screen
                // height less one font height.
                scroller.layout(
                        (GameCanvas.screenWidth < GameCanvas.screenHeight)
                        ? GameCanvas.screenWidth - (GameCanvas.screenWidth >> 3)
                        : GameCanvas.screenHeight - (GameCanvas.screenHeight >> 3),
                        (PADDING << 1),
                        (GameCanvas.screenHeight >> 1) - PADDING);

                scroller.show();

                // Font 0 and texts 0 are needed before state 2 paints, which draws entry 3 of
                // texts[0].
                Resources.loadFont(0);
                Resources.loadTexts(0);

                int panelW = Resources.sprites[0].getWidth();
                int panelH = Resources.sprites[0].getHeight();
                rightBoundInset = GameCanvas.screenWidth - panelW;
                leftBound = -panelW;
                rightBound = GameCanvas.screenWidth;

                // Both panels sit on the bottom edge of the screen.
                bgY = GameCanvas.screenHeight - panelH;

                // both panels start off screen
                bgX1 = leftBound;
                bgX2 = rightBound;

                // The panels' resting rectangles, left one at x 0 and right one at
                // rightBoundInset.
                scrollBounds = new Rect[2];
                scrollBounds[0] =
                        new Rect(0, bgY, panelW, panelH);
                scrollBounds[1] =
                        new Rect(rightBoundInset, bgY, panelW, panelH);

                scrollStep = GameCanvas.screenWidth / 40;

                selectedIndex = 0;
                // Starts the slide-in on the next update; until it ends, handleInput ignores the
                // soft keys.
                scrollingLeft = true;

                state = 2;
                break;

            // Reached after the slide-out; shows the loading image for another two seconds.
            case 2:
                Resources.loadImage(4);
                state = 3;

                timer = 2000;
                break;

            case 3:
                // Replaces this screen, after which this screen's update and paint are no longer
                // reached from the canvas.
                canvas.setScreen(
                        new LevelMenuScreen(
                                canvas, 0, 0, 0));
                break;
        }
    }

    public void paint(Graphics g) {
        switch (state) {
            case 0:
                g.setColor(0x00FFFFFF);
                g.fillRect(
                        0,
                        0,
                        GameCanvas.screenWidth,
                        GameCanvas.screenHeight);

                g.drawImage(
                        Resources.images[1],
                        GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1,
                        Graphics.VCENTER | Graphics.HCENTER
                );
                break;

            case 1:
                drawBackground(g);

                // first three entries
                for (int i = 0; i < 3; ++i) {
                    itemSprite.setFrame(frameOrder[i]);
                    itemSprite.setPosition(
                            itemRects[i].x,
                            itemRects[i].y);

                    itemSprite.paint(g);
                }

                // last two entries, skipping frameOrder[3]
                for (int i = 4; i < 6; ++i) {
                    itemSprite.setFrame(frameOrder[i]);
                    itemSprite.setPosition(
                            itemRects[i - 1].x,
                            itemRects[i - 1].y);

                    itemSprite.paint(g);
                }

                // Places the arrow against the selected entry's right() and bottom(), so it
                // follows every change made by moveSelection.
                arrowSprite.setFrame(arrowFrame);
                arrowSprite.setPosition(
                        itemRects[
                        selectedIndex].right()
                        - arrowSprite.getWidth(),
                        itemRects[
                        selectedIndex].bottom());

                arrowSprite.paint(g);
                break;

            case 2:
                // Drawn in order: background, prompt panel and its text, then the two sliding
                // panels on top.
                drawBackground(g);
                if (scroller.visible) {
                    scroller.paint(g);

                    // The text's top is half a font height above the screen middle, so its line is
                    // centred vertically as well as horizontally.
                    Resources.fonts[1].drawChars(
                            g,
                            Resources.texts[0].get(
                                    3).toCharArray(),
                            GameCanvas.screenWidth >> 1,
                            (GameCanvas.screenHeight >> 1)
                                    - (Resources.fonts[1].getHeight()
                                    >> 1),
                            Graphics.TOP | Graphics.HCENTER);

                    // Restores a full-screen clip before the panels are drawn, so they are not
                    // limited by any clip left set during the prompt drawing.
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }

                // One sprite serves both panels: frame 0 at bgX1 for the left one and frame 1 at
                // bgX2 for the right one, with the frame set before each paint.
                Resources.sprites[0].setFrame(0);
                Resources.sprites[0].setPosition(bgX1, bgY);
                Resources.sprites[0].paint(g);

                Resources.sprites[0].setFrame(1);
                Resources.sprites[0].setPosition(bgX2, bgY);
                Resources.sprites[0].paint(g);

                break;
            case 3:
                drawBackground(g);

                g.drawImage(
                        Resources.images[4],
                        0,
                        0,
                        Graphics.TOP | Graphics.LEFT
                );
                break;

            default:
                break;
        }
    }

    /*
     * draws the background for this screen.
     */
    private static void drawBackground(final Graphics g) {
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        g.drawImage(
                Resources.images[5],
                0,
                GameCanvas.screenHeight - ((Resources.images[6].getHeight() >> 1)
                + Resources.images[5].getHeight()),
                Graphics.TOP | Graphics.LEFT
        );

        g.drawImage(
                Resources.images[6],
                0,
                GameCanvas.screenHeight - Resources.images[6].getHeight(),
                Graphics.TOP | Graphics.LEFT
        );

        g.drawImage(
                Resources.images[7],
                GameCanvas.screenWidth - Resources.images[7].getWidth(),
                GameCanvas.screenHeight - Resources.images[7].getHeight(),
                Graphics.TOP | Graphics.LEFT
        );
    }

    public void handleInput() {
        switch (state) {
            case 1:
                if (Input.isActionPressed(5)) {
                    arrowFrame = 1;
                }
                break;

            case 2:

                // Also blocks a second answer during the slide-out, since scrollingRight stays set
                // until the panels are off screen.
                if (scrollingLeft || scrollingRight) {
                    return;
                }

                // left soft key answers yes
                if (Input.isKeyPressed(-6)) {
                    // Both answers clear firstLaunch and differ only in the value given to the
                    // music and sound settings and the sound player.
                    Options.firstLaunch = false;
                    Options.musicEnabled = true;
                    Options.soundEnabled = true;

                    GameCanvas.sound.setEnabled(true);
                    GameCanvas.sound.setEffectsEnabled(true);
                    scroller.hide();

                    // Starts the slide-out; update advances to the loading state once both panels
                    // reach their off-screen bounds.
                    scrollingRight = true;
                // right soft key answers no
                } else if (Input.isKeyPressed(-7)) {
                    Options.firstLaunch = false;
                    Options.musicEnabled = false;
                    Options.soundEnabled = false;

                    GameCanvas.sound.setEnabled(false);
                    GameCanvas.sound.setEffectsEnabled(false);

                    scroller.hide();

                    scrollingRight = true;
                }

                break;

            default:
                break;
        }
    }

    /*
     * handle navigation for this screen.
     */
    public void handleKeyRelease() {
        switch (state) {
            case 1:
                // Undoes the pressed arrow frame that handleInput set while action 5 was held.
                if (arrowFrame > 0) {
                    arrowFrame = 0;
                }

                if (Input.isActionPressed(3)) {
                    moveSelection(0);

                } else if (Input.isActionPressed(4)) {
                    moveSelection(1);

                } else if (Input.isActionPressed(1)) {
                    moveSelection(2);

                } else if (Input.isActionPressed(2)) {
                    moveSelection(3);

                } else if (Input.isActionPressed(5)) {
                    moveSelection(4);
                }
                break;

            default:
                break;
        }
    }

    /*
     * moves the selection in the language menu.
     *
     * @param dir  the direction to move the selection.
     */
    private void moveSelection(final int dir) {
        switch (dir) {
            case 0:  // left
                // Only odd indices, the right column, can move left.
                if (selectedIndex % 2 == 1) {
                    --selectedIndex;
                }
                break;

            case 1:  // right
                // Index 4 is alone in its row, so only even indices below 4 can move right.
                if ((selectedIndex % 2 == 0)
                        && (selectedIndex < 4)) {
                    ++selectedIndex;
                }
                break;

            case 2:  // up
                // From index 1 this gives -1, clamped to 0, so up from the top-right entry lands
                // on the top-left one.
                if (selectedIndex > 0) {
                    selectedIndex -= 2;
                }

                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                break;

            case 3:  // down
                // From index 3 this gives 5, clamped to 4, so down from the middle-right entry
                // lands on the single bottom entry.
                if (selectedIndex < 4) {
                    selectedIndex += 2;
                }

                if (selectedIndex > 4) {
                    selectedIndex = 4;
                }
                break;

            case 4:  // confirm
                // entries from index 3 on skip languageCodes[3]
                if (selectedIndex < 3) {
                    Resources.setLanguage(
                            languageCodes[selectedIndex]);
                } else {
                    Resources.setLanguage(
                            languageCodes[selectedIndex + 1]);
                }

                advanceState();
                break;
        }
    }
}
