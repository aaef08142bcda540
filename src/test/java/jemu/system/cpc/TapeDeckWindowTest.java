/*
 * Drives the tape deck window end to end and checks the drive's state after each step. A CPC with
 * a Display is shown in a frame, and the drive opens its "Tape Controls" window. Each step clicks
 * a button found by its tooltip. Setup and clicks go through the Swing event thread with
 * invokeAndWait, so they finish before the next assertion, while tape cycles run directly on the
 * test thread. The four blocks of TapeDriveTest.tape() fix the numbers checked.
 */
package jemu.system.cpc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import jemu.ui.Display;

import org.junit.jupiter.api.Test;

class TapeDeckWindowTest {
    /**
     * Searches the component tree depth first in child order and returns the first component the
     * predicate accepts, or null; a matching descendant is found by searching its container a
     * second time.
     */
    private static Component find(Container container, java.util.function.Predicate<Component> wanted) {
        for (Component child : container.getComponents()) {
            if (wanted.test(child)) return child;
            if (child instanceof Container && find((Container) child, wanted) != null) return find((Container) child, wanted);
        }
        return null;
    }

    /**
     * Clicks the first button whose tooltip equals tip, on the event thread, and waits for its
     * handlers to finish; if no button matches, the click throws and the test fails.
     */
    private static void press(Window deck, String tip) throws Exception {
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(deck, c -> c instanceof AbstractButton && tip.equals(((AbstractButton) c).getToolTipText()))).doClick());
    }

    @Test
    void theDeckPlaysStopsRewindsJumpsEjectsAndCloses() throws Exception {
        Display display = new Display();
        CPC cpc = new CPC(null, "CPC6128");
        cpc.setDisplay(display);
        CPCTapeDrive drive = new CPCTapeDrive(cpc);
        JFrame frame = new JFrame("Tape test");
        try {
            SwingUtilities.invokeAndWait(() -> {
                display.setFrame(frame);
                display.setImageSize(cpc.getDisplaySize(false), Display.SCALE_1);
                frame.add(display);
                frame.pack();
                frame.setVisible(true);
                drive.openWindow();
            });
            Window deck = null;
            // The deck is recognised only by its frame title; if several windows share that title,
            // the last one listed is used.
            for (Window window : Window.getWindows())
                if (window instanceof Frame && "Tape Controls".equals(((Frame) window).getTitle())) deck = window;
            assertTrue(deck.isShowing());
            assertTrue(drive.load(TapeDriveTest.tape(), "test.cdt"));
            press(deck, "Play");
            assertTrue(drive.isMotorOn());
            // Three million cycles carry playback through the header block, so the current block
            // moves past 0.
            for (int i = 0; i < 3_000_000; i++) drive.cycle();
            assertTrue(drive.getCurrentBlock() > 0);
            press(deck, "Stop");
            assertFalse(drive.isMotorOn());
            press(deck, "Rewind");
            assertEquals(0, drive.getCurrentBlock());
            // The block chooser is matched by its class's simple name and driven through
            // reflection, so the test never names that class.
            Component combo = find(deck, c -> c.getClass().getSimpleName().equals("DarkCombo"));
            Method select = combo.getClass().getMethod("setSelectedIndex", int.class);
            select.setAccessible(true);
            // Index 3 picks the fourth block, the 500 ms pause, which Jump to block then makes
            // current.
            SwingUtilities.invokeAndWait(() -> { try { select.invoke(combo, 3); } catch (Exception e) { throw new IllegalStateException(e); } });
            press(deck, "Jump to block");
            assertEquals(3, drive.getCurrentBlock());
            Window shown = deck;
            // An empty task queued behind the pending events returns only once the status label
            // has been refreshed.
            SwingUtilities.invokeAndWait(() -> {});
            // Blocks are shown one-based: index 3 of 4 blocks reads "Blk 4/4", and the label
            // starts with STOP because the motor is still off.
            assertTrue(((JLabel) find(shown, c -> c instanceof JLabel && ((JLabel) c).getText().startsWith("STOP"))).getText().contains("Blk 4/4"));
            press(deck, "Play");
            // The pause block lasts 500 ms, or 500,000 cycles at 1 MHz, so a million cycles reach
            // the end.
            for (int i = 0; i < 1_000_000 && !drive.isTapeEnded(); i++) drive.cycle();
            assertTrue(drive.isTapeEnded());
            // The motor still runs at the end of the tape, so the button offers Pause; it starts over.
            press(deck, "Pause");
            assertTrue(drive.isMotorOn());
            assertFalse(drive.isTapeEnded());
            assertEquals(0, drive.getCurrentBlock());
            press(deck, "Eject");
            assertFalse(drive.isTapeLoaded());
            press(deck, "Close");
            assertFalse(deck.isShowing());
        } finally {
            // Runs even after a failed assertion, removing the drive and disposing the frame on
            // the event thread.
            SwingUtilities.invokeAndWait(() -> { drive.remove(); frame.dispose(); });
        }
    }
}
