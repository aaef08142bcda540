/*
 * Builds a 128K CPC snapshot for previewing a room, a music track or the whole game, then runs it
 * in an emulator dialog. The project's src tree is copied to a temporary directory, unsaved
 * working files are written over it, intro sprites are generated, and the assembly sources are
 * patched as text before two assembler runs. The resulting binaries are packed into an SNA image
 * whose header sets up registers and hardware, and the temporary directory is removed whatever the
 * outcome. Every public build method leads to the seven-argument build, and every show method
 * leads to the private five-argument show, which loads the bytes into a Machine.
 */
package cauldron.editor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jemu.system.cpc.CPC;
import jemu.ui.Display;

/** Builds and shows emulator snapshots for testing rooms, music and the game from a temporary copy of the sources. */
public final class RoomPreview {
    private RoomPreview() {}

    /**
     * Previews a room in cave-editor mode, without preview music and without game mode.
     */
    public static byte[] build(Project project, int room) throws Exception {
        return build(project, room, null, true);
    }

    public static byte[] build(Project project, int room, boolean caveEditor) throws Exception {
        return build(project, room, null, caveEditor);
    }

    /**
     * The song is validated and copied before the build, so later edits to the caller's array do
     * not reach the Built object. Room 18 is fixed for music previews, and the snapshot is
     * attached to the Built object once the build succeeds.
     */
    public static MusicPreview.Built buildMusic(Project project, byte[] music, int stage, boolean caveEditor) throws Exception {
        MusicSong.validate(music);
        MusicPreview.Built built = new MusicPreview.Built(music.clone(), stage, caveEditor);
        built.snapshot = build(project, 18, built, true);
        return built;
    }

    private static byte[] build(Project project, int room, MusicPreview.Built music, boolean caveEditor) throws Exception {
        return build(project, room, music, caveEditor, false, 1, null);
    }

    /**
     * The language is checked to lie in 0 to 2 because it is stored as one byte at snapshot offset
     * 0x129FF. Game mode skips the startup patches that only previews need.
     */
    public static byte[] buildGame(Project project, int language, byte[] music) throws Exception {
        if (language < 0 || language > 2) throw new IOException("Invalid game language");
        return build(project, 19, null, true, true, language, music);
    }

    private static byte[] build(Project project, int room, MusicPreview.Built music, boolean caveEditor, boolean playGame, int gameLanguage, byte[] gameMusic) throws Exception {
        // Cave rooms may be 0 to 63, but overworld screens only 0 to 61, so room 62 is rejected
        // when caveEditor is false. The project is validated before any file is copied.
        if (room < 0 || room > (caveEditor ? 63 : 61)) throw new IOException("Invalid cave room");
        project.validate();
        // All patching happens in this throwaway copy, so the project's own sources are never
        // rewritten. The finally block deletes it even when assembly fails.
        Path source = Files.createTempDirectory("cauldron-room-");
        try {
            copyTree(project.root.resolve("src"), source.resolve("src"));
            // At most one of gameMusic and music is non-null on every path from the public
            // methods, so music2026.inc is rewritten at most once.
            if (gameMusic != null) {
                MusicSong.validate(gameMusic);
                Path generated = source.resolve("src/music2026.inc");
                Files.write(generated, MusicSong.withSteps(new String(Files.readAllBytes(generated), StandardCharsets.UTF_8), gameMusic).getBytes(StandardCharsets.UTF_8));
            }
            if (music != null) {
                Path generated = source.resolve("src/music2026.inc");
                Files.write(generated, MusicSong.withSteps(new String(Files.readAllBytes(generated), StandardCharsets.UTF_8), music.steps).getBytes(StandardCharsets.UTF_8));
            }
            // Unsaved working files are written over the copied sources. Each one's destination is
            // made relative to the project root and then resolved against the temporary directory.
            for (Map.Entry<String, byte[]> entry : project.working.entrySet()) {
                Path target = source.resolve(project.root.relativize(project.destination(entry.getKey())));
                Files.createDirectories(target.getParent());
                Files.write(target, entry.getValue());
            }
            for (String target : new String[]{"gfx", "gfx_color"}) {
                byte[] sprites = Files.readAllBytes(source.resolve("src/" + target + "/sprites.bin"));
                // The intro set keeps the first 3528 bytes, which is 28 rows of 126 bytes (21
                // tiles of 6 bytes each). Rows 0-3 and 12-15 are then overwritten.
                byte[] intro = Arrays.copyOf(sprites, 3528);
                // Mirror sprite rows horizontally into the intro sprite set
                int[][] pairs = {{0, 4}, {12, 16}};
                for (int[] pair : pairs) for (int row = 0; row < 4; row++)
                    for (int tile = 0; tile < 21; tile++) for (int b = 0; b < 6; b++) {
                        // Source row pair[1]+row is read with each tile's byte order reversed, so
                        // byte 5 of a tile goes to byte 0. Each byte also has its adjacent bits
                        // swapped: 0x12 becomes (0x09 & 0x55) | (0x24 & 0xAA) = 0x21.
                        int value = sprites[(pair[1] + row) * 126 + tile * 6 + 5 - b] & 255;
                        intro[(pair[0] + row) * 126 + tile * 6 + b] = (byte) (((value >>> 1) & 0x55) | ((value << 1) & 0xAA));
                    }
                Files.write(source.resolve("src/" + target + "/intro_sprites.bin"), intro);
            }
            String commands = "call title_intro";
            Path main = source.resolve("src/hexenkueche.asm");
            String mainSource = new String(Files.readAllBytes(main), StandardCharsets.UTF_8);
            // Every patch below depends on this startup call, so sources without it are refused
            // before anything is edited.
            if (!mainSource.contains(commands)) throw new IOException("Unsupported game startup");
            if (!playGame) {
                // Each replace changes every occurrence, but replaceFirst changes only the first
                // enter_cave_room call. The room is put into the load as 0x80 + room, so room 5
                // gives "ld a,#85".
                mainSource = mainSource.replace(commands, "jp title_intro")
                    .replaceFirst("call enter_cave_room", caveEditor ? "call preview_enter_cave_room" : "jp #0100")
                    .replace("ld a,#93", String.format("ld a,#%02X", 0x80 + room));
                if (!caveEditor) {
                    // Only the text from leave_cave: up to read_joystick: is patched, so the same
                    // instructions elsewhere in the file stay unchanged. Both labels must be
                    // present, in that order.
                    int start = mainSource.indexOf("leave_cave:");
                    int end = mainSource.indexOf("read_joystick:", start);
                    String leaving = mainSource.substring(start, end)
                        .replace("call editor_door_return", "ld hl,#644A")
                        .replace("ld a,#1F", "ld a,#01")
                        .replace("ld a,#1E", "ld a,#01")
                        .replace("ld d,#0A", "ld d,#00")
                        .replace("ld a,#07", "ld a,#00");
                    mainSource = mainSource.substring(0, start) + leaving + mainSource.substring(end);
                }
            }
            Files.write(main, mainSource.getBytes(StandardCharsets.UTF_8));
            Path bootstrap = source.resolve("src/cauldron2026.asm");
            String bootstrapSource = new String(Files.readAllBytes(bootstrap), StandardCharsets.UTF_8);
            // (?s) lets .*? run across lines, and the lookahead leaves title_music: in place. The
            // title_intro body is replaced by a 12-byte stub: ld a,n (2), call (3), jp (3) and 4
            // bytes of padding.
            if (!playGame) bootstrapSource = bootstrapSource.replaceAll("(?s)title_intro:.*?(?=title_music:)", "title_intro:\n    ld a,2\n    call b5_call\n    jp title_wait_fire_1\n    defs 4,0\n");
            // This only matches the stub written just above, which always exists for music
            // previews because they never use game mode. The replacement jp (3) plus 9 padding
            // bytes keeps the same 12-byte size.
            if (music != null) bootstrapSource = bootstrapSource.replace("title_intro:\n    ld a,2\n    call b5_call\n    jp title_wait_fire_1\n    defs 4,0\n", "title_intro:\n    jp #0100\n    defs 9,0\n");
            // The 8 padding bytes become ld a,1 (2), ld (nn),a (3) and jp (3), so the code after
            // this point does not move.
            Files.write(bootstrap, bootstrapSource.replace("    defs 8,0              ; preserve former home wrapper size",
                    "preview_enter_cave_room:\n    ld a,1\n    ld (entered_flag),a\n    jp enter_cave_room")
                .getBytes(StandardCharsets.UTF_8));
            Path saveGames = source.resolve("src/savegames.asm");
            // The 3-byte call is replaced by xor a and two nops, which is also 3 bytes. This
            // clears A instead of calling sg_disk.
            Files.write(saveGames, new String(Files.readAllBytes(saveGames), StandardCharsets.UTF_8)
                .replace("call sg_disk", "xor a\n    nop\n    nop").getBytes(StandardCharsets.UTF_8));
            Path bank5 = source.resolve("src/bank5.asm");
            // Both LF and CRLF forms are replaced, so the hook is added whichever line endings
            // bank5.asm has.
            Files.write(bank5, new String(Files.readAllBytes(bank5), StandardCharsets.UTF_8)
                .replace("ld (B5_VALID),a\n    ret", "ld (B5_VALID),a\n    call fp_install\n    call sg_boot\n    ret")
                .replace("ld (B5_VALID),a\r\n    ret", "ld (B5_VALID),a\r\n    call fp_install\r\n    call sg_boot\r\n    ret")
                .getBytes(StandardCharsets.UTF_8));
            Path assembler = BuildTools.assembler(project.root);
            // The main program is assembled first so its symbols can be read from preview.sym and
            // given to bankSymbols before bank5.asm is assembled. The same symbols later provide
            // LEAVE_CAVE.
            assemble(assembler, source.resolve("src"), "hexenkueche.asm");
            Map<String, Integer> boot = MusicPreview.symbols(source.resolve("src/preview.sym"));
            BuildTools.bankSymbols(source.resolve("src"), boot);
            assemble(assembler, source.resolve("src"), "bank5.asm");
            // SNA snapshot: 256-byte header followed by 128K of RAM
            byte[] snapshot = new byte[131328];
            // SNA version 2 header: SP = 0xBFF0, PC = 0xC800, all 16 pens and the border set to
            // 20, gate array 0x8D (mode 1 with both ROMs disabled), RAM configuration 0xC0, then
            // CRTC registers 0-17.
            System.arraycopy("MV - SNA".getBytes(StandardCharsets.US_ASCII), 0, snapshot, 0, 8);
            snapshot[0x10] = 2;
            snapshot[0x21] = (byte) 0xF0;
            snapshot[0x22] = (byte) 0xBF;
            snapshot[0x23] = 0;
            snapshot[0x24] = (byte) 0xC8;
            for (int i = 0x2F; i < 0x40; i++) snapshot[i] = 20;
            snapshot[0x40] = (byte) 0x8D;
            snapshot[0x41] = (byte) 0xC0;
            int[] crtc = {63, 40, 46, 142, 38, 0, 25, 30, 0, 7, 0, 0, 48, 0, 0, 0, 0, 0};
            for (int i = 0; i < crtc.length; i++) snapshot[0x43 + i] = (byte) crtc[i];
            // PPI control 0x82, memory size 0x80 (128 KB), and machine type 2, which is a 6128.
            snapshot[0x59] = (byte) 0x82;
            snapshot[0x6B] = (byte) 0x80;
            snapshot[0x6D] = 2;
            // Each address is a snapshot offset, so RAM lies 0x100 lower. For example, E1.BIN at
            // 0x1900 lands at RAM 0x1800.
            put(snapshot, source, "E1.BIN", 0x1900);
            put(snapshot, source, "G1.BIN", 0x94DA);
            put(snapshot, source, "I1.BIN", 0xC900);
            put(snapshot, source, "X1.BIN", 0x10600);
            put(snapshot, source, "L1.BIN", 0x12A00);
            put(snapshot, source, "Y1.BIN", 0x14100);
            // Offset 0x138 is RAM 0x0038, the Z80 mode-1 interrupt vector, which gets a jp opcode.
            snapshot[0x138] = (byte) 0xC3;
            snapshot[0x129FF] = (byte) gameLanguage;
            snapshot[0x18081] = 1;
            if (!caveEditor) {
                int leave = boot.get("LEAVE_CAVE");
                // This writes ld a,0x80|room followed by jp leave_cave in little-endian order at
                // RAM 0x18C0. Room 5 with leave 0x1234 gives 3E 85 C3 34 12.
                byte[] patch = {0x3E, (byte) (0x80 | room), (byte) 0xC3, (byte) leave, (byte) (leave >>> 8)};
                System.arraycopy(patch, 0, snapshot, 0x19C0, patch.length);
            }
            if (music != null) {
                // Uses the same RAM 0x18C0 as the overworld patch. Music builds always pass
                // caveEditor as true, so the two patches never both apply.
                music.symbols = MusicPreview.symbols(source.resolve("src/preview.sym"));
                byte[] patch = music.bootstrap();
                System.arraycopy(patch, 0, snapshot, 0x19C0, patch.length);
            }
            return snapshot;
        } finally {
            deleteTree(source);
        }
    }

    private static void put(byte[] snapshot, Path source, String name, int address) throws IOException {
        byte[] data = Files.readAllBytes(source.resolve("src/" + name));
        // A file that would run past the 128K image is rejected instead of being cut short.
        if (address + data.length > snapshot.length) throw new IOException("Preview RAM overflow: " + name);
        System.arraycopy(data, 0, snapshot, address, data.length);
    }

    private static void assemble(Path assembler, Path directory, String source) throws Exception {
        // Both runs use -DCOLOR=1 and output name preview, with -s for the symbol file that is
        // read later.
        Process process = new ProcessBuilder(assembler.toString(), source, "-DCOLOR=1", "-o", "preview", "-s")
            .directory(directory.toFile())
            .redirectErrorStream(true)
            .start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Merged output is read until end of stream before waitFor, so a full pipe cannot stall
        // the assembler. On failure, this output becomes the exception message.
        for (int read; (read = process.getInputStream().read(buffer)) != -1;) output.write(buffer, 0, read);
        if (process.waitFor() != 0) throw new IOException("Preview assembly failed:\n" + new String(output.toByteArray(), StandardCharsets.UTF_8));
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (var stream = Files.walk(from)) {
            // Files.walk visits each directory before its contents, so target folders exist before
            // files are copied into them.
            for (Path source : (Iterable<Path>) stream::iterator) {
                Path target = to.resolve(from.relativize(source));
                if (Files.isDirectory(source)) Files.createDirectories(target); else Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void deleteTree(Path root) throws IOException {
        try (var stream = Files.walk(root)) {
            // Reverse order puts children before their parent directories, so each directory is
            // empty by the time it is deleted.
            Path[] paths = stream.sorted(Comparator.reverseOrder()).toArray(Path[]::new);
            for (Path path : paths) Files.deleteIfExists(path);
        }
    }

    /** CPC 6128 emulator with empty ROMs and the arrow keys mapped to the keypad joystick keys. */
    public static class Machine extends CPC {
        public Machine() { super(null, "CPC6128"); }

        /**
         * Every ROM request is answered with 16K of zeros.
         */
        @Override
        public byte[] getRom(String filename) { return new byte[16384]; }

        /**
         * Builds a copy of the event that keeps its source, type, time, modifiers and character,
         * and changes only the arrow key codes.
         */
        private KeyEvent joystick(KeyEvent event) {
            int code = switch (event.getKeyCode()) {
                case KeyEvent.VK_LEFT -> KeyEvent.VK_NUMPAD4;
                case KeyEvent.VK_UP -> KeyEvent.VK_NUMPAD8;
                case KeyEvent.VK_RIGHT -> KeyEvent.VK_NUMPAD6;
                case KeyEvent.VK_DOWN -> KeyEvent.VK_NUMPAD2;
                default -> event.getKeyCode();
            };
            return new KeyEvent(event.getComponent(), event.getID(), event.getWhen(),
                event.getModifiersEx(), code, event.getKeyChar());
        }

        @Override public void keyPressed(KeyEvent event) { super.keyPressed(joystick(event)); }
        @Override public void keyReleased(KeyEvent event) { super.keyReleased(joystick(event)); }
    }

    public static void show(JFrame owner, byte[] snapshot, int room) throws Exception {
        show(owner, snapshot, room, true);
    }

    public static void show(JFrame owner, byte[] snapshot, int room, boolean caveEditor) throws Exception {
        show(owner, snapshot, room, caveEditor, false);
    }

    public static void showGame(JFrame owner, byte[] snapshot) throws Exception {
        show(owner, snapshot, 19, true, true);
    }

    private static void show(JFrame owner, byte[] snapshot, int room, boolean caveEditor, boolean playGame) throws Exception {
        // The display is sized from the machine's large mode before initialise and loadSnapshot.
        // The dialog is modeless, so the editor stays usable while it is open.
        Display display = new Display();
        Machine machine = new Machine();
        JDialog window = new JDialog(owner, playGame ? "Test Game - Enhanced" : "Test Enhanced " + (caveEditor ? "cave room " : "overworld screen ") + room, false);
        try {
            machine.setDisplay(display);
            machine.setLarge(true);
            display.setImageSize(machine.getDisplaySize(true), machine.getDisplayScale(true));
            machine.setDisplay(display);
            machine.initialise();
            machine.loadSnapshot(snapshot);
            JPanel content = new JPanel(new BorderLayout());
            content.add(display, BorderLayout.CENTER);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            buttons.add(new JLabel("Arrows: move / jump    Space: fire    P: pause   M: music   I: map   5/9 disabled (no disk)."));
            JButton pause = new JButton("Pause");
            JButton restart = new JButton(playGame ? "Restart game" : "Restart scene");
            buttons.add(pause);
            buttons.add(restart);
            content.add(buttons, BorderLayout.SOUTH);
            // Toggles running state and the button label together, then gives focus back to the
            // display so key events keep reaching the machine.
            pause.addActionListener(ignored -> {
                if (machine.isRunning()) { machine.stop(); pause.setText("Resume"); }
                else { machine.start(); pause.setText("Pause"); }
                display.requestFocusInWindow();
            });
            // Reloads the same snapshot array, so each restart begins from the state that was
            // originally built.
            restart.addActionListener(ignored -> {
                try {
                    machine.stop();
                    machine.loadSnapshot(snapshot);
                    machine.start();
                    pause.setText("Pause");
                    display.requestFocusInWindow();
                } catch (Exception exception) { JOptionPane.showMessageDialog(window, exception.getMessage()); }
            });
            display.addKeyListener(new KeyAdapter() {
                @Override public void keyPressed(KeyEvent event) { if (allowed(event)) machine.keyPressed(event); }
                @Override public void keyReleased(KeyEvent event) { if (allowed(event)) machine.keyReleased(event); }
                // Keys 5 and 9 are never passed to the machine, as the label says.
                private boolean allowed(KeyEvent event) { return event.getKeyCode() != KeyEvent.VK_5 && event.getKeyCode() != KeyEvent.VK_9; }
            });
            display.addFocusListener(new FocusAdapter() {
                // Movement and fire are released when focus is lost, so a key held while switching
                // windows does not stay pressed in the emulator.
                @Override public void focusLost(FocusEvent event) {
                    for (int key : new int[]{KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN, KeyEvent.VK_SPACE})
                        machine.keyReleased(new KeyEvent(display, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
                }
            });
            window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            // Closing the dialog disposes it, and windowClosed then disposes the machine.
            window.addWindowListener(new WindowAdapter() { @Override public void windowClosed(WindowEvent event) { machine.dispose(); } });
            window.setContentPane(content);
            window.pack();
            window.setLocationRelativeTo(owner);
            window.setVisible(true);
            // Emulation starts only after the dialog is shown.
            machine.start();
            display.requestFocusInWindow();
        } catch (Exception exception) {
            // If setup fails, the machine and window are released before the exception is passed
            // to the caller.
            machine.dispose();
            window.dispose();
            throw exception;
        }
    }
}
