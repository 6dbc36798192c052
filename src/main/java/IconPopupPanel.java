/*
 * Swing panel that pairs an optional text label with an icon label that opens a popup menu.
 * IconMouseListener reads the panel's package-private fields to pick the icon image and the popup
 * position. The constructor sizes the panel from the first icon plus the label's width and lays
 * the parts out left to right with a 5-pixel gap. setIconEnabled updates the enabled flag that the
 * listener checks before reacting.
 */
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Icon, optionally preceded by a label, that opens a popup menu when pressed.
 */
public final class IconPopupPanel extends JPanel {
    
    JLabel label;
    
    JLabel iconLabel;
    
    JPopupMenu popupMenu;
        
    /**
     * 1 when a label is shown before the icon, 0 otherwise.
     */
    int hasLabel;
        
    private int width = 0;
        
    /**
     * Icons for the normal, hovered and pressed states.
     */
    ImageIcon[] icons;
        
    boolean enabled = true;
        
    public IconPopupPanel(final JPopupMenu popupMenu, final JLabel label, final ImageIcon[] icons) {
        this.icons = icons;
        // icons needs at least three entries, because the listener shows indexes 1 and 2; the
        // width starts from the normal-state icon.
        this.width = this.icons[0].getIconWidth();
        if(label == null) {
            this.hasLabel = 0;
        } else {
            this.hasLabel = 1;
            this.label = label;
            // getWidth is the label's current size, so a label that has not been laid out yet adds
            // 0.
            this.width += label.getWidth();
        }
        this.popupMenu = popupMenu;
            
        this.iconLabel = new JLabel(this.icons[0]);
        this.iconLabel.addMouseListener(new IconMouseListener(this));
            
        this.setOpaque(false);
        // With a label, the preferred height comes from the label alone and ignores the icon's
        // height.
        final int height = hasLabel > 0 ? this.label.getHeight() : this.icons[0].getIconHeight();
        this.setPreferredSize(new Dimension(this.width, height));
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        if(hasLabel > 0) {
            this.add(this.label);
        }
        this.add(Box.createRigidArea(new Dimension(5, 0)));
        this.add(this.iconLabel);
    }
        
    protected final void setTooltip(final String tooltip) {
        iconLabel.setToolTipText(tooltip);
    }
        
    protected final void setIconEnabled(final boolean enableStatus) {
        // Disables the icon visually and sets the flag that makes IconMouseListener ignore presses
        // and hovers.
        this.iconLabel.setEnabled(enableStatus);
        this.enabled = enableStatus;
    }
}
