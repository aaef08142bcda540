/*
 * Loads the CDT tape image named on the command line into a CPC tape drive, then draws the tape
 * signal as border stripes, the way a loader does. The window, display settings, key handling and
 * tape window are set up on the Swing event thread through invokeAndWait. After that, main runs an
 * endless loop that advances the drive 312 × 64 cycles per 20 ms frame and keeps the audio level
 * reached on each line. It then paints every image row yellow or blue from the line it maps to.
 * F11 and F2 are handled by a key listener on the display.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jemu.system.cpc.CPC;
import jemu.system.cpc.CPCTapeDrive;
import jemu.ui.Display;
import jemu.ui.DisplayOverlay;

/**
 * Example host for the display and the tape deck: plays a CDT and draws its signal as a loader's
 * border stripes. F11 toggles fullscreen, F2 changes the overlay font style.
 *
 * java -cp target/cauldron-editor.jar examples/TapeDeck.java tape.cdt
 */
public class TapeDeck {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) { System.out.println("usage: TapeDeck file.cdt"); return; }
        Path file = Paths.get(args[0]);
        // An unreadable path gives null data rather than an exception, so tape.load refuses it and
        // the program exits with status 1.
        byte[] data = Files.isReadable(file) ? Files.readAllBytes(file) : null;
        Display display = new Display();
        CPC cpc = new CPC(null, "CPC6128");
        cpc.setDisplay(display);
        CPCTapeDrive tape = new CPCTapeDrive(cpc);
        if (!tape.load(data, file.getFileName().toString())) {
            System.out.println("The tape drive refused " + file + ": missing or not a CDT file");
            System.exit(1);
        }
        // invokeAndWait blocks main until the frame exists, so the drawing loop never paints a
        // display that has no window.
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("Tape deck example");
            display.setFrame(frame);
            display.setImageSize(cpc.getDisplaySize(false), Display.SCALE_2);
            display.setCRTFilter(true);
            display.addFPSListener(fps -> System.out.println("FPS " + fps));
            display.setShowFPS(true);
            display.showMessage(8, 8, file.getFileName() + "\n" + tape.getNumBlocks() + " blocks", 255, 1000000);
            display.addKeyListener(new KeyAdapter() {
                @Override public void keyPressed(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.VK_F11) display.toggleFullscreen();
                    if (event.getKeyCode() == KeyEvent.VK_F2) {
                        DisplayOverlay.FontStyle[] styles = DisplayOverlay.FontStyle.values();
                        // Steps through the FontStyle enum by ordinal and wraps with modulo, so
                        // the last style goes back to the first.
                        display.setOverlayFontStyle(styles[(display.getOverlay().getFontStyle().ordinal() + 1) % styles.length]);
                        display.showMessage(8, 8, display.getOverlay().getFontStyle() + "\n" + tape.getNumBlocks() + " blocks", 255, 1000000);
                    }
                }
            });
            frame.add(display);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.pack();
            frame.setVisible(true);
            // The key listener sits on the display, so the display needs the focus for F11 and F2
            // to arrive.
            display.requestFocusInWindow();
            tape.openWindow();
        });
        // 312 lines of 64 microseconds make one 50 Hz frame; each line shows the signal level.
        int[] line = new int[312];
        while (true) {
            // The deadline for this 50 Hz frame is taken before the emulation runs, so the
            // emulation time counts toward the 20 ms.
            long next = System.nanoTime() + 20_000_000L;
            for (int y = 0; y < 312; y++)
                for (int cycle = 0; cycle < 64; cycle++) {
                    // Each call stands for one microsecond of a 64-microsecond line; line[y] is
                    // overwritten every cycle, so it keeps the level after the line's last cycle.
                    tape.cycle();
                    line[y] = cpc.tapeAudioLevel;
                }
            int[] pixels = display.getPixels();
            int width = display.getImageWidth(), height = display.getImageHeight();
            for (int y = 0; y < height; y++)
                java.util.Arrays.fill(pixels, y * width, (y + 1) * width, line[y * 312 / height] != 0 ? 0xFFFFFF00 : 0xFF0000FF);
            display.updateImage(false);
            // Sleeps for whatever is left of the 20 ms; a frame that ran over sleeps zero instead
            // of a negative time.
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }
}
