import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * Every member is static, so all filters share the fields below: the mode, the cancel flag and the
 * scratch tables and buffers.
 */
public final class ImageEffects extends ColorBlend implements Assets, PixelOperation {

  /**
   * 3x3 sharpening kernel whose weights sum to 1 (nine minus eight ones), so flat areas keep their
   * value while differences from the neighbours are amplified; softenErode passes it to convolve.
   */
  private static float[] sharpenKernel = {
                                        -1, -1, -1,
                                        -1,  9, -1,
                                        -1, -1, -1,
                                      };
  /**
   * 5x5 kernel used by enhanceEdges: sixteen outer -1s, eight inner 2s and a centre 10 sum to 10,
   * so a divisor of 10 leaves flat areas unchanged and smaller divisors brighten them.
   */
  private static float[] edgeKernel = {
                                         -1, -1, -1, -1, -1,
                                         -1,  2,  2,  2, -1,
                                         -1,  2, 10,  2, -1,
                                         -1,  2,  2,  2, -1,
                                         -1, -1, -1, -1, -1,
                                      };
  /**
   * Emboss kernel used by embossDodge; its weights sum to 0, so a flat area gives 0 and, after the
   * +128 offset applied there, mid grey.
   */
  private static float[] embossKernel = {
                                       -1, -1,  0,
                                       -1,  0,  1,
                                        0,  1,  1
                                       };

  /**
   * Start and end times in milliseconds written by blurRows: index 0 before the pass and index 1
   * after it.
   */
  private static long[] timings                        = new long[2];
  /**
   * Three 256-entry lookup tables filled once in the static initialiser below.
   */
  private static int[][] colorTables                   = new int[3][256];
  /**
   * Created on first use by paintStrokes with field method 0 and reused on later calls; its width,
   * height and maxMagnitude fields are overwritten on each such call.
   */
  private static VectorUtil gradientField;
  private static int[] gammaTable;
  /**
   * 3x3 weight matrix that embossAngle rewrites at the start of every call before using it.
   */
  private static double[][] rotationMatrix;
  private static int histogramSize;
  /**
   * Per-channel histograms (red, green, blue) of histogramSize bins each, cleared and refilled by
   * every equalizeChannels call.
   */
  private static int[][] histograms;
  // 1: long operations may be cancelled, 2: only a centred circle is kept
  private static int mode;
  /**
   * Set from outside through setCancelled; a checkpoint that sees it while mode is 1 clears it
   * again, so each request is consumed by the first checkpoint that sees it.
   */
  private static boolean cancelled;

  static {
    // Table 0 keeps the top three bits of i, table 1 bits 2 to 4 moved up by three, table 2 the
    // low two bits moved up by six, each added to a fixed base; for i = 0xff all three entries
    // come out as 0xff.
    for (int i = 0; i < 256; i++) {
      colorTables[0][i] = 0x001f + (i & 0xe0);
      colorTables[1][i] = 0x001f + ((i & 0x1c) << 3);
      colorTables[2][i] = 0x003f + ((i & 0x03) << 6);
    }

    gammaTable = new int[256];

    // Levels above 127 are lowered by 40 and levels up to 127 raised by 40 with a ceiling of 127:
    // 200 becomes 160, 50 becomes 90 and 100 becomes 127.
    for (int i = 0; i < 255; i++) {
      if (i > 127)
        gammaTable[i] = i - 40;
      else {
        gammaTable[i] = i + 40;
        if (gammaTable[i] > 127)
          gammaTable[i] = 127;
      }
    }

    rotationMatrix = new double[3][3];
    histogramSize = 256;
    histograms = new int[3][histogramSize];
    int[][] sobelX = {{-1, 0, 1}, {-2, 0, 2}, {-1, 0, 1}};
    int[][] sobelY = {{1, 2, 1}, {0, 0, 0}, {-1, -2, -1}};
    // Cancellation is active by default and no cancel is pending.
    mode = 1;
    cancelled = false;
  }

  /**
   * Requests or withdraws a stop; the flag is read only at the filters' checkpoints and only acted
   * on while mode is 1.
   */
  public static void setCancelled(boolean cancel) {
    cancelled = cancel;
  }

  // true when (x, y) lies inside the circle of the given radius centred at (radius, radius)
  private static boolean insideCircle(int x, int y, int radius) {
    int dx = Math.abs(x - radius);
    int dy = Math.abs(y - radius);
    // With radius 50 the centre is (50, 50): the point (85, 50) gives 35 * 35 = 1225, within 2500
    // and inside, while (0, 0) gives 5000 and lies outside.
    return dx * dx + dy * dy <= radius * radius;
  }

  /**
   * Only the values 1 and 2 have an effect in this class; any other value turns off both the
   * cancel checkpoints and the circular mask.
   */
  protected static void setMode(int newMode) {
    mode = newMode;
  }

  /**
   * Euclidean distance over all four channels including alpha; the squared sum is divided by 4 in
   * integer arithmetic before the square root and rounded up, so the result lies in 0..255, and
   * 255 requires every channel to differ by 255.
   */
  public static int colorDistance(int c1, int c2) {
    int d = 0;
    int dr = ((c1 >>> 16) & 0xff) - ((c2 >>> 16) & 0xff);
    d += dr * dr;
    int dg = ((c1 >>> 8) & 0xff) - ((c2 >>> 8) & 0xff);
    d += dg * dg;
    int db = (c1 & 0xff) - (c2 & 0xff);
    d += db * db;
    int da = ((c1 & 0xff000000) >>> 24) - ((c2 & 0xff000000) >>> 24);
    d += da * da;
    // Opaque black against opaque white: three squared differences of 65025 give 195075, divided
    // by 4 that is 48768, whose square root 220.83 rounds up to 221.
    return (int) Math.ceil(Math.sqrt(d / 4));
  }

  // stretches the grey levels so that the given percentage of pixels is clipped at each end
  protected static BufferedImage normalize(BufferedImage src, int percent) {
    // A percent of 0 returns the image untouched; otherwise the image is rewritten in place.
    if (percent == 0)
      return src;
    int count = 0;
    int width = src.getWidth(null);
    int height = src.getHeight(null);
    int[] histogram = new int[256];
    int[] lut = new int[256];
    // Number of pixels that may be clipped at each end; a 100x100 image with percent 1 allows 100.
    int areaLimit = percent * width * height / 100;

    // Grey-level histogram: each pixel's grayscale value goes through clampChannel with limit 255
    // to pick one of 256 bins.
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++)
        histogram[clampChannel(grayscale(src.getRGB(x, y)), 255)]++;

    int minCutoff;
    // Walks up from bin 0 adding counts until the running total exceeds areaLimit; that bin
    // becomes the low cutoff. With a limit of 100, ten bins of 10 pixels (total exactly 100)
    // followed by bin 10 holding 50, the total first exceeds the limit at bin 10, so minCutoff is
    // 10.
    for (minCutoff = 0; minCutoff < 256 && (count += histogram[minCutoff]) <= areaLimit; minCutoff++) {
    }
    int highCount = 0;
    int maxCutoff;
    // The same walk from bin 255 downwards gives the high cutoff.
    for (maxCutoff = 255; maxCutoff >= 0 && (highCount += histogram[maxCutoff]) <= areaLimit; maxCutoff--) {
    }

    // When both walks stop on the same bin, clipping is dropped and the cutoffs fall back to the
    // darkest and the brightest bins that hold any pixel.
    if (minCutoff == maxCutoff) {
      count = 0;
      for (minCutoff = 0; minCutoff < 256 && (count += histogram[minCutoff]) <= 0; minCutoff++) {
      }
      highCount = 0;
      for (maxCutoff = 255; maxCutoff != 0 && (highCount += histogram[maxCutoff]) <= 0; maxCutoff--) {
      }
      // A single occupied grey level leaves no range to stretch, so the image comes back
      // unchanged.
      if (minCutoff == maxCutoff)
        return src;
    }

    // Levels below minCutoff map to 0, levels above maxCutoff to 255, and the range between is
    // stretched linearly onto 0..254; with cutoffs 10 and 200, level 105 maps to 254 * 95 / 190 =
    // 127.
    for (int i = 0; i < 256; i++) {
      if (i < minCutoff)
        lut[i] = 0;
      else if (i > maxCutoff)
        lut[i] = 255;
      else
        lut[i] = 254 * (i - minCutoff) / (maxCutoff - minCutoff);
    }

    for (int y = 0; y < height; y++) {
      // Rows written before a cancel stay changed, since the image is edited in place; the same
      // holds for every filter with this checkpoint.
      if (mode == 1 && cancelled) {
        cancelled = false;
        return src;
      }
      for (int x = 0; x < width; x++) {
        // The circle has radius width / 2 and centre (width / 2, width / 2), so for a non-square
        // image its centre row is width / 2 rather than height / 2; pixels outside it are set to
        // 0.
        if (mode == 2 && !insideCircle(x, y, width / 2)) {
          src.setRGB(x, y, 0);
        } else {
          int rgb = src.getRGB(x, y);
          // Only pixels that pass hasAlpha are remapped; each colour channel is looked up on its
          // own in the table built from grey levels, and composeArgb builds the new pixel from the
          // original one and the three new channels.
          if (hasAlpha(rgb)) {
            int r = lut[(rgb >>> 16) & 0xff];
            int g = lut[(rgb >>> 8) & 0xff];
            int b = lut[rgb & 0xff];
            src.setRGB(x, y, composeArgb(rgb, clampChannel(r, 255), clampChannel(g, 255), clampChannel(b, 255)));
          }
        }
      }
    }

    return src;
  }

  // histogram equalisation per channel, each scaled by its own factor
  protected static BufferedImage equalizeChannels(BufferedImage src, int r, int g, int b) {
    // Factors of 0 for all three channels return the image untouched; a factor of 0 or below
    // leaves just that channel as it is.
    if (r == 0 && g == 0 && b == 0)
      return src;
    int width = src.getWidth(null);
    int height = src.getHeight(null);

    // The histograms are static, so they are cleared before counting; counting finishes before any
    // pixel is rewritten, so they describe the image as it came in.
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < histogramSize; j++)
        histograms[i][j] = 0;
    }

    // Counting runs column by column, which gives the same totals as row order.
    for (int x = 0; x < width; x++)
      for (int y = 0; y < height; y++) {
        int rgb = src.getRGB(x, y);
        histograms[0][(rgb >>> 16) & 0xff]++;
        histograms[1][(rgb >>> 8) & 0xff]++;
        histograms[2][rgb & 0xff]++;
      }

    // Float so the per-bin fractions below are not truncated to 0 by integer division.
    float pixelCount = width * height;
    for (int y = 0; y < height; y++) {
      if (mode == 1 && cancelled) {
        cancelled = false;
        return src;
      }
      for (int x = 0; x < width; x++) {
        if (mode == 2 && !insideCircle(x, y, width / 2)) {
          src.setRGB(x, y, 0);
        } else {
          int rgb = src.getRGB(x, y);
          int red = (rgb >>> 16) & 0xff;
          int green = (rgb >>> 8) & 0xff;
          int blue = rgb & 0xff;
          float cumBlue = 0, cumGreen = 0, cumRed = 0;

          // The share of pixels whose red is at or below this pixel's red is summed from bin 0 on
          // every pixel, then scaled by the factor; if 40% of the pixels have red up to 100 and
          // the factor is 255, red 100 becomes 102.
          if (r > 0) {
            for (int i = 0; i <= red; i++) {
              cumRed += histograms[0][i] / pixelCount;
            }
            red = clampChannel((int) (cumRed * r), 255);
          }

          if (g > 0) {
            for (int i = 0; i <= green; i++) {
              cumGreen += histograms[1][i] / pixelCount;
            }
            green = clampChannel((int) (cumGreen * g), 255);
          }

          if (b > 0) {
            for (int i = 0; i <= blue; i++) {
              cumBlue += histograms[2][i] / pixelCount;
            }
            blue = clampChannel((int) (cumBlue * b), 255);
          }

          src.setRGB(x, y, composeArgb(rgb, red, green, blue));
        }
      }
    }
    return src;
  }

  // scales each RGB channel by a percentage
  protected static BufferedImage scaleRgb(BufferedImage src, float redPercent, float greenPercent, float bluePercent) {
    // A percentage p multiplies its channel by 1 + p / 100, so red 200 with 20 becomes 240 and
    // with -50 becomes 100; results pass through clampChannel with limit 255, and the original
    // alpha is handed to the Color constructor so it is kept.
    int width = src.getWidth(null);
    int height = src.getHeight(null);

    for (int y = 0; y < height; y++) {
      if (mode == 1 && cancelled) {
        cancelled = false;
        return src;
      }
      for (int x = 0; x < width; x++) {
        if (mode == 2 && !insideCircle(x, y, width / 2)) {
          src.setRGB(x, y, 0);
        } else {
          int rgb = src.getRGB(x, y);
          int r = (rgb >>> 16) & 0xff;
          int g = (rgb >>> 8) & 0xff;
          int b = rgb & 0xff;
          int a = (rgb & 0xff000000) >>> 24;
          r = (int) (r * (1.0F + redPercent / 100.0F));
          g = (int) (g * (1.0F + greenPercent / 100.0F));
          b = (int) (b * (1.0F + bluePercent / 100.0F));

          r = clampChannel(r, 255);
          g = clampChannel(g, 255);
          b = clampChannel(b, 255);
          src.setRGB(x, y, new Color(r, g, b, a).getRGB());
        }
      }
    }
    return src;
  }

  // shifts hue, saturation and brightness
  protected static BufferedImage adjustHsb(BufferedImage src, float hue, float saturation, float brightness) {
    // Each argument is divided by 10 and added to its HSB component, so a hue of 2 shifts the hue
    // by 0.2; each sum then passes through clampUnit with limit 1.0.
    int width = src.getWidth(null);
    int height = src.getHeight(null);

    // One array is reused for every pixel; RGBtoHSB fills and returns it.
    float[] hsb = new float[3];
    for (int y = 0; y < height; y++) {
      if (mode == 1 && cancelled) {
        cancelled = false;
        return src;
      }
      for (int x = 0; x < width; x++) {
        if (mode == 2 && !insideCircle(x, y, width / 2)) {
          src.setRGB(x, y, 0);
        } else {
          int rgb = src.getRGB(x, y);
          int r = (rgb >>> 16) & 0xff;
          int g = (rgb >>> 8) & 0xff;
          int b = rgb & 0xff;
          hsb = Color.RGBtoHSB(r, g, b, hsb);
          hsb[0] = clampUnit(hsb[0] + hue / 10.0F, 1.0F);
          hsb[1] = clampUnit(hsb[1] + saturation / 10.0F, 1.0F);
          hsb[2] = clampUnit(hsb[2] + brightness / 10.0F, 1.0F);
          // getHSBColor builds an opaque Color, so the pixel's original alpha is replaced by 255.
          src.setRGB(x, y, Color.getHSBColor(hsb[0], hsb[1], hsb[2]).getRGB());
        }
      }
    }
    return src;
  }

  // raises red and lowers blue by the same amount
  protected static BufferedImage adjustWarmth(BufferedImage src, int amount) {
    // An amount of 0 returns the image untouched.
    if (amount == 0)
      return src;

    int width = src.getWidth(null);
    int height = src.getHeight(null);
    for (int y = 0; y < height; y++) {
      if (mode == 1 && cancelled) {
        cancelled = false;
        return src;
      }
      for (int x = 0; x < width; x++) {
        if (mode == 2 && !insideCircle(x, y, width / 2)) {
          src.setRGB(x, y, 0);
        } else {
          int rgb = src.getRGB(x, y);
          // Red rises and blue falls by the same amount while green stays: amount 30 turns (100,
          // 100, 100) into (130, 100, 70), and a negative amount shifts the other way.
          int red = ((rgb >>> 16) & 0xff) + amount;
          int green = (rgb >>> 8) & 0xff;
          int blue = (rgb & 0xff) - amount;
          src.setRGB(x, y, composeArgb(rgb, clampChannel(red, 255), green, clampChannel(blue, 255)));
        }
      }
    }
    return src;
  }

  // rotates the chroma of each pixel around the luma axis by the given angle in degrees
  protected static BufferedImage rotateHue(BufferedImage src, int angle) {
    // An angle of 0 returns the image untouched; otherwise every pixel is rotated in place.
    if (angle == 0)
      return src;

    int width = src.getWidth(null);
    int height = src.getHeight(null);
    double theta = Math.PI * angle / 180.0;
    // Sine and cosine as fixed-point numbers scaled by 256 so the per-pixel work stays in ints; at
    // 90 degrees sin is 256 and cos truncates to 0.
    int sin = (int) (256.0 * Math.sin(theta));
    int cos = (int) (256.0 * Math.cos(theta));

    for (int y = 0; y < height; y++) {
      if (mode == 1 && cancelled) {
        cancelled = false;
        return src;
      }
      for (int x = 0; x < width; x++) {
        if (mode == 2 && !insideCircle(x, y, width / 2)) {
          src.setRGB(x, y, 0);
        } else {
          int rgb = src.getRGB(x, y);
          int r = (rgb >>> 16) & 0xff;
          int g = (rgb >>> 8) & 0xff;
          int b = rgb & 0xff;

          // Red and blue differences from luma, with luma weights of 30, 59 and 11 per hundred; a
          // grey pixel such as (100, 100, 100) gives both differences 0 and comes out unchanged at
          // any angle.
          int redDiff = (r * 70 - g * 59 - b * 11) / 100;
          int blueDiff = (r * -30 - g * 59 + b * 89) / 100;
          int luma = (r * 30 + g * 59 + b * 11) / 100;
          // Rotates the pair of differences by the angle and divides by 256 to undo the
          // fixed-point scale; at 90 degrees the new red difference is the old blue one and the
          // new blue difference is minus the old red one.
          int newRedDiff = (sin * blueDiff + cos * redDiff) / 256;
          int newBlueDiff = (cos * blueDiff - sin * redDiff) / 256;
          // The green difference is solved from the other two so that the 30/59/11 weighted sum of
          // the three differences stays near zero, which keeps each pixel's luma.
          int greenDiff = (newRedDiff * -51 - newBlueDiff * 19) / 100;

          src.setRGB(x, y, composeArgb(rgb, clampChannel(luma + newRedDiff, 255),
                                       clampChannel(luma + greenDiff, 255),
                                       clampChannel(luma + newBlueDiff, 255)));
        }
      }
    }
    return src;
  }

  // gamma correction with one gamma per channel, given in tenths
  protected static BufferedImage applyGamma(BufferedImage src, int red, int green, int blue) {
    int width = src.getWidth(null);
    int height = src.getHeight(null);
    // Tenths become the gamma: 25 becomes 2.5, and 5 becomes 0.5.
    double redGamma = red / 10.0;
    double greenGamma = green / 10.0;
    double blueGamma = blue / 10.0;

    int[] redTable = new int[256];
    int[] grnTable = new int[256];
    int[] bluTable = new int[256];

    // Each entry is 255 * (i / 255)^(1 / gamma), rounded and capped at 255; with gamma 2, level 64
    // maps to 128.
    for (int i = 0; i < 256; i++) {
      redTable[i] = Math.min(255, (int) (255.0 * Math.pow(i / 255.0F, 1.0F / redGamma) + 0.5));
      grnTable[i] = Math.min(255, (int) (255.0 * Math.pow(i / 255.0F, 1.0F / greenGamma) + 0.5));
      bluTable[i] = Math.min(255, (int) (255.0 * Math.pow(i / 255.0F, 1.0F / blueGamma) + 0.5));
    }

    for (int y = 0; y < height; y++) {
      if (mode == 1 && cancelled) {
        cancelled = false;
        return src;
      }
      for (int x = 0; x < width; x++) {
        if (mode == 2 && !insideCircle(x, y, width / 2)) {
          src.setRGB(x, y, 0);
        } else {
          int val = src.getRGB(x, y);
          int r = (val >>> 16) & 0xff;
          int g = (val >>> 8) & 0xff;
          int b = val & 0xff;
          // A channel whose gamma is below 0.2 (argument below 2) is copied unchanged, and gamma 1
          // gives an identity table.
          if (redGamma >= 0.2) {
            r = redTable[r];
          }
          if (greenGamma >= 0.2) {
            g = grnTable[g];
          }
          if (blueGamma >= 0.2) {
            b = bluTable[b];
          }
          src.setRGB(x, y, composeArgb(val, clampChannel(r, 255), clampChannel(g, 255), clampChannel(b, 255)));
        }
      }
    }

    return src;
  }

  // replaces each pixel by its luminance tinted with the given colour
  protected static BufferedImage colorize(BufferedImage src, int red, int green, int blue) {
    int width = src.getWidth(null);
    int height = src.getHeight(null);

    for (int y = 0; y < height; y++) {
      if (mode == 1 && cancelled) {
        cancelled = false;
        return src;
      }
      for (int x = 0; x < width; x++) {
        if (mode == 2 && !insideCircle(x, y, width / 2)) {
          src.setRGB(x, y, 0);
        } else {
          int rgb = src.getRGB(x, y);
          int r = (rgb >>> 16) & 0xff;
          int g = (rgb >>> 8) & 0xff;
          // Luma from weights that sum to about 1, so it stays within 0..255.
          double luma = 0.298912 * r + 0.586611 * g + 0.114478 * (rgb & 0xff);
          // Each output channel is luma scaled by the tint channel over 255; a grey 200 pixel with
          // tint (255, 128, 0) becomes (200, 100, 0).
          int newRed = (int) (luma * red / 255.0);
          int newGreen = (int) (luma * green / 255.0);
          int newBlue = (int) (luma * blue / 255.0);
          src.setRGB(x, y, composeArgb(rgb, clampChannel(newRed, 255), clampChannel(newGreen, 255),
                                       clampChannel(newBlue, 255)));
        }
      }
    }
    return src;
  }

  /**
   * Returns a value from min to max inclusive, for example 1..127 for (1, 127), using a new Random
   * on each call; nextInt throws IllegalArgumentException when max is below min.
   */
  private static int randomInRange(int min, int max) {
    Random random = new Random();
    return random.nextInt(max - min + 1) + min;
  }

  /**
   * Blurs the image in place with a square box of side 2 * radius + 1; pixels and buffer must each
   * hold at least width * height entries, and buffer is left holding the intermediate pass.
   */
  static BufferedImage boxBlur(BufferedImage image, int[] pixels, int[] buffer, int radius) {
    int width = image.getWidth();
    int height = image.getHeight();
    image.getRGB(0, 0, width, height, pixels, 0, width);
    // The first pass blurs the rows and writes its result transposed into buffer.
    boxBlurPass(pixels, buffer, width, height, radius);
    // A cancel here returns before anything is written back, so the image is unchanged.
    if (mode == 1 && cancelled) {
      cancelled = false;
      return image;
    }
    // Swapping width and height makes the second pass run along the original columns and transpose
    // again, leaving pixels in normal row order.
    boxBlurPass(buffer, pixels, height, width, radius);
    image.setRGB(0, 0, width, height, pixels, 0, width);
    return image;
  }

  // one horizontal box blur pass; the output is written transposed
  private static void boxBlurPass(int[] in, int[] out, int width, int height, int radius) {
    // Running-sum box blur along each row of in, which is width by height; output pixel (x, y)
    // goes to index x * height + y, the transposed image. Alpha and the three colour channels are
    // summed separately.
    int diameter = (radius << 1) + 1;
    int span = radius + 1;
    int inIndex = 0;
    // Maps a channel sum to its average; a sum is at most 255 * diameter, below the table size
    // diameter * 256. With radius 2, a sum of 1000 maps to 200.
    int[] divide = new int[diameter * 256];
    for (int i = 0; i < divide.length; i++) {
      divide[i] = i / diameter;
    }
    // Offsets 0..radius that seed each row's window, clamped to width - 1 when the radius reaches
    // past the end of the row.
    int[] edge = new int[span];
    if (radius < width) {
      for (int i = 0; i < edge.length; i++) {
        edge[i] = i;
      }
    } else {
      for (int i = 0; i < width; i++) {
        edge[i] = i;
      }
      for (int i = width; i < edge.length; i++) {
        edge[i] = width - 1;
      }
    }
    for (int y = 0; y < height; y++) {
      int outIndex = y;
      // The window for x = 0 covers -radius..radius and its left half lies outside the row, so the
      // first pixel is counted radius + 1 times before offsets 1..radius are added.
      int first = in[inIndex];
      int a = span * (first >>> 24);
      int r = span * (first >> 16 & 0xff);
      int g = span * (first >> 8 & 0xff);
      int b = span * (first & 0xff);
      for (int i = 1; i <= radius; i++) {
        int rgb = in[inIndex + edge[i]];
        a += rgb >>> 24;
        r += rgb >> 16 & 0xff;
        g += rgb >> 8 & 0xff;
        b += rgb & 0xff;
      }
      for (int x = 0; x < width; x++) {
        // Writes the current window's averages, then slides the window one step by adding the
        // pixel at x + radius + 1 and removing the one at x - radius, both clamped to the row.
        out[outIndex] = divide[a] << 24 | divide[r] << 16 | divide[g] << 8 | divide[b];
        // Stepping by height moves one row down in the transposed output.
        outIndex += height;
        int next = x + span;
        if (next >= width) {
          next = width - 1;
        }
        int prev = x - radius;
        if (prev < 0) {
          prev = 0;
        }
        int nextRgb = in[inIndex + next];
        int prevRgb = in[inIndex + prev];
        a += (nextRgb >>> 24) - (prevRgb >>> 24);
        r += (nextRgb >> 16 & 0xff) - (prevRgb >> 16 & 0xff);
        g += (nextRgb >> 8 & 0xff) - (prevRgb >> 8 & 0xff);
        b += (nextRgb & 0xff) - (prevRgb & 0xff);
      }
      inIndex += width;
    }
  }

  // horizontal 5-pixel box blur
  private static BufferedImage blurRows(BufferedImage image, int radius, int[] pixels) {
    // Averages each row over offsets -2..2 and writes the result straight into the image.
    int width = image.getWidth(null);
    int height = image.getHeight(null);

    timings[0] = System.currentTimeMillis();

    // Averages for sums of five channel values; 5 * 256 entries cover the largest possible sum of
    // 1275.
    int[] divide = new int[1280];
    for (int i = 0; i < 1280; i++)
      divide[i] = i / 5;

    // Rows are read from this copy while the image is overwritten, so blurred values never enter
    // later windows.
    image.getRGB(0, 0, width, height, pixels, 0, width);

    for (int y = 0; y < height; y++) {
      int index = y * width;
      int a = 0, r = 0, g = 0, b = 0;
      // Seeds the window for x = 0 with offsets clamped into the row, so the first pixel is
      // counted three times.
      for (int i = -2; i <= 2; i++) {
        int lastIndex = width - 1;
        int rgb = pixels[index + (i < 0 ? 0 : i > lastIndex ? lastIndex : i)];
        a += rgb >>> 24;
        r += rgb >> 16 & 0xff;
        g += rgb >> 8 & 0xff;
        b += rgb & 0xff;
      }
      for (int x = 0; x < width; x++) {
        image.setRGB(x, y, divide[a] << 24 | divide[r] << 16 | divide[g] << 8 | divide[b]);

        // Slides the window: adds the pixel at x + 3 and drops the one at x - 2, both clamped to
        // the row.
        int index1 = x + 2 + 1;
        if (index1 > width - 1)
          index1 = width - 1;
        int index2 = x - 2;
        if (index2 < 0)
          index2 = 0;
        int rgb1 = pixels[index + index1];
        int rgb2 = pixels[index + index2];

        a += (rgb1 >>> 24) - (rgb2 >>> 24);
        // The shift binds more loosely than the minus, so the difference of the masked values is
        // shifted; that difference is a multiple of 65536, so the arithmetic shift yields the
        // exact signed red difference. Green works the same way with 256.
        r += (rgb1 & 0x00ff0000) - (rgb2 & 0x00ff0000) >> 16;
        g += (rgb1 & 0x0000ff00) - (rgb2 & 0x0000ff00) >> 8;
        b += (rgb1 & 0x000000ff) - (rgb2 & 0x000000ff);
      }
    }

    timings[1] = System.currentTimeMillis();
    return image;
  }

  // scales the HSB brightness after a contrast factor on the RGB values
  protected static BufferedImage adjustBrightnessContrast(BufferedImage image, float brightness, float contrast) {
    // Contrast multiplies each channel by (contrast + 100) / 100 before the HSB conversion, so 20
    // means times 1.2; brightness scales the HSB value by brightness / 50, so 50 keeps it and 75
    // multiplies it by 1.5.
    float[] hsb = {0.0F, 0.0F, 0.0F};
    int width = image.getWidth(null);
    int height = image.getHeight(null);
    float scale = 1.0F * (brightness / 50.0F);

    for (int y = 0; y < height; y++) {
      if (mode == 1 && cancelled) {
        cancelled = false;
        return image;
      }
      for (int x = 0; x < width; x++) {
        if (mode == 2 && !insideCircle(x, y, width / 2)) {
          image.setRGB(x, y, 0);
        } else {
          int rgb = image.getRGB(x, y);
          int r = (rgb >>> 16) & 0xff;
          int g = (rgb >>> 8) & 0xff;
          // Scaled channels may exceed 255; RGBtoHSB then reports a brightness above 1, which the
          // cap below brings back to 1.
          Color.RGBtoHSB((int) (r * (contrast + 100.0F) / 100.0F), (int) (g * (contrast + 100.0F) / 100.0F),
                         (int) ((rgb & 0xff) * (contrast + 100.0F) / 100.0F), hsb);
          float value = hsb[2] * scale;
          if (value > 1.0) {
            value = 1.0F;
          }
          int out = Color.HSBtoRGB(hsb[0], hsb[1], value);
          image.setRGB(x, y, composeArgb(rgb, clampChannel(out >>> 16 & 0xff, 255),
                                         clampChannel(out >>> 8 & 0xff, 255), clampChannel(out & 0xff, 255)));
        }
      }
    }
    return image;
  }

  // lightens the mask colours by the red channel of the image and writes them into the image
  private static BufferedImage screenBlend(BufferedImage image, int[] mask, int passes, boolean conditional) {
    // Lightens each mask colour according to the image's red channel and writes the result over
    // the image; mask must hold width * height colours in row order.
    int width = image.getWidth(null);
    int height = image.getHeight(null);

    for (int y = 0; y < height; y++) {
      if (mode == 1 && cancelled) {
        cancelled = false;
        return image;
      }
      int rowIndex = y * width;
      for (int x = 0; x < width; x++) {
        int maskColor = mask[rowIndex + x];
        int r = maskColor >>> 16 & 0xff;
        int g = maskColor >>> 8 & 0xff;
        int b = maskColor & 0xff;
        int imageRed = image.getRGB(x, y) >>> 16 & 0xff;

        // In conditional mode a pixel is lightened only when the image's red exceeds the mask
        // colour's channel average (3 * red > r + g + b); otherwise the mask colour is written as
        // it is. Without the condition every pixel is lightened.
        boolean apply = true;
        if (conditional) {
          apply = 3 * imageRed > r + g + b;
        }
        if (apply) {
          // Each pass feeds the previous result back through multiplyChannel, so the passes
          // compound.
          for (int i = 0; i < passes; i++) {
            r = multiplyChannel(r, r + multiplyChannel(2 * imageRed, 255 - r));
            g = multiplyChannel(g, g + multiplyChannel(2 * imageRed, 255 - g));
            b = multiplyChannel(b, b + multiplyChannel(2 * imageRed, 255 - b));
          }
          image.setRGB(x, y, composeRgb(clampChannel(r, 255), clampChannel(g, 255), clampChannel(b, 255)));
        }
        if (conditional && !apply) {
          image.setRGB(x, y, maskColor);
        }
      }
    }
    return image;
  }

  /**
   * Convolves with a size x size kernel, reading from pix (filled here from the image) and writing
   * back opaque colours, so each output uses only original values; pix must hold width * height
   * entries.
   */
  private static BufferedImage convolve(BufferedImage image, float[] matrix, int size, float divisor,
                                        float threshold, int[] pix, boolean alpha, int level) {
    int width = image.getWidth(null);
    int height = image.getHeight(null);
    // Offset of the kernel's first row and column from the centre pixel; Java integer division
    // gives -1 for size 3 and -2 for size 5.
    int half = -1 * size / 2;
    image.getRGB(0, 0, width, height, pix, 0, width);
    for (int y = 0; y < height; y++) {
      if (mode == 1 && cancelled) {
        cancelled = false;
        return image;
      }
      for (int x = 0; x < width; x++) {
        float sumR = 0, sumG = 0, sumB = 0;
        for (int i = 0; i < size; i++) {
          for (int j = 0; j < size; j++) {
            int sy = y + half + i;
            int sx = x + half + j;
            // Only neighbours inside the image are summed; all others add nothing.
            if (sx >= 0 && sx < width && sy >= 0 && sy < height) {
              sumR += matrix[i * size + j] * ((pix[sy * width + sx] >>> 16) & 0xff);
              sumG += matrix[i * size + j] * ((pix[sy * width + sx] >>> 8) & 0xff);
              sumB += matrix[i * size + j] * (pix[sy * width + sx] & 0xff);
            }
          }
        }
        // A divisor of 1 or less is not applied, so the weighted sum stays as it is.
        if (divisor > 1.0F) {
          sumR /= divisor;
          sumG /= divisor;
          sumB /= divisor;
        }
        int r = clampChannel((int) sumR, 255);
        int g = clampChannel((int) sumG, 255);
        int b = clampChannel((int) sumB, 255);
        // new Color(r, g, b) is opaque, so the alpha becomes 255.
        image.setRGB(x, y, new Color(r, g, b).getRGB());
      }
    }
    return image;
  }

  /**
   * Weighted channel sum whose weights add up to 1, so the result lies in 0..255.
   */
  private static double luminance(int rgb) {
    return 0.299 * (rgb >>> 16 & 0xff) + 0.587 * (rgb >>> 8 & 0xff) + 0.114 * (rgb & 0xff);
  }

  // emboss with a 3x3 kernel whose weights follow the given light angle in degrees
  public static BufferedImage embossAngle(BufferedImage image, int angle, int[] pixels) {
    // An angle of 0 returns the image untouched; pixels must hold width * height entries and
    // receives the original image, which the loop reads so results never feed back.
    if (angle == 0)
      return image;
    int width = image.getWidth();
    int height = image.getHeight();
    image.getRGB(0, 0, width, height, pixels, 0, width);
    // Degrees to radians; every kernel entry is the cosine of theta plus an offset fixed by its
    // position, and the centre weight is always 1. At 90 degrees the pixel above gets -1, the one
    // below +1, and the left and right neighbours 0.
    double theta = angle * 2.0 * Math.PI / 360.0;
    rotationMatrix[0][0] = Math.cos(theta + Math.PI / 4);
    rotationMatrix[0][1] = Math.cos(theta + Math.PI / 2);
    rotationMatrix[0][2] = Math.cos(theta + 2.356194490192345);
    rotationMatrix[1][0] = Math.cos(theta);
    rotationMatrix[1][1] = 1.0;
    rotationMatrix[1][2] = Math.cos(theta + Math.PI);
    rotationMatrix[2][0] = Math.cos(theta - Math.PI / 4);
    rotationMatrix[2][1] = Math.cos(theta - Math.PI / 2);
    rotationMatrix[2][2] = Math.cos(theta - 2.356194490192345);

    for (int y = 0; y < height; y++) {
      if (mode == 1 && cancelled) {
        cancelled = false;
        return image;
      }
      // On the first and last rows and columns the kernel window is trimmed so that no index falls
      // outside the image.
      int rowStart = 0;
      int rowEnd = 3;
      if (y == 0)
        rowStart = 1;
      if (y == height - 1)
        rowEnd = 2;
      for (int x = 0; x < width; x++) {
        int colStart = 0;
        int colEnd = 3;
        if (x == 0)
          colStart = 1;
        if (x == width - 1)
          colEnd = 2;
        double sumR = 0.0;
        double sumG = 0.0;
        double sumB = 0.0;
        for (int i = rowStart; i < rowEnd; i++) {
          for (int j = colStart; j < colEnd; j++) {
            double weight = rotationMatrix[i][j];
            int rgb = pixels[(y - 1 + i) * width + x - 1 + j];
            sumR += weight * (rgb >>> 16 & 0xff);
            sumG += weight * (rgb >>> 8 & 0xff);
            sumB += weight * (rgb & 0xff);
          }
        }
        int r = clampChannel((int) sumR, 255);
        int g = clampChannel((int) sumG, 255);
        int b = clampChannel((int) sumB, 255);
        image.setRGB(x, y, new Color(r, g, b).getRGB());
      }
    }
    return image;
  }

  // derives each vector's angle from one component of a colour space, chosen by channel
  private static void computeColorAngles(int[] pixels, int width, int height, PolarVector[] vectors, int channel) {
    new HSLColor();
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Each vector's position is its offset from the image centre, the centre coordinate minus
        // the pixel coordinate.
        vectors[y * width + x].setPosition(width / 2 - x, height / 2 - y);
      }
    }
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int rgb = pixels[y * width + x];
        int r = rgb >>> 16 & 0xff;
        int g = rgb >>> 8 & 0xff;
        int b = rgb & 0xff;
        double gray = r * 0.299 + g * 0.587 + b * 0.114;
        int[] lab = new int[3];
        float[] yiq = new float[3];
        float[] xyz = new float[3];
        float[] normalized = new float[3];
        float[] cmyk = new float[4];
        float[] lms = new float[3];

        // Every colour space below is computed for each pixel, though only the one picked by
        // channel sets the angle.
        lms[0] = r * 0.3811F + g * 0.5783F + b * 0.0402F;
        lms[1] = r * 0.1967F + g * 0.7244F + b * 0.0782F;
        lms[2] = r * 0.0241F + g * 0.1288F + b * 0.8444F;

        // sRGB to XYZ
        float red = r / 255.0F;
        float green = g / 255.0F;
        float blue = b / 255.0F;
        // Piecewise linearisation: channel values up to the 0.04045 threshold are divided
        // linearly, larger ones go through the 2.4 power curve; the 3x3 weights then give X, Y and
        // Z.
        float redLinear = red <= 0.04045 ? red / 12.0F : (float) Math.pow((red + 0.055) / 1.055, 2.4);
        float greenLinear = green <= 0.04045 ? green / 12.0F : (float) Math.pow((green + 0.055) / 1.055, 2.4);
        float blueLinear = blue <= 0.04045 ? blue / 12.0F : (float) Math.pow((blue + 0.055) / 1.055, 2.4);
        xyz[0] = (float) (0.412453 * redLinear + 0.35758 * greenLinear + 0.180423 * blueLinear);
        xyz[1] = (float) (0.212671 * redLinear + 0.71516 * greenLinear + 0.072169 * blueLinear);
        xyz[2] = (float) (0.019334 * redLinear + 0.119193 * greenLinear + 0.950227 * blueLinear);

        // sRGB to CIE L*a*b*
        float labRed = r / 255.0F;
        float labGreen = g / 255.0F;
        float labBlue = b / 255.0F;
        float labRedLinear = labRed <= 0.04045 ? labRed / 12.0F : (float) Math.pow((labRed + 0.055) / 1.055, 2.4);
        float labGreenLinear = labGreen <= 0.04045 ? labGreen / 12.0F
                                                   : (float) Math.pow((labGreen + 0.055) / 1.055, 2.4);
        float labBlueLinear = labBlue <= 0.04045 ? labBlue / 12.0F : (float) Math.pow((labBlue + 0.055) / 1.055, 2.4);
        float labX = (float) (0.412453 * labRedLinear + 0.35758 * labGreenLinear + 0.180423 * labBlueLinear);
        float labY = (float) (0.212671 * labRedLinear + 0.71516 * labGreenLinear + 0.072169 * labBlueLinear);
        float labZ = (float) (0.019334 * labRedLinear + 0.119193 * labGreenLinear + 0.950227 * labBlueLinear);
        // X and Z are divided by fixed reference values before the cube-root step; values at or
        // below the small threshold take the linear branch instead of the cube root.
        float relX = labX / 0.964221F;
        float relY = labY;
        float relZ = labZ / 0.825211F;
        float fx = relX > 0.008856452F ? (float) Math.pow(relX, 0.3333333333333333)
                                       : (float) ((903.2963F * relX + 16.0) / 116.0);
        float fy = relY > 0.008856452F ? (float) Math.pow(relY, 0.3333333333333333)
                                       : (float) ((903.2963F * relY + 16.0) / 116.0);
        float fz = relZ > 0.008856452F ? (float) Math.pow(relZ, 0.3333333333333333)
                                       : (float) ((903.2963F * relZ + 16.0) / 116.0);
        float lightnessL = 116.0F * fy - 16.0F;
        float labA = 500.0F * (fx - fy);
        float labB = 200.0F * (fy - fz);
        // Lightness is scaled by 2.55, and all three values are rounded to ints by adding 0.5 and
        // truncating.
        lab[0] = (int) (2.55 * lightnessL + 0.5);
        lab[1] = (int) (labA + 0.5);
        lab[2] = (int) (labB + 0.5);

        yiq[0] = (0.299F * r + 0.587F * g + 0.114F * b) / 256.0F;
        yiq[1] = (0.596F * r - 0.275F * g - 0.321F * b) / 256.0F;
        yiq[2] = (0.212F * r - 0.523F * g + 0.311F * b) / 256.0F;

        normalized[0] = r / 255.0F;
        normalized[1] = g / 255.0F;
        normalized[2] = b / 255.0F;

        // Pure black is handled apart because black = 1 would make the divisions below divide by
        // zero; it maps to (0, 0, 0, 1). Pure red (255, 0, 0) gives cyan 0, magenta 1, yellow 1,
        // black 0.
        if (r == 0 && g == 0 && b == 0) {
          cmyk[2] = 0.0F;
          cmyk[1] = 0.0F;
          cmyk[0] = 0.0F;
          cmyk[3] = 1.0F;
        } else {
          float cyan = 1.0F - r / 255.0F;
          float magenta = 1.0F - g / 255.0F;
          float yellow = 1.0F - b / 255.0F;
          float black = Math.min(cyan, Math.min(magenta, yellow));
          cmyk[0] = (cyan - black) / (1.0F - black);
          cmyk[1] = (magenta - black) / (1.0F - black);
          cmyk[2] = (yellow - black) / (1.0F - black);
          cmyk[3] = black;
        }

        // HSL
        float[] components = new Color(r, g, b).getRGBColorComponents(null);
        // Hue in degrees from whichever channel is largest; pure green (0, 255, 0) takes the green
        // branch and gets 60 * 0 / 1 + 120 = 120. Saturation and lightness are turned into
        // percentages below.
        float cr = components[0];
        float cg = components[1];
        float cb = components[2];
        float min = Math.min(cr, Math.min(cg, cb));
        float max = Math.max(cr, Math.max(cg, cb));
        float hue = 0.0F;
        if (max == min) {
          hue = 0.0F;
        } else if (max == cr) {
          hue = (60.0F * (cg - cb) / (max - min) + 360.0F) % 360.0F;
        } else if (max == cg) {
          hue = 60.0F * (cb - cr) / (max - min) + 120.0F;
        } else if (max == cb) {
          hue = 60.0F * (cr - cg) / (max - min) + 240.0F;
        }
        float lightness = (max + min) / 2.0F;
        float saturation;
        if (max == min) {
          saturation = 0.0F;
        } else if (lightness <= 0.5F) {
          saturation = (max - min) / (max + min);
        } else {
          saturation = (max - min) / (2.0F - max - min);
        }
        float[] hsl = {hue, saturation * 100.0F, lightness * 100.0F};
        float[] hsb = Color.RGBtoHSB(r, g, b, null);

        // channel picks the source: 1 grey, 2 HSB hue, 3 the third LMS value, 4 the L*a*b* chroma,
        // 5..7 X, Y, Z, 8..9 the first two YIQ values, 10 HSL lightness, 11..13 normalised R, G,
        // B, 14..16 L*, a*, b*, 17..18 cyan and magenta, 19 black; values above 19 leave the angle
        // 0. For channel 1, grey 127.5 gives an angle of pi.
        double angle = 0.0;
        if (channel == 1) {
          angle = gray * (2 * Math.PI) / 255.0;
        } else {
          if (channel < 5) {
            if (channel < 3) {
              angle = 31.41592653589793 * hsb[channel - 2];
            }
            if (channel == 3) {
              angle = 2 * Math.PI * lms[2] / 256.0;
            }
            if (channel == 4) {
              angle = 2 * Math.PI * (Math.sqrt(lab[1] * lab[1] + lab[2] * lab[2]) / 100.0);
            }
          }
          if (channel > 4 && channel < 8) {
            angle = 2 * Math.PI * xyz[channel - 5];
          }
          if (channel > 7 && channel < 10) {
            angle = 2 * Math.PI * yiq[channel - 8];
          }
          if (channel == 10) {
            angle = 2 * Math.PI * hsl[2] / 100.0;
          }
          if (channel > 10 && channel < 14) {
            angle = 2 * Math.PI * normalized[channel - 11];
          }
          if (channel > 13 && channel < 17) {
            angle = 2 * Math.PI * lab[channel - 14] / 100.0;
          }
          if (channel > 16 && channel < 19) {
            angle = 2 * Math.PI * cmyk[channel - 17];
          }
          if (channel == 19) {
            angle = 2 * Math.PI * cmyk[3];
          }
        }
        vectors[y * width + x].setAngle(angle);
        vectors[y * width + x].normalize();
      }
    }
  }

  // paints rotated texture tiles along a vector field, then smears them with line integral convolution
  protected static BufferedImage paintStrokes(BufferedImage image, BufferedImage texture, int tileWidth,
                                              int tileHeight, int strokeLength, int blendPasses, int fieldMethod,
                                              int textureBrightness, PolarVector[] vectors, int[] pixels,
                                              int[] buffer) {
    // Any zero among stroke length, tile sizes or blend passes returns the image untouched. pixels
    // and buffer must hold width * height entries and vectors one PolarVector per pixel.
    if (strokeLength != 0 && tileWidth != 0 && tileHeight != 0 && blendPasses != 0) {
      // Brightness 50 leaves the texture as it is; other values scale each texel's HSB brightness
      // by textureBrightness / 50, capped at 1. The texture is rewritten in place, so repeated
      // calls keep scaling it.
      if (textureBrightness != 50) {
        float brightness = textureBrightness;
        float[] hsb = {0.0F, 0.0F, 0.0F};
        int textureWidth = texture.getWidth(null);
        int textureHeight = texture.getHeight(null);
        float scale = 1.0F * (brightness / 50.0F);
        for (int y = 0; y < textureHeight; y++) {
          // A cancel here only stops the texture adjustment; the flag is cleared and the effect
          // goes on.
          if (mode == 1 && cancelled) {
            cancelled = false;
            break;
          }
          for (int x = 0; x < textureWidth; x++) {
            int rgb = texture.getRGB(x, y);
            int r = rgb >>> 16 & 0xff;
            int g = rgb >>> 8 & 0xff;
            Color.RGBtoHSB(r, g, rgb & 0xff, hsb);
            float value = hsb[2] * scale;
            if (value > 1.0) {
              value = 1.0F;
            }
            int out = Color.HSBtoRGB(hsb[0], hsb[1], value);
            texture.setRGB(x, y, composeArgb(rgb, clampChannel(out >>> 16 & 0xff, 255),
                                             clampChannel(out >>> 8 & 0xff, 255), clampChannel(out & 0xff, 255)));
          }
        }
      }

      int width = image.getWidth();
      int height = image.getHeight();
      // The source is blurred with radius 3 in two transposing passes, leaving the blurred colours
      // in pixels in normal order; they feed both the direction field and the final blend.
      image.getRGB(0, 0, width, height, pixels, 0, width);
      boxBlurPass(pixels, buffer, width, height, 3);
      if (mode == 1 && cancelled) {
        cancelled = false;
        return image;
      }
      boxBlurPass(buffer, pixels, height, width, 3);

      // Both weight tables hold their own index (0..2047), so the weight grows linearly with the
      // distance travelled along a stroke; weightScale maps a distance equal to strokeLength to
      // the last index, 204.7 per pixel for length 10.
      float[] forwardWeights = new float[2048];
      float[] backwardWeights = new float[2048];
      float length = strokeLength;
      // Each direction of a trace stops after strokeLength of travel or 3 * strokeLength steps,
      // whichever comes first.
      int maxSteps = (int) (length * 3.0F);
      float[] sums = new float[2];
      float[] lastWeights = new float[2];
      float weightScale = 2047.0F / length;
      for (int i = 0; i < 2048; i++) {
        forwardWeights[i] = backwardWeights[i] = i;
      }

      // Field method 0 builds the direction field from the blurred pixels, 22 from their luminance
      // gradient, and any other value goes through computeColorAngles.
      if (fieldMethod == 0) {
        // gradient of the gradient magnitude, turned by 90 degrees and smoothed
        if (gradientField == null) {
          gradientField = new VectorUtil();
        }
        VectorUtil field = gradientField;
        int fieldMode = mode;
        field.maxMagnitude = -1.0;
        double[] swap = new double[2];
        field.width = image.getWidth();
        field.height = image.getHeight();
        // Scratch magnitudes come from a static buffer chosen by the current mode and must hold
        // width * height values.
        double[] magnitudes = magnitudeBuffers[fieldMode];
        for (int y = 0; y < field.height; y++) {
          for (int x = 0; x < field.width; x++) {
            int index = y * field.width + x;
            // Interior pixels get a Sobel-style gradient of the packed pixel values divided by
            // 1020, and maxMagnitude tracks the largest interior magnitude; border pixels get a
            // (1, 1) placeholder vector and have their magnitudes copied from inside below.
            if (x != 0 && y != 0 && x != field.width - 1 && y != field.height - 1) {
              double gradX;
              double gradY;
              // With no pixel array the same sums are taken through getRGB on the image.
              if (pixels == null) {
                gradX = (image.getRGB(x + 1, y - 1) + 2 * image.getRGB(x + 1, y)
                         + image.getRGB(x + 1, y + 1) - image.getRGB(x - 1, y - 1)
                         - 2 * image.getRGB(x - 1, y) - image.getRGB(x - 1, y + 1)) / 1020.0;
                gradY = (image.getRGB(x - 1, y + 1) + 2 * image.getRGB(x, y + 1)
                         + image.getRGB(x + 1, y + 1) - image.getRGB(x - 1, y - 1)
                         - 2 * image.getRGB(x, y - 1) - image.getRGB(x + 1, y - 1)) / 1020.0;
              } else {
                gradX = (pixels[(y - 1) * field.width + x + 1] + 2 * pixels[y * field.width + x + 1]
                         + pixels[(y + 1) * field.width + x + 1] - pixels[(y - 1) * field.width + x - 1]
                         - 2 * pixels[y * field.width + x - 1] - pixels[(y + 1) * field.width + x - 1]) / 1020.0;
                gradY = (pixels[(y + 1) * field.width + x - 1] + 2 * pixels[(y + 1) * field.width + x]
                         + pixels[(y + 1) * field.width + x + 1] - pixels[(y - 1) * field.width + x - 1]
                         - 2 * pixels[(y - 1) * field.width + x] - pixels[(y - 1) * field.width + x + 1]) / 1020.0;
              }
              vectors[index] = new PolarVector(gradX, gradY);
              magnitudes[index] = Math.sqrt(vectors[index].x * vectors[index].x
                                            + vectors[index].y * vectors[index].y);
              if (magnitudes[index] > field.maxMagnitude) {
                field.maxMagnitude = magnitudes[index];
              }
            } else {
              vectors[index] = new PolarVector(1.0, 1.0);
            }
          }
        }
        // Border magnitudes copy their inner neighbour, and each corner takes the mean of its two
        // edge neighbours.
        for (int y = 1; y <= field.height - 2; y++) {
          magnitudes[y * field.width] = magnitudes[y * field.width + 1];
          magnitudes[y * field.width + field.width - 1] = magnitudes[y * field.width + field.width - 2];
        }
        for (int x = 1; x <= field.width - 2; x++) {
          magnitudes[x] = magnitudes[field.width + x];
          magnitudes[(field.height - 1) * field.width + x] = magnitudes[(field.height - 2) * field.width + x];
        }
        magnitudes[0] = (magnitudes[field.width] + magnitudes[1]) / 2.0;
        magnitudes[field.width - 1] = (magnitudes[field.width - 2] + magnitudes[field.width + field.width - 1]) / 2.0;
        magnitudes[(field.height - 1) * field.width] = (magnitudes[(field.height - 1) * field.width + 1]
                                                        + magnitudes[(field.height - 2) * field.width]) / 2.0;
        magnitudes[(field.height - 1) * field.width + field.width - 1] =
            (magnitudes[(field.height - 1) * field.width + field.width - 2]
             + magnitudes[(field.height - 2) * field.width + field.width - 1]) / 2.0;
        // Magnitudes are divided by the maximum and rounded onto 0..255, giving an edge-strength
        // image.
        for (int y = 0; y < field.height; y++) {
          for (int x = 0; x < field.width; x++) {
            magnitudes[y * field.width + x] /= field.maxMagnitude;
            magnitudes[y * field.width + x] = Math.round(magnitudes[y * field.width + x] * 255.0);
          }
        }
        // The gradient of that edge-strength image is turned by 90 degrees, (x, y) to (-y, x), so
        // vectors run along edges rather than across them; each vector's length is stored for the
        // smoothing weights.
        for (int y = 1; y < field.height - 1; y++) {
          for (int x = 1; x < field.width - 1; x++) {
            PolarVector vector = vectors[y * field.width + x];
            vector.x = (magnitudes[(y - 1) * field.width + x + 1] + 2.0 * magnitudes[y * field.width + x + 1]
                        + magnitudes[(y + 1) * field.width + x + 1] - magnitudes[(y - 1) * field.width + x - 1]
                        - 2.0 * magnitudes[y * field.width + x - 1] - magnitudes[(y + 1) * field.width + x - 1]) / 1020.0;
            vector.y = (magnitudes[(y + 1) * field.width + x - 1] + 2.0 * magnitudes[(y + 1) * field.width + x]
                        + magnitudes[(y + 1) * field.width + x + 1] - magnitudes[(y - 1) * field.width + x - 1]
                        - 2.0 * magnitudes[(y - 1) * field.width + x] - magnitudes[(y - 1) * field.width + x + 1]) / 1020.0;
            swap[0] = vector.x;
            swap[1] = vector.y;
            vector.x = -swap[1];
            vector.y = swap[0];
            vector.magnitude = Math.sqrt(vector.x * vector.x + vector.y * vector.y);
            if (vector.magnitude > field.maxMagnitude) {
              field.maxMagnitude = vector.magnitude;
            }
          }
        }
        // Border vectors copy their inner neighbours and corners average two neighbours, as for
        // the magnitudes above.
        for (int y = 1; y <= field.height - 2; y++) {
          vectors[y * field.width].x = vectors[y * field.width + 1].x;
          vectors[y * field.width].y = vectors[y * field.width + 1].y;
          vectors[y * field.width].magnitude = vectors[y * field.width + 1].magnitude;
          vectors[y * field.width + field.width - 1].x = vectors[y * field.width + field.width - 2].x;
          vectors[y * field.width + field.width - 1].y = vectors[y * field.width + field.width - 2].y;
          vectors[y * field.width + field.width - 1].magnitude = vectors[y * field.width + field.width - 2].magnitude;
        }
        for (int x = 1; x <= field.width - 2; x++) {
          vectors[x].x = vectors[field.width + x].x;
          vectors[x].y = vectors[field.width + x].y;
          vectors[x].magnitude = vectors[field.width + x].magnitude;
          vectors[(field.height - 1) * field.width + x].x = vectors[(field.height - 2) * field.width + x].x;
          vectors[(field.height - 1) * field.width + x].y = vectors[(field.height - 2) * field.width + x].y;
          vectors[(field.height - 1) * field.width + x].magnitude =
              vectors[(field.height - 2) * field.width + x].magnitude;
        }
        vectors[0].x = (vectors[field.width].x + vectors[1].x) / 2.0;
        vectors[0].y = (vectors[field.width].y + vectors[1].y) / 2.0;
        vectors[0].magnitude = (vectors[field.width].magnitude + vectors[1].magnitude) / 2.0;
        vectors[field.width - 1].x = (vectors[field.width - 2].x + vectors[2 * field.width - 1].x) / 2.0;
        vectors[field.width - 1].y = (vectors[field.width - 2].y + vectors[2 * field.width - 1].y) / 2.0;
        vectors[field.width - 1].magnitude =
            (vectors[field.width - 2].magnitude + vectors[2 * field.width - 1].magnitude) / 2.0;
        vectors[(field.height - 1) * field.width].x = (vectors[(field.height - 1) * field.width + 1].x
                                                       + vectors[(field.height - 2) * field.width].x) / 2.0;
        vectors[(field.height - 1) * field.width].y = (vectors[(field.height - 1) * field.width + 1].y
                                                       + vectors[(field.height - 2) * field.width].y) / 2.0;
        vectors[(field.height - 1) * field.width].magnitude =
            (vectors[(field.height - 1) * field.width + 1].magnitude
             + vectors[(field.height - 2) * field.width].magnitude) / 2.0;
        vectors[(field.height - 1) * field.width + field.width - 1].x =
            (vectors[(field.height - 1) * field.width + field.width - 2].x
             + vectors[(field.height - 2) * field.width + field.width - 1].x) / 2.0;
        vectors[(field.height - 1) * field.width + field.width - 1].y =
            (vectors[(field.height - 1) * field.width + field.width - 2].y
             + vectors[(field.height - 2) * field.width + field.width - 1].y) / 2.0;
        vectors[(field.height - 1) * field.width + field.width - 1].magnitude =
            (vectors[(field.height - 1) * field.width + field.width - 2].magnitude
             + vectors[(field.height - 2) * field.width + field.width - 1].magnitude) / 2.0;

        // unit length
        for (int y = 0; y < field.height; y++) {
          for (int x = 0; x < field.width; x++) {
            PolarVector vector = vectors[y * field.width + x];
            double norm = Math.sqrt(vector.x * vector.x + vector.y * vector.y);
            // A zero vector is left as it is so the division is skipped.
            if (norm != 0.0) {
              vector.x /= norm;
              vector.y /= norm;
            }
          }
        }

        // two passes of vertical then horizontal smoothing, weighted by magnitude difference
        PolarVector[] smoothed = new PolarVector[field.width * field.height];
        // smoothed starts as a copy of the field and receives each filtered direction before it is
        // copied back, so a sweep reads only the previous sweep's values.
        for (int y = 0; y < field.height; y++) {
          for (int x = 0; x < field.width; x++) {
            smoothed[y * field.width + x] = new PolarVector(0.0, 0.0);
            smoothed[y * field.width + x].x = vectors[y * field.width + x].x;
            smoothed[y * field.width + x].y = vectors[y * field.width + x].y;
            smoothed[y * field.width + x].magnitude = vectors[y * field.width + x].magnitude;
          }
        }
        double[] centre = new double[2];
        double[] neighbour = new double[2];
        double[] sum = new double[2];
        for (int pass = 0; pass < 2; pass++) {
          for (int y = 0; y < field.height; y++) {
            for (int x = 0; x < field.width; x++) {
              sum[1] = 0.0;
              sum[0] = 0.0;
              centre[0] = vectors[y * field.width + x].x;
              centre[1] = vectors[y * field.width + x].y;
              // Nine neighbours along the column, clamped at the edges, are summed; each is
              // weighted by 1 plus its magnitude minus the centre's, so stronger neighbours pull
              // harder, and a neighbour pointing more than 90 degrees away is flipped first, since
              // a direction and its opposite describe the same edge line.
              for (int t = -4; t <= 4; t++) {
                int sx = x;
                int sy = y + t;
                if (sx > field.width - 1) {
                  sx = field.width - 1;
                } else if (sx < 0) {
                  sx = 0;
                }
                if (sy > field.height - 1) {
                  sy = field.height - 1;
                } else if (sy < 0) {
                  sy = 0;
                }
                double difference = vectors[sy * field.width + sx].magnitude - vectors[y * field.width + x].magnitude;
                neighbour[0] = vectors[sy * field.width + sx].x;
                neighbour[1] = vectors[sy * field.width + sx].y;
                double sign = 1.0;
                if (centre[0] * neighbour[0] + centre[1] * neighbour[1] < 0.0) {
                  sign = -1.0;
                }
                double weight = difference + 1.0;
                sum[0] += weight * vectors[sy * field.width + sx].x * sign;
                sum[1] += weight * vectors[sy * field.width + sx].y * sign;
              }
              // The summed direction goes through VectorUtil.normalize before it is stored.
              VectorUtil.normalize(sum);
              smoothed[y * field.width + x].x = sum[0];
              smoothed[y * field.width + x].y = sum[1];
            }
          }
          for (int y = 0; y < field.height; y++) {
            for (int x = 0; x < field.width; x++) {
              vectors[y * field.width + x].x = smoothed[y * field.width + x].x;
              vectors[y * field.width + x].y = smoothed[y * field.width + x].y;
            }
          }
          for (int y = 0; y < field.height; y++) {
            for (int x = 0; x < field.width; x++) {
              sum[1] = 0.0;
              sum[0] = 0.0;
              centre[0] = vectors[y * field.width + x].x;
              centre[1] = vectors[y * field.width + x].y;
              // The same filter along the row.
              for (int t = -4; t <= 4; t++) {
                int sx = x + t;
                int sy = y;
                if (sx > field.width - 1) {
                  sx = field.width - 1;
                } else if (sx < 0) {
                  sx = 0;
                }
                if (sy > field.height - 1) {
                  sy = field.height - 1;
                } else if (sy < 0) {
                  sy = 0;
                }
                double difference = vectors[sy * field.width + sx].magnitude - vectors[y * field.width + x].magnitude;
                neighbour[0] = vectors[sy * field.width + sx].x;
                neighbour[1] = vectors[sy * field.width + sx].y;
                double sign = 1.0;
                if (centre[0] * neighbour[0] + centre[1] * neighbour[1] < 0.0) {
                  sign = -1.0;
                }
                double weight = difference + 1.0;
                sum[0] += weight * vectors[sy * field.width + sx].x * sign;
                sum[1] += weight * vectors[sy * field.width + sx].y * sign;
              }
              VectorUtil.normalize(sum);
              smoothed[y * field.width + x].x = sum[0];
              smoothed[y * field.width + x].y = sum[1];
            }
          }
          for (int y = 0; y < field.height; y++) {
            for (int x = 0; x < field.width; x++) {
              vectors[y * field.width + x].x = smoothed[y * field.width + x].x;
              vectors[y * field.width + x].y = smoothed[y * field.width + x].y;
            }
          }
        }
      } else if (fieldMethod == 22) {
        // direction of the luminance gradient
        for (int y = 0; y < height; y++) {
          for (int x = 0; x < width; x++) {
            // Interior pixels take the angle of their luminance gradient from atan2(gradY, gradX);
            // border pixels take angle 0.
            vectors[y * width + x].setPosition(width / 2 - x, height / 2 - y);
            if (x != 0 && x != width - 1 && y != 0 && y != height - 1) {
              double gradX = luminance(pixels[(y - 1) * width + x + 1]) + 2.0 * luminance(pixels[y * width + x + 1])
                             + luminance(pixels[(y + 1) * width + x + 1]) - luminance(pixels[(y - 1) * width + x - 1])
                             - 2.0 * luminance(pixels[y * width + x - 1]) - luminance(pixels[(y + 1) * width + x - 1]);
              double gradY = luminance(pixels[(y + 1) * width + x - 1]) + 2.0 * luminance(pixels[(y + 1) * width + x])
                             + luminance(pixels[(y + 1) * width + x + 1]) - luminance(pixels[(y - 1) * width + x - 1])
                             - 2.0 * luminance(pixels[(y - 1) * width + x])
                             - luminance(pixels[(y - 1) * width + x + 1]);
              vectors[y * width + x].setAngle(Math.atan2(gradY, gradX));
            } else {
              vectors[y * width + x].setAngle(0.0);
            }
            vectors[y * width + x].normalize();
          }
        }
      } else {
        computeColorAngles(pixels, width, height, vectors, fieldMethod);
      }

      int textureWidth = texture.getWidth();
      int textureHeight = texture.getHeight();
      // Tiles are kept smaller than the texture so that a subimage of tile size fits.
      if (tileWidth >= textureWidth) {
        tileWidth = textureWidth - 1;
      }
      if (tileHeight >= textureHeight) {
        tileHeight = textureHeight - 1;
      }
      Random random = new Random();
      // The canvas is first covered with unrotated copies of the texture at every tile origin;
      // then each tile origin whose field angle is non-zero gets a randomly chosen patch rotated
      // to that angle.
      BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D graphics = canvas.createGraphics();
      AffineTransform transform = graphics.getTransform();
      for (int x = 0; x < width; x += tileWidth) {
        for (int y = 0; y < height; y += tileHeight) {
          graphics.drawImage(texture, x, y, null);
        }
      }
      for (int x = 0; x < width; x += tileWidth) {
        for (int y = 0; y < height; y += tileHeight) {
          // Only the vector at the tile's top-left pixel decides the tile's angle.
          double angle = Math.atan2(vectors[y * width + x].y, vectors[y * width + x].x);
          if (angle != 0.0) {
            graphics.translate(x, y);
            graphics.rotate(angle);
            // Random source corner from 0 up to the texture size; a corner that would overrun is
            // pulled back, so texture width 100, tile width 30 and sourceX 80 give 69.
            int sourceX = random.nextInt(textureWidth + 1);
            int sourceY = random.nextInt(textureHeight + 1);
            if (sourceX + tileWidth > textureWidth) {
              sourceX = textureWidth - tileWidth - 1;
            }
            if (sourceY + tileHeight > textureHeight) {
              sourceY = textureHeight - tileHeight - 1;
            }
            graphics.drawImage(texture.getSubimage(sourceX, sourceY, tileWidth, tileHeight), 0, 0, null);
            // The saved transform is restored so the next tile is placed from the unrotated
            // origin.
            graphics.setTransform(transform);
          }
        }
      }
      // buffer receives, for each canvas pixel, the weighted channel sum computed here divided by
      // 225 in integer arithmetic; the stroke tracing below samples these values rather than the
      // canvas.
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          int rgb = canvas.getRGB(x, y);
          int gray = (int) ((rgb >>> 16 & 0xff) * 0.299 + 0.587 * (rgb >>> 8 & 0xff) + 0.114 * (rgb & 0xff));
          buffer[y * width + x] = gray / 225;
        }
      }

      for (int y = 0; y < height; y++) {
        if (mode == 1 && cancelled) {
          cancelled = false;
          return image;
        }
        for (int x = 0; x < width; x++) {
          lastWeights[1] = 0.0F;
          lastWeights[0] = 0.0F;
          sums[1] = 0.0F;
          sums[0] = 0.0F;
          // follow the field forwards, then backwards
          for (int direction = 0; direction < 2; direction++) {
            // Each trace starts at the pixel centre and moves along the field for direction 0 and
            // against it for direction 1.
            int steps = 0;
            float travelled = 0.0F;
            float px = x + 0.5F;
            float py = y + 0.5F;
            float[] weights = direction == 0 ? forwardWeights : backwardWeights;
            while (travelled < length && steps < maxSteps) {
              if ((int) py > height - 1 || (int) px > width - 1) {
                continue;
              }
              int index = (int) py * width + (int) px;
              float vx = (float) vectors[index].x;
              float vy = (float) vectors[index].y;
              // A zero vector ends the trace; met on the very first step, it contributes no sum
              // but a weight of 1, which keeps the final total of weights above zero.
              if (vx == 0.0F && vy == 0.0F) {
                sums[direction] = steps == 0 ? 0.0F : sums[direction];
                lastWeights[direction] = steps == 0 ? 1.0F : lastWeights[direction];
                break;
              }
              float dx = direction == 0 ? vx : -vx;
              float dy = direction == 0 ? vy : -vy;
              // distance to the next cell border
              float step = dx > 0.05F ? ((int) ((int) px + 1.5F) - px) / dx
                           : dx < -0.05F ? ((int) px - px) / dx : 100000.0F;
              // Components within 0.05 of zero count as not moving on that axis; the smaller of
              // the x and y distances to the next cell border sets the step, so each step crosses
              // one border.
              if (dy < -0.05F) {
                float stepY = ((int) py - py) / dy;
                if (stepY < step) {
                  step = stepY;
                }
              }
              if (dy > 0.05F) {
                float stepY = ((int) ((int) py + 1.5F) - py) / dy;
                if (stepY < step) {
                  step = stepY;
                }
              }
              // The last step is shortened so the total never exceeds the stroke length; other
              // steps add 0.0004 so the point lands just past the border and the next step starts
              // in the new cell.
              float previous = travelled;
              travelled += step;
              float advance;
              if (travelled > length) {
                travelled = length;
                advance = length - previous;
              } else {
                advance = step + 0.0004F;
              }
              float nextX = px + dx * advance;
              float nextY = py + dy * advance;
              // The texture is sampled at the step's midpoint, clamped into the image.
              float midX = (px + nextX) * 0.5F;
              float midY = (py + nextY) * 0.5F;
              if (midX > width - 1) {
                midX = width - 1;
              }
              if (midY > height - 1) {
                midY = height - 1;
              }
              if (midX < 0.0F) {
                midX = 0.0F;
              }
              if (midY < 0.0F) {
                midY = 0.0F;
              }
              float texel = buffer[(int) midY * width + (int) midX];
              // The sample is weighted by how much the weight table grew over this step, so sums
              // collects texel times weight increase; travelled is capped at length, which keeps
              // the index at or below 2047.
              float weight = weights[(int) (travelled * weightScale)];
              float delta = weight - lastWeights[direction];
              lastWeights[direction] = weight;
              sums[direction] += texel * delta;
              steps++;
              px = nextX;
              py = nextY;
              if (px < 0.0F || px >= width || py < 0.0F || py >= height) {
                break;
              }
            }
          }
          // The stroke value is the weighted mean of both traces; a value at or below 0 is
          // replaced by a random 1..127 and one at or above 255 by a random 127..250, and the
          // result is written as an opaque grey.
          float value = (sums[0] + sums[1]) / (lastWeights[0] + lastWeights[1]);
          if (value <= 0.0F) {
            value = randomInRange(1, 127);
          }
          if (value >= 255.0F) {
            value = randomInRange(127, 250);
          }
          int gray = (int) value;
          image.setRGB(x, y, new Color(gray, gray, gray).getRGB());
        }
      }
      // The grey stroke image lightens the blurred source colours through screenBlend, blendPasses
      // times and with no condition.
      return screenBlend(image, pixels, blendPasses, false);
    }
    return image;
  }

  // blur, dilate, darken along edges, then sharpen
  protected static BufferedImage sketch(BufferedImage image, int strength, int[] input) {
    // Strength 0 returns the image untouched; otherwise strength is the dilation radius, and input
    // must hold width * height entries.
    if (strength == 0)
      return image;

    // The same weights as sharpenKernel.
    float[] matrix = {
                       -1, -1, -1,
                       -1,  9, -1,
                       -1, -1, -1,
                     };

    image.getWidth(null);
    image.getHeight(null);
    // blurRows and morph both work on the image they are given, so blurred and dilated are the
    // caller's image; a cancel between stages returns it partly processed.
    BufferedImage blurred = blurRows(image, 2, input);
    if (mode == 1 && cancelled) {
      cancelled = false;
      return blurred;
    }
    BufferedImage dilated = morph(blurred, strength, input, 1);
    if (mode == 1 && cancelled) {
      cancelled = false;
      return dilated;
    }

    int width = dilated.getWidth(null);
    int height = dilated.getHeight(null);
    // input receives the dilated image, and the loop reads only from it, so darkened pixels do not
    // change their neighbours' gradients; the outermost rows and columns are not rewritten here.
    dilated.getRGB(0, 0, width, height, input, 0, width);
    int[] masks = {0xff0000, 0xff00, 0xff};
    int[] shifts = {16, 8, 0};
    int[] result = new int[3];
    for (int y = 1; y < height - 1; y++) {
      if (mode == 1 && cancelled) {
        cancelled = false;
        break;
      }
      for (int x = 1; x < width - 1; x++) {
        for (int c = 0; c < 3; c++) {
          int topLeft = (input[(y - 1) * width + x - 1] & masks[c]) >> shifts[c];
          int top = (input[(y - 1) * width + x] & masks[c]) >> shifts[c];
          int topRight = (input[(y - 1) * width + x + 1] & masks[c]) >> shifts[c];
          int left = (input[y * width + x - 1] & masks[c]) >> shifts[c];
          int centre = (input[y * width + x] & masks[c]) >> shifts[c];
          int right = (input[y * width + x + 1] & masks[c]) >> shifts[c];
          int bottomLeft = (input[(y + 1) * width + x - 1] & masks[c]) >> shifts[c];
          int bottom = (input[(y + 1) * width + x] & masks[c]) >> shifts[c];
          int bottomRight = (input[(y + 1) * width + x + 1] & masks[c]) >> shifts[c];
          int gx = topLeft + 2 * left + bottomLeft - topRight - 2 * right - bottomRight;
          int gy = topLeft + 2 * top + topRight - bottomLeft - 2 * bottom - bottomRight;
          // Each channel is darkened in proportion to the fourth root of its squared Sobel
          // magnitude over 10; for centre 200 with gx 40 and gy 0 the root of 160 is about 3.557,
          // so the channel becomes 200 - 44 = 156.
          result[c] = clampChannel(centre - (int) ((centre << 4) * Math.sqrt(Math.sqrt((gx * gx + gy * gy) / 10)) / 255.0), 255);
        }
        dilated.setRGB(x, y, input[y * width + x] & 0xff000000 | result[0] << 16 | result[1] << 8 | result[2]);
      }
    }
    if (mode == 1 && cancelled) {
      cancelled = false;
      return dilated;
    }
    // The result is sharpened with the 3x3 kernel and written back opaque.
    return convolve(dilated, matrix, 3, 1.0F, 0.0F, input, false, 10);
  }

  // draws wrapped Sobel edges where they are brighter than the blurred image
  protected static BufferedImage glowEdges(BufferedImage image, int threshold, int blurRadius, int[] pixels,
                                           int[] buffer) {
    // A threshold or blur radius of 0 returns the image untouched; pixels and buffer must hold
    // width * height entries.
    int width = image.getWidth(null);
    int height = image.getHeight(null);
    if (threshold != 0 && blurRadius != 0) {
      // Threshold 20 would make the sensitivity 0 and the magnitudes divide by zero, so it is
      // lowered to 19; threshold 10 gives sensitivity 0.5, doubling the magnitudes.
      if (threshold == 20)
        threshold = 19;
      double sensitivity = (20 - threshold) / 20.0;
      image.getRGB(0, 0, width, height, pixels, 0, width);
      // buffer starts as a copy of the original; when the radius is above 0 it then serves as
      // scratch and pixels ends up blurred, otherwise pixels stays the original.
      System.arraycopy(pixels, 0, buffer, 0, pixels.length);
      if (blurRadius > 0) {
        boxBlurPass(pixels, buffer, width, height, blurRadius);
        boxBlurPass(buffer, pixels, height, width, blurRadius);
      }
      for (int y = 0; y < height; y++) {
        if (mode == 1 && cancelled) {
          cancelled = false;
          return image;
        }
        for (int x = 0; x < width; x++) {
          int r = pixels[y * width + x] >>> 16 & 0xff;
          int g = pixels[y * width + x] >>> 8 & 0xff;
          int b = pixels[y * width + x] & 0xff;
          // Neighbour rows and columns wrap around modulo the image size, so the top row uses the
          // bottom row as its upper neighbour.
          int up = (y - 1 + height) % height * width;
          int down = (y + 1 + height) % height * width;
          int row = y * width;
          int left = (x - 1 + width) % width;
          int right = (x + 1 + width) % width;

          // Gradients per channel with a centre weight of 4 (a shift by 2), halved, and their
          // length divided by the sensitivity to give a magnitude.
          int redX = ((pixels[down + right] >>> 16 & 0xff) + ((pixels[row + right] >>> 16 & 0xff) << 2)
                      + (pixels[up + right] >>> 16 & 0xff) - (pixels[down + left] >>> 16 & 0xff)
                      - ((pixels[row + left] >>> 16 & 0xff) << 2) - (pixels[up + left] >>> 16 & 0xff)) / 2;
          int redY = ((pixels[down + left] >>> 16 & 0xff) + ((pixels[down + x] >>> 16 & 0xff) << 2)
                      + (pixels[down + right] >>> 16 & 0xff) - (pixels[up + right] >>> 16 & 0xff)
                      - ((pixels[up + x] >>> 16 & 0xff) << 2) - (pixels[up + left] >>> 16 & 0xff)) / 2;
          int redM = (int) (Math.sqrt(redX * redX + redY * redY) / sensitivity);

          int greenX = ((pixels[down + right] >>> 8 & 0xff) + ((pixels[row + right] >>> 8 & 0xff) << 2)
                        + (pixels[up + right] >>> 8 & 0xff) - (pixels[down + left] >>> 8 & 0xff)
                        - ((pixels[row + left] >>> 8 & 0xff) << 2) - (pixels[up + left] >>> 8 & 0xff)) / 2;
          int greenY = ((pixels[down + left] >>> 8 & 0xff) + ((pixels[down + x] >>> 8 & 0xff) << 2)
                        + (pixels[down + right] >>> 8 & 0xff) - (pixels[up + right] >>> 8 & 0xff)
                        - ((pixels[up + x] >>> 8 & 0xff) << 2) - (pixels[up + left] >>> 8 & 0xff)) / 2;
          int greenM = (int) (Math.sqrt(greenX * greenX + greenY * greenY) / sensitivity);

          int blueX = ((pixels[down + right] & 0xff) + ((pixels[row + right] & 0xff) << 2)
                       + (pixels[up + right] & 0xff) - (pixels[down + left] & 0xff)
                       - ((pixels[row + left] & 0xff) << 2) - (pixels[up + left] & 0xff)) / 2;
          int blueY = ((pixels[down + left] & 0xff) + ((pixels[down + x] & 0xff) << 2)
                       + (pixels[down + right] & 0xff) - (pixels[up + right] & 0xff)
                       - ((pixels[up + x] & 0xff) << 2) - (pixels[up + left] & 0xff)) / 2;
          int blueM = (int) (Math.sqrt(blueX * blueX + blueY * blueY) / sensitivity);

          int edgeR = clampChannel(redM, 255);
          int edgeG = clampChannel(greenM, 255);
          int edgeB = clampChannel(blueM, 255);
          // The edge colour replaces the pixel only where its weighted brightness, weights 0.33,
          // 0.5 and 0.16, beats that of the blurred pixel; other pixels keep the image's own
          // colour.
          if (0.33 * edgeR + 0.5 * edgeG + 0.16 * edgeB > 0.33 * r + 0.5 * g + 0.16 * b) {
            image.setRGB(x, y, composeRgb(edgeR, edgeG, edgeB));
          }
        }
      }
      return image;
    }
    return image;
  }

  // as glowEdges, but blends the edges with a colour picked from the stroke palette
  protected static BufferedImage glowEdgesColored(BufferedImage image, int threshold, int blurRadius,
                                                  int blendAmount, int paletteIndex, int[] pixels, int[] buffer) {
    int width = image.getWidth(null);
    int height = image.getHeight(null);
    if (threshold != 0 && blurRadius != 0) {
      // Palette columns 0 and 230 are moved inward to 2 and 228.
      if (paletteIndex == 0)
        paletteIndex = 2;
      if (paletteIndex == 230)
        paletteIndex = 228;

      // The tint is the pixel at column paletteIndex, row 10, of paletteImages[0], or of
      // customPaletteImage when paletteSettings[1] is set.
      BufferedImage palette = paletteImages[0];
      if (paletteSettings[1])
        palette = customPaletteImage;
      int tint = palette.getRGB(paletteIndex, 10);

      // This variant's threshold runs on a 0..10 scale: 10 is lowered to 9 to keep the sensitivity
      // non-zero, and 5 gives 0.5.
      if (threshold == 10)
        threshold = 9;
      double sensitivity = (10 - threshold) / 10.0;
      image.getRGB(0, 0, width, height, pixels, 0, width);
      System.arraycopy(pixels, 0, buffer, 0, pixels.length);
      if (blurRadius > 0) {
        boxBlurPass(pixels, buffer, width, height, blurRadius);
        boxBlurPass(buffer, pixels, height, width, blurRadius);
      }
      for (int y = 0; y < height; y++) {
        if (mode == 1 && cancelled) {
          cancelled = false;
          return image;
        }
        for (int x = 0; x < width; x++) {
          int r = pixels[y * width + x] >>> 16 & 0xff;
          int g = pixels[y * width + x] >>> 8 & 0xff;
          int b = pixels[y * width + x] & 0xff;
          int up = (y - 1 + height) % height * width;
          int down = (y + 1 + height) % height * width;
          int row = y * width;
          int left = (x - 1 + width) % width;
          int right = (x + 1 + width) % width;

          int redX = ((pixels[down + right] >>> 16 & 0xff) + ((pixels[row + right] >>> 16 & 0xff) << 2)
                      + (pixels[up + right] >>> 16 & 0xff) - (pixels[down + left] >>> 16 & 0xff)
                      - ((pixels[row + left] >>> 16 & 0xff) << 2) - (pixels[up + left] >>> 16 & 0xff)) / 2;
          int redY = ((pixels[down + left] >>> 16 & 0xff) + ((pixels[down + x] >>> 16 & 0xff) << 2)
                      + (pixels[down + right] >>> 16 & 0xff) - (pixels[up + right] >>> 16 & 0xff)
                      - ((pixels[up + x] >>> 16 & 0xff) << 2) - (pixels[up + left] >>> 16 & 0xff)) / 2;
          int redM = (int) (Math.sqrt(redX * redX + redY * redY) / sensitivity);

          int greenX = ((pixels[down + right] >>> 8 & 0xff) + ((pixels[row + right] >>> 8 & 0xff) << 2)
                        + (pixels[up + right] >>> 8 & 0xff) - (pixels[down + left] >>> 8 & 0xff)
                        - ((pixels[row + left] >>> 8 & 0xff) << 2) - (pixels[up + left] >>> 8 & 0xff)) / 2;
          int greenY = ((pixels[down + left] >>> 8 & 0xff) + ((pixels[down + x] >>> 8 & 0xff) << 2)
                        + (pixels[down + right] >>> 8 & 0xff) - (pixels[up + right] >>> 8 & 0xff)
                        - ((pixels[up + x] >>> 8 & 0xff) << 2) - (pixels[up + left] >>> 8 & 0xff)) / 2;
          int greenM = (int) (Math.sqrt(greenX * greenX + greenY * greenY) / sensitivity);

          int blueX = ((pixels[down + right] & 0xff) + ((pixels[row + right] & 0xff) << 2)
                       + (pixels[up + right] & 0xff) - (pixels[down + left] & 0xff)
                       - ((pixels[row + left] & 0xff) << 2) - (pixels[up + left] & 0xff)) / 2;
          int blueY = ((pixels[down + left] & 0xff) + ((pixels[down + x] & 0xff) << 2)
                       + (pixels[down + right] & 0xff) - (pixels[up + right] & 0xff)
                       - ((pixels[up + x] & 0xff) << 2) - (pixels[up + left] & 0xff)) / 2;
          int blueM = (int) (Math.sqrt(blueX * blueX + blueY * blueY) / sensitivity);

          int edgeR = clampChannel(redM, 255);
          int edgeG = clampChannel(greenM, 255);
          int edgeB = clampChannel(blueM, 255);
          if (0.33 * edgeR + 0.5 * edgeG + 0.16 * edgeB > 0.33 * r + 0.5 * g + 0.16 * b) {
            // The edge colour is combined with the tint through blend before it is written;
            // blendAmount is the mode's place in the list, from 0 for mode 1.
            image.setRGB(x, y, blend(composeRgb(edgeR, edgeG, edgeB), tint, blendAmount + 1));
          }
        }
      }
      return image;
    }
    return image;
  }

  // grey edge strength blended back over the original image
  protected static BufferedImage grayEdges(BufferedImage image, int threshold, int blurRadius, int[] pixels,
                                           int[] buffer) {
    // There is no early return for zero arguments here; a threshold of 0 gives sensitivity 1.
    int width = image.getWidth(null);
    int height = image.getHeight(null);
    // 20 is lowered to 19 to keep the sensitivity above zero.
    if (threshold == 20)
      threshold = 19;
    double sensitivity = (20 - threshold) / 20.0;
    image.getRGB(0, 0, width, height, pixels, 0, width);
    if (blurRadius > 0) {
      boxBlurPass(pixels, buffer, width, height, blurRadius);
      boxBlurPass(buffer, pixels, height, width, blurRadius);
    }
    // The original image is read into buffer only after blurring, because the blur passes use
    // buffer as scratch; it becomes the mask for the final blend.
    image.getRGB(0, 0, width, height, buffer, 0, width);
    for (int y = 0; y < height; y++) {
      if (mode == 1 && cancelled) {
        cancelled = false;
        return image;
      }
      for (int x = 0; x < width; x++) {
        int up = (y - 1 + height) % height * width;
        int down = (y + 1 + height) % height * width;
        int row = y * width;
        int left = (x - 1 + width) % width;
        int right = (x + 1 + width) % width;

        // Per-channel gradients of the blurred image over the wrapped neighbourhood, combined
        // below into one grey magnitude with weights 0.299, 0.587 and 0.114.
        int redX = ((pixels[down + right] >>> 16 & 0xff) + ((pixels[row + right] >>> 16 & 0xff) << 1)
                    + (pixels[up + right] >>> 16 & 0xff) - (pixels[down + left] >>> 16 & 0xff)
                    - ((pixels[row + left] >>> 16 & 0xff) << 1) - (pixels[up + left] >>> 16 & 0xff)) / 2;
        int redY = ((pixels[down + left] >>> 16 & 0xff) + ((pixels[down + x] >>> 16 & 0xff) << 1)
                    + (pixels[down + right] >>> 16 & 0xff) - (pixels[up + right] >>> 16 & 0xff)
                    - ((pixels[up + x] >>> 16 & 0xff) << 1) - (pixels[up + left] >>> 16 & 0xff)) / 2;
        int redM = (int) (Math.sqrt(redX * redX + redY * redY) / sensitivity);

        int greenX = ((pixels[down + right] >>> 8 & 0xff) + ((pixels[row + right] >>> 8 & 0xff) << 1)
                      + (pixels[up + right] >>> 8 & 0xff) - (pixels[down + left] >>> 8 & 0xff)
                      - ((pixels[row + left] >>> 8 & 0xff) << 1) - (pixels[up + left] >>> 8 & 0xff)) / 2;
        int greenY = ((pixels[down + left] >>> 8 & 0xff) + ((pixels[down + x] >>> 8 & 0xff) << 1)
                      + (pixels[down + right] >>> 8 & 0xff) - (pixels[up + right] >>> 8 & 0xff)
                      - ((pixels[up + x] >>> 8 & 0xff) << 1) - (pixels[up + left] >>> 8 & 0xff)) / 2;
        int greenM = (int) (Math.sqrt(greenX * greenX + greenY * greenY) / sensitivity);

        int blueX = ((pixels[down + right] & 0xff) + ((pixels[row + right] & 0xff) << 1)
                     + (pixels[up + right] & 0xff) - (pixels[down + left] & 0xff)
                     - ((pixels[row + left] & 0xff) << 1) - (pixels[up + left] & 0xff)) / 2;
        int blueY = ((pixels[down + left] & 0xff) + ((pixels[down + x] & 0xff) << 1)
                     + (pixels[down + right] & 0xff) - (pixels[up + right] & 0xff)
                     - ((pixels[up + x] & 0xff) << 1) - (pixels[up + left] & 0xff)) / 2;

        int gray = clampChannel((int) (0.299 * redM + 0.587 * greenM
                                       + 0.114 * (int) (Math.sqrt(blueX * blueX + blueY * blueY) / sensitivity)), 255);
        // The grey edge value is written through composeArgb with the blurred pixel as its base.
        image.setRGB(x, y, composeArgb(pixels[y * width + x], gray, gray, gray));
      }
    }
    // The conditional screen blend lightens the original colours by the edge grey where that grey
    // exceeds their channel average and restores the original colour everywhere else.
    return screenBlend(image, buffer, 1, true);
  }

  // blur, erode, then sharpen
  protected static BufferedImage softenErode(BufferedImage image, int strength, int[] input) {
    // Strength 0 returns the image untouched; otherwise strength is the erosion radius, and input
    // must hold width * height entries.
    if (strength == 0)
      return image;
    image.getWidth(null);
    image.getHeight(null);
    BufferedImage blurred = blurRows(image, 2, input);
    if (mode == 1 && cancelled) {
      cancelled = false;
      return blurred;
    }
    BufferedImage eroded = morph(blurred, strength, input, 0);
    if (mode == 1 && cancelled) {
      cancelled = false;
      return eroded;
    }
    // Every stage works on the same image object; a cancel between stages returns it partly
    // processed, and the last stage sharpens it and writes opaque pixels.
    return convolve(eroded, sharpenKernel, 3, 1.0F, 0.0F, input, false, 100);
  }

  /**
   * Clamps to 0..255: -5 gives 0 and 300 gives 255.
   */
  private static int clampByte(int c) {
    if (c < 0)
      return 0;
    if (c > 255)
      return 255;
    return c;
  }

  // grey-level dilation (dilate == 1) or erosion with the structuring element of the given radius
  private static BufferedImage morph(BufferedImage image, int radius, int[] input, int dilate) {
    // Radius 0 returns the image unchanged; the image is copied into input first and only the copy
    // is read, so results do not feed back.
    if (radius == 0)
      return image;

    int width = image.getWidth(null);
    int height = image.getHeight(null);
    int value = 0;
    // Window size 2 * radius + 1; radii 1 to 5 (sizes 3 to 11) select structuring-element tables 0
    // to 4.
    int size = (radius << 1) + 1;

    image.getRGB(0, 0, width, height, input, 0, width);

    for (int y = 0; y < height; y++) {
      if (mode == 1 && cancelled) {
        cancelled = false;
        return image;
      }
      int rowIndex = y * width;
      for (int x = 0; x < width; x++) {
        int rgb = input[rowIndex + x];
        // Pixels that fail hasAlpha are left as they are.
        if (hasAlpha(rgb)) {
          int blue;
          int green;
          int red;
          // Starting values for the running maximum (dilation) or minimum (erosion).
          if (dilate == 1) {
            blue = -999;
            green = -999;
            red = -999;
          } else {
            blue = 999;
            green = 999;
            red = 999;
          }
          // Offsets dx and dy run from -radius to radius, and neighbours outside the image are
          // skipped; each candidate is a neighbour's channel plus the structuring-element entry at
          // [dx + radius][dy + radius].
          for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
              if (x + dx < width && x + dx >= 0 && y + dy < height && y + dy >= 0) {
                int neighbour = input[(y + dy) * width + x + dx];
                if (size == 3) {
                  value = (neighbour >>> 16 & 0xff) + structuringElements[0][dx + radius][dy + radius];
                }
                if (size == 5) {
                  value = (neighbour >>> 16 & 0xff) + structuringElements[1][dx + radius][dy + radius];
                }
                if (size == 7) {
                  value = (neighbour >>> 16 & 0xff) + structuringElements[2][dx + radius][dy + radius];
                }
                if (size == 9) {
                  value = (neighbour >>> 16 & 0xff) + structuringElements[3][dx + radius][dy + radius];
                }
                if (size == 11) {
                  value = (neighbour >>> 16 & 0xff) + structuringElements[4][dx + radius][dy + radius];
                }
                // Dilation keeps the largest candidate and erosion the smallest; red, green and
                // blue are handled independently.
                if (dilate == 1) {
                  red = Math.max(value, red);
                } else {
                  red = Math.min(value, red);
                }
                if (size == 3) {
                  value = (neighbour >>> 8 & 0xff) + structuringElements[0][dx + radius][dy + radius];
                }
                if (size == 5) {
                  value = (neighbour >>> 8 & 0xff) + structuringElements[1][dx + radius][dy + radius];
                }
                if (size == 7) {
                  value = (neighbour >>> 8 & 0xff) + structuringElements[2][dx + radius][dy + radius];
                }
                if (size == 9) {
                  value = (neighbour >>> 8 & 0xff) + structuringElements[3][dx + radius][dy + radius];
                }
                if (size == 11) {
                  value = (neighbour >>> 8 & 0xff) + structuringElements[4][dx + radius][dy + radius];
                }
                if (dilate == 1) {
                  green = Math.max(value, green);
                } else {
                  green = Math.min(value, green);
                }
                if (size == 3) {
                  value = (neighbour & 0xff) + structuringElements[0][dx + radius][dy + radius];
                }
                if (size == 5) {
                  value = (neighbour & 0xff) + structuringElements[1][dx + radius][dy + radius];
                }
                if (size == 7) {
                  value = (neighbour & 0xff) + structuringElements[2][dx + radius][dy + radius];
                }
                if (size == 9) {
                  value = (neighbour & 0xff) + structuringElements[3][dx + radius][dy + radius];
                }
                if (size == 11) {
                  value = (neighbour & 0xff) + structuringElements[4][dx + radius][dy + radius];
                }
                if (dilate == 1) {
                  blue = Math.max(value, blue);
                } else {
                  blue = Math.min(value, blue);
                }
              }
            }
          }
          image.setRGB(x, y, composeArgb(rgb, clampChannel(red, 255), clampChannel(green, 255),
                                         clampChannel(blue, 255)));
        }
      }
    }

    return image;
  }

  /**
   * Strength 0 returns the image untouched; otherwise the divisor is 11 - strength, so strength 1
   * divides by 10 and keeps flat areas unchanged, while strength 10 gives divisor 1, which
   * convolve does not apply, so flat areas are multiplied by 10.
   */
  protected static BufferedImage enhanceEdges(BufferedImage image, int strength, int[] input) {
    if (strength == 0)
      return image;
    return convolve(image, edgeKernel, 5, 11 - strength, 0.0F, input, false, 10);
  }

  // where the Sobel edge of the blurred image exceeds the threshold, amplify the difference to the blur
  protected static BufferedImage edgeUnsharp(BufferedImage image, int threshold, int blurRadius, int amount,
                                             int[] pixels, int[] buffer) {
    // A threshold or blur radius of 0 returns the image untouched; pixels and buffer must hold
    // width * height entries.
    int width = image.getWidth();
    int height = image.getHeight();
    if (threshold != 0 && blurRadius != 0) {
      image.getRGB(0, 0, width, height, pixels, 0, width);
      boxBlurPass(pixels, buffer, width, height, blurRadius);
      if (mode == 1 && cancelled) {
        cancelled = false;
        return image;
      }
      boxBlurPass(buffer, pixels, height, width, blurRadius);
      // buffer is refilled with the original image after blurring, because the blur passes use it
      // as scratch; pixels keeps the blurred copy.
      image.getRGB(0, 0, width, height, buffer, 0, width);
      // Only interior pixels are tested, so the border keeps its original colours; this loop has
      // no cancel checkpoint.
      for (int y = 1; y < height - 1; y++) {
        for (int x = 1; x < width - 1; x++) {
          int[][] n = new int[3][3];
          // Red channel of the blurred 3x3 neighbourhood; the first index is the column offset and
          // the second the row offset, and the centre is not needed.
          n[0][0] = pixels[(y - 1) * width + x - 1] >>> 16 & 0xff;
          n[0][1] = pixels[y * width + x - 1] >>> 16 & 0xff;
          n[0][2] = pixels[(y + 1) * width + x - 1] >>> 16 & 0xff;
          n[1][0] = pixels[(y - 1) * width + x] >>> 16 & 0xff;
          n[1][2] = pixels[(y + 1) * width + x] >>> 16 & 0xff;
          n[2][0] = pixels[(y - 1) * width + x + 1] >>> 16 & 0xff;
          n[2][1] = pixels[y * width + x + 1] >>> 16 & 0xff;
          n[2][2] = pixels[(y + 1) * width + x + 1] >>> 16 & 0xff;
          // Sobel-style differences across columns and across rows; their length is the edge
          // strength compared with threshold.
          int gx = -n[0][0] + n[0][1] * -2 + -n[0][2] + n[2][0] + (n[2][1] << 1) + n[2][2];
          int gy = n[0][0] + -n[0][2] + (n[1][0] << 1) + n[1][2] * -2 + n[2][0] + -n[2][2];
          int magnitude = clampChannel((int) Math.sqrt(Math.pow(gx, 2.0) + Math.pow(gy, 2.0)), 255);
          int edge = magnitude << 24 | magnitude << 16 | magnitude << 8 | magnitude;
          if ((edge >>> 16 & 0xff) > threshold) {
            int original = buffer[y * width + x];
            int blurred = pixels[y * width + x];
            int originalRed = original >>> 16 & 0xff;
            int originalGreen = original >>> 8 & 0xff;
            int originalBlue = original & 0xff;
            // Where the edge passes, each channel moves away from the blur by amount times its
            // difference: original 150, blurred 130 and amount 2 give 150 + 2 * 20 = 190.
            image.setRGB(x, y, composeRgb(
                clampChannel(originalRed + amount * (originalRed - (blurred >>> 16 & 0xff)), 255),
                clampChannel(originalGreen + amount * (originalGreen - (blurred >>> 8 & 0xff)), 255),
                clampChannel(originalBlue + amount * (originalBlue - (blurred & 0xff)), 255)));
          }
        }
      }
      return image;
    }
    return image;
  }

  // emboss into a grey mask, then lighten the image where the mask is bright
  protected static BufferedImage embossDodge(BufferedImage image, int strength, int[] input) {
    image.getWidth();
    image.getHeight();
    // Strength 0 returns the image untouched; otherwise strength is the number of lightening
    // passes, and input must hold width * height entries.
    if (strength == 0)
      return image;

    float[] kernel = embossKernel;
    int width = image.getWidth(null);
    int height = image.getHeight(null);
    image.getRGB(0, 0, width, height, input, 0, width);
    // First pass: emboss the image, offset by 128 so flat areas become mid grey, and store the
    // grey level of the result in input; the image is not written yet, so every read still sees
    // original colours.
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        float sumR = 0.0F;
        float sumG = 0.0F;
        float sumB = 0.0F;
        for (int i = 0; i < 3; i++) {
          for (int j = 0; j < 3; j++) {
            int sy = y - 1 + i;
            int sx = x - 1 + j;
            // As in convolve, only neighbours with coordinates of at least 1 contribute.
            if (sx > 0 && sx < width && sy > 0 && sy < height) {
              sumR += kernel[i * 3 + j] * (image.getRGB(sx, sy) >>> 16 & 0xff);
              sumG += kernel[i * 3 + j] * (image.getRGB(sx, sy) >>> 8 & 0xff);
              sumB += kernel[i * 3 + j] * (image.getRGB(sx, sy) & 0xff);
            }
          }
        }
        int r = clampChannel((int) (sumR + 128.0F), 255);
        int g = clampChannel((int) (sumG + 128.0F), 255);
        int b = clampChannel((int) (sumB + 128.0F), 255);
        int gray = (int) (r * 0.299 + 0.587 * g + 0.114 * b);
        input[y * width + x] = composeRgb(gray, gray, gray);
      }
    }
    if (mode == 1 && cancelled) {
      cancelled = false;
      return image;
    }

    for (int y = 0; y < height; y++) {
      if (mode == 1 && cancelled) {
        cancelled = false;
        break;
      }
      int rowIndex = y * width;
      for (int x = 0; x < width; x++) {
        int rgb = image.getRGB(x, y);
        int r = rgb >>> 16 & 0xff;
        int g = rgb >>> 8 & 0xff;
        int b = rgb & 0xff;
        // The red channel of the grey mask is its grey level; a 0 there is replaced by a random
        // level from 25 to 255.
        int edge = input[rowIndex + x] >>> 16 & 0xff;
        if (edge == 0) {
          edge = randomInRange(25, 255);
        }
        // A pixel is lightened only when the mask level is above its channel average; the strength
        // passes repeat the multiplyChannel step on the previous result.
        if (3 * edge > r + g + b) {
          for (int i = 0; i < strength; i++) {
            r = multiplyChannel(r, r + multiplyChannel(2 * edge, 255 - r));
            g = multiplyChannel(g, g + multiplyChannel(2 * edge, 255 - g));
            b = multiplyChannel(b, b + multiplyChannel(2 * edge, 255 - b));
          }
          image.setRGB(x, y, composeArgb(rgb, clampChannel(r, 255), clampChannel(g, 255), clampChannel(b, 255)));
        }
      }
    }
    return image;
  }

  /**
   * Sharpens in place: pixels receives the image and is blurred through buffer with the given
   * radius, and each channel differing from its blurred value by at least threshold is pushed away
   * from it. A zero radius, amount or threshold returns the image untouched; pixels and buffer
   * must hold width * height entries.
   */
  public static BufferedImage unsharpMask(BufferedImage image, int amount, int radius, int threshold, int[] pixels,
                                          int[] buffer) {
    float strength = amount / 100.0F;
    if (radius != 0 && strength != 0.0F && threshold != 0) {
      int width = image.getWidth(null);
      int height = image.getHeight(null);
      image.getRGB(0, 0, width, height, pixels, 0, width);
      if (mode == 1 && cancelled) {
        cancelled = false;
        return image;
      }
      boxBlurPass(pixels, buffer, width, height, radius);
      if (mode == 1 && cancelled) {
        cancelled = false;
        return image;
      }
      boxBlurPass(buffer, pixels, height, width, radius);
      // amount is a percentage scaled by 4, so amount 50 gives gain 2 and a changed channel
      // becomes blurred + 3 * difference: r 120 against blurred 100 becomes 160.
      float gain = 4.0F * strength;
      // pixels is in row order after the second pass, so a running index matches (x, y) in the
      // row-by-row loop.
      int index = 0;
      for (int y = 0; y < height; y++) {
        if (mode == 1 && cancelled) {
          cancelled = false;
          return image;
        }
        for (int x = 0; x < width; x++) {
          int rgb = image.getRGB(x, y);
          int r = rgb >> 16 & 0xff;
          int g = rgb >> 8 & 0xff;
          int b = rgb & 0xff;
          int blurred = pixels[index];
          int blurredR = blurred >> 16 & 0xff;
          int blurredG = blurred >> 8 & 0xff;
          int blurredB = blurred & 0xff;
          if (Math.abs(r - blurredR) >= threshold) {
            r = clampByte((int) ((gain + 1.0F) * (r - blurredR) + blurredR));
          }
          if (Math.abs(g - blurredG) >= threshold) {
            g = clampByte((int) ((gain + 1.0F) * (g - blurredG) + blurredG));
          }
          if (Math.abs(b - blurredB) >= threshold) {
            b = clampByte((int) ((gain + 1.0F) * (b - blurredB) + blurredB));
          }
          // Alpha is kept from the original pixel.
          image.setRGB(x, y, rgb & 0xff000000 | r << 16 | g << 8 | b);
          index++;
        }
      }
      return image;
    }
    return image;
  }

  // convolves with a kernel weighted by the angular distance to the given direction
  public static BufferedImage directionalBlur(BufferedImage image, int size, int intensity, int direction,
                                              int[] pixels) {
    // Size 0 returns the image untouched; pixels must hold width * height entries.
    if (size == 0)
      return image;
    float weightTotal = intensity;
    // direction is read in hundredths of a radian, so 157 is about 1.57.
    float angle = direction / 100.0F;
    // Even sizes are raised to the next odd one: 4 gives 5, and 5 stays 5.
    int kernelSize = size + (size + 1) % 2;
    int half = kernelSize / 2;
    // Every off-centre entry shares the scale intensity / kernelSize squared; size 3 with
    // intensity 9 gives 1.
    float weight = weightTotal / (kernelSize * kernelSize);
    float[] kernel = new float[kernelSize * kernelSize];
    int index = 0;
    for (int y = -half; y <= half; y++) {
      // A cancel while the kernel is built returns before the image is touched.
      if (mode == 1 && cancelled) {
        cancelled = false;
        return image;
      }
      for (int x = -half; x <= half; x++) {
        if (x == 0 && y == 0) {
          kernel[index++] = 1.0F;
        } else {
          // Each off-centre entry is scaled by its angular distance to the direction, the smaller
          // of the two wrapped differences in 0..2 pi; for size 3, intensity 9 and direction 0,
          // the corner (1, 1) has angle 0.785 and gets weight 0.785. The centre weight is fixed at
          // 1.
          float pointAngle = (float) Math.atan2(y, x);
          float diff1 = (pointAngle - angle) % 6.283185F;
          if (diff1 < 0.0F) {
            diff1 += 6.283185F;
          }
          float diff2 = (angle - pointAngle) % 6.283185F;
          if (diff2 < 0.0F) {
            diff2 += 6.283185F;
          }
          float min = Math.min(diff1, diff2);
          if (min > 1.570796F) {
            min = 1.570796F - min;
          }
          kernel[index++] = min * weight;
        }
      }
    }
    // Divisor 1 means convolve sums the weighted neighbours without normalising them.
    return convolve(image, kernel, kernelSize, 1.0F, 0.0F, pixels, false, 10);
  }
}
