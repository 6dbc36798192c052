/*
 * Accepts the image files that the editor opens: jpg, jpeg, png, gif and bmp, in any case.
 */
import java.io.File;
import java.io.FilenameFilter;

final class ImageFileFilter implements FilenameFilter {

	public boolean accept(File dir, String name) {
		name = name.toLowerCase();
		return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
				|| name.endsWith(".gif") || name.endsWith(".bmp");
	}
}
