/**
 * Scales the first two entries of an array in place to unit length and leaves a zero-length vector
 * unchanged; instances carry the width, height and largest magnitude of a vector field.
 */
public final class VectorUtil implements Assets {
  int width  =1;
  int height  =1;
  double maxMagnitude =1.0;
  
  public static void normalize(double[] vector) {
  
      double magnitude;
  
      if ((magnitude = Math.sqrt((vector[0] * vector[0]) + (vector[1] * vector[1]))) != 0.0){
          vector[0] /= magnitude;
          vector[1] /= magnitude;
      }
  
  }
  
}
