/*
 * Shared images, drawing surfaces and buffers of the editor. Layer 0 is the working image, layer 1
 * the copy that effects and brushes work on, layer 2 the image as loaded; loadImage in PhotoCanvas
 * fills the layers and the pixel buffers. Where the classes read one thing under two names, the
 * second name is the same object.
 */
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

public interface Assets {
	BufferedImage[] layerImages = new BufferedImage[3];
	BufferedImage[] layers = layerImages;
	BufferedImage[] sourceImages = layerImages;
	Graphics2D[] layerGraphics = new Graphics2D[3];
	Composite[] composites = new Composite[1];

	/** Image-sized pixel buffers: [0] history and effects, [1] tracing and effects. */
	int[][] rgbBuffers = new int[2][];
	int[][] assetData = rgbBuffers;
	/** [0] the image before the last edit, [1] the result kept for the mask brush. */
	int[][] rgbSnapshots = new int[2][];
	int[][] pixelBuffers = rgbSnapshots;
	/** Gradient magnitudes: [0] effect preview, [1] image, each one value per pixel. */
	double[][] depthBuffers = new double[3][];
	double[][] valueBuffers = depthBuffers;
	double[][] magnitudeBuffers = depthBuffers;
	/** Colours sampled under the smudge brush, one per brush pixel. */
	double[][] redSamples = new double[100][100];
	double[][] greenSamples = new double[100][100];
	double[][] blueSamples = new double[100][100];

	/** Holds the texture cut from a tile or file at its top left, and serves as brush scratch; its
	 * alpha lets a round brush patch leave the corners of its square untouched. */
	BufferedImage scratchImage = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
	Graphics2D scratchGraphics = scratchImage.createGraphics();
	BufferedImage sourceImage = scratchImage;
	Graphics2D canvasGraphics = scratchGraphics;
	BufferedImage brushImage = scratchImage;
	BufferedImage[] textureTiles = new BufferedImage[40];
	BufferedImage[] tileImages = textureTiles;

	/** Stamp image, fitted into maxCanvasSize. */
	BufferedImage previewImage = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
	Graphics2D previewGraphics = previewImage.createGraphics();

	/** [0] the default colour palette; the custom one is drawn into customPaletteImage. */
	BufferedImage[] swatchImages = new BufferedImage[1];
	BufferedImage[] paletteImages = swatchImages;
	BufferedImage[] gradientImages = swatchImages;
	BufferedImage[] STROKES = swatchImages;
	BufferedImage customPaletteImage = new BufferedImage(230, 20, BufferedImage.TYPE_INT_RGB);
	BufferedImage defaultGradient = customPaletteImage;
	BufferedImage STROKES_LARGE = customPaletteImage;
	Graphics2D paletteGraphics = customPaletteImage.createGraphics();

	/** Flat structuring elements of sizes 3, 5, 7, 9 and 11 for erosion and dilation. */
	int[][][] structuringElements = { new int[3][3], new int[5][5], new int[7][7], new int[9][9],
			new int[11][11] };
	Vector shapes = EditorSettings.pending;
}
