import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable
{
	static int[] intTable;
	static long frameDelay;
	static byte[] byteTable;
	static final byte[] layerOrder;
	static final byte[] floorLayer;
	static int viewOffsetX;
	static byte[] entityType;
	static byte[][] entitySize;
	static short[] entityX;
	static short[] entityY;
	static final byte[] constByteTable;
	static int viewOffsetY;
	static int intState;
	static boolean[] flags = new boolean[56];
	static byte[] byteFlags;
	static byte[][] textIds;
	static short[] visibleItems;
	static Image backgroundImage;
	static Image barImage;
	static Graphics tileGraphics;
	static byte[][] byteTables;
	static byte[] byteBuffer;
	static byte[][] byteMatrix;
	static byte[] byteList;
	static byte byteState;
	static short[] messageIds;
	static int intCounter;
	static int intParam;
	static short shortValue;
	static short[] shortTable;
	static int intValue;
	static long stateTicks;
	static int playerFloor;
	static int playerLayerSplit;
	static int frameCounter;
	static byte checkpointMode;
	static int messageFrame;
	static int intMarker;
	static int menuIndex;
	static Sprite digitSprite;
	static int textStyle;
	static byte byteValue;
	static int layerOverrideFlag;
	static byte overrideLayerSplit;
	static int scrollX;
	static int scrollY;
	static int checkpointTimer;
	static Graphics backBuffer;
	static byte[] levelInfo;
	static int fadeStep;
	static Sprite messageSprite;
	static int[] visibleEntities;
	static Sprite entitySprite;
	static int promptTimer = 0;
	static boolean lowerLayerFlag;
	static byte[] inventory;
	static int messageValue;
	static int checkpointItem;
	static int lastTileColumn;
	static int lastTileRow;
	static int hudState;
	static byte gamePhase;
	static byte levelScore;
	static byte endingType;
	static Image[] softKeyIcons;
	static boolean menuDirty;
	static String messageText;
	static int messageLineCount;
	static int messageId;
	static byte visibleItemCount;
	static int visibleEntityCount;
	static byte inventoryCount;
	static byte foregroundCount;
	static int itemCount;
	static byte checkpointCount;
	static boolean topBarDirty;
	static int levelTime;
	static byte tileFrame;
	static byte tileLayer;
	static int tileX;
	static byte tileFlags;
	static byte[][] tileBounds;
	static short[] foregroundTiles;
	static Sprite tileSprite;
	static short[] foregroundY;
	static int lastScrollX;
	static int lastScrollY;
	static Sprite itemSprite;
	static byte[] dropFrame;
	static int[] dropX;
	static short[] dropY;
	static byte[] itemVariant;
	static int[] collectTime;
	static short[] itemFlags;
	static byte[] itemScreenX;
	static byte[] itemScreenY;
	static byte[] itemLayer;
	static short[] itemX;
	static short[] itemY;
	static short[] checkpointData;
	static Sprite largeDigitSprite;
	static Sprite shadowSprite;
	static Sprite playerSprite;
	static int stageMode;
	static int[] resultCounters;
	static short[] levelTargets;
	static String stageCaption;
	static int shadowY;
	static int playerX;
	static int playerY;
	static int playerState;

	static final void drawEntityOverlays()
	{
		Sprite.graphics = backBuffer;
		for (int index = 0; index < visibleEntityCount; index++)
		{
			int entity = visibleEntities[index];
			int type;
			// Type 17 gets a marker only while a checkpoint of mode 2 is running.
			int marker = (type = entityType[entity] & 0xff) == 17 && checkpointMode == 2 && checkpointTimer != -1 ? 1 : 0;
			if (type >= 24 && type <= 29 || marker != 0)
			{
				// scrollX and scrollY are 8.8 fixed point, so >>8 gives whole pixels.
				int x = entityX[entity] - (scrollX >> 8);
				int y = entityY[entity] - (scrollY >> 8);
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
				entitySprite.drawFrame(frame, variant, x, y);
			}
		}
	}

	// Grows black squares over a 9x8 grid; true once every square is fully filled.
	static final boolean drawFadeOut()
	{
		// The menu sets frameDelay to 73 on every call, so the first fade frame after the menu
		// switches the delay to 15.
		if (frameDelay == 73L)
		{
			frameDelay = 15L;
		}
		backBuffer.setClip(0, 0, 128, 128);
		int startX = 0;
		int startY = 0;
		int filled = 0;
		// Nine 16-pixel columns reach x=144, past the 128-pixel clip; 9*8 = 72 squares are counted
		// below.
		for (int column = 0; column < 9; column++)
		{
			for (int row = 0; row < 8; row++)
			{
				int size;
				// Squares are centred in their cells and grow 2 px per fadeStep, e.g. fadeStep 3
				// gives a 6x6 square at x 5..10 in column 0; from fadeStep 8 all squares are full.
				if ((size = 2 * fadeStep) >= 16)
				{
					size = 16;
					filled++;
				}
				backBuffer.setColor(0);
				backBuffer.fillRect(column * 16 + 8 - size / 2, row * 16 + 8 - size / 2, size, size);
			}
		}
		if (filled == 72)
		{
			backBuffer.setColor(0);
			backBuffer.fillRect(0, 0, 128, 128);
			return true;
		}
		return false;
	}

	static final void updateCheckpoint()
	{
		// The timer runs 0, 1, ..., 6 and then stops at -1, so the position is saved once, on the
		// tick after the black bars are drawn.
		if (checkpointTimer == 1)
		{
			playSound(3);
			checkpointItem = -1;
			int base;
			// At most 8 checkpoints are kept, five shorts each.
			if (checkpointCount < 8 && (base = checkpointCount * 5) + 3 < checkpointData.length)
			{
				// each checkpoint: frame, floor, x, y, held item slot
				checkpointData[base + 0] = (short) playerSprite.frame;
				checkpointData[base + 1] = (short) playerFloor;
				checkpointData[base + 2] = (short) (playerX >> 8);
				checkpointData[base + 3] = (short) (playerY >> 8);
				byte item;
				// With an empty inventory, slot 0 is read instead.
				if (inventoryCount >= 1)
				{
					item = inventory[inventoryCount - 1];
				}
				else
				{
					item = inventory[0];
				}
				if (item != -1)
				{
					int slot;
					// The search ends with slot == item, so the item is stored only when it lies
					// in 0..itemCount-1.
					for (slot = 0; slot < itemCount && item != slot; slot++) {}
					if (slot < itemCount)
					{
						checkpointItem = item;
						checkpointData[base + 4] = (short) (byte) slot;
					}
				}
				checkpointCount++;
			}
		}
		if (checkpointTimer == 0)
		{
			flags[4] = false;
			backBuffer.setClip(viewOffsetX / 2, viewOffsetY, 128, 104);
			backBuffer.setColor(0);
			backBuffer.fillRect(0, viewOffsetY, 128, 17);
			backBuffer.fillRect(0, 111, 128, 17);
		}
		if (checkpointTimer > 5)
		{
			// The timer is not advanced once it is -1, so this method does nothing until
			// checkpointTimer is set again.
			checkpointTimer = -1;
			checkpointMode = 0;
		}
		if (checkpointTimer != -1)
		{
			checkpointTimer++;
		}
	}

	static final void drawScene(boolean withStatus, boolean withOverlay)
	{
		if (playerState != 32768)
		{
			// Only one message is started per frame; flags[18], 15 and 13 are taken in that
			// priority.
			if (flags[10])
			{
				if (flags[15])
				{
					messageId = -3;
					flags[15] = false;
				}
			}
			else if (flags[18])
			{
				messageId = -8;
				stateTicks = 0L;
				flags[15] = true;
				flags[18] = false;
			}
			else if (flags[15])
			{
				messageId = -6;
				stateTicks = 0L;
				flags[15] = false;
				flags[13] = true;
			}
			else if (flags[13])
			{
				messageId = -7;
				stateTicks = 0L;
				flags[13] = false;
			}
		}
		if (topBarDirty)
		{
			redrawArea(0, 0, 128, 24);
			hudState = -2;
			topBarDirty = false;
		}
		Sprite.graphics = tileGraphics;
		updateScrolledTiles(scrollX, scrollY);
		drawTiles();
		Sprite.graphics = backBuffer;
		if (withStatus)
		{
			drawStatusBar();
			drawStatusValues(4, 12);
		}
		// layerOverrideFlag replaces the player's split point; layers at indices below it are
		// drawn behind the player.
		int split = playerLayerSplit;
		if (layerOverrideFlag != 0)
		{
			split = overrideLayerSplit;
		}
		drawEntityOverlays();
		// layers behind the player, then the player, then the layers in front
		int layer;
		for (layer = 0; layer < split; layer++)
		{
			drawLayerItems(layerOrder[layer]);
		}
		drawItemDrops();
		if (withOverlay)
		{
			drawPlayerOverlay();
		}
		drawForegroundOverPlayer();
		for (; layer < 6; layer++)
		{
			drawLayerItems(layerOrder[layer]);
		}
		drawEffects();
		processEvent(3);
		updateCheckpoint();
		// The result screen returns here and skips the prompt handling below.
		if (gamePhase == 3)
		{
			drawLevelResult();
			return;
		}
		if (promptTimer > 27 && messageId == -1 && playerState == 32)
		{
			if (flags[2])
			{
				drawColoredString(16711680, getText(158), 64, 12, 1);
			}
			else
			{
				redrawArea(0, 12, 128, 10);
			}
			return;
		}
		// A promptTimer of -1 asks for one top-bar redraw on the next frame.
		if (promptTimer == -1)
		{
			topBarDirty = true;
			promptTimer = 0;
		}
	}

	static final void drawMessage()
	{
		if (messageId == -1)
		{
			return;
		}
		if (flags[17])
		{
			drawScene(true, true);
			flags[17] = false;
		}
		prepareDialog();
		// The text is built only while messageText is null and is reused on later frames.
		if (messageText == null)
		{
			if (messageId == -2)
			{
				int titleId = 178;
				if (endingType != 0)
				{
					titleId = 177;
				}
				messageText = getText(titleId);
				for (int textId = 179; textId < 186; textId++)
				{
					messageText = new StringBuffer().append(messageText).append(getText(textId)).toString();
				}
				// On the first tick the row counter and the 8.8 counter start at zero, and counter
				// 2 drops its 8 fractional bits.
				if (stateTicks == 0L)
				{
					resultCounters[7] = 0;
					resultCounters[8] = 0;
					resultCounters[2] >>= 8;
				}
			}
			else if (messageId != -6 && messageId != -7 && messageId != -8)
			{
				if (messageId == -3)
				{
					int seconds;
					if ((seconds = secondsLeft(levelTime)) == 0)
					{
						messageText = getText(190);
					}
					else
					{
						messageText = new StringBuffer().append(getText(186)).append(" ").append(seconds).append(getText(187)).toString();
					}
				}
				else if (messageId == -4)
				{
					messageText = getText(188);
					if (messageValue != 0)
					{
						messageText = new StringBuffer().append(messageText).append(" : ").append(messageValue).toString();
					}
				}
				else if (messageId == -5)
				{
					messageText = getText(189);
				}
				else
				{
					messageText = getText(messageId);
				}
			}
			else
			{
				if (messageId == -8)
				{
					messageText = getText(387 + levelInfo[2]);
				}
				else if (messageId == -7)
				{
					Object previous = null;
					messageText = "";
					int offset = 0;
					int line;
					String part;
					// Reads up to six lines after messageIds[0]; the first line loses its leading
					// character, and every line gets a leading newline.
					for (line = 0; line < 6 && (part = getText(messageIds[0] + 1 + line)) != null; line++)
					{
						if (line == 0)
						{
							part = part.substring(1, part.length());
						}
						if (part.length() <= 0)
						{
							break;
						}
						messageText = new StringBuffer().append(messageText).append("\n").append(part).toString();
					}
					String first = getText(messageIds[0] + 1);
					// Past two lines, the leading newline is dropped.
					if (line > 2)
					{
						messageText = messageText.substring(1, messageText.length());
					}
					// keep the leading animation digit of the first line
					if (line >= 6)
					{
						messageText = new StringBuffer().append(first.substring(0, 1)).append(messageText).toString();
					}
					else
					{
						messageText = new StringBuffer().append(first.substring(0, 1)).append(getText(390)).append(messageText).toString();
					}
					byte level = levelInfo[2];
					messageText = replaceChar(messageText, '#', levelTargets[level]);
				}
				else
				{
					messageText = getText(messageIds[0]);
				}
				playSound(7);
			}
		}
		if (messageText.length() == 0)
		{
			return;
		}
		int animation = 0;
		int start = 0;
		char charAt = messageText.charAt(0);
		// A leading digit chooses the sprite animation (0..9) and is not printed.
		if ('0' <= charAt && charAt <= '9')
		{
			animation = (charAt - 48) % 10;
			start = 1;
		}
		String body;
		messageLineCount = countLines(body = messageText.substring(start), 108);
		// For 3 lines: (3+1)*10+15 = 55 px high, with top = (128+viewOffsetY-55)>>1 centring the
		// box.
		int height = (messageLineCount + 1) * 10 + 14 + 1;
		int top = 128 + viewOffsetY - height >> 1;
		// Box and text are drawn only up to tick 0; later ticks redraw just the animation or the
		// counters.
		if (stateTicks <= 0L)
		{
			prepareDialog();
			backBuffer.setColor(16777215);
			backBuffer.fillRect(2, top, 124, height);
			backBuffer.setColor(1127287);
			backBuffer.drawRect(3, top + 1, 121, height - 3);
			backBuffer.drawRect(4, top + 2, 119, height - 5);
			if (stateTicks <= 0L)
			{
				messageFrame = 0;
			}
			textStyle = 0;
			drawWrappedText(body, 10, top + 14 + 2, 0, 0);
			return;
		}
		if (messageId == -2)
		{
			// result screen: counts each of the 7 values up one row at a time
			int y = top + 14 + 2;
			y += 10;
			for (int row = 0; row < 7; row++)
			{
				int color = 16777215;
				int value;
				if (resultCounters[7] == row)
				{
					int target;
					// resultCounters[7] is the row being counted and [8] holds its 8.8 value; step
					// = target*256/10, so a row reaches its target in about ten ticks.
					int step = ((target = resultCounters[row]) << 8) / 10;
					color = 16711680;
					value = resultCounters[8] >> 8;
					// A negative [8] is a pause: -7 moves to the next row after one tick, -1 after
					// seven, so zero rows hold longer.
					if (resultCounters[8] < 0)
					{
						resultCounters[8]--;
						if (resultCounters[8] < -7)
						{
							resultCounters[7]++;
							resultCounters[8] = 0;
						}
						value = resultCounters[row];
					}
					else if (value < resultCounters[row] && resultCounters[row] >= 2)
					{
						resultCounters[8] += step;
					}
					else
					{
						if (resultCounters[row] == 0)
						{
							resultCounters[8] = -1;
						}
						else
						{
							resultCounters[8] = -7;
						}
						value = resultCounters[row];
					}
				}
				else if (resultCounters[7] >= row)
				{
					value = resultCounters[row];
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
				int width = drawTextLine(0, 0, label, true, false, true);
				backBuffer.setColor(16777215);
				// Each value is right-aligned to x=118 over a white fill, which clears the
				// previous, wider or narrower number.
				backBuffer.setClip(118 - width, y + row * 10, width, 10);
				backBuffer.fillRect(118 - width, y + row * 10, width, 10);
				drawColoredString(color, label, 118 - width, y + row * 10, 0);
			}
		}
		else
		{
			messageSprite.selectAnimation(animation & 0xff);
			int frame;
			if ((frame = messageSprite.frameAt(messageFrame)) == -1)
			{
				messageFrame = 0;
				frame = 0;
			}
			else
			{
				messageFrame++;
			}
			messageSprite.drawFrameAt(animation & 0xff, frame, 112, top + 14, false);
		}
		if (stateTicks > 100L)
		{
			if (flags[2])
			{
				drawColoredString(16711680, getText(174), 64, 12, 1);
				return;
			}
			redrawArea(0, 12, 98, 10);
		}
	}

	static final void drawEntitiesInRegion(int left, int top, int right, int bottom)
	{
		// Entities are walked from last to first.
		for (int index = visibleEntityCount - 1; index >= 0; index--)
		{
			int entity = visibleEntities[index];
			int type = entityType[entity] & 0xff;
			if (stageMode != 6 || type != 17)
			{
				short x = entityX[entity];
				short y = entityY[entity];
				int x2 = x + entitySize[entity][0];
				int y2 = y + entitySize[entity][1];
				if (x < right && y < bottom && x2 >= left && y2 >= top)
				{
					drawClipped(entitySprite, type, x, y, left, top, right, bottom);
					if ((stageMode == 9 && stageCaption != null && stageCaption != "" || stageMode == 6) && type >= 24 && type <= 29)
					{
						drawClipped(entitySprite, type + 1, x, y, left, top, right, bottom);
						// Resetting the tile position makes the next updateScrolledTiles redraw
						// the whole view.
						lastTileRow = -1;
						lastTileColumn = -1;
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
		if ((passed = !meetsTarget(levelScore, levelTargets[levelInfo[2]]) && !flags[16] ? 0 : 1) != 0)
		{
			title = getText(393);
		}
		int y = viewOffsetY + 34;
		if (stateTicks < 6L)
		{
			// slide the title in during the first frames
			int progress;
			// progress runs 0..256 over ticks 0..5; (p>>4)^2 is a quadratic ease, e.g. tick 3:
			// p=153, eased 9*9=81.
			int eased = ((progress = (int) ((stateTicks << 8) / 5L)) >> 4) * (progress >> 4);
			y = interpolate(viewOffsetY, y, eased);
		}
		if (stateTicks == 0L)
		{
			if (passed != 0)
			{
				playSound(11);
			}
			else
			{
				playSound(10);
			}
		}
		backBuffer.setClip(viewOffsetX / 2, viewOffsetY, 128, 104);
		textStyle = 0;
		drawTitleText(64, y, title, false);
	}

	// Redraws only the tile strips uncovered since the last scroll position.
	static final void updateScrolledTiles(int scrollPosX, int scrollPosY)
	{
		// Tiles are 10 px and the view spans 14 columns by 12 rows.
		int pixelX = scrollPosX >> 8;
		int pixelY = scrollPosY >> 8;
		int column = pixelX / 10;
		int row = pixelY / 10;
		int lastColumn = lastScrollX / 10;
		int lastRow = lastScrollY / 10;
		// lastScrollX/Y are only updated when the tile column or row changes, so they hold the
		// pixel position of the last tile change.
		if (column == lastTileColumn && row == lastTileRow)
		{
			return;
		}
		// -1 in both forces a full redraw.
		if (lastTileColumn == -1 && lastTileRow == -1)
		{
			redrawTiles(column, row, column + 14, row + 12);
		}
		else
		{
			int baseColumn = pixelX >= lastScrollX ? lastColumn : column;
			int baseRow = pixelY >= lastScrollY ? lastRow : row;
			int shiftedColumn = column + lastColumn - baseColumn;
			int shiftedRow = row + lastRow - baseRow;
			int startColumn;
			int endColumn = (startColumn = lastScrollX < pixelX ? baseColumn + 14 : baseColumn) - baseColumn + shiftedColumn;
			// A zero-width column range is widened by one column in the direction of horizontal
			// movement; rows below are handled the same way.
			if (startColumn == endColumn)
			{
				if (pixelX > lastScrollX)
				{
					startColumn--;
				}
				else if (pixelX < lastScrollX)
				{
					endColumn++;
				}
			}
			int startRow;
			int endRow = startRow = lastScrollY <= pixelY ? shiftedRow : baseRow;
			redrawTiles(startColumn, startRow, endColumn, endRow + 12);
			int stripStart = shiftedColumn;
			int stripEnd = baseColumn + 14;
			int stripTop = lastScrollY < pixelY ? baseRow + 12 : baseRow;
			int stripBottom = lastScrollY < pixelY ? shiftedRow + 12 : shiftedRow;
			if (stripTop == stripBottom)
			{
				if (pixelY > lastScrollY)
				{
					stripTop--;
				}
				else if (pixelY < lastScrollY)
				{
					stripBottom++;
				}
			}
			redrawTiles(stripStart, stripTop, stripEnd, stripBottom);
		}
		lastTileColumn = column;
		lastTileRow = row;
		lastScrollX = pixelX;
		lastScrollY = pixelY;
	}

	static final void drawMenu()
	{
		// drawFadeOut checks for 73 to pick its own delay.
		frameDelay = 73L;
		if (flags[8] || menuDirty)
		{
			refreshMenu(false, false);
			menuDirty = false;
		}
		if (1L < stateTicks)
		{
			drawMenuBackground(0);
			backBuffer.drawImage(backgroundImage, 0, 0, 20);
			for (int line = 0; line < 20; line++)
			{
				// The bar is drawn on 18 of the 20 rows from y=105, leaving y=121..122 open;
				// anchor 20 is TOP|LEFT.
				if (line < 16 || line > 17)
				{
					backBuffer.drawImage(barImage, 0, 105 + line, 20);
				}
			}
			drawColoredString(16777215, getText(textIds[0][menuIndex]), 64, 109, 1);
			if (flags[2])
			{
				backBuffer.setColor(16777215);
				backBuffer.setClip(0, 0, 128, 128);
				backBuffer.drawImage(softKeyIcons[0], 90, 111, 20);
				backBuffer.drawImage(softKeyIcons[1], 36, 111, 20);
			}
			return;
		}
	}

	// Draws a number right-aligned so that its last digit ends at x.
	static final void drawNumber(int x, int y, int value)
	{
		int large = textStyle == 2 ? 1 : 0;
		Sprite font = digitSprite;
		Sprite.graphics = backBuffer;
		if (large != 0)
		{
			font = largeDigitSprite;
		}
		// Zero draws a single digit; negative values draw nothing.
		if (value == 0)
		{
			font.drawFrameAt(large == 0 ? 26 : 0, 0, x - 5, y, false);
			return;
		}
		// Digits are drawn right to left 5 px apart, e.g. 305 places 5 at x-5, 0 at x-10, 3 at
		// x-15; the small font's digits start at frame 26.
		for (; value > 0; value /= 10)
		{
			x -= 5;
			font.drawFrameAt(value % 10 + (large == 0 ? 26 : 0), 0, x, y, false);
		}
	}

	static final void drawForegroundInRegion(int left, int top, int right, int bottom)
	{
		// Layer 0 is never drawn here; later layers land on top.
		for (int layer = 1; layer < 6; layer++)
		{
			for (int index = 0; index < foregroundCount; index++)
			{
				short tile;
				loadForegroundTile(tile = foregroundTiles[index]);
				if (tileLayer == layer)
				{
					int x = tileX;
					short y = foregroundY[tile];
					byte[] bounds = tileBounds[tileFrame];
					int x1 = x + bounds[0];
					int y1 = y + bounds[1];
					int x2 = x + bounds[2];
					int y2 = y + bounds[3];
					if (x1 < right && y1 < bottom && x2 >= left && y2 >= top)
					{
						drawClipped(tileSprite, tileFrame, x, y, left, top, right, bottom);
					}
				}
			}
		}
	}

	// Redraws foreground tiles that lie above the player's layer over the player and its shadow.
	static final void drawForegroundOverPlayer()
	{
		int skipped = 0;
		int drawn = 0;
		Sprite player = playerSprite;
		Sprite shadow = shadowSprite;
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
		int playerScreenX = playerX - scrollX >> 8;
		int playerScreenY = playerY - scrollY >> 8;
		// The shadow shares the player's x and uses its own y.
		int shadowScreenX = playerX - scrollX >> 8;
		int shadowScreenY = shadowY - scrollY >> 8;
		byte playerLayer = floorLayer[playerFloor];
		int viewX = scrollX >> 8;
		int viewY = scrollY >> 8;
		for (int layer = playerLayer + 1; layer < 6; layer++)
		{
			for (int index = 0; index < foregroundCount; index++)
			{
				short tile;
				loadForegroundTile(tile = foregroundTiles[index]);
				int drawLayer;
				if ((drawLayer = tileLayer) == layer)
				{
					// Tiles with flag bit 1 count one layer lower in these player states, but
					// never below layer 1.
					if ((tileFlags & 1) != 0 && (lowerLayerFlag || playerState == 1 || playerState == 128) && drawLayer > 1)
					{
						drawLayer--;
					}
					if (drawLayer > playerLayer)
					{
						int x = tileX - viewX;
						int y = foregroundY[tile] - viewY;
						byte[] bounds = tileBounds[tileFrame];
						drawIfOverlapping(playerBounds, playerScreenX, playerScreenY, bounds, x, y, tileSprite, tileFrame);
						drawIfOverlapping(shadowBounds, shadowScreenX, shadowScreenY, bounds, x, y, tileSprite, tileFrame);
					}
				}
			}
		}
	}

	static final void drawItemDrops()
	{
		for (int layer = 0; layer < 6; layer++)
		{
			for (int index = 0; index < visibleItemCount; index++)
			{
				short item = visibleItems[index];
				byte itemLayerIndex;
				if ((itemLayerIndex = itemLayer[item]) == layer)
				{
					// dropY -1 means the landing point is not yet known; it is found once and then
					// cached.
					if (dropY[item] == -1)
					{
						int floor;
						if ((floor = playerFloor) == 5)
						{
							floor = 8;
						}
						int landingY;
						if ((landingY = findLandingY(dropX[item] << 8, floor)) == -1)
						{
							// Either check returns from the whole method, so the remaining drops
							// are not drawn this frame.
							return;
						}
						if (stateAt(3) == 4)
						{
							return;
						}
						dropY[item] = (short) (landingY >> 8);
						if (floor != layerOrder[itemLayerIndex])
						{
							int floorIndex = -1;
							for (int order = 0; order < 6; order++)
							{
								if (layerOrder[order] == floor)
								{
									floorIndex = order;
									break;
								}
							}
							// Frame 3 lands on the item's own layer; otherwise 9 if the landing
							// floor comes earlier in layerOrder (or is not in it), else 6.
							dropFrame[item] = floorIndex < itemLayerIndex ? (byte) 9 : (byte) 6;
						}
						else
						{
							dropFrame[item] = 3;
						}
						dropFrame[item] += itemVariant[item];
					}
					int x = dropX[item] - (scrollX >> 8);
					int y = dropY[item] - (scrollY >> 8);
					if (flags[2])
					{
						itemSprite.drawFrame(dropFrame[item], 0, x, y);
					}
				}
			}
		}
	}

	static final void drawLayerItems(int layer)
	{
		int left;
		int right = (left = scrollX >> 8) + 128;
		int top;
		int bottom = (top = scrollY >> 8) + 104;
		// The visible list covers all items and does not depend on the layer, so every call
		// rebuilds the same list.
		visibleItemCount = 0;
		int blink = (int) stateTicks % 4;
		for (int index = 0; index < itemCount; index++)
		{
			short x = itemX[index];
			short y = itemY[index];
			byte itemLayerIndex = itemLayer[index];
			int frame = 0;
			if ((itemFlags[index] & 8) != 0)
			{
				frame = 1;
			}
			if (layerOrder[itemLayerIndex] == layer && (itemFlags[index] & 4) == 0)
			{
				if (collectTime[index] != -1)
				{
					// collected item flies towards the status bar, then is hidden
					int elapsed;
					int progress;
					// progress = elapsed*256/127, so the item flies for 127 frames toward screen
					// point (123, 12) and is hidden with flag 4 once elapsed reaches 127.
					if ((progress = ((elapsed = frameCounter - collectTime[index]) << 8) / 127) > 255)
					{
						itemFlags[index] |= 4;
					}
					else
					{
						int flyX = interpolate((itemScreenX[index] & 0xff) << 8, 31488, progress);
						int flyY = interpolate((itemScreenY[index] & 0xff) << 8, 3072, progress);
						if ((itemFlags[index] & 1) == 0)
						{
							itemSprite.drawFrameAt(frame, 0, flyX >> 8, flyY >> 8, true);
						}
					}
				}
				else
				{
					int offset = 0;
					if (x >= left && x < right && y >= top && y < bottom)
					{
						int screenX = x - left;
						int screenY = y - top;
						if ((itemFlags[index] & 1) == 0)
						{
							// stateTicks % 2 bobs the item by one pixel every tick.
							itemSprite.drawFrame(frame, 0, screenX, (int) (screenY + stateTicks % 2L));
						}
						// The screen position is stored as a byte and read back with & 0xff, so it
						// covers 0..255.
						itemScreenX[index] = (byte) screenX;
						itemScreenY[index] = (byte) screenY;
						if ((itemFlags[index] & 8) != 0 && (itemFlags[index] & 1) == 0)
						{
							String label = itemLabel(index);
							textStyle = 0;
							// The label ends 10 px left of the item.
							int labelX = screenX - drawTextLine(0, 0, label, true, false, false) - 8 - 2 + viewOffsetX / 2;
							int labelY = screenY + viewOffsetY - 8;
							// The label shows on three of every four ticks.
							if (blink != 0)
							{
								drawTextLine(labelX, labelY, label, false, true, false);
							}
						}
					}
				}
			}
			if (dropX[index] != -1 && dropX[index] + 48 >= left && dropX[index] < right)
			{
				visibleItems[visibleItemCount++] = (short) index;
			}
		}
	}
}
