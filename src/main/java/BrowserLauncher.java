/*
 * Opens a URL string in the default desktop browser through java.awt.Desktop, printing a stack
 * trace and returning normally when the string is not a valid URI or the launch fails.
 */
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public final class BrowserLauncher {
    
    private static Desktop desktop = Desktop.getDesktop();
    
    public static void openUrl(String url) {
        try {
            URI link = new URI(url);
            desktop.browse(link);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

}
