/*
 * Plain stand-in for the emulated Amstrad CPC 6128, a device that is not rebuilt here. It runs no
 * Z80 code: it keeps what a snapshot holds (RAM, Gate Array mode and inks, CRTC screen address,
 * PSG registers), counts 50 Hz frames while running and draws the snapshot's screen RAM into the
 * Display it is given.
 */
package jemu.system.cpc;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Timer;
import java.util.TimerTask;

import jemu.ui.Display;

public class CPC {

    /** Hardware colours 0..31 as red, green and blue levels 0..2. */
    private static final String LEVELS =
        "111111021221001201011211201221220222200202210212"
      + "001021020022000002010012101121120122100102110112";

    /** Level of the tape signal, written by CPCTapeDrive. */
    public int tapeAudioLevel;

    private final String name;
    private final BitSet keys = new BitSet();
    private final byte[][] roms = new byte[3][];
    private byte[] ram = new byte[0x20000];
    private final int[] inks = new int[17];
    private final int[] psg = new int[16];
    private int mode = 1, screen = 0xC000;
    private Display display;
    private boolean large;
    private Timer timer;
    private volatile long frames;

    public CPC(Object applet, String name) {
        this.name = name;
    }

    /** Supplies a ROM image; the machine asks for its ROMs through this in initialise. */
    public byte[] getRom(String filename) throws Exception {
        throw new IOException("No ROM image for " + name + ": " + filename);
    }

    public void initialise() throws Exception {
        String[] files = { "OS6128.ROM", "BASIC1-1.ROM", "AMSDOS.ROM" };
        for (int i = 0; i < files.length; i++) roms[i] = getRom(files[i]);
        Arrays.fill(ram, (byte) 0);
        frames = 0;
    }

    /** Loads a version 2 SNA snapshot: a 256-byte header followed by the RAM it names. */
    public void loadSnapshot(byte[] snapshot) throws IOException {
        if (snapshot.length < 0x100 || !new String(snapshot, 0, 8, StandardCharsets.US_ASCII).equals("MV - SNA"))
            throw new IOException("Not an SNA snapshot");
        int size = ((snapshot[0x6B] & 0xFF) | (snapshot[0x6C] & 0xFF) << 8) * 1024;
        if (size == 0 || size > ram.length || snapshot.length != 0x100 + size)
            throw new IOException("Wrong snapshot size");
        ram = Arrays.copyOfRange(snapshot, 0x100, 0x100 + size);
        for (int i = 0; i < 17; i++) inks[i] = snapshot[0x2F + i] & 31;
        // Mode 3 is drawn as mode 0.
        mode = (snapshot[0x40] & 3) % 3;
        int r12 = snapshot[0x43 + 12] & 0xFF, r13 = snapshot[0x43 + 13] & 0xFF;
        screen = (r12 & 0x30) << 10 | ((r12 & 3) << 8 | r13) << 1;
        for (int i = 0; i < 16; i++) psg[i] = snapshot[0x5B + i] & 0xFF;
        frames = 0;
    }

    public synchronized void start() {
        if (timer != null) return;
        timer = new Timer(name, true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() { frame(); }
        }, 20, 20);
    }

    public synchronized void stop() {
        if (timer != null) timer.cancel();
        timer = null;
    }

    public synchronized boolean isRunning() { return timer != null; }

    public void dispose() { stop(); }

    /** 50 Hz frames counted since the last snapshot was loaded. */
    public long getFrameCount() { return frames; }

    /** Volume 0..15 of PSG channel 0..2 (register 8 + channel). */
    public int volume(int channel) { return psg[8 + channel] & 15; }

    public void keyPressed(KeyEvent event) { keys.set(event.getKeyCode()); }

    public void keyReleased(KeyEvent event) { keys.clear(event.getKeyCode()); }

    public void setDisplay(Display display) { this.display = display; }

    public Display getDisplay() { return display; }

    public void setLarge(boolean large) { this.large = large; }

    public Dimension getDisplaySize(boolean large) { return large ? new Dimension(640, 200) : new Dimension(320, 200); }

    public Dimension getDisplayScale(boolean large) { return large ? Display.SCALE_1X2 : Display.SCALE_1; }

    private void frame() {
        frames++;
        Display target = display;
        if (target == null || target.getPixels() == null) return;
        int[] pixels = target.getPixels();
        int width = target.getImageWidth(), height = Math.min(200, target.getImageHeight());
        int perByte = 2 << mode;
        for (int y = 0; y < height; y++)
            for (int column = 0; column < 80; column++) {
                int value = ram[screen & 0xC000 | (screen + column + y / 8 * 80 + y % 8 * 0x800) & 0x3FFF] & 0xFF;
                for (int pixel = 0; pixel < perByte; pixel++) {
                    int rgb = rgb(inks[pen(value, pixel)]);
                    // Each CPC pixel covers 640 / (80 * perByte) columns of a 640-wide line.
                    for (int x = (column * perByte + pixel) * width / (80 * perByte),
                             end = (column * perByte + pixel + 1) * width / (80 * perByte); x < end; x++)
                        pixels[y * width + x] = rgb;
                }
            }
        target.updateImage(false);
    }

    private int pen(int value, int pixel) {
        if (mode == 0)
            return (value >> 7 - pixel & 1) | (value >> 3 - pixel & 1) << 1 | (value >> 5 - pixel & 1) << 2 | (value >> 1 - pixel & 1) << 3;
        if (mode == 1) return (value >> 7 - pixel & 1) | (value >> 3 - pixel & 1) << 1;
        return value >> 7 - pixel & 1;
    }

    private static int rgb(int colour) {
        int result = 0xFF000000;
        for (int channel = 0; channel < 3; channel++)
            result |= new int[] { 0, 0x80, 0xFF }[LEVELS.charAt(colour * 3 + channel) - '0'] << 16 - channel * 8;
        return result;
    }
}
