/*
 * Shared images, drawing surfaces and buffers of the editor. Layer 0 is the working image, layer 1
 * the copy that effects and brushes work on, layer 2 the image as loaded; loadImage in PhotoCanvas
 * fills the layers and the pixel buffers.
 */
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public interface Assets {
	BufferedImage[] layerImages = new BufferedImage[3];
	Graphics2D[] layerGraphics = new Graphics2D[3];
	Composite[] composites = new Composite[1];

	/** Image-sized pixel buffers: [0] history and effects, [1] tracing and effects. */
	int[][] rgbBuffers = new int[2][];
	/** [0] the image before the last edit, [1] the result kept for the mask brush. */
	int[][] rgbSnapshots = new int[2][];
	/** Gradient magnitudes: [0] effect preview, [1] image, each one value per pixel. */
	double[][] magnitudeBuffers = new double[3][];
	/** Colours sampled under the smudge brush, one per brush pixel. */
	double[][] redSamples = new double[100][100];
	double[][] greenSamples = new double[100][100];
	double[][] blueSamples = new double[100][100];

	/** Holds the texture cut from a tile or file at its top left, and serves as brush scratch; its
	 * alpha lets a round brush patch leave the corners of its square untouched. */
	BufferedImage scratchImage = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
	Graphics2D scratchGraphics = scratchImage.createGraphics();
	BufferedImage[] textureTiles = new BufferedImage[40];

	/** Stamp image, fitted into maxCanvasSize. */
	BufferedImage previewImage = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
	Graphics2D previewGraphics = previewImage.createGraphics();

	/** [0] the default colour palette; the custom one is drawn into customPaletteImage. */
	BufferedImage[] paletteImages = new BufferedImage[1];
	BufferedImage customPaletteImage = new BufferedImage(230, 20, BufferedImage.TYPE_INT_RGB);
	Graphics2D paletteGraphics = customPaletteImage.createGraphics();

	/** Flat structuring elements of sizes 3, 5, 7, 9 and 11 for erosion and dilation. */
	int[][][] structuringElements = { new int[3][3], new int[5][5], new int[7][7], new int[9][9],
			new int[11][11] };
}
