import java.io.ByteArrayInputStream;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class GameCanvas extends Canvas implements Runnable {

    static int[] cellIndex;

    static byte[] bitmapPixels;

    static final byte[] angleTable;

    static final byte[] directionTable;

    static int cameraX;
    static byte[] cellData2;
    static byte[][] frameTable;
    static short[] spriteX;
    static short[] spriteY;
    static final byte[] animTable;
    static int cameraY;
    static int frameCount;

    static boolean[] flags = new boolean[56];

    static byte[][] animFrames;
    static short[] shortTable;
    static Stack actionStack;
    static Image bgImage;
    static Image fontImage;
    static Graphics graphics;
    static int currentLevel;
    static byte[] tileData;
    static byte[][] tileRows;
    static short[] baseValues;
    static byte activeSlot;
    static int[] comboTimers;
    static byte currentMode;
    static int animStep;
    static long tickCount;
    static int curRow;
    static int curBand;
    static int baseTick;
    static int actionCost;
    static int bonus;
    static int activeIndex;
    static byte actionIndex;
    static int focusY;
    static int activeTarget;
    static int scrollX;
    static int scrollY;
    static int boardLevel;
    static byte[] accelValues;
    static byte[] actionQueue;
    static Graphics backBuffer;
    static byte[] counters;
    static int[] counters2;
    static int[] drawOrder;
    static SpriteSheet encoder;
    static boolean canFire;
    static int actionTime;
    static byte[] activeSlots;
    static int pieceCount;
    static long lastKeyTime;
    static int messageTimer2;
    static long holdStart;
    static byte[] itemTypes;

    static short[] hitX;
    static short[] hitY;
    static byte[] hitDamage;
    static byte[] mapTiles;
    static byte[] mapKinds;
    static short[] groupY;
    static short[] groupX;
    static byte currentSlot;
    static byte[] cellFlags;
    static byte difficulty2;

    static byte[] pieceValues;

    static byte[] resData;

    static int bonus2;
    static byte[] headerData;

    static int dialogType;
    static byte mode;
    static int enemyCount;
    static int lastTileX;
    static int columnCount;

    static int itemCount;
    static int ruleCount;

    static byte blockFlag;
    static byte coinCount;
    static int chosenLevel;
    static byte[] objectSizes;

    static int[] cellState;
    static byte[][] cellBounds;
    static short[] activeIndices;

    static short[] activeY;
    static byte[] enemyTypes;
    static int[] enemyPower;
    static short[] enemyHp;
    static byte[] enemyKind;
    static int[] enemyDelay;

    static byte[][] enemyTraits;
    static short[] enemyFlags;
    static byte[] enemyLevel;
    static byte[] enemyArmor;

    static byte[] enemyDir;

    static short[] enemyScore;

    static short[] enemyAttack;

    static short[] enemyRange;

    static short[] enemyPos;

    static short[] effectValues;
    static int[] cellCache;

    static Random rng;
    static byte nextAction;
    static short[][] pathPoints;

    static byte bonusType;
    static boolean shaking;
    static byte shakeX;
    static byte shakeY;
    static int actionPhase;
    static int comboTimer;

    static SpriteSheet clock;

    static Interpolator[][] sideSprites;

    static boolean bonus3;
    static int[] comboStats;
    static int flashTimer;

    static short[] slotCost;
    static Image[] loadedImages;

    static int lastScore2;

    static byte[] fontData;

    static byte[] arrowFlags;

    static byte[] armorDamage;

    static byte[] itemFlags;

    static boolean[] unlocked;

    static byte[] stageData;

    static int[] rankTable;
    static int cameraSpeed;
    static int playerX;
    static int baseY;
    static int gameState2;

    static Interpolator camera;
    static Interpolator dialogScreen;
    static int currentSound;
    static long lastSoundTime;
    private static RequestWorker gameLoop;
    static int[] soundSizes;
    static byte[] soundBytes;
    static boolean[] soundLoaded;
    static int[] soundOffsets;
    static Player[] players;

    static final void initSounds() {
        try {
        // Requests a collection before the large sound buffer is allocated.
        System.gc();
        players = new Player[ 14 ];
        soundLoaded = new boolean[ 14 ];
        soundOffsets = new int[ 15 ];
        int soundBlockSize = 0;
        soundOffsets[ 0 ] = 0;

            // soundOffsets holds running totals, so sound n spans soundOffsets[n] up to
            // soundOffsets[n + 1]. For example, sizes 100 and 200 give offsets 0, 100 and 300.
            for ( int sound = 0; sound < 12; sound++ ) {
                soundLoaded[ sound ] = true;
                soundBlockSize += soundSizes[ sound ];
                soundOffsets[ sound + 1 ] = soundBlockSize;
            }
        soundBytes = new byte[ soundBlockSize ];
        // The twelve sounds sit back to back in resData and are copied as one block.
        System.arraycopy( resData, 9054, soundBytes, 0, soundOffsets[ 12 ] );
    }
        catch ( Exception ex ) {
    }
        // The worker is started even when loading failed, because the exception is swallowed
        // above.
        gameLoop.start2();
    }

    static final void tickSound( int soundId ) {
        // A value of 1 in counters[0] silences all sounds.
        if ( counters[ 0 ] == 1 ) {
            return;
        }
        long soundTime = System.currentTimeMillis();
        // Requests closer than 150 ms to the last played sound are dropped. Playback itself runs
        // on the worker thread.
        if ( soundTime - lastSoundTime >= 150L ) {
            gameLoop.enqueue( soundId );
        }
    }

    final boolean playSound( int soundId ) {
        stopSound();
        long soundTime = System.currentTimeMillis();
        boolean isPlaying = false;
        try {
            try {
                if ( currentSound != -1 && currentSound < 12 ) {
                    if ( soundTime - lastSoundTime < 23L )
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
                    ByteArrayInputStream bais = new ByteArrayInputStream( soundBytes, soundOffsets[ soundId ], soundSizes[ soundId ] );
                    bais.reset();

                    synchronized ( players ) {
                        if ( !isPlaying ) {
                            if ( soundLoaded[ soundId ] ) {
                                players[ soundId ] = Manager.createPlayer( bais, "audio/midi" );
                            } else {
                                players[ soundId ] = Manager.createPlayer( bais, "audio/amr" );
                            }

                            players[ soundId ].addPlayerListener( cMIDlet.soundListener );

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
        lastSoundTime = soundTime;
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
            int i;
            if ( ( i = rng.nextInt() ) < 0 ) {
                i = -i;
            }
            return i % ( end - start ) + start;
        }
    }

    /**
     * Reads 13 bytes: a short, three slot-cost shorts, a slot byte, then two more shorts. Returns
     * the offset just past them.
     */
    static final int readHeader( int offset ) {
        byte[] data = headerData;
        int i = offset;
        baseValues[ 0 ] = readShort( data, i );
        i += 2;
        for ( offset = 0; offset < 3; offset++ ) {
            slotCost[ offset ] = readShort( data, i );
            i += 2;
        }
        currentSlot = headerData[ i++ ];
        baseValues[ 1 ] = readShort( data, i );
        i += 2;
        baseValues[ 3 ] = readShort( data, i );
        i += 2;
        return i;
    }

    /**
     * Each block record is 5 bytes, read from stageData. Entries are appended at lastTileX, which
     * is not reset here, so the 64-entry arrays fill up across calls.
     */
    static final int readBlocks( int offset ) {
        int i = offset;
        byte[] data;
        offset = ( data = stageData )[ i++ ] & 0xff;
        for ( int j = 0; j < offset; j++ ) {
            short posX = readShort( data, i );
            i += 2;
            short posY = readShort( data, i );
            i += 2;
            byte group = data[ i++ ];
            cellData2[ lastTileX ] = group;
            spriteX[ lastTileX ] = posX;
            spriteY[ lastTileX ] = posY;
            encoder.setGroup( group );
            encoder.computeBounds();
            frameTable[ lastTileX ][ 0 ] = ( byte )encoder.maxX;
            frameTable[ lastTileX ][ 1 ] = ( byte )encoder.maxY;
            lastTileX++;
        }
        return i;
    }

    static final int readMoves( int offset ) {
        int j = offset;
        byte[] data = headerData;
        offset = data[ j++ ] & 0xff;
        for ( int pIndex = 0; pIndex < offset; pIndex++ ) {
            short targetX = readShort( data, j );
            j += 2;
            short targetY = readShort( data, j );
            j += 2;
            int pType = data[ j++ ] & 0xff;
            int bestDist = 1000;
            int bestDir = -1;
            int bestTile = 0;
            // Tries directions 1 to 5 and keeps the one whose tile height lies closest to targetY
            // plus the type's bound at index 3. Any distance of 1000 or more is never chosen, and
            // then direction 1 with tile 0 is used.
            for ( int dir = 1; dir < 6; dir++ ) {
                int tVal;

                // Tile lookup takes x in 8.8 fixed point and returns a fixed-point height, so the
                // result is shifted back down to pixels.
                if ( ( tVal = lookupTile( targetX << 8, angleTable[ dir ] ) ) == -1 ) {
                    continue;
                }
                tVal >>= 8;

                int dist = targetY + cellBounds[ pType ][ 3 ] - tVal;
                if ( dist < 0 ) {
                    dist = -dist;
                }
                if ( dist < bestDist ) {
                    bestDist = dist;
                    bestDir = dir;
                    bestTile = tVal;
                }
            }

            if ( isSpecialCell( pType ) || ( objectSizes[ pType ] & 1 ) == 1 ) {
                activeY[ pIndex ] = ( short )( targetY - bestTile );
            }
            if ( bestDir == -1 || bestDir == 0 ) {
                bestDir = 1;
            }

            // At most 256 entries are packed; later records are still read so the returned offset
            // stays correct.
            if ( targetX >= 0x1fffff || columnCount >= 256 )
                continue;
            activeY[ columnCount ] = targetY;
            // type, direction and x position packed into one entry
            cellState[ columnCount++ ] = pType << 25 | bestDir << 21 | targetX;
        }

        return j;
    }

    static final int readEnemies( int offset ) {
        int i = offset;
        byte[] data;
        data = headerData;
        for ( offset = 0; offset < 24; offset++ ) {
            enemyDelay[ offset ] = -1;
            enemyPower[ offset ] = -1;
            enemyHp[ offset ] = -1;
            enemyScore[ offset ] = 0;

            enemyFlags[ offset ] = 0;
        }

        coinCount = ( byte )( blockFlag = 0 );
        itemCount = data[ i++ ] & 0xff;
        for ( offset = 0; offset < itemCount; offset++ ) {
            short attackX = readShort( data, i );
            i += 2;
            enemyAttack[ offset ] = attackX;
            int j = data[ i++ ] & 0xff;
            int tVal;
            // The low 3 bits are the direction, bit 3 and bit 4 add flag bits, and the top 3 bits
            // give 0 to 7 trait bytes that follow.
            int k = ( tVal = data[ i++ ] & 0xff ) & 7;
            enemyDir[ offset ] = ( byte )( k >> 0 );
            short flagBits = 2;
            if ( ( tVal & 8 ) != 0 ) {
                flagBits = 34;
            }
            if ( ( tVal & 0x10 ) != 0 ) {
                flagBits |= 0x40;
            }
            // When no tile is found, enemyRange and enemyPos keep whatever they held before.
            if ( ( k = lookupTile( attackX << 8, angleTable[ enemyDir[ offset ] ] ) ) != -1 ) {
                enemyRange[ offset ] = ( short )( ( k >> 8 ) - j );
                enemyPos[ offset ] = ( short )( k >> 8 );
            }
            int count = ( tVal & 0xe0 ) >> 5;
            // Element 0 stores the trait count, so the traits themselves start at index 1.
            enemyTraits[ offset ] = new byte[ count + 1 ];
            enemyTraits[ offset ][ 0 ] = ( byte )count;
            System.arraycopy( headerData, i, enemyTraits[ offset ], 1, count );
            i += count;
            int tKind = 0;
            // The first matching trait decides the kind: 19 or 20 give 1, 13 to 18 or -2 give 2,
            // otherwise 0.
            for ( k = 1; k <= count; k++ ) {
                byte trait;
                if ( ( trait = enemyTraits[ offset ][ k ] ) == 20 || trait == 19 ) {
                    tKind = 1;
                    break;
                }
                if ( ( trait >= 13 && trait <= 18 ) || trait == -2 ) {
                    tKind = 2;
                    break;
                }
            }
            enemyKind[ offset ] = ( byte )tKind;
            byte options;
            // Options byte: bit 0 sets flag 8, bit 1 means a power short follows, bit 2 sets flag
            // 1 and bit 3 sets flag 0x80.
            if ( ( ( options = headerData[ i++ ] ) & 1 ) == 1 ) {
                flagBits |= 8;
            }
            if ( ( options & 2 ) == 2 ) {
                short power = readShort( data, i );
                i += 2;
                enemyPower[ offset ] = power;
            }
            byte scoreByte = headerData[ i++ ];
            // The score byte is unsigned and scaled by 100, so 255 gives 25500, which still fits a
            // short.
            enemyScore[ offset ] = ( short )( ( scoreByte & 0xff ) * 100 );
            if ( ( options & 4 ) != 0 ) {
                flagBits |= 1;
            }
            if ( ( options & 8 ) != 0 ) {
                flagBits |= 0x80;
            }
            enemyFlags[ offset ] = flagBits;
        }
        return i;
    }

    /**
     * Each path record is three shorts, 6 bytes in all.
     */
    static final int readPaths( int offset ) {
        int j = offset;
        byte[] data = headerData;
        ruleCount = offset = data[ j++ ] & 0xff;
        for ( int rIndex = 0; rIndex < offset; rIndex++ ) {
            for ( int point = 0; point < 3; point++ ) {
                pathPoints[ rIndex ][ point ] = readShort( data, j );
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
            lastSoundTime = -1000000L;
        } catch ( Exception e ) {
        }
    }

    static final void handleKey( int key ) {
        if ( ( flags[ 26 ] ) || ( camera.speed == 0 ) )
            return;
        // The second key is handled with mode 29 and the first with mode 30.
        int j = 30;
        if ( key == 2048 ) {
            j = 29;
        }
        if ( key == gameState2 ) {
            boolean flag = false;
            // i < 0 covers tickCount having been reset below holdStart, and -1 means no press is
            // pending.
            int i = ( int )( tickCount - holdStart );
            // a second press within two ticks counts as a double press
            if ( holdStart == -1L || i < 0 || i > 2 ) {
                holdStart = tickCount;
            } else {
                if ( key == 1024 ) {
                    setState( 1 );
                    resetState();
                } else if ( key == 2048 ) {
                    handleFireKey( -1 );
                    finishRound();
                }
                resetState();
                holdStart = -1L;
            }
            return;
        }
        if ( activeTarget == 0 ) {
            boolean flag1 = false;
            if ( ( gameState2 & 0x2120 ) != 0 ) {
                if ( currentMode != 15 ) {
                    flag1 = true;
                }

            } else if ( ( gameState2 == 4 ) && ( actionPhase == 0 ) ) {
                if ( key == 1024 ) {
                    actionPhase = 3;
                } else {
                    actionPhase = 4;
                }
                comboTimer = 256;
            }
            if ( flag1 ) {
                actionIndex = 0;
                holdStart = tickCount;
                setState( key );
                if ( ( !bonus3 ) && ( camera.speed != 0x3100 ) ) {
                    camera.begin( playerX, 12544, camera.acceleration, false );
                }
                setMode( j, true, true, false, 0 );
                if ( key == 1024 ) {
                    addAction( 20 );

                } else {
                    startFlash( 0 );
                    addAction( 19 );
                }
                cameraSpeed = rankTable[ 0 ];
            }
        }
    }

    static final void addAction( int i ) {
        int j = 0;
        int k;
        for ( k = 0; k < 32; k++ ) {
            if ( actionQueue[ k ] == -1 ) {
                break;
            }
            if ( ( actionQueue[ k ] != 11 ) && ( actionQueue[ k ] != 0 ) ) {
                j++;
            }
        }

        // A full queue of 32 drops the new action silently.
        if ( k == 32 ) {
            return;
        }
        // The first action of a sequence clears the running cost and input. bonus2 is saved first
        // and put back, because resetInput may clear it.
        if ( !flags[ 30 ] ) {
            focusY = -1;
            int l = 0;
            if ( bonus2 > 0 ) {
                l = bonus2;
            }
            actionCost = 0;
            resetInput();
            if ( l != 0 ) {
                bonus2 = l;
                pieceCount = 0;
            }
            bonusType = -1;
            flags[ 30 ] = true;
        }
        actionQueue[ k ] = ( byte )i;

        // Actions 9, 10 and 11 never extend the combo. j counts the queued actions other than 0
        // and 11. For example, with two such actions queued the timer gets 3 and the cost adds
        // cellIndex[2]. The lookup is capped at index 3.
        if ( ( j != 0 ) && ( i != 11 ) && ( i != 9 ) && ( i != 10 ) ) {
            comboTimers[ 0 ] = baseTick;
            comboTimers[ 1 ] = ( 2 + j ) - 1;
            if ( j > 3 )
                j = 3;
            actionCost += cellIndex[ j ];
            if ( j == 1 ) {
                comboStats[ 3 ]++;
            }
        }
    }

    static final void shakeView( int offsetX, int offsetY, int distX, int distY, int intensity, int timeSpread ) {
        counters2[ 2 ] = offsetX + counters2[ 7 ];
        counters2[ 3 ] = offsetY;
        counters2[ 4 ] = distX;
        counters2[ 5 ] = distY;
        counters2[ 0 ] = 1;

        for ( int manager = 0; manager < 3; manager++ ) {
            // randomRange(0, 0) returns 0, so a zero timeSpread starts all three sprites together.
            int tOffset = randomRange( 0, timeSpread );
            for ( int m = 0; m < 2; m++ ) {
                // The jitter is added to the shared target, so it builds up from one sprite pair
                // to the next.
                counters2[ 4 + m ] += randomRange( -intensity, intensity );
                sideSprites[ manager ][ m ].begin( counters2[ 2 + m ], counters2[ 4 + m ], m * 0x7e00, true );
                sideSprites[ manager ][ m ].startTime += tOffset;
            }

        }
    }

    private static void initBuffers() {
        // 140 by 120 must match the wrap sizes used in drawBackground.
        bgImage = Image.createImage( 140, 120 );
        graphics = bgImage.getGraphics();
        loadedImages = new Image[ 3 ];
        fontData = new byte[ 32 ];
        mapKinds = new byte[ 256 ];
        itemTypes = new byte[ 256 ];
        groupY = new short[ 256 ];
        groupX = new short[ 256 ];
        hitX = new short[ 256 ];
        hitY = new short[ 256 ];
        mapTiles = new byte[ 600 ];
        hitDamage = new byte[ 600 ];
        cellFlags = new byte[ 54 ];
        pieceValues = new byte[ 36 ];
        counters = new byte[ 4 ];
        spriteX = new short[ 64 ];
        spriteY = new short[ 64 ];
        cellData2 = new byte[ 64 ];
        frameTable = new byte[ 64 ][];

        for ( int i = 0; i < 64; i++ ) {
            frameTable[ i ] = new byte[ 2 ];
        }

        drawOrder = new int[ 32 ];
        activeIndices = new short[ 32 ];

        // 24 rows matches the 24 enemy slots that readEnemies resets.
        pathPoints = new short[ 24 ][];

        for ( int i = 0; i < 24; i++ ) {
            pathPoints[ i ] = new short[ 3 ];
        }

        baseValues = new short[ 5 ];
        enemyAttack = new short[ 24 ];
        enemyRange = new short[ 24 ];
        enemyPos = new short[ 24 ];
        enemyDir = new byte[ 24 ];
        enemyLevel = new byte[ 24 ];
        enemyArmor = new byte[ 24 ];
        enemyDelay = new int[ 24 ];
        enemyKind = new byte[ 24 ];
        enemyFlags = new short[ 24 ];
        enemyTraits = new byte[ 24 ][];
        enemyPower = new int[ 24 ];
        enemyHp = new short[ 24 ];
        enemyTypes = new byte[ 24 ];
        enemyScore = new short[ 24 ];
        activeSlots = new byte[ 32 ];
        shortTable = new short[ 8 ];
        effectValues = new short[ 40 ];
        unlocked = new boolean[ 20 ];
        cellCache = new int[ 6 ];
    }

    /**
     * Actions are accepted only while gameState2 has bit 1 or bit 2 set. The newest action goes to
     * index 0 of the stack.
     */
    static final boolean pushAction( byte bIndex, int time ) {
        if ( ( gameState2 & 6 ) != 0 ) {
            if ( mode != -1 && mode <= 2 ) {
                if ( dialogScreen.speed < 0 ) {
                    nextAction = 15;
                    return false;
                }
            }
            // Action 7 waits for the clock animation to finish. In mode 39 it is turned into
            // action 8, unless action 8 is already running.
            if ( bIndex == 7 ) {
                if ( currentMode == 38 ) {
                    if ( animStep < clock.totalDuration() ) {
                        return false;
                    }
                    actionIndex = 0;
                } else if ( currentMode == 39 ) {
                    if ( animStep < clock.totalDuration() ) {
                        return false;
                    }
                    if ( actionIndex == 8 ) {
                        return false;
                    }
                    actionIndex = 0;
                    animStep = 0;
                    bIndex = 8;
                } else {
                    return false;
                }
            }
            // Action 5 is refused while one is already stacked or while the queue ends with action
            // 12.
            if ( bIndex == 5 ) {
                boolean flag = false;
                for ( int i = 0; i < actionStack.size(); i++ ) {
                    if ( ( (Byte) actionStack.elementAt( i ) ).byteValue() == 5 ) {
                        return false;
                    }
                }
                int i;
                for ( i = 0; i < 32; i++ ) {
                    if ( actionQueue[ i ] == -1 ) {
                        break;
                    }
                }
                if ( i > 0 && actionQueue[ i - 1 ] == 12 ) {
                    return false;
                }
            }
            actionStack.insertElementAt( new Byte( bIndex ), 0 );
            actionTime = -1;
            // actionTime stays -1 unless the item has flag bit 3.
            if ( ( itemFlags[ bIndex ] & 8 ) != 0 ) {
                actionTime = time;
            }
            return true;
        } else {
            return false;
        }
    }

    static final void drawClipped( int ix, int iy, int offset, int offset2, int semiWidth, int semiHeight ) {
        backBuffer.setClip( ix, iy, semiWidth, semiHeight );
        // Anchor 20 is TOP | LEFT.
        backBuffer.drawImage( bgImage, ix - offset, iy - offset2, 20 );
    }

    static final void drawBackground() {
        // Scroll values are 8.8 fixed point. For example, scrollX 0x3200 is 50 pixels, so offV =
        // 50, offV2 = 90 and offV3 = 50. The left piece shows image columns 50 to 139 and the
        // right piece shows columns 0 to 49.
        int offV = ( scrollX >> 8 ) % 140;
        int offH = ( scrollY >> 8 ) % 120;
        int offV2 = 140 - offV;
        int offV3 = 140 - offV2;
        int offH2 = 120 - offH;
        int offH3 = 120 - offH2;
        // The background moves at half the camera's x.
        int xPos = cameraX >> 1;
        int yPos = cameraY;
        if ( shaking ) {
            // A black bar of shakeY rows is filled at the unshifted top edge, so the shifted image
            // leaves no stale pixels there.
            if ( shakeY > 0 ) {
                backBuffer.setColor( 0 );
                backBuffer.setClip( 0, yPos, 128, shakeY );
                backBuffer.fillRect( 0, yPos, 128, shakeY );
            }
            if ( flags[ 2 ] ) {
                xPos -= shakeX;
            } else {
                xPos += shakeX;
                yPos += shakeY;
            }
        }
        // the tiled background wraps around, so it is drawn in four pieces
        drawClipped( xPos, yPos, offV, offH, offV2, offH2 );
        drawClipped( xPos, yPos + offH2, offV, 0, offV2, offH3 );
        drawClipped( xPos + offV2, yPos, 0, offH, offV3, offH2 );
        drawClipped( xPos + offV2, yPos + offH2, 0, 0, offV3, offH3 );
    }

    static final void initGame( boolean flag ) {
        // Tables and interpolators are allocated only on the first call. The rest of the method
        // resets per-round state on every call.
        if ( flag ) {
            accelValues = new byte[ 4 ];
            accelValues[ 0 ] = -5;
            accelValues[ 1 ] = -5;
            accelValues[ 2 ] = 5;
            accelValues[ 3 ] = -3;
            actionQueue = new byte[ 32 ];
            resetInput();
            arrowFlags = new byte[ 13 ];
            itemFlags = new byte[ 13 ];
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

            camera = new Interpolator();
            dialogScreen = new Interpolator();

            flags[ 18 + 1 ] = true;

            sideSprites = new Interpolator[ 3 ][];
            counters2 = new int[ 8 ];
            for ( int mode = 0; mode < 3; mode++ ) {
                sideSprites[ mode ] = new Interpolator[ 2 ];
                sideSprites[ mode ][ 0 ] = new Interpolator();
                sideSprites[ mode ][ 1 ] = new Interpolator();
            }

            bitmapPixels = animFrames[ 3 ];
        }
        camera.begin( 0x3c00, 0, 0, false );
        playerX = 0x3c00;
        curRow = 6;
        curBand = 3;
        gameState2 = 32;
        nextAction = -1;
        boardLevel = 0;
        setActiveSlot( 0 );

        flags[ 18 + 6 ] = false;
        shaking = false;
        actionCost = 0;
        lastScore2 = 0;
        messageTimer2 = -1;
        actionCost = 0;
        pieceCount = 0;
        bonus2 = 0;
        bonusType = -1;
        lastKeyTime = -1L;
        focusY = -1;
        flashTimer = -1;
        for ( int ruleIndex = 0; ruleIndex < 7; ruleIndex++ ) {
            comboStats[ ruleIndex ] = 0;
        }

        // Entry 6 starts at 10, unlike the other stats, so it is set after the loop.
        comboStats[ 6 ] = 10;
        flags[ 32 + 2 ] = false;
    }

    /**
     * When an action is refused, a retry is scheduled through actionPhase 5 with a short
     * comboTimer, but only if no phase is pending.
     */
    static final boolean canAct() {
        if ( canFire && ( gameState2 & 0xc8 ) == 0 ) {
            if ( gameState2 == 2 && enemyCount <= 2 ) {
                return false;
            } else if ( actionIndex == 0 ) {
                return true;
            } else if ( animStep >= clock.totalDuration() - 1 ) {
                return true;
            } else if ( actionPhase == 0 ) {
                actionPhase = 5;
                comboTimer = 4;
            }
        } else if ( gameState2 == 0x200 && actionPhase == 0 ) {
            actionPhase = 5;
            comboTimer = 2;
        }
        return false;
    }

    final static boolean canUse( int kind ) {
        if ( kind <= 0 ) {
            return false;
        } else if ( kind == 9 && gameState2 != 2 ) {
            return false;
        } else if ( gameState2 == 4 ) {
            return true;
        } else {
            int type = 0;
            int ct;
            if ( ( ct = dialogScreen.velocity ) != -10719 ) {
                if ( ct == -13325 ) {
                    type = 1;
                } else if ( ct <= -15833 ) {
                    type = 2;
                }
            }
            // Items with flag 0x20 map the type through armorDamage.
            if ( ( itemFlags[ kind ] & 0x20 ) != 0 ) {
                type = armorDamage[ type ];
            }
            // Use is refused only while the dialog is moving backwards and has travelled fewer
            // whole pixels than type.
            if ( ( dialogScreen.start - baseY ) >> 8 < type && dialogScreen.speed < 0 ) {
                return false;
            } else {
                return true;
            }
        }

    }

    static final void resetState() {
        resetInput();
        actionCost = 0;
        resetCombo();
        actionIndex = 0;
    }

    static final void handleSelect( boolean flag ) {
        int type = 3;
        int i = findIndexByCode( chosenLevel );
        int chosenType = counters[ 2 ];
        int chosenValue = getTileValue( chosenLevel );
        if ( flag && lastScore2 > chosenValue ) {
            if ( lastScore2 < 0 ) {
                lastScore2 = 0;
            }
            if ( lastScore2 > 65535 ) {
                lastScore2 = 65535;
            }
            // The score is clamped to 0..65535 and stored big-endian in two bytes. For example,
            // 1000 = 0x03E8 is stored as 3 and 0xE8. It is written only when it beats the stored
            // value.
            pieceValues[ i * 2 ] = ( byte )( ( lastScore2 & 0xff00 ) >> 8 );
            pieceValues[ i * 2 + 1 ] = ( byte )( lastScore2 & 0xff );
        }

        if ( flags[ 10 ] ) {
            if ( flag ) {
                dialogType = -5;
            }
            difficulty2 = 0;
            if ( lastScore2 > chosenValue ) {
                difficulty2 = 1;
                if ( flag ) {
                    dialogType = -4;
                }
            }
            if ( flag ) {
                flags[ 16 ] = false;
                writeRecords( true );
            }
        } else {
            if ( flags[ 16 ] || hasReached( currentSlot, slotCost[ chosenType ] ) ) {
                if ( flag ) {
                    type = 1;
                    // cellFlags holds 18 entries per type. 54 bytes give three types, and
                    // pieceValues holds 18 two-byte scores.
                    cellFlags[ i + chosenType * 18 ] |= 1;
                }
                difficulty2 = 1;
            } else {
                difficulty2 = 0;
            }
            if ( flag ) {
                flags[ 16 ] = false;
                writeRecords( true );
                dialogType = baseValues[ type ];
            }
        }
    }
}
