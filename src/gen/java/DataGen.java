// Build-time generator of the game's packed resources: writes /dt, /mm, /sk, /ts and /obj (and /lw
// from LevelData) into the directory given as args[0]. The art is placeholder (flat colours, simple
// outlines, glyphs rendered from a plain Java font), the sounds are short generated MIDI files, and
// the string table holds the texts 0..435 below plus LevelData.TEXTS from 436 on.
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds each packed resource in memory and writes it only if its length equals the size given in
 * main. Every builder appends to a Buf and zero-pads up to fixed offsets, throwing as soon as a
 * section outgrows its slot. Pictures are grids of palette indices in Img, which png encodes as
 * indexed PNGs. png searches palette size, bit depth and Deflater level until a file hits a
 * requested length, then fills any gap with a padding chunk. Animations go through Sheet: slice
 * and part add records, frame groups them into slots, group strings frames with durations, and
 * bytes emits the tables followed by the PNGs. Texts come from texts(), where put refuses
 * overlapping ids, and sounds come from midi, which drops notes until a file of the exact size can
 * be built.
 */
public final class DataGen {

    // Colours (RGB).
    static final int BLACK = 0x000000, WHITE = 0xffffff, RED = 0xff0000, YELLOW = 0xffff00, GREY = 0x979797;
    static final int NAVY = 0x113377, SKY = 0x8cc8f0, CLOUD = 0xf4f8ff, GRASS = 0x3ca03c, DIRT = 0x8a5a2b;
    static final int DARK_DIRT = 0x6a4220, STONE = 0x9a9a9a, DARK = 0x404040, BROWN = 0x5a3a1a, SKIN = 0xf0c090;
    static final int BLUE = 0x2050c0, ORANGE = 0xff8020, GREEN = 0x208020, SNOW = 0xf0f0f0, ROCK = 0x707888;

    /**
     * Exact byte length of each MIDI file, in the order buildDt appends them. They sum to 10581,
     * exactly the room between offset 9054 and the 19635 bytes main demands for /dt.
     */
    static final int[] SOUND_SIZES = {126, 127, 141, 292, 210, 210, 1738, 2148, 1452, 269, 1084, 2784};
    // Glyph groups of the font: letters, digits, then this punctuation (as renderString maps them).
    static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:!?'-/()%+&\"";

    /**
     * Each buffer is finished before write checks it, so a size mismatch throws before that file
     * is opened; files written earlier in this sequence stay on disk.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        write(dir, "dt", buildDt(), 19635);
        write(dir, "lw", LevelData.build(), 25306);
        write(dir, "sk", buildSk(), 9436);
        write(dir, "ts", buildTs(), 13853);
        write(dir, "obj", buildObj(), 13910);
        write(dir, "mm", buildMm(), 11704);
    }

    static void write(File dir, String name, byte[] data, int size) throws IOException {
        // The check comes before the FileOutputStream is opened, so a wrong length never creates
        // or truncates the target file.
        if (data.length != size) {
            throw new IllegalStateException(name + ": " + data.length + " bytes, expected " + size);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    // ---------------------------------------------------------------- /dt

    static byte[] buildDt() {
        Buf b = new Buf();
        // Index 1 is the face colour and index 2 the shadow. The shadow pass, offset two pixels
        // right and down, is drawn first so the face pass overwrites it wherever they overlap.
        Img title = new Img(106, 30, BLACK, 0xffc000, 0xa02000);
        title.text("GAME", new Font(Font.SANS_SERIF, Font.BOLD, 26), 9, 26, 2);
        title.text("GAME", new Font(Font.SANS_SERIF, Font.BOLD, 26), 7, 24, 1);
        // The title PNG must be exactly 670 bytes, because the menu tables start right after it.
        b.bytes(png(title, null, 670));
        // Menu tables dataTables[0..5], each with a 2-byte length.
        byte[] pages = {
            10, 6, 11, 12, 14, 20, 16, 5,  // 1: pause menu
            3, 4, 16, 17, 18, 19,          // 2: options (sound, tutorial, difficulty, reset)
            21, 0,                         // 3: level select (items come from the levels)
            22, 3, 1, 24, 14,              // 4: after a level from the level select
            26, 2, 27, 28,                 // 5: confirmation
            29, 2, 11, 14};                // 6: after a story level
        // Each page in pages is a title text id, an item count, then that many item ids. Page 1 is
        // title 10 with 6 items (11, 12, 14, 20, 16, 5), page 3 is title 21 with none, 29 bytes in
        // all. points has 21 values, as many as the trick names stored from text 366.
        byte[] points = {10, 20, 20, 25, 25, 30, 15, 15, 40, 40, 50, 10, 30, 5, 10, 15, 20, 25, 30, 20, 25};
        // Both hold 72 entries, like the 72 cell groups of obstacleSheet, where cell 1 is the
        // block and cell 2 the ramp; only those two entries get flags other than 0x40.
        byte[] multipliers = new byte[72];
        byte[] cellFlags = new byte[72];
        for (int i = 0; i < 72; i++) {
            multipliers[i] = 1;
            cellFlags[i] = (byte) (i == 1 ? 0x10 : i == 2 ? 0x02 : 0x40);
        }
        // Table 0 lists text ids 0, 1, 3, 20, 4, 5: Play, Levels, Options, Help, Credits and Exit
        // in the string table.
        byte[][] tables = {{0, 1, 3, 20, 4, 5}, {4, 5, 6}, pages, points, multipliers, cellFlags};
        // Each table is written as a le16 length and its bytes: 8 + 5 + 31 + 23 + 74 + 74 = 215
        // bytes, ending at 885, inside the 924 limit.
        for (byte[] t : tables) {
            b.le16(t.length).bytes(t);
        }
        // padTo only appends and never trims, so an overflow must be caught before it; the string
        // table has to start exactly at 924.
        if (b.size() > 924) {
            throw new IllegalStateException("menu tables too long");
        }
        b.padTo(924);
        // String table: count, lengths, then one byte per character.
        String[] texts = texts();
        int n = texts.length;
        b.le16(n);
        int total = 0;
        for (String s : texts) {
            b.le16(s.length());
            total += s.length();
        }
        // The table must end by 9054, where the sounds begin. 924 + 2 (count) + 2n (lengths) +
        // total <= 9054 gives total <= 8128 - 2n. Each character takes one byte, b keeping its low
        // 8 bits.
        if (total > 8128 - 2 * n) {
            throw new IllegalStateException("texts: " + total + " bytes, room for " + (8128 - 2 * n));
        }
        for (String s : texts) {
            for (int i = 0; i < s.length(); i++) {
                b.b(s.charAt(i));
            }
        }
        // The sounds follow back to back with no length prefix, so each midi result must match its
        // SOUND_SIZES entry exactly.
        b.padTo(9054);
        for (int k = 0; k < SOUND_SIZES.length; k++) {
            b.bytes(midi(k, SOUND_SIZES[k]));
        }
        return b.toByteArray();
    }

    // A Standard MIDI File (format 0) of exactly size bytes: a short tune, padded with a text event.
    static byte[] midi(int k, int size) {
        // Starts with as many 8-byte notes as the size allows and drops one at a time until a
        // padding text event fills the rest exactly; it throws if even one note fails. Example k =
        // 0, size 126: 10 notes give a 90-byte body, rest = 126 - 22 - 90 - 4 = 10, pad = 6.
        for (int notes = Math.min(160, (size - 40) / 8); notes >= 1; notes--) {
            Buf t = new Buf();
            t.b(0).b(0xff).b(0x51).b(3).b(0x07).b(0xa1).b(0x20);  // tempo 120
            t.b(0).b(0xc0).b(k < 6 || k == 9 ? 80 : 0);          // lead for effects, piano for music
            int[] scale = {0, 2, 4, 7, 9, 12, 14, 16};
            for (int i = 0; i < notes; i++) {
                // Walks the eight semitone offsets above note 60 with stride k + 3, plus one extra
                // step every four notes. For k = 0, i = 5 the index is (15 + 1) % 8 = 0, note 60.
                int note = 60 + scale[(i * (k + 3) + i / 4) % scale.length];
                int len = notes < 8 ? 12 : 24;
                // Note-on at delta 0, then note-off after len ticks: 8 bytes per note.
                t.b(0).b(0x90).b(note).b(100).b(len).b(0x80).b(note).b(0);
            }
            // rest is what remains for the text event after the 14-byte MThd, the 8-byte MTrk
            // header and the 4-byte end-of-track. The event spends delta, FF and 01 plus a length
            // of one variable-length byte below 128 or two from 128 on, so pad is rest - 4 or rest
            // - 5.
            int rest = size - 22 - t.size() - 4;
            int pad = rest - 4;
            // With rest = 132 neither form fits. pad 128 needs a two-byte length, but rest - 5 =
            // 127 calls for a one-byte one, so one note fewer is tried.
            if (pad >= 128) {
                pad = rest - 5;
                if (pad < 128) {
                    continue;
                }
            }
            if (pad < 0) {
                continue;
            }
            t.b(0).b(0xff).b(0x01);
            if (pad >= 128) {
                // High seven bits with the continuation bit set, then the low seven bits below.
                // The sizes in SOUND_SIZES keep pad far under the two-byte limit of 16384.
                t.b(0x80 | pad >> 7);
            }
            t.b(pad & 0x7f);
            for (int i = 0; i < pad; i++) {
                t.b(' ');
            }
            t.b(0).b(0xff).b(0x2f).b(0);
            Buf m = new Buf();
            // Format 0, one track, 96 ticks per quarter note, in SMF's big-endian fields.
            m.ascii("MThd").be32(6).be16(0).be16(1).be16(96);
            m.ascii("MTrk").be32(t.size()).bytes(t.toByteArray());
            // The size is taken from the built bytes, so any mismatch with the arithmetic above
            // leads to another iteration instead of a wrong file.
            if (m.size() == size) {
                return m.toByteArray();
            }
        }
        throw new IllegalStateException("sound " + k);
    }

    // ---------------------------------------------------------------- /mm

    static byte[] buildMm() {
        Buf b = new Buf();
        Font small = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
        // fontImage (not drawn by the game): the glyph set on one sheet.
        Img sheet = new Img(128, 32, BLACK, WHITE);
        // Three rows of glyphs with baselines 9, 19 and 29. Each PNG in /mm has a le16 length
        // prefix equal to the exact size asked of png.
        sheet.text(GLYPHS.substring(0, 20), small, 1, 9, 1);
        sheet.text(GLYPHS.substring(20, 40), small, 1, 19, 1);
        sheet.text(GLYPHS.substring(40), small, 1, 29, 1);
        // The font sheet ends at 2 + 3381 = 3383, the logo at 3586 and the bar at 3737;
        // padTo(3860) then fixes where the ghost sheet starts.
        b.le16(3381).bytes(png(sheet, null, 3381));
        // makerLogoImage: the maker's logo on the logo screen.
        Img maker = new Img(48, 16, BLACK, 0x40a0ff, WHITE);
        maker.rect(0, 0, 48, 16, 1);
        maker.text("GD", new Font(Font.SANS_SERIF, Font.BOLD, 13), 14, 13, 2);
        b.le16(201).bytes(png(maker, null, 201));
        // backImage: one row of the main menu bar.
        Img bar = new Img(128, 1, BLACK, NAVY, 0x3060c0);
        bar.fill(0, 0, 128, 1, 1);
        // Navy across all 128 columns, with a lighter band over columns 30 to 97.
        bar.fill(30, 0, 68, 1, 2);
        b.le16(149).bytes(png(bar, null, 149));
        b.padTo(3860);
        b.bytes(ghostSheet());
        // The later sheets also have fixed starts (4249, 6246, 8887), so each is checked against
        // the next start before padding.
        if (b.size() > 4249) {
            throw new IllegalStateException("ghost sheet too long");
        }
        b.padTo(4249);
        b.bytes(fontSheet());
        if (b.size() > 6246) {
            throw new IllegalStateException("font sheet too long");
        }
        b.padTo(6246);
        b.bytes(cursorSheet());
        if (b.size() > 8887) {
            throw new IllegalStateException("cursor sheet too long");
        }
        b.padTo(8887);
        // hudImage: the HUD strip behind the score.
        Img hud = new Img(128, 22, BLACK, NAVY, 0x3060c0, WHITE);
        // Later fills overwrite earlier ones: body in index 1, bottom two rows in index 2, top row
        // in index 3.
        hud.fill(0, 0, 128, 22, 1);
        hud.fill(0, 20, 128, 2, 2);
        hud.fill(0, 0, 128, 1, 3);
        // From 8887 the tail takes 355 + 974 + 1116 + 125 + 125 + 122 = 2817 bytes, ending at
        // 11704, the length main checks for /mm.
        b.le16(353).bytes(png(hud, null, 353));
        b.le16(972).bytes(png(portrait(1), null, 972));
        b.le16(1114).bytes(png(portrait(2), null, 1114));
        b.le16(123).bytes(png(arrow(5, 7, true), null, 123));
        b.le16(123).bytes(png(arrow(5, 7, false), null, 123));
        b.le16(120).bytes(png(arrow(7, 7, true), null, 120));
        return b.toByteArray();
    }

    // Menu bar arrows: a filled triangle pointing right or left.
    static Img arrow(int w, int h, boolean right) {
        Img im = new Img(w, h, BLACK, WHITE);
        for (int y = 0; y < h; y++) {
            // Row y gets min(y, h - 1 - y) + 1 pixels from the base edge: for h = 7 that is 1, 2,
            // 3, 4, 3, 2, 1, with the tip on the middle row.
            int len = Math.min(y, h - 1 - y) + 1;
            for (int x = 0; x < len && x < w; x++) {
                im.set(right ? x : w - 1 - x, y, 1);
            }
        }
        return im;
    }

    // Portrait of a world (1 = city, 2 = mountains) for the level screens: 96x47.
    static Img portrait(int set) {
        Img tiles = tileSet(set);
        // Uses the tile set's palette array, so blit copies tile indices across unchanged.
        Img im = new Img(96, 47, tiles.pal);
        int[] row = set == 1 ? new int[]{4, 5, 6, 9, 4, 10, 6, 5, 11, 4} : new int[]{5, 4, 4, 6, 8, 5, 4, 6, 9, 8};
        // A 10x5 grid of 10-px tiles covers 100x50, so set clips the last column and rows to
        // 96x47.
        for (int cy = 0; cy < 5; cy++) {
            for (int cx = 0; cx < 10; cx++) {
                // Rows 0 and 1 are sky, except tile 1 at columns 1, 5 and 9 of row 0. Rows 3 and 4
                // take their tiles from row, shifted by cy so the two rows differ.
                int t = cy < 2 ? (cx % 4 == 1 && cy == 0 ? 1 : 0) : row[(cx + cy) % 10];
                // Row 2 is all roof tiles (8) for the city; for the mountains it has snow (7) at
                // every third column with sky between.
                if (cy == 2 && set == 1) {
                    t = 8;
                } else if (cy == 2) {
                    t = cx % 3 == 0 ? 7 : 0;
                }
                im.blit(tiles, (t % 16) * 10, (t / 16) * 10, 10, 10, cx * 10, cy * 10);
            }
        }
        // color finds DARK in the shared palette and throws if it is absent; the border is drawn
        // last so it covers the tiles.
        im.rect(0, 0, 96, 47, im.color(DARK));
        return im;
    }

    // largeDigitSprite: large digits 0..9 (5 px apart) and the HUD trick icon (group 10).
    static byte[] ghostSheet() {
        Img im = new Img(80, 9, BLACK, YELLOW);
        Sheet s = new Sheet();
        // o = 0 makes the outline pass write the transparent index, so these digits have no
        // visible outline, but the widths still count the two border columns.
        int[] widths = glyphStrip(im, "0123456789", new Font(Font.MONOSPACED, Font.BOLD, 9), 0, 1, 0);
        int x = 0;
        for (int d = 0; d < 10; d++) {
            // One frame per digit, duration 8; the -1, -1 offset cancels the one-pixel border
            // glyphStrip leaves at left and top.
            s.group(s.frame(s.slice(0, x, 0, widths[d], 9), -1, -1), 8);
            x += widths[d];
        }
        // A star for the trick score.
        int star = x;
        // A plus sign, 7 px each way and centred at (star + 3, 4), thickened by the 3x3 square
        // below.
        for (int i = 0; i < 7; i++) {
            im.set(star + 3, i + 1, 1);
            im.set(star + i, 4, 1);
        }
        im.fill(star + 2, 3, 3, 3, 1);
        s.group(s.frame(s.slice(0, star, 0, 7, 9), 0, -1), 8);
        // With exact = -1, png takes its first candidate: the smallest depth that holds two
        // colours, at level 9.
        return s.bytes(png(im, null, -1));
    }

    // fontSprite: the text font, one glyph per group, four palettes (white, red, yellow,
    // grey text), each glyph outlined dark. The slice sits at (-2, -1) so that renderString's
    // advance (maxX + 1) lets neighbouring outlines share a column.
    static byte[] fontSheet() {
        Img im = new Img(200, 27, BLACK, WHITE, NAVY);
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
        Sheet s = new Sheet();
        int x = 0, y = 0;
        for (int g = 0; g < GLYPHS.length(); g++) {
            String c = GLYPHS.substring(g, g + 1);
            // Each glyph is rendered alone in a 12x9 scratch image and then copied in, so one
            // glyph's outline pass never touches another glyph.
            Img one = new Img(12, 9, im.pal);
            int w = glyphStrip(one, c, font, 0, 1, 2)[0];
            // Wraps to a new 9-px row when the next glyph would cross 200 px; the 27-px height has
            // room for three rows.
            if (x + w > im.w) {
                x = 0;
                y += 9;
            }
            im.blit(one, 0, 0, w, 9, x, y);
            s.group(s.frame(s.slice(0, x, y, w, 9), -2, -1), 8);
            x += w;
        }
        // Every palette keeps index 0 black (transparent through tRNS), index 1 the text colour
        // and index 2 a darker outline. The first palette also becomes PLTE.
        int[][] palettes = {{BLACK, WHITE, NAVY}, {BLACK, RED, 0x400000}, {BLACK, YELLOW, 0x403000}, {BLACK, GREY, 0x202020}};
        return s.bytes(png(im, palettes, -1));
    }

    // Renders the characters of text one after another into im at (x0, 0) with colour index c and
    // a one-pixel outline of index o; returns each glyph's width including the outline. Glyphs are
    // cut to their ink, so a glyph's body starts one pixel in from its left and top edge.
    static int[] glyphStrip(Img im, String text, Font font, int x0, int c, int o) {
        int[] widths = new int[text.length()];
        int x = x0;
        for (int i = 0; i < text.length(); i++) {
            // Draws at x = 1 with baseline 9 into a 14x12 mask, leaving a margin for the outline.
            boolean[][] ink = render(text.substring(i, i + 1), font, 14, 12, 1, 9);
            // left and right are the outermost ink columns in any row. w adds one outline column
            // per side: ink in columns 2..6 gives w = 5 + 2 = 7.
            int left = 14, right = -1;
            for (int px = 0; px < 14; px++) {
                for (int py = 0; py < 12; py++) {
                    if (ink[py][px]) {
                        left = Math.min(left, px);
                        right = Math.max(right, px);
                    }
                }
            }
            int w = right - left + 1 + 2;
            // Caps run from row 2 to row 8 of the render; rows 1..9 (with descenders) make the cell.
            for (int py = 1; py < 10; py++) {
                for (int px = left; px <= right; px++) {
                    if (ink[py][px]) {
                        // Each ink pixel marks itself and its four direct neighbours (dx == 0 ||
                        // dy == 0 drops the diagonals), but only where the target is still index
                        // 0. get returns -1 off the image, so those positions are skipped.
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                // Mask column px maps to x + (px - left) + 1 and mask row py to py
                                // - 1, so the outline can reach column x and row 0.
                                int tx = x + px - left + 1 + dx, ty = py - 1 + dy;
                                if ((dx == 0 || dy == 0) && ty >= 0 && ty < im.h && im.get(tx, ty) == 0) {
                                    im.set(tx, ty, o);
                                }
                            }
                        }
                    }
                }
            }
            // The body is painted after the whole outline, so within a glyph the ink always wins.
            for (int py = 1; py < 10; py++) {
                for (int px = left; px <= right; px++) {
                    if (ink[py][px] && py - 1 < im.h) {
                        im.set(x + px - left + 1, py - 1, c);
                    }
                }
            }
            widths[i] = w;
            x += w;
        }
        return widths;
    }

    // dialogSprite: the animated face in the corner of message boxes, groups 0..9, 5 images.
    static byte[] cursorSheet() {
        Sheet s = new Sheet();
        int[] shirts = {RED, BLUE, GREEN, ORANGE, 0x8030a0};
        byte[][] pngs = new byte[5][];
        for (int i = 0; i < 5; i++) {
            // The faces are identical except for the shirt colour, index 3, in the bottom three
            // rows.
            Img im = new Img(12, 12, BLACK, SKIN, DARK, shirts[i]);
            im.fill(0, 9, 12, 3, 3);
            im.oval(2, 1, 8, 9, 1);
            im.fill(4, 4, 1, 2, 2);
            im.fill(7, 4, 1, 2, 2);
            im.fill(4, 7, 4, 1, 2);
            pngs[i] = png(im, null, -1);
        }
        for (int g = 0; g < 10; g++) {
            // Group g uses image g % 5, so groups 5..9 repeat the faces of 0..4. Both frames share
            // one slice and differ only in y (-13, -12), so alternating every 6 ticks bobs the
            // face one pixel; -6 centres the 12-px width.
            int slice = s.slice(g % 5, 0, 0, 12, 12);
            int up = s.frame(slice, -6, -13);
            int down = s.frame(slice, -6, -12);
            s.group(up, 6, down, 6);
        }
        return s.bytes(pngs);
    }

    // ---------------------------------------------------------------- /sk

    static byte[] buildSk() {
        Buf b = new Buf();
        // Rider: 8 poses of 12x20 per image, feet at the origin; image 1 has another shirt.
        Sheet s = new Sheet();
        byte[] img0 = png(riderPoses(RED), null, -1);
        byte[] img1 = png(riderPoses(BLUE), null, -1);
        int[] frames = new int[16];
        for (int p = 0; p < 8; p++) {
            // frames[0..7] are the poses from image 0 and frames[8..15] the same poses from image
            // 1, each offset so the origin sits at the bottom centre.
            frames[p] = s.frame(s.slice(0, p * 12, 0, 12, 20), -6, -20);
            frames[p + 8] = s.frame(s.slice(1, p * 12, 0, 12, 20), -6, -20);
        }
        // The landings (groups 13 and 14) last 8 frames: state 256 holds the rider until they end.
        // The tricks (groups 31 to 42) last 6 frames, so one started early in a jump ends before
        // the landing, which crashes a trick still running.
        for (int g = 0; g < 47; g++) {
            // Every entry lasts 2: 16 entries run 32 ticks, group 45 runs 40, groups 13 and 14 run
            // 8, and groups 31..42 run 6.
            int count = g == 45 ? 20 : g == 13 || g == 14 ? 4 : g >= 31 && g <= 42 ? 3 : 16;
            int[] entries = new int[count * 2];
            for (int i = 0; i < count; i++) {
                // Groups 0..7 show each pose twice, starting at pose g; later groups advance one
                // pose per entry (g = 3, i = 5 gives pose 5). Only group 46 takes frames from
                // image 1.
                int pose = g < 8 ? (g + i / 2) % 8 : (g + i) % 8;
                entries[2 * i] = frames[pose + (g == 46 ? 8 : 0)];
                entries[2 * i + 1] = 2;
            }
            s.group(entries);
        }
        b.bytes(s.bytes(img0, img1));
        if (b.size() > 9099) {
            throw new IllegalStateException("rider sheet too long");
        }
        b.padTo(9099);
        // Shadows: groups 0..8 (three sizes, repeated per character).
        Img shadow = new Img(30, 3, BLACK, 0x303030);
        // Three ellipses in one 30x3 strip, at x = 0, 14 and 24 with widths 14, 10 and 6; each
        // slice below cuts out exactly one.
        shadow.oval(0, 0, 14, 3, 1);
        shadow.oval(14, 0, 10, 3, 1);
        shadow.oval(24, 0, 6, 3, 1);
        Sheet e = new Sheet();
        int[] sizes = {14, 10, 6};
        int[] at = {0, 14, 24};
        int[] f = new int[3];
        for (int i = 0; i < 3; i++) {
            // -sizes[i] / 2 centres each shadow horizontally (-7, -5, -3) and -1 puts its middle
            // row on the origin.
            f[i] = e.frame(e.slice(0, at[i], 0, sizes[i], 3), -sizes[i] / 2, -1);
        }
        for (int g = 0; g < 9; g++) {
            // Groups cycle the sizes large, medium, small, so groups g, g + 3 and g + 6 share a
            // frame.
            e.group(f[g % 3], 8);
        }
        b.bytes(e.bytes(png(shadow, null, -1)));
        if (b.size() > 9436) {
            throw new IllegalStateException("effect sheet too long");
        }
        // Pads to 9436, the exact length main demands for /sk.
        b.padTo(9436);
        return b.toByteArray();
    }

    // Eight rider poses side by side: head, shirt, legs, board; the arms and the crouch vary.
    static Img riderPoses(int shirt) {
        Img im = new Img(96, 20, BLACK, SKIN, shirt, BLUE, DARK, 0xffd000);
        for (int p = 0; p < 8; p++) {
            int x = p * 12;
            // crouch is 0 for even poses, 1 for poses 1 and 5, and 2 for 3 and 7. It lowers the
            // head and shortens the shirt while legs and board stay put.
            int crouch = p % 4 == 3 ? 2 : p % 2;
            im.oval(x + 4, crouch, 5, 5, 1);
            im.fill(x + 4, 5 + crouch, 5, 6 - crouch, 2);
            im.fill(x + 4, 11, 2, 6, 3);
            im.fill(x + 7, 11, 2, 6, 3);
            // Poses 0..3 hold the arms low, following the crouch; poses 4..7 raise them to row 3.
            // The right arm sits one pixel lower on odd poses.
            int arm = p < 4 ? 6 + crouch : 3;
            im.fill(x + 2, arm, 2, 4, 1);
            im.fill(x + 9, arm + (p % 2), 2, 4, 1);
            im.fill(x, 17, 12, 1, 5);
            im.fill(x + 1, 18, 2, 2, 4);
            im.fill(x + 9, 18, 2, 2, 4);
        }
        return im;
    }

    // ---------------------------------------------------------------- /ts

    static byte[] buildTs() {
        Buf b = new Buf();
        // The three exact sizes add up to 13835, so the padTo below appends nothing and only pins
        // the offset.
        b.bytes(png(tileSet(0), null, 5234));
        b.bytes(png(tileSet(1), null, 5386));
        b.bytes(png(tileSet(2), null, 3215));
        // seeThroughTerrain: terrain ids 48..63 (half tiles) show the background tile under them.
        b.padTo(13835);
        // 18 bytes bring /ts to 13853. With eight ids per byte, bytes 6 and 7 cover ids 48..55 and
        // 56..63.
        for (int i = 0; i < 18; i++) {
            b.b(i == 6 || i == 7 ? 0xff : 0);
        }
        return b.toByteArray();
    }

    /**
     * Tile sets, 16 columns x 16 rows of 10x10 tiles, tile t at (t%16*10, t/16*10).
     * Set 0 (terrain): 0..15 grass on dirt, 16..31 dirt, 32..47 stone blocks, 48..63 kerbs (lower
     * half only, drawn over the background), 254 plain dirt; the rest empty.
     * Sets 1 (city) and 2 (mountains), background: 0 sky, 1..3 cloud (left, middle, right), 4..15
     * and 16..31 scenery (see backgroundTile); every other id is sky.
     */
    static Img tileSet(int set) {
        // Seventeen colours, so png can only use bit depth 8 here (depth 4 holds 16). All three
        // sets share this palette and its index numbers.
        Img im = new Img(160, 160, BLACK, SKY, CLOUD, GRASS, DIRT, DARK_DIRT, STONE, DARK, 0xc0c0c0,
                0x804040, 0xd0b070, 0x5070a0, YELLOW, GREEN, SNOW, ROCK, BROWN);
        // terrainTile leaves every tile it does not handle at index 0, which is transparent.
        for (int t = 0; t < 256; t++) {
            int x = t % 16 * 10, y = t / 16 * 10;
            if (set == 0) {
                terrainTile(im, t, x, y);
            } else {
                backgroundTile(im, set, t, x, y);
            }
        }
        return im;
    }

    static void terrainTile(Img im, int t, int x, int y) {
        // v spreads single-pixel specks differently across the tiles of a group.
        int v = t % 16;
        if (t < 16) {
            im.fill(x, y, 10, 10, 4);
            // The grass cap covers three rows, with one grass pixel in row 3 and a dark-dirt speck
            // in row 6; for t = 4 both sit at column 4, since (4 * 3 + 2) % 10 = 4.
            im.fill(x, y, 10, 3, 3);
            im.set(x + v % 10, y + 3, 3);
            im.set(x + (v * 3 + 2) % 10, y + 6, 5);
        } else if (t < 32 || t == 254) {
            im.fill(x, y, 10, 10, 4);
            im.set(x + v % 10, y + 2 + v % 5, 5);
            im.set(x + (v * 7 + 3) % 10, y + 7, 5);
        } else if (t < 48) {
            // Stone blocks alternate indices 6 and 8 with even and odd v, each with a dark border.
            im.fill(x, y, 10, 10, v % 2 == 0 ? 6 : 8);
            im.rect(x, y, 10, 10, 7);
        } else if (t < 64) {
            // Kerbs paint only rows 5..9, with a dark dash on the left half for even v and the
            // right half for odd v; the upper half stays index 0.
            im.fill(x, y + 5, 10, 5, 6);
            im.fill(x, y + 5, 10, 1, 8);
            im.fill(x + (v % 2) * 5, y + 9, 5, 1, 7);
        }
    }

    static void backgroundTile(Img im, int set, int t, int x, int y) {
        // Sky comes first, so tile 0, tiles from 32 up and uncovered pixels of any shape all show
        // sky.
        im.fill(x, y, 10, 10, 1);
        if (t >= 1 && t <= 3) {
            // One cloud over three tiles: an ellipse 30 px wide, cut to this tile.
            for (int j = 0; j < 10; j++) {
                for (int i = 0; i < 10; i++) {
                    // The cloud ellipse is centred at column 15 of the three-tile strip with
                    // radius 14, and at row 6 with radius 3.5. (t - 1) * 10 selects this tile's
                    // third: for t = 2, i = 5, j = 6, dx = 0.5/14 and dy = 0.5/3.5, inside.
                    double dx = ((t - 1) * 10 + i + 0.5 - 15) / 14.0, dy = (j + 0.5 - 6) / 3.5;
                    if (dx * dx + dy * dy <= 1.0) {
                        im.set(x + i, y + j, 2);
                    }
                }
            }
            return;
        }
        if (t < 4 || t >= 32) {
            return;
        }
        // Tiles 16..31 reuse the shapes of 0..15 and differ only where a branch tests t >= 16.
        int v = t % 16;
        if (set == 1) {
            // City: building walls with windows in a few colours, roofs (8), fence (7), tree (12).
            int wall = new int[]{9, 10, 11, 6}[v % 4];
            // v = 7 is a rail on row 4 with posts every third column; v = 12 is a round crown over
            // a 2x3 trunk.
            if (v == 7) {
                im.fill(x, y + 4, 10, 1, 7);
                for (int i = 0; i < 10; i += 3) {
                    im.fill(x + i, y + 3, 1, 7, 7);
                }
            } else if (v == 12) {
                im.oval(x + 1, y, 8, 7, 13);
                im.fill(x + 4, y + 7, 2, 3, 16);
            } else {
                // v = 8 fills only the lower half and gets no windows. Other walls fill the tile
                // with two 2x3 windows, the left one index 12 for t >= 16 and index 7 otherwise.
                im.fill(x, y + (v == 8 ? 5 : 0), 10, v == 8 ? 5 : 10, wall);
                if (v != 8) {
                    im.fill(x + 2, y + 2, 2, 3, t >= 16 ? 12 : 7);
                    im.fill(x + 6, y + 2, 2, 3, 7);
                }
            }
        } else {
            // Mountains: rock (4..6), slopes up (5) and down (6), snow (7), trees (8, 12), grass.
            if (v == 5 || v == 6) {
                for (int i = 0; i < 10; i++) {
                    // Column i gets a bottom-aligned rock bar of height i + 1 for v = 5 and 10 - i
                    // for v = 6.
                    int h = v == 5 ? i + 1 : 10 - i;
                    im.fill(x + i, y + 10 - h, 1, h, 15);
                }
            } else if (v == 7) {
                im.fill(x, y, 10, 10, 15);
                im.fill(x, y, 10, 4, 14);
            } else if (v == 8 || v == 12) {
                for (int i = 0; i < 4; i++) {
                    // Four 2-px rows widening from 2 to 8 px around columns 4 and 5, above a 2x2
                    // trunk.
                    im.fill(x + 4 - i, y + i * 2, 2 + i * 2, 2, 13);
                }
                im.fill(x + 4, y + 8, 2, 2, 16);
            } else if (v == 9 || v == 10) {
                im.fill(x, y + 4, 10, 6, 3);
            } else {
                // Rock (15) below 16 and dark (7) from 16 on, each with one dark speck on row 3.
                im.fill(x, y, 10, 10, t >= 16 ? 7 : 15);
                im.set(x + v % 10, y + 3, 7);
            }
        }
    }

    // ---------------------------------------------------------------- /obj

    static byte[] buildObj() {
        Buf b = new Buf();
        // The three sheets start at 0, 6395 and 12628, each checked against the next start; the
        // final pad reaches the 13910 bytes main expects.
        b.bytes(iconSheet());
        if (b.size() > 6395) {
            throw new IllegalStateException("icon sheet too long");
        }
        b.padTo(6395);
        b.bytes(obstacleSheet());
        if (b.size() > 12628) {
            throw new IllegalStateException("obstacle sheet too long");
        }
        b.padTo(12628);
        b.bytes(pickupSheet());
        if (b.size() > 13910) {
            throw new IllegalStateException("pickup sheet too long");
        }
        b.padTo(13910);
        return b.toByteArray();
    }

    // blockSprite: level decorations, groups 0..31 with images 0..30 (six kinds in colour variants:
    // tree, lamp, sign, bench, bin, flag). Groups 24..31 have a second, mirrored frame.
    static byte[] iconSheet() {
        Sheet s = new Sheet();
        int[] colours = {RED, BLUE, GREEN, ORANGE, 0x8030a0, YELLOW};
        byte[][] pngs = new byte[31][];
        int[] w = new int[31], h = new int[31];
        for (int i = 0; i < 31; i++) {
            int kind = i % 6;
            // kind comes from i % 6 and colour from i / 6, so i = 13 is kind 1 in green. Kind 0
            // ignores c.
            int c = colours[i / 6 % colours.length];
            Img im;
            if (kind == 0) {
                im = new Img(12, 20, BLACK, GREEN, BROWN, DARK);
                im.oval(0, 0, 12, 13, 1);
                im.fill(5, 12, 2, 8, 2);
            } else if (kind == 1) {
                im = new Img(6, 24, BLACK, DARK, YELLOW, c);
                im.fill(2, 3, 2, 21, 1);
                im.fill(0, 0, 6, 3, 2);
                im.fill(1, 22, 4, 2, 3);
            } else if (kind == 2) {
                im = new Img(10, 16, BLACK, c, DARK, WHITE);
                im.fill(0, 0, 10, 8, 1);
                im.rect(0, 0, 10, 8, 2);
                im.fill(3, 3, 4, 2, 3);
                im.fill(4, 8, 2, 8, 2);
            } else if (kind == 3) {
                im = new Img(16, 8, BLACK, c, DARK);
                im.fill(0, 2, 16, 2, 1);
                im.fill(0, 4, 16, 1, 2);
                im.fill(1, 5, 2, 3, 2);
                im.fill(13, 5, 2, 3, 2);
            } else if (kind == 4) {
                im = new Img(8, 10, BLACK, c, DARK);
                im.fill(0, 1, 8, 9, 1);
                im.rect(0, 0, 8, 10, 2);
            } else {
                im = new Img(10, 18, BLACK, DARK, c);
                im.fill(0, 0, 1, 18, 1);
                im.fill(1, 0, 9, 6, 2);
            }
            w[i] = im.w;
            h[i] = im.h;
            pngs[i] = png(im, null, -1);
        }
        for (int g = 0; g < 32; g++) {
            // Groups 30 and 31 both show image 30.
            int i = Math.min(g, 30);
            int slice = s.slice(i, 0, 0, w[i], h[i]);
            int f = s.frame(slice, 0, 0);
            if (g >= 24) {
                // frame writes s >> 8 as the slot's second byte, so 0x2000 sets a flag bit there
                // for the second frame; the two frames alternate every 6 ticks.
                s.group(f, 6, s.frame(slice | 0x2000, 0, 0), 6);
            } else {
                s.group(f, 8);
            }
        }
        return s.bytes(pngs);
    }

    // obstacleSprite: cell 1 = solid block (10x10, hit box part 240), cell 2 = ramp (30x10, profile
    // part 4080 and box part 240), every other cell one of 13 small 8x8 objects that never block.
    // The profile part is the ramp's slope line from (0, 0) to (30, -10): its height byte holds
    // -10, so buildCellTables gets heights rising from 0 to 10 px.
    static byte[] obstacleSheet() {
        Sheet s = new Sheet();
        byte[][] pngs = new byte[15][];
        Img block = new Img(10, 10, BLACK, 0xb07030, BROWN);
        block.fill(0, 0, 10, 10, 1);
        block.rect(0, 0, 10, 10, 2);
        block.fill(1, 4, 8, 1, 2);
        pngs[0] = png(block, null, -1);
        Img ramp = new Img(30, 10, BLACK, STONE, DARK);
        for (int x = 0; x < 30; x++) {
            // Rises one pixel every three columns: x = 0 gives top 10 (nothing drawn), x = 2 gives
            // 9, x = 29 gives 0. Each column's top pixel is dark.
            int top = 10 - (x + 1) / 3;
            ramp.fill(x, top, 1, 10 - top, 1);
            ramp.set(x, top, 2);
        }
        ramp.fill(0, 9, 30, 1, 2);
        pngs[1] = png(ramp, null, -1);
        int[] colours = {ORANGE, RED, BLUE, GREEN, YELLOW, 0x8030a0, GREY};
        for (int i = 2; i < 15; i++) {
            // Images 2..14 are coloured by i % 7: even i is a stepped triangle on a dark base, odd
            // i a circle with a dark 2x2 centre.
            Img im = new Img(8, 8, BLACK, colours[i % colours.length], DARK);
            if (i % 2 == 0) {
                for (int y = 0; y < 7; y++) {
                    im.fill(3 - y / 2, y, 2 + y / 2 * 2, 1, 1);
                }
                im.fill(0, 7, 8, 1, 2);
            } else {
                im.oval(0, 0, 8, 8, 1);
                im.rect(3, 3, 2, 2, 2);
            }
            pngs[i] = png(im, null, -1);
        }
        // Parts are records too, each with an id and a size; the profile's height byte -10 & 0xff
        // is stored as 246.
        int box = s.part(240, 10, 10);
        int rampBox = s.part(240, 30, 10);
        int profile = s.part(4080, 30, -10 & 0xff);
        for (int cell = 0; cell < 72; cell++) {
            int f;
            if (cell == 1) {
                // A frame can hold several slots: the block has its slice plus the box, and the
                // ramp has its slice, the profile and the box, all at 0, 0.
                f = s.frame(s.slice(0, 0, 0, 10, 10), 0, 0, box, 0, 0);
            } else if (cell == 2) {
                f = s.frame(s.slice(1, 0, 0, 30, 10), 0, 0, profile, 0, 0, rampBox, 0, 0);
            } else {
                // Cells 0, 13, 26 and so on share image 2, since the image is 2 + cell % 13.
                f = s.frame(s.slice(2 + cell % 13, 0, 0, 8, 8), 0, 0);
            }
            s.group(f, 8);
        }
        return s.bytes(pngs);
    }

    // pickupSprite: group 0 coin and 1 flag (both with collect box part 240), groups 2..11 gems,
    // bolts and hearts.
    static byte[] pickupSheet() {
        Sheet s = new Sheet();
        byte[][] pngs = new byte[5][];
        Img coin = new Img(8, 8, BLACK, YELLOW, 0xa07000);
        coin.oval(0, 0, 8, 8, 1);
        coin.fill(3, 2, 2, 4, 2);
        pngs[0] = png(coin, null, -1);
        Img flag = new Img(8, 8, BLACK, DARK, RED);
        flag.fill(0, 0, 1, 8, 1);
        flag.fill(1, 0, 7, 4, 2);
        pngs[1] = png(flag, null, -1);
        Img gem = new Img(8, 8, BLACK, 0x40c0ff, NAVY);
        for (int y = 0; y < 8; y++) {
            // half runs 1..4 and back to 1, making a diamond; its first and last rows use dark
            // index 2.
            int half = y < 4 ? y + 1 : 8 - y;
            gem.fill(4 - half, y, half * 2, 1, y == 0 || y == 7 ? 2 : 1);
        }
        pngs[2] = png(gem, null, -1);
        Img bolt = new Img(8, 8, BLACK, ORANGE);
        for (int y = 0; y < 8; y++) {
            // One 3-px segment per row, stepping left, jumping right at row 4, then stepping left
            // again.
            bolt.fill(y < 4 ? 4 - y : 7 - y, y, 3, 1, 1);
        }
        pngs[3] = png(bolt, null, -1);
        Img heart = new Img(8, 8, BLACK, RED);
        heart.oval(0, 0, 5, 5, 1);
        heart.oval(3, 0, 5, 5, 1);
        for (int y = 3; y < 8; y++) {
            // Below the two lobes each row narrows by two (8, 6, 4, 2, 0) to the point.
            heart.fill(y - 3, y, 8 - 2 * (y - 3), 1, 1);
        }
        pngs[4] = png(heart, null, -1);
        int box = s.part(240, 8, 8);
        for (int g = 0; g < 12; g++) {
            // Groups 0 and 1 use images 0 and 1 with the box part. Later groups cycle 2 + g % 3,
            // so group 2 is the heart, 3 the gem and 4 the bolt.
            int image = g < 2 ? g : 2 + g % 3;
            int slice = s.slice(image, 0, 0, 8, 8);
            s.group(g < 2 ? s.frame(slice, 0, 0, box, 0, 0) : s.frame(slice, 0, 0), 8);
        }
        return s.bytes(pngs);
    }

    // ---------------------------------------------------------------- strings

    static String[] texts() {
        // Every id without a text stays empty but still gets a length entry in the table.
        String[] t = new String[LevelData.FIRST_TEXT + LevelData.TEXTS.length];
        java.util.Arrays.fill(t, "");
        // Main menu items (also their item types), menu pages, option values, soft keys.
        put(t, 0, "Play", "Levels", "", "Options", "Credits", "Exit", "", "On", "Off");
        put(t, 10, "Paused", "Continue", "Restart", "Back", "Main menu", "", "Sound", "Tutorial",
                "Difficulty", "Reset progress", "Help", "Select level", "Level over", "", "Play again", "OK",
                "Are you sure?", "Yes", "No", "Story");
        put(t, 158, "Press 5 to start");
        put(t, 174, "Press 5", "Level", "Course preview");
        // Result table: a title line and seven rows.
        put(t, 177, "Stage results\n", "Level results\n", "Score\n", "Tricks\n", "Combos\n", "Grind\n",
                "Air\n", "Pickups\n", "Style");
        // Ids run without gaps within each put: 186..190 here; the tips below fill 191..230 as
        // title and body pairs.
        put(t, 186, "Best:", " pts", "Time", "New best!", "No best yet");
        // Loading tips: "<type><rider group> <title>" then the body.
        put(t, 191,
                "G0 Riding", "Press 6 to go faster and 4 to slow down.",
                "G34 Jump", "Press 5 or Fire to jump.",
                "G3 Lanes", "Press 2 and 8 to change lanes.",
                "I0 Coins", "Pick up coins on the way.",
                "G35 Tricks", "In the air press 1, 3, 7 or 9 for tricks.",
                "S10 Blocks", "Jump over the blocks in your way.",
                "I3 Bonus", "Grab bonus items for extra points.",
                "G36 Combos", "Chain tricks for a big score.",
                "G4 Ramps", "Ride up a ramp to fly higher.",
                "I5 Items", "Collect the items the level asks for.",
                "G37 Landing", "Land your tricks or you fall.",
                "G38 Rails", "Jump onto a rail to grind.",
                "S10 Look ahead", "Pick your lane before a block.",
                "G39 Balance", "Do not hold a trick too long.",
                "N0 Score", "Reach the target score to pass.",
                "G40 Big air", "More speed gives longer jumps.",
                "G41 Style", "Every crash lowers your style.",
                "N0 Pause", "The right soft key pauses the game.",
                "G42 Practice", "Play any open level from Levels.",
                "N0 Records", "Beat your best score in every level.");
        put(t, 237, "Ouch!", "Wipeout!", "Crash!", "Oops!");
        // Help: "key:action", the action left, the key right-aligned.
        put(t, 241, "5, Fire:Jump", "2, Up:Lane up", "8, Down:Lane down", "6, Right:Faster",
                "4, Left:Slower", "1 3 7 9:Tricks", "Right key:Pause", "Left key:Back");
        // Credits: 15 pages of a title and up to six lines.
        String[][] credits = {{"Game", "Version x.x.x"}, {"Design", "Game Developers"},
            {"Programming", "Game Developers"}, {"Art", "Game Developers"}, {"Music", "Game Developers"},
            {"Levels", "Game Developers"}, {"Story", "Game Developers"}, {"Testing", "Game Developers"},
            {"Tools", "Java"}, {"Runs on", "MIDP 2.0 phones"}, {"Producer", "Game Developers"},
            {"Support", "Game Developers"}, {"Thanks", "Our families"}, {"Thanks", "You, for playing"},
            {"The end", "See you soon!"}};
        for (int p = 0; p < 15; p++) {
            // Seven ids per page, so page p starts at 249 + 7p and the 15 pages span 249..353;
            // unused lines stay empty.
            put(t, 249 + p * 7, credits[p]);
        }
        // Level screens and the ending (three pages of three lines).
        put(t, 354, "New area open!", "City streets", "Mountain roads",
                "You rode every", "street and trail", "in the land.",
                "The crowd cheers", "for the new", "champion!",
                "Thanks for", "playing!", "The end");
        // Trick names 0..20.
        put(t, 366, "Ollie", "Kickflip", "Heelflip", "Shove-it", "Impossible", "Pop shove-it", "Manual",
                "Nose manual", "Varial", "Hardflip", "Tre flip", "Boost", "Grab", "180", "360", "540", "720",
                "900", "1080", "Grind", "Slide");
        put(t, 387, "Easy mode. Have fun!", "Normal mode.", "Hard mode. Good luck!", "Goals:", "", "Select",
                "Passed!", "Failed");
        // These 19 strings fill 417..435, the last ids before LevelData's texts.
        put(t, 417, "Welcome, rider!", "The streets are", "calling. Show the", "city your best",
                "tricks and become", "the new champion", "of the town.", "Good luck!",
                "Loading...", "Land straight", "to keep speed and", "chain tricks for", "more points.",
                "Play with sound?", "Press 5", "", "Menu", "Pause", "Next");
        for (int i = 0; i < LevelData.TEXTS.length; i++) {
            // Level texts are copied in directly; put's FIRST_TEXT limit is what keeps the ids
            // above from reaching them.
            t[LevelData.FIRST_TEXT + i] = LevelData.TEXTS[i];
        }
        return t;
    }

    static void put(String[] t, int id, String... lines) {
        // Writes consecutive ids from id on and throws on a slot already holding a non-empty text.
        // id ends one past the last write, so the last text may sit at FIRST_TEXT - 1.
        for (String s : lines) {
            if (!t[id].isEmpty()) {
                throw new IllegalStateException("text " + id + " set twice");
            }
            t[id++] = s;
        }
        if (id > LevelData.FIRST_TEXT) {
            throw new IllegalStateException("text ids past " + LevelData.FIRST_TEXT);
        }
    }

    // ---------------------------------------------------------------- PNG

    /**
     * An indexed PNG as SpriteSheet.loadImages needs it: IHDR, PLTE, optional aLTp (the extra
     * palettes, each as PLTE data + CRC), a 1-byte tRNS right before the single IDAT, then IEND.
     * With exact > 0 the file is padded to exactly that length with an ancillary "paDd" chunk.
     */
    static byte[] png(Img im, int[][] palettes, int exact) {
        // With several palettes, the first one's length sets n for all of them.
        int colours = palettes != null ? palettes[0].length : im.pal.length;
        // Palette size, bit depth and compression level are the knobs that reach an exact length.
        for (int extra = 0; extra < 4; extra++) {
            int n = colours + extra;
            for (int depth = 1; depth <= 8; depth *= 2) {
                for (int level = 9; level >= 0 && 1 << depth >= n; level--) {
                    byte[] idat = deflate(im, depth, level);
                    // Signature 8, IHDR 25, PLTE 12 + 3n, tRNS 13, IDAT 12 + data, IEND 12. For
                    // the 3-colour title that is 91 + idat, so a 579-byte IDAT would fill 670
                    // exactly.
                    int length = 8 + 25 + 12 + 3 * n + 13 + 12 + idat.length + 12;
                    if (palettes != null) {
                        // aLTp adds a 12-byte chunk frame plus 3n colour bytes and a 4-byte CRC
                        // per palette.
                        length += 12 + palettes.length * (3 * n + 4);
                    }
                    int slack = exact - length;
                    // A padding chunk costs at least 12 bytes, so a slack of 1..11 (or below 0)
                    // moves on to the next setting; with exact <= 0 the first setting is used.
                    if (exact <= 0 || slack == 0 || slack >= 12) {
                        return pngBytes(im, palettes, n, depth, idat, exact > 0 ? slack : 0);
                    }
                }
            }
        }
        throw new IllegalStateException("PNG " + im.w + "x" + im.h + " does not fit " + exact + " bytes");
    }

    static byte[] pngBytes(Img im, int[][] palettes, int n, int depth, byte[] idat, int slack) {
        Buf b = new Buf();
        b.b(0x89).ascii("PNG").b(13).b(10).b(26).b(10);
        // Colour type 3 is indexed; compression, filter and interlace are all method 0.
        b.chunk("IHDR", new Buf().be32(im.w).be32(im.h).b(depth).b(3).b(0).b(0).b(0).toByteArray());
        b.chunk("PLTE", paletteData(palettes != null ? palettes[0] : im.pal, n));
        if (palettes != null) {
            Buf alt = new Buf();
            for (int[] p : palettes) {
                byte[] data = paletteData(p, n);
                // Each palette, the first included, is stored with the CRC it would carry as a
                // PLTE chunk.
                alt.bytes(data).be32(crc("PLTE", data));
            }
            b.chunk("aLTp", alt.toByteArray());
        }
        // One tRNS byte of 0 gives palette index 0 full transparency under the PNG rules, and
        // every image here uses index 0 as background.
        b.chunk("tRNS", new byte[1]);
        b.chunk("IDAT", idat);
        if (slack > 0) {
            // slack - 12 data bytes plus the 12-byte chunk frame fill the gap exactly.
            b.chunk("paDd", new byte[slack - 12]);
        }
        b.chunk("IEND", new byte[0]);
        return b.toByteArray();
    }

    static byte[] paletteData(int[] pal, int n) {
        // Entries past pal.length stay zero, which is how png's extra entries come out.
        byte[] d = new byte[3 * n];
        for (int i = 0; i < pal.length; i++) {
            d[3 * i] = (byte) (pal[i] >> 16);
            d[3 * i + 1] = (byte) (pal[i] >> 8);
            d[3 * i + 2] = (byte) pal[i];
        }
        return d;
    }

    static byte[] deflate(Img im, int depth, int level) {
        // Each row is a filter byte (0, none) plus ceil(w * depth / 8) bytes, packed from the high
        // bit. For depth 2, x = 5 is bit 10: row byte 1, shifted left by 8 - 2 - 2 = 4.
        int rowBytes = (im.w * depth + 7) / 8;
        byte[] raw = new byte[(rowBytes + 1) * im.h];
        for (int y = 0; y < im.h; y++) {
            int row = y * (rowBytes + 1) + 1;
            for (int x = 0; x < im.w; x++) {
                int bit = x * depth;
                raw[row + bit / 8] |= (im.get(x, y) << (8 - depth - bit % 8));
            }
        }
        // Built with only a level, Deflater writes the zlib stream PNG needs in IDAT; the loop
        // drains it in 4 KB pieces, and end releases the native memory.
        Deflater d = new Deflater(level);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!d.finished()) {
            out.write(chunk, 0, d.deflate(chunk));
        }
        d.end();
        return out.toByteArray();
    }

    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        // A chunk CRC covers type and data but not the length.
        c.update(type.getBytes());
        c.update(data);
        return (int) c.getValue();
    }

    // Text drawn with a plain Java font, without antialiasing, as an ink mask.
    static boolean[][] render(String text, Font font, int w, int h, int x, int baseline) {
        // White text on a black gray raster with antialiasing off, so the > 127 test sorts every
        // pixel into ink or not; ink outside w x h is lost.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setColor(java.awt.Color.WHITE);
        g.setFont(font);
        g.drawString(text, x, baseline);
        g.dispose();
        boolean[][] ink = new boolean[h][w];
        for (int y = 0; y < h; y++) {
            for (int i = 0; i < w; i++) {
                ink[y][i] = (bi.getRaster().getSample(i, y, 0) & 0xff) > 127;
            }
        }
        return ink;
    }

    // ---------------------------------------------------------------- helpers

    // An image of palette indices; index 0 is transparent in the game.
    static final class Img {
        final int w, h;
        final byte[] px;
        /**
         * px holds one palette index per pixel, row-major; pal is the array as passed, so an image
         * built with another image's pal shares it.
         */
        final int[] pal;

        Img(int w, int h, int... pal) {
            this.w = w;
            this.h = h;
            this.pal = pal;
            px = new byte[w * h];
        }

        int get(int x, int y) {
            // Off-image reads give -1, which matches no real index; glyphStrip's == 0 test relies
            // on this.
            return x < 0 || y < 0 || x >= w || y >= h ? -1 : px[y * w + x] & 0xff;
        }

        void set(int x, int y, int c) {
            // Off-image writes are dropped, so every drawing helper clips without checks of its
            // own.
            if (x >= 0 && y >= 0 && x < w && y < h) {
                px[y * w + x] = (byte) c;
            }
        }

        void fill(int x, int y, int fw, int fh, int c) {
            for (int j = y; j < y + fh; j++) {
                for (int i = x; i < x + fw; i++) {
                    set(i, j, c);
                }
            }
        }

        void rect(int x, int y, int rw, int rh, int c) {
            fill(x, y, rw, 1, c);
            fill(x, y + rh - 1, rw, 1, c);
            fill(x, y, 1, rh, c);
            fill(x + rw - 1, y, 1, rh, c);
        }

        void oval(int x, int y, int ow, int oh, int c) {
            double rx = ow / 2.0, ry = oh / 2.0;
            for (int j = 0; j < oh; j++) {
                for (int i = 0; i < ow; i++) {
                    // Pixel-centre test against an ellipse filling the box; in an 8x8 oval, row 0
                    // covers only columns 2..5.
                    double dx = (i + 0.5 - rx) / rx, dy = (j + 0.5 - ry) / ry;
                    if (dx * dx + dy * dy <= 1.0) {
                        set(x + i, y + j, c);
                    }
                }
            }
        }

        void text(String s, Font font, int x, int baseline, int c) {
            // The mask has the image's own size, so x and baseline are image coordinates.
            boolean[][] ink = render(s, font, w, h, x, baseline);
            for (int y = 0; y < h; y++) {
                for (int i = 0; i < w; i++) {
                    if (ink[y][i]) {
                        set(i, y, c);
                    }
                }
            }
        }

        // Copies a region of src (same palette indices) to (dx, dy).
        void blit(Img src, int sx, int sy, int bw, int bh, int dx, int dy) {
            for (int j = 0; j < bh; j++) {
                for (int i = 0; i < bw; i++) {
                    set(dx + i, dy + j, src.get(sx + i, sy + j));
                }
            }
        }

        /**
         * Returns the first index with exactly that RGB value.
         */
        int color(int rgb) {
            for (int i = 0; i < pal.length; i++) {
                if (pal[i] == rgb) {
                    return i;
                }
            }
            throw new IllegalArgumentException("colour not in palette");
        }
    }

    /**
     * A sprite sheet as SpriteSheet's constructor reads it: records (image slices and parts),
     * slots, frames (slot counts), frame-table entries (frame, duration), groups (entry counts),
     * then the images, each as a 2-byte length and a PNG.
     */
    static final class Sheet {
        /**
         * Each table grows in its own buffer, so record, frame and group numbers are plain
         * counters, usable as soon as they are returned.
         */
        final Buf records = new Buf(), slots = new Buf(), frames = new Buf(), entries = new Buf(), groups = new Buf();
        int recordCount, slotCount, frameCount, entryCount, groupCount;

        int slice(int image, int x, int y, int w, int h) {
            // 0x80 plus the image number, then x, y, w and h as single bytes, so each must stay
            // below 256.
            records.b(0x80 | image).b(x).b(y).b(w).b(h);
            return recordCount++;
        }

        int part(int id, int w, int h) {
            // Type 1, the 16-bit id little-endian, then w and h.
            records.b(1).b(id & 0xff).b(id >> 8).b(w).b(h);
            return recordCount++;
        }

        // A frame from (record | transform flags << 8, x, y) triples.
        int frame(int... s) {
            for (int i = 0; i < s.length; i += 3) {
                // The slot holds the record's low byte, bits 8..15 of s[i] (flags included), then
                // x and y as signed bytes, -6 becoming 0xFA.
                slots.b(s[i]).b(s[i] >> 8).b(s[i + 1]).b(s[i + 2]);
                slotCount++;
            }
            // One slot count per frame, covering the slots just appended.
            frames.b(s.length / 3);
            return frameCount++;
        }

        // A group from (frame, duration) pairs.
        void group(int... fd) {
            for (int i = 0; i < fd.length; i += 2) {
                // Frame number le16, then a one-byte duration.
                entries.b(fd[i]).b(fd[i] >> 8).b(fd[i + 1]);
                entryCount++;
            }
            groups.b(fd.length / 2);
            groupCount++;
        }

        byte[] bytes(byte[]... pngs) {
            Buf b = new Buf();
            // A zero word, then each table after its le16 count; the images follow in argument
            // order, which must match the image numbers given to slice.
            b.le16(0).le16(recordCount).bytes(records.toByteArray());
            b.le16(slotCount).bytes(slots.toByteArray());
            b.le16(frameCount).bytes(frames.toByteArray());
            b.le16(entryCount).bytes(entries.toByteArray());
            b.le16(groupCount).bytes(groups.toByteArray());
            for (byte[] p : pngs) {
                b.le16(p.length).bytes(p);
            }
            return b.toByteArray();
        }
    }

    static final class Buf extends ByteArrayOutputStream {
        Buf b(int v) {
            // write(int) keeps only the low 8 bits, which the multi-byte writers use to cut out
            // each byte.
            write(v);
            return this;
        }

        Buf bytes(byte[] d) {
            write(d, 0, d.length);
            return this;
        }

        Buf le16(int v) {
            return b(v).b(v >> 8);
        }

        Buf be16(int v) {
            return b(v >> 8).b(v);
        }

        Buf be32(int v) {
            return b(v >> 24).b(v >> 16).b(v >> 8).b(v);
        }

        Buf ascii(String s) {
            return bytes(s.getBytes());
        }

        Buf padTo(int offset) {
            // Does nothing once the size is past offset, hence the size checks before each call.
            while (size() < offset) {
                write(0);
            }
            return this;
        }

        Buf chunk(String type, byte[] data) {
            // Big-endian data length, type, data, then a CRC over type and data.
            return be32(data.length).ascii(type).bytes(data).be32(crc(type, data));
        }
    }
}
