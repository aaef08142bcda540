/*
 * Drives the editor window end to end through the Gui helper. Each test runs Editor.main on a
 * fresh copy of the game folder in a JUnit temporary directory. It then finds the window by its
 * title and reads private fields such as project, status, canvas and music by name. Input is
 * simulated with synthetic mouse events, button clicks by text, and answers to option panes and
 * file choosers. Results are checked against the Project and MusicSong models and the files
 * written under the project root. Work started from a button can finish later, so most checks poll
 * with Gui.waitFor, and every window is closed after each test.
 */
package cauldron.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import jemu.system.cpc.CPC;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorWindowTest {
    /**
     * Used to find the main window after Editor.main returns.
     */
    static final String TITLE = "Cauldron 2026 Graphics and Music Editor";
    @TempDir Path temp;

    @AfterEach
    void close() throws Exception { Gui.closeAll(); }

    private Editor start() throws Exception {
        // GameFolder.copy lays out the game files under the temporary folder; the editor then
        // works in the Cauldron-Edited folder there, as the first test checks.
        Editor.main(new String[]{GameFolder.copy(temp).toString()});
        return (Editor) Gui.window(TITLE);
    }

    private static Project project(Editor editor) throws Exception { return Gui.field(editor, "project"); }

    private static String status(Editor editor) throws Exception {
        JLabel status = Gui.field(editor, "status");
        return Gui.onEdt(status::getText);
    }

    private static Component canvas(Editor editor) throws Exception { return Gui.field(editor, "canvas"); }

    /** Presses and releases the left button over native pixel x, y of the pixel editor at zoom 12. */
    private static void press(Editor editor, int x, int y) throws Exception {
        Component canvas = canvas(editor);
        Gui.onEdt(() -> {
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
                canvas.dispatchEvent(new MouseEvent(canvas, id, 0, InputEvent.BUTTON1_DOWN_MASK, 16 + x * 24 + 3, 16 + y * 12 + 3, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    private static void select(Editor editor, String field, Object item) throws Exception {
        // The selection is changed on the event thread, as Swing requires.
        Gui.onEdt(() -> { ((JComboBox<?>) Gui.field(editor, field)).setSelectedItem(item); return null; });
    }

    /** Chooses a file in the file chooser that the program has just opened. */
    private static void choose(File file) throws Exception {
        // The program opens the chooser on its own, so the test waits for it to appear, then
        // selects the file and waits for it to close.
        Gui.waitFor(() -> chooser() != null, "file chooser");
        Gui.onEdt(() -> { JFileChooser chooser = chooser(); chooser.setSelectedFile(file); chooser.approveSelection(); return null; });
        Gui.waitFor(() -> chooser() == null, "chooser closed");
    }

    private static JFileChooser chooser() {
        // Looks through every showing window for a JFileChooser; returns null when none is
        // showing.
        for (Window window : Window.getWindows())
            if (window.isShowing() && Gui.find(window, JFileChooser.class, any -> true) != null)
                return Gui.find(window, JFileChooser.class, any -> true);
        return null;
    }

    /** The message of the option pane titled so, which is then closed with the given button. */
    private static String answer(String title, String button) throws Exception {
        Window dialog = Gui.window(title);
        // The message can be any object; it is turned into text before the dialog is closed.
        String message = Gui.onEdt(() -> String.valueOf(Gui.find(dialog, JOptionPane.class, any -> true).getMessage()));
        Gui.click(dialog, button);
        return message;
    }

    @Test
    void startsOnTheEditedCopyAndRefusesAFolderThatIsNotAProject() throws Exception {
        Editor editor = start();
        // The root is compared in real-path form, under the temporary folder's Cauldron-Edited
        // copy.
        assertEquals(temp.resolve("Cauldron-Edited").toRealPath(), project(editor).root);
        Path empty = Files.createDirectories(temp.resolve("empty"));
        // A folder without the game files is reported in an error dialog titled Cannot open
        // project.
        Editor.main(new String[]{empty.toString()});
        assertTrue(answer("Cannot open project", "OK").contains("project folder"));
    }

    @Test
    void pencilFillAndMaskProtection() throws Exception {
        Editor editor = start();
        Project project = project(editor);
        // Toggle button 11 selects pen 11 for the pencil.
        Gui.onEdt(() -> { ((javax.swing.JToggleButton[]) Gui.field(editor, "penButtons"))[11].doClick(); return null; });
        press(editor, 0, 0);
        assertEquals(11, project.getPixel(project.working, Project.Kind.SPRITE, 0, 0, 0));
        select(editor, "tool", "Fill");
        // Fill starts one pixel below the pencilled dot.
        press(editor, 0, 1);
        // The diamond splits the transparent background: the top left corner fills, the top right does not.
        assertEquals(11, project.getPixel(project.working, Project.Kind.SPRITE, 0, 4, 0));
        assertEquals(0, project.getPixel(project.working, Project.Kind.SPRITE, 0, 11, 0));
        // A pixel inside the drawing keeps its original pen after the fill.
        assertEquals(project.getPixel(project.original, Project.Kind.SPRITE, 0, 5, 10), project.getPixel(project.working, Project.Kind.SPRITE, 0, 5, 10));

        // Switching to cave blocks keeps the mask protection on.
        select(editor, "kind", Project.Kind.CAVE);
        select(editor, "tool", "Pencil");
        byte[] tiles = project.working.get("tiles_cave").clone();
        int x = 0;
        while (project.getPixel(project.working, Project.Kind.CAVE, 0, x, 0) != 0) x++;
        press(editor, x, 0);
        assertArrayEquals(tiles, project.working.get("tiles_cave"));
        assertTrue(status(editor).startsWith("Collision mask protected"));
    }

    @Test
    void clearMoveCopyPasteAndClassicCopies() throws Exception {
        Editor editor = start();
        Project project = project(editor);
        int[] sprite = project.pixels(project.working, Project.Kind.SPRITE, 0);
        Gui.click(editor, "Move Down");
        // Move Down shifts the sprite one row, so (4, 4) gets the old (4, 3); the pixel array
        // holds rows of 12, so that is index 3 * 12 + 4.
        Gui.waitFor(() -> project.getPixel(project.working, Project.Kind.SPRITE, 0, 4, 4) == sprite[3 * 12 + 4], "move down");
        Gui.click(editor, "Copy");
        Gui.onEdt(() -> { ((javax.swing.JList<?>) Gui.field(editor, "assets")).setSelectedIndex(1); return null; });
        Gui.click(editor, "Paste");
        // Pasting into asset 1 brings the moved pixel with it.
        Gui.waitFor(() -> project.getPixel(project.working, Project.Kind.SPRITE, 1, 4, 4) == sprite[3 * 12 + 4], "paste");
        Gui.click(editor, "Clear");
        Gui.waitFor(() -> java.util.Arrays.stream(project.pixels(project.working, Project.Kind.SPRITE, 1)).allMatch(pen -> pen == 0), "clear");
        Gui.click(editor, "Copy selected asset from Classic");
        // Asset 1 is restored from the original data.
        Gui.waitFor(() -> java.util.Arrays.equals(project.pixels(project.original, Project.Kind.SPRITE, 1), project.pixels(project.working, Project.Kind.SPRITE, 1)), "classic asset");
        Gui.click(editor, "Import complete Classic graphics set");
        answer("Import Classic graphics", "OK");
        Gui.waitFor(() -> java.util.Arrays.equals(project.original.get("sprites"), project.working.get("sprites")), "classic set");
        // Move, paste, clear, Classic asset and Classic set each leave an undo step.
        assertTrue(project.undo.size() >= 5);
    }

    @Test
    void pngExportThenImportKeepsPenNumbersAndAWrongSizeIsRejected() throws Exception {
        Editor editor = start();
        Project project = project(editor);
        File png = temp.resolve("sprite.png").toFile();
        Gui.click(editor, "Export selected PNG...");
        choose(png);
        Gui.waitFor(() -> png.isFile(), "exported PNG");
        BufferedImage image = ImageIO.read(png);
        assertEquals(24, image.getWidth());
        // The export is 24 pixels wide for a 12-pixel sprite, so image x 10 is sprite x 5, while y
        // is not scaled; the raster sample is the pen number, not a colour.
        int pen = image.getRaster().getSample(10, 10, 0);
        assertEquals(project.getPixel(project.working, Project.Kind.SPRITE, 0, 5, 10), pen);
        Gui.onEdt(() -> { ((javax.swing.JList<?>) Gui.field(editor, "assets")).setSelectedIndex(4); return null; });
        Gui.click(editor, "Import PNG into selected asset...");
        choose(png);
        // Importing sprite 0's PNG into asset 4 makes the two identical.
        Gui.waitFor(() -> java.util.Arrays.equals(project.pixels(project.working, Project.Kind.SPRITE, 0), project.pixels(project.working, Project.Kind.SPRITE, 4)), "imported PNG");

        // A 5x5 image overwrites the file to trigger the size check.
        ImageIO.write(new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        int steps = project.undo.size();
        Gui.click(editor, "Import PNG into selected asset...");
        choose(png);
        assertTrue(answer("Operation failed", "OK").startsWith("Expected 12x21"));
        // The refused import adds no undo step.
        assertEquals(steps, project.undo.size());
    }

    @Test
    void saveAllHistoryAndRestoreOriginal() throws Exception {
        Editor editor = start();
        Project project = project(editor);
        MusicPanel music = Gui.field(editor, "music");
        Path root = project.root;
        // Runs on the event thread. The map edit needs an explicit checkpoint, while song.set
        // makes its own.
        Gui.onEdt(() -> { project.checkpoint(); project.setMapRef(true, 2, 0, 0, 9); music.song.set(0, 0, 79); return null; });
        Gui.click(editor, "Save all");
        // Save all clears the dirty state of both the project and the music.
        Gui.waitFor(() -> !project.dirty() && !music.song.dirty(), "save");
        assertTrue(status(editor).startsWith("Enhanced files saved. Backup:"));
        // Reading the file again shows melody 79 on row 0.
        assertEquals(79, new MusicSong(root).value(0, 0));
        // A save of the music alone names the backup folder that holds the music it replaced.
        Gui.onEdt(() -> { music.song.set(0, 0, 80); return null; });
        Gui.click(editor, "Save all");
        Gui.waitFor(() -> !music.song.dirty(), "music save");
        Path backup = Path.of(status(editor).substring("Enhanced files saved. Backup: ".length()));
        // The backup holds the file from before this save, so step byte 0, row 0's melody, is
        // still 79.
        assertEquals(79, MusicSong.parse(Files.readString(backup.resolve("music2026.inc")))[0]);

        Gui.click(editor, "History");
        Window history = Gui.window("Change history");
        // The history lists the map edit as a one-byte change to cave room 2.
        assertNotNull(Gui.onEdt(() -> Gui.find(history, JTextArea.class, area -> area.getText().contains("Cave room 2 (1 changed bytes)"))));
        Gui.click(history, "Close");

        Gui.click(editor, "Restore original data...");
        answer("Restore original data", "OK");
        JLabel status = Gui.field(editor, "status");
        Gui.waitFor(() -> status.getText().startsWith("Original editable data restored"), "restore");
        // After the restore, the edited copy's music matches the cauldron folder and byte 100 of
        // rooms.bin matches the original data.
        assertEquals(new MusicSong(temp.resolve("cauldron")).value(0, 0), new MusicSong(root).value(0, 0));
        assertEquals(project.original.get("rooms")[100], Files.readAllBytes(root.resolve("src/level_enhanced/rooms.bin"))[100]);
        Gui.onEdt(() -> { ((JTabbedPane) Gui.field(editor, "tabs")).setSelectedIndex(2); return null; });
        // Tab 2 is the music tab; Undo there takes the music back to 80, its value before the
        // restore.
        Gui.click(editor, "Undo");
        Gui.waitFor(() -> music.song.value(0, 0) == 80, "music before the restore");
    }

    @Test
    void buildShowsItsOutputAndAFailedBuild() throws Exception {
        Editor editor = start();
        Path root = project(editor).root;
        Gui.click(editor, "Save & Build");
        Window dialog = Gui.window("Building CPC disks");
        Gui.waitFor(() -> Gui.find(dialog, JButton.class, button -> button.getText().equals("Close")) != null, "build end");
        assertEquals("Build complete. DSK files are in disk/.", status(editor));
        // A successful build leaves Y1.BIN in disk/.
        assertTrue(Files.isRegularFile(root.resolve("disk/Y1.BIN")));
        Gui.click(dialog, "Close");

        // Overwriting bank5.asm with a single instruction makes the next build fail.
        Files.writeString(root.resolve("src/bank5.asm"), "    ld ix,#0000\n");
        Gui.click(editor, "Save & Build");
        Window failed = Gui.window("Building CPC disks");
        Gui.waitFor(() -> Gui.find(failed, JButton.class, button -> button.getText().equals("Close")) != null, "failed build end");
        assertEquals("Build failed; see Build output.", status(editor));
        // The build's own failure text appears in the output area.
        assertNotNull(Gui.onEdt(() -> Gui.find(failed, JTextArea.class, area -> area.getText().contains("Build fehlgeschlagen"))));
    }

    @Test
    void htmlExportWritesTheIndexAndReportsItsFailures() throws Exception {
        Editor editor = start();
        Path root = project(editor).root, output = temp.resolve("html");
        Gui.click(editor, "Save & Export HTML...");
        choose(output.toFile());
        Window dialog = Gui.window("Exporting HTML game");
        Gui.waitFor(() -> Gui.find(dialog, JButton.class, button -> button.getText().equals("Close")) != null, "export end");
        assertTrue(status(editor).startsWith("HTML exported: "));
        assertTrue(Files.readString(output.resolve("index.html")).contains("PRESS FIRE"));
        Gui.click(dialog, "Close");

        // Deleting one title text file makes the exporter stop with exit status 1 and report an
        // incomplete folder.
        Files.delete(root.resolve("src/title_editor/en_txt_press_fire.bin"));
        Gui.click(editor, "Save & Export HTML...");
        choose(output.toFile());
        Window incomplete = Gui.window("Exporting HTML game");
        Gui.waitFor(() -> Gui.find(incomplete, JTextArea.class, area -> area.getText().contains("HTML export failed (exit 1)")
                && area.getText().contains("Project folder is incomplete")) != null, "incomplete project");
        Gui.click(incomplete, "Close");

        // Without the exporter script, the export is reported as missing an exporter.
        Files.delete(root.resolve("tools_py/export_html.py"));
        Gui.click(editor, "Save & Export HTML...");
        choose(output.toFile());
        Window refused = Gui.window("Exporting HTML game");
        Gui.waitFor(() -> Gui.find(refused, JTextArea.class, area -> area.getText().contains("Missing HTML exporter")) != null, "refusal");
    }

    @Test
    void testRoomDialogPausesResumesAndRestarts() throws Exception {
        Editor editor = start();
        Gui.onEdt(() -> { ((JTabbedPane) Gui.field(editor, "tabs")).setSelectedIndex(1); return null; });
        Gui.click(editor, "Test current room / screen");
        Window dialog = Gui.window("Test Enhanced cave room 6");
        CPC machine = null;
        // Reads the CPC from the fields of the dialog's window listeners by reflection; if several
        // match, the last one found is kept.
        for (java.awt.event.WindowListener listener : dialog.getWindowListeners())
            for (java.lang.reflect.Field field : listener.getClass().getDeclaredFields())
                if (CPC.class.isAssignableFrom(field.getType())) { field.setAccessible(true); machine = (CPC) field.get(listener); }
        CPC running = machine;
        // More than 50 frames shows the emulation is running before the pause.
        Gui.waitFor(() -> running.getFrameCount() > 50, "frames");
        Gui.click(dialog, "Pause");
        Gui.waitFor(() -> Gui.find(dialog, JButton.class, button -> button.getText().equals("Resume")) != null, "paused");
        assertFalse(running.isRunning());
        long paused = running.getFrameCount();
        Gui.click(dialog, "Resume");
        Gui.waitFor(() -> Gui.find(dialog, JButton.class, button -> button.getText().equals("Pause")) != null, "resumed");
        Gui.click(dialog, "Restart scene");
        // The snapshot is loaded again, so the frame count starts over while the machine runs on.
        Gui.waitFor(() -> running.isRunning() && running.getFrameCount() < paused, "restart");
        // Test Game asks for a language first and then opens its own window.
        Gui.click(editor, "Test Game");
        answer("Test Game - Language", "OK");
        Gui.window("Test Game - Enhanced");
    }

    @Test
    void musicPlaysFromTheCursorWithFollowAndStops() throws Exception {
        Editor editor = start();
        MusicPanel music = Gui.field(editor, "music");
        JComboBox<?> pattern = Gui.field(music, "pattern");
        Gui.onEdt(() -> {
            ((JTabbedPane) Gui.field(editor, "tabs")).setSelectedIndex(2);
            ((javax.swing.JCheckBox) Gui.field(music, "intro")).doClick();
            pattern.setSelectedIndex(1);
            music.table.changeSelection(8, 1, false, false);
            // The cursor sits on pattern 1, row 8, with a cell editor open, so playback must start
            // at row 1 * 32 + 8 = 40.
            return music.table.editCellAt(8, 1);
        });
        Gui.click(music, "Play (F5)");
        JLabel position = Gui.field(music, "position");
        Gui.waitFor(() -> position.getText().startsWith("Playing"), "playback");
        // The build is read from the private built field of the panel's preview.
        MusicPreview.Built built = Gui.field(Gui.field(music, "preview"), "built");
        assertEquals(40, built.row);
        // The cursor follows the playing row.
        java.util.regex.Pattern shown = java.util.regex.Pattern.compile("Pattern (\\w+)  Row (\\w+)");
        Gui.waitFor(() -> {
            java.util.regex.Matcher playing = shown.matcher(position.getText());
            // Pattern and row are shown in hex, so Pattern 01 Row 0A gives 32 + 10 = 42; -1 when
            // the label shows no position.
            int row = playing.find() ? Integer.parseInt(playing.group(1), 16) * 32 + Integer.parseInt(playing.group(2), 16) : -1;
            // Waits until playback is past the start row and the selected row matches it.
            return row > 41 && pattern.getSelectedIndex() * 32 + music.table.getSelectedRow() == row;
        }, "follow");
        Gui.click(music, "Stop");
        Gui.waitFor(() -> position.getText().equals("Stopped"), "stop");
    }

    @Test
    void openProjectGoesThroughTheEditedCopy() throws Exception {
        Editor editor = start();
        // A second game copy; opening it must lead to that copy's own Cauldron-Edited folder.
        Path second = GameFolder.copy(Files.createDirectories(temp.resolve("second")));
        Gui.click(editor, "Open project...");
        choose(second.toFile());
        JLabel status = Gui.field(editor, "status");
        Gui.waitFor(() -> status.getText().equals("Project opened"), "open");
        assertEquals(temp.resolve("second/Cauldron-Edited").toRealPath(), project(editor).root);
    }

    /** Sends a press and a release with the given button over two points of the map view. */
    private static void drag(Editor editor, int button, int fromX, int fromY, int toX, int toY) throws Exception {
        Component map = Gui.field(editor, "mapCanvas");
        // The modifier mask matches the button, so the map canvas sees a real left or right press.
        int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        Gui.onEdt(() -> {
            map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, mask, fromX, fromY, 1, false, button));
            map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_RELEASED, 0, mask, toX, toY, 1, false, button));
            return null;
        });
    }

    @Test
    void mapPaintSwapPickClassicImportAndCheckRoom() throws Exception {
        Editor editor = start();
        Project project = project(editor);
        Gui.onEdt(() -> { ((JTabbedPane) Gui.field(editor, "tabs")).setSelectedIndex(1); return null; });
        // Cave room 6 at map zoom 2: cell (column, row) starts at 16 + 64 * column, 16 + 64 * row.
        int first = project.mapRef(true, 6, 0, 0), second = project.mapRef(true, 6, 1, 0);
        // A left drag from cell (0, 0) to cell (1, 0) swaps their blocks.
        drag(editor, MouseEvent.BUTTON1, 21, 21, 85, 21);
        assertEquals(second, project.mapRef(true, 6, 0, 0));
        assertEquals(first, project.mapRef(true, 6, 1, 0));
        // A right click on cell (1, 0), which now holds the first block, makes it the selected
        // asset.
        drag(editor, MouseEvent.BUTTON3, 85, 21, 85, 21);
        assertEquals(first, Gui.onEdt(() -> ((javax.swing.JList<?>) Gui.field(editor, "assets")).getSelectedIndex()));
        select(editor, "mapTool", "Paint");
        // Cell (9, 4) spans 592..655 across and 272..335 down at 64 pixels per cell, so (597, 277)
        // falls inside it.
        drag(editor, MouseEvent.BUTTON1, 597, 277, 597, 277);
        assertEquals(first, project.mapRef(true, 6, 9, 4));
        Gui.click(editor, "Check room");
        Window report = Gui.window("Room observations");
        assertNotNull(Gui.onEdt(() -> Gui.find(report, JTextArea.class, area -> area.getText().startsWith("ROOM 6")
                && area.getText().contains("Room geometry differs from Classic."))));
        Gui.click(report, "OK");
        Gui.click(editor, "Import Classic map");
        // The Classic map import puts the original block back at (0, 0).
        Gui.waitFor(() -> project.mapRef(true, 6, 0, 0) == first, "classic map");
    }

    @Test
    void objectsMovementAndDoorsApplyFromTheirFields() throws Exception {
        Editor editor = start();
        Project project = project(editor);
        // Fills the object fields on the event thread: tool index 2, slot index 2, type index 7,
        // position 30, 120 and pattern index 2.
        Gui.onEdt(() -> {
            ((JTabbedPane) Gui.field(editor, "tabs")).setSelectedIndex(1);
            ((JComboBox<?>) Gui.field(editor, "mapTool")).setSelectedIndex(2);
            ((JComboBox<?>) Gui.field(editor, "enemySlot")).setSelectedIndex(2);
            ((JComboBox<?>) Gui.field(editor, "enemyType")).setSelectedIndex(7);
            ((javax.swing.JSpinner) Gui.field(editor, "enemyX")).setValue(30);
            ((javax.swing.JSpinner) Gui.field(editor, "enemyY")).setValue(120);
            ((JComboBox<?>) Gui.field(editor, "enemyPattern")).setSelectedIndex(2);
            return null;
        });
        Gui.click(editor, "Apply object");
        // The object lands in room 6; the last argument of project.enemy selects the field, with 3
        // holding the type and 1 the y value.
        Gui.waitFor(() -> project.enemy(6, 3, 3) == 7, "object");
        assertEquals(120, project.enemy(6, 3, 1));
        Gui.click(editor, "Edit movement steps...");
        Window steps = Gui.window("Movement directions / speeds");
        // Setting cell (0, 0) of the steps table to 99 becomes byte 0 of movement_02.
        Gui.onEdt(() -> { Gui.find(steps, javax.swing.JTable.class, any -> true).setValueAt(99, 0, 0); return null; });
        Gui.click(steps, "OK");
        JLabel status = Gui.field(editor, "status");
        Gui.waitFor(() -> status.getText().startsWith("Movement pattern updated"), "movement");
        assertEquals(99, project.working.get("movement_02")[0]);

        Gui.onEdt(() -> {
            ((JComboBox<?>) Gui.field(editor, "mapKind")).setSelectedIndex(1);
            ((javax.swing.JSpinner) Gui.field(editor, "doorScreen")).setValue(40);
            ((javax.swing.JSpinner) Gui.field(editor, "doorX")).setValue(90);
            return null;
        });
        Gui.click(editor, "Apply door");
        Gui.waitFor(() -> project.door(2, 0) == 40, "door");
        // Applying the door moves the map view to the door's screen, 40.
        assertEquals(40, Gui.onEdt(() -> ((javax.swing.JSpinner) Gui.field(editor, "mapId")).getValue()));
        Gui.onEdt(() -> { ((javax.swing.JSpinner) Gui.field(editor, "doorScreen")).setValue(10); return null; });
        Gui.click(editor, "Apply door");
        // A second entrance on the same surface screen is refused with this message.
        assertEquals("Only one entrance per surface screen is supported.", answer("Operation failed", "OK"));

        // Save & Build saves the Enhanced tables, and the build takes them into G1.BIN.
        Gui.click(editor, "Save & Build");
        Window build = Gui.window("Building CPC disks");
        Gui.waitFor(() -> Gui.find(build, JButton.class, button -> button.getText().equals("Close")) != null, "build end");
        assertEquals(99, Files.readAllBytes(project.root.resolve("src/level_enhanced/movement_02.bin"))[0]);
        byte[] g1 = Files.readAllBytes(project.root.resolve("disk/G1.BIN"));
        // Each saved table's bytes must appear somewhere in G1.BIN.
        for (String table : new String[]{"room_enemies", "movement_02", "door_locations", "room_exits"})
            assertTrue(PreviewTest.find(g1, project.working.get(table)) >= 0, table);
    }

    @Test
    void titleTextPositionLogoPixelsAndPreview() throws Exception {
        Editor editor = start();
        Project project = project(editor);
        TitlePanel panel = Gui.field(editor, "titlePanel");
        javax.swing.JTextArea text = Gui.field(panel, "text");
        javax.swing.JSpinner x = Gui.field(panel, "x"), y = Gui.field(panel, "y");
        // Tab 4 is the title tab.
        Gui.onEdt(() -> {
            ((JTabbedPane) Gui.field(editor, "tabs")).setSelectedIndex(4);
            text.setText("HELLO\nWORLD");
            x.setValue(5);
            y.setValue(12);
            return null;
        });
        Gui.click(panel, "Apply text / position");
        Gui.waitFor(() -> project.working.get("title_de_pos_txt_credit1")[0] == 5, "applied title");
        byte[] stored = project.working.get("title_de_txt_credit1");
        // The newline is stored as a carriage return and the text ends with $: HELLO, CR, WORLD
        // and $ make 12 bytes.
        assertEquals("HELLO\rWORLD$", new String(stored, 0, 12, java.nio.charset.StandardCharsets.US_ASCII));
        // The preview draws the text in red from the project's font, in the 8-pixel cells it names.
        BufferedImage screen = Gui.onEdt(panel::screen);
        boolean drawn = false;
        // Scans columns 40..79 and rows 96..111, the 8-pixel cells from x 5 and y 12 over two
        // lines, for any red pixel.
        for (int row = 12 * 8; row < 14 * 8; row++)
            for (int column = 5 * 8; column < 10 * 8; column++) drawn |= screen.getRGB(column, row) == java.awt.Color.RED.getRGB();
        assertTrue(drawn);
        // Text as long as the whole stored field is refused with a message about the room left.
        Gui.onEdt(() -> { text.setText("x".repeat(stored.length)); return null; });
        Gui.click(panel, "Apply text / position");
        assertTrue(answer("Cannot apply title", "OK").startsWith("This field has room for"));
        Component logo = Gui.field(panel, "logo");
        byte before = project.working.get("title_logo")[43 * 5 + 2];
        Gui.onEdt(() -> {
            // A left press on the logo changes the byte under watch in title_logo.
            logo.dispatchEvent(new MouseEvent(logo, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 8 * 4 + 1, 5 * 4 + 1, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        assertNotEquals(before, project.working.get("title_logo")[43 * 5 + 2]);
        // The applied text and the logo press give two undo steps; the refused text adds none.
        assertEquals(2, project.undo.size());
    }

    @Test
    void trackerCellsPatternsTransposeSaveAndExport() throws Exception {
        Editor editor = start();
        MusicPanel music = Gui.field(editor, "music");
        Gui.onEdt(() -> {
            ((JTabbedPane) Gui.field(editor, "tabs")).setSelectedIndex(2);
            // Table columns are one more than song columns: C-5 (72) goes into the melody of row
            // 1, LOW HIT into the drum, and the bass in column 2 is then erased.
            music.table.setValueAt("C-5", 1, 1);
            music.table.setValueAt("LOW HIT", 1, 3);
            music.table.changeSelection(1, 2, false, false);
            music.getActionMap().get("erase").actionPerformed(null);
            return null;
        });
        assertEquals(72, music.song.value(1, 0));
        assertEquals(2, music.song.value(1, 2));
        assertEquals(0, music.song.value(1, 1));
        Gui.click(music, "Copy pattern");
        // Pattern 1 is pasted into pattern 2, so row 1 reappears at 2 * 32 + 1 = 65.
        Gui.onEdt(() -> { ((JComboBox<?>) Gui.field(music, "pattern")).setSelectedIndex(2); return null; });
        Gui.click(music, "Paste pattern");
        Gui.waitFor(() -> music.song.value(65, 0) == 72, "paste pattern");
        // With the cursor in the melody column, Transpose +1 moves 72 to 73.
        Gui.onEdt(() -> { music.table.changeSelection(1, 1, false, false); return null; });
        Gui.click(music, "Transpose +1");
        Gui.waitFor(() -> music.song.value(65, 0) == 73, "transpose");
        Gui.click(music, "Save music");
        JLabel status = Gui.field(music, "status");
        Gui.waitFor(() -> status.getText().startsWith("Music saved for both versions. Backup:"), "save music");
        File midi = temp.resolve("song.mid").toFile();
        Gui.click(music, "Export MIDI...");
        choose(midi);
        Gui.waitFor(midi::isFile, "MIDI file");
        // The transposed C#5 (73) is no note of the stand-in song, so only the edit puts it there.
        boolean edited = false;
        // A note-on with velocity 0 counts as a note-off, so only positive velocities count as the
        // edited note.
        for (javax.sound.midi.Track track : javax.sound.midi.MidiSystem.getSequence(midi).getTracks())
            for (int i = 0; i < track.size(); i++)
                if (track.get(i).getMessage() instanceof javax.sound.midi.ShortMessage note && note.getCommand() == javax.sound.midi.ShortMessage.NOTE_ON
                        && note.getChannel() == 0 && note.getData1() == 73 && note.getData2() > 0) edited = true;
        assertTrue(edited);
        // Undo in the main window also reverts the music transpose.
        Gui.click(editor, "Undo");
        Gui.waitFor(() -> music.song.value(65, 0) == 72, "music undo");
    }

    @Test
    void transposeAndDelKeepTheCursorThroughAnOpenCellEditor() throws Exception {
        Editor editor = start();
        MusicPanel music = Gui.field(editor, "music");
        // Row 2's melody before any edit.
        int note = music.song.value(2, 0);
        Gui.onEdt(() -> {
            ((JTabbedPane) Gui.field(editor, "tabs")).setSelectedIndex(2);
            music.table.changeSelection(2, 1, false, false);
            return music.table.editCellAt(2, 1);
        });
        Gui.click(music, "Transpose +1");
        Gui.waitFor(() -> music.song.value(2, 0) == note + 1, "transpose");
        Gui.click(music, "Transpose +1");
        Gui.waitFor(() -> music.song.value(2, 0) == note + 2, "second transpose");
        Gui.onEdt(() -> {
            // With an editor open again, erase followed by commit must leave melody 0 on row 2.
            music.table.editCellAt(2, 1);
            music.getActionMap().get("erase").actionPerformed(null);
            music.commit();
            return null;
        });
        assertEquals(0, music.song.value(2, 0));
    }

    @Test
    void exitAsksAboutUnsavedChanges() throws Exception {
        Editor editor = start();
        Project project = project(editor);
        // An unsaved map edit makes Exit ask first.
        Gui.onEdt(() -> { project.checkpoint(); project.setMapRef(true, 2, 0, 0, 9); return null; });
        Gui.click(editor, "How editing works");
        assertTrue(answer("Editor help", "OK").startsWith("The selected project is edited directly."));
        Gui.click(editor, "About");
        assertTrue(answer("About", "OK").contains(project.root.toString()));
        Gui.click(editor, "Exit");
        // Cancel keeps the window open; No closes it without saving, so byte 100 of rooms.bin is
        // not 9.
        answer("Unsaved changes", "Cancel");
        assertTrue(Gui.onEdt(editor::isDisplayable));
        Gui.click(editor, "Exit");
        answer("Unsaved changes", "No");
        Gui.waitFor(() -> !editor.isDisplayable(), "exit");
        assertFalse(Files.readAllBytes(project.root.resolve("src/level_enhanced/rooms.bin"))[100] == 9);
    }
}
