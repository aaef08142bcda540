/*
 * Builds a type-1 MIDI file from the same per-row events as the AY exports. It writes a conductor
 * track with names, tempo, time signature and loop markers, then separate melody, bass and
 * percussion tracks. Each row lasts 110 ticks, and the rows up to the end of one pass through the
 * loop are rendered once. export serialises the sequence built by sequence into bytes.
 */
package cauldron.editor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** In-memory standard MIDI file export built with javax.sound.midi. */
public final class MusicMidi {
  private MusicMidi() {}

  public static Sequence sequence(byte[] song, boolean intro)
      throws IOException, InvalidMidiDataException {
    MusicSong.validate(song);
    Sequence sequence = new Sequence(Sequence.PPQ, 220);
    Track conductor = sequence.createTrack();
    meta(conductor, 0x03, "Cauldron 2026", 0);
    meta(
        conductor,
        0x02,
        "Original music: Sam Rivers. Cauldron 2026: Nullpoint.",
        0);
    meta(
        conductor,
        0x01,
        "Native CPC timing: 50 Hz, 11 frames per row. LOOP_START / LOOP_END are markers, not an infinite MIDI loop.",
        0);
    // The tempo 0x06B6C0 is 440000 microseconds per quarter note; at 220 ticks per quarter one
    // tick is 2 ms, so a 110-tick row lasts 220 ms, which is 11 frames at 50 Hz.
    meta(conductor, 0x51, new byte[] {6, (byte) 0xB6, (byte) 0xC0}, 0);
    meta(conductor, 0x58, new byte[] {4, 2, 24, 8}, 0);
    // With intro, 286 rows are the 158-row lead-in plus one 128-row loop, and LOOP_START falls at
    // tick 158 * 110 = 17380; without intro, the 128 rows play once.
    int rowsBeforeLoop = intro ? 286 : 128;
    long loopEnd = rowsBeforeLoop * 110L;
    meta(conductor, 0x06, "LOOP_START", intro ? 158L * 110 : 0);
    meta(conductor, 0x06, "LOOP_END", loopEnd);

    Track melody = sequence.createTrack();
    Track bass = sequence.createTrack();
    Track percussion = sequence.createTrack();
    meta(melody, 0x03, "Melody / AY C", 0);
    meta(bass, 0x03, "Bass / AY A", 0);
    meta(percussion, 0x03, "Percussion / AY B", 0);
    // General MIDI programs 80 and 38 (zero-based) are square lead and synth bass; percussion uses
    // channel 9, the GM drum channel, so it needs no program change.
    shortEvent(melody, ShortMessage.PROGRAM_CHANGE, 0, 80, 0, 0);
    shortEvent(bass, ShortMessage.PROGRAM_CHANGE, 1, 38, 0, 0);
    // Holds the note currently sounding on each melodic channel, or -1 for none; a note ends only
    // when a different value arrives.
    int[] sounding = {-1, -1};
    Track[] melodic = {melody, bass};
    for (int row = 0; row < rowsBeforeLoop; row++) {
      int[] event = MusicExport.event(song, row, intro);
      long tick = row * 110L;
      for (int channel = 0; channel < 2; channel++) {
        int value = event[channel];
        // A zero bass means no event, so the held bass note continues, while a zero melody ends
        // its note; pt3 makes the same split with 0xD0 and 0xC0.
        if (channel == 1 && value == 0) {
          continue;
        }
        int midi = value == 0 ? -1 : value;
        // A repeated value is not retriggered, so equal consecutive rows merge into one longer
        // note.
        if (midi == sounding[channel]) {
          continue;
        }
        if (sounding[channel] >= 0) {
          shortEvent(melodic[channel], ShortMessage.NOTE_OFF, channel, sounding[channel], 0, tick);
        }
        if (midi >= 0) {
          shortEvent(
              melodic[channel],
              ShortMessage.NOTE_ON,
              channel,
              midi,
              channel == 0 ? 96 : 104,
              tick);
        }
        sounding[channel] = midi;
      }
      if (event[2] != 0) {
        // Drum value 1 plays note 42 at velocity 80, and values 2 and 3 play note 36 at velocity
        // 96; each is cut 20 ticks later.
        int drum = event[2] == 1 ? 42 : 36;
        shortEvent(percussion, ShortMessage.NOTE_ON, 9, drum, event[2] == 1 ? 80 : 96, tick);
        shortEvent(percussion, ShortMessage.NOTE_OFF, 9, drum, 0, tick + 20);
      }
    }
    // Notes still held at the end are closed at loopEnd, so no track ends with a hanging note.
    for (int channel = 0; channel < 2; channel++) {
      if (sounding[channel] >= 0) {
        shortEvent(
            melodic[channel], ShortMessage.NOTE_OFF, channel, sounding[channel], 0, loopEnd);
      }
    }
    // End-of-track goes at loopEnd on every track, including the conductor, so all tracks share
    // one length.
    for (Track track : sequence.getTracks()) {
      meta(track, 0x2F, new byte[0], loopEnd);
    }
    return sequence;
  }

  /**
   * MidiSystem.write returns the number of bytes written, and 0 means no writer accepted a type-1
   * file. MIDI data errors are rethrown as IOException, so callers handle one exception type.
   */
  public static byte[] export(byte[] song, boolean intro) throws IOException {
    try {
      Sequence sequence = sequence(song, intro);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      if (MidiSystem.write(sequence, 1, output) == 0) {
        throw new IOException("Java MIDI file writer is unavailable");
      }
      return output.toByteArray();
    } catch (InvalidMidiDataException exception) {
      throw new IOException("MIDI export failed", exception);
    }
  }

  private static void meta(Track track, int type, String text, long tick)
      throws InvalidMidiDataException {
    meta(track, type, text.getBytes(StandardCharsets.UTF_8), tick);
  }

  private static void meta(Track track, int type, byte[] data, long tick)
      throws InvalidMidiDataException {
    MetaMessage message = new MetaMessage();
    message.setMessage(type, data, data.length);
    track.add(new MidiEvent(message, tick));
  }

  private static void shortEvent(
      Track track, int command, int channel, int note, int velocity, long tick)
      throws InvalidMidiDataException {
    ShortMessage message = new ShortMessage();
    message.setMessage(command, channel, note, velocity);
    track.add(new MidiEvent(message, tick));
  }
}
