import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas
extends Canvas
implements Runnable {
    static int[] intData;
    static long frameDelay;
    static byte[] bitmapPixels;
    static final byte[] angleTable;
    static final byte[] directionTable;
    static int cameraX;
    static byte[][] byteTables;
    static short[] shortData;
    static short[] shortBuffer;
    static final byte[] animTable;
    static int cameraY;
    static boolean[] flags = new boolean[56];
    static byte[][] animFrames;
    static short[] shortValues;
    static Stack actionStack;
    static Image fontImage;
    static Graphics graphics;
    static int auxValue;
    static byte[] byteData;
    static byte[][] byteMatrix;
    static byte[] byteBuffer;
    static byte byteFlag;
    static short[][] shortMatrix;
    static byte[][] byteGrid;
    static byte byteState;
    static int[] intBuffer;
    static byte currentMode;
    static int animStep;
    static long tickCount;
    static long lastTime;
    static int curRow;
    static int intState;
    static int currentTrack;
    static int rowValue;
    static int baseTick;
    static int colValue;
    static byte gameState;
    static byte subState;
    static byte fadeState;
    static int scoreValue;
    static int actionCost;
    static int activeIndex;
    static byte actionIndex;
    static SpriteSheet spriteSheet;
    static int activeTarget;
    static int levelValue;
    static int offsetX;
    static int offsetY;
    static int boardLevel;
    static byte[] actionQueue;
    static int[] pathCosts;
    static int dropCounter;
    static byte[] counters;
    static int[] counters2;
    static byte[] effectRanges;
    static boolean[] activeEffects;
    static int hitTileIndex;
    static int targetIndex;
    static SpriteSheet largeFont;
    static int resetCountdown;
    static Image[] buttonImages;
    static SpriteSheet encoder;
    static int idleCounter = 0;
    static int progress;
    static Image backImage;
    static int cooldownFrames;
    static boolean canFire;
    static boolean[] pressedEvents;
    static int comboCount2;
    static byte[] actionFlags;
    static int keysDown;
    static int keysReleasedMask;
    static int keysPressedNow;
    static int lastStepTime;
    static int keysUpNow;
    static int prevKeys;
    static byte[] activeSlots;
    static int pendingRow;
    static int pendingCol;
    static int dragRow;
    static byte comboCount;
    static int cursorCol;
    static int cursorRow2;
    static byte dialogMode;
    static byte[] cellFlags;
    static int[] animParams;
    static byte difficulty2;
    static byte[][] chunkTable;
    static byte[] cardCodes;
    static byte[] resData;
    static int bonus2;
    static Image backgroundImage;
    static Image iconAltImage;
    static Image[] arrowImages;
    static String message;
    static int actionCount;
    static byte activeCount;
    static int columnCount;
    static int ruleCount;
    static byte blockFlag;
    static byte coinCount;
    static byte jumpPhase;
    static boolean inputPending;
    static int nextState;
    static int chosenLevel;
    static int newCode;
    static byte activePhase;
    static byte activeUnit;
    static int activeX;
    static byte[] objectSizes;
    static int[] cellState;
    static byte[][] cellBounds;
    static SpriteSheet bgSprite;
    static short[] activeY;
    static byte[][] cellData;
    static SpriteSheet effectSprite;
    static int[] enemyDelay;
    static short[] enemyFlags;
    static short[] enemyScore;
    static boolean paused;
    static Random rng;
    static int segmentStart;
    static int segmentTarget;
    static int segmentCam;
    static short[][] pathPoints;
    static byte segmentPhase;
    static SpriteSheet characterSprite;
    static SpriteSheet bgSprite2;
    static boolean shaking;
    static byte shakeY;
    static int actionPhase;
    static int comboTimer;
    static SpriteSheet clock;
    static boolean bonus3;
    static int screenState;
    static Image[] loadedImages;
    static byte[] fontData;
    static byte[] arrowFlags;
    static byte[] itemFlags;
    static boolean jumpActive;
    static byte[][] sectionTable;
    static int currentRow2;
    static int[] rankTable;
    static int aimPosition;
    static int cameraSpeed;
    static int playerX;
    static int baseY;
    static byte facing;
    static int gameState2;
    static Motion camera;
    static Motion dialogScreen;

    static final void updateTransitionState() {
        // On screen 8, when counters[1] is 1, lanes 0–2 of row counters[2] with no units left are
        // marked in cellFlags. The card scan below then starts at 3 instead of 0.
        if (screenState == 8) {
            int index = 0;
            if (counters[1] == 1) {
                byte row = counters[2];
                for (index = 0; index < 3; index++) {
                    if (getUnitCount(index) == 0) {
                        cellFlags[index + row * 18] = 1;
                    }
                }
            }
            // The first card whose unit count is zero picks the level. Codes below 4 give
            // gameState -1, codes below 100 give 0, and codes of 100 and up give 1. If no card
            // qualifies, level 1 is used in gameState 0.
            for (; index < 18; index++) {
                byte code;
                if (getUnitCount(findIndexByCode(code = cardCodes[index])) == 0) {
                    chosenLevel = code;
                    if (code < 4) {
                        if (code == 1) {
                            nextState = 16;
                            tickSound(9);
                        }
                        gameState = -1;
                        return;
                    }
                    if (code < 100) {
                        gameState = 0;
                        return;
                    }
                    gameState = 1;
                    return;
                }
            }
            gameState = 0;
            chosenLevel = 1;
            return;
        }
        if (difficulty2 == 0) {
            nextState = 9;
            return;
        }
        if (gameState == -1 && chosenLevel == 3) {
            gameState = 0;
            chosenLevel = newCode;
            return;
        }
        if (newCode == 100) {
            gameState = 1;
            chosenLevel = newCode;
            return;
        }
        // Code 255 leaves chosenLevel unchanged.
        if (newCode == 255) {
            nextState = 17;
            return;
        }
        nextState = 9;
        // Crossing the 100 boundary in either direction goes through state 16 with its own sound
        // (9 downward, 6 upward) instead of state 9.
        if (newCode < 100 && chosenLevel >= 100) {
            gameState = 0;
            nextState = 16;
            tickSound(9);
        } else if (newCode >= 100 && chosenLevel < 100) {
            gameState = 1;
            nextState = 16;
            tickSound(6);
        }
        chosenLevel = newCode;
    }

    static final boolean tryEnterTrack() {
        boolean found = false;
        flags[25] = false;
        computeViewX();
        int probeX = -1;
        int hitX = -1;
        int hitY = -1;
        for (int step = 0; step <= 3 && !found; step++) {
            // Positions are 8.8 fixed point. Each probe is 10 whole units further ahead, so step 3
            // tests playerX + 7680.
            probeX = playerX + (step * 10 << 8);
            int tileY;
            if (curRow == 8 && (tileY = lookupTile(probeX, 5)) != -1) {
                found = true;
                targetIndex = 5;
                hitX = probeX;
                hitY = tileY;
            }
            if (!found) {
                targetIndex = findTouchedSprite(probeX, -1);
                found = targetIndex != -1;
                flags[25] = found;
                hitX = probeX;
                hitY = hitTileIndex << 8;
            }
        }
        if (found) {
            findFirstAction();
            boolean reachedNow = false;
            int viewPos = computeViewX() >> 8;
            // The entry window runs from 8 units before to 12 units after the hit's Y. With the
            // player at or past hitX, a view beyond the window means the track was missed. A view
            // inside it resets the level at once.
            int lowerBound = (hitY >> 8) - 8;
            int upperBound = (hitY >> 8) + 12;
            if (playerX >= hitX) {
                if (viewPos >= lowerBound && viewPos <= upperBound) {
                    reachedNow = true;
                } else if (viewPos > upperBound) {
                    currentTrack = -1;
                    targetIndex = -1;
                    return false;
                }
            }
            jumpActive = false;
            // Row 5 is entered as track 8.
            if (curRow != 5) {
                currentTrack = curRow;
            } else {
                currentTrack = 8;
            }
            setLevel(targetIndex);
            currentRow2 = probeX >> 8;
            flags[29] = true;
            setState(64);
            if (reachedNow) {
                resetLevel();
            }
            return true;
        }
        currentTrack = -1;
        targetIndex = -1;
        return false;
    }

    static final void leaveTrack() {
        int cellValue;
        if ((cellValue = getCellValue(directionTable[currentTrack])) != -1) {
            // Whole units between the cell value and baseY. More than 20 with an active effect
            // switches the mode to that effect's range plus 2.
            int drop = cellValue - baseY >> 8;
            if (activeIndex >= 0 && activeEffects[activeIndex] && drop > 20) {
                setModeDefault(effectRanges[activeIndex] + 2);
            }
        }
        setLevel(currentTrack);
        targetIndex = -1;
        currentTrack = -1;
        activeIndex = -1;
        camera.begin(playerX, camera.speed, 0, false);
        counters2[1] = 0;
        flags[25] = false;
        shaking = false;
    }

    static final void updateSegmentMove() {
        shaking = false;
        flags[24] = false;
        // segmentTarget -1 means no move is in progress. The target is p2 of the first pathPoints
        // range [p0, p1] that holds the player's column, stored in 8.8. The fallback below needs
        // ruleCount of at least 1.
        if (segmentTarget == -1) {
            flags[34] = false;
            short column = (short) (playerX >> 8);
            for (int i = 0; i < ruleCount; i++) {
                short[] point;
                if ((point = pathPoints[i])[0] <= column && column <= point[1]) {
                    segmentTarget = point[2] << 8;
                    break;
                }
            }
            if (activeTarget != 0) {
                restartPlayer(true, false);
            }
            if (segmentTarget == -1) {
                // Outside every range: snap to the nearest end of the path
                short[] point;
                if (column < pathPoints[0][0]) {
                    point = pathPoints[0];
                } else {
                    point = pathPoints[ruleCount - 1];
                }
                segmentTarget = point[2] << 8;
            }
            segmentStart = baseTick;
            segmentPhase = 0;
            segmentCam = lookupTile(segmentTarget, 6);
            if (camera.speed == 0 && !canFire) {
                setModeDefault(15);
            } else {
                setModeDefault(16);
            }
            return;
        }
        int elapsed;
        // A negative difference, from baseTick wrapping or being reset, ends the 256-tick
        // animation at once.
        if ((elapsed = baseTick - segmentStart) < 0) {
            elapsed = 256;
        }
        if (elapsed < 256) {
            computeVisibleRange();
            int item;
            if ((item = getSelectedItem()) == -1) {
                camera.begin(playerX, 0, 0, false);
            }
            updateTargetHeading(item, playerX);
            if (currentMode != 15 && camera.velocity > 0) {
                // Moves 4 units per call. baseY below moves 24 units per call toward aimPosition
                // and is clamped so it never passes it.
                playerX += 1024;
            }
            if (aimPosition != -1 && baseY < aimPosition) {
                baseY += 6144;
                if (baseY > aimPosition) {
                    baseY = aimPosition;
                }
            } else if (animStep >= 5 && flags[33] && camera.velocity > 0) {
                if (currentMode != 15 && animStep <= 9) {
                    shaking = true;
                    shakeY = 3;
                }
                if (animStep == 5) {
                    counters2[1] = 0;
                    counters2[6] = 16711680;
                    counters2[7] = 9216;
                    shakeView(playerX, baseY, 17920, -30720, 11520, 16);
                }
            }
            flags[24] = currentMode == 15 && animStep <= 2;
            return;
        }
        // Phase 0 runs once after the animation. Forward moves hand over to state 10 with
        // animParams, and backward moves fade. Phase 1 then snaps player, camera and board to the
        // target.
        if (segmentPhase == 0) {
            if (segmentTarget > playerX) {
                nextState = 10;
                animParams[0] = playerX;
                animParams[1] = segmentTarget;
                animParams[2] = -1;
                animParams[3] = 0;
                animParams[4] = 2;
                inputPending = true;
            } else {
                updateFade(1);
            }
            segmentPhase = 1;
            counters2[0] = 0;
            return;
        }
        if (segmentPhase == 1) {
            setLevel(6);
            setModeDefault(0);
            cursorRow2 = -1;
            cursorCol = -1;
            boolean movedForward = segmentTarget > playerX;
            playerX = segmentTarget;
            baseY = segmentCam;
            aimPosition = segmentCam;
            camera.begin(segmentTarget, 0, 0, false);
            dialogScreen.begin(segmentCam, 0, 0, true);
            segmentTarget = -1;
            comboCount2 = -1;
            setActiveSlot(0);
            boardLevel = 0;
            activeIndex = -1;
            flags[29] = false;
            dragRow = -1;
            pendingCol = -1;
            pendingRow = -1;
            clearTargetsReset();
            setState(32);
            computeVisibleRange();
            // Only backward moves refresh the camera here.
            if (!movedForward) {
                updateCamera(true, true);
            }
            cooldownFrames = 30;
        }
    }

    static final void releaseAction() {
        int phase;
        // comboTimer holds the gameState2 value in which the queued phase may fire, and -1 allows
        // any state. Firing clears both, so it happens once.
        if ((phase = actionPhase) != 0 && (gameState2 == comboTimer || comboTimer == -1)) {
            pressedEvents[phase] = true;
            actionFlags[phase] = 1;
            actionPhase = 0;
            comboTimer = 0;
            updateBusyFlag();
        }
    }

    /**
     * Pausing clears held and edge key state so no key stays down across the pause.
     */
    protected final void hideNotify() {
        paused = true;
        resetFlags();
        stopSound();
        keysPressedNow = 0;
        keysUpNow = 0;
        keysDown = 0;
        nextState = -1;
        flags[9] = false;
        // Stepping progress back makes the last completed loading step run again on the first call
        // after resuming.
        if (progress > 0) {
            progress--;
        }
        if (screenState == 3) {
            handleCommand(1, 16L);
            return;
        }
        if (screenState == 4) {
            flags[17] = true;
            dialogMode = 0;
            message = null;
        }
    }

    /**
     * Performs one loading step per call; progress selects the step.
     */
    final void loadNextResource() {
        // Steps share resData: steps 3, 5–6 and 8–9 read data loaded by steps 2, 4 and 7, so
        // adjacent steps cannot be reordered. The tables read in step 1 must come before step 2
        // replaces resData.
        if (paused) {
            return;
        }
        if (progress == 0) {
            screenState = 2;
            cameraX = 0;
            cameraY = 0;
            tickCount = 0L;
            rng = new Random(System.currentTimeMillis());
            loadRecords();
            loadResource("/dt", 19635);
            initSounds();
        } else if (progress == 1) {
            loadResource("/lw", 25306);
            loadLevelTables();
            chunkTable = readSpriteTable(14463, 18);
            sectionTable = readSpriteTable(20710, 11);
        } else if (progress == 2) {
            loadResource("/sk", 9436);
            clock = new SpriteSheet(0, 2);
        } else if (progress == 3) {
            bgSprite2 = new SpriteSheet(9099, 1);
        } else if (progress == 4) {
            loadResource("/ts", 13853);
            loadedImages[0] = SpriteSheet.loadImages(resData, 0, 5234)[0];
        } else if (progress == 5) {
            loadedImages[1] = SpriteSheet.loadImages(resData, 5234, 5386)[0];
        } else if (progress == 6) {
            loadedImages[2] = SpriteSheet.loadImages(resData, 10620, 3215)[0];
            System.arraycopy(resData, 13835, fontData, 0, 18);
        } else if (progress == 7) {
            loadResource("/obj", 13910);
            encoder = new SpriteSheet(0, 31);
        } else if (progress == 8) {
            bgSprite = new SpriteSheet(6395, 15);
        } else if (progress == 9) {
            effectSprite = new SpriteSheet(12628, 5);
        } else if (progress == 10) {
            loadResource("/mm", 11704);
            backgroundImage = SpriteSheet.loadImages(resData, 2, 3381)[0];
            iconAltImage = SpriteSheet.loadImages(resData, 3385, 201)[0];
            fontImage = SpriteSheet.loadImages(resData, 3588, 149)[0];
            characterSprite = new SpriteSheet(3860, 1);
            largeFont = new SpriteSheet(6246, 5);
            backImage = SpriteSheet.loadImages(resData, 8889, 353)[0];
            buttonImages[0] = SpriteSheet.loadImages(resData, 9244, 972)[0];
            buttonImages[1] = SpriteSheet.loadImages(resData, 10218, 1114)[0];
            arrowImages[0] = SpriteSheet.loadImages(resData, 11334, 123)[0];
            arrowImages[1] = SpriteSheet.loadImages(resData, 11459, 123)[0];
            arrowImages[2] = SpriteSheet.loadImages(resData, 11584, 120)[0];
        } else if (progress == 11) {
            // Builds 18 card codes by following links in chunkTable. Each entry's byte 2 names the
            // next code, and a negative link restarts at code 1. Needs chunkTable from step 1.
            cardCodes = new byte[18];
            byte cardCode = 1;
            for (int i = 0; i < 18; i++) {
                if (cardCode < 0) {
                    cardCode = 1;
                }
                cardCodes[i] = cardCode;
                cardCode = chunkTable[findIndexByCode(cardCode)][2];
            }
            frameDelay = 15L;
            gameState = -1;
            initGame(true);
            buildCellTables();
        }
        // After step 11 no branch matches, so later calls only raise progress.
        progress++;
    }

    static final void buildCellTables() {
        cellState = new int[256];
        activeY = new short[256];
        for (int i = 0; i < columnCount; i++) {
            activeY[i] = 0;
        }
        objectSizes = animFrames[5];
        cellBounds = new byte[72][4];
        cellData = new byte[72][];
        pathCosts = new int[72];
        for (int cell = 0; cell < 72; cell++) {
            // Bit 4 of objectSizes gives a path cost of -252, and bits 2 or 4 build a per-column
            // height profile below. Cells 5 and 6 get fixed costs after the loop.
            if ((objectSizes[cell] & 4) != 0) {
                pathCosts[cell] = -252;
            }
            bgSprite.setGroup(cell);
            bgSprite.computeBounds();
            // minX is clamped to 0 or less so every cell's bounds include its origin.
            if (bgSprite.minX > 0) {
                bgSprite.minX = 0;
            }
            byte[] bounds;
            (bounds = new byte[4])[0] = (byte) bgSprite.minX;
            bounds[1] = (byte) bgSprite.minY;
            bounds[2] = (byte) bgSprite.maxX;
            bounds[3] = (byte) bgSprite.maxY;
            cellBounds[cell] = bounds;
            if ((objectSizes[cell] & 6) != 0) {
                int width = bounds[2] - bounds[0];
                cellData[cell] = new byte[width];
                byte[] part = bgSprite.getPartBounds(cell, 0, 4080, -1);
                if (null != part) {
                    int height = 0;
                    // Cell 3 is shifted into bounds-relative coordinates and its slope reversed.
                    // Other cells have Y negated so heights grow upward.
                    if (cell == 3) {
                        part[0] -= bgSprite.minX;
                        part[2] -= bgSprite.minX;
                        part[1] -= bgSprite.minY;
                        part[3] -= bgSprite.minY;
                    } else {
                        part[1] *= -1;
                        part[3] *= -1;
                        height = part[1] << 8;
                    }
                    // Slope in 8.8 fixed point across the part's width
                    int slope = (part[3] - part[1] << 8) / (part[2] - part[0]);
                    if (cell == 3) {
                        slope = -slope;
                    }
                    // Columns from part[0] on start at -1, and those before it stay 0. A column
                    // keeps -1 where its height rounds to zero. Example: part[1] 0 and part[3] 8
                    // over 16 columns give slope 128, so the height rises half a unit per column.
                    for (int x = part[0]; x < width; x++) {
                        cellData[cell][x] = -1;
                    }
                    for (int x = part[0]; x < part[2]; x++) {
                        int value;
                        if (x >= 0 && x < width && x >= part[0] && x < part[2] && (value = height >> 8) != 0) {
                            cellData[cell][x] = (byte) value;
                        }
                        height += slope;
                    }
                }
            }
        }
        pathCosts[5] = 2142;
        pathCosts[6] = -2688;
    }

    /**
     * Gives adjacent special cells that continue each other the unit of the first one.
     */
    static final void linkCellGroups() {
        boolean[] linked = new boolean[columnCount];
        for (int i = 0; i < columnCount; i++) {
            linked[i] = false;
        }
        for (int i = 0; i < columnCount; i++) {
            loadSpriteEntry(i);
            if (!linked[i] && isSpecialCell(activePhase)) {
                linked[i] = true;
                byte unit = activeUnit;
                byte[] bounds;
                int width = (bounds = cellBounds[activePhase])[2] - bounds[0];
                int nextX = activeX + width;
                // This is one pass over all entries, so a continuation is found only if it comes
                // after its predecessor in index order. nextX then moves to the new cell's right
                // edge.
                for (int j = 0; j < columnCount; j++) {
                    loadSpriteEntry(j);
                    if (!linked[j] && isSpecialCell(activePhase) && activeX == nextX) {
                        linked[j] = true;
                        // The unit is stored in bits 21–24 of cellState.
                        cellState[j] &= 0xfe1fffff;
                        cellState[j] |= unit << 21;
                        byte[] nextBounds;
                        int nextWidth = (nextBounds = cellBounds[activePhase])[2] - nextBounds[0];
                        nextX = activeX + nextWidth;
                    }
                }
            }
        }
    }

    static final void setLaneInfo(int index, int item, int arrow) {
        itemFlags[index] = (byte) item;
        arrowFlags[index] = (byte) arrow;
    }

    static final boolean isSpecialCell(int phase) {
        if (phase >= 4 && phase <= 6 || phase == 26) {
            return true;
        }
        return false;
    }

    static final void startJump() {
        // States 64 and 2 ignore jumps, and 128 ignores them while actionCount is 3 or less.
        if (gameState2 != 64 && gameState2 != 2) {
            if (gameState2 == 128 && actionCount <= 3) {
                return;
            }
            updateBusyFlag();
            // In state 256 a jump only queues action phase 5, in the last two frames of the clock
            // animation. releaseAction fires it once gameState2 equals 32.
            if (gameState2 == 256) {
                if (animStep >= clock.totalDuration() - 2 && actionPhase == 0) {
                    actionPhase = 5;
                    comboTimer = 32;
                }
                return;
            }
            if (canFire && !flags[27]) {
                return;
            }
            if (camera.velocity == 0) {
                return;
            }
            // cameraSpeed is capped at rankTable[0] before any boost.
            int limit = rankTable[0];
            if (cameraSpeed >= limit) {
                cameraSpeed = limit;
            }
            if (comboCount2 <= 0 && !jumpActive && facing != 2) {
                if ((gameState2 & 0x90) != 0 || flags[27]) {
                    cameraSpeed = limit;
                }
            } else {
                int ratio;
                // ratio is camera.speed against 12544, scaled to 0–255, and the boost grows with
                // its square. Example: speed 6272 gives ratio 128, then 128*128>>8 = 64, and
                // -5359*64>>8 = -1340.
                if ((ratio = (camera.speed << 8) / 12544) > 255) {
                    ratio = 255;
                }
                int boost = -5359;
                if (bonus3 || comboCount2 <= 0 && !jumpActive) {
                    boost = -9378;
                }
                cameraSpeed += boost * (ratio * ratio >> 8) >> 8;
            }
            if (flags[28]) {
                addAction(0);
            }
            setState(2);
            // Starting a jump raises the camera speed to at least 12544.
            if (camera.speed < 12544) {
                camera.begin(playerX, 12544, camera.acceleration, false);
            }
            dialogScreen.begin(baseY, cameraSpeed, 32256, true);
            dialogScreen.startTime -= 0;
            jumpPhase = 0;
            return;
        }
    }

    protected final void keyPressed(int keyCode) {
        idleCounter = 0;
        inputPending = true;
        keysDown |= mapKey(keyCode);
    }

    /**
     * A release is applied at once only if the poll has already seen the key down. Otherwise the
     * bit stays set until endInputFrame, so a press and release between two polls still counts as
     * a press for one frame.
     */
    protected final void keyReleased(int keyCode) {
        int mask = mapKey(keyCode);
        if ((prevKeys & mask) != 0) {
            keysDown &= ~mask;
        } else {
            keysReleasedMask |= mask;
        }
        idleCounter = 0;
        inputPending = true;
    }

    protected final void keyRepeated(int keyCode) {
        keysDown |= mapKey(keyCode);
        idleCounter = 0;
        inputPending = true;
    }

    private void pollInput() {
        if (screenState == 2) {
            return;
        }
        // Edge masks against the previous poll: bits newly down and bits newly up. Skipped while
        // screenState is 2 (set by the first loading step), so prevKeys does not change then.
        keysPressedNow = ~prevKeys & keysDown;
        keysUpNow = prevKeys & ~keysDown;
        prevKeys = keysDown;
        if (resetCountdown > 0) {
            resetFlags();
            resetCountdown--;
        }
        // Only the low 19 key bits map to action slots.
        for (int key = 0; key < 19; key++) {
            boolean changed = false;
            int mask = 1 << key;
            if ((keysPressedNow & mask) != 0) {
                actionFlags[key] = 1;
                changed = true;
            } else if ((keysUpNow & mask) != 0) {
                // Released within the same frame it was pressed: record it as a tap
                if (actionFlags[key] == 0) {
                    pressedEvents[key] = true;
                    actionFlags[key] = 1;
                    changed = true;
                } else {
                    actionFlags[key] = 3;
                }
            }
            if (changed) {
                actionPhase = 0;
            }
        }
        // idleCounter counts frames only on screen 3 with the camera stopped and gameState2 not 1.
        // On any other frame it becomes -1 once counting has started, and a key event sets it back
        // to 0.
        if (screenState == 3 && gameState2 != 1 && camera.speed == 0) {
            idleCounter++;
            return;
        }
        if (idleCounter != 0) {
            idleCounter = -1;
        }
    }

    private void endInputFrame() {
        // Clears keys whose release keyReleased deferred, after this frame's poll has seen them
        // down.
        keysDown &= ~keysReleasedMask;
        keysReleasedMask = 0;
        // actionFlags per key: 1 new this frame, 2 held, 3 released, 0 idle. A tap goes 1, then 3,
        // then 0 over consecutive frames. pressedEvents lasts one frame only.
        for (int key = 0; key < 19; key++) {
            if (actionFlags[key] == 1) {
                if (pressedEvents[key]) {
                    actionFlags[key] = 3;
                } else {
                    actionFlags[key] = 2;
                }
            } else if (actionFlags[key] == 3) {
                actionFlags[key] = 0;
            }
            pressedEvents[key] = false;
        }
    }

    static final void startFlash(int value) {
        if (counters2[0] == 0) {
            counters2[1] = value;
            counters2[6] = 16776960;
            counters2[7] = -2048;
            if (clock.group == 24) {
                counters2[7] *= -1;
            }
            shakeView(playerX, baseY, -14080, -19200, 5120, 32);
        }
    }

    static final void collectItem(int item) {
        activeSlots[activeCount++] = (byte) item;
        // enemyFlags bits: 8 resets dropCounter and sets fadeState instead of adding score, 1
        // mutes sound 4, 0x20 counts a coin, and 0x40 lowers blockFlag only when 0x20 is clear.
        if ((enemyFlags[item] & 8) != 0) {
            dropCounter = 0;
            fadeState = 2;
        } else {
            bonus2 += enemyScore[item];
        }
        if ((enemyFlags[item] & 1) == 0) {
            tickSound(4);
        }
        if ((enemyFlags[item] & 0x20) != 0) {
            coinCount++;
        } else if ((enemyFlags[item] & 0x40) != 0) {
            blockFlag--;
        }
        enemyDelay[item] = baseTick;
    }

    static final void processTopCommand() {
        int action = -1;
        actionIndex = peekState();
        if (actionIndex == 0) {
            return;
        }
        actionStack.pop();
        // Consecutive 3s on the stack become one action: 1 for a single 3, 2 for two or more. A
        // single 3 right after a queued 1 in mode 31 instead turns that 1 into a 2 and takes
        // bitmapPixels[1] off actionCost.
        if (actionIndex == 3) {
            int repeats = 0;
            while (peekState() == 3) {
                repeats++;
                actionStack.pop();
            }
            if (repeats == 0) {
                byte last = -1;
                int index;
                // actionQueue holds at most 32 entries and ends at the first -1. last is 1 only
                // when index is at least 1, so index - 1 stays in range.
                for (index = 0; index < 32 && actionQueue[index] != -1; index++) {
                    last = actionQueue[index];
                }
                if (last == 1 && currentMode == 31) {
                    currentMode = 32;
                    actionQueue[index - 1] = 2;
                    actionCost -= bitmapPixels[1];
                    comboCount = -1;
                    return;
                }
            }
            if (repeats > 1) {
                repeats = 1;
            }
            action = 1 + repeats;
            actionIndex = (byte) (3 + repeats);
        }
        if (actionIndex == 6) {
            action = 8;
        }
        if (actionIndex == 7) {
            action = 9;
        }
        if (actionIndex == 8) {
            action = 10;
        }
        if (actionIndex == 5) {
            action = 12;
        }
        if (actionIndex == 10) {
            action = 5;
        }
        if (actionIndex == 12) {
            action = 7;
        }
        if (actionIndex == 11) {
            action = 6;
        }
        if (action != -1) {
            addAction(action);
        }
        lastStepTime = baseTick;
    }

    static final boolean isLaneBlocked(int lane) {
        if (lane < 0) {
            return false;
        }
        // cellFlags holds 18 lanes per row in three rows, indexed lane + row * 18. flags[11]
        // blocks every non-negative lane.
        for (int row = 0; row < 3; row++) {
            if (flags[11] || cellFlags[lane + row * 18] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads count blocks from resData, each preceded by a little-endian
     * 16-bit length that includes the two length bytes.
     */
    static final byte[][] readSpriteTable(int offset, int count) {
        byte[][] tables = new byte[count][];
        for (int i = 0; i < count; i++) {
            // Example: header bytes 0A 00 give length 10, so 8 payload bytes are copied and the
            // next header starts 10 bytes after this one. A stored length below 2 gives a negative
            // array size and throws.
            int length = resData[offset++] & 0xff | (resData[offset++] & 0xff) << 8;
            length -= 2;
            tables[i] = new byte[length];
            System.arraycopy(resData, offset, tables[i], 0, length);
            offset += length;
        }
        return tables;
    }
}
