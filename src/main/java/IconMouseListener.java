/*
 * Mouse handler for one IconPopupPanel that swaps its icon between the normal, hover and pressed
 * images and shows the panel's popup on press, doing nothing while the panel is disabled.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class IconMouseListener extends MouseAdapter {

    private IconPopupPanel panel;
    
    IconMouseListener(IconPopupPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public final void mousePressed(final MouseEvent e) {
        if(!panel.enabled) {
            return;
        }
        if(panel.hasLabel > 0) {
            // With a label, the popup opens just below the label and is shifted right by the
            // label's own x within its parent; otherwise it opens directly below the icon.
            panel.popupMenu.show(panel.label, panel.label.getX(), panel.label.getHeight());
        } else {
            panel.popupMenu.show(panel.iconLabel, 0, panel.iconLabel.getHeight());
        }
        // The pressed image stays until the pointer leaves, when mouseExited restores icons[0].
        panel.iconLabel.setIcon(panel.icons[2]);
    }
    
    @Override
    public final void mouseEntered(final MouseEvent e) {
        if(!panel.enabled) {
            return;
        }
        panel.iconLabel.setIcon(panel.icons[1]);
    }

    @Override
    public final void mouseExited(final MouseEvent e) {
        if(!panel.enabled) {
            return;
        }
        panel.iconLabel.setIcon(panel.icons[0]);
    }
}
