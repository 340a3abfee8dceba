import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable
{
	static int[] intTable;
	static long frameDelay;
	static byte[] byteTable;
	static final byte[] angleTable;
	static final byte[] directionTable;
	static int cameraX;
	static byte[] byteBuffer;
	static short[] shortTable;
	static short[] shortList;
	static final byte[] constTable;
	static int cameraY;
	static boolean[] flags = new boolean[56];
	static byte[] levelData;
	static byte[][] menuTables;
	static short[] shortBuffer;
	static Stack actionStack;
	static Graphics graphics;
	static byte[][] byteRows;
	static byte[] levelHeights;
	static byte[] itemWidths;
	static byte phase;
	static short[] cursorPos;
	static int menuLeft;
	static int frameCounter;
	static short tileCode;
	static short[] actionMap;
	static short[][] collisionMap;
	static byte[][] byteGrid;
	static int[] intList;
	static byte currentMode;
	static int animStep;
	static long tickCount;
	static long timeMark;
	static int curRow;
	static int curBand;
	static int modeIndex;
	static int timeCounter;
	static int prevScreen;
	static byte stateByte;
	static int currentRow;
	static byte modeByte;
	static int spareValue;
	static int spareIndex;
	static int activeIndex;
	static int actionTimer;
	static int spareCount;
	static SpriteSheet assetLoader;
	static int spareOffset;
	static int spareLimit;
	static int activeTarget;
	static byte activeTargetId;
	static int spareState;
	static int scrollX;
	static int scrollY;
	static int mapWidth;
	static byte[] actionQueue;
	static int dropCounter;
	static Graphics backBuffer;
	static byte[] spriteHeights;
	static byte[] spriteWidths;
	static byte[] counters;
	static int menuItemCount;
	static Image introImage;
	static int[] counters2;
	static int hitTileIndex;
	static byte hitSlot;
	static int rowBankCurrent;
	static int progress;
	static Image backImage;
	static byte[] actionFlags;
	static byte[] activeSlots;
	static int pendingRow;
	static int pendingCol;
	public static long lastFrameTime;
	static int dragRow;
	static int savedAction;
	static byte comboCount;
	static int heldSlot;
	static int cursorCol;
	static int cursorRow2;
	static byte[] itemTypes;
	static short[] hitX;
	static short[] hitY;
	static byte[] hitDamage;
	static byte dialogStep;
	static byte[] mapTiles;
	static byte[] mapKinds;
	static short[] groupY;
	static short[] groupX;
	static byte difficulty;
	static byte[] cellFlags;
	static int[] animParams;
	static byte levelResult;
	static byte[][] chunkTable;
	static byte[] pieceValues;
	static byte[] resData;
	static byte[] headerData;
	static boolean gameStarted;
	static String message;
	static int dialogType;
	static int tileCount;
	static int groupCount;
	static int lastTileX;
	static byte activeCount;
	static int columnCount;
	static byte cellCount;
	static byte itemCounter;
	static boolean inputPending;
	static int nextState;
	static int chosenLevel;
	static int newCode;
	static byte activeUnit;
	static byte activePhase;
	static int activeX;
	static byte[] objectSizes;
	static int[] cellState;
	static byte[][] cellBounds;
	static short[] activeIndices;
	static short[] activeY;
	static byte[][] cellData;
	static byte lastDir;
	static int[] enemyDelay;
	static short[] enemyFlags;
	static boolean paused;
	static byte inputFlags;
	static byte selectionIndex;
	static RecordStore recordStore;
	static int fillColor;
	static boolean bonus3;
	static int screenState;
	static int[] eventCounters;
	static int[] stringOffsets;
	static String currentText;
	static byte[] stageData;
	static byte[][] hudTable;
	static int playerX;
	static int baseY;
	static int gameState2;
	static Interpolator camera;
	static Interpolator panTween;
	static String leftLabel;
	static String bottomBanner;
	static final int[] labelIds;
	private static RequestWorker gameLoop;

	static final void loadLevel(int level)
	{
		// read header data
		headerData = findRowByKey(level, chunkTable, 18);
		cursorPos[4] = readShort(headerData, 3);
		// A negative key sets flags[12], and its absolute value selects the stage row. A key of -3
		// sets the flag and looks up 3.
		int data = headerData[1];
		if (data < 0)
		{
			flags[12] = true;
			data = -data;
		}
		else
			flags[12] = false;
		stageData = findRowByKey(data, hudTable, 11);

		tileCount = groupCount = 0;
		prevScreen = currentRow = -1;
		// Clears all 256 entries, enough for any index masked with & 255.
		for (int i = 0; i < 256; i++)
		{
			cellState[i] = 0;
			activeY[i] = 0;
		}
		columnCount = 0;
		dragRow = pendingCol = pendingRow = -1;
		lastTileX = 0;
		int stageDataIndex = sectionOffset(1);
		int cellColIndex = 230;
		// Read as unsigned, so up to 255 groups.
		groupCount = stageData[stageDataIndex++] & 0xff;
		int ix2 = 0;
		int cellRowIndex = 0;
		for (; ix2 < groupCount; ix2++)
		{
			int groupType = stageData[stageDataIndex++] & 0xff;
			mapKinds[ix2] = ((byte) (groupType));
			int xx1 = findFrameOffset(groupType, (byte) 0);
			int xx2 = findFrameOffset(groupType, (byte) 1);

			groupX[ix2] = ((short) (cellColIndex - xx1));
			cellColIndex += xx2 - xx1;

			groupY[ix2] = ((short) (cellRowIndex * 10));
			for (int ti = 0; ti < spriteWidths[groupType]; ti++)
				mapTiles[cellRowIndex++] = ((byte) (ix2));
		}
		// Positions use 8 fractional bits, so one 10-unit tile is 2560. For example, 60 tiles give
		// a width of 153600, which is 600 units.
		mapWidth = cellRowIndex * 2560;
		// The rest of the 600-entry table points to index groupCount, one past the last group.
		while (cellRowIndex < 600)
			mapTiles[cellRowIndex++] = ((byte) ix2);
		tileCount = stageData[stageDataIndex++] & 0xff;
		int ix = 0;
		int cellColIndex2 = 0;
		for (; ix < tileCount; ix++)
		{
			int tileType = stageData[stageDataIndex++] & 0xff;
			byte tileOffset = stageData[stageDataIndex++];

			itemTypes[ix] = ((byte) (tileType));
			// The height counts up from 230 in 10-unit steps, and the signed offset pushes it back
			// down. Height 3 with offset -1 gives 230 - 30 - 10 = 190.
			hitY[ix] = (short) (230 - levelHeights[tileType] * 10 + tileOffset * 10);

			hitX[ix] = ((short) (cellColIndex2 * 10));
			for (int ti = 0; ti < itemWidths[tileType]; ti++)
				hitDamage[cellColIndex2++] = ((byte) (ix));
		}
		// As with mapTiles, columns past the last item point to index tileCount.
		while (cellColIndex2 < 600)
			hitDamage[cellColIndex2++] = ((byte) ix);
		// two collision columns per map tile
		int xCount = mapWidth / 2560 * 2;
		for (int lineNo = 0; lineNo < 6; lineNo++)
		{
			collisionMap[lineNo] = new short[xCount];
			byte angle = angleTable[lineNo];
			int tileX = 0;
			int col = 0;
			while (col < xCount)
			{
				currentRow = mapTiles[col >> 1] & 0xff;
				rowBankCurrent = mapKinds[currentRow];
				int foundY = -1;
				short foundCode = 0;
				if (currentRow != -1)
				{
					short startY = groupX[currentRow];
					int endY = startY + spriteHeights[rowBankCurrent] * 10;
					int half = col & 1;
					// Steps to the next multiple of 5. From 232 it visits 235, then 240.
					for (int i = startY; i <= endY; i += 5 - i % 5)
					{
						tileCode = 0;
						byte tileIndex = findFrameTile(tileX, i, 4);
						if (tileIndex != -1)
						{
							// Each tile index owns 4 actionMap entries. The column parity picks
							// left or right, and i % 10 / 5 picks the upper or lower half of the
							// 10-unit cell. For tile 3, half 1 and i = 237: 3*4 + 1 + 1*2 = 15.
							int mapIndex = (tileIndex & 0xff) * 4 + (half + i % 10 / 5 * 2);
							tileCode = actionMap[mapIndex];
							// Bits 6-9 of the code must equal this line's angle. The first such
							// match from the top is taken.
							if ((tileCode & 0x3c0) >> 6 == angle)
							{
								foundCode = tileCode;
								foundY = i;
								break;
							}
						}
					}
					foundY -= startY;
				}
				if (foundY < 0)
					collisionMap[lineNo][col] = 0;
				else
					collisionMap[lineNo][col] = (short) ((foundY & 0xff) << 8 | (foundCode & 0xf | (foundCode & 0x3c00) >> 6) & 0xff);
				col++;
				tileX += 5;
			}
		}
		newCode = headerData[2] & 0xff;
		// Each reader returns the index just past its section, so these must run in this order.
		stageDataIndex = readPaths(5);
		stageDataIndex = readEnemies(stageDataIndex);
		stageDataIndex = readHeader(stageDataIndex);
		readMoves(stageDataIndex);
		if (level >= 100)
		{
			phase = 2;
			fillColor = 35298;
		}
		else
		{
			phase = 1;
			fillColor = 7973101;
		}

		linkCellGroups();
	}

	static final void handleConfirm()
	{
		// Does nothing while the camera has zero velocity.
		if (camera.velocity == 0)
			return;
		updateScrollLock(1);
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
			recordStore.getRecord(1, cellFlags, 0);
			recordStore.getRecord(2, pieceValues, 0);
			recordStore.getRecord(3, counters, 0);
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			// create game progression for the first time
			saveGame(true);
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
		backBuffer.setClip(x, y, w, h);
		backBuffer.drawImage(backImage, 0, 0, 0);
	}

	static final void enterLevel(int posX, int posY, int level)
	{
		dragRow = pendingCol = pendingRow = -1;

		// Converts to 8 fractional bits, so 60 becomes 15360.
		playerX = posX << 8;
		baseY = posY << 8;

		cameraY = 12;
		setLevel(level);
		updateCamera(true, true);
		updateVisibleObjects();
		SpriteSheet.graphics = graphics;
		cursorRow2 = cursorCol = -1;
		updateCursorHighlight(scrollX, scrollY);
	}

	static final String replacePlaceholder(String message, char placeholder, int value)
	{
		String result = message;
		int index;
		if ((index = message.indexOf(placeholder)) != -1)
			result = new StringBuffer().append(result.substring(0, index)).append(value).append(result.substring(index + 1, message.length())).toString();
		return result;
	}

	static final void resetClip()
	{
		backBuffer.setClip(0, 0, 128, 128);
	}

	static final void resetInput()
	{
		for (int i = 0; i < 32; i++)
			actionQueue[i] = -1;
		// 127 is the largest byte value.
		comboCount = 127;
		flags[30] = false;
		while (!actionStack.empty())
			actionStack.pop();
	}

	static final void clearRecordBuffers()
	{
		for (int i = 0; i < cellFlags.length; i++)
			cellFlags[i] = 0;

		for (int i = 0; i < 36; i++)
			pieceValues[i] = 0;

		for (int i = 0; i < 4; i++)
			counters[i] = 0;
	}

	static final void releaseSlots()
	{
		for (int i = 0; i < activeCount; i++)
		{
			byte slotIndex = activeSlots[i];
			// 0xFFFF - 0x0004 clears only the bit of value 4. The compound assignment narrows back
			// to short.
			enemyFlags[slotIndex] &= 0xFFFF - 0x0004;
			enemyDelay[slotIndex] = -1;
			if ((enemyFlags[slotIndex] & 8) != 0)
				if (heldSlot == slotIndex)
				{
					// Releasing the held slot lowers itemCounter, but never below 0.
					if (itemCounter > 0)
						itemCounter--;
					heldSlot = -1;
				}
			activeSlots[i] = -1;
			dropCounter = -1;
		}
		activeCount = 0;
	}

	public final void run()
	{
		try
		{
			gameLoop = new RequestWorker(this);

			lastFrameTime = System.currentTimeMillis();
			// game data
			loadResource("/dt", 19635);

			introImage = SpriteSheet.loadImages(resData, 0, 670)[0];

			initBuffers();
			loadRecords();

			int pos_ = 670;
			for (int i = 0; i < 6; i++)
			{
				// Each menu table is preceded by a two-byte little-endian length.
				int length = resData[pos_++] & 0xff | ((resData[pos_++] & 0xff) << 8);
				menuTables[i] = new byte[length];
				System.arraycopy(resData, pos_, menuTables[i], 0, length);
				pos_ += length;
			}

			// string table: count, length list, then the packed text
			short stringCount = (short) (resData[924] & 0xff | ((resData[925] & 0xff) << 8));
			stringOffsets = new int[stringCount + 1];

			// The buffer shrinks by two bytes for every entry in the length list.
			levelData = new byte[8128 - (stringCount << 1)];
			int dataPos = 926 + (stringCount << 1);

			stringOffsets[0] = 0;
			for (int i = 0; i < stringCount; i++)
			{
				short length = (short) (resData[926 + (i << 1)] & 0xff | ((resData[926 + (i << 1) + 1] & 0xff) << 8));
				System.arraycopy(resData, dataPos, levelData, stringOffsets[i], length);
				stringOffsets[i + 1] = stringOffsets[i] + length;
				dataPos += length;
			}
			loadResource("/mm", 11704);
			assetLoader = new SpriteSheet(4249, -4);
			screenState = 2;
			// The loop ends only when screenState becomes 1.
			while (screenState != 1)
			{
				// While paused the loop spins without updating, drawing or resetting
				// lastFrameTime.
				if (paused)
					continue;

				long nowTime_ = System.currentTimeMillis();
				// A gap over 2 seconds outside states 2 and 9 re-runs the hide and show handlers.
				// Resetting lastFrameTime keeps the next frame from triggering this again.
				if ((nowTime_ - lastFrameTime) > 2000L && screenState != 9 && screenState != 2)
				{
					// screen was lost
					hideNotify();
					showNotify();
					updateStage();
					lastFrameTime = nowTime_;
					// skip updates and draw
					continue;
				}
				lastFrameTime = nowTime_;

				if (screenState == 3 || screenState == 13)
					timeCounter += 18;

				updateKeyState();
				// Per-state logic runs only when no transition is pending.
				if (nextState == -1)
				{
					if (screenState == 3)
					{
						// gaming
						if (dialogType == -1)
							setSoftKeys(0, 5);
						if (gameState2 == 32768)
							resetFlags();
						updateWorld();
						updateActors();
						if (dialogType != -1)
							nextState = 4;
						else
						{
							runFrame();
							updateCamera(false, false);
							updateVisibleObjects();
						}
					}
					else
						switch (screenState)
						{
							case /* intro */2:
								setSoftKeys(0, 0);
								if (flags[0] == false)
								{
									advanceStartup();
									if (progress == 12)
										flags[0] = true;
									break;
								}
								// enter splash screen
								nextState = 26;
								menuItemCount = 8;
								break;
							case 4:// dialog
								setSoftKeys(0, 0);
								if (tickCount > 0L && (actionFlags[5] == 3 || actionFlags[16] == 3 || message.length() == 0))
								{
									inputPending = true;
									dialogType = -1;
									message = null;
									if (dialogStep == 0)
										nextState = 3;
									else if (dialogStep == 4)
									{
										if (!flags[12] && !flags[10])
										{
											dialogStep = 5;
											if (eventCounters[6] < 0)
												eventCounters[6] = 0;
											dialogType = -2;
											tickCount = 0L;
										}
										else
											dialogStep = 6;
									}
									else if (dialogStep == 5)
									{
										if (eventCounters[7] < 7)
										{
											eventCounters[7] = 7;
											dialogType = -2;
										}
										else
											dialogStep = 6;
									}
									if (dialogStep == 6)
									{
										flags[34] = false;
										dialogStep = 0;
										if (itemCounter > 0)
										{
											nextState = 6;
											findFrameOffset(0, 3);
											tickSound(8);
										}
										else if (flags[10])
										{
											nextState = 12;
											actionTimer = 4;
										}
										else if (levelResult != 0)
										{
											updateTransitionState();
											if (nextState != 16 && nextState != 17)
												nextState = 9;
										}
										else
										{
											nextState = 23;
											actionTimer = 6;
											gameStarted = true;
										}
									}
								}
								break;
							case 5:
								if ((inputFlags & 32) != 0)
									break;
								updateSelection();
								break;
							case 6:// select row
								setSoftKeys(0, 5);
								if (actionFlags[6] == 3 || actionFlags[14] == 3)
								{
									selectionIndex++;
								}
								if (actionFlags[4] == 3 || actionFlags[13] == 3)
								{
									--selectionIndex;
								}
								selectionIndex = (byte) clamp(selectionIndex, 0, itemCounter - 1);
								if (actionFlags[5] == 3 || actionFlags[18] == 3)
								{
									cameraY = 24;
									selectionIndex = 0;
									itemCounter = 0;
									lastDir = -1;
									if (flags[10] == true)
									{
										nextState = 12;
										actionTimer = 4;
									}
									else
									{
										nextState = 9;
										updateTransitionState();
									}
								}
								break;
							case /* menu */8:
							{
								setSoftKeys(0, 1);
								byte selItemType = menuTables[0][activeIndex];
								if (actionFlags[5] != 3 && actionFlags[16] != 3 && actionFlags[18] != 3)
								{
									if (actionFlags[13] != 3 && actionFlags[4] != 3)
									{
										if (actionFlags[14] == 3 || actionFlags[6] == 3)
										{
											activeIndex++;
											tickSound(4);
										}
									}
									else
									{
										--activeIndex;
										tickSound(4);
									}
								}
								else if (activeIndex == 0)
								{
									flags[10] = false;
									nextState = 9;
									updateTransitionState();
								}
								else if (selItemType == 1)
								{
									actionTimer = 3;
									gameStarted = true;
									nextState = 22;
								}
								else if (selItemType == 3)
								{
									nextState = 21;
									actionTimer = 2;
									gameStarted = true;
								}
								else if (selItemType == 20)
								{
									nextState = 14;
									menuItemCount = 8;
								}
								else if (selItemType == 4)
								{
									nextState = 15;
									menuItemCount = 8;
								}
								else if (selItemType == 5)
								{
									savedAction = actionTimer;
									actionTimer = 5;
									gameStarted = true;
									nextState = 24;
									menuItemCount = 1;
								}
								// wrap the selection around the item list
								int headLength = menuTables[0].length;
								if (activeIndex < 0)
									activeIndex += headLength;
								activeIndex %= headLength;

								break;
							}
							case /* level loading */9:
								setSoftKeys(0, 0);
								// Loading is spread over frames. Step 0 draws the loading screen,
								// which gets painted at the end of this frame before step 1 runs
								// the heavy loadLevel. Step 2 waits for the hint and step -1
								// finishes, resetting the step to 0.
								if (difficulty == 0)
								{
									tickSound(8);
									currentText = "";
									// load level header
									headerData = findRowByKey(chosenLevel, chunkTable, 18);
									cursorPos[4] = readShort(headerData, 3);

									drawLoadingScreen();
									difficulty = 1;
								}
								else if (difficulty == 1)
								{
									loadLevel(chosenLevel);
									initGame(false);
									flags[18] = chosenLevel == 1;
									flags[15] = !flags[18];
									difficulty = 2;
								}
								else if (difficulty == 2)
								{
									if (currentText.length() == 0 && tickCount > 13L)
									{
										if (flags[10] == true)
										{
											enterLevel(60, 241, 6);
											difficulty = -1;
										}
										else
										{
											loadHint();
										}
									}
									// skip intro text
									if (currentText.length() > 0 && tickCount > 13L && actionFlags[5] == 3)
									{
										difficulty = -1;
									}
								}
								else if (difficulty == -1)
								{
									if (!flags[10] && chosenLevel > 3)
									{
										// pan across the level before play starts
										nextState = 10;
										animParams[0] = 15360;
										animParams[1] = mapWidth - 51200;
										animParams[2] = -1;
										animParams[3] = 1;
										animParams[4] = 3;
										inputPending = true;
									}
									else
									{
										nextState = 3;
										updateCamera(true, true);
									}

									if (chosenLevel >= 10 && chosenLevel <= 12)
									{
										bonus3 = true;
									}
									else
									{
										bonus3 = false;
									}

									inputPending = true;
									difficulty = 0;
									initGame(false);
									panTween.begin(65280, 0, 0, true);
									baseY = 65280;
									updateTargetHeading(65280, 65280);

									setState(32768);
									itemCounter = 0;

									cameraY = 24;
									cameraX = 0;
								}
								break;
							case 10:
							{
								int startX = animParams[0];
								int endX = animParams[1];
								if (tickCount >= animParams[4])
								{
									// The multiplication happens before the shift. At tick 13 with
									// delay 3: (50 << 8) = 12800, and 15360 + 12800 - 5120 =
									// 23040.
									scrollX = startX + (5 * (int) (tickCount - animParams[4]) << 8) - 5120;
									if (scrollX > mapWidth - 35840)
										scrollX = mapWidth - 35840;
									int prevTarget = animParams[2];
									int target = sampleHeight(scrollX + 30720, 14) - 24064;
									int oldScrollY = scrollY;
									if (prevTarget == -1)
										scrollY = target;
									else
										scrollY = approach(prevTarget, target, 36);
									// A negative height keeps the previous scroll position.
									if (scrollY < 0)
										scrollY = oldScrollY;
									animParams[2] = scrollY;
								}
								if (scrollX >= endX - 5120 || animParams[3] == 1 && actionFlags[5] == 3)
								{
									nextState = 3;
									inputPending = true;
									cursorRow2 = cursorCol = -1;
									if (animParams[3] == 1)
									{
										scrollX = 10240;
										scrollY = 46336;
										updateCamera(true, true);
									}
									dragRow = pendingCol = pendingRow = -1;
								}
								updateVisibleObjects();
								break;
							}
							case 12:
							case 21:
							case 22:
							case 23:
							case 24:
								updateSelection();
								break;
							case 13:
							{
								// skip splash screen
								if (actionFlags[5] == 3 || actionFlags[18] == 3 || actionFlags[16] == 3)
								{
									nextState = menuItemCount;
									frameDelay = 73L;
									menuItemCount = -1;
									counters2[1] = 0;
								}
								if (tickCount >= 48L)
								{
									if (tickCount >= 76L)
										counters2[1] = 0;
									if (tickCount == 48L)
									{
										counters2[1] = 1;
										counters2[6] = -256;
										counters2[7] = -2048;
										shakeView(0, 0, -14080, -21760, 2560, 256);
										scrollX = scrollY = 0;
									}
								}
								long tick = tickCount * 3L / 2L;
								if (tick == 32L || tick == 76L)
									tickSound(0);
								if (tick == 48L)
									tickSound(2);
								break;
							}
							case /* info */14:
								if (actionFlags[4] != 3 && actionFlags[13] != 3 && actionFlags[17] != 3)
								{
									setSoftKeys(2, 0);
									break;
								}
								nextState = menuItemCount;
								inputPending = true;
								cursorRow2 = cursorCol = -1;
								break;
							case /* about */15:
								if (actionFlags[4] != 3 && actionFlags[13] != 3 && actionFlags[17] != 3)
								{
									setSoftKeys(2, 0);
									break;
								}
								nextState = 8;
								break;
							case 16:
								setSoftKeys(0, 0);
								if (tickCount >= 39L)
									nextState = 9;
								break;
							case 17:
								setSoftKeys(0, 6);
								if (actionFlags[5] != 3 && actionFlags[18] != 3)
									break;
								byte counter2 = counters[2];
								if (counter2 < 2)
									counters[2]++;
								nextState = 15;
								menuItemCount = 8;
								tickCount = 0L;
								break;
							case 18:
								setSoftKeys(0, 6);
								if (actionFlags[5] != 3 && actionFlags[18] != 3)
									break;
								nextState = 9;
								break;
							case /* splash */26:
								if (actionFlags[17] == 3)
								{
									counters[0] = 1;
									stopSound();
									nextState = 13;
									break;
								}
								if (actionFlags[18] == 3)
								{
									counters[0] = 0;
									nextState = 13;
								}
								break;
							default:
								break;
						}
				}
				repaint();
				serviceRepaints();
				clearKeyEvents();
				// Pacing counts from the frame start. A frame slower than frameDelay starts the
				// next one at once.
				long endTime = nowTime_ + frameDelay;
				while (System.currentTimeMillis() < endTime)
					Thread.yield();
			}
			// The worker stops before the records are written and the MIDlet is destroyed.
			gameLoop.stop();
			writeRecords(true);
			cMIDlet.midlet.destroyApp(true);
		}
		catch (Exception e)
		{
		}
	}

	static final int findTouchedSprite(int x, int y)
	{
		hitTileIndex = -1;
		// Drops the 8 fractional bits.
		int posX = x >> 8;
		int posY = y >> 8;
		byte spriteCount = cellCount;
		int baseAnim = curRow;
		int angleBand = curBand;

		if (spriteCount == 0)
			return -1;
		if (activeTarget != 0)
		{
			baseAnim = activeTarget;
			angleBand = activeTargetId;
		}
		// tweak offset
		posX += 2;
		posY -= 8;
		hitSlot = -1;
		for (int slotIndex = 0; slotIndex < cellCount; slotIndex++)
		{
			int slotValue = activeIndices[slotIndex] & 255;
			loadSpriteEntry(slotValue);
			byte objectInfoMask = objectSizes[activeUnit];
			// Objects without mask bit 4 are skipped. So are objects off this line, unless mask
			// bit 1 is set and their phase is within one of the band.
			if ((objectInfoMask & 4) == 0 || baseAnim != angleTable[activePhase] && ((objectInfoMask & 1) == 0 || angleBand - 1 > activePhase || activePhase > angleBand + 1))
				continue;
			int spriteStartX = activeX;
			byte[] boundsData = cellBounds[activeUnit];
			int lineCount = boundsData[2] - boundsData[0];
			int rowOffset = posX - spriteStartX;
			// The first object whose span covers the column ends the search, even when that column
			// has no border.
			if (rowOffset >= 0 && rowOffset < lineCount)
			{
				short borderValue = cellData[activeUnit][rowOffset];
				if (borderValue != -1)
				{
					hitSlot = activeUnit;
					hitTileIndex = activeY[slotValue] - borderValue;
				}
				break;
			}
		}
		// A hit counts only when the point lies above the found border.
		if (hitTileIndex == -1 || posY >= hitTileIndex)
			return -1;
		return baseAnim;
	}

	static final void setMode(int type, boolean force, boolean instant, boolean forced, int index)
	{
		flags[22] = forced;
		// instant effect
		if (force == true)
		{
			flags[20] = instant;
			if (currentMode == type && !flags[22])
				// skip re-initialization
				return;
			currentMode = (byte) type;
			animStep = 0;
			flags[20] = instant;
			flags[21] = false;
			modeIndex = 0;
		}
		// gradual effect
		else
		{
			currentMode = (byte) type;
			animStep = -1;
			flags[20] = false;
			flags[21] = true;
			modeIndex = (byte) index;
		}
	}

	static final void setModeDefault(int type)
	{
		setMode(type, true, false, false, 0);
	}

	static final void setSoftKeys(int left, int right)
	{
		if (0 == left)
			leftLabel = "";
		else
			leftLabel = getText(labelIds[left]);
		if (0 == right)
			bottomBanner = "";
		else
			bottomBanner = getText(labelIds[right]);
		// The labels are rebuilt on every call, but the stored pair changes only when it differs.
		// A value of 0 gives an empty label.
		if (left == menuLeft && right == frameCounter)
			return;
		menuLeft = left;
		frameCounter = right;
	}

	static final void setLevel(int index)
	{
		curRow = index;
		curBand = directionTable[index];
		computeVisibleRange();
		updateTargetHeading(getSelectedItem(), baseY);
	}
}
