/*
 * Converts a song, read as two-byte rows that wrap at 128, into a ProTracker 3 binary module (pt3)
 * or a Vortex Tracker II text module (vt2), both built from the same pattern spans and per-row
 * events. patterns gives the play order: an optional three-pattern intro over rows 0 to 157, then
 * four 32-row patterns that loop. event splits each row into melody, bass and drum values and
 * mutes parts during the intro. Both writers put bass on AY channel 0, drums on 1 and melody on 2
 * with matching sample numbers, so a mapping change in one writer needs the same change in the
 * other.
 */
package cauldron.editor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Native AY export helpers. Timing is fixed at 50 Hz and 11 frames per row. */
public final class MusicExport {
  private MusicExport() {}

  /**
   * Returns {first row, row count} per pattern in play order. With intro the spans start at 0 (30
   * rows), 30 and 94 (64 rows each), then 158, 190, 222 and 254 (32 rows each), ending at row 285;
   * without intro they start at 0, 32, 64 and 96. The loop starts at the first 32-row pattern,
   * index 3 or 0, which pt3 byte 102 and the vt2 L marker both depend on.
   */
  static List<int[]> patterns(boolean intro) {
    List<int[]> result = new ArrayList<>();
    if (intro) {
      result.add(new int[] {0, 30});
      result.add(new int[] {30, 64});
      result.add(new int[] {94, 64});
    }
    for (int i = 0; i < 4; i++) {
      result.add(new int[] {(intro ? 158 : 0) + i * 32, 32});
    }
    return result;
  }

  /**
   * Returns {byte 0, low six bits of byte 1, top two bits of byte 1 (0 to 3)}. Rows wrap at 128,
   * so intro row 158 reads song row 30. With intro, index 0 is zero before row 158 and index 1 is
   * zero before row 30. Index 2 is never gated.
   */
  static int[] event(byte[] song, int row, boolean intro) {
    // Row 200 gives rowIndex 72, so bytes 144 and 145 are read; no index goes past 255.
    int rowIndex = row & 127;
    boolean hasNote = !intro || row >= 158;
    boolean hasDrums = !intro || row >= 30;
    return new int[] {
      hasNote ? song[rowIndex * 2] & 0xFF : 0,
      hasDrums ? song[rowIndex * 2 + 1] & 0x3F : 0,
      (song[rowIndex * 2 + 1] & 0xFF) >>> 6
    };
  }

  /**
   * Built in three stages: a zeroed header of fixed size, then samples, ornament and patterns
   * appended while their start offsets are recorded, then the header patched into the finished
   * array. Offsets count from the file start and are stored as 16-bit little-endian words.
   */
  public static byte[] pt3(byte[] song, boolean intro) throws IOException {
    MusicSong.validate(song);
    List<int[]> patternSpans = patterns(intro);
    int count = patternSpans.size();
    // The position list at 201 holds one byte per pattern plus a 0xFF terminator, and the pattern
    // table follows it. With intro, count 7 gives positions 209 and a header of 209 + 7*6 = 251
    // bytes; without intro, 206 and 230.
    int positions = 201 + count + 1;
    int size = positions + count * 6;
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // These placeholder bytes make every later offset count from the real file start; they are
    // overwritten after toByteArray.
    for (int i = 0; i < size; i++) {
      output.write(0);
    }
    // Slots follow the vt2 samples. Slots 1 and 2 hold steady volumes 12 and 13. Slots 3 and 4
    // hold the decaying drums 10,6,0 and 12,8,0, looping on their last tick. Slot 0 and slots 5 to
    // 31 hold one silent tick, so every header entry points at real data.
    int[] sampleOffset = new int[32];
    sampleOffset[0] = output.size();
    sample(output, 0, new int[] {0}, 144);
    sampleOffset[1] = output.size();
    sample(output, 0, new int[] {12}, 128);
    sampleOffset[2] = output.size();
    sample(output, 0, new int[] {13}, 128);
    sampleOffset[3] = output.size();
    sample(output, 2, new int[] {10, 6, 0}, 16);
    sampleOffset[4] = output.size();
    sample(output, 2, new int[] {12, 8, 0}, 16);
    for (int i = 5; i < 32; i++) {
      sampleOffset[i] = output.size();
      sample(output, 0, new int[] {0}, 144);
    }

    // One ornament with loop 0, length 1 and value 0 is shared by all 16 ornament slots, like
    // vt2's [Ornament1] L0.
    int ornamentOffset = output.size();
    output.write(0);
    output.write(1);
    output.write(0);
    int[][] channelOffset = new int[count][3];
    // AY channel 0 plays event index 1 (bass), channel 1 plays index 2 (drums) and channel 2 plays
    // index 0 (melody).
    int[] order = {1, 2, 0};
    for (int pattern = 0; pattern < count; pattern++) {
      for (int channel = 0; channel < 3; channel++) {
        channelOffset[pattern][channel] = output.size();
        int[] span = patternSpans.get(pattern);
        for (int local = 0; local < span[1]; local++) {
          int row = span[0] + local;
          int[] event = event(song, row, intro);
          int value = event[order[channel]];
          // A drum value of 0 writes 0xC0. Any other value writes the sample byte (6 for value 1,
          // or 8 for sample 4), then 0xCF, then noise 0x20 plus 2 or 31 (vt2's 02 and 1F), then
          // the fixed byte 0x74.
          if (order[channel] == 2) {
            if (value == 0) {
              output.write(0xC0);
            } else {
              int base = value == 1 ? 3 : 4;
              output.write(0xF0);
              output.write(base * 2);
              output.write(0xCF);
              output.write(0x20 + (value == 1 ? 2 : 31));
              output.write(0x74);
            }
          } else if (value > 0) {
            output.write(0xF0);
            output.write((order[channel] + 1) * 2);
            output.write(0xCF);
            output.write(0x50 + value - 24);
          } else if (order[channel] != 0 && row != 0) {
            output.write(0xD0);
          } else {
            output.write(0xC0);
          }
        }
        // A zero byte ends this channel's pattern data.
        output.write(0);
      }
    }

    byte[] bytes = output.toByteArray();
    // The text area from 0 to 98 is filled with spaces before the strings are copied in at fixed
    // offsets.
    Arrays.fill(bytes, 0, 99, (byte) ' ');
    ascii(bytes, 0, "ProTracker 3.6 compilation of ");
    ascii(bytes, 30, "CAULDRON 2026");
    ascii(bytes, 62, " by ");
    ascii(bytes, 66, "Sam Rivers / Nullpoint");
    // Bytes 99 and 100 hold the values vt2 writes as NoteTable=3 and Speed=11; 101 is the pattern
    // count and 102 the position where playback loops.
    bytes[99] = 3;
    bytes[100] = 11;
    bytes[101] = (byte) count;
    bytes[102] = (byte) (intro ? 3 : 0);
    word(bytes, 103, positions);
    for (int i = 0; i < 32; i++) {
      word(bytes, 105 + i * 2, sampleOffset[i]);
    }
    for (int i = 0; i < 16; i++) {
      word(bytes, 169 + i * 2, ornamentOffset);
    }
    for (int i = 0; i < count; i++) {
      // Each position stores its pattern number times three, so patterns play once in order until
      // the 0xFF terminator.
      bytes[201 + i] = (byte) (i * 3);
      for (int channel = 0; channel < 3; channel++) {
        // Each pattern table entry holds three offsets, one per AY channel in order 0, 1, 2.
        word(bytes, positions + i * 6 + channel * 2, channelOffset[i][channel]);
      }
    }
    bytes[201 + count] = (byte) 0xFF;
    // All offsets are 16-bit words, so the file must stay within 65535 bytes.
    if (bytes.length > 65535) {
      throw new IOException("PT3 exceeds 64 KB");
    }
    return bytes;
  }

  /**
   * Writes the loop index, the tick count, then four bytes per tick, with the volume ORed into
   * mask as the second byte.
   */
  private static void sample(ByteArrayOutputStream output, int loop, int[] volumes, int mask) {
    output.write(loop);
    output.write(volumes.length);
    for (int volume : volumes) {
      output.write(1);
      output.write(mask | volume);
      output.write(0);
      output.write(0);
    }
  }

  /**
   * Little-endian, low byte first; bits above 16 are dropped, which the size check in pt3 guards
   * against.
   */
  private static void word(byte[] target, int offset, int value) {
    target[offset] = (byte) value;
    target[offset + 1] = (byte) (value >>> 8);
  }

  /**
   * Each string ends before byte 99, the last being 22 bytes at 66, so the space-filled area is
   * never overrun.
   */
  private static void ascii(byte[] target, int offset, String text) {
    byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(bytes, 0, target, offset, bytes.length);
  }

  /**
   * Builds the same module as text: header, play order, one ornament, 32 samples, then one line
   * per row.
   */
  public static String vt2(byte[] song, boolean intro) throws IOException {
    MusicSong.validate(song);
    List<int[]> patternSpans = patterns(intro);
    StringBuilder text = new StringBuilder();
    text.append("[Module]\n")
        .append("VortexTrackerII=0\n")
        .append("Version=3.6\n")
        .append("Title=Cauldron 2026\n")
        .append("Author=Sam Rivers / Nullpoint\n")
        .append("NoteTable=3\n")
        .append("ChipFreq=1750000\n")
        .append("IntFreq=50\n")
        .append("Speed=11\n")
        .append("PlayOrder=");
    // The loop pattern gets an L prefix: with intro the order is 0,1,2,L3,4,5,6, without it
    // L0,1,2,3.
    for (int i = 0; i < patternSpans.size(); i++) {
      if (i > 0) {
        text.append(',');
      }
      if (i == (intro ? 3 : 0)) {
        text.append('L');
      }
      text.append(i);
    }
    text.append("\n\n")
        .append("[Ornament1]\nL0\n\n")
        .append("[Sample1]\nTne +000_ +00_ C_ L\n\n")
        .append("[Sample2]\nTne +000_ +00_ D_ L\n\n")
        .append("[Sample3]\ntNe +000_ +00_ A_\ntNe +000_ +00_ 6_\ntne +000_ +00_ 0_ L\n\n")
        .append("[Sample4]\ntNe +000_ +00_ C_\ntNe +000_ +00_ 8_\ntne +000_ +00_ 0_ L\n");
    // Samples 5 to 31 are silent one-line fillers, matching pt3's silent slots.
    for (int i = 5; i < 32; i++) {
      text.append("\n[Sample").append(i).append("]\ntne +000_ +00_ 0_ L\n");
    }

    int[] order = {1, 2, 0};
    for (int pattern = 0; pattern < patternSpans.size(); pattern++) {
      text.append("\n[Pattern").append(pattern).append("]\n");
      int[] span = patternSpans.get(pattern);
      for (int local = 0; local < span[1]; local++) {
        int row = span[0] + local;
        int[] event = event(song, row, intro);
        // Each row starts with an empty position field, then the noise column: .. for no drum, 02
        // for value 1, 1F otherwise, matching pt3's noise bytes.
        text.append("....|").append(event[2] == 0 ? ".." : event[2] == 1 ? "02" : "1F");
        for (int channel = 0; channel < 3; channel++) {
          int value = event[order[channel]];
          String note;
          if (order[channel] == 2) {
            note = value == 0 ? "R--" : "C-4";
          } else if (value > 0) {
            note = MusicSong.note(value);
          } else if (order[channel] != 0 && row != 0) {
            note = "---";
          } else {
            note = "R--";
          }
          // The sample column matches pt3: 1 for melody, 2 for bass, 3 or 4 for drums. Empty cells
          // get ...., so a drum release shows R-- with no sample.
          int envelope = order[channel] == 2 ? (value == 1 ? 3 : 4) : order[channel] + 1;
          String effect =
              value == 0
                  ? "...."
                  : Integer.toHexString(envelope).toUpperCase(Locale.ROOT) + "..F";
          text.append('|')
              .append(note)
              .append(' ')
              .append(effect)
              .append(" ....");
        }
        text.append('\n');
      }
    }
    return text.toString();
  }
}
