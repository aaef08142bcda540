/*
 * Tests snapshot builds from a project, which must include unsaved edits. It covers the cave room
 * and overworld previews, whole-game builds with a language and unsaved music, and the music
 * preview's playback timeline. It also covers reading the symbol file and the errors for failed
 * assembly and an unrecognised startup. The helper find locates a byte run in a snapshot, which is
 * how the tests prove that working data was copied in rather than the saved files.
 */
package cauldron.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreviewTest {
    @TempDir Path temp;

    /**
     * This is a plain scan that copies each window, and it returns the first offset or -1. An
     * empty wanted array matches at 0.
     */
    static int find(byte[] data, byte[] wanted) {
        for (int i = 0; i + wanted.length <= data.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + wanted.length), wanted)) return i;
        return -1;
    }

    @Test
    void caveRoomPreviewHoldsTheUnsavedEdits() throws Exception {
        Project project = new Project(GameFolder.edited(temp));
        project.setPixel(Project.Kind.SPRITE, 0, 0, 0, 13, false);
        project.setEnemy(6, 5, 7, 40, 90, 3);
        byte[] snapshot = RoomPreview.build(project, 6, true);
        // Requiring an offset above 0, and not just a match, also rules out a match at the header.
        assertTrue(find(snapshot, project.working.get("room_enemies")) > 0);
        assertEquals("MV - SNA", new String(snapshot, 0, 8, StandardCharsets.US_ASCII));
        // I1.BIN lands at RAM #C800: jp start, then the sprites.
        assertEquals((byte) 0xC3, snapshot[0xC900]);
        // Snapshot offsets are RAM addresses plus 0x100: #C800 is at 0xC900, so the sprites after
        // the 3-byte jump start at 0xC903.
        assertArrayEquals(Arrays.copyOf(project.working.get("sprites"), 126), Arrays.copyOfRange(snapshot, 0xC903, 0xC903 + 126));
        // buildGame stores its language at this offset, and a room preview holds 1 there.
        assertEquals(1, snapshot[0x129FF]);
        // The cave preview leaves this byte zero; the overworld and music previews put their
        // startup bytes here.
        assertEquals(0, snapshot[0x19C0]);
    }

    @Test
    void overworldPreviewStartsThroughLeaveCave() throws Exception {
        Project project = new Project(GameFolder.edited(temp));
        byte[] snapshot = RoomPreview.build(project, 10, false);
        assertArrayEquals(new byte[]{0x3E, (byte) 0x8A, (byte) 0xC3}, Arrays.copyOfRange(snapshot, 0x19C0, 0x19C3));
        // The jump lands on leave_cave, whose door return the preview replaced with ld hl,#644A.
        int leave = (snapshot[0x19C3] & 255) | (snapshot[0x19C4] & 255) << 8;
        assertArrayEquals(new byte[]{0x21, 0x4A, 0x64, 0x3E, 0x01}, Arrays.copyOfRange(snapshot, leave + 0x100, leave + 0x105));
    }

    @Test
    void gameBuildCarriesTheLanguageAndTheUnsavedMusic() throws Exception {
        Path root = GameFolder.edited(temp);
        Project project = new Project(root);
        MusicSong song = new MusicSong(root);
        song.set(3, 0, 80);
        // Languages 0 to 2 are written to the same byte, and 3 is refused below.
        for (int language = 0; language < 3; language++)
            assertEquals(language, RoomPreview.buildGame(project, language, song.steps)[0x129FF]);
        // Finding the steps with the unsaved set proves that the passed array is built in, not the
        // saved file.
        assertTrue(find(RoomPreview.buildGame(project, 1, song.steps), song.steps) > 0);
        assertThrows(IOException.class, () -> RoomPreview.buildGame(project, 3, song.steps));
    }

    @Test
    void musicPreviewStartsThePlayerAndFollowsItsTiming() throws Exception {
        Path root = GameFolder.edited(temp);
        Project project = new Project(root);
        // The clone keeps the song untouched. The changed byte makes the array unlike the file on
        // disk, so the find below shows that the passed steps were used.
        byte[] steps = new MusicSong(root).steps.clone();
        steps[80] = 82;
        MusicPreview.Built built = RoomPreview.buildMusic(project, steps, 40, false);
        assertTrue(find(built.snapshot, steps) > 0);
        int player = built.symbols.get("TITLE_MUSIC"), row = built.symbols.get("MUSIC_START_ROW");
        byte[] boot = Arrays.copyOfRange(built.snapshot, 0x19C0, 0x19C0 + 13);
        // The test expects byte 1 to be the start row 40 and bytes 3 and 4 to be the address of
        // MUSIC_START_ROW, low byte first. Bytes 11 and 12 hold the player's address.
        assertArrayEquals(new byte[]{0x3E, 40, 0x32, (byte) row, (byte) (row >> 8)}, Arrays.copyOf(boot, 5));
        assertEquals(player, (boot[11] & 255) | (boot[12] & 255) << 8);
        MusicPreview preview = new MusicPreview(built);
        try {
            Thread.sleep(600);
            assertTrue(preview.ready());
            assertFalse(preview.inBuildup());
            // Playback started at row 40 without buildup, so after 600 ms the row must lie
            // strictly between 40 and 60.
            assertTrue(preview.timelineRow() > 40 && preview.timelineRow() < 60, "row " + preview.timelineRow());
        } finally {
            // Closing in finally stops the preview even when an assertion fails.
            preview.close();
        }
        MusicPreview intro = new MusicPreview(RoomPreview.buildMusic(project, steps, 40, true));
        try {
            Thread.sleep(300);
            // Even with start row 40 requested, the buildup plays first, so the row is still below
            // 10.
            assertTrue(intro.inBuildup());
            assertTrue(intro.timelineRow() < 10);
        } finally {
            intro.close();
        }
    }

    @Test
    void theSymbolFileIsReadWithUpperCaseNames() throws Exception {
        Path file = Files.writeString(temp.resolve("preview.sym"), "title_music #A2B1\nLEAVE_CAVE #18D0\n");
        // Names are upper-cased and the #hex values parsed, so #A2B1 becomes 41649.
        assertEquals(Map.of("TITLE_MUSIC", 0xA2B1, "LEAVE_CAVE", 0x18D0), MusicPreview.symbols(file));
    }

    @Test
    void assemblyErrorsAndAnUnknownStartupAreReported() throws Exception {
        Path root = GameFolder.edited(temp);
        Path main = root.resolve("src/hexenkueche.asm");
        String source = Files.readString(main, StandardCharsets.ISO_8859_1);
        // The jp is swapped for an instruction the preview assembler refuses.
        Files.writeString(main, source.replace("    jp main_loop\n    defs", "    ld ix,#1234\n    defs"), StandardCharsets.ISO_8859_1);
        Project project = new Project(root);
        IOException failed = assertThrows(IOException.class, () -> RoomPreview.build(project, 6, true));
        assertTrue(failed.getMessage().startsWith("Preview assembly failed"), failed.getMessage());
        assertTrue(failed.getMessage().contains("unsupported instruction"));
        // This rewrite starts from the untouched source, so only the startup call differs. The
        // project built earlier now reports the startup error rather than the assembly error, so
        // the build reads the source file again.
        Files.writeString(main, source.replace("call title_intro", "call title_start"), StandardCharsets.ISO_8859_1);
        assertEquals("Unsupported game startup", assertThrows(IOException.class, () -> RoomPreview.build(project, 6, true)).getMessage());
    }
}
