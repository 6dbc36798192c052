/*
 * Paints the editor's preview: the superclass painter is given previewGraphics, then previewImage
 * is copied to the screen at the label's origin.
 */
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

final class PreviewLabel extends JLabel 
{
  private EffectEditor editor;
  
  PreviewLabel(EffectEditor editor) 
  {
    super();
    this.editor=editor;
  }

 protected final void paintComponent(Graphics graphics) 
  {
    Graphics2D g2  =( Graphics2D ) graphics;
    super.paintComponent(editor.previewGraphics);
    g2.drawImage(editor.previewImage, 0, 0, null);
  }
  
}
