/*
 * Packed 32-bit ARGB arithmetic: small helpers read, clamp and repack the 8-bit red, green and
 * blue fields, and blend mixes one source pixel with one blend pixel according to a numbered mode.
 * blend unpacks both pixels into ints and lets the selected mode compute new source channels.
 * Those channels may fall outside 0..255, so they are clamped with clampChannel and only then
 * repacked with composeArgb. The HSB modes skip that tail and return a color built by
 * java.awt.Color instead. Clamping has to come before packing, because composeArgb ORs each
 * channel in without masking.
 */
import java.awt.Color;
import java.util.Random;

public class ColorBlend implements EditorSettings  {

    static {
        new Random();
    }
    
    /**
     * Clamps the value to the range 0..255; the second argument is not used.
     */
    protected static int clampChannel(final int value, final int range) {
        if(value < 0) {
            return 0;
        } else if(value > 255) {
            return 255;
        }
        return value;
    }
    
    /**
     * Float counterpart of clampChannel, pinning value into 0.0..1.0, so 1.3f gives 1.0f and -0.2f
     * gives 0.0f; range is not read.
     */
    protected static float clampUnit(final float value, float range) {
        if(value < 0.0f) {
            return 0.0f;
        } else if(value > 1.0f) {
            return 1.0f;
        }
        return value;
    }
    
    /**
     * Multiplies two 0..255 channels and divides by 255 with rounding, using shifts in place of a
     * division. For a = b = 255, t = 65152 and (254 + 65152) >> 8 = 255. For a = 128 and b = 255,
     * t = 32767 and (127 + 32767) >> 8 = 128.
     */
    protected static int multiplyChannel(final int a, final int b) {
        final int t = a * b + 127;
        return ((t >> 8) + t) >> 8;
    }
    
    protected static boolean hasAlpha(final int color) {
        // Any set bit in the top byte counts, so an alpha of 0x01 gives true and only an all-zero
        // alpha byte gives false.
        if((color & 0xFF000000) != 0) {
            return true;
        }
        return false;
    }
    
    protected static int red(final int color) {
        // The unsigned shift plus mask yields 0..255 even when a high alpha byte makes the int
        // negative; green and blue use the same pattern with shifts of 8 and 0.
        return (color >>> 16) & 0xFF;
    }
    
    protected static int green(final int color) {
        return (color >>> 8) & 0xFF;
    }
    
    protected static int blue(final int color) {
        return color & 0xFF;
    }
    
    /**
     * Keeps the alpha of the given color and replaces its red, green and blue channels.
     */
    protected static int composeArgb(final int color, final int r, final int g, final int b) {
        int value = color;
        value = value & 0xFF000000;
        // The channel values are ORed in unmasked, so callers must pass values already in 0..255,
        // or higher bits spill into the neighbouring field.
        value |= r << 16;
        value |= g << 8;
        value |= b;
        return value;
    }
    
    protected static int composeRgb(final int r, final int g, final int b) {
        // Starting from 0xFF000000 makes the top byte all ones after every OR, so the result is
        // always fully opaque; the channels still need to be 0..255.
        int value = 0xFF000000;
        value |= r << 16;
        value |= g << 8;
        value |= b;
        return value;
    }
    
    protected static int grayscale(final int color) {
        // Weighted luma with weights 0.3, 0.59 and 0.11, truncated toward zero: pure red 255 gives
        // (int) 76.5 = 76, and black gives 0.
        return (int)((red(color) * 0.3f) + (green(color) * 0.59f) + (blue(color) * 0.11f));
    }
    
    /**
     * Blends two colors channel by channel using the mode given by type (1 to 33);
     * the alpha of the source is kept, except for the HSB modes 29 to 32.
     */
    protected static int blend(final int source, final int blend, final int type) {
        // Both pixels are split with unsigned shifts and masks, so each of the six channel
        // variables starts in 0..255 regardless of the alpha bytes.
        int sourceRed = (source >>> 16) & 0xFF;
        int sourceGreen = (source >>> 8) & 0xFF;
        int sourceBlue = source & 0xFF;
        
        int blendRed = (blend >>> 16) & 0xFF;
        int blendGreen = (blend >>> 8) & 0xFF;
        int blendBlue = blend & 0xFF;

        // Row 0 receives the source's hue, saturation and brightness and row 1 the blend's, but
        // they are filled only for modes 29 to 32.
        final float[][] temp = new float[2][3];
        // Each mode is a separate if, but every test compares type with a different value, so at
        // most one branch changes the channels; a type outside 1..33 changes nothing and the
        // method returns source itself. Mode 1 is the truncated average, for example (200 + 101)
        // >> 1 = 150.
        if(type == 1) {
            sourceRed = (sourceRed + blendRed) >> 1;
            sourceGreen = (sourceGreen + blendGreen) >> 1;
            sourceBlue = (sourceBlue + blendBlue) >> 1;
        }
        if(type == 2) {
            // Example: source 200 and blend 100 give 100 + 400 - 256 = 244, while source 50 and
            // blend 100 give -56, which the final clamp turns into 0.
            sourceRed = blendRed + (2 * sourceRed) - 256;
            sourceGreen = blendGreen + (2 * sourceGreen) - 256;
            sourceBlue = blendBlue + (2 * sourceBlue) - 256;
        }
        if(type == 3) {
            // Chooses the formula by the blend channel: below 128 it multiplies and doubles, so
            // source 200 with blend 64 gives 12800 >> 7 = 100; otherwise it applies the inverted
            // form of the same product.
            if(blendRed < 128) {
                sourceRed = (sourceRed * blendRed) >> 7;
            } else {
                sourceRed = 255 - (((255 - blendRed) * (255 - sourceRed)) >> 7);
            }
            if(blendGreen < 128) {
                sourceGreen = (sourceGreen * blendGreen) >> 7;
            } else {
                sourceGreen = 255 - (((255 - blendGreen) * (255 - sourceGreen)) >> 7);
            }
            if(blendBlue < 128) {
                sourceBlue = (sourceBlue * blendBlue) >> 7;
            } else {
                sourceBlue = 255 - (((255 - blendBlue) * (255 - sourceBlue)) >> 7);
            }
        }
        if(type == 4) {
            if(sourceRed < 128) {
                sourceRed = (blendRed - (128 - sourceRed) * ((int)(16384 - Math.sqrt(128 - blendRed)))) >> 15;
            }
            if(sourceGreen < 128) {
                sourceGreen = (blendGreen - (128 - sourceGreen) * ((int)(16384 - Math.sqrt(128 - blendGreen)))) >> 15;
            }
            if(sourceBlue < 128) {
                sourceBlue = (blendBlue - (128 - sourceBlue) * ((int)(16384 - Math.sqrt(128 - blendBlue)))) >> 15;
            }
        }
        if(type == 5) {
            // Same two formulas as mode 3, but chosen by the source channel instead of the blend
            // channel.
            if(sourceRed < 128) {
                sourceRed = (blendRed * sourceRed) >> 7;
            } else {
                sourceRed = 255 - (((255 - blendRed) * (255 - sourceRed)) >> 7);
            }
            if(sourceGreen < 128) {
                sourceGreen = (blendGreen * sourceGreen) >> 7;
            } else {
                sourceGreen = 255 - (((255 - blendGreen) * (255 - sourceGreen)) >> 7);
            }
            if(sourceBlue < 128) {
                sourceBlue = (blendBlue * sourceBlue) >> 7;
            } else {
                sourceBlue = 255 - (((255 - blendBlue) * (255 - sourceBlue)) >> 7);
            } 
        }
        if(type == 6) {
            // Adds two lookups from SineTable.cosTable indexed by channel values, so the table
            // needs at least 256 entries; the clamp below bounds the sum.
            sourceRed = SineTable.cosTable[blendRed] + SineTable.cosTable[sourceRed];
            sourceGreen = SineTable.cosTable[blendGreen] + SineTable.cosTable[sourceGreen];
            sourceBlue = SineTable.cosTable[blendBlue] + SineTable.cosTable[sourceBlue];
        }
        if(type == 7) {
            // The sum of the channels picks a division form, and each inner guard skips the
            // division when its divisor would be zero, leaving the channel unchanged. For blend
            // 100 and source 100, 12800 / 155 = 82. For source 200 and blend 150, 255 - 7040 / 150
            // = 209.
            if(blendRed + sourceRed < 256) {
                if(sourceRed < 255) { 
                    sourceRed = (blendRed << 7) / (255 - sourceRed);
                }
            } else {
                if(blendRed > 0) {
                    sourceRed = 255 - (((255 - sourceRed) << 7) / blendRed);
                }
            }
            if(blendGreen + sourceGreen < 256) {
                if(sourceGreen < 255) {
                    sourceGreen = (blendGreen << 7) / (255 - sourceGreen);
                }
            } else {
                if(blendGreen > 0) {
                    sourceGreen = 255 - (((255 - sourceGreen) << 7) / blendGreen);
                }
            }
            if(blendBlue + sourceBlue < 256) {
                if(sourceBlue < 255) {
                    sourceBlue = (blendBlue << 7) / (255 - sourceBlue);
                }
            } else {
                if(blendBlue > 0) {
                    sourceBlue = 255 - (((255 - sourceBlue) << 7) / blendBlue);
                }
            }
        }
        if(type == 8) {
            // Mirror of mode 7 with source and blend swapped; a blend channel of 255 forces 255
            // instead of dividing by zero.
            if(sourceRed + blendRed < 256) {
                if(blendRed == 255) {
                    sourceRed = 255;
                } else {
                    sourceRed = (sourceRed << 7) / (255 - blendRed);
                }
            } else {
                if(sourceRed > 0) {
                    sourceRed = 255 - (((255 - blendRed) << 7) / sourceRed);
                }
            }
            if(sourceGreen + blendGreen < 256) {
                if(blendGreen == 255) {
                    sourceGreen = 255;
                } else {
                    sourceGreen = (sourceGreen << 7) / (255 - blendGreen);
                }
            } else {
                if(sourceGreen > 0) {
                    sourceGreen = 255 - (((255 - blendGreen) << 7) / sourceGreen);
                }
            }
            if(sourceBlue + blendBlue < 256) {
                if(blendBlue == 255) {
                    sourceBlue = 255;
                } else {
                    sourceBlue = (sourceBlue << 7) / (255 - blendBlue);
                }
            } else {
                if(sourceBlue > 0) {
                    sourceBlue = 255 - (((255 - blendBlue) << 7) / sourceBlue);
                }
            } 
        }
        if(type == 9) {
            // Squares the blend channel over the inverted source: blend 100 with source 155 gives
            // 10000 / 100 = 100; a source of 255 is left as is to avoid dividing by zero.
            if(sourceRed < 255) {
                sourceRed = (blendRed * blendRed) / (255 - sourceRed);
            }
            if(sourceGreen < 255) {
                sourceGreen = (blendGreen * blendGreen) / (255 - sourceGreen);
            }
            if(sourceBlue < 255) {
                sourceBlue = (blendBlue * blendBlue) / (255 - sourceBlue);
            }
        }
        if(type == 10) {
            // Squares the source channel over the inverted blend, forcing 255 when the blend
            // channel is 255 so that the divisor is never zero.
            if(blendRed == 255) {
                sourceRed = 255;
            } else {
                sourceRed = (sourceRed * sourceRed) / (255 - blendRed);
            }
            if(blendGreen == 255) {
                sourceGreen = 255;
            } else {
                sourceGreen = (sourceGreen * sourceGreen) / (255 - blendGreen);
            }
            if(blendBlue == 255) {
                sourceBlue = 255;
            } else {
                sourceBlue = (sourceBlue * sourceBlue) / (255 - blendBlue);
            }
        }
        if(type == 11) {
            if(sourceRed > 0) {
                sourceRed = 255 - (int)((Math.sqrt(255d - blendRed) / (double)sourceRed));   
            }
            if(sourceGreen > 0) {
                sourceGreen = 255 - (int)((Math.sqrt(255d - blendGreen) / (double)sourceGreen));
            } 
            if(sourceBlue > 0) {
                sourceBlue = 255 - (int)((Math.sqrt(255d - blendBlue) / (double)sourceBlue));
            }
        }
        if(type == 12) {
            if(blendRed == 0) {
                sourceRed = 0;
            } else {
                sourceRed = 255 - (int)((Math.sqrt(255d - sourceRed) / (double)blendRed));
            }
            if(blendGreen == 0) {
                sourceGreen = 0;
            } else {
                sourceGreen = 255 - (int)((Math.sqrt(255d - sourceGreen) / (double)blendGreen));
            }
            if(blendBlue == 0) {
                sourceBlue = 0;
            } else {
                sourceBlue = 255 - (int)((Math.sqrt(255d - sourceBlue) / (double)blendBlue));
            }
        }
        if(type == 13) {
            // Multiplies and divides by 256 rather than 255, so 255 times 255 gives 65025 >> 8 =
            // 254.
            sourceRed = (sourceRed * blendRed) >> 8;
            sourceGreen = (sourceGreen * blendGreen) >> 8;
            sourceBlue = (sourceBlue * blendBlue) >> 8;
        } 
        if(type == 14) {
            // Darken and lighten keep the per-channel minimum here and the maximum in mode 19, so
            // channels can come from different pixels.
            sourceRed = Math.min(sourceRed, blendRed);
            sourceGreen = Math.min(sourceGreen, blendGreen);
            sourceBlue = Math.min(sourceBlue, blendBlue);
        }
        if(type == 15) {
            // Guarded so that a zero source channel is kept rather than divided by; blend 200 and
            // source 128 give 255 - 14080 / 128 = 145.
            if(sourceRed > 0) {
                sourceRed = 255 - (((255 - blendRed) << 8) / sourceRed);
            }
            if(sourceGreen > 0) {
                sourceGreen = 255 - (((255 - blendGreen) << 8) / sourceGreen);
            } 
            if(sourceBlue > 0) {
                sourceBlue = 255 - (((255 - blendBlue) << 8) / sourceBlue);
            }
        }
        if(type == 16) {
            if(sourceRed > 0) { 
                sourceRed = 255 - (((255 - blendRed) << 8) / sourceRed);
            }
            if(sourceGreen > 0) {
                sourceGreen = 255 - (((255 - blendGreen) << 8) / sourceGreen);
            }
            if(sourceBlue > 0) {
                sourceBlue = 255 - (((255 - blendBlue) << 8) / sourceBlue);
            }
        }
        if(type == 17) {
            // Example: 200 + 100 - 256 = 44; any pair summing below 256 goes negative and is
            // clamped to 0.
            sourceRed = sourceRed + blendRed - 256;
            sourceGreen = sourceGreen + blendGreen - 256;
            sourceBlue = sourceBlue + blendBlue - 256;
        }
        if(type == 18) {
            // Example: both channels 128 give 255 - (16129 >> 8) = 255 - 63 = 192.
            sourceRed = 255 - (((255 - blendRed) * (255 - sourceRed)) >> 8);
            sourceGreen = 255 - (((255 - blendGreen) * (255 - sourceGreen)) >> 8);
            sourceBlue = 255 - (((255 - blendBlue) * (255 - sourceBlue)) >> 8);
        }
        if(type == 19) {
            sourceRed = Math.max(sourceRed, blendRed);
            sourceGreen = Math.max(sourceGreen, blendGreen);
            sourceBlue = Math.max(sourceBlue, blendBlue);
        }
        if(type == 20) {
            // Like mode 9's guard, a source channel of 255 is kept to avoid dividing by zero;
            // blend 100 with source 155 gives 25600 / 100 = 256, clamped to 255.
            if(sourceRed < 255) {
                sourceRed = (blendRed << 8) / (255 - sourceRed);
            }
            if(sourceGreen < 255) {
                sourceGreen = (blendGreen << 8) / (255 - sourceGreen);
            }
            if(sourceBlue < 255) {
                sourceBlue = (blendBlue << 8) / (255 - sourceBlue);
            }
        }    
        if(type == 21) {
            // A blend channel of 255 maps straight to 255, and other values scale the source by
            // 256 / (255 - blend).
            if(blendRed == 255) {
                sourceRed = 255;
            } else {
                sourceRed = (sourceRed << 8) / (255 - blendRed);
            }
            if(blendGreen == 255) {
                sourceGreen = 255;
            } else {
                sourceGreen = (sourceGreen << 8) / (255 - blendGreen);
            }
            if(blendBlue == 255) {
                sourceBlue = 255;
            } else {
                sourceBlue = (sourceBlue << 8) / (255 - blendBlue);
            }
        }
        if(type == 22) { 
            // Plain addition; sums above 255, such as 200 + 100, are cut to 255 by the clamp.
            sourceRed += blendRed;
            sourceGreen += blendGreen;
            sourceBlue += blendBlue;
        }
        if(type == 23) {
            // Absolute difference stays in 0..255 without clamping.
            sourceRed = Math.abs(sourceRed - blendRed);
            sourceGreen = Math.abs(sourceGreen - blendGreen);
            sourceBlue = Math.abs(sourceBlue - blendBlue);
        }
        if(type == 24) {
            // Example: both channels 128 give 255 - |-1| = 254, and both 0 give 0.
            sourceRed = 255 - Math.abs(255 - sourceRed - blendRed);
            sourceGreen = 255 - Math.abs(255 - sourceGreen - blendGreen);
            sourceBlue = 255 - Math.abs(255 - sourceBlue - blendBlue);
        }
        if(type == 25) {
            // Example: source 200 and blend 50 give 250 - (10000 >> 7) = 250 - 78 = 172; both 128
            // give 256 - 128 = 128.
            sourceRed = sourceRed + blendRed - ((sourceRed * blendRed) >> 7);
            sourceGreen = sourceGreen + blendGreen - ((sourceGreen * blendGreen) >> 7);
            sourceBlue = sourceBlue + blendBlue - ((sourceBlue * blendBlue) >> 7);
        }
        if(type == 26) {
            // Modes 26 to 28 copy two blend channels and keep one source channel: red here, green
            // in 27 and blue in 28.
            sourceGreen = blendGreen;
            sourceBlue = blendBlue;
        }
        if(type == 27) {
            sourceRed = blendRed;
            sourceBlue = blendBlue;
        }
        if(type == 28) {
            sourceRed = blendRed;
            sourceGreen = blendGreen;
        }
        
        // Modes 29 to 32 mix hue, saturation and brightness of both colors
        if(type > 28 && type < 33) {
            // RGBtoHSB writes hue, saturation and brightness as 0..1 floats into the given row,
            // reusing the arrays allocated above.
            Color.RGBtoHSB(sourceRed, sourceGreen, sourceBlue, temp[0]);
            Color.RGBtoHSB(blendRed, blendGreen, blendBlue, temp[1]);
            // HSBtoRGB returns its color with alpha 0xFF, and these returns bypass the clamp and
            // composeArgb. Mode 29 takes the source hue with the blend's saturation and
            // brightness, 30 the blend's hue and brightness with the source saturation, 31 the
            // source hue and saturation with the blend brightness, and 32 only the blend
            // saturation.
            if(type == 29) {
                return Color.HSBtoRGB(temp[0][0], temp[1][1], temp[1][2]);
            }
            if(type == 30) {
                return Color.HSBtoRGB(temp[1][0], temp[0][1], temp[1][2]);
            }
            if(type == 31) {
                return Color.HSBtoRGB(temp[0][0], temp[0][1], temp[1][2]);
            }
            if(type == 32) {
                return Color.HSBtoRGB(temp[0][0], temp[1][1], temp[0][2]);
            }
        }
        if(type == 33) {
            // XOR of two bytes stays in 0..255, so the clamp below leaves this mode's result
            // unchanged.
            sourceRed ^= blendRed;
            sourceGreen ^= blendGreen;
            sourceBlue ^= blendBlue;
        }

        // Brings every non-HSB result back into 0..255 before packing, since several modes produce
        // negatives or values above 255.
        sourceRed = clampChannel(sourceRed, 255);
        sourceGreen = clampChannel(sourceGreen, 255);
        sourceBlue = clampChannel(sourceBlue, 255);
        
        return composeArgb(source, sourceRed, sourceGreen, sourceBlue);
    }

}
