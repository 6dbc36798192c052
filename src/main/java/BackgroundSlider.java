/*
 * JSlider that paints a stored image at its top-left corner and then lets the normal slider
 * painting draw over it.
 */
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JSlider;

/**
 * Slider painted over a background image.
 */
public final class BackgroundSlider extends JSlider {

    private BufferedImage image = null;
        
    public BackgroundSlider(final BufferedImage image) {
        this.image = image;
        // Being non-opaque stops the slider's painting from filling its background over the image.
        this.setOpaque(false);
    }
    
    public final void setImage(final BufferedImage image) {
        this.image = image;
        this.repaint();
    }
        
    @Override
    public final void paintComponent(Graphics g) {
        g.drawImage(image, 0, 0, null);
        // super comes after drawImage so that the track and thumb land on top of the image.
        super.paintComponent(g);
    }
        
}
