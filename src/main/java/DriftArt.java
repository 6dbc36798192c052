/*
 * Entry point that schedules the startup runnable on the Swing event dispatch thread.
 */
import javax.swing.SwingUtilities;

public class DriftArt {

    public static void main(String[] args) {
    	SwingUtilities.invokeLater(new StartupRunnable());
    }	
}
