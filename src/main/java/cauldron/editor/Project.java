/*
 * Opens a game project folder, holds three byte maps per data file (Classic reference, current
 * working data, last saved), and writes changed files back. The constructor loads the binary asset
 * pairs and then parses tables from the assembly source for palettes, cave groups, enemies,
 * movement scripts, surface spawns and doors, validating the result before it snapshots the saved
 * state and baseline. Setters change the working byte arrays in place, so callers must call
 * checkpoint() before an edit for undo to capture it. save() writes only the entries that differ
 * from saved. Before writing, it checks that disk still matches what was read at open time, and it
 * rolls back from a timestamped backup if a write fails.
 */
package cauldron.editor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads graphics and data, keeping current data separate from the last saved
 * state.  Enhanced files are used when present; missing Enhanced files fall
 * back to the Classic asset/data files.  Saving always writes Enhanced files.
 */
public final class Project {

    /** Classic graphics files backing the editor. */
    public static final String[] GFX =
        { "sprites", "tiles_cave", "tiles_land", "door", "door_small" };

    /** Game data files editable in the data views. */
    public static final String[] LEVEL =
        { "cave_blocks", "land_columns", "rooms", "land" };

    /**
     * Byte lengths matched by index to GFX; load rejects any Classic or Enhanced file whose length
     * differs, for example tiles_cave must be exactly 2,416 bytes (151 tiles of 16 bytes).
     */
    public static final int[] GFX_SIZE =
        { 14_238, 2_416, 4_096, 1_280, 384 };

    /**
     * Byte lengths matched by index to LEVEL. For example rooms is 3,200 bytes, which is 64 cave
     * maps of 5 rows by 10 columns, and land is 620 bytes, which is 62 screens of 10 columns.
     */
    public static final int[] LEVEL_SIZE =
        { 1_856, 3_584, 3_200, 620 };

    /** CPC hardware colour RGB approximations, indexed by hardware colour number. */
    public static final int[][] RGB = {
        {128,128,128},{128,128,128},{0,255,128},{255,255,128},
        {0,0,128},{255,0,128},{0,128,128},{255,128,128},
        {255,0,128},{255,255,128},{255,255,0},{255,255,255},
        {255,0,0},{255,0,255},{255,128,0},{255,128,255},
        {0,0,128},{0,255,128},{0,255,0},{0,255,255},
        {0,0,0},{0,0,255},{0,128,0},{0,128,255},
        {128,0,128},{128,255,128},{128,255,0},{128,255,255},
        {128,0,0},{128,0,255},{128,128,0},{128,128,255}
    };

    /**
     * Absolute, normalized project folder; every path is resolved from it, and the restore_data
     * mirror relies on relativize() of destinations under it.
     */
    public final Path root;

    /** Classic reference data. */
    public final Map<String, byte[]> original = new LinkedHashMap<>();

    /** Current working data. */
    public final Map<String, byte[]> working = new LinkedHashMap<>();

    /** Baseline last written to disk or opened. */
    public final Map<String, byte[]> saved = new LinkedHashMap<>();

    /**
     * Holds 16-entry palette rows keyed "classic|enhanced.cave|land.row" from readPalettes, plus
     * the raw tables stored under "roomExits", "roomPal" and "landPal".
     */
    public final Map<String, int[]> palettes = new HashMap<>();
    /**
     * Maps each sprite frame index 0..112 to a display name; readNames fills every index, using a
     * generated name when the names file is short or missing.
     */
    public final Map<Integer, String> spriteNames = new HashMap<>();
    /**
     * Each entry is a full deep copy of working with the newest at the tail; checkpoint keeps at
     * most 100 and clears redo, as does restoreBaseline.
     */
    public final Deque<Map<String, byte[]>> undo = new ArrayDeque<>();
    public final Deque<Map<String, byte[]>> redo = new ArrayDeque<>();

    /** Existing disk state at open time, protecting external changes. */
    public final Map<String, byte[]> diskAtOpen = new HashMap<>();

    /**
     * Folder of the most recent successful save's backup; stays empty until a save actually writes
     * something.
     */
    public String lastBackup = "";

    /**
     * Filled once by readCaveGroups in tab_house_rooms order, with the witch house group appended
     * last.
     */
    public final List<CaveGroup> caveGroups = new ArrayList<>();

    /** A graph-connected set of cave screens. */
    public static final class CaveGroup {
        public final String name;
        public final int entry;
        public final List<Integer> rooms;

        /**
         * The room list is wrapped in an unmodifiable view rather than copied; addCaveGroup passes
         * a fresh list and keeps no other reference to it.
         */
        CaveGroup(String name, int entry, List<Integer> rooms) {
            this.name = name;
            this.entry = entry;
            this.rooms = Collections.unmodifiableList(rooms);
        }

        @Override
        public String toString() { return name; }
    }

    /**
     * Geometry of each editable graphic kind, with width in pixels at two pixels per byte. When
     * refs is null, items are stored back to back in the gfx file. Otherwise each item is tileRows
     * rows of four reference bytes, each pointing to a 16-byte tile of 4 pixels by 8 lines. For
     * CAVE that is 4 by 4 = 16 references per block, and 116 blocks times 16 gives the 1,856-byte
     * cave_blocks file.
     */
    public enum Kind {
        SPRITE("Sprites", 12, 21, 113, "sprites", null, 0),
        CAVE("Cave blocks", 16, 32, 116, "tiles_cave", "cave_blocks", 4),
        LAND("Landscape columns", 16, 56, 128, "tiles_land", "land_columns", 7),
        DOOR("Cave entrance doors", 16, 32, 5, "door", null, 0),
        SMALL_DOOR("Witch house door", 8, 24, 4, "door_small", null, 0);

        public final String title, gfx, refs;
        public final int width, height, count, tileRows;

        Kind(String title, int width, int height, int count, String gfx,
             String refs, int tileRows) {
            this.title = title;
            this.width = width;
            this.height = height;
            this.count = count;
            this.gfx = gfx;
            this.refs = refs;
            this.tileRows = tileRows;
        }

        @Override
        public String toString() { return title; }
    }

    /**
     * The public entry point always creates the restore_data baseline on first open.
     */
    public Project(Path folder) throws IOException {
        this(folder, true);
    }

    /** Without a baseline nothing is written, so an original folder is only read. */
    Project(Path folder, boolean baseline) throws IOException {
        // Both marker files must exist, so any folder other than the expected project layout is
        // rejected before anything is read.
        root = folder.toAbsolutePath().normalize();
        if (!Files.isRegularFile(root.resolve("src/hexenkueche.asm")) ||
            !Files.isRegularFile(root.resolve("build.bat")))
            throw new IOException(
                "Choose the Cauldron_2026 project folder (containing build.bat and src).");

        // Graphics are inserted before level data, and the insertion order of the linked maps is
        // the order copy(), dirty() and save() visit entries.
        for (int i = 0; i < GFX.length; i++) load(GFX[i], "src/gfx/",
            "src/gfx_color/", GFX_SIZE[i]);
        for (int i = 0; i < LEVEL.length; i++) load(LEVEL[i], "src/level/",
            "src/level_enhanced/", LEVEL_SIZE[i]);

        // The derived entries are all loaded before validate(), so its door, spawn, enemy and
        // movement checks see complete data on open.
        readTitles();
        readPalettes();
        readCaveGroups();
        readEnemies();
        readWorldSpawns();
        readDoors();
        readNames();
        validate();
        // Starting saved as a deep copy of the opened data makes dirty() report false until
        // something is edited.
        saved.putAll(copy(working));
        if (baseline) ensureBaseline();
    }

    /**
     * Mirrors every working entry under restore_data at its path relative to root; for example
     * rooms goes from src/level_enhanced/rooms.bin to restore_data/src/level_enhanced/rooms.bin.
     * Files already present are left alone, so the baseline keeps the content of the first open.
     * The music include is copied once the same way.
     */
    private void ensureBaseline() throws IOException {
        for (String name : working.keySet()) {
            Path baseline = root.resolve("restore_data")
                .resolve(root.relativize(destination(name)));
            Files.createDirectories(baseline.getParent());
            if (!Files.exists(baseline))
                Files.write(baseline, working.get(name));
        }
        Path music = root.resolve("restore_data/src/music2026.inc");
        Files.createDirectories(music.getParent());
        if (!Files.exists(music))
            Files.copy(root.resolve("src/music2026.inc"), music);
    }

    /** Reload the restore_data baseline as one undoable current-data step. */
    public void restoreBaseline() throws IOException {
        // Each restore file must exist and match the current entry's length; any missing or
        // mismatched file aborts before working is touched.
        Map<String, byte[]> baseline = new LinkedHashMap<>();
        for (String name : working.keySet()) {
            byte[] data = Files.readAllBytes(root.resolve("restore_data")
                .resolve(root.relativize(destination(name))));
            if (data.length != working.get(name).length)
                throw new IOException("Invalid restore data: " + name);
            baseline.put(name, data);
        }

        // The pre-restore data is kept so a failed validation can put it back, and it becomes the
        // undo step only after the restore succeeds.
        Map<String, byte[]> previous = copy(working);
        working.clear();
        working.putAll(baseline);
        try {
            validate();
        } catch (IOException e) {
            working.clear();
            working.putAll(previous);
            throw e;
        }

        // saved is not updated, so the restored data counts as unsaved changes until save() writes
        // it.
        undo.addLast(previous);
        redo.clear();
    }

    /**
     * The Classic file must exist with the exact size. The Enhanced file replaces it in working
     * when present, otherwise working starts as a copy of the Classic bytes.
     */
    private void load(String name, String classic, String enhanced, int size)
            throws IOException {
        byte[] base = Files.readAllBytes(root.resolve(classic + name + ".bin"));
        if (base.length != size)
            throw new IOException("Unexpected Classic size: " + name);
        original.put(name, base);
        Path path = root.resolve(enhanced + name + ".bin");
        byte[] work = Files.exists(path) ? Files.readAllBytes(path) :
            base.clone();
        if (work.length != size)
            throw new IOException("Unexpected Enhanced size: " + name);
        working.put(name, work);
        // A null entry records that no Enhanced file existed; save() then requires the target to
        // still be absent before it writes.
        diskAtOpen.put(name, Files.exists(path) ? work.clone() : null);
    }

    /** Load the title screen data files. */
    private void readTitles() throws IOException {
        // Loads 8 items for each of three languages, then three shared items: 27 title entries in
        // all.
        for (String lang : new String[] { "de", "en", "fr" })
            for (String item : new String[] {
                    "pos_txt_credit1", "txt_credit1", "pos_txt_credit2",
                    "txt_credit2", "pos_txt_copyright", "txt_copyright",
                    "pos_txt_press_fire", "txt_press_fire" })
                loadTitle("title_" + lang + "_" + item);
        for (String item : new String[] {
                "title_shared_credit", "title_logo", "title_logo_en" })
            loadTitle(item);
    }

    /**
     * Title files have no separate Classic source, so original is a copy of the current disk
     * bytes, and no size check applies; a missing file throws from readAllBytes.
     */
    private void loadTitle(String name) throws IOException {
        byte[] data = Files.readAllBytes(destination(name));
        original.put(name, data.clone());
        working.put(name, data);
        diskAtOpen.put(name, data.clone());
    }

    /**
     * Maps an entry name to its file. "title_logo" gives src/gfx/title_logo.bin;
     * "title_en_txt_credit1" drops the six-character prefix to give
     * src/title_editor/en_txt_credit1.bin. GFX names go to src/gfx_color/, and everything else,
     * including derived entries such as movement_03 and door_locations, goes to
     * src/level_enhanced/.
     */
    public Path destination(String name) {
        if (name.equals("title_logo") || name.equals("title_logo_en"))
            return root.resolve("src/gfx/" + name + ".bin");
        if (name.startsWith("title_"))
            return root.resolve("src/title_editor/" + name.substring(6) + ".bin");
        return root.resolve((Arrays.asList(GFX).contains(name) ?
            "src/gfx_color/" : "src/level_enhanced/") + name + ".bin");
    }

    /**
     * Clones every array so snapshots never share storage with working, whose arrays the setters
     * mutate in place; values must be non-null.
     */
    public static Map<String, byte[]> copy(Map<String, byte[]> source) {
        Map<String, byte[]> result = new LinkedHashMap<>();
        for (var e : source.entrySet())
            result.put(e.getKey(), e.getValue().clone());
        return result;
    }

    /** Call before editing; bounded to prevent unlimited memory growth. */
    public void checkpoint() {
        // The snapshot must come before the edit because setters write straight into the working
        // arrays.
        undo.addLast(copy(working));
        // When more than 100 snapshots exist, the oldest is dropped first.
        if (undo.size() > 100) undo.removeFirst();
        redo.clear();
    }

    /**
     * Pushes the current state to redo and adopts the undo snapshot's arrays directly as working;
     * does nothing when the stack is empty.
     */
    public void undo() {
        if (!undo.isEmpty()) {
            redo.addLast(copy(working));
            working.clear();
            working.putAll(undo.removeLast());
        }
    }

    /**
     * Mirror of undo(): the current state goes back onto undo, so undo and redo can alternate
     * indefinitely.
     */
    public void redo() {
        if (!redo.isEmpty()) {
            undo.addLast(copy(working));
            working.clear();
            working.putAll(redo.removeLast());
        }
    }

    /**
     * A key in working with no saved counterpart compares against null and counts as dirty.
     */
    public boolean dirty() {
        for (String name : working.keySet())
            if (!Arrays.equals(working.get(name), saved.get(name)))
                return true;
        return false;
    }

    /** Decodes one 4-bit pixel of a packed byte; plane 0 is the left pixel. */
    public static int decode(int b, int plane) {
        // Any non-zero plane selects the right pixel. Left pixel colour bits 0..3 come from byte
        // bits 7, 3, 5, 1, and the right pixel's from bits 6, 2, 4, 0. For example, 0x80 decodes
        // to 1 on the left and 0 on the right.
        int p = plane == 0 ? 0 : 1;
        return ((b >> (7 - p)) & 1) |
               (((b >> (3 - p)) & 1) << 1) |
               (((b >> (5 - p)) & 1) << 2) |
               (((b >> (1 - p)) & 1) << 3);
    }

    /**
     * Inverse of decode using only the low four bits of each colour; encode(1, 0) sets bit 7 and
     * yields 0x80, which decodes back to 1 and 0.
     */
    public static int encode(int left, int right) {
        int result = 0;
        for (int p = 0; p < 2; p++) {
            int c = p == 0 ? left : right;
            result |= (c & 1) << (7 - p);
            result |= ((c >> 1) & 1) << (3 - p);
            result |= ((c >> 2) & 1) << (5 - p);
            result |= ((c >> 3) & 1) << (1 - p);
        }
        return result;
    }

    /**
     * Finds the byte holding pixel (x, y) of an item in the given map, so it can read either
     * Classic or working data. For a linear sprite, item 2 at (5, 3) is byte 2*6*21 + 3*6 + 2 =
     * 272, right pixel. For CAVE item 1 at (9, 10), the reference is 16 + 4 + 2 = 22, and the
     * pixel sits at tile*16 + 4, right pixel.
     */
    public int getPixel(Map<String, byte[]> data, Kind kind, int item, int x, int y) {
        byte[] g = data.get(kind.gfx);
        int index;
        if (kind.refs == null) {
            index = item * (kind.width / 2) * kind.height +
                    y * (kind.width / 2) + x / 2;
        } else {
            // Reference layout is row-major within an item: four references per tile row, one tile
            // per 4 pixels across and 8 lines down.
            int ref = item * kind.tileRows * 4 + y / 8 * 4 + x / 4;
            int tile = data.get(kind.refs)[ref] & 0xff;
            // Within a tile each line is two bytes, so the line offset is (y % 8) * 2 and the byte
            // is chosen by whether x falls in the left or right half of the 4-pixel tile.
            index = tile * 16 + (y % 8) * 2 + (x % 4) / 2;
        }
        return decode(g[index] & 0xff, x % 2);
    }

    /**
     * Returns colour indices 0..15 row by row, width*height entries long.
     */
    public int[] pixels(Map<String, byte[]> data, Kind kind, int item) {
        int[] result = new int[kind.width * kind.height];
        for (int y = 0; y < kind.height; y++)
            for (int x = 0; x < kind.width; x++)
                result[y * kind.width + x] = getPixel(data, kind, item, x, y);
        return result;
    }

    /** Tile index referenced at a pixel of a block or column. */
    public int tileAt(Kind kind, int item, int x, int y) {
        // Uses the same reference offset as getPixel but always reads working; only valid for
        // kinds whose refs is set.
        return working.get(kind.refs)[item * kind.tileRows * 4 + (y / 8) * 4 +
                x / 4] & 0xff;
    }

    /**
     * Counts references to the tile across every item of the kind, not just one block or column.
     */
    public int uses(Kind kind, int tile) {
        int count = 0;
        for (byte b : working.get(kind.refs))
            if ((b & 0xff) == tile) count++;
        return count;
    }

    /**
     * The slot count is the graphics file length divided by 16. The result is the lowest slot no
     * reference uses, or -1 when every slot is taken. References must already be below the slot
     * count, which validate() enforces.
     */
    public int freeTile(Kind kind) {
        boolean[] used = new boolean[working.get(kind.gfx).length / 16];
        for (byte b : working.get(kind.refs)) used[b & 0xff] = true;
        for (int i = 0; i < used.length; i++) if (!used[i]) return i;
        return -1;
    }

    /**
     * Out-of-range coordinates or colours are silently ignored.
     */
    public void setPixel(Kind kind, int item, int x, int y, int color, boolean shared)
            throws IOException {
        if (x < 0 || y < 0 || x >= kind.width || y >= kind.height ||
            color < 0 || color > 15) return;
        // Skipping an unchanged pixel also prevents a shared tile from being detached for a paint
        // that changes nothing.
        if (getPixel(working, kind, item, x, y) == color) return;

        byte[] g = working.get(kind.gfx);
        int index;
        if (kind.refs == null) {
            index = item * (kind.width / 2) * kind.height +
                    y * (kind.width / 2) + x / 2;
        } else {
            int ref = item * kind.tileRows * 4 + y / 8 * 4 + x / 4;
            int tile = working.get(kind.refs)[ref] & 0xff;

            // Detach shared tiles before painting unless requested otherwise.
            if (!shared && uses(kind, tile) > 1) {
                // Detaching copies the tile into a free slot and repoints only this one reference,
                // so other blocks or columns using the old tile keep their pixels.
                int free = freeTile(kind);
                if (free < 0) throw new IOException("No unused tiles remain in " +
                    "the fixed CPC memory. Enable 'Edit shared tiles' to change " +
                    "all uses of this tile.");
                // The copy must happen before the reference moves so the new tile starts identical
                // and only the painted pixel differs.
                System.arraycopy(g, tile * 16, g, free * 16, 16);
                working.get(kind.refs)[ref] = (byte) free;
                tile = free;
            }
            index = tile * 16 + (y % 8) * 2 + (x % 4) / 2;
        }

        // Both halves are decoded and re-encoded so the neighbouring pixel in the same byte
        // survives the write.
        int left = decode(g[index] & 0xff, 0);
        int right = decode(g[index] & 0xff, 1);
        if (x % 2 == 0) left = color; else right = color;
        g[index] = (byte) encode(left, right);
    }

    /** Apply a complete block/tile image transactionally. */
    public void replacePixels(Kind kind, int item, int[] target, boolean shared)
            throws IOException {
        // Pixels are painted one at a time, and one tile may appear at several positions of the
        // item. A later paint can therefore change an earlier one, which is why the full image is
        // compared again at the end. Any failure, including running out of free tiles, restores
        // the snapshot taken here.
        if (target.length != kind.width * kind.height)
            throw new IOException("Wrong image size");
        Map<String, byte[]> backup = copy(working);
        try {
            for (int y = 0; y < kind.height; y++)
                for (int x = 0; x < kind.width; x++)
                    setPixel(kind, item, x, y, target[y * kind.width + x],
                             shared);
            if (!Arrays.equals(target, pixels(working, kind, item)))
                throw new IOException("This block uses the same tile more than " +
                    "once with conflicting pixels. Disable shared editing to " +
                    "allocate separate tiles, if free slots exist.");
        } catch (IOException e) {
            working.clear();
            working.putAll(backup);
            throw e;
        }
    }

    /**
     * Cave maps are 64 rooms of 5 rows; landscape maps are 62 screens of one row, with 10 columns
     * each.
     */
    public int mapCount(boolean cave) { return cave ? 64 : 62; }
    public int mapRows(boolean cave) { return cave ? 5 : 1; }

    /**
     * No bounds checks are made. For example, cave map 3, column 4, row 2 reads rooms[150 + 20 +
     * 4] = rooms[174].
     */
    public int mapRef(boolean cave, int map, int column, int row) {
        return working.get(cave ? "rooms" : "land")
            [map * (cave ? 50 : 10) + row * 10 + column] & 0xff;
    }

    public void setMapRef(boolean cave, int map, int column, int row, int value) {
        working.get(cave ? "rooms" : "land")
            [map * (cave ? 50 : 10) + row * 10 + column] = (byte) value;
    }

    /** Validate references before they can be written into the game. */
    public void validate() throws IOException {
        // Checks each of the six entrances: screen below 62 and unique, an even x inside 6..152
        // for kind 1 or 0..144 otherwise, and kind and room bytes unchanged from the defaults.
        // Only screen and x may ever change. The screen test comes first so the seen lookup cannot
        // go out of range.
        if (working.get("door_locations") != null) {
            boolean[] seen = new boolean[62];
            for (int d = 0; d < 6; d++) {
                int screen = door(d, 0), x = door(d, 1), kind = door(d, 2);
                if (screen >= 62 || seen[screen] || (x & 1) != 0 ||
                    x < (kind == 1 ? 6 : 0) || x > (kind == 1 ? 152 : 144) ||
                    kind != (original.get("door_locations")[d * 4 + 2] & 0xff) ||
                    door(d, 3) != (original.get("door_locations")[d * 4 + 3] & 0xff))
                    throw new IOException("Invalid cave entrance data");
                seen[screen] = true;
            }
        }

        validateEnemies();

        // Expects 62 lists of 21 bytes: five 4-byte slots (x, y, pattern, type) and a 255
        // terminator. y is checked only for non-empty types, because setSpawn zeroes the fields of
        // an empty slot.
        byte[] spawns = working.get("land_spawns");
        if (spawns != null) {
            if (spawns.length != 1_302) throw new IOException(
                "Invalid surface spawn size");
            for (int s = 0; s < 62; s++) {
                if ((spawns[s * 21 + 20] & 0xff) != 255) throw new IOException(
                    "Invalid surface spawn terminator");
                for (int i = 1; i <= 5; i++)
                    if (spawn(s, i, 3) > 42 || spawn(s, i, 2) >= 53 ||
                        spawn(s, i, 0) > 159 || (spawn(s, i, 3) != 0 &&
                        (spawn(s, i, 1) < 40 || spawn(s, i, 1) > 179)))
                        throw new IOException(
                            "Invalid surface spawn values");
            }
        }

        // Every tile reference must name an existing 16-byte slot, and every map cell must name an
        // existing block or column, so rendering can never index past the data.
        for (Kind kind : new Kind[] { Kind.CAVE, Kind.LAND })
            for (byte b : working.get(kind.refs))
                if ((b & 0xff) >= working.get(kind.gfx).length / 16)
                    throw new IOException("Invalid tile reference in " + kind.refs);
        for (byte b : working.get("rooms"))
            if ((b & 0xff) >= Kind.CAVE.count) throw new IOException(
                "Invalid cave block reference");
        for (byte b : working.get("land"))
            if ((b & 0xff) >= Kind.LAND.count)
                throw new IOException("Invalid landscape column reference");
    }

    /** Save all changed files as one backup-protected unit. */
    public synchronized void save() throws IOException {
        // Validation runs before anything else, so invalid data leaves disk untouched; with no
        // changed entries the method returns without creating a backup.
        validate();
        List<String> changedNames = new ArrayList<>();
        for (String name : working.keySet())
            if (!Arrays.equals(working.get(name), saved.get(name)))
                changedNames.add(name);
        if (changedNames.isEmpty()) return;

        // All changed targets are compared with their open-time contents before the first write,
        // so a file edited outside the editor blocks the whole save.
        for (String name : changedNames) {
            Path target = destination(name);
            byte[] disk = Files.exists(target) ? Files.readAllBytes(target) : null;
            if (!Arrays.equals(disk, diskAtOpen.get(name)))
                throw new IOException("File changed outside the editor: " +
                    target.getFileName() + ". Reopen the project before saving.");
        }

        // A timestamp with milliseconds names a fresh backup folder, which also receives a
        // changes.txt produced by EditorReview.
        Path backup = root.resolve("graphics_editor/backups/" +
            new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()));
        Files.createDirectories(backup);
        String review = EditorReview.changes(saved, working);
        Files.write(backup.resolve("changes.txt"),
            review.getBytes(StandardCharsets.UTF_8));

        List<String> written = new ArrayList<>();
        try {
            // Each existing target is copied into the backup before being replaced. New bytes go
            // to a temp file in the same folder and are then moved over the target, so the target
            // is never left half-written.
            for (String name : changedNames) {
                Path target = destination(name);
                Files.createDirectories(target.getParent());
                if (Files.exists(target))
                    Files.copy(target, backup.resolve(name + ".bin"));
                Path temp = Files.createTempFile(target.getParent(),
                    "editor-", ".tmp");
                try {
                    Files.write(temp, working.get(name));
                    move(temp, target);
                } finally {
                    Files.deleteIfExists(temp);
                }
                written.add(name);
            }
        } catch (IOException e) {
            // Only entries already fully written are rolled back, either restored from their
            // backup copy or deleted if they did not exist before. Rollback errors are attached to
            // the original exception rather than replacing it.
            for (String name : written) {
                Path target = destination(name), source = backup.resolve(name + ".bin");
                try {
                    if (Files.exists(source))
                        Files.copy(source, target,
                            StandardCopyOption.REPLACE_EXISTING);
                    else Files.deleteIfExists(target);
                } catch (IOException restore) { e.addSuppressed(restore); }
            }
            throw e;
        }

        // saved and diskAtOpen advance only after every write succeeded, so a failed save still
        // shows the data as dirty.
        for (String name : changedNames) {
            saved.put(name, working.get(name).clone());
            diskAtOpen.put(name, working.get(name).clone());
        }
        lastBackup = backup.toString();
    }

    /**
     * Tries an atomic replace first and falls back to a plain replacing move on file systems that
     * cannot do atomic moves.
     */
    static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE,
                       StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Read a db table from the assembly source, honouring ifdef COLOR blocks. */
    private int[] table(String label, boolean color) throws IOException {
        // Rereads the whole source on each call; ISO-8859-1 decodes any byte.
        String text = new String(Files.readAllBytes(
            root.resolve("src/hexenkueche.asm")), StandardCharsets.ISO_8859_1);
        // The label must start a line and be followed by a colon; a missing label is an
        // IOException.
        int start = text.indexOf("\n" + label + ":");
        if (start < 0) throw new IOException("Missing palette table: " + label);

        List<Integer> values = new ArrayList<>();
        boolean emit = true;
        for (String line : text.substring(start + label.length() + 2)
                               .split("\\r?\\n")) {
            // Text after ';' is dropped. Reading stops at the next line that begins like a label,
            // so only this table's db lines are collected.
            String code = line.split(";", 2)[0].trim();
            if (code.matches("[A-Za-z_]\\w*:.*")) break;
            // "ifdef COLOR" emits the following lines only for the colour variant, else flips that
            // choice, and endif resumes emitting unconditionally.
            if (code.startsWith("ifdef COLOR")) emit = color;
            else if (code.equals("else")) emit = !color;
            else if (code.equals("endif")) emit = true;
            else if (emit && code.startsWith("db ")) {
                // Values are parsed as hexadecimal with an optional '#', so "db #0A, 1F" yields 10
                // and 31. A non-hex value throws an unchecked NumberFormatException.
                for (String value : code.substring(3).split(","))
                    values.add(Integer.parseInt(value.trim().replace("#", ""), 16));
            }
        }

        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) result[i] = values.get(i);
        return result;
    }

    /** Reconstruct palette rows from the tables in the assembly source. */
    private void readPalettes() throws IOException {
        // The ink_start table must hold at least 16 values; its second half supplies entries 8..15
        // of every palette row.
        int[] shared = table("ink_start", true);
        for (boolean color : new boolean[] { false, true }) {
            for (String kind : new String[] { "cave", "land" }) {
                int[] raw = table("pal_" + kind, color);
                // Each group of 8 values in pal_cave or pal_land becomes one row, filling entries
                // 0..7; entry 8 is then forced to 26. Keys look like "enhanced.land.2".
                for (int row = 0; row < raw.length / 8; row++) {
                    int[] pal = new int[16];
                    System.arraycopy(raw, row * 8, pal, 0, 8);
                    System.arraycopy(shared, 8, pal, 8, 8);
                    pal[8] = 26;
                    palettes.put((color ? "enhanced" : "classic") + "." +
                                 kind + "." + row, pal);
                }
            }
        }
        palettes.put("roomExits", table("tab_room_exits", false));
        palettes.put("roomPal", table("tab_room_pal", true));
        palettes.put("landPal", table("tab_land_pal", true));
    }

    public int[] palette(Kind kind, int index, boolean classic) {
        // Doors and landscape columns use land rows. Cave blocks, and sprites below index 5, use
        // cave rows with the index as the row.
        String set = kind == Kind.LAND || kind == Kind.DOOR ||
            kind == Kind.SMALL_DOOR ? "land" : "cave";
        int row = index;
        int animation = -1;
        // Sprite palette indexes 5..8 are land rows 0..3. From 9 up, indexes come in threes per
        // row: index 10 is row 0 with animation step 1.
        if (kind == Kind.SPRITE && index >= 5) {
            set = "land"; row = index - 5;
            if (index >= 9) {
                row = (index - 9) / 3;
                animation = (index - 9) % 3;
            }
        }
        // Landscape indexes 4..15 also come in threes, so index 8 is row 1, step 1. Index 16 and
        // above is row index-16, with the step driven by the clock, changing every 120 ms and
        // cycling 0, 1, 2.
        if (kind == Kind.LAND && index >= 4) {
            set = "land";
            if (index >= 16) {
                row = index - 16;
                animation = (int) ((System.nanoTime() / 120_000_000L) % 3L);
            } else {
                row = (index - 4) / 3;
                animation = (index - 4) % 3;
            }
        }
        int[] pal = palettes.get((classic ? "classic" : "enhanced") + "." +
                                 set + "." + row);
        // The stored row is cloned before entries 5 and 6 are changed. Step 0 raises entry 5 to
        // 27, step 1 raises entry 6, and step 2 leaves both at 21.
        if (animation >= 0) {
            pal = pal.clone();
            pal[6] = 21; pal[5] = 21;
            if (animation < 2) pal[5 + animation] = 27;
        }
        return pal;
    }

    public static Color color(int color) {
        // Masking with 31 keeps any value inside the 32-entry table.
        int[] rgb = RGB[color & 31];
        return new Color(rgb[0], rgb[1], rgb[2]);
    }

    /** Non-square PAR correction: every pixel is emitted as two pixels. */
    public BufferedImage image(Kind kind, int item, int palette, boolean classic) {
        // The classic flag picks both the Classic data and the classic palette. Sprite colour 0 is
        // fully transparent, while colour 0 in other kinds is drawn opaque.
        int[] pixels = pixels(classic ? original : working, kind, item);
        int[] pal = palette(kind, palette, classic);
        BufferedImage result = new BufferedImage(kind.width * 2, kind.height,
                                                 BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < kind.height; y++) {
            for (int x = 0; x < kind.width; x++) {
                int pixel = pixels[y * kind.width + x];
                int rgb = kind == Kind.SPRITE && pixel == 0 ? 0 : color(pal[pixel]).getRGB();
                result.setRGB(x * 2, y, rgb);
                result.setRGB(x * 2 + 1, y, rgb);
            }
        }
        return result;
    }

    /** Connected map groups from the real exit table and cave entrances. */
    private void readCaveGroups() throws IOException {
        // tab_room_exits must hold 4 exits for each of 64 rooms, and tab_house_rooms must hold 6
        // (entrance, room) pairs.
        int[] exits = table("tab_room_exits", false);
        int[] houses = table("tab_house_rooms", false);
        if (exits.length != 256 || houses.length != 12)
            throw new IOException("Invalid cave connection tables");

        int number = 1;
        for (int i = 0; i < houses.length; i += 2) {
            int entrance = houses[i], room = houses[i + 1];
            // Skipping room 19 keeps cave numbers consecutive; the witch house is added after the
            // loop regardless of where it appears in the table.
            if (room == 19) continue; // witch house, shown separately

            addCaveGroup("Cave " + number++ + String.format(
                " / entrance %02d", entrance), room, exits);
        }
        addCaveGroup("Witch house", 19, exits);
    }

    /**
     * Breadth-first search from the entry room over the four exits of each room. Exit values of 64
     * or more are not rooms and are not followed. The group lists every reachable room in
     * ascending order, including the entry.
     */
    private void addCaveGroup(String name, int entry, int[] exits) {
        boolean[] seen = new boolean[64];
        Deque<Integer> queue = new ArrayDeque<>();
        queue.add(entry);
        seen[entry] = true;
        while (!queue.isEmpty()) {
            int room = queue.removeFirst();
            for (int direction = 0; direction < 4; direction++) {
                int next = exits[room * 4 + direction];
                if (next < 64 && !seen[next]) {
                    seen[next] = true;
                    queue.add(next);
                }
            }
        }

        List<Integer> rooms = new ArrayList<>();
        for (int room = 0; room < 64; room++) if (seen[room]) rooms.add(room);
        caveGroups.add(new CaveGroup(name, entry, rooms));
    }

    /**
     * Sorted by id. 0 is "None", 1..42 come from SPR_ equates or a generated fallback, and 43..46
     * are extra witch variants; readEnemies fills every id from 0 to 46.
     */
    public final Map<Integer, String> enemyNames = new TreeMap<>();

    /** Animation data per object type. */
    public final Map<Integer, int[]> animationFrames = new HashMap<>();
    /**
     * Per type, the first value of its animation table; animationEnds holds the table's last
     * value.
     */
    public final Map<Integer, Integer> animationTicks = new HashMap<>();
    public final Map<Integer, Integer> animationEnds = new HashMap<>();

    /**
     * Like load, but the Classic bytes come from parsed assembly tables. An Enhanced file, when
     * present, must match their length exactly.
     */
    private void loadDerived(String name, byte[] base) throws IOException {
        original.put(name, base);
        Path file = destination(name);
        byte[] data = Files.exists(file) ? Files.readAllBytes(file) :
                      base.clone();
        if (data.length != base.length)
            throw new IOException("Invalid size: " + file);
        working.put(name, data);
        diskAtOpen.put(name, Files.exists(file) ? data.clone() : null);
    }

    private void readEnemies() throws IOException {
        // Must flatten to 2,048 bytes, which is 64 rooms by 8 slots of 4 bytes, the layout enemy()
        // and validateEnemies() assume.
        int[] enemy = table("tab_room_enemies", false);
        byte[] bytes = new byte[enemy.length];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) enemy[i];
        if (bytes.length != 2_048) throw new IOException(
                "Invalid room enemy table");
        loadDerived("room_enemies", bytes);
        // One table per movement pattern 0..52 becomes entry movement_00 to movement_52, the keys
        // movementKey() produces.
        for (int pattern = 0; pattern < 53; pattern++) {
            int[] table = table("tab_move_ptr_" + pattern, false);
            byte[] movement = new byte[table.length];
            for (int i = 0; i < table.length; i++) movement[i] = (byte) table[i];
            loadDerived(String.format("movement_%02d", pattern), movement);
        }

        String source = new String(Files.readAllBytes(root.resolve(
            "src/hexenkueche.asm")), StandardCharsets.ISO_8859_1);
        Matcher names = Pattern.compile("(?m)^SPR_(\\w+)\\s+equ\\s+#([0-9A-Fa-f]+)")
            .matcher(source);
        enemyNames.put(0, "None");
        while (names.find()) {
            int id = Integer.parseInt(names.group(2), 16);
            // Only equates for ids 1..42 are kept; names are lowercased with underscores turned
            // into spaces.
            if (id >= 1 && id <= 42)
                enemyNames.put(id, names.group(1).toLowerCase().replace('_', ' '));
        }
        for (int id = 1; id <= 42; id++) {
            if (!enemyNames.containsKey(id)) enemyNames.put(id, "Object " + id);
            // Type 42 reuses the animation table of type 12.
            int[] animation = table("tab_anim_ptr_" +
                (id == 42 ? 12 : id), false);
            animationTicks.put(id, animation[0]);
            animationEnds.put(id, animation[animation.length - 1]);
            List<Integer> frames = new ArrayList<>();
            // Frames run from the second value up to the first value of 253 or more. Values
            // 113..120 become 0..7 and 121..128 become 12..19 (121 - 113 + 4 = 12); other values
            // stay as they are.
            for (int i = 1; i < animation.length && animation[i] < 253; i++)
                frames.add(animation[i] >= 113 && animation[i] <= 128 ?
                    (animation[i] < 121 ? animation[i] - 113 :
                     animation[i] - 113 + 4) : animation[i]);
            int[] values = new int[frames.size()];
            for (int i = 0; i < values.length; i++) values[i] = frames.get(i);
            animationFrames.put(id, values);
        }

        // These fixed names replace whatever the equates gave for ids 1, 2 and 5.
        enemyNames.put(1, "witch fly normal l (mirrored)");
        enemyNames.put(2, "witch fly normal r");
        enemyNames.put(5, "witch walk l (mirrored)");
        String[] witchNames = { "witch fly fast r", "witch fly fast l (mirrored)",
                          "witch fly slow r", "witch fly slow l (mirrored)" };
        for (int i = 0; i < 4; i++) {
            // The four extra witch types each get four consecutive frames starting at 0 for the
            // fast pair and 12 for the slow pair, with 10 ticks and end value 255.
            int id = 43 + i, base = i < 2 ? 0 : 12;
            enemyNames.put(id, witchNames[i]);
            animationFrames.put(id, new int[] { base, base + 1, base + 2, base + 3 });
            animationTicks.put(id, 10);
            animationEnds.put(id, 255);
        }
    }

    private void readWorldSpawns() throws IOException {
        String text = new String(Files.readAllBytes(root.resolve(
            "src/hexenkueche.asm")), StandardCharsets.ISO_8859_1);
        // The dw labels are read only between the tab_land_objs table and the first tab_land_objs_
        // list label.
        int start = text.indexOf("\ntab_land_objs:");
        int end = text.indexOf("\ntab_land_objs_");
        Matcher labels = Pattern.compile("dw (tab_land_objs_[0-9]+)")
            .matcher(text.substring(start, end));
        byte[] result = new byte[1_302];
        int map = 0;
        while (labels.find()) {
            if (map >= 62) throw new IOException("Too many surface spawn lists");
            int[] table = table(labels.group(1), false);
            // Each list contributes up to five 4-byte slots, stopping at a 255 marker. Unused
            // slots stay zero, and byte 20 is always set to 255, matching what validate()
            // requires.
            for (int i = 0; i < 5 && i * 4 < table.length &&
                 table[i * 4] != 255; i++)
                for (int j = 0; j < 4; j++)
                    result[map * 21 + i * 4 + j] = (byte) table[i * 4 + j];
            result[map * 21 + 20] = (byte) 255;
            map++;
        }
        // Exactly 62 lists must be found, one per surface screen.
        if (map != 62) throw new IOException("Missing surface spawn lists");
        loadDerived("land_spawns", result);
    }

    /** Default door locations, four bytes per entrance: screen, x, kind, room. */
    private void readDoors() throws IOException {
        loadDerived("door_locations", new byte[] {
            10, 64, 0, 6,  22, 64, 0, 51, 33, 88, 1, 19,
            37, 64, 0, 48, 45, 64, 0, 4,  3, 64, 0, 18
        });
        // The exit table is stored as its own entry so setDoor can retarget links while original
        // keeps the untouched values.
        int[] table = table("tab_room_exits", false);
        byte[] result = new byte[table.length];
        for (int i = 0; i < result.length; i++) result[i] = (byte) table[i];
        loadDerived("room_exits", result);
    }

    public int door(int index, int field) {
        // field is 0..3 within an entrance's four bytes; the result is unsigned 0..255.
        return working.get("door_locations")[index * 4 + field] & 0xff;
    }

    /** UI-safe setter; rejects invalid data before it reaches rendering. */
    public void setDoor(int index, int screen, int x) throws IOException {
        // The bounds match those in validate(), and the uniqueness loop below matches its seen
        // check, so this setter cannot create data that validate() would reject.
        if (index < 0 || index >= 6 || screen < 0 || screen >= 62 ||
            (x & 1) != 0 || x < (door(index, 2) == 1 ? 6 : 0) ||
            x > (door(index, 2) == 1 ? 152 : 144)) throw new IOException(
            "Invalid door position. X must be even and keep the door inside the screen.");
        for (int other = 0; other < 6; other++)
            if (other != index && door(other, 0) == screen) throw new IOException(
                "Only one entrance per surface screen is supported.");
        working.get("door_locations")[index * 4] = (byte) screen;
        working.get("door_locations")[index * 4 + 1] = (byte) x;
        // Exits of 128 or more (except 255) point to an entrance by screen in their low seven
        // bits. Each such exit is rebuilt from the original table, so repeated moves never
        // compound. For example, if the original exit 0x8A names screen 10, the first door, and
        // that door moves to screen 12, the exit becomes 0x8C.
        byte[] base = original.get("room_exits"), after = working.get("room_exits");
        for (int i = 0; i < base.length; i++) {
            int target = base[i] & 0xff;
            if (target < 128 || target == 255) continue;
            for (int j = 0; j < 6; j++)
                if ((target & 0x7f) == (original.get("door_locations")[j * 4] & 0xff)) {
                    after[i] = (byte) (0x80 | door(j, 0));
                    break;
                }
        }
    }

    public BufferedImage doorImage(int index, int palette) {
        // Kind 1 is drawn with the small door graphic and any other kind with the large one; the
        // palette comes from the landscape mapping.
        Kind kind = door(index, 2) == 1 ? Kind.SMALL_DOOR : Kind.DOOR;
        int[] doorPal = palette(Kind.LAND, palette, false);
        int[] pixels = pixels(working, kind, 0);
        BufferedImage image = new BufferedImage(kind.width * 2, kind.height,
            BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < kind.height; y++) for (int x = 0; x < kind.width; x++) {
            int pixel = pixels[y * kind.width + x];
            if (pixel == 0) continue;
            // Door pixels are XORed with the landscape pixel beneath them.
            int absoluteX = door(index, 1) + x;
            int absoluteY = (kind == Kind.SMALL_DOOR ? 168 : 160) + y;
            int background = 0;
            if (absoluteY >= 144 && absoluteY < 200) {
                int screen = mapRef(false, door(index, 0), absoluteX / 16, 0);
                background = getPixel(working, Kind.LAND, screen,
                    absoluteX % 16, absoluteY - 144);
            }
            // Colour 0 door pixels are skipped and stay transparent. Other pixels use the palette
            // entry at door colour XOR ground colour.
            int color = color(doorPal[pixel ^ background]).getRGB();
            image.setRGB(x * 2, y, color); image.setRGB(x * 2 + 1, y, color);
        }
        return image;
    }

    public int spawn(int map, int slot, int field) {
        // Slots are numbered 1..5 here, so slot 1 field 0 is byte map*21.
        return working.get("land_spawns")[map * 21 + (slot - 1) * 4 + field] & 0xff;
    }

    public void setSpawn(int map, int slot, int type, int x, int y, int pattern)
            throws IOException {
        if (map < 0 || map >= 62 || slot < 1 || slot > 5 || type < 0 ||
            type > 42 || x < 0 || x > 159 || y < 40 || y > 179 ||
            pattern < 0 || pattern >= 53)
            throw new IOException("Invalid surface object values (Y must be 40-179)");
        int off = map * 21 + (slot - 1) * 4;
        byte[] spawns = working.get("land_spawns");
        // Type 0 clears x, y and pattern to zero, so an empty slot is all zeros. The y range is
        // still enforced on the arguments, and the terminator byte is never touched.
        spawns[off] = (byte) (type == 0 ? 0 : x);
        spawns[off + 1] = (byte) (type == 0 ? 0 : y);
        spawns[off + 2] = (byte) (type == 0 ? 0 : pattern);
        spawns[off + 3] = (byte) type;
    }

    public int enemy(int room, int slot, int field) {
        // Slots here are 0-based, eight per room of 32 bytes; setEnemy writes only slots 1..7.
        return working.get("room_enemies")[room * 32 + slot * 4 + field] & 0xff;
    }

    public void setEnemy(int room, int slot, int type, int x, int y, int pattern)
            throws IOException {
        if (room < 0 || room >= 64 || slot < 1 || slot > 7 || type < 0 ||
            type > 42 || x < 0 || x > 159 || y < 0 || y > 179 ||
            pattern < 0 || pattern >= 53)
            throw new IOException("Invalid enemy values");
        // An empty slot (type 0) may be given any y from 0, because its fields are zeroed anyway.
        if (type != 0 && y < 40) throw new IOException(
            "Enemy Y must be 40-179 (the visible cave starts at line 40).");
        // Room 19 cannot be changed through this setter.
        if (room == 19) throw new IOException(
            "Witch house slots are reserved for the cauldron ingredients.");
        byte[] enemies = working.get("room_enemies");
        int off = room * 32 + slot * 4;
        enemies[off] = (byte) (type == 0 ? 0 : x);
        enemies[off + 1] = (byte) (type == 0 ? 0 : y);
        enemies[off + 2] = (byte) (type == 0 ? 0 : pattern);
        enemies[off + 3] = (byte) type;
    }

    public String movementKey(int pattern) {
        // Produces the same keys readEnemies stored, for example pattern 7 gives "movement_07".
        return String.format("movement_%02d", pattern);
    }

    public int movementSteps(int pattern) {
        byte[] data = working.get(movementKey(pattern));
        // Counts 4-byte steps until a step whose first byte is 253 or more. A script that begins
        // with a terminator has zero steps.
        int count = 0;
        while (count * 4 < data.length && (data[count * 4] & 0xff) < 253) count++;
        return count;
    }

    /** Movement direction flag values and their display names. */
    public static final int[] DIRECTIONS = { 0, 1, 2, 4, 8, 5, 9, 6, 10, 15 };
    /**
     * Matched by index to DIRECTIONS; combined moves are bit unions, such as 5 = 1 | 4 for Up +
     * Left.
     */
    public static final String[] DIRECTION_NAMES = { "Wait", "Up", "Down", "Left",
        "Right", "Up + Left", "Up + Right", "Down + Left", "Down + Right",
        "Chase witch" };

    public static String directionName(int value) {
        for (int i = 0; i < DIRECTIONS.length; i++)
            if (DIRECTIONS[i] == value) return DIRECTION_NAMES[i];
        // Values not in the table are shown as raw flags rather than rejected.
        return "Flags " + value;
    }

    public String movementDescription(int pattern) {
        int steps = movementSteps(pattern);
        // For example, a script with steps of direction 1 and 0 reads "07: Up / Wait".
        if (steps == 0) return String.format("%02d: Stationary", pattern);
        byte[] data = working.get(movementKey(pattern));
        StringBuilder result = new StringBuilder(String.format("%02d: ", pattern));
        for (int i = 0; i < steps; i++)
            result.append(i > 0 ? " / " : "").append(
                directionName(data[i * 4 + 1] & 0xff));
        return result.toString();
    }

    public void setMovementStep(int pattern, int step, int ticks, int direction,
            int waitMinimum, int waitRange) throws IOException {
        // Only existing steps can be changed, so script length and terminator position never move.
        // Keeping ticks at 252 or below stops a duration byte from being read as a terminator.
        if (step < 0 || step >= movementSteps(pattern) || ticks < 1 ||
            ticks > 252 || waitMinimum < 0 || waitMinimum > 255 ||
            waitRange < 0 || waitRange > 255)
            throw new IOException("Invalid movement step");
        boolean validDirection = false;
        for (int d : DIRECTIONS) if (d == direction) validDirection = true;
        if (!validDirection) throw new IOException("Invalid direction");
        byte[] scripts = working.get(movementKey(pattern));
        scripts[step * 4] = (byte) ticks;
        scripts[step * 4 + 1] = (byte) direction;
        scripts[step * 4 + 2] = (byte) waitMinimum;
        scripts[step * 4 + 3] = (byte) waitRange;
    }

    public void validateEnemies() throws IOException {
        // Skipped when enemy data has not been loaded yet.
        byte[] enemies = working.get("room_enemies");
        if (enemies == null) return;
        // All eight slots of every room are checked, including slot 0, which setEnemy cannot
        // write.
        for (int room = 0; room < 64; room++) for (int i = 0; i < 8; i++) {
            int off = room * 32 + i * 4;
            if ((enemies[off + 3] & 0xff) > 42 || (enemies[off + 2] & 0xff) >= 53)
                throw new IOException("Invalid enemy type / movement pattern");
        }
        for (int pattern = 0; pattern < 53; pattern++) {
            byte[] data = working.get(movementKey(pattern));
            byte[] base = original.get(movementKey(pattern));
            if (data.length != base.length) throw new IOException(
                "Movement scripts must keep their original size");
            // The byte after the last step must be 253 or 255. For 255, the following byte is a
            // step index that must be below the step count; a script filling the whole array with
            // no terminator is rejected.
            int steps = movementSteps(pattern), end = steps * 4;
            if (end >= data.length || (data[end] & 0xff) != 253 &&
                (data[end] & 0xff) != 255) throw new IOException(
                "Invalid movement terminator");
            if ((data[end] & 0xff) == 255 && steps > 0 &&
                (data[end + 1] & 0xff) >= steps) throw new IOException(
                "Invalid movement loop target");
            // Zero durations still count as steps in movementSteps, so they are caught here.
            for (int step = 0; step < steps; step++)
                if ((data[step * 4] & 0xff) < 1) throw new IOException(
                    "Movement duration must be positive");
        }
    }

    private void readNames() {
        // The names file is optional and read errors are ignored. Each line names the frame with
        // the same index, and lines past the sprite count are dropped.
        Path names = root.resolve("src/gfx/sprites.txt");
        if (Files.exists(names))
            try {
                List<String> lines = Files.readAllLines(names,
                    StandardCharsets.UTF_8);
                for (int i = 0; i < lines.size() && i < Kind.SPRITE.count; i++)
                    spriteNames.put(i, lines.get(i));
            } catch (IOException ignored) { }
        // Any frame without a line is named like "Sprite frame 007".
        for (int i = 0; i < Kind.SPRITE.count; i++)
            if (!spriteNames.containsKey(i))
                spriteNames.put(i, String.format("Sprite frame %03d", i));
    }
}
