/*
 * Drives the editor end to end. One frame is built on the event thread before any test runs, and
 * the tests reach its private methods and fields by reflection through call and field, running
 * each call on the event thread. Pictures are made in code, written under the user's home
 * directory and opened through loadMainImage, and pixels reads the result back from layer 0 of
 * Assets. The frame and the static arrays of Assets and EditorSettings are shared by all tests, so
 * a test that changes a shared entry, such as a brush size or the memory threshold, sets it back.
 * Effect tests call ImageFilters and ImageEffects directly with fresh buffers.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the editor as DriftArt starts it, then uses its own methods on pictures made here. */
public class DriftArtTest {

	/**
	 * The one frame used by every test; opening a picture replaces its image, but any state that
	 * opening does not reset carries over from test to test in whatever order JUnit runs them.
	 */
	static ImageEditorFrame frame;
	/**
	 * Home directory of the user; settingsAreWrittenAndReadBack expects the settings file at
	 * driftart/driftart.ini below it.
	 */
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		dir = new File(System.getProperty("user.home"));
		dir.mkdirs();
		// Built inside invokeAndWait so that its Swing components are created on the event thread
		// and the field is set before start goes on to the palette.
		SwingUtilities.invokeAndWait(() -> frame = new ImageEditorFrame());
		// The palette that Colored Edges takes its tint from runs from red to blue.
		Graphics2D g = Assets.paletteImages[0].createGraphics();
		// The gradient spans the full 230 by 20 palette, so different positions along it give
		// different tints; the redTint and blueTint check depends on that.
		g.setPaint(new java.awt.GradientPaint(0, 0, Color.red, 230, 0, Color.blue));
		g.fillRect(0, 0, 230, 20);
	}

	/**
	 * Takes the first declared method with this name and argument count, so overloads with the
	 * same count cannot be told apart. It runs on the event thread, and the one-element array
	 * carries the result out of the lambda. Primitive results come back boxed, which is why tests
	 * compare them with true.
	 */
	static Object call(String name, Object... args) throws Exception {
		for (Method m : ImageEditorFrame.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				Object[] result = new Object[1];
				SwingUtilities.invokeAndWait(() -> {
					try {
						// A failure inside the method arrives as an InvocationTargetException and
						// is wrapped here; invokeAndWait then hands it to the test thread as an
						// InvocationTargetException.
						result[0] = m.invoke(frame, args);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
				return result[0];
			}
		// Reached only when no method matches both the name and the argument count.
		throw new NoSuchMethodException(name);
	}

	static Object field(String name) throws Exception {
		return field(frame, name);
	}

	/**
	 * Looks only at fields declared by the runtime class of owner, not inherited ones, and turns
	 * reflection exceptions into unchecked ones so that it can be used inside lambdas.
	 */
	static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static BufferedImage picture(int w, int h) {
		// Red rises from left to right, green from top to bottom, and blue follows a pattern of x
		// and y, so effects have gradients to work on. Example: in an 80 by 60 picture, (40,30)
		// gets red 127, green 127 and blue (280 + 90) % 256 = 114.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, new Color(x * 255 / w, y * 255 / h, (x * 7 + y * 3) % 256).getRGB());
		return image;
	}

	static void open(BufferedImage image, String name) throws Exception {
		File file = new File(dir, name);
		// The format is the text after the first dot, so photo.png is written as png.
		ImageIO.write(image, name.substring(name.indexOf('.') + 1), file);
		// A failed load stops the test here, before it reads stale layers.
		assertEquals(true, call("loadMainImage", file));
	}

	/** Opens an 80 by 60 black picture with one white rectangle on it. */
	static void openWhiteOnBlack(String name, int x, int y, int w, int h) throws Exception {
		BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(x, y, w, h);
		open(image, name);
	}

	static int[] pixels() {
		// One packed ARGB int per pixel in row-major order, so (x,y) is at y * width + x; in an
		// 80-wide picture (35,25) is entry 2035.
		BufferedImage layer = Assets.layerImages[0];
		return layer.getRGB(0, 0, layer.getWidth(), layer.getHeight(), null, 0, layer.getWidth());
	}

	@Test
	public void settingsAreWrittenAndReadBack() throws Exception {
		String[] directories = (String[]) field("directories");
		String[] saved = { "/a", "/b", "/c", "/d" };
		// Puts known values into the frame's own array for saveSettings to write.
		System.arraycopy(saved, 0, directories, 0, 4);
		call("saveSettings");
		assertTrue(new File(dir, "driftart/driftart.ini").exists());
		// Blanks the entries so that only a working loadSettings can make them equal to saved
		// again.
		Arrays.fill(directories, "");
		call("loadSettings");
		assertArrayEquals(saved, Arrays.copyOf(directories, 4));
	}

	@Test
	public void savedJpegKeepsItsSizeAndCarriesTheWatermark() throws Exception {
		BufferedImage black = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		open(black, "black.png");
		String path = new File(dir, "saved.jpg").getPath();
		assertEquals(true, call("writeImageFile", path));
		BufferedImage saved = ImageIO.read(new File(path));
		assertEquals(120, saved.getWidth());
		assertEquals(90, saved.getHeight());
		// On an all-black 120 by 90 picture, the blue channel must be bright 28 pixels in from the
		// bottom right corner and dark near the top left; the thresholds leave room for JPEG loss.
		assertTrue((saved.getRGB(120 - 28, 90 - 28) & 0xff) > 200);
		assertTrue((saved.getRGB(5, 5) & 0xff) < 30);
	}

	@Test
	public void effectIsOneUndoableStep() throws Exception {
		open(picture(80, 60), "photo.png");
		int[] original = pixels();
		// applyEffect starts the rendering as a background task, which is why the test waits on
		// renderTask next.
		SwingUtilities.invokeAndWait(() -> frame.applyEffect(10, 4, 0, 0, 0, 0));
		ImageEditorFrame.renderTask.get();
		Thread.sleep(200); // done() is queued on the event thread after get() returns
		// The empty task runs only after everything queued before it, so done() has put the result
		// on layer 0 before pixels reads it.
		SwingUtilities.invokeAndWait(() -> { });
		int[] blurred = pixels();
		assertFalse(Arrays.equals(original, blurred));
		// Undo must give back the exact pixels from before the effect and redo the changed ones,
		// so the effect is a single history step.
		SwingUtilities.invokeAndWait(() -> frame.canvasView.undo());
		assertArrayEquals(original, pixels());
		SwingUtilities.invokeAndWait(() -> frame.canvasView.redo());
		assertArrayEquals(blurred, pixels());
	}

	@Test
	public void everyEffectNumberChangesThePicture() {
		// The numbers 1 to 21 are as many as the ten Color Effects and eleven Edge Effects in
		// menuLabels.
		for (int filter = 1; filter <= 21; filter++) {
			BufferedImage image = picture(40, 40);
			int[] before = image.getRGB(0, 0, 40, 40, null, 0, 40);
			// Each scratch array holds one entry per pixel, 40 * 40 = 1600.
			BufferedImage result = ImageFilters.applyFilter(image, filter, 10, 5, 20, 5, new int[1600],
					new int[1600]);
			assertFalse("effect " + filter,
					Arrays.equals(before, result.getRGB(0, 0, 40, 40, null, 0, 40)));
		}
	}

	@Test
	public void blurAndEdgeEffectsKeepAFlatPictureFlat() {
		int flat = new Color(90, 120, 150).getRGB();
		// Every output pixel, border pixels included, must equal the flat colour exactly, so a
		// shift of even one level in any channel fails.
		for (int filter : new int[] { 10, 14, 15, 17, 20 }) {
			BufferedImage image = new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 30; y++)
				for (int x = 0; x < 30; x++)
					image.setRGB(x, y, flat);
			BufferedImage result = ImageFilters.applyFilter(image, filter, 19, 5, 20, 5, new int[900], new int[900]);
			for (int p : result.getRGB(0, 0, 30, 30, null, 0, 30))
				assertEquals("effect " + filter, flat, p);
		}
	}

	/** A 30 by 30 black picture with one coloured block. */
	static BufferedImage block(int x, int y, int w, int h) {
		// Only the block is coloured; a new TYPE_INT_RGB image starts all zero, so the rest is
		// black.
		BufferedImage image = new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(100, 90, 80));
		g.fillRect(x, y, w, h);
		return image;
	}

	@Test
	public void edgeEffectsTreatAPictureItsMirrorAndItsTransposeAlike() {
		// For each effect and blur, the block on the left half is compared with the block on the
		// right half mirrored, x against 29 - x, and for effects above 13 also with the block on
		// the top half, with x and y swapped. Example: left (2,5) must equal right (27,5) and top
		// (5,2). A two-pixel band at every border is skipped.
		for (int filter : new int[] { 12, 13, 14, 15, 16 })
			for (int blur : new int[] { 0, 5 }) {
				BufferedImage left = ImageFilters.applyFilter(block(0, 0, 15, 30), filter, 1, blur, 0, 5, new int[900], new int[900]);
				BufferedImage right = ImageFilters.applyFilter(block(15, 0, 15, 30), filter, 1, blur, 0, 5, new int[900], new int[900]);
				BufferedImage top = ImageFilters.applyFilter(block(0, 0, 30, 15), filter, 1, blur, 0, 5, new int[900], new int[900]);
				for (int y = 2; y < 28; y++)
					for (int x = 2; x < 28; x++) {
						String where = "effect " + filter + " blur " + blur + " at " + x + "," + y;
						assertEquals(where, left.getRGB(x, y), right.getRGB(29 - x, y));
						if (filter > 13)
							assertEquals(where, left.getRGB(x, y), top.getRGB(y, x));
					}
			}
	}

	@Test
	public void effectsKeepChannelsApartAndUseFractionalGammaStrongEdgesAndTheFirstBlendMode() {
		BufferedImage green = new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = green.createGraphics();
		g.setColor(Color.green);
		g.fillRect(0, 0, 30, 15);
		BufferedImage sketched = ImageFilters.applyFilter(green, 13, 1, 5, 0, 5, new int[900], new int[900]);
		for (int p : sketched.getRGB(0, 0, 30, 30, null, 0, 30))
			assertEquals(Integer.toHexString(p), 0, p >> 16 & 0xff);
		BufferedImage grey = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		PolarVector[] vectors = new PolarVector[100];
		for (int i = 0; i < 100; i++) {
			grey.setRGB(i % 10, i / 10, new Color(100, 100, 100).getRGB());
			red.setRGB(i % 10, i / 10, Color.red.getRGB());
			vectors[i] = new PolarVector(0, 0);
		}
		// A red texture is dark, so its strokes must not lighten the grey picture.
		BufferedImage stroked = ImageEffects.paintStrokes(grey, red, 5, 5, 5, 1, 22, 50, vectors, new int[100], new int[100]);
		for (int p : stroked.getRGB(0, 0, 10, 10, null, 0, 10))
			assertTrue(Integer.toHexString(p), (p >> 16 & 0xff) <= 100);
		BufferedImage dot = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		dot.setRGB(1, 1, new Color(100, 100, 100).getRGB());
		// A single grey dot at (1,1) must change under effect 4 with these settings.
		assertNotEquals(dot.getRGB(1, 1), ImageFilters.applyFilter(dot, 4, 15, 15, 15, 0, new int[16], new int[16]).getRGB(1, 1));
		BufferedImage edge = block(0, 0, 15, 30);
		// (14,10) is the last column of the block, beside the black half, so it lies on the edge.
		int before = edge.getRGB(14, 10);
		BufferedImage sharpened = ImageFilters.applyFilter(edge, 20, 250, 1, 20, 0, new int[900], new int[900]);
		assertNotEquals(before, sharpened.getRGB(14, 10));
		// The first blend mode, Average, mixes the tint into the edges.
		BufferedImage redTint = ImageFilters.applyFilter(block(0, 0, 15, 30), 16, 5, 2, 0, 2, new int[900], new int[900]);
		BufferedImage blueTint = ImageFilters.applyFilter(block(0, 0, 15, 30), 16, 5, 2, 0, 200, new int[900], new int[900]);
		// Only the last setting differs, 2 against 200, yet the edge pixel must come out
		// different.
		assertNotEquals(redTint.getRGB(14, 10), blueTint.getRGB(14, 10));
	}

	@Test
	public void cancelledGradientAndBlendModeAreGoneWhenTheEffectOpensAgain() throws Exception {
		open(picture(80, 60), "colours.png");
		EffectEditor editor = frame.effectEditor;
		// The first opening makes sure the editor is set up before its sliders are read.
		openColoredEdges(editor);
		SwingUtilities.invokeAndWait(() -> {
			javax.swing.JSlider[] sliders = (javax.swing.JSlider[]) field(editor, "sliders");
			sliders[0].setValue(5);
			sliders[1].setValue(2);
			((javax.swing.JButton) field(editor, "applyButton")).doClick();
		});
		// Waits for the applied effect to finish before the editor is opened again.
		ImageEditorFrame.renderTask.get();
		// The reopening after apply gives the reference snapshot and preview.
		int[][] first = openColoredEdges(editor);
		SwingUtilities.invokeAndWait(() -> {
			((javax.swing.JComboBox<?>) field(editor, "blendModeBox")).setSelectedIndex(3);
			((javax.swing.JSlider) field(editor, "blendSlider")).setValue(200);
			((javax.swing.JButton) field(editor, "cancelButton")).doClick();
		});
		// After cancelling the blend mode and slider changes, a new opening must show the same
		// snapshot and preview as the reference.
		int[][] again = openColoredEdges(editor);
		SwingUtilities.invokeAndWait(() -> ((javax.swing.JButton) field(editor, "cancelButton")).doClick());
		// Guards against a trivial pass: the preview must differ from the snapshot, so the effect
		// really shows.
		assertFalse("the effect shows", Arrays.equals(first[0], first[1]));
		assertArrayEquals("snapshot", first[0], again[0]);
		assertArrayEquals("preview", first[1], again[1]);
	}

	/** Opens Colored Edges from the menu and returns its snapshot and its preview. */
	static int[][] openColoredEdges(EffectEditor editor) throws Exception {
		// Queued with invokeLater so the test thread keeps running even if the menu call does not
		// return while the editor is open.
		SwingUtilities.invokeLater(() -> frame.onMenuAction(2, 5));
		// Polls at most 100 times at 50 ms, about five seconds, then reads anyway.
		for (int i = 0; i < 100 && !editor.isShowing(); i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> { });
		BufferedImage preview = editor.previewImage;
		// Cloned so that later writes by the editor cannot change the copy being compared.
		int[] snapshot = ((int[][]) field(editor, "layerPixels"))[2].clone();
		return new int[][] { snapshot, preview.getRGB(0, 0, preview.getWidth(), preview.getHeight(), null, 0, preview.getWidth()) };
	}

	/** Waits for the message box the program shows, answers it and returns its message. */
	static Object answer(Object value) throws Exception {
		// Polls every showing window, at most 200 times at 50 ms, about ten seconds, for a JDialog
		// whose first content component is a JOptionPane.
		for (int i = 0; i < 200; i++) {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w.isShowing() && w instanceof javax.swing.JDialog
						&& ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof javax.swing.JOptionPane) {
					javax.swing.JOptionPane pane = (javax.swing.JOptionPane) ((javax.swing.JDialog) w)
							.getContentPane().getComponent(0);
					// Setting the value answers the pane; a dialog made by JOptionPane closes when
					// its value changes.
					SwingUtilities.invokeAndWait(() -> pane.setValue(value));
					return pane.getMessage();
				}
			Thread.sleep(50);
		}
		throw new AssertionError("no message shown");
	}

	@Test
	public void updateCheckTellsNewerSameOrNoConnection() throws Exception {
		System.setProperty("driftart.updateUrl", "http://localhost:18765/version.html");
		com.sun.net.httpserver.HttpServer server = VersionServer.start(18765, "1.0.0.1");
		SwingUtilities.invokeLater(() -> frame.onMenuAction(3, 4));
		assertEquals("Version 1.0.0.1 is available for download.", answer(0));
		// stop(0) frees the port at once for the next server.
		server.stop(0);
		server = VersionServer.start(18765, "1.0.0.0");
		SwingUtilities.invokeLater(() -> frame.onMenuAction(3, 4));
		assertEquals("You are running the latest version.", answer(0));
		server.stop(0);
		// No server listens on the port now, so the check must report that it cannot connect.
		SwingUtilities.invokeLater(() -> frame.onMenuAction(3, 4));
		assertTrue(answer(0).toString().startsWith("Unable to connect"));
	}

	@Test
	public void registrationIsRefusedAndAnEmptyEmailIsAskedAgain() throws Exception {
		// Precondition: the program starts unregistered.
		assertFalse(EditorSettings.registered[0]);
		SwingUtilities.invokeLater(() -> frame.onMenuAction(3, 2));
		EmailDialog[] dialog = new EmailDialog[1];
		// Polls without a time limit until the dialog field is set and the dialog shows.
		while (dialog[0] == null || !dialog[0].isShowing()) {
			Thread.sleep(50);
			dialog[0] = (EmailDialog) field("registerDialog");
		}
		Field button = EmailDialog.class.getDeclaredField("okButton");
		button.setAccessible(true);
		javax.swing.JButton ok = (javax.swing.JButton) button.get(dialog[0]);
		// Clicked with the email field empty; answering YES keeps the dialog open for a new
		// address.
		SwingUtilities.invokeLater(ok::doClick);
		assertEquals("Email is incorrect. Re-enter email address ?", answer(javax.swing.JOptionPane.YES_OPTION));
		Field email = EmailDialog.class.getDeclaredField("emailField");
		email.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try {
				((javax.swing.JTextField) email.get(dialog[0])).setText("me@mail.com");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		SwingUtilities.invokeLater(ok::doClick);
		// With a well-formed address the licence check still refuses, and NO declines the
		// follow-up.
		assertTrue(answer(javax.swing.JOptionPane.NO_OPTION).toString().startsWith("Can not find a valid license"));
		// Gives any handlers that run after the message time to finish before the flag is read.
		Thread.sleep(200);
		assertFalse(EditorSettings.registered[0]);
	}

	/**
	 * Chooses the tool from row 0 of the menu, then presses, drags once and releases, all in one
	 * event-thread task. The points are offset by the canvas position, so x0 and y0 are relative
	 * to its top left corner.
	 */
	static void drag(int tool, int x0, int y0, int x1, int y1) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			PhotoCanvas c = frame.canvasView;
			frame.onMenuAction(0, tool);
			c.onPress(c.getX() + x0, c.getY() + y0, false);
			c.onDraw(c.getX() + x1, c.getY() + y1);
			c.onRelease(c.getX() + x1, c.getY() + y1);
		});
	}

	static void hold(int key, int modifiers) {
		// Sends a key press with the given modifiers straight to a new dispatcher; hold(0, 0)
		// sends one with no modifiers, which the tests use to end the combining.
		new ModifierKeyDispatcher(frame).dispatchKeyEvent(
				new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, modifiers, key, KeyEvent.CHAR_UNDEFINED));
	}

	/**
	 * Selects (10,10) to (40,40), then (30,30) to (60,50) with the keys held. Shift must keep
	 * both, Alt only what lies outside the second, and Shift with Alt only the overlap from 30 to
	 * 40, which is why the checks use (15,15), (35,35) and (55,45).
	 */
	static Area combine(int key, int modifiers) throws Exception {
		open(picture(80, 60), "select.png");
		drag(1, 10, 10, 40, 40);
		hold(key, modifiers);
		drag(1, 30, 30, 60, 50);
		hold(0, 0);
		return frame.canvasView.selectedArea;
	}

	@Test
	public void modifierKeysAddSubtractOrIntersectSelections() throws Exception {
		Area union = combine(KeyEvent.VK_SHIFT, InputEvent.SHIFT_DOWN_MASK);
		assertTrue(union.contains(15, 15) && union.contains(55, 45));
		Area subtract = combine(KeyEvent.VK_ALT, InputEvent.ALT_DOWN_MASK);
		assertTrue(subtract.contains(15, 15));
		assertFalse(subtract.contains(35, 35) || subtract.contains(55, 45));
		Area intersect = combine(KeyEvent.VK_ALT, InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
		assertTrue(intersect.contains(35, 35));
		assertFalse(intersect.contains(15, 15) || intersect.contains(55, 45));
	}

	/** Clicks the magic wand at (x,y) and returns the area it selects once its trace is done. */
	static Area wand(int x, int y) throws Exception {
		// A click, pressing and releasing on the same point.
		drag(10, x, y, x, y);
		// Polls up to about five seconds, since the trace finishes later than the release.
		for (int i = 0; i < 100 && !frame.canvasView.hasSelection; i++)
			Thread.sleep(50);
		return frame.canvasView.selectedArea;
	}

	@Test
	public void magicWandSelectsTheClickedRegionOnly() throws Exception {
		// The white rectangle covers x 20 to 49 and y 15 to 39, and the click at (30,25) lies
		// inside it.
		openWhiteOnBlack("wand.png", 20, 15, 30, 25);
		Area area = wand(30, 25);
		assertTrue(area.contains(35, 25));
		assertFalse(area.contains(10, 10) || area.contains(60, 50));
	}

	@Test
	public void magicWandReachesTheLastColumnAndTheBottomRow() throws Exception {
		openWhiteOnBlack("corner.png", 40, 30, 40, 30);
		Area area = wand(79, 45);
		// The rectangle fills the bottom right quarter up to column 79 and row 59, and 79.5 and
		// 59.5 require the area to cover those last pixels in full.
		assertTrue(area.contains(79.5, 45) && area.contains(60, 59.5));
		assertFalse(area.contains(20, 20));
	}

	/** Opens a black 80 by 60 picture and selects from (10,10) to (45,40). */
	static void selectOnBlack() throws Exception {
		// A rectangle of zero size draws nothing, so the picture stays all black.
		openWhiteOnBlack("clip.png", 0, 0, 0, 0);
		drag(1, 10, 10, 45, 40);
	}

	static void assertWhiteInsideOnly() {
		int[] after = pixels();
		// -1 is opaque white; (35,25) lies inside the selection from 10 to 45, while (48,25) lies
		// just outside its right edge.
		assertEquals(-1, after[25 * 80 + 35]);
		assertEquals(Color.black.getRGB(), after[25 * 80 + 48]);
	}

	@Test
	public void stampAndRestoreBrushStayInsideTheSelection() throws Exception {
		BufferedImage white = new BufferedImage(30, 30, BufferedImage.TYPE_INT_ARGB);
		white.createGraphics().fillRect(0, 0, 30, 30);
		// Whether the 30 by 30 stamp is centred on (40,25) or starts there, it reaches (48,25), so
		// only the clip keeps that pixel black.
		frame.scaledImage = white;
		selectOnBlack();
		drag(11, 40, 25, 40, 25);
		assertWhiteInsideOnly();
		frame.scaledImage = null;
		selectOnBlack();
		Arrays.fill(Assets.rgbSnapshots[0], -1); // the picture before the last edit was white
		// Marks the white snapshot as valid so that the restore brush has something to restore
		// from.
		EditorSettings.snapshotSaved[0] = true;
		drag(6, 40, 25, 40, 25);
		assertWhiteInsideOnly();
	}

	@Test
	public void smudgeSamplesAsWideAsItPaints() throws Exception {
		openWhiteOnBlack("wide.png", 0, 0, 80, 60);
		drag(5, 40, 30, 40, 30);
		for (double[][] samples : new double[][][] { Assets.redSamples, Assets.greenSamples, Assets.blueSamples })
			for (double[] row : samples)
				Arrays.fill(row, 0);
		// Tool 7 reads its size from entry 2, tool minus 5; the finally block sets it back for
		// later tests.
		EditorSettings.brushSizes[2] = 40;
		try {
			drag(7, 40, 30, 40, 30);
		} finally {
			EditorSettings.brushSizes[2] = 20;
		}
		// With the samples zeroed, every pixel stays white only if the samples are refilled across
		// the full 40-pixel width that the brush paints.
		for (int p : pixels())
			assertEquals(-1, p);
	}

	@Test
	public void marchingAntsDrawASolidOutlineUnderEveryDashedOne() throws Exception {
		MarchingAntsPanel ants = new MarchingAntsPanel(frame, 0, 0, 0, 0);
		BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
		// The panel is built with zero bounds, and its graphics are pointed at an offscreen image
		// so that paintAreas draws there.
		ants.graphics = image.createGraphics();
		java.util.Vector list = (java.util.Vector) field(ants, "areas");
		list.add(new Area(new java.awt.Rectangle(10, 10, 30, 30)));
		list.add(new Area(new java.awt.Rectangle(60, 10, 30, 30)));
		ants.paintAreas();
		for (int x0 : new int[] { 10, 60 }) {
			int black = 0;
			for (int x = x0; x < x0 + 30; x++)
				if (image.getRGB(x, 10) == Color.black.getRGB())
					black++;
			// Each square needs more than five black pixels along its top edge, so the second area
			// must be drawn like the first.
			assertTrue("area at " + x0, black > 5);
		}
	}

	@Test
	public void helpersUseTheSizeAngleAndRatioTheyAreGiven() {
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.fillRect(0, 0, 200, 200);
		ContourTracer.clearArea(g, 150, 150);
		// Clearing 150 by 150 from the top left makes (120,120) fully transparent but leaves
		// (160,160) opaque white.
		assertEquals(0, image.getRGB(120, 120));
		assertEquals(-1, image.getRGB(160, 160));
		PolarVector v = new PolarVector(0, 0);
		// A full turn must give the unit vector (1,0) within 1e-9.
		v.setAngle(2 * Math.PI);
		assertEquals(1, v.x, 1e-9);
		assertEquals(0, v.y, 1e-9);
		MemoryMonitor.applyThreshold(0.5);
		// The threshold is half of the pool's maximum; the next line sets it back to 0.8.
		assertEquals((long) (MemoryMonitor.tenuredPool.getUsage().getMax() * 0.5),
				MemoryMonitor.tenuredPool.getUsageThreshold());
		MemoryMonitor.applyThreshold(0.8);
		assertEquals("HSLColor[h=0.0,s=0.0,l=0.0,alpha=0.0]", new HSLColor().toString());
	}

	@Test
	public void brushStrokeStaysInsideTheSelectionAndIsOneUndoStep() throws Exception {
		// The white band covers the right half, x 40 to 79, so the smudge has an edge to move
		// across.
		openWhiteOnBlack("smudge.png", 40, 0, 40, 60);
		int[] before = pixels();
		drag(1, 20, 10, 60, 30);
		drag(7, 30, 20, 50, 20);
		int[] after = pixels();
		int inside = 0;
		for (int y = 0; y < 60; y++)
			for (int x = 0; x < 80; x++)
				if (before[y * 80 + x] != after[y * 80 + x]) {
					assertTrue(x + "," + y, x >= 20 && x < 60 && y >= 10 && y < 30);
					int nearest = Math.max(30, Math.min(50, x)); // the round 20-pixel brush ran from (30,20) to (50,20)
					// 121 is 11 squared: the brush radius of 10 plus one pixel of slack around the
					// segment.
					assertTrue(x + "," + y, (x - nearest) * (x - nearest) + (y - 20) * (y - 20) <= 121);
					inside++;
				}
		assertTrue(inside > 0);
		// A single undo must remove the whole stroke.
		SwingUtilities.invokeAndWait(() -> frame.canvasView.undo());
		assertArrayEquals(before, pixels());
	}

	@Test
	public void eachSizedToolKeepsItsOwnBrushSize() throws Exception {
		open(picture(80, 60), "sizes.png");
		javax.swing.JSpinner spinner = (javax.swing.JSpinner) field("sizeSpinner");
		SwingUtilities.invokeAndWait(() -> {
			// Tool 7 is given 33, then tool 5 is chosen; the spinner must show the 20 kept for
			// tool 5 and not carry 33 over.
			frame.onMenuAction(0, 7);
			spinner.setValue(33);
			frame.onMenuAction(0, 5);
		});
		assertEquals(20, spinner.getValue());
		drag(7, 30, 30, 30, 30);
		// The canvas must use the size kept for the tool chosen by the drag.
		assertEquals(33, frame.canvasView.brushSize);
		drag(5, 30, 30, 30, 30);
		assertEquals(20, frame.canvasView.brushSize);
	}
}
