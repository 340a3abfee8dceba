// Level part of the data generator: builds /lw (ground and background tile groups, lane collision
// words, 18 level rows, 11 stage rows) and the level texts (string ids FIRST_TEXT and up).
// Placeholder levels: five flat lanes, a few blocks, ramps and coins, and a story chain
// 1..15 -> 100 -> 101 -> 102 -> 255 (end).
import java.io.ByteArrayOutputStream;

final class LevelData {
    /**
     * Text ids run in rows of three per level, so level index i owns ids 436 + 3i to 438 + 3i, and
     * index 17 ends at 489.
     */
    static final int FIRST_TEXT = 436;
    static final int SIZE = 25306;

    // Fixed offsets of /lw read by loadGraphicsData and readRecordTables.
    static final int WORDS = 13509;
    static final int SHAPES = 14445;
    static final int LEVELS = 14463;
    static final int STAGES = 20710;

    // Lane codes of ground rows 0..4 of every tile group; with the group top at 230 this gives
    // lane 8 at 230, 4 at 240, 6 at 250 (start lane), 10 at 260 and 14 at 270.
    static final int[] LANES = {8, 4, 6, 10, 14};
    static final int LANE_Y0 = 230;
    // Lane index (LANE_CODES order 5, 8, 4, 6, 10, 14) of the lanes used for pickups.
    static final int IDX_4 = 2, IDX_6 = 3, IDX_10 = 4;

    // Level codes in story order; each row links to the next, the last to 255 (end of story).
    static final int[] CODES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 100, 101, 102};

    static final String[] NAMES = {
        "First Push", "Lane Change", "Ramp School", "Harbour Road", "Old Town", "Market Lane",
        "Bridge Run", "Canal Street", "Station Hill", "Fast Track", "Rush Hour", "Night Ride",
        "Park Loop", "River Bend", "City Gate", "North Road", "Ice Yard", "Last Ride"
    };
    // First line of each intro; the leading digit is the message box animation.
    static final String[] HINTS = {
        "0Press right to push off and ride to the finish.",
        "1Press up or down to change lanes and pass the blocks.",
        "2Ride over a ramp to jump. Grab the coins in the air.",
        "0Watch for blocks and jump the ramps.",
        "1Coins add to your score.",
        "3Keep rolling to the finish line."
    };
    // Shared pass and fail texts, after the three texts of every level.
    static final int PASS_TEXT = FIRST_TEXT + 3 * CODES.length;
    /**
     * With 18 levels, PASS_TEXT is 436 + 54 = 490 and FAIL_TEXT is 491, just past the last level's
     * three texts.
     */
    static final int FAIL_TEXT = PASS_TEXT + 1;

    /**
     * Built during class initialisation, so CODES, NAMES and HINTS must be declared above it.
     * TEXTS[j] holds string id FIRST_TEXT + j.
     */
    static final String[] TEXTS = buildTexts();

    // Per level: name (also the intro head), intro line, "" (ends the intro); then pass, fail.
    static String[] buildTexts() {
        // 56 entries for 18 levels: three per level plus the pass and fail texts.
        String[] t = new String[3 * CODES.length + 2];
        for (int i = 0; i < CODES.length; i++) {
            t[3 * i] = NAMES[i];
            // The first three levels get their own hints, and later ones cycle through hints 3..5.
            // For example, i = 7 gives 3 + 7 % 3 = 4.
            t[3 * i + 1] = HINTS[i < 3 ? i : 3 + i % 3];
            t[3 * i + 2] = "";
        }
        t[PASS_TEXT - FIRST_TEXT] = "2Well done! On to the next ride.";
        t[FAIL_TEXT - FIRST_TEXT] = "3Not this time. Try again.";
        return t;
    }

    // Beat patterns, one beat every 60 px from x 120: P coin on lane 6, R ramp on lane 6 (with a
    // coin above its far end), B block on lane 6, S block on lane 4 with a coin on lane 10,
    // '-' nothing.
    static final String[] PATTERNS = {"PRPB-", "PBPRS-P", "RPBSPR-B", "BPRSPBPR-S"};
    /**
     * Beats fall at x 120, 180, 240 and so on; levelRow stops placing them past finish - 40.
     */
    static final int BEAT0 = 120, BEAT = 60;
    /**
     * BLOCK and RAMP are the type bytes of obstacle records, which are placed OBSTACLE_H px above
     * their lane's y.
     */
    static final int BLOCK = 1, RAMP = 2, OBSTACLE_H = 10;
    static final int COIN_DY = 14, AIR_COIN_DY = 30, COIN_SCORE = 5;
    // Level 2 is failed unless every counted coin (the one on lane 10 too) is collected; level 3
    // has two checkpoints before its first ramp, so its end offers the row choice (screen 6).
    static final int COIN_LEVEL = 2, CHECKPOINT_LEVEL = 3;

    // Stage k (1..11) is 50 + 10k tiles long (600 .. 1600 px).
    static int stageTiles(int k) {
        // k = 1 gives 60 tiles and k = 11 gives 160. The result is always a multiple of 10, which
        // stageRow divides by.
        return 50 + 10 * k;
    }

    // Stages 1 and 2 by turns, so that no story level takes much over 15 s to ride.
    static int stageOf(int level) {
        // level is an index into CODES, not a code. Indexes 0..3 give stages 1, 1, 2, 2; after
        // that, even indexes give 1 and odd ones give 2.
        return 1 + (level < 4 ? level / 2 : level % 2);
    }

    static byte[] build() {
        // The array is fresh, so the gaps after each region and the untouched SHAPES bytes stay
        // zero.
        byte[] out = new byte[SIZE];
        Buf b = new Buf();
        writeGroups(b);
        // Each region is built in its own Buf and copied to its fixed offset.
        place(out, b, 0, WORDS);
        b = new Buf();
        writeWords(b);
        place(out, b, WORDS, SHAPES);
        // SHAPES: 18 zero bytes (nothing reads the shape masks).
        b = new Buf();
        for (int i = 0; i < CODES.length; i++) {
            b.block(levelRow(i));
        }
        place(out, b, LEVELS, STAGES);
        b = new Buf();
        for (int k = 1; k <= 11; k++) {
            b.block(stageRow(k));
        }
        place(out, b, STAGES, SIZE);
        return out;
    }

    static void place(byte[] out, Buf b, int at, int limit) {
        // limit is the next region's offset; a longer region would overwrite the start of that
        // region.
        if (at + b.size() > limit) {
            throw new IllegalStateException("/lw region at " + at + " overflows " + limit);
        }
        System.arraycopy(b.toByteArray(), 0, out, at, b.size());
    }

    // 79 tile records (ground groups) then 85 object records (background panels).
    static void writeGroups(Buf b) {
        // Ground groups 0 and 1: 10 x 5 cells, row r is collision tile r + 1 (lane LANES[r]);
        // terrain ids 0..4 (plain) and 5..9 (striped every other column).
        for (int t = 0; t < 79; t++) {
            // Only groups 0 and 1 hold cells. The other 77 are written as width 0, height 0 with
            // nothing after.
            if (t > 1) {
                b.u8(0).u8(0);
                continue;
            }
            // Width 10, then height 5, then 50 terrain ids and 50 collision tile numbers, each row
            // by row.
            b.u8(10).u8(5);
            for (int r = 0; r < 5; r++) {
                for (int c = 0; c < 10; c++) {
                    // In group 1, row 2 gets 2 in even columns and 7 in odd ones.
                    b.u8(t == 0 || (c & 1) == 0 ? r : 5 + r);
                }
            }
            for (int r = 0; r < 5; r++) {
                for (int c = 0; c < 10; c++) {
                    // Tile r + 1 is the writeWords tile for lane LANES[r]; for example, row 2 uses
                    // tile 3, lane 6.
                    b.u8(r + 1);
                }
            }
        }
        // Panels 0 and 1: 10 x 8 background cells above y 230; id = row * 4 + column pattern
        // (ids 0..31), panel 1 shifts the pattern.
        for (int o = 0; o < 85; o++) {
            if (o > 1) {
                b.u8(0).u8(0);
                continue;
            }
            // The zero mask after the ids takes 1 + ((n - 1) >> 2) bytes, that is n / 4 rounded
            // up: 20 bytes for 80 cells.
            int cols = 10, rows = 8, n = cols * rows;
            b.u8(cols).u8(rows);
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // Row 2, column 3 gives 8 + 3 = 11 in panel 0 and 8 + (3 + 2) % 4 = 9 in panel
                    // 1.
                    b.u8(r * 4 + (c + o * 2) % 4);
                }
            }
            for (int m = 0; m < 1 + ((n - 1) >> 2); m++) {
                b.u8(0);
            }
        }
    }

    // 117 collision tiles x 4 quadrant words; tiles 1..5 = lanes 8, 4, 6, 10, 14, surface kind 1.
    static void writeWords(Buf b) {
        for (int tile = 0; tile < 117; tile++) {
            // The lane code goes in bits 6..9 and a 1 in bit 10, since shifts bind tighter than |.
            // Tile 3 (lane 6) gives 384 | 1024 = 1408, and every other tile, tile 0 included, gets
            // 0.
            int word = tile >= 1 && tile <= 5 ? LANES[tile - 1] << 6 | 1 << 10 : 0;
            for (int q = 0; q < 4; q++) {
                // The same word is written for all four quadrants, 8 bytes per tile.
                b.s16(word);
            }
        }
    }

    /**
     * Code 6 is row 2, so it maps to 230 + 20 = 250. A code that is not in LANES throws.
     */
    static int laneY(int code) {
        for (int r = 0; r < LANES.length; r++) {
            if (LANES[r] == code) {
                return LANE_Y0 + 10 * r;
            }
        }
        throw new IllegalArgumentException("lane " + code);
    }

    // Stage row: key, no icons, ground groups (0 and 1 alternating), panels (0 and 1).
    static byte[] stageRow(int k) {
        // One ground group spans 10 tiles, so stage 1 has 6 groups and stage 11 has 16.
        int groups = stageTiles(k) / 10;
        Buf b = new Buf();
        b.u8(k).u8(0);
        b.u8(groups);
        for (int g = 0; g < groups; g++) {
            // Ground ids run 0, 0, 1, 0, 0, 1, so every third group is the striped one.
            b.u8(g % 3 == 2 ? 1 : 0);
        }
        // There are as many panels as ground groups. Each panel entry is an id (0 and 1 by turns)
        // followed by a 0 byte.
        b.u8(groups);
        for (int g = 0; g < groups; g++) {
            b.u8(g & 1).u8(0);
        }
        return b.toByteArray();
    }

    // Level row: code, stage, next code, name, respawn paths, pickups, header, obstacles.
    static byte[] levelRow(int i) {
        // Rows are 600 px wide in stage 1 and 700 in stage 2. The finish sits 200 px before the
        // end, and beats stop 40 px before the finish (x 360 at most in stage 1).
        int width = stageTiles(stageOf(i)) * 10;
        int finish = width - 200;
        String pattern = PATTERNS[i % PATTERNS.length];
        Buf coins = new Buf(), moves = new Buf();
        int coinCount = 0, moveCount = 0;
        // Holds each block's x for the respawn paths. The hazardCount < 23 test below keeps writes
        // inside the array.
        int[] hazards = new int[24];
        int hazardCount = 0;
        char last = '-';
        if (CODES[i] == CHECKPOINT_LEVEL) {
            // The checkpoints at x 80 and 100 come before any beat, since beats start at 120. They
            // add to the pickup count that may not exceed 24.
            coinCount += checkpoint(coins, 80) + checkpoint(coins, 100);
        }
        for (int beat = 0, x = BEAT0; x <= finish - 40; beat++, x += BEAT) {
            char kind = pattern.charAt(beat % pattern.length());
            // last stores the kind after this swap, so a B right after R becomes a coin and the
            // next beat is compared against 'P'.
            if (kind == 'B' && last == 'R') {
                // no block where a ramp jump lands
                kind = 'P';
            }
            last = kind;
            if (kind == 'P') {
                coinCount += coin(coins, x, COIN_DY, IDX_6);
            } else if (kind == 'R') {
                move(moves, x, laneY(6) - OBSTACLE_H, RAMP);
                moveCount++;
                coinCount += coin(coins, x + 50, AIR_COIN_DY, IDX_6);
            } else if ((kind == 'B' || kind == 'S') && hazardCount < 23) {
                move(moves, x, laneY(kind == 'B' ? 6 : 4) - OBSTACLE_H, BLOCK);
                moveCount++;
                hazards[hazardCount++] = x;
                if (kind == 'S') {
                    coinCount += coin(coins, x, COIN_DY, IDX_10);
                }
            }
        }
        if (coinCount > 24) {
            throw new IllegalStateException("too many pickups in level " + CODES[i]);
        }
        Buf b = new Buf();
        // Code, stage, then the next code in story order; the row for code 102 points to 255.
        b.u8(CODES[i]).u8(stageOf(i)).u8(i + 1 < CODES.length ? CODES[i + 1] : 255);
        b.s16(FIRST_TEXT + 3 * i);
        // Respawn paths: a crash from 30 px before a block on respawns 20 px past it, on lane 6.
        b.u8(hazardCount + 1);
        // Trace for index 0, with one block at 300: the paths are (0, 269, 60) and (270, 600,
        // 320), so a crash at x 280 respawns at 320.
        int from = 0, respawn = 60;
        for (int h = 0; h < hazardCount; h++) {
            // Each path ends 1 px before the next starts, so the paths cover 0..width without
            // overlap.
            b.s16(from).s16(hazards[h] - 31).s16(respawn);
            from = hazards[h] - 30;
            respawn = hazards[h] + 20;
        }
        b.s16(from).s16(width).s16(respawn);
        b.u8(coinCount).add(coins);
        // Header: intro text, score needed per difficulty (0), counted coins needed (all of
        // them in COIN_LEVEL, else 0), pass and fail texts.
        b.s16(FIRST_TEXT + 3 * i).s16(0).s16(0).s16(0).u8(CODES[i] == COIN_LEVEL ? coinCount : 0)
                .s16(PASS_TEXT).s16(FAIL_TEXT);
        // Obstacle records come in x order, 5 bytes each.
        b.u8(moveCount).add(moves);
        return b.toByteArray();
    }

    // Counted coin, no condition, no options: x, dy, lane index | counted flag, options, score.
    static int coin(Buf b, int x, int dy, int lane) {
        // Six bytes. The counted flag is bit 3 of the lane byte, so lane index 3 is written as 11.
        b.s16(x).u8(dy).u8(lane | 8).u8(0).u8(COIN_SCORE);
        return 1;
    }

    // Checkpoint (options bit 0), not counted, no score, on lane 6 where the rider rolls.
    static int checkpoint(Buf b, int x) {
        // Same six-byte layout as coin, but the lane byte lacks bit 3 and the options byte is 1.
        b.s16(x).u8(COIN_DY).u8(IDX_6).u8(1).u8(0);
        return 1;
    }

    static void move(Buf b, int x, int y, int type) {
        // y is OBSTACLE_H above the lane's y, for example 240 on lane 6.
        b.s16(x).s16(y).u8(type);
    }

    // Little-endian byte writer.
    static final class Buf extends ByteArrayOutputStream {
        Buf u8(int v) {
            write(v & 0xff);
            return this;
        }

        Buf s16(int v) {
            // Low byte first. Bits above 16 are dropped, and -1 writes 0xFF 0xFF.
            return u8(v).u8(v >> 8);
        }

        Buf add(Buf other) {
            // Copies only the count bytes written to other, not its whole backing array.
            write(other.buf, 0, other.count);
            return this;
        }

        // Length-prefixed block for readRecordTables (the length counts its own 2 bytes).
        Buf block(byte[] data) {
            // For example, a 30-byte row gets the prefix 32.
            s16(data.length + 2);
            write(data, 0, data.length);
            return this;
        }
    }
}
