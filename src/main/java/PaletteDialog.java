/*
 * Dialog for choosing the default or custom color palette and for setting the Undo and Ignore
 * Eraser options, backed by the shared paletteSettings array. loadSettings copies the array into
 * the controls and shows the dialog. OK writes the controls back and hides it, while Cancel hides
 * it without writing, so the next loadSettings restores the last saved values. Clicking a palette
 * button repaints the preview.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

final class PaletteDialog extends JDialog implements EditorSettings, Assets, ActionListener {
	private ImageEditorFrame owner;

	JRadioButton[] paletteButtons;

	private JCheckBox undoBox;

	private JCheckBox ignoreEraserBox;

	private JButton okButton;

	private JButton cancelButton;

	private JButton loadButton;

	private JLabel previewLabel;

	public PaletteDialog(ImageEditorFrame frame) {
		super(frame);
		this.paletteButtons = new JRadioButton[2];
		this.owner = frame;
		buildLayout();
	}

	private void buildLayout() {
		JPanel choicePanel = new JPanel(new FlowLayout());
		JPanel optionPanel = new JPanel(new FlowLayout());
		JPanel palettePanel = new JPanel(new BorderLayout());
		// The group keeps the two palette buttons mutually exclusive.
		ButtonGroup group = new ButtonGroup();
		String[] names = { "Default", "Custom" };

		for (int i = 0; i < 2; i++) {
			this.paletteButtons[i] = new JRadioButton(names[i]);
			this.paletteButtons[i].setOpaque(false);
			this.paletteButtons[i].addActionListener(this);
			choicePanel.add(this.paletteButtons[i]);
			group.add(this.paletteButtons[i]);
		}
		palettePanel.add(choicePanel, BorderLayout.NORTH);
		this.previewLabel = new PalettePreview(this);
		palettePanel.add(this.previewLabel, BorderLayout.CENTER);
		this.paletteButtons[0].setSelected(true);
		palettePanel
				.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createTitledBorder("Choose Color Palette"),
						BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		this.undoBox = new JCheckBox("Undo");
		this.undoBox.setSelected(true);
		this.undoBox.setOpaque(false);
		this.ignoreEraserBox = new JCheckBox("Ignore Eraser");
		this.ignoreEraserBox.setSelected(false);
		this.ignoreEraserBox.setOpaque(false);
		this.loadButton = new JButton("Load Palette");
		this.loadButton.addActionListener(this);
		optionPanel.add(this.loadButton);
		optionPanel.add(this.undoBox);
		optionPanel.add(this.ignoreEraserBox);

		this.okButton = new JButton("OK");
		this.cancelButton = new JButton("Cancel");
		this.okButton.addActionListener(this);
		this.cancelButton.addActionListener(this);
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.setOpaque(false);
		buttonPanel.add(this.okButton);
		buttonPanel.add(this.cancelButton);

		// Centers the 300-pixel-wide dialog horizontally and places its top 200 pixels down.
		setLocation(screenWidth / 2 - 150, 200);
		setSize(new Dimension(300, 200));

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(optionPanel, BorderLayout.NORTH);
		contentPanel.add(palettePanel, BorderLayout.CENTER);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		setContentPane(contentPanel);
		setResizable(false);
	}

	/**
	 * Indices 0 and 1 select the default and custom palette, 2 is Undo, 4 is Ignore Eraser, and 3
	 * decides whether the custom choice can be picked at all.
	 */
	public final void loadSettings(boolean value) {
		for (int i = 0; i < 2; i++) {
			this.paletteButtons[i].setSelected(paletteSettings[i]);
		}
		this.undoBox.setSelected(paletteSettings[2]);
		this.ignoreEraserBox.setSelected(paletteSettings[4]);
		this.paletteButtons[1].setEnabled(paletteSettings[3]);

		this.previewLabel.repaint();
		setVisible(true);
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		// OK saves indices 0, 1, 2 and 4; index 3 is never written here.
		if (event.getSource() == this.okButton) {
			for (int i = 0; i < 2; i++) {
				paletteSettings[i] = this.paletteButtons[i].isSelected();
			}
			paletteSettings[2] = this.undoBox.isSelected();
			paletteSettings[4] = this.ignoreEraserBox.isSelected();

			setVisible(false);
		}
		// The preview reads the radio buttons when it paints, so a repaint is enough to show the
		// new choice.
		for (int i = 0; i < 2; i++) {
			if (event.getSource() == this.paletteButtons[i]) {
				this.previewLabel.repaint();
			}
		}
		if (event.getSource() == this.loadButton) {
			this.owner.openFileDialog(3);
		}
		if (event.getSource() == this.cancelButton) {
			setVisible(false);
		}
	}
}
