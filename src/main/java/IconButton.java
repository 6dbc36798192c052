/*
 * A button that shows only its icon.
 */
import javax.swing.Icon;
import javax.swing.JButton;

final class IconButton extends JButton {

	IconButton(Icon icon) {
		super(icon);
	}
}
