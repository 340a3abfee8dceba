import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable
{
    static int[] intTable;
    static long transitionDelay;
    static byte[] scoreValues;
    static final byte[] objectLayers;
    static final byte[] byteConstants;
    static int screenOffsetX;
    static byte[][] byteMatrix;
    static final byte[] fixedBytes;
    static int screenOffsetY;
    static int extraValue;
    static boolean[] flags = new boolean[56];
    static byte[] byteBuffer;
    static byte[][] stateTables;
    static short[] shortTable;
    static Stack stack;
    static Image backgroundImage;
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    static int spareValue;
    static byte[][] byteLines;
    static byte[] byteItems;
    static byte[] bytePool;
    static int counter;
    static short tileWord;
    static short[] tileWords;
    static byte byteSetting;
    static int[] combo;
    static byte playerAnim;
    static int animFrame;
    static long ticks;
    static int currentLayer;
    static int fixedFrame;
    static int clock;
    static byte multiplier;
    static int score;
    static int menuMode;
    static int activeSlot;
    static int textStyle;
    static int hintTextId;
    static int jumpState;
    static int altitude;
    static int cameraX;
    static int cameraY;
    static int levelEndX;
    static byte[] playerHitbox;
    static byte hitboxOffsetY;
    static byte[] trickQueue;
    static int redrawFrom;
    static Graphics graphics;
    static byte[][] tileMaps;
    static byte[] mapHeights;
    static byte[] mapWidths;
    static byte[] settingsData;
    static int pendingTicks;
    static byte[] itemSlots;
    static int stateGate;
    static boolean inTrick;
    static boolean[] collected;
    static byte[] itemStates;
    static int shownHintId;
    static int redrawTo;
    static int lastTrickScore;
    static int countedBonus;
    static int scrollTop;
    static byte shownTrickCount;
    static int shownTime;
    static byte finishStage;
    static byte[] progressData;
    static byte finishFlag;
    static byte[] recordData;
    static int bonusTotal;
    static Image[] icons;
    static String[] menuItems;
    static boolean menuDirty;
    static byte menuId;
    static int overlayId;
    static int rotationCount;
    static int menuCount;
    static byte obstacleCount;
    static int pickupCount;
    static byte lockFlag;
    static byte rank;
    static boolean stageReset;
    static int nextState;
    static int levelId;
    static byte obstacleFrame;
    static short hitObstacle;
    static byte obstacleLayer;
    static int obstacleX;
    static byte obstacleFlags;
    static short[] obstacleIds;
    static SpriteSheet obstacleSprite;
    static short[] obstacleY;
    static byte[][] obstacleShapes;
    static SpriteSheet pickupSprite;
    static int[] pickupState;
    static short[] pickupFlags;
    static byte[] pickupLayers;
    static short[] pickupX;
    static short[] pickupY;
    static int[] layerHeights;
    static RecordStore recordStore;
    static byte trickNameTimer;
    static SpriteSheet hudSprite;
    static int menuIndex;
    static SpriteSheet shadowSprite;
    static int collectedCount;
    static SpriteSheet playerSprite;
    static boolean bonusMode;
    static int gameState;
    static int bubbleTimer;
    static int timeLeft;
    static char tipType;
    static boolean[] tipUsed;
    static int tipFrame;
    static boolean tipShown;
    static String tipTitle;
    static String tipText;
    static int groundY;
    static int playerX;
    static int playerY;
    static byte surfaceType;
    static SpriteSheet currentSprite;
    static int playerState;
    static Interpolator playerMover;
    static Interpolator heightMover;

    /**
     * Returns true when the player's hitbox at (x, y), in 8.8 fixed point like playerX, touches an
     * obstacle on the given layer. hitObstacle keeps the index into obstacleIds of the last
     * obstacle hit, or -1. A box hit returns at once, while a flag-2 obstacle only records its
     * index and the loop goes on.
     */
    static final boolean checkObstacleHit(int x, int y, int layer, boolean updateMultiplier)
    {
        int boxMask = 240;
        currentSprite = obstacleSprite;
        // The multiplier restarts at 1 only for calls that may update it. Below, only the first
        // obstacle in range can raise it, because later ones see it is no longer 1.
        if (updateMultiplier)
        {
            multiplier = 1;
        }
        hitObstacle = -1;
        for (short index = 0; index < obstacleCount; index++)
        {
            short id;
            loadObstacle(id = obstacleIds[index]);
            int onLayer = layer == objectLayers[obstacleLayer] ? 1 : 0;
            if ((obstacleFlags & 1) != 0)
            {
                // Also accept the obstacle when it sits on one of the two layers below
                for (int step = 1; step <= 2; step++)
                {
                    int lowerLayer;
                    // Layer 0 is never used as a lower layer, since the test is strictly greater
                    // than 0.
                    if ((lowerLayer = obstacleLayer - step) > 0)
                    {
                        if (step == 2)
                        {
                            boxMask = 15;
                        }
                        byte[] box;
                        if ((box = currentSprite.getHitbox(obstacleFrame, 0, 3840, 0)) != null && layer == objectLayers[lowerLayer])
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
                int left = obstacleX;
                byte frame = obstacleFrame;
                if (obstacleFlags == 2)
                {
                    // Flag-2 obstacles are matched only on X: the player's pixel X plus 13 must
                    // fall within the shape length plus 17. For example, a shape of length 30 at x
                    // 100 is hit for px 100 to 146.
                    int px = (playerX >> 8) + 13;
                    int width = obstacleShapes[frame].length + 13 + 4;
                    if (px >= left && px < left + width)
                    {
                        hitObstacle = index;
                    }
                }
                else if ((obstacleFlags & 0x10) != 0 && (!flags[36] || (obstacleFlags & 0x40) == 0))
                {
                    int boxX = left;
                    short boxY = obstacleY[id];
                    if (updateMultiplier && multiplier == 1)
                    {
                        int px = playerX >> 8;
                        currentSprite.select(obstacleFrame);
                        currentSprite.computeBounds();
                        int height = currentSprite.height;
                        // The multiplier window runs from 20 px before the obstacle's left edge to
                        // 20 px past left plus the sprite height.
                        int rangeStart = left - 20;
                        int rangeEnd = left + height;
                        rangeEnd += 20;
                        if (px >= rangeStart && px < rangeEnd)
                        {
                            // Outside a trick and outside state 128 the multiplier stays 1.
                            // Otherwise it comes from stateTables[4] for this obstacle frame.
                            if (!inTrick && playerState != 128)
                            {
                                multiplier = 1;
                            }
                            else
                            {
                                multiplier = stateTables[4][obstacleFrame];
                            }
                        }
                    }
                    byte[] box;
                    // At most 8 hitbox parts are tried, and a null box ends the list early.
                    for (int part = 0; part < 8 && (box = currentSprite.getHitbox(frame, 0, boxMask, part)) != null; part++)
                    {
                        if (boxesOverlap(playerHitbox, x >> 8, (y >> 8) + hitboxOffsetY, box, boxX, boxY))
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
            if (jumpState != 0)
            {
                return;
            }
            // The shift applies to the difference, so the drop is in whole pixels: at least 5 px,
            // or 10 px in bonus mode. State 2 always falls.
            if (groundY - playerY >> 8 >= 5 * (bonusMode ? 2 : 1) || playerState == 2)
            {
                tryChangeState(8);
            }
            return;
        }
        // States 8, 16 and 4 lock out every change. flags[27] is set after a successful change to
        // anything except 4.
        if (playerState != 8 && playerState != 16 && playerState != 4)
        {
            setPlayerState(state);
            if (state != 4)
            {
                flags[27] = true;
            }
            return;
        }
    }

    static final void updateFinish()
    {
        if (playerState == 1)
        {
            return;
        }
        // 51200 >> 8 is 200, so the finish line is 200 px before levelEndX. flags[34] is raised
        // within the 10 px (2560) before it.
        int finishX = levelEndX - 51200;
        if (playerX >= finishX - 2560)
        {
            flags[34] = true;
            // The finish sequence also starts early if the player has stopped inside that 10 px
            // zone.
            if (playerX >= finishX || playerMover.speed == 0)
            {
                int spare = 0;
                if (finishStage == 0)
                {
                    onFinishLine();
                    if (!inTrick && playerState != 65536)
                    {
                        prepareFinish();
                        setPlayerState(65536);
                        endRun(false);
                        if (finishFlag != 0)
                        {
                            playEffect(5);
                        }
                    }
                    else
                    {
                        // During a trick the player is held at the line until the trick ends, then
                        // prepareFinish runs on a later call.
                        playerMover.begin(playerX, 0, 0, false);
                    }
                }
                else if (finishStage == 3)
                {
                    // Stage 3 waits more than 29 ticks before moving on to stage 4.
                    if (ticks > 29L)
                    {
                        finishStage = 4;
                        ticks = 0L;
                    }
                }
                else if (finishStage == 4)
                {
                    playerMover.begin(playerX, 0, 0, false);
                    heightMover.begin(playerY, 0, 0, true);
                    Object pending = null;
                    endRun(true);
                }
            }
            return;
        }
        // Leaving the finish zone restarts the sequence from stage 0.
        finishStage = 0;
    }

    static final void checkPickups()
    {
        if (playerState == 1)
        {
            return;
        }
        int viewLeft;
        // The view is 128 x 104 px starting at the camera's pixel position. Pickups outside it are
        // never collected.
        int viewRight = (viewLeft = cameraX >> 8) + 128;
        int viewTop;
        int viewBottom = (viewTop = cameraY >> 8) + 104;
        for (int index = 0; index < pickupCount; index++)
        {
            short px = pickupX[index];
            short py = pickupY[index];
            byte layer = pickupLayers[index];
            int frame = 0;
            if ((pickupFlags[index] & 8) != 0)
            {
                frame = 1;
            }
            // A pickup is eligible only while its state is -1 and flag bit 4 is clear. Pickups on
            // layer 2 also count while the player is in a jump.
            if (pickupState[index] == -1 && (pickupFlags[index] & 4) == 0 && (objectLayers[layer] == currentLayer || layer == 2 && jumpState != 0) && px >= viewLeft && px < viewRight
                    && py >= viewTop && py < viewBottom)
            {
                int screenX = px - viewLeft;
                int screenY = py - viewTop;
                byte[] pickupBox = pickupSprite.getHitbox(frame, 0, 240, 0);
                byte[] playerBox = new byte[4];
                playerSprite.computeBounds();
                playerBox[0] = (byte) playerSprite.boundsLeft;
                // Bounds are narrowed to bytes, so bounds outside -128..127 wrap around.
                playerBox[1] = (byte) playerSprite.boundsTop;
                playerBox[2] = (byte) playerSprite.boundsRight;
                playerBox[3] = (byte) playerSprite.boundsBottom;
                // Both boxes are shifted by the same view origin, so only their relative offset
                // matters. canCollect is consulted only after an overlap.
                if (boxesOverlap(pickupBox, screenX, screenY, playerBox, (playerX >> 8) - viewLeft, (playerY >> 8) - viewTop) && canCollect(index))
                {
                    collectPickup(index);
                }
            }
        }
    }

    static final void findActiveSlot()
    {
        // An active slot, once found, is kept until it is set back to -1.
        if (activeSlot > -1)
        {
            return;
        }
        byte[] states = itemStates;
        for (int index = 0; index < itemSlots.length; index++)
        {
            byte item;
            // The first slot whose item is in state 1 or 3 wins. Item 2 also qualifies through the
            // state of item 9. A slot holding -1 is empty.
            if ((item = itemSlots[index]) != -1 && (states[item] == 1 || states[item] == 3 || item == 2 && (states[9] == 1 || states[9] == 3)))
            {
                activeSlot = index;
                return;
            }
        }
    }

    static final boolean meetsRequirement(int minRank, int minTime)
    {
        if (rank >= minRank && timeLeft >= minTime && lockFlag == 0)
        {
            return true;
        }
        return false;
    }

    static final int layerHeight(int layer)
    {
        int height;
        // A stored height of -1 means the ground height at the player's X is used instead.
        if ((height = layerHeights[layer]) == -1)
        {
            return groundHeightAt(playerX, objectLayers[layer]);
        }
        return height;
    }

    static final void pickTip()
    {
        int spare = 0;
        int extra = 0;
        int rangeStart;
        int rangeEnd;
        if (levelId >= 1 && levelId <= 3)
        {
            rangeStart = 0;
            rangeEnd = 3;
        }
        else if (levelId >= 4 && levelId <= 5)
        {
            rangeStart = 4;
            rangeEnd = 7;
        }
        else if (levelId >= 6 && levelId <= 7)
        {
            rangeStart = 8;
            rangeEnd = 10;
        }
        else if (levelId >= 100 && levelId <= 101)
        {
            rangeStart = 11;
            rangeEnd = 14;
        }
        else if (levelId >= 102 && levelId <= 103)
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
            tip = randomBetween(rangeStart, rangeEnd + 1);
            tries++;
        }
        while (tipUsed[tip] && tries < rangeEnd - rangeStart);
        tipUsed[tip] = true;
        // Each tip has two text entries, title line then body. For example, tip 3 reads texts 197
        // and 198.
        int textId = 191 + tip * 2;
        String tipString;
        (tipString = new StringBuffer().append(text(textId)).append("#").append(text(textId + 1)).toString()).trim();
        // Layout: type char, frame number, a space, the title, '#', then the body text
        tipType = tipString.charAt(0);
        int spaceIndex = tipString.indexOf(" ");
        // This throws when the string has no space before the title.
        String number = tipString.substring(1, spaceIndex);
        try
        {
            tipFrame = Integer.parseInt(number);
        }
        catch (NumberFormatException error)
        {
            // A frame that is not a number falls back to 45, the same frame drawTip uses for item
            // tips.
            tipFrame = 45;
        }
        int hashIndex = tipString.indexOf("#");
        tipTitle = tipString.substring(spaceIndex + 1, hashIndex);
        tipText = tipString.substring(hashIndex + 1, tipString.length());
        tipShown = false;
    }

    protected final void resetCollected()
    {
        collectedCount = 0;
        collectedCount = 0;
        for (int index = 0; index < 19; index++)
        {
            collected[index] = false;
            itemStates[index] = 0;
        }
    }

    static final void clearScreen(int color)
    {
        graphics.setColor(color);
        resetClip();
        graphics.fillRect(0, 0, 128, 128);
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
        int overlapRight;
        // Edges are inclusive, so boxes that only touch, with A's right edge equal to B's left
        // edge, still overlap.
        if ((overlapRight = rightA < rightB ? rightA : rightB) < (leftA > leftB ? leftA : leftB))
        {
            return false;
        }
        int topA = ay + boxA[1];
        int bottomA = ay + boxA[3];
        int topB = by + boxB[1];
        int bottomB = by + boxB[3];
        int overlapBottom;
        if ((overlapBottom = bottomA < bottomB ? bottomA : bottomB) < (topA > topB ? topA : topB))
        {
            return false;
        }
        return true;
    }

    static final int findMarkerRow(int layer, byte side)
    {
        byte width = mapWidths[layer];
        byte height = mapHeights[layer];
        // Side 0 scans the leftmost column and any other side scans the rightmost, top to bottom.
        int column = side == 0 ? 0 : width - 1;
        for (int row = 0; row < height; row++)
        {
            byte tile;
            if ((tile = tileMaps[layer][column + row * width]) != -1)
            {
                // Each tile owns 4 words. The side picks words side and side+2. The & 0xff keeps
                // tiles 128 and up positive, and -1 marks an empty cell.
                int wordIndex = (tile & 0xff) * 4 + side;
                for (int offset = 0; offset < 4; offset += 2)
                {
                    tileWord = tileWords[wordIndex + offset];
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
            if (trickQueue[index] != -1)
            {
                queued++;
            }
        }
        if (queued > 0)
        {
            byte trick;
            if ((trick = trickQueue[queued - 1]) <= 12)
            {
                // Tricks 0-12 score once per new queue length. This compares with shownTrickCount
                // before drawTrickName updates it.
                if (shownTrickCount != queued)
                {
                    lastTrickScore = scoreValues[trick];
                    // In bonus mode, between x 312 px (79872) and 1291 px (330496), these tricks
                    // pay x10 instead of the multiplier, except trick 11.
                    score += lastTrickScore * (trick != 11 && bonusMode && playerX > 79872 && playerX < 330496 ? (byte) 10 : multiplier);
                }
            }
            else if (trick < 19)
            {
                // Tricks 13-18 score only in state 128, and are added again on every call while it
                // lasts.
                if (playerState == 128)
                {
                    byte previous;
                    if (rotationCount == 1 && queued >= 2 && (previous = trickQueue[queued - 2]) >= 1 && previous < 11)
                    {
                        if (flags[25])
                        {
                            // A single rotation tops up the trick before it to the full
                            // multiplier, or to x10 without flags[25], since one share was already
                            // counted.
                            score += scoreValues[previous] * (multiplier - 1);
                        }
                        else
                        {
                            score += scoreValues[previous] * 9;
                        }
                    }
                    if (rotationCount > 1)
                    {
                        byte value = scoreValues[trick];
                        int points;
                        if (flags[25])
                        {
                            points = value * multiplier;
                        }
                        else
                        {
                            points = value * 10;
                        }
                        score += points;
                    }
                }
            }
            else if (playerState == 1024 || playerState == 2048)
            {
                score += scoreValues[trick];
            }
            if (trick == 12 && animFrame > 2)
            {
                // Trick 12 adds the multiplier on each call once its animation is past frame 2.
                score += 1 * multiplier;
            }
        }
        int gained;
        // Only increases of bonusTotal are added. A decrease leaves countedBonus unchanged.
        if (countedBonus != bonusTotal && (gained = bonusTotal - countedBonus) > 0)
        {
            score += gained;
            countedBonus = bonusTotal;
        }
    }

    static final void markProgress(boolean save)
    {
        flags[7] = true;
        updateProgress();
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
                recordStore.setRecord(1, progressData, 0, 54);
                recordStore.setRecord(2, recordData, 0, 36);
                recordStore.setRecord(3, settingsData, 0, 4);
            }
            else
            {
                recordStore.addRecord(progressData, 0, 54);
                recordStore.addRecord(recordData, 0, 36);
                recordStore.addRecord(settingsData, 0, 4);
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
        if (!flags[30] && shownTrickCount > 0 && trickNameTimer <= 0)
        {
            clearArea(x, y, 80, 10);
            shownTrickCount = 0;
            return;
        }
        int queued = 0;
        for (int index = 0; index < 32; index++)
        {
            if (trickQueue[index] != -1)
            {
                queued++;
            }
        }
        if (queued > 0 && shownTrickCount != queued)
        {
            textStyle = 0;
            clearArea(x, y, 80, 10);
            // Trick names are text 366 plus the trick number.
            drawText(x, y, text(366 + trickQueue[queued - 1]), false, false, true);
        }
        shownTrickCount = (byte) queued;
    }

    static final void drawMenu(String title, String subtitle, int originX, int originY, String[] items, int count, int selected, int textX, int top, int style)
    {
        int visible = count;
        int first = 0;
        // redrawFrom 0 with redrawTo -1 is the full-repaint marker set by paintMenu.
        if (redrawFrom == 0 && redrawTo == -1)
        {
            redrawTo = count - 1;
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
                    graphics.drawImage(icons[2], 95, 111, 20);
                }
                else
                {
                    graphics.setClip(95, 111, 7, 7);
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                }
            }
        }
        // A scroll change repaints every row over a fresh background.
        if (scrollTop != first)
        {
            redrawFrom = 0;
            redrawTo = count - 1;
            resetClip();
            graphics.drawImage(backgroundImage, 0, 4, 20);
            scrollTop = first;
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
            if (item == selected && menuId != 1)
            {
                playerSprite.draw(46, (int) (ticks % 4L), 10, itemY + 5, false);
            }
            // The selected row is always repainted, even outside the redraw range.
            if (item >= redrawFrom && item <= redrawTo || item == selected)
            {
                graphics.setColor(16777215);
                textStyle = 0;
                if (item == selected && flags[2])
                {
                    graphics.setColor(16711680);
                    textStyle = 1;
                }
                drawColoredText(-1, items[item], textX, itemY, 4);
            }
        }
    }

    static final void paintMenu()
    {
        if (menuDirty)
        {
            prepareMenu();
            clearScreen(0);
            drawBackground(true, true);
            menuDirty = false;
            resetClip();
            graphics.drawImage(backgroundImage, 0, 4, 20);
            redrawFrom = 0;
            redrawTo = -1;
        }
        if (menuId != 1)
        {
            // Restores the left 30 px strip every frame so the animated cursor leaves no trail.
            // Menu 1 has no cursor.
            graphics.setClip(0, 0, 30, 128);
            graphics.drawImage(backgroundImage, 0, 4, 20);
        }
        int spare = 0;
        int style;
        if (menuMode == 5)
        {
            style = 2;
        }
        else
        {
            style = 3;
        }
        drawMenu(text(menuId), null, 0, 0, menuItems, menuCount, menuIndex, 124, 40, style);
    }

    static final void drawHud()
    {
        updateScore();
        if (trickNameTimer >= 0)
        {
            trickNameTimer--;
            if (trickNameTimer == -1)
            {
                // 127 makes drawTrickName clear the name on its next call.
                shownTrickCount = 127;
            }
        }
        // The time is redrawn whenever it changes or an overlay is up.
        if (overlayId != -1 || shownTime != timeLeft)
        {
            clearArea(63, 0, 60, 12);
            shownTime = timeLeft;
            textStyle = 2;
            drawNumber(123, 1, timeLeft);
        }
        clearArea(73, 12, 50, 10);
        if (score > 0)
        {
            SpriteSheet.target = graphics;
            hudSprite.draw(10, 0, 98, 12, false);
            textStyle = 0;
            drawNumber(123, 12, score);
        }
        int comboStart;
        if ((comboStart = combo[0]) != -1)
        {
            int elapsed = clock - comboStart;
            int holding = !inTrick && playerState != 128 ? 0 : 1;
            // A combo expires 128 clock units after its last refresh, but only outside a trick. A
            // trick in progress keeps refreshing its start.
            if (elapsed > 128 && holding == 0)
            {
                combo[0] = -1;
                clearArea(4, 2, 80, 10);
            }
            else if (elapsed == 0)
            {
                clearArea(4, 2, 80, 10);
                int count;
                // A combo is shown only from 2 upward.
                if ((count = combo[1] - 2 + 2) >= 2)
                {
                    String label = "Combo x";
                    textStyle = 0;
                    int labelWidth = drawText(4, 2, label, true, false, false);
                    drawText(4, 2, label, false, false, false);
                    int digits = count >= 10 ? 2 : 1;
                    textStyle = 2;
                    // The number follows the label at 5 px per digit plus a 2 px gap. For example,
                    // width 40 and count 12 give x 56.
                    drawNumber(4 + labelWidth + 2 + 5 * digits, 0, count);
                }
            }
            else if (holding != 0)
            {
                combo[0] = clock;
            }
            // While a combo is tracked, the hint line is skipped.
            return;
        }
        if (gameState == 3 && nextState == -1 && overlayId == -1)
        {
            if (hintTextId == -1)
            {
                shownHintId = -1;
                // With no hint set, hint 231 is shown.
                hintTextId = 231;
            }
            if (hintTextId != shownHintId)
            {
                clearArea(4, 2, 80, 10);
                if (hintTextId != -1)
                {
                    textStyle = 0;
                    drawText(4, 2, text(hintTextId), false, false, false);
                }
                shownHintId = hintTextId;
            }
        }
    }

    static final void drawTip()
    {
        clearScreen(16777215);
        // Camera target in 8.8 units: 241 px by default, 256 for 'G' and 'I' tips, 227 for 'S'
        // tips.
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
        positionCamera(60, cameraTarget >> 8, 6);
        screenOffsetY = 12;
        screenOffsetX = 148;
        drawLevel();
        int frame = tipFrame;
        SpriteSheet.target = graphics;
        resetClip();
        if (tipType == 'I')
        {
            if (frame != 3 && frame != 5)
            {
                if (frame == 0)
                {
                    pickupSprite.draw(0, 0, 113, 80, true);
                }
            }
            else
            {
                pickupSprite.draw(frame, 0, 112, 83, true);
            }
            // Item tips draw the item, then show the player in frame 45.
            frame = 45;
        }
        playerSprite.setAnimation(frame);
        playerSprite.drawCurrent((playerX - cameraX >> 8) + screenOffsetX / 2, (playerY - cameraY >> 8) + screenOffsetY, true);
        if (tipType == 'S')
        {
            graphics.setClip(0, 0, 64, 64);
            obstacleSprite.draw(10, 0, 80, 85, false);
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, screenOffsetY);
        graphics.fillRect(0, 0, 128, screenOffsetY);
        textStyle = 0;
        int textHeight = countLines(tipText, 64) * 10;
        int spare = 0;
        screenOffsetY = 24;
        screenOffsetX = 0;
        resetClip();
        // Centers the body in a 94 px band below y 17. For example, 3 lines take 30 px, giving y
        // 49.
        drawWrappedText(tipText, 5, 17 + (94 - textHeight) / 2, 64, 0);
        resetClip();
        drawColoredText(16777215, tipTitle, 64, 1, 1);
        tipShown = true;
    }

    public final void applyStateChange()
    {
        // Requests wait while stateGate is 0. A request for the current state is simply dropped.
        if (nextState != -1 && stateGate > 0)
        {
            boolean allowed = false;
            if (nextState != gameState)
            {
                byte[] freeStates = stateTables[1];
                int index = 0;
                while (true)
                {
                    if (index >= freeStates.length)
                    {
                        if (!allowed)
                        {
                            allowed = allowStateChange();
                        }
                        pendingTicks++;
                        break;
                    }
                    byte state;
                    // The change is allowed if either the current or the requested state is listed
                    // in stateTables[1]. Otherwise allowStateChange decides, and pendingTicks
                    // counts the tries.
                    if ((state = freeStates[index]) == gameState || state == nextState)
                    {
                        allowed = true;
                    }
                    index++;
                }
            }
            else
            {
                nextState = -1;
            }
            if (allowed)
            {
                if (nextState == 8)
                {
                    playEffect(6);
                }
                if (gameState == 8)
                {
                    flags[8] = true;
                }
                if (nextState == 3)
                {
                    screenOffsetX = 0;
                    screenOffsetY = 24;
                    stageReset = true;
                }
                // ticks keeps running only for the move from state 5 to state 3.
                if (nextState != 3 || gameState != 5)
                {
                    ticks = 0L;
                }
                gameState = nextState;
                nextState = -1;
                pendingTicks = 0;
                transitionDelay = 73L;
            }
        }
    }

    static final void drawPlayer()
    {
        int tick = (int) ticks;
        // With flags[23] the player is hidden every 4th tick, which makes it blink.
        if (flags[23] && tick % 4 == 0)
        {
            return;
        }
        int screenX = playerX - cameraX >> 8;
        int shadowY = groundY - cameraY >> 8;
        int shadowFrame = 2;
        if (groundY > 0)
        {
            // Shadow frame 0 is on the ground, 1 up to altitude 48, and 2 higher or in state 128.
            // Surfaces 2 and 3 add 3 or 6 while not jumping.
            if (altitude == 0)
            {
                shadowFrame = 0;
            }
            else if (altitude <= 48)
            {
                shadowFrame = 1;
            }
            if (playerState == 128)
            {
                shadowFrame = 2;
            }
            else
            {
                updateSurface();
                if (jumpState == 0)
                {
                    if (surfaceType == 2)
                    {
                        shadowFrame += 3;
                    }
                    if (surfaceType == 3)
                    {
                        shadowFrame += 6;
                    }
                }
            }
            // In state 1 below ground level, the shadow follows the player's own Y.
            if (playerState == 1 && playerY > groundY)
            {
                shadowY = (playerY - cameraY >> 8) + 1;
                shadowFrame = 0;
            }
            shadowSprite.drawFrame(shadowFrame, 0, screenX, shadowY);
        }
        int screenY = playerY - cameraY >> 8;
        playerSprite.select(playerAnim);
        int frame;
        if (animFrame == -1)
        {
            frame = fixedFrame;
        }
        else if ((frame = playerSprite.frameAt(animFrame)) == -1)
        {
            // Past the last frame, flags[20] loops the animation. Otherwise it holds the last
            // frame and raises flags[21].
            if (flags[20])
            {
                animFrame = 0;
                frame = 0;
            }
            else
            {
                flags[21] = true;
                frame = playerSprite.frameAt(animFrame - 1);
            }
        }
        else
        {
            animFrame++;
        }
        if (flags[24])
        {
            // The shift applies after the subtraction, so the X offset alternates 2 and 0 for a
            // shake.
            screenX += 1 - tick % 2 << 1;
        }
        playerSprite.drawFrame(playerAnim, frame, screenX, screenY);
        if (bubbleTimer >= 0)
        {
            int bubbleY;
            // The bubble sits 48 px above the player but never above screenOffsetY.
            if ((bubbleY = screenY - 48) < screenOffsetY)
            {
                bubbleY = screenOffsetY;
            }
            // The text shows only in the last 9 frames of the timer, which counts down to -1.
            if (bubbleTimer < 9)
            {
                textStyle = 0;
                drawText(screenX - 16, bubbleY, text(240), false, true, false);
            }
            bubbleTimer--;
        }
        playerSprite.updateFrame(playerAnim, frame);
    }
}
