/*
 * On each usage notification, shows a modal warning dialog, prints the used fraction and sets
 * MemoryMonitor's threshold to 0.8.
 */
import javax.swing.JOptionPane;

final class MemoryWarning implements UsageListener 
{
  private ImageEditorFrame owner;
  
  MemoryWarning( ImageEditorFrame owner ) 
  {
    this.owner=owner;
  }

  public final void onUsageChanged( long used , long max ) 
  {
    JOptionPane.showMessageDialog(null, "Please Save Your Work and Restart Drift Art \n", "Memory Usage Low !!!", JOptionPane.WARNING_MESSAGE);
    System.out.println("Memory usage low!!!");
    // The cast avoids integer division, so 900 of 1000 gives 0.9 rather than 0.
    double percentageUsed  =((double) used) / max;
    System.out.println("percentageUsed = " + percentageUsed);
    MemoryMonitor.applyThreshold(.800);
  }
}
