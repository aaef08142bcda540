package jemu.ui;

/**
 * Receives the frame rate that a {@link Display} measures, about once a second.
 */
public interface FPSListener {

    void fpsUpdated(int fps);
}
