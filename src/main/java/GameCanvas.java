/*
 * Runs the whole game on one full-screen canvas: run() is a loop with a fixed frame delay that
 * polls the keys, updates the current screen (screenId) and repaints, while paint() draws that
 * screen and applyPendingScreen switches to pendingScreen once a switch is allowed. Every piece of
 * state is a static field shared by the methods. Positions are in 8.8 fixed point (posX, posY,
 * cameraX, cameraY), the rider follows a one-bit state machine in moveState that runFrame steps
 * once per frame, and level data comes from resource blocks that loadLevel unpacks. Resources load
 * one step per frame in a fixed order, because each step reads the resourceData block that an
 * earlier step loaded. Progress, best scores and options are kept in a record store.
 */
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

/**
 * The class is also its own Runnable. run() is the game loop, and the platform calls the canvas
 * callbacks (paint, keyPressed, keyReleased, keyRepeated, hideNotify, showNotify). The loop and
 * the callbacks exchange data only through static fields such as keysHeld, canvasHidden and
 * pendingScreen.
 */
final class GameCanvas extends Canvas implements Runnable {
    /**
     * Bonus that addAction adds to comboPoints each time a sequence gains another counted action.
     * The index is the number of earlier counted actions, capped at 3.
     */
    static int[] COMBO_BONUS_POINTS;
    /**
     * Minimum length in milliseconds of one pass through run()'s loop. It is 73 during play and
     * menus, 15 while loading and fading, 50 on screen 13 and 100 on screen 15.
     */
    static long frameDelay;
    /**
     * Points for each trick code, taken from dataTables[3]. updateScore and processTopCommand look
     * them up with the codes stored in trickSequence.
     */
    static byte[] trickPoints;
    /**
     * Lane codes by lane index. The index order is the order in which drawScene draws lanes (index
     * 0 first). The code values are what field 1 of a tile word holds, and loadLevel matches them
     * when it builds groundLines.
     */
    static final byte[] LANE_CODES;
    /**
     * Codes that are not listed map to 0, the same index as code 5. A lookup with targetLane 0 (no
     * target) therefore also gives index 0, which is what sampleLaneGround gets when no lane
     * change is running.
     */
    static final byte[] LANE_INDEX_BY_CODE;
    /**
     * Twice the screen x of the play view's left edge. Every user halves it before use, so only
     * even offsets can be expressed.
     */
    static int doubleViewLeft;
    /**
     * Sprite group of each of up to 64 scenery blocks read by readBlocks. blockX and blockY hold
     * the top-left corner in level pixels.
     */
    static byte[] blockTypes;
    /**
     * Per block, the sprite's maxX and maxY. rectsOverlap and drawEntitiesInRegion use them as the
     * block's width and height.
     */
    static byte[][] blockSizes;
    static short[] blockX;
    static short[] blockY;
    /**
     * Pairs of x and y pixel offsets, one pair per rider frame. Screen 13 adds them to (60, 75) to
     * move the rider across the logo.
     */
    static final byte[] JUMP_OFFSETS;
    /**
     * Screen y of the top of the play view. It is 24 during play, below the status bar, and 12 or
     * 0 on some other screens. Every world-to-screen conversion adds it.
     */
    static int viewTopY;
    /**
     * Ground y in 8.8 about 120 px ahead of the rider, from sampleLaneGround. updateCamera aims at
     * it, and the value is -1 when there is no ground there.
     */
    static int groundAheadY;
    /**
     * Shared one-bit states, indexed by number. The code gives them these uses, among others: 0
     * loading finished, 2 blink phase, 10 level started from the level-select page, 19 crashes
     * allowed, 20 animation loops, 21 animation reached its end, 23 rider blinking, 25 riding on
     * an obstacle's top, 26 finish-zone lock, 27 jump still allowed just after leaving the ground,
     * 28 combo window open, 30 trick sequence open, 34 at the finish line.
     */
    static boolean[] flags = new boolean[56];
    /**
     * Characters of every text, packed back to back. getText reads the bytes of text id from
     * textStarts[id] up to textStarts[id + 1].
     */
    static byte[] textBytes;
    /**
     * Six byte tables from the /dt resource, read in order by run(). [0] holds the main-menu item
     * types, [1] the screens that switch without a fade, [2] the menu pages, [3] the trick points,
     * [4] the score multipliers per obstacle type and [5] the obstacle type flags.
     */
    static byte[][] dataTables;
    /**
     * Indices of the items whose marker x lies near the view. drawLayerItems rebuilds the list and
     * drawItemDrops reads it.
     */
    static short[] visibleMarkers;
    /**
     * Queue of pending air actions, stored as Byte objects. pushAction inserts at index 0, which
     * is the bottom of the Stack, while peek and pop read the last element. Key actions therefore
     * come out in the order they were pressed. The 9 that updateCombo pushes goes on top and comes
     * out next.
     */
    static Stack actionStack;
    /**
     * 140x120 off-screen image, 14 by 12 tiles of 10 px, that holds the scrolling background as a
     * ring. drawBackground copies it to the screen in four pieces.
     */
    static Image screenBuffer;
    /**
     * Bar image that drawMenu() tiles along the bottom of the main menu.
     */
    static Image backImage;
    /**
     * Graphics of screenBuffer. Tile, block and obstacle drawing go through it while
     * SpriteSheet.graphics points at it.
     */
    static Graphics bufferGraphics;
    /**
     * Index of the scenery layout of the panel that loadRowBank selected. cellAt reads that
     * layout's cells.
     */
    static int sceneryLayout;
    /**
     * For each scenery layout: its columns, its rows, a cell array of columns * rows tile numbers
     * for the overlay set, and a mask of 1 + (cells - 1) / 4 bytes, in the form loadGraphicsData
     * reads them.
     */
    static byte[][] sceneryCellMasks;
    static byte[] sceneryLayoutRows;
    static byte[][] sceneryLayoutCells;
    static byte[] sceneryLayoutCols;
    /**
     * Index into tileSetImages of the overlay tiles. loadLevel sets 1 for level codes below 100
     * and 2 for codes of 100 and up.
     */
    static byte themeTileSet;
    /**
     * Text ids from the level records. [0] is the intro text, [1] and [3] are the dialogs for
     * passing and failing (recordLevelResult picks one), and [4] is the level name.
     */
    static short[] levelTextIds;
    /**
     * Soft-key ids last passed to setSoftKeys. They index SOFT_KEY_TEXT_IDS.
     */
    static int softKeyLeft;
    static int softKeyRight;
    /**
     * Tile word last looked up. groundYAt and findMarkerRow leave their result here, and tileField
     * reads its bit fields, so a call to tileField has to follow the lookup directly.
     */
    static short tileWord;
    /**
     * Four tile words per tile index, 468 words for 117 tiles, read from /lw. cellAt in mode 4
     * gives the tile index, and the four words are the left and right halves of the upper and
     * lower parts of the cell.
     */
    static short[] tileWords;
    /**
     * One ground line per lane index. It has two entries per 10 px column, is built by loadLevel
     * and is read by groundYAt.
     */
    static short[][] groundLines;
    /**
     * Nine 4x4 bit patterns from /lw. For each of four columns the pattern is stored as the
     * smallest row index that has a set bit, and as -1 where the column has no set bit.
     */
    static byte[][] animData;
    /**
     * Step counter of state 4096, which handleLaneSwitch runs. setState puts it back to 0 when
     * that state is left.
     */
    static byte moveStage;
    /**
     * [0] is the tick at which the combo label was last refreshed, or -1 when no label is shown.
     * [1] is the count that the label shows.
     */
    static int[] comboDisplay;
    /**
     * Rider sprite group that is playing. animationFrame counts its frames, or is -1 while
     * fixedFrame is held.
     */
    static byte currentAnimation;
    static int animationFrame;
    /**
     * Frames drawn on the current screen. A screen switch resets it, and many screens time their
     * steps with it.
     */
    static long screenFrames;
    /**
     * screenFrames value that screenAction bit 8 puts back when play resumes.
     */
    static long lastFrameTime;
    /**
     * Lane code the rider is on. currentLane holds its index. setLaneCode sets both together.
     */
    static int currentLaneCode;
    static int currentLane;
    /**
     * Lane code to go back to when a track ride ends (leaveTrack) or its approach fails
     * (beginFall), and -1 when there is none.
     */
    static int returnLaneCode;
    static int fixedFrame;
    /**
     * Game clock. run() advances it by 18 per pass, but only on screens 3 and 13.
     */
    static int tick;
    static int sceneryPanel;
    /**
     * Story world: -1 for level codes below 4, 0 for codes below 100 and 1 for codes of 100 and
     * up. It picks the area image and portrait.
     */
    static byte worldIndex;
    /**
     * Factor for air-trick points. checkObstacleHit sets it from dataTables[4] while the rider is
     * in the air next to an obstacle, and it is 1 otherwise.
     */
    static byte scoreMultiplier;
    /**
     * 2 while the photo sequence of a checkpoint item runs (set by collectItem), 0 after it, and
     * -1 before any.
     */
    static byte checkpointMode;
    static int gridPanel;
    static byte currentLaneSurface;
    /**
     * Frame counter of the dialog portrait animation in drawMessage.
     */
    static int dialogFrame;
    /**
     * Points of the open trick sequence. bankTrickScore moves them into levelScore, and resetState
     * drops them.
     */
    static int comboPoints;
    static int mainMenuIndex;
    /**
     * Menu page that prepareMenu builds and updateMenu handles (1 to 6).
     */
    static int menuPage;
    /**
     * Index into the six trick tables, chosen during a track approach or ride. It is -1 when no
     * trick is chosen.
     */
    static int trickIndex;
    /**
     * Air action that is playing, as an index into actionFlags and actionAnimations. 0 means none.
     */
    static byte actionId;
    static SpriteSheet fontSprite;
    /**
     * Palette index for renderString: 0, 1, 2 or 3. drawColoredText sets it from an RGB colour. 2
     * also makes drawNumber use the large digits.
     */
    static int fontColor;
    /**
     * Text id of the hint shown on the top bar in play, or -1 to show the default text 231.
     */
    static int hintTextId;
    static byte targetLaneSurface;
    /**
     * Lane code that a running lane change heads for, and 0 when no change is running.
     * setTargetLane also derives nextLane from it.
     */
    static int targetLane;
    static byte nextLane;
    /**
     * Pixel distance between the rider and landingY, from setLandingTarget. drawPlayer picks the
     * shadow size from it, and updateFrame lands the rider within 8.
     */
    static int landingGap;
    /**
     * Ground y of the lane the rider is on, from sampleLaneGround. Lane changes measure their
     * height from it.
     */
    static int laneStartY;
    /**
     * Top-left corner of the view in level coordinates, in 8.8.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Level width in 8.8, 2560 per 10 px column.
     */
    static int levelWidth;
    /**
     * Offset in 8.8 added to the landing target while sliding between lanes. updateLaneChange
     * moves it 768 per frame.
     */
    static int laneProgress;
    /**
     * Rider collision box as {left, top, right, bottom}, in pixels around posX and posY.
     */
    static byte[] riderHitBox;
    /**
     * Vertical shift of riderHitBox: -10 lifts it during jumps and 0 leaves it at the rider.
     */
    static byte hitBoxOffsetY;
    /**
     * Trick codes of the open sequence, 32 slots ended by the first -1. addAction appends to it
     * and updateScore scores from its last entry.
     */
    static byte[] trickSequence;
    /**
     * Range of menu items that drawMenu repaints. First 0 with last -1 marks a full repaint.
     */
    static int redrawFirstItem;
    /**
     * Acceleration applied while riding each obstacle type, built by buildCellTables.
     */
    static int[] obstacleAcceleration;
    static byte menuSelection;
    /**
     * Frames of the checkpoint photo sequence since it started, and -1 when none runs.
     */
    static int checkpointTimer;
    /**
     * Graphics of the display, set by paint() on every call.
     */
    static Graphics screenGraphics;
    /**
     * For each grid layout, the tile index of every cell for tileWords (cellAt mode 4).
     * gridLayoutCells holds the tile numbers to draw (mode 1).
     */
    static byte[][] gridLayoutSurfaceCells;
    static byte[] gridLayoutRows;
    static byte[][] gridLayoutCells;
    static byte[] gridLayoutCols;
    /**
     * Climb limits in pixels by surface kind 1 to 4, read through maxClimb.
     */
    static int[] MAX_CLIMB_BY_SURFACE;
    static byte[] OPTION_VALUE_COUNTS;
    /**
     * Saved options: [0] sound off when 1, [1] a second two-way option, [2] difficulty 0 to 2. [3]
     * is stored but the code here does not read it.
     */
    static byte[] optionValues;
    /**
     * Screen to go to when a menu page is left, and the target of some menu items.
     */
    static int exitScreen;
    /**
     * Number of frames the current screen switch has waited. drawFadeOut turns it into the size of
     * its squares.
     */
    static int fadeStep;
    static Image titleImage;
    /**
     * Spark parameters: [0] some spark is alive, [1] sparks restart when they expire, [2] and [3]
     * the origin, [4] and [5] the velocity, [6] the colour, [7] the x offset from the rider.
     */
    static int[] particleParams;
    /**
     * Indexed by trickIndex: the ride animation of each trick, the trick code that mountTrack
     * records, whether the animation has a follow-up and the key slot that selects the trick.
     */
    static byte[] TRICK_ANIMATIONS;
    static byte[] TRACK_TRICKS;
    static boolean[] trickHasFollowUp;
    static byte[] trickKeys;
    /**
     * Top in pixels of the obstacle under the rider, from findObstacleSurface, and -1 when there
     * is none.
     */
    static int touchedObjectY;
    static byte touchedObjectType;
    /**
     * Lane code of the track found by tryEnterTrack, and -1 when there is none.
     */
    static int trackLaneCode;
    static int gridLayout;
    static SpriteSheet dialogSprite;
    /**
     * Frames during which pollInput wipes every key state.
     */
    static int inputLockFrames;
    static Image[] areaImages;
    /**
     * Indices of the blocks that overlap the view, from updateVisibleObjects.
     */
    static int[] visibleBlocks;
    static SpriteSheet blockSprite;
    /**
     * Frames that the rider has stood still in play. -1 asks drawScene for a top-bar redraw.
     */
    static int idleFrames = 0;
    /**
     * Number of loading steps done. paint draws the loading bar from it, and applyPendingScreen
     * waits while it is 0.
     */
    static int loadedSteps;
    static Image hudImage;
    /**
     * Frames left of post-respawn blinking. runFrame keeps crashes off meanwhile, and -1 keeps
     * blinking forever.
     */
    static int blinkTimer;
    static boolean paused;
    /**
     * Whether the running lane change was asked for by a key. Only changes that were not asked for
     * stop early in updateLaneChange.
     */
    static boolean laneChangeRequested;
    /**
     * True in the states that updateAirborne lists. Many checks read it instead of moveState.
     */
    static boolean airborne;
    /**
     * Per key slot, set for one frame when a key was pressed and released between two polls.
     */
    static boolean[] keyTapped;
    static int rampHeight;
    /**
     * Per key slot: 0 idle, 1 pressed this frame, 2 held, 3 released this frame. Slots follow
     * mapKey.
     */
    static byte[] keyStates;
    /**
     * Bit mask of the keys held down as reported by the platform callbacks. pollInput compares it
     * with polledKeys.
     */
    static int keysHeld;
    /**
     * Releases that came before pollInput had seen the press. endInputFrame applies them.
     */
    static int pendingReleases;
    static int keysPressed;
    /**
     * Key slot whose hold keeps a held air action going, and -1 when there is none.
     */
    static int actionKey;
    static int actionHeldTime;
    static int actionPressTime;
    /**
     * Key bits that went up since the last poll.
     */
    static int keysReleased;
    static int polledKeys;
    static int drawnHint;
    /**
     * Item indices collected since the last releaseSlots, in the order they were collected.
     */
    static byte[] collectedItems;
    static int redrawLastItem;
    static int lastTrickPoints;
    static int firstVisibleBlock;
    static int firstVisibleObstacle;
    /**
     * Start time of the current loop pass. A gap of more than two seconds makes run() treat the
     * screen as lost.
     */
    public static long frameStartMillis;
    /**
     * Left view edge in pixels at the last visibility scan. -1 forces the next
     * updateVisibleObjects to rescan.
     */
    static int scanLeft;
    /**
     * Part of collectedPoints already added to comboPoints by updateScore.
     */
    static int countedCollectedPoints;
    static int drawnFirstItem;
    static int savedMenuPage;
    /**
     * Not set by the code shown here.
     */
    static int checkpointX;
    static byte drawnTrickCount;
    /**
     * Index of the checkpoint item that produced the last photo, and -1 when there is none.
     * releaseSlots removes that photo again.
     */
    static int checkpointItem;
    /**
     * screenFrames value at the last damaging landing on surface kind 5, and -1 when there is
     * none.
     */
    static long surfaceHitTime;
    /**
     * Tile column and row at which the buffer was last drawn. -1 forces a full redraw.
     */
    static int drawnColumn;
    static int drawnRow;
    static int drawnScore;
    /**
     * screenFrames value of the last press of the running manual. A second press within two frames
     * ends the manual.
     */
    static long trickPressTime;
    /**
     * Whole pixels moved vertically this frame, used by runFrame's touchdown test.
     */
    static int verticalStep;
    /**
     * Column that loadRowBank last selected.
     */
    static int loadedColumn;
    static String message;
    /**
     * Per scenery panel: its layout, x and y. sceneryPanelByColumn gives the panel of each 10 px
     * column.
     */
    static byte[] sceneryPanelLayouts;
    static short[] sceneryPanelX;
    static short[] sceneryPanelY;
    static byte[] sceneryPanelByColumn;
    /**
     * Finish sequence step: 0 none, 3 waiting before the result, 4 result being saved and shown, 5
     * result table, 6 leaving.
     */
    static byte finishStage;
    /**
     * Grid panel of each 10 px column, filled by loadLevel. Columns after the last panel point one
     * index past it.
     */
    static byte[] gridPanelByColumn;
    static byte[] gridPanelLayouts;
    static short[] gridPanelX;
    static short[] gridPanelY;
    /**
     * Step of level loading on screen 9: 0, 1, 2, and -1 for the final step.
     */
    static byte levelLoadStep;
    /**
     * Coins needed to pass, from the level header.
     */
    static byte requiredCoins;
    /**
     * Level completion marks: 18 levels for each of 3 difficulties.
     */
    static byte[] levelProgress;
    static int[] panParams;
    /**
     * 1 when the last result check passed.
     */
    static byte levelPassed;
    /**
     * Level records (18) and stage records (11) read by readRecordTables. Byte 0 of each record is
     * its key.
     */
    static byte[][] levelRecords;
    static byte[] levelBestScores;
    /**
     * The 18 level codes in story order, built by following the links in levelRecords.
     */
    static byte[] storyLevels;
    /**
     * Resource block loaded most recently. Every loading step reads from it.
     */
    static byte[] resourceData;
    static String[] menuLabels;
    /**
     * Points from collected pickups. updateScore adds increases to comboPoints.
     */
    static int collectedPoints;
    static Image fontImage;
    static Image makerLogoImage;
    /**
     * levelRecords row of the level being loaded or played.
     */
    static byte[] currentLevelRow;
    static Image[] arrowImages;
    static String[] menuItemLabels;
    /**
     * Asks the next paint of a menu to rebuild its labels and draw everything.
     */
    static boolean redrawMenu;
    /**
     * Text id of the menu page title. 1 also hides the selection marker.
     */
    static byte menuTitleId;
    /**
     * Text of the current dialog, built once by drawMessage. null means it still has to be built.
     */
    static String dialogText;
    /**
     * Line count of the text last laid out. Screen 15 reads it to know when a page has scrolled
     * past.
     */
    static int textLineCount;
    /**
     * Dialog to show: a text id, or one of the special values -2 to -8 that drawMessage handles,
     * or -1 for none.
     */
    static int dialogId;
    static int sceneryPanelCount;
    static byte visibleMarkerCount;
    static int gridPanelCount;
    /**
     * Predicted frames until the rider meets the ground while falling, and -1 when it is not
     * predicted.
     */
    static byte framesToLanding;
    /**
     * Frames in the current state. setState resets it to 0.
     */
    static int stateFrames;
    static int jumpTimer;
    static int blockCount;
    static int visibleBlockCount;
    /**
     * Number of entries used in collectedItems.
     */
    static byte collectedCount;
    static int obstacleEntryCount;
    static int menuItemCount;
    static byte visibleObstacleCount;
    /**
     * Number of items in the level, at most 24.
     */
    static int levelItemCount;
    /**
     * Checkpoint photos taken in this level, at most 8.
     */
    static byte photoCount;
    static int pathCount;
    /**
     * Decremented by collectItem for items with flag 0x40. meetsRequirement needs it to be exactly
     * 0.
     */
    static byte badItems;
    static int selectedMenuItem;
    /**
     * Coins collected (items with flag 0x20).
     */
    static byte countedCoins;
    /**
     * 1 once the current jump has used its one lane change.
     */
    static byte laneChangeInJump;
    /**
     * Asks drawScene to redraw the 128x24 top bar.
     */
    static boolean redrawTopBar;
    /**
     * Screen requested for the next switch, and -1 when there is none. applyPendingScreen carries
     * the switch out.
     */
    static int pendingScreen;
    /**
     * Level code being played, and -1 before any.
     */
    static int currentLevel;
    static int nextLevel;
    /**
     * Tick at which the combo window opened, and -1 when it is closed.
     */
    static int comboStartTick;
    /**
     * Fields of the obstacle entry last unpacked by unpackObstacle: type, lane index, x in pixels
     * and type flags.
     */
    static byte entryType;
    /**
     * Index into visibleObstacles of the last obstacle hit, and -1 when there is none.
     */
    static short hitObstacle;
    static byte entryLane;
    static int entryX;
    static byte entryFlags;
    static byte[] obstacleTypeFlags;
    /**
     * Packed obstacle entries (type, lane index and x), at most 256, in the order readObstacles
     * read them.
     */
    static int[] obstacleEntries;
    /**
     * Bounds {left, top, right, bottom} of each obstacle type, with left at most 0.
     */
    static byte[][] obstacleBounds;
    static short[] visibleObstacles;
    static SpriteSheet obstacleSprite;
    /**
     * Pixel y of each obstacle entry, indexed like obstacleEntries.
     */
    static short[] obstacleY;
    /**
     * Height of the top of each rideable or ramp obstacle type per pixel column, with -1 where
     * there is none.
     */
    static byte[][] obstacleProfiles;
    /**
     * Pixel scroll at the last tile row or column change of the buffer.
     */
    static int drawnScrollX;
    static int drawnScrollY;
    static byte drawnPhoto;
    static SpriteSheet pickupSprite;
    /**
     * Per item, the pickup frame of its dropped marker, decided once by drawItemDrops.
     */
    static byte[] markerFrames;
    /**
     * Per item, the marker x in pixels (-1 for none) and the marker's ground y (-1 until found).
     */
    static int[] markerX;
    static short[] markerY;
    /**
     * Item kind from its requirements: 0 plain, 1 needing code 19 or 20, 2 needing a track trick.
     */
    static byte[] itemKinds;
    /**
     * Tick at which each item was collected, and -1 for items not collected.
     */
    static int[] itemCollectTick;
    /**
     * Per item, its requirement count followed by the required codes, as checkCondition reads
     * them.
     */
    static byte[][] itemRequirements;
    /**
     * Item flag bits: 1 silent and invisible, 2 always set, 4 hidden after collection, 8
     * checkpoint, 0x20 coin, 0x40 lowers badItems, 0x80 ordered requirements.
     */
    static short[] itemFlags;
    /**
     * Last screen position of each item, where its collect animation starts.
     */
    static byte[] itemScreenX;
    static byte[] itemScreenY;
    /**
     * Lane index of each item.
     */
    static byte[] itemLanes;
    static short[] itemPoints;
    static short[] itemPosX;
    static short[] itemPosY;
    static short[] itemGroundY;
    /**
     * True while the canvas is not shown. run() and paint() skip their work.
     */
    static boolean canvasHidden;
    /**
     * Pause screen mode bits set by screenAction. Bit 0x20 shows a dialog instead of the menu.
     */
    static byte pauseMenuMode;
    static byte selectedPhoto;
    /**
     * Five shorts per photo: rider group, lane code, x, y and item slot.
     */
    static short[] checkpointPhotos;
    /**
     * Ground y in 8.8 for each lane index at posX, filled by sampleLaneGround for the current and
     * target lanes and -1 for the others.
     */
    static int[] laneGroundY;
    /**
     * Set from menuPage by updateMenu on each selection; the code here does not read it.
     */
    static int textColor;
    static Random random;
    static byte queuedAnimation;
    /**
     * Record store handle while it is open, named gss2.
     */
    static RecordStore recordStore;
    /**
     * Tick at which the current respawn move began.
     */
    static int crashTick;
    /**
     * Respawn target in 8.8, and -1 when no respawn move is running.
     */
    static int respawnX;
    static int respawnY;
    /**
     * Per range: first column, last column, respawn x.
     */
    static short[][] respawnPoints;
    /**
     * 0 for the pan or fade after the crash animation, 1 for placing the rider.
     */
    static byte respawnPhase;
    static StringBuffer textBuffer;
    /**
     * Frames that the trick name stays up after banking, counted down by drawHud. -1 means none.
     */
    static byte trickNameTimer;
    static SpriteSheet largeDigitSprite;
    static int menuIndex;
    static SpriteSheet riderShadowSprite;
    /**
     * When true, drawBackground shifts the background by joltX and joltY.
     */
    static boolean backgroundJolt;
    static byte joltX;
    static byte joltY;
    /**
     * Key slot to replay later (fireQueuedKey), and 0 for none. queuedKeyMoveState is the state in
     * which to replay it.
     */
    static int queuedKey;
    static int queuedKeyMoveState;
    static SpriteSheet riderSprite;
    /**
     * Set by loadLevel from the level code; not read by the code shown here.
     */
    static int riderFrame;
    /**
     * Three sparks, each with an x and a y motion.
     */
    static Interpolator[][] particleMotions;
    /**
     * True on levels 10 to 12. It doubles speeds and limits and changes the trick multiplier.
     */
    static boolean fastLevel;
    /**
     * Speed before the last gear shift. State 8192 ramps from it.
     */
    static int savedSpeed;
    /**
     * Screen shown now. paint() and run() switch on it.
     */
    static int screenId;
    /**
     * Result rows 0 to 6 with their counting state in 7 and 8. stats[6] starts at 10 and drops
     * with each crash or damaging landing.
     */
    static int[] stats;
    /**
     * Frames left of the lost-life bubble over the rider, and -1 for none.
     */
    static int lifeLostTimer;
    /**
     * Score needed to pass, one per difficulty.
     */
    static short[] targetScores;
    /**
     * Start of each text in textBytes, with one extra end entry.
     */
    static int[] textStarts;
    static Image[] tileSetImages;
    /**
     * Score of the level so far, between 0 and 65535.
     */
    static int levelScore;
    /**
     * Bit set, one bit per terrain tile, marking tiles that let the overlay show through.
     */
    static byte[] seeThroughTerrain;
    static byte[] actionAnimations;
    /**
     * Minimum rise in pixels before an action with flag 0x20 may start, by launch rank.
     */
    static byte[] MIN_RISE_BY_JUMP;
    static byte[] actionFlags;
    /**
     * Tip data from pickTip: type letter, rider frame, title and body.
     */
    static char tipType;
    static boolean[] tipsShown;
    static int tipFrame;
    static boolean tipDrawn;
    static String tipTitle;
    static String tipText;
    /**
     * True while the rider is above a ramp profile height greater than 0.
     */
    static boolean onRamp;
    /**
     * Stage record of the level, holding blocks and panels.
     */
    static byte[] stageData;
    static byte[][] stageRecords;
    /**
     * Pixel x of the track entry found by tryEnterTrack. Running past it without a landing target
     * starts a fall.
     */
    static int trackEntryX;
    /**
     * Launch velocities of the three charge ranks.
     */
    static int[] jumpVelocities;
    /**
     * Ground y in 8.8 the rider is aiming for, and -1 when there is none.
     */
    static int landingY;
    /**
     * Velocity the next jump launches with.
     */
    static int jumpVelocity;
    /**
     * Rider position in 8.8. runFrame keeps both coordinates on whole pixels.
     */
    static int posX;
    static int posY;
    /**
     * Surface kind under the rider from updateSurface, 1 when plain.
     */
    static byte surfaceKind;
    /**
     * posX at the start of the frame. A fall restarts horizontal motion from it.
     */
    static int lastPosX;
    /**
     * Sheet used for obstacle hit tests.
     */
    static SpriteSheet hitTestSprite;
    /**
     * Rider state, always a single bit. setState changes it and resets stateFrames.
     */
    static int moveState;
    /**
     * Motion of posX and posY. runFrame reads update() each frame and clamps the change.
     */
    static Interpolator horizontalMotion;
    static Interpolator verticalMotion;
    /**
     * Soft-key labels drawn at the bottom corners by paint().
     */
    static String leftSoftKeyText;
    static String rightSoftKeyText;
    /**
     * Text id per soft-key id.
     */
    static final int[] SOFT_KEY_TEXT_IDS;
    /**
     * Tick at which the left key began to be held for braking, and -1 when it is not held.
     */
    static int holdStartTick;
    /**
     * Sound playing, and -1 for none. soundStartTime is when it started.
     */
    static int currentSound;
    static long soundStartTime;
    /**
     * One 140-pixel row of the buffer, used only while redrawBuffer runs.
     */
    static int[] rowPixels;
    /**
     * Worker that receives sound requests. run() creates it and initSounds starts it.
     */
    private static RequestWorker soundWorker;
    static int[] SOUND_SIZES;
    /**
     * All twelve sounds back to back. soundOffsets gives each start.
     */
    static byte[] soundBytes;
    static boolean[] soundIsMidi;
    static int[] soundOffsets;
    /**
     * One Player per sound slot, guarded by synchronizing on the array.
     */
    static Player[] players;

    static {
        tick = 0;
        pendingScreen = -1;
        fontColor = 0;
        // Table with two entries per frame of rider group 45, which screen 13 plays.
        JUMP_OFFSETS = new byte[]{-55, 0, -53, 0, -51, 0, -49, 0, -47, 0, -45, 0, -43, 0, -41, 0, -39, 0, -37, 0, -35, 0, -33, 0,
                -31, 0, -29, 0, -27, 0, -25, 0, -23, -6, -22, -12, -21, -12, -20, -16, -19, -18, -18, -19, -16, -18,
                -15, -16, -14, -22, -13, -21, -10, -21, -8, -21, -5, -21, -2, -21, 1, -21, 4, -21, 7, -21, 10, -21, 13,
                -21, 16, -21, 19, -21, 19, -21, 22, -21, 26, -23, 28, -25, 31, -28, 34, -30, 36, -32, 38, -30, 40, -26,
                42, -18, 44, -3, 46, 0, 48, 0, 50, 0, 52, 0, 54, 0, 56, 0};
        areaImages = new Image[2];
        arrowImages = new Image[3];
        holdStartTick = -1;
        pauseMenuMode = 17;
        selectedPhoto = 0;
        drawnPhoto = -1;
        keyStates = new byte[19];
        keyTapped = new boolean[19];
        menuLabels = new String[16];
        textBytes = null;
        textStarts = null;
        dialogId = -1;
        photoCount = 0;
        worldIndex = -1;
        currentLevel = -1;
        recordStore = null;
        fadeStep = 0;
        levelLoadStep = 0;
        screenId = 0;
        // Normal frame length. drawFadeOut shortens it while a fade runs, and applyPendingScreen
        // restores it.
        frameDelay = 73L;
        levelBestScores = new byte[36];
        mainMenuIndex = 0;
        tipDrawn = false;
        panParams = new int[5];
        drawnColumn = -1;
        drawnRow = -1;
        groundAheadY = -1;
        currentLaneSurface = -1;
        targetLaneSurface = -1;
        menuItemCount = 0;
        visibleObstacleCount = 0;
        targetScores = new short[3];
        nextLevel = -1;
        loadedSteps = 0;
        leftSoftKeyText = "";
        rightSoftKeyText = "";
        // Label text id per soft-key id. Id 0 never reaches the table, because setSoftKeys shows
        // an empty label for it.
        SOFT_KEY_TEXT_IDS = new int[]{-1, 392, 13, 433, 434, 435, 25, 7, 8};
        lastPosX = -1;
        jumpVelocity = 0;
        targetLane = 0;
        laneProgress = 0;
        // Lane codes in drawing order; the reverse table below has to match it entry for entry.
        LANE_CODES = new byte[]{5, 8, 4, 6, 10, 14};
        // reverse lookup of LANE_CODES: path parameter -> its index
        LANE_INDEX_BY_CODE = new byte[16];
        LANE_INDEX_BY_CODE[5] = 0;
        LANE_INDEX_BY_CODE[8] = 1;
        LANE_INDEX_BY_CODE[4] = 2;
        LANE_INDEX_BY_CODE[6] = 3;
        LANE_INDEX_BY_CODE[10] = 4;
        LANE_INDEX_BY_CODE[14] = 5;
        // The rider starts in state 32, riding on the ground.
        moveState = 32;
        rampHeight = -1;
        queuedKey = 0;
        queuedKeyMoveState = 0;
        stateFrames = -1;
        savedSpeed = 0;
        trackLaneCode = -1;
        touchedObjectType = -1;
        returnLaneCode = -1;
        trickIndex = -1;
        // The weakest launch is index 0. canUse recognises each launch by comparing
        // verticalMotion.velocity with these exact values.
        jumpVelocities = new int[]{-10719, -13325, -15833};
        laneChangeInJump = 0;
        blinkTimer = 0;
        queuedAnimation = -1;
        trickPressTime = -1L;
        comboStartTick = -1;
        trickSequence = null;
        drawnTrickCount = -1;
        moveStage = 0;
        checkpointTimer = -1;
        checkpointMode = -1;
        stats = new int[9];
        inputLockFrames = 0;
        canvasHidden = false;
        softKeyLeft = -1;
        softKeyRight = -1;
        redrawTopBar = false;
        rowPixels = null;
        polledKeys = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysHeld = 0;
        pendingReleases = 0;
        message = "";
        selectedMenuItem = -1;
        textBuffer = new StringBuffer(512);
        soundBytes = null;
        players = null;
        soundOffsets = null;
        soundIsMidi = null;
        currentSound = -1;
        soundStartTime = 0L;
        // Byte length of each of the twelve sounds. initSounds sums them into soundOffsets.
        SOUND_SIZES = new int[]{126, 127, 141, 292, 210, 210, 1738, 2148, 1452, 269, 1084, 2784};
        dataTables = new byte[6][];
        menuItemLabels = new String[32];
        obstacleEntryCount = 0;
        menuIndex = 0;
        // Number of values of each option: sound on or off, a second two-way option, and three
        // difficulties. updateMenu wraps the values with these counts.
        OPTION_VALUE_COUNTS = new byte[]{2, 2, 3};
        // Climb limits in pixels for surface kinds 1 to 4. The -1 of kind 4 makes maxClimb refuse
        // any step up.
        MAX_CLIMB_BY_SURFACE = new int[]{14, 14, 16, -1};
        redrawFirstItem = -1;
        redrawLastItem = -1;
        savedMenuPage = -1;
        groundLines = new short[6][];
        loadedColumn = -1;
        // Index 1 is the bonus for a second counted action, 2 for a third and 3 for every later
        // one.
        COMBO_BONUS_POINTS = new int[]{50, 200, 100, 100};
        trickNameTimer = -1;
        comboDisplay = new int[2];
        hintTextId = -1;
        checkpointItem = -1;
        menuSelection = -1;
        onRamp = false;
        respawnX = -1;
        respawnY = -1;
        crashTick = -1;
        finishStage = 0;
        levelPassed = 0;
        actionId = 0;
        actionAnimations = null;
        actionFlags = null;
        // Rise needed for launch ranks 0, 1 and 2, in pixels.
        MIN_RISE_BY_JUMP = new byte[]{6, 10, 14};
        actionPressTime = -1;
        actionHeldTime = -1;
        actionKey = -1;
        // Empty at start; pushAction and updateCombo fill it.
        actionStack = new Stack<>();
        laneChangeRequested = true;
        // Trick ride animations, indexed by trickIndex; handleTrackRide adds 1 and leaveTrack adds
        // 2 when the trick has a follow-up.
        TRICK_ANIMATIONS = new byte[]{20, 17, 23, 27, 29, 30};
        // Trick codes that mountTrack adds to the sequence.
        TRACK_TRICKS = new byte[]{13, 14, 16, 15, 17, 18};
        trickHasFollowUp = new boolean[]{true, true, true, false, false, false};
        // Key slot per trick. Entry 0 is -1, so findActiveSlot never picks trick 0 from keys, and
        // mountTrack falls back to it.
        trickKeys = new byte[]{-1, 8, 6, 2, 4, 3};
    }

    /**
     * Uses the whole display, which the 128x128 drawing code needs.
     */
    public GameCanvas() {
        setFullScreenMode(true);
    }

    // Maps a point to the cell under it in the active grid panel (mode 1 or 4) or scenery panel;
    // -1 means no cell, -2 (or the last entry index in mode 4) means below the grid.
    static final byte cellAt(int x, int y, int mode) {
        boolean isGrid = (mode & 5) != 0;
        int relY;
        int relX;
        byte cols;
        byte rows;
        // Modes 1, 4 and 5 read the grid panel; any other mode reads the scenery panel.
        if (isGrid) {
            if (gridPanel == -1) {
                return -1;
            }
            relY = y - gridPanelY[gridPanel];
            relX = x - gridPanelX[gridPanel];
            cols = gridLayoutCols[gridLayout];
            rows = gridLayoutRows[gridLayout];
        } else {
            if (sceneryPanel == -1) {
                return -1;
            }
            relY = y - sceneryPanelY[sceneryPanel];
            relX = x - sceneryPanelX[sceneryPanel];
            cols = sceneryLayoutCols[sceneryLayout];
            rows = sceneryLayoutRows[sceneryLayout];
        }
        if (relY < 0 || relX < 0) {
            return -1;
        }
        // Cells are 10 px square. Points left of or above the panel were rejected above.
        int col = relX / 10;
        int row = relY / 10;
        // Only the grid reports points below its last row. The scenery panel returns -1 there.
        if (isGrid && row >= rows) {
            if (mode == 4) {
                // tileWords holds four shorts per entry, so 20 shorts give index 4.
                return (byte) (tileWords.length / 4 - 1);
            }
            return -2;
        }
        if (row < rows && col < cols) {
            // Cells are stored row by row: column 2 of row 1 in a 5-column layout is 2 + 1 * 5 =
            // 7.
            int cell = col + row * cols;
            if (mode == 1) {
                return gridLayoutCells[gridLayout][cell];
            }
            if (mode == 4) {
                return gridLayoutSurfaceCells[gridLayout][cell];
            }
            return sceneryLayoutCells[sceneryLayout][cell];
        }
        return -1;
    }

    /**
     * State 4096 handles a blocked or bumped lane change. On its first frame (moveStage 0) it
     * either looks for a free neighbouring lane to slide into or, during a change, re-aims the
     * running change. It then shakes the rider with animation 15. Later frames wait for that
     * animation to end and return to state 32.
     */
    static final void handleLaneSwitch() {
        if (moveStage == 0) {
            if (targetLane == 0) {
                targetLane = 0;
                // look for a neighbouring lane that is free over the next three probe points
                for (byte lane = 5; lane > 0; lane--) {
                    // Lanes whose ground is unknown at posX (-1) and lanes that are not next to
                    // the current one are skipped.
                    int laneTop = laneSurfaceY(lane);
                    int laneDelta = currentLane - lane;
                    if (laneTop != -1 && (laneDelta == 1 || laneDelta == -1)) {
                        int probe;
                        // Each probe is 3072 (12 px) further ahead. The loop stops at the first
                        // hit, so probe reaches 3 only when all three points are clear.
                        for (probe = 0; probe < 3 && !checkObstacleHit(posX + probe * 3072, laneTop, LANE_CODES[lane], false); probe++) {}
                        if (probe == 3) {
                            targetLane = lane;
                            break;
                        }
                    }
                }
                // With no free lane while crashes are allowed, the rider crashes (state 1).
                if (targetLane == 0 && flags[19]) {
                    setState(1);
                    return;
                }
                // direction points to the free lane found, or is -1 when none was found. moveLane
                // retries that step unless this state came from moveLane's own refusal, which
                // flags[31] marks.
                int direction = -1;
                if (targetLane > currentLane) {
                    direction = 1;
                }
                targetLane = 0;
                if (!flags[31]) {
                    moveLane(direction, true);
                }
            } else {
                // During a change, laneDistance is the height between the start lane and the
                // target lane, and laneProgress is restated against it: distance minus progress
                // when positive, progress plus distance when negative.
                int laneDistance;
                if ((laneDistance = laneSurfaceY(nextLane) - laneStartY) < 0) {
                    laneDistance = -laneDistance;
                }
                int lane = targetLane;
                setLaneCode(currentLaneCode);
                setTargetLane(lane);
                if (0 < laneProgress) {
                    laneProgress = laneDistance - laneProgress;
                } else if (laneProgress < 0) {
                    laneProgress += laneDistance;
                }
                // The landing target moves onto the rider's current height so the bump does not
                // start a fall.
                setLandingTarget(posY, posY);
            }
            // flags[24] makes drawPlayer shake the rider sideways while animation 15 plays.
            flags[24] = true;
            playAnimation(15);
            moveStage++;
        } else if (flags[21] && targetLane == 0) {
            setState(32);
        }
        // Runs the landing check every frame, so a missing ground under the rider still leads to
        // state 1.
        updateFrame(false, true, false);
    }

    /**
     * State 128 rides along an obstacle top or lane 5's ground. While a landing target exists and
     * the speed stays above 3968, the rider is held on landingY with no vertical motion. After
     * that, tryChangeState(16) ends the ride, and setState's exit step for 128 runs leaveTrack.
     */
    static final void handleTrackRide() {
        // flags[32] tells handleLanding to restore the base speed on the first ground frame after
        // the ride.
        flags[32] = true;
        if (landingY >= 0 && horizontalMotion.speed > 3968) {
            posY = landingY;
            verticalMotion.begin(posY, 0, 0, true);
            // The trick chosen during the approach shows its ride animation: the table entry, plus
            // one when the trick has a follow-up animation.
            if (trickIndex > -1) {
                int animation = TRICK_ANIMATIONS[trickIndex];
                if (trickHasFollowUp[trickIndex]) {
                    animation++;
                }
                setAnimation(animation, true, true, false, 0);
            }
            // The true argument refreshes the acceleration from the ridden obstacle
            // (applySurfaceAcceleration).
            updateFrame(false, false, true);
            // particleParams[0] is 0 when no spark is alive, so a burst starts only when the last
            // one has ended. Index 1 set to 1 makes drawParticleLines restart the sparks, index 6
            // is their colour and index 7 their x offset, negated when the rider group is 24.
            if (particleParams[0] == 0) {
                particleParams[1] = 1;
                particleParams[6] = 16776960;
                particleParams[7] = -2048;
                if (riderSprite.group == 24) {
                    particleParams[7] *= -1;
                }
                launchSparks(posX, posY, -14080, -19200, 2560, 64);
            }
            // landing faster than the base speed jolts the background by 0 to 3 (joltY)
            if (horizontalMotion.speed > 12544) {
                // Worked example: at speed 14000, excess is (1456 << 8) / 6272 = 59, and 59 * 10
                // >> 8 gives joltY 2. Any speed from about 14431 up is capped at joltY 3.
                int excess = (horizontalMotion.speed - 12544 << 8) / 6272;
                backgroundJolt = true;
                joltX = 0;
                byte level;
                if ((level = (byte) (excess * 10 >> 8)) > 3) {
                    level = 3;
                }
                joltY = level;
            }
            return;
        }
        // tryChangeState only acts outside states 4, 8 and 16, so from state 128 this enters state
        // 16.
        tryChangeState(16);
    }

    /**
     * State 64 heads for a track that tryEnterTrack found. Each frame it compares the rider's
     * bottom with landingY: more than 12 px below it (3072) is a miss and starts a fall (state 4),
     * between 8 px above and 12 px below mounts the track, and anything else continues the
     * approach.
     */
    static final void handleTrackApproach() {
        // Keys pressed during the approach pick the trick that the ride plays.
        findActiveSlot();
        int target = landingY;
        int height = riderBottomY();
        int belowLimit = target + 3072;
        int aboveLimit = target - 2048;
        int pastTarget = 0;
        laneSurfaceY(LANE_INDEX_BY_CODE[returnLaneCode]);
        // With no landing target, only running past the course end (posX >> 8 >= trackEntryX)
        // starts the fall.
        if (target == -1) {
            if (posX >> 8 >= trackEntryX) {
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
            mountTrack();
            return;
        }
        if (target != -1) {
            // gap is in whole pixels. fallSpeed is verticalMotion.speed scaled by 18 / 65536, and
            // values under 8 count as 8 in the division. With gap 20 and fallSpeed 10, the ratio
            // is 2 and the closing animation starts.
            int gap = target - height >> 8;
            int fallSpeed = verticalMotion.speed * 18 >> 16;
            int trick;
            if ((trick = trickIndex) <= -1) {
                trick = 0;
            }
            // switch to the trick's closing animation shortly before touching down
            if (trick != -1 && trick < trickHasFollowUp.length && trickHasFollowUp[trick] && fallSpeed >= 0 && gap / (fallSpeed < 8 ? 8 : fallSpeed) <= 2) {
                // Before touchdown a follow-up trick shows its base entry. handleTrackRide then
                // plays base + 1.
                int animation = TRICK_ANIMATIONS[trick] + 0;
                if (currentAnimation != animation) {
                    playAnimation(animation);
                }
            }
        }
    }

    /**
     * State 2 is the rise after a launch. It flashes sparks on the first frame, sets the hit box
     * shift (0 while a combo is open, -10 otherwise), picks the rising animation while no action
     * plays, and hands over to state 4 once the vertical speed stops being negative.
     */
    static final void handleAscent() {
        if (stateFrames == 0) {
            startFlash(0);
        }
        int lowJumps = 2;
        if (flags[28]) {
            hitBoxOffsetY = 0;
        } else {
            hitBoxOffsetY = -10;
        }
        // A non-negative vertical speed means the rise is over: switch to action state 4 and reset
        // hitBoxOffsetY.
        if (verticalMotion.speed >= 0) {
            tryChangeState(4);
            hitBoxOffsetY = -10;
            return;
        }
        // Animation 8 normally and 11 during a combo. The held frame (variant) is 5 when the
        // queued action can start now, otherwise 3 for the first frames of the rise and 4 after.
        int animation = 8;
        if (flags[28]) {
            animation = 11;
        }
        if (actionId == 0) {
            int variant;
            if (canUse(1)) {
                hitBoxOffsetY = -10;
                variant = 5;
            } else {
                // This literal equals jumpVelocities[0]. With that launch velocity, any jump beyond
                // the first uses variant 4 instead of 3.
                if (verticalMotion.acceleration == -10719) {
                    lowJumps = 0;
                }
                // For example, after a stronger launch lowJumps stays 2, so frames 0 to 2 hold
                // variant 3 and frame 3 onwards holds variant 4.
                if (stateFrames <= lowJumps) {
                    variant = 3;
                } else {
                    variant = 4;
                }
            }
            setAnimation(animation, false, false, true, variant);
        }
    }

    /**
     * Turns this frame's keyStates into movement. Keys 5 and FIRE (slot 16) jump and charge, right
     * (6 and 14) boosts, up and down change lanes, holding left brakes, and the other keys start
     * air actions or ground manuals. Slot numbers follow mapKey, and a state of 1 means pressed
     * this frame, 2 held and 3 released.
     */
    static final void handleInput() {
        if (dialogId != -1) {
            return;
        }
        if (finishStage != 0) {
            return;
        }
        if (moveState == 65536) {
            return;
        }
        // Releasing the right soft key (slot 18) opens the pause menu, except when the pause
        // screen is already shown or requested, or during state 1.
        if (keyStates[18] == 3 && screenId != 5 && pendingScreen != 5 && moveState != 1) {
            screenAction(1, 16L);
        }
        // 0x1001 covers states 1 and 4096, in which the rider takes no movement input.
        if ((moveState & 0x1001) == 0) {
            if (!flags[27]) {
                // rolling means on the ground in state 32 or 8192 (0x2020) while moving. Pressing
                // or holding jump there starts a charge (handleConfirm, state 512), and releasing
                // it launches (startJump).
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
            // A release always tries a launch. startJump itself refuses the states that cannot
            // jump.
            if (keyStates[5] == 3 || keyStates[16] == 3) {
                startJump();
            }
            // Right held or pressed in state 32 starts a boost (state 8192).
            if ((moveState & 0x20) != 0 && (keyStates[6] == 1 || keyStates[6] == 2 || keyStates[14] == 1 || keyStates[14] == 2)) {
                shiftGear(1);
            }
            // Up and down request one lane each frame they are down. moveLane ignores the request
            // while a change already runs.
            moveLane(laneInputDirection(), true);
            // Holding left for 60 ticks, about four frames at 18 ticks each, brakes in state 32 or
            // 2048. holdStartTick remembers when the hold began and is reset when left is pressed
            // on the ground.
            if ((keyStates[4] == 2 || keyStates[13] == 2) && (moveState & 0x820) != 0 && horizontalMotion.speed > 0) {
                if (holdStartTick == -1) {
                    holdStartTick = tick;
                }
                if (tick - holdStartTick >= 60) {
                    shiftGear(-1);
                }
            }
            // Queued key 5 disables actions 12 and 6 from keys 3, 4 and 13.
            if (queuedKey != 5) {
                if (keyStates[3] == 1) {
                    // A new action needs no landing in sight (framesToLanding -1), or one 4 or more
                    // frames off. Otherwise the key press releases the current action.
                    if ((moveState & 0x20e) != 0 && (framesToLanding == -1 || framesToLanding >= 4)) {
                        pushAction((byte) 12, 3);
                    } else {
                        startManual(1024);
                    }
                }
                // Left pressed starts action 6 in the air and the manual 2048 on the ground. The
                // ground path also restarts the brake hold timer.
                if (keyStates[4] == 1 || keyStates[13] == 1) {
                    if ((moveState & 0x20e) != 0 && (framesToLanding == -1 || framesToLanding >= 4)) {
                        pushAction((byte) 6, 4);
                    } else {
                        startManual(2048);
                        holdStartTick = -1;
                    }
                }
            }
            // Left held queues action 7, which pushAction turns into a continuation of animation
            // 38 or 39.
            if (keyStates[4] == 2 || keyStates[13] == 2) {
                pushAction((byte) 7, 4);
            }
            // Key 1 pressed starts air action 5 while in the air, and on the ground opens the
            // combo window (updateCombo event 2).
            if (keyStates[1] == 1) {
                if ((moveState & 0x20e) != 0) {
                    pushAction((byte) 5, 1);
                } else {
                    updateCombo(2);
                }
            }
            // Pressing right (6 or RIGHT) queues action 3, key 9 action 11 and key 7 action 10.
            // pushAction drops them outside states 2 and 4.
            pushActionOnPress(6, 3);
            pushActionOnPress(14, 3);
            pushActionOnPress(9, 11);
            pushActionOnPress(7, 10);
        }
    }

    /**
     * Tests the rider's box against the obstacles on the current lane, or on the target lane
     * during a change (useTarget), and reacts. A ramp (type flags exactly 2) sets rampHeight and
     * onRamp from its height profile. A solid obstacle, when crashes are allowed, sends the rider
     * to state 1 if airborne or landing, and to state 4096 on the ground.
     */
    static final void checkObstacles(boolean useTarget) {
        flags[35] = false;
        if (moveState == 4096) {
            return;
        }
        // rampHeight -1 means no ramp under the rider, and the value is set again below on every
        // frame.
        rampHeight = -1;
        onRamp = false;
        int laneCode = currentLaneCode;
        if (useTarget) {
            laneCode = targetLane;
        }
        if (checkObstacleHit(posX, posY, laneCode, true)) {
            unpackObstacle(visibleObstacles[hitObstacle]);
            if (entryFlags == 2) {
                if (useTarget) {
                    return;
                }
                // ramp: a lead-in of 13, then 4 skipped entries, then the height profile
                int offset = (posX >> 8) + 13 - entryX;
                int length;
                // The span covers the lead-in, the 4 skipped entries and the profile. With a
                // 30-entry profile, offsets 0 to 46 lie in the ramp's range.
                int span = (length = obstacleProfiles[entryType].length) + 13 + 4;
                byte[] profile = obstacleProfiles[entryType];
                if (0 <= offset && offset < span) {
                    rampHeight = -1;
                    if (offset < 13) {
                        rampHeight = -1;
                    } else {
                        offset -= 13;
                        if (offset < 4) {
                            rampHeight = -1;
                        } else if (offset < length) {
                            byte height;
                            // Profile heights above 0 become rampHeight in 8.8. Entries of 0 or -1
                            // give rampHeight 0: within the ramp's range but flat.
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
            // On a track (states 64 and 128) obstacles do not stop the rider.
            boolean onTrack = (moveState & 0xc0) != 0;
            if (onTrack) {
                return;
            }
            // Type flag 0x40 never blocks. It only sets flags[35], which makes moveLane refuse a
            // step to a lower lane index.
            int blocks = 1;
            if ((entryFlags & 0x40) != 0) {
                flags[35] = true;
                if (targetLane == 0) {
                    return;
                }
                blocks = 0;
            } else if ((entryFlags & 4) != 0 && LANE_CODES[entryLane] == laneCode) {
                blocks = !airborne && !onTrack ? 1 : 0;
            }
            // A block needs flags[19] and applies when testing the target lane, when no change
            // runs, or when the rider is airborne.
            if (blocks != 0 && flags[19] && (useTarget || targetLane == 0 || airborne)) {
                if (airborne || moveState == 256) {
                    setState(1);
                    return;
                }
                setState(4096);
            }
        }
    }

    /**
     * Slides the rider towards the target lane. laneProgress moves 768 (3 px) per frame towards
     * the height difference between the two lanes, the landing target follows it, and reaching the
     * difference settles the rider on the new lane. A step beyond maxClimb ends the change in
     * state 8.
     */
    static final void updateLaneChange() {
        if (targetLane == 0) {
            return;
        }
        // Refreshes both lanes' ground heights before the span is measured.
        sampleLaneGround();
        // The slide only runs on the ground and off a ramp. Otherwise the change ends at once
        // through the settleOnLane call at the end.
        if (!airborne && rampHeight == -1) {
            if (keyStates[2] <= 3 && keyStates[8] <= 3 && keyStates[12] <= 3 && keyStates[15] <= 3 && !laneChangeRequested) {
                // A change that no key asked for finishes early: within 8 px the landing target
                // drops the remaining progress, and within 2 px the rider settles at once.
                int remaining;
                if ((remaining = laneProgress >> 8) < 0) {
                    remaining = -remaining;
                }
                if (remaining <= 8) {
                    landingY -= laneProgress;
                    if (remaining < 2) {
                        settleOnLane(false, true);
                        return;
                    }
                }
            }
            applySurfaceAcceleration();
            // 0x1c00 covers states 1024, 2048 and 4096. Outside them the slide plays animation 4
            // towards a higher lane index and 3 towards a lower one.
            if ((moveState & 0x1c00) == 0) {
                if (nextLane > currentLane) {
                    playAnimation(4);
                } else {
                    playAnimation(3);
                }
                // During the slide, speed is forced back to 12544 unless fastLevel is set.
                if (!fastLevel && horizontalMotion.speed != 12544) {
                    horizontalMotion.begin(posX, 12544, horizontalMotion.acceleration, false);
                }
            }
            int span;
            int reached;
            if ((span = laneSurfaceY(nextLane) - laneStartY) > 0) {
                int climbLimit = maxClimb(surfaceKind, targetLaneSurface);
                if (fastLevel) {
                    climbLimit *= 2;
                }
                // The climb limit is only checked when the next lane's laneY exceeds the start.
                // fastLevel doubles it, and a higher step aborts with action state 8.
                if (span >> 8 > climbLimit && moveState != 4096) {
                    tryChangeState(8);
                    settleOnLane(true, false);
                    return;
                }
                // Example: with a span of 5120 (20 px), laneProgress passes it after 7 frames (7 *
                // 768 = 5376), and the overshoot of 256 carries over into a following change.
                laneProgress += 768;
                reached = laneProgress >= span ? 1 : 0;
            } else {
                laneProgress -= 768;
                reached = laneProgress <= span ? 1 : 0;
            }
            // On arrival, any leftover progress goes to a further change asked for by a held key.
            // With none, the rider is put on the new lane's ground with no vertical motion.
            if (reached != 0) {
                int overshoot = laneProgress - span;
                settleOnLane(true, true);
                moveLane(laneInputDirection(), false);
                if (targetLane != 0) {
                    laneProgress = overshoot;
                    return;
                }
                int laneTop;
                setLandingTarget(laneTop = laneSurfaceY(currentLane), laneTop);
                verticalMotion.begin(posY, 0, 0, true);
            }
            return;
        }
        settleOnLane(true, false);
    }

    /**
     * State 256 is the landing after a jump. It banks the trick sequence on its third frame,
     * continues any lane change, runs the ground checks, plays the animation queued at touchdown,
     * and returns to state 32 once that animation ends (flags[21]).
     */
    static final void handleLanding() {
        if (stateFrames == 2) {
            bankTrickScore();
        }
        jumpVelocity = 0;
        if (targetLane != 0) {
            updateLaneChange();
        }
        updateFrame(false, true, true);
        if (moveState == 1) {
            return;
        }
        if (queuedAnimation != -1 && currentAnimation != queuedAnimation) {
            playAnimation(queuedAnimation);
        }
        queuedAnimation = -1;
        if (flags[21]) {
            // The first ground frame after touchdown restores the base speed of 12544 unless
            // fastLevel is set. flags[32] makes this happen once.
            if (flags[32] && !fastLevel && horizontalMotion.speed != 12544) {
                horizontalMotion.begin(posX, 12544, 0, false);
            }
            flags[32] = false;
            setState(32);
        }
    }

    /**
     * Runs the queued air actions. While airborne, the top of actionStack starts when no action
     * plays (or when a 3 follows a 3) and canUse allows it, and the running action keeps its
     * animation up to date. On the ground the stack is emptied unless a combo window is open, and
     * a finished animation clears actionId.
     */
    static final void updateActions() {
        // Event 3 closes the combo window outside states 2, 32 and 512.
        updateCombo(3);
        if (airborne) {
            if ((actionId == 0 || actionId == 3 && queuedAction() == 3) && canUse(queuedAction())) {
                processTopCommand();
            }
            // Action 9 is the combo marker pushed by updateCombo. It plays nothing and is cleared
            // at once.
            if (actionId == 9) {
                actionId = 0;
            } else if (actionId != 0) {
                byte actionFlag = actionFlags[actionId];
                boolean onGround = flags[21];
                byte animation = -1;
                // Actions with flag 8 are held: actionHeldTime is the ticks since the action began
                // while its key stays down, and -1 once the key is up.
                if ((actionFlag & 8) != 0) {
                    if (actionKey != -1 && (keyStates[actionKey] == 1 || keyStates[actionKey] == 2)) {
                        actionHeldTime = tick - actionPressTime;
                    } else {
                        actionHeldTime = -1;
                    }
                    // Action 5 plays animation 35 while held, then 36 after release, once on the
                    // ground or at least four frames in.
                    if (actionId == 5) {
                        if (currentAnimation != 36) {
                            animation = 35;
                        }
                        if (actionHeldTime == -1 && (currentAnimation != 36 || !onGround) && (onGround || animationFrame >= 4)) {
                            animation = 36;
                        }
                    }
                }
                // Actions with flag 4 simply play their table animation.
                if ((actionFlag & 4) != 0) {
                    animation = actionAnimations[actionId];
                }
                if (animation != -1) {
                    playAnimation(animation);
                }
            }
        } else if (comboStartTick == -1) {
            // On the ground, queued actions are dropped only when comboStartTick is -1.
            while (!actionStack.empty()) {
                actionStack.pop();
            }
        }
        // Animation 35 is the held part of action 5, so reaching its end does not clear the
        // action.
        if (currentAnimation != 35 && flags[21]) {
            actionId = 0;
            actionHeldTime = -1;
        }
    }

    /**
     * Copies the twelve MIDI sounds out of the /dt data, which loadNextResource loaded just
     * before, into soundBytes and starts the sound worker. soundOffsets[k] is the sum of the first
     * k sizes, so sound 2 starts at 126 + 127 = 253 and soundOffsets[12] is the total length.
     */
    static final void initSounds() {
        try {
        // Asks for a collection before the sound block is allocated.
        System.gc();
        players = new Player[ 14 ];
        soundIsMidi = new boolean[ 14 ];
        soundOffsets = new int[ 15 ];
        int soundBlockSize = 0;
        soundOffsets[ 0 ] = 0;

            for ( int sound = 0; sound < 12; sound++ ) {
                soundIsMidi[ sound ] = true;
                soundBlockSize += SOUND_SIZES[ sound ];
                soundOffsets[ sound + 1 ] = soundBlockSize;
            }
        soundBytes = new byte[ soundBlockSize ];
        // The twelve sounds sit back to back in resourceData and are copied as one block.
        System.arraycopy( resourceData, 9054, soundBytes, 0, soundOffsets[ 12 ] );
    }
        catch ( Exception ex ) {
    }
        // soundWorker was created in run() before the first loading step calls this method.
        soundWorker.start();
    }

    /**
     * Hands a sound id to soundWorker. Requests within 150 ms of the last sound started by
     * playSound are dropped, and sounds are off entirely when option 0 is 1.
     */
    static final void requestSound( int soundId ) {
        // A value of 1 in optionValues[0] silences all sounds.
        if ( optionValues[ 0 ] == 1 ) {
            return;
        }
        // stopSound moves soundStartTime far into the past, so the first request after a stop
        // always passes.
        long soundTime = System.currentTimeMillis();
        if ( soundTime - soundStartTime >= 150L ) {
            soundWorker.enqueue( soundId );
        }
    }

    /**
     * Plays sound soundId. It stops the current sound, creates a Player over that sound's slice of
     * soundBytes, realizes it, sets full volume and starts it, then records it as currentSound
     * with its start time. When an exception is raised while the player is created, the slot is
     * cleared and true is returned without recording the sound.
     */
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
                        synchronized ( players ) {
                            if ( !isPlaying ) {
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
                    // The stream covers only this sound's bytes. This constructor puts the mark at
                    // the slice's start, so reset() stays there.
                    ByteArrayInputStream bais = new ByteArrayInputStream( soundBytes, soundOffsets[ soundId ], SOUND_SIZES[ soundId ] );
                    bais.reset();

                    synchronized ( players ) {
                        if ( !isPlaying ) {
                            // initSounds marks every sound as MIDI, so the content type is
                            // audio/midi.
                            if ( soundIsMidi[ soundId ] ) {
                                players[ soundId ] = Manager.createPlayer( bais, "audio/midi" );
                            } else {
                                players[ soundId ] = Manager.createPlayer( bais, "audio/amr" );
                            }

                            // The MIDlet instance receives the player's events.
                            players[ soundId ].addPlayerListener( cMIDlet.instance );

                            // In the Player interface, state 0 is CLOSED, 100 UNREALIZED, 300
                            // PREFETCHED and 400 STARTED. A new player is realized here and then
                            // started below.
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
                            if ( players[ soundId ].getState() != 100 ) {
                                try {
                                    players[ soundId ].start();
                                } catch ( MediaException e ) {
                                    System.out.println( "play FUCKED 880-" );
                                }
                            }
                        } else {
                            if ( players[ soundId ] != null ) {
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
        // The start time lets requestSound keep sound requests 150 ms apart.
        currentSound = soundId;
        soundStartTime = soundTime;
        return true;
    }

    /**
     * Returns start + |nextInt()| % (end - start), a value from start to end - 1 when end > start.
     * Equal bounds return start without drawing a number. randomRange(237, 239) gives 237 or 238.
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
     * Reads the level header from currentLevelRow at offset and returns the offset after it, 13
     * bytes on. Layout: text id [0] (2 bytes), three target scores, one per difficulty (2 bytes
     * each), required coins (1 byte), then text ids [1] and [3] (2 bytes each). Shorts are
     * little-endian, as readShort reads them.
     */
    static final int readHeader( int offset ) {
        byte[] data = currentLevelRow;
        int i = offset;
        levelTextIds[ 0 ] = readShort( data, i );
        i += 2;
        // offset is reused as the loop counter once i holds the read position.
        for ( offset = 0; offset < 3; offset++ ) {
            targetScores[ offset ] = readShort( data, i );
            i += 2;
        }
        requiredCoins = currentLevelRow[ i++ ];
        levelTextIds[ 1 ] = readShort( data, i );
        i += 2;
        levelTextIds[ 3 ] = readShort( data, i );
        i += 2;
        return i;
    }

    /**
     * Each block record is 5 bytes, read from stageData. Entries are appended at blockCount, which
     * is not reset here, so the 64-entry arrays fill up across calls.
     */
    static final int readBlocks( int offset ) {
        int i = offset;
        byte[] data;
        // The first byte is the record count, read unsigned into offset.
        offset = ( data = stageData )[ i++ ] & 0xff;
        for ( int j = 0; j < offset; j++ ) {
            short blockPosX = readShort( data, i );
            i += 2;
            short blockPosY = readShort( data, i );
            i += 2;
            byte group = data[ i++ ];
            blockTypes[ blockCount ] = group;
            blockX[ blockCount ] = blockPosX;
            blockY[ blockCount ] = blockPosY;
            // The block's size comes from its sprite group's bounds: maxX and maxY become the
            // width and height used for visibility and clipping.
            blockSprite.setGroup( group );
            blockSprite.computeBounds();
            blockSizes[ blockCount ][ 0 ] = ( byte )blockSprite.maxX;
            blockSizes[ blockCount ][ 1 ] = ( byte )blockSprite.maxY;
            blockCount++;
        }
        return i;
    }

    /**
     * Reads obstacle records from currentLevelRow into obstacleEntries: a count byte, then 5 bytes
     * per record (x short, y short, type byte). Each obstacle gets the lane whose ground lies
     * nearest its bottom, so groundLines must already exist; loadLevel builds them before calling
     * this. Returns the offset after the records.
     */
    static final int readObstacles( int offset ) {
        int j = offset;
        byte[] data = currentLevelRow;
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

                if ( ( tileHeight = groundYAt( targetX << 8, LANE_CODES[ dir ] ) ) == -1 ) {
                    continue;
                }
                // Ground heights are compared in whole pixels.
                tileHeight >>= 8;

                int dist = targetY + obstacleBounds[ obstacleType ][ 3 ] - tileHeight;
                if ( dist < 0 ) {
                    dist = -dist;
                }
                if ( dist < bestDist ) {
                    bestDist = dist;
                    bestDir = dir;
                    bestHeight = tileHeight;
                }
            }

            if ( isSpecialCell( obstacleType ) || ( obstacleTypeFlags[ obstacleType ] & 1 ) == 1 ) {
                obstacleY[ record ] = ( short )( targetY - bestHeight );
            }
            if ( bestDir == -1 || bestDir == 0 ) {
                bestDir = 1;
            }

            /**
             * Records beyond 256 entries are skipped, and the x limit matches the 21-bit field of
             * the packing.
             */
            if ( targetX >= 0x1fffff || obstacleEntryCount >= 256 )
                continue;
            obstacleY[ obstacleEntryCount ] = targetY;
            // type, direction and x position packed into one entry
            obstacleEntries[ obstacleEntryCount++ ] = obstacleType << 25 | bestDir << 21 | targetX;
        }

        return j;
    }

    /**
     * Reads the level's pickup items from currentLevelRow after clearing all 24 slots, and returns
     * the offset after them. Each item has an x (short), a height above ground (byte), a packed
     * byte, its requirement bytes, an options byte, an optional marker x (short) and a score byte.
     */
    static final int readEnemies( int offset ) {
        int i = offset;
        byte[] data;
        data = currentLevelRow;
        for ( offset = 0; offset < 24; offset++ ) {
            itemCollectTick[ offset ] = -1;
            markerX[ offset ] = -1;
            markerY[ offset ] = -1;
            itemPoints[ offset ] = 0;

            itemFlags[ offset ] = 0;
        }

        countedCoins = ( byte )( badItems = 0 );
        // The collected list names slots of the level that was left, so it starts empty.
        collectedCount = 0;
        levelItemCount = data[ i++ ] & 0xff;
        for ( offset = 0; offset < levelItemCount; offset++ ) {
            short attackX = readShort( data, i );
            i += 2;
            itemPosX[ offset ] = attackX;
            // j is how far above its lane's ground the item floats, in pixels.
            int j = data[ i++ ] & 0xff;
            int packed;
            // Packed byte: bits 0 to 2 are the lane index, bit 3 makes a coin (flag 0x20 on top of
            // base flag 2, 34 = 2 | 32), bit 4 sets flag 0x40, and bits 5 to 7 give the number of
            // requirement bytes.
            int k = ( packed = data[ i++ ] & 0xff ) & 7;
            itemLanes[ offset ] = ( byte )( k >> 0 );
            short flagBits = 2;
            if ( ( packed & 8 ) != 0 ) {
                flagBits = 34;
            }
            if ( ( packed & 0x10 ) != 0 ) {
                flagBits |= 0x40;
            }
            // When no tile is found, itemPosY and itemGroundY keep whatever they held before.
            if ( ( k = groundYAt( attackX << 8, LANE_CODES[ itemLanes[ offset ] ] ) ) != -1 ) {
                itemPosY[ offset ] = ( short )( ( k >> 8 ) - j );
                itemGroundY[ offset ] = ( short )( k >> 8 );
            }
            int count = ( packed & 0xe0 ) >> 5;
            // Each requirement array starts with its own count, the layout checkCondition reads.
            itemRequirements[ offset ] = new byte[ count + 1 ];
            itemRequirements[ offset ][ 0 ] = ( byte )count;
            System.arraycopy( currentLevelRow, i, itemRequirements[ offset ], 1, count );
            i += count;
            // kind is 1 for requirement codes 19 or 20, and 2 for 13 to 18 or -2 (any track
            // trick). The first match wins. drawItemDrops adds the kind to the marker frame.
            int kind = 0;
            for ( k = 1; k <= count; k++ ) {
                byte trait;
                if ( ( trait = itemRequirements[ offset ][ k ] ) == 20 || trait == 19 ) {
                    kind = 1;
                    break;
                }
                if ( ( trait >= 13 && trait <= 18 ) || trait == -2 ) {
                    kind = 2;
                    break;
                }
            }
            itemKinds[ offset ] = ( byte )kind;
            // Options byte: bit 0 makes a checkpoint item (flag 8), bit 1 says a marker x follows,
            // bit 2 sets flag 1 (no sound, sprite or label), and bit 3 makes the requirements
            // ordered (flag 0x80).
            byte options;
            if ( ( ( options = currentLevelRow[ i++ ] ) & 1 ) == 1 ) {
                flagBits |= 8;
            }
            if ( ( options & 2 ) == 2 ) {
                short power = readShort( data, i );
                i += 2;
                markerX[ offset ] = power;
            }
            // The score byte counts hundreds, so 5 gives 500 points.
            byte scoreByte = currentLevelRow[ i++ ];
            itemPoints[ offset ] = ( short )( ( scoreByte & 0xff ) * 100 );
            if ( ( options & 4 ) != 0 ) {
                flagBits |= 1;
            }
            if ( ( options & 8 ) != 0 ) {
                flagBits |= 0x80;
            }
            itemFlags[ offset ] = flagBits;
        }
        return i;
    }

    /**
     * Reads respawn ranges from currentLevelRow: a count byte, then three shorts each, a first
     * column, a last column and the x to respawn at, as updateSegmentMove uses them. respawnPoints
     * holds up to 24 ranges.
     */
    static final int readPaths( int offset ) {
        int j = offset;
        byte[] data = currentLevelRow;
        pathCount = offset = data[ j++ ] & 0xff;
        for ( int rIndex = 0; rIndex < offset; rIndex++ ) {
            for ( int point = 0; point < 3; point++ ) {
                respawnPoints[ rIndex ][ point ] = readShort( data, j );
                j += 2;
            }
        }
        return j;
    }

    /**
     * Closes and forgets the playing Player and sets soundStartTime far into the past, so
     * requestSound's 150 ms gate lets the next request through. Exceptions are ignored.
     */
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
            soundStartTime = -1000000L;
        } catch ( Exception e ) {
        }
    }

    /**
     * Starts or ends a ground manual: state 1024 from key 3 or 2048 from left. A second press of
     * the same manual within two frames ends it, 1024 into state 1 and 2048 by braking and
     * banking. A first press from state 32, 256 or 8192 (0x2120) starts it, and during state 4 it
     * is stored in queuedKey to fire on landing.
     */
    static final void startManual( int trickState ) {
        // No manual in the finish zone (flags[26]) or while stopped.
        if ( ( flags[ 26 ] ) || ( horizontalMotion.speed == 0 ) )
            return;
        // Trick state 2048 is handled with mode 29 and trick state 1024 with mode 30.
        int trickMode = 30;
        if ( trickState == 2048 ) {
            trickMode = 29;
        }
        if ( trickState == moveState ) {
            // sincePress < 0 covers screenFrames having been reset below trickPressTime, and -1 means no
            // press is pending.
            int sincePress = ( int )( screenFrames - trickPressTime );
            // a second press within two ticks counts as a double press
            if ( trickPressTime == -1L || sincePress < 0 || sincePress > 2 ) {
                trickPressTime = screenFrames;
            } else {
                if ( trickState == 1024 ) {
                    setState( 1 );
                    resetState();
                } else if ( trickState == 2048 ) {
                    shiftGear( -1 );
                    bankTrickScore();
                }
                resetState();
                trickPressTime = -1L;
            }
            return;
        }
        if ( targetLane == 0 ) {
            boolean canStart = false;
            if ( ( moveState & 0x2120 ) != 0 ) {
                if ( currentAnimation != 15 ) {
                    canStart = true;
                }

            } else if ( ( moveState == 4 ) && ( queuedKey == 0 ) ) {
                if ( trickState == 1024 ) {
                    queuedKey = 3;
                } else {
                    queuedKey = 4;
                }
                queuedKeyMoveState = 256;
            }
            if ( canStart ) {
                actionId = 0;
                trickPressTime = screenFrames;
                setState( trickState );
                // 0x3100 equals 12544, the speed that landing and lane slides also return to.
                if ( ( !fastLevel ) && ( horizontalMotion.speed != 0x3100 ) ) {
                    horizontalMotion.begin( posX, 12544, horizontalMotion.acceleration, false );
                }
                setAnimation( trickMode, true, true, false, 0 );
                // Each manual records its own trick code, 20 or 19, in the sequence. Only 2048
                // flashes sparks.
                if ( trickState == 1024 ) {
                    addAction( 20 );

                } else {
                    startFlash( 0 );
                    addAction( 19 );
                }
                // Jumping out of a manual starts from the weakest launch.
                jumpVelocity = jumpVelocities[ 0 ];
            }
        }
    }

    /**
     * Appends an action code to trickSequence (32 slots ended by the first -1) and updates
     * comboPoints. The first action of a sequence opens it (flags[30]) after clearing the previous
     * one, and a full sequence ignores new codes.
     */
    static final void addAction( int action ) {
        int comboCount = 0;
        int slot;
        // slot ends at the first free entry, and comboCount counts the earlier codes other than 0
        // and 11.
        for ( slot = 0; slot < 32; slot++ ) {
            if ( trickSequence[ slot ] == -1 ) {
                break;
            }
            if ( ( trickSequence[ slot ] != 11 ) && ( trickSequence[ slot ] != 0 ) ) {
                comboCount++;
            }
        }

        if ( slot == 32 ) {
            return;
        }
        // The first action of a sequence clears the running cost and input. collectedPoints is saved first
        // and put back, because resetInput may clear it.
        if ( !flags[ 30 ] ) {
            hintTextId = -1;
            int savedLabelCount = 0;
            if ( collectedPoints > 0 ) {
                savedLabelCount = collectedPoints;
            }
            comboPoints = 0;
            resetInput();
            if ( savedLabelCount != 0 ) {
                collectedPoints = savedLabelCount;
                countedCollectedPoints = 0;
            }
            trickNameTimer = -1;
            flags[ 30 ] = true;
        }
        trickSequence[ slot ] = ( byte )action;

        // Actions 9, 10 and 11 never extend the combo. comboCount counts the queued actions other
        // than 0 and 11. For example, with two such actions queued the timer gets 3 and the cost adds
        // COMBO_BONUS_POINTS[2]. The lookup is capped at index 3.
        if ( ( comboCount != 0 ) && ( action != 11 ) && ( action != 9 ) && ( action != 10 ) ) {
            comboDisplay[ 0 ] = tick;
            comboDisplay[ 1 ] = ( 2 + comboCount ) - 1;
            if ( comboCount > 3 )
                comboCount = 3;
            comboPoints += COMBO_BONUS_POINTS[ comboCount ];
            if ( comboCount == 1 ) {
                stats[ 3 ]++;
            }
        }
    }

    /**
     * Starts three spark lines at (startX + particleParams[7], startY) in 8.8. Each has the shared
     * velocity plus random jitter and a random start delay below maxDelay ticks, and
     * drawParticleLines then moves them. The x axis gets acceleration 0 and the y axis 0x7e00
     * (32256), the value startJump gives verticalMotion.
     */
    static final void launchSparks( int startX, int startY, int velocityX, int velocityY, int jitter, int maxDelay ) {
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
                particleMotions[ spark ][ axis ].begin( particleParams[ 2 + axis ], particleParams[ 4 + axis ], axis * 0x7e00, true );
                // A later startTime holds the spark back, and drawParticleLines skips it while its
                // elapsed time is negative.
                particleMotions[ spark ][ axis ].startTime += delay;
            }

        }
    }

    /**
     * Allocates the screen buffer and every fixed-size table before any level is read. 140x120
     * pixels is 14 x 12 tiles of 10 px, the ring that drawTileRegion wraps with x % 14 and y % 12.
     * Panel tables hold 256 panels and 600 columns, and item tables hold 24 items.
     */
    private static void initBuffers() {
        screenBuffer = Image.createImage( 140, 120 );
        bufferGraphics = screenBuffer.getGraphics();
        tileSetImages = new Image[ 3 ];
        seeThroughTerrain = new byte[ 32 ];
        gridPanelLayouts = new byte[ 256 ];
        sceneryPanelLayouts = new byte[ 256 ];
        gridPanelX = new short[ 256 ];
        gridPanelY = new short[ 256 ];
        sceneryPanelX = new short[ 256 ];
        sceneryPanelY = new short[ 256 ];
        gridPanelByColumn = new byte[ 600 ];
        sceneryPanelByColumn = new byte[ 600 ];
        // Progress holds 18 levels by 3 difficulties (54 bytes) and best scores hold 18 two-byte
        // values (36 bytes), the record sizes that writeRecords saves.
        levelProgress = new byte[ 54 ];
        levelBestScores = new byte[ 36 ];
        optionValues = new byte[ 4 ];
        blockX = new short[ 64 ];
        blockY = new short[ 64 ];
        blockTypes = new byte[ 64 ];
        blockSizes = new byte[ 64 ][];

        for ( int i = 0; i < 64; i++ ) {
            blockSizes[ i ] = new byte[ 2 ];
        }

        // Up to 32 blocks and 32 obstacles can be visible at once.
        visibleBlocks = new int[ 32 ];
        visibleObstacles = new short[ 32 ];

        respawnPoints = new short[ 24 ][];

        for ( int i = 0; i < 24; i++ ) {
            respawnPoints[ i ] = new short[ 3 ];
        }

        levelTextIds = new short[ 5 ];
        itemPosX = new short[ 24 ];
        itemPosY = new short[ 24 ];
        itemGroundY = new short[ 24 ];
        itemLanes = new byte[ 24 ];
        itemScreenX = new byte[ 24 ];
        itemScreenY = new byte[ 24 ];
        itemCollectTick = new int[ 24 ];
        itemKinds = new byte[ 24 ];
        itemFlags = new short[ 24 ];
        itemRequirements = new byte[ 24 ][];
        markerX = new int[ 24 ];
        markerY = new short[ 24 ];
        markerFrames = new byte[ 24 ];
        itemPoints = new short[ 24 ];
        collectedItems = new byte[ 32 ];
        visibleMarkers = new short[ 8 ];
        checkpointPhotos = new short[ 40 ];
        tipsShown = new boolean[ 20 ];
        laneGroundY = new int[ 6 ];
    }

    /**
     * Actions are accepted only while moveState has bit 1 or bit 2 set. The newest action goes to
     * index 0 of the stack.
     */
    static final boolean pushAction( byte action, int keyIndex ) {
        if ( ( moveState & 6 ) != 0 ) {
            // Within two frames of landing while still rising, no action starts and animation 15
            // is queued for touchdown instead.
            if ( framesToLanding != -1 && framesToLanding <= 2 ) {
                if ( verticalMotion.speed < 0 ) {
                    queuedAnimation = 15;
                    return false;
                }
            }
            // Action 7 (left held) only continues an animation: after 38 runs out it plays as 7,
            // after 39 it becomes 8 (once), and any other animation refuses it.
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
            // Action 5 is accepted once per stack and not straight after trick code 12.
            if ( action == 5 ) {
                for ( int i = 0; i < actionStack.size(); i++ ) {
                    if ( ( (Byte) actionStack.elementAt( i ) ).byteValue() == 5 ) {
                        return false;
                    }
                }
                int i;
                for ( i = 0; i < 32; i++ ) {
                    if ( trickSequence[ i ] == -1 ) {
                        break;
                    }
                }
                if ( i > 0 && trickSequence[ i - 1 ] == 12 ) {
                    return false;
                }
            }
            // insertElementAt(0) puts the action at the bottom, while peek and pop read the last
            // element, so key actions come out in press order.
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

    /**
     * Copies the region of screenBuffer that starts at (srcX, srcY) to the screen at (x, y), width
     * by height, by clipping a shifted draw of the whole buffer.
     */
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
        // The view's left edge is doubleViewLeft / 2 and its top is viewTopY.
        int xPos = doubleViewLeft >> 1;
        int yPos = viewTopY;
        if ( backgroundJolt ) {
            // A black bar of joltY rows is filled at the unshifted top edge, so the shifted image
            // leaves no stale pixels there.
            if ( joltY > 0 ) {
                screenGraphics.setColor( 0 );
                screenGraphics.setClip( 0, yPos, 128, joltY );
                screenGraphics.fillRect( 0, yPos, 128, joltY );
            }
            if ( flags[ 2 ] ) {
                // On blink frames the jolt shifts the image left. Otherwise it shifts it right and
                // down.
                xPos -= joltX;
            } else {
                xPos += joltX;
                yPos += joltY;
            }
        }
        // the tiled background wraps around, so it is drawn in four pieces
        drawClipped( xPos, yPos, scrollX, scrollY, leftWidth, topHeight );
        drawClipped( xPos, yPos + topHeight, scrollX, 0, leftWidth, bottomHeight );
        drawClipped( xPos + leftWidth, yPos, 0, scrollY, rightWidth, topHeight );
        drawClipped( xPos + leftWidth, yPos + topHeight, 0, 0, rightWidth, bottomHeight );
    }

    /**
     * Sets up the rider for a level. The first call also builds the hit box, the trick sequence,
     * the air-action table (flag bits and animation per action id) and the motion objects. Every
     * call then puts the rider at x 60 px (0x3c00) on lane index 3 (code 6) in state 32 and clears
     * score and stats.
     */
    static final void initGame( boolean firstCall ) {
        if ( firstCall ) {
            riderHitBox = new byte[ 4 ];
            riderHitBox[ 0 ] = -5;
            riderHitBox[ 1 ] = -5;
            riderHitBox[ 2 ] = 5;
            riderHitBox[ 3 ] = -3;
            trickSequence = new byte[ 32 ];
            resetInput();
            actionAnimations = new byte[ 13 ];
            actionFlags = new byte[ 13 ];
            // Flag bits read by the code: 4 plays the given animation, 8 keeps the action going
            // while its key is held, and 0x20 makes canUse wait for the MIN_RISE_BY_JUMP height.
            setActionInfo( 1, 34, 0 );

            setActionInfo( 9, 2, 0 );
            setActionInfo( 3, 36, 31 );
            setActionInfo( 4, 36, 32 );
            setActionInfo( 5, 40, 35 );
            setActionInfo( 6, 36, 38 );
            setActionInfo( 7, 36, 39 );
            setActionInfo( 8, 36, 39 );
            setActionInfo( 10, 36, 40 );
            setActionInfo( 11, 36, 41 );
            setActionInfo( 12, 36, 42 );

            horizontalMotion = new Interpolator();
            verticalMotion = new Interpolator();

            // Crashes are allowed from the start.
            flags[ 18 + 1 ] = true;

            particleMotions = new Interpolator[ 3 ][];
            particleParams = new int[ 8 ];
            for ( int spark = 0; spark < 3; spark++ ) {
                particleMotions[ spark ] = new Interpolator[ 2 ];
                particleMotions[ spark ][ 0 ] = new Interpolator();
                particleMotions[ spark ][ 1 ] = new Interpolator();
            }

            // dataTables must already be filled, which run() does before its loop.
            trickPoints = dataTables[ 3 ];
        }
        // The position restarts with no speed. The roll-in of state 32768 and startJump give it
        // motion later.
        horizontalMotion.begin( 0x3c00, 0, 0, false );
        posX = 0x3c00;
        currentLaneCode = 6;
        currentLane = 3;
        moveState = 32;
        queuedAnimation = -1;
        laneProgress = 0;
        setTargetLane( 0 );

        flags[ 18 + 6 ] = false;
        backgroundJolt = false;
        comboPoints = 0;
        levelScore = 0;
        drawnScore = -1;
        comboPoints = 0;
        countedCollectedPoints = 0;
        collectedPoints = 0;
        trickNameTimer = -1;
        surfaceHitTime = -1L;
        hintTextId = -1;
        lifeLostTimer = -1;
        // Result rows 0 to 6 restart. Row 6 starts at 10 and each crash or damaging landing takes
        // one off.
        for ( int stat = 0; stat < 7; stat++ ) {
            stats[ stat ] = 0;
        }

        stats[ 6 ] = 10;
        flags[ 32 + 2 ] = false;
    }

    /**
     * When an action is refused, a retry is scheduled through queuedKey 5 with a short
     * queuedKeyMoveState, but only if no phase is pending.
     */
    static final boolean canAct() {
        // 0xc8 covers states 8, 64 and 128.
        if ( airborne && ( moveState & 0xc8 ) == 0 ) {
            if ( moveState == 2 && stateFrames <= 2 ) {
                return false;
            } else if ( actionId == 0 ) {
                return true;
            } else if ( animationFrame >= riderSprite.totalDuration() - 1 ) {
                return true;
            } else if ( queuedKey == 0 ) {
                queuedKey = 5;
                queuedKeyMoveState = 4;
            }
        } else if ( moveState == 0x200 && queuedKey == 0 ) {
            queuedKey = 5;
            queuedKeyMoveState = 2;
        }
        return false;
    }

    /**
     * Whether air action kind may start now: never for kind 0 or below, kind 9 only in state 2,
     * anything in state 4, and otherwise only once the rider has risen far enough for the launch
     * that started the jump.
     */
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
            // type is the launch rank: 0 for the weakest velocity, 1 for the middle one, 2 for
            // -15833 or stronger.
            if ( ( launchVelocity = verticalMotion.velocity ) != -10719 ) {
                if ( launchVelocity == -13325 ) {
                    type = 1;
                } else if ( launchVelocity <= -15833 ) {
                    type = 2;
                }
            }
            // Actions with flag 0x20 map the type through MIN_RISE_BY_JUMP.
            if ( ( actionFlags[ kind ] & 0x20 ) != 0 ) {
                type = MIN_RISE_BY_JUMP[ type ];
            }
            // Use is refused only while the rider is still rising and has risen fewer whole pixels
            // than type.
            if ( ( verticalMotion.start - posY ) >> 8 < type && verticalMotion.speed < 0 ) {
                return false;
            } else {
                return true;
            }
        }

    }

    /**
     * Clears the trick sequence and queued actions, drops unbanked points, makes the items
     * collected since the last release collectable again (releaseSlots) and stops the running
     * action.
     */
    static final void resetState() {
        resetInput();
        comboPoints = 0;
        releaseSlots();
        actionId = 0;
    }

    /**
     * Works out whether the level counts as passed (levelPassed) and, with save, stores the best
     * score and progress and picks the result dialog. From the level-select page (flags[10])
     * beating the stored best is the pass. Otherwise the coin and score requirement of the chosen
     * difficulty is, or flags[16].
     */
    static final void recordLevelResult( boolean save ) {
        int resultSlot = 3;
        int levelIndex = findIndexByCode( currentLevel );
        int difficulty = optionValues[ 2 ];
        int storedBest = levelBest( currentLevel );
        // Scores are stored as two big-endian bytes, so they are clamped to 0..65535 first.
        if ( save && levelScore > storedBest ) {
            if ( levelScore < 0 ) {
                levelScore = 0;
            }
            if ( levelScore > 65535 ) {
                levelScore = 65535;
            }
            levelBestScores[ levelIndex * 2 ] = ( byte )( ( levelScore & 0xff00 ) >> 8 );
            levelBestScores[ levelIndex * 2 + 1 ] = ( byte )( levelScore & 0xff );
        }

        if ( flags[ 10 ] ) {
            if ( save ) {
                dialogId = -5;
            }
            // levelPassed drives chooseNextLevel and the pass sound in updateFinish.
            levelPassed = 0;
            if ( levelScore > storedBest ) {
                levelPassed = 1;
                if ( save ) {
                    dialogId = -4;
                }
            }
            if ( save ) {
                flags[ 16 ] = false;
                writeRecords( true );
            }
        } else {
            if ( flags[ 16 ] || meetsRequirement( requiredCoins, targetScores[ difficulty ] ) ) {
                if ( save ) {
                    resultSlot = 1;
                    // levelProgress holds 18 entries per difficulty. 54 bytes give three difficulties,
                    // and levelBestScores holds 18 two-byte scores.
                    levelProgress[ levelIndex + difficulty * 18 ] |= 1;
                }
                levelPassed = 1;
            } else {
                levelPassed = 0;
            }
            if ( save ) {
                flags[ 16 ] = false;
                writeRecords( true );
                dialogId = levelTextIds[ resultSlot ];
            }
        }
    }

    /**
     * Returns true when the player's hitbox at (x, y), in 8.8 fixed point like posX, touches an
     * obstacle on the given layer. hitObstacle keeps the index into visibleObstacles of the last
     * obstacle hit, or -1. A box hit returns at once, while a flag-2 obstacle only records its
     * index and the loop goes on.
     */
    static final boolean checkObstacleHit(int x, int y, int layer, boolean updateMultiplier)
    {
        // boxMask is passed to getPartBounds to choose which sprite parts count. It changes for
        // obstacles reached from a lower layer.
        int boxMask = 240;
        hitTestSprite = obstacleSprite;
        if (updateMultiplier)
        {
            scoreMultiplier = 1;
        }
        hitObstacle = -1;
        for (short index = 0; index < visibleObstacleCount; index++)
        {
            short id;
            unpackObstacle(id = visibleObstacles[index]);
            // An obstacle counts when it stands on the tested lane, or for type flag 1 when one of
            // the two lanes below it is the tested one.
            int onLayer = layer == LANE_CODES[entryLane] ? 1 : 0;
            if ((entryFlags & 1) != 0)
            {
                // Also accept the obstacle when it sits on one of the two layers below
                for (int step = 1; step <= 2; step++)
                {
                    int lowerLayer;
                    if ((lowerLayer = entryLane - step) > 0)
                    {
                        if (step == 2)
                        {
                            boxMask = 15;
                        }
                        if (hitTestSprite.getPartBounds(entryType, 0, 3840, 0) != null && layer == LANE_CODES[lowerLayer])
                        {
                            boxMask = 3840;
                            onLayer = 1;
                            break;
                        }
                    }
                }
            }
            if (onLayer != 0)
            {
                int left = entryX;
                byte frame = entryType;
                // Ramps are hit by range only: the rider's column plus 13 falls within the
                // lead-in, skip and profile span.
                if (entryFlags == 2)
                {
                    int px = (posX >> 8) + 13;
                    int width = obstacleProfiles[frame].length + 13 + 4;
                    if (px >= left && px < left + width)
                    {
                        hitObstacle = index;
                    }
                }
                else if ((entryFlags & 0x10) != 0 && (!flags[36] || (entryFlags & 0x40) == 0))
                {
                    int boxX = left;
                    short boxY = obstacleY[id];
                    if (updateMultiplier && scoreMultiplier == 1)
                    {
                        int px = posX >> 8;
                        hitTestSprite.setGroup(entryType);
                        hitTestSprite.computeBounds();
                        int spriteWidth = hitTestSprite.width;
                        // The multiplier window runs from 20 px before the obstacle's left edge to
                        // 20 px past left plus the sprite width.
                        int rangeStart = left - 20;
                        int rangeEnd = left + spriteWidth;
                        rangeEnd += 20;
                        if (px >= rangeStart && px < rangeEnd)
                        {
                            // Outside a trick and outside state 128 the multiplier stays 1.
                            // Otherwise it comes from dataTables[4] for this obstacle frame.
                            if (!airborne && moveState != 128)
                            {
                                scoreMultiplier = 1;
                            }
                            else
                            {
                                scoreMultiplier = dataTables[4][entryType];
                            }
                        }
                    }
                    byte[] box;
                    for (int part = 0; part < 8 && (box = hitTestSprite.getPartBounds(frame, 0, boxMask, part)) != null; part++)
                    {
                        // Rider box at (x, y) in pixels, shifted by hitBoxOffsetY, against the
                        // obstacle part at its stored x and obstacleY.
                        if (boxesOverlap(riderHitBox, x >> 8, (y >> 8) + hitBoxOffsetY, box, boxX, boxY))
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

    /**
     * Requests a state change unless the rider is already falling (states 4, 8 and 16), so a
     * running fall is not restarted. -1 asks only whether to start falling: with no lane change, a
     * drop of 5 px or more (10 on fast levels) or state 2 leads to state 8. New states other than
     * 4 set flags[27], which still allows a jump.
     */
    static final void tryChangeState(int state)
    {
        flags[27] = false;
        if (state == -1)
        {
            if (targetLane != 0)
            {
                return;
            }
            if (landingY - posY >> 8 >= 5 * (fastLevel ? 2 : 1) || moveState == 2)
            {
                tryChangeState(8);
            }
            return;
        }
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

    /**
     * Handles the finish line, which lies 200 px before the level's end. Within 10 px of it
     * flags[34] freezes the camera. On reaching it, or stopping in that zone, the first call locks
     * tricks and, on the ground, enters state 65536 and checks the result without saving. Stage 3
     * waits 30 frames for stage 4, which stops the rider and saves the result. Leaving the zone
     * resets finishStage.
     */
    static final void updateFinish()
    {
        if (moveState == 1)
        {
            return;
        }
        // 51200 >> 8 is 200, so the finish line is 200 px before levelWidth. flags[34] is raised
        // within the 10 px (2560) before it.
        int finishX = levelWidth - 51200;
        if (posX >= finishX - 2560)
        {
            flags[34] = true;
            if (posX >= finishX || horizontalMotion.speed == 0)
            {
                if (finishStage == 0)
                {
                    onFinishLine();
                    if (!airborne && moveState != 65536)
                    {
                        prepareFinish();
                        setState(65536);
                        recordLevelResult(false);
                        if (levelPassed != 0)
                        {
                            requestSound(5);
                        }
                    }
                    else
                    {
                        // In the air the rider is only stopped, and the finish is retried on later
                        // frames.
                        horizontalMotion.begin(posX, 0, 0, false);
                    }
                }
                else if (finishStage == 3)
                {
                    if (screenFrames > 29L)
                    {
                        finishStage = 4;
                        screenFrames = 0L;
                    }
                }
                else if (finishStage == 4)
                {
                    horizontalMotion.begin(posX, 0, 0, false);
                    verticalMotion.begin(posY, 0, 0, true);
                    recordLevelResult(true);
                }
            }
            return;
        }
        finishStage = 0;
    }

    /**
     * Collects the pickups the rider touches. Each item that is not collected or hidden, lies on
     * the rider's lane (or lane index 2 during any lane change) and is inside the 128x104 view is
     * box-tested against the rider in view coordinates, and is collected if checkCondition allows.
     */
    static final void checkPickups()
    {
        if (moveState == 1)
        {
            return;
        }
        int viewLeft;
        int viewRight = (viewLeft = cameraX >> 8) + 128;
        int viewTop;
        int viewBottom = (viewTop = cameraY >> 8) + 104;
        for (int index = 0; index < levelItemCount; index++)
        {
            short px = itemPosX[index];
            short py = itemPosY[index];
            byte layer = itemLanes[index];
            int frame = 0;
            if ((itemFlags[index] & 8) != 0)
            {
                frame = 1;
            }
            if (itemCollectTick[index] == -1 && (itemFlags[index] & 4) == 0 && (LANE_CODES[layer] == currentLaneCode || layer == 2 && targetLane != 0) && px >= viewLeft && px < viewRight
                    && py >= viewTop && py < viewBottom)
            {
                int screenX = px - viewLeft;
                int screenY = py - viewTop;
                byte[] pickupBox = pickupSprite.getPartBounds(frame, 0, 240, 0);
                // The rider's box comes from the current frame's bounds, so it follows the
                // animation.
                byte[] playerBox = new byte[4];
                riderSprite.computeBounds();
                playerBox[0] = (byte) riderSprite.minX;
                playerBox[1] = (byte) riderSprite.minY;
                playerBox[2] = (byte) riderSprite.maxX;
                playerBox[3] = (byte) riderSprite.maxY;
                if (boxesOverlap(pickupBox, screenX, screenY, playerBox, (posX >> 8) - viewLeft, (posY >> 8) - viewTop) && checkCondition(index))
                {
                    collectItem(index);
                }
            }
        }
    }

    /**
     * Picks the trick for the coming track from this frame's keys: the first table entry whose key
     * was just pressed or released. Trick 3 also answers key 9. An earlier choice is kept.
     */
    static final void findActiveSlot()
    {
        if (trickIndex > -1)
        {
            return;
        }
        byte[] states = keyStates;
        for (int index = 0; index < trickKeys.length; index++)
        {
            byte item;
            if ((item = trickKeys[index]) != -1 && (states[item] == 1 || states[item] == 3 || item == 2 && (states[9] == 1 || states[9] == 3)))
            {
                trickIndex = index;
                return;
            }
        }
    }

    /**
     * Pass test: at least minCollected coins, a score of minScore or more, and badItems exactly 0.
     */
    static final boolean meetsRequirement(int minCollected, int minScore)
    {
        if (countedCoins >= minCollected && levelScore >= minScore && badItems == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Ground y in 8.8 of lane index layer at posX: the value sampleLaneGround cached, or a fresh
     * groundYAt lookup when that lane was not sampled (-1).
     */
    static final int laneSurfaceY(int layer)
    {
        int height;
        if ((height = laneGroundY[layer]) == -1)
        {
            return groundYAt(posX, LANE_CODES[layer]);
        }
        return height;
    }

    /**
     * Chooses a loading tip for the current level's group and splits its text into tipType,
     * tipFrame, tipTitle and tipText for drawTip. Up to rangeEnd - rangeStart draws try to avoid a
     * tip already shown, and the chosen tip is marked as shown either way.
     */
    static final void pickTip()
    {
        int rangeStart;
        int rangeEnd;
        if (currentLevel >= 1 && currentLevel <= 3)
        {
            rangeStart = 0;
            rangeEnd = 3;
        }
        else if (currentLevel >= 4 && currentLevel <= 5)
        {
            rangeStart = 4;
            rangeEnd = 7;
        }
        else if (currentLevel >= 6 && currentLevel <= 7)
        {
            rangeStart = 8;
            rangeEnd = 10;
        }
        else if (currentLevel >= 100 && currentLevel <= 101)
        {
            rangeStart = 11;
            rangeEnd = 14;
        }
        else if (currentLevel >= 102 && currentLevel <= 103)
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
            // randomRange excludes its end, so the + 1 makes rangeEnd possible.
            tip = randomRange(rangeStart, rangeEnd + 1);
            tries++;
        }
        while (tipsShown[tip] && tries < rangeEnd - rangeStart);
        tipsShown[tip] = true;
        // Each tip has two texts: its title line at 191 + 2 * tip and its body at the next id,
        // joined with '#'.
        int textId = 191 + tip * 2;
        String tipString;
        (tipString = new StringBuffer().append(getText(textId)).append("#").append(getText(textId + 1)).toString()).trim();
        // Layout: type char, frame number, a space, the title, '#', then the body text
        tipType = tipString.charAt(0);
        int spaceIndex = tipString.indexOf(" ");
        String number = tipString.substring(1, spaceIndex);
        try
        {
            tipFrame = Integer.parseInt(number);
        }
        catch (NumberFormatException error)
        {
            // A frame number that does not parse falls back to frame 45.
            tipFrame = 45;
        }
        int hashIndex = tipString.indexOf("#");
        tipTitle = tipString.substring(spaceIndex + 1, hashIndex);
        tipText = tipString.substring(hashIndex + 1, tipString.length());
        tipDrawn = false;
    }

    /**
     * Forgets every key's state and tap and drops any queued key. keysHeld and the edge masks are
     * left as they are.
     */
    protected final void clearKeyStates()
    {
        queuedKey = 0;
        queuedKey = 0;
        for (int index = 0; index < 19; index++)
        {
            keyTapped[index] = false;
            keyStates[index] = 0;
        }
    }

    /**
     * Fills the whole 128x128 display with colour.
     */
    static final void clearScreen(int color)
    {
        screenGraphics.setColor(color);
        resetClip();
        screenGraphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Limits value to min..max. With min > max the result is max.
     */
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
        // Field 3 is bits 10 to 13 (surface kind), field 1 bits 6 to 9 (lane code), field 2 bits 0
        // to 5. Any other field number gives 0.
        if (3 == field)
        {
            return (byte) ((tileWord & 0x3c00) >> 10);
        }
        if (1 == field)
        {
            return (byte) ((tileWord & 0x3c0) >> 6);
        }
        if (2 == field)
        {
            return (byte) (tileWord & 0x3f);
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
        // The tests only fail when the smaller right edge lies strictly left of the larger left
        // edge, so touching edges count as an overlap.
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

    /**
     * Returns the height in pixels from the layout's top of the first row in the left (side 0) or
     * right (side 1) edge column whose tile has lane code 8 in its upper or lower half, and 0 when
     * none does. loadLevel uses both edges to stack grid panels so that lane 8's ground continues
     * across panel joins.
     */
    static final int findMarkerRow(int layer, byte side)
    {
        byte width = gridLayoutCols[layer];
        byte height = gridLayoutRows[layer];
        int column = side == 0 ? 0 : width - 1;
        for (int row = 0; row < height; row++)
        {
            byte tile;
            if ((tile = gridLayoutSurfaceCells[layer][column + row * width]) != -1)
            {
                // The side picks the left or right word, and offsets 0 and 2 pick the upper and
                // lower half, matching loadLevel's indexing.
                int wordIndex = (tile & 0xff) * 4 + side;
                for (int offset = 0; offset < 4; offset += 2)
                {
                    tileWord = tileWords[wordIndex + offset];
                    if (tileField(1) == 8)
                    {
                        return row * 10;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Adds this frame's trick points to comboPoints from the last code in trickSequence. Air
     * tricks (0 to 12) score once each, track tricks (13 to 18) on every frame of state 128, and
     * manual codes (19 and up) on every frame of a manual. Points from newly collected pickups are
     * added too.
     */
    static final void updateScore()
    {
        int queued = 0;
        for (int index = 0; index < 32; index++)
        {
            if (trickSequence[index] != -1)
            {
                queued++;
            }
        }
        if (queued > 0)
        {
            byte trick;
            if ((trick = trickSequence[queued - 1]) <= 12)
            {
                // Tricks 0-12 score once per new queue length. This compares with drawnTrickCount
                // before drawTrickName updates it.
                if (drawnTrickCount != queued)
                {
                    lastTrickPoints = trickPoints[trick];
                    // On fast levels between pixel x 312 and 1291 (79872 and 330496 in 8.8), air
                    // tricks other than 11 score ten times. Elsewhere the obstacle multiplier
                    // applies.
                    comboPoints += lastTrickPoints * (trick != 11 && fastLevel && posX > 79872 && posX < 330496 ? (byte) 10 : scoreMultiplier);
                }
            }
            else if (trick < 19)
            {
                if (moveState == 128)
                {
                    byte previous;
                    // On the first ride frame the air trick just before the track is topped up: to
                    // the ride's multiplier on an obstacle track (flags[25]), otherwise to ten
                    // times with nine more.
                    if (stateFrames == 1 && queued >= 2 && (previous = trickSequence[queued - 2]) >= 1 && previous < 11)
                    {
                        if (flags[25])
                        {
                            comboPoints += trickPoints[previous] * (scoreMultiplier - 1);
                        }
                        else
                        {
                            comboPoints += trickPoints[previous] * 9;
                        }
                    }
                    if (stateFrames > 1)
                    {
                        byte value = trickPoints[trick];
                        int points;
                        if (flags[25])
                        {
                            points = value * scoreMultiplier;
                        }
                        else
                        {
                            points = value * 10;
                        }
                        comboPoints += points;
                    }
                }
            }
            else if (moveState == 1024 || moveState == 2048)
            {
                comboPoints += trickPoints[trick];
            }
            // Trick 12 also earns scoreMultiplier on each frame after its third.
            if (trick == 12 && animationFrame > 2)
            {
                comboPoints += 1 * scoreMultiplier;
            }
        }
        int gained;
        // Only increases of collectedPoints are added. A decrease leaves countedCollectedPoints unchanged.
        if (countedCollectedPoints != collectedPoints && (gained = collectedPoints - countedCollectedPoints) > 0)
        {
            comboPoints += gained;
            countedCollectedPoints = collectedPoints;
        }
    }

    /**
     * Clears progress, best scores and options in memory. With save they are also written as new
     * records, which is how loadRecords creates the store on first start.
     */
    static final void resetProgress(boolean save)
    {
        flags[7] = true;
        clearRecordBuffers();
        if (save)
        {
            writeRecords(false);
        }
    }

    /**
     * Saves progress, best scores and options to the record store gss2 as records 1, 2 and 3.
     * overwrite replaces those records. Otherwise they are added, which gives them ids 1 to 3 in a
     * new store. Errors are ignored, and closing is tried either way.
     */
    static final void writeRecords(boolean overwrite)
    {
        try
        {
            recordStore = RecordStore.openRecordStore("gss2", true);
            if (overwrite)
            {
                recordStore.setRecord(1, levelProgress, 0, 54);
                recordStore.setRecord(2, levelBestScores, 0, 36);
                recordStore.setRecord(3, optionValues, 0, 4);
            }
            else
            {
                recordStore.addRecord(levelProgress, 0, 54);
                recordStore.addRecord(levelBestScores, 0, 36);
                recordStore.addRecord(optionValues, 0, 4);
            }
        }
        catch (Exception error) {}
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

    /**
     * Tests the rectangle (x, y, width, height) against the bounds left..right and top..bottom. x
     * and y must lie before right and bottom, and a rectangle that ends exactly at left or top
     * still counts.
     */
    static final boolean rectsOverlap(int x, int y, int width, int height, int left, int top, int right, int bottom)
    {
        if (x < right && x + width >= left && y < bottom && y + height >= top)
        {
            return true;
        }
        return false;
    }

    /**
     * Shows the name of the last trick at (x, y) whenever the sequence grows, using text 366 +
     * trick code. Once the sequence is closed and trickNameTimer has run out, the name is erased
     * by redrawing the HUD image there. drawnTrickCount 127 forces a redraw because it matches no
     * count.
     */
    static final void drawTrickName(int x, int y)
    {
        if (!flags[30] && drawnTrickCount > 0 && trickNameTimer <= 0)
        {
            drawClipped(x, y, 80, 10);
            drawnTrickCount = 0;
            return;
        }
        int queued = 0;
        for (int index = 0; index < 32; index++)
        {
            if (trickSequence[index] != -1)
            {
                queued++;
            }
        }
        if (queued > 0 && drawnTrickCount != queued)
        {
            fontColor = 0;
            drawClipped(x, y, 80, 10);
            renderString(x, y, getText(366 + trickSequence[queued - 1]), false, false, true);
        }
        drawnTrickCount = (byte) queued;
    }

    /**
     * Draws a menu page: the title, up to seven items from first on with the rider marker beside
     * the selected one, and a down arrow when more items follow. Only items in
     * redrawFirstItem..redrawLastItem and the selected one are repainted, and scrolling the window
     * repaints all of them.
     */
    static final void drawMenu(String title, String subtitle, int originX, int originY, String[] items, int count, int selected, int textX, int top, int style)
    {
        int visible = count;
        int first = 0;
        // redrawFirstItem 0 with redrawLastItem -1 is the full-repaint marker set by paintMenu.
        if (redrawFirstItem == 0 && redrawLastItem == -1)
        {
            redrawLastItem = count - 1;
        }
        if (count > 7)
        {
            visible = 7;
            // Window start: item 0 until the selection passes 6, then so that the selection is the
            // last visible row. Selection 9 shows items 3 to 9.
            if (selected < 7)
            {
                first = 0;
            }
            else if (selected + 0 >= 7)
            {
                first = selected + 0 + 1 - 7;
            }
            if (selected != count - 1)
            {
                if (flags[2])
                {
                    screenGraphics.drawImage(arrowImages[2], 95, 111, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    screenGraphics.setClip(95, 111, 7, 7);
                    screenGraphics.drawImage(screenBuffer, 0, 0, 0);
                }
            }
        }
        // A window that moved restores the whole background from the buffer and repaints every
        // item.
        if (drawnFirstItem != first)
        {
            redrawFirstItem = 0;
            redrawLastItem = count - 1;
            resetClip();
            screenGraphics.drawImage(screenBuffer, 0, 4, Graphics.TOP | Graphics.LEFT);
            drawnFirstItem = first;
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
            if (item == selected && menuTitleId != 1)
            {
                // riderSprite group 46 cycles through four frames as the selection marker.
                riderSprite.drawAtPosition(46, (int) (screenFrames % 4L), 10, itemY + 5, false);
            }
            if (item >= redrawFirstItem && item <= redrawLastItem || item == selected)
            {
                screenGraphics.setColor(16777215);
                fontColor = 0;
                // The selected item blinks red on flags[2] frames.
                if (item == selected && flags[2])
                {
                    screenGraphics.setColor(16711680);
                    fontColor = 1;
                }
                drawColoredText(-1, items[item], textX, itemY, 4);
            }
        }
    }

    /**
     * Repaints a menu screen. When redrawMenu is set it rebuilds the page labels, draws the game
     * scene and copies it to the screen, marking all items for repaint. Otherwise only the marker
     * column is restored before drawMenu runs.
     */
    static final void paintMenu()
    {
        if (redrawMenu)
        {
            prepareMenu();
            clearScreen(0);
            drawScene(true, true);
            redrawMenu = false;
            resetClip();
            screenGraphics.drawImage(screenBuffer, 0, 4, Graphics.TOP | Graphics.LEFT);
            redrawFirstItem = 0;
            redrawLastItem = -1;
        }
        if (menuTitleId != 1)
        {
            screenGraphics.setClip(0, 0, 30, 128);
            screenGraphics.drawImage(screenBuffer, 0, 4, Graphics.TOP | Graphics.LEFT);
        }
        int style;
        // style is passed to drawMenu, which does not read it.
        if (menuPage == 5)
        {
            style = 2;
        }
        else
        {
            style = 3;
        }
        drawMenu(getText(menuTitleId), null, 0, 0, menuItemLabels, menuItemCount, menuIndex, 124, 40, style);
    }

    /**
     * Draws the status bar: the level score top right when it changes, comboPoints with an icon
     * below it, the combo label when an action extends the combo, and otherwise a hint during
     * play. It first adds this frame's points through updateScore.
     */
    static final void drawHud()
    {
        updateScore();
        if (trickNameTimer >= 0)
        {
            // When the timer reaches -1, drawnTrickCount 127 makes drawTrickName erase or refresh
            // the name.
            trickNameTimer--;
            if (trickNameTimer == -1)
            {
                drawnTrickCount = 127;
            }
        }
        // The score is redrawn whenever it changes or an overlay is up.
        if (dialogId != -1 || drawnScore != levelScore)
        {
            drawClipped(63, 0, 60, 12);
            drawnScore = levelScore;
            fontColor = 2;
            drawNumber(123, 1, levelScore);
        }
        drawClipped(73, 12, 50, 10);
        if (comboPoints > 0)
        {
            SpriteSheet.graphics = screenGraphics;
            largeDigitSprite.drawAtPosition(10, 0, 98, 12, false);
            fontColor = 0;
            drawNumber(123, 12, comboPoints);
        }
        int comboStart;
        if ((comboStart = comboDisplay[0]) != -1)
        {
            int elapsed = tick - comboStart;
            int holding = !airborne && moveState != 128 ? 0 : 1;
            // The combo label clears 128 ticks after its last refresh once the rider is back on
            // the ground, and keeps refreshing while airborne or on a track.
            if (elapsed > 128 && holding == 0)
            {
                comboDisplay[0] = -1;
                drawClipped(4, 2, 80, 10);
            }
            else if (elapsed == 0)
            {
                drawClipped(4, 2, 80, 10);
                int count;
                // addAction set comboDisplay[1] to 1 + the earlier counted actions, so the label
                // starts at x2.
                if ((count = comboDisplay[1] - 2 + 2) >= 2)
                {
                    String label = "Combo x";
                    fontColor = 0;
                    int labelWidth = renderString(4, 2, label, true, false, false);
                    renderString(4, 2, label, false, false, false);
                    // The label's width plus one 5 px step per digit places the right-aligned
                    // number just after 'Combo x'.
                    int digits = count >= 10 ? 2 : 1;
                    fontColor = 2;
                    drawNumber(4 + labelWidth + 2 + 5 * digits, 0, count);
                }
            }
            else if (holding != 0)
            {
                comboDisplay[0] = tick;
            }
            return;
        }
        // The hint shows only during play with no switch or dialog pending, and is redrawn only
        // when it changes.
        if (screenId == 3 && pendingScreen == -1 && dialogId == -1)
        {
            if (hintTextId == -1)
            {
                drawnHint = -1;
                hintTextId = 231;
            }
            if (hintTextId != drawnHint)
            {
                drawClipped(4, 2, 80, 10);
                if (hintTextId != -1)
                {
                    fontColor = 0;
                    renderString(4, 2, getText(hintTextId), false, false, false);
                }
                drawnHint = hintTextId;
            }
        }
    }

    /**
     * Draws a loading tip. enterLevel places a sample rider at x 60 px on lane code 6 at a height
     * chosen by tipType ('G' and 'I', 'S', others), and the rider shows frame tipFrame, or item
     * frames for 'I'. The title sits on the black top bar and the wrapped body on the left.
     */
    static final void drawTip()
    {
        clearScreen(16777215);
        int cameraTarget = 61696;
        if (tipType != 'G' && tipType != 'I')
        {
            if (tipType == 'S')
            {
                cameraTarget = 58112;
            }
        }
        else
        {
            cameraTarget = 65536;
        }
        enterLevel(60, cameraTarget >> 8, 6);
        viewTopY = 12;
        doubleViewLeft = 148;
        drawBackground();
        int frame = tipFrame;
        SpriteSheet.graphics = screenGraphics;
        resetClip();
        if (tipType == 'I')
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
            // Item tips show the pickup, then the rider in frame 45.
            frame = 45;
        }
        riderSprite.setGroup(frame);
        riderSprite.drawSimple((posX - cameraX >> 8) + doubleViewLeft / 2, (posY - cameraY >> 8) + viewTopY, true);
        if (tipType == 'S')
        {
            // 'S' tips add obstacle group 10, clipped to the top-left quarter.
            screenGraphics.setClip(0, 0, 64, 64);
            obstacleSprite.drawAtPosition(10, 0, 80, 85, false);
        }
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, 128, viewTopY);
        screenGraphics.fillRect(0, 0, 128, viewTopY);
        fontColor = 0;
        int textHeight = countLines(tipText, 64) * 10;
        viewTopY = 24;
        doubleViewLeft = 0;
        resetClip();
        drawWrappedText(tipText, 5, 17 + (94 - textHeight) / 2, 64, 0);
        resetClip();
        drawColoredText(16777215, tipTitle, 64, 1, 1);
        tipDrawn = true;
    }

    public final void applyPendingScreen()
    {
        // Requests wait while loadedSteps is 0. A request for the current state is simply dropped.
        if (pendingScreen != -1 && loadedSteps > 0)
        {
            boolean allowed = false;
            if (pendingScreen != screenId)
            {
                byte[] freeStates = dataTables[1];
                int index = 0;
                while (true)
                {
                    if (index >= freeStates.length)
                    {
                        if (!allowed)
                        {
                            allowed = drawFadeOut();
                        }
                        fadeStep++;
                        break;
                    }
                    byte state;
                    // The change is allowed if either the current or the requested state is listed
                    // in dataTables[1]. Otherwise drawFadeOut decides, and fadeStep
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
                // Entering the main menu plays sound 6, and leaving it makes drawMenu redraw the
                // scene on return.
                if (pendingScreen == 8)
                {
                    requestSound(6);
                }
                if (screenId == 8)
                {
                    flags[8] = true;
                }
                // Entering play puts the view back below the 24 px bar.
                if (pendingScreen == 3)
                {
                    doubleViewLeft = 0;
                    viewTopY = 24;
                    redrawTopBar = true;
                }
                // screenFrames restarts except when returning from the pause screen to play, so
                // frame-timed events in play carry on.
                if (pendingScreen != 3 || screenId != 5)
                {
                    screenFrames = 0L;
                }
                screenId = pendingScreen;
                pendingScreen = -1;
                fadeStep = 0;
                frameDelay = 73L;
            }
        }
    }

    /**
     * Draws the rider and its shadow and advances the rider's animation by one frame per call.
     * Blinking (flags[23]) skips every fourth frame. The shadow frame shows how far the ground is
     * (landingGap 0, up to 48 px, or more), plus 3 or 6 on surface kinds 2 and 3.
     */
    static final void drawPlayer()
    {
        int localTick = (int) screenFrames;
        if (flags[23] && localTick % 4 == 0)
        {
            return;
        }
        int screenX = posX - cameraX >> 8;
        int shadowY = landingY - cameraY >> 8;
        int shadowFrame = 2;
        if (landingY > 0)
        {
            if (landingGap == 0)
            {
                shadowFrame = 0;
            }
            else if (landingGap <= 48)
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
                    if (surfaceKind == 2)
                    {
                        shadowFrame += 3;
                    }
                    if (surfaceKind == 3)
                    {
                        shadowFrame += 6;
                    }
                }
            }
            // After a crash below the landing point, the shadow follows the rider at full size.
            if (moveState == 1 && posY > landingY)
            {
                shadowY = (posY - cameraY >> 8) + 1;
                shadowFrame = 0;
            }
            riderShadowSprite.drawCentered(shadowFrame, 0, screenX, shadowY);
        }
        int screenY = posY - cameraY >> 8;
        riderSprite.setGroup(currentAnimation);
        int frame;
        // A frame past the animation's end loops to 0 when flags[20] is set. Otherwise it holds
        // the last frame and raises flags[21], which the state handlers read as the end of the
        // animation.
        if (animationFrame == -1)
        {
            frame = fixedFrame;
        }
        else if ((frame = riderSprite.findFrame(animationFrame)) == -1)
        {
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
            // The shake alternates between +2 and 0 px from one frame to the next.
            screenX += 1 - localTick % 2 << 1;
        }
        riderSprite.drawCentered(currentAnimation, frame, screenX, screenY);
        if (lifeLostTimer >= 0)
        {
            int bubbleY;
            // The bubble sits 48 px above the player but never above viewTopY.
            if ((bubbleY = screenY - 48) < viewTopY)
            {
                bubbleY = viewTopY;
            }
            // The bubble shows once lifeLostTimer has dropped below the 9 that setState gives it,
            // for nine frames.
            if (lifeLostTimer < 9)
            {
                fontColor = 0;
                renderString(screenX - 16, bubbleY, getText(240), false, true, false);
            }
            lifeLostTimer--;
        }
        // Selecting the drawn frame leaves riderSprite's bounds describing it for the collision
        // and camera code.
        riderSprite.selectFrame(currentAnimation, frame);
    }

	/**
	 * Draws block animations on top of the scene. Block groups 24 to 29 draw group + 1 (variant 1
	 * on blink frames), and a group-17 block shows group 30 offset by (11, 8) while a checkpoint
	 * sequence runs.
	 */
	static final void drawEntityOverlays()
	{
		SpriteSheet.graphics = screenGraphics;
		for (int index = 0; index < blockCount; index++)
		{
			int entity = visibleBlocks[index];
			int type;
			int marker = (type = blockTypes[entity] & 0xff) == 17 && checkpointMode == 2 && checkpointTimer != -1 ? 1 : 0;
			if (type >= 24 && type <= 29 || marker != 0)
			{
				// cameraX and cameraY are 8.8 fixed point, so >>8 gives whole pixels.
				int x = blockX[entity] - (cameraX >> 8);
				int y = blockY[entity] - (cameraY >> 8);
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
				blockSprite.drawCentered(frame, variant, x, y);
			}
		}
	}

	// Grows black squares over a 9x8 grid; true once every square is fully filled.
	static final boolean drawFadeOut()
	{
		// Example: fadeStep 3 draws 6 px squares centred in each 16 px cell. From fadeStep 8 all
		// 72 squares are full, the screen is filled black and the switch may go ahead, so a fade
		// takes nine frames.
		if (frameDelay == 73L)
		{
			frameDelay = 15L;
		}
		screenGraphics.setClip(0, 0, 128, 128);
		int filled = 0;
		for (int column = 0; column < 9; column++)
		{
			for (int row = 0; row < 8; row++)
			{
				int size;
				if ((size = 2 * fadeStep) >= 16)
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

	/**
	 * Advances the checkpoint photo that collectItem started (checkpointTimer 0). Frame 0 draws
	 * the black photo bars, frame 1 plays sound 3 and records the rider's pose, lane, position and
	 * last collected item, and after frame 5 the sequence ends. At most 8 photos are kept.
	 */
	static final void updateCheckpoint()
	{
		if (checkpointTimer == 1)
		{
			requestSound(3);
			checkpointItem = -1;
			int base;
			if (photoCount < 8 && (base = photoCount * 5) + 3 < checkpointPhotos.length)
			{
				// each checkpoint: frame, floor, x, y, held item slot
				checkpointPhotos[base + 0] = (short) riderSprite.group;
				checkpointPhotos[base + 1] = (short) currentLaneCode;
				checkpointPhotos[base + 2] = (short) (posX >> 8);
				checkpointPhotos[base + 3] = (short) (posY >> 8);
				byte item;
				if (collectedCount >= 1)
				{
					// The photo is tied to the item collected last, so releaseSlots can remove it
					// again.
					item = collectedItems[collectedCount - 1];
				}
				else
				{
					item = collectedItems[0];
				}
				if (item != -1)
				{
					int slot;
					// The search ends with slot == item, so the item is stored only when it lies
					// in 0..levelItemCount-1.
					for (slot = 0; slot < levelItemCount && item != slot; slot++) {}
					if (slot < levelItemCount)
					{
						checkpointItem = item;
						checkpointPhotos[base + 4] = (short) (byte) slot;
					}
				}
				photoCount++;
			}
		}
		if (checkpointTimer == 0)
		{
			flags[4] = false;
			screenGraphics.setClip(doubleViewLeft / 2, viewTopY, 128, 104);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, viewTopY, 128, 17);
			screenGraphics.fillRect(0, 111, 128, 17);
		}
		if (checkpointTimer > 5)
		{
			checkpointTimer = -1;
			checkpointMode = 0;
		}
		if (checkpointTimer != -1)
		{
			checkpointTimer++;
		}
	}

	/**
	 * Draws one game frame. It queues the intro dialogs of a new level, refreshes the top bar,
	 * scrolls the tile buffer and copies it, then draws the HUD, block animations, the pickups
	 * behind the rider, the rider, the obstacles in front of it, the remaining lanes' pickups and
	 * the sparks, and finally the result title or the idle prompt.
	 */
	static final void drawScene(boolean withStatus, boolean withOverlay)
	{
		if (moveState != 32768)
		{
			// Intro dialogs chain through flags: 18 (level 1) shows -8, then 15 shows -6, then 13
			// shows -7. From level select (flags[10]) only -3, the best score, is shown.
			if (flags[10])
			{
				if (flags[15])
				{
					dialogId = -3;
					flags[15] = false;
				}
			}
			else if (flags[18])
			{
				dialogId = -8;
				screenFrames = 0L;
				flags[15] = true;
				flags[18] = false;
			}
			else if (flags[15])
			{
				dialogId = -6;
				screenFrames = 0L;
				flags[15] = false;
				flags[13] = true;
			}
			else if (flags[13])
			{
				dialogId = -7;
				screenFrames = 0L;
				flags[13] = false;
			}
		}
		if (redrawTopBar)
		{
			drawClipped(0, 0, 128, 24);
			drawnScore = -2;
			redrawTopBar = false;
		}
		// Tiles go into the buffer, and everything after the background goes straight to the
		// screen.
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
			drawLayerItems(LANE_CODES[layer]);
		}
		drawItemDrops();
		if (withOverlay)
		{
			drawPlayer();
		}
		drawForegroundOverPlayer();
		for (; layer < 6; layer++)
		{
			drawLayerItems(LANE_CODES[layer]);
		}
		drawParticleLines();
		// These run once per drawn frame, so the combo timeout and the checkpoint sequence advance
		// with drawing.
		updateCombo(3);
		updateCheckpoint();
		if (finishStage == 3)
		{
			drawLevelResult();
			return;
		}
		// After 28 still frames in state 32, a prompt (text 158) blinks on the top bar.
		if (idleFrames > 27 && dialogId == -1 && moveState == 32)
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
		// A idleFrames of -1 asks for one top-bar redraw on the next frame.
		if (idleFrames == -1)
		{
			redrawTopBar = true;
			idleFrames = 0;
		}
	}

	/**
	 * Draws the dialog for dialogId. Its text is built once into dialogText, the box and text are
	 * drawn on the first frame, and later frames animate the portrait or, for the result table
	 * (-2), count its rows up. After 100 frames a blinking prompt appears.
	 */
	static final void drawMessage()
	{
		if (dialogId == -1)
		{
			return;
		}
		if (flags[17])
		{
			drawScene(true, true);
			flags[17] = false;
		}
		resetClip();
		// The text is built only while dialogText is null and is reused on later frames.
		if (dialogText == null)
		{
			if (dialogId == -2)
			{
				// Result table: text 177 for a pass or 178 for a fail, followed by row labels 179
				// to 185.
				int titleId = 178;
				if (levelPassed != 0)
				{
					titleId = 177;
				}
				dialogText = getText(titleId);
				for (int textId = 179; textId < 186; textId++)
				{
					dialogText = new StringBuffer().append(dialogText).append(getText(textId)).toString();
				}
				if (screenFrames == 0L)
				{
					// Starting the result table: stats[7] is the row being counted, stats[8] its
					// progress in 8.8, and stats[2] is turned into whole units.
					stats[7] = 0;
					stats[8] = 0;
					stats[2] >>= 8;
				}
			}
			else if (dialogId != -6 && dialogId != -7 && dialogId != -8)
			{
				if (dialogId == -3)
				{
					int seconds;
					if ((seconds = levelBest(currentLevel)) == 0)
					{
						dialogText = getText(190);
					}
					else
					{
						// A stored best of 0 shows text 190. Otherwise texts 186 and 187 surround
						// the number.
						dialogText = new StringBuffer().append(getText(186)).append(" ").append(seconds).append(getText(187)).toString();
					}
				}
				else if (dialogId == -4)
				{
					dialogText = getText(188);
					if (countedCollectedPoints != 0)
					{
						dialogText = new StringBuffer().append(dialogText).append(" : ").append(countedCollectedPoints).toString();
					}
				}
				else if (dialogId == -5)
				{
					dialogText = getText(189);
				}
				else
				{
					dialogText = getText(dialogId);
				}
			}
			else
			{
				if (dialogId == -8)
				{
					// Text 387, 388 or 389 depending on the difficulty.
					dialogText = getText(387 + optionValues[2]);
				}
				else if (dialogId == -7)
				{
					dialogText = "";
					int line;
					String part;
					// Reads up to six lines after levelTextIds[0]; the first line loses its leading
					// character, and every line gets a leading newline.
					for (line = 0; line < 6 && (part = getText(levelTextIds[0] + 1 + line)) != null; line++)
					{
						if (line == 0)
						{
							part = part.substring(1, part.length());
						}
						if (part.length() <= 0)
						{
							break;
						}
						dialogText = new StringBuffer().append(dialogText).append("\n").append(part).toString();
					}
					String first = getText(levelTextIds[0] + 1);
					if (line > 2)
					{
						dialogText = dialogText.substring(1, dialogText.length());
					}
					// keep the leading animation digit of the first line
					if (line >= 6)
					{
						dialogText = new StringBuffer().append(first.substring(0, 1)).append(dialogText).toString();
					}
					else
					{
						dialogText = new StringBuffer().append(first.substring(0, 1)).append(getText(390)).append(dialogText).toString();
					}
					// The '#' in the objective text becomes the target score of the chosen
					// difficulty.
					dialogText = replacePlaceholder(dialogText, '#', targetScores[optionValues[2]]);
				}
				else
				{
					dialogText = getText(levelTextIds[0]);
				}
				// Sound 7 plays once, when one of the intro texts is built.
				requestSound(7);
			}
		}
		if (dialogText.length() == 0)
		{
			return;
		}
		int animation = 0;
		int start = 0;
		char leadChar = dialogText.charAt(0);
		// A leading digit selects the portrait animation and is not drawn.
		if ('0' <= leadChar && leadChar <= '9')
		{
			animation = (leadChar - 48) % 10;
			start = 1;
		}
		String body;
		textLineCount = countLines(body = dialogText.substring(start), 108);
		// For 3 lines: (3+1)*10+15 = 55 px high, with top = (128+viewTopY-55)>>1 centring the
		// box.
		int height = (textLineCount + 1) * 10 + 14 + 1;
		int top = 128 + viewTopY - height >> 1;
		if (screenFrames <= 0L)
		{
			resetClip();
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(2, top, 124, height);
			screenGraphics.setColor(1127287);
			screenGraphics.drawRect(3, top + 1, 121, height - 3);
			screenGraphics.drawRect(4, top + 2, 119, height - 5);
			if (screenFrames <= 0L)
			{
				dialogFrame = 0;
			}
			fontColor = 0;
			drawWrappedText(body, 10, top + 14 + 2, 0, 0);
			return;
		}
		if (dialogId == -2)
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
					// A negative stats[8] is a pause of about seven frames after a row finishes,
					// before the next row begins.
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
				String label = String.valueOf(value);
				// Row 6 shows the remaining count out of 10.
				if (row == 6)
				{
					label = new StringBuffer().append(label).append("/10").toString();
				}
				int width = renderString(0, 0, label, true, false, true);
				screenGraphics.setColor(16777215);
				screenGraphics.setClip(118 - width, y + row * 10, width, 10);
				screenGraphics.fillRect(118 - width, y + row * 10, width, 10);
				drawColoredText(color, label, 118 - width, y + row * 10, 0);
			}
		}
		else
		{
			dialogSprite.setGroup(animation & 0xff);
			int frame;
			if ((frame = dialogSprite.findFrame(dialogFrame)) == -1)
			{
				dialogFrame = 0;
				frame = 0;
			}
			else
			{
				dialogFrame++;
			}
			dialogSprite.drawAtPosition(animation & 0xff, frame, 112, top + 14, false);
		}
		if (screenFrames > 100L)
		{
			if (flags[2])
			{
				drawColoredText(16711680, getText(174), 64, 12, 1);
				return;
			}
			drawClipped(0, 12, 98, 10);
		}
	}

	/**
	 * Draws the scenery blocks that overlap the given level-pixel rectangle through
	 * SpriteSheet.graphics, clipped to it. On screen 6 the checkpoint block (17) is left out, and
	 * on the tip and photo screens the animated tops are drawn as well.
	 */
	static final void drawEntitiesInRegion(int left, int top, int right, int bottom)
	{
		for (int index = blockCount - 1; index >= 0; index--)
		{
			int entity = visibleBlocks[index];
			int type = blockTypes[entity] & 0xff;
			if (screenId != 6 || type != 17)
			{
				short x = blockX[entity];
				short y = blockY[entity];
				int entityRight = x + blockSizes[entity][0];
				int entityBottom = y + blockSizes[entity][1];
				if (x < right && y < bottom && entityRight >= left && entityBottom >= top)
				{
					drawClipped(blockSprite, type, x, y, left, top, right, bottom);
					if ((screenId == 9 && tipText != null && tipText != "" || screenId == 6) && type >= 24 && type <= 29)
					{
						drawClipped(blockSprite, type + 1, x, y, left, top, right, bottom);
						drawnRow = -1;
						drawnColumn = -1;
					}
				}
			}
		}
	}

	/**
	 * Draws the pass or fail title over the view, sliding it down during the first five frames,
	 * and plays the matching sound on the first frame.
	 */
	static final void drawLevelResult()
	{
		String title = getText(394);
		int passed;
		if ((passed = !meetsRequirement(requiredCoins, targetScores[optionValues[2]]) && !flags[16] ? 0 : 1) != 0)
		{
			title = getText(393);
		}
		int y = viewTopY + 34;
		if (screenFrames < 6L)
		{
			// slide the title in during the first frames
			int progress;
			// progress runs 0..256 over five frames and is squared: frame 2 gives progress 102 and
			// weight 6 * 6 = 36.
			int eased = ((progress = (int) ((screenFrames << 8) / 5L)) >> 4) * (progress >> 4);
			y = interpolate(viewTopY, y, eased);
		}
		if (screenFrames == 0L)
		{
			if (passed != 0)
			{
				requestSound(11);
			}
			else
			{
				requestSound(10);
			}
		}
		screenGraphics.setClip(doubleViewLeft / 2, viewTopY, 128, 104);
		fontColor = 0;
		drawCenteredText(64, y, title, false);
	}

	// Redraws only the tile strips uncovered since the last scroll position.
	static final void updateScrolledTiles(int scrollPosX, int scrollPosY)
	{
		int pixelX = scrollPosX >> 8;
		int pixelY = scrollPosY >> 8;
		int column = pixelX / 10;
		int row = pixelY / 10;
		int lastColumn = drawnScrollX / 10;
		int lastRow = drawnScrollY / 10;
		// drawnScrollX/Y are only updated when the tile column or row changes, so they hold the
		// pixel position of the last tile change.
		if (column == drawnColumn && row == drawnRow)
		{
			return;
		}
		if (drawnColumn == -1 && drawnRow == -1)
		{
			drawTileRegion(column, row, column + 14, row + 12);
		}
		else
		{
			// Example: scrolling right from column 5 to 6 with the row unchanged redraws column 19
			// (5 + 14, the slot column 5 had in the ring) for rows row..row+11. The row strip is
			// then empty, because stripTop equals stripBottom and the y position did not change.
			int baseColumn = pixelX >= drawnScrollX ? lastColumn : column;
			int baseRow = pixelY >= drawnScrollY ? lastRow : row;
			int shiftedColumn = column + lastColumn - baseColumn;
			int shiftedRow = row + lastRow - baseRow;
			int startColumn;
			int endColumn = (startColumn = drawnScrollX < pixelX ? baseColumn + 14 : baseColumn) - baseColumn + shiftedColumn;
			if (startColumn == endColumn)
			{
				if (pixelX > drawnScrollX)
				{
					startColumn--;
				}
				else if (pixelX < drawnScrollX)
				{
					endColumn++;
				}
			}
			int startRow;
			int endRow = startRow = drawnScrollY <= pixelY ? shiftedRow : baseRow;
			drawTileRegion(startColumn, startRow, endColumn, endRow + 12);
			int stripStart = shiftedColumn;
			int stripEnd = baseColumn + 14;
			int stripTop = drawnScrollY < pixelY ? baseRow + 12 : baseRow;
			int stripBottom = drawnScrollY < pixelY ? shiftedRow + 12 : shiftedRow;
			if (stripTop == stripBottom)
			{
				if (pixelY > drawnScrollY)
				{
					stripTop--;
				}
				else if (pixelY < drawnScrollY)
				{
					stripBottom++;
				}
			}
			drawTileRegion(stripStart, stripTop, stripEnd, stripBottom);
		}
		drawnColumn = column;
		drawnRow = row;
		drawnScrollX = pixelX;
		drawnScrollY = pixelY;
	}

	/**
	 * Draws the main menu: the current item's text on a bar at the bottom, with arrows on blink
	 * frames. The scene behind is redrawn into the buffer when returning from another screen.
	 */
	static final void drawMenu()
	{
		frameDelay = 73L;
		if (flags[8] || redrawMenu)
		{
			drawScene(false, false);
			redrawMenu = false;
		}
		if (1L < screenFrames)
		{
			// fillPanel(0) blacks the buffer, which is then copied to the screen as the
			// background.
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
			drawColoredText(16777215, getText(dataTables[0][mainMenuIndex]), 64, 109, 1);
			if (flags[2])
			{
				screenGraphics.setColor(16777215);
				screenGraphics.setClip(0, 0, 128, 128);
				screenGraphics.drawImage(arrowImages[0], 90, 111, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawImage(arrowImages[1], 36, 111, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
	}

	// Draws a number right-aligned so that its last digit ends at x.
	static final void drawNumber(int x, int y, int value)
	{
		// fontColor 2 picks the large digit sheet (groups 0 to 9). Other colours use the font's
		// digit groups 26 to 35. Negative values draw nothing.
		int large = fontColor == 2 ? 1 : 0;
		SpriteSheet font = fontSprite;
		SpriteSheet.graphics = screenGraphics;
		if (large != 0)
		{
			font = largeDigitSprite;
		}
		if (value == 0)
		{
			font.drawAtPosition(large == 0 ? 26 : 0, 0, x - 5, y, false);
			return;
		}
		for (; value > 0; value /= 10)
		{
			x -= 5;
			font.drawAtPosition(value % 10 + (large == 0 ? 26 : 0), 0, x, y, false);
		}
	}

	/**
	 * Draws the obstacles that overlap the rectangle through SpriteSheet.graphics, lane by lane
	 * from index 1 to 5, so later lanes are drawn over earlier ones.
	 */
	static final void drawForegroundInRegion(int left, int top, int right, int bottom)
	{
		for (int layer = 1; layer < 6; layer++)
		{
			for (int index = 0; index < visibleObstacleCount; index++)
			{
				short tile;
				unpackObstacle(tile = visibleObstacles[index]);
				if (entryLane == layer)
				{
					int x = entryX;
					short y = obstacleY[tile];
					byte[] bounds = obstacleBounds[entryType];
					int boxLeft = x + bounds[0];
					int boxTop = y + bounds[1];
					int boxRight = x + bounds[2];
					int boxBottom = y + bounds[3];
					if (boxLeft < right && boxTop < bottom && boxRight >= left && boxBottom >= top)
					{
						drawClipped(obstacleSprite, entryType, x, y, left, top, right, bottom);
					}
				}
			}
		}
	}

	// Redraws foreground tiles that lie above the player's layer over the player and its shadow.
	static final void drawForegroundOverPlayer()
	{
		SpriteSheet player = riderSprite;
		SpriteSheet shadow = riderShadowSprite;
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
		int shadowScreenX = posX - cameraX >> 8;
		int shadowScreenY = landingY - cameraY >> 8;
		byte playerLayer = LANE_INDEX_BY_CODE[currentLaneCode];
		int viewLeft = cameraX >> 8;
		int viewTop = cameraY >> 8;
		for (int layer = playerLayer + 1; layer < 6; layer++)
		{
			for (int index = 0; index < visibleObstacleCount; index++)
			{
				short tile;
				unpackObstacle(tile = visibleObstacles[index]);
				int drawLayer;
				if ((drawLayer = entryLane) == layer)
				{
					// Obstacles that can be climbed from below (type flag 1) count one lane lower
					// while the rider is airborne, in state 1 or on a track.
					if ((entryFlags & 1) != 0 && (airborne || moveState == 1 || moveState == 128) && drawLayer > 1)
					{
						drawLayer--;
					}
					if (drawLayer > playerLayer)
					{
						int x = entryX - viewLeft;
						int y = obstacleY[tile] - viewTop;
						byte[] bounds = obstacleBounds[entryType];
						drawSprite(playerBounds, playerScreenX, playerScreenY, bounds, x, y, obstacleSprite, entryType);
						drawSprite(shadowBounds, shadowScreenX, shadowScreenY, bounds, x, y, obstacleSprite, entryType);
					}
				}
			}
		}
	}

	/**
	 * Draws the markers of the items near the view (visibleMarkers), each at its ground point on
	 * the rider's lane (lane code 8 when the rider is on 5). The point is found once and cached.
	 */
	static final void drawItemDrops()
	{
		for (int layer = 0; layer < 6; layer++)
		{
			for (int index = 0; index < visibleMarkerCount; index++)
			{
				short item = visibleMarkers[index];
				byte itemLayerIndex;
				if ((itemLayerIndex = itemLanes[item]) == layer)
				{
					// markerY -1 means the landing point is not yet known; it is found once and then
					// cached.
					if (markerY[item] == -1)
					{
						int floor;
						if ((floor = currentLaneCode) == 5)
						{
							floor = 8;
						}
						int floorY;
						if ((floorY = groundYAt(markerX[item] << 8, floor)) == -1)
						{
							// No ground, or ground of surface kind 4 at the marker, leaves it
							// unplaced and ends this frame's marker drawing.
							return;
						}
						if (tileField(3) == 4)
						{
							return;
						}
						markerY[item] = (short) (floorY >> 8);
						if (floor != LANE_CODES[itemLayerIndex])
						{
							int floorIndex = -1;
							for (int order = 0; order < 6; order++)
							{
								if (LANE_CODES[order] == floor)
								{
									floorIndex = order;
									break;
								}
							}
							// Frame 3 lands on the item's own layer; otherwise 9 if the landing
							// floor comes earlier in LANE_CODES (or is not in it), else 6.
							markerFrames[item] = floorIndex < itemLayerIndex ? (byte) 9 : (byte) 6;
						}
						else
						{
							markerFrames[item] = 3;
						}
						markerFrames[item] += itemKinds[item];
					}
					int x = markerX[item] - (cameraX >> 8);
					int y = markerY[item] - (cameraY >> 8);
					// Markers show only on blink frames.
					if (flags[2])
					{
						pickupSprite.drawCentered(markerFrames[item], 0, x, y);
					}
				}
			}
		}
	}

	/**
	 * Draws the pickups of one lane code and rebuilds visibleMarkers. Items not collected that lie
	 * inside the view bob by one pixel every other frame, and checkpoint items get a blinking
	 * number. Collected items fly to (123, 12) over 127 ticks and are then hidden with flag 4.
	 */
	static final void drawLayerItems(int layer)
	{
		int left;
		int right = (left = cameraX >> 8) + 128;
		int top;
		int bottom = (top = cameraY >> 8) + 104;
		visibleMarkerCount = 0;
		int blink = (int) screenFrames % 4;
		for (int index = 0; index < levelItemCount; index++)
		{
			short x = itemPosX[index];
			short y = itemPosY[index];
			byte itemLayerIndex = itemLanes[index];
			int frame = 0;
			if ((itemFlags[index] & 8) != 0)
			{
				frame = 1;
			}
			if (LANE_CODES[itemLayerIndex] == layer && (itemFlags[index] & 4) == 0)
			{
				if (itemCollectTick[index] != -1)
				{
					// collected item flies towards the status bar, then is hidden
					int progress;
					// Example: 64 ticks after collection, progress is 129, just past halfway.
					if ((progress = ((tick - itemCollectTick[index]) << 8) / 127) > 255)
					{
						itemFlags[index] |= 4;
					}
					else
					{
						int flyX = interpolate((itemScreenX[index] & 0xff) << 8, 31488, progress);
						int flyY = interpolate((itemScreenY[index] & 0xff) << 8, 3072, progress);
						if ((itemFlags[index] & 1) == 0)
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
						if ((itemFlags[index] & 1) == 0)
						{
							// screenFrames % 2 bobs the item by one pixel every tick.
							pickupSprite.drawCentered(frame, 0, screenX, (int) (screenY + screenFrames % 2L));
						}
						itemScreenX[index] = (byte) screenX;
						itemScreenY[index] = (byte) screenY;
						if ((itemFlags[index] & 8) != 0 && (itemFlags[index] & 1) == 0)
						{
							String label = itemLabel(index);
							fontColor = 0;
							// The label sits left of the item, with the view's x offset added
							// because renderString draws in screen coordinates.
							int labelX = screenX - renderString(0, 0, label, true, false, false) - 8 - 2 + doubleViewLeft / 2;
							int labelY = screenY + viewTopY - 8;
							if (blink != 0)
							{
								renderString(labelX, labelY, label, false, true, false);
							}
						}
					}
				}
			}
			// The marker list does not depend on the lane, so each call rebuilds the same list.
			if (markerX[index] != -1 && markerX[index] + 48 >= left && markerX[index] < right)
			{
				visibleMarkers[visibleMarkerCount++] = (short) index;
			}
		}
	}

    /**
     * Decides which level comes next, either from the main menu or after a result. From screen 8
     * it continues at the first story level not yet cleared. After a level it follows nextLevel,
     * showing the area screen (16) when the world changes, screen 17 for code 255, and the loading
     * screen (9) otherwise.
     */
    static final void chooseNextLevel() {
        // On screen 8, when optionValues[1] is 1, levels 0–2 of difficulty optionValues[2] with no
        // mark yet are marked in levelProgress. The card scan below then starts at 3 instead of 0.
        if (screenId == 8) {
            int index = 0;
            if (optionValues[1] == 1) {
                byte row = optionValues[2];
                for (index = 0; index < 3; index++) {
                    if (levelMark(index) == 0) {
                        levelProgress[index + row * 18] = 1;
                    }
                }
            }
            // The first card whose levelMark is zero picks the level. Codes below 4 give
            // worldIndex -1, codes below 100 give 0, and codes of 100 and up give 1. If no card
            // qualifies, level 1 is used in worldIndex 0.
            for (; index < 18; index++) {
                byte code;
                if (levelMark(findIndexByCode(code = storyLevels[index])) == 0) {
                    currentLevel = code;
                    if (code < 4) {
                        if (code == 1) {
                            pendingScreen = 16;
                            requestSound(9);
                        }
                        worldIndex = -1;
                        return;
                    }
                    if (code < 100) {
                        worldIndex = 0;
                        return;
                    }
                    worldIndex = 1;
                    return;
                }
            }
            worldIndex = 0;
            currentLevel = 1;
            return;
        }
        // A failed level reloads itself.
        if (levelPassed == 0) {
            pendingScreen = 9;
            return;
        }
        // The last early level (3) leads into world 0 without the area screen.
        if (worldIndex == -1 && currentLevel == 3) {
            worldIndex = 0;
            currentLevel = nextLevel;
            return;
        }
        if (nextLevel == 100) {
            worldIndex = 1;
            currentLevel = nextLevel;
            return;
        }
        // Code 255 leaves currentLevel unchanged.
        if (nextLevel == 255) {
            pendingScreen = 17;
            return;
        }
        pendingScreen = 9;
        if (nextLevel < 100 && currentLevel >= 100) {
            worldIndex = 0;
            pendingScreen = 16;
            requestSound(9);
        } else if (nextLevel >= 100 && currentLevel < 100) {
            worldIndex = 1;
            pendingScreen = 16;
            requestSound(6);
        }
        currentLevel = nextLevel;
    }

    /**
     * Looks up to 30 px ahead for a track: lane 5's ground when on lane code 8, or else an
     * obstacle top (flags[25]). A track that is found and not overshot switches to its lane in
     * state 64, remembering the lane to return to. When the rider is already level with the track,
     * it is mounted at once.
     */
    static final boolean tryEnterTrack() {
        boolean found = false;
        flags[25] = false;
        riderBottomY();
        int probeX = -1;
        int trackX = -1;
        int hitY = -1;
        for (int step = 0; step <= 3 && !found; step++) {
            // Positions are 8.8 fixed point. Each probe is 10 whole units further ahead, so step 3
            // tests posX + 7680.
            probeX = posX + (step * 10 << 8);
            int trackY;
            if (currentLaneCode == 8 && (trackY = groundYAt(probeX, 5)) != -1) {
                found = true;
                trackLaneCode = 5;
                trackX = probeX;
                hitY = trackY;
            }
            if (!found) {
                trackLaneCode = findObstacleSurface(probeX, -1);
                found = trackLaneCode != -1;
                flags[25] = found;
                trackX = probeX;
                hitY = touchedObjectY << 8;
            }
        }
        if (found) {
            findActiveSlot();
            boolean reachedNow = false;
            int viewPos = riderBottomY() >> 8;
            // The entry window runs from 8 units before to 12 units after the hit's Y. With the
            // player at or past trackX, a view beyond the window means the track was missed. A view
            // inside it resets the level at once.
            int lowerBound = (hitY >> 8) - 8;
            int upperBound = (hitY >> 8) + 12;
            if (posX >= trackX) {
                if (viewPos >= lowerBound && viewPos <= upperBound) {
                    reachedNow = true;
                } else if (viewPos > upperBound) {
                    returnLaneCode = -1;
                    trackLaneCode = -1;
                    return false;
                }
            }
            onRamp = false;
            if (currentLaneCode != 5) {
                returnLaneCode = currentLaneCode;
            } else {
                returnLaneCode = 8;
            }
            // The lane switch also re-aims the landing target at the track.
            setLaneCode(trackLaneCode);
            trackEntryX = probeX >> 8;
            flags[29] = true;
            setState(64);
            if (reachedNow) {
                mountTrack();
            }
            return true;
        }
        returnLaneCode = -1;
        trackLaneCode = -1;
        return false;
    }

    /**
     * Ends a track ride as setState's exit step for 128. It returns to returnLaneCode, clears the
     * trick and track, keeps the speed but drops the acceleration, stops spark restarts and ends
     * the jolt.
     */
    static final void leaveTrack() {
        int surfaceY;
        if ((surfaceY = laneSurfaceY(LANE_INDEX_BY_CODE[returnLaneCode])) != -1) {
            // Whole units between surfaceY and posY. More than 20 with an active effect
            // switches the mode to that effect's range plus 2.
            int drop = surfaceY - posY >> 8;
            if (trickIndex >= 0 && trickHasFollowUp[trickIndex] && drop > 20) {
                playAnimation(TRICK_ANIMATIONS[trickIndex] + 2);
            }
        }
        setLaneCode(returnLaneCode);
        trackLaneCode = -1;
        returnLaneCode = -1;
        trickIndex = -1;
        horizontalMotion.begin(posX, horizontalMotion.speed, 0, false);
        particleParams[1] = 0;
        flags[25] = false;
        backgroundJolt = false;
    }

    /**
     * State 1 moves the rider back to a respawn point after a crash. The first call picks the
     * target x from respawnPoints and starts the crash animation. For 256 ticks, about 14 frames,
     * the rider slides on and drops to the ground. Then either the camera pans forward (screen 10)
     * or the buffer turns grey, and the next call puts everything at the target and returns to
     * state 32 with 30 frames of blinking.
     */
    static final void updateSegmentMove() {
        backgroundJolt = false;
        flags[24] = false;
        // respawnX -1 means no move is in progress. The target is p2 of the first respawnPoints
        // range [p0, p1] that holds the player's column, stored in 8.8. The fallback below needs
        // pathCount of at least 1.
        if (respawnX == -1) {
            flags[34] = false;
            short column = (short) (posX >> 8);
            for (int i = 0; i < pathCount; i++) {
                short[] point;
                if ((point = respawnPoints[i])[0] <= column && column <= point[1]) {
                    respawnX = point[2] << 8;
                    break;
                }
            }
            if (targetLane != 0) {
                settleOnLane(true, false);
            }
            if (respawnX == -1) {
                // Outside every range: snap to the nearest end of the path
                short[] point;
                if (column < respawnPoints[0][0]) {
                    point = respawnPoints[0];
                } else {
                    point = respawnPoints[pathCount - 1];
                }
                respawnX = point[2] << 8;
            }
            crashTick = tick;
            respawnPhase = 0;
            // The respawn height is lane code 6's ground at the target x.
            respawnY = groundYAt(respawnX, 6);
            if (horizontalMotion.speed == 0 && !airborne) {
                playAnimation(15);
            } else {
                playAnimation(16);
            }
            return;
        }
        int elapsed;
        // A negative difference, from tick wrapping or being reset, ends the 256-tick
        // animation at once.
        if ((elapsed = tick - crashTick) < 0) {
            elapsed = 256;
        }
        if (elapsed < 256) {
            sampleLaneGround();
            int item;
            if ((item = groundUnderPlayer()) == -1) {
                horizontalMotion.begin(posX, 0, 0, false);
            }
            setLandingTarget(item, posX);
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
                    backgroundJolt = true;
                    joltY = 3;
                }
                if (animationFrame == 5) {
                    particleParams[1] = 0;
                    particleParams[6] = 16711680;
                    particleParams[7] = 9216;
                    launchSparks(posX, posY, 17920, -30720, 11520, 16);
                }
            }
            flags[24] = currentAnimation == 15 && animationFrame <= 2;
            return;
        }
        // Phase 0 runs once after the animation. Forward moves hand over to state 10 with
        // panParams, and backward moves fade. Phase 1 then snaps player, camera and board to the
        // target.
        if (respawnPhase == 0) {
            if (respawnX > posX) {
                pendingScreen = 10;
                panParams[0] = posX;
                panParams[1] = respawnX;
                panParams[2] = -1;
                panParams[3] = 0;
                panParams[4] = 2;
                redrawTopBar = true;
            } else {
                redrawBuffer(1);
            }
            respawnPhase = 1;
            particleParams[0] = 0;
            return;
        }
        if (respawnPhase == 1) {
            setLaneCode(6);
            playAnimation(0);
            drawnRow = -1;
            drawnColumn = -1;
            boolean movedForward = respawnX > posX;
            posX = respawnX;
            posY = respawnY;
            landingY = respawnY;
            horizontalMotion.begin(respawnX, 0, 0, false);
            verticalMotion.begin(respawnY, 0, 0, true);
            respawnX = -1;
            rampHeight = -1;
            setTargetLane(0);
            laneProgress = 0;
            trickIndex = -1;
            flags[29] = false;
            scanLeft = -1;
            firstVisibleObstacle = -1;
            firstVisibleBlock = -1;
            releaseSlots();
            setState(32);
            sampleLaneGround();
            if (!movedForward) {
                // After a backward move the camera is placed at once. After a forward move the pan
                // on screen 10 has already placed it.
                updateCamera(true, true);
            }
            // During the 30 blinking frames runFrame keeps crashes off (flags[19] false).
            blinkTimer = 30;
        }
    }

    static final void fireQueuedKey() {
        int phase;
        // queuedKeyMoveState holds the moveState value in which the queued phase may fire, and -1 allows
        // any state. Firing clears both, so it happens once.
        if ((phase = queuedKey) != 0 && (moveState == queuedKeyMoveState || queuedKeyMoveState == -1)) {
            keyTapped[phase] = true;
            keyStates[phase] = 1;
            queuedKey = 0;
            queuedKeyMoveState = 0;
            // airborne is refreshed because the replayed key is handled with the current state.
            updateAirborne();
        }
    }

    /**
     * Called by the platform when the canvas leaves the display. Input and sound stop, a pending
     * switch is dropped, and play goes to the pause menu. A dialog is redrawn over a fresh scene
     * when it comes back. loadedSteps is lowered by one, so the last loading step runs again.
     */
    protected final void hideNotify() {
        canvasHidden = true;
        clearKeyStates();
        stopSound();
        keysPressed = 0;
        keysReleased = 0;
        keysHeld = 0;
        pendingScreen = -1;
        flags[9] = false;
        if (loadedSteps > 0) {
            loadedSteps--;
        }
        if (screenId == 3) {
            screenAction(1, 16L);
            return;
        }
        if (screenId == 4) {
            flags[17] = true;
            finishStage = 0;
            dialogText = null;
        }
    }

    /**
     * Performs one loading step per call; progress selects the step.
     */
    final void loadNextResource() {
        // Steps share resourceData: steps 3, 5–6 and 8–9 read data loaded by steps 2, 4 and 7, so
        // adjacent steps cannot be reordered. The tables read in step 1 must come before step 2
        // replaces resourceData.
        if (canvasHidden) {
            return;
        }
        // Step 0: random seed, saved records, the /dt data again and the sounds from it.
        if (loadedSteps == 0) {
            screenId = 2;
            doubleViewLeft = 0;
            viewTopY = 0;
            screenFrames = 0L;
            random = new Random(System.currentTimeMillis());
            loadRecords();
            loadResource("/dt", 19635);
            initSounds();
        } else if (loadedSteps == 1) {
            // Step 1: /lw holds the layouts, tile words, shape patterns and the level and stage
            // record tables.
            loadResource("/lw", 25306);
            loadGraphicsData();
            levelRecords = readRecordTables(14463, 18);
            stageRecords = readRecordTables(20710, 11);
        } else if (loadedSteps == 2) {
            // Steps 2 and 3: rider and shadow sprite sheets from /sk.
            loadResource("/sk", 9436);
            riderSprite = new SpriteSheet(0, 2);
        } else if (loadedSteps == 3) {
            riderShadowSprite = new SpriteSheet(9099, 1);
        } else if (loadedSteps == 4) {
            // Steps 4 to 6: three tile-set images and the see-through bits from /ts.
            loadResource("/ts", 13853);
            tileSetImages[0] = SpriteSheet.loadImages(resourceData, 0, 5234)[0];
        } else if (loadedSteps == 5) {
            tileSetImages[1] = SpriteSheet.loadImages(resourceData, 5234, 5386)[0];
        } else if (loadedSteps == 6) {
            tileSetImages[2] = SpriteSheet.loadImages(resourceData, 10620, 3215)[0];
            System.arraycopy(resourceData, 13835, seeThroughTerrain, 0, 18);
        } else if (loadedSteps == 7) {
            // Steps 7 to 9: block, obstacle and pickup sprites from /obj.
            loadResource("/obj", 13910);
            blockSprite = new SpriteSheet(0, 31);
        } else if (loadedSteps == 8) {
            obstacleSprite = new SpriteSheet(6395, 15);
        } else if (loadedSteps == 9) {
            pickupSprite = new SpriteSheet(12628, 5);
        } else if (loadedSteps == 10) {
            // Step 10: font, logo, HUD, area and arrow images from /mm.
            loadResource("/mm", 11704);
            fontImage = SpriteSheet.loadImages(resourceData, 2, 3381)[0];
            makerLogoImage = SpriteSheet.loadImages(resourceData, 3385, 201)[0];
            backImage = SpriteSheet.loadImages(resourceData, 3588, 149)[0];
            largeDigitSprite = new SpriteSheet(3860, 1);
            dialogSprite = new SpriteSheet(6246, 5);
            hudImage = SpriteSheet.loadImages(resourceData, 8889, 353)[0];
            areaImages[0] = SpriteSheet.loadImages(resourceData, 9244, 972)[0];
            areaImages[1] = SpriteSheet.loadImages(resourceData, 10218, 1114)[0];
            arrowImages[0] = SpriteSheet.loadImages(resourceData, 11334, 123)[0];
            arrowImages[1] = SpriteSheet.loadImages(resourceData, 11459, 123)[0];
            arrowImages[2] = SpriteSheet.loadImages(resourceData, 11584, 120)[0];
        } else if (loadedSteps == 11) {
            // Builds 18 card codes by following links in levelRecords. Each entry's byte 2 names the
            // next code, and a negative link restarts at code 1. Needs levelRecords from step 1.
            storyLevels = new byte[18];
            byte cardCode = 1;
            for (int i = 0; i < 18; i++) {
                if (cardCode < 0) {
                    cardCode = 1;
                }
                storyLevels[i] = cardCode;
                cardCode = levelRecords[findIndexByCode(cardCode)][2];
            }
            // initGame(true) needs the rider sprite and dataTables, and buildCellTables needs
            // obstacleSprite and dataTables[5], so both run last. loadedSteps then reaches 12,
            // which run() takes as the end of loading.
            frameDelay = 15L;
            worldIndex = -1;
            initGame(true);
            buildCellTables();
        }
        loadedSteps++;
    }

    /**
     * Derives per-type obstacle data once the obstacle sprites are loaded: bounds (with the left
     * edge at most 0), the acceleration while riding the type, and, for types with flag bits 2 or
     * 4, a height per pixel column.
     */
    static final void buildCellTables() {
        obstacleEntries = new int[256];
        obstacleY = new short[256];
        for (int i = 0; i < obstacleEntryCount; i++) {
            obstacleY[i] = 0;
        }
        obstacleTypeFlags = dataTables[5];
        obstacleBounds = new byte[72][4];
        obstacleProfiles = new byte[72][];
        obstacleAcceleration = new int[72];
        for (int cell = 0; cell < 72; cell++) {
            // Bit 4 of obstacleTypeFlags gives a path cost of -252, and bits 2 or 4 build a per-column
            // height profile below. Cells 5 and 6 get fixed costs after the loop.
            if ((obstacleTypeFlags[cell] & 4) != 0) {
                obstacleAcceleration[cell] = -252;
            }
            obstacleSprite.setGroup(cell);
            obstacleSprite.computeBounds();
            if (obstacleSprite.minX > 0) {
                obstacleSprite.minX = 0;
            }
            byte[] bounds;
            (bounds = new byte[4])[0] = (byte) obstacleSprite.minX;
            bounds[1] = (byte) obstacleSprite.minY;
            bounds[2] = (byte) obstacleSprite.maxX;
            bounds[3] = (byte) obstacleSprite.maxY;
            obstacleBounds[cell] = bounds;
            if ((obstacleTypeFlags[cell] & 6) != 0) {
                int width = bounds[2] - bounds[0];
                obstacleProfiles[cell] = new byte[width];
                // The profile comes from the type's marked part: heights run in a straight line
                // from its left end to its right end. Type 3 takes its part relative to the
                // sprite's bounds, and the other types take negated part y values.
                byte[] part = obstacleSprite.getPartBounds(cell, 0, 4080, -1);
                if (null != part) {
                    int height = 0;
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
                    for (int x = part[0]; x < width; x++) {
                        obstacleProfiles[cell][x] = -1;
                    }
                    for (int x = part[0]; x < part[2]; x++) {
                        int value;
                        // Zero heights stay -1, so findObstacleSurface finds no top there.
                        if (x >= 0 && x < width && x >= part[0] && x < part[2] && (value = height >> 8) != 0) {
                            obstacleProfiles[cell][x] = (byte) value;
                        }
                        height += slope;
                    }
                }
            }
        }
        // Types 5 and 6 get the same values that applySurfaceAcceleration gives surface kinds 5
        // and 4.
        obstacleAcceleration[5] = 2142;
        obstacleAcceleration[6] = -2688;
    }

    /**
     * Gives adjacent special cells that continue each other the lane of the first one.
     */
    static final void linkCellGroups() {
        // Each special obstacle not yet linked starts a chain. Any special obstacle that starts
        // where the chain ends joins it and takes the first one's lane.
        boolean[] linked = new boolean[obstacleEntryCount];
        for (int i = 0; i < obstacleEntryCount; i++) {
            linked[i] = false;
        }
        for (int i = 0; i < obstacleEntryCount; i++) {
            unpackObstacle(i);
            if (!linked[i] && isSpecialCell(entryType)) {
                linked[i] = true;
                byte lane = entryLane;
                byte[] bounds;
                int width = (bounds = obstacleBounds[entryType])[2] - bounds[0];
                int nextX = entryX + width;
                for (int j = 0; j < obstacleEntryCount; j++) {
                    unpackObstacle(j);
                    if (!linked[j] && isSpecialCell(entryType) && entryX == nextX) {
                        linked[j] = true;
                        // The lane is stored in bits 21–24 of obstacleEntries.
                        obstacleEntries[j] &= 0xfe1fffff;
                        obstacleEntries[j] |= lane << 21;
                        byte[] nextBounds;
                        int nextWidth = (nextBounds = obstacleBounds[entryType])[2] - nextBounds[0];
                        nextX = entryX + nextWidth;
                    }
                }
            }
        }
    }

    /**
     * Stores one air action's flag bits and animation.
     */
    static final void setActionInfo(int action, int flagBits, int animation) {
        actionFlags[action] = (byte) flagBits;
        actionAnimations[action] = (byte) animation;
    }

    /**
     * Types 4, 5, 6 and 26 are the ones that linkCellGroups chains and readObstacles stores
     * heights for.
     */
    static final boolean isSpecialCell(int cell) {
        if (cell >= 4 && cell <= 6 || cell == 26) {
            return true;
        }
        return false;
    }

    /**
     * Launches a jump (state 2) with jumpVelocity. Off a ramp, the value comes from the charge
     * (state 512) or the weakest launch when falling, on a track or in the early fall frames. On a
     * ramp a boost that grows with speed is added. The horizontal speed is raised to at least
     * 12544.
     */
    static final void startJump() {
        // States 64 and 2 ignore jumps, and 128 ignores them while stateFrames is 3 or less.
        if (moveState != 64 && moveState != 2) {
            if (moveState == 128 && stateFrames <= 3) {
                return;
            }
            updateAirborne();
            // In state 256 a jump only queues action phase 5, in the last two frames of the clock
            // animation. fireQueuedKey fires it once moveState equals 32.
            if (moveState == 256) {
                if (animationFrame >= riderSprite.totalDuration() - 2 && queuedKey == 0) {
                    queuedKey = 5;
                    queuedKeyMoveState = 32;
                }
                return;
            }
            if (airborne && !flags[27]) {
                return;
            }
            if (horizontalMotion.velocity == 0) {
                return;
            }
            // jumpVelocity is capped at jumpVelocities[0] before any boost.
            int limit = jumpVelocities[0];
            if (jumpVelocity >= limit) {
                jumpVelocity = limit;
            }
            if (rampHeight <= 0 && !onRamp && surfaceKind != 2) {
                if ((moveState & 0x90) != 0 || flags[27]) {
                    jumpVelocity = limit;
                }
            } else {
                // Example: at speed 12544, ratio is 256 and is capped at 255, and a ramp boost
                // adds -5359 * (255 * 255 >> 8) >> 8 = -5318 to the launch.
                int ratio;
                if ((ratio = (horizontalMotion.speed << 8) / 12544) > 255) {
                    ratio = 255;
                }
                int boost = -5359;
                if (fastLevel || rampHeight <= 0 && !onRamp) {
                    boost = -9378;
                }
                jumpVelocity += boost * (ratio * ratio >> 8) >> 8;
            }
            // A jump during a combo window records code 0 in the sequence.
            if (flags[28]) {
                addAction(0);
            }
            setState(2);
            if (horizontalMotion.speed < 12544) {
                horizontalMotion.begin(posX, 12544, horizontalMotion.acceleration, false);
            }
            // 32256 is the acceleration of every airborne state, and runFrame restores it if it
            // differs.
            verticalMotion.begin(posY, jumpVelocity, 32256, true);
            laneChangeInJump = 0;
            return;
        }
    }

    /**
     * Platform callbacks only update keysHeld. pollInput turns it into per-key states once per
     * loop pass.
     */
    protected final void keyPressed(int keyCode) {
        idleFrames = 0;
        redrawTopBar = true;
        keysHeld |= mapKey(keyCode);
    }

    /**
     * The release of a key that pollInput has not yet seen pressed is deferred to endInputFrame,
     * so a press and release between two polls still counts as a tap.
     */
    protected final void keyReleased(int keyCode) {
        int mask = mapKey(keyCode);
        if ((polledKeys & mask) != 0) {
            keysHeld &= ~mask;
        } else {
            pendingReleases |= mask;
        }
        idleFrames = 0;
        redrawTopBar = true;
    }

    protected final void keyRepeated(int keyCode) {
        keysHeld |= mapKey(keyCode);
        idleFrames = 0;
        redrawTopBar = true;
    }

    private void pollInput() {
        if (screenId == 2) {
            return;
        }
        // Edge masks against the previous poll: bits newly down and bits newly up. Skipped while
        // screenId is 2 (set by the first loading step), so polledKeys does not change then.
        keysPressed = ~polledKeys & keysHeld;
        keysReleased = polledKeys & ~keysHeld;
        polledKeys = keysHeld;
        // While inputLockFrames counts down, all key states are wiped each frame.
        if (inputLockFrames > 0) {
            clearKeyStates();
            inputLockFrames--;
        }
        for (int key = 0; key < 19; key++) {
            boolean changed = false;
            int mask = 1 << key;
            if ((keysPressed & mask) != 0) {
                keyStates[key] = 1;
                changed = true;
            } else if ((keysReleased & mask) != 0) {
                // Released within the same frame it was pressed: record it as a tap
                if (keyStates[key] == 0) {
                    keyTapped[key] = true;
                    keyStates[key] = 1;
                    changed = true;
                } else {
                    keyStates[key] = 3;
                }
            }
            if (changed) {
                // Any key change cancels a queued key.
                queuedKey = 0;
            }
        }
        // idleFrames counts frames only on screen 3 with the camera stopped and moveState not 1.
        // On any other frame it becomes -1 once counting has started, and a key event sets it back
        // to 0.
        if (screenId == 3 && moveState != 1 && horizontalMotion.speed == 0) {
            idleFrames++;
            return;
        }
        if (idleFrames != 0) {
            idleFrames = -1;
        }
    }

    /**
     * Applies the deferred releases and ages the key states after the frame has used them.
     */
    private void endInputFrame() {
        keysHeld &= ~pendingReleases;
        pendingReleases = 0;
        // keyStates per key: 1 new this frame, 2 held, 3 released, 0 idle. A tap goes 1, then 3,
        // then 0 over consecutive frames. keyTapped lasts one frame only.
        for (int key = 0; key < 19; key++) {
            if (keyStates[key] == 1) {
                if (keyTapped[key]) {
                    keyStates[key] = 3;
                } else {
                    keyStates[key] = 2;
                }
            } else if (keyStates[key] == 3) {
                keyStates[key] = 0;
            }
            keyTapped[key] = false;
        }
    }

    /**
     * Same spark burst as handleTrackRide, with jitter 5120 and delays below 32 ticks. repeat 1
     * makes drawParticleLines restart it.
     */
    static final void startFlash(int repeat) {
        if (particleParams[0] == 0) {
            particleParams[1] = repeat;
            particleParams[6] = 16776960;
            particleParams[7] = -2048;
            if (riderSprite.group == 24) {
                particleParams[7] *= -1;
            }
            launchSparks(posX, posY, -14080, -19200, 5120, 32);
        }
    }

    /**
     * Records the item in collectedItems, so releaseSlots can undo it after a crash, and applies
     * its effects. Its fly-away animation starts from this tick.
     */
    static final void collectItem(int item) {
        collectedItems[collectedCount++] = (byte) item;
        // itemFlags bits: 8 resets checkpointTimer and sets checkpointMode instead of adding score, 1
        // mutes sound 4, 0x20 counts a coin, and 0x40 lowers badItems only when 0x20 is clear.
        if ((itemFlags[item] & 8) != 0) {
            checkpointTimer = 0;
            checkpointMode = 2;
        } else {
            collectedPoints += itemPoints[item];
        }
        if ((itemFlags[item] & 1) == 0) {
            requestSound(4);
        }
        if ((itemFlags[item] & 0x20) != 0) {
            countedCoins++;
        } else if ((itemFlags[item] & 0x40) != 0) {
            badItems--;
        }
        itemCollectTick[item] = tick;
    }

    /**
     * Starts the action on top of actionStack and records its trick code in the sequence. Actions
     * 3 (key 6), 6, 7, 8, 5, 10, 12 and 11 map to codes 1 or 2, 8, 9, 10, 12, 5, 7 and 6. Actions
     * without a code, such as 9, play without one.
     */
    static final void processTopCommand() {
        int action = -1;
        actionId = queuedAction();
        if (actionId == 0) {
            return;
        }
        actionStack.pop();
        // Consecutive 3s on the stack become one action: 1 for a single 3, 2 for two or more. A
        // single 3 right after a queued 1 in mode 31 instead turns that 1 into a 2 and takes
        // trickPoints[1] off comboPoints.
        if (actionId == 3) {
            int repeats = 0;
            while (queuedAction() == 3) {
                repeats++;
                actionStack.pop();
            }
            if (repeats == 0) {
                byte last = -1;
                int index;
                // trickSequence holds at most 32 entries and ends at the first -1. last is 1 only
                // when index is at least 1, so index - 1 stays in range.
                for (index = 0; index < 32 && trickSequence[index] != -1; index++) {
                    last = trickSequence[index];
                }
                if (last == 1 && currentAnimation == 31) {
                    currentAnimation = 32;
                    trickSequence[index - 1] = 2;
                    comboPoints -= trickPoints[1];
                    drawnTrickCount = -1;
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
        // actionPressTime lets updateActions measure how long a held action's key stays down.
        actionPressTime = tick;
    }

    static final boolean isLevelOpen(int level) {
        if (level < 0) {
            return false;
        }
        // levelProgress holds 18 levels per row in three rows, indexed level + row * 18. flags[11]
        // opens every non-negative level.
        for (int row = 0; row < 3; row++) {
            if (flags[11] || levelProgress[level + row * 18] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads count blocks from resourceData, each preceded by a little-endian
     * 16-bit length that includes the two length bytes.
     */
    static final byte[][] readRecordTables(int offset, int count) {
        byte[][] tables = new byte[count][];
        for (int i = 0; i < count; i++) {
            int length = resourceData[offset++] & 0xff | (resourceData[offset++] & 0xff) << 8;
            length -= 2;
            tables[i] = new byte[length];
            System.arraycopy(resourceData, offset, tables[i], 0, length);
            offset += length;
        }
        return tables;
    }

    /**
     * Unpacks /lw: 79 grid layouts (columns, rows, cell bytes, then surface-cell bytes) and 85
     * scenery layouts (columns, rows, cells, then a mask), read one after another so each size
     * decides where the next record starts. Nine shape patterns follow at 14445 and 468
     * little-endian tile words at 13509.
     */
    private static void loadGraphicsData() {
        int offset = 0;
        gridLayoutCols = new byte[79];
        gridLayoutRows = new byte[79];
        gridLayoutCells = new byte[79][];
        gridLayoutSurfaceCells = new byte[79][];
        sceneryLayoutCols = new byte[85];
        sceneryLayoutRows = new byte[85];
        sceneryLayoutCells = new byte[85][];
        sceneryCellMasks = new byte[85][];
        for (int tile = 0; tile < 79; tile++) {
            gridLayoutCols[tile] = resourceData[offset++];
            gridLayoutRows[tile] = resourceData[offset++];
            int size = gridLayoutCols[tile] * gridLayoutRows[tile];
            gridLayoutCells[tile] = new byte[size];
            System.arraycopy(resourceData, offset, gridLayoutCells[tile], 0, size);
            int next = offset + size;
            gridLayoutSurfaceCells[tile] = new byte[size];
            System.arraycopy(resourceData, next, gridLayoutSurfaceCells[tile], 0, size);
            offset = next + size;
        }
        for (int sprite = 0; sprite < 85; sprite++) {
            sceneryLayoutCols[sprite] = resourceData[offset++];
            sceneryLayoutRows[sprite] = resourceData[offset++];
            int size = sceneryLayoutCols[sprite] * sceneryLayoutRows[sprite];
            sceneryLayoutCells[sprite] = new byte[size];
            System.arraycopy(resourceData, offset, sceneryLayoutCells[sprite], 0, size);
            int next = offset + size;
            size--;
            // the mask holds four pixels per byte
            int maskSize = 1 + (size >> 2);
            sceneryCellMasks[sprite] = new byte[maskSize];
            System.arraycopy(resourceData, next, sceneryCellMasks[sprite], 0, maskSize);
            offset = next + maskSize;
        }
        byte[] shapeBits = new byte[18];
        System.arraycopy(resourceData, 14445, shapeBits, 0, 18);
        int bitOffset = 0;
        animData = new byte[9][4];
        for (int shape = 0; shape < 9; shape++) {
            for (int col = 3; col >= 0; col--) {
                animData[shape][col] = -1;
            }
            // a 4x4 bit pattern; each set bit stores its row index in its column
            short bits = (short) ((short) ((shapeBits[bitOffset++] & 0xff) << 8) | (short) (shapeBits[bitOffset++] & 0xff));
            for (int row = 3; row >= 0; row--) {
                for (int col = 3; col >= 0; col--) {
                    if ((bits & 1) != 0) {
                        animData[shape][col] = (byte) row;
                    }
                    bits >>>= 1;
                }
            }
        }
        tileWords = new short[468];
        int wordOffset = 13509;
        for (int index = 0; index < 468; index++) {
            tileWords[index] = (short) (resourceData[wordOffset++] & 0xff | (resourceData[wordOffset++] & 0xff) << 8);
        }
    }

    /**
     * Handles the keys on a menu page. The left soft key (slot 17) goes back, up and down move the
     * selection, and 5, FIRE or the right soft key select. Page 1 is the in-game menu, 2 the
     * options, 3 the level list, 4 the choices after a level-select run, 5 a yes or no question
     * and 6 the choices after a failed level.
     */
    static final void updateMenu() {
        if (screenId != 8) {
            setSoftKeys(2, 1);
        } else {
            setSoftKeys(0, 1);
        }
        if (keyStates[17] == 3) {
            if (menuPage != 5) {
                if (screenId == 24) {
                    changeScreen(8);
                    return;
                }
                if (exitScreen == 3) {
                    screenAction(8, 0L);
                }
                changeScreen(exitScreen);
                return;
            }
            // Page 5 is entered with the previous page saved. Leaving it either defers a move to
            // screen 8 through pendingScreen, or restores the saved page, its return screen (8
            // from options, 3 from the in-game menu) and sets savedMenuPage back to -1.
            if (exitScreen == 1 && savedMenuPage != 1) {
                pendingScreen = 8;
            } else {
                changeScreen(-1);
                exitScreen = savedMenuPage == 2 ? 8 : 3;
                menuPage = savedMenuPage;
                redrawMenu = true;
                savedMenuPage = -1;
            }
        }
        // Up (keys 2 and UP) moves the selection, and the old and new items are repainted.
        if (keyStates[2] == 3 || keyStates[12] == 3) {
            // Lowering stops at 0 without wrapping. redrawLastItem keeps the index from before the
            // move.
            redrawLastItem = menuIndex;
            if (menuIndex > 0) {
                menuIndex--;
            }
            redrawFirstItem = menuIndex;
        }
        // Down past the last item wraps to 0 and repaints items 0 to 6.
        if (keyStates[8] == 3 || keyStates[15] == 3) {
            redrawFirstItem = menuIndex;
            if (menuIndex < menuItemCount - 1) {
                menuIndex++;
                redrawLastItem = menuIndex;
            } else {
                redrawFirstItem = 0;
                menuIndex = 0;
                redrawLastItem = 6;
            }
        }
        if (keyStates[5] == 3 || keyStates[16] == 3 || keyStates[18] == 3) {
            requestSound(4);
            redrawMenu = true;
            textColor = menuPage;
            // Page 2: items 0 to 2 step their option through OPTION_VALUE_COUNTS values, and item
            // 3 asks for confirmation (page 5) with exitScreen 21, whose yes clears all progress.
            if (menuPage == 2) {
                if (menuIndex == 3) {
                    savedMenuPage = menuPage;
                    menuPage = 5;
                    exitScreen = 21;
                    return;
                }
                optionValues[menuIndex] = (byte) (optionValues[menuIndex] + 1);
                optionValues[menuIndex] %= OPTION_VALUE_COUNTS[menuIndex];
                return;
            }
            if (menuPage == 3) {
                // A level that is not available goes to screen 8 and leaves currentLevel
                // unchanged.
                if (!isLevelOpen(findIndexByCode(storyLevels[menuIndex]))) {
                    changeScreen(8);
                    return;
                }
                currentLevel = storyLevels[menuIndex];
                if (currentLevel < 100) {
                    worldIndex = 0;
                } else {
                    worldIndex = 1;
                }
                pendingScreen = 9;
                flags[10] = true;
                changeScreen(-1);
                return;
            }
            // Page 4: item 1 reloads the level (screen 9), item 2 goes to the main menu, and any
            // other item returns to the level list.
            if (menuPage == 4) {
                if (menuIndex == 1) {
                    changeScreen(9);
                } else if (menuIndex == 2) {
                    changeScreen(8);
                } else {
                    menuPage = 3;
                    changeScreen(-1);
                }
                return;
            }
            // Page 5: item 0 confirms, clearing progress when reached from the options. Any other
            // item cancels, as the back key does.
            if (menuPage == 5) {
                if (menuIndex == 0) {
                    if (exitScreen == 21) {
                        resetProgress(false);
                        changeScreen(8);
                    } else {
                        changeScreen(exitScreen);
                    }
                } else if (exitScreen == 1 && savedMenuPage != 1) {
                    pendingScreen = 8;
                } else {
                    changeScreen(-1);
                    exitScreen = savedMenuPage == 2 ? 8 : 3;
                    menuPage = savedMenuPage;
                    redrawMenu = true;
                    savedMenuPage = -1;
                }
                return;
            }
            // Page 6: item 0 reloads the level, and item 1 goes to the main menu.
            if (menuPage == 6) {
                if (menuIndex == 0) {
                    pendingScreen = 9;
                } else if (menuIndex == 1) {
                    pendingScreen = 8;
                }
                return;
            }
            // Page 1: item 0 resumes play, items 1 and 2 ask to confirm reloading or leaving to
            // the main menu, 3 shows screen 14, 4 toggles sound, and 5 asks to confirm screen 1,
            // which ends run()'s loop.
            if (menuPage == 1) {
                if (menuIndex == 0) {
                    screenAction(8, 0L);
                    changeScreen(exitScreen);
                    return;
                }
                if (menuIndex == 1) {
                    exitScreen = 9;
                    savedMenuPage = menuPage;
                    menuPage = 5;
                    return;
                }
                if (menuIndex == 2) {
                    exitScreen = 8;
                    savedMenuPage = menuPage;
                    menuPage = 5;
                    return;
                }
                if (menuIndex == 3) {
                    changeScreen(14);
                    exitScreen = 3;
                    return;
                }
                if (menuIndex == 4) {
                    optionValues[0]++;
                    optionValues[0] %= OPTION_VALUE_COUNTS[0];
                    return;
                }
                if (menuIndex == 5) {
                    exitScreen = 1;
                    savedMenuPage = menuPage;
                    menuPage = 5;
                }
            }
        }
    }

    /**
     * A step of 0, a nonzero targetLane, or moveState 64 or 512 drops the request before
     * laneChangeRequested is touched.
     */
    static final void moveLane(int step, boolean requested) {
        if (0 != step && targetLane == 0 && moveState != 64 && moveState != 512) {
            laneChangeRequested = requested;
            setTargetLane(0);
            byte lane;
            // Lanes are limited to indices 1 to 5, so lane index 0 is never a target.
            if ((lane = (byte) clamp(currentLane + step, 1, 5)) == currentLane) {
                return;
            }
            int laneTop = laneSurfaceY(lane);
            int canMove = 0;
            clearQueuedPhase();
            if (moveState == 128) {
                // In state 128 a lane change needs stateFrames above 2.
                if (stateFrames <= 2) {
                    return;
                }
                canMove = 1;
                startJump();
                laneChangeInJump = 1;
                addAction(11);
            } else if (airborne && actionStack.empty()) {
                if (laneChangeInJump == 0) {
                    laneChangeInJump++;
                    if (framesToLanding == -1 || framesToLanding > 1) {
                        int ground;
                        if ((ground = riderBottomY()) > posY) {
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
                laneChangeInJump = 1;
            } else {
                // On the ground only states 32, 1024, 2048, 4096 and 8192 (0x3c20) can change
                // lane.
                if ((moveState & 0x3c20) == 0) {
                    return;
                }
                if (flags[35] && step == -1) {
                    canMove = 0;
                } else {
                    canMove = 1;
                    // A step to a lower index checks the climb: the ground at posX and the ground
                    // 20 px ahead may each be at most maxClimb px above the rider.
                    if (step == -1) {
                        int gap = surfaceKindAt(posX, laneTop);
                        canMove = laneStartY - laneTop >> 8 <= maxClimb(surfaceKind, gap) ? 1 : 0;
                        int surface = groundYAt(posX + 5120, LANE_CODES[lane]);
                        if (posY - surface >> 8 > maxClimb(surfaceKind, gap)) {
                            canMove = 0;
                        }
                    }
                    if (canMove != 0) {
                        if (step == -1) {
                            // flags[36] makes checkObstacleHit ignore passable (0x40) obstacles
                            // during this test.
                            flags[36] = true;
                        }
                        canMove = !checkObstacleHit(posX, laneTop, LANE_CODES[lane], false) ? 1 : 0;
                        flags[36] = false;
                    }
                    if (moveState == 8192) {
                        setState(32);
                    }
                }
            }
            if (canMove != 0) {
                if (lane != currentLane) {
                    setTargetLane(LANE_CODES[lane]);
                }
                if (rampHeight != -1 && !airborne) {
                    settleOnLane(true, false);
                    tryChangeState(8);
                    playAnimation(12);
                }
                return;
            }
            // A refused change on the ground bumps the rider (state 4096), and flags[31] tells
            // handleLaneSwitch not to retry.
            if (!airborne) {
                flags[31] = true;
                setState(4096);
            }
            return;
        }
    }

    /**
     * Fills the buffer across 128 px for colour 0, and only x 64 to 123 for any other colour.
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
     * Maps an RGB colour to a fontColor palette index and draws text at (x, y): anchor bit 1
     * centres it, bit 4 right-aligns it, and otherwise it starts at x. Other colours keep the
     * current fontColor.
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
     * Whenever the flag is false, comboStartTick goes back to -1. An event 1 with no combo running
     * does nothing.
     */
    static final void updateCombo(int event) {
        if (event == 1) {
            if (comboStartTick == -1) {
                return;
            }
            flags[28] = tick - comboStartTick < 256;
        }
        if (event == 2 && !airborne) {
            comboStartTick = tick;
            // The pushed 9 marks the combo in the action stack, and updateActions drops it without
            // effect when it reaches the top.
            actionStack.push(new Byte((byte) 9));
            flags[28] = true;
        }
        // Event 3 ends the combo unless moveState has a bit in 0x222.
        if (event == 3 && (moveState & 0x222) == 0) {
            flags[28] = false;
        }
        if (!flags[28]) {
            comboStartTick = -1;
        }
    }

    /**
     * Replaces resourceData with resource name, which must be exactly size bytes, and points
     * SpriteSheet at it. Dropping the old array before the collection request leaves room for the
     * new one. A failed read leaves the new array zeroed or partly filled.
     */
    static final void loadResource(String name, int size) {
        resourceData = null;
        System.gc();
        resourceData = new byte[size];
        try {
            // GameCanvas.class finds the resource on any class loader (String's is the boot loader
            // on a desktop JVM), and readFully keeps reading where one read returns less.
            InputStream stream;
            new DataInputStream(stream = GameCanvas.class.getResourceAsStream(name)).readFully(resourceData);
            stream.close();
            System.gc();
        } catch (Exception e) {}
        SpriteSheet.dataIndex = 0;
        SpriteSheet.data = resourceData;
    }

    /**
     * Draws the current screen with the platform's Graphics, then advances screenFrames and the
     * blink phase (flags[2]), draws the soft-key labels and lets applyPendingScreen switch
     * screens. An exception ends the frame's drawing without a message.
     */
    public final void paint(Graphics localScreenGraphics) {
        if (canvasHidden) {
            return;
        }
        try {
            screenGraphics = localScreenGraphics;
            SpriteSheet.graphics = localScreenGraphics;
            // On screen 1, or while a screen change is pending, nothing is drawn and screenFrames
            // does not advance, but the screen is still flushed.
            if (screenId != 1 && pendingScreen == -1) {
                if (screenId == 3) {
                    drawScene(true, true);
                } else {
                    switch (screenId) {
                        case 2:
                            // Loading screen: the title until step 4, text pages at steps 4 and 8,
                            // and a progress bar on every frame.
                            if (loadedSteps < 4) {
                                if (!flags[9]) {
                                    clearScreen(0);
                                    if (titleImage != null) {
                                        screenGraphics.drawImage(titleImage, 11, 48, Graphics.TOP | Graphics.LEFT);
                                    }
                                    flags[9] = true;
                                }
                            } else if (loadedSteps == 4 || loadedSteps == 8) {
                                int lineCount = 8;
                                int firstText = 417;
                                if (loadedSteps == 8) {
                                    lineCount = 5;
                                    firstText = 425;
                                }
                                clearScreen(0);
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
                            // The bar fills its full 114 pixels at loadedSteps 12; at step 6 it is 57
                            // pixels wide.
                            screenGraphics.fillRect(7, 118, loadedSteps * 114 / 12, 2);
                            break;
                        case 4:
                            drawMessage();
                            break;
                        case 5:
                            // Screen 5 redraws the pause menu or its dialog through screenAction
                            // bit 4.
                            screenAction(4, 0L);
                            break;
                        case 6:
                            drawCheckpointPhoto();
                            break;
                        case 8:
                            drawMenu();
                            break;
                        case 9:
                            // A tip that has been picked is drawn once. Before pickTip runs, the
                            // level card is shown.
                            if (tipText.length() > 0) {
                                if (!tipDrawn) {
                                    drawTip();
                                }
                                screenGraphics.setColor(0);
                                resetClip();
                                screenGraphics.fillRect(0, 116, 128, 12);
                                if (flags[2] && levelLoadStep == 2) {
                                    drawColoredText(16777215, getText(174), 64, 117, 1);
                                }
                                break;
                            }
                            drawLoadingScreen();
                            break;
                        case 10:
                            // With panParams[3] nonzero, frames 0 to 3 draw nothing, although the
                            // counter still advances.
                            if (screenFrames <= 3L && panParams[3] != 0) {
                                break;
                            }
                            drawScene(true, false);
                            if (panParams[3] == 1) {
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
                                frameDelay = 50L;
                                screenGraphics.setColor(0);
                                screenGraphics.setClip(0, 0, 128, 128);
                                screenGraphics.fillRect(0, 0, 128, 128);
                                screenGraphics.drawImage(makerLogoImage, 40, 55, Graphics.TOP | Graphics.LEFT);
                                riderSprite.setGroup(45);
                                int frame;
                                // A frame of -1 ends this screen and hands over to exitScreen at
                                // the normal delay.
                                if ((frame = riderSprite.findFrame((int) screenFrames)) != -1) {
                                    riderSprite.seek(frame);
                                    SpriteSheet.graphics = screenGraphics;
                                    riderSprite.computeBounds();
                                    int x = 60 + JUMP_OFFSETS[2 * frame];
                                    int y = 75 + JUMP_OFFSETS[2 * frame + 1];
                                    // This stores the position in the same 8-bit fixed point as
                                    // posY. viewTopY is 0 only while drawPlayer runs and is
                                    // then set to 24.
                                    posX = (riderSprite.minX + riderSprite.maxX >> 1) + x << 8;
                                    posY = y << 8;
                                    riderSprite.drawSimple(x, y, false);
                                    viewTopY = 0;
                                    drawPlayer();
                                    viewTopY = 24;
                                    break;
                                }
                                pendingScreen = exitScreen;
                                frameDelay = 73L;
                                break;
                            }
                        case 14:
                            if (screenFrames == 0L) {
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
                                // Screen 15 shows 15 pages of 52 frames each. A page's text goes
                                // into the buffer on its first frame, is revealed left to right
                                // over 13 frames, and scrolls up 4 px a frame after frame 26.
                                int step = (int) screenFrames % 52;
                                int page = (int) screenFrames / 52;
                                int revealWidth = step * 128 / 13;
                                if (page >= 15) {
                                    frameDelay = 73L;
                                    pendingScreen = 8;
                                    break;
                                }
                                frameDelay = 100L;
                                if (step == 0) {
                                    String title = getText(249 + page * 7);
                                    String body = "";
                                    for (int line = 1; line < 7; line++) {
                                        String text;
                                        // x.x.x in a text is replaced by the application's
                                        // MIDlet-Version property.
                                        if ((text = getText(249 + page * 7 + line)).indexOf("x.x.x") != -1) {
                                            text = new StringBuffer().append(text.substring(0, text.indexOf("x.x.x")))
                                                    .append(cMIDlet.instance.getAppProperty("MIDlet-Version"))
                                                    .append(text.substring(text.indexOf("x.x.x") + 5, text.length()))
                                                    .toString();
                                        }
                                        if (text.length() != 0) {
                                            body = new StringBuffer().append(body).append(text).append("\n").toString();
                                        }
                                    }
                                    int lines = countLines(body, 128);
                                    int top = 128 - lines * 10 - 20 >> 1;
                                    screenGraphics = bufferGraphics;
                                    resetClip();
                                    screenGraphics.setColor(0);
                                    screenGraphics.fillRect(0, 0, 140, 120);
                                    fontColor = 0;
                                    drawCenteredText(64, top, title, false);
                                    screenGraphics.setColor(16776960);
                                    fontColor = 2;
                                    drawWrappedText(body, 64, top + 20, 128, 1);
                                    screenGraphics = localScreenGraphics;
                                    textLineCount = lines;
                                }
                                // Once the page has scrolled past its height, screenFrames jumps
                                // to the next multiple of 130; frame 140 becomes 260.
                                if (step - 26 >= (64 + textLineCount * 16 + 32) / 4) {
                                    screenFrames = ((int) screenFrames / 130 + 1) * 130;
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
                            if (screenFrames == 0L) {
                                clearScreen(0);
                                byte character;
                                // A worldIndex of -1 falls back to portrait 0.
                                if ((character = worldIndex) == -1) {
                                    character = 0;
                                }
                                screenGraphics.setColor(16777215);
                                screenGraphics.fillRect(14, 38, 100, 51);
                                screenGraphics.drawImage(areaImages[character], 16, 40, Graphics.TOP | Graphics.LEFT);
                                fontColor = 0;
                                drawCenteredText(64, 22, getText(354), false);
                                drawCenteredText(64, 98, getText(355 + character), false);
                            }
                            break;
                        case 17:
                            {
                                clearScreen(0);
                                // Frame 1 plays sound 8 directly. From frame 15 on, the text types
                                // out one character per frame.
                                if (1L == screenFrames) {
                                    playSound(8);
                                    break;
                                }
                                if (screenFrames >= 15L) {
                                    // three pages of three lines, pages separated by '#'
                                    String script = "";
                                    for (int pageIndex = 0; pageIndex < 3; pageIndex++) {
                                        for (int line = 0; line < 3; line++) {
                                            String text = new StringBuffer().append(script).append(getText(357 + line + pageIndex * 3))
                                                    .toString();
                                            if (line != 2) {
                                                script = new StringBuffer().append(text).append("\n").toString();
                                            } else {
                                                script = new StringBuffer().append(text).append("    ").toString();
                                            }
                                        }
                                        if (pageIndex != 2) {
                                            script = new StringBuffer().append(script).append("#").toString();
                                        }
                                    }
                                    int shown;
                                    if ((shown = (int) screenFrames - 15) > script.length()) {
                                        shown = script.length();
                                    }
                                    String visible;
                                    int pageBreak;
                                    // Only the page after the last '#' typed so far is shown, and
                                    // a page break that was just typed clears the text.
                                    if ((pageBreak = (visible = script.substring(0, shown)).lastIndexOf(35)) >= 0) {
                                        if (pageBreak != visible.length() - 1) {
                                            visible = visible.substring(pageBreak + 1, visible.length());
                                        } else {
                                            visible = "";
                                        }
                                    }
                                    screenGraphics.setColor(16711680);
                                    fontColor = 1;
                                    drawWrappedText(visible, 8, 8, 112, 0);
                                }
                                SpriteSheet.graphics = screenGraphics;
                                obstacleSprite.drawAtPosition(71, 0, 60, 84, false);
                                blockSprite.drawAtPosition(31, screenFrames >= 15L && flags[2] ? 1 : 0, 60, 84, false);
                                int walkX = 68;
                                if (screenFrames < 15L) {
                                    // The rider walks in over the first 15 frames, reaching x 68.
                                    walkX = (int) screenFrames * 68 / 15;
                                }
                                int walkFrame;
                                if ((walkFrame = (int) screenFrames) > 15) {
                                    walkFrame = 15;
                                }
                                riderSprite.drawAtPosition(43, walkFrame, walkX, 118, false);
                                break;
                            }
                        case 26:
                            {
                                resetClip();
                                clearScreen(0);
                                fontColor = 0;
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
                screenFrames += 1L;
                flags[2] = screenFrames % 4L < 2L;
                if (0 < leftSoftKeyText.length()) {
                    drawColoredText(16777215, leftSoftKeyText, 1, 118, 0);
                }
                if (0 < rightSoftKeyText.length()) {
                    drawColoredText(16777215, rightSoftKeyText, 127, 118, 4);
                }
            }
            applyPendingScreen();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Element 0 holds the item count and the items follow it. Bit 0x80 of itemFlags makes the
     * check ordered: each item must be found at slot item - 1 of trickSequence. Without that bit,
     * any one found item is enough. With zero items the condition counts as met. The result also
     * needs levelScore to be 0 or more.
     */
    static final boolean checkCondition(int index) {
        // count is the first byte that readEnemies stored for this item.
        byte count = itemRequirements[index][0];
        int ordered = (itemFlags[index] & 0x80) != 0 ? 1 : 0;
        boolean met = count == 0 || ordered != 0;
        for (int item = 1; item <= count; item++) {
            byte required = (byte) (itemRequirements[index][item] & 0xff);
            boolean found = false;
            // The marker -1 lets airborne alone decide the result and skips the remaining items.
            if (required == -1) {
                met = airborne;
                break;
            }
            int slot;
            int action;
            for (slot = 0; slot < 32 && (action = trickSequence[slot] & 0xff) != -1; slot++) {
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
                met &= found & slot == item - 1;
            } else {
                met |= found;
            }
        }
        if (met && levelScore >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Bit 1 moves to screen 5 through pendingScreen, with pauseMenuMode set to 4 | mode. A mode of 16
     * also selects menu page 1. Bit 8 resumes screen 3 and restores screenFrames from
     * lastFrameTime.
     */
    static final void screenAction(int actions, long mode) {
        if ((actions & 1) != 0) {
            setSoftKeys(0, 1);
            pauseMenuMode = (byte) (int) (4L | mode);
            pendingScreen = 5;
            if (mode == 16L) {
                menuPage = 1;
                redrawMenu = true;
            }
        }
        if ((actions & 8) != 0) {
            pauseMenuMode = 1;
            pendingScreen = 3;
            drawnRow = -1;
            drawnColumn = -1;
            frameDelay = 73L;
            screenFrames = lastFrameTime;
        }
        // Bit 4 acts only when the current screen is already 5, because the earlier bits only set
        // pendingScreen.
        if (screenId != 5) {
            return;
        }
        if ((actions & 4) != 0) {
            if ((pauseMenuMode & 0x20) != 0) {
                showDialog(3);
                return;
            }
            paintMenu();
        }
    }

    // copies the off-screen buffer row by row; mode 1 turns it gray
    static final void redrawBuffer(int mode) {
        bufferGraphics.setClip(0, 0, 140, 120);
        if (rowPixels == null) {
            rowPixels = new int[140];
        }
        for (int row = 0; row < 120; row++) {
            screenBuffer.getRGB(rowPixels, 0, 140, 0, row, 140, 1);
            for (int col = 0; col < 140; col++) {
                if (mode == 1) {
                    int pixel = rowPixels[col];
                    // Grey is the plain average of red, green and blue, so (200, 100, 0) becomes
                    // 100.
                    int gray = (((pixel & 0xff0000) >>> 16) + ((pixel & 0xff00) >>> 8) + (pixel & 0xff)) / 3;
                    rowPixels[col] = 0xff000000 | gray << 16 | gray << 8 | gray;
                }
            }
            bufferGraphics.drawRGB(rowPixels, 0, 140, 0, row, 140, 1, false);
        }
        rowPixels = null;
        System.gc();
    }

	/**
	 * Builds everything for level code level. It finds the level's row in levelRecords and its
	 * stage in stageRecords, reads the blocks, chains the grid and scenery panels left to right,
	 * builds each lane's ground line by scanning the panel tiles, then reads respawn ranges,
	 * items, header and obstacles. That order matters: each read starts where the last ended, and
	 * obstacles need the ground lines.
	 */
	static final void loadLevel(int level)
	{
		// read header data
		currentLevelRow = findRowByKey(level, levelRecords, 18);
		levelTextIds[4] = readShort(currentLevelRow, 3);
		// A negative stage key sets flags[12], which skips the result table, and is then used as a
		// positive key.
		int stageKey = currentLevelRow[1];
		if (stageKey < 0)
		{
			flags[12] = true;
			stageKey = -stageKey;
		}
		else
			flags[12] = false;
		stageData = findRowByKey(stageKey, stageRecords, 11);

		sceneryPanelCount = gridPanelCount = 0;
		sceneryPanel = gridPanel = -1;
		for (int i = 0; i < 256; i++)
		{
			obstacleEntries[i] = 0;
			obstacleY[i] = 0;
		}
		obstacleEntryCount = 0;
		scanLeft = firstVisibleObstacle = firstVisibleBlock = -1;
		blockCount = 0;
		int stageDataIndex = readBlocks(1);
		// joinY starts at 230 and tracks lane 8's ground height at each join. Each panel's top is
		// placed so its left marker meets joinY, which then moves by the panel's right marker
		// minus its left marker.
		int joinY = 230;
		gridPanelCount = stageData[stageDataIndex++] & 0xff;
		int group = 0;
		int tileCol = 0;
		for (; group < gridPanelCount; group++)
		{
			int groupType = stageData[stageDataIndex++] & 0xff;
			gridPanelLayouts[group] = ((byte) (groupType));
			int leftMarkY = findMarkerRow(groupType, (byte) 0);
			int rightMarkY = findMarkerRow(groupType, (byte) 1);

			gridPanelY[group] = ((short) (joinY - leftMarkY));
			joinY += rightMarkY - leftMarkY;

			gridPanelX[group] = ((short) (tileCol * 10));
			for (int ti = 0; ti < gridLayoutCols[groupType]; ti++)
				gridPanelByColumn[tileCol++] = ((byte) (group));
		}
		// Each column is 10 px, 2560 in 8.8.
		levelWidth = tileCol * 2560;
		// The rest of the 600-entry table points to index gridPanelCount, one past the last group.
		while (tileCol < 600)
			gridPanelByColumn[tileCol++] = ((byte) group);
		sceneryPanelCount = stageData[stageDataIndex++] & 0xff;
		int item = 0;
		int itemCol = 0;
		for (; item < sceneryPanelCount; item++)
		{
			int tileType = stageData[stageDataIndex++] & 0xff;
			byte tileOffset = stageData[stageDataIndex++];

			sceneryPanelLayouts[item] = ((byte) (tileType));
			// Scenery panels sit on a baseline at y 230, shifted down by tileOffset rows.
			sceneryPanelY[item] = (short) (230 - sceneryLayoutRows[tileType] * 10 + tileOffset * 10);

			sceneryPanelX[item] = ((short) (itemCol * 10));
			for (int ti = 0; ti < sceneryLayoutCols[tileType]; ti++)
				sceneryPanelByColumn[itemCol++] = ((byte) (item));
		}
		// As with gridPanelByColumn, columns past the last item point to index sceneryPanelCount.
		while (itemCol < 600)
			sceneryPanelByColumn[itemCol++] = ((byte) item);
		// two collision columns per map tile
		int xCount = levelWidth / 2560 * 2;
		for (int lineNo = 0; lineNo < 6; lineNo++)
		{
			groundLines[lineNo] = new short[xCount];
			byte angle = LANE_CODES[lineNo];
			int x = 0;
			int col = 0;
			while (col < xCount)
			{
				gridPanel = gridPanelByColumn[col >> 1] & 0xff;
				gridLayout = gridPanelLayouts[gridPanel];
				int foundY = -1;
				short foundCode = 0;
				if (gridPanel != -1)
				{
					short startY = gridPanelY[gridPanel];
					int endY = startY + gridLayoutRows[gridLayout] * 10;
					int half = col & 1;
					// Scans the panel's column from top to bottom in 5 px steps, after rounding i
					// up to a multiple of 5, for the first tile half whose lane code is this
					// lane's.
					for (int i = startY; i <= endY; i += 5 - i % 5)
					{
						tileWord = 0;
						byte tileIndex = cellAt(x, i, 4);
						if (tileIndex != -1)
						{
							// Each tile index owns 4 tileWords entries. The column parity picks
							// left or right, and i % 10 / 5 picks the upper or lower half of the
							// 10-unit cell. For tile 3, half 1 and i = 237: 3*4 + 1 + 1*2 = 15.
							int mapIndex = (tileIndex & 0xff) * 4 + (half + i % 10 / 5 * 2);
							tileWord = tileWords[mapIndex];
							if ((tileWord & 0x3c0) >> 6 == angle)
							{
								foundCode = tileWord;
								foundY = i;
								break;
							}
						}
					}
					foundY -= startY;
				}
				if (foundY < 0)
					groundLines[lineNo][col] = 0;
				else
					groundLines[lineNo][col] = (short) ((foundY & 0xff) << 8 | (foundCode & 0xf | (foundCode & 0x3c00) >> 6) & 0xff);
				col++;
				x += 5;
			}
		}
		// nextLevel comes from byte 2 of the level row, read unsigned, for chooseNextLevel.
		nextLevel = currentLevelRow[2] & 0xff;
		stageDataIndex = readPaths(5);
		stageDataIndex = readEnemies(stageDataIndex);
		stageDataIndex = readHeader(stageDataIndex);
		readObstacles(stageDataIndex);
		// Levels 100 and up use tile set 2.
		if (level >= 100)
		{
			themeTileSet = 2;
			riderFrame = 35298;
		}
		else
		{
			themeTileSet = 1;
			riderFrame = 7973101;
		}

		linkCellGroups();
	}

	/**
	 * Checks the combo window (event 1) and starts charging a jump (state 512, whose setState
	 * entry resets jumpVelocity). Nothing happens while stopped.
	 */
	static final void handleConfirm()
	{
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
			// false means a missing store raises an exception, which leads to fresh zeroed records
			// being written.
			recordStore = RecordStore.openRecordStore("gss2", false);
			clearRecordBuffers();
			recordStore.getRecord(1, levelProgress, 0);
			recordStore.getRecord(2, levelBestScores, 0);
			recordStore.getRecord(3, optionValues, 0);
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			// create game progression for the first time
			resetProgress(true);
		}
	}

	/**
	 * Little-endian signed 16-bit value: bytes 0x34, 0x12 give 0x1234.
	 */
	static final short readShort(byte[] buffer, int pos)
	{
		return (short) (((buffer[pos++] & 255) | (((buffer[pos] & 255) << 8))));
	}

	/**
	 * Restores a rectangle of the status bar by drawing hudImage clipped to it, which is how HUD
	 * text is erased.
	 */
	static final void drawClipped(int x, int y, int w, int h)
	{
		screenGraphics.setClip(x, y, w, h);
		screenGraphics.drawImage(hudImage, 0, 0, 0);
	}

	/**
	 * Places the rider at pixel position (pixelX, pixelY) on laneCode and brings the camera, the
	 * visibility lists and the tile buffer up to date, forcing a full buffer redraw.
	 */
	static final void enterLevel(int pixelX, int pixelY, int laneCode)
	{
		scanLeft = firstVisibleObstacle = firstVisibleBlock = -1;

		posX = pixelX << 8;
		posY = pixelY << 8;

		viewTopY = 12;
		setLaneCode(laneCode);
		updateCamera(true, true);
		updateVisibleObjects();
		SpriteSheet.graphics = bufferGraphics;
		drawnRow = drawnColumn = -1;
		updateScrolledTiles(cameraX, cameraY);
	}

	/**
	 * Replaces the first occurrence of placeholder with the decimal value: '#' in 'Score #' with
	 * 300 gives 'Score 300'.
	 */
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

	/**
	 * Empties the trick sequence and the action stack and closes the sequence (flags[30]) without
	 * banking.
	 */
	static final void resetInput()
	{
		for (int i = 0; i < 32; i++)
			trickSequence[i] = -1;
		drawnTrickCount = 127;
		flags[30] = false;
		while (!actionStack.empty())
			actionStack.pop();
	}

	/**
	 * Zeroes the three saved buffers in memory.
	 */
	static final void clearRecordBuffers()
	{
		for (int i = 0; i < levelProgress.length; i++)
			levelProgress[i] = 0;

		for (int i = 0; i < 36; i++)
			levelBestScores[i] = 0;

		for (int i = 0; i < 4; i++)
			optionValues[i] = 0;
	}

	/**
	 * Undoes the pickups collected since the last release. Each item becomes collectable and
	 * visible again, and a checkpoint item that produced the last photo removes that photo.
	 */
	static final void releaseSlots()
	{
		for (int i = 0; i < collectedCount; i++)
		{
			byte slotIndex = collectedItems[i];
			itemFlags[slotIndex] &= 0xFFFF - 0x0004;
			itemCollectTick[slotIndex] = -1;
			if ((itemFlags[slotIndex] & 8) != 0)
				if (checkpointItem == slotIndex)
				{
					// Releasing the held slot lowers photoCount, but never below 0.
					if (photoCount > 0)
						photoCount--;
					checkpointItem = -1;
				}
			collectedItems[i] = -1;
			checkpointTimer = -1;
		}
		collectedCount = 0;
	}

	/**
	 * Game thread. It loads the first resources (title, tables, texts, font), then runs one pass
	 * per frameDelay ms until screenId becomes 1: poll keys, update the current screen, repaint
	 * and wait. At the end it saves and ends the MIDlet.
	 */
	public final void run()
	{
		try
		{
			soundWorker = new RequestWorker(this);

			frameStartMillis = System.currentTimeMillis();
			// game data
			loadResource("/dt", 19635);

			titleImage = SpriteSheet.loadImages(resourceData, 0, 670)[0];

			initBuffers();
			loadRecords();

			// Six tables follow the 670-byte title image, each preceded by a little-endian length.
			int offset = 670;
			for (int i = 0; i < 6; i++)
			{
				int length = resourceData[offset++] & 0xff | ((resourceData[offset++] & 0xff) << 8);
				dataTables[i] = new byte[length];
				System.arraycopy(resourceData, offset, dataTables[i], 0, length);
				offset += length;
			}

			// string table: count, length list, then the packed text
			short stringCount = (short) (resourceData[924] & 0xff | ((resourceData[925] & 0xff) << 8));
			textStarts = new int[stringCount + 1];

			textBytes = new byte[8128 - (stringCount << 1)];
			int dataPos = 926 + (stringCount << 1);

			textStarts[0] = 0;
			for (int i = 0; i < stringCount; i++)
			{
				short length = (short) (resourceData[926 + (i << 1)] & 0xff | ((resourceData[926 + (i << 1) + 1] & 0xff) << 8));
				System.arraycopy(resourceData, dataPos, textBytes, textStarts[i], length);
				textStarts[i + 1] = textStarts[i] + length;
				dataPos += length;
			}
			loadResource("/mm", 11704);
			fontSprite = new SpriteSheet(4249, -4);
			screenId = 2;
			// The loop ends only when screenId becomes 1.
			while (screenId != 1)
			{
				// While paused the loop spins without updating, drawing or resetting
				// frameStartMillis.
				if (canvasHidden)
					continue;

				long frameStart = System.currentTimeMillis();
				// A gap over 2 seconds outside states 2 and 9 re-runs the hide and show handlers.
				// Resetting frameStartMillis keeps the next frame from triggering this again.
				if ((frameStart - frameStartMillis) > 2000L && screenId != 9 && screenId != 2)
				{
					// screen was lost
					hideNotify();
					showNotify();
					applyPendingScreen();
					frameStartMillis = frameStart;
					// skip updates and draw
					continue;
				}
				frameStartMillis = frameStart;

				// tick advances only in play and on screen 13, so everything timed by tick stands
				// still elsewhere.
				if (screenId == 3 || screenId == 13)
					tick += 18;

				pollInput();
				if (pendingScreen == -1)
				{
					if (screenId == 3)
					{
						// gaming
						if (dialogId == -1)
							setSoftKeys(0, 5);
						// During the roll-in (state 32768) keys are ignored.
						if (moveState == 32768)
							clearKeyStates();
						checkPickups();
						updateFinish();
						// A dialog pauses play while screen 4 shows it.
						if (dialogId != -1)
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
									if (loadedSteps == 12)
										flags[0] = true;
									break;
								}
								// enter splash screen
								pendingScreen = 26;
								exitScreen = 8;
								break;
							case 4:// dialog
								setSoftKeys(0, 0);
								// A dialog closes on key 5 or FIRE released after its first frame,
								// or at once when empty. finishStage then steps through the
								// result: stage 4 shows the table (5), then 6 leaves for photos,
								// the level list, the next level or the retry menu.
								if (screenFrames > 0L && (keyStates[5] == 3 || keyStates[16] == 3 || dialogText.length() == 0))
								{
									redrawTopBar = true;
									dialogId = -1;
									dialogText = null;
									if (finishStage == 0)
										pendingScreen = 3;
									else if (finishStage == 4)
									{
										if (!flags[12] && !flags[10])
										{
											finishStage = 5;
											if (stats[6] < 0)
												stats[6] = 0;
											dialogId = -2;
											screenFrames = 0L;
										}
										else
											finishStage = 6;
									}
									else if (finishStage == 5)
									{
										if (stats[7] < 7)
										{
											stats[7] = 7;
											dialogId = -2;
										}
										else
											finishStage = 6;
									}
									if (finishStage == 6)
									{
										flags[34] = false;
										finishStage = 0;
										if (photoCount > 0)
										{
											pendingScreen = 6;
											findMarkerRow(0, (byte) 3);
											requestSound(8);
										}
										else if (flags[10])
										{
											pendingScreen = 12;
											menuPage = 4;
										}
										else if (levelPassed != 0)
										{
											chooseNextLevel();
											if (pendingScreen != 16 && pendingScreen != 17)
												pendingScreen = 9;
										}
										else
										{
											pendingScreen = 23;
											menuPage = 6;
											redrawMenu = true;
										}
									}
								}
								break;
							case 5:
								if ((pauseMenuMode & 32) != 0)
									break;
								updateMenu();
								break;
							case 6:// select row
								setSoftKeys(0, 5);
								if (keyStates[6] == 3 || keyStates[14] == 3)
								{
									selectedPhoto++;
								}
								if (keyStates[4] == 3 || keyStates[13] == 3)
								{
									--selectedPhoto;
								}
								// clamp keeps selectedPhoto in 0..photoCount - 1.
								selectedPhoto = (byte) clamp(selectedPhoto, 0, photoCount - 1);
								if (keyStates[5] == 3 || keyStates[18] == 3)
								{
									viewTopY = 24;
									selectedPhoto = 0;
									photoCount = 0;
									drawnPhoto = -1;
									if (flags[10])
									{
										pendingScreen = 12;
										menuPage = 4;
									}
									else
									{
										pendingScreen = 9;
										chooseNextLevel();
									}
								}
								break;
							case /* menu */8:
							{
								setSoftKeys(0, 1);
								byte selItemType = dataTables[0][mainMenuIndex];
								// Left and right move through the items, wrapping around.
								// Selecting acts on the item's type from dataTables[0]: index 0
								// starts the story, type 1 opens level select, 3 the options, 20
								// screen 14, 4 screen 15 and 5 the quit question.
								if (keyStates[5] != 3 && keyStates[16] != 3 && keyStates[18] != 3)
								{
									if (keyStates[13] != 3 && keyStates[4] != 3)
									{
										if (keyStates[14] == 3 || keyStates[6] == 3)
										{
											mainMenuIndex++;
											requestSound(4);
										}
									}
									else
									{
										--mainMenuIndex;
										requestSound(4);
									}
								}
								else if (mainMenuIndex == 0)
								{
									flags[10] = false;
									pendingScreen = 9;
									chooseNextLevel();
								}
								else if (selItemType == 1)
								{
									menuPage = 3;
									redrawMenu = true;
									pendingScreen = 22;
									exitScreen = 8;
								}
								else if (selItemType == 3)
								{
									pendingScreen = 21;
									menuPage = 2;
									redrawMenu = true;
									exitScreen = 8;
								}
								else if (selItemType == 20)
								{
									pendingScreen = 14;
									exitScreen = 8;
								}
								else if (selItemType == 4)
								{
									pendingScreen = 15;
									exitScreen = 8;
								}
								else if (selItemType == 5)
								{
									savedMenuPage = menuPage;
									menuPage = 5;
									redrawMenu = true;
									pendingScreen = 24;
									exitScreen = 1;
								}
								// wrap the selection around the item list
								int itemCount = dataTables[0].length;
								if (mainMenuIndex < 0)
									mainMenuIndex += itemCount;
								mainMenuIndex %= itemCount;

								break;
							}
							case /* level loading */9:
								setSoftKeys(0, 0);
								if (levelLoadStep == 0)
								{
									requestSound(8);
									tipText = "";
									// load level header
									currentLevelRow = findRowByKey(currentLevel, levelRecords, 18);
									levelTextIds[4] = readShort(currentLevelRow, 3);

									drawLoadingScreen();
									levelLoadStep = 1;
								}
								else if (levelLoadStep == 1)
								{
									loadLevel(currentLevel);
									initGame(false);
									flags[18] = currentLevel == 1;
									flags[15] = !flags[18];
									levelLoadStep = 2;
								}
								else if (levelLoadStep == 2)
								{
									if (tipText.length() == 0 && screenFrames > 13L)
									{
										if (flags[10])
										{
											enterLevel(60, 241, 6);
											levelLoadStep = -1;
										}
										else
										{
											pickTip();
										}
									}
									// skip intro text
									if (tipText.length() > 0 && screenFrames > 13L && keyStates[5] == 3)
									{
										levelLoadStep = -1;
									}
								}
								else if (levelLoadStep == -1)
								{
									if (!flags[10] && currentLevel > 3)
									{
										// pan across the level before play starts
										pendingScreen = 10;
										panParams[0] = 15360;
										panParams[1] = levelWidth - 51200;
										panParams[2] = -1;
										panParams[3] = 1;
										panParams[4] = 3;
										redrawTopBar = true;
									}
									else
									{
										pendingScreen = 3;
										updateCamera(true, true);
									}

									if (currentLevel >= 10 && currentLevel <= 12)
									{
										fastLevel = true;
									}
									else
									{
										fastLevel = false;
									}

									redrawTopBar = true;
									levelLoadStep = 0;
									initGame(false);
									verticalMotion.begin(65280, 0, 0, true);
									posY = 65280;
									setLandingTarget(65280, 65280);

									setState(32768);
									photoCount = 0;

									viewTopY = 24;
									doubleViewLeft = 0;
								}
								break;
							case 10:
							{
								int startX = panParams[0];
								int endX = panParams[1];
								if (screenFrames >= panParams[4])
								{
									cameraX = startX + (5 * (int) (screenFrames - panParams[4]) << 8) - 5120;
									if (cameraX > levelWidth - 35840)
										cameraX = levelWidth - 35840;
									int prevTarget = panParams[2];
									int target = groundYAt(cameraX + 30720, 14) - 24064;
									int oldScrollY = cameraY;
									if (prevTarget == -1)
										cameraY = target;
									else
										cameraY = interpolate(prevTarget, target, 36);
									if (cameraY < 0)
										cameraY = oldScrollY;
									panParams[2] = cameraY;
								}
								if (cameraX >= endX - 5120 || panParams[3] == 1 && keyStates[5] == 3)
								{
									pendingScreen = 3;
									redrawTopBar = true;
									drawnRow = drawnColumn = -1;
									if (panParams[3] == 1)
									{
										cameraX = 10240;
										cameraY = 46336;
										updateCamera(true, true);
									}
									scanLeft = firstVisibleObstacle = firstVisibleBlock = -1;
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
									pendingScreen = exitScreen;
									frameDelay = 73L;
									exitScreen = -1;
									particleParams[1] = 0;
								}
								if (screenFrames >= 48L)
								{
									if (screenFrames >= 76L)
										particleParams[1] = 0;
									if (screenFrames == 48L)
									{
										particleParams[1] = 1;
										particleParams[6] = -256;
										particleParams[7] = -2048;
										launchSparks(0, 0, -14080, -21760, 2560, 256);
										cameraX = cameraY = 0;
									}
								}
								long cueTime = screenFrames * 3L / 2L;
								if (cueTime == 32L || cueTime == 76L)
									requestSound(0);
								if (cueTime == 48L)
									requestSound(2);
								break;
							}
							case /* info */14:
								if (keyStates[4] != 3 && keyStates[13] != 3 && keyStates[17] != 3)
								{
									setSoftKeys(2, 0);
									break;
								}
								pendingScreen = exitScreen;
								redrawTopBar = true;
								drawnRow = drawnColumn = -1;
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
								if (screenFrames >= 39L)
									pendingScreen = 9;
								break;
							case 17:
								setSoftKeys(0, 6);
								if (keyStates[5] != 3 && keyStates[18] != 3)
									break;
								if (optionValues[2] < 2)
									optionValues[2]++;
								pendingScreen = 15;
								exitScreen = 8;
								screenFrames = 0L;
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
									optionValues[0] = 1;
									stopSound();
									pendingScreen = 13;
									break;
								}
								if (keyStates[18] == 3)
								{
									optionValues[0] = 0;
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
				long endTime = frameStart + frameDelay;
				while (System.currentTimeMillis() < endTime)
					Thread.yield();
			}
			soundWorker.stop();
			writeRecords(true);
			cMIDlet.instance.destroyApp(true);
		}
		catch (Exception e)
		{
		}
	}

	static final int findObstacleSurface(int x, int y)
	{
		touchedObjectY = -1;
		int pixelX = x >> 8;
		int pixelY = y >> 8;
		int laneCode = currentLaneCode;
		int lane = currentLane;

		if (visibleObstacleCount == 0)
			return -1;
		if (targetLane != 0)
		{
			laneCode = targetLane;
			lane = nextLane;
		}
		// tweak offset
		pixelX += 2;
		pixelY -= 8;
		touchedObjectType = -1;
		for (int slotIndex = 0; slotIndex < visibleObstacleCount; slotIndex++)
		{
			int entry = visibleObstacles[slotIndex] & 255;
			unpackObstacle(entry);
			byte objectInfoMask = obstacleTypeFlags[entryType];
			if ((objectInfoMask & 4) == 0 || laneCode != LANE_CODES[entryLane] && ((objectInfoMask & 1) == 0 || lane - 1 > entryLane || entryLane > lane + 1))
				continue;
			byte[] bounds = obstacleBounds[entryType];
			int width = bounds[2] - bounds[0];
			int column = pixelX - entryX;
			if (column >= 0 && column < width)
			{
				short borderValue = obstacleProfiles[entryType][column];
				if (borderValue != -1)
				{
					touchedObjectType = entryType;
					touchedObjectY = obstacleY[entry] - borderValue;
				}
				break;
			}
		}
		if (touchedObjectY == -1 || pixelY >= touchedObjectY)
			return -1;
		return laneCode;
	}

	static final void setAnimation(int animation, boolean animate, boolean loop, boolean restart, int frame)
	{
		flags[22] = restart;
		// play from frame 0
		if (animate)
		{
			flags[20] = loop;
			if (currentAnimation == animation && !flags[22])
				// skip re-initialization
				return;
			currentAnimation = (byte) animation;
			animationFrame = 0;
			flags[20] = loop;
			flags[21] = false;
			fixedFrame = 0;
		}
		// hold one fixed frame
		else
		{
			currentAnimation = (byte) animation;
			animationFrame = -1;
			flags[20] = false;
			flags[21] = true;
			fixedFrame = (byte) frame;
		}
	}

	static final void playAnimation(int animation)
	{
		setAnimation(animation, true, false, false, 0);
	}

	static final void setSoftKeys(int left, int right)
	{
		if (0 == left)
			leftSoftKeyText = "";
		else
			leftSoftKeyText = getText(SOFT_KEY_TEXT_IDS[left]);
		if (0 == right)
			rightSoftKeyText = "";
		else
			rightSoftKeyText = getText(SOFT_KEY_TEXT_IDS[right]);
		if (left == softKeyLeft && right == softKeyRight)
			return;
		softKeyLeft = left;
		softKeyRight = right;
	}

	static final void setLaneCode(int laneCode)
	{
		currentLaneCode = laneCode;
		currentLane = LANE_INDEX_BY_CODE[laneCode];
		sampleLaneGround();
		setLandingTarget(groundUnderPlayer(), posY);
	}

    /**
     * 设置目标车道并更新其车道索引
     *
     * @param laneCode 目标车道代码
     */
    static final void setTargetLane(int laneCode) {
        targetLane = laneCode;
        // Lane code 0 means no target. It sets nextLane to -1 without a table lookup.
        if (laneCode == 0) {
            nextLane = -1;  // 无目标车道
            return;
        }
        nextLane = LANE_INDEX_BY_CODE[laneCode];
        laneSurfaceY(nextLane);
    }

    /**
     * 根据地面类型和当前状态设置玩家水平运动的加速度
     */
    static final void applySurfaceAcceleration() {
        int acceleration;
        if (flags[25] && (moveState & 128) != 0 && touchedObjectType > 0 && touchedObjectType < obstacleAcceleration.length) {
            acceleration = obstacleAcceleration[touchedObjectType];
        } else if (surfaceKind == 5) {
            acceleration = 2142;
        } else if (surfaceKind == 4) {
            acceleration = -2688;
        } else if (surfaceKind == 6) {
            acceleration = -252;
        } else if (fastLevel && surfaceKind == 3) {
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
        if (newState != moveState) {  // 只有状态发生变化时才处理
            if (moveState == 8192 && newState != 1 && horizontalMotion.speed < 12544) {
                horizontalMotion.begin(posX, 12544, horizontalMotion.acceleration, false);
            }

            if (newState == 512) {
                jumpVelocity = jumpVelocities[0];
            }

            // === 处理当前状态的退出副作用 ===
            if (moveState == 4096) {
                moveStage = 0;
                flags[31] = false;
                flags[24] = false;
                --stats[6];
                lifeLostTimer = 9;
                bankTrickScore();
                hintTextId = randomRange(237, 239);
            } else if (moveState == 128) {
                leaveTrack();
            } else if ((moveState & 3072) != 0) {
                trickPressTime = -1L;
            } else if (moveState == 2) {
                if (newState != 4) {
                    hitBoxOffsetY = 0;
                }
            } else if (moveState == 4) {
                hitBoxOffsetY = 0;
            }

            if ((moveState & 3072) != 0 && newState == 2 && trickSequence[0] < 19) {
                bankTrickScore();
            }

            if (newState == 1) {
                resetState();
                flags[24] = false;
                --stats[6];
                lifeLostTimer = 9;

                // 根据类型扣除不同分数
                byte difficulty;
                // The penalty depends on difficulty: 500 for type 2, 200 for type 1, none
                // otherwise. The score is then floored at 0.
                if ((difficulty = optionValues[2]) == 2) {
                    levelScore -= 500;
                } else if (difficulty == 1) {
                    levelScore -= 200;
                }

                // 确保分数不为负
                if (levelScore < 0) {
                    levelScore = 0;
                }

                hintTextId = randomRange(237, 239);
            }

            // === 设置新状态 ===
            moveState = newState;
            // stateFrames counts frames spent in the current state. runFrame reads it, for example
            // stateFrames < 4 in states 4 and 8, or the rank bands in state 512.
            stateFrames = 0;  // 重置状态计时器
        }
    }

    /**
     * 设置落地目标高度及其与当前位置的距离
     *
     * @param target 目标位置
     * @param guard 为 -1 时清除目标
     */
    static final void setLandingTarget(int target, int guard) {
        if (target == -1 || guard == -1) {
            landingY = -1;
            landingGap = -1;
            return;
        } else {
            landingY = target;
            riderSprite.computeBounds();
            if (riderSprite.maxY < 0) {
                landingGap = riderBottomY() - landingY >> 8;
            } else {
                landingGap = posY - landingY >> 8;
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
            loadRowBank(pixelX);       // 加载行数据

            for (y = startY; y < endY; ++y) {
                pixelY = y * 10;
                cellX = x % 14;
                cellY = y % 12;
                terrainTile = cellAt(pixelX, pixelY, 1) & 255;  // 地形层
                overlayTile = cellAt(pixelX, pixelY, 2) & 255;   // 第二层

                if (terrainTile == 255) {
                    drawTileIcon(themeTileSet, overlayTile, cellX * 10, cellY * 10);
                } else {
                    // seeThroughTerrain is a bit set indexed by terrain id, most significant bit first. Id
                    // 10 tests byte 1 with mask 0x20. A set bit draws the second layer beneath the
                    // terrain tile.
                    if (terrainTile != 254 && (seeThroughTerrain[terrainTile / 8] & 1 << 7 - terrainTile % 8) != 0) {
                        drawTileIcon(themeTileSet, overlayTile, cellX * 10, cellY * 10);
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
     * 取当前车道和目标车道的地面高度，以及前方的地面高度
     */
    static final void sampleLaneGround() {
        int worldX = posX;
        riderBottomY();

        byte dir = LANE_INDEX_BY_CODE[currentLaneCode];

        for (int i = 0; i < 6; ++i) {
            // 只处理当前方向或目标方向
            if (i != dir && i != LANE_INDEX_BY_CODE[targetLane]) {
                laneGroundY[i] = -1;  // 标记为无效
            } else {
                laneGroundY[i] = groundYAt(worldX, LANE_CODES[i]);

                if (i == dir) {
                    if (laneGroundY[i] == -1) {
                        currentLaneSurface = 0;
                    } else {
                        currentLaneSurface = tileField(3);
                    }
                } else if (i == LANE_INDEX_BY_CODE[targetLane]) {
                    if (laneGroundY[i] == -1) {
                        targetLaneSurface = 0;
                    } else {
                        targetLaneSurface = tileField(3);
                    }
                }
            }
        }

        // The current lane's surface is where a lane change starts from (updateLaneChange, moveLane).
        laneStartY = laneGroundY[dir];

        int aheadDir = 3;
        if (dir >= 3) {
            aheadDir = 5;
        } else if (dir >= 2) {
            aheadDir = 4;
        }

        // 前方区域的图块
        groundAheadY = groundYAt(worldX + 30720, LANE_CODES[aheadDir]);

        if (airborne) {
            return;
        }

        if (groundAheadY == -1 || groundAheadY < laneGroundY[dir]) {
            groundAheadY = groundYAt(worldX, LANE_CODES[aheadDir]);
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
        if ((row = pixel / 10) == loadedColumn) {
            return; // 已经加载过相同行
        } else {
            loadedColumn = row;
            gridPanel = gridPanelByColumn[row] & 255;
            gridLayout = gridPanelLayouts[gridPanel];
            sceneryPanel = sceneryPanelByColumn[row] & 255;
            sceneryLayout = sceneryPanelLayouts[sceneryPanel];
        }
    }

    /**
     * 解包障碍条目到工作变量
     *
     * @param index 障碍条目索引
     */
    static final void unpackObstacle(int index) {
        // Unpacks one packed entry: bits 25 and up hold the type, bits 21 to 24 the lane, and the
        // low 21 bits the X position. For example, (3 << 25) | (2 << 21) | 100 gives type 3, lane
        // 2 and X 100.
        int value = obstacleEntries[index];

        entryType = (byte) (value >>> 25 & 255);
        entryLane = (byte) ((value & 31457280) >>> 21);
        entryX = value & 2097151;

        entryFlags = obstacleTypeFlags[entryType];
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

        // Rescans only when the left edge moves. scanLeft is updated last, so a repeat call at the
        // same scroll does nothing.
        if (scanLeft == left) {
            return;
        } else {

        int index;
        int firstVisible;
        if (left > scanLeft && firstVisibleObstacle != -1) {
            index = firstVisibleObstacle;
        } else {
            index = 0;
            firstVisibleObstacle = -1;
        }

        visibleObstacleCount = 0;
        firstVisible = -1;

        // 收集可见的条目
        while (index < obstacleEntryCount) {
            unpackObstacle(index);
            width = obstacleBounds[entryType][2] - obstacleBounds[entryType][0];

            if (entryX >= left - width && entryX < right) {
                visibleObstacles[visibleObstacleCount++] = (short) index;
                if (firstVisible == -1) {
                    firstVisible = index;
                }
            } else if (entryX > right) {
                break;
            }

            ++index;
        }

        if (firstVisible != -1) {
            firstVisibleObstacle = firstVisible;
        }

        if (left > scanLeft && firstVisibleBlock != -1) {
            index = firstVisibleBlock;
        } else {
            index = 0;
            firstVisibleBlock = -1;
        }

        visibleBlockCount = 0;
        firstVisible = -1;

        // 收集可见的精灵
        while (index < blockCount) {
            spriteLeft = blockX[index];
            spriteTop = blockY[index];

            if (rectsOverlap(spriteLeft, spriteTop, blockSizes[index][0], blockSizes[index][1], left, top, right, bottom)) {
                visibleBlocks[visibleBlockCount++] = (short) index;
                if (firstVisible == -1) {
                    firstVisible = index;
                }
            } else if (spriteLeft > right) {
                break;
            }

            ++index;
        }

        if (firstVisible != -1) {
            firstVisibleBlock = firstVisible;
        }

        scanLeft = left;
        return;
        }
    }

    /**
     * 绘制加载屏幕
     */
    static final void drawLoadingScreen() {
        int levelIndex = 0;
        byte imageIndex;
        fontColor = 0;
        // Draws only on the first frame after showNotify resets screenFrames, so the screen is not
        // repainted every tick.
        if (screenFrames == 0L) {
            clearScreen(0);

            // A worldIndex of -1 falls back to image 0.
            if ((imageIndex = worldIndex) == -1) {
                imageIndex = 0;
            }

            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(14, 38, 100, 51);
            screenGraphics.drawImage(areaImages[imageIndex], 16, 40, Graphics.TOP | Graphics.LEFT);

            // If currentLevel is not among the 18 codes, the loop ends at 18 and the screen shows
            // level 19.
            while (levelIndex < 18 && storyLevels[levelIndex] != currentLevel) {
                ++levelIndex;
            }

            // 绘制当前关卡信息
            drawCenteredText(64, 22, new StringBuffer().append(getText(175)).append(" ").append(levelIndex + 1).toString(), false);

            short textId;
            if ((textId = levelTextIds[4]) != -1) {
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
        canvasHidden = false;

        // 初始化键盘状态
        keysPressed = 0;
        keysReleased = 0;
        keysHeld = 0;

        // 重置帧计数
        screenFrames = 0L;

        redrawMenu = true;
        redrawTopBar = true;

        drawnRow = -1;
        drawnColumn = -1;

        // 根据屏幕状态设置下一个状态
        if (screenId == 3) {
            pendingScreen = 5;
        } else if (screenId == 9) {
            pendingScreen = 8;
            tipDrawn = false;
            levelLoadStep = 0;
        } else if (screenId == 17) {
            pendingScreen = 8;
        }
    }

    /**
     * 绘制火花线
     */
    static final void drawParticleLines() {
        int lineX;
        int lineY;
        // particleParams[0] means some line is still animating. It is cleared here and set again only
        // by a line that has not expired.
        if (particleParams[0] == 0) {
            return;
        } else {
            particleParams[0] = 0;
            screenGraphics.setClip(doubleViewLeft / 2, viewTopY, 128, 104);

            for (int i = 0; i < 3; i++) {
                Interpolator motionX = particleMotions[i][0];
                Interpolator motionY = particleMotions[i][1];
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

                if (motionX.elapsed < 0) {
                    continue;
                }

                int screenX = lineX - (cameraX >> 8);
                int screenY = lineY - ((cameraY >> 8) - viewTopY);

                screenGraphics.setColor(particleParams[6]);
                screenGraphics.drawLine(screenX, screenY, screenX + (motionX.speed * 20 >> 16), screenY + (motionY.speed * 20 >> 16));
            }
        }
    }

    /**
     * 换挡：1 加速，-1 刹车
     *
     * @param direction 按键方向
     */
    static final void shiftGear(int direction) {
        // Direction 1 is ignored while moving on surface kind 2 or 3.
        if (direction == 1 && horizontalMotion.speed != 0 && (surfaceKind == 3 || surfaceKind == 2)) {
            return;
        }

        savedSpeed = horizontalMotion.speed;
        if (direction == -1 && horizontalMotion.speed > 0) {
            if (!airborne) {
                setAnimation(29, false, false, false, 0);
            }

            setState(16384);
            if (savedSpeed > 0) {
                startFlash(0);
            }
        } else if (direction == 1) {
            setState(8192);
        }
    }

    /**
     * 重置当前动作并进入状态 128
     */
    static final void mountTrack() {
        actionId = 0;
        // A negative trickIndex is raised to 0 before it indexes TRACK_TRICKS.
        if (trickIndex <= -1) {
            trickIndex = 0;
        }
        setState(128);
        requestSound(2);
        addAction(TRACK_TRICKS[trickIndex]);
    }

    /**
     * 把玩家放到车道上
     *
     * @param useTarget 是否使用目标
     * @param snapToGround 是否落到地面
     */
    static final void settleOnLane(boolean useTarget, boolean snapToGround) {
        laneProgress = 0;
        if (useTarget) {
            // setLaneCode must run before setTargetLane(0), because that call clears targetLane.
            setLaneCode(targetLane);
        } else {
            setLaneCode(currentLaneCode);
        }
        setTargetLane(0);
        sampleLaneGround();
        if (snapToGround) {
            posY = groundUnderPlayer();
            setLandingTarget(posY, posY);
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
    // top..bottom, with the same viewTopY offset as drawSprite.
    static final void drawClipped(SpriteSheet spriteSheet, int group, int x, int y, int left, int top, int right, int bottom) {
        spriteSheet.drawClipped(group, 0, x, y + viewTopY, left, top + viewTopY, right - left, bottom - top, true);
    }

    static final void drawSprite(byte[] dstBounds, int dstX, int dstY, byte[] srcBounds, int srcX, int srcY, SpriteSheet spriteSheet, int frameIndex) {
        if (boxesOverlap(dstBounds, dstX, dstY, srcBounds, srcX, srcY)) {
            int clipX = dstX + dstBounds[0];
            int clipY = dstY + dstBounds[1];
            int clipWidth = dstBounds[2] - dstBounds[0];
            int clipHeight = dstBounds[3] - dstBounds[1];
            // The same viewTopY offset is added to both the source and destination Y, so the clip
            // lines up with the frame.
            int offset = viewTopY;
            spriteSheet.drawClipped(frameIndex, 0, srcX, srcY + offset, clipX, clipY + offset, clipWidth, clipHeight, true);
        }
    }

    /**
     * 按键刚按下时加入动作
     *
     * @param key 按键槽
     * @param action 动作值
     */
    static final void pushActionOnPress(int key, int action) {
        if (keyStates[key] == 1) {
            pushAction((byte) action, key);
        }
    }

    /**
     * 根据按键判断换道方向
     *
     * @return 1、-1 或 0
     */
    static final int laneInputDirection() {
        // Returns 1 when key slot 8 or 15 is 1 or 2, -1 when slot 2 or 12 is, and 0 when the
        // rider is stopped.
        if (horizontalMotion.speed == 0) {
            return 0;
        } else if (keyStates[8] != 1 && keyStates[8] != 2 && keyStates[15] != 1 && keyStates[15] != 2) {
            return keyStates[2] == 1 || keyStates[2] == 2 || keyStates[12] == 1 || keyStates[12] == 2 ? -1 : 0;
        } else {
            return 1;
        }
    }

    /**
     * 更新空中标记
     */
    static final void updateAirborne() {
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
        updateAirborne();
        if (targetLane == 0) {
            updateSurface();
            if (applyOffset) {
                applySurfaceAcceleration();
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

                    if (stateFrames >= 5) {
                        modeArg = 2;
                    }
                }

                if (surfaceKind == 2 || surfaceKind == 3) {
                    if (flags[28]) {
                        modeId = 8;
                    }

                    // The base mode is 0, or 8 when flags[28] is set, plus surfaceKind - 1. For
                    // example, surface kind 3 with flags[28] gives 10.
                    modeId += surfaceKind - 1;
                    modeArg = 0;
                }

                if (modeId >= 0) {
                    setAnimation(modeId, false, false, false, modeArg);
                }
            }
        }

        if (checkLanding) {
            flags[25] = false;
            // Landing needs the aim to be within 8 px, unless the surface kind is 4. Otherwise the
            // player falls: state 1, with the camera reset to lastPosX rounded down to a multiple
            // of 10 raw units, for example 2567 to 2560.
            if (landingY != -1 && (landingGap <= 8 || surfaceKind == 4)) {
                posY = landingY;
                setLandingTarget(posY, landingY);
                if ((moveState & 284) == 0) {
                    flags[33] = false;
                }

                if (horizontalMotion.speed > 12544 && !fastLevel) {
                    horizontalMotion.begin(posX, 12544, horizontalMotion.acceleration, false);
                }

                verticalMotion.begin(posY, 0, 0, true);
                if (surfaceKind == 4 && flags[19] && moveState != 1) {
                    surfaceKind = 1;
                    setState(1);
                }

                // Surface kind 5 costs one stats[6] the first time. A repeat within 65 ticks costs
                // nothing more, and this path returns before surfaceHitTime is cleared.
                if (surfaceKind == 5) {
                    surfaceKind = 1;
                    if (surfaceHitTime == -1L) {
                        --stats[6];
                        lifeLostTimer = 9;
                        surfaceHitTime = screenFrames;
                    } else {
                        if ((int) (screenFrames - surfaceHitTime) > 65) {
                            surfaceHitTime = -1L;
                        }
                    }

                    return;
                }

                surfaceHitTime = -1L;
            } else {
                setState(1);
                horizontalMotion.begin(lastPosX / 10 * 10, 0, 0, false);
                posX = horizontalMotion.update();
                setLandingTarget(posY, posY);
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
            if ((focus = groundAheadY) == -1 && (focus = laneSurfaceY(1)) == -1) {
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
            if (Math.abs(deltaX) > 128) {
                snapX = true;
            }

            if (Math.abs(deltaY) > 104) {
                snapY = true;
            }

            if (snapX) {
                cameraX = targetX;
            } else {
                // Horizontal scrolling moves at most 5 px per frame, or 10 px right with fastLevel.
                int step = clamp(deltaX, -5, fastLevel ? 10 : 5);
                cameraX += step << 8;
            }

            if (snapY) {
                cameraY = targetY;
            } else {
                int diff;
                int step;
                if ((diff = interpolate(cameraY, targetY, 18 * (fastLevel && topEdge < viewTop ? 6 : 2)) - cameraY >> 8) == 0) {
                    step = clamp(diff, -1, 1);
                } else {
                    step = clamp(diff, -10, 10);
                }

                cameraY += step << 8;
            }

            if (cameraX > levelWidth - 35840) {
                cameraX = levelWidth - 35840;
            }
        }
    }

    /**
     * 运行一个逻辑帧
     */
    static final void runFrame() {
        // A blinkTimer of -1 keeps flags[23] set indefinitely without counting down. Any other
        // value counts down, and flags[19] returns once it reaches 0.
        if (blinkTimer <= 0 && blinkTimer != -1) {
            flags[23] = false;
            flags[19] = true;
        } else {
            flags[23] = true;
            flags[19] = false;
            if (blinkTimer != -1) {
                --blinkTimer;
            }
        }

        if (moveState == 1) {
            updateSegmentMove();
            return;
        }

        updateAirborne();
        lastPosX = posX;
        // The X advance is clamped to 0..1281, or 0..2561 with fastLevel, so the player never moves
        // backward. After the mask, an aligned X gains at most 1280 (5 px) per frame.
        posX += clamp(horizontalMotion.update() - posX, 0, 1280 * (fastLevel ? 2 : 1) + 1);
        posX &= -256;

        // The vertical change is limited to plus or minus 2560 (10 px) per frame, and verticalStep
        // keeps that change in whole pixels for the landing test below.
        verticalStep = clamp(verticalMotion.update() - posY, -2560, 2560);
        posY += verticalStep;
        verticalStep >>= 8;
        posY &= -256;

        if (targetLane != 0) {
            checkObstacles(true);
        } else {
            checkObstacles(false);
        }

        if (moveState == 1) {
            updateSegmentMove();
            ++stateFrames;
            return;
        }

        handleInput();

        updateAirborne();
        sampleLaneGround();

        int selected;
        if ((selected = groundUnderPlayer()) != -1) {
            selected += laneProgress;
            if (rampHeight != -1) {
                selected -= rampHeight;
            }
        }
        setLandingTarget(selected, posY);
        updateLaneChange();
        if (!airborne && (moveState & 448) == 0) {
            tryChangeState(-1);
        }

        updateAirborne();
        updateActions();

        if ((moveState & 28) != 0) {
            flags[27] = false;
            flags[19] = true;
            if (moveState != 4 && stateFrames < 4) {
                flags[27] = true;
                flags[19] = false;
            }

            if (verticalMotion.acceleration != 32256) {
                verticalMotion.begin(posY, 0, 32256, true);
            }
            int targetPos = landingY;
            if (targetLane != 0 && nextLane >= 0 && nextLane < laneGroundY.length) {
                targetPos = laneSurfaceY(nextLane);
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

                int baseDist = posY - riderBottomY() >> 8;
                int targetDist;
                if ((targetDist = targetPos - riderBottomY() >> 8) > 0 && targetDist >= baseDist && speed >= minSpeed) {
                    hitBoxOffsetY = 0;
                    playAnimation(12);
                } else if (actionId == 0) {
                    setAnimation(8, false, false, true, 5);
                    hitBoxOffsetY = -10;
                }
            }

            updateFrame(false, false, false);
            if (targetPos != -1) {
                int footY;
                if ((footY = riderBottomY()) > posY) {
                    footY = posY;
                }

                if ((targetPos >> 8) - (footY >> 8) <= verticalStep) {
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
                                    comboPoints -= lastTrickPoints / 2;
                                    queuedAnimation = 15;
                                } else if (flags[19]) {
                                    setState(1);
                                    return;
                                }
                            }
                        }
                    }

                    if (queuedKey == 3) {
                        queuedAnimation = 30;
                    } else if (queuedKey == 4) {
                        queuedAnimation = 29;
                    }

                    if (queuedAnimation == 15) {
                        --stats[6];
                        lifeLostTimer = 9;
                    }

                    playAnimation(queuedAnimation);
                    queuedAnimation = -1;
                    flags[19] = true;
                    setState(256);
                    requestSound(1);
                }
            }
        } else if (moveState == 256) {
            handleLanding();
        } else if (moveState == 512) {
            updateFrame(true, true, true);
            int rank = 1;
            if (stateFrames <= 3) {
                rank = 0;
            } else if (stateFrames >= 5) {
                rank = 2;
            }

            jumpVelocity = jumpVelocities[rank];
        } else if (moveState == 2) {
            handleAscent();
        } else if (moveState == 32) {
            updateFrame(true, true, true);
        } else if (moveState == 64) {
            handleTrackApproach();
        } else if (moveState == 128) {
            handleTrackRide();
        } else if ((moveState & 3072) != 0) {
            updateFrame(false, true, true);
            if (moveState != 1) {
                if (screenFrames - trickPressTime > 6L || flags[26]) {
                    bankTrickScore();
                    setState(32);
                    setAnimation(0, true, false, false, 0);
                }

                stats[2] += 96;
            }
        } else if (moveState == 8192) {
            updateFrame(false, true, true);
            boolean freeRun = rampHeight == -1 && !flags[26];
            if (targetLane == 0 && freeRun) {
                setAnimation(5, true, true, false, 0);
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
                    // from the stored savedSpeed toward 12544.
                    int progress = (animationFrame - 4 << 8) / 4;
                    if (savedSpeed >= 0 && savedSpeed < 12544) {
                        horizontalMotion.begin(posX, interpolate(savedSpeed, 12544, progress), acceleration, false);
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
            if ((currentSpeed = horizontalMotion.speed) - 1764 >= 0) {
                newSpeed = currentSpeed - 1764;
            } else {
                setState(32);
            }

            horizontalMotion.begin(posX, newSpeed, 0, false);
            updateFrame(false, true, false);
            bankTrickScore();
        } else if (moveState == 32768) {
            if (stateFrames < 13) {
                if (currentAnimation != 43) {
                    playAnimation(43);
                }

                int newX = 5120 + stateFrames * 853;
                horizontalMotion.begin(newX, 0, 0, false);
                posX = newX;
            } else if (stateFrames < 18) {
                posX = 15360;
            } else {
                posX = 15360;
                setState(32);
            }
        } else if (moveState == 4096) {
            handleLaneSwitch();
        } else if (moveState == 65536) {
            playAnimation(44);
            if (horizontalMotion.speed > 0) {
                // Speed is halved each frame, or divided by 8 with fastLevel. Only once it reaches 0
                // is finishStage set, one time, to 4 or 3.
                horizontalMotion.begin(posX, horizontalMotion.speed / (fastLevel ? 8 : 2), 0, false);
            } else if (flags[21] && finishStage == 0) {
                redrawTopBar = true;
                if (flags[10]) {
                    finishStage = 4;
                } else {
                    finishStage = 3;
                }

                screenFrames = 0L;
            }
        }

        updateAirborne();
        // 预测接下来三帧，计算多少帧后落到图块上
        if (airborne) {
            framesToLanding = 1;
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
                if (predictedY >= groundYAt(predictedX, currentLaneCode)) {
                    step = -1;
                    break;
                }

                ++framesToLanding;
            }

            if (step != -1 || moveState != 4 && moveState != 8) {
                framesToLanding = -1;
            }
        } else {
            framesToLanding = -1;
        }

        fireQueuedKey();
        ++stateFrames;
    }

    /**
     * Text number id of the string table loaded by run(): the bytes textBytes[textStarts[id]] up
     * to textStarts[id + 1], one character each. Returns null for an id outside the table.
     */
    static final String getText(int id) {
        if (textStarts == null || id < 0 || id >= textStarts.length - 1) {
            return null;
        }
        textBuffer.setLength(0);
        for (int i = textStarts[id]; i < textStarts[id + 1]; i++) {
            textBuffer.append((char) (textBytes[i] & 0xff));
        }
        return textBuffer.toString();
    }

    /**
     * Draws text with the fontSprite font and returns its width in pixels; measureOnly
     * draws nothing. Each glyph is one group of the sheet: A to Z (either case) are groups 0 to
     * 25, the digits 26 to 35 as drawNumber uses them, then punctuation. A character without a
     * glyph is a 3 px space. inWorld clips the glyphs to the play area; colored draws them with
     * the fontColor palette (0 white, 1 red, 2 yellow, 3 grey), otherwise with the first one.
     */
    static final int renderString(int x, int y, String text, boolean measureOnly, boolean inWorld, boolean colored) {
        if (text == null) {
            return 0;
        }
        SpriteSheet font = fontSprite;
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
                font.recolored = colored;
                if (inWorld) {
                    font.drawFrames(x, y, doubleViewLeft / 2, viewTopY, 128, 104, false);
                } else {
                    font.drawFrames(x, y, 0, 0, -1, -1, false);
                }
                font.recolored = false;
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
            if ((itemFlags[i] & 8) != 0) {
                number++;
            }
        }
        return String.valueOf(number);
    }

    /**
     * Draws 10x10 tile number tile of tile set set (the tileSetImages loaded from /ts: 0 is the
     * terrain, 1 and 2 the level themes) at (x, y) on SpriteSheet.graphics. Tiles run row by row
     * across the image; a number past the image draws nothing.
     */
    static final void drawTileIcon(int set, int tile, int x, int y) {
        Image image = tileSetImages[set];
        int columns = image.getWidth() / 10;
        int srcX = tile % columns * 10;
        int srcY = tile / columns * 10;
        if (srcY >= image.getHeight()) {
            return;
        }
        Graphics g = SpriteSheet.graphics;
        g.setClip(x, y, 10, 10);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    // Ground Y (8.8) of lane laneCode's collision line at x (8.8), or -1 where the line has no
    // ground. Entries are built by loadLevel: high byte = Y within the tile group, low byte =
    // code bits 0-3 plus the surface kind (bits 10-13) moved to bits 4-7. The tile word is put
    // back into tileWord, so tileField(3) gives the surface kind after a hit.
    static final int groundYAt(int x, int laneCode) {
        short[] line = groundLines[LANE_INDEX_BY_CODE[laneCode]];
        int column = (x >> 8) / 5;
        int entry;
        if (line == null || x < 0 || column >= line.length || (entry = line[column]) == 0) {
            return -1;
        }
        tileWord = (short) (entry & 0xf | (entry & 0xf0) << 6 | (laneCode & 0xf) << 6);
        return gridPanelY[gridPanelByColumn[column >> 1] & 0xff] + (entry >> 8 & 0xff) << 8;
    }

    // Bottom of the rider's current frame in 8.8 (posY + maxY); refreshes riderSprite's bounds.
    static final int riderBottomY() {
        riderSprite.computeBounds();
        return posY + (riderSprite.maxY << 8);
    }

    // Ground (8.8) under the player: the top of the ridden object while on an object track
    // (flags[25]), else the current lane's surface; -1 when there is none.
    static final int groundUnderPlayer() {
        if (flags[25]) {
            return findObstacleSurface(posX, -1) == -1 ? -1 : touchedObjectY << 8;
        }
        return laneSurfaceY(currentLane);
    }

    // Largest height step, in whole pixels, allowed for a lane change between two surface kinds:
    // the smaller of the two kinds' limits in MAX_CLIMB_BY_SURFACE (kinds 1-4; any other kind uses the
    // plain limit of kind 1). Kind 4 allows no step up.
    static final int maxClimb(int surface, int targetSurface) {
        int limit = MAX_CLIMB_BY_SURFACE[surface >= 1 && surface <= 4 ? surface - 1 : 0];
        int targetLimit = MAX_CLIMB_BY_SURFACE[targetSurface >= 1 && targetSurface <= 4 ? targetSurface - 1 : 0];
        return limit < targetLimit ? limit : targetLimit;
    }

    // Surface kind (tileField(3)) of the collision line whose ground at x lies at y (both 8.8),
    // 0 when no line has ground there.
    static final int surfaceKindAt(int x, int y) {
        if (y < 0) {
            return 0;
        }
        for (int line = 0; line < 6; line++) {
            int groundY;
            if ((groundY = groundYAt(x, LANE_CODES[line])) != -1 && groundY >> 8 == y >> 8) {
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

    // Stored best value of a level: two big-endian bytes in levelBestScores, as recordLevelResult writes.
    static final int levelBest(int levelCode) {
        int i = findIndexByCode(levelCode);
        return (levelBestScores[i * 2] & 0xff) << 8 | levelBestScores[i * 2 + 1] & 0xff;
    }

    // Completion mark of level index levelIndex at the current difficulty; 0 = not cleared.
    static final int levelMark(int levelIndex) {
        return levelProgress[levelIndex + optionValues[2] * 18];
    }

    // Leaves the current menu page. A screen >= 0 is requested through pendingScreen, unless a
    // screen is already pending (screenAction(8, 0L) has just asked for the game); -1 stays on
    // this screen. Either way the next page starts at item 0 with a full repaint.
    static final void changeScreen(int screen) {
        if (screen >= 0 && pendingScreen == -1) {
            pendingScreen = screen;
        }
        menuIndex = 0;
        redrawFirstItem = 0;
        redrawMenu = true;
    }

    // Ends the running trick sequence: its points (comboPoints) are banked into the level score
    // and the trick name stays up for 20 more frames (drawHud counts trickNameTimer down).
    // Does nothing while no sequence is open, so calling it every frame is safe.
    static final void bankTrickScore() {
        if (!flags[30]) {
            return;
        }
        levelScore += comboPoints;
        if (levelScore > 65535) {
            levelScore = 65535;
        }
        comboPoints = 0;
        flags[30] = false;
        trickNameTimer = 20;
    }

    // The action at the top of actionStack (the end pop() takes), 0 when the stack is empty.
    static final byte queuedAction() {
        if (actionStack.empty()) {
            return 0;
        }
        return ((Byte) actionStack.peek()).byteValue();
    }

    // Drops the retry that canAct/startJump queued (queuedKey = key, queuedKeyMoveState = state).
    static final void clearQueuedPhase() {
        queuedKey = 0;
        queuedKeyMoveState = 0;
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
        if (screenFrames > 0L) {
            return;
        }
        String body = getText(textId);
        if (body == null) {
            body = "";
        }
        drawScene(false, false);
        int height = (countLines(body, 108) + 1) * 10 + 15;
        int top = 128 + viewTopY - height >> 1;
        resetClip();
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(2, top, 124, height);
        screenGraphics.setColor(1127287);
        screenGraphics.drawRect(3, top + 1, 121, height - 3);
        screenGraphics.drawRect(4, top + 2, 119, height - 5);
        fontColor = 0;
        drawWrappedText(body, 10, top + 16, 108, 0);
    }

    // Builds menu page menuPage for drawMenu: title text id (menuTitleId), item texts
    // (menuItemLabels) and item count (menuItemCount). Page records are read from dataTables[2], pages 1-6
    // in order, each [title id, item count, item text ids...]. Level select (page 3) lists the
    // names of the levels in storyLevels, and option items (page 2 items 0-2, page 1 item 4)
    // show their value from optionValues.
    static final void prepareMenu() {
        byte[] table = dataTables[2];
        int pos = 0;
        for (int page = 1; page < menuPage; page++) {
            pos += 2 + table[pos + 1];
        }
        menuTitleId = table[pos];
        int count = table[pos + 1];
        if (menuPage == 3) {
            count = storyLevels.length;
        }
        for (int i = 0; i < count; i++) {
            String label;
            int option = -1;
            if (menuPage == 3) {
                label = getText(readShort(findRowByKey(storyLevels[i], levelRecords, 18), 3));
            } else {
                label = getText(table[pos + 2 + i] & 0xff);
            }
            if (menuPage == 2 && i < 3) {
                option = i;
            } else if (menuPage == 1 && i == 4) {
                option = 0;
            }
            if (option == 0 || option == 1) {
                // Value 1 switches the option off (optionValues[0] == 1 mutes the sound): text 8,
                // else text 7, the two answers of the start-up sound question.
                label = new StringBuffer().append(label).append(": ").append(getText(optionValues[option] == 1 ? 8 : 7)).toString();
            } else if (option == 2) {
                label = new StringBuffer().append(label).append(": ").append(optionValues[2] + 1).toString();
            }
            menuItemLabels[i] = label;
        }
        menuItemCount = count;
        if (menuIndex >= count) {
            menuIndex = 0;
        }
    }

    // Reached the finish on the ground: bank the open trick sequence and drop queued tricks before
    // state 65536 and the record check; onFinishLine's trick lock is no longer needed there.
    static final void prepareFinish() {
        bankTrickScore();
        while (!actionStack.empty()) {
            actionStack.pop();
        }
        actionId = 0;
        flags[26] = false;
    }

    // In the finish zone: no new manuals (startManual), a running manual or boost ends at once
    // (runFrame), so the trick ends and the player can be stopped at the line.
    static final void onFinishLine() {
        flags[26] = true;
    }

    // The rail approach (state 64) missed: go back to the lane the approach started from
    // (returnLaneCode, as leaveTrack does) and keep falling from here at the current speed.
    static final void beginFall() {
        if (returnLaneCode != -1) {
            setLaneCode(returnLaneCode);
        }
        returnLaneCode = -1;
        trackLaneCode = -1;
        trickIndex = -1;
        flags[25] = false;
        flags[29] = false;
        verticalMotion.begin(posY, verticalMotion.speed, 32256, true);
    }

    // Surface kind under the player (surfaceKind): tileField(3) of the current lane's ground at
    // posX; 1 (plain) where the lane has no ground or the tile has no kind.
    static final void updateSurface() {
        if (groundYAt(posX, currentLaneCode) == -1 || (surfaceKind = tileField(3)) == 0) {
            surfaceKind = 1;
        }
    }

    // Screen 6: the checkpoint photo selectedPhoto of photoCount (checkpointPhotos: rider group, lane
    // code, x, y, item slot). The level is drawn around the saved position with the rider in the
    // saved pose, between the black bars of updateCheckpoint. drawnPhoto holds the photo
    // last drawn; run() sets it back to -1 when the screen is left.
    static final void drawCheckpointPhoto() {
        if (screenFrames != 0L && drawnPhoto == selectedPhoto) {
            return;
        }
        drawnPhoto = selectedPhoto;
        int base = selectedPhoto * 5;
        posX = checkpointPhotos[base + 2] << 8;
        posY = checkpointPhotos[base + 3] << 8;
        setTargetLane(0);
        setLaneCode(checkpointPhotos[base + 1]);
        updateCamera(true, true);
        currentAnimation = (byte) checkpointPhotos[base];
        animationFrame = -1;
        fixedFrame = 0;
        drawnRow = -1;
        drawnColumn = -1;
        drawScene(false, true);
        resetClip();
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, viewTopY, 128, 17);
        screenGraphics.fillRect(0, 111, 128, 17);
        drawColoredText(16777215, new StringBuffer().append(selectedPhoto + 1).append("/").append(photoCount).toString(), 64, viewTopY + 4, 1);
    }
}
