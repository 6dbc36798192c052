/*
 * Forwards each resize of the listened component to the frame's layoutCanvas, passing the resized
 * component so the layout can use its new size.
 */
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ResizeListener extends ComponentAdapter {
    private ImageEditorFrame owner;

    ResizeListener(ImageEditorFrame owner) {
        this.owner = owner;
    }

    @Override
    public final void componentResized(ComponentEvent e) {
        owner.layoutCanvas(e.getComponent());
    }
}
