import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
    static int[] intData;
    static long frameDelay;
    static byte[] byteData;
    static final byte[] laneOffsets;
    static final byte[] constData;
    static int counter;
    static byte[] byteBuffer;
    static short[] shortTable;
    static short[] shortBuffer;
    static final byte[] frameOffsets;
    static int viewOffsetY;
    static int timer;
    static boolean[] flags = new boolean[56];
    static byte[][] byteMatrix;
    static short[] shortList;
    static Stack actionQueue;
    static Image bufferImage;
    static Image auxImage;
    static Graphics bufferGraphics;
    static int auxValue;
    static byte[][] spriteMasks;
    static byte[] spriteHeights;
    static byte[][] spriteData;
    static byte[] spriteWidths;
    static byte auxByte;
    static short[] shortData;
    static int offsetX;
    static int offsetY;
    static short shortValue;
    static short[] wordTable;
    static short[][] shortMatrix;
    static byte[][] shapeColumnRows;
    static byte flagByte;
    static int[] intTable;
    static long frameCounter;
    static long savedFrameCounter;
    static int currentLane;
    static int tickCount;
    static byte selectedCharacter;
    static byte modeByte;
    static int scrollX;
    static int scrollY;
    static int menuPage;
    static int fontColor;
    static int stateCounter;
    static byte stateByte;
    static int moveLock;
    static int stateValue;
    static int targetY;
    static int loadValue;
    static byte[] actionBuffer;
    static int previousSelection;
    static Graphics graphics;
    static byte[][] tileAttributes;
    static byte[] tileHeights;
    static byte[][] tileData;
    static byte[] tileWidths;
    static byte[] optionCounts;
    static byte[] optionValues;
    static int returnScreen;
    static Image loadingImage;
    static Image[] characterImages;
    static Sprite overlaySprite;
    static int loadStep;
    static boolean moveRequested;
    static boolean autoPlay;
    static int heldObject;
    static byte[] keyStates;
    static int highlightIndex;
    static int previousPage;
    static int cursorRow;
    static int cursorCol;
    static byte messageMode;
    static int[] settings;
    static byte[] levelList;
    static byte[] resourceData;
    static Image logoImage;
    static boolean menuDirty;
    static int creditLines;
    static byte stepsLeft;
    static int jumpTimer;
    static int itemCount;
    static byte jumpPhase;
    static int nextScreen;
    static int selectedLevel;
    static int comboStart;
    static Sprite backdropSprite;
    static byte[][] conditionItems;
    static short[] conditionFlags;
    static boolean paintLocked;
    static byte dialogFlags;
    static int lastPage;
    static int selectedIndex;
    static Sprite actorSprite;
    static int screen;
    static int eventIndex;
    static boolean messageShown;
    static String messageText;
    static int posX;
    static int posY;
    static byte speedClass;
    static int playerState;
    static String leftSoftLabel;
    static String rightSoftLabel;
    static int[] rowPixels;

    private static void loadGraphicsData() {
        int offset = 0;
        tileWidths = new byte[79];
        tileHeights = new byte[79];
        tileData = new byte[79][];
        tileAttributes = new byte[79][];
        spriteWidths = new byte[85];
        spriteHeights = new byte[85];
        spriteData = new byte[85][];
        spriteMasks = new byte[85][];
        // Each tile record is a width byte, a height byte, width * height data bytes and the same
        // number of attribute bytes, with no padding. The sprite records start right where the
        // last tile ends.
        for (int tile = 0; tile < 79; tile++) {
            tileWidths[tile] = resourceData[offset++];
            tileHeights[tile] = resourceData[offset++];
            int size = tileWidths[tile] * tileHeights[tile];
            tileData[tile] = new byte[size];
            System.arraycopy(resourceData, offset, tileData[tile], 0, size);
            int next = offset + size;
            tileAttributes[tile] = new byte[size];
            System.arraycopy(resourceData, next, tileAttributes[tile], 0, size);
            offset = next + size;
        }
        for (int sprite = 0; sprite < 85; sprite++) {
            spriteWidths[sprite] = resourceData[offset++];
            spriteHeights[sprite] = resourceData[offset++];
            int size = spriteWidths[sprite] * spriteHeights[sprite];
            spriteData[sprite] = new byte[size];
            System.arraycopy(resourceData, offset, spriteData[sprite], 0, size);
            int next = offset + size;
            // The decrement before the shift rounds up. For example, 30 pixels give 1 + (29 >> 2)
            // = 8 mask bytes. A sprite with a size of 0 gives 1 + (-1 >> 2) = 0 bytes.
            size--;
            // the mask holds four pixels per byte
            int maskSize = 1 + (size >> 2);
            spriteMasks[sprite] = new byte[maskSize];
            System.arraycopy(resourceData, next, spriteMasks[sprite], 0, maskSize);
            offset = next + maskSize;
        }
        byte[] shapeBits = new byte[18];
        // The 18 shape bytes begin where the word table ends: 13509 + 468 * 2 = 14445. Both fixed
        // offsets must change together, and the 18 bytes are two per shape for nine shapes.
        System.arraycopy(resourceData, 14445, shapeBits, 0, 18);
        int bitOffset = 0;
        shapeColumnRows = new byte[9][4];
        for (int shape = 0; shape < 9; shape++) {
            // Every column starts at -1, so a column with no set bits reads as empty.
            for (int col = 3; col >= 0; col--) {
                shapeColumnRows[shape][col] = -1;
            }
            // a 4x4 bit pattern; each set bit stores its row index in its column
            short bits = (short) ((short) ((shapeBits[bitOffset++] & 0xff) << 8) | (short) (shapeBits[bitOffset++] & 0xff));
            // Bits are used from the least significant end: bit 0 is row 3, column 3, and bit 15
            // is row 0, column 0. Rows run from 3 down to 0, so a column ends up holding its
            // smallest set row. For example, 0x8800 sets rows 0 and 1 of column 0 and leaves 0.
            for (int row = 3; row >= 0; row--) {
                for (int col = 3; col >= 0; col--) {
                    if ((bits & 1) != 0) {
                        shapeColumnRows[shape][col] = (byte) row;
                    }
                    bits >>>= 1;
                }
            }
        }
        wordTable = new short[468];
        // The word table holds 468 little-endian 16-bit values with the low byte first. The cast
        // to short turns values of 0x8000 and above negative.
        int wordOffset = 13509;
        for (int index = 0; index < 468; index++) {
            wordTable[index] = (short) (resourceData[wordOffset++] & 0xff | (resourceData[wordOffset++] & 0xff) << 8);
        }
    }

    static final void updateMenu() {
        if (screen != 8) {
            setSoftKeys(2, 1);
        } else {
            setSoftKeys(0, 1);
        }
        // Each action here needs a key state of 3. Key 17 leaves the page, keys 2 and 12 lower the
        // index, keys 8 and 15 raise it, and keys 5, 16 and 18 select.
        if (keyStates[17] == 3) {
            if (menuPage != 5) {
                if (screen == 24) {
                    changeScreen(8);
                    return;
                }
                if (returnScreen == 3) {
                    screenAction(8, 0L);
                }
                changeScreen(returnScreen);
                return;
            }
            // Page 5 is entered with the previous page saved. Leaving it either defers a move to
            // screen 8 through nextScreen, or restores the saved page and sets previousPage back
            // to -1.
            if (returnScreen == 1 && previousPage != 1) {
                nextScreen = 8;
            } else {
                changeScreen(-1);
                menuPage = previousPage;
                menuDirty = true;
                previousPage = -1;
            }
        }
        if (keyStates[2] == 3 || keyStates[12] == 3) {
            // Lowering stops at 0 without wrapping. highlightIndex keeps the index from before the
            // move.
            highlightIndex = selectedIndex;
            if (selectedIndex > 0) {
                selectedIndex--;
            }
            previousSelection = selectedIndex;
        }
        if (keyStates[8] == 3 || keyStates[15] == 3) {
            previousSelection = selectedIndex;
            if (selectedIndex < itemCount - 1) {
                selectedIndex++;
                highlightIndex = selectedIndex;
            } else {
                previousSelection = 0;
                selectedIndex = 0;
                highlightIndex = 6;
            }
        }
        if (keyStates[5] == 3 || keyStates[16] == 3 || keyStates[18] == 3) {
            playSound(4);
            menuDirty = true;
            lastPage = menuPage;
            if (menuPage == 2) {
                if (selectedIndex == 3) {
                    previousPage = menuPage;
                    menuPage = 5;
                    returnScreen = 21;
                    return;
                }
                // Each select advances the option by one and wraps at its count; a count of 3
                // cycles 0, 1, 2, 0. A count of 0 throws ArithmeticException from the remainder.
                optionValues[selectedIndex] = (byte) (optionValues[selectedIndex] + 1);
                optionValues[selectedIndex] %= optionCounts[selectedIndex];
                return;
            }
            if (menuPage == 3) {
                // A level that is not available goes to screen 8 and leaves selectedLevel
                // unchanged.
                if (!isAvailable(levelSlot(levelList[selectedIndex]))) {
                    changeScreen(8);
                    return;
                }
                selectedLevel = levelList[selectedIndex];
                // Level numbers of 100 and above use character 1, and lower numbers use character
                // 0.
                if (selectedLevel < 100) {
                    selectedCharacter = 0;
                } else {
                    selectedCharacter = 1;
                }
                nextScreen = 9;
                flags[10] = true;
                changeScreen(-1);
                return;
            }
            if (menuPage == 4) {
                if (selectedIndex == 1) {
                    changeScreen(9);
                } else if (selectedIndex == 2) {
                    changeScreen(8);
                } else {
                    menuPage = 3;
                    changeScreen(-1);
                }
                return;
            }
            if (menuPage == 5) {
                if (selectedIndex == 0) {
                    if (returnScreen == 21) {
                        endGame(false);
                        changeScreen(8);
                    } else {
                        changeScreen(returnScreen);
                    }
                } else if (returnScreen == 1 && previousPage != 1) {
                    nextScreen = 8;
                } else {
                    changeScreen(-1);
                    menuPage = previousPage;
                    menuDirty = true;
                    previousPage = -1;
                }
                return;
            }
            if (menuPage == 6) {
                if (selectedIndex == 0) {
                    nextScreen = 9;
                } else if (selectedIndex == 1) {
                    nextScreen = 8;
                }
                return;
            }
            if (menuPage == 1) {
                if (selectedIndex == 0) {
                    screenAction(8, 0L);
                    changeScreen(returnScreen);
                    return;
                }
                if (selectedIndex == 1) {
                    returnScreen = 9;
                    previousPage = menuPage;
                    menuPage = 5;
                    return;
                }
                if (selectedIndex == 2) {
                    returnScreen = 8;
                    previousPage = menuPage;
                    menuPage = 5;
                    return;
                }
                if (selectedIndex == 3) {
                    changeScreen(14);
                    returnScreen = 3;
                    return;
                }
                if (selectedIndex == 4) {
                    optionValues[0]++;
                    optionValues[0] %= optionCounts[0];
                    return;
                }
                if (selectedIndex == 5) {
                    returnScreen = 1;
                    previousPage = menuPage;
                    menuPage = 5;
                }
            }
        }
    }

    /**
     * A step of 0, a nonzero moveLock, or playerState 64 or 512 drops the request before
     * moveRequested is touched.
     */
    static final void moveLane(int step, boolean requested) {
        if (0 != step && moveLock == 0 && playerState != 64 && playerState != 512) {
            moveRequested = requested;
            // The lane target is reset before the clamp check. A step that clamps back onto the
            // current lane therefore still clears any pending target.
            setLaneTarget(0);
            byte lane;
            // Lanes are limited to 1..5, so stepping past either edge ends here.
            if ((lane = (byte) clamp(currentLane + step, 1, 5)) == currentLane) {
                return;
            }
            int laneTop = laneY(lane);
            int canMove = 0;
            clearActions();
            if (playerState == 128) {
                // In state 128 a lane change needs jumpTimer above 2.
                if (jumpTimer <= 2) {
                    return;
                }
                canMove = 1;
                startJump();
                jumpPhase = 1;
                setAction(11);
            } else if (autoPlay && actionQueue.empty()) {
                if (jumpPhase == 0) {
                    jumpPhase++;
                    if (stepsLeft == -1 || stepsLeft > 1) {
                        int ground;
                        // This takes the smaller of groundHeight() and posY. In states 8 and 4 the
                        // move is allowed only when that value is below laneTop.
                        if ((ground = groundHeight()) > posY) {
                            ground = posY;
                        }
                        if (playerState != 8 && playerState != 4) {
                            canMove = 1;
                        } else if (ground < laneTop) {
                            canMove = 1;
                        }
                        if (canMove != 0) {
                            setAction(11);
                        }
                    }
                }
            } else if (heldObject != -1) {
                canMove = 1;
                jumpPhase = 1;
            } else {
                // Any state outside mask 0x3c20 (32, 1024, 2048, 4096, 8192) drops the request.
                if ((playerState & 0x3c20) == 0) {
                    return;
                }
                if (flags[35] && step == -1) {
                    canMove = 0;
                } else {
                    canMove = 1;
                    if (step == -1) {
                        int gap = gapTo(posX, laneTop);
                        // Positions are fixed point with 8 fractional bits. The subtraction binds
                        // before >>, so the difference becomes whole pixels; for example, 0x0A00
                        // is 10 pixels.
                        canMove = targetY - laneTop >> 8 <= maxStep(speedClass, gap) ? 1 : 0;
                        // 5120 is 20 pixels in the same fixed point.
                        int surface = surfaceY(posX + 5120, laneOffsets[lane]);
                        if (posY - surface >> 8 > maxStep(speedClass, gap)) {
                            canMove = 0;
                        }
                    }
                    if (canMove != 0) {
                        if (step == -1) {
                            // flags[36] is raised only around the isBlocked check for a step of
                            // -1, and it is always cleared afterwards.
                            flags[36] = true;
                        }
                        canMove = !isBlocked(posX, laneTop, laneOffsets[lane], false) ? 1 : 0;
                        flags[36] = false;
                    }
                    if (playerState == 8192) {
                        setPlayerState(32);
                    }
                }
            }
            if (canMove != 0) {
                if (lane != currentLane) {
                    setLaneTarget(laneOffsets[lane]);
                }
                // After a successful manual move, any held object is released.
                if (heldObject != -1 && !autoPlay) {
                    releaseObject(true, false);
                    startEffect(8);
                    setCounter(12);
                }
                return;
            }
            // A refused manual move sets flags[31] and state 4096. A refused auto-play move
            // changes nothing further.
            if (!autoPlay) {
                flags[31] = true;
                setPlayerState(4096);
            }
            return;
        }
    }

    /**
     * Colour 0 clears the full 128-pixel width. Any other colour fills only the 60-pixel panel at
     * x 64. The clip stays set after the call.
     */
    static final void fillPanel(int color) {
        int x;
        int width;
        if (color == 0) {
            x = 0;
            width = 128;
        } else {
            x = 64;
            width = 60;
        }
        bufferGraphics.setClip(x, 0, width, 120);
        bufferGraphics.setColor(color);
        bufferGraphics.fillRect(x, 0, width, 120);
    }

    /**
     * Only white, red, yellow and 9934743 select fonts 0 to 3; any other colour keeps the previous
     * fontColor. Anchor bit 1 draws through drawString, bit 4 right-aligns, and anything else
     * draws from x.
     */
    static final void drawColoredText(int color, String text, int x, int y, int anchor) {
        if (color == 16777215) {
            fontColor = 0;
        } else if (color == 16711680) {
            fontColor = 1;
        } else if (color == 16776960) {
            fontColor = 2;
        } else if (color == 9934743) {
            fontColor = 3;
        }
        if ((anchor & 1) != 0) {
            drawString(x, y, text, true);
            return;
        }
        if ((anchor & 4) != 0) {
            // right-aligned: measure first, then draw shifted by the width
            renderString(x - renderString(x, y, text, true, false, true), y, text, false, false, true);
            return;
        }
        renderString(x, y, text, false, false, true);
    }

    /**
     * flags[28] stays true while each event 1 comes within 256 ticks of the start set by event 2.
     * Whenever the flag is false, comboStart goes back to -1. An event 1 with no combo running
     * does nothing.
     */
    static final void updateCombo(int event) {
        if (event == 1) {
            if (comboStart == -1) {
                return;
            }
            flags[28] = tickCount - comboStart < 256;
        }
        // Event 2 is ignored in auto play, so no action 9 is queued.
        if (event == 2 && !autoPlay) {
            comboStart = tickCount;
            actionQueue.push(new Byte((byte) 9));
            flags[28] = true;
        }
        // Event 3 ends the combo unless playerState has a bit in 0x222.
        if (event == 3 && (playerState & 0x222) == 0) {
            flags[28] = false;
        }
        if (!flags[28]) {
            comboStart = -1;
        }
    }

    static final void loadResource(String name, int size) {
        // The old buffer is released and collected before the new one is allocated, so the two are
        // never held at the same time.
        resourceData = null;
        System.gc();
        resourceData = new byte[size];
        try {
            InputStream stream;
            (stream = name.getClass().getResourceAsStream(name)).read(resourceData);
            stream.close();
            System.gc();
        } catch (Exception e) {}
        // Sprite reads start again at offset 0 of the new data.
        Sprite.offset = 0;
        Sprite.data = resourceData;
    }

    public final void paint(Graphics screenGraphics) {
        // While paint is locked, nothing is drawn or flushed.
        if (paintLocked) {
            return;
        }
        try {
            graphics = screenGraphics;
            Sprite.graphics = screenGraphics;
            // On screen 1, or while a screen change is pending, nothing is drawn and frameCounter
            // does not advance, but the screen is still flushed.
            if (screen != 1 && nextScreen == -1) {
                if (screen == 3) {
                    drawGame(true, true);
                } else {
                    switch (screen) {
                        case 2:
                            if (loadStep < 4) {
                                if (!flags[9]) {
                                    clearScreen(0);
                                    if (loadingImage != null) {
                                        graphics.drawImage(loadingImage, 11, 48, 20);
                                    }
                                    flags[9] = true;
                                }
                            } else if (loadStep == 4 || loadStep == 8) {
                                int lineCount = 8;
                                int firstText = 417;
                                if (loadStep == 8) {
                                    lineCount = 5;
                                    firstText = 425;
                                }
                                clearScreen(0);
                                // This centres the block around y 32 + 20. With 8 lines, top = 32
                                // - 40 = -8, so the first line lands at y 12.
                                int top = 32 - (lineCount * 10 >> 1);
                                for (int line = 0; line < lineCount; line++) {
                                    drawColoredText(16711680, getText(firstText + line), 64, 20 + top + line * 10, 1);
                                }
                            }
                            drawColoredText(16777215, getText(431), 64, 105, 1);
                            resetClip();
                            graphics.setColor(16711680);
                            graphics.drawRect(5, 116, 118, 5);
                            graphics.setColor(16777215);
                            // The bar fills its full 114 pixels at loadStep 12; at step 6 it is 57
                            // pixels wide.
                            graphics.fillRect(7, 118, loadStep * 114 / 12, 2);
                            break;
                        case 4:
                            drawIntro();
                            break;
                        case 5:
                            screenAction(4, 0L);
                            break;
                        case 6:
                            drawMap();
                            break;
                        case 8:
                            drawMainMenu();
                            break;
                        case 9:
                            if (messageText.length() > 0) {
                                if (!messageShown) {
                                    drawMessage();
                                }
                                graphics.setColor(0);
                                resetClip();
                                graphics.fillRect(0, 116, 128, 12);
                                if (flags[2] && messageMode == 2) {
                                    drawColoredText(16777215, getText(174), 64, 117, 1);
                                }
                                break;
                            }
                            drawGameScreen();
                            break;
                        case 10:
                            // With settings[3] nonzero, frames 0 to 3 draw nothing, although the
                            // counter still advances.
                            if (frameCounter <= 3L && settings[3] != 0) {
                                break;
                            }
                            drawGame(true, false);
                            if (settings[3] == 1) {
                                if (flags[2]) {
                                    drawColoredText(16711680, getText(176), 64, 12, 1);
                                    break;
                                }
                                clearRect(0, 12, 128, 10);
                            }
                            break;
                        case 12:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                            drawMenuScreen();
                            break;
                        case 13:
                            {
                                setSoftKeys(0, 0);
                                frameDelay = 50L;
                                graphics.setColor(0);
                                graphics.setClip(0, 0, 128, 128);
                                graphics.fillRect(0, 0, 128, 128);
                                graphics.drawImage(logoImage, 40, 55, 20);
                                actorSprite.setAnimation(45);
                                int frame;
                                // A frame of -1 ends this screen and hands over to returnScreen at
                                // the normal delay.
                                if ((frame = actorSprite.frameAt((int) frameCounter)) != -1) {
                                    actorSprite.setFrame(frame);
                                    Sprite.graphics = graphics;
                                    actorSprite.draw();
                                    int x = 60 + frameOffsets[2 * frame];
                                    int y = 75 + frameOffsets[2 * frame + 1];
                                    // This stores the position in the same 8-bit fixed point as
                                    // posY. viewOffsetY is 0 only while drawPlayer runs and is
                                    // then set to 24.
                                    posX = (actorSprite.minX + actorSprite.maxX >> 1) + x << 8;
                                    posY = y << 8;
                                    actorSprite.drawAt(x, y, false);
                                    viewOffsetY = 0;
                                    drawPlayer();
                                    viewOffsetY = 24;
                                    break;
                                }
                                nextScreen = returnScreen;
                                frameDelay = 73L;
                                break;
                            }
                        case 14:
                            if (frameCounter == 0L) {
                                loadBackground(true, false);
                                clearScreen(0);
                                resetClip();
                                graphics.drawImage(bufferImage, 0, 4, 20);
                                for (int line = 0; line < 8; line++) {
                                    String text;
                                    int separator = (text = getText(241 + line)).indexOf(":");
                                    int y = 30 + line * 10;
                                    if (separator > 0) {
                                        drawColoredText(16777215, text.substring(separator + 1, text.length()), 2, y, 0);
                                        drawColoredText(16777215, text.substring(0, separator), 126, y, 4);
                                    }
                                }
                            }
                            break;
                        case 15:
                            {
                                clearScreen(0);
                                // Each credits page lasts 52 frames. The reveal wipe is full at
                                // step 13 (13 * 128 / 13 = 128), the sprite shows for steps 0 to
                                // 13, and scrolling starts at step 26 at 4 pixels per frame. After
                                // 15 pages the menu screen 8 follows.
                                int step = (int) frameCounter % 52;
                                int page = (int) frameCounter / 52;
                                int revealWidth = step * 128 / 13;
                                if (page >= 15) {
                                    frameDelay = 73L;
                                    nextScreen = 8;
                                    break;
                                }
                                frameDelay = 100L;
                                if (step == 0) {
                                    String title = getText(249 + page * 7);
                                    String body = "";
                                    for (int line = 1; line < 7; line++) {
                                        String text;
                                        // The five-character placeholder "x.x.x" is replaced with
                                        // the MIDlet-Version property.
                                        if ((text = getText(249 + page * 7 + line)).indexOf("x.x.x") != -1) {
                                            text = new StringBuffer().append(text.substring(0, text.indexOf("x.x.x")))
                                                    .append(cMIDlet.instance.getAppProperty("MIDlet-Version"))
                                                    .append(text.substring(text.indexOf("x.x.x") + 5, text.length()))
                                                    .toString();
                                        }
                                        // Empty lines are skipped, so they add no blank rows.
                                        if (text.length() != 0) {
                                            body = new StringBuffer().append(body).append(text).append("\n").toString();
                                        }
                                    }
                                    int lines = countLines(body, 128);
                                    int top = 128 - lines * 10 - 20 >> 1;
                                    // The page is rendered into the off-screen buffer only at step
                                    // 0, and later frames copy it. graphics is restored
                                    // afterwards.
                                    graphics = bufferGraphics;
                                    resetClip();
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 140, 120);
                                    fontColor = 0;
                                    drawString(64, top, title, false);
                                    graphics.setColor(16776960);
                                    fontColor = 2;
                                    drawWrapped(body, 64, top + 20, 128, 1);
                                    graphics = screenGraphics;
                                    creditLines = lines;
                                }
                                // Once the page has scrolled past its height, frameCounter jumps
                                // to the next multiple of 130; frame 140 becomes 260.
                                if (step - 26 >= (64 + creditLines * 16 + 32) / 4) {
                                    frameCounter = ((int) frameCounter / 130 + 1) * 130;
                                    break;
                                }
                                int scroll = 0;
                                if (step >= 26) {
                                    scroll = -(step - 26) * 4;
                                }
                                graphics.setClip(0, 0, revealWidth, 128);
                                graphics.drawImage(bufferImage, 0, scroll, 20);
                                if (step < 14) {
                                    Sprite.graphics = graphics;
                                    actorSprite.drawFrame(5, step, revealWidth, 80, false);
                                }
                                resetClip();
                                break;
                            }
                        case 16:
                            if (frameCounter == 0L) {
                                clearScreen(0);
                                byte character;
                                // A selectedCharacter of -1 falls back to portrait 0.
                                if ((character = selectedCharacter) == -1) {
                                    character = 0;
                                }
                                graphics.setColor(16777215);
                                graphics.fillRect(14, 38, 100, 51);
                                graphics.drawImage(characterImages[character], 16, 40, 20);
                                fontColor = 0;
                                drawString(64, 22, getText(354), false);
                                drawString(64, 98, getText(355 + character), false);
                            }
                            break;
                        case 17:
                            {
                                clearScreen(0);
                                if (1L == frameCounter) {
                                    playSound(8);
                                    break;
                                }
                                if (frameCounter >= 15L) {
                                    // three pages of three lines, pages separated by '#'
                                    String script = "";
                                    for (int pageIndex = 0; pageIndex < 3; pageIndex++) {
                                        for (int line = 0; line < 3; line++) {
                                            String text = new StringBuffer().append(script).append(getText(357 + line + pageIndex * 3))
                                                    .toString();
                                            if (line != 2) {
                                                script = new StringBuffer().append(text).append("\n").toString();
                                            } else {
                                                // One character appears per frame, so these four
                                                // spaces hold each finished page for four frames
                                                // before its '#'.
                                                script = new StringBuffer().append(text).append("    ").toString();
                                            }
                                        }
                                        if (pageIndex != 2) {
                                            script = new StringBuffer().append(script).append("#").toString();
                                        }
                                    }
                                    int shown;
                                    // Characters are revealed one per frame from frame 15 on.
                                    if ((shown = (int) frameCounter - 15) > script.length()) {
                                        shown = script.length();
                                    }
                                    String visible;
                                    int pageBreak;
                                    // 35 is '#'. Only the text after the last '#' is shown, and
                                    // the frame that reaches a '#' shows an empty page.
                                    if ((pageBreak = (visible = script.substring(0, shown)).lastIndexOf(35)) >= 0) {
                                        if (pageBreak != visible.length() - 1) {
                                            visible = visible.substring(pageBreak + 1, visible.length());
                                        } else {
                                            visible = "";
                                        }
                                    }
                                    graphics.setColor(16711680);
                                    fontColor = 1;
                                    drawWrapped(visible, 8, 8, 112, 0);
                                }
                                Sprite.graphics = graphics;
                                backdropSprite.drawFrame(71, 0, 60, 84, false);
                                overlaySprite.drawFrame(31, frameCounter >= 15L && flags[2] ? 1 : 0, 60, 84, false);
                                int walkX = 68;
                                // The actor walks 68 pixels over the first 15 frames; at frame 5
                                // it is at x 22.
                                if (frameCounter < 15L) {
                                    walkX = (int) frameCounter * 68 / 15;
                                }
                                int walkFrame;
                                if ((walkFrame = (int) frameCounter) > 15) {
                                    walkFrame = 15;
                                }
                                actorSprite.drawFrame(43, walkFrame, walkX, 118, false);
                                break;
                            }
                        case 26:
                            {
                                resetClip();
                                clearScreen(0);
                                fontColor = 0;
                                String text;
                                int top = 64 - countLines(text = getText(430), 112) * 10 / 2;
                                drawWrapped(text, 64, top, 112, 1);
                                setSoftKeys(8, 7);
                                break;
                            }
                        default:
                            break;
                    }
                }
                frameCounter += 1L;
                // This blink flag is true for two of every four drawn frames.
                flags[2] = frameCounter % 4L < 2L;
                if (0 < leftSoftLabel.length()) {
                    drawColoredText(16777215, leftSoftLabel, 1, 118, 0);
                }
                if (0 < rightSoftLabel.length()) {
                    drawColoredText(16777215, rightSoftLabel, 127, 118, 4);
                }
            }
            flushScreen();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Element 0 holds the item count and the items follow it. Bit 0x80 of conditionFlags makes the
     * check ordered: each item must be found at slot item - 1 of actionBuffer. Without that bit,
     * any one found item is enough. With zero items the condition counts as met. The result also
     * needs eventIndex to be 0 or more.
     */
    static final boolean checkCondition(int index) {
        byte count = conditionItems[index][0];
        int ordered = (conditionFlags[index] & 0x80) != 0 ? 1 : 0;
        boolean met = count == 0 || ordered != 0;
        for (int item = 1; item <= count; item++) {
            byte required = (byte) (conditionItems[index][item] & 0xff);
            boolean found = false;
            // The marker -1 lets autoPlay alone decide the result and skips the remaining items.
            if (required == -1) {
                met = autoPlay;
                break;
            }
            int slot;
            int action;
            for (slot = 0; slot < 32 && (action = actionBuffer[slot] & 0xff) != -1; slot++) {
                // The marker -2 matches any action from 13 to 18, but only while playerState is
                // 128 or 64.
                if (required == -2) {
                    if (action >= 13 && action <= 18 && (playerState == 128 || playerState == 64)) {
                        found = true;
                        break;
                    }
                } else if (required == action) {
                    found = true;
                    break;
                }
            }
            if (ordered != 0) {
                // The == binds tighter than &, so this means found and slot equal to item - 1.
                // Both sides are always evaluated.
                met &= found & slot == item - 1;
            } else {
                met |= found;
            }
        }
        if (met && eventIndex >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Bit 1 moves to screen 5 through nextScreen, with dialogFlags set to 4 | mode. A mode of 16
     * also selects menu page 1. Bit 8 resumes screen 3 and restores frameCounter from
     * savedFrameCounter.
     */
    static final void screenAction(int actions, long mode) {
        if ((actions & 1) != 0) {
            setSoftKeys(0, 1);
            dialogFlags = (byte) (int) (4L | mode);
            nextScreen = 5;
            if (mode == 16L) {
                menuPage = 1;
                menuDirty = true;
            }
        }
        if ((actions & 8) != 0) {
            dialogFlags = 1;
            nextScreen = 3;
            cursorCol = -1;
            cursorRow = -1;
            frameDelay = 73L;
            frameCounter = savedFrameCounter;
        }
        // Bit 4 acts only when the current screen is already 5, because the earlier bits only set
        // nextScreen.
        if (screen != 5) {
            return;
        }
        if ((actions & 4) != 0) {
            if ((dialogFlags & 0x20) != 0) {
                showDialog(3);
                return;
            }
            drawMenuScreen();
        }
    }

    // copies the off-screen buffer row by row; mode 1 turns it gray
    static final void redrawBuffer(int mode) {
        bufferGraphics.setClip(0, 0, 140, 120);
        // The row buffer exists only during this call and is dropped and collected at the end.
        if (rowPixels == null) {
            rowPixels = new int[140];
        }
        for (int row = 0; row < 120; row++) {
            bufferImage.getRGB(rowPixels, 0, 140, 0, row, 140, 1);
            for (int col = 0; col < 140; col++) {
                if (mode == 1) {
                    int pixel = rowPixels[col];
                    // This averages the three channels and makes the pixel opaque. Pure red
                    // 0xffff0000 becomes 85, giving 0xff555555. Any mode other than 1 copies rows
                    // unchanged.
                    int gray = (((pixel & 0xff0000) >>> 16) + ((pixel & 0xff00) >>> 8) + (pixel & 0xff)) / 3;
                    rowPixels[col] = 0xff000000 | gray << 16 | gray << 8 | gray;
                }
            }
            bufferGraphics.drawRGB(rowPixels, 0, 140, 0, row, 140, 1, false);
        }
        rowPixels = null;
        System.gc();
    }
}
