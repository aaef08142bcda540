/*
 * Shows a Display in a real JFrame and checks what reaches its image. It covers scaling of the
 * source size, the CRT, VHS and phosphor effects, the fake border around a smaller source
 * rectangle, frame rate reports and the fullscreen switch. show() builds the frame on the event
 * thread and stores it in the field, so that the after-each step can dispose it. frame() writes
 * one solid colour through getPixels and reads back the image, which is mostly sampled near the
 * centre of the scaled picture.
 */
package jemu.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DisplayTest {
    /**
     * Set by show(), which each test calls once.
     */
    private JFrame frame;

    @AfterEach
    void close() throws Exception { SwingUtilities.invokeAndWait(() -> frame.dispose()); }

    private Display show(Dimension size, Dimension scale) throws Exception {
        Display display = new Display();
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame("Display test");
            display.setFrame(frame);
            display.setImageSize(size, scale);
            frame.add(display);
            frame.pack();
            frame.setVisible(true);
        });
        return display;
    }

    /** Writes one colour through getPixels, updates twice (the CRT filter may skip a frame) and returns the shown image. */
    private static BufferedImage frame(Display display, int colour) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Arrays.fill(display.getPixels(), colour);
            display.updateImage(false);
            Arrays.fill(display.getPixels(), colour);
            display.updateImage(false);
        });
        return display.getImage();
    }

    @Test
    void framesReachTheImageScaledAndWithEffects() throws Exception {
        // SCALE_2 doubles 320 by 200 to 640 by 400, so (320, 201) lies at the middle.
        Display display = show(new Dimension(320, 200), Display.SCALE_2);
        assertEquals(640, display.getDisplayWidth());
        assertEquals(400, display.getDisplayHeight());
        BufferedImage plain = frame(display, 0xFF00C000);
        assertEquals(0x00C000, plain.getRGB(320, 201) & 0xFFFFFF);
        display.setCRTFilter(true);
        // The CRT filter changes the sampled colour but keeps green above red.
        int crt = frame(display, 0xFF00C000).getRGB(320, 201) & 0xFFFFFF;
        assertNotEquals(0x00C000, crt);
        assertTrue((crt >> 8 & 255) > (crt >> 16 & 255), "green stays dominant");
        display.setCRTFilter(false);
        display.setVHSEffect(true);
        BufferedImage vhs = frame(display, 0xFF00C000);
        boolean changed = false;
        // Samples every 7th row of the centre column and stops at the first row the VHS effect has
        // changed.
        for (int y = 0; y < 400 && !changed; y += 7) changed = (vhs.getRGB(320, y) & 0xFFFFFF) != 0x00C000;
        assertTrue(changed);
        display.setVHSEffect(false);
        display.setCRTFilter(true);
        display.setPhosphorEnabled(true);
        // A white frame comes first, so the black frame after it can keep a phosphor trace.
        frame(display, 0xFFFFFFFF);
        int afterglow = frame(display, 0xFF000000).getRGB(320, 201) & 0xFFFFFF;
        assertNotEquals(0, afterglow, "phosphor keeps a trace of the white frame");
    }

    @Test
    void aSmallerSourceIsFramedInTheBorderColour() throws Exception {
        Display display = show(new Dimension(320, 200), Display.SCALE_2);
        display.setUseFakeBorder(true);
        display.setBorderColor(0xFF0000FF);
        // A 100 by 100 source inside the 320 by 200 image leaves the corner in the blue border
        // colour, while the centre still shows the source.
        display.setSourceRect(new java.awt.Rectangle(0, 0, 100, 100));
        BufferedImage framed = frame(display, 0xFF00C000);
        assertEquals(0x0000FF, framed.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0x00C000, framed.getRGB(320, 200) & 0xFFFFFF);
    }

    @Test
    void aWideImageIsShownAtHalfSize() throws Exception {
        // SCALE_3 turns a 384 by 272 source into 576 by 408, one and a half times its size.
        Display display = show(new Dimension(384, 272), Display.SCALE_3);
        assertEquals(576, display.getDisplayWidth());
        assertEquals(408, display.getDisplayHeight());
    }

    @Test
    void fpsListenersHearTheFrameRate() throws Exception {
        Display display = show(new Dimension(320, 200), Display.SCALE_1);
        CountDownLatch heard = new CountDownLatch(1);
        // The one-element array lets the listener hand the rate back to the test thread.
        int[] rate = new int[1];
        display.addFPSListener(fps -> { rate[0] = fps; heard.countDown(); });
        // Updates every 20 ms for up to 1.5 s and stops as soon as a listener has heard a rate.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end && heard.getCount() > 0; Thread.sleep(20))
            SwingUtilities.invokeAndWait(() -> display.updateImage(false));
        assertTrue(heard.await(2, TimeUnit.SECONDS));
        assertTrue(rate[0] > 0 && rate[0] <= 60, "fps " + rate[0]);
        display.setShowFPS(true);
        // Painting at once makes the overlay pick up the rate text.
        SwingUtilities.invokeAndWait(() -> display.paintImmediately(0, 0, display.getWidth(), display.getHeight()));
        assertTrue(display.getOverlay().hasActiveText(), "the rate is shown in the frame");
    }

    @Test
    void fullscreenMovesTheDisplayOutAndBack() throws Exception {
        Display display = show(new Dimension(320, 200), Display.SCALE_2);
        java.awt.Container parent = display.getParent();
        SwingUtilities.invokeAndWait(display::toggleFullscreen);
        assertTrue(display.isFullscreen());
        // Fullscreen moves the display to another parent; the second toggle returns it to the same
        // parent at 640 wide.
        assertNotSame(parent, display.getParent());
        SwingUtilities.invokeAndWait(display::toggleFullscreen);
        assertFalse(display.isFullscreen());
        assertSame(parent, display.getParent());
        assertEquals(640, display.getDisplayWidth());
    }
}
