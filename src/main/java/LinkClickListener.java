/*
 * Mouse listener that opens a fixed web address through BrowserLauncher on every press, whatever
 * the button or position.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Opens the web site in the browser when clicked.
 */
final class LinkClickListener extends MouseAdapter {
    
    private AboutDialog owner;
    
    LinkClickListener(final AboutDialog owner) {
        this.owner = owner;
    }
    
    @Override
    public final void mousePressed(final MouseEvent e) {
        BrowserLauncher.openUrl("https://www.vendor.example");
    }

}
