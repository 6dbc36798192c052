/*
 * Main window of an image editor. It builds the Swing interface, loads main, texture, stamp and
 * palette images from disk, runs image effects on a background worker, and saves the result as
 * JPEG. The constructor must run its steps in a fixed order: detect the platform, load icons,
 * create the temp directory, read the saved folders, build the menus, then the layout, then apply
 * the license state. Shared single-element arrays such as osType, registered, layerImages,
 * renderMode and stateFlags are static fields inherited from the implemented interfaces. They act
 * as global state between this frame, the canvas and the effect code. The frame is the listener
 * for its own buttons, menu items, zoom box, size spinner and busy timer, and each handler
 * dispatches on the event source.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One instance is both the window and the single ActionListener, ItemListener and ChangeListener
 * for the controls it creates. The handlers tell events apart by comparing the event source with
 * the stored component fields.
 */
public final class ImageEditorFrame extends JFrame implements EditorSettings, Assets, ActionListener, ItemListener, ChangeListener {
	private String appTitle;
	/**
	 * Created only on platforms where isSupportedPlatform is true. showRegistration calls
	 * verify(1) on it, so it must be set before that dialog is reached.
	 */
	private static LicenseChecker licenseChecker;
	/**
	 * A new non-repeating timer is made for each render started by applyEffect. cancelRender stops
	 * it and sets it to null, so a null value means no busy-dialog countdown is running.
	 */
	private static Timer refreshTimer;
	/**
	 * Package-visible so the worker and onRenderDone can read it. The cancel button handler
	 * cancels it with interruption, and onRenderDone skips its work once isCancelled is true.
	 */
	static SolverWorker renderTask;

	/**
	 * Side length in pixels of each texture cell and icon. With 40 cells and 5-pixel gaps the list
	 * is 5 + 40 * (60 + 5) = 2605 pixels tall.
	 */
	int textureSize = 60;
	private int effectId = 0;
	private int selectedEffect = 0;
	/**
	 * Slots 0 to 3 hold the four effect parameters and slot 4 holds the texture index argument of
	 * applyEffect. renderEffect reads them back, so both methods must agree on this layout.
	 */
	private int[] effectParams = { 0, 0, 0, 0, 0 };

	// -- UI layers
	JPanel textureList;
	private JPanel texturePanel;
	private JScrollPane textureScroll;
	private JScrollPane canvasScroll;
	private JLayeredPane canvasLayer;

	// -- canvas components
	private JDialog busyDialog;
	private IconButton cancelButton;
	JLabel[] toolLabels = new JLabel[4];
	int[] extraParams = { 0, 0 };
	ThumbnailLabel[] textureButtons = new ThumbnailLabel[2];
	private JPanel toolbarPanel;
	private JSpinner sizeSpinner;
	private ButtonBar mainToolbar;
	private IconPopupPanel[] toolPanels = new IconPopupPanel[4];
	PhotoCanvas canvasView;
	MarchingAntsPanel canvasOverlay;

	// -- file choosers
	private FileDialog openDialog = null;
	private FileDialog saveDialog = null;

	// -- zoom
	private JComboBox zoomCombo;

	private JButton[] loadButtons;
	String copyrightYear = "2018";
	private int baseYear = 2018;
	private int currentYear;
	/**
	 * Index 0 is the cell picked while activeTool is 0 and index 1 is the cell picked while
	 * activeTool is 1. A value of -1 means no cell is picked.
	 */
	int[] selectedCell = { -1, -1 };
	int activeTool = -1;

	// -- defaults
	private int defaultSlot = 5;
	private int canvasWidth = 200;
	private int canvasHeight = 200;
	private int canvasOffsetX = 0;
	private int canvasOffsetY = 0;
	private boolean suppressEvents = true;

	// -- dropdown menu objects
	private JPopupMenu[] toolMenus = new JPopupMenu[4];
	JPopupMenu popupMenu;

	// -- shared dropdown objects
	private JMenuItem loadStampItem;

	// -- registration dialog
	private EmailDialog registerDialog;
	/**
	 * One row per popup menu, sized from menuLabels. Other methods address fixed positions
	 * directly, for example row 0 index 12 and row 3 index 4, so every menuLabels row must be at
	 * least that long.
	 */
	private JMenuItem[][] menuItems = new JMenuItem[4][];
	ImageIcon[][] menuIcons = new ImageIcon[4][];

	// -- zoom variables
	private int zoomIndex = 3;
	/**
	 * Size of the loaded main image after it is fitted to maxImageSize. itemStateChanged
	 * multiplies these values by the zoom factor to get the canvas size.
	 */
	private int imageWidth;
	private int imageHeight;
	BufferedImage checkmarkImage;
	BufferedImage lockImage;
	BufferedImage xballImage;
	private BufferedImage watermarkImage;

	// -- temporary directory
	private String tempDir;
	private String defaultFileName = "untitled.jpg";
	private File tempDirFile;
	private String lastPath = null;
	protected String tempPrefixA;
	private String tempPrefixB;

	// -- pending state flags
	boolean paintPending = false;
	/**
	 * hasPendingRender reports true while any of these four flags is set.
	 */
	boolean loadPending = false;
	boolean savePending = false;
	boolean renderPending = false;

	EffectEditor effectEditor;
	private AboutDialog aboutDialog;
	private int screenWidth;
	private int screenHeight;

	// -- image variables
	BufferedImage scaledImage;

	// -- behavior flags
	private boolean hasSavedFile = false;
	private boolean tempReady = true;
	private boolean ready = true;
	/**
	 * Stays true until the first main image loads. updateTitleAndMenus uses it to choose between
	 * setting a fresh title and editing the current title, which by then holds the file path.
	 */
	boolean pristine = true;
	boolean modified = false;
	// -- modifier keys held, set by ModifierKeyDispatcher: shift adds a new selection to the ones
	// it overlaps, alt subtracts it, shift with alt intersects, ctrl takes the exclusive or
	boolean altDown, shiftDown, ctrlDown, shiftAltDown;

	// -- icon image
	Image iconImage;
	private String settingsFile;
	private PaletteDialog paletteDialog;

	// -- slot directories
	private String[] directories = {
		userHome, userHome, userHome, userHome, userHome };

	// -- texture patterns
	private BufferedImage blankTexture = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
	private Graphics2D textureGraphics;
	BufferedImage[] textureImages = new BufferedImage[2];
	int currentTool = 0;

	static {
		// A static initializer runs when the class loads, so on Windows the Direct3D pipeline is
		// turned off before any window or graphics object is created.
		if (System.getProperty("os.name").contains("Win"))
			System.setProperty("sun.java2d.d3d", "false");
	}

	// -- constructor --//
	public ImageEditorFrame() {
		textureGraphics = blankTexture.createGraphics();

		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		screenWidth = screen.width;
		screenHeight = screen.height;
		currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// When the clock year is past baseYear, the single year becomes a range of the form
		// base-current; otherwise it stays a single year.
		if (currentYear > baseYear) {
			copyrightYear = baseYear + "-" + currentYear;
		}

		// -- try to detect the user's operating system --//
		String lowerCaseOs = osName.toLowerCase();
		// The checks run in sequence and the last match wins. If no name matches, osType[0] keeps
		// whatever value it already had.
		if (lowerCaseOs.indexOf("window") >= 0) {
			osType[0] = 0;
		}
		if (lowerCaseOs.indexOf("mac") >= 0) {
			osType[0] = 1;
		}
		if (lowerCaseOs.indexOf("linux") >= 0) {
			osType[0] = 2;
		}
		// -- on windows and mac,
		// use the system look and feel
		// whenever possible
		if (osType[0] < 2) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				if (osType[0] == 1) {
					// -- tell Mac OS to use the screen menu bar
					System.setProperty("apple.laf.useScreenMenuBar", "true");
					// -- then set the application menu title
					System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Drift Art");
					// On Mac the system About and Quit menu entries are routed to the same
					// showAbout and exitApplication paths the in-app menus use, so quitting still
					// asks about unsaved changes.
					final Desktop desktop = Desktop.getDesktop();
					desktop.setAboutHandler((e) -> showAbout());
					desktop.setQuitHandler((e, response) -> exitApplication());
				}
			} catch (Exception e) {
				System.err.println("Oops!  Something went wrong!");
			}
		} else {
			// -- elsewhere, use the Nimbus look and feel
			try {
				for (javax.swing.UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
					if ("Nimbus".equals(info.getName())) {
						UIManager.setLookAndFeel(info.getClassName());
						break;
					}
				}
			} catch (Exception e) {
				// The cross-platform look and feel is tried only when setting Nimbus throws. If
				// that also fails, Swing keeps its default.
				try {
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				} catch (Exception ignored) {
				}
			}
		}

		new MemoryMonitor().addListener(new MemoryWarning(this));

		// -- set path and create shell directory --//
		String shellPath = userHome;
		// Settings live in a folder under the user's home directory. The folder is created here if
		// it is missing, before settingsFile is derived from it.
		shellPath = shellPath + fileSeparator + "driftart";
		File shellDirectory = new File(shellPath);
		if (!shellDirectory.exists() || !shellDirectory.isDirectory()) {
			shellDirectory.mkdir();
		}
		settingsFile = shellPath + fileSeparator + "driftart.ini";

		// -- set path to shell config file --//
		configFiles[0] = shellPath + fileSeparator + configFiles[0];
		File configFile = new File(configFiles[0]);
		// -- test for shell config file
		if (configFile.exists()) {
			configExists[0] = true;
		}

		// Must come before createPopupMenus and buildLayout: menu items take their icons from
		// menuIcons, and the texture button starts from the default texture set here.
		loadIcons();

		// -- get or make a reference to the application's temp directory --//
		if (osType[0] == 0) {
			tempDir = System.getProperty("java.io.tmpdir") + "driftArt" + new java.util.Date().getTime();
		} else {
			tempDir = System.getProperty("java.io.tmpdir") + fileSeparator + "driftArt" + new java.util.Date().getTime();
		}
		tempDirFile = new File(tempDir);
		// deleteOnExit only removes an empty directory, which is why exitApplication also deletes
		// the folder recursively.
		tempDirFile.deleteOnExit();
		// If an ordinary file already sits at this path it is removed first. If that removal
		// fails, tempReady is cleared.
		if (tempDirFile.isFile()) {
			if (!tempDirFile.delete()) {
				tempReady = false;
			}
		}
		tempDirFile.mkdir();

		// -- create temp file prefixes
		tempPrefixA = tempDir + fileSeparator + new java.util.Date().getTime() + "A_";
		tempPrefixB = tempDir + fileSeparator + new java.util.Date().getTime() + "B_";

		// Reading settings before the layout is built means the first file dialog already opens in
		// the saved folders.
		loadSettings();

		// -- menus --//
		createPopupMenus();

		// -- main layout --//
		buildLayout();

		// -- license checking --//
		if (isSupportedPlatform()) {
			licenseChecker = new LicenseChecker();
			if (licenseChecker == null) {
				exitApplication();
			}
			registered[0] = licenseChecker.verify(0);
		} else {
			registered[0] = true;
			menuItems[3][2].setVisible(false);
		}
		// Needs the menu items, texture buttons and load buttons created by createPopupMenus and
		// buildLayout, because it enables or shows them by registration state.
		updateTitleAndMenus();

		// -- register for modifier keys --//
		KeyboardFocusManager keybManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// A global dispatcher sees key events before the focused component does, so modifier keys
		// are tracked wherever focus is.
		keybManager.addKeyEventDispatcher(new ModifierKeyDispatcher(this));

		// -- cancel button setup --//
		busyDialog = new JDialog(this);
		busyDialog.setUndecorated(true);
		busyDialog.setModal(true);
		cancelButton = new IconButton(FileUtils.loadIcon("icon", "cancel.gif", this));
		cancelButton.setToolTipText("Cancel");
		cancelButton.addActionListener(this);
		JLabel indicator = new JLabel(FileUtils.loadIcon("icon", "processing1.gif", this));
		busyDialog.getContentPane().setLayout(new BorderLayout());
		JPanel indicatorPanel = new JPanel(new BorderLayout());
		indicatorPanel.setBorder(BorderFactory.createRaisedBevelBorder());
		indicatorPanel.setBackground(backgroundColor);
		indicatorPanel.add(indicator, BorderLayout.WEST);
		indicatorPanel.add(cancelButton, BorderLayout.CENTER);
		busyDialog.getContentPane().add(indicatorPanel, BorderLayout.CENTER);
		busyDialog.setSize(new Dimension(180, 80));
		// The 180-pixel-wide dialog is placed roughly in the middle of the window's width, 200
		// pixels from the top.
		busyDialog.setLocation((windowWidth / 2) - 105, 200);

		// Row 0 item 10 is always hidden. On unsupported platforms row 3 items 2 and 4 are hidden
		// as well.
		menuItems[0][10].setVisible(false);
		if (!isSupportedPlatform()) {
			menuItems[3][2].setVisible(false);
			menuItems[3][4].setVisible(false);
		}
	}

	/**
	 * Resizes everything that shows the canvas to the same size: the layered pane's preferred
	 * size, the canvas bounds and the overlay. layoutCanvas then re-centres them, and revalidate
	 * makes the scroll pane pick up the new preferred size and adjust its scroll bars.
	 */
	protected final void setCanvasSize(final int width, final int height) {
		canvasWidth = width;
		canvasHeight = height;
		canvasLayer.setPreferredSize(new Dimension(canvasWidth, canvasHeight));
		canvasView.width = width;
		canvasView.height = height;
		canvasView.setBounds(0, 0, width, height);
		canvasView.repaint();
		canvasOverlay.resize(width, height);
		layoutCanvas(canvasLayer);
		canvasLayer.revalidate();
	}

	/**
	 * True while any paint, save, load or render is marked pending. All four flags are
	 * package-visible and set by other classes.
	 */
	protected final boolean hasPendingRender() {
		if (paintPending) {
			return true;
		}
		if (savePending) {
			return true;
		}
		if (loadPending) {
			return true;
		}
		if (renderPending) {
			return true;
		}
		return false;
	}

	/**
	 * Toolbar buttons follow the order Open, Save, Save As, Undo, Redo, so index 3 is Undo and
	 * index 4 is Redo.
	 */
	protected final void setUndoEnabled(final boolean flag) {
		mainToolbar.setButtonEnabled(3, flag);
	}

	protected final void setRedoEnabled(final boolean flag) {
		mainToolbar.setButtonEnabled(4, flag);
	}

	/**
	 * Button 0 (Open) is left untouched so that an image can be opened while everything else is
	 * disabled. Only the first three tool labels and panels are switched, and texture buttons are
	 * flagged blank when controls are off.
	 */
	private void setControlsEnabled(final boolean state) {
		for (int i = 1; i < mainToolbar.buttonCount; i++) {
			mainToolbar.buttons[i].setEnabled(state);
			mainToolbar.buttons[i].setContentAreaFilled(state);
		}
		zoomCombo.setEnabled(state);
		for (int i = 0; i < toolLabels.length - 1; i++) {
			toolLabels[i].setEnabled(state);
			toolPanels[i].setIconEnabled(state);
			toolMenus[i].setEnabled(state);
		}
		for (int i = 0; i < textureButtons.length; i++) {
			textureButtons[i].blank = !state;
		}

		// -- turn off undo buttons
		mainToolbar.setButtonEnabled(3, false);
		mainToolbar.setButtonEnabled(4, false);
	}

	/**
	 * Builds the shared popup holding the Load Stamp item, then one popup per tool category from
	 * menuLabels and menuIcons. Every item reports to this frame's actionPerformed. menuIcons must
	 * already be loaded and each icon row must be at least as long as its label row.
	 */
	private void createPopupMenus() {
		popupMenu = new JPopupMenu();
		loadStampItem = new JMenuItem("Load Stamp");
		loadStampItem.addActionListener(this);
		loadStampItem.setIcon(menuIcons[0][12]);
		popupMenu.add(loadStampItem);

		// -- initialize effect menus --//
		for (int i = 0; i < toolMenus.length; i++)
			toolMenus[i] = new JPopupMenu();
		for (int i = 0; i < 4; i++) {
			menuItems[i] = new JMenuItem[menuLabels[i].length];
			for (int j = 0; j < menuLabels[i].length; j++) {
				menuItems[i][j] = new JMenuItem(menuLabels[i][j]);
				toolMenus[i].add(menuItems[i][j]);
				menuItems[i][j].addActionListener(this);
				// The separator is added after item 11, so it sits between items 11 and 12 of the
				// first menu. Item 12 is the entry that opens a stamp file.
				if (i == 0 && j == 11)
					toolMenus[i].addSeparator();
				menuItems[i][j].setIcon(menuIcons[i][j]);
			}
		}
	}

	private void loadIcons() {
		// -- palette icon
		paletteImages[0] = FileUtils.loadImage("icon", "swatch.jpg", this);

		// -- application icon
		iconImage = FileUtils.loadIcon("icon", "logo.gif", this).getImage();

		// -- checkmark image
		checkmarkImage = FileUtils.loadImage("icon", "checkmark.gif", this);
		// -- padlock image
		lockImage = FileUtils.loadImage("icon", "lock.gif", this);
		// -- x image
		xballImage = FileUtils.loadImage("icon", "xball1.gif", this);
		// -- watermark
		watermarkImage = FileUtils.loadImage("icon", "watermark.gif", this);

		// -- texture tiles
		for (int i = 0; i < 40; i++) {
			textureTiles[i] = FileUtils.loadImage("texture", "small" + i + ".gif", this);
		}

		// -- menu icons --//
		for (int i = 0; i < 4; i++) {
			menuIcons[i] = new ImageIcon[menuIconNames[i].length];
			for (int j = 0; j < menuIconNames[i].length; j++) {
				menuIcons[i][j] = FileUtils.loadIcon("icon", menuIconNames[i][j], this);
			}
		}
		// -- use a texture tile as default texture --//
		scratchGraphics.drawImage(textureTiles[0], 0, 0, scaledSize[0], scaledSize[1], 0, 0, textureTiles[0].getWidth(), textureTiles[0].getHeight(), null);
		textureImages[0] = textureImages[1] = scratchImage.getSubimage(0, 0, textureSize, textureSize);
		blankTexture = textureTiles[0];
	}

	/**
	 * Builds the canvas area, the main toolbar with the zoom box, the tool category panels, and
	 * the floating texture dialog. It then disables the controls and shows the frame maximized. It
	 * reads toolMenus, menuIcons, menuLabels and iconImage, so it must run after loadIcons and
	 * createPopupMenus.
	 */
	private void buildLayout() {
		setJMenuBar(null);

		// -- add the editor icon
		setIconImage(iconImage);

		// -- create the canvas scroll window --//
		canvasLayer = new JLayeredPane();
		canvasLayer.setBorder(BorderFactory.createRaisedBevelBorder());
		canvasLayer.addComponentListener(new ResizeListener(this));
		canvasLayer.setPreferredSize(new Dimension(canvasWidth, canvasHeight));

		// -- create the canvas --//
		canvasScroll = new JScrollPane();
		// Mac always shows both scroll bars.
		if (osType[0] == 1) {
			canvasScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			canvasScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		}
		canvasScroll.getViewport().setOpaque(false);
		canvasScroll.setDoubleBuffered(false);
		canvasScroll.setPreferredSize(new Dimension(scrollWidth, scrollHeight));
		canvasScroll.setViewportView(canvasLayer);
		canvasLayer.revalidate();

		// -- canvas overlay component
		canvasOverlay = new MarchingAntsPanel(this, 2, 2, 200, 200);
		canvasView = new PhotoCanvas(this, canvasOverlay, 200, 200, 200, 200);
		canvasView.setOpaque(false);

		canvasLayer.addMouseListener(new EditorMouseAdapter(this));
		canvasLayer.addMouseMotionListener(new EditorMotionAdapter(this));

		// -- add canvas and overlay to scroll pane --//
		canvasLayer.add(canvasView, JLayeredPane.DEFAULT_LAYER);
		canvasLayer.add(canvasOverlay, Integer.valueOf(1));

		// -- create the effect editor --//
		effectEditor = new EffectEditor(this);
		effectEditor.open(false, 0, 0);

		// -- create the toolbar --//
		String[] labels = {
				"Open", "Save", "Save As",
				"Undo", "Redo" };
		String[] imageFiles = {
				"open.gif", "save.gif", "saveas.gif",
				"undo.gif", "redo.gif" };

		mainToolbar = new ButtonBar(this, imageFiles, labels, true);
		// -- zoom combo box
		zoomCombo = new JComboBox(zoomLabels);
		zoomCombo.setPreferredSize(new Dimension(40, 20));
		// -- set 100 percent initial zoom
		zoomCombo.setSelectedIndex(3);
		zoomCombo.addItemListener(this);
		zoomCombo.setToolTipText("Zoom");
		mainToolbar.add(zoomCombo);

		mainToolbar.setPreferredSize(new Dimension(mainToolbar.totalWidth + 60, mainToolbar.getHeight()));
		mainToolbar.setBounds(0, 0, mainToolbar.totalWidth + 60, 30);
		toolbarPanel = new JPanel(null);

		// -- load popup images
		final ImageIcon[] popupImages = new ImageIcon[3];
		for (int i = 0; i < popupImages.length; i++) {
			popupImages[i] = FileUtils.loadIcon("icon", "arrow" + i + ".gif", this);
		}

		// -- add spinner to control boxes 
		sizeSpinner = new JSpinner(new SpinnerNumberModel(10, 10, 100, 1));
		sizeSpinner.setToolTipText("Size");
		sizeSpinner.setBounds(0, 0, 40, 22);
		if (osType[0] > 0) {
			sizeSpinner.setBounds(0, 0, 55, 25);
		}
		sizeSpinner.setLocation(0, 5);
		if (osType[0] > 0) {
			sizeSpinner.setLocation(0, 2);
		}
		sizeSpinner.setVisible(false);
		sizeSpinner.addChangeListener(this);

		// -- popup tool panels
		toolbarPanel.setBorder(null);
		toolbarPanel.add(sizeSpinner);

		// -- tool panel labels
		final String[] panelLabels = {
				"Tools", "Color Effects",
				"Edge Effects", "Miscellaneous" };

		for (int i = 0; i < toolMenus.length; i++) {
			toolLabels[i] = new JLabel();
			// Label 0 gets no hand cursor, and only labels 1 to 3 get the mouse handlers added
			// below.
			if (i > 0)
				toolLabels[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			toolLabels[i].setIcon(menuIcons[i][0]);
			toolLabels[i].setToolTipText(menuLabels[i][0]);
			toolPanels[i] = new IconPopupPanel(toolMenus[i], toolLabels[i], popupImages);
			toolPanels[i].setTooltip(panelLabels[i]);
			final Dimension size = new Dimension(50, 25);
			toolPanels[i].setPreferredSize(size);
			toolPanels[i].setSize(size);
			// Panels sit at x = 50, 100, 150 and 200, each 50 wide. That matches the panel width
			// of 50 * 4 + 45 = 245 set below.
			toolPanels[i].setLocation(50 * (i + 1), 2);
			toolbarPanel.add(toolPanels[i]);
		}
		// -- set tool panel size
		toolbarPanel.setPreferredSize(new Dimension(50 * toolMenus.length + 45, 25));

		// -- add mouse listeners for categories --//
		toolLabels[1].addMouseListener(new ToolButtonOneHandler(this));
		toolLabels[2].addMouseListener(new ToolButtonTwoHandler(this));
		toolLabels[3].addMouseListener(new ToolButtonThreeHandler(this));

		// -- main toolbar panel
		final JPanel tbPanel = new JPanel(null);
		mainToolbar.setBounds(0, 0, 300, 30);
		mainToolbar.setLocation(0, 0);
		tbPanel.add(mainToolbar);
		tbPanel.setPreferredSize(new Dimension(windowWidth - 10, 30));

		toolbarPanel.setBounds(0, 0, 300, 30);
		// This placement is provisional; layoutCanvas moves the panel to 260 pixels from the
		// frame's right edge whenever the canvas is laid out.
		toolbarPanel.setLocation(windowWidth - 250, 0);
		tbPanel.add(toolbarPanel);

		// -- insets for layout
		final Insets in = getInsets();
		int tsStartY = in.top + 20;
		// -- scroll panel containing texture cells
		texturePanel = new JPanel();
		texturePanel.setLayout(new BoxLayout(texturePanel, BoxLayout.Y_AXIS));
		textureList = new BoardPanel(this);
		textureList.setToolTipText("Texture");
		// Bottom of the last cell: 5 + 40 * (60 + 5) = 2605 pixels, giving the scroll pane enough
		// height for all 40 cells.
		int lastCellBottomY = 5 + 40 * (textureSize + 5);
		textureList.setPreferredSize(new Dimension(textureSize, lastCellBottomY));
		textureList.addMouseListener(new BoardMouseListener(this));
		textureList.addMouseMotionListener(new BoardMotionListener(this));
		textureScroll = new JScrollPane(textureList, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		int scrollHeight = windowHeight - tsStartY;
		textureScroll.setPreferredSize(new Dimension(textureSize, scrollHeight));
		// -- load buttons
		final JPanel loadPanel = new JPanel(null);
		// Both buttons report to actionPerformed, but only button 0 is handled there. Button 1 is
		// hidden below.
		loadButtons = new JButton[2];
		final String[] loadIconNames = {
				"txtload", "txtswatch" };
		for (int i = 0; i < 2; i++) {
			loadButtons[i] = new JButton(FileUtils.loadIcon("icon", loadIconNames[i] + ".gif", this));
			loadButtons[i].addActionListener(this);
			loadButtons[i].setBounds(0, 0, 30, 30);
		}
		loadButtons[0].setLocation(45, 0);
		loadButtons[0].setToolTipText("Load Custom Texture");
		for (int i = 0; i < 2; i++) {
			loadPanel.add(loadButtons[i]);
		}

		loadButtons[1].setVisible(false);
		loadPanel.setPreferredSize(new Dimension(textureSize, 30));

		// -- texture buttons
		texturePanel.add(Box.createRigidArea(new Dimension(0, 5)));
		for (int i = 0; i < 2; i++) {
			// Button 0 shows the custom texture, starting from the first tile. Button 1 shows the
			// original image and starts with the app icon scaled to 60x60; loadMainImage replaces
			// that icon with a thumbnail of the loaded image.
			if (i == 0) {
				textureButtons[i] = new ThumbnailLabel(this, blankTexture, 0);
			} else {
				textureButtons[i] = new ThumbnailLabel(
						this, iconImage.getScaledInstance(60, 60,
								Image.SCALE_DEFAULT),
						1);
			}
			texturePanel.add(textureButtons[i]);
			textureButtons[i].setPreferredSize(new Dimension(60, 70));
			textureButtons[i].setSize(new Dimension(60, 70));
		}

		// -- texture button tooltips
		textureButtons[0].setToolTipText("Custom Texture");
		textureButtons[1].setToolTipText("Original Image");
		texturePanel.add(Box.createRigidArea(new Dimension(0, 5)));

		// -- texture panel
		textureScroll.setToolTipText("Texture Pattern");
		texturePanel.add(textureScroll);
		// -- add tp to sp
		final JPanel tsPanel = new JPanel(new BorderLayout());
		tsPanel.add(loadPanel, BorderLayout.NORTH);
		tsPanel.add(texturePanel, BorderLayout.CENTER);

		// -- frame content
		final Container contentPanel = getContentPane();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(tbPanel, BorderLayout.NORTH);
		contentPanel.add(canvasScroll, BorderLayout.CENTER);

		// -- floating texture panel --//
		final JDialog dialog = new JDialog(ImageEditorFrame.this);
		dialog.setUndecorated(true);
		dialog.setModal(false);
		final JPanel dialogPanel = (JPanel) dialog.getContentPane();
		dialogPanel.setBorder(BorderFactory.createRaisedBevelBorder());

		int dialogWidth = 90;

		DragLabel label = new DragLabel(dialog, dialogWidth, 10, labelFillColor, 0);
		dialog.getContentPane().add(label, BorderLayout.NORTH);
		dialog.getContentPane().add(tsPanel, BorderLayout.CENTER);
		dialog.setSize(new Dimension(60, windowHeight - tsStartY));
		dialog.setBounds(0, 0, dialogWidth, scrollHeight);

		dialog.setLocation(0, tsStartY + 30);
		// On Linux the dialog is shorter, at windowHeight minus four times tsStartY, and is placed
		// at (20, 180). On Mac it is placed 30 pixels lower than the default.
		if (osType[0] == 2) {
			dialog.setBounds(0, 0, dialogWidth, windowHeight - 4 * tsStartY);
			dialog.setLocation(new Point(20, 180));
		} else if (osType[0] == 1) {
			dialog.setLocation(0, tsStartY + 60);
		}
		dialog.setVisible(true);
		addWindowListener(new WindowCloser(this));
		addWindowStateListener(new WindowRestorer(this));

		// Controls stay disabled until a main image is loaded. The frame becomes visible here, so
		// the rest of the constructor runs with the window already on screen.
		setControlsEnabled(false);
		pack();
		setExtendedState(MAXIMIZED_BOTH);
		setVisible(true);
	}

	/**
	 * Cell 1 (original image) removes the custom texture highlight and reverts the canvas. Cell 0
	 * (custom texture) stores 999 in activeSlots[0], outside the 0 to 39 range that
	 * selectTextureCell writes, copies slot 1's texture into slot 0 and reopens the effect editor
	 * with that value.
	 */
	protected final void onTextureChanged(final int cell) {
		selectedCell[0] = -1;
		textureList.repaint();
		if (cell == 1) {
			textureButtons[0].setHighlighted(false);
			canvasView.revertToSaved();
		}
		if (cell == 0) {
			activeSlots[0] = 999;
			textureButtons[1].setHighlighted(false);
			textureImages[0] = textureImages[1];
			effectEditor.open(true, 0, 999);
		}
	}

	/**
	 * showOptionDialog returns the index of the chosen option, so index 0 OK, 1 No and 2 Cancel
	 * match OK_OPTION, NO_OPTION and CANCEL_OPTION. Closing the dialog returns CLOSED_OPTION,
	 * which matches none, so okToProceed stays true. The canvas releases its resources only when
	 * the caller is leaving the current image.
	 */
	private boolean confirmDiscardChanges(final boolean viewing) {
		final String[] options = {
				"OK", "No", "Cancel" };
		boolean okToProceed = true;

		if (modified) {
			int reply = JOptionPane.showOptionDialog(ImageEditorFrame.this,
					"Save changes before closing ?", "Save Changes ?",
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			if (reply == JOptionPane.CANCEL_OPTION)
				return false;
			if (reply == JOptionPane.NO_OPTION)
				okToProceed = true;
			if (reply == JOptionPane.OK_OPTION)
				okToProceed = saveImage(true);
		} else
			okToProceed = true;
		if (okToProceed && viewing) {
			canvasView.releaseResources();
			canvasView.repaint();
		}
		return okToProceed;
	}

	/**
	 * With requestDialog the user picks a name and, on success, the folder, file name, title and
	 * modified flag are updated. Without it the image is rewritten to the last folder and name,
	 * and those fields are left as they are.
	 */
	private boolean saveImage(final boolean requestDialog) {
		boolean result = true;
		String directory = directories[0];
		if (saveDialog == null)
			saveDialog = new FileDialog(ImageEditorFrame.this, "Save As", FileDialog.SAVE);
		saveDialog.setDirectory(directory);
		final FilenameFilter filter = (dir, name) -> name.endsWith(".jpg");
		saveDialog.setFilenameFilter(filter);
		if (requestDialog) {
			saveDialog.setLocation(50, 50);
			saveDialog.setFile(defaultFileName);
			saveDialog.setVisible(true); // -- blocks
			String fileName = saveDialog.getFile();
			if (fileName == null)
				return false;
			// The suffix check is case-sensitive: "photo" becomes "photo.jpg", and "photo.JPG"
			// becomes "photo.JPG.jpg".
			if (!fileName.endsWith(".jpg")) {
				if (!fileName.endsWith(".jpeg")) {
					fileName = fileName + ".jpg";
				}
			}
			directory = saveDialog.getDirectory();
			String absPath = directory + fileName;
			result = writeImageFile(absPath);
			if (result == true) {
				hasSavedFile = true;
				modified = false;
				defaultFileName = fileName;
				directories[0] = directory;
				setTitle(absPath + " - " + appTitle);
			}
		} else {
			String absPath = directories[0] + fileSeparator + defaultFileName;
			result = writeImageFile(absPath);
		}
		return result;
	}

	/**
	 * For unregistered use the watermark is drawn into the working layer itself, 20 pixels in from
	 * the bottom-right corner, before the JPEG is written. For example, an 800x600 canvas with a
	 * 100x40 watermark places it at (680, 540).
	 */
	private boolean writeImageFile(String path) {
		if (registered[0] == false) {
			layerGraphics[0].drawImage(
					watermarkImage, imageSize[0] - watermarkImage.getWidth() - 20,
					imageSize[1] - watermarkImage.getHeight() - 20, null);
		}
		return FileUtils.saveJpeg(layerImages[0], path);
	}

	/**
	 * Each line is split at its first '=', so a value may itself contain '='. Lines without '='
	 * and unknown keys are skipped. An IO error stops parsing but keeps the folders already read.
	 */
	private void loadSettings() {
		BufferedReader reader = null;
		if (!new File(settingsFile).exists())
			return;
		try {
			reader = new BufferedReader(new FileReader(settingsFile));
			String line = null;
			while ((line = reader.readLine()) != null) {
				int pos = line.indexOf("=", 0);
				if (pos != -1) {
					String label = line.substring(0, pos);
					String value = line.substring(pos + 1);
					if (label.equals("imageDir"))
						directories[0] = value;
					if (label.equals("textureDir"))
						directories[1] = value;
					if (label.equals("stampDir"))
						directories[2] = value;
					if (label.equals("palleteDir"))
						directories[3] = value;
				}
			}
			reader.close();
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Writes one line per folder slot 0 to 3. loadSettings splits lines at '=', so each
	 * settingKeys entry must end with '=' for the file to read back.
	 */
	private void saveSettings() {
		FileWriter writer = null;
		try {
			writer = new FileWriter(settingsFile);
			for (int i = 0; i < 4; i++) {
				String line = settingKeys[i] + directories[i];
				writer.write(line + "\n");
			}
			writer.flush();
			writer.close();
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Runs on the calling thread and waits for the network fetch. A null first line counts as no
	 * connection; a line containing the running version counts as up to date; any other text is
	 * shown as the available version.
	 */
	private void checkForUpdates() {
		// -- the system property driftart.updateUrl points the check at another version page
		String latestVersion = FileUtils.fetchFirstLine(System.getProperty("driftart.updateUrl",
				"https://www.vendor.example/products/driftart/version.html"));
		if (latestVersion == null) {
			JOptionPane.showMessageDialog(ImageEditorFrame.this, "Unable to connect to www.vendor.example.",
					"Unable To Make Connection ", JOptionPane.INFORMATION_MESSAGE, null);
		} else if (latestVersion.indexOf("1.0.0.0") >= 0) {
			JOptionPane.showMessageDialog(ImageEditorFrame.this, "You are running the latest version.",
					"No Update Available", JOptionPane.INFORMATION_MESSAGE, null);
		} else {
			JOptionPane.showMessageDialog(ImageEditorFrame.this, "Version " + latestVersion + " is available for download.",
					"Update Available", JOptionPane.INFORMATION_MESSAGE, null);
		}
	}

	/**
	 * If the user cancels the save prompt, the close operation is set so the window stays open.
	 * Otherwise the window is hidden, the folders are saved, the temp folder is deleted, and the
	 * JVM exits.
	 */
	protected final void exitApplication() {
		if (!confirmDiscardChanges(true)) {
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			return;
		} else {
			setVisible(false);
		}
		saveSettings();
		if (tempDirFile != null) {
			FileUtils.deleteRecursively(tempDirFile);
		}
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		System.exit(0);
	}

	/**
	 * The toolbar is placed before the null check so it follows the frame width even before the
	 * canvas exists. Each axis is centred: a 1000-wide area with a 600-wide canvas gives offset
	 * (1000 - 600) / 2 = 200, while a smaller area gives 0 and the scroll pane scrolls instead.
	 */
	protected final void layoutCanvas(final Component component) {
		int editorWidth = getWidth();
		// -- locate the toolbar
		toolbarPanel.setLocation(editorWidth - 260, 0);
		if (canvasView == null || canvasOverlay == null)
			return;
		if (component.getSize().width > canvasWidth)
			canvasOffsetX = (component.getSize().width - canvasWidth) / 2;
		else
			canvasOffsetX = 0;
		if (component.getSize().height > canvasHeight)
			canvasOffsetY = (component.getSize().height - canvasHeight) / 2;
		else
			canvasOffsetY = 0;

		canvasView.setLocation(canvasOffsetX, canvasOffsetY);
		canvasOverlay.setLocation(canvasOffsetX, canvasOffsetY);
		canvasLayer.validate();
		component.repaint();
	}

	/**
	 * Item numbers match the toolbar order: 0 Open, 1 Save, 2 Save As, 3 Undo, 4 Redo. Open asks
	 * about unsaved changes first and resets the default file name, so the next Save opens the
	 * dialog.
	 */
	protected final void handleFileMenu(final int item) {
		boolean okToProceed = false;
		if (item == 0) {
			okToProceed = confirmDiscardChanges(false);
			if (okToProceed) {
				openFileDialog(0);
				defaultFileName = "untitled.jpg";
				hasSavedFile = false;
			}
		}
		if (item == 1) {
			if (hasSavedFile) {
				saveImage(false);
			} else {
				saveImage(true);
			}
		}
		if (item == 2) {
			saveImage(true);
		}
		if (item == 3) {
			canvasView.undo();
		}
		if (item == 4) {
			canvasView.redo();
		}
	}

	/**
	 * A large image is fitted into maxCanvasSize and drawn into previewImage. scaledImage is a
	 * subimage sharing previewImage's pixels, so the next stamp load overwrites it.
	 */
	private boolean loadCanvasImage(final File file) {
		BufferedImage image = FileUtils.readImage(file);
		if (image == null) {
			String message = "Failed to load image !";
			JOptionPane.showMessageDialog(null, message, "Image loading error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		int oldWidth = image.getWidth();
		int oldHeight = image.getHeight();
		int newWidth = 0;
		int newHeight = 0;
		if (oldWidth > maxCanvasSize[0] || oldHeight > maxCanvasSize[1]) {
			final Dimension size = ShapeUtils.fitDimension(
					oldWidth, oldHeight, maxCanvasSize[0], maxCanvasSize[1]);
			newWidth = size.width;
			newHeight = size.height;
		} else {
			newWidth = oldWidth;
			newHeight = oldHeight;
		}

		previewGraphics.drawImage(image, 0, 0, newWidth, newHeight, 0, 0, oldWidth, oldHeight, null);
		scaledImage = previewImage.getSubimage(0, 0, newWidth, newHeight);
		image.flush();
		menuItems[0][11].setEnabled(true);
		return true;
	}

	/**
	 * The image is stretched to paletteSize whatever its aspect ratio. paletteDialog must already
	 * exist, since its button is enabled here.
	 */
	private boolean loadPaletteImage(final File file) {
		BufferedImage image = FileUtils.readImage(file);
		if (image == null) {
			String message = "Failed to load image !";
			JOptionPane.showMessageDialog(null, message, "Image loading error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		int oldWidth = image.getWidth();
		int oldHeight = image.getHeight();
		paletteGraphics.drawImage(image, 0, 0, paletteSize[0], paletteSize[1], 0, 0, oldWidth, oldHeight, null);
		paletteSettings[3] = true;
		paletteDialog.paletteButtons[1].setEnabled(true);
		return true;
	}

	/**
	 * scaledSize keeps the fitted texture size, which loadIcons also uses when drawing the first
	 * tile. Both texture slots again share one subimage of scratchImage.
	 */
	private boolean loadTextureFile(final File file) {
		BufferedImage assetImage = FileUtils.readImage(file);
		if (assetImage == null) {
			String message = "Failed to load image !";
			JOptionPane.showMessageDialog(null, message, "Image loading error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		int oldWidth = assetImage.getWidth();
		int oldHeight = assetImage.getHeight();
		int newWidth = 0;
		int newHeight = 0;
		if (oldWidth > maxTextureSize[0] || oldHeight > maxTextureSize[1]) {
			final Dimension size = ShapeUtils.fitDimension(
					oldWidth, oldHeight, maxTextureSize[0], maxTextureSize[1]);
			newWidth = size.width;
			newHeight = size.height;
			scaledSize[0] = newWidth;
			scaledSize[1] = newHeight;
		} else {
			newWidth = oldWidth;
			newHeight = oldHeight;
			scaledSize[0] = newWidth;
			scaledSize[1] = newHeight;
		}
		scratchGraphics.drawImage(assetImage, 0, 0, newWidth, newHeight, 0, 0, oldWidth, oldHeight, null);
		textureImages[0] = textureImages[1] = scratchImage.getSubimage(0, 0,
				newWidth, newHeight);
		// The texture is squeezed into the 60x60 image behind textureGraphics, while the button
		// icon is scaled separately from the full texture.
		textureGraphics.drawImage(textureImages[0], 0, 0, textureSize, textureSize, 0, 0, newWidth, newHeight, null);
		textureButtons[0].setIcon(new ImageIcon(textureImages[0].getScaledInstance(textureSize, textureSize, Image.SCALE_SMOOTH)));
		assetImage.flush();
		return true;
	}

	/**
	 * The canvas is set to the fitted size. loadImage is given the original width and height only
	 * when fitting shrank the image, and zeros otherwise. The method then enables the controls,
	 * resets zoom, refreshes the original-image thumbnail and clears the modified flag.
	 */
	private boolean loadMainImage(final File file) {
		BufferedImage mainImage = FileUtils.readImage(file);
		if (mainImage == null) {
			String message = "Failed to load image !";
			JOptionPane.showMessageDialog(null, message, "Image loading error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		imageWidth = mainImage.getWidth();
		imageHeight = mainImage.getHeight();
		int oldWidth = imageWidth;
		int oldHeight = imageHeight;
		if (imageWidth > maxImageSize[0] || imageHeight > maxImageSize[1]) {
			final Dimension size = ShapeUtils.fitDimension(
					imageWidth, imageHeight, maxImageSize[0], maxImageSize[1]);
			imageWidth = size.width;
			imageHeight = size.height;
			imageSize[0] = imageWidth;
			imageSize[1] = imageHeight;
			canvasView.setCanvasSize(imageWidth, imageHeight);
			canvasView.loadImage(mainImage, oldWidth, oldHeight);
		} else {
			imageSize[0] = imageWidth;
			imageSize[1] = imageHeight;
			canvasView.setCanvasSize(imageWidth, imageHeight);
			canvasView.loadImage(mainImage, 0, 0);
		}

		// -- update application and enable controls
		pristine = false;
		hasSavedFile = false;
		setControlsEnabled(true);

		// -- reset zoom control
		zoomIndex = 3;
		// JComboBox fires an item event only when the selection changes, so the zoom handler
		// recomputes the canvas size only if the zoom was not already at 100 percent. At index 3
		// the size set above stands.
		zoomCombo.setSelectedIndex(3);

		// -- update texture panel
		textureList.repaint();
		textureButtons[1].setIcon(new ImageIcon(layerImages[0].getScaledInstance(textureSize, textureSize, Image.SCALE_SMOOTH)));
		textureButtons[1].setHighlighted(true);
		textureButtons[0].setHighlighted(false);
		modified = false;

		// -- clear the pending render state
		if (registered[0]) {
			stateFlags[1] = stateFlags[0] = false;
			menuItems[0][8].setEnabled(false);
			menuItems[0][9].setEnabled(false);
		}
		if (selectedEffect == 8 || selectedEffect == 9) {
			sizeSpinner.setVisible(false);
		}
		return true;
	}

	/**
	 * The mode selects both the starting folder and the loader: 0 main image, 1 texture, 2 stamp,
	 * 3 palette. getFile returns null when the dialog is cancelled. The chosen folder is
	 * remembered only after a successful load.
	 */
	protected final void openFileDialog(final int mode) {
		boolean success = true;
		File inputFile = null;
		if (openDialog == null)
			openDialog = new FileDialog(ImageEditorFrame.this, "Open", FileDialog.LOAD);
		openDialog.setIconImage(iconImage);

		// -- set filename filter to allow image files only
		final FilenameFilter filter = new ImageFileFilter();
		openDialog.setFilenameFilter(filter);

		openDialog.setDirectory(directories[mode]);
		openDialog.setFile("*.jpg;*.jpeg;*.png;*.gif;*.bmp");

		openDialog.setVisible(true);
		String fileName = openDialog.getFile();
		final String directory = openDialog.getDirectory();
		String absPath = directory + fileName;
		if (fileName == null) {
			return;
		}
		inputFile = new File(absPath);
		if (!inputFile.exists()) {
			String message = "File not found.";
			JOptionPane.showMessageDialog(ImageEditorFrame.this, message, "Open", JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (mode == 0) {
			success = loadMainImage(inputFile);
			if (success) {
				setTitle(absPath + " - " + appTitle);
			}
		}
		if (mode == 1) {
			success = loadTextureFile(inputFile);
		}
		if (mode == 2) {
			success = loadCanvasImage(inputFile);
		}
		if (mode == 3) {
			success = loadPaletteImage(inputFile);
		}
		if (success == false) {
			return;
		}

		// -- set settings --//
		directories[mode] = directory;
	}

	/**
	 * Type 0 is the tool menu: item 12 opens a stamp and any other item becomes the canvas tool.
	 * Types 1 and 2 open the effect editor with item + 1. Type 3 handles palette, help,
	 * registration, website, update check and about.
	 */
	final void onMenuAction(final int type, final int item) {
		currentTool = item;
		if (type == 0) {
			sizeSpinner.setVisible(false);
			if (item == 12) {
				openFileDialog(2);
			} else {
				canvasView.tool = item;
				selectedEffect = item;
			}

			if (item > 4 && item < 11) {
				// Tools 5 to 10 keep their sizes in brushSizes[item - 5]; for example tool 7 reads
				// slot 2. setValue also fires stateChanged, which writes the same value back.
				sizeSpinner.setValue(brushSizes[item - 5]);
				sizeSpinner.setVisible(true);
			}
			// Tools 5 to 9 return here and keep the overlay cursor. Tool 10 shows the spinner but
			// falls through and hides the cursor like the other tools.
			if (item == 5 || item == 8 || item == 7 || item == 6 || item == 9) {
				return;
			}
			canvasOverlay.showCursor = false;
			canvasOverlay.repaint();
		}
		if (type == 1 || type == 2) {
			effectEditor.open(true, type, item + 1);
		}
		if (type == 3) {
			if (item == 1) {
				if (paletteDialog == null) {
					paletteDialog = new PaletteDialog(ImageEditorFrame.this);
				}
				paletteDialog.loadSettings(true);
			}
			if (item == 0) {
				final String helpUrl = "http://www.vendor.example/products/driftart/help/overview.html";
				BrowserLauncher.openUrl(helpUrl);
			}
			if (item == 2) {
				showRegistration();
				if (registered[0]) {
					updateTitleAndMenus();
				}
			}
			if (item == 3) {
				final String homeUrl = "http://www.vendor.example";
				BrowserLauncher.openUrl(homeUrl);
			}
			if (item == 4) {
				checkForUpdates();
			}
			if (item == 5) {
				showAbout();
			}
		}
	}

	private void showAbout() {
		if (aboutDialog == null) {
			aboutDialog = new AboutDialog(ImageEditorFrame.this);
		}
		aboutDialog.setVisible(true);
	}

	@Override
	public final void stateChanged(final ChangeEvent e) {
		if (e.getSource() == sizeSpinner) {
			brushSizes[selectedEffect - 5] = (Integer) sizeSpinner.getModel().getValue();
		}

	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		// -- show the busy dialog when the timer fires
		if (e.getSource() == refreshTimer) {
			// The busy dialog is modal, so this call blocks until cancelRender hides it.
			busyDialog.setVisible(true);
		}

		// -- handle cancel request
		if (e.getSource() == cancelButton) {
			// The shared cancel flag is set, the worker is cancelled with interruption and the
			// busy dialog is hidden. The canvas is then reloaded so a partly rendered image is
			// replaced.
			ImageEffects.setCancelled(true);
			if (renderTask != null) {
				renderTask.cancel(true);
			}
			cancelRender();
			if (renderTask != null && renderTask.isCancelled()) {
				canvasView.reloadCurrent();
			}
		}
		if (e.getSource() == loadButtons[0]) {
			openFileDialog(1);
		}
		// A menu item updates its category label's icon and tooltip, then dispatches. The early
		// return means later source checks are skipped once a menu item matches.
		for (int type = 0; type < 4; type++) {
			for (int item = 0; item < menuLabels[type].length; item++) {
				if (e.getSource() == menuItems[type][item]) {
					if (canvasView != null) {
						suppressEvents = true;
						toolLabels[type].setIcon(menuIcons[type][item]);
						toolLabels[type].setToolTipText(menuLabels[type][item]);
						toolLabels[type].repaint();
						onMenuAction(type, item);
						suppressEvents = false;
					}
					return;
				}
			}
		}
		if (e.getSource() == loadStampItem) {
			openFileDialog(2);
		}
	}

	@Override
	public final void itemStateChanged(final ItemEvent e) {
		// A selection change fires a DESELECTED event for the old item and a SELECTED event for
		// the new one; only the second is handled.
		if (e.getStateChange() != ItemEvent.SELECTED)
			return;
		Object source = e.getSource();
		if (source == zoomCombo) {
			zoomIndex = zoomCombo.getSelectedIndex();
			int newScale = zoomIndex + 1;
			// For example, index 1 gives 0.25 * 2 = 0.5, so an 800x600 image becomes a 400x300
			// canvas.
			double zoomLevel = 0.25 * (newScale);
			canvasWidth = (int) (imageWidth * zoomLevel);
			canvasHeight = (int) (imageHeight * zoomLevel);
			canvasView.setZoom(zoomLevel);
			setCanvasSize(canvasWidth, canvasHeight);
			if (canvasView != null) {
				canvasView.requestFocus();
			}
		}
	}

	// ---------------------------------------//
	// -- start an effect render
	// ---------------------------------------//
	protected final void applyEffect(
			final int filterType,
			final int param0,
			final int param1,
			final int param2,
			final int param3,
			final int textureIndex) {
		// In render mode 1 the effect is only recorded in filterParams, filter type first, and
		// its menu item is enabled. Otherwise a worker is started, and a one-second non-repeating
		// timer shows the busy dialog unless cancelRender stops it first.
		effectId = filterType;
		effectParams[0] = param0;
		effectParams[1] = param1;
		effectParams[2] = param2;
		effectParams[3] = param3;
		effectParams[4] = textureIndex;

		// -- store the parameters instead of rendering
		if (renderMode[0] == 1) {
			filterParams[0] = filterType;
			filterParams[1] = param0;
			filterParams[2] = param1;
			filterParams[3] = param2;
			filterParams[4] = param3;
			filterParams[5] = textureIndex;
			stateFlags[0] = true;
			menuItems[0][8].setEnabled(true);
			return;
		}

		// -- ensure processing is not cancelled
		ImageEffects.setMode(1);
		ImageEffects.setCancelled(false);

		// -- show the busy dialog after a delay
		// -- set timer delay time
		refreshTimer = new Timer(1000, this);
		refreshTimer.setRepeats(false);

		refreshTimer.addActionListener(this);
		renderTask = new SolverWorker(this);
		renderTask.frame = this;

		cancelButton.setVisible(true);
		renderTask.execute();
		refreshTimer.start();
	}

	protected final void renderEffect() {
		BufferedImage imageA = layerImages[0];

		// Modes below 2 save a snapshot first. For effect 0 with no clip areas, the working layer
		// is restored from layer 2 so the texture effect starts from that image.
		if (renderMode[0] < 2) {
			PhotoCanvas.saveSnapshot();
		}
		if (effectId == 0 && selectionAreas.size() == 0 && renderMode[0] < 2) {
			layerGraphics[0].drawImage(layerImages[2], 0, 0, null);
		}
		// With clip areas, or in mode 2, the effect works on a copy in layer 1, so layer 0 keeps
		// its pixels outside the clipped areas.
		if (selectionAreas.size() > 0 || renderMode[0] == 2) {
			layerGraphics[1].drawImage(layerImages[0], 0, 0, null);
			imageA = layerImages[1];
		}
		if (effectId == 0) {
			// Effect parameters 0 to 3 give the tile size, stroke length and blend passes,
			// activeSlots[1] the field method, and parameter 4 (the applyEffect texture argument)
			// the texture brightness.
			imageA = ImageEffects.paintStrokes(imageA, textureImages[0], effectParams[0], effectParams[1],
					effectParams[2], effectParams[3], activeSlots[1], effectParams[4], canvasView.pixelModels,
					rgbBuffers[0], rgbBuffers[1]);
		}
		// Effects 1 to 21 take parameters 0 to 3 and both pixel buffers, as the filter brush does.
		if (effectId > 0) {
			imageA = ImageFilters.applyFilter(imageA, effectId, effectParams[0], effectParams[1], effectParams[2],
					effectParams[3], rgbBuffers[0], rgbBuffers[1]);
		}
		// Each clip area is applied in turn to layer 0 and the rendered image is drawn through it,
		// so only the selected regions change. The clips are then cleared and both repaint flags
		// set.
		if (selectionAreas.size() > 0 && renderMode[0] < 2) {
			for (int i = 0; i < selectionAreas.size(); i++) {
				Area area = (Area) (selectionAreas.elementAt(i));
				layerGraphics[0].setClip(area);
				layerGraphics[0].drawImage(imageA, 0, 0, null);
			}
			canvasView.clearClip();
			repaintFlags[0] = true;
			repaintFlags[1] = true;
		}

		// In mode 2 nothing is repainted; the result is flagged as pending and its menu item
		// enabled. The image counts as modified in every mode.
		if (renderMode[0] < 2) {
			canvasView.repaint();
		} else {
			// -- flag the pending result
			repaintFlags[0] = true;
			repaintFlags[1] = false;
			stateFlags[1] = true;
			menuItems[0][9].setEnabled(true);
		}
		modified = true;
	}

	/**
	 * Safe to call when no timer is running. It also hides the busy dialog, which releases the
	 * blocked timer handler.
	 */
	protected final void cancelRender() {
		if (refreshTimer != null) {
			refreshTimer.stop();
			refreshTimer = null;
		}
		busyDialog.setVisible(false);
	}

	/**
	 * Once an image is loaded the current title holds the file path, so only the free-version
	 * marker is removed from it. Items 8, 9 and 11 of the first menu are disabled at the end even
	 * when registered, overriding the loop.
	 */
	private void updateTitleAndMenus() {
		appTitle = "Drift Art 1.0.0.0";
		if (!registered[0])
			appTitle = appTitle + " (Free Version) ";
		if (!pristine) {
			String title = getTitle();
			title = title.replace("(Free Version)", "");
			setTitle(title);
		} else {
			setTitle(appTitle);
		}
		for (int i = 6; i < 13; i++) {
			menuItems[0][i].setEnabled(registered[0]);
		}
		menuItems[0][3].setEnabled(registered[0]);
		for (int i = 2; i < 7; i++) {
			menuItems[2][i].setEnabled(registered[0]);
		}
		menuItems[2][8].setEnabled(registered[0]);
		menuItems[2][9].setEnabled(registered[0]);
		menuItems[2][10].setEnabled(registered[0]);
		menuItems[3][1].setEnabled(registered[0]);
		textureButtons[0].setVisible(registered[0]);
		loadButtons[0].setVisible(registered[0]);
		textureList.repaint();
		menuItems[0][8].setEnabled(false);
		menuItems[0][9].setEnabled(false);
		menuItems[0][11].setEnabled(false);
	}

	/**
	 * Only Mac (osType 1) is unsupported, which disables license checking and the related menu
	 * entries.
	 */
	private static boolean isSupportedPlatform() {
		boolean supported = true;
		if (osType[0] == 1) {
			supported = false;
		}
		return supported;
	}

	// -- a held modifier keeps a new selection beside the ones it does not overlap
	boolean canReplicate() {
		return altDown || shiftDown || ctrlDown || shiftAltDown;
	}

	/**
	 * If already registered, the user is only thanked. Otherwise the email dialog's result is
	 * polled: 0 aborts and 1 continues. Verification then repeats, and after each failure the user
	 * may browse for a license file to import, until it succeeds or the user declines.
	 */
	private boolean showRegistration() {
		boolean success = false;
		if (registered[0]) {
			String message = "You have already registered Drift Art.";
			JOptionPane.showMessageDialog(ImageEditorFrame.this, message, "Thank You !", JOptionPane.INFORMATION_MESSAGE, null);
			return true;
		}
		if (registerDialog == null) {
			registerDialog = new EmailDialog(ImageEditorFrame.this);
		}
		registerDialog.setVisible(true);
		int dialogResult;
		// -- wait for the dialog result: 0 cancels, 1 proceeds
		do {
			dialogResult = registerDialog.result;
			if (dialogResult == 0) {
				return false;
			}
		} while (dialogResult != 1);
		while (success == false) {
			success = licenseChecker.verify(1);
			if (success) {
				String message = "You have successfully registered Drift Art.";
				JOptionPane.showMessageDialog(ImageEditorFrame.this, message, "Thank You !", JOptionPane.INFORMATION_MESSAGE, null);
				registered[0] = true;
			} else {
				String message = "Can not find a valid license file. Do you want to browse for the license file ?";
				int option = JOptionPane.showConfirmDialog(ImageEditorFrame.this, message,
						"Find license file ?", JOptionPane.YES_NO_OPTION);
				if (option != JOptionPane.YES_OPTION)
					break;
				else {
					// -- show open dialog
					FileDialog dialog = new FileDialog(ImageEditorFrame.this, "Open", FileDialog.LOAD);
					dialog.setDirectory(userHome);
					dialog.setVisible(true);
					String licensePath = dialog.getDirectory() + dialog.getFile();
					// On platforms other than Windows a separator is inserted between the chosen
					// directory and the file name.
					if (osType[0] > 0) {
						licensePath = dialog.getDirectory() + fileSeparator + dialog.getFile();
					}
					LicenseChecker.importLicense(licensePath);
				}
			}
		}
		return success;
	}

	// -- pick the texture cell under the given point of the texture list
	void selectTextureCell(final int x, final int y) {
		selectedCell[1] = -1;
		// The bounds are strict, so x must lie between 5 and 65 exclusive and y must be inside the
		// list. The reset of selectedCell[1] above means a miss clears the tool 1 pick.
		if (x > 5 && x < 5 + textureSize && y > 5 && y < textureList.getHeight()) {
			for (int i = 0; i < 40; i++) {
				// Cell i spans cellTop = 5 * (i + 1) + 60 * i, exclusive, up to cellTop + 60. Cell
				// 0 is 5 to 65 and cell 1 is 70 to 130, so y = 100 picks cell 1, and the 5-pixel
				// gaps pick nothing.
				int cellTop = 5 * (i + 1) + i * textureSize;
				if (y > cellTop && y < cellTop + textureSize) {
					if (activeTool == 0) {
						selectedCell[0] = i;
						activeSlots[0] = i;
						for (int j = 0; j < 2; j++) {
							textureButtons[j].highlighted = false;
							textureButtons[j].repaint();
						}
					}
					if (activeTool == 1) {
						selectedCell[1] = i;
					}
				}
			}
			textureList.repaint();
		}
	}

	// -- called when a render task has finished without being cancelled
	void onRenderDone() {
		// Nothing happens after a cancel or before any render. Modes below 2 let the canvas finish
		// the render. Mode 2 copies layer 1's pixels into rgbSnapshots[1] in rows of imageSize[0]
		// pixels, so that buffer must hold at least width times height values.
		if (renderTask != null && !renderTask.isCancelled()) {
			if (renderMode[0] < 2) {
				canvasView.finishRender();
				return;
			}
			layerImages[1].getRGB(0, 0, imageSize[0], imageSize[1], rgbSnapshots[1], 0, imageSize[0]);
		}
	}
}
