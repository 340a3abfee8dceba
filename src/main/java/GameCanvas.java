import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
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
    static SpriteSheet backgroundSprite;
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
    static SpriteSheet cursorSprite;
    static int cursorFrame;
    static Image[] softKeyImages;
    static int[] palette;
    static SpriteSheet iconSprite;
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
    static SpriteSheet obstacleSprite;
    static short[] obstacleLanes;
    static byte[][] obstacleProfiles;
    static int obstacleCount;
    static int firstObstacle;
    static byte lastObstacle;
    static SpriteSheet pickupSprite;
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
    static SpriteSheet ghostSprite;
    static int ghostFrame;
    static SpriteSheet effectSprite;
    static boolean showRating;
    static byte ratingTimer;
    static byte ratingLevel;
    static int courseType;
    static int courseTheme;
    static SpriteSheet riderSprite;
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
    static SpriteSheet shadowSprite;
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
    private static RequestWorker soundBank;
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
        if (relY < 0 || relX < 0) {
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
                    int laneTop = layerHeight(lane);
                    int laneDelta = currentLane - lane;
                    if (laneTop != -1 && (laneDelta == 1 || laneDelta == -1)) {
                        int probe;
                        // Probes posX, posX + 3072 and posX + 6144, which are 12 whole units
                        // apart. The loop stops at the first obstacle, so probe reaches 3 only
                        // when all three points are clear. Lanes are tried from 5 down, so the
                        // higher adjacent lane wins.
                        for (probe = 0; probe < 3 && !checkObstacleHit(posX + probe * 3072, laneTop, PATH_PARAMS[lane], false); probe++) {}
                        if (probe == 3) {
                            targetLane = lane;
                            break;
                        }
                    }
                }
                // No free neighbour and flags[19] set: the switch is abandoned to state 1 instead
                // of moving.
                if (targetLane == 0 && flags[19]) {
                    setState(1);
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
                if ((laneDistance = layerHeight(nextLane) - laneStartY) < 0) {
                    laneDistance = -laneDistance;
                }
                int lane = targetLane;
                setLevel(currentLaneCode);
                setActiveSlot(lane);
                // Reversing mid-change turns progress into what is left toward the new lane. With
                // distance 2560, progress 768 becomes 1792, and progress -768 also becomes 1792.
                if (0 < laneProgress) {
                    laneProgress = laneDistance - laneProgress;
                } else if (laneProgress < 0) {
                    laneProgress += laneDistance;
                }
                updateTargetHeading(posY, posY);
            }
            flags[24] = true;
            setModeDefault(15);
            moveStage++;
        } else if (flags[21] && targetLane == 0) {
            setState(32);
        }
        updateFrame(false, true, false);
    }

    static final void handleTouchdown() {
        flags[32] = true;
        // Touchdown needs a landing target and horizontal speed above 3968. Otherwise action state
        // 16 is set.
        if (landingY >= 0 && horizontalMotion.speed > 3968) {
            posY = landingY;
            verticalMotion.begin(posY, 0, 0, true);
            if (trickIndex > -1) {
                int animation = MINION_EFFECT_TYPE[trickIndex];
                if (trickHasFollowUp[trickIndex]) {
                    animation++;
                }
                setMode(animation, true, true, false, 0);
            }
            updateFrame(false, false, true);
            if (particleParams[0] == 0) {
                particleParams[1] = 1;
                particleParams[6] = 16776960;
                particleParams[7] = -2048;
                // Frame 24 mirrors the particle drift by flipping the sign of particleParams[7].
                if (riderSprite.group == 24) {
                    particleParams[7] *= -1;
                }
                shakeView(posX, posY, -14080, -19200, 2560, 64);
            }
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
                ratingLevel = level;
            }
            // Returning here skips action state 16, which is only for failed landings.
            return;
        }
        tryChangeState(16);
    }

    static final void handleFalling() {
        findActiveSlot();
        int target = landingY;
        int height = computeViewX();
        // Touchdown happens when height lies between target - 2048 and target + 3072. Anything
        // above that window counts as past the target and starts a fall.
        int belowLimit = target + 3072;
        int aboveLimit = target - 2048;
        int pastTarget = 0;
        layerHeight(PATH_DIRECTION_BY_PARAM[pathCode]);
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
            tryChangeState(4);
            return;
        }
        if (target != -1 && height <= belowLimit && height >= aboveLimit) {
            resetLevel();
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
            // switch to the trick's closing animation shortly before touching down
            if (trick != -1 && trick < trickHasFollowUp.length && trickHasFollowUp[trick] && fallSpeed >= 0 && gap / (fallSpeed < 8 ? 8 : fallSpeed) <= 2) {
                // Before touchdown a follow-up trick shows its base entry. handleTouchdown then
                // plays base + 1.
                int animation = MINION_EFFECT_TYPE[trick] + 0;
                if (currentAnimation != animation) {
                    setModeDefault(animation);
                }
            }
        }
    }

    static final void handleAscent() {
        if (jumpCount == 0) {
            startFlash(0);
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
            tryChangeState(4);
            tilt = -10;
            return;
        }
        int animation = 8;
        if (flags[28]) {
            animation = 11;
        }
        if (actionId == 0) {
            int variant;
            if (canUse(1)) {
                tilt = -10;
                variant = 5;
            } else {
                // This literal equals gravities[0]. Under that gravity, any jump beyond the first
                // uses variant 4 instead of 3.
                if (verticalMotion.acceleration == -10719) {
                    lowJumps = 0;
                }
                if (jumpCount <= lowJumps) {
                    variant = 3;
                } else {
                    variant = 4;
                }
            }
            setMode(animation, false, false, true, variant);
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
            screenAction(1, 16L);
        }
        // States 1 and 4096 ignore all riding controls below.
        if ((moveState & 0x1001) == 0) {
            if (!flags[27]) {
                int rolling = (moveState & 0x2020) != 0 && horizontalMotion.speed != 0 ? 1 : 0;
                if (keyStates[5] != 1 && keyStates[16] != 1) {
                    if (rolling != 0 && (keyStates[5] == 2 || keyStates[16] == 2) && (moveState & 0x20) != 0) {
                        handleConfirm();
                    }
                } else if (rolling != 0) {
                    handleConfirm();
                } else if (canAct()) {
                    tryEnterTrack();
                } else if (128 == moveState) {
                    startJump();
                }
            }
            if (keyStates[5] == 3 || keyStates[16] == 3) {
                startJump();
            }
            if ((moveState & 0x20) != 0 && (keyStates[6] == 1 || keyStates[6] == 2 || keyStates[14] == 1 || keyStates[14] == 2)) {
                handleFireKey(1);
            }
            moveLane(countActiveTeam(), true);
            // While the key is held and moving, changeGear(-1) runs on every tick once 60 ticks
            // have passed since holdStartTick.
            if ((keyStates[4] == 2 || keyStates[13] == 2) && (moveState & 0x820) != 0 && horizontalMotion.speed > 0) {
                if (holdStartTick == -1) {
                    holdStartTick = tick;
                }
                if (tick - holdStartTick >= 60) {
                    handleFireKey(-1);
                }
            }
            // Course type 5 disables actions 12 and 6 from keys 3, 4 and 13.
            if (courseType != 5) {
                if (keyStates[3] == 1) {
                    // A new action needs no combo stage, or one at 4 or more. Otherwise the key
                    // press releases the current action.
                    if ((moveState & 0x20e) != 0 && (comboStage == -1 || comboStage >= 4)) {
                        pushAction((byte) 12, 3);
                    } else {
                        handleKey(1024);
                    }
                }
                if (keyStates[4] == 1 || keyStates[13] == 1) {
                    if ((moveState & 0x20e) != 0 && (comboStage == -1 || comboStage >= 4)) {
                        pushAction((byte) 6, 4);
                    } else {
                        handleKey(2048);
                        holdStartTick = -1;
                    }
                }
            }
            if (keyStates[4] == 2 || keyStates[13] == 2) {
                pushAction((byte) 7, 4);
            }
            if (keyStates[1] == 1) {
                if ((moveState & 0x20e) != 0) {
                    pushAction((byte) 5, 1);
                } else {
                    updateCombo(2);
                }
            }
            applyUnitFlag(6, 3);
            applyUnitFlag(14, 3);
            applyUnitFlag(9, 11);
            applyUnitFlag(7, 10);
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
        if (checkObstacleHit(posX, posY, laneCode, true)) {
            loadSpriteEntry(obstacleIds[hitObstacle]);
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
            int onTrack;
            if ((onTrack = (moveState & 0xc0) != 0 ? 1 : 0) != 0) {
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
                blocks = !airborne && onTrack == 0 ? 1 : 0;
            }
            // Blocking needs flags[19]. When airborne or in state 256 the result is state 1,
            // otherwise state 4096.
            if (blocks != 0 && flags[19] && (useTarget || targetLane == 0 || airborne)) {
                if (airborne || moveState == 256) {
                    setState(1);
                    return;
                }
                setState(4096);
            }
        }
    }

    static final void updateLaneChange() {
        if (targetLane == 0) {
            return;
        }
        computeVisibleRange();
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
                        restartPlayer(false, true);
                        return;
                    }
                }
            }
            applyScrollOffset();
            if ((moveState & 0x1c00) == 0) {
                if (nextLane > currentLane) {
                    setModeDefault(4);
                } else {
                    setModeDefault(3);
                }
                // During the slide, speed is forced back to 12544 unless boost is active.
                if (!boostActive && horizontalMotion.speed != 12544) {
                    horizontalMotion.begin(posX, 12544, horizontalMotion.acceleration, false);
                }
            }
            int span;
            int reached;
            if ((span = layerHeight(nextLane) - laneStartY) > 0) {
                int climbLimit = maxClimb(characterId, vehicleId);
                if (boostActive) {
                    climbLimit *= 2;
                }
                // The climb limit is only checked when the next lane's laneY exceeds the start.
                // Boost doubles it, and a higher step aborts with action state 8.
                if (span >> 8 > climbLimit && moveState != 4096) {
                    tryChangeState(8);
                    restartPlayer(true, false);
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
                restartPlayer(true, true);
                moveLane(countActiveTeam(), false);
                if (targetLane != 0) {
                    laneProgress = overshoot;
                    return;
                }
                int laneTop;
                updateTargetHeading(laneTop = layerHeight(currentLane), laneTop);
                verticalMotion.begin(posY, 0, 0, true);
            }
            return;
        }
        // Reached when airborne or over a ramp: the lane change is ended here instead of being
        // stepped.
        restartPlayer(true, false);
    }

    static final void handleRiding() {
        if (jumpCount == 2) {
            finishRound();
        }
        fallDistance = 0;
        if (targetLane != 0) {
            updateLaneChange();
        }
        updateFrame(false, true, true);
        if (moveState == 1) {
            return;
        }
        // A queued animation is applied at most once and then cleared.
        if (queuedAnimation != -1 && currentAnimation != queuedAnimation) {
            setModeDefault(queuedAnimation);
        }
        queuedAnimation = -1;
        if (flags[21]) {
            // The first ground frame after touchdown restores the base speed of 12544 unless boost
            // is active. flags[32] makes this happen once.
            if (flags[32] && !boostActive && horizontalMotion.speed != 12544) {
                horizontalMotion.begin(posX, 12544, 0, false);
            }
            flags[32] = false;
            setState(32);
        }
    }

    static final void updateActions() {
        updateCombo(3);
        if (airborne) {
            // && binds first: action 3 can only restart for another queued action 3.
            if ((actionId == 0 || actionId == 3 && queuedAction() == 3) && canUse(queuedAction())) {
                processTopCommand();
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
                    setModeDefault(animation);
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

    static final void initSounds() {
        try {
        // Requests a collection before the large sound buffer is allocated.
        System.gc();
        players = new Player[ 14 ];
        soundLoaded = new boolean[ 14 ];
        soundIds = new int[ 15 ];
        int soundBlockSize = 0;
        soundIds[ 0 ] = 0;

            // soundIds holds running totals, so sound n spans soundIds[n] up to
            // soundIds[n + 1]. For example, sizes 100 and 200 give offsets 0, 100 and 300.
            for ( int sound = 0; sound < 12; sound++ ) {
                soundLoaded[ sound ] = true;
                soundBlockSize += SOUND_SIZES[ sound ];
                soundIds[ sound + 1 ] = soundBlockSize;
            }
        soundFlags = new byte[ soundBlockSize ];
        // The twelve sounds sit back to back in characterUnlocks and are copied as one block.
        System.arraycopy( characterUnlocks, 9054, soundFlags, 0, soundIds[ 12 ] );
    }
        catch ( Exception ex ) {
    }
        // The worker is started even when loading failed, because the exception is swallowed
        // above.
        soundBank.start();
    }

    static final void tickSound( int soundId ) {
        // A value of 1 in counters[0] silences all sounds.
        if ( unlockFlags[ 0 ] == 1 ) {
            return;
        }
        long soundTime = System.currentTimeMillis();
        // Requests closer than 150 ms to the last played sound are dropped. Playback itself runs
        // on the worker thread.
        if ( soundTime - soundStartTime >= 150L ) {
            soundBank.enqueue( soundId );
        }
    }

    final boolean playSound( int soundId ) {
        stopSound();
        long soundTime = System.currentTimeMillis();
        boolean isPlaying = false;
        try {
            try {
                if ( currentSound != -1 && currentSound < 12 ) {
                    if ( soundTime - soundStartTime < 23L )
                        return false;
                    if ( currentSound == soundId ) {
                        isPlaying = true;
                    }
                    if ( soundId < 12 && soundId >= 0 ) {
                        // The players array is shared with the sound worker thread, so every
                        // access to it locks the array.
                        synchronized ( players ) {
                            if ( !isPlaying ) {
                                // MMAPI state 0 is CLOSED, so close() is only called on a player
                                // that is still open.
                                if ( players[ currentSound ] != null && players[ currentSound ].getState() != 0 ) {
                                    players[ currentSound ].close();
                                }
                                players[ currentSound ] = null;
                            }
                        }
                        currentSound = -1;
                    }
                }

                if ( soundId < 12 && soundId >= 0 ) {
                    // Each sound is a slice of the shared buffer. reset() goes back to the mark,
                    // which this constructor places at the slice offset.
                    ByteArrayInputStream bais = new ByteArrayInputStream( soundFlags, soundIds[ soundId ], SOUND_SIZES[ soundId ] );
                    bais.reset();

                    synchronized ( players ) {
                        if ( !isPlaying ) {
                            if ( soundLoaded[ soundId ] ) {
                                players[ soundId ] = Manager.createPlayer( bais, "audio/midi" );
                            } else {
                                players[ soundId ] = Manager.createPlayer( bais, "audio/amr" );
                            }

                            players[ soundId ].addPlayerListener( cMIDlet.instance );

                            if ( players[ soundId ].getState() != 0 ) {
                                try {
                                    players[ soundId ].realize();
                                    VolumeControl vc = ( VolumeControl )players[ soundId ].getControl( "javax.microedition.media.control.VolumeControl" );
                                    if ( vc != null ) {
                                        vc.setLevel( 100 );
                                    }
                                } catch ( MediaException e ) {
                                    System.out.println( "play FUCKED tggnb" );
                                }
                            }
                            // State 100 is UNREALIZED, which means realize failed; start is only
                            // attempted on a realized player.
                            if ( players[ soundId ].getState() != 100 ) {
                                try {
                                    players[ soundId ].start();
                                } catch ( MediaException e ) {
                                    System.out.println( "play FUCKED 880-" );
                                }
                            }
                        } else {
                            if ( players[ soundId ] != null ) {
                                // A STARTED (400) player is stopped and started again. A
                                // PREFETCHED (300) one is just started.
                                if ( players[ soundId ].getState() == 400 ) {
                                    try {
                                        players[ soundId ].stop();
                                    } catch ( MediaException e ) {
                                        System.out.println( "play FUCKED 8989" );
                                    }
                                    try {
                                        players[ soundId ].start();
                                    } catch ( MediaException e ) {
                                        System.out.println( "play FUCKED    999" );
                                    }
                                }
                                if ( players[ soundId ].getState() == 300 ) {
                                    try {
                                        players[ soundId ].start();
                                    } catch ( MediaException e ) {
                                        System.out.println( "play FUCKED 787" );
                                    }
                                }
                                System.out.println( "same fuckin sound" );
                            }
                        }
                    }
                }
            } catch ( Exception e ) {
                synchronized ( players ) {
                    if ( players[ soundId ] != null ) {
                        players[ soundId ] = null;
                    }
                }
                return true;
            }
        } catch ( ArrayIndexOutOfBoundsException e ) {
            System.out.println( "play FUCKED 88" );
        }
        currentSound = soundId;
        soundStartTime = soundTime;
        return true;
    }

    /**
     * Returns a value in [start, end). Equal bounds return start and avoid a modulo by zero. For
     * example, (-3, 3) yields -3 to 2.
     */
    static final int randomRange( int start, int end ) {
        if ( end - start == 0 ) {
            return start;
        } else {
            int rand;
            if ( ( rand = random.nextInt() ) < 0 ) {
                rand = -rand;
            }
            return rand % ( end - start ) + start;
        }
    }

    /**
     * Reads 13 bytes: a short, three slot-cost shorts, a slot byte, then two more shorts. Returns
     * the offset just past them.
     */
    static final int readHeader( int offset ) {
        byte[] data = glyphWidths;
        int i = offset;
        textOffsets[ 0 ] = readShort( data, i );
        i += 2;
        for ( offset = 0; offset < 3; offset++ ) {
            lapTimes[ offset ] = readShort( data, i );
            i += 2;
        }
        musicVolume = glyphWidths[ i++ ];
        textOffsets[ 1 ] = readShort( data, i );
        i += 2;
        textOffsets[ 3 ] = readShort( data, i );
        i += 2;
        return i;
    }

    /**
     * Each block record is 5 bytes, read from nameChars. Entries are appended at landTimer, which
     * is not reset here, so the 64-entry arrays fill up across calls.
     */
    static final int readBlocks( int offset ) {
        int i = offset;
        byte[] data;
        offset = ( data = nameChars )[ i++ ] & 0xff;
        for ( int j = 0; j < offset; j++ ) {
            short blockPosX = readShort( data, i );
            i += 2;
            short blockPosY = readShort( data, i );
            i += 2;
            byte group = data[ i++ ];
            levelData[ landTimer ] = group;
            tileX[ landTimer ] = blockPosX;
            tileY[ landTimer ] = blockPosY;
            iconSprite.setGroup( group );
            iconSprite.computeBounds();
            tileSets[ landTimer ][ 0 ] = ( byte )iconSprite.maxX;
            tileSets[ landTimer ][ 1 ] = ( byte )iconSprite.maxY;
            landTimer++;
        }
        return i;
    }

    static final int readMoves( int offset ) {
        int j = offset;
        byte[] data = glyphWidths;
        offset = data[ j++ ] & 0xff;
        for ( int record = 0; record < offset; record++ ) {
            short targetX = readShort( data, j );
            j += 2;
            short targetY = readShort( data, j );
            j += 2;
            int obstacleType = data[ j++ ] & 0xff;
            int bestDist = 1000;
            int bestDir = -1;
            int bestHeight = 0;
            // Tries directions 1 to 5 and keeps the one whose tile height lies closest to targetY
            // plus the type's bound at index 3. Any distance of 1000 or more is never chosen, and
            // then direction 1 with height 0 is used.
            for ( int dir = 1; dir < 6; dir++ ) {
                int tileHeight;

                // Tile lookup takes x in 8.8 fixed point and returns a fixed-point height, so the
                // result is shifted back down to pixels.
                if ( ( tileHeight = lookupTile( targetX << 8, PATH_PARAMS[ dir ] ) ) == -1 ) {
                    continue;
                }
                tileHeight >>= 8;

                int dist = targetY + obstacleLayouts[ obstacleType ][ 3 ] - tileHeight;
                if ( dist < 0 ) {
                    dist = -dist;
                }
                if ( dist < bestDist ) {
                    bestDist = dist;
                    bestDir = dir;
                    bestHeight = tileHeight;
                }
            }

            if ( isSpecialCell( obstacleType ) || ( obstacleTypes[ obstacleType ] & 1 ) == 1 ) {
                obstacleLanes[ record ] = ( short )( targetY - bestHeight );
            }
            if ( bestDir == -1 || bestDir == 0 ) {
                bestDir = 1;
            }

            // At most 256 entries are packed; later records are still read so the returned offset
            // stays correct.
            if ( targetX >= 0x1fffff || hintTimer >= 256 )
                continue;
            obstacleLanes[ hintTimer ] = targetY;
            // type, direction and x position packed into one entry
            obstacleX[ hintTimer++ ] = obstacleType << 25 | bestDir << 21 | targetX;
        }

        return j;
    }

    static final int readEnemies( int offset ) {
        int i = offset;
        byte[] data;
        data = glyphWidths;
        for ( offset = 0; offset < 24; offset++ ) {
            decorX[ offset ] = -1;
            pickupX[ offset ] = -1;
            pickupLanes[ offset ] = -1;
            layerX[ offset ] = 0;

            decorY[ offset ] = 0;
        }

        transition = ( byte )( bannerText = 0 );
        bannerTimer = data[ i++ ] & 0xff;
        for ( offset = 0; offset < bannerTimer; offset++ ) {
            short attackX = readShort( data, i );
            i += 2;
            layerY[ offset ] = attackX;
            int j = data[ i++ ] & 0xff;
            int packed;
            // The low 3 bits are the direction, bit 3 and bit 4 add flag bits, and the top 3 bits
            // give 0 to 7 trait bytes that follow.
            int k = ( packed = data[ i++ ] & 0xff ) & 7;
            layerSpeeds[ offset ] = ( byte )( k >> 0 );
            short flagBits = 2;
            if ( ( packed & 8 ) != 0 ) {
                flagBits = 34;
            }
            if ( ( packed & 0x10 ) != 0 ) {
                flagBits |= 0x40;
            }
            // When no tile is found, layerWidths and layerHeights keep whatever they held before.
            if ( ( k = lookupTile( attackX << 8, PATH_PARAMS[ layerSpeeds[ offset ] ] ) ) != -1 ) {
                layerWidths[ offset ] = ( short )( ( k >> 8 ) - j );
                layerHeights[ offset ] = ( short )( k >> 8 );
            }
            int count = ( packed & 0xe0 ) >> 5;
            // Element 0 stores the trait count, so the traits themselves start at index 1.
            decorLayouts[ offset ] = new byte[ count + 1 ];
            decorLayouts[ offset ][ 0 ] = ( byte )count;
            System.arraycopy( glyphWidths, i, decorLayouts[ offset ], 1, count );
            i += count;
            int kind = 0;
            // The first matching trait decides the kind: 19 or 20 give 1, 13 to 18 or -2 give 2,
            // otherwise 0.
            for ( k = 1; k <= count; k++ ) {
                byte trait;
                if ( ( trait = decorLayouts[ offset ][ k ] ) == 20 || trait == 19 ) {
                    kind = 1;
                    break;
                }
                if ( ( trait >= 13 && trait <= 18 ) || trait == -2 ) {
                    kind = 2;
                    break;
                }
            }
            pickupStates[ offset ] = ( byte )kind;
            byte options;
            // Options byte: bit 0 sets flag 8, bit 1 means a power short follows, bit 2 sets flag
            // 1 and bit 3 sets flag 0x80.
            if ( ( ( options = glyphWidths[ i++ ] ) & 1 ) == 1 ) {
                flagBits |= 8;
            }
            if ( ( options & 2 ) == 2 ) {
                short power = readShort( data, i );
                i += 2;
                pickupX[ offset ] = power;
            }
            byte scoreByte = glyphWidths[ i++ ];
            // The score byte is unsigned and scaled by 100, so 255 gives 25500, which still fits a
            // short.
            layerX[ offset ] = ( short )( ( scoreByte & 0xff ) * 100 );
            if ( ( options & 4 ) != 0 ) {
                flagBits |= 1;
            }
            if ( ( options & 8 ) != 0 ) {
                flagBits |= 0x80;
            }
            decorY[ offset ] = flagBits;
        }
        return i;
    }

    /**
     * Each path record is three shorts, 6 bytes in all.
     */
    static final int readPaths( int offset ) {
        int j = offset;
        byte[] data = glyphWidths;
        bannerY = offset = data[ j++ ] & 0xff;
        for ( int rIndex = 0; rIndex < offset; rIndex++ ) {
            for ( int point = 0; point < 3; point++ ) {
                ghostPath[ rIndex ][ point ] = readShort( data, j );
                j += 2;
            }
        }
        return j;
    }

    static final void stopSound() {
        try {
            if ( currentSound != -1 && currentSound < 12 ) {
                synchronized ( players ) {
                    if ( players[ currentSound ] != null ) {
                        players[ currentSound ].close();
                    }

                    players[ currentSound ] = null;
                }
            }
            currentSound = -1;
            // The last-sound time is pushed far into the past so the next request passes both time
            // checks.
            soundStartTime = -1000000L;
        } catch ( Exception e ) {
        }
    }

    static final void handleKey( int trickState ) {
        if ( ( flags[ 26 ] ) || ( horizontalMotion.speed == 0 ) )
            return;
        // Trick state 2048 is handled with mode 29 and trick state 1024 with mode 30.
        int trickMode = 30;
        if ( trickState == 2048 ) {
            trickMode = 29;
        }
        if ( trickState == moveState ) {
            // sincePress < 0 covers startTime having been reset below pauseTime, and -1 means no
            // press is pending.
            int sincePress = ( int )( startTime - pauseTime );
            // a second press within two ticks counts as a double press
            if ( pauseTime == -1L || sincePress < 0 || sincePress > 2 ) {
                pauseTime = startTime;
            } else {
                if ( trickState == 1024 ) {
                    setState( 1 );
                    resetState();
                } else if ( trickState == 2048 ) {
                    handleFireKey( -1 );
                    finishRound();
                }
                resetState();
                pauseTime = -1L;
            }
            return;
        }
        if ( targetLane == 0 ) {
            boolean canStart = false;
            if ( ( moveState & 0x2120 ) != 0 ) {
                if ( currentAnimation != 15 ) {
                    canStart = true;
                }

            } else if ( ( moveState == 4 ) && ( courseType == 0 ) ) {
                if ( trickState == 1024 ) {
                    courseType = 3;
                } else {
                    courseType = 4;
                }
                courseTheme = 256;
            }
            if ( canStart ) {
                actionId = 0;
                pauseTime = startTime;
                setState( trickState );
                if ( ( !boostActive ) && ( horizontalMotion.speed != 0x3100 ) ) {
                    horizontalMotion.begin( posX, 12544, horizontalMotion.acceleration, false );
                }
                setMode( trickMode, true, true, false, 0 );
                if ( trickState == 1024 ) {
                    addAction( 20 );

                } else {
                    startFlash( 0 );
                    addAction( 19 );
                }
                fallDistance = gravities[ 0 ];
            }
        }
    }

    static final void addAction( int action ) {
        int comboCount = 0;
        int slot;
        for ( slot = 0; slot < 32; slot++ ) {
            if ( replayData[ slot ] == -1 ) {
                break;
            }
            if ( ( replayData[ slot ] != 11 ) && ( replayData[ slot ] != 0 ) ) {
                comboCount++;
            }
        }

        // A full queue of 32 drops the new action silently.
        if ( slot == 32 ) {
            return;
        }
        // The first action of a sequence clears the running cost and input. menuLabelCount is saved first
        // and put back, because resetInput may clear it.
        if ( !flags[ 30 ] ) {
            lastKey = -1;
            int savedLabelCount = 0;
            if ( menuLabelCount > 0 ) {
                savedLabelCount = menuLabelCount;
            }
            screenHeight = 0;
            resetInput();
            if ( savedLabelCount != 0 ) {
                menuLabelCount = savedLabelCount;
                timeLeft = 0;
            }
            ghostCharacter = -1;
            flags[ 30 ] = true;
        }
        replayData[ slot ] = ( byte )action;

        // Actions 9, 10 and 11 never extend the combo. comboCount counts the queued actions other
        // than 0 and 11. For example, with two such actions queued the timer gets 3 and the cost adds
        // SPRITE_DEFAULT_PARAMS[2]. The lookup is capped at index 3.
        if ( ( comboCount != 0 ) && ( action != 11 ) && ( action != 9 ) && ( action != 10 ) ) {
            screenSize[ 0 ] = tick;
            screenSize[ 1 ] = ( 2 + comboCount ) - 1;
            if ( comboCount > 3 )
                comboCount = 3;
            screenHeight += SPRITE_DEFAULT_PARAMS[ comboCount ];
            if ( comboCount == 1 ) {
                stats[ 3 ]++;
            }
        }
    }

    static final void shakeView( int startX, int startY, int velocityX, int velocityY, int jitter, int maxDelay ) {
        particleParams[ 2 ] = startX + particleParams[ 7 ];
        particleParams[ 3 ] = startY;
        particleParams[ 4 ] = velocityX;
        particleParams[ 5 ] = velocityY;
        particleParams[ 0 ] = 1;

        for ( int spark = 0; spark < 3; spark++ ) {
            // randomRange(0, 0) returns 0, so a zero maxDelay starts all three sprites together.
            int delay = randomRange( 0, maxDelay );
            for ( int axis = 0; axis < 2; axis++ ) {
                // The jitter is added to the shared velocity, so it builds up from one sprite pair
                // to the next.
                particleParams[ 4 + axis ] += randomRange( -jitter, jitter );
                layerMotions[ spark ][ axis ].begin( particleParams[ 2 + axis ], particleParams[ 4 + axis ], axis * 0x7e00, true );
                layerMotions[ spark ][ axis ].startTime += delay;
            }

        }
    }

    private static void initBuffers() {
        // 140 by 120 must match the wrap sizes used in drawBackground.
        screenBuffer = Image.createImage( 140, 120 );
        bufferGraphics = screenBuffer.getGraphics();
        characterImages = new Image[ 3 ];
        characterStats = new byte[ 32 ];
        messageColors = new byte[ 256 ];
        menuItems = new byte[ 256 ];
        gridPanelX = new short[ 256 ];
        gridPanelY = new short[ 256 ];
        menuPanelX = new short[ 256 ];
        menuPanelY = new short[ 256 ];
        messageLines = new byte[ 600 ];
        menuFlags = new byte[ 600 ];
        settings = new byte[ 54 ];
        levelStars = new byte[ 36 ];
        unlockFlags = new byte[ 4 ];
        tileX = new short[ 64 ];
        tileY = new short[ 64 ];
        levelData = new byte[ 64 ];
        tileSets = new byte[ 64 ][];

        for ( int i = 0; i < 64; i++ ) {
            tileSets[ i ] = new byte[ 2 ];
        }

        palette = new int[ 32 ];
        obstacleIds = new short[ 32 ];

        // 24 rows matches the 24 enemy slots that readEnemies resets.
        ghostPath = new short[ 24 ][];

        for ( int i = 0; i < 24; i++ ) {
            ghostPath[ i ] = new short[ 3 ];
        }

        textOffsets = new short[ 5 ];
        layerY = new short[ 24 ];
        layerWidths = new short[ 24 ];
        layerHeights = new short[ 24 ];
        layerSpeeds = new byte[ 24 ];
        decorTypes = new byte[ 24 ];
        layerIds = new byte[ 24 ];
        decorX = new int[ 24 ];
        pickupStates = new byte[ 24 ];
        decorY = new short[ 24 ];
        decorLayouts = new byte[ 24 ][];
        pickupX = new int[ 24 ];
        pickupLanes = new short[ 24 ];
        pickupTypes = new byte[ 24 ];
        layerX = new short[ 24 ];
        comboScores = new byte[ 32 ];
        trackPoints = new short[ 8 ];
        charOffsets = new short[ 40 ];
        achievements = new boolean[ 20 ];
        charColors = new int[ 6 ];
    }

    /**
     * Actions are accepted only while moveState has bit 1 or bit 2 set. The newest action goes to
     * index 0 of the stack.
     */
    static final boolean pushAction( byte action, int keyIndex ) {
        if ( ( moveState & 6 ) != 0 ) {
            if ( comboStage != -1 && comboStage <= 2 ) {
                if ( verticalMotion.speed < 0 ) {
                    queuedAnimation = 15;
                    return false;
                }
            }
            // Action 7 waits for the clock animation to finish. In mode 39 it is turned into
            // action 8, unless action 8 is already running.
            if ( action == 7 ) {
                if ( currentAnimation == 38 ) {
                    if ( animationFrame < riderSprite.totalDuration() ) {
                        return false;
                    }
                    actionId = 0;
                } else if ( currentAnimation == 39 ) {
                    if ( animationFrame < riderSprite.totalDuration() ) {
                        return false;
                    }
                    if ( actionId == 8 ) {
                        return false;
                    }
                    actionId = 0;
                    animationFrame = 0;
                    action = 8;
                } else {
                    return false;
                }
            }
            // Action 5 is refused while one is already stacked or while the queue ends with action
            // 12.
            if ( action == 5 ) {
                for ( int i = 0; i < actionStack.size(); i++ ) {
                    if ( ( (Byte) actionStack.elementAt( i ) ).byteValue() == 5 ) {
                        return false;
                    }
                }
                int i;
                for ( i = 0; i < 32; i++ ) {
                    if ( replayData[ i ] == -1 ) {
                        break;
                    }
                }
                if ( i > 0 && replayData[ i - 1 ] == 12 ) {
                    return false;
                }
            }
            actionStack.insertElementAt( new Byte( action ), 0 );
            actionKey = -1;
            // actionKey stays -1 unless the item has flag bit 3.
            if ( ( actionFlags[ action ] & 8 ) != 0 ) {
                actionKey = keyIndex;
            }
            return true;
        } else {
            return false;
        }
    }

    static final void drawClipped( int x, int y, int srcX, int srcY, int width, int height ) {
        screenGraphics.setClip( x, y, width, height );
        screenGraphics.drawImage( screenBuffer, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT );
    }

    static final void drawBackground() {
        // Scroll values are 8.8 fixed point. For example, cameraX 0x3200 is 50 pixels, so scrollX =
        // 50, leftWidth = 90 and rightWidth = 50. The left piece shows image columns 50 to 139 and the
        // right piece shows columns 0 to 49.
        int scrollX = ( cameraX >> 8 ) % 140;
        int scrollY = ( cameraY >> 8 ) % 120;
        int leftWidth = 140 - scrollX;
        int rightWidth = 140 - leftWidth;
        int topHeight = 120 - scrollY;
        int bottomHeight = 120 - topHeight;
        // The background moves at half the camera's x.
        int xPos = loadProgress >> 1;
        int yPos = viewX;
        if ( showRating ) {
            // A black bar of ratingLevel rows is filled at the unshifted top edge, so the shifted image
            // leaves no stale pixels there.
            if ( ratingLevel > 0 ) {
                screenGraphics.setColor( 0 );
                screenGraphics.setClip( 0, yPos, 128, ratingLevel );
                screenGraphics.fillRect( 0, yPos, 128, ratingLevel );
            }
            if ( flags[ 2 ] ) {
                xPos -= ratingTimer;
            } else {
                xPos += ratingTimer;
                yPos += ratingLevel;
            }
        }
        // the tiled background wraps around, so it is drawn in four pieces
        drawClipped( xPos, yPos, scrollX, scrollY, leftWidth, topHeight );
        drawClipped( xPos, yPos + topHeight, scrollX, 0, leftWidth, bottomHeight );
        drawClipped( xPos + leftWidth, yPos, 0, scrollY, rightWidth, topHeight );
        drawClipped( xPos + leftWidth, yPos + topHeight, 0, 0, rightWidth, bottomHeight );
    }

    static final void initGame( boolean firstCall ) {
        // Tables and interpolators are allocated only on the first call. The rest of the method
        // resets per-round state on every call.
        if ( firstCall ) {
            coinData = new byte[ 4 ];
            coinData[ 0 ] = -5;
            coinData[ 1 ] = -5;
            coinData[ 2 ] = 5;
            coinData[ 3 ] = -3;
            replayData = new byte[ 32 ];
            resetInput();
            actionAnimations = new byte[ 13 ];
            actionFlags = new byte[ 13 ];
            setLaneInfo( 1, 34, 0 );

            setLaneInfo( 9, 2, 0 );
            setLaneInfo( 3, 36, 31 );
            setLaneInfo( 4, 36, 32 );
            setLaneInfo( 5, 40, 35 );
            setLaneInfo( 6, 36, 38 );
            setLaneInfo( 7, 36, 39 );
            setLaneInfo( 8, 36, 39 );
            setLaneInfo( 10, 36, 40 );
            setLaneInfo( 11, 36, 41 );
            setLaneInfo( 12, 36, 42 );

            horizontalMotion = new Interpolator();
            verticalMotion = new Interpolator();

            flags[ 18 + 1 ] = true;

            layerMotions = new Interpolator[ 3 ][];
            particleParams = new int[ 8 ];
            for ( int spark = 0; spark < 3; spark++ ) {
                layerMotions[ spark ] = new Interpolator[ 2 ];
                layerMotions[ spark ][ 0 ] = new Interpolator();
                layerMotions[ spark ][ 1 ] = new Interpolator();
            }

            scratch = soundData[ 3 ];
        }
        horizontalMotion.begin( 0x3c00, 0, 0, false );
        posX = 0x3c00;
        currentLaneCode = 6;
        currentLane = 3;
        moveState = 32;
        queuedAnimation = -1;
        laneProgress = 0;
        setActiveSlot( 0 );

        flags[ 18 + 6 ] = false;
        showRating = false;
        screenHeight = 0;
        characterCount = 0;
        levelCount = -1;
        screenHeight = 0;
        timeLeft = 0;
        menuLabelCount = 0;
        ghostCharacter = -1;
        recordTime = -1L;
        lastKey = -1;
        statCount = -1;
        for ( int stat = 0; stat < 7; stat++ ) {
            stats[ stat ] = 0;
        }

        // Entry 6 starts at 10, unlike the other stats, so it is set after the loop.
        stats[ 6 ] = 10;
        flags[ 32 + 2 ] = false;
    }

    /**
     * When an action is refused, a retry is scheduled through courseType 5 with a short
     * courseTheme, but only if no phase is pending.
     */
    static final boolean canAct() {
        if ( airborne && ( moveState & 0xc8 ) == 0 ) {
            if ( moveState == 2 && jumpCount <= 2 ) {
                return false;
            } else if ( actionId == 0 ) {
                return true;
            } else if ( animationFrame >= riderSprite.totalDuration() - 1 ) {
                return true;
            } else if ( courseType == 0 ) {
                courseType = 5;
                courseTheme = 4;
            }
        } else if ( moveState == 0x200 && courseType == 0 ) {
            courseType = 5;
            courseTheme = 2;
        }
        return false;
    }

    final static boolean canUse( int kind ) {
        if ( kind <= 0 ) {
            return false;
        } else if ( kind == 9 && moveState != 2 ) {
            return false;
        } else if ( moveState == 4 ) {
            return true;
        } else {
            int type = 0;
            int launchVelocity;
            if ( ( launchVelocity = verticalMotion.velocity ) != -10719 ) {
                if ( launchVelocity == -13325 ) {
                    type = 1;
                } else if ( launchVelocity <= -15833 ) {
                    type = 2;
                }
            }
            // Items with flag 0x20 map the type through GUN_DAMAGE_BY_TYPE.
            if ( ( actionFlags[ kind ] & 0x20 ) != 0 ) {
                type = GUN_DAMAGE_BY_TYPE[ type ];
            }
            // Use is refused only while the dialog is moving backwards and has travelled fewer
            // whole pixels than type.
            if ( ( verticalMotion.start - posY ) >> 8 < type && verticalMotion.speed < 0 ) {
                return false;
            } else {
                return true;
            }
        }

    }

    static final void resetState() {
        resetInput();
        screenHeight = 0;
        releaseSlots();
        actionId = 0;
    }

    static final void handleSelect( boolean save ) {
        int resultSlot = 3;
        int levelIndex = findIndexByCode( previousScreen );
        int difficulty = unlockFlags[ 2 ];
        int storedBest = getTileValue( previousScreen );
        if ( save && characterCount > storedBest ) {
            if ( characterCount < 0 ) {
                characterCount = 0;
            }
            if ( characterCount > 65535 ) {
                characterCount = 65535;
            }
            // The score is clamped to 0..65535 and stored big-endian in two bytes. For example,
            // 1000 = 0x03E8 is stored as 3 and 0xE8. It is written only when it beats the stored
            // value.
            levelStars[ levelIndex * 2 ] = ( byte )( ( characterCount & 0xff00 ) >> 8 );
            levelStars[ levelIndex * 2 + 1 ] = ( byte )( characterCount & 0xff );
        }

        if ( flags[ 10 ] ) {
            if ( save ) {
                activeMenu = -5;
            }
            tutorialStep = 0;
            if ( characterCount > storedBest ) {
                tutorialStep = 1;
                if ( save ) {
                    activeMenu = -4;
                }
            }
            if ( save ) {
                flags[ 16 ] = false;
                writeRecords( true );
            }
        } else {
            if ( flags[ 16 ] || meetsRequirement( musicVolume, lapTimes[ difficulty ] ) ) {
                if ( save ) {
                    resultSlot = 1;
                    // settings holds 18 entries per difficulty. 54 bytes give three difficulties, and
                    // levelStars holds 18 two-byte scores.
                    settings[ levelIndex + difficulty * 18 ] |= 1;
                }
                tutorialStep = 1;
            } else {
                tutorialStep = 0;
            }
            if ( save ) {
                flags[ 16 ] = false;
                writeRecords( true );
                activeMenu = textOffsets[ resultSlot ];
            }
        }
    }

    /**
     * Returns true when the player's hitbox at (x, y), in 8.8 fixed point like posX, touches an
     * obstacle on the given layer. hitObstacle keeps the index into obstacleIds of the last
     * obstacle hit, or -1. A box hit returns at once, while a flag-2 obstacle only records its
     * index and the loop goes on.
     */
    static final boolean checkObstacleHit(int x, int y, int layer, boolean updateMultiplier)
    {
        int boxMask = 240;
        shadowSprite = obstacleSprite;
        // The multiplier restarts at 1 only for calls that may update it. Below, only the first
        // obstacle in range can raise it, because later ones see it is no longer 1.
        if (updateMultiplier)
        {
            popupPage = 1;
        }
        hitObstacle = -1;
        for (short index = 0; index < hintShown; index++)
        {
            short id;
            loadSpriteEntry(id = obstacleIds[index]);
            int onLayer = layer == PATH_PARAMS[hitLane] ? 1 : 0;
            if ((hitType & 1) != 0)
            {
                // Also accept the obstacle when it sits on one of the two layers below
                for (int step = 1; step <= 2; step++)
                {
                    int lowerLayer;
                    // Layer 0 is never used as a lower layer, since the test is strictly greater
                    // than 0.
                    if ((lowerLayer = hitLane - step) > 0)
                    {
                        if (step == 2)
                        {
                            boxMask = 15;
                        }
                        if (shadowSprite.getPartBounds(hitProfile, 0, 3840, 0) != null && layer == PATH_PARAMS[lowerLayer])
                        {
                            // When a lower layer matches, the 0xF00 box group is used for the
                            // overlap test. boxMask is not reset for the next obstacle.
                            boxMask = 3840;
                            onLayer = 1;
                            break;
                        }
                    }
                }
            }
            if (onLayer != 0)
            {
                int left = hitX;
                byte frame = hitProfile;
                if (hitType == 2)
                {
                    // Flag-2 obstacles are matched only on X: the player's pixel X plus 13 must
                    // fall within the shape length plus 17. For example, a shape of length 30 at x
                    // 100 is hit for px 100 to 146.
                    int px = (posX >> 8) + 13;
                    int width = obstacleProfiles[frame].length + 13 + 4;
                    if (px >= left && px < left + width)
                    {
                        hitObstacle = index;
                    }
                }
                else if ((hitType & 0x10) != 0 && (!flags[36] || (hitType & 0x40) == 0))
                {
                    int boxX = left;
                    short boxY = obstacleLanes[id];
                    if (updateMultiplier && popupPage == 1)
                    {
                        int px = posX >> 8;
                        shadowSprite.setGroup(hitProfile);
                        shadowSprite.computeBounds();
                        int spriteWidth = shadowSprite.width;
                        // The multiplier window runs from 20 px before the obstacle's left edge to
                        // 20 px past left plus the sprite width.
                        int rangeStart = left - 20;
                        int rangeEnd = left + spriteWidth;
                        rangeEnd += 20;
                        if (px >= rangeStart && px < rangeEnd)
                        {
                            // Outside a trick and outside state 128 the multiplier stays 1.
                            // Otherwise it comes from soundData[4] for this obstacle frame.
                            if (!airborne && moveState != 128)
                            {
                                popupPage = 1;
                            }
                            else
                            {
                                popupPage = soundData[4][hitProfile];
                            }
                        }
                    }
                    byte[] box;
                    // At most 8 hitbox parts are tried, and a null box ends the list early.
                    for (int part = 0; part < 8 && (box = shadowSprite.getPartBounds(frame, 0, boxMask, part)) != null; part++)
                    {
                        if (boxesOverlap(coinData, x >> 8, (y >> 8) + tilt, box, boxX, boxY))
                        {
                            hitObstacle = index;
                            return true;
                        }
                    }
                }
            }
        }
        if (hitObstacle != -1)
        {
            return true;
        }
        return false;
    }

    static final void tryChangeState(int state)
    {
        flags[27] = false;
        if (state == -1)
        {
            if (targetLane != 0)
            {
                return;
            }
            // The shift applies to the difference, so the drop is in whole pixels: at least 5 px,
            // or 10 px in bonus mode. State 2 always falls.
            if (landingY - posY >> 8 >= 5 * (boostActive ? 2 : 1) || moveState == 2)
            {
                tryChangeState(8);
            }
            return;
        }
        // States 8, 16 and 4 lock out every change. flags[27] is set after a successful change to
        // anything except 4.
        if (moveState != 8 && moveState != 16 && moveState != 4)
        {
            setState(state);
            if (state != 4)
            {
                flags[27] = true;
            }
            return;
        }
    }

    static final void updateFinish()
    {
        if (moveState == 1)
        {
            return;
        }
        // 51200 >> 8 is 200, so the finish line is 200 px before cameraTargetX. flags[34] is raised
        // within the 10 px (2560) before it.
        int finishX = cameraTargetX - 51200;
        if (posX >= finishX - 2560)
        {
            flags[34] = true;
            // The finish sequence also starts early if the player has stopped inside that 10 px
            // zone.
            if (posX >= finishX || horizontalMotion.speed == 0)
            {
                if (messageState == 0)
                {
                    onFinishLine();
                    if (!airborne && moveState != 65536)
                    {
                        prepareFinish();
                        setState(65536);
                        handleSelect(false);
                        if (tutorialStep != 0)
                        {
                            tickSound(5);
                        }
                    }
                    else
                    {
                        // During a trick the player is held at the line until the trick ends, then
                        // prepareFinish runs on a later call.
                        horizontalMotion.begin(posX, 0, 0, false);
                    }
                }
                else if (messageState == 3)
                {
                    // Stage 3 waits more than 29 ticks before moving on to stage 4.
                    if (startTime > 29L)
                    {
                        messageState = 4;
                        startTime = 0L;
                    }
                }
                else if (messageState == 4)
                {
                    horizontalMotion.begin(posX, 0, 0, false);
                    verticalMotion.begin(posY, 0, 0, true);
                    handleSelect(true);
                }
            }
            return;
        }
        // Leaving the finish zone restarts the sequence from stage 0.
        messageState = 0;
    }

    static final void checkPickups()
    {
        if (moveState == 1)
        {
            return;
        }
        int viewLeft;
        // The view is 128 x 104 px starting at the camera's pixel position. Pickups outside it are
        // never collected.
        int viewRight = (viewLeft = cameraX >> 8) + 128;
        int viewTop;
        int viewBottom = (viewTop = cameraY >> 8) + 104;
        for (int index = 0; index < bannerTimer; index++)
        {
            short px = layerY[index];
            short py = layerWidths[index];
            byte layer = layerSpeeds[index];
            int frame = 0;
            if ((decorY[index] & 8) != 0)
            {
                frame = 1;
            }
            // A pickup is eligible only while its state is -1 and flag bit 4 is clear. Pickups on
            // layer 2 also count while the player is in a jump.
            if (decorX[index] == -1 && (decorY[index] & 4) == 0 && (PATH_PARAMS[layer] == currentLaneCode || layer == 2 && targetLane != 0) && px >= viewLeft && px < viewRight
                    && py >= viewTop && py < viewBottom)
            {
                int screenX = px - viewLeft;
                int screenY = py - viewTop;
                byte[] pickupBox = pickupSprite.getPartBounds(frame, 0, 240, 0);
                byte[] playerBox = new byte[4];
                riderSprite.computeBounds();
                playerBox[0] = (byte) riderSprite.minX;
                // Bounds are narrowed to bytes, so bounds outside -128..127 wrap around.
                playerBox[1] = (byte) riderSprite.minY;
                playerBox[2] = (byte) riderSprite.maxX;
                playerBox[3] = (byte) riderSprite.maxY;
                // Both boxes are shifted by the same view origin, so only their relative offset
                // matters. canCollect is consulted only after an overlap.
                if (boxesOverlap(pickupBox, screenX, screenY, playerBox, (posX >> 8) - viewLeft, (posY >> 8) - viewTop) && checkCondition(index))
                {
                    collectItem(index);
                }
            }
        }
    }

    static final void findActiveSlot()
    {
        // An active slot, once found, is kept until it is set back to -1.
        if (trickIndex > -1)
        {
            return;
        }
        byte[] states = keyStates;
        for (int index = 0; index < trickScores.length; index++)
        {
            byte item;
            // The first slot whose item is in state 1 or 3 wins. Item 2 also qualifies through the
            // state of item 9. A slot holding -1 is empty.
            if ((item = trickScores[index]) != -1 && (states[item] == 1 || states[item] == 3 || item == 2 && (states[9] == 1 || states[9] == 3)))
            {
                trickIndex = index;
                return;
            }
        }
    }

    static final boolean meetsRequirement(int minCollected, int minScore)
    {
        if (transition >= minCollected && characterCount >= minScore && bannerText == 0)
        {
            return true;
        }
        return false;
    }

    static final int layerHeight(int layer)
    {
        int height;
        // A stored height of -1 means the ground height at the player's X is used instead.
        if ((height = charColors[layer]) == -1)
        {
            return lookupTile(posX, PATH_PARAMS[layer]);
        }
        return height;
    }

    static final void pickTip()
    {
        int rangeStart;
        int rangeEnd;
        if (previousScreen >= 1 && previousScreen <= 3)
        {
            rangeStart = 0;
            rangeEnd = 3;
        }
        else if (previousScreen >= 4 && previousScreen <= 5)
        {
            rangeStart = 4;
            rangeEnd = 7;
        }
        else if (previousScreen >= 6 && previousScreen <= 7)
        {
            rangeStart = 8;
            rangeEnd = 10;
        }
        else if (previousScreen >= 100 && previousScreen <= 101)
        {
            rangeStart = 11;
            rangeEnd = 14;
        }
        else if (previousScreen >= 102 && previousScreen <= 103)
        {
            rangeStart = 15;
            rangeEnd = 17;
        }
        else
        {
            rangeStart = 18;
            rangeEnd = 19;
        }
        int tries = 0;
        int tip;
        do
        {
            // The tip is picked from rangeStart to rangeEnd inclusive.
            tip = randomRange(rangeStart, rangeEnd + 1);
            tries++;
        }
        while (achievements[tip] && tries < rangeEnd - rangeStart);
        achievements[tip] = true;
        // Each tip has two text entries, title line then body. For example, tip 3 reads texts 197
        // and 198.
        int textId = 191 + tip * 2;
        String tipString;
        (tipString = new StringBuffer().append(getText(textId)).append("#").append(getText(textId + 1)).toString()).trim();
        // Layout: type char, frame number, a space, the title, '#', then the body text
        lastChar = tipString.charAt(0);
        int spaceIndex = tipString.indexOf(" ");
        // This throws when the string has no space before the title.
        String number = tipString.substring(1, spaceIndex);
        try
        {
            achievementCount = Integer.parseInt(number);
        }
        catch (NumberFormatException error)
        {
            // A frame that is not a number falls back to 45, the same frame drawTip uses for item
            // tips.
            achievementCount = 45;
        }
        int hashIndex = tipString.indexOf("#");
        playerName = tipString.substring(spaceIndex + 1, hashIndex);
        serverMessage = tipString.substring(hashIndex + 1, tipString.length());
        achievementShown = false;
    }

    protected final void resetCollected()
    {
        courseType = 0;
        courseType = 0;
        for (int index = 0; index < 19; index++)
        {
            keyDown[index] = false;
            keyStates[index] = 0;
        }
    }

    static final void clearScreen(int color)
    {
        screenGraphics.setColor(color);
        resetClip();
        screenGraphics.fillRect(0, 0, 128, 128);
    }

    static final int clamp(int value, int min, int max)
    {
        if (value < min)
        {
            value = min;
        }
        if (value > max)
        {
            value = max;
        }
        return value;
    }

    // Extracts one bit field of the current tile word
    static final byte tileField(int field)
    {
        // Fields: 3 is bits 10-13, 1 is bits 6-9, 2 is bits 0-5, and any other value gives 0. For
        // example, 0x0A47 gives field 3 = 2, field 1 = 9 and field 2 = 7.
        if (3 == field)
        {
            return (byte) ((textCount & 0x3c00) >> 10);
        }
        if (1 == field)
        {
            return (byte) ((textCount & 0x3c0) >> 6);
        }
        if (2 == field)
        {
            return (byte) (textCount & 0x3f);
        }
        return 0;
    }

    // Boxes are {left, top, right, bottom}, offset by the given positions
    static final boolean boxesOverlap(byte[] boxA, int ax, int ay, byte[] boxB, int bx, int by)
    {
        int leftA = ax + boxA[0];
        int rightA = ax + boxA[2];
        int leftB = bx + boxB[0];
        int rightB = bx + boxB[2];
        // Edges are inclusive, so boxes that only touch, with A's right edge equal to B's left
        // edge, still overlap.
        if ((rightA < rightB ? rightA : rightB) < (leftA > leftB ? leftA : leftB))
        {
            return false;
        }
        int topA = ay + boxA[1];
        int bottomA = ay + boxA[3];
        int topB = by + boxB[1];
        int bottomB = by + boxB[3];
        if ((bottomA < bottomB ? bottomA : bottomB) < (topA > topB ? topA : topB))
        {
            return false;
        }
        return true;
    }

    static final int findMarkerRow(int layer, byte side)
    {
        byte width = gridLayoutCols[layer];
        byte height = gridLayoutRows[layer];
        // Side 0 scans the leftmost column and any other side scans the rightmost, top to bottom.
        int column = side == 0 ? 0 : width - 1;
        for (int row = 0; row < height; row++)
        {
            byte tile;
            if ((tile = gridLayoutAltCells[layer][column + row * width]) != -1)
            {
                // Each tile owns 4 words. The side picks words side and side+2. The & 0xff keeps
                // tiles 128 and up positive, and -1 marks an empty cell.
                int wordIndex = (tile & 0xff) * 4 + side;
                for (int offset = 0; offset < 4; offset += 2)
                {
                    textCount = gridLayoutEntries[wordIndex + offset];
                    if (tileField(1) == 8)
                    {
                        // Rows are 10 px tall. A marker in row 0 and no marker both return 0.
                        return row * 10;
                    }
                }
            }
        }
        return 0;
    }

    static final void updateScore()
    {
        int queued = 0;
        // The 32-entry queue is counted as if filled from the front, so the newest trick is at
        // queued - 1.
        for (int index = 0; index < 32; index++)
        {
            if (replayData[index] != -1)
            {
                queued++;
            }
        }
        if (queued > 0)
        {
            byte trick;
            if ((trick = replayData[queued - 1]) <= 12)
            {
                // Tricks 0-12 score once per new queue length. This compares with medal
                // before drawTrickName updates it.
                if (medal != queued)
                {
                    combo = scratch[trick];
                    // In bonus mode, between x 312 px (79872) and 1291 px (330496), these tricks
                    // pay x10 instead of the multiplier, except trick 11.
                    screenHeight += combo * (trick != 11 && boostActive && posX > 79872 && posX < 330496 ? (byte) 10 : popupPage);
                }
            }
            else if (trick < 19)
            {
                // Tricks 13-18 score only in state 128, and are added again on every call while it
                // lasts.
                if (moveState == 128)
                {
                    byte previous;
                    if (jumpCount == 1 && queued >= 2 && (previous = replayData[queued - 2]) >= 1 && previous < 11)
                    {
                        if (flags[25])
                        {
                            // A single rotation tops up the trick before it to the full
                            // multiplier, or to x10 without flags[25], since one share was already
                            // counted.
                            screenHeight += scratch[previous] * (popupPage - 1);
                        }
                        else
                        {
                            screenHeight += scratch[previous] * 9;
                        }
                    }
                    if (jumpCount > 1)
                    {
                        byte value = scratch[trick];
                        int points;
                        if (flags[25])
                        {
                            points = value * popupPage;
                        }
                        else
                        {
                            points = value * 10;
                        }
                        screenHeight += points;
                    }
                }
            }
            else if (moveState == 1024 || moveState == 2048)
            {
                screenHeight += scratch[trick];
            }
            if (trick == 12 && animationFrame > 2)
            {
                // Trick 12 adds the multiplier on each call once its animation is past frame 2.
                screenHeight += 1 * popupPage;
            }
        }
        int gained;
        // Only increases of menuLabelCount are added. A decrease leaves timeLeft unchanged.
        if (timeLeft != menuLabelCount && (gained = menuLabelCount - timeLeft) > 0)
        {
            screenHeight += gained;
            timeLeft = menuLabelCount;
        }
    }

    static final void markProgress(boolean save)
    {
        flags[7] = true;
        clearRecordBuffers();
        if (save)
        {
            writeRecords(false);
        }
    }

    static final void writeRecords(boolean overwrite)
    {
        try
        {
            // The store is created if absent. Without overwrite, the three records are appended,
            // which matches record ids 1-3 only in a new, empty store.
            recordStore = RecordStore.openRecordStore("gss2", true);
            if (overwrite)
            {
                // Record sizes are fixed: progress 54 bytes, records 36, settings 4.
                recordStore.setRecord(1, settings, 0, 54);
                recordStore.setRecord(2, levelStars, 0, 36);
                recordStore.setRecord(3, unlockFlags, 0, 4);
            }
            else
            {
                recordStore.addRecord(settings, 0, 54);
                recordStore.addRecord(levelStars, 0, 36);
                recordStore.addRecord(unlockFlags, 0, 4);
            }
        }
        catch (Exception error) {}
        // Closing is tried even after a failed write. Any failure is swallowed and nothing is
        // reported.
        try
        {
            recordStore.closeRecordStore();
            return;
        }
        catch (Exception error)
        {
            return;
        }
    }

    static final boolean rectsOverlap(int x, int y, int width, int height, int left, int top, int right, int bottom)
    {
        // The left and top edges are inclusive, but the right and bottom edges are exclusive.
        if (x < right && x + width >= left && y < bottom && y + height >= top)
        {
            return true;
        }
        return false;
    }

    static final void drawTrickName(int x, int y)
    {
        // Once the name timer has run out and flags[30] is off, any shown count above 0 clears the
        // name. This includes 127, which drawHud sets when the timer reaches -1.
        if (!flags[30] && medal > 0 && ghostCharacter <= 0)
        {
            drawClipped(x, y, 80, 10);
            medal = 0;
            return;
        }
        int queued = 0;
        for (int index = 0; index < 32; index++)
        {
            if (replayData[index] != -1)
            {
                queued++;
            }
        }
        if (queued > 0 && medal != queued)
        {
            frameCount = 0;
            drawClipped(x, y, 80, 10);
            // Trick names are text 366 plus the trick number.
            renderString(x, y, getText(366 + replayData[queued - 1]), false, false, true);
        }
        medal = (byte) queued;
    }

    static final void drawMenu(String title, String subtitle, int originX, int originY, String[] items, int count, int selected, int textX, int top, int style)
    {
        int visible = count;
        int first = 0;
        // highlightItem 0 with comboTimer -1 is the full-repaint marker set by paintMenu.
        if (highlightItem == 0 && comboTimer == -1)
        {
            comboTimer = count - 1;
        }
        if (count > 7)
        {
            visible = 7;
            if (selected < 7)
            {
                first = 0;
            }
            else if (selected + 0 >= 7)
            {
                // Scrolls so the selection is the bottom visible row. For example, selection 9 of
                // 12 shows rows 3 to 9.
                first = selected + 0 + 1 - 7;
            }
            // The arrow at (95, 111) shows until the last item is selected. flags[2] alternates
            // drawing it and restoring that 7x7 patch of background.
            if (selected != count - 1)
            {
                if (flags[2])
                {
                    screenGraphics.drawImage(loadingImages[2], 95, 111, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    screenGraphics.setClip(95, 111, 7, 7);
                    screenGraphics.drawImage(screenBuffer, 0, 0, 0);
                }
            }
        }
        // A scroll change repaints every row over a fresh background.
        if (distance != first)
        {
            highlightItem = 0;
            comboTimer = count - 1;
            resetClip();
            screenGraphics.drawImage(screenBuffer, 0, 4, Graphics.TOP | Graphics.LEFT);
            distance = first;
        }
        if (title != null)
        {
            drawColoredText(16777215, title.toUpperCase(), 125, 10, 4);
        }
        if (count <= 0)
        {
            return;
        }
        for (int item = first; item < first + visible; item++)
        {
            int itemY = top + (item - first) * 10;
            if (item == selected && loadingStage != 1)
            {
                riderSprite.drawAtPosition(46, (int) (startTime % 4L), 10, itemY + 5, false);
            }
            // The selected row is always repainted, even outside the redraw range.
            if (item >= highlightItem && item <= comboTimer || item == selected)
            {
                screenGraphics.setColor(16777215);
                frameCount = 0;
                if (item == selected && flags[2])
                {
                    screenGraphics.setColor(16711680);
                    frameCount = 1;
                }
                drawColoredText(-1, items[item], textX, itemY, 4);
            }
        }
    }

    static final void paintMenu()
    {
        if (stringsLoaded)
        {
            prepareMenu();
            clearScreen(0);
            drawScene(true, true);
            stringsLoaded = false;
            resetClip();
            screenGraphics.drawImage(screenBuffer, 0, 4, Graphics.TOP | Graphics.LEFT);
            highlightItem = 0;
            comboTimer = -1;
        }
        if (loadingStage != 1)
        {
            // Restores the left 30 px strip every frame so the animated cursor leaves no trail.
            // Menu 1 has no cursor.
            screenGraphics.setClip(0, 0, 30, 128);
            screenGraphics.drawImage(screenBuffer, 0, 4, Graphics.TOP | Graphics.LEFT);
        }
        int style;
        if (scrollLimit == 5)
        {
            style = 2;
        }
        else
        {
            style = 3;
        }
        drawMenu(getText(loadingStage), null, 0, 0, strings, hintIndex, ghostFrame, 124, 40, style);
    }

    static final void drawHud()
    {
        updateScore();
        if (ghostCharacter >= 0)
        {
            ghostCharacter--;
            if (ghostCharacter == -1)
            {
                // 127 makes drawTrickName clear the name on its next call.
                medal = 127;
            }
        }
        // The time is redrawn whenever it changes or an overlay is up.
        if (activeMenu != -1 || levelCount != characterCount)
        {
            drawClipped(63, 0, 60, 12);
            levelCount = characterCount;
            frameCount = 2;
            drawNumber(123, 1, characterCount);
        }
        drawClipped(73, 12, 50, 10);
        if (screenHeight > 0)
        {
            SpriteSheet.graphics = screenGraphics;
            ghostSprite.drawAtPosition(10, 0, 98, 12, false);
            frameCount = 0;
            drawNumber(123, 12, screenHeight);
        }
        int comboStart;
        if ((comboStart = screenSize[0]) != -1)
        {
            int elapsed = tick - comboStart;
            int holding = !airborne && moveState != 128 ? 0 : 1;
            // A combo expires 128 clock units after its last refresh, but only outside a trick. A
            // trick in progress keeps refreshing its start.
            if (elapsed > 128 && holding == 0)
            {
                screenSize[0] = -1;
                drawClipped(4, 2, 80, 10);
            }
            else if (elapsed == 0)
            {
                drawClipped(4, 2, 80, 10);
                int count;
                // A combo is shown only from 2 upward.
                if ((count = screenSize[1] - 2 + 2) >= 2)
                {
                    String label = "Combo x";
                    frameCount = 0;
                    int labelWidth = renderString(4, 2, label, true, false, false);
                    renderString(4, 2, label, false, false, false);
                    int digits = count >= 10 ? 2 : 1;
                    frameCount = 2;
                    // The number follows the label at 5 px per digit plus a 2 px gap. For example,
                    // width 40 and count 12 give x 56.
                    drawNumber(4 + labelWidth + 2 + 5 * digits, 0, count);
                }
            }
            else if (holding != 0)
            {
                screenSize[0] = tick;
            }
            // While a combo is tracked, the hint line is skipped.
            return;
        }
        if (screenId == 3 && pendingScreen == -1 && activeMenu == -1)
        {
            if (lastKey == -1)
            {
                dragDistance = -1;
                // With no hint set, hint 231 is shown.
                lastKey = 231;
            }
            if (lastKey != dragDistance)
            {
                drawClipped(4, 2, 80, 10);
                if (lastKey != -1)
                {
                    frameCount = 0;
                    renderString(4, 2, getText(lastKey), false, false, false);
                }
                dragDistance = lastKey;
            }
        }
    }

    static final void drawTip()
    {
        clearScreen(16777215);
        // Camera target in 8.8 units: 241 px by default, 256 for 'G' and 'I' tips, 227 for 'S'
        // tips.
        int cameraTarget = 61696;
        if (lastChar != 'G' && lastChar != 'I')
        {
            if (lastChar == 'S')
            {
                cameraTarget = 58112;
            }
        }
        else
        {
            cameraTarget = 65536;
        }
        enterLevel(60, cameraTarget >> 8, 6);
        viewX = 12;
        loadProgress = 148;
        drawBackground();
        int frame = achievementCount;
        SpriteSheet.graphics = screenGraphics;
        resetClip();
        if (lastChar == 'I')
        {
            if (frame != 3 && frame != 5)
            {
                if (frame == 0)
                {
                    pickupSprite.drawAtPosition(0, 0, 113, 80, true);
                }
            }
            else
            {
                pickupSprite.drawAtPosition(frame, 0, 112, 83, true);
            }
            // Item tips draw the item, then show the player in frame 45.
            frame = 45;
        }
        riderSprite.setGroup(frame);
        riderSprite.drawSimple((posX - cameraX >> 8) + loadProgress / 2, (posY - cameraY >> 8) + viewX, true);
        if (lastChar == 'S')
        {
            screenGraphics.setClip(0, 0, 64, 64);
            obstacleSprite.drawAtPosition(10, 0, 80, 85, false);
        }
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, 128, viewX);
        screenGraphics.fillRect(0, 0, 128, viewX);
        frameCount = 0;
        int textHeight = countLines(serverMessage, 64) * 10;
        viewX = 24;
        loadProgress = 0;
        resetClip();
        // Centers the body in a 94 px band below y 17. For example, 3 lines take 30 px, giving y
        // 49.
        drawWrappedText(serverMessage, 5, 17 + (94 - textHeight) / 2, 64, 0);
        resetClip();
        drawColoredText(16777215, playerName, 64, 1, 1);
        achievementShown = true;
    }

    public final void applyStateChange()
    {
        // Requests wait while fadeTarget is 0. A request for the current state is simply dropped.
        if (pendingScreen != -1 && fadeTarget > 0)
        {
            boolean allowed = false;
            if (pendingScreen != screenId)
            {
                byte[] freeStates = soundData[1];
                int index = 0;
                while (true)
                {
                    if (index >= freeStates.length)
                    {
                        if (!allowed)
                        {
                            allowed = drawFadeOut();
                        }
                        bestScore++;
                        break;
                    }
                    byte state;
                    // The change is allowed if either the current or the requested state is listed
                    // in soundData[1]. Otherwise allowStateChange decides, and bestScore
                    // counts the tries.
                    if ((state = freeStates[index]) == screenId || state == pendingScreen)
                    {
                        allowed = true;
                    }
                    index++;
                }
            }
            else
            {
                pendingScreen = -1;
            }
            if (allowed)
            {
                if (pendingScreen == 8)
                {
                    tickSound(6);
                }
                if (screenId == 8)
                {
                    flags[8] = true;
                }
                if (pendingScreen == 3)
                {
                    loadProgress = 0;
                    viewX = 24;
                    soundOn = true;
                }
                // ticks keeps running only for the move from state 5 to state 3.
                if (pendingScreen != 3 || screenId != 5)
                {
                    startTime = 0L;
                }
                screenId = pendingScreen;
                pendingScreen = -1;
                bestScore = 0;
                seedBase = 73L;
            }
        }
    }

    static final void drawPlayer()
    {
        int localTick = (int) startTime;
        // With flags[23] the player is hidden every 4th tick, which makes it blink.
        if (flags[23] && localTick % 4 == 0)
        {
            return;
        }
        int screenX = posX - cameraX >> 8;
        int shadowY = landingY - cameraY >> 8;
        int shadowFrame = 2;
        if (landingY > 0)
        {
            // Shadow frame 0 is on the ground, 1 up to altitude 48, and 2 higher or in state 128.
            // Surfaces 2 and 3 add 3 or 6 while not jumping.
            if (trackStart == 0)
            {
                shadowFrame = 0;
            }
            else if (trackStart <= 48)
            {
                shadowFrame = 1;
            }
            if (moveState == 128)
            {
                shadowFrame = 2;
            }
            else
            {
                updateSurface();
                if (targetLane == 0)
                {
                    if (characterId == 2)
                    {
                        shadowFrame += 3;
                    }
                    if (characterId == 3)
                    {
                        shadowFrame += 6;
                    }
                }
            }
            // In state 1 below ground level, the shadow follows the player's own Y.
            if (moveState == 1 && posY > landingY)
            {
                shadowY = (posY - cameraY >> 8) + 1;
                shadowFrame = 0;
            }
            effectSprite.drawCentered(shadowFrame, 0, screenX, shadowY);
        }
        int screenY = posY - cameraY >> 8;
        riderSprite.setGroup(currentAnimation);
        int frame;
        if (animationFrame == -1)
        {
            frame = viewY;
        }
        else if ((frame = riderSprite.findFrame(animationFrame)) == -1)
        {
            // Past the last frame, flags[20] loops the animation. Otherwise it holds the last
            // frame and raises flags[21].
            if (flags[20])
            {
                animationFrame = 0;
                frame = 0;
            }
            else
            {
                flags[21] = true;
                frame = riderSprite.findFrame(animationFrame - 1);
            }
        }
        else
        {
            animationFrame++;
        }
        if (flags[24])
        {
            // The shift applies after the subtraction, so the X offset alternates 2 and 0 for a
            // shake.
            screenX += 1 - localTick % 2 << 1;
        }
        riderSprite.drawCentered(currentAnimation, frame, screenX, screenY);
        if (statCount >= 0)
        {
            int bubbleY;
            // The bubble sits 48 px above the player but never above viewX.
            if ((bubbleY = screenY - 48) < viewX)
            {
                bubbleY = viewX;
            }
            // The text shows only in the last 9 frames of the timer, which counts down to -1.
            if (statCount < 9)
            {
                frameCount = 0;
                renderString(screenX - 16, bubbleY, getText(240), false, true, false);
            }
            statCount--;
        }
        riderSprite.selectFrame(currentAnimation, frame);
    }

	static final void drawEntityOverlays()
	{
		SpriteSheet.graphics = screenGraphics;
		for (int index = 0; index < landTimer; index++)
		{
			int entity = palette[index];
			int type;
			// Type 17 gets a marker only while a checkpoint of mode 2 is running.
			int marker = (type = levelData[entity] & 0xff) == 17 && cursorIndex == 2 && loadStep != -1 ? 1 : 0;
			if (type >= 24 && type <= 29 || marker != 0)
			{
				// cameraX and cameraY are 8.8 fixed point, so >>8 gives whole pixels.
				int x = tileX[entity] - (cameraX >> 8);
				int y = tileY[entity] - (cameraY >> 8);
				// Types 24..29 use the next sprite frame (25..30); the marker reuses frame 30,
				// shifted by (11, 8).
				int frame = type + 1;
				int variant = 0;
				if (marker != 0)
				{
					frame = 30;
					x += 11;
					y += 8;
				}
				if (flags[2] && marker == 0)
				{
					variant = 1;
				}
				iconSprite.drawCentered(frame, variant, x, y);
			}
		}
	}

	// Grows black squares over a 9x8 grid; true once every square is fully filled.
	static final boolean drawFadeOut()
	{
		// The menu sets seedBase to 73 on every call, so the first fade frame after the menu
		// switches the delay to 15.
		if (seedBase == 73L)
		{
			seedBase = 15L;
		}
		screenGraphics.setClip(0, 0, 128, 128);
		int filled = 0;
		// Nine 16-pixel columns reach x=144, past the 128-pixel clip; 9*8 = 72 squares are counted
		// below.
		for (int column = 0; column < 9; column++)
		{
			for (int row = 0; row < 8; row++)
			{
				int size;
				// Squares are centred in their cells and grow 2 px per bestScore, e.g. bestScore 3
				// gives a 6x6 square at x 5..10 in column 0; from bestScore 8 all squares are full.
				if ((size = 2 * bestScore) >= 16)
				{
					size = 16;
					filled++;
				}
				screenGraphics.setColor(0);
				screenGraphics.fillRect(column * 16 + 8 - size / 2, row * 16 + 8 - size / 2, size, size);
			}
		}
		if (filled == 72)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 128, 128);
			return true;
		}
		return false;
	}

	static final void updateCheckpoint()
	{
		// The timer runs 0, 1, ..., 6 and then stops at -1, so the position is saved once, on the
		// tick after the black bars are drawn.
		if (loadStep == 1)
		{
			tickSound(3);
			recordIndex = -1;
			int base;
			// At most 8 checkpoints are kept, five shorts each.
			if (bannerType < 8 && (base = bannerType * 5) + 3 < charOffsets.length)
			{
				// each checkpoint: frame, floor, x, y, held item slot
				charOffsets[base + 0] = (short) riderSprite.group;
				charOffsets[base + 1] = (short) currentLaneCode;
				charOffsets[base + 2] = (short) (posX >> 8);
				charOffsets[base + 3] = (short) (posY >> 8);
				byte item;
				// With an empty inventory, slot 0 is read instead.
				if (crashType >= 1)
				{
					item = comboScores[crashType - 1];
				}
				else
				{
					item = comboScores[0];
				}
				if (item != -1)
				{
					int slot;
					// The search ends with slot == item, so the item is stored only when it lies
					// in 0..bannerTimer-1.
					for (slot = 0; slot < bannerTimer && item != slot; slot++) {}
					if (slot < bannerTimer)
					{
						recordIndex = item;
						charOffsets[base + 4] = (short) (byte) slot;
					}
				}
				bannerType++;
			}
		}
		if (loadStep == 0)
		{
			flags[4] = false;
			screenGraphics.setClip(loadProgress / 2, viewX, 128, 104);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, viewX, 128, 17);
			screenGraphics.fillRect(0, 111, 128, 17);
		}
		if (loadStep > 5)
		{
			// The timer is not advanced once it is -1, so this method does nothing until
			// loadStep is set again.
			loadStep = -1;
			cursorIndex = 0;
		}
		if (loadStep != -1)
		{
			loadStep++;
		}
	}

	static final void drawScene(boolean withStatus, boolean withOverlay)
	{
		if (moveState != 32768)
		{
			// Only one message is started per frame; flags[18], 15 and 13 are taken in that
			// priority.
			if (flags[10])
			{
				if (flags[15])
				{
					activeMenu = -3;
					flags[15] = false;
				}
			}
			else if (flags[18])
			{
				activeMenu = -8;
				startTime = 0L;
				flags[15] = true;
				flags[18] = false;
			}
			else if (flags[15])
			{
				activeMenu = -6;
				startTime = 0L;
				flags[15] = false;
				flags[13] = true;
			}
			else if (flags[13])
			{
				activeMenu = -7;
				startTime = 0L;
				flags[13] = false;
			}
		}
		if (soundOn)
		{
			drawClipped(0, 0, 128, 24);
			levelCount = -2;
			soundOn = false;
		}
		SpriteSheet.graphics = bufferGraphics;
		updateScrolledTiles(cameraX, cameraY);
		drawBackground();
		SpriteSheet.graphics = screenGraphics;
		if (withStatus)
		{
			drawHud();
			drawTrickName(4, 12);
		}
		// targetLane replaces the player's split point; layers at indices below it are
		// drawn behind the player.
		int split = currentLane;
		if (targetLane != 0)
		{
			split = nextLane;
		}
		drawEntityOverlays();
		// layers behind the player, then the player, then the layers in front
		int layer;
		for (layer = 0; layer < split; layer++)
		{
			drawLayerItems(PATH_PARAMS[layer]);
		}
		drawItemDrops();
		if (withOverlay)
		{
			drawPlayer();
		}
		drawForegroundOverPlayer();
		for (; layer < 6; layer++)
		{
			drawLayerItems(PATH_PARAMS[layer]);
		}
		drawLinkLines();
		updateCombo(3);
		updateCheckpoint();
		// The result screen returns here and skips the prompt handling below.
		if (messageState == 3)
		{
			drawLevelResult();
			return;
		}
		if (fadeLevel > 27 && activeMenu == -1 && moveState == 32)
		{
			if (flags[2])
			{
				drawColoredText(16711680, getText(158), 64, 12, 1);
			}
			else
			{
				drawClipped(0, 12, 128, 10);
			}
			return;
		}
		// A fadeLevel of -1 asks for one top-bar redraw on the next frame.
		if (fadeLevel == -1)
		{
			soundOn = true;
			fadeLevel = 0;
		}
	}

	static final void drawMessage()
	{
		if (activeMenu == -1)
		{
			return;
		}
		if (flags[17])
		{
			drawScene(true, true);
			flags[17] = false;
		}
		resetClip();
		// The text is built only while errorMessage is null and is reused on later frames.
		if (errorMessage == null)
		{
			if (activeMenu == -2)
			{
				int titleId = 178;
				if (tutorialStep != 0)
				{
					titleId = 177;
				}
				errorMessage = getText(titleId);
				for (int textId = 179; textId < 186; textId++)
				{
					errorMessage = new StringBuffer().append(errorMessage).append(getText(textId)).toString();
				}
				// On the first tick the row counter and the 8.8 counter start at zero, and counter
				// 2 drops its 8 fractional bits.
				if (startTime == 0L)
				{
					stats[7] = 0;
					stats[8] = 0;
					stats[2] >>= 8;
				}
			}
			else if (activeMenu != -6 && activeMenu != -7 && activeMenu != -8)
			{
				if (activeMenu == -3)
				{
					int seconds;
					if ((seconds = getTileValue(previousScreen)) == 0)
					{
						errorMessage = getText(190);
					}
					else
					{
						errorMessage = new StringBuffer().append(getText(186)).append(" ").append(seconds).append(getText(187)).toString();
					}
				}
				else if (activeMenu == -4)
				{
					errorMessage = getText(188);
					if (timeLeft != 0)
					{
						errorMessage = new StringBuffer().append(errorMessage).append(" : ").append(timeLeft).toString();
					}
				}
				else if (activeMenu == -5)
				{
					errorMessage = getText(189);
				}
				else
				{
					errorMessage = getText(activeMenu);
				}
			}
			else
			{
				if (activeMenu == -8)
				{
					errorMessage = getText(387 + unlockFlags[2]);
				}
				else if (activeMenu == -7)
				{
					errorMessage = "";
					int line;
					String part;
					// Reads up to six lines after textOffsets[0]; the first line loses its leading
					// character, and every line gets a leading newline.
					for (line = 0; line < 6 && (part = getText(textOffsets[0] + 1 + line)) != null; line++)
					{
						if (line == 0)
						{
							part = part.substring(1, part.length());
						}
						if (part.length() <= 0)
						{
							break;
						}
						errorMessage = new StringBuffer().append(errorMessage).append("\n").append(part).toString();
					}
					String first = getText(textOffsets[0] + 1);
					// Past two lines, the leading newline is dropped.
					if (line > 2)
					{
						errorMessage = errorMessage.substring(1, errorMessage.length());
					}
					// keep the leading animation digit of the first line
					if (line >= 6)
					{
						errorMessage = new StringBuffer().append(first.substring(0, 1)).append(errorMessage).toString();
					}
					else
					{
						errorMessage = new StringBuffer().append(first.substring(0, 1)).append(getText(390)).append(errorMessage).toString();
					}
					errorMessage = replacePlaceholder(errorMessage, '#', lapTimes[unlockFlags[2]]);
				}
				else
				{
					errorMessage = getText(textOffsets[0]);
				}
				tickSound(7);
			}
		}
		if (errorMessage.length() == 0)
		{
			return;
		}
		int animation = 0;
		int start = 0;
		char leadChar = errorMessage.charAt(0);
		// A leading digit chooses the sprite animation (0..9) and is not printed.
		if ('0' <= leadChar && leadChar <= '9')
		{
			animation = (leadChar - 48) % 10;
			start = 1;
		}
		String body;
		textScroll = countLines(body = errorMessage.substring(start), 108);
		// For 3 lines: (3+1)*10+15 = 55 px high, with top = (128+viewX-55)>>1 centring the
		// box.
		int height = (textScroll + 1) * 10 + 14 + 1;
		int top = 128 + viewX - height >> 1;
		// Box and text are drawn only up to tick 0; later ticks redraw just the animation or the
		// counters.
		if (startTime <= 0L)
		{
			resetClip();
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(2, top, 124, height);
			screenGraphics.setColor(1127287);
			screenGraphics.drawRect(3, top + 1, 121, height - 3);
			screenGraphics.drawRect(4, top + 2, 119, height - 5);
			if (startTime <= 0L)
			{
				screenWidth = 0;
			}
			frameCount = 0;
			drawWrappedText(body, 10, top + 14 + 2, 0, 0);
			return;
		}
		if (activeMenu == -2)
		{
			// result screen: counts each of the 7 values up one row at a time
			int y = top + 14 + 2;
			y += 10;
			for (int row = 0; row < 7; row++)
			{
				int color = 16777215;
				int value;
				if (stats[7] == row)
				{
					// stats[7] is the row being counted and [8] holds its 8.8 value; step
					// = target*256/10, so a row reaches its target in about ten ticks.
					int step = (stats[row] << 8) / 10;
					color = 16711680;
					value = stats[8] >> 8;
					// A negative [8] is a pause: -7 moves to the next row after one tick, -1 after
					// seven, so zero rows hold longer.
					if (stats[8] < 0)
					{
						stats[8]--;
						if (stats[8] < -7)
						{
							stats[7]++;
							stats[8] = 0;
						}
						value = stats[row];
					}
					else if (value < stats[row] && stats[row] >= 2)
					{
						stats[8] += step;
					}
					else
					{
						if (stats[row] == 0)
						{
							stats[8] = -1;
						}
						else
						{
							stats[8] = -7;
						}
						value = stats[row];
					}
				}
				else if (stats[7] >= row)
				{
					value = stats[row];
				}
				else
				{
					value = 0;
				}
				String label = new StringBuffer().append("").append(value).toString();
				if (row == 6)
				{
					label = new StringBuffer().append(label).append("/10").toString();
				}
				int width = renderString(0, 0, label, true, false, true);
				screenGraphics.setColor(16777215);
				// Each value is right-aligned to x=118 over a white fill, which clears the
				// previous, wider or narrower number.
				screenGraphics.setClip(118 - width, y + row * 10, width, 10);
				screenGraphics.fillRect(118 - width, y + row * 10, width, 10);
				drawColoredText(color, label, 118 - width, y + row * 10, 0);
			}
		}
		else
		{
			cursorSprite.setGroup(animation & 0xff);
			int frame;
			if ((frame = cursorSprite.findFrame(screenWidth)) == -1)
			{
				screenWidth = 0;
				frame = 0;
			}
			else
			{
				screenWidth++;
			}
			cursorSprite.drawAtPosition(animation & 0xff, frame, 112, top + 14, false);
		}
		if (startTime > 100L)
		{
			if (flags[2])
			{
				drawColoredText(16711680, getText(174), 64, 12, 1);
				return;
			}
			drawClipped(0, 12, 98, 10);
		}
	}

	static final void drawEntitiesInRegion(int left, int top, int right, int bottom)
	{
		// Entities are walked from last to first.
		for (int index = landTimer - 1; index >= 0; index--)
		{
			int entity = palette[index];
			int type = levelData[entity] & 0xff;
			if (screenId != 6 || type != 17)
			{
				short x = tileX[entity];
				short y = tileY[entity];
				int entityRight = x + tileSets[entity][0];
				int entityBottom = y + tileSets[entity][1];
				if (x < right && y < bottom && entityRight >= left && entityBottom >= top)
				{
					drawClipped(iconSprite, type, x, y, left, top, right, bottom);
					if ((screenId == 9 && serverMessage != null && serverMessage != "" || screenId == 6) && type >= 24 && type <= 29)
					{
						drawClipped(iconSprite, type + 1, x, y, left, top, right, bottom);
						// Resetting the tile position makes the next updateScrolledTiles redraw
						// the whole view.
						loadedCharacter = -1;
						loadedLevel = -1;
					}
				}
			}
		}
	}

	static final void drawLevelResult()
	{
		String title = getText(394);
		int passed;
		// A level passes when the score meets the target, or regardless of the score when
		// flags[16] is set.
		if ((passed = !meetsRequirement(musicVolume, lapTimes[unlockFlags[2]]) && !flags[16] ? 0 : 1) != 0)
		{
			title = getText(393);
		}
		int y = viewX + 34;
		if (startTime < 6L)
		{
			// slide the title in during the first frames
			int progress;
			// progress runs 0..256 over ticks 0..5; (p>>4)^2 is a quadratic ease, e.g. tick 3:
			// p=153, eased 9*9=81.
			int eased = ((progress = (int) ((startTime << 8) / 5L)) >> 4) * (progress >> 4);
			y = interpolate(viewX, y, eased);
		}
		if (startTime == 0L)
		{
			if (passed != 0)
			{
				tickSound(11);
			}
			else
			{
				tickSound(10);
			}
		}
		screenGraphics.setClip(loadProgress / 2, viewX, 128, 104);
		frameCount = 0;
		drawCenteredText(64, y, title, false);
	}

	// Redraws only the tile strips uncovered since the last scroll position.
	static final void updateScrolledTiles(int scrollPosX, int scrollPosY)
	{
		// Tiles are 10 px and the view spans 14 columns by 12 rows.
		int pixelX = scrollPosX >> 8;
		int pixelY = scrollPosY >> 8;
		int column = pixelX / 10;
		int row = pixelY / 10;
		int lastColumn = obstacleCount / 10;
		int lastRow = firstObstacle / 10;
		// obstacleCount/Y are only updated when the tile column or row changes, so they hold the
		// pixel position of the last tile change.
		if (column == loadedLevel && row == loadedCharacter)
		{
			return;
		}
		// -1 in both forces a full redraw.
		if (loadedLevel == -1 && loadedCharacter == -1)
		{
			drawTileRegion(column, row, column + 14, row + 12);
		}
		else
		{
			int baseColumn = pixelX >= obstacleCount ? lastColumn : column;
			int baseRow = pixelY >= firstObstacle ? lastRow : row;
			int shiftedColumn = column + lastColumn - baseColumn;
			int shiftedRow = row + lastRow - baseRow;
			int startColumn;
			int endColumn = (startColumn = obstacleCount < pixelX ? baseColumn + 14 : baseColumn) - baseColumn + shiftedColumn;
			// A zero-width column range is widened by one column in the direction of horizontal
			// movement; rows below are handled the same way.
			if (startColumn == endColumn)
			{
				if (pixelX > obstacleCount)
				{
					startColumn--;
				}
				else if (pixelX < obstacleCount)
				{
					endColumn++;
				}
			}
			int startRow;
			int endRow = startRow = firstObstacle <= pixelY ? shiftedRow : baseRow;
			drawTileRegion(startColumn, startRow, endColumn, endRow + 12);
			int stripStart = shiftedColumn;
			int stripEnd = baseColumn + 14;
			int stripTop = firstObstacle < pixelY ? baseRow + 12 : baseRow;
			int stripBottom = firstObstacle < pixelY ? shiftedRow + 12 : shiftedRow;
			if (stripTop == stripBottom)
			{
				if (pixelY > firstObstacle)
				{
					stripTop--;
				}
				else if (pixelY < firstObstacle)
				{
					stripBottom++;
				}
			}
			drawTileRegion(stripStart, stripTop, stripEnd, stripBottom);
		}
		loadedLevel = column;
		loadedCharacter = row;
		obstacleCount = pixelX;
		firstObstacle = pixelY;
	}

	static final void drawMenu()
	{
		// drawFadeOut checks for 73 to pick its own delay.
		seedBase = 73L;
		if (flags[8] || stringsLoaded)
		{
			drawScene(false, false);
			stringsLoaded = false;
		}
		if (1L < startTime)
		{
			fillPanel(0);
			screenGraphics.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			for (int line = 0; line < 20; line++)
			{
				// The bar is drawn on 18 of the 20 rows from y=105, leaving y=121..122 open.
				if (line < 16 || line > 17)
				{
					screenGraphics.drawImage(backImage, 0, 105 + line, Graphics.TOP | Graphics.LEFT);
				}
			}
			drawColoredText(16777215, getText(soundData[0][scrollOffset]), 64, 109, 1);
			if (flags[2])
			{
				screenGraphics.setColor(16777215);
				screenGraphics.setClip(0, 0, 128, 128);
				screenGraphics.drawImage(loadingImages[0], 90, 111, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawImage(loadingImages[1], 36, 111, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
	}

	// Draws a number right-aligned so that its last digit ends at x.
	static final void drawNumber(int x, int y, int value)
	{
		int large = frameCount == 2 ? 1 : 0;
		SpriteSheet font = backgroundSprite;
		SpriteSheet.graphics = screenGraphics;
		if (large != 0)
		{
			font = ghostSprite;
		}
		// Zero draws a single digit; negative values draw nothing.
		if (value == 0)
		{
			font.drawAtPosition(large == 0 ? 26 : 0, 0, x - 5, y, false);
			return;
		}
		// Digits are drawn right to left 5 px apart, e.g. 305 places 5 at x-5, 0 at x-10, 3 at
		// x-15; the small font's digits start at frame 26.
		for (; value > 0; value /= 10)
		{
			x -= 5;
			font.drawAtPosition(value % 10 + (large == 0 ? 26 : 0), 0, x, y, false);
		}
	}

	static final void drawForegroundInRegion(int left, int top, int right, int bottom)
	{
		// Layer 0 is never drawn here; later layers land on top.
		for (int layer = 1; layer < 6; layer++)
		{
			for (int index = 0; index < hintShown; index++)
			{
				short tile;
				loadSpriteEntry(tile = obstacleIds[index]);
				if (hitLane == layer)
				{
					int x = hitX;
					short y = obstacleLanes[tile];
					byte[] bounds = obstacleLayouts[hitProfile];
					int boxLeft = x + bounds[0];
					int boxTop = y + bounds[1];
					int boxRight = x + bounds[2];
					int boxBottom = y + bounds[3];
					if (boxLeft < right && boxTop < bottom && boxRight >= left && boxBottom >= top)
					{
						drawClipped(obstacleSprite, hitProfile, x, y, left, top, right, bottom);
					}
				}
			}
		}
	}

	// Redraws foreground tiles that lie above the player's layer over the player and its shadow.
	static final void drawForegroundOverPlayer()
	{
		SpriteSheet player = riderSprite;
		SpriteSheet shadow = effectSprite;
		byte[] shadowBounds = new byte[4];
		shadow.computeBounds();
		shadowBounds[0] = (byte) shadow.minX;
		shadowBounds[1] = (byte) shadow.minY;
		shadowBounds[2] = (byte) shadow.maxX;
		shadowBounds[3] = (byte) shadow.maxY;
		byte[] playerBounds = new byte[4];
		player.computeBounds();
		playerBounds[0] = (byte) player.minX;
		playerBounds[1] = (byte) (player.minY + 0);
		playerBounds[2] = (byte) player.maxX;
		playerBounds[3] = (byte) (player.maxY + 0);
		int playerScreenX = posX - cameraX >> 8;
		int playerScreenY = posY - cameraY >> 8;
		// The shadow shares the player's x and uses its own y.
		int shadowScreenX = posX - cameraX >> 8;
		int shadowScreenY = landingY - cameraY >> 8;
		byte playerLayer = PATH_DIRECTION_BY_PARAM[currentLaneCode];
		int viewLeft = cameraX >> 8;
		int viewTop = cameraY >> 8;
		for (int layer = playerLayer + 1; layer < 6; layer++)
		{
			for (int index = 0; index < hintShown; index++)
			{
				short tile;
				loadSpriteEntry(tile = obstacleIds[index]);
				int drawLayer;
				if ((drawLayer = hitLane) == layer)
				{
					// Tiles with flag bit 1 count one layer lower in these player states, but
					// never below layer 1.
					if ((hitType & 1) != 0 && (airborne || moveState == 1 || moveState == 128) && drawLayer > 1)
					{
						drawLayer--;
					}
					if (drawLayer > playerLayer)
					{
						int x = hitX - viewLeft;
						int y = obstacleLanes[tile] - viewTop;
						byte[] bounds = obstacleLayouts[hitProfile];
						drawSprite(playerBounds, playerScreenX, playerScreenY, bounds, x, y, obstacleSprite, hitProfile);
						drawSprite(shadowBounds, shadowScreenX, shadowScreenY, bounds, x, y, obstacleSprite, hitProfile);
					}
				}
			}
		}
	}

	static final void drawItemDrops()
	{
		for (int layer = 0; layer < 6; layer++)
		{
			for (int index = 0; index < menuMode; index++)
			{
				short item = trackPoints[index];
				byte itemLayerIndex;
				if ((itemLayerIndex = layerSpeeds[item]) == layer)
				{
					// pickupLanes -1 means the landing point is not yet known; it is found once and then
					// cached.
					if (pickupLanes[item] == -1)
					{
						int floor;
						if ((floor = currentLaneCode) == 5)
						{
							floor = 8;
						}
						int floorY;
						if ((floorY = lookupTile(pickupX[item] << 8, floor)) == -1)
						{
							// Either check returns from the whole method, so the remaining drops
							// are not drawn this frame.
							return;
						}
						if (tileField(3) == 4)
						{
							return;
						}
						pickupLanes[item] = (short) (floorY >> 8);
						if (floor != PATH_PARAMS[itemLayerIndex])
						{
							int floorIndex = -1;
							for (int order = 0; order < 6; order++)
							{
								if (PATH_PARAMS[order] == floor)
								{
									floorIndex = order;
									break;
								}
							}
							// Frame 3 lands on the item's own layer; otherwise 9 if the landing
							// floor comes earlier in PATH_PARAMS (or is not in it), else 6.
							pickupTypes[item] = floorIndex < itemLayerIndex ? (byte) 9 : (byte) 6;
						}
						else
						{
							pickupTypes[item] = 3;
						}
						pickupTypes[item] += pickupStates[item];
					}
					int x = pickupX[item] - (cameraX >> 8);
					int y = pickupLanes[item] - (cameraY >> 8);
					if (flags[2])
					{
						pickupSprite.drawCentered(pickupTypes[item], 0, x, y);
					}
				}
			}
		}
	}

	static final void drawLayerItems(int layer)
	{
		int left;
		int right = (left = cameraX >> 8) + 128;
		int top;
		int bottom = (top = cameraY >> 8) + 104;
		// The visible list covers all items and does not depend on the layer, so every call
		// rebuilds the same list.
		menuMode = 0;
		int blink = (int) startTime % 4;
		for (int index = 0; index < bannerTimer; index++)
		{
			short x = layerY[index];
			short y = layerWidths[index];
			byte itemLayerIndex = layerSpeeds[index];
			int frame = 0;
			if ((decorY[index] & 8) != 0)
			{
				frame = 1;
			}
			if (PATH_PARAMS[itemLayerIndex] == layer && (decorY[index] & 4) == 0)
			{
				if (decorX[index] != -1)
				{
					// collected item flies towards the status bar, then is hidden
					int progress;
					// progress = elapsed*256/127, so the item flies for 127 frames toward screen
					// point (123, 12) and is hidden with flag 4 once elapsed reaches 127.
					if ((progress = ((tick - decorX[index]) << 8) / 127) > 255)
					{
						decorY[index] |= 4;
					}
					else
					{
						int flyX = interpolate((decorTypes[index] & 0xff) << 8, 31488, progress);
						int flyY = interpolate((layerIds[index] & 0xff) << 8, 3072, progress);
						if ((decorY[index] & 1) == 0)
						{
							pickupSprite.drawAtPosition(frame, 0, flyX >> 8, flyY >> 8, true);
						}
					}
				}
				else
				{
					if (x >= left && x < right && y >= top && y < bottom)
					{
						int screenX = x - left;
						int screenY = y - top;
						if ((decorY[index] & 1) == 0)
						{
							// startTime % 2 bobs the item by one pixel every tick.
							pickupSprite.drawCentered(frame, 0, screenX, (int) (screenY + startTime % 2L));
						}
						// The screen position is stored as a byte and read back with & 0xff, so it
						// covers 0..255.
						decorTypes[index] = (byte) screenX;
						layerIds[index] = (byte) screenY;
						if ((decorY[index] & 8) != 0 && (decorY[index] & 1) == 0)
						{
							String label = itemLabel(index);
							frameCount = 0;
							// The label ends 10 px left of the item.
							int labelX = screenX - renderString(0, 0, label, true, false, false) - 8 - 2 + loadProgress / 2;
							int labelY = screenY + viewX - 8;
							// The label shows on three of every four ticks.
							if (blink != 0)
							{
								renderString(labelX, labelY, label, false, true, false);
							}
						}
					}
				}
			}
			if (pickupX[index] != -1 && pickupX[index] + 48 >= left && pickupX[index] < right)
			{
				trackPoints[menuMode++] = (short) index;
			}
		}
	}

    static final void updateTransitionState() {
        // On screen 8, when counters[1] is 1, lanes 0–2 of row counters[2] with no units left are
        // marked in settings. The card scan below then starts at 3 instead of 0.
        if (screenId == 8) {
            int index = 0;
            if (unlockFlags[1] == 1) {
                byte row = unlockFlags[2];
                for (index = 0; index < 3; index++) {
                    if (getUnitCount(index) == 0) {
                        settings[index + row * 18] = 1;
                    }
                }
            }
            // The first card whose unit count is zero picks the level. Codes below 4 give
            // popupType -1, codes below 100 give 0, and codes of 100 and up give 1. If no card
            // qualifies, level 1 is used in popupType 0.
            for (; index < 18; index++) {
                byte code;
                if (getUnitCount(findIndexByCode(code = levelUnlocks[index])) == 0) {
                    previousScreen = code;
                    if (code < 4) {
                        if (code == 1) {
                            pendingScreen = 16;
                            tickSound(9);
                        }
                        popupType = -1;
                        return;
                    }
                    if (code < 100) {
                        popupType = 0;
                        return;
                    }
                    popupType = 1;
                    return;
                }
            }
            popupType = 0;
            previousScreen = 1;
            return;
        }
        if (tutorialStep == 0) {
            pendingScreen = 9;
            return;
        }
        if (popupType == -1 && previousScreen == 3) {
            popupType = 0;
            previousScreen = returnScreen;
            return;
        }
        if (returnScreen == 100) {
            popupType = 1;
            previousScreen = returnScreen;
            return;
        }
        // Code 255 leaves previousScreen unchanged.
        if (returnScreen == 255) {
            pendingScreen = 17;
            return;
        }
        pendingScreen = 9;
        // Crossing the 100 boundary in either direction goes through state 16 with its own sound
        // (9 downward, 6 upward) instead of state 9.
        if (returnScreen < 100 && previousScreen >= 100) {
            popupType = 0;
            pendingScreen = 16;
            tickSound(9);
        } else if (returnScreen >= 100 && previousScreen < 100) {
            popupType = 1;
            pendingScreen = 16;
            tickSound(6);
        }
        previousScreen = returnScreen;
    }

    static final boolean tryEnterTrack() {
        boolean found = false;
        flags[25] = false;
        computeViewX();
        int probeX = -1;
        int trackX = -1;
        int hitY = -1;
        for (int step = 0; step <= 3 && !found; step++) {
            // Positions are 8.8 fixed point. Each probe is 10 whole units further ahead, so step 3
            // tests posX + 7680.
            probeX = posX + (step * 10 << 8);
            int trackY;
            if (currentLaneCode == 8 && (trackY = lookupTile(probeX, 5)) != -1) {
                found = true;
                bonusX = 5;
                trackX = probeX;
                hitY = trackY;
            }
            if (!found) {
                bonusX = findTouchedSprite(probeX, -1);
                found = bonusX != -1;
                flags[25] = found;
                trackX = probeX;
                hitY = bonusTimer << 8;
            }
        }
        if (found) {
            findActiveSlot();
            boolean reachedNow = false;
            int viewPos = computeViewX() >> 8;
            // The entry window runs from 8 units before to 12 units after the hit's Y. With the
            // player at or past trackX, a view beyond the window means the track was missed. A view
            // inside it resets the level at once.
            int lowerBound = (hitY >> 8) - 8;
            int upperBound = (hitY >> 8) + 12;
            if (posX >= trackX) {
                if (viewPos >= lowerBound && viewPos <= upperBound) {
                    reachedNow = true;
                } else if (viewPos > upperBound) {
                    pathCode = -1;
                    bonusX = -1;
                    return false;
                }
            }
            onRamp = false;
            // Row 5 is entered as track 8.
            if (currentLaneCode != 5) {
                pathCode = currentLaneCode;
            } else {
                pathCode = 8;
            }
            setLevel(bonusX);
            courseLength = probeX >> 8;
            flags[29] = true;
            setState(64);
            if (reachedNow) {
                resetLevel();
            }
            return true;
        }
        pathCode = -1;
        bonusX = -1;
        return false;
    }

    static final void leaveTrack() {
        int surfaceY;
        if ((surfaceY = layerHeight(PATH_DIRECTION_BY_PARAM[pathCode])) != -1) {
            // Whole units between surfaceY and posY. More than 20 with an active effect
            // switches the mode to that effect's range plus 2.
            int drop = surfaceY - posY >> 8;
            if (trickIndex >= 0 && trickHasFollowUp[trickIndex] && drop > 20) {
                setModeDefault(MINION_EFFECT_TYPE[trickIndex] + 2);
            }
        }
        setLevel(pathCode);
        bonusX = -1;
        pathCode = -1;
        trickIndex = -1;
        horizontalMotion.begin(posX, horizontalMotion.speed, 0, false);
        particleParams[1] = 0;
        flags[25] = false;
        showRating = false;
    }

    static final void updateSegmentMove() {
        showRating = false;
        flags[24] = false;
        // settingsRecordId -1 means no move is in progress. The target is p2 of the first ghostPath
        // range [p0, p1] that holds the player's column, stored in 8.8. The fallback below needs
        // bannerY of at least 1.
        if (settingsRecordId == -1) {
            flags[34] = false;
            short column = (short) (posX >> 8);
            for (int i = 0; i < bannerY; i++) {
                short[] point;
                if ((point = ghostPath[i])[0] <= column && column <= point[1]) {
                    settingsRecordId = point[2] << 8;
                    break;
                }
            }
            if (targetLane != 0) {
                restartPlayer(true, false);
            }
            if (settingsRecordId == -1) {
                // Outside every range: snap to the nearest end of the path
                short[] point;
                if (column < ghostPath[0][0]) {
                    point = ghostPath[0];
                } else {
                    point = ghostPath[bannerY - 1];
                }
                settingsRecordId = point[2] << 8;
            }
            recordId = tick;
            ghostState = 0;
            scoresRecordId = lookupTile(settingsRecordId, 6);
            if (horizontalMotion.speed == 0 && !airborne) {
                setModeDefault(15);
            } else {
                setModeDefault(16);
            }
            return;
        }
        int elapsed;
        // A negative difference, from tick wrapping or being reset, ends the 256-tick
        // animation at once.
        if ((elapsed = tick - recordId) < 0) {
            elapsed = 256;
        }
        if (elapsed < 256) {
            computeVisibleRange();
            int item;
            if ((item = getSelectedItem()) == -1) {
                horizontalMotion.begin(posX, 0, 0, false);
            }
            updateTargetHeading(item, posX);
            if (currentAnimation != 15 && horizontalMotion.velocity > 0) {
                // Moves 4 units per call. posY below moves 24 units per call toward landingY
                // and is clamped so it never passes it.
                posX += 1024;
            }
            if (landingY != -1 && posY < landingY) {
                posY += 6144;
                if (posY > landingY) {
                    posY = landingY;
                }
            } else if (animationFrame >= 5 && flags[33] && horizontalMotion.velocity > 0) {
                if (currentAnimation != 15 && animationFrame <= 9) {
                    showRating = true;
                    ratingLevel = 3;
                }
                if (animationFrame == 5) {
                    particleParams[1] = 0;
                    particleParams[6] = 16711680;
                    particleParams[7] = 9216;
                    shakeView(posX, posY, 17920, -30720, 11520, 16);
                }
            }
            flags[24] = currentAnimation == 15 && animationFrame <= 2;
            return;
        }
        // Phase 0 runs once after the animation. Forward moves hand over to state 10 with
        // highScores, and backward moves fade. Phase 1 then snaps player, camera and board to the
        // target.
        if (ghostState == 0) {
            if (settingsRecordId > posX) {
                pendingScreen = 10;
                highScores[0] = posX;
                highScores[1] = settingsRecordId;
                highScores[2] = -1;
                highScores[3] = 0;
                highScores[4] = 2;
                soundOn = true;
            } else {
                redrawBuffer(1);
            }
            ghostState = 1;
            particleParams[0] = 0;
            return;
        }
        if (ghostState == 1) {
            setLevel(6);
            setModeDefault(0);
            loadedCharacter = -1;
            loadedLevel = -1;
            boolean movedForward = settingsRecordId > posX;
            posX = settingsRecordId;
            posY = scoresRecordId;
            landingY = scoresRecordId;
            horizontalMotion.begin(settingsRecordId, 0, 0, false);
            verticalMotion.begin(scoresRecordId, 0, 0, true);
            settingsRecordId = -1;
            rampHeight = -1;
            setActiveSlot(0);
            laneProgress = 0;
            trickIndex = -1;
            flags[29] = false;
            timeLimit = -1;
            displayScore = -1;
            score = -1;
            releaseSlots();
            setState(32);
            computeVisibleRange();
            // Only backward moves refresh the camera here.
            if (!movedForward) {
                updateCamera(true, true);
            }
            shakeTimer = 30;
        }
    }

    static final void releaseAction() {
        int phase;
        // courseTheme holds the moveState value in which the queued phase may fire, and -1 allows
        // any state. Firing clears both, so it happens once.
        if ((phase = courseType) != 0 && (moveState == courseTheme || courseTheme == -1)) {
            keyDown[phase] = true;
            keyStates[phase] = 1;
            courseType = 0;
            courseTheme = 0;
            updateBusyFlag();
        }
    }

    /**
     * Pausing clears held and edge key state so no key stays down across the pause.
     */
    protected final void hideNotify() {
        layersReady = true;
        resetCollected();
        stopSound();
        pointerX = 0;
        pointerY = 0;
        keyRepeat = 0;
        pendingScreen = -1;
        flags[9] = false;
        // Stepping progress back makes the last completed loading step run again on the first call
        // after resuming.
        if (fadeTarget > 0) {
            fadeTarget--;
        }
        if (screenId == 3) {
            screenAction(1, 16L);
            return;
        }
        if (screenId == 4) {
            flags[17] = true;
            messageState = 0;
            errorMessage = null;
        }
    }

    /**
     * Performs one loading step per call; progress selects the step.
     */
    final void loadNextResource() {
        // Steps share characterUnlocks: steps 3, 5–6 and 8–9 read data loaded by steps 2, 4 and 7, so
        // adjacent steps cannot be reordered. The tables read in step 1 must come before step 2
        // replaces characterUnlocks.
        if (layersReady) {
            return;
        }
        if (fadeTarget == 0) {
            screenId = 2;
            loadProgress = 0;
            viewX = 0;
            startTime = 0L;
            random = new Random(System.currentTimeMillis());
            loadRecords();
            loadResource("/dt", 19635);
            initSounds();
        } else if (fadeTarget == 1) {
            loadResource("/lw", 25306);
            loadGraphicsData();
            levelRecords = readSpriteTable(14463, 18);
            charTable = readSpriteTable(20710, 11);
        } else if (fadeTarget == 2) {
            loadResource("/sk", 9436);
            riderSprite = new SpriteSheet(0, 2);
        } else if (fadeTarget == 3) {
            effectSprite = new SpriteSheet(9099, 1);
        } else if (fadeTarget == 4) {
            loadResource("/ts", 13853);
            characterImages[0] = SpriteSheet.loadImages(characterUnlocks, 0, 5234)[0];
        } else if (fadeTarget == 5) {
            characterImages[1] = SpriteSheet.loadImages(characterUnlocks, 5234, 5386)[0];
        } else if (fadeTarget == 6) {
            characterImages[2] = SpriteSheet.loadImages(characterUnlocks, 10620, 3215)[0];
            System.arraycopy(characterUnlocks, 13835, characterStats, 0, 18);
        } else if (fadeTarget == 7) {
            loadResource("/obj", 13910);
            iconSprite = new SpriteSheet(0, 31);
        } else if (fadeTarget == 8) {
            obstacleSprite = new SpriteSheet(6395, 15);
        } else if (fadeTarget == 9) {
            pickupSprite = new SpriteSheet(12628, 5);
        } else if (fadeTarget == 10) {
            loadResource("/mm", 11704);
            fontImage = SpriteSheet.loadImages(characterUnlocks, 2, 3381)[0];
            smallFontImage = SpriteSheet.loadImages(characterUnlocks, 3385, 201)[0];
            backImage = SpriteSheet.loadImages(characterUnlocks, 3588, 149)[0];
            ghostSprite = new SpriteSheet(3860, 1);
            cursorSprite = new SpriteSheet(6246, 5);
            logoImage = SpriteSheet.loadImages(characterUnlocks, 8889, 353)[0];
            softKeyImages[0] = SpriteSheet.loadImages(characterUnlocks, 9244, 972)[0];
            softKeyImages[1] = SpriteSheet.loadImages(characterUnlocks, 10218, 1114)[0];
            loadingImages[0] = SpriteSheet.loadImages(characterUnlocks, 11334, 123)[0];
            loadingImages[1] = SpriteSheet.loadImages(characterUnlocks, 11459, 123)[0];
            loadingImages[2] = SpriteSheet.loadImages(characterUnlocks, 11584, 120)[0];
        } else if (fadeTarget == 11) {
            // Builds 18 card codes by following links in levelRecords. Each entry's byte 2 names the
            // next code, and a negative link restarts at code 1. Needs levelRecords from step 1.
            levelUnlocks = new byte[18];
            byte cardCode = 1;
            for (int i = 0; i < 18; i++) {
                if (cardCode < 0) {
                    cardCode = 1;
                }
                levelUnlocks[i] = cardCode;
                cardCode = levelRecords[findIndexByCode(cardCode)][2];
            }
            seedBase = 15L;
            popupType = -1;
            initGame(true);
            buildCellTables();
        }
        // After step 11 no branch matches, so later calls only raise progress.
        fadeTarget++;
    }

    static final void buildCellTables() {
        obstacleX = new int[256];
        obstacleLanes = new short[256];
        for (int i = 0; i < hintTimer; i++) {
            obstacleLanes[i] = 0;
        }
        obstacleTypes = soundData[5];
        obstacleLayouts = new byte[72][4];
        obstacleProfiles = new byte[72][];
        scoreTable = new int[72];
        for (int cell = 0; cell < 72; cell++) {
            // Bit 4 of obstacleTypes gives a path cost of -252, and bits 2 or 4 build a per-column
            // height profile below. Cells 5 and 6 get fixed costs after the loop.
            if ((obstacleTypes[cell] & 4) != 0) {
                scoreTable[cell] = -252;
            }
            obstacleSprite.setGroup(cell);
            obstacleSprite.computeBounds();
            // minX is clamped to 0 or less so every cell's bounds include its origin.
            if (obstacleSprite.minX > 0) {
                obstacleSprite.minX = 0;
            }
            byte[] bounds;
            (bounds = new byte[4])[0] = (byte) obstacleSprite.minX;
            bounds[1] = (byte) obstacleSprite.minY;
            bounds[2] = (byte) obstacleSprite.maxX;
            bounds[3] = (byte) obstacleSprite.maxY;
            obstacleLayouts[cell] = bounds;
            if ((obstacleTypes[cell] & 6) != 0) {
                int width = bounds[2] - bounds[0];
                obstacleProfiles[cell] = new byte[width];
                byte[] part = obstacleSprite.getPartBounds(cell, 0, 4080, -1);
                if (null != part) {
                    int height = 0;
                    // Cell 3 is shifted into bounds-relative coordinates and its slope reversed.
                    // Other cells have Y negated so heights grow upward.
                    if (cell == 3) {
                        part[0] -= obstacleSprite.minX;
                        part[2] -= obstacleSprite.minX;
                        part[1] -= obstacleSprite.minY;
                        part[3] -= obstacleSprite.minY;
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
                        obstacleProfiles[cell][x] = -1;
                    }
                    for (int x = part[0]; x < part[2]; x++) {
                        int value;
                        if (x >= 0 && x < width && x >= part[0] && x < part[2] && (value = height >> 8) != 0) {
                            obstacleProfiles[cell][x] = (byte) value;
                        }
                        height += slope;
                    }
                }
            }
        }
        scoreTable[5] = 2142;
        scoreTable[6] = -2688;
    }

    /**
     * Gives adjacent special cells that continue each other the unit of the first one.
     */
    static final void linkCellGroups() {
        boolean[] linked = new boolean[hintTimer];
        for (int i = 0; i < hintTimer; i++) {
            linked[i] = false;
        }
        for (int i = 0; i < hintTimer; i++) {
            loadSpriteEntry(i);
            if (!linked[i] && isSpecialCell(hitProfile)) {
                linked[i] = true;
                byte unit = hitLane;
                byte[] bounds;
                int width = (bounds = obstacleLayouts[hitProfile])[2] - bounds[0];
                int nextX = hitX + width;
                // This is one pass over all entries, so a continuation is found only if it comes
                // after its predecessor in index order. nextX then moves to the new cell's right
                // edge.
                for (int j = 0; j < hintTimer; j++) {
                    loadSpriteEntry(j);
                    if (!linked[j] && isSpecialCell(hitProfile) && hitX == nextX) {
                        linked[j] = true;
                        // The unit is stored in bits 21–24 of obstacleX.
                        obstacleX[j] &= 0xfe1fffff;
                        obstacleX[j] |= unit << 21;
                        byte[] nextBounds;
                        int nextWidth = (nextBounds = obstacleLayouts[hitProfile])[2] - nextBounds[0];
                        nextX = hitX + nextWidth;
                    }
                }
            }
        }
    }

    static final void setLaneInfo(int action, int flagBits, int animation) {
        actionFlags[action] = (byte) flagBits;
        actionAnimations[action] = (byte) animation;
    }

    static final boolean isSpecialCell(int cell) {
        if (cell >= 4 && cell <= 6 || cell == 26) {
            return true;
        }
        return false;
    }

    static final void startJump() {
        // States 64 and 2 ignore jumps, and 128 ignores them while jumpCount is 3 or less.
        if (moveState != 64 && moveState != 2) {
            if (moveState == 128 && jumpCount <= 3) {
                return;
            }
            updateBusyFlag();
            // In state 256 a jump only queues action phase 5, in the last two frames of the clock
            // animation. releaseAction fires it once moveState equals 32.
            if (moveState == 256) {
                if (animationFrame >= riderSprite.totalDuration() - 2 && courseType == 0) {
                    courseType = 5;
                    courseTheme = 32;
                }
                return;
            }
            if (airborne && !flags[27]) {
                return;
            }
            if (horizontalMotion.velocity == 0) {
                return;
            }
            // fallDistance is capped at gravities[0] before any boost.
            int limit = gravities[0];
            if (fallDistance >= limit) {
                fallDistance = limit;
            }
            if (rampHeight <= 0 && !onRamp && characterId != 2) {
                if ((moveState & 0x90) != 0 || flags[27]) {
                    fallDistance = limit;
                }
            } else {
                int ratio;
                // ratio is camera.speed against 12544, scaled to 0–255, and the boost grows with
                // its square. Example: speed 6272 gives ratio 128, then 128*128>>8 = 64, and
                // -5359*64>>8 = -1340.
                if ((ratio = (horizontalMotion.speed << 8) / 12544) > 255) {
                    ratio = 255;
                }
                int boost = -5359;
                if (boostActive || rampHeight <= 0 && !onRamp) {
                    boost = -9378;
                }
                fallDistance += boost * (ratio * ratio >> 8) >> 8;
            }
            if (flags[28]) {
                addAction(0);
            }
            setState(2);
            // Starting a jump raises the camera speed to at least 12544.
            if (horizontalMotion.speed < 12544) {
                horizontalMotion.begin(posX, 12544, horizontalMotion.acceleration, false);
            }
            verticalMotion.begin(posY, fallDistance, 32256, true);
            transitionStep = 0;
            return;
        }
    }

    protected final void keyPressed(int keyCode) {
        fadeLevel = 0;
        soundOn = true;
        keyRepeat |= mapKey(keyCode);
    }

    /**
     * A release is applied at once only if the poll has already seen the key down. Otherwise the
     * bit stays set until endInputFrame, so a press and release between two polls still counts as
     * a press for one frame.
     */
    protected final void keyReleased(int keyCode) {
        int mask = mapKey(keyCode);
        if ((pointerState & mask) != 0) {
            keyRepeat &= ~mask;
        } else {
            keyRepeatDelay |= mask;
        }
        fadeLevel = 0;
        soundOn = true;
    }

    protected final void keyRepeated(int keyCode) {
        keyRepeat |= mapKey(keyCode);
        fadeLevel = 0;
        soundOn = true;
    }

    private void pollInput() {
        if (screenId == 2) {
            return;
        }
        // Edge masks against the previous poll: bits newly down and bits newly up. Skipped while
        // screenId is 2 (set by the first loading step), so pointerState does not change then.
        pointerX = ~pointerState & keyRepeat;
        pointerY = pointerState & ~keyRepeat;
        pointerState = keyRepeat;
        if (cursorFrame > 0) {
            resetCollected();
            cursorFrame--;
        }
        // Only the low 19 key bits map to action slots.
        for (int key = 0; key < 19; key++) {
            boolean changed = false;
            int mask = 1 << key;
            if ((pointerX & mask) != 0) {
                keyStates[key] = 1;
                changed = true;
            } else if ((pointerY & mask) != 0) {
                // Released within the same frame it was pressed: record it as a tap
                if (keyStates[key] == 0) {
                    keyDown[key] = true;
                    keyStates[key] = 1;
                    changed = true;
                } else {
                    keyStates[key] = 3;
                }
            }
            if (changed) {
                courseType = 0;
            }
        }
        // fadeLevel counts frames only on screen 3 with the camera stopped and moveState not 1.
        // On any other frame it becomes -1 once counting has started, and a key event sets it back
        // to 0.
        if (screenId == 3 && moveState != 1 && horizontalMotion.speed == 0) {
            fadeLevel++;
            return;
        }
        if (fadeLevel != 0) {
            fadeLevel = -1;
        }
    }

    private void endInputFrame() {
        // Clears keys whose release keyReleased deferred, after this frame's poll has seen them
        // down.
        keyRepeat &= ~keyRepeatDelay;
        keyRepeatDelay = 0;
        // keyStates per key: 1 new this frame, 2 held, 3 released, 0 idle. A tap goes 1, then 3,
        // then 0 over consecutive frames. keyDown lasts one frame only.
        for (int key = 0; key < 19; key++) {
            if (keyStates[key] == 1) {
                if (keyDown[key]) {
                    keyStates[key] = 3;
                } else {
                    keyStates[key] = 2;
                }
            } else if (keyStates[key] == 3) {
                keyStates[key] = 0;
            }
            keyDown[key] = false;
        }
    }

    static final void startFlash(int repeat) {
        if (particleParams[0] == 0) {
            particleParams[1] = repeat;
            particleParams[6] = 16776960;
            particleParams[7] = -2048;
            if (riderSprite.group == 24) {
                particleParams[7] *= -1;
            }
            shakeView(posX, posY, -14080, -19200, 5120, 32);
        }
    }

    static final void collectItem(int item) {
        comboScores[crashType++] = (byte) item;
        // decorY bits: 8 resets loadStep and sets cursorIndex instead of adding score, 1
        // mutes sound 4, 0x20 counts a coin, and 0x40 lowers bannerText only when 0x20 is clear.
        if ((decorY[item] & 8) != 0) {
            loadStep = 0;
            cursorIndex = 2;
        } else {
            menuLabelCount += layerX[item];
        }
        if ((decorY[item] & 1) == 0) {
            tickSound(4);
        }
        if ((decorY[item] & 0x20) != 0) {
            transition++;
        } else if ((decorY[item] & 0x40) != 0) {
            bannerText--;
        }
        decorX[item] = tick;
    }

    static final void processTopCommand() {
        int action = -1;
        actionId = queuedAction();
        if (actionId == 0) {
            return;
        }
        actionStack.pop();
        // Consecutive 3s on the stack become one action: 1 for a single 3, 2 for two or more. A
        // single 3 right after a queued 1 in mode 31 instead turns that 1 into a 2 and takes
        // scratch[1] off screenHeight.
        if (actionId == 3) {
            int repeats = 0;
            while (queuedAction() == 3) {
                repeats++;
                actionStack.pop();
            }
            if (repeats == 0) {
                byte last = -1;
                int index;
                // replayData holds at most 32 entries and ends at the first -1. last is 1 only
                // when index is at least 1, so index - 1 stays in range.
                for (index = 0; index < 32 && replayData[index] != -1; index++) {
                    last = replayData[index];
                }
                if (last == 1 && currentAnimation == 31) {
                    currentAnimation = 32;
                    replayData[index - 1] = 2;
                    screenHeight -= scratch[1];
                    medal = -1;
                    return;
                }
            }
            if (repeats > 1) {
                repeats = 1;
            }
            action = 1 + repeats;
            actionId = (byte) (3 + repeats);
        }
        if (actionId == 6) {
            action = 8;
        }
        if (actionId == 7) {
            action = 9;
        }
        if (actionId == 8) {
            action = 10;
        }
        if (actionId == 5) {
            action = 12;
        }
        if (actionId == 10) {
            action = 5;
        }
        if (actionId == 12) {
            action = 7;
        }
        if (actionId == 11) {
            action = 6;
        }
        if (action != -1) {
            addAction(action);
        }
        actionPressTime = tick;
    }

    static final boolean isLaneBlocked(int level) {
        if (level < 0) {
            return false;
        }
        // settings holds 18 levels per row in three rows, indexed level + row * 18. flags[11]
        // opens every non-negative level.
        for (int row = 0; row < 3; row++) {
            if (flags[11] || settings[level + row * 18] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads count blocks from characterUnlocks, each preceded by a little-endian
     * 16-bit length that includes the two length bytes.
     */
    static final byte[][] readSpriteTable(int offset, int count) {
        byte[][] tables = new byte[count][];
        for (int i = 0; i < count; i++) {
            // Example: header bytes 0A 00 give length 10, so 8 payload bytes are copied and the
            // next header starts 10 bytes after this one. A stored length below 2 gives a negative
            // array size and throws.
            int length = characterUnlocks[offset++] & 0xff | (characterUnlocks[offset++] & 0xff) << 8;
            length -= 2;
            tables[i] = new byte[length];
            System.arraycopy(characterUnlocks, offset, tables[i], 0, length);
            offset += length;
        }
        return tables;
    }

    private static void loadGraphicsData() {
        int offset = 0;
        gridLayoutCols = new byte[79];
        gridLayoutRows = new byte[79];
        gridLayoutCells = new byte[79][];
        gridLayoutAltCells = new byte[79][];
        menuLayoutCols = new byte[85];
        menuLayoutRows = new byte[85];
        menuLayoutCells = new byte[85][];
        fontWidths = new byte[85][];
        // Each tile record is a width byte, a height byte, width * height data bytes and the same
        // number of attribute bytes, with no padding. The sprite records start right where the
        // last tile ends.
        for (int tile = 0; tile < 79; tile++) {
            gridLayoutCols[tile] = characterUnlocks[offset++];
            gridLayoutRows[tile] = characterUnlocks[offset++];
            int size = gridLayoutCols[tile] * gridLayoutRows[tile];
            gridLayoutCells[tile] = new byte[size];
            System.arraycopy(characterUnlocks, offset, gridLayoutCells[tile], 0, size);
            int next = offset + size;
            gridLayoutAltCells[tile] = new byte[size];
            System.arraycopy(characterUnlocks, next, gridLayoutAltCells[tile], 0, size);
            offset = next + size;
        }
        for (int sprite = 0; sprite < 85; sprite++) {
            menuLayoutCols[sprite] = characterUnlocks[offset++];
            menuLayoutRows[sprite] = characterUnlocks[offset++];
            int size = menuLayoutCols[sprite] * menuLayoutRows[sprite];
            menuLayoutCells[sprite] = new byte[size];
            System.arraycopy(characterUnlocks, offset, menuLayoutCells[sprite], 0, size);
            int next = offset + size;
            // The decrement before the shift rounds up. For example, 30 pixels give 1 + (29 >> 2)
            // = 8 mask bytes. A sprite with a size of 0 gives 1 + (-1 >> 2) = 0 bytes.
            size--;
            // the mask holds four pixels per byte
            int maskSize = 1 + (size >> 2);
            fontWidths[sprite] = new byte[maskSize];
            System.arraycopy(characterUnlocks, next, fontWidths[sprite], 0, maskSize);
            offset = next + maskSize;
        }
        byte[] shapeBits = new byte[18];
        // The 18 shape bytes begin where the word table ends: 13509 + 468 * 2 = 14445. Both fixed
        // offsets must change together, and the 18 bytes are two per shape for nine shapes.
        System.arraycopy(characterUnlocks, 14445, shapeBits, 0, 18);
        int bitOffset = 0;
        animData = new byte[9][4];
        for (int shape = 0; shape < 9; shape++) {
            // Every column starts at -1, so a column with no set bits reads as empty.
            for (int col = 3; col >= 0; col--) {
                animData[shape][col] = -1;
            }
            // a 4x4 bit pattern; each set bit stores its row index in its column
            short bits = (short) ((short) ((shapeBits[bitOffset++] & 0xff) << 8) | (short) (shapeBits[bitOffset++] & 0xff));
            // Bits are used from the least significant end: bit 0 is row 3, column 3, and bit 15
            // is row 0, column 0. Rows run from 3 down to 0, so a column ends up holding its
            // smallest set row. For example, 0x8800 sets rows 0 and 1 of column 0 and leaves 0.
            for (int row = 3; row >= 0; row--) {
                for (int col = 3; col >= 0; col--) {
                    if ((bits & 1) != 0) {
                        animData[shape][col] = (byte) row;
                    }
                    bits >>>= 1;
                }
            }
        }
        gridLayoutEntries = new short[468];
        // The word table holds 468 little-endian 16-bit values with the low byte first. The cast
        // to short turns values of 0x8000 and above negative.
        int wordOffset = 13509;
        for (int index = 0; index < 468; index++) {
            gridLayoutEntries[index] = (short) (characterUnlocks[wordOffset++] & 0xff | (characterUnlocks[wordOffset++] & 0xff) << 8);
        }
    }

    static final void updateMenu() {
        if (screenId != 8) {
            setSoftKeys(2, 1);
        } else {
            setSoftKeys(0, 1);
        }
        // Each action here needs a key state of 3. Key 17 leaves the page, keys 2 and 12 lower the
        // index, keys 8 and 15 raise it, and keys 5, 16 and 18 select.
        if (keyStates[17] == 3) {
            if (scrollLimit != 5) {
                if (screenId == 24) {
                    changeScreen(8);
                    return;
                }
                if (coins == 3) {
                    screenAction(8, 0L);
                }
                changeScreen(coins);
                return;
            }
            // Page 5 is entered with the previous page saved. Leaving it either defers a move to
            // screen 8 through pendingScreen, or restores the saved page, its return screen (8
            // from options, 3 from the in-game menu) and sets checkpoint back to -1.
            if (coins == 1 && checkpoint != 1) {
                pendingScreen = 8;
            } else {
                changeScreen(-1);
                coins = checkpoint == 2 ? 8 : 3;
                scrollLimit = checkpoint;
                stringsLoaded = true;
                checkpoint = -1;
            }
        }
        if (keyStates[2] == 3 || keyStates[12] == 3) {
            // Lowering stops at 0 without wrapping. score keeps the index from before the
            // move.
            comboTimer = ghostFrame;
            if (ghostFrame > 0) {
                ghostFrame--;
            }
            highlightItem = ghostFrame;
        }
        if (keyStates[8] == 3 || keyStates[15] == 3) {
            highlightItem = ghostFrame;
            if (ghostFrame < hintIndex - 1) {
                ghostFrame++;
                comboTimer = ghostFrame;
            } else {
                highlightItem = 0;
                ghostFrame = 0;
                comboTimer = 6;
            }
        }
        if (keyStates[5] == 3 || keyStates[16] == 3 || keyStates[18] == 3) {
            tickSound(4);
            stringsLoaded = true;
            textColor = scrollLimit;
            if (scrollLimit == 2) {
                if (ghostFrame == 3) {
                    checkpoint = scrollLimit;
                    scrollLimit = 5;
                    coins = 21;
                    return;
                }
                // Each select advances the option by one and wraps at its count; a count of 3
                // cycles 0, 1, 2, 0. A count of 0 throws ArithmeticException from the remainder.
                unlockFlags[ghostFrame] = (byte) (unlockFlags[ghostFrame] + 1);
                unlockFlags[ghostFrame] %= GUN_MAX_HEIGHT[ghostFrame];
                return;
            }
            if (scrollLimit == 3) {
                // A level that is not available goes to screen 8 and leaves previousScreen
                // unchanged.
                if (!isLaneBlocked(findIndexByCode(levelUnlocks[ghostFrame]))) {
                    changeScreen(8);
                    return;
                }
                previousScreen = levelUnlocks[ghostFrame];
                // Level numbers of 100 and above use character 1, and lower numbers use character
                // 0.
                if (previousScreen < 100) {
                    popupType = 0;
                } else {
                    popupType = 1;
                }
                pendingScreen = 9;
                flags[10] = true;
                changeScreen(-1);
                return;
            }
            if (scrollLimit == 4) {
                if (ghostFrame == 1) {
                    changeScreen(9);
                } else if (ghostFrame == 2) {
                    changeScreen(8);
                } else {
                    scrollLimit = 3;
                    changeScreen(-1);
                }
                return;
            }
            if (scrollLimit == 5) {
                if (ghostFrame == 0) {
                    if (coins == 21) {
                        markProgress(false);
                        changeScreen(8);
                    } else {
                        changeScreen(coins);
                    }
                } else if (coins == 1 && checkpoint != 1) {
                    pendingScreen = 8;
                } else {
                    changeScreen(-1);
                    coins = checkpoint == 2 ? 8 : 3;
                    scrollLimit = checkpoint;
                    stringsLoaded = true;
                    checkpoint = -1;
                }
                return;
            }
            if (scrollLimit == 6) {
                if (ghostFrame == 0) {
                    pendingScreen = 9;
                } else if (ghostFrame == 1) {
                    pendingScreen = 8;
                }
                return;
            }
            if (scrollLimit == 1) {
                if (ghostFrame == 0) {
                    screenAction(8, 0L);
                    changeScreen(coins);
                    return;
                }
                if (ghostFrame == 1) {
                    coins = 9;
                    checkpoint = scrollLimit;
                    scrollLimit = 5;
                    return;
                }
                if (ghostFrame == 2) {
                    coins = 8;
                    checkpoint = scrollLimit;
                    scrollLimit = 5;
                    return;
                }
                if (ghostFrame == 3) {
                    changeScreen(14);
                    coins = 3;
                    return;
                }
                if (ghostFrame == 4) {
                    unlockFlags[0]++;
                    unlockFlags[0] %= GUN_MAX_HEIGHT[0];
                    return;
                }
                if (ghostFrame == 5) {
                    coins = 1;
                    checkpoint = scrollLimit;
                    scrollLimit = 5;
                }
            }
        }
    }

    /**
     * A step of 0, a nonzero targetLane, or moveState 64 or 512 drops the request before
     * laneChangeHeld is touched.
     */
    static final void moveLane(int step, boolean requested) {
        if (0 != step && targetLane == 0 && moveState != 64 && moveState != 512) {
            laneChangeHeld = requested;
            // The lane target is reset before the clamp check. A step that clamps back onto the
            // current lane therefore still clears any pending target.
            setActiveSlot(0);
            byte lane;
            // Lanes are limited to 1..5, so stepping past either edge ends here.
            if ((lane = (byte) clamp(currentLane + step, 1, 5)) == currentLane) {
                return;
            }
            int laneTop = layerHeight(lane);
            int canMove = 0;
            clearActions();
            if (moveState == 128) {
                // In state 128 a lane change needs jumpCount above 2.
                if (jumpCount <= 2) {
                    return;
                }
                canMove = 1;
                startJump();
                transitionStep = 1;
                addAction(11);
            } else if (airborne && actionStack.empty()) {
                if (transitionStep == 0) {
                    transitionStep++;
                    if (comboStage == -1 || comboStage > 1) {
                        int ground;
                        // This takes the smaller of groundHeight() and posY. In states 8 and 4 the
                        // move is allowed only when that value is below laneTop.
                        if ((ground = computeViewX()) > posY) {
                            ground = posY;
                        }
                        if (moveState != 8 && moveState != 4) {
                            canMove = 1;
                        } else if (ground < laneTop) {
                            canMove = 1;
                        }
                        if (canMove != 0) {
                            addAction(11);
                        }
                    }
                }
            } else if (rampHeight != -1) {
                canMove = 1;
                transitionStep = 1;
            } else {
                // Any state outside mask 0x3c20 (32, 1024, 2048, 4096, 8192) drops the request.
                if ((moveState & 0x3c20) == 0) {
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
                        canMove = laneStartY - laneTop >> 8 <= maxClimb(characterId, gap) ? 1 : 0;
                        // 5120 is 20 pixels in the same fixed point.
                        int surface = lookupTile(posX + 5120, PATH_PARAMS[lane]);
                        if (posY - surface >> 8 > maxClimb(characterId, gap)) {
                            canMove = 0;
                        }
                    }
                    if (canMove != 0) {
                        if (step == -1) {
                            // flags[36] is raised only around the isBlocked check for a step of
                            // -1, and it is always cleared afterwards.
                            flags[36] = true;
                        }
                        canMove = !checkObstacleHit(posX, laneTop, PATH_PARAMS[lane], false) ? 1 : 0;
                        flags[36] = false;
                    }
                    if (moveState == 8192) {
                        setState(32);
                    }
                }
            }
            if (canMove != 0) {
                if (lane != currentLane) {
                    setActiveSlot(PATH_PARAMS[lane]);
                }
                // After a successful manual move, any held object is released.
                if (rampHeight != -1 && !airborne) {
                    restartPlayer(true, false);
                    tryChangeState(8);
                    setModeDefault(12);
                }
                return;
            }
            // A refused manual move sets flags[31] and state 4096. A refused auto-play move
            // changes nothing further.
            if (!airborne) {
                flags[31] = true;
                setState(4096);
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
     * frameCount. Anchor bit 1 draws through drawString, bit 4 right-aligns, and anything else
     * draws from x.
     */
    static final void drawColoredText(int color, String text, int x, int y, int anchor) {
        if (color == 16777215) {
            frameCount = 0;
        } else if (color == 16711680) {
            frameCount = 1;
        } else if (color == 16776960) {
            frameCount = 2;
        } else if (color == 9934743) {
            frameCount = 3;
        }
        if ((anchor & 1) != 0) {
            drawCenteredText(x, y, text, true);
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
     * Whenever the flag is false, comboHead goes back to -1. An event 1 with no combo running
     * does nothing.
     */
    static final void updateCombo(int event) {
        if (event == 1) {
            if (comboHead == -1) {
                return;
            }
            flags[28] = tick - comboHead < 256;
        }
        // Event 2 is ignored in auto play, so no action 9 is queued.
        if (event == 2 && !airborne) {
            comboHead = tick;
            actionStack.push(new Byte((byte) 9));
            flags[28] = true;
        }
        // Event 3 ends the combo unless moveState has a bit in 0x222.
        if (event == 3 && (moveState & 0x222) == 0) {
            flags[28] = false;
        }
        if (!flags[28]) {
            comboHead = -1;
        }
    }

    static final void loadResource(String name, int size) {
        // The old buffer is released and collected before the new one is allocated, so the two are
        // never held at the same time.
        characterUnlocks = null;
        System.gc();
        characterUnlocks = new byte[size];
        try {
            // GameCanvas.class finds the resource on any class loader (String's is the boot loader
            // on a desktop JVM), and readFully keeps reading where one read returns less.
            InputStream stream;
            new DataInputStream(stream = GameCanvas.class.getResourceAsStream(name)).readFully(characterUnlocks);
            stream.close();
            System.gc();
        } catch (Exception e) {}
        // Sprite reads start again at offset 0 of the new data.
        SpriteSheet.dataIndex = 0;
        SpriteSheet.data = characterUnlocks;
    }

    public final void paint(Graphics localScreenGraphics) {
        // While paint is locked, nothing is drawn or flushed.
        if (layersReady) {
            return;
        }
        try {
            screenGraphics = localScreenGraphics;
            SpriteSheet.graphics = localScreenGraphics;
            // On screen 1, or while a screen change is pending, nothing is drawn and startTime
            // does not advance, but the screen is still flushed.
            if (screenId != 1 && pendingScreen == -1) {
                if (screenId == 3) {
                    drawScene(true, true);
                } else {
                    switch (screenId) {
                        case 2:
                            if (fadeTarget < 4) {
                                if (!flags[9]) {
                                    clearScreen(0);
                                    if (titleImage != null) {
                                        screenGraphics.drawImage(titleImage, 11, 48, Graphics.TOP | Graphics.LEFT);
                                    }
                                    flags[9] = true;
                                }
                            } else if (fadeTarget == 4 || fadeTarget == 8) {
                                int lineCount = 8;
                                int firstText = 417;
                                if (fadeTarget == 8) {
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
                            screenGraphics.setColor(16711680);
                            screenGraphics.drawRect(5, 116, 118, 5);
                            screenGraphics.setColor(16777215);
                            // The bar fills its full 114 pixels at fadeTarget 12; at step 6 it is 57
                            // pixels wide.
                            screenGraphics.fillRect(7, 118, fadeTarget * 114 / 12, 2);
                            break;
                        case 4:
                            drawMessage();
                            break;
                        case 5:
                            screenAction(4, 0L);
                            break;
                        case 6:
                            drawMap();
                            break;
                        case 8:
                            drawMenu();
                            break;
                        case 9:
                            if (serverMessage.length() > 0) {
                                if (!achievementShown) {
                                    drawTip();
                                }
                                screenGraphics.setColor(0);
                                resetClip();
                                screenGraphics.fillRect(0, 116, 128, 12);
                                if (flags[2] && soundVolume == 2) {
                                    drawColoredText(16777215, getText(174), 64, 117, 1);
                                }
                                break;
                            }
                            drawLoadingScreen();
                            break;
                        case 10:
                            // With settings[3] nonzero, frames 0 to 3 draw nothing, although the
                            // counter still advances.
                            if (startTime <= 3L && highScores[3] != 0) {
                                break;
                            }
                            drawScene(true, false);
                            if (highScores[3] == 1) {
                                if (flags[2]) {
                                    drawColoredText(16711680, getText(176), 64, 12, 1);
                                    break;
                                }
                                drawClipped(0, 12, 128, 10);
                            }
                            break;
                        case 12:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                            paintMenu();
                            break;
                        case 13:
                            {
                                setSoftKeys(0, 0);
                                seedBase = 50L;
                                screenGraphics.setColor(0);
                                screenGraphics.setClip(0, 0, 128, 128);
                                screenGraphics.fillRect(0, 0, 128, 128);
                                screenGraphics.drawImage(smallFontImage, 40, 55, Graphics.TOP | Graphics.LEFT);
                                riderSprite.setGroup(45);
                                int frame;
                                // A frame of -1 ends this screen and hands over to coins at
                                // the normal delay.
                                if ((frame = riderSprite.findFrame((int) startTime)) != -1) {
                                    riderSprite.seek(frame);
                                    SpriteSheet.graphics = screenGraphics;
                                    riderSprite.computeBounds();
                                    int x = 60 + JUMP_OFFSETS[2 * frame];
                                    int y = 75 + JUMP_OFFSETS[2 * frame + 1];
                                    // This stores the position in the same 8-bit fixed point as
                                    // posY. viewX is 0 only while drawPlayer runs and is
                                    // then set to 24.
                                    posX = (riderSprite.minX + riderSprite.maxX >> 1) + x << 8;
                                    posY = y << 8;
                                    riderSprite.drawSimple(x, y, false);
                                    viewX = 0;
                                    drawPlayer();
                                    viewX = 24;
                                    break;
                                }
                                pendingScreen = coins;
                                seedBase = 73L;
                                break;
                            }
                        case 14:
                            if (startTime == 0L) {
                                drawScene(true, false);
                                clearScreen(0);
                                resetClip();
                                screenGraphics.drawImage(screenBuffer, 0, 4, Graphics.TOP | Graphics.LEFT);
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
                                int step = (int) startTime % 52;
                                int page = (int) startTime / 52;
                                int revealWidth = step * 128 / 13;
                                if (page >= 15) {
                                    seedBase = 73L;
                                    pendingScreen = 8;
                                    break;
                                }
                                seedBase = 100L;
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
                                    screenGraphics = bufferGraphics;
                                    resetClip();
                                    screenGraphics.setColor(0);
                                    screenGraphics.fillRect(0, 0, 140, 120);
                                    frameCount = 0;
                                    drawCenteredText(64, top, title, false);
                                    screenGraphics.setColor(16776960);
                                    frameCount = 2;
                                    drawWrappedText(body, 64, top + 20, 128, 1);
                                    screenGraphics = localScreenGraphics;
                                    textScroll = lines;
                                }
                                // Once the page has scrolled past its height, startTime jumps
                                // to the next multiple of 130; frame 140 becomes 260.
                                if (step - 26 >= (64 + textScroll * 16 + 32) / 4) {
                                    startTime = ((int) startTime / 130 + 1) * 130;
                                    break;
                                }
                                int scroll = 0;
                                if (step >= 26) {
                                    scroll = -(step - 26) * 4;
                                }
                                screenGraphics.setClip(0, 0, revealWidth, 128);
                                screenGraphics.drawImage(screenBuffer, 0, scroll, Graphics.TOP | Graphics.LEFT);
                                if (step < 14) {
                                    SpriteSheet.graphics = screenGraphics;
                                    riderSprite.drawAtPosition(5, step, revealWidth, 80, false);
                                }
                                resetClip();
                                break;
                            }
                        case 16:
                            if (startTime == 0L) {
                                clearScreen(0);
                                byte character;
                                // A popupType of -1 falls back to portrait 0.
                                if ((character = popupType) == -1) {
                                    character = 0;
                                }
                                screenGraphics.setColor(16777215);
                                screenGraphics.fillRect(14, 38, 100, 51);
                                screenGraphics.drawImage(softKeyImages[character], 16, 40, Graphics.TOP | Graphics.LEFT);
                                frameCount = 0;
                                drawCenteredText(64, 22, getText(354), false);
                                drawCenteredText(64, 98, getText(355 + character), false);
                            }
                            break;
                        case 17:
                            {
                                clearScreen(0);
                                if (1L == startTime) {
                                    playSound(8);
                                    break;
                                }
                                if (startTime >= 15L) {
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
                                    if ((shown = (int) startTime - 15) > script.length()) {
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
                                    screenGraphics.setColor(16711680);
                                    frameCount = 1;
                                    drawWrappedText(visible, 8, 8, 112, 0);
                                }
                                SpriteSheet.graphics = screenGraphics;
                                obstacleSprite.drawAtPosition(71, 0, 60, 84, false);
                                iconSprite.drawAtPosition(31, startTime >= 15L && flags[2] ? 1 : 0, 60, 84, false);
                                int walkX = 68;
                                // The actor walks 68 pixels over the first 15 frames; at frame 5
                                // it is at x 22.
                                if (startTime < 15L) {
                                    walkX = (int) startTime * 68 / 15;
                                }
                                int walkFrame;
                                if ((walkFrame = (int) startTime) > 15) {
                                    walkFrame = 15;
                                }
                                riderSprite.drawAtPosition(43, walkFrame, walkX, 118, false);
                                break;
                            }
                        case 26:
                            {
                                resetClip();
                                clearScreen(0);
                                frameCount = 0;
                                String text;
                                int top = 64 - countLines(text = getText(430), 112) * 10 / 2;
                                drawWrappedText(text, 64, top, 112, 1);
                                setSoftKeys(8, 7);
                                break;
                            }
                        default:
                            break;
                    }
                }
                startTime += 1L;
                // This blink flag is true for two of every four drawn frames.
                flags[2] = startTime % 4L < 2L;
                if (0 < titleText.length()) {
                    drawColoredText(16777215, titleText, 1, 118, 0);
                }
                if (0 < subtitleText.length()) {
                    drawColoredText(16777215, subtitleText, 127, 118, 4);
                }
            }
            applyStateChange();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Element 0 holds the item count and the items follow it. Bit 0x80 of decorY makes the
     * check ordered: each item must be found at slot item - 1 of replayData. Without that bit,
     * any one found item is enough. With zero items the condition counts as met. The result also
     * needs characterCount to be 0 or more.
     */
    static final boolean checkCondition(int index) {
        byte count = decorLayouts[index][0];
        int ordered = (decorY[index] & 0x80) != 0 ? 1 : 0;
        boolean met = count == 0 || ordered != 0;
        for (int item = 1; item <= count; item++) {
            byte required = (byte) (decorLayouts[index][item] & 0xff);
            boolean found = false;
            // The marker -1 lets airborne alone decide the result and skips the remaining items.
            if (required == -1) {
                met = airborne;
                break;
            }
            int slot;
            int action;
            for (slot = 0; slot < 32 && (action = replayData[slot] & 0xff) != -1; slot++) {
                // The marker -2 matches any action from 13 to 18, but only while moveState is
                // 128 or 64.
                if (required == -2) {
                    if (action >= 13 && action <= 18 && (moveState == 128 || moveState == 64)) {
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
        if (met && characterCount >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Bit 1 moves to screen 5 through pendingScreen, with fontHeight set to 4 | mode. A mode of 16
     * also selects menu page 1. Bit 8 resumes screen 3 and restores startTime from
     * lastFrameTime.
     */
    static final void screenAction(int actions, long mode) {
        if ((actions & 1) != 0) {
            setSoftKeys(0, 1);
            fontHeight = (byte) (int) (4L | mode);
            pendingScreen = 5;
            if (mode == 16L) {
                scrollLimit = 1;
                stringsLoaded = true;
            }
        }
        if ((actions & 8) != 0) {
            fontHeight = 1;
            pendingScreen = 3;
            loadedCharacter = -1;
            loadedLevel = -1;
            seedBase = 73L;
            startTime = lastFrameTime;
        }
        // Bit 4 acts only when the current screen is already 5, because the earlier bits only set
        // pendingScreen.
        if (screenId != 5) {
            return;
        }
        if ((actions & 4) != 0) {
            if ((fontHeight & 0x20) != 0) {
                showDialog(3);
                return;
            }
            paintMenu();
        }
    }

    // copies the off-screen buffer row by row; mode 1 turns it gray
    static final void redrawBuffer(int mode) {
        bufferGraphics.setClip(0, 0, 140, 120);
        // The row buffer exists only during this call and is dropped and collected at the end.
        if (soundLengths == null) {
            soundLengths = new int[140];
        }
        for (int row = 0; row < 120; row++) {
            screenBuffer.getRGB(soundLengths, 0, 140, 0, row, 140, 1);
            for (int col = 0; col < 140; col++) {
                if (mode == 1) {
                    int pixel = soundLengths[col];
                    // This averages the three channels and makes the pixel opaque. Pure red
                    // 0xffff0000 becomes 85, giving 0xff555555. Any mode other than 1 copies rows
                    // unchanged.
                    int gray = (((pixel & 0xff0000) >>> 16) + ((pixel & 0xff00) >>> 8) + (pixel & 0xff)) / 3;
                    soundLengths[col] = 0xff000000 | gray << 16 | gray << 8 | gray;
                }
            }
            bufferGraphics.drawRGB(soundLengths, 0, 140, 0, row, 140, 1, false);
        }
        soundLengths = null;
        System.gc();
    }

	static final void loadLevel(int level)
	{
		// read header data
		glyphWidths = findRowByKey(level, levelRecords, 18);
		textOffsets[4] = readShort(glyphWidths, 3);
		// A negative key sets flags[12], and its absolute value selects the stage row. A key of -3
		// sets the flag and looks up 3.
		int stageKey = glyphWidths[1];
		if (stageKey < 0)
		{
			flags[12] = true;
			stageKey = -stageKey;
		}
		else
			flags[12] = false;
		nameChars = findRowByKey(stageKey, charTable, 11);

		menuScroll = countdown = 0;
		menuPanel = gridPanel = -1;
		// Clears all 256 entries, enough for any index masked with & 255.
		for (int i = 0; i < 256; i++)
		{
			obstacleX[i] = 0;
			obstacleLanes[i] = 0;
		}
		hintTimer = 0;
		timeLimit = displayScore = score = -1;
		landTimer = 0;
		int stageDataIndex = readBlocks(1);
		int joinY = 230;
		// Read as unsigned, so up to 255 groups.
		countdown = nameChars[stageDataIndex++] & 0xff;
		int group = 0;
		int tileCol = 0;
		for (; group < countdown; group++)
		{
			int groupType = nameChars[stageDataIndex++] & 0xff;
			messageColors[group] = ((byte) (groupType));
			int leftMarkY = findMarkerRow(groupType, (byte) 0);
			int rightMarkY = findMarkerRow(groupType, (byte) 1);

			gridPanelY[group] = ((short) (joinY - leftMarkY));
			joinY += rightMarkY - leftMarkY;

			gridPanelX[group] = ((short) (tileCol * 10));
			for (int ti = 0; ti < gridLayoutCols[groupType]; ti++)
				messageLines[tileCol++] = ((byte) (group));
		}
		// Positions use 8 fractional bits, so one 10-unit tile is 2560. For example, 60 tiles give
		// a width of 153600, which is 600 units.
		cameraTargetX = tileCol * 2560;
		// The rest of the 600-entry table points to index countdown, one past the last group.
		while (tileCol < 600)
			messageLines[tileCol++] = ((byte) group);
		menuScroll = nameChars[stageDataIndex++] & 0xff;
		int item = 0;
		int itemCol = 0;
		for (; item < menuScroll; item++)
		{
			int tileType = nameChars[stageDataIndex++] & 0xff;
			byte tileOffset = nameChars[stageDataIndex++];

			menuItems[item] = ((byte) (tileType));
			// The height counts up from 230 in 10-unit steps, and the signed offset pushes it back
			// down. Height 3 with offset -1 gives 230 - 30 - 10 = 190.
			menuPanelY[item] = (short) (230 - menuLayoutRows[tileType] * 10 + tileOffset * 10);

			menuPanelX[item] = ((short) (itemCol * 10));
			for (int ti = 0; ti < menuLayoutCols[tileType]; ti++)
				menuFlags[itemCol++] = ((byte) (item));
		}
		// As with messageLines, columns past the last item point to index menuScroll.
		while (itemCol < 600)
			menuFlags[itemCol++] = ((byte) item);
		// two collision columns per map tile
		int xCount = cameraTargetX / 2560 * 2;
		for (int lineNo = 0; lineNo < 6; lineNo++)
		{
			animFrames[lineNo] = new short[xCount];
			byte angle = PATH_PARAMS[lineNo];
			int x = 0;
			int col = 0;
			while (col < xCount)
			{
				gridPanel = messageLines[col >> 1] & 0xff;
				gridLayout = messageColors[gridPanel];
				int foundY = -1;
				short foundCode = 0;
				if (gridPanel != -1)
				{
					short startY = gridPanelY[gridPanel];
					int endY = startY + gridLayoutRows[gridLayout] * 10;
					int half = col & 1;
					// Steps to the next multiple of 5. From 232 it visits 235, then 240.
					for (int i = startY; i <= endY; i += 5 - i % 5)
					{
						textCount = 0;
						byte tileIndex = cellAt(x, i, 4);
						if (tileIndex != -1)
						{
							// Each tile index owns 4 gridLayoutEntries entries. The column parity picks
							// left or right, and i % 10 / 5 picks the upper or lower half of the
							// 10-unit cell. For tile 3, half 1 and i = 237: 3*4 + 1 + 1*2 = 15.
							int mapIndex = (tileIndex & 0xff) * 4 + (half + i % 10 / 5 * 2);
							textCount = gridLayoutEntries[mapIndex];
							// Bits 6-9 of the code must equal this line's angle. The first such
							// match from the top is taken.
							if ((textCount & 0x3c0) >> 6 == angle)
							{
								foundCode = textCount;
								foundY = i;
								break;
							}
						}
					}
					foundY -= startY;
				}
				if (foundY < 0)
					animFrames[lineNo][col] = 0;
				else
					animFrames[lineNo][col] = (short) ((foundY & 0xff) << 8 | (foundCode & 0xf | (foundCode & 0x3c00) >> 6) & 0xff);
				col++;
				x += 5;
			}
		}
		returnScreen = glyphWidths[2] & 0xff;
		// Each reader returns the index just past its section, so these must run in this order.
		stageDataIndex = readPaths(5);
		stageDataIndex = readEnemies(stageDataIndex);
		stageDataIndex = readHeader(stageDataIndex);
		readMoves(stageDataIndex);
		if (level >= 100)
		{
			language = 2;
			riderFrame = 35298;
		}
		else
		{
			language = 1;
			riderFrame = 7973101;
		}

		linkCellGroups();
	}

	static final void handleConfirm()
	{
		// Does nothing while the camera has zero velocity.
		if (horizontalMotion.velocity == 0)
			return;
		updateCombo(1);
		setState(512);
	}

	static final void loadRecords()
	{
		try
		{
			// try to load game progression
			recordStore = null;
			// A missing store or any failed read falls through to saveGame(true).
			recordStore = RecordStore.openRecordStore("gss2", false);
			// The buffers are zeroed first, so a shorter record leaves zeros in the rest.
			clearRecordBuffers();
			recordStore.getRecord(1, settings, 0);
			recordStore.getRecord(2, levelStars, 0);
			recordStore.getRecord(3, unlockFlags, 0);
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			// create game progression for the first time
			markProgress(true);
		}
	}

	static final short readShort(byte[] buffer, int pos)
	{
		// Little-endian: the low byte comes first. For bytes 0x34, 0x12 this gives 0x1234. The
		// short cast makes results of 0x8000 and above negative.
		return (short) (((buffer[pos++] & 255) | (((buffer[pos] & 255) << 8))));
	}

	static final void drawClipped(int x, int y, int w, int h)
	{
		screenGraphics.setClip(x, y, w, h);
		screenGraphics.drawImage(logoImage, 0, 0, 0);
	}

	static final void enterLevel(int pixelX, int pixelY, int laneCode)
	{
		timeLimit = displayScore = score = -1;

		// Converts to 8 fractional bits, so 60 becomes 15360.
		posX = pixelX << 8;
		posY = pixelY << 8;

		viewX = 12;
		setLevel(laneCode);
		updateCamera(true, true);
		updateVisibleObjects();
		SpriteSheet.graphics = bufferGraphics;
		loadedCharacter = loadedLevel = -1;
		updateScrolledTiles(cameraX, cameraY);
	}

	static final String replacePlaceholder(String template, char placeholder, int value)
	{
		String result = template;
		int index;
		if ((index = template.indexOf(placeholder)) != -1)
			result = new StringBuffer().append(result.substring(0, index)).append(value).append(result.substring(index + 1, template.length())).toString();
		return result;
	}

	static final void resetClip()
	{
		screenGraphics.setClip(0, 0, 128, 128);
	}

	static final void resetInput()
	{
		for (int i = 0; i < 32; i++)
			replayData[i] = -1;
		// 127 is the largest byte value.
		medal = 127;
		flags[30] = false;
		while (!actionStack.empty())
			actionStack.pop();
	}

	static final void clearRecordBuffers()
	{
		for (int i = 0; i < settings.length; i++)
			settings[i] = 0;

		for (int i = 0; i < 36; i++)
			levelStars[i] = 0;

		for (int i = 0; i < 4; i++)
			unlockFlags[i] = 0;
	}

	static final void releaseSlots()
	{
		for (int i = 0; i < crashType; i++)
		{
			byte slotIndex = comboScores[i];
			// 0xFFFF - 0x0004 clears only the bit of value 4. The compound assignment narrows back
			// to short.
			decorY[slotIndex] &= 0xFFFF - 0x0004;
			decorX[slotIndex] = -1;
			if ((decorY[slotIndex] & 8) != 0)
				if (recordIndex == slotIndex)
				{
					// Releasing the held slot lowers bannerType, but never below 0.
					if (bannerType > 0)
						bannerType--;
					recordIndex = -1;
				}
			comboScores[i] = -1;
			loadStep = -1;
		}
		crashType = 0;
	}

	public final void run()
	{
		try
		{
			soundBank = new RequestWorker(this);

			elapsedTime = System.currentTimeMillis();
			// game data
			loadResource("/dt", 19635);

			titleImage = SpriteSheet.loadImages(characterUnlocks, 0, 670)[0];

			initBuffers();
			loadRecords();

			int offset = 670;
			for (int i = 0; i < 6; i++)
			{
				// Each menu table is preceded by a two-byte little-endian length.
				int length = characterUnlocks[offset++] & 0xff | ((characterUnlocks[offset++] & 0xff) << 8);
				soundData[i] = new byte[length];
				System.arraycopy(characterUnlocks, offset, soundData[i], 0, length);
				offset += length;
			}

			// string table: count, length list, then the packed text
			short stringCount = (short) (characterUnlocks[924] & 0xff | ((characterUnlocks[925] & 0xff) << 8));
			bestLapTimes = new int[stringCount + 1];

			// The buffer shrinks by two bytes for every entry in the length list.
			saveData = new byte[8128 - (stringCount << 1)];
			int dataPos = 926 + (stringCount << 1);

			bestLapTimes[0] = 0;
			for (int i = 0; i < stringCount; i++)
			{
				short length = (short) (characterUnlocks[926 + (i << 1)] & 0xff | ((characterUnlocks[926 + (i << 1) + 1] & 0xff) << 8));
				System.arraycopy(characterUnlocks, dataPos, saveData, bestLapTimes[i], length);
				bestLapTimes[i + 1] = bestLapTimes[i] + length;
				dataPos += length;
			}
			loadResource("/mm", 11704);
			backgroundSprite = new SpriteSheet(4249, -4);
			screenId = 2;
			// The loop ends only when screenId becomes 1.
			while (screenId != 1)
			{
				// While paused the loop spins without updating, drawing or resetting
				// elapsedTime.
				if (layersReady)
					continue;

				long frameStart = System.currentTimeMillis();
				// A gap over 2 seconds outside states 2 and 9 re-runs the hide and show handlers.
				// Resetting elapsedTime keeps the next frame from triggering this again.
				if ((frameStart - elapsedTime) > 2000L && screenId != 9 && screenId != 2)
				{
					// screen was lost
					hideNotify();
					showNotify();
					applyStateChange();
					elapsedTime = frameStart;
					// skip updates and draw
					continue;
				}
				elapsedTime = frameStart;

				if (screenId == 3 || screenId == 13)
					tick += 18;

				pollInput();
				// Per-state logic runs only when no transition is pending.
				if (pendingScreen == -1)
				{
					if (screenId == 3)
					{
						// gaming
						if (activeMenu == -1)
							setSoftKeys(0, 5);
						if (moveState == 32768)
							resetCollected();
						checkPickups();
						updateFinish();
						if (activeMenu != -1)
							pendingScreen = 4;
						else
						{
							runFrame();
							updateCamera(false, false);
							updateVisibleObjects();
						}
					}
					else
						switch (screenId)
						{
							case /* intro */2:
								setSoftKeys(0, 0);
								if (flags[0] == false)
								{
									loadNextResource();
									if (fadeTarget == 12)
										flags[0] = true;
									break;
								}
								// enter splash screen
								pendingScreen = 26;
								coins = 8;
								break;
							case 4:// dialog
								setSoftKeys(0, 0);
								if (startTime > 0L && (keyStates[5] == 3 || keyStates[16] == 3 || errorMessage.length() == 0))
								{
									soundOn = true;
									activeMenu = -1;
									errorMessage = null;
									if (messageState == 0)
										pendingScreen = 3;
									else if (messageState == 4)
									{
										if (!flags[12] && !flags[10])
										{
											messageState = 5;
											if (stats[6] < 0)
												stats[6] = 0;
											activeMenu = -2;
											startTime = 0L;
										}
										else
											messageState = 6;
									}
									else if (messageState == 5)
									{
										if (stats[7] < 7)
										{
											stats[7] = 7;
											activeMenu = -2;
										}
										else
											messageState = 6;
									}
									if (messageState == 6)
									{
										flags[34] = false;
										messageState = 0;
										if (bannerType > 0)
										{
											pendingScreen = 6;
											findMarkerRow(0, (byte) 3);
											tickSound(8);
										}
										else if (flags[10])
										{
											pendingScreen = 12;
											scrollLimit = 4;
										}
										else if (tutorialStep != 0)
										{
											updateTransitionState();
											if (pendingScreen != 16 && pendingScreen != 17)
												pendingScreen = 9;
										}
										else
										{
											pendingScreen = 23;
											scrollLimit = 6;
											stringsLoaded = true;
										}
									}
								}
								break;
							case 5:
								if ((fontHeight & 32) != 0)
									break;
								updateMenu();
								break;
							case 6:// select row
								setSoftKeys(0, 5);
								if (keyStates[6] == 3 || keyStates[14] == 3)
								{
									lineSpacing++;
								}
								if (keyStates[4] == 3 || keyStates[13] == 3)
								{
									--lineSpacing;
								}
								lineSpacing = (byte) clamp(lineSpacing, 0, bannerType - 1);
								if (keyStates[5] == 3 || keyStates[18] == 3)
								{
									viewX = 24;
									lineSpacing = 0;
									bannerType = 0;
									lastObstacle = -1;
									if (flags[10] == true)
									{
										pendingScreen = 12;
										scrollLimit = 4;
									}
									else
									{
										pendingScreen = 9;
										updateTransitionState();
									}
								}
								break;
							case /* menu */8:
							{
								setSoftKeys(0, 1);
								byte selItemType = soundData[0][scrollOffset];
								if (keyStates[5] != 3 && keyStates[16] != 3 && keyStates[18] != 3)
								{
									if (keyStates[13] != 3 && keyStates[4] != 3)
									{
										if (keyStates[14] == 3 || keyStates[6] == 3)
										{
											scrollOffset++;
											tickSound(4);
										}
									}
									else
									{
										--scrollOffset;
										tickSound(4);
									}
								}
								else if (scrollOffset == 0)
								{
									flags[10] = false;
									pendingScreen = 9;
									updateTransitionState();
								}
								else if (selItemType == 1)
								{
									scrollLimit = 3;
									stringsLoaded = true;
									pendingScreen = 22;
									coins = 8;
								}
								else if (selItemType == 3)
								{
									pendingScreen = 21;
									scrollLimit = 2;
									stringsLoaded = true;
									coins = 8;
								}
								else if (selItemType == 20)
								{
									pendingScreen = 14;
									coins = 8;
								}
								else if (selItemType == 4)
								{
									pendingScreen = 15;
									coins = 8;
								}
								else if (selItemType == 5)
								{
									checkpoint = scrollLimit;
									scrollLimit = 5;
									stringsLoaded = true;
									pendingScreen = 24;
									coins = 1;
								}
								// wrap the selection around the item list
								int itemCount = soundData[0].length;
								if (scrollOffset < 0)
									scrollOffset += itemCount;
								scrollOffset %= itemCount;

								break;
							}
							case /* level loading */9:
								setSoftKeys(0, 0);
								// Loading is spread over frames. Step 0 draws the loading screen,
								// which gets painted at the end of this frame before step 1 runs
								// the heavy loadLevel. Step 2 waits for the hint and step -1
								// finishes, resetting the step to 0.
								if (soundVolume == 0)
								{
									tickSound(8);
									serverMessage = "";
									// load level header
									glyphWidths = findRowByKey(previousScreen, levelRecords, 18);
									textOffsets[4] = readShort(glyphWidths, 3);

									drawLoadingScreen();
									soundVolume = 1;
								}
								else if (soundVolume == 1)
								{
									loadLevel(previousScreen);
									initGame(false);
									flags[18] = previousScreen == 1;
									flags[15] = !flags[18];
									soundVolume = 2;
								}
								else if (soundVolume == 2)
								{
									if (serverMessage.length() == 0 && startTime > 13L)
									{
										if (flags[10] == true)
										{
											enterLevel(60, 241, 6);
											soundVolume = -1;
										}
										else
										{
											pickTip();
										}
									}
									// skip intro text
									if (serverMessage.length() > 0 && startTime > 13L && keyStates[5] == 3)
									{
										soundVolume = -1;
									}
								}
								else if (soundVolume == -1)
								{
									if (!flags[10] && previousScreen > 3)
									{
										// pan across the level before play starts
										pendingScreen = 10;
										highScores[0] = 15360;
										highScores[1] = cameraTargetX - 51200;
										highScores[2] = -1;
										highScores[3] = 1;
										highScores[4] = 3;
										soundOn = true;
									}
									else
									{
										pendingScreen = 3;
										updateCamera(true, true);
									}

									if (previousScreen >= 10 && previousScreen <= 12)
									{
										boostActive = true;
									}
									else
									{
										boostActive = false;
									}

									soundOn = true;
									soundVolume = 0;
									initGame(false);
									verticalMotion.begin(65280, 0, 0, true);
									posY = 65280;
									updateTargetHeading(65280, 65280);

									setState(32768);
									bannerType = 0;

									viewX = 24;
									loadProgress = 0;
								}
								break;
							case 10:
							{
								int startX = highScores[0];
								int endX = highScores[1];
								if (startTime >= highScores[4])
								{
									// The multiplication happens before the shift. At tick 13 with
									// delay 3: (50 << 8) = 12800, and 15360 + 12800 - 5120 =
									// 23040.
									cameraX = startX + (5 * (int) (startTime - highScores[4]) << 8) - 5120;
									if (cameraX > cameraTargetX - 35840)
										cameraX = cameraTargetX - 35840;
									int prevTarget = highScores[2];
									int target = lookupTile(cameraX + 30720, 14) - 24064;
									int oldScrollY = cameraY;
									if (prevTarget == -1)
										cameraY = target;
									else
										cameraY = interpolate(prevTarget, target, 36);
									// A negative height keeps the previous scroll position.
									if (cameraY < 0)
										cameraY = oldScrollY;
									highScores[2] = cameraY;
								}
								if (cameraX >= endX - 5120 || highScores[3] == 1 && keyStates[5] == 3)
								{
									pendingScreen = 3;
									soundOn = true;
									loadedCharacter = loadedLevel = -1;
									if (highScores[3] == 1)
									{
										cameraX = 10240;
										cameraY = 46336;
										updateCamera(true, true);
									}
									timeLimit = displayScore = score = -1;
								}
								updateVisibleObjects();
								break;
							}
							case 12:
							case 21:
							case 22:
							case 23:
							case 24:
								updateMenu();
								break;
							case 13:
							{
								// skip splash screen
								if (keyStates[5] == 3 || keyStates[18] == 3 || keyStates[16] == 3)
								{
									pendingScreen = coins;
									seedBase = 73L;
									coins = -1;
									particleParams[1] = 0;
								}
								if (startTime >= 48L)
								{
									if (startTime >= 76L)
										particleParams[1] = 0;
									if (startTime == 48L)
									{
										particleParams[1] = 1;
										particleParams[6] = -256;
										particleParams[7] = -2048;
										shakeView(0, 0, -14080, -21760, 2560, 256);
										cameraX = cameraY = 0;
									}
								}
								long cueTime = startTime * 3L / 2L;
								if (cueTime == 32L || cueTime == 76L)
									tickSound(0);
								if (cueTime == 48L)
									tickSound(2);
								break;
							}
							case /* info */14:
								if (keyStates[4] != 3 && keyStates[13] != 3 && keyStates[17] != 3)
								{
									setSoftKeys(2, 0);
									break;
								}
								pendingScreen = coins;
								soundOn = true;
								loadedCharacter = loadedLevel = -1;
								break;
							case /* about */15:
								if (keyStates[4] != 3 && keyStates[13] != 3 && keyStates[17] != 3)
								{
									setSoftKeys(2, 0);
									break;
								}
								pendingScreen = 8;
								break;
							case 16:
								setSoftKeys(0, 0);
								if (startTime >= 39L)
									pendingScreen = 9;
								break;
							case 17:
								setSoftKeys(0, 6);
								if (keyStates[5] != 3 && keyStates[18] != 3)
									break;
								if (unlockFlags[2] < 2)
									unlockFlags[2]++;
								pendingScreen = 15;
								coins = 8;
								startTime = 0L;
								break;
							case 18:
								setSoftKeys(0, 6);
								if (keyStates[5] != 3 && keyStates[18] != 3)
									break;
								pendingScreen = 9;
								break;
							case /* splash */26:
								if (keyStates[17] == 3)
								{
									unlockFlags[0] = 1;
									stopSound();
									pendingScreen = 13;
									break;
								}
								if (keyStates[18] == 3)
								{
									unlockFlags[0] = 0;
									pendingScreen = 13;
								}
								break;
							default:
								break;
						}
				}
				repaint();
				serviceRepaints();
				endInputFrame();
				// Pacing counts from the frame start. A frame slower than seedBase starts the
				// next one at once.
				long endTime = frameStart + seedBase;
				while (System.currentTimeMillis() < endTime)
					Thread.yield();
			}
			// The worker stops before the records are written and the MIDlet is destroyed.
			soundBank.stop();
			writeRecords(true);
			cMIDlet.instance.destroyApp(true);
		}
		catch (Exception e)
		{
		}
	}

	static final int findTouchedSprite(int x, int y)
	{
		bonusTimer = -1;
		// Drops the 8 fractional bits.
		int pixelX = x >> 8;
		int pixelY = y >> 8;
		int laneCode = currentLaneCode;
		int lane = currentLane;

		if (hintShown == 0)
			return -1;
		if (targetLane != 0)
		{
			laneCode = targetLane;
			lane = nextLane;
		}
		// tweak offset
		pixelX += 2;
		pixelY -= 8;
		bonusType = -1;
		for (int slotIndex = 0; slotIndex < hintShown; slotIndex++)
		{
			int entry = obstacleIds[slotIndex] & 255;
			loadSpriteEntry(entry);
			byte objectInfoMask = obstacleTypes[hitProfile];
			// Objects without mask bit 4 are skipped. So are objects off this line, unless mask
			// bit 1 is set and their phase is within one of the band.
			if ((objectInfoMask & 4) == 0 || laneCode != PATH_PARAMS[hitLane] && ((objectInfoMask & 1) == 0 || lane - 1 > hitLane || hitLane > lane + 1))
				continue;
			byte[] bounds = obstacleLayouts[hitProfile];
			int width = bounds[2] - bounds[0];
			int column = pixelX - hitX;
			// The first object whose span covers the column ends the search, even when that column
			// has no border.
			if (column >= 0 && column < width)
			{
				short borderValue = obstacleProfiles[hitProfile][column];
				if (borderValue != -1)
				{
					bonusType = hitProfile;
					bonusTimer = obstacleLanes[entry] - borderValue;
				}
				break;
			}
		}
		// A hit counts only when the point lies above the found border.
		if (bonusTimer == -1 || pixelY >= bonusTimer)
			return -1;
		return laneCode;
	}

	static final void setMode(int animation, boolean animate, boolean loop, boolean restart, int frame)
	{
		flags[22] = restart;
		// play from frame 0
		if (animate == true)
		{
			flags[20] = loop;
			if (currentAnimation == animation && !flags[22])
				// skip re-initialization
				return;
			currentAnimation = (byte) animation;
			animationFrame = 0;
			flags[20] = loop;
			flags[21] = false;
			viewY = 0;
		}
		// hold one fixed frame
		else
		{
			currentAnimation = (byte) animation;
			animationFrame = -1;
			flags[20] = false;
			flags[21] = true;
			viewY = (byte) frame;
		}
	}

	static final void setModeDefault(int animation)
	{
		setMode(animation, true, false, false, 0);
	}

	static final void setSoftKeys(int left, int right)
	{
		if (0 == left)
			titleText = "";
		else
			titleText = getText(LABEL_IDS[left]);
		if (0 == right)
			subtitleText = "";
		else
			subtitleText = getText(LABEL_IDS[right]);
		// The labels are rebuilt on every call, but the stored pair changes only when it differs.
		// A value of 0 gives an empty label.
		if (left == softKeyLeft && right == softKeyRight)
			return;
		softKeyLeft = left;
		softKeyRight = right;
	}

	static final void setLevel(int laneCode)
	{
		currentLaneCode = laneCode;
		currentLane = PATH_DIRECTION_BY_PARAM[laneCode];
		computeVisibleRange();
		updateTargetHeading(getSelectedItem(), posY);
	}

    /**
     * 设置活跃插槽并更新方向ID
     *
     * @param slot 要设置的插槽编号
     */
    static final void setActiveSlot(int slot) {
        targetLane = slot;
        // Slot 0 means no target. It sets the id to -1 without a table lookup.
        if (slot == 0) {
            nextLane = -1;  // 无效插槽
            return;
        }
        nextLane = PATH_DIRECTION_BY_PARAM[slot];
        layerHeight(nextLane);
    }

    /**
     * 根据当前状态和方向设置相机的加速度
     */
    static final void applyScrollOffset() {
        int acceleration;
        if (flags[25] && (moveState & 128) != 0 && bonusType > 0 && bonusType < scoreTable.length) {
            acceleration = scoreTable[bonusType];
        } else if (characterId == 5) {
            acceleration = 2142;
        } else if (characterId == 4) {
            acceleration = -2688;
        } else if (characterId == 6) {
            acceleration = -252;
        } else if (boostActive && characterId == 3) {
            acceleration = 8568;
            if (moveState == 8192) {
                setState(32);
            }
        } else {
            acceleration = 0;
        }
        horizontalMotion.begin(posX, horizontalMotion.speed, acceleration, false);
    }

    /**
     * 设置游戏状态，并处理离开旧状态和进入新状态时的副作用
     *
     * @param newState 新状态
     */
    static final void setState(int newState) {
        // Nothing happens unless the state actually changes. Exit effects are keyed on the old
        // state, so they must run before the assignment below.
        if (newState != moveState) {  // 只有状态发生变化时才处理
            // Leaving 8192 for any state except 1 keeps the camera at no less than 12544.
            if (moveState == 8192 && newState != 1 && horizontalMotion.speed < 12544) {
                horizontalMotion.begin(posX, 12544, horizontalMotion.acceleration, false);
            }

            if (newState == 512) {
                fallDistance = gravities[0];
            }

            // === 处理当前状态的退出副作用 ===
            if (moveState == 4096) {
                moveStage = 0;
                flags[31] = false;
                flags[24] = false;
                --stats[6];
                statCount = 9;
                finishRound();
                lastKey = randomRange(237, 239);
            } else if (moveState == 128) {
                leaveTrack();
            } else if ((moveState & 3072) != 0) {
                pauseTime = -1L;
            } else if (moveState == 2) {
                if (newState != 4) {
                    tilt = 0;
                }
            } else if (moveState == 4) {
                tilt = 0;
            }

            if ((moveState & 3072) != 0 && newState == 2 && replayData[0] < 19) {
                finishRound();
            }

            if (newState == 1) {
                resetState();
                flags[24] = false;
                --stats[6];
                statCount = 9;

                // 根据类型扣除不同分数
                byte difficulty;
                // The penalty depends on difficulty: 500 for type 2, 200 for type 1, none
                // otherwise. The score is then floored at 0.
                if ((difficulty = unlockFlags[2]) == 2) {
                    characterCount -= 500;
                } else if (difficulty == 1) {
                    characterCount -= 200;
                }

                // 确保分数不为负
                if (characterCount < 0) {
                    characterCount = 0;
                }

                lastKey = randomRange(237, 239);
            }

            // === 设置新状态 ===
            moveState = newState;
            // jumpCount counts frames spent in the current state. runFrame reads it, for example
            // jumpCount < 4 in states 4 and 8, or the rank bands in state 512.
            jumpCount = 0;  // 重置状态计时器
        }
    }

    /**
     * 更新目标位置及其与当前位置的距离
     *
     * @param target 目标位置
     * @param guard 为 -1 时清除目标
     */
    static final void updateTargetHeading(int target, int guard) {
        if (target == -1 || guard == -1) {
            landingY = -1;
            trackStart = -1;
            return;
        } else {
            landingY = target;
            riderSprite.computeBounds();
            if (riderSprite.maxY < 0) {
                // Distances here are (a - b) >> 8, the whole-pixel gap from the reference to the
                // aim.
                trackStart = computeViewX() - landingY >> 8;
            } else {
                trackStart = posY - landingY >> 8;
            }
        }
    }

    // ==================== 渲染系统 ====================

    /**
     * 绘制地图区域的图块、精灵和物品
     *
     * @param startX 起始X坐标（图块索引）
     * @param startY 起始Y坐标（图块索引）
     * @param endX 结束X坐标（图块索引）
     * @param endY 结束Y坐标（图块索引）
     */
    static final void drawTileRegion(int startX, int startY, int endX, int endY) {
        int x, y, pixelX, pixelY, cellX, cellY, terrainTile, overlayTile;

        // 检查坐标有效性
        if (startX == endX || startY == endY) {
            return;
        }

        // 遍历指定区域的每个图块
        for (x = startX; x < endX; ++x) {
            pixelX = x * 10;
            // x * 10 divided by 10 in loadRowBank selects row x, and the bank is reloaded only
            // when x changes.
            loadRowBank(pixelX);       // 加载行数据

            for (y = startY; y < endY; ++y) {
                pixelY = y * 10;
                // Tiles wrap into a 14 by 12 grid of 10 px cells, which matches the 140 by 120
                // view.
                cellX = x % 14;
                cellY = y % 12;
                terrainTile = cellAt(pixelX, pixelY, 1) & 255;  // 地形层
                overlayTile = cellAt(pixelX, pixelY, 2) & 255;   // 第二层

                // Terrain id 255 draws only the second layer. Id 254 never draws the second layer.
                if (terrainTile == 255) {
                    drawTileIcon(language, overlayTile, cellX * 10, cellY * 10);
                } else {
                    // characterStats is a bit set indexed by terrain id, most significant bit first. Id
                    // 10 tests byte 1 with mask 0x20. A set bit draws the second layer beneath the
                    // terrain tile.
                    if (terrainTile != 254 && (characterStats[terrainTile / 8] & 1 << 7 - terrainTile % 8) != 0) {
                        drawTileIcon(language, overlayTile, cellX * 10, cellY * 10);
                    }

                    drawTileIcon(0, terrainTile, cellX * 10, cellY * 10);
                }
            }
        }

        // 绘制该区域内的精灵
        drawEntitiesInRegion(startX * 10, startY * 10, endX * 10, endY * 10);

        // 绘制该区域内的物品
        drawForegroundInRegion(startX * 10, startY * 10, endX * 10, endY * 10);
    }

    /**
     * 计算当前方向和目标方向上的图块，以及前方的图块
     */
    static final void computeVisibleRange() {
        int worldX = posX;
        computeViewX();

        byte dir = PATH_DIRECTION_BY_PARAM[currentLaneCode];

        // Only the current and target directions are looked up. All others are marked -1.
        for (int i = 0; i < 6; ++i) {
            // 只处理当前方向或目标方向
            if (i != dir && i != PATH_DIRECTION_BY_PARAM[targetLane]) {
                charColors[i] = -1;  // 标记为无效
            } else {
                charColors[i] = lookupTile(worldX, PATH_PARAMS[i]);

                if (i == dir) {
                    if (charColors[i] == -1) {
                        selectedLevel = 0;
                    } else {
                        selectedLevel = tileField(3);
                    }
                } else if (i == PATH_DIRECTION_BY_PARAM[targetLane]) {
                    if (charColors[i] == -1) {
                        vehicleId = 0;
                    } else {
                        vehicleId = tileField(3);
                    }
                }
            }
        }

        // The current lane's surface is where a lane change starts from (updateLaneChange, moveLane).
        laneStartY = charColors[dir];

        // Direction 0 or 1 looks ahead along 3, direction 2 along 4, and 3 or more along 5.
        int aheadDir = 3;
        if (dir >= 3) {
            aheadDir = 5;
        } else if (dir >= 2) {
            aheadDir = 4;
        }

        // 前方区域的图块
        selectedItem = lookupTile(worldX + 30720, PATH_PARAMS[aheadDir]);

        if (airborne) {
            return;
        }

        if (selectedItem == -1 || selectedItem < charColors[dir]) {
            selectedItem = lookupTile(worldX, PATH_PARAMS[aheadDir]);
        }
    }

    /**
     * 加载行数据到缓存
     *
     * @param pixel 像素坐标
     */
    static final void loadRowBank(int pixel) {
        int row;

        // 检查是否需要重新加载行数据
        if ((row = pixel / 10) == menuCount) {
            return; // 已经加载过相同行
        } else {
            menuCount = row;
            gridPanel = messageLines[row] & 255;
            gridLayout = messageColors[gridPanel];
            menuPanel = menuFlags[row] & 255;
            menuLayout = menuItems[menuPanel];
        }
    }

    /**
     * 解包精灵条目到工作变量
     *
     * @param index 精灵条目索引
     */
    static final void loadSpriteEntry(int index) {
        // Unpacks one packed entry: bits 25 and up hold the unit, bits 21 to 24 the phase, and the
        // low 21 bits the X position. For example, (3 << 25) | (2 << 21) | 100 gives unit 3, phase
        // 2 and X 100.
        int value = obstacleX[index];

        hitProfile = (byte) (value >>> 25 & 255);
        hitLane = (byte) ((value & 31457280) >>> 21);
        hitX = value & 2097151;

        hitType = obstacleTypes[hitProfile];
    }

    /**
     * 当视口水平移动时，重新收集可见的条目和精灵
     */
    static final void updateVisibleObjects() {
        short spriteLeft;
        short spriteTop;
        int width;
        int left = cameraX >> 8;
        int top = cameraY >> 8;
        int right = left + 140;
        int bottom = top + 120;

        // Rescans only when the left edge moves. timeLimit is updated last, so a repeat call at the
        // same scroll does nothing.
        if (timeLimit == left) {
            return;
        } else {

        int index;
        int firstVisible;
        // When scrolling right, the scan resumes from the first entry seen last time. Any other
        // move rescans from 0.
        if (left > timeLimit && displayScore != -1) {
            index = displayScore;
        } else {
            index = 0;
            displayScore = -1;
        }

        hintShown = 0;
        firstVisible = -1;

        // 收集可见的条目
        while (index < hintTimer) {
            loadSpriteEntry(index);
            width = obstacleLayouts[hitProfile][2] - obstacleLayouts[hitProfile][0];

            // Subtracting the width keeps entries that start left of the view but still reach into
            // it.
            if (hitX >= left - width && hitX < right) {
                obstacleIds[hintShown++] = (short) index;
                if (firstVisible == -1) {
                    firstVisible = index;
                }
            } else if (hitX > right) {
                break;
            }

            ++index;
        }

        if (firstVisible != -1) {
            displayScore = firstVisible;
        }

        if (left > timeLimit && score != -1) {
            index = score;
        } else {
            index = 0;
            score = -1;
        }

        crashTimer = 0;
        firstVisible = -1;

        // 收集可见的精灵
        while (index < landTimer) {
            spriteLeft = tileX[index];
            spriteTop = tileY[index];

            if (rectsOverlap(spriteLeft, spriteTop, tileSets[index][0], tileSets[index][1], left, top, right, bottom)) {
                palette[crashTimer++] = (short) index;
                if (firstVisible == -1) {
                    firstVisible = index;
                }
            } else if (spriteLeft > right) {
                break;
            }

            ++index;
        }

        if (firstVisible != -1) {
            score = firstVisible;
        }

        timeLimit = left;
        return;
        }
    }

    /**
     * 绘制加载屏幕
     */
    static final void drawLoadingScreen() {
        int levelIndex = 0;
        byte imageIndex;
        frameCount = 0;
        // Draws only on the first frame after showNotify resets startTime, so the screen is not
        // repainted every tick.
        if (startTime == 0L) {
            clearScreen(0);

            // A popupType of -1 falls back to image 0.
            if ((imageIndex = popupType) == -1) {
                imageIndex = 0;
            }

            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(14, 38, 100, 51);
            screenGraphics.drawImage(softKeyImages[imageIndex], 16, 40, Graphics.TOP | Graphics.LEFT);

            // If previousScreen is not among the 18 codes, the loop ends at 18 and the screen shows
            // level 19.
            while (levelIndex < 18 && levelUnlocks[levelIndex] != previousScreen) {
                ++levelIndex;
            }

            // 绘制当前关卡信息
            drawCenteredText(64, 22, new StringBuffer().append(getText(175)).append(" ").append(levelIndex + 1).toString(), false);

            short textId;
            if ((textId = textOffsets[4]) != -1) {
                drawCenteredText(64, 90, getText(textId), false);
            }
            drawColoredText(16777215, getText(431), 127, 117, 4);
        } else {
            return;
        }
    }

    /**
     * 画布变为可见时重置输入和计时状态
     */
    protected final void showNotify() {
        layersReady = false;

        // 初始化键盘状态
        pointerX = 0;
        pointerY = 0;
        keyRepeat = 0;

        // 重置帧计数
        startTime = 0L;

        stringsLoaded = true;
        soundOn = true;

        loadedCharacter = -1;
        loadedLevel = -1;

        // 根据屏幕状态设置下一个状态
        if (screenId == 3) {
            pendingScreen = 5;
        } else if (screenId == 9) {
            pendingScreen = 8;
            achievementShown = false;
            soundVolume = 0;
        } else if (screenId == 17) {
            pendingScreen = 8;
        }
    }

    /**
     * 绘制链接线
     */
    static final void drawLinkLines() {
        int lineX;
        int lineY;
        // particleParams[0] means some line is still animating. It is cleared here and set again only
        // by a line that has not expired.
        if (particleParams[0] == 0) {
            return;
        } else {
            particleParams[0] = 0;
            screenGraphics.setClip(loadProgress / 2, viewX, 128, 104);

            for (int i = 0; i < 3; i++) {
                Interpolator motionX = layerMotions[i][0];
                Interpolator motionY = layerMotions[i][1];
                if (motionX.start == -1) {
                    continue;
                }

                // 更新插值点
                motionX.start = posX + particleParams[7];
                motionY.start = posY;
                lineX = motionX.update() >> 8;
                lineY = motionY.update() >> 8;

                // A line expires at 128 elapsed ticks. It restarts from tick when particleParams[1]
                // is 1 and is removed otherwise.
                if (motionX.elapsed >= 128) {
                    if (particleParams[1] == 1) {
                        motionX.startTime = tick;
                        motionY.startTime = tick;
                    } else {
                        motionX.start = -1;
                    }
                    continue;
                }

                particleParams[0] = 1;

                // A line with negative elapsed time has not started yet. It keeps the flag set but
                // is not drawn.
                if (motionX.elapsed < 0) {
                    continue;
                }

                int screenX = lineX - (cameraX >> 8);
                int screenY = lineY - ((cameraY >> 8) - viewX);

                screenGraphics.setColor(particleParams[6]);
                // The line length is speed * 20 >> 16, so a speed of 12800 draws 3 px.
                screenGraphics.drawLine(screenX, screenY, screenX + (motionX.speed * 20 >> 16), screenY + (motionY.speed * 20 >> 16));
            }
        }
    }

    /**
     * 处理射击键事件
     *
     * @param direction 按键方向
     */
    static final void handleFireKey(int direction) {
        // Direction 1 is ignored while moving with facing 2 or 3.
        if (direction == 1 && horizontalMotion.speed != 0 && (characterId == 3 || characterId == 2)) {
            return;
        }

        // Saves the speed before setState, because leaving state 8192 may raise camera.speed to
        // 12544.
        boostTimer = horizontalMotion.speed;
        if (direction == -1 && horizontalMotion.speed > 0) {
            if (!airborne) {
                setMode(29, false, false, false, 0);
            }

            setState(16384);
            if (boostTimer > 0) {
                startFlash(0);
            }
        } else if (direction == 1) {
            setState(8192);
        }
    }

    /**
     * 重置当前动作并进入状态 128
     */
    static final void resetLevel() {
        actionId = 0;
        // A negative trickIndex is raised to 0 before it indexes MINION_ITEM_SELECTOR.
        if (trickIndex <= -1) {
            trickIndex = 0;
        }
        setState(128);
        tickSound(2);
        addAction(MINION_ITEM_SELECTOR[trickIndex]);
    }

    /**
     * 重启玩家
     *
     * @param useTarget 是否使用目标
     * @param snapToGround 是否落到地面
     */
    static final void restartPlayer(boolean useTarget, boolean snapToGround) {
        laneProgress = 0;
        if (useTarget) {
            // setLevel must run before setActiveSlot(0), because that call clears targetLane.
            setLevel(targetLane);
        } else {
            setLevel(currentLaneCode);
        }
        setActiveSlot(0);
        computeVisibleRange();
        if (snapToGround) {
            posY = getSelectedItem();
            updateTargetHeading(posY, posY);
        }
    }

    /**
     * 两个边界重叠时绘制精灵
     *
     * @param dstBounds 目标边界
     * @param dstX 目标X坐标
     * @param dstY 目标Y坐标
     * @param srcBounds 源边界
     * @param srcX 源X坐标
     * @param srcY 源Y坐标
     * @param spriteSheet 精灵表
     * @param frameIndex 帧索引
     */
    // Draws frame 0 of the sprite's group at (x, y), clipped to the rectangle left..right,
    // top..bottom, with the same viewX offset as drawSprite.
    static final void drawClipped(SpriteSheet spriteSheet, int group, int x, int y, int left, int top, int right, int bottom) {
        spriteSheet.drawClipped(group, 0, x, y + viewX, left, top + viewX, right - left, bottom - top, true);
    }

    static final void drawSprite(byte[] dstBounds, int dstX, int dstY, byte[] srcBounds, int srcX, int srcY, SpriteSheet spriteSheet, int frameIndex) {
        if (boxesOverlap(dstBounds, dstX, dstY, srcBounds, srcX, srcY)) {
            int clipX = dstX + dstBounds[0];
            int clipY = dstY + dstBounds[1];
            int clipWidth = dstBounds[2] - dstBounds[0];
            int clipHeight = dstBounds[3] - dstBounds[1];
            // The same viewX offset is added to both the source and destination Y, so the clip
            // lines up with the frame.
            int offset = viewX;
            spriteSheet.drawClipped(frameIndex, 0, srcX, srcY + offset, clipX, clipY + offset, clipWidth, clipHeight, true);
        }
    }

    /**
     * 标志为 1 时加入动作
     *
     * @param key 按键槽
     * @param action 动作值
     */
    static final void applyUnitFlag(int key, int action) {
        if (keyStates[key] == 1) {
            pushAction((byte) action, key);
        }
    }

    /**
     * 根据动作标志判断方向
     *
     * @return 1、-1 或 0
     */
    static final int countActiveTeam() {
        // Returns 1 when unit flag 8 or 15 is 1 or 2, -1 when flag 2 or 12 is, and 0 when the
        // camera is stopped.
        if (horizontalMotion.speed == 0) {
            return 0;
        } else if (keyStates[8] != 1 && keyStates[8] != 2 && keyStates[15] != 1 && keyStates[15] != 2) {
            return keyStates[2] == 1 || keyStates[2] == 2 || keyStates[12] == 1 || keyStates[12] == 2 ? -1 : 0;
        } else {
            return 1;
        }
    }

    /**
     * 更新忙碌标记
     */
    static final void updateBusyFlag() {
        // airborne is true exactly in states 2, 4, 8, 16 and 64, since 94 = 2|4|8|16|64.
        airborne = (moveState & 94) != 0;
    }

    /**
     * 更新帧数据
     *
     * @param setModeFlag 是否设置模式
     * @param checkLanding 是否检查落地
     * @param applyOffset 是否应用滚动偏移
     */
    static final void updateFrame(boolean setModeFlag, boolean checkLanding, boolean applyOffset) {
        updateBusyFlag();
        if (targetLane == 0) {
            updateSurface();
            if (applyOffset) {
                applyScrollOffset();
            }

            if (setModeFlag) {
                int modeId = 0;
                int modeArg = 0;
                if (moveState == 512) {
                    if (flags[28]) {
                        modeId = 11;
                    } else {
                        modeId = 8;
                    }

                    if (jumpCount >= 5) {
                        modeArg = 2;
                    }
                }

                if (characterId == 2 || characterId == 3) {
                    if (flags[28]) {
                        modeId = 8;
                    }

                    // The base mode is 0, or 8 when flags[28] is set, plus facing - 1. For
                    // example, facing 3 with flags[28] gives 10.
                    modeId += characterId - 1;
                    modeArg = 0;
                }

                if (modeId >= 0) {
                    setMode(modeId, false, false, false, modeArg);
                }
            }
        }

        if (checkLanding) {
            flags[25] = false;
            // Landing needs the aim to be within 8 px, unless facing is 4. Otherwise the player
            // falls: state 1, with the camera reset to characterSelection rounded down to a multiple
            // of 10 raw units, for example 2567 to 2560.
            if (landingY != -1 && (trackStart <= 8 || characterId == 4)) {
                posY = landingY;
                updateTargetHeading(posY, landingY);
                // 284 covers states 4, 8, 16 and 256.
                if ((moveState & 284) == 0) {
                    flags[33] = false;
                }

                if (horizontalMotion.speed > 12544 && !boostActive) {
                    horizontalMotion.begin(posX, 12544, horizontalMotion.acceleration, false);
                }

                verticalMotion.begin(posY, 0, 0, true);
                if (characterId == 4 && flags[19] && moveState != 1) {
                    characterId = 1;
                    setState(1);
                }

                // Facing 5 costs one stats[6] the first time. A repeat within 65 ticks costs
                // nothing more, and this path returns before recordTime is cleared.
                if (characterId == 5) {
                    characterId = 1;
                    if (recordTime == -1L) {
                        --stats[6];
                        statCount = 9;
                        recordTime = startTime;
                    } else {
                        if ((int) (startTime - recordTime) > 65) {
                            recordTime = -1L;
                        }
                    }

                    return;
                }

                recordTime = -1L;
            } else {
                setState(1);
                horizontalMotion.begin(characterSelection / 10 * 10, 0, 0, false);
                posX = horizontalMotion.update();
                updateTargetHeading(posY, posY);
            }
        }
    }

    /**
     * 使视口跟随玩家
     *
     * @param snapX 是否直接对齐X
     * @param snapY 是否直接对齐Y
     */
    static final void updateCamera(boolean snapX, boolean snapY) {
        if (moveState != 32768 && !flags[34]) {
            int focus;
            if ((focus = selectedItem) == -1 && (focus = layerHeight(1)) == -1) {
                focus = landingY;
            }

            // The camera targets the player 20 px (5120) from the left and the focus 94 px (24064)
            // from the top. Vertically, posY is kept between 46 px below the view top and
            // clock.maxY above the bottom.
            int targetX = posX - 5120;
            int targetY = focus - 24064;

            riderSprite.computeBounds();
            int topEdge = (posY >> 8) - 46;
            int bottomEdge = (posY >> 8) + riderSprite.maxY;
            int viewTop;
            int viewBottom = (viewTop = targetY >> 8) + 104;
            if (topEdge < viewTop) {
                targetY = topEdge << 8;
                if (screenId == 6) {
                    targetY -= 5120;
                }
            } else if (bottomEdge > viewBottom) {
                targetY = bottomEdge - 104 + 5 << 8;
            }

            int deltaX = targetX - cameraX >> 8;
            int deltaY = targetY - cameraY >> 8;
            // A jump larger than one view, 128 by 104 px, snaps instead of scrolling.
            if (Math.abs(deltaX) > 128) {
                snapX = true;
            }

            if (Math.abs(deltaY) > 104) {
                snapY = true;
            }

            if (snapX) {
                cameraX = targetX;
            } else {
                // Horizontal scrolling moves at most 5 px per frame, or 10 px right with boostActive.
                int step = clamp(deltaX, -5, boostActive ? 10 : 5);
                cameraX += step << 8;
            }

            if (snapY) {
                cameraY = targetY;
            } else {
                int diff;
                int step;
                if ((diff = interpolate(cameraY, targetY, 18 * (boostActive && topEdge < viewTop ? 6 : 2)) - cameraY >> 8) == 0) {
                    step = clamp(diff, -1, 1);
                } else {
                    step = clamp(diff, -10, 10);
                }

                cameraY += step << 8;
            }

            // 35840 is 140 px, so the view never scrolls past the right end of the map.
            if (cameraX > cameraTargetX - 35840) {
                cameraX = cameraTargetX - 35840;
            }
        }
    }

    /**
     * 运行一个逻辑帧
     */
    static final void runFrame() {
        // A shakeTimer of -1 keeps flags[23] set indefinitely without counting down. Any other
        // value counts down, and flags[19] returns once it reaches 0.
        if (shakeTimer <= 0 && shakeTimer != -1) {
            flags[23] = false;
            flags[19] = true;
        } else {
            flags[23] = true;
            flags[19] = false;
            if (shakeTimer != -1) {
                --shakeTimer;
            }
        }

        if (moveState == 1) {
            updateSegmentMove();
            return;
        }

        updateBusyFlag();
        characterSelection = posX;
        // The X advance is clamped to 0..1281, or 0..2561 with boostActive, so the player never moves
        // backward. After the mask, an aligned X gains at most 1280 (5 px) per frame.
        posX += clamp(horizontalMotion.update() - posX, 0, 1280 * (boostActive ? 2 : 1) + 1);
        // Clears the low 8 fraction bits, so positions stay on whole 8.8 fixed-point pixels.
        posX &= -256;

        // The vertical change is limited to plus or minus 2560 (10 px) per frame, and menuTop
        // keeps that change in whole pixels for the landing test below.
        menuTop = clamp(verticalMotion.update() - posY, -2560, 2560);
        posY += menuTop;
        menuTop >>= 8;
        posY &= -256;

        if (targetLane != 0) {
            checkObstacles(true);
        } else {
            checkObstacles(false);
        }

        if (moveState == 1) {
            updateSegmentMove();
            ++jumpCount;
            return;
        }

        handleInput();

        updateBusyFlag();
        computeVisibleRange();

        int selected;
        if ((selected = getSelectedItem()) != -1) {
            selected += laneProgress;
            if (rampHeight != -1) {
                selected -= rampHeight;
            }
        }
        updateTargetHeading(selected, posY);
        updateLaneChange();
        // 448 covers states 64, 128 and 256.
        if (!airborne && (moveState & 448) == 0) {
            tryChangeState(-1);
        }

        updateBusyFlag();
        updateActions();

        // 28 selects states 4, 8 and 16.
        if ((moveState & 28) != 0) {
            flags[27] = false;
            flags[19] = true;
            if (moveState != 4 && jumpCount < 4) {
                flags[27] = true;
                flags[19] = false;
            }

            if (verticalMotion.acceleration != 32256) {
                verticalMotion.begin(posY, 0, 32256, true);
            }
            int targetPos = landingY;
            if (targetLane != 0 && nextLane >= 0 && nextLane < charColors.length) {
                targetPos = layerHeight(nextLane);
            }

            int speed = verticalMotion.speed >> 8;

            flags[33] = false;
            if (speed >= 75) {
                flags[33] = true;
            }

            if (!flags[27] && trickIndex <= -1 && actionId == 0 && currentAnimation != 12 && targetPos != -1) {
                int minSpeed = 37;
                if (verticalMotion.velocity == -13325) {
                    minSpeed = 31;
                }

                int baseDist = posY - computeViewX() >> 8;
                int targetDist;
                if ((targetDist = targetPos - computeViewX() >> 8) > 0 && targetDist >= baseDist && speed >= minSpeed) {
                    tilt = 0;
                    setModeDefault(12);
                } else if (actionId == 0) {
                    setMode(8, false, false, true, 5);
                    tilt = -10;
                }
            }

            updateFrame(false, false, false);
            if (targetPos != -1) {
                int footY;
                if ((footY = computeViewX()) > posY) {
                    footY = posY;
                }

                // The target counts as reached once the remaining pixel distance is no more than
                // this frame's vertical move.
                if ((targetPos >> 8) - (footY >> 8) <= menuTop) {
                    updateFrame(false, true, false);
                    if (moveState == 1) {
                        return;
                    }

                    if (queuedAnimation != 15) {
                        queuedAnimation = 14;
                        if (speed < 100) {
                            queuedAnimation = 13;
                        }

                        if (actionId != 0) {
                            if ((actionFlags[actionId] & 8) != 0) {
                                if (currentAnimation == actionAnimations[actionId] && flags[19]) {
                                    setState(1);
                                    return;
                                }
                            } else if (animationFrame < riderSprite.totalDuration() - 1) {
                                if (animationFrame >= riderSprite.totalDuration() - 4) {
                                    screenHeight -= combo / 2;
                                    queuedAnimation = 15;
                                } else if (flags[19]) {
                                    setState(1);
                                    return;
                                }
                            }
                        }
                    }

                    if (courseType == 3) {
                        queuedAnimation = 30;
                    } else if (courseType == 4) {
                        queuedAnimation = 29;
                    }

                    if (queuedAnimation == 15) {
                        --stats[6];
                        statCount = 9;
                    }

                    setModeDefault(queuedAnimation);
                    queuedAnimation = -1;
                    flags[19] = true;
                    setState(256);
                    tickSound(1);
                }
            }
        } else if (moveState == 256) {
            handleRiding();
        } else if (moveState == 512) {
            updateFrame(true, true, true);
            int rank = 1;
            // Rank follows frames in state 512: up to 3 gives 0, exactly 4 gives 1, and 5 or more
            // gives 2.
            if (jumpCount <= 3) {
                rank = 0;
            } else if (jumpCount >= 5) {
                rank = 2;
            }

            fallDistance = gravities[rank];
        } else if (moveState == 2) {
            handleAscent();
        } else if (moveState == 32) {
            updateFrame(true, true, true);
        } else if (moveState == 64) {
            handleFalling();
        } else if (moveState == 128) {
            handleTouchdown();
        } else if ((moveState & 3072) != 0) {
            updateFrame(false, true, true);
            if (moveState != 1) {
                if (startTime - pauseTime > 6L || flags[26]) {
                    finishRound();
                    setState(32);
                    setMode(0, true, false, false, 0);
                }

                stats[2] += 96;
            }
        } else if (moveState == 8192) {
            updateFrame(false, true, true);
            boolean freeRun = rampHeight == -1 && !flags[26];
            if (targetLane == 0 && freeRun) {
                setMode(5, true, true, false, 0);
            }

            if (!freeRun) {
                updateFrame(true, true, true);
            }

            if (moveState != 1) {
                int acceleration;
                if ((acceleration = horizontalMotion.acceleration) < 0) {
                    acceleration = 0;
                }

                if (animationFrame >= 4 && animationFrame < 9) {
                    // Over animationFrame 4 to 8, progress runs 0, 64, 128, 192, 256, ramping the speed
                    // from the stored boostTimer toward 12544.
                    int progress = (animationFrame - 4 << 8) / 4;
                    if (boostTimer >= 0 && boostTimer < 12544) {
                        horizontalMotion.begin(posX, interpolate(boostTimer, 12544, progress), acceleration, false);
                    } else {
                        horizontalMotion.begin(posX, 12544, acceleration, false);
                    }
                }

                if (!freeRun && horizontalMotion.speed < 12544) {
                    horizontalMotion.begin(posX, 12544, acceleration, false);
                }

                if (animationFrame >= 13) {
                    setState(32);
                }
            }
        } else if (moveState == 16384) {
            int newSpeed = 0;
            int currentSpeed;
            // Brakes by 1764 per frame until the speed would go negative, then leaves to state 32.
            // A speed of 12544 takes 7 steps.
            if ((currentSpeed = horizontalMotion.speed) - 1764 >= 0) {
                newSpeed = currentSpeed - 1764;
            } else {
                setState(32);
            }

            horizontalMotion.begin(posX, newSpeed, 0, false);
            updateFrame(false, true, false);
            finishRound();
        } else if (moveState == 32768) {
            if (jumpCount < 13) {
                if (currentAnimation != 43) {
                    setModeDefault(43);
                }

                // Walks X from 5120 (20 px) by 853 per tick. At tick 12 this gives 5120 + 10236 =
                // 15356, which sits next to the fixed 15360 (60 px) held afterward.
                int newX = 5120 + jumpCount * 853;
                horizontalMotion.begin(newX, 0, 0, false);
                posX = newX;
            } else if (jumpCount < 18) {
                posX = 15360;
            } else {
                posX = 15360;
                setState(32);
            }
        } else if (moveState == 4096) {
            handleLaneSwitch();
        } else if (moveState == 65536) {
            setModeDefault(44);
            if (horizontalMotion.speed > 0) {
                // Speed is halved each frame, or divided by 8 with boostActive. Only once it reaches 0
                // is messageState set, one time, to 4 or 3.
                horizontalMotion.begin(posX, horizontalMotion.speed / (boostActive ? 8 : 2), 0, false);
            } else if (flags[21] && messageState == 0) {
                soundOn = true;
                if (flags[10]) {
                    messageState = 4;
                } else {
                    messageState = 3;
                }

                startTime = 0L;
            }
        }

        updateBusyFlag();
        // 预测接下来三帧，计算多少帧后落到图块上
        if (airborne) {
            comboStage = 1;
            int predictedX = posX;
            int predictedY = posY;
            int step;

            for (step = 1; step <= 3; ++step) {
                // Moves tick forward temporarily so the interpolators are sampled 18, 36 and
                // 54 ticks ahead. It is restored right after, so the real timeline is unchanged.
                tick += 18 * step;
                predictedX += clamp(horizontalMotion.update() - predictedX, 0, 1280);
                predictedY += clamp(verticalMotion.update() - predictedY, -2560, 2560);
                tick -= 18 * step;
                if (predictedY >= lookupTile(predictedX, currentLaneCode)) {
                    step = -1;
                    break;
                }

                ++comboStage;
            }

            // Ends with mode as the number of frames until landing, 1 to 3. It is -1 when no
            // landing falls within three frames or the state is not 4 or 8.
            if (step != -1 || moveState != 4 && moveState != 8) {
                comboStage = -1;
            }
        } else {
            comboStage = -1;
        }

        releaseAction();
        ++jumpCount;
    }

    /**
     * Text number id of the string table loaded by run(): the bytes saveData[bestLapTimes[id]] up
     * to bestLapTimes[id + 1], one character each. Returns null for an id outside the table.
     */
    static final String getText(int id) {
        if (bestLapTimes == null || id < 0 || id >= bestLapTimes.length - 1) {
            return null;
        }
        textBuffer.setLength(0);
        for (int i = bestLapTimes[id]; i < bestLapTimes[id + 1]; i++) {
            textBuffer.append((char) (saveData[i] & 0xff));
        }
        return textBuffer.toString();
    }

    /**
     * Draws text with the backgroundSprite font and returns its width in pixels; measureOnly
     * draws nothing. Each glyph is one group of the sheet: A to Z (either case) are groups 0 to
     * 25, the digits 26 to 35 as drawNumber uses them, then punctuation. A character without a
     * glyph is a 3 px space. inWorld clips the glyphs to the play area; colored draws them with
     * the frameCount palette (0 white, 1 red, 2 yellow, 3 grey), otherwise with the first one.
     */
    static final int renderString(int x, int y, String text, boolean measureOnly, boolean inWorld, boolean colored) {
        if (text == null) {
            return 0;
        }
        SpriteSheet font = backgroundSprite;
        SpriteSheet.graphics = screenGraphics;
        int start = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int glyph = -1;
            if (c >= 'a' && c <= 'z') {
                c -= 32;
            }
            if (c >= 'A' && c <= 'Z') {
                glyph = c - 'A';
            } else if (c >= '0' && c <= '9') {
                glyph = 26 + c - '0';
            } else if ((glyph = ".,:!?'-/()%+&\"".indexOf(c)) >= 0) {
                glyph += 36;
            }
            if (glyph < 0 || glyph >= font.groupCount) {
                x += 3;
                continue;
            }
            font.selectFrame(glyph, 0);
            font.computeBounds();
            if (font.width <= 0) {
                x += 3;
                continue;
            }
            if (!measureOnly) {
                font.mirrored = colored;
                if (inWorld) {
                    font.drawFrames(x, y, loadProgress / 2, viewX, 128, 104, false);
                } else {
                    font.drawFrames(x, y, 0, 0, -1, -1, false);
                }
                font.mirrored = false;
            }
            x += font.maxX + 1;
        }
        return x - start;
    }

    // Draws text centred on x with its top at y.
    static final void drawCenteredText(int x, int y, String text, boolean colored) {
        renderString(x - renderString(x, y, text, true, false, colored) / 2, y, text, false, false, colored);
    }

    // The number of 10 px lines drawWrappedText gives the text at this width.
    static final int countLines(String text, int width) {
        return layoutWrappedText(text, 0, 0, width, 0, false);
    }

    static final void drawWrappedText(String text, int x, int y, int width, int anchor) {
        layoutWrappedText(text, x, y, width, anchor, true);
    }

    /**
     * Breaks text at '\n' and between words so that each line fits width pixels (a word wider
     * than that gets a line of its own), 10 px per line from top y; anchor bit 1 centres each line
     * on x, otherwise lines start at x. A width of 0 leaves the same margin x on both sides of the
     * screen. A final '\n' adds no line. Draws only when draw is set; returns the line count.
     */
    static final int layoutWrappedText(String text, int x, int y, int width, int anchor, boolean draw) {
        if (width <= 0) {
            width = 128 - 2 * x;
        }
        int lines = 0;
        int length = text.length();
        int pos = 0;
        while (pos < length) {
            int end = text.indexOf('\n', pos);
            if (end == -1) {
                end = length;
            }
            int lineStart = pos;
            int lineEnd = -1;
            int scan = pos;
            while (true) {
                int wordEnd = text.indexOf(' ', scan);
                if (wordEnd == -1 || wordEnd > end) {
                    wordEnd = end;
                }
                // The next word does not fit: the line ends before it.
                if (lineEnd != -1 && renderString(0, 0, text.substring(lineStart, wordEnd), true, false, false) > width) {
                    if (draw) {
                        drawWrappedLine(text.substring(lineStart, lineEnd), x, y + lines * 10, anchor);
                    }
                    lines++;
                    lineStart = lineEnd + 1;
                }
                lineEnd = wordEnd;
                if (wordEnd == end) {
                    break;
                }
                scan = wordEnd + 1;
            }
            if (draw) {
                drawWrappedLine(text.substring(lineStart, end), x, y + lines * 10, anchor);
            }
            lines++;
            pos = end + 1;
        }
        return lines;
    }

    static final void drawWrappedLine(String line, int x, int y, int anchor) {
        if ((anchor & 1) != 0) {
            x -= renderString(x, y, line, true, false, true) / 2;
        }
        renderString(x, y, line, false, false, true);
    }

    /**
     * Label of a visible checkpoint item (flag 8): its number among the level's checkpoint items,
     * counted from 1 in item order.
     */
    static final String itemLabel(int index) {
        int number = 0;
        for (int i = 0; i <= index; i++) {
            if ((decorY[i] & 8) != 0) {
                number++;
            }
        }
        return String.valueOf(number);
    }

    /**
     * Draws 10x10 tile number tile of tile set set (the characterImages loaded from /ts: 0 is the
     * terrain, 1 and 2 the level themes) at (x, y) on SpriteSheet.graphics. Tiles run row by row
     * across the image; a number past the image draws nothing.
     */
    static final void drawTileIcon(int set, int tile, int x, int y) {
        Image image = characterImages[set];
        int columns = image.getWidth() / 10;
        int srcX = tile % columns * 10;
        int srcY = tile / columns * 10;
        if (srcY >= image.getHeight()) {
            return;
        }
        Graphics g = SpriteSheet.graphics;
        g.setClip(x, y, 10, 10);
        // Anchor 20 is TOP | LEFT.
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    // Ground Y (8.8) of lane laneCode's collision line at x (8.8), or -1 where the line has no
    // ground. Entries are built by loadLevel: high byte = Y within the tile group, low byte =
    // code bits 0-3 plus the surface kind (bits 10-13) moved to bits 4-7. The tile word is put
    // back into textCount, so tileField(3) gives the surface kind after a hit.
    static final int lookupTile(int x, int laneCode) {
        short[] line = animFrames[PATH_DIRECTION_BY_PARAM[laneCode]];
        int column = (x >> 8) / 5;
        int entry;
        if (line == null || x < 0 || column >= line.length || (entry = line[column]) == 0) {
            return -1;
        }
        textCount = (short) (entry & 0xf | (entry & 0xf0) << 6 | (laneCode & 0xf) << 6);
        return gridPanelY[messageLines[column >> 1] & 0xff] + (entry >> 8 & 0xff) << 8;
    }

    // Bottom of the rider's current frame in 8.8 (posY + maxY); refreshes riderSprite's bounds.
    static final int computeViewX() {
        riderSprite.computeBounds();
        return posY + (riderSprite.maxY << 8);
    }

    // Ground (8.8) under the player: the top of the ridden object while on an object track
    // (flags[25]), else the current lane's surface; -1 when there is none.
    static final int getSelectedItem() {
        if (flags[25]) {
            return findTouchedSprite(posX, -1) == -1 ? -1 : bonusTimer << 8;
        }
        return layerHeight(currentLane);
    }

    // Largest height step, in whole pixels, allowed for a lane change between two surface kinds:
    // the smaller of the two kinds' limits in MINION_STATS (kinds 1-4; any other kind uses the
    // plain limit of kind 1). Kind 4 allows no step up.
    static final int maxClimb(int surface, int targetSurface) {
        int limit = MINION_STATS[surface >= 1 && surface <= 4 ? surface - 1 : 0];
        int targetLimit = MINION_STATS[targetSurface >= 1 && targetSurface <= 4 ? targetSurface - 1 : 0];
        return limit < targetLimit ? limit : targetLimit;
    }

    // Surface kind (tileField(3)) of the collision line whose ground at x lies at y (both 8.8),
    // 0 when no line has ground there.
    static final int gapTo(int x, int y) {
        if (y < 0) {
            return 0;
        }
        for (int line = 0; line < 6; line++) {
            int groundY;
            if ((groundY = lookupTile(x, PATH_PARAMS[line])) != -1 && groundY >> 8 == y >> 8) {
                return tileField(3);
            }
        }
        return 0;
    }

    // Linear blend with an 8-bit weight: 0 gives from, 256 gives to.
    static final int interpolate(int from, int to, int weight) {
        return from + ((to - from) * weight >> 8);
    }

    // Index of the levelRecords row whose byte 0 is the level code, -1 when there is none.
    static final int findIndexByCode(int code) {
        for (int i = 0; i < levelRecords.length; i++) {
            if (levelRecords[i][0] == (byte) code) {
                return i;
            }
        }
        return -1;
    }

    // First of the first count rows of table whose byte 0 is key, null when there is none.
    static final byte[] findRowByKey(int key, byte[][] table, int count) {
        for (int i = 0; i < count; i++) {
            if (table[i][0] == (byte) key) {
                return table[i];
            }
        }
        return null;
    }

    // Stored best value of a level: two big-endian bytes in levelStars, as handleSelect writes.
    static final int getTileValue(int levelCode) {
        int i = findIndexByCode(levelCode);
        return (levelStars[i * 2] & 0xff) << 8 | levelStars[i * 2 + 1] & 0xff;
    }

    // Completion mark of level index levelIndex at the current difficulty; 0 = not cleared.
    static final int getUnitCount(int levelIndex) {
        return settings[levelIndex + unlockFlags[2] * 18];
    }

    // Leaves the current menu page. A screen >= 0 is requested through pendingScreen, unless a
    // screen is already pending (screenAction(8, 0L) has just asked for the game); -1 stays on
    // this screen. Either way the next page starts at item 0 with a full repaint.
    static final void changeScreen(int screen) {
        if (screen >= 0 && pendingScreen == -1) {
            pendingScreen = screen;
        }
        ghostFrame = 0;
        highlightItem = 0;
        stringsLoaded = true;
    }

    // Ends the running trick sequence: its points (screenHeight) are banked into the level score
    // and the trick name stays up for 20 more frames (drawHud counts ghostCharacter down).
    // Does nothing while no sequence is open, so calling it every frame is safe.
    static final void finishRound() {
        if (!flags[30]) {
            return;
        }
        characterCount += screenHeight;
        if (characterCount > 65535) {
            characterCount = 65535;
        }
        screenHeight = 0;
        flags[30] = false;
        ghostCharacter = 20;
    }

    // The action at the top of actionStack (the end pop() takes), 0 when the stack is empty.
    static final byte queuedAction() {
        if (actionStack.empty()) {
            return 0;
        }
        return ((Byte) actionStack.peek()).byteValue();
    }

    // Drops the retry that canAct/startJump queued (courseType = key, courseTheme = state).
    static final void clearActions() {
        courseType = 0;
        courseTheme = 0;
    }

    // Bit mask 1 << k of key slot k, 0 for keys without a slot: 0-9 digits, 10 '*', 11 '#',
    // 12-16 UP, LEFT, RIGHT, DOWN, FIRE, 17 left soft key (-6), 18 right soft key (-7).
    final int mapKey(int keyCode) {
        int key = -1;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            key = keyCode - KEY_NUM0;
        } else if (keyCode == KEY_STAR) {
            key = 10;
        } else if (keyCode == KEY_POUND) {
            key = 11;
        } else if (keyCode == -6) {
            key = 17;
        } else if (keyCode == -7) {
            key = 18;
        } else {
            int action = 0;
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {}
            if (action == UP) {
                key = 12;
            } else if (action == LEFT) {
                key = 13;
            } else if (action == RIGHT) {
                key = 14;
            } else if (action == DOWN) {
                key = 15;
            } else if (action == FIRE) {
                key = 16;
            }
        }
        return key < 0 ? 0 : 1 << key;
    }

    // Screen 5 with dialog bit 0x20: a message box with text textId over the game scene, drawn
    // on the first frame like drawMessage's box; there is no menu input meanwhile.
    static final void showDialog(int textId) {
        if (startTime > 0L) {
            return;
        }
        String body = getText(textId);
        if (body == null) {
            body = "";
        }
        drawScene(false, false);
        int height = (countLines(body, 108) + 1) * 10 + 15;
        int top = 128 + viewX - height >> 1;
        resetClip();
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(2, top, 124, height);
        screenGraphics.setColor(1127287);
        screenGraphics.drawRect(3, top + 1, 121, height - 3);
        screenGraphics.drawRect(4, top + 2, 119, height - 5);
        frameCount = 0;
        drawWrappedText(body, 10, top + 16, 108, 0);
    }

    // Builds menu page scrollLimit for drawMenu: title text id (loadingStage), item texts
    // (strings) and item count (hintIndex). Page records are read from soundData[2], pages 1-6
    // in order, each [title id, item count, item text ids...]. Level select (page 3) lists the
    // names of the levels in levelUnlocks, and option items (page 2 items 0-2, page 1 item 4)
    // show their value from unlockFlags.
    static final void prepareMenu() {
        byte[] table = soundData[2];
        int pos = 0;
        for (int page = 1; page < scrollLimit; page++) {
            pos += 2 + table[pos + 1];
        }
        loadingStage = table[pos];
        int count = table[pos + 1];
        if (scrollLimit == 3) {
            count = levelUnlocks.length;
        }
        for (int i = 0; i < count; i++) {
            String label;
            int option = -1;
            if (scrollLimit == 3) {
                label = getText(readShort(findRowByKey(levelUnlocks[i], levelRecords, 18), 3));
            } else {
                label = getText(table[pos + 2 + i] & 0xff);
            }
            if (scrollLimit == 2 && i < 3) {
                option = i;
            } else if (scrollLimit == 1 && i == 4) {
                option = 0;
            }
            if (option == 0 || option == 1) {
                // Value 1 switches the option off (unlockFlags[0] == 1 mutes the sound): text 8,
                // else text 7, the two answers of the start-up sound question.
                label = new StringBuffer().append(label).append(": ").append(getText(unlockFlags[option] == 1 ? 8 : 7)).toString();
            } else if (option == 2) {
                label = new StringBuffer().append(label).append(": ").append(unlockFlags[2] + 1).toString();
            }
            strings[i] = label;
        }
        hintIndex = count;
        if (ghostFrame >= count) {
            ghostFrame = 0;
        }
    }

    // Reached the finish on the ground: bank the open trick sequence and drop queued tricks before
    // state 65536 and the record check; onFinishLine's trick lock is no longer needed there.
    static final void prepareFinish() {
        finishRound();
        while (!actionStack.empty()) {
            actionStack.pop();
        }
        actionId = 0;
        flags[26] = false;
    }

    // In the finish zone: no new manuals (handleKey), a running manual or boost ends at once
    // (runFrame), so the trick ends and the player can be stopped at the line.
    static final void onFinishLine() {
        flags[26] = true;
    }

    // The rail approach (state 64) missed: go back to the lane the approach started from
    // (pathCode, as leaveTrack does) and keep falling from here at the current speed.
    static final void beginFall() {
        if (pathCode != -1) {
            setLevel(pathCode);
        }
        pathCode = -1;
        bonusX = -1;
        trickIndex = -1;
        flags[25] = false;
        flags[29] = false;
        verticalMotion.begin(posY, verticalMotion.speed, 32256, true);
    }

    // Surface kind under the player (characterId): tileField(3) of the current lane's ground at
    // posX; 1 (plain) where the lane has no ground or the tile has no kind.
    static final void updateSurface() {
        if (lookupTile(posX, currentLaneCode) == -1 || (characterId = tileField(3)) == 0) {
            characterId = 1;
        }
    }

    // Screen 6: the checkpoint photo lineSpacing of bannerType (charOffsets: rider group, lane
    // code, x, y, item slot). The level is drawn around the saved position with the rider in the
    // saved pose, between the black bars of updateCheckpoint. lastObstacle holds the photo
    // last drawn; run() sets it back to -1 when the screen is left.
    static final void drawMap() {
        if (startTime != 0L && lastObstacle == lineSpacing) {
            return;
        }
        lastObstacle = lineSpacing;
        int base = lineSpacing * 5;
        posX = charOffsets[base + 2] << 8;
        posY = charOffsets[base + 3] << 8;
        setActiveSlot(0);
        setLevel(charOffsets[base + 1]);
        updateCamera(true, true);
        currentAnimation = (byte) charOffsets[base];
        animationFrame = -1;
        viewY = 0;
        loadedCharacter = -1;
        loadedLevel = -1;
        drawScene(false, true);
        resetClip();
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, viewX, 128, 17);
        screenGraphics.fillRect(0, 111, 128, 17);
        drawColoredText(16777215, new StringBuffer().append(lineSpacing + 1).append("/").append(bannerType).toString(), 64, viewX + 4, 1);
    }
}
