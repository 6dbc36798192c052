/*
 * Routes the window's close request to the frame's exitApplication, so closing the window and the
 * frame's own exit follow the same path.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloser extends WindowAdapter {
	private ImageEditorFrame mainWindow = null;
    
    WindowCloser (ImageEditorFrame mainWindow) {    	
    	this.mainWindow = mainWindow;    	
    }       
       
    @Override
    public final void windowClosing (WindowEvent windowEvent) {    	
    	 mainWindow.exitApplication();
    }    
    
}
