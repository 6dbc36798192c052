/*
 * A horizontal strip of five icon buttons whose clicks are forwarded to the frame's handleFileMenu
 * with the button's index. Icons and tooltips come from the arrays passed to the constructor,
 * which must each hold at least five entries. totalWidth sums the icon widths. setButtonEnabled
 * treats index 0 as a group switch rather than as button 0.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public final class ButtonBar extends JPanel implements EditorSettings, ActionListener { 
	
	
	JButton[] buttons;	
	private int[] selected = new int[2];
	private String[] tooltips;
	private int slot;
	private String[] iconNames;
	private boolean ready;	
	int buttonCount = 0;
	private ImageEditorFrame owner = null;
	int totalWidth = 0;
	
	public ButtonBar(ImageEditorFrame parent, String[] iconNames, String[] tooltips, boolean constant) {
		this.owner = parent;
	    this.tooltips = tooltips;
	    this.iconNames = iconNames;
	    this.ready =true;	
	    // buttonCount is fixed at 5 regardless of the lengths of iconNames and tooltips.
	    buttonCount = 5;
	    this.selected[0] = this.selected[1] = -1;
	    
	    buttons = new JButton[buttonCount];
	    slot = 0;
	    buildButtons();		    
	}
		
	/**
	 * For index 0, false disables buttons 2 through 4 and true enables only button 2; any other
	 * index switches just that button. Button 0 itself is never changed here, and
	 * setButtonEnabled(0,true) after a disable leaves buttons 3 and 4 disabled.
	 */
	protected final void setButtonEnabled (int index, boolean b) {
		if (index==0) {			
			if (b==false) {
				for (int i=2;i < buttonCount;i++) {
					buttons[i].setEnabled(false);								
				}
				return;
			}
			buttons[2].setEnabled(b);
			return;
		}	
		buttons[index].setEnabled(b);
	}
        
	private void buildButtons() {	
        // setup the button panel
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS ));		
		ImageIcon tempIcon;		
				
		for (int i=0;i<buttons.length;i++) {	
						
			buttons[i] = new JButton();
	        buttons[i].setOpaque(false);	        		        
	        // Icons load from the classpath folder "/icon/" through this class.
	        tempIcon = FileUtils.loadIcon("icon",iconNames[i],this);
	        buttons[i].setIcon(tempIcon);	        
	        buttons[i].setToolTipText(tooltips[i]);
	        buttons[i].addActionListener(this);		       
	        add(buttons[i]);
			// disabled buttons keep their normal icon
	        buttons[i].setDisabledIcon(buttons[i].getIcon());	
	        // totalWidth is summed once during construction and is not updated if an icon changes
	        // later.
	        totalWidth += tempIcon.getIconWidth();
		}  
	}
    	   	
 
	@Override
	public final void actionPerformed(ActionEvent e) { 		
		// Each button is a distinct object, so at most one matches, and its loop index becomes the
		// action code; for example, the third button sends 2.
		for (int i=0;i<buttons.length;i++) {		  
		   if (e.getSource() == buttons[i]) {
			   owner.handleFileMenu(i);   
		   }		   
		}
	 }	
}
