/*
 * Holds a DES cipher pair built in the constructor, plus two static entry points that route image
 * operations to ImageEffects. The constructor generates a fresh DES key and initialises one CBC
 * cipher with PKCS5 padding for encryption and one for decryption, both with the same key and
 * initialization vector. That shared setup is what lets decryptor reverse encryptor's output, and
 * only within the same instance, because each instance has its own key. applyFilter picks one
 * ImageEffects method by number and passes along the numeric parameters and the caller's work
 * arrays. applyBlend forwards all of its arguments to paintStrokes.
 */
import java.awt.image.BufferedImage;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class ImageFilters {
    
    /**
     * The DES cipher in encrypt mode
     */
    private Cipher encryptor;
    
    /**
     * The DES cipher in decrypt mode
     */
    private Cipher decryptor;
    
    /**
     * The secret key used for encryption functions
     */
    private SecretKey key;
    
    ImageFilters() {
        try {
            // A failure here is caught and ignored, leaving key unset for the init calls below.
            this.key = KeyGenerator.getInstance("DES").generateKey();
        } catch(Exception e) {
            
        }
        // CBC mode with DES needs an 8-byte initialization vector, matching the eight entries
        // here.
        final byte[] initializationVector = {
            (byte)0x8E, 0x12, 0x39, (byte)0x9C, 0x07, 0x72, 0x6F, 0x5A
        };

        IvParameterSpec parameterSpec = new IvParameterSpec(initializationVector);
            
        try {
            this.encryptor = Cipher.getInstance("DES/CBC/PKCS5Padding");
            this.decryptor = Cipher.getInstance("DES/CBC/PKCS5Padding");
            this.encryptor.init(Cipher.ENCRYPT_MODE, key, parameterSpec);
            this.decryptor.init(Cipher.DECRYPT_MODE, key, parameterSpec);  
        } catch (InvalidAlgorithmParameterException e) {
            return;
        } catch (NoSuchPaddingException e) {
            return;
        } catch (NoSuchAlgorithmException e) {
            return;
        } catch (InvalidKeyException e) {
            return;
        }
    }
    
    /**
     * Applies the filter with the given number (1 to 21); returns null for any other number.
     */
    public static BufferedImage applyFilter(final BufferedImage source, final int filter, final int a, final int b, final int c, final int d, final int[] rgb, final int[] rgbTemp) {
        BufferedImage imageResult = null;
        // All tested numbers differ, so exactly one branch runs for 1 to 21, and its ImageEffects
        // result is returned unchanged.
        if(filter == 1) {
            // The first two filters receive a, b and c widened to float, while the others take
            // them as ints.
            imageResult = ImageEffects.adjustHsb(source, a, b, c);
        }
        if(filter == 2) {
            imageResult = ImageEffects.scaleRgb(source, a, b, c);
        }
        if(filter == 3) {
            imageResult = ImageEffects.rotateHue(source, a);
        }
        if(filter == 4) {
            imageResult = ImageEffects.applyGamma(source, a, b, c);
        }
        if(filter == 5) {
            imageResult = ImageEffects.colorize(source, a, b, c);
        }
        if(filter == 6) {
            imageResult = ImageEffects.adjustWarmth(source, a);
        }
        if(filter == 7) {
            imageResult = ImageEffects.equalizeChannels(source, a, b, c);
        }
        if(filter == 8) {
            imageResult = ImageEffects.normalize(source, a);
        }
        if(filter == 9) {
            imageResult = ImageEffects.adjustBrightnessContrast(source, a, b);
        }
        if(filter == 10) { 
            // rgb and rgbTemp are the caller's buffers, passed straight through; each branch's
            // argument list shows which filters use one, both or neither.
            imageResult = ImageEffects.boxBlur(source, rgb, rgbTemp, a);
        }
        if(filter == 11) {
            imageResult = ImageEffects.embossAngle(source, a, rgb);
        }
        if(filter == 13) {
            imageResult = ImageEffects.sketch(source, a, rgb);
        }
        if(filter == 12) {
            imageResult = ImageEffects.softenErode(source, a, rgb);
        }
        if(filter == 14) {
            imageResult = ImageEffects.glowEdges(source, a, b, rgb, rgbTemp);
        }
        if(filter == 15) {
            imageResult = ImageEffects.grayEdges(source, a, b, rgb, rgbTemp);
        }
        if(filter == 16) {
            // d reaches ImageEffects only through this filter.
            imageResult = ImageEffects.glowEdgesColored(source, a, b, c, d, rgb, rgbTemp);
        }
        if(filter == 17) {
            imageResult = ImageEffects.unsharpMask(source, a, b, c, rgb, rgbTemp);
        }
        if(filter == 18) {
            imageResult = ImageEffects.directionalBlur(source, a, b, c, rgb);
        }
        if(filter == 19) {
            imageResult = ImageEffects.enhanceEdges(source, a, rgb);
        }
        if(filter == 20) {
            imageResult = ImageEffects.edgeUnsharp(source, a, b, c, rgb, rgbTemp);
        }
        if(filter == 21) {
            imageResult = ImageEffects.embossDodge(source, a, rgb);
        }
        return imageResult;
    }
    
    /**
     * Blends the overlay into the source; borderX and borderY are passed on in swapped order.
     */
    public static BufferedImage applyBlend(final BufferedImage source, final BufferedImage overlay, final int blendType, final int opacity, final int boxSize, final int variance, final int borderX, final int borderY, final PolarVector[] maps, final int[] rgb, final int[] rgbTemp) {
        // blendType is not examined here, so any checks on it or on the other values happen inside
        // paintStrokes.
        return ImageEffects.paintStrokes(source, overlay, blendType, opacity, boxSize, variance, borderY, borderX, maps, rgb, rgbTemp);
    }
   
}
