/*
 * Paints the editor's vertical strip of texture slots, each 45 pixels square on a 50-pixel pitch,
 * with a number badge. When registered[0] is false, slots past unlockedSlots[1] get a lock mark.
 * Overlays for the selected and hovered slots come from editor.selectedSlots.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

import javax.swing.JPanel;

final class SlotPanel extends JPanel
{
  private EffectEditor editor;

  SlotPanel(EffectEditor editor, LayoutManager manager)
  {
    super(null);
    this.editor=editor;
  }

  public void paintComponent(Graphics graphics)
  {
    int y  =5;
    Graphics2D g2=(Graphics2D)graphics;
    super.paintComponent(g2);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    for (int slot  =0;slot<editor.slotCount;slot++)
    {
      g2.drawImage(editor.textures[slot], 5, y, editor.slotSize, editor.slotSize, null);
      String label  ="" + (slot+1);
      g2.drawImage(editor.ballIcon, 8, y+2, null);
      g2.setColor(Color.BLACK);
      // Two-digit labels, from slot index 9 onward, start three pixels further left.
      if ( slot < 9 )
        g2.drawString(label, 15, (y+5)+12);
      else
        g2.drawString(label, 12, (y+5)+12);
      if (!EditorSettings.registered[0] && slot > EditorSettings.unlockedSlots[1])
        g2.drawImage(editor.owner.lockImage, 25, (y+20), null);
      y += (editor.slotSize+5);
    }

    if (editor.selectedSlots[0]>=0)
    {
      // If the selected slot is locked, the method returns before drawing either overlay.
      if (editor.selectedSlots[0] > EditorSettings.unlockedSlots[1] && !EditorSettings.registered[0])
        return;
      g2.setColor(EditorSettings.highlightColor);
      // The top of slot i is 5*(i+1) + 45*i, the same y the loop gave it, so slot 2 starts at 105.
      g2.fillRect(5, (editor.selectedSlots[0] + 1) * 5 + editor.selectedSlots[0] * editor.slotSize, editor.slotSize, editor.slotSize);
      g2.drawImage(editor.owner.checkmarkImage, 18, (editor.selectedSlots[0] + 1) * 5 + editor.selectedSlots[0] * editor.slotSize + 20, null);
    }

    if (editor.selectedSlots[1]>=0 )
    {
      if (editor.selectedSlots[1] > EditorSettings.unlockedSlots[1] && !EditorSettings.registered[0])
        return;
      g2.setColor( EditorSettings.hoverColor );
      g2.fillRect(5, (editor.selectedSlots[1] + 1) * 5 + editor.selectedSlots[1] * editor.slotSize, editor.slotSize, editor.slotSize);
    }

  }

}
