/*
 * Tests the project model and its folder handling. Opening an original makes a sibling edited
 * copy. It also covers tile edits in isolated and shared mode, rollback of a whole image, and map,
 * enemy, spawn, movement and door edits with validation and undo. Saving is tested with backups
 * and with files changed outside the editor. The tests also cover restoring the baseline, refusing
 * broken tables, the room review report, and sprite animation end codes. The helper contents
 * hashes every file in a tree so the first test can prove the original is left untouched.
 */
package cauldron.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectTest {
    @TempDir Path temp;

    /** Every file and folder below the given one, with a hash of its bytes. */
    private static Map<Path, Integer> contents(Path folder) throws IOException {
        // A TreeMap makes two equal trees compare equal whatever the walk order. Folders map to 0.
        Map<Path, Integer> result = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : (Iterable<Path>) paths::iterator)
                result.put(folder.relativize(path), Files.isDirectory(path) ? 0 : Arrays.hashCode(Files.readAllBytes(path)));
        }
        return result;
    }

    @Test
    void openingAnOriginalEditsASiblingCopyAndTheCopyOpensInPlace() throws Exception {
        // A plain copy, not an edited one, acts as the original here.
        Path original = GameFolder.copy(temp);
        Map<Path, Integer> before = contents(original);
        Path edited = EditedProject.open(original);
        assertEquals(before, contents(original));
        assertArrayEquals(Files.readAllBytes(original.resolve("src/music2026.inc")), Files.readAllBytes(edited.resolve("restore_data/src/music2026.inc")));
        // open returns a real path, so the expected path is resolved the same way.
        assertEquals(temp.resolve("Cauldron-Edited").toRealPath(), edited);
        assertTrue(Files.isRegularFile(edited.resolve(EditedProject.MARKER)));
        // Opening the copy, or the original again, gives back the same folder instead of a new
        // copy.
        assertEquals(edited, EditedProject.open(edited));
        assertEquals(edited, EditedProject.open(original));
        // An empty folder is refused with a message naming the project folder.
        Path notAProject = Files.createDirectories(temp.resolve("empty"));
        IOException refused = assertThrows(IOException.class, () -> EditedProject.open(notAProject));
        assertTrue(refused.getMessage().contains("project folder"));
        // checkExport refuses a target inside the original and accepts one inside the edited copy.
        assertThrows(IOException.class, () -> EditedProject.checkExport(edited, original.resolve("sprite.png")));
        EditedProject.checkExport(edited, edited.resolve("sprite.png"));
    }

    @Test
    void isolatedEditingCopiesASharedTileIntoAFreeSlotAndSharedEditingChangesEveryUse() throws Exception {
        Project project = new Project(GameFolder.edited(temp));
        Project.Kind cave = Project.Kind.CAVE;
        int tile = project.tileAt(cave, 0, 0, 0), uses = project.uses(cave, tile), free = project.freeTile(cave);
        // The tile must be used more than once, or isolated editing would have nothing to split.
        assertTrue(uses > 1);
        int other = project.getPixel(project.working, cave, 0, 1, 0);
        // With false, the edit moves block 0's reference onto the free tile. The shared tile loses
        // one use, and the pixel changes only in the new tile.
        project.setPixel(cave, 0, 1, 0, (other + 1) % 16, false);
        assertEquals(free, project.tileAt(cave, 0, 0, 0));
        assertEquals(uses - 1, project.uses(cave, tile));
        assertEquals((other + 1) % 16, project.getPixel(project.working, cave, 0, 1, 0));

        // Each block holds 16 tile references in cave_blocks. The search starts at block 2 to find
        // another block that uses tile2. The break leaves only the inner loop, and the outer
        // condition then stops.
        int tile2 = project.tileAt(cave, 1, 0, 0);
        int user = -1;
        for (int block = 2; block < cave.count && user < 0; block++)
            for (int ref = 0; ref < 16; ref++)
                if ((project.working.get("cave_blocks")[block * 16 + ref] & 255) == tile2) { user = block; break; }
        // With true, the tile stays in place, so the other block shows pen 9 as well.
        project.setPixel(cave, 1, 0, 0, 9, true);
        assertEquals(tile2, project.tileAt(cave, 1, 0, 0));
        assertTrue(Arrays.stream(project.pixels(project.working, cave, user)).anyMatch(pen -> pen == 9));
    }

    @Test
    void aWholeImageWithConflictingSharedTilePixelsIsRolledBack() throws Exception {
        Project project = new Project(GameFolder.edited(temp));
        Project.Kind cave = Project.Kind.CAVE;
        // With two refs of block 0 on one tile, shared editing meets conflicting pixels.
        project.working.get("cave_blocks")[0] = project.working.get("cave_blocks")[1];
        int[] image = project.pixels(project.working, cave, 0);
        image[0] = (image[4] + 1) % 16;
        byte[] before = project.working.get("tiles_cave").clone();
        // The whole replacement must fail and leave tiles_cave exactly as it was, not partly
        // written. An image of the wrong length is refused too.
        assertThrows(IOException.class, () -> project.replacePixels(cave, 0, image, true));
        assertArrayEquals(before, project.working.get("tiles_cave"));
        assertThrows(IOException.class, () -> project.replacePixels(cave, 0, new int[3], true));
    }

    @Test
    void mapObjectsMovementAndDoorsValidateAndUndo() throws Exception {
        Project project = new Project(GameFolder.edited(temp));
        // Everything after checkpoint forms one undo step: the single undo below returns the
        // project to a clean state.
        project.checkpoint();
        project.setMapRef(true, 6, 2, 3, 115);
        assertEquals(115, project.mapRef(true, 6, 2, 3));
        project.setEnemy(6, 5, 7, 40, 90, 3);
        assertEquals(7, project.enemy(6, 5, 3));
        // Each refused call changes one argument from an accepted call.
        assertThrows(IOException.class, () -> project.setEnemy(6, 5, 7, 40, 20, 3));
        assertThrows(IOException.class, () -> project.setEnemy(19, 5, 7, 40, 90, 3));
        project.setSpawn(10, 1, 3, 50, 100, 2);
        assertEquals(100, project.spawn(10, 1, 1));
        assertThrows(IOException.class, () -> project.setSpawn(10, 1, 3, 50, 30, 2));
        project.setMovementStep(1, 0, 30, 8, 1, 2);
        assertEquals("01: Right", project.movementDescription(1).substring(0, 9));
        assertThrows(IOException.class, () -> project.setMovementStep(1, 0, 253, 8, 1, 2));
        assertThrows(IOException.class, () -> project.setMovementStep(1, 0, 30, 3, 1, 2));
        // Movement sequence 0, which is untouched, has no steps.
        assertEquals(0, project.movementSteps(0));

        // Moving the witch house door redirects the exits that led to its screen.
        int exit = 19 * 4 + 3;
        assertEquals(128 + 33, project.working.get("room_exits")[exit] & 255);
        project.setDoor(2, 40, 90);
        assertEquals(128 + 40, project.working.get("room_exits")[exit] & 255);
        assertThrows(IOException.class, () -> project.setDoor(0, 40, 64));
        assertThrows(IOException.class, () -> project.setDoor(0, 11, 65));
        // validate passing shows that the accepted edits leave the project consistent.
        project.validate();

        String history = EditorReview.history(project).get(0);
        assertTrue(history.startsWith("001  Cave room 6"), history);
        project.undo();
        assertFalse(project.dirty());
        assertEquals(128 + 33, project.working.get("room_exits")[exit] & 255);
        project.redo();
        assertTrue(project.dirty());
    }

    @Test
    void savingWritesEnhancedFilesWithABackupAndRefusesFilesChangedOutside() throws Exception {
        Path root = GameFolder.edited(temp);
        Project project = new Project(root);
        project.checkpoint();
        project.setMapRef(true, 3, 0, 0, 7);
        project.save();
        assertFalse(project.dirty());
        // The backup folder holds both changes.txt and the old rooms.bin.
        Path backup = Path.of(project.lastBackup);
        assertTrue(Files.readString(backup.resolve("changes.txt")).startsWith("Cave room 3 (1 changed bytes)"));
        assertTrue(Files.isRegularFile(backup.resolve("rooms.bin")));
        // Saving writes the enhanced copy of rooms.bin, and a new Project reads the saved value
        // back.
        assertEquals(7, Files.readAllBytes(root.resolve("src/level_enhanced/rooms.bin"))[150]);
        assertEquals(7, new Project(root).mapRef(true, 3, 0, 0));

        project.setMapRef(true, 3, 0, 0, 8);
        // Replacing the file on disk behind the editor makes the next save refuse.
        Files.write(root.resolve("src/level_enhanced/rooms.bin"), new byte[3200]);
        IOException refused = assertThrows(IOException.class, project::save);
        assertTrue(refused.getMessage().startsWith("File changed outside the editor"));
    }

    @Test
    void restoringTheBaselineIsOneUndoableStep() throws Exception {
        Project project = new Project(GameFolder.edited(temp));
        byte[] baseline = project.working.get("sprites").clone();
        project.checkpoint();
        project.setPixel(Project.Kind.SPRITE, 0, 0, 0, 5, false);
        project.save();
        // The baseline is the state at loading, not the last save, so restoring undoes the saved
        // pixel too. One undo brings the pixel 5 back.
        project.restoreBaseline();
        assertArrayEquals(baseline, project.working.get("sprites"));
        project.undo();
        assertEquals(5, project.getPixel(project.working, Project.Kind.SPRITE, 0, 0, 0));
    }

    @Test
    void aProjectWithBrokenTablesIsRefused() throws Exception {
        Path root = GameFolder.copy(temp);
        Path source = root.resolve("src/hexenkueche.asm");
        // Renaming one table label is enough to make the constructor refuse the project.
        Files.writeString(source, Files.readString(source, StandardCharsets.ISO_8859_1).replace("tab_house_rooms:", "tab_houses:"), StandardCharsets.ISO_8859_1);
        assertThrows(IOException.class, () -> new Project(root));
        Files.write(root.resolve("src/level/rooms.bin"), new byte[10]);
        assertThrows(IOException.class, () -> new Project(root));
    }

    @Test
    void checkRoomReportsConnectionsAndSpawnHazards() throws Exception {
        Project project = new Project(GameFolder.edited(temp));
        String report = EditorReview.room(project, 6);
        // The unedited room 6 matches Classic and reports its left connection.
        assertTrue(report.contains("Room geometry matches Classic."));
        assertTrue(report.contains("Left connection to room 5"));
        // Room 7's spawn box holds no hazard pen; one pixel of pen 6 at its corner, x 12 and
        // y 150 - 40 = 110, is reported.
        assertFalse(EditorReview.room(project, 7).contains("Spawn overlaps"));
        // 110 is 3 × 32 + 14, so the pixel lies in the block at map position (0, 3), row 14.
        // Column 12 is inside its first 32 pixels.
        project.setPixel(Project.Kind.CAVE, project.mapRef(true, 7, 0, 3), 12, 110 % 32, 6, false);
        report = EditorReview.room(project, 7);
        // A single changed pixel is enough to make the geometry differ from Classic.
        assertTrue(report.contains("Room geometry differs from Classic."));
        assertTrue(report.contains("Spawn overlaps 1 hazard-pen pixels"), report);
    }

    @Test
    void spriteSequencesFollowTheirEndCodes() throws Exception {
        Project project = new Project(GameFolder.edited(temp));
        // Sequence 3 loops (255), 1 ends on tile 61 (253) and 2 holds its last frame.
        int ticks = project.animationTicks.get(3);
        int[] frames = project.animationFrames.get(3);
        assertEquals(255, project.animationEnds.get(3));
        // A looping sequence wraps: after frames.length + 1 periods it is on frame 1 again. With 4
        // frames, 5 periods lands on frames[1].
        assertEquals(frames[1], AnimationPanel.frame(project, 3, ticks * (frames.length + 1L)));
        // After 100 periods, sequence 1 has ended on tile 61 and sequence 2 is held on its last
        // frame.
        assertEquals(61, AnimationPanel.frame(project, 1, project.animationTicks.get(1) * 100L));
        int[] held = project.animationFrames.get(2);
        assertEquals(held[held.length - 1], AnimationPanel.frame(project, 2, project.animationTicks.get(2) * 100L));
        assertArrayEquals(new int[]{12, 13, 14}, project.animationFrames.get(12));
        int[] blink = AnimationPanel.inks(project, Project.Kind.SPRITE, 0, 0, false, true);
        // With the last flag true, ink 9 is 20 when the fourth argument is 0, but not when it is
        // 32.
        assertEquals(20, blink[9]);
        assertNotEquals(20, AnimationPanel.inks(project, Project.Kind.SPRITE, 0, 32, false, true)[9]);
    }
}
