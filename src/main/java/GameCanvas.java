import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {
    static int[] SPRITE_DEFAULT_PARAMS;
    static long seedBase;
    static byte[] scratch;
    static final byte[] PATH_PARAMS;
    static final byte[] PATH_DIRECTION_BY_PARAM;
    static int loadProgress;
    static byte[] levelData;
    static byte[][] tileSets;
    static short[] tileX;
    static short[] tileY;
    static final byte[] JUMP_OFFSETS;
    static int viewX;
    static int selectedItem;
    static boolean[] flags = new boolean[56];
    static byte[] saveData;
    static byte[][] soundData;
    static short[] trackPoints;
    static Stack actionStack;
    static Image screenBuffer;
    static Image backImage;
    static Graphics bufferGraphics;
    static int menuLayout;
    static byte[][] fontWidths;
    static byte[] menuLayoutRows;
    static byte[][] menuLayoutCells;
    static byte[] menuLayoutCols;
    static byte language;
    static short[] textOffsets;
    static int softKeyLeft;
    static int softKeyRight;
    static short textCount;
    static short[] gridLayoutEntries;
    static short[][] animFrames;
    static byte[][] animData;
    static byte moveStage;
    static int[] screenSize;
    static byte currentAnimation;
    static int animationFrame;
    static long startTime;
    static long lastFrameTime;
    static int currentLaneCode;
    static int currentLane;
    static int pathCode;
    static int viewY;
    static int tick;
    static int menuPanel;
    static byte popupType;
    static byte popupPage;
    static byte cursorIndex;
    static int gridPanel;
    static byte selectedLevel;
    static int screenWidth;
    static int screenHeight;
    static int scrollOffset;
    static int scrollLimit;
    static int trickIndex;
    static byte actionId;
    static Sprite backgroundSprite;
    static int frameCount;
    static int lastKey;
    static byte vehicleId;
    static int targetLane;
    static byte nextLane;
    static int trackStart;
    static int laneStartY;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int laneProgress;
    static byte[] coinData;
    static byte tilt;
    static byte[] replayData;
    static int highlightItem;
    static int[] scoreTable;
    static byte menuSelection;
    static int loadStep;
    static Graphics screenGraphics;
    static byte[][] gridLayoutAltCells;
    static byte[] gridLayoutRows;
    static byte[][] gridLayoutCells;
    static byte[] gridLayoutCols;
    static int[] MINION_STATS;
    static byte[] GUN_MAX_HEIGHT;
    static byte[] unlockFlags;
    static int coins;
    static int bestScore;
    static Image titleImage;
    static int[] particleParams;
    static byte[] MINION_EFFECT_TYPE;
    static byte[] MINION_ITEM_SELECTOR;
    static boolean[] trickHasFollowUp;
    static byte[] trickScores;
    static int bonusTimer;
    static byte bonusType;
    static int bonusX;
    static int gridLayout;
    static Sprite cursorSprite;
    static int cursorFrame;
    static Image[] softKeyImages;
    static int[] palette;
    static Sprite iconSprite;
    static int fadeLevel = 0;
    static int fadeTarget;
    static Image logoImage;
    static int shakeTimer;
    static boolean paused;
    static boolean laneChangeHeld;
    static boolean airborne;
    static boolean[] keyDown;
    static int rampHeight;
    static byte[] keyStates;
    static int keyRepeat;
    static int keyRepeatDelay;
    static int pointerX;
    static int actionKey;
    static int actionHeldTime;
    static int actionPressTime;
    static int pointerY;
    static int pointerState;
    static int dragDistance;
    static byte[] comboScores;
    static int comboTimer;
    static int combo;
    static int score;
    static int displayScore;
    public static long elapsedTime;
    static int timeLimit;
    static int timeLeft;
    static int distance;
    static int checkpoint;
    static int checkpointX;
    static byte medal;
    static int recordIndex;
    static long recordTime;
    static int loadedLevel;
    static int loadedCharacter;
    static int levelCount;
    static long pauseTime;
    static int menuTop;
    static int menuCount;
    static String message;
    static byte[] menuItems;
    static short[] menuPanelX;
    static short[] menuPanelY;
    static byte[] menuFlags;
    static byte messageState;
    static byte[] messageLines;
    static byte[] messageColors;
    static short[] gridPanelX;
    static short[] gridPanelY;
    static byte soundVolume;
    static byte musicVolume;
    static byte[] settings;
    static int[] highScores;
    static byte tutorialStep;
    static byte[][] levelRecords;
    static byte[] levelStars;
    static byte[] levelUnlocks;
    static byte[] characterUnlocks;
    static String[] menuLabels;
    static int menuLabelCount;
    static Image fontImage;
    static Image smallFontImage;
    static byte[] glyphWidths;
    static Image[] loadingImages;
    static String[] strings;
    static boolean stringsLoaded;
    static byte loadingStage;
    static String errorMessage;
    static int textScroll;
    static int activeMenu;
    static int menuScroll;
    static byte menuMode;
    static int countdown;
    static byte comboStage;
    static int jumpCount;
    static int jumpTimer;
    static int landTimer;
    static int crashTimer;
    static byte crashType;
    static int hintTimer;
    static int hintIndex;
    static byte hintShown;
    static int bannerTimer;
    static byte bannerType;
    static int bannerY;
    static byte bannerText;
    static int selectedMenuItem;
    static byte transition;
    static byte transitionStep;
    static boolean soundOn;
    static int pendingScreen;
    static int previousScreen;
    static int returnScreen;
    static int comboHead;
    static byte hitProfile;
    static short hitObstacle;
    static byte hitLane;
    static int hitX;
    static byte hitType;
    static byte[] obstacleTypes;
    static int[] obstacleX;
    static byte[][] obstacleLayouts;
    static short[] obstacleIds;
    static Sprite obstacleSprite;
    static short[] obstacleLanes;
    static byte[][] obstacleProfiles;
    static int obstacleCount;
    static int firstObstacle;
    static byte lastObstacle;
    static Sprite pickupSprite;
    static byte[] pickupTypes;
    static int[] pickupX;
    static short[] pickupLanes;
    static byte[] pickupStates;
    static int[] decorX;
    static byte[][] decorLayouts;
    static short[] decorY;
    static byte[] decorTypes;
    static byte[] layerIds;
    static byte[] layerSpeeds;
    static short[] layerX;
    static short[] layerY;
    static short[] layerWidths;
    static short[] layerHeights;
    static boolean layersReady;
    static byte fontHeight;
    static byte lineSpacing;
    static short[] charOffsets;
    static int[] charColors;
    static int textColor;
    static Random random;
    static byte queuedAnimation;
    static RecordStore recordStore;
    static int recordId;
    static int settingsRecordId;
    static int scoresRecordId;
    static short[][] ghostPath;
    static byte ghostState;
    static StringBuffer textBuffer;
    static byte ghostCharacter;
    static Sprite ghostSprite;
    static int ghostFrame;
    static Sprite effectSprite;
    static boolean showRating;
    static byte ratingTimer;
    static byte ratingLevel;
    static int courseType;
    static int courseTheme;
    static Sprite riderSprite;
    static int riderFrame;
    static Interpolator[][] layerMotions;
    static boolean boostActive;
    static int boostTimer;
    static int screenId;
    static int[] stats;
    static int statCount;
    static short[] lapTimes;
    static int[] bestLapTimes;
    static Image[] characterImages;
    static int characterCount;
    static byte[] characterStats;
    static byte[] actionAnimations;
    static byte[] GUN_DAMAGE_BY_TYPE;
    static byte[] actionFlags;
    static char lastChar;
    static boolean[] achievements;
    static int achievementCount;
    static boolean achievementShown;
    static String playerName;
    static String serverMessage;
    static boolean onRamp;
    static byte[] nameChars;
    static byte[][] charTable;
    static int courseLength;
    static int[] gravities;
    static int landingY;
    static int fallDistance;
    static int posX;
    static int posY;
    static byte characterId;
    static int characterSelection;
    static Sprite shadowSprite;
    static int moveState;
    static Interpolator horizontalMotion;
    static Interpolator verticalMotion;
    static String titleText;
    static String subtitleText;
    static final int[] LABEL_IDS;
    static int holdStartTick;
    static int currentSound;
    static long soundStartTime;
    static int[] soundLengths;
    private static SoundBank soundBank;
    static int[] SOUND_SIZES;
    static byte[] soundFlags;
    static boolean[] soundLoaded;
    static int[] soundIds;
    static Player[] players;

    static {
        tick = 0;
        pendingScreen = -1;
        frameCount = 0;
        JUMP_OFFSETS = new byte[]{-55, 0, -53, 0, -51, 0, -49, 0, -47, 0, -45, 0, -43, 0, -41, 0, -39, 0, -37, 0, -35, 0, -33, 0,
                -31, 0, -29, 0, -27, 0, -25, 0, -23, -6, -22, -12, -21, -12, -20, -16, -19, -18, -18, -19, -16, -18,
                -15, -16, -14, -22, -13, -21, -10, -21, -8, -21, -5, -21, -2, -21, 1, -21, 4, -21, 7, -21, 10, -21, 13,
                -21, 16, -21, 19, -21, 19, -21, 22, -21, 26, -23, 28, -25, 31, -28, 34, -30, 36, -32, 38, -30, 40, -26,
                42, -18, 44, -3, 46, 0, 48, 0, 50, 0, 52, 0, 54, 0, 56, 0};
        softKeyImages = new Image[2];
        loadingImages = new Image[3];
        // -1 means no hold is being timed for the gear-down key.
        holdStartTick = -1;
        fontHeight = 17;
        lineSpacing = 0;
        lastObstacle = -1;
        // handleInput reads key indexes up to 18, so both arrays need 19 entries.
        keyStates = new byte[19];
        keyDown = new boolean[19];
        menuLabels = new String[16];
        saveData = null;
        bestLapTimes = null;
        activeMenu = -1;
        bannerType = 0;
        popupType = -1;
        previousScreen = -1;
        recordStore = null;
        bestScore = 0;
        soundVolume = 0;
        screenId = 0;
        seedBase = 73L;
        levelStars = new byte[36];
        scrollOffset = 0;
        achievementShown = false;
        highScores = new int[5];
        loadedLevel = -1;
        loadedCharacter = -1;
        selectedItem = -1;
        selectedLevel = -1;
        vehicleId = -1;
        hintIndex = 0;
        hintShown = 0;
        lapTimes = new short[3];
        returnScreen = -1;
        fadeTarget = 0;
        titleText = "";
        subtitleText = "";
        LABEL_IDS = new int[]{-1, 392, 13, 433, 434, 435, 25, 7, 8};
        characterSelection = -1;
        fallDistance = 0;
        targetLane = 0;
        laneProgress = 0;
        PATH_PARAMS = new byte[]{5, 8, 4, 6, 10, 14};
        // reverse lookup of PATH_PARAMS: path parameter -> its index
        PATH_DIRECTION_BY_PARAM = new byte[16];
        // Codes 0 to 15 not listed here stay 0, which is the same result as code 5.
        PATH_DIRECTION_BY_PARAM[5] = 0;
        PATH_DIRECTION_BY_PARAM[8] = 1;
        PATH_DIRECTION_BY_PARAM[4] = 2;
        PATH_DIRECTION_BY_PARAM[6] = 3;
        PATH_DIRECTION_BY_PARAM[10] = 4;
        PATH_DIRECTION_BY_PARAM[14] = 5;
        // moveState is compared both by value and through bit masks such as 0x20e, so each state
        // needs its own bit.
        moveState = 32;
        rampHeight = -1;
        courseType = 0;
        courseTheme = 0;
        jumpCount = -1;
        boostTimer = 0;
        bonusX = -1;
        bonusType = -1;
        pathCode = -1;
        trickIndex = -1;
        // handleAscent compares gravity to the first value by literal, so a change here must also
        // be made there.
        gravities = new int[]{-10719, -13325, -15833};
        transitionStep = 0;
        shakeTimer = 0;
        queuedAnimation = -1;
        pauseTime = -1L;
        comboHead = -1;
        replayData = null;
        medal = -1;
        moveStage = 0;
        loadStep = -1;
        cursorIndex = -1;
        stats = new int[9];
        cursorFrame = 0;
        layersReady = false;
        softKeyLeft = -1;
        softKeyRight = -1;
        soundOn = false;
        soundLengths = null;
        pointerState = 0;
        pointerX = 0;
        pointerY = 0;
        keyRepeat = 0;
        keyRepeatDelay = 0;
        message = "";
        selectedMenuItem = -1;
        textBuffer = new StringBuffer(512);
        soundFlags = null;
        players = null;
        soundIds = null;
        soundLoaded = null;
        currentSound = -1;
        soundStartTime = 0L;
        SOUND_SIZES = new int[]{126, 127, 141, 292, 210, 210, 1738, 2148, 1452, 269, 1084, 2784};
        soundData = new byte[6][];
        strings = new String[32];
        hintTimer = 0;
        ghostFrame = 0;
        GUN_MAX_HEIGHT = new byte[]{2, 2, 3};
        MINION_STATS = new int[]{14, 14, 16, -1};
        highlightItem = -1;
        comboTimer = -1;
        checkpoint = -1;
        animFrames = new short[6][];
        menuCount = -1;
        SPRITE_DEFAULT_PARAMS = new int[]{50, 200, 100, 100};
        ghostCharacter = -1;
        screenSize = new int[2];
        lastKey = -1;
        recordIndex = -1;
        menuSelection = -1;
        onRamp = false;
        settingsRecordId = -1;
        scoresRecordId = -1;
        recordId = -1;
        messageState = 0;
        tutorialStep = 0;
        actionId = 0;
        actionAnimations = null;
        actionFlags = null;
        GUN_DAMAGE_BY_TYPE = new byte[]{6, 10, 14};
        actionPressTime = -1;
        actionHeldTime = -1;
        actionKey = -1;
        actionStack = new Stack<>();
        // While this is true, updateLaneChange never snaps a nearly finished lane change.
        laneChangeHeld = true;
        // trickHasFollowUp is indexed by trickIndex in the same way, so both must keep six
        // entries.
        MINION_EFFECT_TYPE = new byte[]{20, 17, 23, 27, 29, 30};
        MINION_ITEM_SELECTOR = new byte[]{13, 14, 16, 15, 17, 18};
        trickHasFollowUp = new boolean[]{true, true, true, false, false, false};
        trickScores = new byte[]{-1, 8, 6, 2, 4, 3};
    }

    public GameCanvas() {
        setFullScreenMode(true);
    }

    // Maps a point to the cell under it in the active grid panel (mode 1 or 4) or menu panel;
    // -1 means no cell, -2 (or the last entry index in mode 4) means below the grid.
    static final byte cellAt(int x, int y, int mode) {
        int isGrid;
        int relY;
        int relX;
        byte cols;
        byte rows;
        // Modes 1, 4 and 5 read the grid panel; any other mode reads the menu panel.
        if ((isGrid = (mode & 5) != 0 ? 1 : 0) != 0) {
            if (gridPanel == -1) {
                return -1;
            }
            relY = y - gridPanelY[gridPanel];
            relX = x - gridPanelX[gridPanel];
            cols = gridLayoutCols[gridLayout];
            rows = gridLayoutRows[gridLayout];
        } else {
            if (menuPanel == -1) {
                return -1;
            }
            relY = y - menuPanelY[menuPanel];
            relX = x - menuPanelX[menuPanel];
            cols = menuLayoutCols[menuLayout];
            rows = menuLayoutRows[menuLayout];
        }
        if (relY < 0) {
            return -1;
        }
        // Cells are 10 pixels square. For example, relX 25 and relY 13 on a 4-column layout give
        // col 2, row 1, cell 6.
        int col = relX / 10;
        int row = relY / 10;
        if (isGrid != 0 && row >= rows) {
            if (mode == 4) {
                // gridLayoutEntries holds four shorts per entry, so 20 shorts give index 4.
                return (byte) (gridLayoutEntries.length / 4 - 1);
            }
            return -2;
        }
        if (row < rows && col < cols) {
            int cell = col + row * cols;
            if (mode == 1) {
                return gridLayoutCells[gridLayout][cell];
            }
            if (mode == 4) {
                return gridLayoutAltCells[gridLayout][cell];
            }
            return menuLayoutCells[menuLayout][cell];
        }
        return -1;
    }

    static final void handleLaneSwitch() {
        // The setup runs once per switch, because moveStage is bumped at the end. Later calls only
        // wait for flags[21] with no target lane.
        if (moveStage == 0) {
            if (targetLane == 0) {
                targetLane = 0;
                // look for a neighbouring lane that is free over the next three probe points
                for (byte lane = 5; lane > 0; lane--) {
                    int laneTop = laneY(lane);
                    int laneDelta = currentLane - lane;
                    if (laneTop != -1 && (laneDelta == 1 || laneDelta == -1)) {
                        int probe;
                        int probeX;
                        // Probes posX, posX + 3072 and posX + 6144, which are 12 whole units
                        // apart. The loop stops at the first obstacle, so probe reaches 3 only
                        // when all three points are clear. Lanes are tried from 5 down, so the
                        // higher adjacent lane wins.
                        for (probe = 0; probe < 3 && !findObstacle(probeX = posX + probe * 3072, laneTop, PATH_PARAMS[lane], false); probe++) {}
                        if (probe == 3) {
                            targetLane = lane;
                            break;
                        }
                    }
                }
                // No free neighbour and flags[19] set: the switch is abandoned to state 1 instead
                // of moving.
                if (targetLane == 0 && flags[19]) {
                    setMoveState(1);
                    return;
                }
                int direction = -1;
                if (targetLane > currentLane) {
                    direction = 1;
                }
                // targetLane is cleared before moveLane, so only the chosen side is passed on.
                // Direction is -1 unless a higher lane was found.
                targetLane = 0;
                if (!flags[31]) {
                    moveLane(direction, true);
                }
            } else {
                int laneDistance;
                if ((laneDistance = laneY(nextLane) - laneStartY) < 0) {
                    laneDistance = -laneDistance;
                }
                int lane = targetLane;
                setLaneCode(currentLaneCode);
                setLane(lane);
                // Reversing mid-change turns progress into what is left toward the new lane. With
                // distance 2560, progress 768 becomes 1792, and progress -768 also becomes 1792.
                if (0 < laneProgress) {
                    laneProgress = laneDistance - laneProgress;
                } else if (laneProgress < 0) {
                    laneProgress += laneDistance;
                }
                setVerticalRange(posY, posY);
            }
            flags[24] = true;
            setAnimation(15);
            moveStage++;
        } else if (flags[21] && targetLane == 0) {
            setMoveState(32);
        }
        updateMotion(false, true, false);
    }

    static final void handleTouchdown() {
        flags[32] = true;
        // Touchdown needs a landing target and horizontal speed above 3968. Otherwise action state
        // 16 is set.
        if (landingY >= 0 && horizontalMotion.speed > 3968) {
            posY = landingY;
            verticalMotion.reset(posY, 0, 0, true);
            if (trickIndex > -1) {
                int animation = MINION_EFFECT_TYPE[trickIndex];
                if (trickHasFollowUp[trickIndex]) {
                    animation++;
                }
                playAnimation(animation, true, true, false, 0);
            }
            updateMotion(false, false, true);
            if (particleParams[0] == 0) {
                particleParams[1] = 1;
                particleParams[6] = 16776960;
                particleParams[7] = -2048;
                // Frame 24 mirrors the particle drift by flipping the sign of particleParams[7].
                if (riderSprite.frame == 24) {
                    particleParams[7] *= -1;
                }
                spawnParticles(posX, posY, -14080, -19200, 2560, 64);
            }
            int bonus = 0;
            // landing faster than the base speed earns a rating from 0 to 3
            if (horizontalMotion.speed > 12544) {
                // Worked example: at speed 14000, excess is (1456 << 8) / 6272 = 59, and 59 * 10
                // >> 8 gives rating 2. Any speed from about 14431 up is capped at rating 3.
                int excess = (horizontalMotion.speed - 12544 << 8) / 6272;
                showRating = true;
                ratingTimer = 0;
                byte level;
                if ((level = (byte) (excess * 10 >> 8)) > 3) {
                    level = 3;
                }
                ratingLevel = (byte) level;
            }
            // Returning here skips action state 16, which is only for failed landings.
            return;
        }
        setActionState(16);
    }

    static final void handleFalling() {
        updateInput();
        int target = landingY;
        int height = currentHeight();
        // Touchdown happens when height lies between target - 2048 and target + 3072. Anything
        // above that window counts as past the target and starts a fall.
        int belowLimit = target + 3072;
        int aboveLimit = target - 2048;
        int pastTarget = 0;
        laneY(PATH_DIRECTION_BY_PARAM[pathCode]);
        int offset = 0;
        // With no landing target, only running past the course end (posX >> 8 >= courseLength)
        // starts the fall.
        if (target == -1) {
            if (posX >> 8 >= courseLength) {
                pastTarget = 1;
            }
        } else if (height > belowLimit) {
            pastTarget = 1;
        }
        if (pastTarget != 0) {
            beginFall();
            setActionState(4);
            return;
        }
        if (target != -1 && height <= belowLimit && height >= aboveLimit) {
            onLanding();
            return;
        }
        if (target != -1) {
            int gap = target - height >> 8;
            // Frames to touchdown are the gap divided by the fall speed, with the speed floored at
            // 8. For example, gap 20 at speed 10 gives 2 frames, which switches the animation.
            int fallSpeed = verticalMotion.speed * 18 >> 16;
            int trick;
            // With no trick in progress, trick 0's animations are used.
            if ((trick = trickIndex) <= -1) {
                trick = 0;
            }
            int framesLeft;
            // switch to the trick's closing animation shortly before touching down
            if (trick != -1 && trick < trickHasFollowUp.length && trickHasFollowUp[trick] && fallSpeed >= 0 && (framesLeft = gap / (fallSpeed < 8 ? 8 : fallSpeed)) <= 2) {
                // Before touchdown a follow-up trick shows its base entry. handleTouchdown then
                // plays base + 1.
                int animation = MINION_EFFECT_TYPE[trick] + 0;
                if (currentAnimation != animation) {
                    setAnimation(animation);
                }
            }
        }
    }

    static final void handleAscent() {
        if (jumpCount == 0) {
            startFlight(0);
        }
        int lowJumps = 2;
        if (flags[28]) {
            tilt = 0;
        } else {
            tilt = -10;
        }
        // A non-negative vertical speed means the rise is over: switch to action state 4 and reset
        // tilt.
        if (verticalMotion.speed >= 0) {
            setActionState(4);
            tilt = -10;
            return;
        }
        int animation = 8;
        int unusedVariant = 0;
        if (flags[28]) {
            animation = 11;
        }
        if (actionId == 0) {
            int variant;
            if (canPerform(1)) {
                tilt = -10;
                variant = 5;
            } else {
                // This literal equals gravities[0]. Under that gravity, any jump beyond the first
                // uses variant 4 instead of 3.
                if (verticalMotion.gravity == -10719) {
                    lowJumps = 0;
                }
                if (jumpCount <= lowJumps) {
                    variant = 3;
                } else {
                    variant = 4;
                }
            }
            playAnimation(animation, false, false, true, variant);
        }
    }

    static final void handleInput() {
        if (activeMenu != -1) {
            return;
        }
        if (messageState != 0) {
            return;
        }
        if (moveState == 65536) {
            return;
        }
        // Key 18 reaching state 3 schedules event 1, but not when screen 5 is current or pending,
        // or in state 1.
        if (keyStates[18] == 3 && screenId != 5 && pendingScreen != 5 && moveState != 1) {
            scheduleEvent(1, 16L);
        }
        // States 1 and 4096 ignore all riding controls below.
        if ((moveState & 0x1001) == 0) {
            if (!flags[27]) {
                int sliding = (moveState & 0x2020) != 0 && horizontalMotion.speed != 0 ? 1 : 0;
                if (keyStates[5] != 1 && keyStates[16] != 1) {
                    if (sliding != 0 && (keyStates[5] == 2 || keyStates[16] == 2) && (moveState & 0x20) != 0) {
                        startSlide();
                    }
                } else if (sliding != 0) {
                    startSlide();
                } else if (canBrake()) {
                    brake();
                } else if (128 == moveState) {
                    stopSlide();
                }
            }
            if (keyStates[5] == 3 || keyStates[16] == 3) {
                stopSlide();
            }
            if ((moveState & 0x20) != 0 && (keyStates[6] == 1 || keyStates[6] == 2 || keyStates[14] == 1 || keyStates[14] == 2)) {
                changeGear(1);
            }
            moveLane(readLaneInput(), true);
            // While the key is held and moving, changeGear(-1) runs on every tick once 60 ticks
            // have passed since holdStartTick.
            if ((keyStates[4] == 2 || keyStates[13] == 2) && (moveState & 0x820) != 0 && horizontalMotion.speed > 0) {
                if (holdStartTick == -1) {
                    holdStartTick = tick;
                }
                int heldTicks;
                if ((heldTicks = tick - holdStartTick) >= 60) {
                    changeGear(-1);
                }
            }
            // Course type 5 disables actions 12 and 6 from keys 3, 4 and 13.
            if (courseType != 5) {
                if (keyStates[3] == 1) {
                    // A new action needs no combo stage, or one at 4 or more. Otherwise the key
                    // press releases the current action.
                    if ((moveState & 0x20e) != 0 && (comboStage == -1 || comboStage >= 4)) {
                        startAction((byte) 12, 3);
                    } else {
                        releaseAction(1024);
                    }
                }
                if (keyStates[4] == 1 || keyStates[13] == 1) {
                    if ((moveState & 0x20e) != 0 && (comboStage == -1 || comboStage >= 4)) {
                        startAction((byte) 6, 4);
                    } else {
                        releaseAction(2048);
                        holdStartTick = -1;
                    }
                }
            }
            if (keyStates[4] == 2 || keyStates[13] == 2) {
                startAction((byte) 7, 4);
            }
            if (keyStates[1] == 1) {
                if ((moveState & 0x20e) != 0) {
                    startAction((byte) 5, 1);
                } else {
                    updateButton(2);
                }
            }
            handleKeyAction(6, 3);
            handleKeyAction(14, 3);
            handleKeyAction(9, 11);
            handleKeyAction(7, 10);
        }
    }

    static final void checkObstacles(boolean useTarget) {
        flags[35] = false;
        // In state 4096, rampHeight and onRamp keep their previous values, because this return
        // comes before they are reset. flags[35] is still cleared.
        if (moveState == 4096) {
            return;
        }
        rampHeight = -1;
        onRamp = false;
        int laneCode = currentLaneCode;
        if (useTarget) {
            laneCode = targetLane;
        }
        if (findObstacle(posX, posY, laneCode, true)) {
            applyObstacle(obstacleIds[hitObstacle]);
            if (hitType == 2) {
                // Checking against the target lane never sets a ramp height, so rampHeight stays
                // -1 during a lane change.
                if (useTarget) {
                    return;
                }
                // ramp: a lead-in of 13, then 4 skipped entries, then the height profile
                int offset = (posX >> 8) + 13 - hitX;
                int length;
                int span = (length = obstacleProfiles[hitProfile].length) + 13 + 4;
                byte[] profile = obstacleProfiles[hitProfile];
                if (0 <= offset && offset < span) {
                    rampHeight = -1;
                    if (offset < 13) {
                        rampHeight = -1;
                    } else {
                        offset -= 13;
                        // profile[0] to profile[3] are never read. Offsets from 13 + length up to
                        // the end of span leave rampHeight at -1.
                        if (offset < 4) {
                            rampHeight = -1;
                        } else if (offset < length) {
                            byte height;
                            // Profile heights are whole units and are shifted into 8.8. A zero or
                            // negative entry gives ground level 0, not off-ramp -1, and onRamp
                            // stays false.
                            if ((height = profile[offset]) > 0) {
                                rampHeight = height << 8;
                                onRamp = true;
                            } else {
                                rampHeight = 0;
                            }
                        } else {
                            rampHeight = -1;
                        }
                    }
                }
                return;
            }
            int sliding;
            if ((sliding = (moveState & 0xc0) != 0 ? 1 : 0) != 0) {
                return;
            }
            int blocks = 1;
            // Obstacles with bit 0x40 never block. They only raise flags[35], then either return
            // or leave blocks at 0.
            if ((hitType & 0x40) != 0) {
                flags[35] = true;
                if (targetLane == 0) {
                    return;
                }
                blocks = 0;
            } else if ((hitType & 4) != 0 && PATH_PARAMS[hitLane] == laneCode) {
                blocks = !airborne && sliding == 0 ? 1 : 0;
            }
            // Blocking needs flags[19]. When airborne or in state 256 the result is state 1,
            // otherwise state 4096.
            if (blocks != 0 && flags[19] && (useTarget || targetLane == 0 || airborne)) {
                if (airborne || moveState == 256) {
                    setMoveState(1);
                    return;
                }
                setMoveState(4096);
            }
        }
    }

    static final void updateLaneChange() {
        if (targetLane == 0) {
            return;
        }
        stepLaneChange();
        if (!airborne && rampHeight == -1) {
            // When no lane key is beyond state 3, a change within 8 units shifts landingY by the
            // remaining progress. A change within 2 units is finished at once.
            if (keyStates[2] <= 3 && keyStates[8] <= 3 && keyStates[12] <= 3 && keyStates[15] <= 3 && !laneChangeHeld) {
                int remaining;
                if ((remaining = laneProgress >> 8) < 0) {
                    remaining = -remaining;
                }
                if (remaining <= 8) {
                    landingY -= laneProgress;
                    if (remaining < 2) {
                        finishLaneChange(false, true);
                        return;
                    }
                }
            }
            applyLaneSlide();
            if ((moveState & 0x1c00) == 0) {
                if (nextLane > currentLane) {
                    setAnimation(4);
                } else {
                    setAnimation(3);
                }
                // During the slide, speed is forced back to 12544 unless boost is active.
                if (!boostActive && horizontalMotion.speed != 12544) {
                    horizontalMotion.reset(posX, 12544, horizontalMotion.phase, false);
                }
            }
            int unusedStep = 0;
            int nextTop;
            int span;
            int reached;
            if ((span = (nextTop = laneY(nextLane)) - laneStartY) > 0) {
                int climbLimit = maxClimb(characterId, vehicleId);
                if (boostActive) {
                    climbLimit *= 2;
                }
                // The climb limit is only checked when the next lane's laneY exceeds the start.
                // Boost doubles it, and a higher step aborts with action state 8.
                if (span >> 8 > climbLimit && moveState != 4096) {
                    setActionState(8);
                    finishLaneChange(true, false);
                    return;
                }
                // The slide advances 768 (3 units) per call. With span 2560 it is reached on the
                // fourth call at 3072. The 512 overshoot is carried into a chained lane change.
                laneProgress += 768;
                reached = laneProgress >= span ? 1 : 0;
            } else {
                laneProgress -= 768;
                reached = laneProgress <= span ? 1 : 0;
            }
            if (reached != 0) {
                int overshoot = laneProgress - span;
                finishLaneChange(true, true);
                moveLane(readLaneInput(), false);
                if (targetLane != 0) {
                    laneProgress = overshoot;
                    return;
                }
                int laneTop;
                setVerticalRange(laneTop = laneY(currentLane), laneTop);
                verticalMotion.reset(posY, 0, 0, true);
            }
            return;
        }
        // Reached when airborne or over a ramp: the lane change is ended here instead of being
        // stepped.
        finishLaneChange(true, false);
    }

    static final void handleRiding() {
        if (jumpCount == 2) {
            resetJump();
        }
        fallDistance = 0;
        if (targetLane != 0) {
            updateLaneChange();
        }
        updateMotion(false, true, true);
        if (moveState == 1) {
            return;
        }
        // A queued animation is applied at most once and then cleared.
        if (queuedAnimation != -1 && currentAnimation != queuedAnimation) {
            setAnimation(queuedAnimation);
        }
        queuedAnimation = -1;
        if (flags[21]) {
            // The first ground frame after touchdown restores the base speed of 12544 unless boost
            // is active. flags[32] makes this happen once.
            if (flags[32] && !boostActive && horizontalMotion.speed != 12544) {
                horizontalMotion.reset(posX, 12544, 0, false);
            }
            flags[32] = false;
            setMoveState(32);
        }
    }

    static final void updateActions() {
        updateButton(3);
        int unusedFlag = 0;
        if (airborne) {
            // && binds first: action 3 can only restart for another queued action 3.
            if ((actionId == 0 || actionId == 3 && queuedAction() == 3) && canPerform(queuedAction())) {
                performAction();
            }
            if (actionId == 9) {
                actionId = 0;
            } else if (actionId != 0) {
                byte actionFlag = actionFlags[actionId];
                boolean onGround = flags[21];
                byte animation = -1;
                // Actions with flag bit 8 track how long their key is held. -1 means released or
                // no key.
                if ((actionFlag & 8) != 0) {
                    if (actionKey != -1 && (keyStates[actionKey] == 1 || keyStates[actionKey] == 2)) {
                        actionHeldTime = tick - actionPressTime;
                    } else {
                        actionHeldTime = -1;
                    }
                    if (actionId == 5) {
                        if (currentAnimation != 36) {
                            animation = 35;
                        }
                        // Action 5 shows animation 35 while held. After release it switches to 36
                        // once grounded or 4 frames in, and is not restarted if already 36 on the
                        // ground.
                        if (actionHeldTime == -1 && (currentAnimation != 36 || !onGround) && (onGround || animationFrame >= 4)) {
                            animation = 36;
                        }
                    }
                }
                if ((actionFlag & 4) != 0) {
                    animation = actionAnimations[actionId];
                }
                if (animation != -1) {
                    setAnimation(animation);
                }
            }
        } else if (comboHead == -1) {
            // On the ground, queued actions are dropped only when comboHead is -1.
            while (!actionStack.empty()) {
                actionStack.pop();
            }
        }
        // Being on the ground ends the action unless animation 35 is still showing.
        if (currentAnimation != 35 && flags[21]) {
            actionId = 0;
            actionHeldTime = -1;
        }
    }
}
