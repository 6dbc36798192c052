/*
 * Marks the slot under the moving pointer as hovered: dragMode 1 makes hits write
 * selectedSlots[1], and the strip is then repainted.
 */
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class SlotMotionListener extends MouseMotionAdapter
{
  private EffectEditor editor;

  SlotMotionListener(EffectEditor editor)
  {
    super();
    this.editor=editor;
  }

  public final void mouseMoved(MouseEvent event)
  {
    editor.dragMode  =1;
    int x  =event.getX();
    int y  =event.getY();
    // Cleared first, so moving into a gap removes the hover mark.
    editor.selectedSlots[1]  =-1;
    if (x>5 && x<5+editor.slotSize && y>5 && y<editor.slotPanel.getHeight())
    {
      for (int slot   =0;slot < editor.slotCount;slot++ )
      {
        int top  =5 * (slot+1) + (slot)*editor.slotSize;
        if (y > top && y < top+editor.slotSize)
        {
          if (editor.dragMode==0)
            editor.selectedSlots[0]=slot;
          if (editor.dragMode==1)
            editor.selectedSlots[1]=slot; 
        }
      }
      editor.slotPanel.repaint();
    }
  }
}
