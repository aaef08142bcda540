/*
 * Holds the 256 step bytes of the title music, parsed from the table in src/music2026.inc under
 * the project root. Only the db lines of that table are replaced when the bytes are written back.
 * Edits go through set, replacePattern and transpose, which check their input and call checkpoint
 * before changing anything. Undo and redo therefore hold whole copies of the step array, with at
 * most 100 undo states. saved is the copy last read or written: dirty compares against it, and
 * save uses it to describe the change in the backup's changes.txt.
 */
package cauldron.editor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The title music in src/music2026.inc: 128 rows of two bytes after the music_steps label. Byte 0
 * of a row is the melody note (0 = OFF); byte 1 holds the bass note in bits 0-5 (0 = HOLD) and the
 * drum in bits 6-7. Notes are MIDI numbers. The text around the steps is kept as it is.
 */
public final class MusicSong {
    static final String FILE = "src/music2026.inc";
    /**
     * Group 1 is the run of consecutive lines that start with optional blanks and db right after
     * the label line; it ends at the first other line, so text after the table stays outside it.
     */
    private static final Pattern TABLE = Pattern.compile("(?m)^music_steps:[^\\n]*\\n((?:[ \\t]*db\\b[^\\n]*\\n)*)");
    /**
     * Note names carry a hyphen where there is no sharp and are indexed by the value mod 12.
     */
    private static final String[] NAMES = {"C-", "C#", "D-", "D#", "E-", "F-", "F#", "G-", "G#", "A-", "A#", "B-"};

    private final Path root;
    public byte[] steps;
    /**
     * The steps as last loaded or saved; this copy is replaced only after a write succeeds.
     */
    private byte[] saved;
    /**
     * Each entry is a full copy of steps, newest last; undo holds earlier states and redo holds
     * states that were undone.
     */
    private final Deque<byte[]> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();

    public MusicSong(Path root) throws IOException {
        this.root = root;
        steps = parse(new String(Files.readAllBytes(root.resolve(FILE)), StandardCharsets.UTF_8));
        saved = steps.clone();
    }

    /**
     * Shared by parse and withSteps so that both work on the same match, the first table in the
     * text.
     */
    private static Matcher table(String text) throws IOException {
        Matcher matcher = TABLE.matcher(text);
        if (!matcher.find()) throw new IOException("Missing music_steps table in music2026.inc");
        return matcher;
    }

    /** Reads the 256 step bytes; every value is hex with a # prefix. */
    public static byte[] parse(String text) throws IOException {
        Matcher matcher = table(text);
        List<Integer> values = new ArrayList<>();
        for (String line : matcher.group(1).split("\\r?\\n")) {
            // Drops any ; comment; after trimming, substring(2) skips the two letters of db, which
            // every matched line starts with.
            String code = line.split(";", 2)[0].trim();
            for (String value : code.substring(2).split(",")) {
                try {
                    // Every # is stripped, so #3C and 3C both read as 60; an empty item, such as
                    // one after a trailing comma, fails here.
                    values.add(Integer.parseInt(value.trim().replace("#", ""), 16));
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid music value: " + value.trim());
                }
            }
        }
        byte[] result = new byte[values.size()];
        for (int i = 0; i < result.length; i++) {
            // A leading minus sign can give a negative value; anything outside 0..255 is refused
            // before the byte cast could wrap it.
            if (values.get(i) < 0 || values.get(i) > 255) throw new IOException("Invalid music value: " + values.get(i));
            result[i] = (byte) (int) values.get(i);
        }
        // The count of values is checked only here: there must be exactly 256.
        validate(result);
        return result;
    }

    /** Returns the text with the step table replaced, 16 values a line. */
    public static String withSteps(String text, byte[] steps) throws IOException {
        Matcher matcher = table(text);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < steps.length; i++)
            lines.append(i % 16 == 0 ? "    db " : ",").append(String.format("#%02X", steps[i] & 255)).append(i % 16 == 15 ? "\n" : "");
        // Only group 1 is swapped, so the label line and all text around the table stay byte for
        // byte.
        return text.substring(0, matcher.start(1)) + lines + text.substring(matcher.end(1));
    }

    public static void validate(byte[] steps) throws IOException {
        if (steps == null || steps.length != 256) throw new IOException("Music must hold 128 rows of 2 bytes");
        for (int row = 0; row < 128; row++) {
            // The drum bits 6-7 are masked off the bass byte; two bits can only hold 0 to 3, so
            // the drum needs no check.
            int melody = steps[row * 2] & 255, bass = steps[row * 2 + 1] & 63;
            // Zero is allowed in both columns as OFF or HOLD. The error gives pattern and row in
            // hex: row 37 is pattern 01, row 05.
            if (melody != 0 && (melody < 35 || melody > 83) || bass != 0 && bass < 35)
                throw new IOException(String.format("Invalid note in pattern %02X, row %02X", row / 32, row % 32));
        }
    }

    /** VT2 note text: 60 is C-4, 61 is C#4. */
    public static String note(int value) {
        // For 60, 60 % 12 = 0 gives C- and 60 / 12 - 1 = 4, so C-4; for 35 it gives B-1.
        return NAMES[value % 12] + (value / 12 - 1);
    }

    /** Inverse of note for the melody (column 0, "OFF" is 0) and bass (column 1, "HOLD" is 0). */
    public static int parseNote(String text, int column) throws IOException {
        if (column == 0 && text.equals("OFF") || column == 1 && text.equals("HOLD")) return 0;
        // Formats each candidate in the column's range and compares, so only the exact text that
        // note produces is accepted; column 2 always ends in the exception.
        if (column == 0 || column == 1)
            for (int value = 35; value <= (column == 0 ? 83 : 63); value++)
                if (note(value).equals(text)) return value;
        throw new IOException("Invalid note: " + text);
    }

    /** Column 0 melody, 1 bass, 2 drum. */
    public int value(int row, int column) {
        // Columns 1 and 2 both read byte 1 of the row through min(column, 1); column 2 shifts the
        // drum down from bits 6-7 to 0..3.
        int data = steps[row * 2 + Math.min(column, 1)] & 255;
        return column == 0 ? data : column == 1 ? data & 63 : data >>> 6;
    }

    public void set(int row, int column, int value) throws IOException {
        // Allowed values per column: melody 0 or 35..83, bass 0 or 35..63, drum 0..3.
        if (row < 0 || row > 127 || column < 0 || column > 2 || value < 0 || value > (column == 2 ? 3 : column == 1 ? 63 : 83)
                || column < 2 && value != 0 && value < 35)
            throw new IOException("Invalid music value");
        // An unchanged value returns before checkpoint, so it adds no undo step and keeps redo.
        if (value(row, column) == value) return;
        checkpoint();
        if (column == 0) steps[row * 2] = (byte) value;
        else steps[row * 2 + 1] = (byte) (column == 1 ? steps[row * 2 + 1] & 0xC0 | value : steps[row * 2 + 1] & 63 | value << 6);
    }

    public void replacePattern(int pattern, byte[] data) throws IOException {
        if (pattern < 0 || pattern > 3 || data.length != 64) throw new IOException("Invalid pattern");
        // The 64 bytes (32 rows of 2) go into a copy that is validated before checkpoint, so a
        // refused pattern leaves steps and history untouched.
        byte[] next = steps.clone();
        System.arraycopy(data, 0, next, pattern * 64, 64);
        validate(next);
        checkpoint();
        steps = next;
    }

    /** Moves every melody or bass note of a pattern; refused when a note would leave its range. */
    public void transpose(int pattern, int column, int semitones) throws IOException {
        if (pattern < 0 || pattern > 3 || column < 0 || column > 1) throw new IOException("Only melody and bass can be transposed");
        int[] moved = new int[32];
        boolean notes = false;
        for (int row = 0; row < 32; row++) {
            int value = value(pattern * 32 + row, column);
            // OFF and HOLD entries stay zero instead of moving.
            moved[row] = value == 0 ? 0 : value + semitones;
            notes |= value != 0;
            // Every row is checked before anything is written, so a refused transpose changes
            // nothing; a melody 83 moved by +1 fails.
            if (value != 0 && (moved[row] < 35 || moved[row] > (column == 0 ? 83 : 63)))
                throw new IOException("Transpose would move " + note(value) + " out of range");
        }
        // A pattern without notes leaves no empty undo step.
        if (!notes) return;
        checkpoint();
        for (int row = 0; row < 32; row++) {
            int index = (pattern * 32 + row) * 2;
            // index + column picks byte 0 or byte 1; a bass write keeps the drum bits of byte 1.
            steps[index + column] = (byte) (column == 0 ? moved[row] : steps[index + 1] & 0xC0 | moved[row]);
        }
    }

    /** Call before editing; bounded like Project's history. */
    public void checkpoint() {
        undo.addLast(steps.clone());
        // Keeps the newest 100 states and drops the oldest.
        if (undo.size() > 100) undo.removeFirst();
        // A new edit makes the undone states unreachable, so redo is emptied.
        redo.clear();
    }

    public void undo() {
        if (undo.isEmpty()) return;
        // The current array moves onto redo, and the newest undo state becomes current.
        redo.addLast(steps);
        steps = undo.removeLast();
    }

    public void redo() {
        if (redo.isEmpty()) return;
        undo.addLast(steps);
        steps = redo.removeLast();
    }

    public boolean canUndo() { return !undo.isEmpty(); }

    public boolean canRedo() { return !redo.isEmpty(); }

    /** One line per undo step, oldest first, naming the first changed row and the row count. */
    public List<String> historyDescriptions() {
        // Each state is paired with the next, the last pair ending at the current steps, so n undo
        // states give n lines numbered from 001.
        List<byte[]> states = new ArrayList<>(undo);
        states.add(steps);
        List<String> result = new ArrayList<>();
        for (int index = 0; index + 1 < states.size(); index++)
            result.add(String.format("%03d  %s", index + 1, changes(states.get(index), states.get(index + 1))));
        return result;
    }

    private static String changes(byte[] before, byte[] after) {
        // Counts the rows where either byte differs and remembers the first such row; both arrays
        // need at least 256 bytes.
        int first = -1, changed = 0;
        for (int row = 0; row < 128; row++)
            if (before[row * 2] != after[row * 2] || before[row * 2 + 1] != after[row * 2 + 1]) {
                if (first < 0) first = row;
                changed++;
            }
        return first < 0 ? "No music change"
                : String.format("Pattern %02X, row %02X (%d changed rows)", first / 32, first % 32, changed);
    }

    public boolean dirty() { return !Arrays.equals(steps, saved); }

    /** Writes the music when dirty, after a backup of the previous file; returns the backup. */
    public Path save() throws IOException {
        // Returns null instead of a backup path when nothing changed.
        if (!dirty()) return null;
        validate(steps);
        Path target = root.resolve(FILE);
        String text = new String(Files.readAllBytes(target), StandardCharsets.UTF_8);
        String written = withSteps(text, steps);
        // The backup folder is named by a timestamp down to milliseconds; changes.txt is appended
        // to rather than replaced.
        Path backup = root.resolve("graphics_editor/backups/" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()));
        Files.createDirectories(backup);
        Path copy = Files.copy(target, backup.resolve("music2026.inc"), StandardCopyOption.REPLACE_EXISTING);
        Files.write(backup.resolve("changes.txt"), ("Title music: " + changes(saved, steps) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // The new text is written to a temporary file next to the target and then moved over it
        // with Project.move; finally deletes the temporary file if it is still there.
        Path temp = Files.createTempFile(target.getParent(), "editor-", ".tmp");
        try {
            Files.write(temp, written.getBytes(StandardCharsets.UTF_8));
            Project.move(temp, target);
        } finally {
            Files.deleteIfExists(temp);
        }
        // saved is updated only after the write succeeded, so after a failed save dirty stays
        // true.
        saved = steps.clone();
        return copy;
    }
}
