/*
 * Builds a small Swing control panel for a CPCTapeDrive and keeps it in step with the drive's
 * state. Each button handler calls into the drive and then calls updateUI, so the panel changes at
 * once. A 150 ms Swing timer also calls updateUI to pick up changes made by the emulated machine.
 * updateUI sets which controls are enabled, the Play button's label, the status text and the
 * colour and fill of the progress strip. A block list, built from the drive's block descriptions,
 * lets the user pick a block for the Go button. That list's selection is changed in code with its
 * listeners detached, so those changes stay silent.
 */
package jemu.system.cpc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Compact dark-themed tape deck controls for CPCTapeDrive.
 *
 * Layout:
 *  1. Row: [|<] [ > ] [[]] [ ^ ]  [block combo] [Go] [X]
 *  2. Thin progress bar (tape position + motor state) and status text
 *
 */
public class CPCTapeDriveControls {

    // ── Palette ───────────────────────────────────────────────────────────────
    private static final Color BG_DARK    = new Color(40,  40,  40);
    private static final Color BG_BUTTON  = new Color(60,  60,  60);
    private static final Color BG_HOVER   = new Color(85,  85,  85);
    private static final Color BG_PRESSED = new Color(30,  30,  30);
    private static final Color BG_POPUP   = new Color(50,  50,  50);
    /**
     * Selection background for rows in the block drop-down list.
     */
    private static final Color BG_SEL     = new Color(55,  85, 130);

    private static final Color FG_TEXT    = new Color(220, 220, 220);
    private static final Color FG_DIM     = new Color(130, 130, 130);

    private static final Color FG_GREEN   = new Color( 80, 200,  80);
    private static final Color FG_YELLOW  = new Color(220, 200,  80);
    private static final Color FG_ORANGE  = new Color(220, 130,  50);

    private static final Color BORDER_COL = new Color( 75,  75,  75);

    /**
     * Accent colours passed to DarkButton(text, accent), which derives each button's hover and
     * border colours from them.
     */
    private static final Color COL_PLAY   = new Color( 35, 110,  35);
    private static final Color COL_STOP   = new Color(130,  35,  35);
    private static final Color COL_REWIND = new Color( 35,  70, 140);
    private static final Color COL_EJECT  = new Color( 85,  60,  18);

    // ── Button labels ─────────────────────────────────────────────────────────
    private static final String LBL_PLAY   = " > ";
    /**
     * Play turns into this pause label while the motor runs, and into LBL_LOAD when no tape is
     * loaded.
     */
    private static final String LBL_PAUSE  = "||";
    private static final String LBL_STOP   = "[]";
    private static final String LBL_REWIND = "|<";
    private static final String LBL_EJECT  = " ^ ";
    private static final String LBL_LOAD   = "...";
    private static final String LBL_GO     = "Go";
    private static final String LBL_CLOSE  = "[X]";

    // ── State ─────────────────────────────────────────────────────────────────
    private final CPCTapeDrive drive;
    /**
     * Holds the path given to notifyTapeLoaded; onEject resets it to an empty string.
     */
    private String loadedFileName = "";

    // ── Widgets ───────────────────────────────────────────────────────────────
    private JPanel       mainPanel;
    private DarkButton   btnPlay;
    private DarkButton   btnStop;
    private DarkButton   btnRewind;
    private DarkButton   btnEject;
    private DarkButton   btnGo;
    private DarkButton   btnClose;
    private DarkCombo    blockCombo;
    private JLabel       lblStatus;
    private JProgressBar progressBar;

    /**
     * Keeps firing until stopTimer is called; closing the frame with the X button does not stop
     * it.
     */
    private Timer updateTimer;

    // =========================================================================
    // Construction
    // =========================================================================

    public CPCTapeDriveControls( CPCTapeDrive drive ) {
        // buildUI must run before startUpdateTimer, because every tick calls updateUI, which uses
        // the widgets buildUI creates.
        this.drive = drive;
        buildUI();
        startUpdateTimer();
    }

    /**
     * The root panel for the caller to embed; it is built once in the constructor.
     */
    public JComponent getControls() { return mainPanel; }

    /**
     * The field is written on the calling thread, while the widget updates are queued onto the
     * Swing event thread through invokeLater.
     */
    public void notifyTapeLoaded( String fileName ) {
        this.loadedFileName = fileName;
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                lblStatus.setToolTipText( fileName );
                refreshBlockCombo();
                updateUI();
            }
        } );
    }

    public void stopTimer() {
        if ( updateTimer != null ) updateTimer.stop();
    }

    // =========================================================================
    // UI construction
    // =========================================================================

    private void buildUI() {
        // Fills the whole panel with BG_DARK and skips the look-and-feel background painting.
        mainPanel = new JPanel( new BorderLayout( 0, 2 ) ) {
            protected void paintComponent( Graphics g ) {
                g.setColor( BG_DARK );
                g.fillRect( 0, 0, getWidth(), getHeight() );
            }
        };
        mainPanel.setOpaque( true );
        mainPanel.setBackground( BG_DARK );
        mainPanel.setBorder( new CompoundBorder(
            new LineBorder( BORDER_COL, 1 ),
            new EmptyBorder( 3, 5, 3, 5 ) ) );

        mainPanel.add( buildTopRow(),    BorderLayout.NORTH );
        mainPanel.add( buildStatusRow(), BorderLayout.SOUTH );
        mainPanel.setPreferredSize( new Dimension( 300, 50 ) );
    }

    // -------------------------------------------------------------------------
    // Row 1 – buttons + combo + Go + X
    // -------------------------------------------------------------------------
    private JPanel buildTopRow() {
        // Transport buttons sit at WEST at their preferred width; the centre panel takes the rest,
        // so the block drop-down stretches to fill it.
        JPanel row = new JPanel( new BorderLayout( 2, 0 ) );
        row.setOpaque( false );

        // Left: transport buttons
        JPanel left = new JPanel( new FlowLayout( FlowLayout.LEFT, 1, 0 ) );
        left.setOpaque( false );

        btnRewind = new DarkButton( LBL_REWIND, COL_REWIND );
        btnPlay   = new DarkButton( LBL_PLAY,   COL_PLAY   );
        btnStop   = new DarkButton( LBL_STOP,   COL_STOP   );
        btnEject  = new DarkButton( LBL_EJECT,  COL_EJECT  );

        // The four transport buttons share this size; DarkButton.getPreferredSize also enforces a
        // 28x22 minimum.
        Dimension bs = new Dimension( 28, 22 );
        for ( DarkButton b : new DarkButton[]{ btnRewind, btnPlay, btnStop, btnEject } )
            b.setPreferredSize( bs );

        btnRewind.setToolTipText( "Rewind" );
        btnPlay.setToolTipText(   "Play"   );
        btnStop.setToolTipText(   "Stop"   );
        btnEject.setToolTipText(  "Eject"  );

        // Every handler ends with updateUI, so the panel reflects the change before the next timer
        // tick.
        btnRewind.addActionListener( e -> onRewind() );
        btnPlay.addActionListener(   e -> onPlay()   );
        btnStop.addActionListener(   e -> onStop()   );
        btnEject.addActionListener(  e -> onEject()  );

        left.add( btnRewind );
        left.add( btnPlay   );
        left.add( btnStop   );
        left.add( btnEject  );

        // Vertical divider
        JPanel divider = new JPanel() {
            protected void paintComponent( Graphics g ) {
                g.setColor( BORDER_COL );
                g.drawLine( 0, 0, 0, getHeight() );
            }
        };
        divider.setOpaque( false );
        divider.setPreferredSize( new Dimension( 1, 18 ) );
        left.add( divider );

        // Centre: combo + Go + X
        JPanel centre = new JPanel( new BorderLayout( 2, 0 ) );
        centre.setOpaque( false );

        blockCombo = new DarkCombo();

        btnGo = new DarkButton( LBL_GO );
        btnGo.setFont( new Font( "SansSerif", Font.PLAIN, 10 ) );
        btnGo.setPreferredSize( new Dimension( 28, 22 ) );
        btnGo.setToolTipText( "Jump to block" );
        // BlockEntry.index is zero-based and matches the entry's position, because
        // refreshBlockCombo adds entries in block order. An empty drop-down returns null here,
        // which fails the instanceof check, so Go does nothing.
        btnGo.addActionListener( e -> {
            Object sel = blockCombo.getSelectedItem();
            if ( sel instanceof BlockEntry )
                onJumpToBlock( ( (BlockEntry) sel ).index );
        } );

        btnClose = new DarkButton( LBL_CLOSE );
        btnClose.setFont( new Font( "SansSerif", Font.PLAIN, 10 ) );
        btnClose.setPreferredSize( new Dimension( 32, 22 ) );
        btnClose.setToolTipText( "Close" );
        // Only hides the drive's frame; the tape, the motor and the timer are left as they are.
        btnClose.addActionListener( e -> drive.frame.setVisible( false ));

        JPanel rightBtns = new JPanel( new FlowLayout( FlowLayout.RIGHT, 1, 0 ) );
        rightBtns.setOpaque( false );
        rightBtns.add( btnGo    );
        rightBtns.add( btnClose );

        centre.add( blockCombo, BorderLayout.CENTER );
        centre.add( rightBtns,  BorderLayout.EAST   );

        row.add( left,   BorderLayout.WEST   );
        row.add( centre, BorderLayout.CENTER );
        return row;
    }

    // -------------------------------------------------------------------------
    // Row 2 – progress bar (with embedded state colour) + status label
    // The progress bar doubles as the motor/tape-end indicator:
    //   green bar  = motor spinning
    //   yellow bar = stopped
    //   orange bar = tape ended
    //   grey bar   = no tape
    // -------------------------------------------------------------------------
    private JPanel buildStatusRow() {
        JPanel row = new JPanel( new BorderLayout( 0, 1 ) );
        row.setOpaque( false );
        row.setBorder( new EmptyBorder( 2, 0, 0, 0 ) );

        // Thin progress bar – serves as the coloured status indicator
        progressBar = new JProgressBar( 0, 100 ) {
            protected void paintComponent( Graphics g ) {
                g.setColor( getBackground() );
                g.fillRect( 0, 0, getWidth(), getHeight() );
                int fill = (int)( (double)( getWidth() - 2 ) * getValue() / getMaximum() );
                if ( fill > 0 ) {
                    g.setColor( getForeground() );
                    g.fillRect( 1, 1, fill, getHeight() - 2 );
                }
            }
        };
        // Width 0 is fine because the NORTH slot of BorderLayout stretches the bar across the row;
        // only the 4 px height matters.
        progressBar.setPreferredSize( new Dimension( 0, 4 ) );
        progressBar.setBorderPainted( false );
        progressBar.setForeground( FG_GREEN );
        progressBar.setBackground( new Color( 28, 28, 28 ) );
        progressBar.setOpaque( true );

        // Status text label
        lblStatus = new JLabel( "No tape" );
        lblStatus.setFont( new Font( "Monospaced", Font.PLAIN, 10 ) );
        lblStatus.setForeground( FG_DIM );

        row.add( progressBar, BorderLayout.NORTH );
        row.add( lblStatus,   BorderLayout.SOUTH );
        return row;
    }

    // =========================================================================
    // Handlers
    // =========================================================================

    private void onPlay() {
        // With no tape, the Play button (shown as "...") opens the file chooser instead of
        // starting the motor.
        if ( !drive.isTapeLoaded() ) {
            loadTapeViaDialog();
            return;
        }
        // At tape end, Play rewinds and forces the motor on. Otherwise it toggles the motor:
        // running becomes paused, and stopped becomes running.
        boolean ended = drive.isTapeEnded();
        if ( ended ) {
            drive.rewind();
        }
        drive.setMotor( ended || !drive.isMotorOn() );
        updateUI();
    }

    private void onStop() {
        drive.setMotor( false );
        updateUI();
    }

    /**
     * The motor is stopped while rewinding and restarted only if it was running before.
     * refreshBlockCombo rebuilds the list, and the first entry becomes selected again.
     */
    private void onRewind() {
        boolean wasPlaying = drive.isMotorOn();
        drive.setMotor( false );
        drive.rewind();
        refreshBlockCombo();
        if ( wasPlaying ) drive.setMotor( true );
        updateUI();
    }

    /**
     * The motor is stopped before unload. Clearing the drop-down leaves selectedIndex at -1, so Go
     * has nothing to jump to.
     */
    private void onEject() {
        drive.setMotor( false );
        drive.unload();
        loadedFileName = "";
        blockCombo.removeAllItems();
        refreshBlockCombo();
        updateUI();
    }

    /**
     * The motor is halted during the jump and restored afterwards, the same as in onRewind.
     */
    private void onJumpToBlock( int index ) {
        if ( !drive.isTapeLoaded() ) return;
        boolean wasPlaying = drive.isMotorOn();
        drive.setMotor( false );
        drive.jumpToBlock( index );
        // Keep combo selection in sync without triggering a refresh
        ActionListener[] saved = blockCombo.getActionListeners();
        for ( ActionListener l : saved ) blockCombo.removeActionListener( l );
        blockCombo.setSelectedIndex( index );
        for ( ActionListener l : saved ) blockCombo.addActionListener( l );
        if ( wasPlaying ) drive.setMotor( true );
        updateUI();
    }

    /**
     * The filter accepts both lower-case and upper-case extensions. The whole file is read into
     * memory and handed to drive.load, which reports whether it accepted the data.
     */
    private void loadTapeViaDialog() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle( "Load CDT" );
        fc.setFileFilter( new FileNameExtensionFilter( "CDT Tape (*.cdt)", "cdt", "CDT" ) );
        if ( fc.showOpenDialog( mainPanel ) != JFileChooser.APPROVE_OPTION ) return;
        File file = fc.getSelectedFile();
        try {
            byte[] data = Files.readAllBytes( file.toPath() );
            // The same absolute path goes to the drive and to notifyTapeLoaded, which shows it as
            // the status label's tooltip.
            if ( drive.load( data, file.getAbsolutePath() ) )
                notifyTapeLoaded( file.getAbsolutePath() );
            else
                JOptionPane.showMessageDialog( mainPanel,
                        "Not a valid CDT file:\n" + file.getName(), "Error", JOptionPane.ERROR_MESSAGE );
        }
        catch ( Exception ex ) {
            // Read failures, and any exception thrown by drive.load, end up here and show the
            // exception message.
            JOptionPane.showMessageDialog( mainPanel,
                    "Load error:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
        }
    }

    // =========================================================================
    // Timer / UI update
    // =========================================================================

    private void startUpdateTimer() {
        // A Swing Timer fires on the event thread, so updateUI can touch the widgets directly.
        // setCoalesce merges ticks that back up into one.
        updateTimer = new Timer( 150, new ActionListener() {
            public void actionPerformed( ActionEvent e ) { updateUI(); }
        } );
        updateTimer.setCoalesce( true );
        updateTimer.start();
    }

    /**
     * The three drive flags are read once at the start, so every widget in one pass reflects the
     * same snapshot.
     */
    private void updateUI() {
        boolean loaded  = drive.isTapeLoaded();
        boolean motorOn = drive.isMotorOn();
        boolean ended   = drive.isTapeEnded();

        // Stop is enabled only while running. Go and the drop-down are enabled only while stopped,
        // so a jump always starts from a halted motor. Play stays enabled in every state because
        // it also loads a tape.
        btnRewind.setEnabled( loaded );
        btnStop.setEnabled(   loaded && motorOn );
        btnEject.setEnabled(  loaded );
        btnGo.setEnabled(     loaded && !motorOn );
        blockCombo.setEnabled( loaded && !motorOn );

        // Play button state
        if ( !loaded ) {
            btnPlay.setText( LBL_LOAD );
            btnPlay.setToolTipText( "Load CDT" );
        }
        else if ( motorOn ) {
            btnPlay.setText( LBL_PAUSE );
            btnPlay.setToolTipText( "Pause" );
        }
        else {
            btnPlay.setText( LBL_PLAY );
            btnPlay.setToolTipText( "Play" );
        }

        // Progress bar colour and status text
        if ( !loaded ) {
            setStatus( "No tape", FG_DIM );
            progressBar.setValue( 0 );
            progressBar.setForeground( FG_DIM );
        }
        else if ( ended ) {
            // At the end, the block count shows total/total, and the bar is pinned full instead of
            // being computed.
            setStatus( "END  " + drive.getNumBlocks() + "/" + drive.getNumBlocks(), FG_ORANGE );
            progressBar.setValue( 100 );
            progressBar.setForeground( FG_ORANGE );
        }
        else if ( motorOn ) {
            // Block numbers are shown 1-based. For example, current block 0 of 12 reads "PLAY  Blk
            // 1/12".
            setStatus( "PLAY  Blk " + (drive.getCurrentBlock()+1) + "/" + drive.getNumBlocks(), FG_GREEN );
            progressBar.setForeground( FG_GREEN );
            updateProgress();
        }
        else {
            setStatus( "STOP  Blk " + (drive.getCurrentBlock()+1) + "/" + drive.getNumBlocks(), FG_YELLOW );
            progressBar.setForeground( FG_YELLOW );
            updateProgress();
        }

        // Runs last, so the drop-down follows the current block only after the state above has
        // been applied.
        syncBlockCombo();
    }

    private void setStatus( String text, Color color ) {
        lblStatus.setText( text );
        lblStatus.setForeground( color );
    }

    /**
     * Percentage = 100 * current / total, capped at 100. For example, block 3 of 12 gives 25. With
     * zero blocks the bar keeps its previous value.
     */
    private void updateProgress() {
        int total = drive.getNumBlocks();
        if ( total > 0 )
            progressBar.setValue( Math.min( (int)( 100.0 * drive.getCurrentBlock() / total ), 100 ) );
    }

    // =========================================================================
    // Block combo helpers
    // =========================================================================

    private void refreshBlockCombo() {
        // Adds one BlockEntry per block in order, so an entry's position equals its block index.
        // The first addItem selects index 0 without firing listeners.
        ActionListener[] saved = blockCombo.getActionListeners();
        for ( ActionListener l : saved ) blockCombo.removeActionListener( l );
        blockCombo.removeAllItems();
        if ( drive.isTapeLoaded() )
            for ( int i = 0; i < drive.getNumBlocks(); i++ )
                blockCombo.addItem( new BlockEntry( i, drive.getBlockDescription( i ) ) );
        for ( ActionListener l : saved ) blockCombo.addActionListener( l );
    }

    /**
     * Follows the current block only while the motor runs. When stopped, the user's pick is left
     * alone as a target for Go.
     */
    private void syncBlockCombo() {
        if ( !drive.isTapeLoaded() ) return;
        if ( !drive.isMotorOn() ) return;
        int cur = drive.getCurrentBlock();
        // A current block outside the list (for example, the list is not yet rebuilt) skips the
        // sync instead of selecting a wrong entry.
        if ( cur < 0 || cur >= blockCombo.getItemCount() ) return;
        ActionListener[] saved = blockCombo.getActionListeners();
        for ( ActionListener l : saved ) blockCombo.removeActionListener( l );
        blockCombo.setSelectedIndex( cur );
        for ( ActionListener l : saved ) blockCombo.addActionListener( l );
    }

    /**
     * Keeps the text after the last '/' or '\', so "C:\tapes\game.cdt" gives "game.cdt". A null or
     * empty path gives "(empty)".
     */
    private static String shortName( String path ) {
        if ( path == null || path.isEmpty() ) return "(empty)";
        int s = Math.max( path.lastIndexOf( '/' ), path.lastIndexOf( '\\' ) );
        return s >= 0 ? path.substring( s + 1 ) : path;
    }

    // =========================================================================
    // Inner: DarkButton
    // =========================================================================
    private static class DarkButton extends JButton {
        /**
         * Hover, pressed and border colours are fixed per instance at construction; the normal
         * background is always BG_BUTTON.
         */
        private final Color bgHover, bgPressed, borderNormal, borderHover;
        private boolean hovered, pressed;

        /**
         * Hover background is accent.darker(), the normal border is accent darkened twice, and the
         * hover border is the accent itself.
         */
        DarkButton( String text, Color accent ) {
            super( text );
            bgHover     = accent.darker();
            bgPressed   = BG_PRESSED;
            borderNormal = accent.darker().darker();
            borderHover  = accent;
            init();
        }

        /**
         * Neutral variant with grey hover and border colours, used for Go and Close.
         */
        DarkButton( String text ) {
            super( text );
            bgHover     = BG_HOVER;
            bgPressed   = BG_PRESSED;
            borderNormal = BORDER_COL;
            borderHover  = BORDER_COL.brighter();
            init();
        }

        private void init() {
            // Turns off all look-and-feel painting, so paintComponent alone draws the button.
            setContentAreaFilled( false );
            setBorderPainted( false );
            setFocusPainted( false );
            setOpaque( false );
            setForeground( FG_TEXT );
            setFont( new Font( "Monospaced", Font.BOLD, 11 ) );
            setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
            addMouseListener( new MouseAdapter() {
                public void mouseEntered( MouseEvent e ) { hovered = true;  repaint(); }
                // Leaving the button also clears pressed, so dragging off it while holding the
                // mouse does not keep the pressed look.
                public void mouseExited(  MouseEvent e ) { hovered = false; pressed = false; repaint(); }
                public void mousePressed( MouseEvent e ) { pressed = true;  repaint(); }
                public void mouseReleased( MouseEvent e ){ pressed = false; repaint(); }
            } );
        }

        protected void paintComponent( Graphics g ) {
            // Paints on a copy of the Graphics, disposed at the end, so the antialiasing hint does
            // not carry over to later painting.
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            int w = getWidth(), h = getHeight(), arc = 4;
            // Priority is disabled, then pressed, then hovered, then the normal background.
            g2.setColor(
                !isEnabled() ? BG_PRESSED :
                pressed  ? bgPressed  :
                hovered  ? bgHover    : BG_BUTTON );
            g2.fillRoundRect( 0, 0, w-1, h-1, arc, arc );
            g2.setColor(
                !isEnabled() ? BORDER_COL.darker() :
                hovered && isEnabled() ? borderHover : borderNormal );
            g2.drawRoundRect( 0, 0, w-1, h-1, arc, arc );
            g2.setFont( getFont() );
            FontMetrics fm = g2.getFontMetrics();
            String text = getText();
            g2.setColor( isEnabled() ? getForeground() : FG_DIM );
            // Centres the text: x = (w - textWidth) / 2, and baseline = (h - fontHeight) / 2 +
            // ascent. For example, h 22, font height 13 and ascent 10 put the baseline at 4 + 10 =
            // 14.
            g2.drawString( text, ( w - fm.stringWidth( text ) ) / 2,
                                  ( h - fm.getHeight()  ) / 2 + fm.getAscent() );
            g2.dispose();
        }

        /**
         * Enforces a minimum of 28x22, so short labels such as "||" keep the same footprint as the
         * others.
         */
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            d.width  = Math.max( d.width,  28 );
            d.height = Math.max( d.height, 22 );
            return d;
        }
    }

    // =========================================================================
    // Inner: DarkCombo  – lightweight JComboBox replacement
    //
    // Renders the selected item as text, draws a thin ▼ arrow on the right.
    // On click shows a styled JList inside a plain JPopupMenu.
    // Fires ActionListeners when an item is selected.
    // =========================================================================
    private static class DarkCombo extends JComponent {

        /**
         * The single source of items, shared by the popup JList and the painted text.
         * selectedIndex is tracked separately from the JList's own selection.
         */
        private final DefaultListModel  model        = new DefaultListModel();
        private       int               selectedIndex = -1;
        private       boolean           hovered      = false;
        private       boolean           pressed      = false;
        /**
         * Mirrors the state passed to setEnabled and is read by the mouse handler and by painting.
         */
        private       boolean           enabled      = true;
        private       JPopupMenu        popup;
        private       JList             popupList;
        /**
         * JComponent has no action-listener support, so DarkCombo keeps its own list and fires it
         * in fireAction.
         */
        private final List<ActionListener> actionListeners = new ArrayList<>();

        DarkCombo() {
            setFont( new Font( "Monospaced", Font.PLAIN, 10 ) );
            setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
            setFocusable( true );
            buildPopup();
            addMouseListener( new MouseAdapter() {
                public void mouseEntered( MouseEvent e ) { hovered = true;  repaint(); }
                public void mouseExited(  MouseEvent e ) { hovered = false; repaint(); }
                // Pressing the combo opens the popup; while the combo is disabled, presses are
                // ignored entirely.
                public void mousePressed( MouseEvent e ) {
                    if ( !enabled ) return;
                    pressed = true; repaint();
                    showPopup();
                }
                public void mouseReleased( MouseEvent e ) { pressed = false; repaint(); }
            } );
        }

        private void buildPopup() {
            popupList = new JList( model );
            popupList.setBackground( BG_POPUP );
            popupList.setForeground( FG_TEXT );
            popupList.setFont( new Font( "Monospaced", Font.PLAIN, 10 ) );
            popupList.setSelectionBackground( BG_SEL );
            popupList.setSelectionForeground( Color.WHITE );
            popupList.setFixedCellHeight( 18 );
            popupList.setBorder( new EmptyBorder( 2, 4, 2, 4 ) );
            popupList.addMouseListener( new MouseAdapter() {
                // locationToIndex returns -1 for an empty list, which is ignored. A valid pick
                // goes through setSelectedIndex, which fires the combo's listeners.
                public void mouseReleased( MouseEvent e ) {
                    int idx = popupList.locationToIndex( e.getPoint() );
                    if ( idx >= 0 ) {
                        setSelectedIndex( idx );
                        popup.setVisible( false );
                    }
                }
            } );
            JScrollPane sp = new JScrollPane( popupList );
            sp.setBorder( new LineBorder( BORDER_COL, 1 ) );
            sp.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
            // Narrows the vertical scrollbar to 8 px to match the compact row height.
            sp.getVerticalScrollBar().setPreferredSize( new Dimension( 8, 0 ) );

            popup = new JPopupMenu();
            popup.setLayout( new BorderLayout() );
            popup.add( sp, BorderLayout.CENTER );
            popup.setBorder( new LineBorder( BORDER_COL, 1 ) );
            popup.setBackground( BG_POPUP );
        }

        private void showPopup() {
            if ( model.isEmpty() ) return;
            // One 18 px row per block, capped at 10 rows, plus 8 px for the list border (2+2) and
            // the scroll pane and popup lines (1+1 each). With 25 blocks this gives 10*18+8 = 188 px,
            // and the rest scrolls.
            int popupH = Math.min( model.getSize(), 10 ) * 18 + 8;
            // The popup is at least 160 px wide, even when the combo is squeezed narrower.
            int popupW = Math.max( getWidth(), 160 );
            popup.setPreferredSize( new Dimension( popupW, popupH ) );
            // Highlights the current entry and scrolls it into view when the popup opens.
            if ( selectedIndex >= 0 ) {
                popupList.setSelectedIndex( selectedIndex );
                popupList.ensureIndexIsVisible( selectedIndex );
            }
            // Anchored at the combo's bottom-left corner, so the list drops straight down below
            // it.
            popup.show( this, 0, getHeight() );
        }

        // ---- JComboBox-compatible API ----------------------------------------

        public void removeAllItems() { model.clear(); selectedIndex = -1; repaint(); }
        /**
         * The first item added becomes selected without firing listeners, unlike setSelectedIndex.
         */
        public void addItem( Object item ) { model.addElement( item ); if ( selectedIndex < 0 ) selectedIndex = 0; repaint(); }
        public void setSelectedIndex( int idx ) {
            // Out-of-range indices are dropped silently. A valid index fires the listeners even if
            // it equals the current selection.
            if ( idx < 0 || idx >= model.getSize() ) return;
            selectedIndex = idx;
            repaint();
            fireAction();
        }
        public int    getSelectedIndex() { return selectedIndex; }
        public int    getItemCount()     { return model.getSize(); }
        /**
         * Returns null when nothing is selected or the index is outside the model.
         */
        public Object getSelectedItem() {
            return ( selectedIndex >= 0 && selectedIndex < model.getSize() )
                ? model.getElementAt( selectedIndex ) : null;
        }
        /**
         * Stores the flag locally for painting and the mouse check, and also passes it to
         * JComponent.
         */
        public void setEnabled( boolean e ) { enabled = e; super.setEnabled( e ); repaint(); }

        public void addActionListener( ActionListener l ) { actionListeners.add( l ); }
        public void removeActionListener( ActionListener l ) { actionListeners.remove( l ); }
        public ActionListener[] getActionListeners() {
            // Returns a copy of the list, so callers can remove listeners while looping over the
            // result, as the block helpers do.
            return actionListeners.toArray( new ActionListener[0] );
        }
        private void fireAction() {
            ActionEvent e = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "" );
            // Every listener gets the same ActionEvent, sourced from this combo with an empty
            // command string.
            for ( ActionListener l : actionListeners ) l.actionPerformed( e );
        }

        // ---- Painting --------------------------------------------------------

        protected void paintComponent( Graphics g ) {
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            int w = getWidth(), h = getHeight(), arc = 4;

            // Background
            g2.setColor(
                !enabled ? BG_PRESSED :
                 pressed  ? BG_PRESSED :
                 hovered  ? BG_HOVER : BG_BUTTON );
            g2.fillRoundRect( 0, 0, w-1, h-1, arc, arc );
            g2.setColor(
                hovered && enabled ? BORDER_COL.brighter() : BORDER_COL );
            g2.drawRoundRect( 0, 0, w-1, h-1, arc, arc );

            // Divider before arrow
            int arrowW = 14;
            g2.setColor( BORDER_COL );
            g2.drawLine( w - arrowW - 1, 1, w - arrowW - 1, h - 2 );

            // Down arrow
            int ax = w - arrowW / 2 - 1, ay = h / 2;
            int[] px = { ax - 3, ax + 3, ax };
            int[] py = { ay - 2, ay - 2, ay + 2 };
            g2.setColor( enabled ? FG_DIM : BG_HOVER );
            g2.fillPolygon( px, py, 3 );

            // Selected item text
            g2.setFont( getFont() );
            g2.setColor( enabled ? FG_TEXT : FG_DIM );
            // Clips the text to the area left of the arrow so long descriptions are cut off. For
            // example, w = 160 gives a 138 px window starting at x = 4.
            int textW = w - arrowW - 8;
            g2.setClip( 4, 0, textW, h );
            FontMetrics fm = g2.getFontMetrics();
            // Uses toString, so block rows show BlockEntry's numbered format.
            String txt = ( selectedIndex >= 0 ) ? model.getElementAt( selectedIndex ).toString() : "";
            g2.drawString( txt, 5, ( h - fm.getHeight() ) / 2 + fm.getAscent() );
            g2.dispose();
        }

        /**
         * Fixed preference of 160x22; within the centre BorderLayout the width stretches anyway.
         */
        public Dimension getPreferredSize() {
            return new Dimension( 160, 22 );
        }
    }

    // =========================================================================
    // BlockEntry
    // =========================================================================
    private static class BlockEntry {
        /**
         * Zero-based block index, passed back to drive.jumpToBlock.
         */
        final int    index;
        final String description;
        BlockEntry( int i, String d ) { index = i; description = d; }
        /**
         * Shows the index 1-based and padded to three places, so index 4 with "Header" reads "  5:
         * Header".
         */
        public String toString() { return String.format( "%3d: %s", index + 1, description ); }
    }
}
