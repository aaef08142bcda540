package cauldron.editor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a music snapshot on the emulated CPC without a window and follows the title player's
 * position from its fixed timing: 50 Hz, 11 frames per row. With the buildup, 158 rows lead into
 * the 128-row loop.
 */
public final class MusicPreview {

    /** A music preview build: the steps, the row to start from and the buildup choice. */
    public static final class Built {
        public final byte[] steps;
        public final int row;
        public final boolean intro;
        public byte[] snapshot;
        public Map<String, Integer> symbols;

        public Built(byte[] steps, int row, boolean intro) {
            this.steps = steps;
            this.row = row;
            this.intro = intro;
        }

        /**
         * Z80 code that starts the title music player: ld a,row / ld (MUSIC_START_ROW),a /
         * ld a,intro / ld (MUSIC_INTRO),a / jp TITLE_MUSIC.
         */
        public byte[] bootstrap() throws IOException {
            int start = address("MUSIC_START_ROW"), flag = address("MUSIC_INTRO"), music = address("TITLE_MUSIC");
            return new byte[] {
                0x3E, (byte) row, 0x32, (byte) start, (byte) (start >>> 8),
                0x3E, (byte) (intro ? 1 : 0), 0x32, (byte) flag, (byte) (flag >>> 8),
                (byte) 0xC3, (byte) music, (byte) (music >>> 8)
            };
        }

        private int address(String name) throws IOException {
            Integer value = symbols == null ? null : symbols.get(name);
            if (value == null) throw new IOException("Music player symbol missing: " + name);
            return value;
        }
    }

    /** Reads the assembler's symbol file: one NAME #HEX line per symbol. */
    public static Map<String, Integer> symbols(Path file) throws IOException {
        Map<String, Integer> result = new HashMap<>();
        Matcher matcher = Pattern.compile("(?m)^\\s*([A-Za-z_][\\w.]*)\\s+#([0-9A-Fa-f]+)")
            .matcher(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
        while (matcher.find()) result.put(matcher.group(1).toUpperCase(Locale.ROOT), Integer.parseInt(matcher.group(2), 16));
        return result;
    }

    public final RoomPreview.Machine machine = new RoomPreview.Machine();
    private final Built built;

    public MusicPreview(Built built) throws Exception {
        this.built = built;
        try {
            machine.initialise();
            machine.loadSnapshot(built.snapshot);
            machine.start();
        } catch (Exception e) {
            machine.dispose();
            throw e;
        }
    }

    public boolean ready() { return machine.isRunning() && machine.getFrameCount() > 0; }

    /** Rows played since the start, at 11 frames per row. */
    private long played() { return machine.getFrameCount() / 11; }

    /** Position on the timeline: 0..285 with the buildup (then the loop from 158), else 0..127. */
    public int timelineRow() {
        long rows = played();
        if (!built.intro) return (int) ((built.row + rows) % 128);
        return (int) (rows < 286 ? rows : 158 + (rows - 158) % 128);
    }

    /** The native row 0..127 that the player reads; the buildup reuses the native rows. */
    public int row() { return timelineRow() & 127; }

    public boolean inBuildup() { return built.intro && played() < 158; }

    public void close() { machine.dispose(); }
}
