import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布类
 */
final class GameCanvas extends Canvas implements Runnable {
    static int[] valueTable;
    static byte[] byteData;
    static final byte[] angleTable;
    static final byte[] directionTable;
    static int cameraX;
    static byte[] flagData;
    static byte[][] frameTable;
    static short[] spriteX;            // 精灵X坐标
    static short[] spriteY;            // 精灵Y坐标
    static final byte[] lookupBytes;
    static int cameraY;
    static int frameCount;
    static boolean[] flags = new boolean[56];  // 游戏状态标记数组
    static byte[] objectData;
    static int currentLevel;
    static byte[][] byteRows;
    static byte[][] byteGrid;
    static byte phase;
    static short[] cursorPos;
    static short[][] collisionMap;
    static byte[][] levelRows;
    static byte activeSlot;
    static int[] intBuffer;
    static byte currentMode;
    static int animStep;
    static long tickCount;
    static int curRow;
    static int auxValue;
    static int auxCount;
    static int baseTick;
    static int pauseTicks;
    static byte gameState;
    static int currentRow;
    static byte aimingFlag;
    static int actionCost;
    static int activeIndex;
    static byte actionIndex;
    static SpriteSheet ui;
    static int colorIndex;
    static int focusY;
    static byte alternateMusic;
    static int activeTarget;
    static byte activeTargetId;
    static int fadeLevel;
    static int extraOffset;
    static int scrollX;
    static int scrollY;
    static int mapWidth;
    static int boardLevel;
    static byte offsetY;
    static byte[] statusBytes;
    static int[] pathCosts;
    static Graphics backBuffer;
    static byte[] counters;
    static int[] counters2;
    static byte[] menuItemOrder;
    static byte hitSlot;
    static int rowBankCurrent;
    static Image[] buttonImages;
    static int[] drawOrder;            // 绘制顺序
    static int cooldownFrames;
    static boolean canFire;
    static int comboCount2;
    static byte[] actionFlags;
    static int keysDown;
    static int keysUpNow;
    static int keysPressedNow;
    static int lastBonus;
    static int pendingRow;
    static int pendingCol;
    static int dragRow;
    static long lastKeyTime;
    static int cursorCol;
    static int cursorRow2;
    static long holdStart;
    static int scrollDeltaY;
    static int currentTileRow;
    static byte[] itemTypes;
    static byte[] hitDamage;
    static byte endStep;
    static byte[] mapTiles;
    static byte[] mapKinds;
    static byte difficulty;
    static byte[] cardCodes;
    static boolean gameStarted;
    static byte mode;
    static int enemyCount;
    static int lastTileX;
    static int drawCount;
    static int columnCount;
    static byte cellCount;
    static boolean inputPending;
    static int nextState;
    static int chosenLevel;
    static byte activeUnit;
    static byte activePhase;
    static int activeX;
    static byte activeFlags;
    static byte[] objectSizes;
    static int[] cellState;
    static byte[][] cellBounds;
    static short[] activeIndices;
    static boolean paused;
    static int[] cellCache;
    static byte nextAction;
    static int actionPhase;
    static SpriteSheet clock;
    static Interpolator[][] sideSprites;
    static boolean bonus3;
    static int targetProgress;
    static int screenState;
    static int[] comboStats;
    static int flashTimer;
    static int lastScore2;
    static byte[] fontData;
    static byte[] arrowFlags;
    static byte[] itemFlags;
    static boolean hintShown;
    static int[] rankTable;
    static int aimPosition;
    static int cameraSpeed;
    static int playerX;
    static int baseY;
    static byte facing;
    static int previousCameraX;
    static int gameState2;
    static Interpolator camera;        // 相机插值器
    static Interpolator dialogScreen;

    /**
     * 设置活跃插槽并更新方向ID
     *
     * @param slot 要设置的插槽编号
     */
    static final void setActiveSlot(int slot) {
        activeTarget = slot;
        // Slot 0 means no target. It sets the id to -1 without a table lookup.
        if (slot == 0) {
            activeTargetId = -1;  // 无效插槽
            return;
        }
        activeTargetId = directionTable[slot];
        getCellValue(activeTargetId);
    }

    /**
     * 根据当前状态和方向设置相机的加速度
     */
    static final void applyScrollOffset() {
        int offset;
        if (flags[25] && (gameState2 & 128) != 0 && hitSlot > 0 && hitSlot < pathCosts.length) {
            offset = pathCosts[hitSlot];
        } else if (facing == 5) {
            offset = 2142;
        } else if (facing == 4) {
            offset = -2688;
        } else if (facing == 6) {
            offset = -252;
        } else if (bonus3 && facing == 3) {
            offset = 8568;
            if (gameState2 == 8192) {
                setState(32);
            }
        } else {
            offset = 0;
        }
        camera.begin(playerX, camera.speed, offset, false);
    }

    /**
     * 设置游戏状态，并处理离开旧状态和进入新状态时的副作用
     *
     * @param newState 新状态
     */
    static final void setState(int newState) {
        // Nothing happens unless the state actually changes. Exit effects are keyed on the old
        // state, so they must run before the assignment below.
        if (newState != gameState2) {  // 只有状态发生变化时才处理
            // Leaving 8192 for any state except 1 keeps the camera at no less than 12544.
            if (gameState2 == 8192 && newState != 1 && camera.speed < 12544) {
                camera.begin(playerX, 12544, camera.acceleration, false);
            }

            if (newState == 512) {
                cameraSpeed = rankTable[0];
            }

            // === 处理当前状态的退出副作用 ===
            if (gameState2 == 4096) {
                activeSlot = 0;
                flags[31] = false;
                flags[24] = false;
                --comboStats[6];
                flashTimer = 9;
                finishRound();
                focusY = randomRange(237, 239);
            } else if (gameState2 == 128) {
                leaveTrack();
            } else if ((gameState2 & 3072) != 0) {
                holdStart = -1L;
            } else if (gameState2 == 2) {
                if (newState != 4) {
                    offsetY = 0;
                }
            } else if (gameState2 == 4) {
                offsetY = 0;
            }

            if ((gameState2 & 3072) != 0 && newState == 2 && statusBytes[0] < 19) {
                finishRound();
            }

            if (newState == 1) {
                resetState();
                flags[24] = false;
                --comboStats[6];
                flashTimer = 9;

                // 根据类型扣除不同分数
                byte roundType;
                // The penalty depends on counters[2]: 500 for type 2, 200 for type 1, none
                // otherwise. The score is then floored at 0.
                if ((roundType = counters[2]) == 2) {
                    lastScore2 -= 500;
                } else if (roundType == 1) {
                    lastScore2 -= 200;
                }

                // 确保分数不为负
                if (lastScore2 < 0) {
                    lastScore2 = 0;
                }

                focusY = randomRange(237, 239);
            }

            // === 设置新状态 ===
            gameState2 = newState;
            // enemyCount counts frames spent in the current state. runFrame reads it, for example
            // enemyCount < 4 in states 4 and 8, or the rank bands in state 512.
            enemyCount = 0;  // 重置状态计时器
        }
    }

    /**
     * 更新目标位置及其与当前位置的距离
     *
     * @param target 目标位置
     * @param heading 为 -1 时清除目标
     */
    static final void updateTargetHeading(int target, int heading) {
        if (target == -1 || heading == -1) {
            aimPosition = -1;
            fadeLevel = -1;
            return;
        } else {
            aimPosition = target;
            clock.computeBounds();
            if (clock.maxY < 0) {
                // Distances here are (a - b) >> 8, the whole-pixel gap from the reference to the
                // aim.
                fadeLevel = computeViewX() - aimPosition >> 8;
            } else {
                fadeLevel = baseY - aimPosition >> 8;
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
        int x, y, tileX, tileY, cellX, cellY, mapData, itemId;

        // 检查坐标有效性
        if (startX == endX || startY == endY) {
            return;
        }

        // 遍历指定区域的每个图块
        for (x = startX; x < endX; ++x) {
            tileX = x * 10;
            // x * 10 divided by 10 in loadRowBank selects row x, and the bank is reloaded only
            // when x changes.
            loadRowBank(tileX);       // 加载行数据

            for (y = startY; y < endY; ++y) {
                tileY = y * 10;
                // Tiles wrap into a 14 by 12 grid of 10 px cells, which matches the 140 by 120
                // view.
                cellX = x % 14;
                cellY = y % 12;
                mapData = tileValue(tileX, tileY, 1) & 255;  // 地形层
                itemId = tileValue(tileX, tileY, 2) & 255;   // 第二层

                // Terrain id 255 draws only the second layer. Id 254 never draws the second layer.
                if (mapData == 255) {
                    drawTileIcon(phase, itemId, cellX * 10, cellY * 10);
                } else {
                    // fontData is a bit set indexed by terrain id, most significant bit first. Id
                    // 10 tests byte 1 with mask 0x20. A set bit draws the second layer beneath the
                    // terrain tile.
                    if (mapData != 254 && (fontData[mapData / 8] & 1 << 7 - mapData % 8) != 0) {
                        drawTileIcon(phase, itemId, cellX * 10, cellY * 10);
                    }

                    drawTileIcon(0, mapData, cellX * 10, cellY * 10);
                }
            }
        }

        // 绘制该区域内的精灵
        drawSpritesInRect(startX * 10, startY * 10, endX * 10, endY * 10);

        // 绘制该区域内的物品
        drawItemsInRect(startX * 10, startY * 10, endX * 10, endY * 10);
    }

    /**
     * 计算当前方向和目标方向上的图块，以及前方的图块
     */
    static final void computeVisibleRange() {
        int worldX = playerX;
        computeViewX();

        byte dir = directionTable[curRow];

        // Only the current and target directions are looked up. All others are marked -1.
        for (int i = 0; i < 6; ++i) {
            // 只处理当前方向或目标方向
            if (i != dir && i != directionTable[activeTarget]) {
                cellCache[i] = -1;  // 标记为无效
            } else {
                cellCache[i] = lookupTile(worldX, angleTable[i]);

                if (i == dir) {
                    if (cellCache[i] == -1) {
                        aimingFlag = 0;
                    } else {
                        aimingFlag = getNibble(3);
                    }
                } else if (i == directionTable[activeTarget]) {
                    if (cellCache[i] == -1) {
                        alternateMusic = 0;
                    } else {
                        alternateMusic = getNibble(3);
                    }
                }
            }
        }

        // Direction 0 or 1 looks ahead along 3, direction 2 along 4, and 3 or more along 5.
        int aheadDir = 3;
        if (dir >= 3) {
            aheadDir = 5;
        } else if (dir >= 2) {
            aheadDir = 4;
        }

        // 前方区域的图块
        frameCount = lookupTile(worldX + 30720, angleTable[aheadDir]);

        if (canFire) {
            return;
        }

        if (frameCount == -1 || frameCount < cellCache[dir]) {
            frameCount = lookupTile(worldX, angleTable[aheadDir]);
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
        if ((row = pixel / 10) == currentTileRow) {
            return; // 已经加载过相同行
        } else {
            currentTileRow = row;
            currentRow = mapTiles[row] & 255;
            rowBankCurrent = mapKinds[currentRow];
            pauseTicks = hitDamage[row] & 255;
            currentLevel = itemTypes[pauseTicks];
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
        int value = cellState[index];

        activeUnit = (byte) (value >>> 25 & 255);
        activePhase = (byte) ((value & 31457280) >>> 21);
        activeX = value & 2097151;

        activeFlags = objectSizes[activeUnit];
    }

    /**
     * 当视口水平移动时，重新收集可见的条目和精灵
     */
    static final void updateVisibleObjects() {
        short spriteLeft;
        short spriteTop;
        int width;
        int left = scrollX >> 8;
        int top = scrollY >> 8;
        int right = left + 140;
        int bottom = top + 120;

        // Rescans only when the left edge moves. dragRow is updated last, so a repeat call at the
        // same scroll does nothing.
        if (dragRow == left) {
            return;
        } else {

        int index;
        int firstVisible;
        // When scrolling right, the scan resumes from the first entry seen last time. Any other
        // move rescans from 0.
        if (left > dragRow && pendingCol != -1) {
            index = pendingCol;
        } else {
            index = 0;
            pendingCol = -1;
        }

        cellCount = 0;
        firstVisible = -1;

        // 收集可见的条目
        while (index < columnCount) {
            loadSpriteEntry(index);
            width = cellBounds[activeUnit][2] - cellBounds[activeUnit][0];

            // Subtracting the width keeps entries that start left of the view but still reach into
            // it.
            if (activeX >= left - width && activeX < right) {
                activeIndices[cellCount++] = (short) index;
                if (firstVisible == -1) {
                    firstVisible = index;
                }
            } else if (activeX > right) {
                break;
            }

            ++index;
        }

        if (firstVisible != -1) {
            pendingCol = firstVisible;
        }

        if (left > dragRow && pendingRow != -1) {
            index = pendingRow;
        } else {
            index = 0;
            pendingRow = -1;
        }

        drawCount = 0;
        firstVisible = -1;

        // 收集可见的精灵
        while (index < lastTileX) {
            spriteLeft = spriteX[index];
            spriteTop = spriteY[index];

            if (intersects(spriteLeft, spriteTop, frameTable[index][0], frameTable[index][1], left, top, right, bottom)) {
                drawOrder[drawCount++] = (short) index;
                if (firstVisible == -1) {
                    firstVisible = index;
                }
            } else if (spriteLeft > right) {
                break;
            }

            ++index;
        }

        if (firstVisible != -1) {
            pendingRow = firstVisible;
        }

        dragRow = left;
        return;
        }
    }

    /**
     * 绘制加载屏幕
     */
    static final void drawLoadingScreen() {
        int levelIndex = 0;
        byte imageIndex;
        colorIndex = 0;
        // Draws only on the first frame after showNotify resets tickCount, so the screen is not
        // repainted every tick.
        if (tickCount == 0L) {
            clearScreen(0);

            // A gameState of -1 falls back to image 0.
            if ((imageIndex = gameState) == -1) {
                imageIndex = 0;
            }

            backBuffer.setColor(16777215);
            backBuffer.fillRect(14, 38, 100, 51);
            backBuffer.drawImage(buttonImages[imageIndex], 16, 40, 20);

            // If chosenLevel is not among the 18 codes, the loop ends at 18 and the screen shows
            // level 19.
            while (levelIndex < 18 && cardCodes[levelIndex] != chosenLevel) {
                ++levelIndex;
            }

            // 绘制当前关卡信息
            drawCenteredText(64, 22, new StringBuffer().append(getText(175)).append(" ").append(levelIndex + 1).toString(), false);

            short textId;
            if ((textId = cursorPos[4]) != -1) {
                drawCenteredText(64, 90, getText(textId), false);
            }
            drawAlignedText(16777215, getText(431), 127, 117, 4);
        } else {
            return;
        }
    }

    /**
     * 画布变为可见时重置输入和计时状态
     */
    protected final void showNotify() {
        paused = false;

        // 初始化键盘状态
        keysUpNow = 0;
        keysPressedNow = 0;
        keysDown = 0;

        // 重置帧计数
        tickCount = 0L;

        gameStarted = true;
        inputPending = true;

        cursorRow2 = -1;
        cursorCol = -1;

        // 根据屏幕状态设置下一个状态
        if (screenState == 3) {
            nextState = 5;
        } else if (screenState == 9) {
            nextState = 8;
            hintShown = false;
            difficulty = 0;
        } else if (screenState == 17) {
            nextState = 8;
        }
    }

    /**
     * 绘制链接线
     */
    static final void drawLinkLines() {
        int lineX;
        int lineY;
        // counters2[0] means some line is still animating. It is cleared here and set again only
        // by a line that has not expired.
        if (counters2[0] == 0) {
            return;
        } else {
            counters2[0] = 0;
            backBuffer.setClip(cameraX / 2, cameraY, 128, 104);

            for (int i = 0; i < 3; i++) {
                Interpolator x = sideSprites[i][0];
                Interpolator y = sideSprites[i][1];
                if (x.start == -1) {
                    continue;
                }

                // 更新插值点
                x.start = playerX + counters2[7];
                y.start = baseY;
                lineX = x.update() >> 8;
                lineY = y.update() >> 8;

                // A line expires at 128 elapsed ticks. It restarts from baseTick when counters2[1]
                // is 1 and is removed otherwise.
                if (x.elapsed >= 128) {
                    if (counters2[1] == 1) {
                        x.startTime = baseTick;
                        y.startTime = baseTick;
                    } else {
                        x.start = -1;
                    }
                    continue;
                }

                counters2[0] = 1;

                // A line with negative elapsed time has not started yet. It keeps the flag set but
                // is not drawn.
                if (x.elapsed < 0) {
                    continue;
                }

                int screenX = lineX - (scrollX >> 8);
                int screenY = lineY - ((scrollY >> 8) - cameraY);
                int lineOffset = 0;

                backBuffer.setColor(counters2[6]);
                // The line length is speed * 20 >> 16, so a speed of 12800 draws 3 px.
                backBuffer.drawLine(screenX, screenY, screenX + (x.speed * 20 >> 16), screenY + (y.speed * 20 >> 16));
            }
        }
    }

    /**
     * 处理射击键事件
     *
     * @param key 按键方向
     */
    static final void handleFireKey(int key) {
        // Key 1 is ignored while moving with facing 2 or 3.
        if (key == 1 && camera.speed != 0 && (facing == 3 || facing == 2)) {
            return;
        }

        // Saves the speed before setState, because leaving state 8192 may raise camera.speed to
        // 12544.
        targetProgress = camera.speed;
        if (key == -1 && camera.speed > 0) {
            if (!canFire) {
                setMode(29, false, false, false, 0);
            }

            setState(16384);
            if (targetProgress > 0) {
                startFlash(0);
            }
        } else if (key == 1) {
            setState(8192);
        }
    }

    /**
     * 重置当前动作并进入状态 128
     */
    static final void resetLevel() {
        actionIndex = 0;
        // A negative activeIndex is raised to 0 before it indexes menuItemOrder.
        if (activeIndex <= -1) {
            activeIndex = 0;
        }
        setState(128);
        tickSound(2);
        addAction(menuItemOrder[activeIndex]);
    }

    /**
     * 重启玩家
     *
     * @param useTarget 是否使用目标
     * @param moveCamera 是否移动相机
     */
    static final void restartPlayer(boolean useTarget, boolean moveCamera) {
        boardLevel = 0;
        if (useTarget) {
            // setLevel must run before setActiveSlot(0), because that call clears activeTarget.
            setLevel(activeTarget);
        } else {
            setLevel(curRow);
        }
        setActiveSlot(0);
        computeVisibleRange();
        if (moveCamera) {
            baseY = getSelectedItem();
            updateTargetHeading(baseY, baseY);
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
    static final void drawSprite(byte[] dstBounds, int dstX, int dstY, byte[] srcBounds, int srcX, int srcY, SpriteSheet spriteSheet, int frameIndex) {
        if (overlaps(dstBounds, dstX, dstY, srcBounds, srcX, srcY)) {
            int clipX = dstX + dstBounds[0];
            int clipY = dstY + dstBounds[1];
            int clipWidth = dstBounds[2] - dstBounds[0];
            int clipHeight = dstBounds[3] - dstBounds[1];
            // The same cameraY offset is added to both the source and destination Y, so the clip
            // lines up with the frame.
            int offset = cameraY;
            spriteSheet.drawClipped(frameIndex, 0, srcX, srcY + offset, clipX, clipY + offset, clipWidth, clipHeight, true);
        }
    }

    /**
     * 标志为 1 时加入动作
     *
     * @param index 标志索引
     * @param value 动作值
     */
    static final void applyUnitFlag(int index, int value) {
        if (actionFlags[index] == 1) {
            pushAction((byte) value, index);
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
        if (camera.speed == 0) {
            return 0;
        } else if (actionFlags[8] != 1 && actionFlags[8] != 2 && actionFlags[15] != 1 && actionFlags[15] != 2) {
            return actionFlags[2] == 1 || actionFlags[2] == 2 || actionFlags[12] == 1 || actionFlags[12] == 2 ? -1 : 0;
        } else {
            return 1;
        }
    }

    /**
     * 更新忙碌标记
     */
    static final void updateBusyFlag() {
        // canFire is true exactly in states 2, 4, 8, 16 and 64, since 94 = 2|4|8|16|64.
        canFire = (gameState2 & 94) != 0;
    }

    /**
     * 更新帧数据
     *
     * @param setModeFlag 是否设置模式
     * @param moveToTarget 是否移动到目标
     * @param applyOffset 是否应用滚动偏移
     */
    static final void updateFrame(boolean setModeFlag, boolean moveToTarget, boolean applyOffset) {
        updateBusyFlag();
        if (activeTarget == 0) {
            updateMusicState();
            if (applyOffset) {
                applyScrollOffset();
            }

            if (setModeFlag) {
                int modeId = 0;
                int modeArg = 0;
                if (gameState2 == 512) {
                    if (flags[28]) {
                        modeId = 11;
                    } else {
                        modeId = 8;
                    }

                    if (enemyCount >= 5) {
                        modeArg = 2;
                    }
                }

                if (facing == 2 || facing == 3) {
                    if (flags[28]) {
                        modeId = 8;
                    }

                    // The base mode is 0, or 8 when flags[28] is set, plus facing - 1. For
                    // example, facing 3 with flags[28] gives 10.
                    modeId += facing - 1;
                    modeArg = 0;
                }

                if (modeId >= 0) {
                    setMode(modeId, false, false, false, modeArg);
                }
            }
        }

        if (moveToTarget) {
            flags[25] = false;
            // Landing needs the aim to be within 8 px, unless facing is 4. Otherwise the player
            // falls: state 1, with the camera reset to previousCameraX rounded down to a multiple
            // of 10 raw units, for example 2567 to 2560.
            if (aimPosition != -1 && (fadeLevel <= 8 || facing == 4)) {
                baseY = aimPosition;
                updateTargetHeading(baseY, aimPosition);
                // 284 covers states 4, 8, 16 and 256.
                if ((gameState2 & 284) == 0) {
                    flags[33] = false;
                }

                if (camera.speed > 12544 && !bonus3) {
                    camera.begin(playerX, 12544, camera.acceleration, false);
                }

                dialogScreen.begin(baseY, 0, 0, true);
                if (facing == 4 && flags[19] && gameState2 != 1) {
                    facing = 1;
                    setState(1);
                }

                // Facing 5 costs one comboStats[6] the first time. A repeat within 65 ticks costs
                // nothing more, and this path returns before lastKeyTime is cleared.
                if (facing == 5) {
                    facing = 1;
                    if (lastKeyTime == -1L) {
                        --comboStats[6];
                        flashTimer = 9;
                        lastKeyTime = tickCount;
                    } else {
                        int elapsed;
                        if ((elapsed = (int) (tickCount - lastKeyTime)) > 65) {
                            lastKeyTime = -1L;
                        }
                    }

                    return;
                }

                lastKeyTime = -1L;
            } else {
                setState(1);
                camera.begin(previousCameraX / 10 * 10, 0, 0, false);
                playerX = camera.update();
                updateTargetHeading(baseY, baseY);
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
        if (gameState2 != 32768 && !flags[34]) {
            int unusedA = 0;
            int focus;
            if ((focus = frameCount) == -1 && (focus = getCellValue(1)) == -1) {
                focus = aimPosition;
            }

            // The camera targets the player 20 px (5120) from the left and the focus 94 px (24064)
            // from the top. Vertically, baseY is kept between 46 px below the view top and
            // clock.maxY above the bottom.
            int targetX = playerX - 5120;
            int targetY = focus - 24064;

            clock.computeBounds();
            int unusedB = 0;
            int topEdge = (baseY >> 8) - 46;
            int bottomEdge = (baseY >> 8) + clock.maxY;
            int viewTop;
            int viewBottom = (viewTop = targetY >> 8) + 104;
            if (topEdge < viewTop) {
                targetY = topEdge << 8;
                if (screenState == 6) {
                    targetY -= 5120;
                }
            } else if (bottomEdge > viewBottom) {
                targetY = bottomEdge - 104 + 5 << 8;
            }

            int deltaX = targetX - scrollX >> 8;
            int deltaY = targetY - scrollY >> 8;
            // A jump larger than one view, 128 by 104 px, snaps instead of scrolling.
            if (Math.abs(deltaX) > 128) {
                snapX = true;
            }

            if (Math.abs(deltaY) > 104) {
                snapY = true;
            }

            if (snapX) {
                scrollX = targetX;
            } else {
                // Horizontal scrolling moves at most 5 px per frame, or 10 px right with bonus3.
                int step = clamp(deltaX, -5, bonus3 ? 10 : 5);
                scrollX += step << 8;
            }

            if (snapY) {
                scrollY = targetY;
            } else {
                int interpolated;
                int diff;
                int step;
                if ((diff = (interpolated = interpolate(scrollY, targetY, 18 * (bonus3 && topEdge < viewTop ? 6 : 2))) - scrollY >> 8) == 0) {
                    step = clamp(diff, -1, 1);
                } else {
                    step = clamp(diff, -10, 10);
                }

                scrollY += step << 8;
            }

            // 35840 is 140 px, so the view never scrolls past the right end of the map.
            if (scrollX > mapWidth - 35840) {
                scrollX = mapWidth - 35840;
            }
        }
    }

    /**
     * 运行一个逻辑帧
     */
    static final void runFrame() {
        // A cooldownFrames of -1 keeps flags[23] set indefinitely without counting down. Any other
        // value counts down, and flags[19] returns once it reaches 0.
        if (cooldownFrames <= 0 && cooldownFrames != -1) {
            flags[23] = false;
            flags[19] = true;
        } else {
            flags[23] = true;
            flags[19] = false;
            if (cooldownFrames != -1) {
                --cooldownFrames;
            }
        }

        if (gameState2 == 1) {
            updateSegmentMove();
            return;
        }

        updateBusyFlag();
        previousCameraX = playerX;
        // The X advance is clamped to 0..1281, or 0..2561 with bonus3, so the player never moves
        // backward. After the mask, an aligned X gains at most 1280 (5 px) per frame.
        playerX += clamp(camera.update() - playerX, 0, 1280 * (bonus3 ? 2 : 1) + 1);
        // Clears the low 8 fraction bits, so positions stay on whole 8.8 fixed-point pixels.
        playerX &= -256;

        // The vertical change is limited to plus or minus 2560 (10 px) per frame, and scrollDeltaY
        // keeps that change in whole pixels for the landing test below.
        scrollDeltaY = clamp(dialogScreen.update() - baseY, -2560, 2560);
        baseY += scrollDeltaY;
        scrollDeltaY >>= 8;
        baseY &= -256;

        if (activeTarget != 0) {
            updateMovement(true);
        } else {
            updateMovement(false);
        }

        if (gameState2 == 1) {
            updateSegmentMove();
            ++enemyCount;
            return;
        }

        prepareFrame();

        updateBusyFlag();
        computeVisibleRange();

        int selected;
        if ((selected = getSelectedItem()) != -1) {
            selected += boardLevel;
            if (comboCount2 != -1) {
                selected -= comboCount2;
            }
        }
        updateTargetHeading(selected, baseY);
        updateTargets();
        // 448 covers states 64, 128 and 256.
        if (!canFire && (gameState2 & 448) == 0) {
            selectTarget(-1);
        }

        updateBusyFlag();
        updateSprites();

        // 28 selects states 4, 8 and 16.
        if ((gameState2 & 28) != 0) {
            flags[27] = false;
            flags[19] = true;
            if (gameState2 != 4 && enemyCount < 4) {
                flags[27] = true;
                flags[19] = false;
            }

            if (dialogScreen.acceleration != 32256) {
                dialogScreen.begin(baseY, 0, 32256, true);
            }
            int targetPos = aimPosition;
            if (activeTarget != 0 && activeTargetId >= 0 && activeTargetId < cellCache.length) {
                targetPos = getCellValue(activeTargetId);
            }

            int speed = dialogScreen.speed >> 8;

            flags[33] = false;
            if (speed >= 75) {
                flags[33] = true;
            }

            if (!flags[27] && activeIndex <= -1 && actionIndex == 0 && currentMode != 12 && targetPos != -1) {
                int minSpeed = 37;
                if (dialogScreen.velocity == -13325) {
                    minSpeed = 31;
                }

                int baseDist = baseY - computeViewX() >> 8;
                int targetDist;
                if ((targetDist = targetPos - computeViewX() >> 8) > 0 && targetDist >= baseDist && speed >= minSpeed) {
                    offsetY = 0;
                    setModeDefault(12);
                } else if (actionIndex == 0) {
                    setMode(8, false, false, true, 5);
                    offsetY = -10;
                }
            }

            updateFrame(false, false, false);
            if (targetPos != -1) {
                int viewY;
                if ((viewY = computeViewX()) > baseY) {
                    viewY = baseY;
                }

                int distance;
                // The target counts as reached once the remaining pixel distance is no more than
                // this frame's vertical move.
                if ((distance = (targetPos >> 8) - (viewY >> 8)) <= scrollDeltaY) {
                    updateFrame(false, true, false);
                    if (gameState2 == 1) {
                        return;
                    }

                    if (nextAction != 15) {
                        nextAction = 14;
                        if (speed < 100) {
                            nextAction = 13;
                        }

                        if (actionIndex != 0) {
                            if ((itemFlags[actionIndex] & 8) != 0) {
                                if (currentMode == arrowFlags[actionIndex] && flags[19]) {
                                    setState(1);
                                    return;
                                }
                            } else if (animStep < clock.totalDuration() - 1) {
                                if (animStep >= clock.totalDuration() - 4) {
                                    actionCost -= lastBonus / 2;
                                    nextAction = 15;
                                } else if (flags[19]) {
                                    setState(1);
                                    return;
                                }
                            }
                        }
                    }

                    if (actionPhase == 3) {
                        nextAction = 30;
                    } else if (actionPhase == 4) {
                        nextAction = 29;
                    }

                    if (nextAction == 15) {
                        --comboStats[6];
                        flashTimer = 9;
                    }

                    setModeDefault(nextAction);
                    nextAction = -1;
                    flags[19] = true;
                    setState(256);
                    tickSound(1);
                }
            }
        } else if (gameState2 == 256) {
            handleSpecial();
        } else if (gameState2 == 512) {
            updateFrame(true, true, true);
            int rank = 1;
            // Rank follows frames in state 512: up to 3 gives 0, exactly 4 gives 1, and 5 or more
            // gives 2.
            if (enemyCount <= 3) {
                rank = 0;
            } else if (enemyCount >= 5) {
                rank = 2;
            }

            cameraSpeed = rankTable[rank];
        } else if (gameState2 == 2) {
            handleDirection();
        } else if (gameState2 == 32) {
            updateFrame(true, true, true);
        } else if (gameState2 == 64) {
            handleAction();
        } else if (gameState2 == 128) {
            handleSecondary();
        } else if ((gameState2 & 3072) != 0) {
            updateFrame(false, true, true);
            if (gameState2 != 1) {
                if (tickCount - holdStart > 6L || flags[26]) {
                    finishRound();
                    setState(32);
                    setMode(0, true, false, false, 0);
                }

                comboStats[2] += 96;
            }
        } else if (gameState2 == 8192) {
            updateFrame(false, true, true);
            boolean freeRun = comboCount2 == -1 && !flags[26];
            if (activeTarget == 0 && freeRun) {
                setMode(5, true, true, false, 0);
            }

            if (!freeRun) {
                updateFrame(true, true, true);
            }

            if (gameState2 != 1) {
                int acceleration;
                if ((acceleration = camera.acceleration) < 0) {
                    acceleration = 0;
                }

                if (animStep >= 4 && animStep < 9) {
                    // Over animStep 4 to 8, progress runs 0, 64, 128, 192, 256, ramping the speed
                    // from the stored targetProgress toward 12544.
                    int progress = (animStep - 4 << 8) / 4;
                    if (targetProgress >= 0 && targetProgress < 12544) {
                        int newSpeed = interpolate(targetProgress, 12544, progress);
                        camera.begin(playerX, newSpeed, acceleration, false);
                    } else {
                        camera.begin(playerX, 12544, acceleration, false);
                    }
                }

                if (!freeRun && camera.speed < 12544) {
                    camera.begin(playerX, 12544, acceleration, false);
                }

                if (animStep >= 13) {
                    setState(32);
                }
            }
        } else if (gameState2 == 16384) {
            int unusedC = 0;
            int newSpeed = 0;
            int currentSpeed;
            // Brakes by 1764 per frame until the speed would go negative, then leaves to state 32.
            // A speed of 12544 takes 7 steps.
            if ((currentSpeed = camera.speed) - 1764 >= 0) {
                newSpeed = currentSpeed - 1764;
            } else {
                setState(32);
            }

            camera.begin(playerX, newSpeed, 0, false);
            updateFrame(false, true, false);
            finishRound();
        } else if (gameState2 == 32768) {
            if (enemyCount < 13) {
                if (currentMode != 43) {
                    setModeDefault(43);
                }

                int unusedD = 0;
                // Walks X from 5120 (20 px) by 853 per tick. At tick 12 this gives 5120 + 10236 =
                // 15356, which sits next to the fixed 15360 (60 px) held afterward.
                int newX = 5120 + enemyCount * 853;
                camera.begin(newX, 0, 0, false);
                playerX = newX;
            } else if (enemyCount < 18) {
                playerX = 15360;
            } else {
                playerX = 15360;
                setState(32);
            }
        } else if (gameState2 == 4096) {
            resetAim();
        } else if (gameState2 == 65536) {
            setModeDefault(44);
            if (camera.speed > 0) {
                // Speed is halved each frame, or divided by 8 with bonus3. Only once it reaches 0
                // is endStep set, one time, to 4 or 3.
                camera.begin(playerX, camera.speed / (bonus3 ? 8 : 2), 0, false);
            } else if (flags[21] && endStep == 0) {
                inputPending = true;
                if (flags[10]) {
                    endStep = 4;
                } else {
                    endStep = 3;
                }

                tickCount = 0L;
            }
        }

        updateBusyFlag();
        // 预测接下来三帧，计算多少帧后落到图块上
        if (canFire) {
            mode = 1;
            int predictedX = playerX;
            int predictedY = baseY;
            int step;

            for (step = 1; step <= 3; ++step) {
                // Moves baseTick forward temporarily so the interpolators are sampled 18, 36 and
                // 54 ticks ahead. It is restored right after, so the real timeline is unchanged.
                baseTick += 18 * step;
                predictedX += clamp(camera.update() - predictedX, 0, 1280);
                predictedY += clamp(dialogScreen.update() - predictedY, -2560, 2560);
                baseTick -= 18 * step;
                if (predictedY >= lookupTile(predictedX, curRow)) {
                    step = -1;
                    break;
                }

                ++mode;
            }

            // Ends with mode as the number of frames until landing, 1 to 3. It is -1 when no
            // landing falls within three frames or the state is not 4 or 8.
            if (step != -1 || gameState2 != 4 && gameState2 != 8) {
                mode = -1;
            }
        } else {
            mode = -1;
        }

        updatePhase();
        ++enemyCount;
    }
}
