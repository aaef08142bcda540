/*
 * Runs the Swing main window that edits a CPC game project's graphics, map layouts, objects,
 * doors, title music and title screen, and launches builds, previews and HTML export. Every
 * project edit follows one pattern: project.checkpoint() first, then a change to project.working,
 * and project.undo() if the change throws, while project.original holds the Classic data used as
 * reference and import source. Combo boxes, the asset list and the tabs all lead into refresh(),
 * which redraws the pixel canvas, map canvas and pens from the current kind, asset and preview
 * palette. The updating, loadingEnemies and loadingDoors flags mute listeners while controls are
 * rebuilt in code. Tab indices come from the order in buildUI (0 pixel editor, 1 map layout, 2
 * music, 3 build output, 4 title screen), and long jobs run in SwingWorkers behind modal progress
 * dialogs.
 */
package cauldron.editor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public final class Editor extends JFrame
{
    /**
     * The open project. open() replaces it as a whole; the music, title and animation panels read
     * it through the () -> project suppliers built in buildUI, so they see the new object after a
     * switch.
     */
    private Project project;
    private MusicPanel music;
    private TitlePanel titlePanel;
    private AnimationPanel animation;
    /**
     * Tracing image loaded by Load Overlay and drawn at 40 % opacity over the pixel canvas. It is
     * never written into project data and is cleared by Remove Overlay or when another project
     * opens.
     */
    private BufferedImage pixelOverlay;
    /**
     * Enables the time-based flashing of cave pen 8 and the water pen 5/6 alternation in
     * pixelPreviewInks; the preview timer also repaints the pixel view only while it is ticked.
     */
    private final JCheckBox colorCycling = new JCheckBox("Color cycling", true);
    /**
     * On the map canvas, chooses between animated sprite frames and inks and the first frame with
     * still inks.
     */
    private final JCheckBox roomAnimation = new JCheckBox("Animate / colors", true);
    
    /**
     * Fires every 40 ms, 25 times a second, to drive the animated previews. It does nothing while
     * the window is not showing, repaints the map canvas whenever the map tab is selected, and
     * repaints the pixel canvas, asset list and pens only for land or cave blocks with colour
     * cycling on, because only their inks change over time. Started in the constructor and stopped
     * in dispose().
     */
    private final Timer previewTimer = new Timer(40, event ->   
    {
        if (!isShowing())
            return;
        if (this.tabs.getSelectedIndex() == 1)
            this.mapCanvas.repaint();
        Project.Kind kind = currentKind();
        if ((kind == Project.Kind.LAND || kind == Project.Kind.CAVE)
                && colorCycling.isSelected())
        {
            this.canvas.repaint();
            this.assets.repaint();
            refreshPens();
        }
    });
    /**
     * Asset kind for the pixel editor; choosing one rebuilds the asset list and palette list
     * through refreshKinds(). syncMap() also sets it to CAVE or LAND to match the map type.
     */
    private final JComboBox<Project.Kind> kind = new JComboBox<>(Project.Kind.values());
    /**
     * Preview palette list, rebuilt per kind in refreshKinds(). Its index (via pal()) selects the
     * inks for previews, pens and PNG export only; stored pixels keep their pen numbers.
     */
    private final JComboBox<String> palette = new JComboBox<>();
    /**
     * Tested by index in PixelCanvas: 0 pencil, 1 flood fill, 2 pick colour.
     */
    private final JComboBox<String> tool = new JComboBox<>(new String[]{"Pencil", "Fill", "Pick color"});
    /**
     * Tested by index throughout the map code: 0 select and swap cells, 1 paint refs, 2 objects, 3
     * doors.
     */
    private final JComboBox<String> mapTool = new JComboBox<>(new String[]{"Select / Drag", "Paint", "Objects", "Doors"});
    /**
     * Index 0 means cave rooms (caveMap() is true), index 1 overworld screens.
     */
    private final JComboBox<String> mapKind = new JComboBox<>(new String[]{"Cave rooms", "Overworld screens"});
    private final JComboBox<Project.CaveGroup> caveGroup = new JComboBox<>();
    /**
     * Room or screen number. filterRooms replaces this model with either the selected cave group's
     * room list or a wrapping 0–61 number model, and every reader casts its value to Integer.
     */
    private final JSpinner mapId = new JSpinner(new SpinnerNumberModel(0, 0, 63, 1));
    /**
     * Pixel editor zoom: each CPC pixel is drawn 2 × zoom screen pixels wide and zoom pixels high.
     */
    private final JSlider zoom = new JSlider(1, 24, 12);
    /**
     * Map canvas zoom; the scene area is 320 × zoom by 160 × zoom screen pixels.
     */
    private final JSlider mapZoom = new JSlider(1, 6, 2);
    private final JCheckBox grid = new JCheckBox("Pixel grid", true);
    /**
     * Passed to setPixel and replacePixels as the shared flag; when off, the help text describes a
     * private copy of the tile in a free slot, whose count the warning line shows.
     */
    private final JCheckBox shared = new JCheckBox("Edit shared tiles", false);
    /**
     * Turns on the allowed() check for painting and PNG import.
     */
    private final JCheckBox collision = new JCheckBox("Preserve collision masks", true);
    private final JCheckBox tileGrid = new JCheckBox("Tile boundaries", true);
    /**
     * Holds 0 to kind.count − 1; the AssetCell renderer turns each number into a thumbnail.
     */
    private final DefaultListModel<Integer> ids = new DefaultListModel<>();
    private final JList<Integer> assets = new JList<>(ids);
    private final JLabel status = new JLabel("Ready");
    private final JLabel info = new JLabel(" ");
    private final JLabel warning = new JLabel(" ");
    private final JLabel zoomLabel = new JLabel("12x");
    private final JLabel mapInfo = new JLabel(" ");
    private final JTabbedPane tabs = new JTabbedPane();
    private final PixelCanvas canvas = new PixelCanvas();
    private final MapCanvas mapCanvas = new MapCanvas();
    /**
     * Two rows of eight pen buttons; penButtons[i] is the button for pen i.
     */
    private final JPanel pens = new JPanel(new GridLayout(2, 8, 3, 3));
    private final JToggleButton[] penButtons = new JToggleButton[16];
    /**
     * Text of the Build output tab; buildGame and exportHtml append every published line here as
     * well as to their own dialogs.
     */
    private final JTextArea log = new JTextArea(14, 76);
    /**
     * refreshHistoryTitle enables Undo and Redo; loadEnemyFields disables applyEnemyButton in the
     * locked witch house room.
     */
    private JButton undoButton, redoButton, applyEnemyButton;
    private final JPanel enemyPanel = new JPanel(new GridLayout(2, 1));
    /**
     * enemySlot lists slots starting at 1, so its item index plus one is the slot. enemyType and
     * enemyPattern items are added in order, so their indices equal the type and pattern numbers
     * stored in the project.
     */
    private final JComboBox<String> enemySlot = new JComboBox<>(), enemyType = new JComboBox<>(),
            enemyPattern = new JComboBox<>();
    /**
     * Object x in CPC Mode-0 pixels and y as screen line; loadEnemyFields caps the loaded y at
     * 179, the spinner's maximum.
     */
    private final JSpinner enemyX = new JSpinner(new SpinnerNumberModel(0, 0, 159, 1)),
            enemyY = new JSpinner(new SpinnerNumberModel(40, 0, 179, 1));
    private final JCheckBox showEnemies = new JCheckBox("Show objects", true);
    /**
     * True while loadEnemyFields or editMovement refill the object controls, so the slot and type
     * listeners ignore those programmatic changes and loadEnemyFields does not re-enter itself.
     */
    private boolean loadingEnemies;
    /**
     * One-based object slot being edited; slot 0 is never selected here, and loadEnemyFields caps
     * it at 5 on overworld screens.
     */
    private int selectedEnemy = 1;
    /**
     * Entrance 0–5 being edited; starts at 2 to agree with doorChoice's initial selection.
     */
    private int selectedDoor = 2;
    private final JPanel doorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private final JComboBox<String> doorChoice = new JComboBox<>(
            new String[]{"Cave entrance 1", "Cave entrance 2", "Witch house",
                "Cave entrance 3", "Cave entrance 4", "Cave entrance 5"});
    /**
     * Door x steps by 2 so typed values stay even, like the & ~1 rounding in the door drag.
     */
    private final JSpinner doorScreen = new JSpinner(new SpinnerNumberModel(33, 0, 61, 1)),
            doorX = new JSpinner(new SpinnerNumberModel(88, 0, 152, 2));
    private final JCheckBox showDoors = new JCheckBox("Show doors", true);
    /**
     * Mutes the doorChoice listener while loadDoorFields sets the door controls.
     */
    private boolean loadingDoors;
    
    /**
     * Current drawing pen 0–15, set by the pen buttons and by picking.
     */
    private int pen = 9;
    /**
     * Set while combo boxes and the room spinner are rebuilt; refresh() and the kind, palette,
     * cave group, map kind and room listeners return early while it is true, and each rebuilding
     * method ends with a single refresh or syncMap of its own.
     */
    private boolean updating = false;
    /**
     * Pen values from copyAsset in the order project.pixels returns them; clipboardKind lets paste
     * compare dimensions.
     */
    private int[] clipboard;
    private Project.Kind clipboardKind;

    /**
     * Order matters: buildUI creates the music, title and animation panels that events() and
     * refreshKinds() use, and refreshKinds fills the palette list before refreshCaveGroups leads
     * into refresh. Closing is routed through confirmDiscard via DO_NOTHING_ON_CLOSE, so the
     * window only closes once unsaved work has been saved or discarded.
     */
    public Editor(Path base) throws IOException
    {
        super("Cauldron 2026 Graphics and Music Editor");
        project = new Project(base);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setMinimumSize(new Dimension(1020, 710));
        setSize(1280, 850);
        setLocationByPlatform(true);
        setJMenuBar(menu());
        buildUI();
        events();
        refreshKinds();
        refreshCaveGroups();
        previewTimer.start();
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent event)
            {
                if (confirmDiscard())
                    dispose();
            }
        });
    }

    /**
     * Everything runs on the event thread. The project folder comes from the first argument, else
     * from findBase(), else from a folder chooser; cancelling the chooser ends without a window.
     * EditedProject.open turns the folder into the path the editor works on, and any exception
     * while opening becomes an error dialog instead of a window.
     */
    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    Path base = args.length > 0 ? Paths.get(args[0]) : findBase();
                    if (base == null)
                    {
                        JFileChooser chooser = new JFileChooser();
                        chooser.setDialogTitle("Choose Cauldron_2026 project folder");
                        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
                            return;
                        base = chooser.getSelectedFile().toPath();
                    }
                    new Editor(EditedProject.open(base)).setVisible(true);
                } catch (Exception e)
                {
                    JOptionPane.showMessageDialog(null, e.getMessage(), "Cannot open project", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }

    /**
     * Starts at the class location (the folder of the jar, or the classes folder itself) and
     * checks it and at most six parents, returning the first folder holding both
     * src/hexenkueche.asm and build.bat. Example: classes in root/a/b/classes checks classes, b,
     * a, then root. Returns null when no folder matches or the location is not a valid URI, and
     * main then asks the user.
     */
    private static Path findBase()
    {
        try
        {
            Path here = Paths.get(Editor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path at = Files.isDirectory(here) ? here : here.getParent();
            for (int i = 0; i < 7 && at != null; i++, at = at.getParent())
            {
                if (Files.isRegularFile(at.resolve("src/hexenkueche.asm")) && Files.isRegularFile(at.resolve("build.bat")))
                    return at;
            }
        } catch (URISyntaxException e)
        {
        }
        return null;
    }

    /**
     * Builds the File, Edit and Help menus; Ctrl+S, Ctrl+Z, Ctrl+Y, Ctrl+C and Ctrl+V are bound
     * here.
     */
    private JMenuBar menu()
    {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File"), edit = new JMenu("Edit"), help = new JMenu("Help");
        bar.add(file);
        bar.add(edit);
        bar.add(help);
        item(file, "Open project...", null, () -> open());
        item(file, "Save graphics, maps and music", KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), () -> save());
        item(file, "Save and build game", null, () -> buildGame());
        item(file, "Save and export HTML...", null, () -> exportHtml());
        file.addSeparator();
        item(file, "Export selected PNG...", null, () -> exportPng());
        item(file, "Import PNG into selected asset...", null, () -> importPng());
        file.addSeparator();
        item(file, "Exit", null, () ->
        {
            if (confirmDiscard())
                dispose();
        });
        // On the music tab (index 2) undo acts on the song; elsewhere on the project, after which
        // the object fields are reloaded because an undo can change object slots, and refresh
        // redraws everything.
        item(edit, "Undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), () -> 
        {
            if (tabs.getSelectedIndex() == 2)
                music.undo();
            else
            {
                project.undo();
                loadEnemyFields();
                refresh();
            }
        });
        item(edit, "Redo", KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), () -> 
        {
            if (tabs.getSelectedIndex() == 2)
                music.redo();
            else
            {
                project.redo();
                loadEnemyFields();
                refresh();
            }
        });
        edit.addSeparator();
        item(edit, "Copy asset", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), () -> copyAsset());
        item(edit, "Paste asset", KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), () -> paste());
        item(edit, "Copy selected asset from Classic", null, () -> classicAsset());
        item(edit, "Import complete Classic graphics set", null, () -> classicSet());
        item(edit, "Import current Classic map", null, () -> classicMap());
        item(edit, "Change history...", null, () -> history());
        item(edit, "Restore original data...", null, () -> restoreOriginal());
        item(help, "How editing works", null, () -> JOptionPane.showMessageDialog(this,
                "The selected project is edited directly. restore_data holds the initial editable data. Restore original data resets graphics, maps, enemies and music; current disk files are backed up first.\n\n" +
                "Live sprite preview uses native sequences and cave color effects. Check room reports observations, including intentional blocked edges. History lists session changes and saved backup records.\n\n" +
                "Graphics and map saves target Enhanced files. Title music is shared by both 2026 versions. Classic graphics stay read-only.\n\n" +
                "Sprites: select any frame, choose a pen, draw or flood-fill. Right-click picks a pen.\n" +
                "Blocks: edit the full block. They contain shared 4x8 tiles.\n" +
                "'Edit shared tiles' updates every block using the same tile.\n" +
                "Disable it to clone shared tiles into unused slots; CPC capacity stays fixed.\n\n" +
                "Map layout: select a room/screen, select a block/column in the left list, then paint.\n" +
                "Right-click a map cell picks its block. Map edits are Enhanced only.\n" +
                "The Objects mode edits slots 1-7: type, position and movement pattern. Drag to move an object. Slot 0 (witch spawn) and the cauldron room are protected. Movement steps are shared by all objects using that pattern. Room exits and palette assignments stay unchanged.\n\n" +
                "Pen 0 is transparent for sprites. All 16 sprite pens are available; 0 is transparent. Select a cave, overworld or water-phase palette for preview. Pens 1-7 depend on the environment; 8 flashes in caves; 9 blinks during invulnerability. Palette selection changes the preview/export, not the room palette assignments.\n" +
                "Collision masks protect transparency, cave floor/hazards (6/7), and high background pens.\n" +
                "Disable protection deliberately when changing collision shapes.\n\n" +
                "Save creates a backup of changed files under graphics_editor/backups.\n" +
                "Undo/redo remains available after saving. Build uses the project's build.bat.", "Editor help", JOptionPane.INFORMATION_MESSAGE));
        item(help, "About", null, () -> JOptionPane.showMessageDialog(this,
                "Cauldron 2026 Enhanced Graphics Editor\nJava 8 / Swing / native CPC binary formats\nProject: " + project.root,
                "About", JOptionPane.INFORMATION_MESSAGE));
        return bar;
    }

    /**
     * Adds a menu item running the action; a null accelerator leaves the item without a shortcut.
     */
    private void item(JMenu menu, String text, KeyStroke accelerator, Runnable action)
    {
        JMenuItem item = new JMenuItem(text);
        if (accelerator != null)
            item.setAccelerator(accelerator);
        item.addActionListener(event -> action.run());
        menu.add(item);
    }

    private JButton button(String text, Runnable action)
    {
        JButton button = new JButton(text);
        button.addActionListener(event -> action.run());
        return button;
    }

    /**
     * Lays out the window: toolbar and preview palette row at the top, asset list and tabs in a
     * split pane, status lines at the bottom. The tab order set here fixes the indices the rest of
     * the class tests, so inserting or moving a tab means updating every getSelectedIndex
     * comparison.
     */
    private void buildUI() throws IOException
    {
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        toolbar.add(new JLabel("Assets:"));
        toolbar.add(kind);
        toolbar.add(button("History", () -> history()));
        toolbar.add(button("Save all", () -> save()));
        toolbar.add(button("Save & Build", () -> buildGame()));
        toolbar.add(button("Test Game", () -> testGame()));
        toolbar.add(button("Save & Export HTML...", () -> exportHtml()));
        // Toolbar twin of the Edit menu's Undo, with the same music-or-project choice; Redo below
        // mirrors it.
        undoButton = button("Undo", () -> 
        {
            if (tabs.getSelectedIndex() == 2)
                music.undo();
            else
            {
                project.undo();
                loadEnemyFields();
                refresh();
            }
        });
        redoButton = button("Redo", () -> 
        {
            if (tabs.getSelectedIndex() == 2)
                music.redo();
            else
            {
                project.redo();
                loadEnemyFields();
                refresh();
            }
        });
        toolbar.add(undoButton);
        toolbar.add(redoButton);
        // Dispatches on the visible tab: title and music tabs only show a notice because that data
        // is shared, the map tab copies Classic objects in Objects mode and the Classic layout in
        // other modes, and every other tab copies the selected asset.
        toolbar.add(button("Copy from Classic", () -> 
        {
            if (tabs.getSelectedIndex() == 4)
                JOptionPane.showMessageDialog(this,
                        "Title data is shared by Classic and Enhanced. Use Restore original data to restore the baseline.");
            else if (tabs.getSelectedIndex() == 2)
                JOptionPane.showMessageDialog(this,
                        "Title music is shared by Classic and Enhanced.");
            else if (tabs.getSelectedIndex() == 1)
                if (mapTool.getSelectedIndex() == 2)
                    copyClassicEnemies();
                else
                    classicMap();
            else
                classicAsset();
        }));
        JPanel list = new JPanel(new BorderLayout(5, 5));
        list.add(new JLabel("  Frames / reusable blocks"), BorderLayout.NORTH);
        assets.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Fixed height 64 fits the thumbnails, which AssetCell scales to at most 50 pixels high,
        // plus the cell border.
        assets.setFixedCellHeight(64);
        assets.setCellRenderer(new AssetCell());
        list.add(new JScrollPane(assets), BorderLayout.CENTER);
        list.setPreferredSize(new Dimension(245, 600));
        JPanel pixel = new JPanel(new BorderLayout());
        JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
        options.add(tool);
        options.add(new JLabel("Zoom:"));
        zoom.setPreferredSize(new Dimension(120, 24));
        options.add(zoom);
        options.add(zoomLabel);
        options.add(grid);
        options.add(tileGrid);
        JPanel assetTools = new JPanel(new FlowLayout(FlowLayout.LEFT));
        assetTools.add(button("Copy", () -> copyAsset()));
        assetTools.add(button("Paste", () -> paste()));
        assetTools.add(button("Clear", () -> clearSprite()));
        assetTools.add(button("Move Up", () -> moveSprite(-1)));
        assetTools.add(button("Move Down", () -> moveSprite(1)));
        assetTools.add(button("Load Overlay", () -> loadOverlay()));
        assetTools.add(button("Remove Overlay", () ->
        {
            pixelOverlay = null;
            canvas.repaint();
        }));
        JPanel top = new JPanel(new BorderLayout());
        top.add(options, BorderLayout.NORTH);
        top.add(assetTools, BorderLayout.SOUTH);
        pixel.add(top, BorderLayout.NORTH);
        pixel.add(new JScrollPane(canvas), BorderLayout.CENTER);
        // The supplier reads the project field on each call, so the panel follows a project opened
        // later.
        animation = new AnimationPanel(() -> project);
        pixel.add(animation, BorderLayout.EAST);
        JPanel bottom = new JPanel(new BorderLayout(3, 3));
        JPanel flags = new JPanel(new FlowLayout(FlowLayout.LEFT));
        flags.add(shared);
        flags.add(collision);
        bottom.add(flags, BorderLayout.NORTH);
        ButtonGroup group = new ButtonGroup();
        // All sixteen toggles share one ButtonGroup so only one looks selected; n is a final copy
        // of i for the lambda, which sets pen and recolours the buttons.
        for (int i = 0; i < 16; i++)
        {
            final int n = i;
            JToggleButton button = new PenButton(i);
            button.setPreferredSize(new Dimension(50, 34));
            button.setOpaque(true);
            button.setToolTipText("CPC pen " + i
                    + (i == 0 ? " / sprite transparency"
                    : i == 8 ? " / blinking sprite pen" : ""));
            button.addActionListener(event ->
            {
                pen = n;
                refreshPens();
            });
            penButtons[i] = button;
            group.add(button);
            pens.add(button);
        }
        bottom.add(pens, BorderLayout.CENTER);
        warning.setForeground(new Color(170, 70, 0));
        bottom.add(warning, BorderLayout.SOUTH);
        pixel.add(bottom, BorderLayout.SOUTH);
        tabs.addTab("Pixel editor", pixel);
        JPanel room = new JPanel(new BorderLayout());
        JPanel map = new JPanel(new FlowLayout(FlowLayout.LEFT));
        map.add(mapKind);
        map.add(caveGroup);
        map.add(mapTool);
        map.add(new JLabel("Room / screen:"));
        map.add(mapId);
        map.add(new JLabel("Zoom:"));
        mapZoom.setPreferredSize(new Dimension(120, 24));
        map.add(mapZoom);
        map.add(button("Import Classic map", () -> classicMap()));
        map.add(button("Test current room / screen", () -> testRoom()));
        map.add(button("Check room", () -> checkRoom()));
        map.add(roomAnimation);
        room.add(map, BorderLayout.NORTH);
        room.add(new JScrollPane(mapCanvas), BorderLayout.CENTER);
        mapInfo.setBorder(new EmptyBorder(8, 8, 8, 8));
        JPanel mapSouth = new JPanel(new BorderLayout());
        mapSouth.add(mapInfo, BorderLayout.SOUTH);
        JPanel enemyLine = new JPanel(new FlowLayout(FlowLayout.LEFT));
        enemyLine.add(new JLabel("Object slot:"));
        enemyLine.add(enemySlot);
        enemyLine.add(new JLabel("Type:"));
        // Types 0 to 42 are added in order so the combo index equals the type number;
        // loadEnemyFields and applyEnemy rely on that.
        for (int i = 0; i <= 42; i++)
            enemyType.addItem(String.format("%02d: %s", i, project.enemyNames.get(i)));
        enemyLine.add(enemyType);
        enemyLine.add(new JLabel("X:"));
        enemyLine.add(enemyX);
        enemyLine.add(new JLabel("Y:"));
        enemyLine.add(enemyY);
        applyEnemyButton = button("Apply object", () -> applyEnemy());
        enemyLine.add(applyEnemyButton);
        enemyPanel.add(enemyLine);
        JPanel enemyLine2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        enemyLine2.add(new JLabel("Movement:"));
        // Patterns 0 to 52, again with index equal to pattern number.
        for (int i = 0; i < 53; i++)
            enemyPattern.addItem(project.movementDescription(i));
        enemyPattern.setPreferredSize(new Dimension(310, 26));
        enemyLine2.add(enemyPattern);
        enemyLine2.add(button("Edit movement steps...", () -> editMovement()));
        enemyLine2.add(button("Copy Classic objects", () -> copyClassicEnemies()));
        enemyLine2.add(showEnemies);
        enemyPanel.add(enemyLine2);
        doorPanel.add(new JLabel("Entrance:"));
        doorPanel.add(doorChoice);
        // Runs before events() attaches listeners, so it sets the display to entrance 2 without
        // loading door fields.
        doorChoice.setSelectedIndex(2);
        doorPanel.add(new JLabel("Screen:"));
        doorPanel.add(doorScreen);
        doorPanel.add(new JLabel("X:"));
        doorPanel.add(doorX);
        doorPanel.add(button("Apply door", () -> applyDoor()));
        // Setting the room spinner fires its change listener, which syncs the map to the door's
        // screen.
        doorPanel.add(button("Go to door", () -> mapId.setValue(project.door(selectedDoor, 0))));
        doorPanel.add(showDoors);
        mapSouth.add(doorPanel, BorderLayout.NORTH);
        mapSouth.add(enemyPanel, BorderLayout.CENTER);
        room.add(mapSouth, BorderLayout.SOUTH);
        tabs.addTab("Map layout editor", room);
        // onChanged keeps the title marker and Undo/Redo buttons current while the song changes.
        music = new MusicPanel(() -> project);
        music.onChanged = () -> refreshHistoryTitle();
        tabs.addTab("Title music tracker", music);
        log.setEditable(false);
        log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        tabs.addTab("Build output", new JScrollPane(log));
        titlePanel = new TitlePanel(() -> project);
        titlePanel.onChanged = () -> refreshHistoryTitle();
        tabs.addTab("Title screen", titlePanel);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, list, tabs);
        split.setResizeWeight(0);
        split.setDividerLocation(245);
        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.setBorder(new EmptyBorder(5, 10, 5, 10));
        statusPanel.add(info, BorderLayout.NORTH);
        statusPanel.add(status, BorderLayout.SOUTH);
        JPanel north = new JPanel(new BorderLayout());
        north.add(toolbar, BorderLayout.NORTH);
        JPanel previewControls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        previewControls.add(new JLabel("Preview palette:"));
        palette.setPreferredSize(new Dimension(240, 26));
        previewControls.add(palette);
        previewControls.add(colorCycling);
        previewControls.add(new JLabel("Preview colors only; saved pixels keep their pen indices."));
        north.add(previewControls, BorderLayout.SOUTH);
        add(north, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
        add(statusPanel, BorderLayout.SOUTH);
        shared.setToolTipText("Blocks share tile graphics: enabled edits all uses; disabled creates a private tile if a slot is free.");
        collision.setToolTipText("Keep transparency, cave floor/hazard pens, and background high-pen masks unchanged.");
    }

    /**
     * Attaches listeners once every control exists. Most check updating or a loading flag so that
     * values set in code during rebuilds do not cause refreshes or overwrite selections.
     */
    private void events()
    {
        // Placing a new object: choosing a real type (index above 0) while y is below 40 moves it
        // to x 74, y 100, because drawEnemies draws at y − 40 and a smaller y lies above the
        // scene. Example: an empty slot at y 0 set to type 5 jumps to 74, 100.
        enemyType.addActionListener(event ->
        {
            if (!loadingEnemies && enemyType.getSelectedIndex() > 0
                    && (Integer) enemyY.getValue() < 40)
            {
                enemyX.setValue(74);
                enemyY.setValue(100);
            }
        });
        // Slot items start at slot 1, hence index + 1; -1 (empty list) is ignored.
        enemySlot.addActionListener(event ->
        {
            if (!loadingEnemies && enemySlot.getSelectedIndex() >= 0)
            {
                selectedEnemy = enemySlot.getSelectedIndex() + 1;
                loadEnemyFields();
                mapCanvas.repaint();
            }
        });
        colorCycling.addActionListener(event -> refresh());
        showEnemies.addActionListener(event -> mapCanvas.repaint());
        showDoors.addActionListener(event -> mapCanvas.repaint());
        doorChoice.addActionListener(event ->
        {
            if (!loadingDoors)
            {
                selectedDoor = doorChoice.getSelectedIndex();
                loadDoorFields();
                mapCanvas.repaint();
            }
        });
        kind.addActionListener(event ->
        {
            if (!updating)
                refreshKinds();
        });
        // Waits for the final selection event so a mouse drag through the list refreshes once.
        assets.addListSelectionListener(event ->
        {
            if (!event.getValueIsAdjusting())
                refresh();
        });
        // For sprites the animation panel has the same palette order, so its palette follows the
        // index chosen here.
        palette.addActionListener(event ->
        {
            if (!updating)
            {
                if (animation != null && currentKind() == Project.Kind.SPRITE)
                    animation.palette.setSelectedIndex(pal());
                refresh();
            }
        });
        zoom.addChangeListener(event ->
        {
            zoomLabel.setText(zoom.getValue() + "x");
            canvas.revalidate();
            canvas.repaint();
        });
        mapZoom.addChangeListener(event ->
        {
            mapCanvas.revalidate();
            mapCanvas.repaint();
        });
        grid.addActionListener(event -> canvas.repaint());
        tileGrid.addActionListener(event -> canvas.repaint());
        shared.addActionListener(event -> refresh());
        caveGroup.addActionListener(event -> 
        {
            if (!updating)
                filterRooms();
        });
        mapTool.addActionListener(event -> 
        {
            mapCanvas.resetSelection();
            refresh();
        });
        mapKind.addActionListener(event -> 
        {
            if (!updating)
                filterRooms();
        });
        mapId.addChangeListener(event ->
        {
            if (!updating)
                syncMap();
        });
        // The kind can change only in the pixel editor, and the asset list is usable on the pixel
        // and map tabs because map painting uses the selected block; entering the map tab resyncs
        // it with the room.
        tabs.addChangeListener(event ->
        {
            kind.setEnabled(tabs.getSelectedIndex() == 0);
            assets.setEnabled(tabs.getSelectedIndex() == 0 || tabs.getSelectedIndex() == 1);
            if (tabs.getSelectedIndex() == 1)
                syncMap();
            refreshHistoryTitle();
        });
    }

    private Project.Kind currentKind()
    {
        return (Project.Kind) kind.getSelectedItem();
    }

    /**
     * Selected asset number, or 0 while the list has no selection (index −1), as right after
     * ids.clear() in refreshKinds.
     */
    private int id()
    {
        return Math.max(0, assets.getSelectedIndex());
    }

    /**
     * Selected palette index, or 0 while the list is empty or unselected.
     */
    private int pal()
    {
        return Math.max(0, palette.getSelectedIndex());
    }

    private boolean caveMap()
    {
        return mapKind.getSelectedIndex() == 0;
    }

    /**
     * Rebuilds the asset list and palette list for the chosen kind with updating set, so the
     * palette listener and refresh stay quiet until the single refresh at the end, after palette
     * and asset selection are reset to 0. Sprites get five cave, four overworld and twelve
     * water-phase palettes (21 entries); land gets four overworld, twelve water phases and four
     * animated water entries (20); doors and small doors get four overworld; every other kind five
     * caves.
     */
    private void refreshKinds()
    {
        updating = true;
        Project.Kind selected = currentKind();
        ids.clear();
        for (int i = 0; i < selected.count; i++)
            ids.addElement(i);
        palette.removeAllItems();
        // Land and cave blocks start with shared tile editing and mask protection on at every
        // switch to those kinds.
        if (selected == Project.Kind.LAND || selected == Project.Kind.CAVE)
        {
            shared.setSelected(true);
            collision.setSelected(true);
        }
        if (selected == Project.Kind.SPRITE)
        {
            for (int i = 0; i < 5; i++)
                palette.addItem(i == 4 ? "Witch house / Cave 4" : "Cave " + i);
            for (int i = 0; i < 4; i++)
                palette.addItem("Overworld " + i);
            for (int i = 0; i < 4; i++)
                for (int p = 0; p < 3; p++)
                    palette.addItem("Water " + i + " / " + (p == 2 ? "pause" : "wave " + (p + 1)));
        }
        else
        {
            // LAND, DOOR and SMALL_DOOR use the four overworld palettes; every other non-sprite
            // kind the five cave palettes.
            int count = selected == Project.Kind.LAND
                    || selected == Project.Kind.DOOR || selected == Project.Kind.SMALL_DOOR ? 4 : 5;
            for (int i = 0; i < count; i++)
                palette.addItem((count == 4 ? "Overworld " : "Cave ") + i);
        }
        if (selected == Project.Kind.LAND)
        {
            for (int i = 0; i < 4; i++)
                for (int p = 0; p < 3; p++)
                    palette.addItem("Water " + i + " / " + (p == 2 ? "pause" : "wave " + (p + 1)));
            // Animated water entries take indices 16–19; pixelPreviewInks and the map canvas turn
            // them back into the first phase of the same water palette and colour cycling animates
            // pens 5 and 6.
            for (int i = 0; i < 4; i++)
                palette.addItem("Water " + i + " / animated");
        }
        palette.setSelectedIndex(0);
        assets.setSelectedIndex(0);
        updating = false;
        refresh();
    }

    /**
     * Refills the cave group combo from the project, selects the first group and lets filterRooms
     * rebuild the room spinner once. Expects project.caveGroups to hold at least one group, since
     * selecting index 0 of an empty combo box throws.
     */
    private void refreshCaveGroups()
    {
        updating = true;
        caveGroup.removeAllItems();
        for (Project.CaveGroup group : project.caveGroups)
            caveGroup.addItem(group);
        caveGroup.setSelectedIndex(0);
        updating = false;
        filterRooms();
    }

    /**
     * Replaces the room spinner model to suit the map type: the selected cave group's room list
     * starting at its entry room, or screens 0–61 starting at 33. The spinner listener is muted
     * meanwhile, so the method follows up itself with syncMap on the map tab, or clears the
     * selection and refreshes elsewhere. With no cave group selected it stops before touching the
     * spinner.
     */
    private void filterRooms()
    {
        updating = true;
        caveGroup.setVisible(caveMap());
        if (caveMap())
        {
            Project.CaveGroup group = (Project.CaveGroup) caveGroup.getSelectedItem();
            if (group == null)
            {
                updating = false;
                return;
            }
            mapId.setModel(new SpinnerListModel(group.rooms));
            mapId.setValue(group.entry);
            caveGroup.setToolTipText(group.rooms.size() + " connected rooms. Cave 1 and Cave 2 share the same connected cave network.");
        }
        else
            // Overworld screens wrap around between 0 and 61
            mapId.setModel(new SpinnerNumberModel(33, 0, 61, 1)
            {
                @Override
                public Object getNextValue()
                {
                    return ((Number) getValue()).intValue() == 61 ? 0 : super.getNextValue();
                }

                @Override
                public Object getPreviousValue()
                {
                    return ((Number) getValue()).intValue() == 0 ? 61 : super.getPreviousValue();
                }
            });
        updating = false;
        if (tabs.getSelectedIndex() == 1)
            syncMap();
        else
        {
            mapCanvas.resetSelection();
            refresh();
        }
    }

    /**
     * Brings every control in line with the current room or screen. On the overworld it picks the
     * door standing on this screen (the highest index if several do; unchanged if none) and loads
     * its fields. The kind switch to CAVE or LAND must come before the palette is set, because
     * that switch runs refreshKinds, which resets the palette to 0. Example: a screen whose
     * landPal entry is 2 ends with 'Overworld 2' selected.
     */
    private void syncMap()
    {
        mapCanvas.resetSelection();
        if (!caveMap())
        {
            for (int i = 0; i < 6; i++)
                if (project.door(i, 0) == (Integer) mapId.getValue())
                    selectedDoor = i;
            loadDoorFields();
        }
        Project.Kind expected = caveMap() ? Project.Kind.CAVE : Project.Kind.LAND;
        if (currentKind() != expected)
            kind.setSelectedItem(expected);
        int environment = project.palettes.get(caveMap() ? "roomPal" : "landPal")[(Integer) mapId.getValue()];
        palette.setSelectedIndex(environment);
        loadEnemyFields();
        mapCanvas.revalidate();
        refresh();
    }

    /**
     * Enables Undo and Redo from the song's history on the music tab and from the project's undo
     * and redo stacks elsewhere, and adds " *" to the title while the project or song has unsaved
     * changes. The null checks let it run before the buttons or music panel exist.
     */
    private void refreshHistoryTitle()
    {
        boolean musicTab = tabs.getSelectedIndex() == 2 && music != null;
        if (undoButton != null)
        {
            undoButton.setEnabled(musicTab ? music.song.canUndo() : !project.undo.isEmpty());
            redoButton.setEnabled(musicTab ? music.song.canRedo() : !project.redo.isEmpty());
        }
        setTitle("Cauldron 2026 Graphics and Music Editor" + (project.dirty() || music != null && music.song.dirty() ? " *" : ""));
    }

    /**
     * Central redraw after any change: reloads the title panel, updates history state, revalidates
     * and repaints both canvases, the asset list and the pens, then adapts the animation panel,
     * option states and hint texts to the current kind and map tool. Returning at once while
     * updating is set is what lets rebuild methods change many controls and redraw only once.
     */
    private void refresh()
    {
        if (project == null || updating)
            return;
        if (titlePanel != null)
            titlePanel.reload();
        refreshHistoryTitle();
        canvas.revalidate();
        canvas.repaint();
        mapCanvas.revalidate();
        mapCanvas.repaint();
        assets.repaint();
        refreshPens();
        Project.Kind selected = currentKind();
        if (animation != null)
        {
            // The animation panel is shown only for sprites; for cave or land blocks it just
            // records the selected block as the background for its sprite previews.
            animation.setVisible(selected == Project.Kind.SPRITE);
            if (selected == Project.Kind.SPRITE)
                animation.selectFrame(id());
            else if (selected == Project.Kind.CAVE)
                animation.caveBackground = id();
            else if (selected == Project.Kind.LAND)
                animation.landBackground = id();
        }
        // Cycling only affects cave and land inks, mask protection is meaningless for sprites
        // because allowed() accepts every sprite change, and shared editing needs a kind with tile
        // refs.
        colorCycling.setEnabled(selected == Project.Kind.CAVE || selected == Project.Kind.LAND);
        collision.setEnabled(selected != Project.Kind.SPRITE);
        shared.setEnabled(selected.refs != null);
        palette.setEnabled(true);
        info.setText("Edited project: " + project.root + "   |   "
                + selected.title + " " + id() + "   |   " + selected.width + " x " + selected.height + " CPC pixels (2:1 display aspect)");
        warning.setText(selected == Project.Kind.SPRITE
                ? "Sprites: all pens available. 0 erases; 1-7 vary by scene, 8 flashes, 9 blinks during invulnerability. Palette = preview only."
                : selected.refs == null
                ? "Pen 0 is shown black; door graphics XOR with the scenery in the game."
                : shared.isSelected()
                ? "Shared tile editing: every block/column using that tile changes. Right-click picks a pen."
                : "Isolated editing: " + freeSlots(selected) + " free tile slots. Copies affect this block only; fixed CPC capacity is preserved.");
        // Doors exist only on overworld screens; the object controls are hidden in Doors mode.
        doorPanel.setVisible(!caveMap());
        enemyPanel.setVisible(mapTool.getSelectedIndex() != 3);
        mapInfo.setText((mapTool.getSelectedIndex() == 3
                ? "Drag doors horizontally. Screen / X fields relocate the existing entrance; landscape segments stay separate. "
                : (mapTool.getSelectedIndex() == 2 ? "Drag objects to move them. X uses CPC Mode-0 pixels; Y is the screen line. "
                : mapTool.getSelectedIndex() == 0 ? "Select and drag a cell to swap positions. " : "Paint with selected ")) + (caveMap() ? "block" : "column") + " " + id()
                + ". Right-click picks a cell. Only Enhanced data changes. Door moves update their cave return exits.");
    }

    /**
     * Counts tile slots no block references: the tile graphics hold 16 bytes per tile, and each
     * refs byte, masked to 0–255, marks one slot as used. Example: 4096 bytes of tiles give 256
     * slots; refs naming 200 distinct tiles leave 56 free. Kinds without refs report 0.
     */
    private int freeSlots(Project.Kind selected)
    {
        if (selected.refs == null)
            return 0;
        boolean[] used = new boolean[project.working.get(selected.gfx).length / 16];
        for (int tile : project.working.get(selected.refs))
            used[tile & 0xFF] = true;
        int free = 0;
        for (boolean value : used)
            if (!value)
                free++;
        return free;
    }

    /**
     * Returns the 16 hardware colour numbers for pens 0–15 under the chosen preview palette,
     * cloned so the flashing changes below never reach the project's palette table. Land's
     * animated water entries map to the first phase of their water palette by 4 + (index − 16) ×
     * 3: 16 → 4, 17 → 7, 19 → 13.
     */
    private int[] pixelPreviewInks(Project.Kind selected, int selectedPalette, boolean preserveClassic)
    {
        int environment = selectedPalette;
        if (selected == Project.Kind.LAND && selectedPalette >= 16)
            environment = 4 + (selectedPalette - 16) * 3;
        int[] inked = project.palette(selected, environment, preserveClassic).clone();
        if (colorCycling.isSelected())
        {
            // Time-based flashing of cave pen 8 and alternating water pens 5/6
            long tick = (System.nanoTime() / 10000000L * 3L);
            // tick advances 300 per second (10 ms units times 3). Cave pen 8, except under palette
            // index 4, steps through colour numbers 0 to 31, one step per 8 ticks, repeating every
            // 256 ticks. Example: tick 1000 → 1000 & 255 = 232 → 232 / 8 = 29.
            if (selected == Project.Kind.CAVE && selectedPalette != 4)
                inked[8] = (int) ((tick & 255L) / 8L);
            // Land water palettes (index 4 and up) cycle three 36-tick (120 ms) phases: phase 0
            // gives pen 5 the value 27, phase 1 gives it to pen 6, phase 2 leaves both at 21. The
            // still water phases animate here too, not only the animated entries.
            if (selected == Project.Kind.LAND && selectedPalette >= 4)
            {
                int phase = (int) (tick / 36L) % 3;
                inked[5] = inked[6] = 21;
                if (phase < 2)
                    inked[5 + phase] = 27;
            }
        }
        return inked;
    }

    /**
     * Renders one asset as an ARGB image twice as wide as its CPC width, writing each pixel into
     * two columns for the 2:1 display aspect. Sprite pen 0 becomes fully transparent (ARGB 0); on
     * other kinds pen 0 takes its palette colour. With preserveClassic the pixels come from
     * project.original and the flag is passed on to project.palette, giving the Classic reference
     * view.
     */
    private BufferedImage pixelPreviewImage(Project.Kind selected, int assetId, int selectedPalette, boolean preserveClassic)
    {
        int[] values = project.pixels(preserveClassic ? project.original : project.working, selected, assetId);
        int[] paletteValues = pixelPreviewInks(selected, selectedPalette, preserveClassic);
        BufferedImage image = new BufferedImage(
                selected.width * 2, selected.height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < selected.height; y++)
        {
            for (int x = 0; x < selected.width; x++)
            {
                int value = values[y * selected.width + x];
                int color = selected == Project.Kind.SPRITE && value == 0
                        ? 0 : Project.color(paletteValues[value]).getRGB();
                image.setRGB(x * 2, y, color);
                image.setRGB(x * 2 + 1, y, color);
            }
        }
        return image;
    }

    /**
     * Recolours the 16 pen buttons with the current preview inks, so flashing pens flash on the
     * buttons too when the preview timer calls this. Text is black when the RGB sum exceeds 380,
     * e.g. (200, 150, 100) sums to 450, and white otherwise. Skipped while the palette list is
     * empty, as between removeAllItems and the refill in refreshKinds.
     */
    private void refreshPens()
    {
        if (palette.getItemCount() == 0)
            return;
        int[] values = pixelPreviewInks(currentKind(), pal(), false);
        for (int i = 0; i < 16; i++)
        {
            Color color = Project.color(values[i]);
            penButtons[i].setBackground(color);
            ((PenButton) penButtons[i]).checkerboard = currentKind() == Project.Kind.SPRITE;
            penButtons[i].setForeground(color.getRed() + color.getGreen() + color.getBlue() > 380 ? Color.BLACK : Color.WHITE);
            penButtons[i].setEnabled(true);
            penButtons[i].setToolTipText("CPC pen " + i
                    + (i == 0 ? currentKind() == Project.Kind.SPRITE ? " / transparency" : " / black"
                    : i < 8 ? " / selected environment palette"
                    : i == 8 ? " / flashing cave color" : i == 9 ? " / dress color; invulnerability blink" : " / fixed sprite color"));
            penButtons[i].setSelected(i == pen);
        }
    }

    /**
     * Shows the message in a dialog and on the status line, then refreshes so the views show
     * whatever undo the caller has already done.
     */
    private void error(Exception e)
    {
        JOptionPane.showMessageDialog(this, e.getMessage(), "Operation failed", JOptionPane.ERROR_MESSAGE);
        status.setText(e.getMessage());
        refresh();
    }

    /**
     * Commits the title screen first, and a false result stops without writing; pending music
     * edits are pushed into the song, then project and music are saved in that order. Dirty state
     * is read before the saves so the status line reports what was pending. Returns true only when
     * everything was written, which buildGame, exportHtml and confirmDiscard need before going on;
     * an IOException is reported and yields false.
     */
    private boolean save()
    {
        try
        {
            if (!titlePanel.commit())
                return false;
            music.commit();
            boolean graphics = project.dirty(), changed = graphics || music.dirty();
            project.save();
            Path musicBackup = music.save();
            // Only changed data is saved, so a music-only save names the music's backup folder.
            status.setText(changed ? "Enhanced files saved. Backup: " + (graphics ? project.lastBackup : musicBackup.getParent())
                    : "No unsaved changes.");
            refresh();
            return true;
        } catch (IOException e)
        {
            error(e);
            return false;
        }
    }

    /**
     * Stops the preview timer and any music or animation playback before the frame is released.
     */
    @Override
    public void dispose()
    {
        previewTimer.stop();
        if (music != null)
            music.stop();
        if (animation != null)
            animation.stop();
        super.dispose();
    }

    /**
     * True when nothing is unsaved, when the user answers No, or when Yes leads to a successful
     * save; Cancel, closing the dialog or a failed save give false and keep the project open.
     */
    private boolean confirmDiscard()
    {
        if (!project.dirty() && !music.dirty())
            return true;
        int choice = JOptionPane.showConfirmDialog(this,
                "Save your graphics / map / music changes before continuing?",
                "Unsaved changes", JOptionPane.YES_NO_CANCEL_OPTION);
        return choice == JOptionPane.NO_OPTION || (choice == JOptionPane.YES_OPTION && save());
    }

    /**
     * Room observations come from EditorReview for the current cave room; overworld screens get
     * only a notice.
     */
    private void checkRoom()
    {
        if (!caveMap())
        {
            JOptionPane.showMessageDialog(this, "Select a cave room first.");
            return;
        }
        JTextArea text = new JTextArea(EditorReview.room(project, (Integer) mapId.getValue()), 20, 76);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        JOptionPane.showMessageDialog(this, new JScrollPane(text), "Room observations", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows three tabs: the project's session steps, the song's steps, and every changes.txt under
     * graphics_editor/backups, each prefixed with its folder name and sorted by path, with
     * unreadable files skipped. With 'Undo from selected step' the chosen entry and all later ones
     * are undone, steps = list size − selected index; e.g. 6 entries with index 2 selected run
     * undo 4 times. Only the tab showing when the dialog closes is acted on, and the saved-changes
     * tab is read-only.
     */
    private void history()
    {
        List<String> sessions = EditorReview.history(project);
        DefaultListModel<String> sessionModel = new DefaultListModel<>();
        for (String item : sessions)
            sessionModel.addElement(item);
        JList<String> sessionList = new JList<>(sessionModel);
        sessionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        if (!sessions.isEmpty())
            sessionList.setSelectedIndex(sessions.size() - 1);
        JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.add(new JLabel("This session: up to 100 steps per editor. Saved changes are recorded with backups."), BorderLayout.NORTH);
        JScrollPane sessionPane = new JScrollPane(sessionList);
        sessionPane.setPreferredSize(new Dimension(760, 300));
        JTabbedPane historyTabs = new JTabbedPane();
        historyTabs.addTab("Graphics / maps", sessionPane);
        List<String> musicSessions = music.song.historyDescriptions();
        JList<String> musicList = new JList<>(musicSessions.toArray(new String[0]));
        musicList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        if (!musicSessions.isEmpty())
            musicList.setSelectedIndex(musicSessions.size() - 1);
        historyTabs.addTab("Music", new JScrollPane(musicList));
        JTextArea backups = new JTextArea();
        backups.setEditable(false);
        Path backupRoot = project.root.resolve("graphics_editor/backups");
        if (Files.isDirectory(backupRoot))
            try (Stream<Path> paths = Files.walk(backupRoot))
            {
                paths.filter(path -> path.getFileName().toString().equals("changes.txt")).sorted().forEach(path ->
                {
                    try
                    {
                        backups.append(path.getParent().getFileName() + "  "
                                + new String(Files.readAllBytes(path), StandardCharsets.UTF_8) + "\n");
                    } catch (IOException ignored)
                    {
                    }
                });
            } catch (IOException e)
            {
                backups.setText(e.getMessage());
            }
        historyTabs.addTab("Saved changes", new JScrollPane(backups));
        panel.add(historyTabs, BorderLayout.CENTER);
        panel.add(new JLabel("Undo selected step and all later steps together. Redo remains available."), BorderLayout.SOUTH);
        Object[] options = {"Close", "Undo from selected step"};
        int choice = JOptionPane.showOptionDialog(this, panel, "Change history",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        if (choice == 1 && historyTabs.getSelectedIndex() == 1 && musicList.getSelectedIndex() >= 0)
        {
            int steps = musicSessions.size() - musicList.getSelectedIndex();
            for (int i = 0; i < steps; i++)
                music.undo();
            refresh();
        }
        else if (choice == 1 && historyTabs.getSelectedIndex() == 0 && sessionList.getSelectedIndex() >= 0)
        {
            int steps = sessions.size() - sessionList.getSelectedIndex();
            for (int i = 0; i < steps; i++)
                project.undo();
            loadEnemyFields();
            refresh();
        }
    }

    /**
     * Asks to save or discard first, then loads the new project and its music song before
     * replacing anything, so a failing load leaves the current project in use. After the swap the
     * panels reload through their suppliers, the overlay is dropped and kinds and cave groups are
     * rebuilt for the new data.
     */
    private void open()
    {
        if (!confirmDiscard())
            return;
        JFileChooser chooser = new JFileChooser(project.root.toFile());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            try
            {
                Project opened = new Project(EditedProject.open(chooser.getSelectedFile().toPath()));
                MusicSong openedMusic = new MusicSong(opened.root);
                project = opened;
                pixelOverlay = null;
                music.reload(openedMusic);
                titlePanel.reload();
                animation.reload();
                refreshKinds();
                refreshCaveGroups();
                status.setText("Project opened");
            } catch (IOException e)
            {
                error(e);
            }
    }

    /**
     * Copies the selected asset's Classic pixels into the working data. Kinds with tile refs go
     * through replacePixels and follow the shared-tile choice; other kinds copy raw bytes at two
     * pixels per byte, width / 2 × height bytes per asset. Example: a 16-pixel-wide, 24-line asset
     * is 192 bytes, so asset 3 starts at byte 576. The checkpoint comes first, and undo returns to
     * it if the copy throws.
     */
    private void classicAsset()
    {
        Project.Kind selected = currentKind();
        project.checkpoint();
        try
        {
            if (selected.refs != null)
                project.replacePixels(selected, id(), project.pixels(project.original, selected, id()), shared.isSelected());
            else
            {
                int bytes = selected.width / 2 * selected.height;
                System.arraycopy(project.original.get(selected.gfx), id() * bytes, project.working.get(selected.gfx), id() * bytes, bytes);
            }
            status.setText("Selected Classic asset copied into Enhanced working data. Save to write it.");
            refresh();
        } catch (IOException e)
        {
            project.undo();
            error(e);
        }
    }

    /**
     * Replaces every graphics array named in Project.GFX with a clone of its Classic counterpart
     * and leaves block refs and maps alone; cloning keeps later edits from reaching the Classic
     * arrays.
     */
    private void classicSet()
    {
        if (JOptionPane.showConfirmDialog(this,
                "Replace all Enhanced sprite, tile and door graphics with Classic graphics?\n"
                + "Block definitions and maps are kept. You can undo this import.",
                "Import Classic graphics", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;
        project.checkpoint();
        for (String name : Project.GFX)
            project.working.put(name, project.original.get(name).clone());
        status.setText("Classic graphics imported; changes are not saved yet.");
        refresh();
    }

    /**
     * Copies one layout from Classic: 50 refs per cave room and 10 per overworld screen, at room
     * number × that width. Example: cave room 3 starts at offset 150. The block graphics
     * themselves stay Enhanced.
     */
    private void classicMap()
    {
        String array = caveMap() ? "rooms" : "land";
        int width = caveMap() ? 50 : 10;
        int offset = (Integer) mapId.getValue() * width;
        project.checkpoint();
        System.arraycopy(project.original.get(array), offset, project.working.get(array), offset, width);
        status.setText("Classic layout imported into Enhanced. Existing Enhanced block graphics are used.");
        refresh();
    }

    /**
     * Stores the asset's pen values and its kind; paste compares only width and height, so a copy
     * can go into another kind of the same size.
     */
    private void copyAsset()
    {
        clipboard = project.pixels(project.working, currentKind(), id());
        clipboardKind = currentKind();
        status.setText("Asset copied");
    }

    /**
     * Rotates the sprite's rows by one with wrap-around: result row y takes source row (y − rows +
     * height) mod height, the added height keeping the operand non-negative. Example with 21 rows
     * moving up (rows = −1): result row 20 takes source row (20 + 1 + 21) % 21 = 0, so the top row
     * reappears at the bottom. Sprites only; checkpointed, and undone if the write throws.
     */
    private void moveSprite(int rows)
    {
        if (currentKind() != Project.Kind.SPRITE)
        {
            status.setText("Move Up / Down is available for sprites only.");
            return;
        }
        Project.Kind selected = Project.Kind.SPRITE;
        int[] old = project.pixels(project.working, selected, id());
        int[] moved = new int[old.length];
        for (int y = 0; y < selected.height; y++)
            System.arraycopy(old, ((y - rows + selected.height) % selected.height) * selected.width, moved, y * selected.width, selected.width);
        project.checkpoint();
        try
        {
            project.replacePixels(selected, id(), moved, false);
            refresh();
            status.setText(rows < 0
                    ? "Sprite moved up one pixel with wrap."
                    : "Sprite moved down one pixel with wrap.");
        } catch (IOException e)
        {
            project.undo();
            error(e);
        }
    }

    /**
     * Writes 252 zero values, pen 0 being transparent for sprites, with shared editing off;
     * checkpointed so Undo brings the pixels back.
     */
    private void clearSprite()
    {
        if (currentKind() != Project.Kind.SPRITE)
        {
            status.setText("Clear is available for sprites only.");
            return;
        }
        project.checkpoint();
        try
        {
            project.replacePixels(Project.Kind.SPRITE, id(), new int[252], false);
            refresh();
            status.setText("Sprite cleared. Undo restores its pixels.");
        }
        catch (IOException e)
        {
            project.undo();
            error(e);
        }
    }

    /**
     * Does nothing until something was copied. A clipboard whose kind differs in width or height
     * is refused through error(); otherwise the copied pens replace the selected asset, following
     * the shared-tile choice, checkpointed and undone if the write throws.
     */
    private void paste()
    {
        if (clipboard == null)
            return;
        if (clipboardKind.width != currentKind().width || clipboardKind.height != currentKind().height)
        {
            error(new IOException("Copied asset has different dimensions."));
            return;
        }
        project.checkpoint();
        try
        {
            project.replacePixels(currentKind(), id(), clipboard, shared.isSelected());
            refresh();
        } catch (IOException e)
        {
            project.undo();
            error(e);
        }
    }

    private JFileChooser pngChooser()
    {
        JFileChooser chooser = new JFileChooser(project.root.toFile());
        chooser.setFileFilter(new FileNameExtensionFilter("PNG images", "png"));
        return chooser;
    }

    /**
     * The image is kept at whatever size it has; PixelCanvas stretches it over the pixel area.
     * ImageIO.read returns null when no reader can decode the file, which is turned into an error
     * here.
     */
    private void loadOverlay()
    {
        JFileChooser chooser = pngChooser();
        chooser.setDialogTitle("Load PNG tracing overlay (60% transparent)");
        chooser.setAcceptAllFileFilterUsed(false);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        try
        {
            BufferedImage loaded = ImageIO.read(chooser.getSelectedFile());
            if (loaded == null)
                throw new IOException("Cannot read this PNG image.");
            pixelOverlay = loaded;
            canvas.repaint();
            status.setText("Overlay loaded: " + chooser.getSelectedFile().getName()
                    + " (60% transparent; reference only).");
        } catch (IOException e)
        {
            error(e);
        }
    }

    /**
     * Writes the selected asset as a 4-bit indexed PNG whose palette entry i holds the current
     * preview colour of pen i, so every pixel's index is its CPC pen and importPng can read the
     * pens back exactly. Pixels are doubled horizontally like the preview, and sprite pen 0 gets
     * alpha 0. A missing .png suffix is added, an existing file is replaced only after
     * confirmation, and EditedProject.checkExport is called before anything is written.
     */
    private void exportPng()
    {
        JFileChooser chooser = pngChooser();
        chooser.setSelectedFile(new File(currentKind().name().toLowerCase() + "_" + id() + ".png"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        File target = chooser.getSelectedFile();
        if (!target.getName().toLowerCase().endsWith(".png"))
            target = new File(target.getParentFile(), target.getName() + ".png");
        if (target.exists() && JOptionPane.showConfirmDialog(this,
                "Overwrite " + target.getName() + "?", "Export PNG", JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION)
            return;
        try
        {
            EditedProject.checkExport(project.root, target.toPath());
            Project.Kind selected = currentKind();
            int[] ink = pixelPreviewInks(selected, pal(), false);
            byte[] red = new byte[16], green = new byte[16], blue = new byte[16], alpha = new byte[16];
            for (int i = 0; i < 16; i++)
            {
                int[] rgb = Project.RGB[ink[i]];
                red[i] = (byte) rgb[0];
                green[i] = (byte) rgb[1];
                blue[i] = (byte) rgb[2];
                alpha[i] = (byte) (selected == Project.Kind.SPRITE && i == 0 ? 0 : 255);
            }
            // Four bits per pixel and 16 entries; with TYPE_BYTE_BINARY the raster packs two
            // pixels per byte and setSample stores pen numbers directly.
            IndexColorModel palette = new IndexColorModel(4, 16, red, green, blue, alpha);
            BufferedImage image = new BufferedImage(
                    selected.width * 2, selected.height, BufferedImage.TYPE_BYTE_BINARY, palette);
            int[] values = project.pixels(project.working, selected, id());
            for (int y = 0; y < selected.height; y++)
                for (int x = 0; x < selected.width; x++)
                {
                    image.getRaster().setSample(x * 2, y, 0, values[y * selected.width + x]);
                    image.getRaster().setSample(x * 2 + 1, y, 0, values[y * selected.width + x]);
                }
            ImageIO.write(image, "png", target);
            status.setText("PNG exported: " + target.getName());
        } catch (IOException e)
        {
            error(e);
        }
    }

    /**
     * Reads a PNG at native width or double width, converts every pixel to a pen and validates the
     * whole image before the checkpoint, so any rejection leaves the asset untouched. Double-width
     * images must repeat each value in horizontal pairs. Indexed PNGs with at most 16 palette
     * entries are read by raster index; any other image is matched by exact colour against the
     * current preview inks.
     */
    private void importPng()
    {
        JFileChooser chooser = pngChooser();
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        try
        {
            BufferedImage image = ImageIO.read(chooser.getSelectedFile());
            if (image == null)
                throw new IOException("Cannot decode image.");
            Project.Kind selected = currentKind();
            if (image.getHeight() != selected.height
                    || (image.getWidth() != selected.width && image.getWidth() != selected.width * 2))
                throw new IOException("Expected " + selected.width + "x" + selected.height
                        + " native pixels or " + selected.width * 2 + "x" + selected.height
                        + " CPC aspect pixels.");
            int[] values = new int[selected.width * selected.height];
            int[] exactInk = pixelPreviewInks(selected, pal(), false);
            // Index reading assumes the PNG's palette order is the CPC pen order, as exportPng
            // writes it; the palette colours themselves are not checked.
            boolean indexedPng = image.getColorModel() instanceof IndexColorModel
                    && ((IndexColorModel) image.getColorModel()).getMapSize() <= 16;
            for (int y = 0; y < selected.height; y++)
                for (int x = 0; x < selected.width; x++)
                {
                    // Native-width images use column x; double-width ones the left pixel of each
                    // pair, with the right one compared against it.
                    int source = image.getWidth() == selected.width ? x : x * 2;
                    if (image.getWidth() == selected.width * 2 && image.getRGB(source, y) != image.getRGB(source + 1, y))
                        throw new IOException("Each pair of horizontal display pixels must match (CPC Mode 0).");
                    int value;
                    if (indexedPng)
                    {
                        value = image.getRaster().getSample(source, y, 0);
                        if (image.getWidth() == selected.width * 2
                                && value != image.getRaster().getSample(source + 1, y, 0))
                            throw new IOException("Each horizontal display pair must contain the same CPC pen index.");
                    }
                    else
                    {
                        // Alpha below 128 counts as pen 0. Otherwise exactly one pen's ink must
                        // equal the pixel's RGB: a colour shared by two pens, as pens 5 and 6 both
                        // get 21 in the third water cycling phase, is ambiguous and stops the
                        // import, and a colour matching no pen stops it too.
                        int argb = image.getRGB(source, y);
                        if ((argb >>> 24) < 128)
                            value = 0;
                        else
                        {
                            value = -1;
                            for (int i = 0; i < 16; i++)
                                if ((Project.color(exactInk[i]).getRGB() & 0xFFFFFF) == (argb & 0xFFFFFF))
                                    if (value >= 0)
                                        throw new IOException("PNG has an ambiguous palette color. Export and edit an indexed PNG to retain CPC pen numbers.");
                                    else
                                        value = i;
                            if (value < 0)
                                throw new IOException("PNG contains a color outside the selected CPC palette. Use an indexed 16-pen PNG.");
                        }
                    }
                    // Mask protection is checked per pixel against the value currently stored,
                    // before any change is made.
                    int old = project.getPixel(project.working, selected, id(), x, y);
                    if (collision.isSelected() && !allowed(selected, old, value))
                        throw new IOException("PNG changes collision masks. Disable mask protection if this is intentional.");
                    values[y * selected.width + x] = value;
                }
            // The checkpoint comes only after validation; a failing replacePixels is undone and
            // rethrown to the outer handler for reporting.
            project.checkpoint();
            try
            {
                project.replacePixels(selected, id(), values, shared.isSelected());
            } catch (IOException e)
            {
                project.undo();
                throw e;
            }
            status.setText("PNG imported into Enhanced working data.");
            refresh();
        } catch (IOException e)
        {
            error(e);
        }
    }

    /**
     * Decides whether mask protection lets a pixel change from old to next. Sprites are free.
     * Elsewhere no pixel may switch between pen 0 and non-zero; on kinds with tile refs pens 8–15
     * may neither be painted nor overwritten, and on cave blocks neither may pens 6 and 7.
     * Examples: cave 3 → 5 allowed, cave 3 → 6 refused, land 9 → 9 allowed, land 2 → 0 refused.
     */
    private boolean allowed(Project.Kind selected, int old, int next)
    {
        if (selected == Project.Kind.SPRITE)
            return true;
        if ((old == 0) != (next == 0))
            return false;
        if (selected.refs != null)
        {
            if (old >= 8 || next >= 8)
                return old == next;
            if (selected == Project.Kind.CAVE && (old == 6 || old == 7 || next == 6 || next == 7))
                return old == next;
        }
        return true;
    }

    /**
     * After confirmation it stops playback and parses restore_data/src/music2026.inc before
     * touching anything, so an unreadable baseline tune aborts the restore. Then the project
     * baseline is restored, the song is checkpointed and given the parsed steps, both are saved,
     * and every view is rebuilt from the restored data.
     */
    private void restoreOriginal()
    {
        if (JOptionPane.showConfirmDialog(this,
                "Restore all editable graphics, maps, enemies and music from restore_data?\n"
                + "Current saved files will be backed up. Unsaved edits will be replaced.",
                "Restore original data", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
            return;
        music.stop();
        try
        {
            byte[] originalMusic = MusicSong.parse(new String(Files.readAllBytes(project.root.resolve("restore_data/src/music2026.inc")), StandardCharsets.UTF_8));
            project.restoreBaseline();
            music.song.checkpoint();
            music.song.steps = originalMusic;
            project.save();
            music.song.save();
            music.reload(music.song);
            animation.reload();
            refreshKinds();
            refreshCaveGroups();
            status.setText("Original editable data restored. Previous saved files are in graphics_editor/backups.");
        } catch (IOException e)
        {
            error(e);
        }
    }

    /**
     * Builds a temporary full game in the background from the current unsaved data in the chosen
     * language, whose index into the three names defaults to the title panel's language.
     * Cancelling or a failed title commit stops early. The music steps are cloned on the event
     * thread so the worker builds from a fixed copy. The worker starts before the modal dialog
     * opens because setVisible blocks; done() runs on the event thread, closes the dialog and
     * shows the game or the failure.
     */
    private void testGame()
    {
        final String[] languages = {"Deutsch", "English", "Français"};
        Object selected = JOptionPane.showInputDialog(this, "Choose the game language:",
                "Test Game - Language", JOptionPane.QUESTION_MESSAGE, null, languages,
                languages[titlePanel.gameLanguage()]);
        if (selected == null)
            return;
        final int language = Arrays.asList(languages).indexOf(selected);
        if (!titlePanel.commit())
            return;
        music.commit();
        music.stop();
        byte[] previewMusic = music.song.steps.clone();
        final JDialog progress = new JDialog(this, "Preparing full game preview", true);
        progress.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        JLabel waiting = new JLabel("Building current Enhanced game from the intro (no files saved)...", JLabel.CENTER);
        waiting.setBorder(new EmptyBorder(24, 32, 24, 32));
        progress.add(waiting);
        progress.pack();
        progress.setLocationRelativeTo(this);
        new SwingWorker<byte[], Void>()
        {
            @Override
            protected byte[] doInBackground() throws Exception
            {
                return RoomPreview.buildGame(project, language, previewMusic);
            }

            @Override
            protected void done()
            {
                progress.dispose();
                try
                {
                    RoomPreview.showGame(Editor.this, get());
                } catch (Exception e)
                {
                    // get() wraps a failure from doInBackground in an ExecutionException, so the
                    // message shown is the cause's.
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    JOptionPane.showMessageDialog(Editor.this, cause.getMessage(),
                            "Cannot test game", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
        progress.setVisible(true);
    }

    /**
     * Same pattern as testGame for a single room or screen; id and cave are copied into finals
     * before the worker starts, so switching rooms during the build does not change what is built.
     */
    private void testRoom()
    {
        final boolean cave = caveMap();
        music.stop();
        final int id = (Integer) mapId.getValue();
        final JDialog progress = new JDialog(this, "Preparing room preview", true);
        progress.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        JLabel waiting = new JLabel("Building a temporary playable Enhanced scene...", JLabel.CENTER);
        waiting.setBorder(new EmptyBorder(24, 32, 24, 32));
        progress.add(waiting);
        progress.pack();
        progress.setLocationRelativeTo(this);
        new SwingWorker<byte[], Void>()
        {
            @Override
            protected byte[] doInBackground() throws Exception
            {
                return RoomPreview.build(project, id, cave);
            }

            @Override
            protected void done()
            {
                progress.dispose();
                try
                {
                    RoomPreview.show(Editor.this, get(), id, cave);
                } catch (Exception e)
                {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    JOptionPane.showMessageDialog(Editor.this, cause.getMessage(),
                            "Cannot test room", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
        progress.setVisible(true);
    }

    /**
     * Picks an output folder, defaulting to exports/html under the project, saves (a failed save
     * cancels) and runs HtmlExport on a worker with the Build output tab brought to front. Each
     * published line goes to both the dialog and the tab. Close stays disabled until the worker
     * ends, and Open only becomes usable after success on a desktop that can browse.
     */
    private void exportHtml()
    {
        JFileChooser chooser = new JFileChooser(project.root.toFile());
        chooser.setDialogTitle("Choose HTML export folder (existing game files will be replaced)");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setSelectedFile(project.root.resolve("exports/html").toFile());
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        // Made absolute and normalised once, so the worker and the Open button use the same
        // folder.
        final Path output = chooser.getSelectedFile().toPath().toAbsolutePath().normalize();
        if (!save())
            return;
        music.stop();
        tabs.setSelectedIndex(3);
        final Path root = project.root;
        final JDialog progress = new JDialog(this, "Exporting HTML game", true);
        progress.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        final JTextArea messages = new JTextArea(20, 82);
        messages.setEditable(false);
        messages.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        final JButton close = new JButton("Export in progress...");
        final JButton open = new JButton("Open exported game");
        close.setEnabled(false);
        open.setEnabled(false);
        close.addActionListener(event -> progress.dispose());
        open.addActionListener(event ->
        {
            try
            {
                Desktop.getDesktop().browse(output.resolve("index.html").toUri());
            } catch (Exception e)
            {
                error(e);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(open);
        buttons.add(close);
        progress.add(new JScrollPane(messages), BorderLayout.CENTER);
        progress.add(buttons, BorderLayout.SOUTH);
        progress.pack();
        progress.setLocationRelativeTo(this);
        log.setText("Saving and exporting HTML to " + output + "\n");
        new SwingWorker<Path, String>()
        {
            @Override
            protected Path doInBackground() throws Exception
            {
                return HtmlExport.run(root, output, message -> publish(message));
            }

            @Override
            protected void process(List<String> chunks)
            {
                for (String chunk : chunks)
                {
                    messages.append(chunk + "\n");
                    log.append(chunk + "\n");
                }
                messages.setCaretPosition(messages.getDocument().getLength());
            }

            @Override
            protected void done()
            {
                try
                {
                    Path index = get();
                    messages.append("\nOpen index.html to play, or upload this folder to your website.\n");
                    Editor.this.status.setText("HTML exported: " + index);
                    open.setEnabled(Desktop.isDesktopSupported()
                            && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
                } catch (Exception e)
                {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    messages.append("\n" + cause.getMessage() + "\n");
                    Editor.this.status.setText("HTML export failed; see build output.");
                } finally
                {
                    close.setText("Close");
                    close.setEnabled(true);
                }
            }
        }.execute();
        progress.setVisible(true);
    }

    /**
     * Saves first and stops if that fails, then runs the build script in the project folder:
     * Build.bat through cmd.exe with /nopause on Windows, Build.sh through sh elsewhere. Standard
     * error is merged into standard output, so one reader receives every line, and each line is
     * published to the dialog and the Build output tab. The build counts as failed on a non-zero
     * exit code or when the log contains the text 'Build fehlgeschlagen'.
     */
    private void buildGame()
    {
        if (!save())
            return;
        music.stop();
        tabs.setSelectedIndex(3);
        final JDialog progress = new JDialog(this, "Building CPC disks", true);
        progress.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        final JTextArea output = new JTextArea(20, 82);
        output.setEditable(false);
        output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JButton close = new JButton("Build in progress...");
        close.setEnabled(false);
        close.addActionListener(event -> progress.dispose());
        progress.add(new JScrollPane(output), BorderLayout.CENTER);
        progress.add(close, BorderLayout.SOUTH);
        progress.pack();
        progress.setLocationRelativeTo(this);
        log.setText("Running build.bat in " + project.root + "\n");
        final Path root = project.root;
        new SwingWorker<Integer, String>()
        {
            @Override
            protected Integer doInBackground() throws Exception
            {
                Process process = new ProcessBuilder(
                        BuildTools.windows()
                        ? new String[]{"cmd.exe", "/c", "Build.bat", "/nopause"}
                        : new String[]{"sh", "Build.sh"}
                ).directory(root.toFile()).redirectErrorStream(true).start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
                {
                    String line;
                    while ((line = reader.readLine()) != null)
                        publish(line);
                }
                // The output is read to its end before waitFor, so the process never stalls on a
                // full output pipe.
                return process.waitFor();
            }

            @Override
            protected void process(List<String> chunks)
            {
                for (String message : chunks)
                {
                    log.append(message + "\n");
                    output.append(message + "\n");
                }
                output.setCaretPosition(output.getDocument().getLength());
                log.setCaretPosition(log.getDocument().getLength());
            }

            @Override
            protected void done()
            {
                try
                {
                    int code = get();
                    boolean failed = code != 0 || log.getText().contains("Build fehlgeschlagen");
                    status.setText(failed ? "Build failed; see Build output." : "Build complete. DSK files are in disk/.");
                } catch (Exception e)
                {
                    output.append("\n" + e.getMessage());
                } finally
                {
                    close.setText("Close");
                    close.setEnabled(true);
                }
            }
        }.execute();
        progress.setVisible(true);
    }

    /**
     * Reads one field of an object slot, from the room enemy table in caves and the spawn table on
     * the overworld. Fields as this class uses them: 0 x, 1 y, 2 movement pattern, 3 type.
     */
    private int sceneEnemy(int map, int slot, int field)
    {
        return caveMap() ? project.enemy(map, slot, field) : project.spawn(map, slot, field);
    }

    private void setSceneEnemy(int map, int slot, int type, int x, int y, int pattern) throws IOException
    {
        if (caveMap())
            project.setEnemy(map, slot, type, x, y, pattern);
        else
            project.setSpawn(map, slot, type, x, y, pattern);
    }

    /**
     * Door fields as read here: 0 screen, 1 x, 2 kind, where kind 1 is drawn as a small door.
     */
    private void loadDoorFields()
    {
        loadingDoors = true;
        doorChoice.setSelectedIndex(selectedDoor);
        doorScreen.setValue(project.door(selectedDoor, 0));
        doorX.setValue(project.door(selectedDoor, 1));
        loadingDoors = false;
    }

    /**
     * After storing the door, the room spinner jumps to its screen, which syncs the map through
     * the spinner's listener.
     */
    private void applyDoor()
    {
        project.checkpoint();
        try
        {
            project.setDoor(selectedDoor, (Integer) doorScreen.getValue(), (Integer) doorX.getValue());
            mapId.setValue(project.door(selectedDoor, 0));
            refresh();
            status.setText("Door moved; cave entry and surface return follow it. Scenery stays in its own layer.");
        } catch (IOException e)
        {
            project.undo();
            error(e);
        }
    }

    /**
     * Refills the object controls for the current room or screen. The slot list shows slots 1–7 in
     * caves or 1–5 on the overworld with their type names, selectedEnemy is capped to that range,
     * and type, pattern, x and y show the stored values of the selected slot.
     */
    private void loadEnemyFields()
    {
        if (loadingEnemies)
            return;
        loadingEnemies = true;
        int map = (Integer) mapId.getValue();
        enemySlot.removeAllItems();
        selectedEnemy = Math.min(selectedEnemy, caveMap() ? 7 : 5);
        for (int i = 1; i <= (caveMap() ? 7 : 5); i++)
            enemySlot.addItem(i + ": " + project.enemyNames.get(sceneEnemy(map, i, 3)));
        enemySlot.setSelectedIndex(selectedEnemy - 1);
        enemyType.setSelectedIndex(sceneEnemy(map, selectedEnemy, 3));
        enemyPattern.setSelectedIndex(sceneEnemy(map, selectedEnemy, 2));
        enemyX.setValue(sceneEnemy(map, selectedEnemy, 0));
        enemyY.setValue(Math.min(179, sceneEnemy(map, selectedEnemy, 1)));
        // Cave room 19 is the witch house; its slots stay locked
        boolean editable = !caveMap() || map != 19;
        enemyType.setEnabled(editable);
        enemyPattern.setEnabled(editable);
        enemyX.setEnabled(editable);
        enemyY.setEnabled(editable);
        applyEnemyButton.setEnabled(editable);
        loadingEnemies = false;
    }

    /**
     * Combo indices are used directly as type and pattern numbers; checkpointed, and undone if the
     * project rejects the values.
     */
    private void applyEnemy()
    {
        int map = (Integer) mapId.getValue(), type = enemyType.getSelectedIndex(),
                pattern = enemyPattern.getSelectedIndex(), x = (Integer) enemyX.getValue(),
                y = (Integer) enemyY.getValue();
        project.checkpoint();
        try
        {
            setSceneEnemy(map, selectedEnemy, type, x, y, pattern);
            loadEnemyFields();
            refresh();
            status.setText("Enhanced object slot " + selectedEnemy + " updated. Save to write it.");
        } catch (IOException e)
        {
            project.undo();
            error(e);
        }
    }

    /**
     * Restores the Classic objects of the current scene byte for byte. Caves copy 28 bytes
     * starting 4 bytes into the room's 32-byte stride, leaving its first 4 bytes; the overworld
     * copies the first 20 bytes of the screen's 21-byte stride. Example: cave room 5 copies bytes
     * 164–191 and screen 5 bytes 105–124. Room 19 is refused before any checkpoint.
     */
    private void copyClassicEnemies()
    {
        int map = (Integer) mapId.getValue();
        if (caveMap() && map == 19)
        {
            status.setText("Witch house slots are reserved for the cauldron.");
            return;
        }
        project.checkpoint();
        String array = caveMap() ? "room_enemies" : "land_spawns";
        int offset = caveMap() ? map * 32 + 4 : map * 21;
        int bytes = caveMap() ? 28 : 20;
        System.arraycopy(project.original.get(array), offset, project.working.get(array), offset, bytes);
        loadEnemyFields();
        refresh();
        status.setText("Classic objects restored for this scene.");
    }

    /**
     * Edits the steps of the shared movement pattern chosen in the object panel. Each step is 4
     * bytes: duration, direction code, raw x speed, raw y speed; the byte after the last step is
     * 255 when the pattern loops, with the loop target step in the byte after it. Only step values
     * change, never the step count or loop. A pattern with zero steps, pattern 0 per the message,
     * is refused.
     */
    private void editMovement()
    {
        int pattern = enemyPattern.getSelectedIndex(), rows = project.movementSteps(pattern);
        if (rows == 0)
        {
            JOptionPane.showMessageDialog(this, "Pattern 0 is stationary. Select a movement pattern to edit its steps.");
            return;
        }
        byte[] data = project.working.get(project.movementKey(pattern));
        DefaultTableModel model = new DefaultTableModel(
                new String[]{"Duration", "Direction", "X speed (raw)", "Y speed (raw)"}, 0)
        {
            @Override
            public Class<?> getColumnClass(int column)
            {
                return column == 1 ? String.class : Integer.class;
            }
        };
        for (int i = 0; i < rows; i++)
            model.addRow(new Object[]{data[i * 4] & 0xFF, Project.directionName(data[i * 4 + 1] & 0xFF),
                data[i * 4 + 2] & 0xFF, data[i * 4 + 3] & 0xFF});
        JTable table = new JTable(model);
        table.setRowHeight(27);
        table.getColumnModel().getColumn(1)
                .setCellEditor(new DefaultCellEditor(new JComboBox<>(Project.DIRECTION_NAMES)));
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.add(new JLabel("Shared pattern " + pattern + ": all objects using it change, including overworld enemies."),
                BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(670, Math.min(260, 40 + rows * 28)));
        panel.add(scroll, BorderLayout.CENTER);
        int loop = rows * 4;
        panel.add(new JLabel((data[loop] & 0xFF) == 255
                ? "Loops to step " + (data[loop + 1] & 0xFF) + ". Step count and loop stay unchanged."
                : "Stops at end. Step count stays unchanged."), BorderLayout.SOUTH);
        if (JOptionPane.showConfirmDialog(this, panel, "Movement directions / speeds",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
            return;
        // A cell still being edited keeps its value in the editor rather than the model; stopping
        // the edit commits it, and an edit that cannot stop cancels the whole change.
        if (table.isEditing() && !table.getCellEditor().stopCellEditing())
            return;
        project.checkpoint();
        try
        {
            for (int i = 0; i < rows; i++)
            {
                // direction keeps −1 when the cell text matches no entry of DIRECTION_NAMES, and
                // that value is passed on to setMovementStep as is.
                int direction = -1;
                String selected = String.valueOf(model.getValueAt(i, 1));
                for (int n = 0; n < Project.DIRECTION_NAMES.length; n++)
                    if (Project.DIRECTION_NAMES[n].equals(selected))
                        direction = Project.DIRECTIONS[n];
                project.setMovementStep(pattern, i,
                        Integer.parseInt(String.valueOf(model.getValueAt(i, 0))), direction,
                        Integer.parseInt(String.valueOf(model.getValueAt(i, 2))),
                        Integer.parseInt(String.valueOf(model.getValueAt(i, 3))));
            }
            // Any exception here, including a NumberFormatException from a non-numeric cell,
            // undoes to the checkpoint. On success the pattern list is rebuilt with loadingEnemies
            // set, so its descriptions show the new steps without triggering the object listeners.
            project.validate();
            loadingEnemies = true;
            enemyPattern.removeAllItems();
            for (int i = 0; i < 53; i++)
                enemyPattern.addItem(project.movementDescription(i));
            enemyPattern.setSelectedIndex(pattern);
            loadingEnemies = false;
            refresh();
            status.setText("Movement pattern updated. Save and build to use it.");
        } catch (Exception e)
        {
            project.undo();
            error(e);
        }
    }

    /**
     * Draws each slot with a non-zero type over the map: cave rooms include slot 0, labelled W,
     * overworld screens slots 1–5. A sprite at (x, y) is drawn at 16 + 2·x·zoom, 16 + (y −
     * 40)·zoom, 24 × 21 zoom units in size; e.g. x 74, y 100, zoom 2 → (312, 136). The slot being
     * dragged is drawn at its drag position instead of its stored one.
     */
    private void drawEnemies(Graphics2D g, int zoom, int map, int palette)
    {
        if (!showEnemies.isSelected())
            return;
        for (int i = caveMap() ? 0 : 1; i <= (caveMap() ? 7 : 5); i++)
        {
            int type = sceneEnemy(map, i, 3);
            if (type == 0)
                continue;
            int[] frames = project.animationFrames.get(type);
            if (frames == null || frames.length == 0)
                continue;
            int drawX = 16 + sceneEnemy(map, i, 0) * 2 * zoom,
                    drawY = 16 + (sceneEnemy(map, i, 1) - 40) * zoom;
            if (mapCanvas.enemyDragging && i == selectedEnemy)
            {
                drawX = 16 + mapCanvas.enemyDragX * 2 * zoom;
                drawY = 16 + (mapCanvas.enemyDragY - 40) * zoom;
            }
            // Time in 1/300-second units, built from whole seconds and the sub-second remainder
            // rather than by multiplying the whole nanosecond count by 300.
            long native300th = System.nanoTime() / 1_000_000_000L * 300L
                    + System.nanoTime() % 1_000_000_000L * 300L / 1_000_000_000L;
            int frame = roomAnimation.isSelected()
                    ? AnimationPanel.frame(project, type, native300th) : frames[0];
            // The sprite palette list puts five cave palettes first, so overworld palettes are
            // offset by 5: map palette 5 (Water 0 / wave 2) selects sprite palette 10, also 'Water
            // 0 / wave 2'.
            g.drawImage(AnimationPanel.image(project, Project.Kind.SPRITE, frame,
                    AnimationPanel.inks(project, Project.Kind.SPRITE,
                    caveMap() ? palette : 5 + palette, native300th,
                    roomAnimation.isSelected(), false)),
                    drawX, drawY, 24 * zoom, 21 * zoom, null);
            // The selected slot gets a thicker yellow frame; slot 0 is never yellow because it
            // cannot be selected.
            g.setColor(i == selectedEnemy && i > 0 ? Color.YELLOW : Color.WHITE);
            g.setStroke(new BasicStroke(i == selectedEnemy ? 2 : 1));
            g.drawRect(drawX, drawY, 24 * zoom, 21 * zoom);
            g.setColor(new Color(0, 0, 0, 153));
            g.fillRect(drawX, drawY, 16, 14);
            g.setColor(Color.WHITE);
            g.drawString(i == 0 ? "W" : String.valueOf(i), drawX + 2, drawY + 11);
            // The hint comes from the first step's direction code: bit 8 points right, 4 left, 2
            // down, 1 up, each 12 pixels long, and code 15 is labelled CHASE. Example: code 10 (8
            // + 2) draws a line toward the lower right.
            if (i > 0)
            {
                int pattern = sceneEnemy(map, i, 2);
                if (project.movementSteps(pattern) > 0)
                {
                    int direction = project.working.get(project.movementKey(pattern))[1] & 0xFF;
                    if (direction == 15)
                        g.drawString("CHASE", drawX, drawY + 21 * zoom + 12);
                    else
                        g.drawLine(drawX + 12 * zoom, drawY + 10 * zoom,
                                drawX + 12 * zoom + ((direction & 8) != 0 ? 12 : (direction & 4) != 0 ? -12 : 0),
                                drawY + 10 * zoom + ((direction & 2) != 0 ? 12 : (direction & 1) != 0 ? -12 : 0));
                }
            }
        }
    }

    /**
     * Draws the selected room or screen at map zoom and handles the mouse for all map tools:
     * swapping cells, painting refs, dragging objects and dragging doors. Object and door drags
     * keep their live position in these fields and write to the project only on release, with one
     * checkpoint per change.
     */
    private final class MapCanvas extends JComponent
    {
        /**
         * While doorDragging, doorDragX is the previewed x and doorOffsetX the grab point inside
         * the door, both in CPC x units; the enemy fields do the same for objects.
         */
        private boolean doorDragging;
        private int doorDragX;
        private int doorOffsetX;
        private boolean enemyDragging;
        private int enemyDragX, enemyDragY, enemyOffsetX, enemyOffsetY;
        /**
         * stroke marks a paint stroke in progress and dragging a cell swap; last is the last
         * painted cell, selected and target are cells as row × 10 + column, and dragMap/dragCave
         * record where a swap started.
         */
        private boolean stroke, dragging;
        private int last = -1;
        private int selected = -1;
        private int target = -1;
        private int dragMap = -1;
        private boolean dragCave;

        /**
         * Also called by the mapTool listener, so changing tools ends any drag in progress.
         */
        private void resetSelection()
        {
            stroke = dragging = enemyDragging = doorDragging = false;
            target = selected = -1;
            repaint();
        }

        MapCanvas()
        {
            MouseAdapter mouse = new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent event)
                {
                    // The canvas reacts only while the map tab is selected.
                    if (tabs.getSelectedIndex() != 1)
                        return;
                    if (mapTool.getSelectedIndex() == 3)
                    {
                        doorPress(event);
                        return;
                    }
                    if (mapTool.getSelectedIndex() == 2)
                    {
                        enemyPress(event);
                        return;
                    }
                    // In Select mode a press on an object or door switches to that tool. Changing
                    // mapTool fires its listener, whose resetSelection clears the drag flag that
                    // enemyPress or doorPress just set, so the flag is set again after the switch.
                    if (mapTool.getSelectedIndex() == 0 && enemyPress(event))
                    {
                        mapTool.setSelectedIndex(2);
                        enemyDragging = SwingUtilities.isLeftMouseButton(event);
                        return;
                    }
                    if (mapTool.getSelectedIndex() == 0 && doorPress(event))
                    {
                        mapTool.setSelectedIndex(3);
                        doorDragging = SwingUtilities.isLeftMouseButton(event);
                        return;
                    }
                    int[] point = xy(event);
                    if (point == null)
                        return;
                    if (SwingUtilities.isRightMouseButton(event))
                    {
                        // Right-click selects the block or column under the cursor in the asset
                        // list, for painting with it next.
                        assets.setSelectedIndex(project.mapRef(caveMap(), (Integer) mapId.getValue(), point[0], point[1]));
                        return;
                    }
                    if (!SwingUtilities.isLeftMouseButton(event))
                        return;
                    if (mapTool.getSelectedIndex() == 0)
                    {
                        // Cells are numbered row × 10 + column; column 3 of row 2 is cell 23.
                        selected = target = point[1] * 10 + point[0];
                        dragMap = (Integer) mapId.getValue();
                        dragCave = caveMap();
                        dragging = true;
                        assets.setSelectedIndex(project.mapRef(dragCave, dragMap, point[0], point[1]));
                        repaint();
                    }
                    else
                    {
                        // One checkpoint per stroke, so Undo removes the whole stroke; last = −1
                        // lets the first cell paint.
                        project.checkpoint();
                        stroke = true;
                        last = -1;
                        paintAt(point);
                    }
                }

                @Override
                public void mouseDragged(MouseEvent event)
                {
                    if (doorDragging)
                    {
                        // The pointer's CPC x minus the grab offset is made even by & ~1
                        // (subtraction binds tighter than &), then clamped to 6–152 for small
                        // doors (kind 1) and 0–144 for others. Example at zoom 2, pointer x 200,
                        // offset 3: 184 / 4 − 3 = 43 → 42.
                        int zoom = mapZoom.getValue();
                        int doorKind = project.door(selectedDoor, 2);
                        doorDragX = Math.max(doorKind == 1 ? 6 : 0,
                                Math.min(doorKind == 1 ? 152 : 144,
                                (event.getX() - 16) / (2 * zoom) - doorOffsetX & ~1));
                        repaint();
                        return;
                    }
                    if (enemyDragging)
                    {
                        int zoom = mapZoom.getValue();
                        enemyDragX = Math.max(0, Math.min(148,
                                (event.getX() - 16) / (2 * zoom) - enemyOffsetX));
                        enemyDragY = Math.max(40, Math.min(179,
                                (event.getY() - 16) / zoom + 40 - enemyOffsetY));
                        repaint();
                        return;
                    }
                    int[] point = xy(event);
                    if (stroke && point != null)
                        paintAt(point);
                    if (dragging)
                    {
                        // Off the grid the drop target is cleared, so no ghost block is drawn.
                        target = point == null ? -1 : point[1] * 10 + point[0];
                        repaint();
                    }
                }

                @Override
                public void mouseReleased(MouseEvent event)
                {
                    if (doorDragging)
                    {
                        // The door is written only when released inside the scene at a new x; it
                        // is stored on the screen currently shown.
                        if (inScene(event) && doorDragX != project.door(selectedDoor, 1))
                        {
                            project.checkpoint();
                            try
                            {
                                project.setDoor(selectedDoor, (Integer) mapId.getValue(), doorDragX);
                            } catch (IOException e)
                            {
                                project.undo();
                                error(e);
                            }
                        }
                        doorDragging = false;
                        loadDoorFields();
                        refresh();
                        return;
                    }
                    if (enemyDragging)
                    {
                        int map = (Integer) mapId.getValue();
                        if (inScene(event)
                                && (enemyDragX != sceneEnemy(map, selectedEnemy, 0)
                                || enemyDragY != sceneEnemy(map, selectedEnemy, 1)))
                        {
                            project.checkpoint();
                            try
                            {
                                setSceneEnemy(map, selectedEnemy, sceneEnemy(map, selectedEnemy, 3),
                                        enemyDragX, enemyDragY, sceneEnemy(map, selectedEnemy, 2));
                            } catch (IOException e)
                            {
                                project.undo();
                                error(e);
                            }
                        }
                        enemyDragging = false;
                        loadEnemyFields();
                        refresh();
                        return;
                    }
                    if (dragging)
                    {
                        int[] point = xy(event);
                        // A swap happens only when released in the same room and map type as the
                        // press; a checkpoint is taken only when the two refs differ, and the
                        // selection follows the moved block.
                        if (point != null && dragMap == (Integer) mapId.getValue() && dragCave == caveMap())
                        {
                            int cell = point[1] * 10 + point[0];
                            if (cell != selected)
                            {
                                int first = project.mapRef(dragCave, dragMap, selected % 10, selected / 10);
                                int second = project.mapRef(dragCave, dragMap, cell % 10, cell / 10);
                                if (first != second)
                                {
                                    project.checkpoint();
                                    project.setMapRef(dragCave, dragMap, selected % 10, selected / 10, second);
                                    project.setMapRef(dragCave, dragMap, cell % 10, cell / 10, first);
                                }
                                selected = cell;
                                status.setText("Map cells swapped. Undo restores both positions.");
                            }
                        }
                        dragging = false;
                        target = -1;
                    }
                    stroke = false;
                    refresh();
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        private boolean doorPress(MouseEvent event)
        {
            if (caveMap() || !showDoors.isSelected())
                return false;
            int zoom = mapZoom.getValue();
            for (int i = 0; i < 6; i++)
            {
                if (project.door(i, 0) != (Integer) mapId.getValue())
                    continue;
                boolean smallDoor = project.door(i, 2) == 1;
                int x = 16 + project.door(i, 1) * 2 * zoom,
                        y = 16 + ((smallDoor ? 168 : 160) - 40) * zoom,
                        width = (smallDoor ? 16 : 32) * zoom,
                        height = (smallDoor ? 24 : 32) * zoom;
                if (event.getX() >= x && event.getX() < x + width
                        && event.getY() >= y && event.getY() < y + height)
                {
                    selectedDoor = i;
                    loadDoorFields();
                    doorDragging = SwingUtilities.isLeftMouseButton(event);
                    doorDragX = project.door(i, 1);
                    doorOffsetX = (event.getX() - x) / (2 * zoom);
                    repaint();
                    return true;
                }
            }
            return false;
        }

        /**
         * Slots are tested from highest to lowest because drawEnemies paints in ascending order,
         * so the object on top wins. Slot 0 and room 19 are never hit.
         */
        private boolean enemyPress(MouseEvent event)
        {
            if (caveMap() && (Integer) mapId.getValue() == 19)
                return false;
            int zoom = mapZoom.getValue(), map = (Integer) mapId.getValue();
            for (int i = caveMap() ? 7 : 5; i >= 1; i--)
            {
                if (sceneEnemy(map, i, 3) == 0)
                    continue;
                int x = 16 + sceneEnemy(map, i, 0) * 2 * zoom, y = 16 + (sceneEnemy(map, i, 1) - 40) * zoom;
                if (event.getX() >= x && event.getX() < x + 24 * zoom && event.getY() >= y && event.getY() < y + 21 * zoom)
                {
                    selectedEnemy = i;
                    loadEnemyFields();
                    enemyDragging = SwingUtilities.isLeftMouseButton(event);
                    enemyDragX = sceneEnemy(map, i, 0);
                    enemyDragY = sceneEnemy(map, i, 1);
                    enemyOffsetX = (event.getX() - x) / (2 * zoom);
                    enemyOffsetY = (event.getY() - y) / zoom;
                    repaint();
                    return true;
                }
            }
            return false;
        }

        /**
         * True when the pointer lies inside the 320 × 160 zoom-unit scene.
         */
        private boolean inScene(MouseEvent event)
        {
            int zoom = mapZoom.getValue();
            return event.getX() >= 16 && event.getX() < 16 + 320 * zoom
                    && event.getY() >= 16 && event.getY() < 16 + 160 * zoom;
        }

        /**
         * Converts a mouse position to (column, row). Columns are 32 zoom units wide; cave rows
         * are 32 high from the scene top, overworld rows 56 high starting 104 zoom units lower.
         * Positions left of or above the grid are refused explicitly because integer division
         * rounds toward zero and would put them in column or row 0. Example at zoom 2 in a cave: x
         * 100, y 90 → column 84 / 64 = 1, row 74 / 64 = 1.
         */
        private int[] xy(MouseEvent event)
        {
            int zoom = mapZoom.getValue(), top = 16 + (caveMap() ? 0 : 104 * zoom);
            int height = caveMap() ? 32 : 56, x = (event.getX() - 16) / (32 * zoom),
                    y = (event.getY() - top) / (height * zoom);
            if (event.getX() < 16 || event.getY() < top || x >= 10 || y >= project.mapRows(caveMap()))
                return null;
            return new int[]{x, y};
        }

        /**
         * Repeated drag events over the same cell are skipped, so each cell is written and
         * refreshed once per visit.
         */
        private void paintAt(int[] point)
        {
            int cell = point[1] * 10 + point[0];
            if (cell == last)
                return;
            last = cell;
            project.setMapRef(caveMap(), (Integer) mapId.getValue(), point[0], point[1], id());
            refresh();
        }

        /**
         * The scene plus a 16-pixel margin each side and extra room below.
         */
        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension(32 + 320 * mapZoom.getValue(), 64 + 160 * mapZoom.getValue());
        }

        /**
         * Paints the block grid with the map's inks, cell outlines and, from zoom 2, block
         * numbers; then doors, objects, the selected cell and, during a swap drag, a 65 % ghost of
         * the dragged block on the target cell.
         */
        @Override
        protected void paintComponent(Graphics graphics)
        {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics;
            g.setColor(new Color(34, 35, 40));
            g.fillRect(0, 0, getWidth(), getHeight());
            boolean cave = caveMap();
            int zoom = mapZoom.getValue(), rows = cave ? 0 : 104 * zoom, height = cave ? 32 : 56,
                    map = (Integer) mapId.getValue(), palette = pal();
            // Animated water entries map to their first phase, as in pixelPreviewInks.
            if (!cave && palette >= 16)
                palette = 4 + (palette - 16) * 3;
            Project.Kind kind = cave ? Project.Kind.CAVE : Project.Kind.LAND;
            int top = 16 + rows;
            g.setColor(Color.BLACK);
            g.fillRect(16, 16, 320 * zoom, 160 * zoom);
            for (int y = 0; y < project.mapRows(cave); y++)
                for (int block = 0; block < 10; block++)
                {
                    int id = project.mapRef(cave, map, block, y);
                    g.drawImage(AnimationPanel.image(project, kind, id,
                            AnimationPanel.mapInks(project, kind, palette, map,
                            System.nanoTime() / 10_000_000L * 3L, roomAnimation.isSelected())),
                            16 + block * 32 * zoom, top + y * height * zoom, 32 * zoom, height * zoom, null);
                    g.setColor(new Color(255, 255, 255, 80));
                    g.drawRect(16 + block * 32 * zoom, top + y * height * zoom, 32 * zoom, height * zoom);
                    if (zoom >= 2)
                    {
                        g.setColor(new Color(0, 0, 0, 153));
                        g.fillRect(17 + block * 32 * zoom, top + 1 + y * height * zoom, 30, 15);
                        g.setColor(Color.WHITE);
                        g.drawString(String.valueOf(id), 19 + block * 32 * zoom, top + 13 + y * height * zoom);
                    }
                }
            if (!cave && showDoors.isSelected())
                for (int i = 0; i < 6; i++)
                    if (project.door(i, 0) == map)
                    {
                        boolean smallDoor = project.door(i, 2) == 1;
                        int sourceX = doorDragging && i == selectedDoor ? doorDragX : project.door(i, 1),
                                doorX = 16 + sourceX * 2 * zoom,
                                doorY = 16 + ((smallDoor ? 168 : 160) - 40) * zoom,
                                width = (smallDoor ? 16 : 32) * zoom,
                                doorHeight = (smallDoor ? 24 : 32) * zoom;
                        g.drawImage(project.doorImage(i, palette), doorX, doorY, width, doorHeight, null);
                        if (mapTool.getSelectedIndex() == 3 || doorDragging)
                        {
                            g.setColor(i == selectedDoor ? Color.CYAN : Color.WHITE);
                            g.drawRect(doorX, doorY, width, doorHeight);
                            // Door 2 is labelled HOUSE; doors 0 and 1 read CAVE 1 and CAVE 2 and
                            // doors 3–5 CAVE 3–5, matching the doorChoice names.
                            g.drawString(i == 2 ? "HOUSE" : "CAVE " + (i < 2 ? i + 1 : i), doorX, doorY - 3);
                        }
                    }
            drawEnemies(g, zoom, map, palette);
            if (selected >= 0)
            {
                g.setColor(new Color(255, 210, 30));
                g.setStroke(new BasicStroke(3));
                g.drawRect(17 + selected % 10 * 32 * zoom, top + 1 + selected / 10 * height * zoom,
                        32 * zoom - 2, height * zoom - 2);
            }
            if (dragging && target >= 0 && target != selected)
            {
                int id = project.mapRef(cave, map, selected % 10, selected / 10);
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.65F));
                g.drawImage(project.image(kind, id, palette, false),
                        16 + target % 10 * 32 * zoom, top + target / 10 * height * zoom,
                        32 * zoom, height * zoom, null);
                g.setComposite(AlphaComposite.SrcOver);
                g.setColor(new Color(80, 240, 255));
                g.setStroke(new BasicStroke(3));
                g.drawRect(17 + target % 10 * 32 * zoom, top + 1 + target / 10 * height * zoom,
                        32 * zoom - 2, height * zoom - 2);
            }
        }
    }

    /**
     * Editing surface for the selected asset at pixel zoom, with an enlarged Enhanced and Classic
     * comparison at the right. Each editing press takes one checkpoint, so a stroke or fill undoes
     * in one step; failed ends a stroke whose error has already been undone.
     */
    private final class PixelCanvas extends JComponent
    {
        private boolean stroke, failed;
        private int lastX = -1, lastY = -1;
        PixelCanvas()
        {
            MouseAdapter mouse = new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent event)
                {
                    int[] cell = xy(event);
                    if (cell == null)
                        return;
                    // Right-click, or the pick tool, takes the pen under the cursor without
                    // touching the data or the history.
                    if (SwingUtilities.isRightMouseButton(event) || tool.getSelectedIndex() == 2)
                    {
                        pick(cell);
                        return;
                    }
                    project.checkpoint();
                    stroke = true;
                    failed = false;
                    lastX = lastY = -1;
                    // A fill is complete on the press, so stroke is cleared and dragging does not
                    // paint afterwards.
                    if (tool.getSelectedIndex() == 1)
                    {
                        fill(cell[0], cell[1]);
                        stroke = false;
                    }
                    else
                        paintAt(cell[0], cell[1]);
                    refresh();
                }

                @Override
                public void mouseDragged(MouseEvent event)
                {
                    int[] cell = xy(event);
                    if (stroke && !failed && cell != null)
                        paintAt(cell[0], cell[1]);
                }

                @Override
                public void mouseReleased(MouseEvent event)
                {
                    stroke = false;
                    refresh();
                }

                @Override
                public void mouseMoved(MouseEvent event)
                {
                    // For tiled kinds the status line also shows which tile lies under the cursor
                    // and how many blocks use it.
                    int[] offset = xy(event);
                    if (offset != null)
                    {
                        Project.Kind selected = currentKind();
                        int pixel = project.getPixel(project.working, selected, id(), offset[0], offset[1]);
                        status.setText("Pixel " + offset[0] + ", " + offset[1] + " / pen " + pixel
                                + (selected.refs == null ? "" : " / tile " + project.tileAt(selected, id(), offset[0], offset[1])
                                        + " used " + project.uses(selected, project.tileAt(selected, id(), offset[0], offset[1])) + " times"));
                    }
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        /**
         * Maps a mouse position to a CPC pixel, each 2·zoom wide and zoom high after a 16-pixel
         * margin. Example at zoom 12, x 100, y 60: (84 / 24, 44 / 12) = (3, 3). The explicit ≥ 16
         * test catches the margin, which truncating division would otherwise map to pixel 0.
         */
        private int[] xy(MouseEvent event)
        {
            int zoom = Editor.this.zoom.getValue(),
                    offsetX = (event.getX() - 16) / (zoom * 2),
                    offsetY = (event.getY() - 16) / zoom;
            Project.Kind selected = currentKind();
            return event.getX() >= 16 && event.getY() >= 16 && offsetX < selected.width && offsetY < selected.height
                    ? new int[]{offsetX, offsetY} : null;
        }

        private void pick(int[] cell)
        {
            pen = project.getPixel(project.working, currentKind(), id(), cell[0], cell[1]);
            refreshPens();
        }

        /**
         * Protected pixels are skipped with a status note rather than an error, so a stroke
         * continues past them.
         */
        private void set(int x, int y) throws IOException
        {
            Project.Kind selected = currentKind();
            int old = project.getPixel(project.working, selected, id(), x, y);
            if (collision.isSelected() && !allowed(selected, old, pen))
            {
                status.setText("Collision mask protected at " + x + ", " + y + ". Disable protection to change shape.");
                return;
            }
            project.setPixel(selected, id(), x, y, pen, shared.isSelected());
        }

        // Draws a Bresenham line from the previous stroke point to (x, y)
        private void paintAt(int x, int y)
        {
            // Joins the previous stroke point to this one so fast drags leave no gaps; on the
            // first call lastX is −1 and the line is a single pixel. An IOException marks the
            // stroke failed and undoes back to the press's checkpoint.
            try
            {
                int fromX = lastX < 0 ? x : lastX, fromY = lastY < 0 ? y : lastY;
                int dx = Math.abs(x - fromX), dy = Math.abs(y - fromY);
                int sx = fromX < x ? 1 : -1, sy = fromY < y ? 1 : -1, error = dx - dy;
                int currentX = fromX, currentY = fromY;
                while (true)
                {
                    set(currentX, currentY);
                    if (currentX == x && currentY == y)
                        break;
                    int doubled = error * 2;
                    if (doubled > -dy)
                    {
                        error -= dy;
                        currentX += sx;
                    }
                    if (doubled < dx)
                    {
                        error += dx;
                        currentY += sy;
                    }
                }
                lastX = x;
                lastY = y;
                refresh();
            } catch (IOException e)
            {
                failed = true;
                project.undo();
                error(e);
            }
        }

        /**
         * Four-neighbour flood fill from (x, y), breadth-first, over pixels holding the pen that
         * was clicked. It compares against the snapshot taken before painting, so visited is what
         * prevents revisits, and pixels that set() refuses still pass the fill on to their
         * neighbours. Filling with the pen already there does nothing.
         */
        private void fill(int x, int y)
        {
            Project.Kind selected = currentKind();
            int[] pixels = project.pixels(project.working, selected, id());
            int old = pixels[y * selected.width + x];
            if (old == pen)
                return;
            boolean[] visited = new boolean[pixels.length];
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(y * selected.width + x);
            try
            {
                while (!queue.isEmpty())
                {
                    int id = queue.removeFirst();
                    if (visited[id] || pixels[id] != old)
                        continue;
                    visited[id] = true;
                    int cx = id % selected.width, cy = id / selected.width;
                    set(cx, cy);
                    if (cx > 0)
                        queue.add(id - 1);
                    if (cx + 1 < selected.width)
                        queue.add(id + 1);
                    if (cy > 0)
                        queue.add(id - selected.width);
                    if (cy + 1 < selected.height)
                        queue.add(id + selected.width);
                }
            } catch (IOException e)
            {
                project.undo();
                error(e);
            }
        }

        /**
         * The extra 220 pixels of width hold the comparison previews drawn right of the pixel
         * area.
         */
        @Override
        public Dimension getPreferredSize()
        {
            Project.Kind selected = currentKind();
            int zoom = Editor.this.zoom.getValue();
            return new Dimension(32 + selected.width * zoom * 2 + 220, 96 + selected.height * zoom);
        }

        /**
         * Sprites get a grey checkerboard behind them so transparent pen 0 is visible; other kinds
         * sit on black, matching how pen 0 is shown for them.
         */
        @Override
        protected void paintComponent(Graphics graphics)
        {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics;
            Project.Kind selected = currentKind();
            int zoom = Editor.this.zoom.getValue(),
                    displayWidth = selected.width * zoom * 2,
                    displayHeight = selected.height * zoom;
            g.setColor(new Color(34, 35, 40));
            g.fillRect(0, 0, getWidth(), getHeight());
            if (selected == Project.Kind.SPRITE)
                for (int y = 0; y < selected.height; y++)
                    for (int x = 0; x < selected.width; x++)
                    {
                        g.setColor((x + y & 1) == 0 ? new Color(70, 70, 78) : new Color(95, 95, 103));
                        g.fillRect(16 + x * zoom * 2, 16 + y * zoom, zoom * 2, zoom);
                    }
            else
            {
                g.setColor(Color.BLACK);
                g.fillRect(16, 16, displayWidth, displayHeight);
            }
            g.drawImage(pixelPreviewImage(selected, id(), pal(), false),
                    16, 16, displayWidth, displayHeight, null);
            if (pixelOverlay != null)
            {
                Graphics2D overlay = (Graphics2D) g.create();
                // Opacity 0.4 is the 60 % transparency named in the load dialog, and
                // nearest-neighbour scaling keeps traced pixel edges sharp.
                overlay.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                overlay.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                overlay.drawImage(pixelOverlay, 16, 16, displayWidth, displayHeight, null);
                overlay.dispose();
            }
            // The pixel grid appears only from zoom 4, where cells are large enough for lines.
            if (grid.isSelected() && zoom >= 4)
            {
                g.setColor(new Color(0, 0, 0, 85));
                for (int x = 0; x <= selected.width; x++)
                    g.drawLine(16 + x * zoom * 2, 16, 16 + x * zoom * 2, 16 + displayHeight);
                for (int y = 0; y <= selected.height; y++)
                    g.drawLine(16, 16 + y * zoom, 16 + displayWidth, 16 + y * zoom);
            }
            // Tile boundaries every 4 pixels across and 8 lines down, the 4 × 8 tile size named in
            // the help text.
            if (tileGrid.isSelected() && selected.refs != null)
            {
                g.setColor(new Color(255, 160, 30, 180));
                for (int x = 0; x <= selected.width; x += 4)
                    g.drawLine(16 + x * zoom * 2, 16, 16 + x * zoom * 2, 16 + displayHeight);
                for (int y = 0; y <= selected.height; y += 8)
                    g.drawLine(16, 16 + y * zoom, 16 + displayWidth, 16 + y * zoom);
            }
            // The comparison previews are drawn at three times their image size, Enhanced above
            // Classic.
            int compareLeft = 16 + displayWidth + 25;
            g.setColor(Color.WHITE);
            g.drawString("Enhanced preview", compareLeft, 30);
            BufferedImage enhanced = pixelPreviewImage(selected, id(), pal(), false);
            BufferedImage classic = pixelPreviewImage(selected, id(), pal(), true);
            g.drawImage(enhanced, compareLeft, 40,
                    enhanced.getWidth() * 3, enhanced.getHeight() * 3, null);
            int classicTop = 60 + enhanced.getHeight() * 3;
            g.drawString("Classic reference", compareLeft, classicTop);
            g.drawImage(classic, compareLeft, classicTop + 10,
                    classic.getWidth() * 3, classic.getHeight() * 3, null);
        }
    }

    /**
     * Renders each asset number as a thumbnail from the current working data and preview palette,
     * scaled to fit 70 × 50 with aspect kept: a 64 × 32 image gets min(1.09, 1.56) = 1.09, giving
     * 70 × 35. The text is the three-digit number, followed by the name for sprites that have one.
     */
    private final class AssetCell extends JLabel implements ListCellRenderer<Integer>
    {
        AssetCell()
        {
            setOpaque(true);
            setBorder(new EmptyBorder(3, 5, 3, 5));
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends Integer> list,
                Integer value, int index, boolean selected, boolean focus)
        {
            Project.Kind selectedKind = currentKind();
            BufferedImage image = pixelPreviewImage(selectedKind, value, pal(), false);
            double scale = Math.min(70.0 / image.getWidth(), 50.0 / image.getHeight());
            int height = (int) (image.getHeight() * scale);
            int width = (int) (image.getWidth() * scale);
            setIcon(new ImageIcon(image.getScaledInstance(width, height, Image.SCALE_FAST)));
            String name = selectedKind == Project.Kind.SPRITE ? project.spriteNames.get(value) : null;
            setText(String.format("%03d", value) + (name == null ? "" : "  " + name));
            setToolTipText(getText());
            setForeground(selected ? list.getSelectionForeground() : list.getForeground());
            setBackground(selected ? list.getSelectionBackground() : list.getBackground());
            return this;
        }
    }

    /**
     * Pen button painted by hand so its colour shows regardless of look and feel. For sprites pen
     * 0 shows a checkerboard for transparency, a disabled button is greyed and crossed out, and
     * the selected one gets a heavy border, an inner white frame and a corner tick.
     */
    private static final class PenButton extends JToggleButton
    {
        private final int index;
        private boolean checkerboard = true;

        PenButton(int index)
        {
            super(String.valueOf(index));
            this.index = index;
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
        }

        @Override
        protected void paintComponent(Graphics graphics)
        {
            Graphics2D g = (Graphics2D) graphics.create();
            int width = getWidth(), height = getHeight();
            if (index == 0 && checkerboard)
                for (int y = 0; y < height; y += 8)
                    for (int x = 0; x < width; x += 8)
                    {
                        // Eight-pixel squares, alternating by column plus row parity.
                        g.setColor(((x / 8) + (y / 8)) % 2 == 0
                                ? new Color(185, 185, 185) : new Color(225, 225, 225));
                        g.fillRect(x, y, 8, 8);
                    }
            else
            {
                g.setColor(getBackground());
                g.fillRect(0, 0, width, height);
            }
            if (!isEnabled())
            {
                g.setColor(new Color(40, 40, 40, 120));
                g.fillRect(0, 0, width, height);
                g.setColor(new Color(235, 235, 235, 150));
                g.setStroke(new BasicStroke(2));
                g.drawLine(6, 6, width - 7, height - 7);
                g.drawLine(width - 7, 6, 6, height - 7);
            }
            Color text = index == 0 && checkerboard ? Color.BLACK : getForeground();
            g.setFont(getFont().deriveFont(Font.BOLD, 14f));
            g.setColor(text);
            String number = String.valueOf(index);
            FontMetrics metrics = g.getFontMetrics();
            // Centres the pen number horizontally and vertically using the font metrics.
            g.drawString(number, (width - metrics.stringWidth(number)) / 2,
                    (height - metrics.getHeight()) / 2 + metrics.getAscent());
            g.setColor(isSelected() ? Color.BLACK : new Color(90, 90, 90));
            g.setStroke(new BasicStroke(isSelected() ? 3 : 1));
            g.drawRect(1, 1, width - 3, height - 3);
            if (isSelected())
            {
                g.setColor(Color.WHITE);
                g.setStroke(new BasicStroke(2));
                g.drawRect(4, 4, width - 9, height - 9);
                g.setColor(Color.BLACK);
                g.fillPolygon(new int[]{width - 3, width - 17, width - 3},
                        new int[]{3, 3, 17}, 3);
                g.setColor(Color.WHITE);
                g.drawLine(width - 11, 5, width - 6, 10);
                g.drawLine(width - 6, 10, width - 3, 5);
            }
            g.dispose();
        }
    }
}
