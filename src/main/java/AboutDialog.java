import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLDocument;

final class AboutDialog extends JDialog implements EditorSettings, Assets, ActionListener {
	private ImageEditorFrame owner;

	private JButton okButton;

	private JLabel iconLabel;

	private JLabel homeLink;

	private JLabel[] infoLabels;

	private HTMLDocument licenseDocument;

	private JEditorPane licensePane;

	public AboutDialog(ImageEditorFrame frame) {
		super(frame);
		this.infoLabels = new JLabel[3];

		this.owner = frame;
		// If locating or loading the page throws an IOException, control lands here before
		// licenseDocument is assigned, so it stays unset.
		try {
			URL url = FileUtils.getResourceUrl("icon", "license.html",
					this);
			this.licensePane = new JEditorPane();
			this.licensePane.setEditable(false);
			this.licensePane.setPreferredSize(new Dimension(280, 200));
			this.licensePane.setPage(url);
			this.licenseDocument = (HTMLDocument) this.licensePane.getDocument();
		} catch (IOException e) {
			System.out.println("Can't build HTML pane for " + e);
		}
		buildLayout();
	}

	private void buildLayout() {

		// The null layout with a fixed preferred size makes the north slot of the BorderLayout
		// reserve 100 pixels of height for the absolutely placed labels.
		JPanel headerPanel = new JPanel(null);
		headerPanel.setPreferredSize(new Dimension(200, 100));
		this.iconLabel = new JLabel(new ImageIcon(
				this.owner.iconImage.getScaledInstance(50, 50, Image.SCALE_DEFAULT)));
		this.iconLabel.setBounds(0, 0, 50, 50);
		this.iconLabel.setLocation(5, 5);
		headerPanel.add(this.iconLabel);
		for (int j = 0; j < this.infoLabels.length; j++) {
			this.infoLabels[j] = new JLabel();
			headerPanel.add(this.infoLabels[j]);
		}
		this.infoLabels[0].setText("Drift Art 1.0.0.0");
		this.infoLabels[1].setText("Copy Right © " + this.owner.copyrightYear
				+ " Vendor Studio");

		this.infoLabels[2].setText("Home Page:");
		// Each label is first sized at the origin and then moved; in a null layout a label with no
		// size would not show.
		this.infoLabels[0].setBounds(0, 0, 180, 20);
		this.infoLabels[1].setBounds(0, 0, 250, 20);
		this.infoLabels[2].setBounds(0, 0, 80, 20);
		this.infoLabels[0].setLocation(70, 20);
		this.infoLabels[1].setLocation(30, 60);
		this.infoLabels[2].setLocation(5, 80);

		this.homeLink = new JLabel();
		this.homeLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.homeLink
				.setText("<HTML><FONT color=\"#000099\"><U>https://www.vendor.example</U></FONT></HTML>");

		// Clicks on the link label are handled by LinkClickListener.
		this.homeLink.addMouseListener(new LinkClickListener(this));
		this.homeLink.setBounds(0, 0, 180, 20);
		this.homeLink.setLocation(75, 80);
		headerPanel.add(this.homeLink);

		JPanel buttonPanel = new JPanel(new FlowLayout());
		JPanel licensePanel = new JPanel(new BorderLayout());
		this.okButton = new JButton("OK");
		this.okButton.addActionListener(this);
		this.okButton.setPreferredSize(new Dimension(80, 20));

		// Centers the 300-pixel-wide dialog horizontally, e.g. a screenWidth of 1920 gives x =
		// 810, and places its top 200 pixels down.
		setLocation(screenWidth / 2 - 150, 200);
		setSize(new Dimension(300, 400));

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());

		contentPanel.add(headerPanel, BorderLayout.NORTH);

		JScrollPane scrollPane = new JScrollPane(this.licensePane);
		scrollPane.setPreferredSize(new Dimension(280, 200));
		scrollPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("License"),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));

		licensePanel = new JPanel(new FlowLayout());
		licensePanel.add(scrollPane);
		contentPanel.add(licensePanel, BorderLayout.CENTER);

		buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(this.okButton);

		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(contentPanel);
		setResizable(false);
		setTitle("About Drift Art");
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		if (event.getSource() == this.okButton) {
			// The dialog is hidden rather than disposed, so it can be shown again.
			setVisible(false);
		}
		if (event.getSource() == this.homeLink) {
			this.owner.openFileDialog(3);
		}
	}
}
