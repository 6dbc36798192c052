/**
 * Runnable whose run constructs an ImageEditorFrame on whichever thread executes it, keeping no
 * reference to the frame.
 */
final class StartupRunnable implements Runnable {
    
    StartupRunnable() {
        
    }
    
    @Override
    public final void run() {
        new ImageEditorFrame();
    }
    
}
