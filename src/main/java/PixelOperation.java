/*
 * Marks a class that operates on image pixels.
 */
interface PixelOperation {
}
