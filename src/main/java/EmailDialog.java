/*
 * Modal Swing dialog that reads an email address, checks it against a simple rule and reports the
 * outcome in the result field. The constructor places a label and a text field at fixed positions
 * above a row of OK and Cancel buttons, and the dialog itself listens to both buttons.
 * actionPerformed either stores an accepted address in the shared registrationInfo array and hides
 * the dialog, or asks whether to retry. Because the dialog is modal, showing it blocks the caller
 * until one of these paths hides it, after which result can be read.
 */
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog asking for the email used for license key registration.
 */
final class EmailDialog extends JDialog implements EditorSettings, Assets, ActionListener {
    
    private ImageEditorFrame parent;

    private JButton okButton;
    
    private JButton cancelButton;
    
    private JLabel messageLabel;
    
    private JTextField emailField;

    /**
     * 1 when a valid email was entered, 0 otherwise.
     */
    int result = 0;
    
    public EmailDialog(final ImageEditorFrame passedParent) {
        super(passedParent);
        this.parent = passedParent;
        // With a null layout each child needs explicit bounds: setBounds fixes the size and
        // setLocation then moves the child.
        final JPanel firstPanel = new JPanel(null);
        firstPanel.setPreferredSize(new Dimension(200, 100));
        messageLabel = new JLabel("Enter the email used for registration:");
        messageLabel.setBounds(0, 0, 280, 20);
        messageLabel.setLocation(5, 5);
        firstPanel.add(messageLabel);
        emailField = new JTextField();
        // A nonzero first entry in osType from EditorSettings makes the text field 30 pixels
        // tall instead of 20.
        if(osType[0] == 0) {
            emailField.setBounds(0, 0, 260, 20);
        } else {
            emailField.setBounds(0, 0, 260, 30);
        }
        emailField.setLocation(5, 25);
        firstPanel.add(emailField);

        final JPanel secondPanel = new JPanel(new FlowLayout());
        okButton = new JButton("OK");
        okButton.addActionListener(this);
        okButton.setPreferredSize(new Dimension(80, 20));
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        cancelButton.setPreferredSize(new Dimension(80, 20));
        secondPanel.add(okButton);
        secondPanel.add(cancelButton);
        
        // Centres the 300-pixel-wide dialog horizontally on screenWidth, so a width of 1920 puts
        // it at x 810.
        setLocation((screenWidth / 2) - 150, 200);
        setSize(new Dimension(300, 160));
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(firstPanel);
        panel.add(secondPanel);
        setContentPane(panel);
        setResizable(false);
        setModal(true);
        setTitle("License Key Registration");
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        if(e.getSource() == okButton) {
            boolean emailValid = true;
            final String enteredEmail = emailField.getText();
            if(!enteredEmail.endsWith(".com") || !enteredEmail.contains("@")) {
                emailValid = false;
            }
            if(emailValid) {
                result = 1;
                registrationInfo[1] = enteredEmail;
                setVisible(false);
            } else {
                final int option = JOptionPane.showConfirmDialog(null,
                    "Email is incorrect. Re-enter email address ?", "Retry Email ?",
                                                    JOptionPane.YES_NO_OPTION);
                // YES_OPTION keeps the dialog up for another try; choosing No or
                // closing the prompt hides the dialog with result 0.
                if(option == JOptionPane.YES_OPTION) {
                    this.setVisible(true);
                } else {
                    setVisible(false);
                    result = 0;
                }
            }
        }
        if(e.getSource() == cancelButton) {
            result = 0;
            setVisible(false);
        }
    }
}
