/*
 * Paints the normal label, then draws the image for whichever palette button of the owning dialog
 * is selected, at the top-left corner; if neither is selected, only the label shows.
 */
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

final class PalettePreview extends JLabel {
	private PaletteDialog dialog;

	PalettePreview(PaletteDialog paletteDialog) {
		this.dialog = paletteDialog;
	}

	@Override
	public final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;

		super.paintComponent(g2);
		if (this.dialog.paletteButtons[0].isSelected()) {
			g2.drawImage(Assets.paletteImages[0], 0, 0, null);
		}
		if (this.dialog.paletteButtons[1].isSelected()) {
			g2.drawImage(Assets.customPaletteImage, 0, 0, null);
		}
	}
}
