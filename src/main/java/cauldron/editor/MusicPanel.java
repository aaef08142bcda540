/*
 * Provides the tracker-style editor for the shared song: a 32-row table shows one of four
 * patterns, and a scrollable piano-roll view draws every row of the song, optionally preceded by
 * the title buildup. Table edits, undo, paste, transpose and erase all go through the MusicSong in
 * `song` and then call refresh(), which repaints both views, updates button states and runs
 * onChanged. Playback hands a copy of the unsaved steps to a background build, then a 40 ms timer
 * polls the resulting MusicPreview to move the cursor. Export writes PT3, VT2 text or MIDI bytes
 * produced from the same steps.
 */
package cauldron.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/** Focused tracker editor with an all-pattern song view and PT3/VT2/MIDI export. */
public final class MusicPanel extends JPanel {
  public MusicSong song;
  /**
   * Runs at the end of every refresh(), so the owner hears about edits, saves, undo and playback
   * changes alike.
   */
  public Runnable onChanged = () -> {};

  private final Supplier<Project> project;
  private final JComboBox<String> pattern = new JComboBox<>(new String[] {"00", "01", "02", "03"});
  private final JCheckBox intro = new JCheckBox("Original title buildup", true),
          follow = new JCheckBox("Follow playback", true);
  private final JLabel status = new JLabel("Ready"), position = new JLabel("Stopped");
  private final JLabel constraint = new JLabel(
          "128 rows / 4 x 32 / 11 frames per row / 50 Hz / 28.16 s loop");
  public final JTable table = new JTable();
  /**
   * Reads and writes through `song` using shownPattern, so it always shows the 32 rows of one
   * pattern.
   */
  private final PatternModel model = new PatternModel();
  private final NoteView notes = new NoteView();
  /**
   * Pixels per song row in the overview; the range is 4 to 16 and the default is 8.
   */
  private final JSlider overviewZoom = new JSlider(4, 16, 8);
  private final JButton play, stop, undo, redo;
  private final Timer timer;

  private MusicPreview preview;
  /**
   * Holds the 64 bytes of one pattern from copyPattern; null means there is nothing to paste.
   */
  private byte[] clipboard;
  /**
   * shownPattern is the pattern the table model shows. The two timeline values are positions in
   * the overview, and -1 means none.
   */
  private int shownPattern = 0, playingTimeline = -1, selectedTimeline = -1;
  /**
   * Set only while an overview click moves the table, so the selection listener keeps the clicked
   * timeline instead of clearing it.
   */
  private boolean overviewSelecting;
  private int playingRow = -1;
  /**
   * True while a preview is being built in the background; it blocks a second play() and disables
   * the Play button.
   */
  private boolean preparing;

  public MusicPanel(Supplier<Project> project) throws IOException {
    super(new BorderLayout(8, 8));
    this.project = project;
    song = new MusicSong(project.get().root);
    setBorder(new EmptyBorder(12, 12, 12, 12));

    JPanel top = new JPanel(new GridLayout(3, 1, 0, 5));
    JPanel transport = new JPanel(new FlowLayout(FlowLayout.LEFT));
    transport.add(new JLabel("Pattern:"));
    transport.add(pattern);
    play = button("Play (F5)", this::play);
    stop = button("Stop", this::stop);
    transport.add(play);
    transport.add(stop);
    intro.setToolTipText("Start like the game: percussion first, bass at step 30, melody at step 158. Disable to audition from the cursor.");
    transport.add(intro);
    transport.add(follow);
    top.add(transport);

    JPanel edit = new JPanel(new FlowLayout(FlowLayout.LEFT));
    undo = button("Undo", this::undo);
    redo = button("Redo", this::redo);
    edit.add(undo);
    edit.add(redo);
    edit.add(button("Copy pattern", this::copyPattern));
    edit.add(button("Paste pattern", this::pastePattern));
    edit.add(button("Transpose -1", () -> transpose(-1)));
    edit.add(button("Transpose +1", () -> transpose(1)));
    edit.add(button("Save music", this::saveDialog));
    top.add(edit);

    JPanel export = new JPanel(new FlowLayout(FlowLayout.LEFT));
    export.add(button("Export PT3...", () -> export(0)));
    export.add(button("Export VT2...", () -> export(1)));
    export.add(button("Export MIDI...", () -> export(2)));
    export.add(constraint);
    export.add(new JLabel("Overview zoom:"));
    overviewZoom.setPreferredSize(new Dimension(70, 24));
    export.add(overviewZoom);
    top.add(export);
    add(top, BorderLayout.NORTH);

    table.setModel(model);
    table.setRowHeight(25);
    table.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
    table.setBackground(new Color(14, 20, 32));
    table.setForeground(Color.WHITE);
    table.setGridColor(new Color(39, 53, 70));
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setCellSelectionEnabled(true);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    table.getTableHeader().setFont(new Font(Font.MONOSPACED, Font.BOLD, 13));
    table.getTableHeader().setReorderingAllowed(false);
    DefaultTableCellRenderer rend = new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable tableValue, Object value,
                                                     boolean sel, boolean focus, int row,
                                                     int column) {
        super.getTableCellRendererComponent(tableValue, value, sel, focus, row, column);
        setHorizontalAlignment(CENTER);
        // Maps the table row to a song row, for example pattern 02 row 05 gives 2 * 32 + 5 = 69,
        // so it can be compared with the playing row.
        int timeline = pattern.getSelectedIndex() * 32 + row;
        setBackground(timeline == playingRow ? new Color(45, 66, 100)
                : sel ? new Color(56, 68, 90) : row % 4 == 0 ? new Color(25, 35, 49) : new Color(14, 20, 32));
        setForeground(column == 0 ? new Color(127, 145, 167)
                : column == 1 ? new Color(100, 230, 191)
                : column == 2 ? new Color(253, 194, 92) : new Color(218, 147, 247));
        return this;
      }
    };
    // One renderer serves all four columns and picks its colours by column index and row.
    for (int i = 0; i < 4; i++) table.getColumnModel().getColumn(i).setCellRenderer(rend);
    // Melody offers OFF plus notes 35 to 83, and bass offers HOLD plus notes 35 to 63. Value 0
    // shows as the first entry.
    for (int column = 1; column < 3; column++) {
      JComboBox<String> values = new JComboBox<>();
      values.addItem(column == 1 ? "OFF" : "HOLD");
      for (int value = 35; value <= (column == 1 ? 83 : 63); value++) values.addItem(MusicSong.note(value));
      table.getColumnModel().getColumn(column).setCellEditor(new DefaultCellEditor(values));
    }
    table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(new JComboBox<>(
            new String[] {"NONE", "HI HAT", "LOW HIT", "LOW HIT (3)"})));

    JPanel patternPanel = new JPanel(new BorderLayout());
    JScrollPane tableScroll = new JScrollPane(table);
    tableScroll.setColumnHeaderView(table.getTableHeader());
    patternPanel.add(tableScroll, BorderLayout.CENTER);
    JLabel help = new JLabel("Double-click a cell to edit. DEL = OFF / HOLD / no drum.");
    help.setBorder(new EmptyBorder(8, 4, 4, 4));
    patternPanel.add(help, BorderLayout.SOUTH);
    JScrollPane noteScroll = new JScrollPane(notes,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
    noteScroll.setPreferredSize(new Dimension(425, 470));
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, patternPanel, noteScroll);
    split.setResizeWeight(0.55);
    add(split, BorderLayout.CENTER);

    JPanel bottom = new JPanel(new GridLayout(3, 1));
    bottom.add(position);
    bottom.add(status);
    JLabel notice = new JLabel(
            "Music is shared by Classic and Enhanced. Native instruments and tempo stay unchanged.");
    notice.setForeground(new Color(160, 90, 25));
    bottom.add(notice);
    add(bottom, BorderLayout.SOUTH);

    // commit() runs before shownPattern changes, so a cell still being edited is stored in the
    // pattern it was typed into, not the new one.
    pattern.addActionListener(event -> {
      commit();
      shownPattern = pattern.getSelectedIndex();
      refresh();
      table.changeSelection(0, 1, false, false);
    });
    // A selection made by hand in the table drops any timeline chosen in the overview, so the
    // overview cursor falls back to the table position.
    table.getSelectionModel().addListSelectionListener(event -> {
      if (!overviewSelecting) selectedTimeline = -1;
      notes.repaint();
    });
    // Switching the buildup changes the overview's length and the start of playback, so playback
    // stops and the overview is resized.
    intro.addActionListener(event -> {
      stop();
      selectedTimeline = -1;
      notes.revalidate();
      notes.repaint();
    });
    overviewZoom.addChangeListener(event -> {
      notes.revalidate();
      notes.repaint();
    });
    // Bound on the panel for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so F5 starts or stops playback
    // while focus is anywhere inside the editor.
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "play", () -> {
      if (preview == null) play();
      else stop();
    });
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "erase", this::erase);
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK), "undo", this::undo);
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK), "redo", this::redo);

    // Polls the preview every 40 ms. It is started only when a preview is ready and stopped by
    // stop().
    timer = new Timer(40, event -> tick());
    table.changeSelection(0, 1, false, false);
    refresh();
  }

  private JButton button(String text, Runnable action) {
    JButton button = new JButton(text);
    button.addActionListener(event -> action.run());
    return button;
  }

  private void bind(KeyStroke key, String name, Runnable action) {
    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, name);
    getActionMap().put(name, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent event) { action.run(); }
    });
  }

  /**
   * Stops any preview before swapping songs and clears the clipboard, so nothing from the previous
   * song can be pasted.
   */
  public void reload(MusicSong song) {
    stop();
    this.song = song;
    clipboard = null;
    refresh();
  }

  /**
   * Ends an open cell edit so its value reaches the song. Every action that reads or changes the
   * song calls this first.
   */
  public void commit() {
    if (table.isEditing()) table.getCellEditor().stopCellEditing();
  }

  public boolean dirty() {
    commit();
    return song.dirty();
  }

  /**
   * A null backup from song.save() means there was nothing to write. Otherwise the status shows
   * the name of the backup's parent folder.
   */
  public Path save() throws IOException {
    commit();
    Path backup = song.save();
    status.setText(backup == null ? "Music is already saved"
            : "Music saved for both versions. Backup: " + backup.getParent().getFileName());
    refresh();
    return backup;
  }

  private void saveDialog() {
    try { save(); } catch (Exception e) { error(e); }
  }

  public void undo() {
    commit();
    song.undo();
    refresh();
  }

  public void redo() {
    commit();
    song.redo();
    refresh();
  }

  /**
   * Each pattern takes 64 bytes of song.steps, so pattern 2 copies bytes 128 to 191.
   */
  public void copyPattern() {
    commit();
    clipboard = Arrays.copyOfRange(song.steps, pattern.getSelectedIndex()
            * 64, pattern.getSelectedIndex()
            * 64 + 64);
    status.setText("Pattern copied");
  }

  private void pastePattern() {
    commit();
    if (clipboard == null) return;
    try {
      song.replacePattern(pattern.getSelectedIndex(), clipboard);
      refresh();
    } catch (IOException e) {
      error(e);
    }
  }

  /**
   * Only the melody (table column 1) and bass (column 2) can be transposed. Column 0 or drums
   * gives -1 or 2 after the subtraction and is rejected.
   */
  private void transpose(int semitones) {
    commit();
    int column = table.getSelectedColumn() - 1;
    if (column < 0 || column > 1) {
      status.setText("Select Melody or Bass before transposing");
      return;
    }
    try {
      song.transpose(pattern.getSelectedIndex(), column, semitones);
      refresh();
    } catch (IOException e) {
      error(e);
    }
  }

  /**
   * Writes value 0, which shows as OFF for melody, HOLD for bass and NONE for drums. Nothing
   * happens with no selection or with the row-number column selected.
   */
  private void erase() {
    commit();
    int row = table.getSelectedRow(), column = table.getSelectedColumn();
    if (row < 0 || column < 1) return;
    try {
      song.set(pattern.getSelectedIndex() * 32 + row, column - 1, 0);
      refresh();
    } catch (IOException e) {
      error(e);
    }
  }

  private void error(Exception e) {
    status.setText(e.getMessage());
    JOptionPane.showMessageDialog(this, e.getMessage(), "Music editor", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Also the one place that syncs the Play, Stop, Undo and Redo buttons, so any state change must
   * end with a call to it.
   */
  private void refresh() {
    // An update of the known rows keeps the selection, which a whole-table change would clear.
    model.fireTableRowsUpdated(0, model.getRowCount() - 1);
    undo.setEnabled(song.canUndo());
    redo.setEnabled(song.canRedo());
    play.setEnabled(!preparing);
    stop.setEnabled(preview != null);
    notes.repaint();
    onChanged.run();
  }

  /**
   * Resets the playing positions to -1 so the renderer and overview stop drawing the playback
   * highlight and cursor.
   */
  public void stop() {
    timer.stop();
    if (preview != null) {
      preview.close();
      preview = null;
    }
    playingRow = -1;
    playingTimeline = -1;
    position.setText("Stopped");
    refresh();
  }

  /**
   * Starts at the selected table row, or row 0 if none is selected, in the chosen pattern. With
   * intro enabled, the buildup flag goes to the build as well.
   */
  private void play() {
    if (preparing) return;
    commit();
    stop();
    int global = Math.max(0, table.getSelectedRow())
            + pattern.getSelectedIndex() * 32;
    boolean fullIntro = intro.isSelected();
    // A copy, so edits made while the build runs cannot change what is being assembled.
    byte[] staged = song.steps.clone();
    Window owner = SwingUtilities.getWindowAncestor(this);
    JDialog dialog = new JDialog(owner, "Preparing CPC music preview",
            Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    JLabel wait = new JLabel("Assembling a temporary player with your unsaved notes...");
    wait.setBorder(new EmptyBorder(24, 24, 24, 24));
    dialog.add(wait);
    dialog.pack();
    dialog.setLocationRelativeTo(this);
    preparing = true;
    refresh();
    // The build runs off the event thread. done() runs back on it and closes the modal dialog
    // before starting the timer.
    new SwingWorker<MusicPreview.Built, Void>() {
      @Override
      protected MusicPreview.Built doInBackground() throws Exception {
        return RoomPreview.buildMusic(project.get(), staged, global, fullIntro);
      }

      @Override
      protected void done() {
        preparing = false;
        dialog.dispose();
        try {
          preview = new MusicPreview(get());
          timer.start();
          status.setText("Playing unsaved music with the real CPC player. Restart playback after editing.");
        } catch (Exception e) {
          // get() wraps a failure from doInBackground, so the message of the underlying cause is
          // shown when there is one.
          Throwable cause = e.getCause();
          error(new IOException(cause == null ? e.getMessage() : cause.getMessage()));
        }
        refresh();
      }
    }.execute();
    // The modal dialog blocks here until done() disposes it, so execute() must come first or the
    // worker would never start.
    dialog.setVisible(true);
  }

  /**
   * Does nothing until the preview reports ready. playingRow is a song row from 0 to 127, split
   * into pattern playingRow / 32 and row playingRow % 32.
   */
  private void tick() {
    if (preview == null || !preview.ready()) return;
    playingRow = preview.row();
    playingTimeline = preview.timelineRow();
    position.setText(String.format("%s  Pattern %02X  Row %02X  |  AY A %X   B %X   C %X",
            preview.inBuildup() ? "Title buildup" : "Playing",
            playingRow / 32, playingRow % 32,
            preview.machine.volume(0), preview.machine.volume(1), preview.machine.volume(2)));
    // Following is skipped during a cell edit, because changing pattern or selection would
    // interrupt the edit.
    if (follow.isSelected() && !table.isEditing()) {
      if (pattern.getSelectedIndex() != playingRow / 32) {
        pattern.setSelectedIndex(playingRow / 32);
      }
      table.changeSelection(playingRow % 32,
              Math.max(1, table.getSelectedColumn()), false, false);
      table.scrollRectToVisible(table.getCellRect(playingRow % 32, 0, true));
    }
    table.repaint();
    notes.repaint();
    if (follow.isSelected()) {
      // Uses the same x mapping as the overview (left margin 42 plus row times zoom) and shows a
      // strip from 30 px before the cursor to 50 px after it.
      int x = 42 + playingTimeline * overviewZoom.getValue();
      notes.scrollRectToVisible(new Rectangle(x - 30, 0, 80, 1));
    }
  }

  /**
   * Format 0 is PT3, 1 is VT2 text written as UTF-8, and 2 is MIDI. The same index picks the
   * extension and dialog title.
   */
  private void export(int format) {
    commit();
    JFileChooser chooser = new JFileChooser(project.get().root.toFile());
    String extension = new String[] {"pt3", "vt2", "mid"}[format];
    chooser.setSelectedFile(project.get().root.resolve("Cauldron2026." + extension).toFile());
    chooser.setDialogTitle(new String[] {"Export PT3 module", "Export Vortex text module (Arkos import)",
            "Export Standard MIDI file"}[format]);
    if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
    Path target = chooser.getSelectedFile().toPath();
    if (Files.exists(target) && JOptionPane.showConfirmDialog(this,
            "Replace " + target.getFileName() + "?", "Export",
            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
    try {
      // The target is checked against the project root before any bytes are written.
      EditedProject.checkExport(project.get().root, target);
      Files.write(target, format == 2 ? MusicMidi.export(song.steps, intro.isSelected())
              : format == 1 ? MusicExport.vt2(song.steps, intro.isSelected()).getBytes(StandardCharsets.UTF_8)
              : MusicExport.pt3(song.steps, intro.isSelected()));
      status.setText(format == 2
              ? "MIDI exported: exact notes/timing, GM instruments, loop markers (AY timbre is not part of MIDI)."
              : "Exported " + target.getFileName() + " (50 Hz, 1.75 MHz PT3 tuning; native CPC preview uses 1 MHz).");
    } catch (IOException e) {
      error(e);
    }
  }

  /** Horizontally scrollable overview of the complete song timeline. */
  private final class NoteView extends JComponent implements Scrollable {
    /**
     * With the buildup there are 158 intro rows plus the 128-row loop, which gives 286.
     */
    private int totalRows() {
      return intro.isSelected() ? 286 : 128;
    }

    @Override
    public Dimension getPreferredSize() {
      // Room for a 58 px margin plus one zoom-width column per row. At the default zoom of 8 with
      // the buildup, this is 58 + 286 * 8 = 2346 px.
      return new Dimension(58 + totalRows() * overviewZoom.getValue(), 470);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() { return new Dimension(425, 470); }

    @Override
    public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
      return overviewZoom.getValue() * 4;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
      return Math.max(32, visible.width - 32);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() { return false; }

    @Override
    public boolean getScrollableTracksViewportHeight() { return true; }

    NoteView() {
      addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent event) {
          // Turns the click x into a timeline row, clamped to the song's length. At zoom 8, x =
          // 1300 gives (1300 - 42) / 8 = 157.
          int timeline = Math.max(0, Math.min(totalRows() - 1, (event.getX() - 42) / overviewZoom.getValue()));
          // Folds timeline rows back onto the 128 song rows, for example 157 & 0x7f = 29, which is
          // pattern 0 row 29.
          int global = timeline & 0x7f;
          overviewSelecting = true;
          try {
            pattern.setSelectedIndex(global / 32);
            table.changeSelection(global % 32, 1, false, false);
            // Set after the table moves, because moving it fires the pattern and selection
            // listeners that would otherwise clear this value.
            selectedTimeline = timeline;
          } finally {
            overviewSelecting = false;
          }
          repaint();
        }
      });
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      g.setColor(new Color(11, 16, 26));
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
      int left = 42, top = 44;
      int zoom = overviewZoom.getValue();
      // The pitch area is at least 120 px high. At the preferred height of 470 it is 470 - 144 =
      // 326 px.
      int rows = totalRows(), width = rows * zoom, height = Math.max(120, getHeight() - 144);
      g.setColor(new Color(160, 179, 201));
      g.drawString("FULL SONG / scroll horizontally / click a row to edit", 12, 18);
      if (intro.isSelected()) {
        g.setColor(new Color(23, 29, 44));
        // Shades the first 158 rows as the buildup, and the loop begins after that width.
        g.fillRect(left, top, 158 * zoom, height + 32);
        g.setColor(new Color(166, 180, 200));
        g.drawString("INTRO / percussion -> bass -> melody", left + 4, 34);
        g.drawString("FULL LOOP / repeats from here", left + 158 * zoom + 4, 34);
      } else {
        g.drawString("FULL LOOP / 128 rows", left + 4, 34);
      }
      for (int note = 35; note <= 83; note++) {
        // Maps pitches 83 down to 35 from top to bottom in 49 bands. With a height of 326, note 60
        // gives 44 + 23 * 326 / 49 = 197.
        int y = top + (83 - note) * height / 49;
        g.setColor(note % 12 == 0 ? new Color(49, 60, 77) : new Color(27, 35, 49));
        g.drawLine(left, y, left + width, y);
        if (note % 12 == 0) {
          g.setColor(new Color(113, 129, 151));
          g.drawString(MusicSong.note(note), 4, y + 4);
        }
      }
      // Bass notes hold until the next one, so the loop starts with the last bass note of the song.
      int heldBass = 0;
      // With the buildup, bass starts silent because the intro begins with percussion only.
      if (!intro.isSelected()) {
        for (int row = 127; row >= 0; row--) {
          if (song.value(row, 1) != 0) { heldBass = song.value(row, 1); break; }
        }
      }
      for (int row = 0; row < rows; row++) {
        int x = left + row * zoom;
        // The event array holds melody, bass and drum values for this timeline row at indexes 0, 1
        // and 2, whether or not the buildup is included.
        int[] event = MusicExport.event(song.steps, row, intro.isSelected());
        int lead = event[0], bass = event[1], drum = event[2];
        // Keeps drawing the last bass note on every row until a new one arrives, so a bass value
        // of 0 extends the previous note.
        if (bass != 0) heldBass = bass;
        if (lead != 0) {
          g.setColor(new Color(100, 230, 191));
          g.fillRect(x, top + (83 - lead) * height / 49, zoom - 1, 4);
        }
        if (heldBass != 0) {
          g.setColor(new Color(253, 194, 92));
          g.fillRect(x, top + (83 - heldBass) * height / 49, zoom - 1, 4);
        }
        if (drum != 0) {
          g.setColor(new Color(218, 147, 247));
          // Drum value 1 draws a short bar and any other nonzero value draws a tall one.
          g.fillRect(x, top + height + 12, zoom - 1, drum == 1 ? 7 : 14);
        }
      }
      // Marks every 32 rows with the timeline row in decimal and the matching song row in hex,
      // which differ once the buildup is shown.
      for (int row = 0; row < rows; row += 32) {
        int x = left + row * zoom;
        g.setColor(new Color(81, 96, 117));
        g.drawLine(x, top, x, top + height + 29);
        g.setColor(new Color(180, 197, 218));
        g.drawString(String.format("%03d / %02X", row, row & 0x7f),
                x + 4, top + height + 46);
      }
      if (intro.isSelected()) {
        g.setColor(new Color(240, 145, 74));
        int x = left + 158 * zoom;
        g.drawLine(x, top - 8, x, top + height + 29);
      }
      // The cursor follows playback first, then a row clicked in the overview, then the table's
      // pattern and row.
      int cursor = playingTimeline >= 0 ? playingTimeline
              : selectedTimeline >= 0 ? selectedTimeline
              : pattern.getSelectedIndex() * 32 + Math.max(0, table.getSelectedRow());
      g.setColor(new Color(255, 107, 87));
      int x = left + cursor * zoom;
      g.drawLine(x, top - 5, x, top + height + 29);
      g.setColor(new Color(157, 172, 195));
      g.drawString("Green: melody   Gold: bass   Violet: drums   |   Native rows are reused during the intro", 12, getHeight() - 16);
      g.dispose();
    }
  }

  private final class PatternModel extends AbstractTableModel {
    @Override
    public int getRowCount() { return 32; }

    @Override
    public int getColumnCount() { return 4; }

    @Override
    public String getColumnName(int column) {
      return new String[] {"ROW", "MELODY / C", "BASS / A", "DRUMS / B"}[column];
    }

    @Override
    public boolean isCellEditable(int row, int column) { return column > 0; }

    @Override
    public Object getValueAt(int row, int column) {
      // Row 05 of pattern 2 shows as "05 / 45", the row inside the pattern and the song row, both
      // in hex.
      int global = shownPattern * 32 + row;
      if (column == 0) return String.format("%02X / %02X", row, global);
      int note = song.value(global, column - 1);
      // Drum values index the same labels the drum editor offers, so a stored value has to be 0 to
      // 3.
      if (column == 3) return new String[] {"NONE", "HI HAT", "LOW HIT", "LOW HIT (3)"}[note];
      return note == 0 ? (column == 1 ? "OFF" : "HOLD") : MusicSong.note(note);
    }

    /**
     * Editors return label text. Drums turn back into their list index, and notes are parsed by
     * MusicSong for the track (column - 1).
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
      try {
        String text = String.valueOf(value);
        int note = column == 3 ? Arrays.asList(new String[] {"NONE", "HI HAT", "LOW HIT",
                "LOW HIT (3)"}).indexOf(text) : MusicSong.parseNote(text, column - 1);
        song.set(shownPattern * 32 + row, column - 1, note);
        refresh();
      } catch (IOException e) {
        error(e);
      }
    }
  }
}
