/*
 * Static helpers for the file system, classpath resources, images and a single network read. Most
 * methods report failure by returning null or false, or by ignoring the exception; readIntArray
 * and writeIntArray instead propagate IOException. Resource lookups build an absolute path
 * "/dir/file" and resolve it through the class of the object passed in. The two int-array methods
 * both use object streams, so writeIntArray output is read back by readIntArray in the same order.
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.ImageIcon;

/** 
 *  all static file and image methods for the DriftArt platform
 */
public final class FileUtils {
	static {		
		System.getProperty("file.separator");		
	}   
	   
	  // recursively deletes a folder and all of it's contents
	  public static boolean deleteRecursively(File dir) {
		    // For a directory, each child is deleted first, and the first failure stops the walk
		    // and returns false, leaving the remaining entries in place; a plain file goes
		    // straight to delete.
		    if (dir.isDirectory()) {
		        String[] children = dir.list();
		        for (int i=0; i<children.length; i++) {
		            boolean success = deleteRecursively(new File(dir, children[i]));
		            if (!success) {
		                return false;
		            }
		        }
		    }
	  
		    // The directory is now empty so delete it
		    return dir.delete();
	  }
	  
	  protected static void appendText(String file, String text) {
		  Path path = Paths.get(file);
		  try {
				// The text is encoded with the platform default charset. Because only APPEND is
				// passed, a missing file is not created, and the resulting IOException is ignored
				// like any other.
				Files.write(path, text.getBytes(), StandardOpenOption.APPEND);
		  } catch(IOException e) { }
	  }

	 // used with button creation
	 public static ImageIcon loadIcon(String dirName, String fileName, Object owner) {
		   // For example, dirName "icon" and fileName "a.png" give "/icon/a.png", looked up from
		   // the classpath root.
		   String imgLocation = "/"+dirName +"/"+fileName;
		   URL imageURL = owner.getClass().getResource(imgLocation);		   
		   ImageIcon icon = null;		   
		   if (imageURL != null)icon = new ImageIcon(imageURL);
		   else icon = new ImageIcon("Missing");		   
		   return icon;
	 }
	
	 /**
	  * Uses the same path rule as loadIcon but returns null when the resource is absent.
	  */
	 public static URL getResourceUrl(String dirName, String fileName, Object owner) {
		   String imgLocation = "/"+dirName +"/"+fileName;
		   URL imageURL = owner.getClass().getResource(imgLocation);
		   return imageURL;
	 }
	 
	 // read a series of integers from a binary file
	 public static void readIntArray(String fileName, int[] values) throws IOException {			   
		   ObjectInputStream input = null;		   
		   try {
			  FileInputStream inputStream = new FileInputStream(fileName);
		      input = new ObjectInputStream(inputStream);		      
		      // Exactly values.length ints are read into the caller's array. A shorter file ends
		      // in an EOFException, which propagates after the stream is closed.
		      for (int i=0;i<values.length; i++) {		    	  
		    	  values[i] = input.readInt();
		      }
		      return;
		   }
		   finally {
		      // Closing the object stream also closes the file stream beneath it.
		      if (input != null) input.close();
		   }
	 }
	 
	 // write a series of integers to a binary file
	 public static void writeIntArray(String filename, int[] values) throws IOException {
		   FileOutputStream outputStream = new FileOutputStream(filename);		   
		   // ObjectOutputStream writes a stream header first, which is the header readIntArray's
		   // ObjectInputStream expects. Both streams are opened before the try, so if opening
		   // fails the exception propagates with nothing to close.
		   ObjectOutputStream output = new ObjectOutputStream(outputStream);
		   try {			  
		      for (int i=0;i<values.length; i++) {		    	 
		         output.writeInt(values[i]);		    	
		      }
		    	  
		   }
		   finally {
		      output.flush();
			  output.close();
			  outputStream.close();
		   }
	 } 
	 
	 
	 /**
	  * Returns null both when reading throws and, as ImageIO.read does, when no registered reader
	  * recognises the file.
	  */
	 public static BufferedImage readImage (File f) {
		BufferedImage canvasImage = null;		
		try {
			canvasImage = ImageIO.read(f);
		} catch (IOException e) {}			
		return canvasImage;
	 }
	 
	 
	 // simple file to file fast copying
	 public static boolean copyFile(String sourceFile, String destFile) {
		 try {
			FileChannel src = new FileInputStream(sourceFile).getChannel();
			FileChannel dest = new FileOutputStream(destFile).getChannel();			
			// FileOutputStream has already created or truncated the destination. Here src.size()
			// bytes are copied to the destination starting at position 0. Any exception, such as a
			// missing source or an unwritable destination, turns into a false result.
			dest.transferFrom(src, 0, src.size());
			src.close();
			dest.close();
		} catch (Exception e) {
			return false;
		}
		
		return true;
	 }
	 
        
     /**
      * Uses the same path rule as loadIcon but returns null when the resource is absent or cannot
      * be decoded.
      */
     public static BufferedImage loadImage(String dirName, String fileName, Object owner) {   			
   		BufferedImage image = null;
   		String imgLocation = "/"+dirName +"/"+fileName;
   		URL imageURL = owner.getClass().getResource(imgLocation);

   		if (imageURL != null) {
   			try {
				image = ImageIO.read(imageURL);
			} catch (IOException e) {}
   		}
   		
   		return image;
     }
    
    public static boolean saveJpeg(BufferedImage bufferedImage, String s) {
      try {
    	// Takes the first writer that ImageIO lists for the "jpg" format name.
    	Iterator iter = ImageIO.getImageWritersByFormatName("jpg");
    	ImageWriter writer = (ImageWriter)iter.next();        
    	ImageWriteParam iwp = writer.getDefaultWriteParam();
        // setCompressionQuality is only allowed once the mode is MODE_EXPLICIT, so these two calls
        // must stay in this order.
        iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        iwp.setCompressionQuality(1.0f); // highest quality
        File file = new File(s);             
        FileImageOutputStream output = new FileImageOutputStream(file);
        writer.setOutput(output);
        // Null thumbnails and metadata, like the null stream metadata passed to write, leave those
        // parts to the writer's defaults.
        IIOImage image = new IIOImage(bufferedImage, null, null);        
        writer.write(null, image, iwp);
        output.flush();         
        output.close();
        writer.dispose();        
        return true;
      } catch (IOException e) {          
    	  System.out.println("Exception : "+e);
          return false;
      }
      
    }    
        
    
    // reads the first line from a URL
    public static String fetchFirstLine(String address){
   	 URL url = null;
   	 URLConnection urlConnection = null;    	 
   	 BufferedReader in = null;
   	 String resultLine=null;
   	 try {   		 
   		 url = new URL(address);   		   		   		
   		 urlConnection = url.openConnection();
   		 // 2*60000 milliseconds is a two-minute connect timeout.
   		 int timeoutMillis = 2*60000;
   		 urlConnection.setConnectTimeout(timeoutMillis);
   		 in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
   		 resultLine=in.readLine();
   		 in.close();
   		      		 
   	 } catch (Exception e) {   		 	
   		try {if (in != null) in.close();} catch (Exception e2) {e2.printStackTrace();}
   	 }

   	 // Any failure, whether a malformed address or a network error, leaves resultLine null; a
   	 // reachable but empty resource also yields null from readLine.
   	 return resultLine;   	 
     }    
}
