/*
 * Tests the title-music model: the note names, parsing and validating the music source, cell edits
 * with undo, redo and history, pattern replacement and transposition, saving with a backup, and
 * the VT2, PT3 and MIDI exports. Every test except the first two builds its MusicSong from
 * GameFolder.edited(temp), so edits land in a temporary copy of the stub game. The parsing test
 * only reads the stub file.
 */
package cauldron.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MusicSongTest {
    /**
     * JUnit supplies a new empty folder for each test.
     */
    @TempDir Path temp;

    @Test
    void notesRoundTripThroughTheirText() throws Exception {
        // Natural notes are padded with a dash to three characters, so 60 reads "C-4" and 61 reads
        // "C#4".
        assertEquals("C-4", MusicSong.note(60));
        assertEquals("C#4", MusicSong.note(61));
        // The round trip is checked only for 35 to 83. The second argument of parseNote decides
        // the special words: "OFF" gives 0 with argument 0, and "HOLD" gives 0 only with argument
        // 1.
        for (int value = 35; value <= 83; value++) assertEquals(value, MusicSong.parseNote(MusicSong.note(value), 0));
        assertEquals(0, MusicSong.parseNote("OFF", 0));
        assertEquals(0, MusicSong.parseNote("HOLD", 1));
        assertThrows(IOException.class, () -> MusicSong.parseNote("HOLD", 0));
        // With argument 1 a note of 70 is refused, and with argument 2 any note text is refused.
        assertThrows(IOException.class, () -> MusicSong.parseNote(MusicSong.note(70), 1));
        assertThrows(IOException.class, () -> MusicSong.parseNote("C-4", 2));
    }

    @Test
    void unreadableMusicIsRefused() throws Exception {
        String text = Files.readString(Path.of("stubs/game/src/music2026.inc"));
        byte[] steps = MusicSong.parse(text);
        // 256 steps make four 64-step patterns; pattern 3 is bytes 192 to 255 in the paste test.
        assertEquals(256, steps.length);
        // Writing the steps back with withSteps and parsing again must give the same bytes.
        assertArrayEquals(steps, MusicSong.parse(MusicSong.withSteps(text, steps)));
        // A renamed label, a non-hex byte and a missing first db line must each be refused.
        assertThrows(IOException.class, () -> MusicSong.parse(text.replace("music_steps:", "steps:")));
        assertThrows(IOException.class, () -> MusicSong.parse(text.replaceFirst("#[0-9A-F]{2},", "#ZZ,")));
        assertThrows(IOException.class, () -> MusicSong.parse(text.replaceFirst("    db [^\\n]*\\n", "")));
        // validate must refuse a 20 in byte 0, a 0xC5 in byte 1 and an array one byte short of
        // 256.
        byte[] wrong = steps.clone();
        wrong[0] = 20;
        assertThrows(IOException.class, () -> MusicSong.validate(wrong));
        wrong[0] = 0;
        wrong[1] = (byte) 0xC5;
        assertThrows(IOException.class, () -> MusicSong.validate(wrong));
        assertThrows(IOException.class, () -> MusicSong.validate(new byte[255]));
    }

    @Test
    void cellEditsUndoRedoAndHistory() throws Exception {
        MusicSong song = new MusicSong(GameFolder.edited(temp));
        int drum = song.value(5, 2);
        song.set(5, 0, 70);
        song.set(5, 1, 40);
        // Taking (drum + 1) % 4 keeps the new value in 0 to 3 and makes it differ from the old
        // one.
        song.set(5, 2, (drum + 1) % 4);
        assertEquals(70, song.value(5, 0));
        assertEquals(40, song.value(5, 1));
        assertEquals((drum + 1) % 4, song.value(5, 2));
        // Both refused sets leave the history at the three steps from the accepted sets.
        assertThrows(IOException.class, () -> song.set(5, 1, 70));
        assertThrows(IOException.class, () -> song.set(5, 0, 20));
        assertEquals(3, song.historyDescriptions().size());
        assertEquals("001  Pattern 00, row 05 (1 changed rows)", song.historyDescriptions().get(0));
        // One undo reverts only the last set, so column 1 keeps 40.
        song.undo();
        assertEquals(drum, song.value(5, 2));
        assertEquals(40, song.value(5, 1));
        assertTrue(song.canRedo());
        song.redo();
        assertEquals((drum + 1) % 4, song.value(5, 2));
        // After the redo there are three steps again, and undoing all three returns the song to
        // its loaded state.
        for (int i = 0; i < 3; i++) song.undo();
        assertFalse(song.dirty());
        assertFalse(song.canUndo());
    }

    @Test
    void patternPasteAndTransposeAreSingleStepsAndRefuseTheRangeEnd() throws Exception {
        MusicSong song = new MusicSong(GameFolder.edited(temp));
        // Pattern 0 is bytes 0 to 63 of the public steps array.
        byte[] first = Arrays.copyOfRange(song.steps, 0, 64);
        song.replacePattern(3, first);
        assertArrayEquals(first, Arrays.copyOfRange(song.steps, 192, 256));
        int melody = song.value(0, 0), bass = song.value(0, 1), drum = song.value(0, 2);
        // Transposing column 1 by 2 moves only that column; columns 0 and 2 keep their values.
        song.transpose(0, 1, 2);
        assertEquals(bass + 2, song.value(0, 1));
        assertEquals(drum, song.value(0, 2));
        assertEquals(melody, song.value(0, 0));
        // 83 is the top of the round-trip range, so raising this cell by 1 makes the whole
        // transpose fail. Every step stays unchanged, including the rows that could have moved.
        song.set(1, 0, 83);
        byte[] before = song.steps.clone();
        IOException refused = assertThrows(IOException.class, () -> song.transpose(0, 0, 1));
        assertTrue(refused.getMessage().contains("out of range"));
        assertArrayEquals(before, song.steps);
        assertThrows(IOException.class, () -> song.transpose(0, 2, 1));
        // The paste, the transpose and the set are one history step each; the refused transposes
        // add none.
        assertEquals(3, song.historyDescriptions().size());
    }

    @Test
    void savingWritesTheFileAfterABackup() throws Exception {
        Path root = GameFolder.edited(temp);
        MusicSong song = new MusicSong(root);
        // With no changes, save writes nothing and returns null.
        assertNull(song.save());
        String before = Files.readString(root.resolve("src/music2026.inc"));
        song.set(7, 0, 50);
        Path backup = song.save();
        assertEquals(before, Files.readString(backup));
        assertTrue(Files.readString(backup.resolveSibling("changes.txt")).startsWith("Title music: Pattern 00, row 07"));
        assertFalse(song.dirty());
        assertEquals(50, new MusicSong(root).value(7, 0));
        String after = Files.readString(root.resolve("src/music2026.inc"));
        // Text before music_steps: and from music_end: onward is kept as it was, so saving
        // rewrites only the steps between.
        assertTrue(after.startsWith(before.substring(0, before.indexOf("music_steps:"))));
        assertTrue(after.endsWith(before.substring(before.indexOf("music_end:"))));
    }

    @Test
    void exportsHoldTheEditedNotes() throws Exception {
        MusicSong song = new MusicSong(GameFolder.edited(temp));
        song.set(0, 0, 77);
        String vt2 = MusicExport.vt2(song.steps, false);
        // Adding 11 skips "[Pattern0]\n", so the first split line is row 0.
        String row = vt2.substring(vt2.indexOf("[Pattern0]\n") + 11).split("\n")[0];
        // 77 is 72 + 5, and with 60 as C-4 that is F-5.
        assertTrue(row.endsWith("|F-5 1..F ...."), row);
        byte[] pt3 = MusicExport.pt3(song.steps, false);
        // Four patterns: the channel pointers start at 206; channel 2 (melody) of pattern 0 is at 210.
        int channel = 206 + 2 * 2;
        // The pointer is stored low byte first.
        int start = (pt3[channel] & 255) | (pt3[channel + 1] & 255) << 8;
        // The melody channel begins with sample 1, then the note 77 written as 0x50 + 77 - 24.
        assertEquals(0x50 + 77 - 24, pt3[start + 3] & 255);
        Sequence midi = MidiSystem.getSequence(new ByteArrayInputStream(MusicMidi.export(song.steps, true)));
        int firstMelody = -1;
        long tick = -1;
        // The loop stops at the first NOTE_ON in track 1.
        for (int i = 0; i < midi.getTracks()[1].size() && firstMelody < 0; i++) {
            MidiEvent event = midi.getTracks()[1].get(i);
            if (event.getMessage() instanceof ShortMessage && ((ShortMessage) event.getMessage()).getCommand() == ShortMessage.NOTE_ON) {
                firstMelody = ((ShortMessage) event.getMessage()).getData1();
                tick = event.getTick();
            }
        }
        // With the buildup the melody starts at row 158, which plays native row 30.
        assertEquals(song.value(30, 0), firstMelody);
        // The expected tick is 158 × 110 = 17380.
        assertEquals(158 * 110, tick);
        // pt3 refuses a step array of only 4 bytes.
        assertThrows(IOException.class, () -> MusicExport.pt3(new byte[4], false));
    }
}
