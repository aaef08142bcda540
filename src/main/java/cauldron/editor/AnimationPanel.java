/*
 * Draws the selected animation sequence live: a Swing timer repaints the view every 20 ms while it
 * is showing, and each paint turns the time since `started` into ticks. The ticks pick a frame
 * through `frame` and recolour pens through `inks`, and `image` renders the result, which is
 * scaled and sometimes mirrored. `reload` fills the sequence list from the project, `selectFrame`
 * switches to a sequence that uses a given tile, and `stop` must be called to end the timer.
 * `mapInks` reuses the same colour cycles for room maps.
 */
package cauldron.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;

///
///  Small live preview for the selected sprite's animation sequence.
///  It never edits data; it composes the current tile, palette, frame and a
///  timer-driven room-effect colour cycle.
///
public final class AnimationPanel extends JPanel
{
    /**
     * Read again on every paint, `reload` and `selectFrame`, so the panel always shows whatever
     * Project the supplier currently returns.
     */
    private final Supplier<Project> project;
    /**
     * Item i stands for sequence mode i + 1 (1 to 46); `reload` fills it.
     */
    final JComboBox<String> type = new JComboBox<>();
    /// Cave, witch house, overworld and water palette choices.
    final JComboBox<String> palette = new JComboBox<>();
    final JCheckBox play = new JCheckBox("Animate", true);
    final JCheckBox effects = new JCheckBox("Room color effects", true);
    /// When selected, pen 9 blinks to colour 20.
    final JCheckBox invincible = new JCheckBox("Invulnerability blink", false);
    /**
     * Percent in steps of 5 from 25 to 150. It scales only the ticks used to pick the frame, not
     * the colour-effect ticks.
     */
    final JSpinner speed = new JSpinner(new SpinnerNumberModel(50, 25, 150, 5));
    int caveBackground = 1, landBackground = 1;
    private final JComponent view;
    private final Timer timer;
    /**
     * Reset when the sequence or the Animate box changes, so playback restarts from the first
     * step.
     */
    private long started = System.nanoTime();

    public AnimationPanel(Supplier<Project> project)
    {
        super(new BorderLayout(4, 4));
        this.project = project;
        setPreferredSize(new Dimension(270, 300));
        setBorder(BorderFactory.createTitledBorder("Live sprite preview"));
        JPanel controls = new JPanel(new GridLayout(0, 1, 2, 2));
        controls.add(type); controls.add(palette); controls.add(play); controls.add(effects); controls.add(invincible);
        {
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
            row.add(new JLabel("Animation speed (%):")); row.add(speed); controls.add(row);
        }
        add(controls, BorderLayout.NORTH);
        // Fixes the index layout that `inks` relies on: 0 to 3 are cave, 4 is the witch house, 5
        // to 8 are overworld, and 9 to 20 are water, where water w, phase p sits at 9 + 3w + p.
        for (int index = 0; index < 5; index++) palette.addItem(index == 4 ? "Witch house" : "Cave palette " + index);
        for (int index = 0; index < 4; index++) palette.addItem("Overworld palette " + index);
        for (int water = 0; water < 4; water++)
            for (int phase = 0; phase < 3; phase++)
                palette.addItem("Water " + water + " / phase " + phase);
        view = new JComponent()
        {
            @Override protected void paintComponent(Graphics graphics)
            {
                // Works on a copy of the Graphics, disposed in the finally block, so colour
                // changes do not leak to other painting.
                Graphics2D g = (Graphics2D) graphics.create();
                try
                {
                    int width = getWidth(), height = getHeight();
                    g.setColor(new Color(27, 28, 33)); g.fillRect(0, 0, width, height);
                    Project data = AnimationPanel.this.project.get();
                    int mode = type.getSelectedIndex() + 1;
                    int colorSet = palette.getSelectedIndex();
                    /// 300 ticks per second drive both the sequence and the colour effects.
                    long ticks = (System.nanoTime() - started) * 300L / 1_000_000_000L;
                    // When paused, tick 0 is passed, which shows the sequence's first entry. For
                    // example, 1.5 s gives 450 ticks, and at 50% speed frame receives 225.
                    int frame = frame(data, mode, play.isSelected() ? ticks * (Integer) speed.getValue() / 100 : 0);
                    // With effects off, both the tick count and the effect flag are cleared, so
                    // only the invulnerability blink can still alter pens, and it stays fixed at
                    // tick 0.
                    int[] inks = inks(data, Project.Kind.SPRITE, colorSet, effects.isSelected() ? ticks : 0, effects.isSelected(), invincible.isSelected());
                    BufferedImage image = image(data, Project.Kind.SPRITE, frame, inks);
                    // The sprite is drawn 24 × 21 units, so scale fits the width within 2 to 7.
                    // For example, a width of 270 gives (270 − 24) / 24 = 10, clamped to 7, so the
                    // image is 168 px wide and x = (270 − 168) / 2 = 51.
                    int scale = Math.max(2, Math.min(7, (width - 24) / 24));
                    int x = (width - 24 * scale) / 2;
                    /// These sequences are drawn mirrored horizontally.
                    boolean leftFacing = mode == 1 || mode == 5 || mode == 44 || mode == 46 || (mode == 8 && frame == 16);
                    // Mirroring starts at the right edge and uses a negative width.
                    g.drawImage(image, leftFacing ? x + 24 * scale : x, 40, leftFacing ? -24 * scale : 24 * scale, 21 * scale, null);
                    g.setColor(Color.WHITE);
                    // animationTicks is the number of ticks each sequence step lasts.
                    g.drawString("Frame " + frame + " / " + data.animationTicks.get(mode) + " ticks", 12, height - 30);
                    g.drawString("Native sequence; adjustable preview speed", 12, height - 12);
                }
                finally
                {
                    g.dispose();
                }
            }
        };
        add(view, BorderLayout.CENTER);
        type.addActionListener(event -> { started = System.nanoTime(); view.repaint(); });
        play.addActionListener(event -> { started = System.nanoTime(); view.repaint(); });
        (timer = new Timer(20, event -> { if (isShowing()) view.repaint(); })).start();
        reload();
    }

    void reload()
    {
        // With an empty list the index is −1, so it is clamped to 0. The old position is restored
        // after refilling.
        int oldMode = Math.max(0, type.getSelectedIndex());
        type.removeAllItems();
        Project data = project.get();
        for (int mode = 1; mode <= 46; mode++)
            type.addItem(String.format("%02d: %s", mode, data.enemyNames.get(mode)));
        // 45 is the last of the 46 entries.
        type.setSelectedIndex(Math.min(45, oldMode));
    }

    /// Follows the sprite-tile selection without changing the editor's real selection,
    /// so the player can see thief animations while cave/land work remains selected.
    void selectFrame(int tile)
    {
        Project data = project.get();
        int[] current = data.animationFrames.get(type.getSelectedIndex() + 1);
        // Keeps the current sequence when it already contains the tile. Otherwise the first mode
        // from 1 to 46 whose frames contain it is chosen, and if none does, the selection stays
        // unchanged.
        if (current != null && contains(current, tile)) return;
        for (int mode = 1; mode <= 46; mode++)
            if (contains(data.animationFrames.get(mode), tile))
            { type.setSelectedIndex(mode - 1); return; }
    }

    private static boolean contains(int[] values, int wanted)
    { for (int value : values) if (value == wanted) return true; return false; }

    void stop() { timer.stop(); }

    /**
     * Each step lasts animationTicks ticks (at least 1). End code 255 loops, 253 returns frame 61
     * once the sequence has run out, and any other code holds the last entry. For example, with 4
     * entries, 10 ticks per step and ticks = 57, step is 5: looping gives index 1, holding gives
     * index 3, and 253 gives 61.
     */
    static int frame(Project data, int mode, long ticks)
    {
        int[] sequence = data.animationFrames.get(mode);
        if (sequence == null || sequence.length == 0) return 0;
        long step = ticks / Math.max(1, data.animationTicks.get(mode));
        if (data.animationEnds.get(mode) == 253 && step >= sequence.length) return 61;
        int index = (int)(data.animationEnds.get(mode) == 255 ? step % sequence.length : Math.min(step, sequence.length - 1));
        return sequence[index];
    }

    static int[] inks(Project data, Project.Kind kind, int colorSet, long ticks, boolean roomEffects, boolean blink)
    {
        // Cloned so the cycles never alter the project's stored palette.
        int[] result = data.palette(kind, colorSet, false).clone();
        boolean globalLandPalette = kind == Project.Kind.CAVE || (kind == Project.Kind.SPRITE && colorSet < 5);
        /// Pen 8 cycles through colours with the timer.
        if (roomEffects && globalLandPalette && colorSet != 4) result[8] = (int)((ticks & 255) / 8);
        // Pen 9 is 20 during every other 32-tick window, starting with ticks 0 to 31.
        if (blink && (ticks / 32 & 1) == 0) result[9] = 20;
        if (roomEffects && kind == Project.Kind.SPRITE && colorSet >= 9)
        {
            /// Pens 5 and 6 step through a three-phase water cycle.
            int phase = (int)(ticks / 36) % 3;
            result[6] = 21;
            result[5] = 21;
            if (phase < 2) result[5 + phase] = 27;
        }
        return result;
    }

    static BufferedImage image(Project data, Project.Kind kind, int tile, int[] inks)
    {
        int[] indexes = data.pixels(data.working, kind, tile);
        // Each source pixel is written twice horizontally, so the image is twice kind.width wide.
        BufferedImage result = new BufferedImage(kind.width * 2, kind.height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < kind.height; y++)
            for (int x = 0; x < kind.width; x++)
            {
                // Pen 0 of a sprite becomes fully transparent (ARGB 0).
                int pen = indexes[y * kind.width + x], argb = kind == Project.Kind.SPRITE && pen == 0 ? 0 : Project.color(inks[pen]).getRGB();
                result.setRGB(x * 2, y, argb); result.setRGB(x * 2 + 1, y, argb);
            }
        return result;
    }

    ///
    ///  Applies the in-game colour cycles to a static room map.
    ///
    static int[] mapInks(Project data, Project.Kind kind, int colorSet, int command, long ticks, boolean active)
    {
        int[] inks = inks(data, kind, colorSet, ticks, active, false);
        // True for every colour set from 4 up. Below 4 it is true only when the command falls in 5
        // to 8, 14 to 18 or 56 to 61. For example, colour set 2 with command 15 gives true, and
        // with command 10 gives false.
        boolean rasterfall = !(colorSet < 4 && (command < 5 || command > 8) && (command < 14 || command > 18) && (command < 56 || command > 61));
        // Adds the same three-phase water cycle as `inks`, but for overworld maps.
        if (active && kind == Project.Kind.LAND && rasterfall)
        {
            int phase = (int)(ticks / 36) % 3;
            inks[6] = 21;
            inks[5] = 21;
            if (phase < 2) inks[5 + phase] = 27;
        }
        return inks;
    }
}
