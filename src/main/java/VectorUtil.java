/**
 * Scales the first two entries of an array in place to unit length and leaves a zero-length vector
 * unchanged; instances carry three scale factors that start at one.
 */
public final class VectorUtil implements Assets {
  int scaleX  =1;
  int scaleY  =1;
  double scaleZ =1.0;
  
  public static void normalize(double[] vector) {
  
      double magnitude;
  
      if ((magnitude = Math.sqrt((vector[0] * vector[0]) + (vector[1] * vector[1]))) != 0.0){
          vector[0] /= magnitude;
          vector[1] /= magnitude;
      }
  
  }
  
}
