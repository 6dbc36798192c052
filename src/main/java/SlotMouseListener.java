/*
 * Handles presses and exits on the slot strip. A press inside the slot column selects the slot
 * under the pointer, stores it as the shared texture slot and re-renders the preview; leaving the
 * strip clears the hover mark.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SlotMouseListener extends MouseAdapter
{
  private EffectEditor editor;

  SlotMouseListener(EffectEditor editor)
  {
    super();
    this.editor=editor;
  }

  public final void mousePressed(MouseEvent event)
  {
    editor.dragMode   =0;
    int previous   =editor.selectedSlots[0];
    int x=event.getX();
    int y=event.getY();
    editor.selectedSlots[1]   =-1;
    // Only the slot column counts, and points in the 5-pixel gaps match nothing: y = 52 lies past
    // slot 0 and above slot 1, which starts at 55.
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
    
    if (editor.selectedSlots[0]>=0)
    {
      // A locked slot restores the previous selection and leaves activeSlots and the preview
      // unchanged.
      if (editor.selectedSlots[0] > EditorSettings.unlockedSlots[1] && !EditorSettings.registered[0])
      {
        editor.selectedSlots[0]=previous;
        return;
      }
      EditorSettings.activeSlots[1]=editor.selectedSlots[0];
      editor.renderPreview();
    }
  }
  public final void mouseExited(MouseEvent event)
  {
    editor.selectedSlots[1]=-1;
    editor.slotPanel.repaint();
  }
}
