/*
 * Checks CPCTapeDrive against hand-built CDT images. It covers the signal written to
 * cpc.tapeAudioLevel each cycle, block counts and descriptions, rewinding and jumping, stop, call,
 * return and jump blocks, and refused input. tape() assembles the shared image from TZX block
 * bytes. runs() turns the level sequence into {level, cycles} pairs so that whole pulses can be
 * compared. Each test makes its own CPC and drive, loads an image and turns the motor on before
 * cycling.
 */
package jemu.system.cpc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TapeDriveTest {
    /** A CDT with a header block named TESTFILE10, a data block 0xFF 0x80, a pure tone and a pause. */
    static byte[] tape() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The "ZXTape!" signature, the 0x1A marker and version 1.20 form the 10-byte file header,
        // which the stop and call tests copy before adding their own blocks.
        out.writeBytes("ZXTape!".getBytes());
        out.writeBytes(new byte[]{0x1A, 1, 20});
        byte[] header = new byte[19];
        // The flag byte 0 and the type byte 3 come before the name.
        header[1] = 3;
        System.arraycopy("TESTFILE10".getBytes(), 0, header, 2, 10);
        // Block 0x10 is standard speed data: a 1000 ms pause (0x03E8, low byte first), then a
        // length of 19 and the header bytes.
        out.writeBytes(new byte[]{0x10, (byte) 0xE8, 3, 19, 0});
        out.writeBytes(header);
        // A second data block, with a 1 ms pause and two data bytes.
        out.writeBytes(new byte[]{0x10, 1, 0, 2, 0, (byte) 0xFF, (byte) 0x80});
        // Block 0x12 is a pure tone of 4 pulses of 1000 T-states each.
        out.writeBytes(new byte[]{0x12, (byte) 0xE8, 3, 4, 0});
        // Block 0x20 is a pause of 0x01F4, that is 500 ms.
        out.writeBytes(new byte[]{0x20, (byte) 0xF4, 1});
        return out.toByteArray();
    }

    /** Runs of equal signal level as {level, cycles}, read through cycle() and tapeAudioLevel. */
    static List<int[]> runs(CPCTapeDrive drive, CPC cpc, int count) {
        List<int[]> runs = new ArrayList<>();
        // level starts at -1 so that the first cycle always opens a run; a run is recorded only
        // when the level changes again, so the last run returned needs one more change.
        int level = -1, length = 0;
        while (runs.size() < count) {
            drive.cycle();
            if (cpc.tapeAudioLevel == level) { length++; continue; }
            if (level >= 0) runs.add(new int[]{level, length});
            level = cpc.tapeAudioLevel;
            length = 1;
        }
        return runs;
    }

    @Test
    void standardSpeedDataBecomesPilotSyncBitsAndPause() {
        CPC cpc = new CPC(null, "CPC6128");
        CPCTapeDrive drive = new CPCTapeDrive(cpc);
        assertTrue(drive.load(tape(), "test.cdt"));
        // Jumping to block 1 skips the header, so the trace starts with the data block's pilot.
        drive.jumpToBlock(1);
        drive.setMotor(true);
        List<int[]> expected = new ArrayList<>();
        // T-states at 3.5 MHz become 1 MHz cycles: 2168 -> 619, 667 -> 191, 735 -> 210, 855 -> 244, 1710 -> 489.
        for (int i = 0; i < 3220; i++) expected.add(new int[]{i % 2 * 0x80, 619});
        expected.add(new int[]{0, 191});
        expected.add(new int[]{0x80, 210});
        int pulse = 0;
        // Each bit is two equal pulses, most significant bit first: 0xFF gives 16 pulses of 489
        // cycles, and 0x80 gives two of 489 and then fourteen of 244, with the level alternating
        // across both bytes.
        for (int bits : new int[]{0xFF, 0x80})
            for (int bit = 7; bit >= 0; bit--)
                for (int half = 0; half < 2; half++) expected.add(new int[]{pulse++ % 2 * 0x80, (bits >> bit & 1) == 1 ? 489 : 244});
        // The 1 ms pause then runs into the pure tone's first low pulse of 1000 T-states (286 cycles).
        expected.add(new int[]{0, 1000 + 286});
        // The tone's second pulse is high.
        expected.add(new int[]{0x80, 286});
        List<int[]> runs = runs(drive, cpc, expected.size());
        for (int i = 0; i < expected.size(); i++) assertArrayEquals(expected.get(i), runs.get(i), "run " + i);
    }

    @Test
    void blocksAreCountedDescribedRewoundAndJumpedTo() {
        CPC cpc = new CPC(null, "CPC6128");
        CPCTapeDrive drive = new CPCTapeDrive(cpc);
        assertTrue(drive.load(tape(), "test.cdt"));
        assertEquals(4, drive.getNumBlocks());
        assertEquals(List.of("Header: TESTFILE10", "Data", "Pure Tone", "Pause 500 ms"),
                List.of(drive.getBlockDescription(0), drive.getBlockDescription(1), drive.getBlockDescription(2), drive.getBlockDescription(3)));
        drive.setMotor(true);
        for (int i = 0; i < 100_000; i++) drive.cycle();
        drive.jumpToBlock(2);
        assertEquals(2, drive.getCurrentBlock());
        // After 100,000 cycles in the header block, the jump restarts at the tone's first pulse:
        // 1000 T-states, 286 cycles, low.
        assertArrayEquals(new int[]{0, 286}, runs(drive, cpc, 1).get(0));
        drive.rewind();
        assertEquals(0, drive.getCurrentBlock());
        // Rewind starts again at the header pilot's first pulse, 619 cycles low.
        assertArrayEquals(new int[]{0, 619}, runs(drive, cpc, 1).get(0));
        drive.setMotor(false);
        // With the motor off, a single cycle already drives the level to 0.
        drive.cycle();
        assertEquals(0, cpc.tapeAudioLevel);
        drive.setMotor(true);
        // Ten million cycles cover the whole tape; its 1000 ms and 500 ms pauses take 1,500,000 of
        // them.
        for (int i = 0; i < 10_000_000 && !drive.isTapeEnded(); i++) drive.cycle();
        assertTrue(drive.isTapeEnded());
    }

    @Test
    void aStopTheTapeBlockStopsTheMotorAfterTheBlockBeforeItAndPlayGoesOn() {
        CPC cpc = new CPC(null, "CPC6128");
        CPCTapeDrive drive = new CPCTapeDrive(cpc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(Arrays.copyOf(tape(), 10));
        // A data block without a pause, a stop-the-tape block, then a tone of 2168 T-states.
        out.writeBytes(new byte[]{0x10, 0, 0, 2, 0, (byte) 0xFF, (byte) 0x80, 0x20, 0, 0, 0x12, 0x78, 8, 4, 0});
        assertTrue(drive.load(out.toByteArray(), "stop.cdt"));
        drive.setMotor(true);
        int changes = 0;
        // level starts at 0, so the first, low pilot pulse adds no change.
        for (int i = 0, level = 0; i < 20_000_000 && drive.isMotorOn(); i++, level = cpc.tapeAudioLevel) {
            drive.cycle();
            if (cpc.tapeAudioLevel != level) changes++;
        }
        // 3220 pilot, 2 sync and 32 data pulses alternate from low, then the stop's silence.
        assertEquals(3254, changes);
        assertFalse(drive.isMotorOn());
        // The stop block halts the motor but leaves the tape neither ended nor unloaded.
        assertFalse(drive.isTapeEnded());
        drive.setMotor(true);
        // Play resumes at the tone after the stop block, whose 2168 T-state pulse lasts 619
        // cycles.
        assertArrayEquals(new int[]{0, 619}, runs(drive, cpc, 1).get(0));
    }

    @Test
    void aCalledBlockReturnsAfterTheCallAndASignalLevelBlockIsSkippedWhole() {
        CPC cpc = new CPC(null, "CPC6128");
        CPCTapeDrive drive = new CPCTapeDrive(cpc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(Arrays.copyOf(tape(), 10));
        // Set signal level low; call block 4; a tone of 2168 T-states; jump past the end;
        // block 4: a tone of 1000 T-states; return.
        out.writeBytes(new byte[]{0x2B, 1, 0, 0, 0, 0, 0x26, 1, 0, 3, 0, 0x12, 0x78, 8, 2, 0,
                0x23, 3, 0, 0x12, (byte) 0xE8, 3, 2, 0, 0x27});
        assertTrue(drive.load(out.toByteArray(), "call.cdt"));
        // The signal level block counts too, which gives six blocks.
        assertEquals(6, drive.getNumBlocks());
        drive.setMotor(true);
        List<int[]> runs = runs(drive, cpc, 4);
        // Only lengths are compared: two 286-cycle pulses from the called block 4, then, after the
        // return, the 619-cycle tone of block 2.
        assertArrayEquals(new int[]{286, 286, 619, 619}, runs.stream().mapToInt(run -> run[1]).toArray());
        for (int i = 0; i < 10_000 && !drive.isTapeEnded(); i++) drive.cycle();
        // After block 2 the jump passes the last block, so the tape ends within a few thousand
        // cycles.
        assertTrue(drive.isTapeEnded());
    }

    @Test
    void aFileWithoutTheCdtHeaderIsRefused() {
        CPCTapeDrive drive = new CPCTapeDrive(new CPC(null, "CPC6128"));
        byte[] wrong = tape();
        // Changing one signature byte is enough for load to return false.
        wrong[0] = 'X';
        assertFalse(drive.load(wrong, "wrong.cdt"));
        // A null image is refused as well, and after both refusals no tape counts as loaded.
        assertFalse(drive.load(null, "missing.cdt"));
        assertFalse(drive.isTapeLoaded());
    }
}
