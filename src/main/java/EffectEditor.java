/*
 * A modal, undecorated dialog that previews one image effect at a time and hands the chosen
 * settings to its owner frame. The constructor allocates buffers and builds an absolute-positioned
 * layout. open(true, ...) picks the effect, draws the source into previewImage and snapshots it
 * into layerPixels[2]. Slider, combo box and slot events change workingValues or the texture slot
 * and call renderPreview, which restores the snapshot and reapplies the effect so changes never
 * stack. Apply copies workingValues into committedValues and calls owner.applyEffect; Cancel
 * restores the texture slot; both then hide the dialog.
 */
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class EffectEditor extends JDialog implements EditorSettings, Assets, ActionListener, ItemListener, ChangeListener 
{
  ImageEditorFrame owner;
  private DragLabel titleBar;
  private int[] pixels  =new int[180 * 180];
  private int canvasWidth  =350;
  private int canvasHeight  =250;
  /**
   * selectedSlots[0] is the chosen texture slot and selectedSlots[1] the slot under the pointer,
   * or -1 for none; the slot listeners write both and SlotPanel paints from them.
   */
  int[] selectedSlots  = {0, -1};
  private int savedSlot  =0;
  /**
   * open sets this to 75 when the texture sidebar is shown and to 0 when it is hidden.
   */
  private int sidebarOffset  =75;
  int slotCount  =20;
  int slotSize  =45;
  /**
   * A mouse press sets this to 0 and mouse motion sets it to 1; the slot listeners use it to
   * decide whether a hit selects a slot or only marks it as hovered.
   */
  int dragMode  =0;
  private int padding  =10;
  private static int sliderCount  =5;
  private JPanel controlPanel;
  JPanel slotPanel;
  private JButton applyButton;
  private JButton cancelButton;
  private JLabel canvasLabel;
  private JLabel patternLabel;
  private JLabel labels[] = new JLabel[2];
  private JCheckBox[] filterBoxes = new JCheckBox[2];
  /**
   * Sized from slotCount, which holds 20 here because its initializer appears above this one and
   * field initializers run in textual order.
   */
  protected BufferedImage[] textures=new BufferedImage[slotCount];
  private BufferedImage gradientImage;
  private BufferedImage sampleImage  =new BufferedImage(180, 180, BufferedImage.TYPE_INT_RGB);
  private Graphics2D sampleGraphics  =sampleImage.createGraphics();
  private JSlider[] sliders  =new JSlider[sliderCount];
  private JLabel[] sliderNames  =new JLabel[sliderCount];
  private BackgroundSlider blendSlider;
  private JLabel[] sliderValues  =new JLabel[sliderCount];
  private JLabel colorLabel;
  private JScrollPane slotScroll;
  /**
   * Indexed [slider][effect]: row i holds the label of slider i for each effect number, so
   * sliderLabels[1][9] is "Contrast".
   */
  private String[][] sliderLabels =
  {
    {"Width", "Hue", "Red", "Angle", "Red", "Red", "Degree", "Amount", "Pixel %", "Brightness", "Amount", "Direction", "Amount",
    "Amount", "Threshold", "Threshold", "Threshold", "Amount", "Size", "Amount", "Threshold", "Amount"},
    {"Height", "Saturation", "Green", "Green", "Green", "Green", "Green", "Green", "Green", "Contrast", "null", "null", "Threshold",
    "null", "Radius", "Radius", "Radius", "Radius", "Scale", "Threshold", "Radius"},
    {"Smooth", "Brightness", "Blue", "Blue", "Blue", "Blue", "Blue", "Blue", "Blue", "nothing", "null,", "null", "null", "null",
    "null", "null", "Amount", "Threshold", "Direction", "null", "Strength"},
    {"Strength", "Hue", "Red", "Red", "Red", "Red", "Red", "Red", "Red", "Brightness", "Amount", "Amount", "Amount",
    "Amount", "Amount", "Amount", "Amount", "Amount", "Nothing", "null", "null"},
    {"Brightness", "Hue", "Red", "Red", "Red", "Red", "Red", "Red", "Red", "Brightness", "Amount", "Amount", "Amount", "Amount",
    "Amount", "Amount", "Amount", "Amount", "Nothing", "null", "null"}
  };
  
  /**
   * One flag per effect, read by stateChanged; where it is true (effects 0 and 18) the preview
   * re-renders only once a drag settles.
   */
  private boolean[] immediateUpdate  =
  {
    true, false, false, false, false,
    false, false, false, false, false,
    false, false, false, false, false,
    false, false, false, true, false,
    false, false
  };
  
  /**
   * Number of sliders shown for each effect; updateControls hides every slider at or above this
   * count, so effect 9 shows two sliders and effect 0 shows all five.
   */
  private int[] sliderCounts  =
  {
    5, 3, 3, 1, 3, 3, 1, 1, 1, 2, 1, 1,
    1, 1, 2, 2, 3, 3, 3, 1, 3, 1
  };
  
  /**
   * Slider bounds in the same [slider][effect] layout as sliderLabels; together with sliderMaxs,
   * the first slider of effect 3 runs from 0 to 360.
   */
  private int[][] sliderMins  = {{0, -10, -125, 0, 0, 0, -100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
          {0, -10, -125, -125, 0, 0, 0, 0, 0, -100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 0, 0},
          {0, -10, -125, -125, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
          {0, -10, -125, 0, 0, 0, -100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
          {0, -10, -125, 0, 0, 0, -100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
  
  private int[][] sliderMaxs  = {{100, 10, 125, 360, 50, 255, 100, 255, 100, 200, 20, 360, 5, 5, 20, 20, 20, 100, 100, 10, 225, 10},
          {100, 10, 125, 125, 50, 255, 7, 255, 255, 100, 0, 0, 10, 0, 10, 10, 10, 100, 20, 225, 10, 0},
          {20, 10, 125, 125, 50, 255, 7, 255, 255, 255, 0, 0, 0, 0, 0, 10, 40, 255, 360, 0, 50, 0},
          {10, 10, 125, 360, 50, 255, 100, 255, 50, 255, 20, 360, 10, 10, 0, 10, 10, 100, 0, 0, 255, 0},
          {100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
  
  /**
   * Starting slider values in the [slider][effect] layout; its dimensions also size
   * committedValues and workingValues.
   */
  private int[][] defaultValues  =
  {
    {20, 0, 0, 0, 0, 240, 0, 50, 0, 50, 0, 0,
      1, 1, 3, 0, 0, 0, 0, 0, 75, 0},
    {20, 0, 0, 0, 0, 200, 0, 50, 50, 0, 0, 0,
      1, 0, 0, 0, 0, 0, 0, 100, 0, 0},
    {8, 0, 0, 0, 0, 140, 0, 50, 50, 0, 0, 0,
      0, 0, 0, 10, 0, 0, 0, 0, 0, 0},
    {2, 0, 0, 0, 0, 240, 0, 50, 0, 0, 0, 0,
      1, 1, 3, 2, 0, 0, 0, 0, 100, 0},
    {50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
  };
  
  /**
   * Values last accepted with Apply; updateControls loads them into the sliders.
   */
  private int[][] committedValues  = new int[defaultValues.length][defaultValues[0].length];
  /**
   * Values the sliders hold now; renderPreview reads them and Apply copies them into
   * committedValues.
   */
  private int[][] workingValues  = new int[defaultValues.length][defaultValues[0].length];
  /**
   * blendValues[1] follows the gradient slider as it moves, and blendValues[0] keeps the position
   * accepted with Apply for effect 16.
   */
  private int[] blendValues  ={0, 0};
  /**
   * committedBlendModes[0] is the blend mode index accepted with Apply, which updateControls
   * restores into the combo box.
   */
  private int[] committedBlendModes  ={0, 0};
  /**
   * Three preview-sized pixel buffers: [2] holds the unfiltered snapshot, and [0] and [1] are
   * passed to the filters. Because the field is static, every EffectEditor instance shares them.
   */
  private static int[][] layerPixels  = new int[3][];
  private JCheckBox placeholderBox  =new JCheckBox();
  BufferedImage previewImage;
  BufferedImage ballIcon;
  Graphics2D previewGraphics;
  private int currentEffect  =0;
  /**
   * True while updateControls sets slider values and the blend mode, so stateChanged and
   * itemStateChanged ignore the events those calls fire.
   */
  private boolean updatingControls  =false;
  private static String[] blendModeNames  =
  {
    "Average", "Stamp", "Overlay", "Soft light", "Hard light", "Interpolation",
    "Soft dodge", "Soft burn", "Reflect", "Glow", "Freeze", "Heat", "Multiply", "Darken",
    "Color burn", "Inverse burn", "Subtractive", "Screen", "Lighten", "Color dodge",
    "Inverse dodge", "Additive", "Difference", "Negation", "Exclusion", "Red", "Green",
    "Blue", "Hue", "Saturation", "Color", "Lumniosity", "XOR"
  };
  
  private JComboBox blendModeBox;
  private int blendModeSelection  =0;
  /**
   * One PolarVector per preview pixel, passed to the texture blend of effect 0.
   */
  private PolarVector[] vectors;
  
  public  EffectEditor ( ImageEditorFrame frame )
  {
    super(frame);
    owner=frame;
    setModal(true);
    // initBuffers runs first because the panels created in initLayout paint the textures and
    // previewImage that it sets up.
    initBuffers();
    initLayout();
  }
 
  
  private void initBuffers()
  {
    // For the 350 by 250 preview, each of these arrays holds 87,500 entries.
    vectors=new PolarVector[canvasWidth * canvasHeight];
    magnitudeBuffers[0]   =new double[canvasWidth * canvasHeight];
    // Loads fs0.gif through fs19.gif, one texture per slot.
    for (int i  =0;i < slotCount;i++ )
      textures[i]=FileUtils.loadImage("texture", "fs" + i + ".gif", this);
    ballIcon=FileUtils.loadImage("icon", "xball.gif", this);
    previewImage=new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_RGB);
    for (int i=0;i < 3;i++ )
      layerPixels[i]   =new int[canvasWidth * canvasHeight];
    for (int i  =0;i < canvasWidth * canvasHeight;i++ )
      vectors[i]=new PolarVector(1.0, 1.0);
    previewGraphics=previewImage.createGraphics();
  }
  
  private void initLayout()
  {
    // The shared texture slot starts at the editor's initial selection, slot 0.
    activeSlots[1]=selectedSlots[0];
    // The committed and working tables both start as copies of the defaults.
    for (int i=0;i < committedValues.length;i++ )
    {
      for (int j=0;j < committedValues[0].length;j++ )
      {
        committedValues[i][j]  =defaultValues[i][j];
        workingValues[i][j]   =committedValues[i][j];
      }
    }
    
    blendValues[0]  =committedBlendModes[0]  =0;
    blendValues[1]  =committedBlendModes[1]  =0;
    slotPanel=new SlotPanel ( this, null);
    slotPanel.addMouseListener(new SlotMouseListener(this));
    slotPanel.addMouseMotionListener(new SlotMotionListener(this));
    // The panel is 90 pixels wide and has one 50-pixel row per slot, 1000 high for 20 slots, so
    // the scroll pane can reach every slot.
    slotPanel.setPreferredSize(new Dimension(5 + 45 + 40, slotCount * (5 + slotSize)));
    slotScroll=new JScrollPane ( slotPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER  );
    
    canvasLabel=new PreviewLabel ( this );
    canvasLabel.setBounds(0, 0, canvasWidth, canvasHeight);
    initSliders();
    applyButton   =new JButton("Apply");
    cancelButton  =new JButton("Cancel");
    applyButton.setActionCommand("OK");
    applyButton.addActionListener(this);
    cancelButton.setActionCommand("CL");
    cancelButton.addActionListener(this);
    // setUndecorated must be called while the dialog is not yet displayable, which holds inside
    // the constructor.
    setUndecorated(true);
    
    // Replaces the window decoration removed above; open later writes the effect title into its
    // text.
    titleBar=new DragLabel(this, canvasWidth + 80, 15, labelFillColor, 0);
    titleBar.setBounds(0, 0, canvasWidth + 80, 15);
    titleBar.setLocation(2, 2);
    setLocation(300, 200);
    setSize(new Dimension(260, 530));
    
    JPanel contentPane=(JPanel)getContentPane();
    contentPane.setBorder(BorderFactory.createRaisedBevelBorder());
    contentPane.setLayout(null);
    add(titleBar);
    
    canvasLabel.setLocation(2, 15);
    patternLabel  =new JLabel("Pattern");
    patternLabel.setBounds(0, 0, 80, 20);
    patternLabel.setLocation(canvasWidth + 10, 20);
    contentPane.add(patternLabel);
    slotScroll.setBounds(0, 0, 70, canvasHeight + 180);
    slotScroll.setLocation(canvasWidth + 5, 45);
    contentPane.add(slotScroll);
    controlPanel.setBounds(0, 0, canvasWidth - 100, 220);
    controlPanel.setLocation(2, canvasHeight + 20);
    contentPane.add(canvasLabel);
    contentPane.add(controlPanel);
    applyButton.setBounds(0, 0, 65, 25);
    cancelButton.setBounds(0, 0, 80, 25);
    applyButton.setLocation(canvasWidth - 90, canvasHeight + 25);
    cancelButton.setLocation(canvasWidth - 90, canvasHeight + 55);
    contentPane.add(applyButton);
    contentPane.add(cancelButton);
    
    // On Apply these boxes set renderMode[0]: 1 for the brush and 2 for the mask.
    String[] filterNames={"Filter Brush", "Filter Mask"};
    for (int i=0;i < 2;i++ )
    {
      filterBoxes[i]=new JCheckBox(filterNames[i]);
      filterBoxes[i].setOpaque(false);
      filterBoxes[i].addActionListener(this);
    }
    
    filterBoxes[0].setBounds(0, 0, 120, 40);
    filterBoxes[1].setBounds(0, 0, 120, 40);
    filterBoxes[0].setLocation(canvasWidth - 100, canvasHeight + 80);
    filterBoxes[1].setLocation(canvasWidth - 100, canvasHeight + 110);
    contentPane.add(filterBoxes[0]);
    contentPane.add(filterBoxes[1]);
    // Shows the RGB value sampled from the blend gradient; only effect 16 makes it visible.
    colorLabel  =new JLabel("255,255,255)");
    colorLabel.setToolTipText("(Red,Green,Blue)");
    colorLabel.setBounds(0, 0, 100, 20);
    colorLabel.setLocation(canvasWidth - 95, canvasHeight + 170);
    contentPane.add(colorLabel);
    // These calls override the location and size set earlier: the dialog becomes 430 by 450,
    // placed so the 350-pixel canvas would be centred on screen, then shifted 40 pixels right.
    setLocation(screenWidth/2 - canvasWidth/2 +40, 100);
    setSize(new Dimension(canvasWidth + 80, canvasHeight + 200));
    setContentPane(contentPane);
  }
  
  
  private void initSliders()
  {
    controlPanel=new JPanel(null);
    // Builds sliderCount rows 40 pixels apart, each with a name label, a value label and a slider;
    // updateControls later sets their texts, ranges and visibility.
    for (int i=0;i < sliderCount;i++ )
    {
      sliderNames[i]=new JLabel();
      sliderNames[i].setBounds(0, 0, 120, 20);
      sliderNames[i].setLocation(4, i * 40 + 2);
      sliders[i]   =new JSlider();
      sliders[i].setBounds(0, 0, canvasWidth - 120, 20);
      sliders[i].setLocation(2, 24 + i * 40);
      sliders[i].addChangeListener(this);
      // The value label starts with committedValues[i][0], the value for effect 0.
      sliderValues[i]=new JLabel("" + committedValues[i][0]);
      sliderValues[i].setBounds(0, 0, 100, 20);
      sliderValues[i].setLocation(canvasWidth - 130, i * 40 + 2);
      controlPanel.add(sliderNames[i]);
      controlPanel.add(sliderValues[i]);
      controlPanel.add(sliders[i]);
    }
    
    // The blend mode combo box and the gradient slider sit over the third and fourth slider rows
    // and are shown only for effect 16.
    blendModeBox=new JComboBox<String>(blendModeNames);
    blendModeSelection   =0;
    blendModeBox.addItemListener(this);
    blendModeBox.setBounds(0, 0, 100, 20);
    blendModeBox.setLocation(100, 100);
    controlPanel.add(blendModeBox);
    blendModeBox.setVisible(false);
    blendSlider  =new BackgroundSlider( paletteImages[0] );
    blendSlider.setValue( 0 );
    blendSlider.setMinimum( 0 );
    // A range of 0 to 230 matches the edge limits that updateColorReadout checks.
    blendSlider.setMaximum( 230 );
    blendSlider.setBounds(0, 0, canvasWidth - 120, 20);
    blendSlider.setLocation(2, 144);
    controlPanel.add(blendSlider);
    blendSlider.addChangeListener(this);
    blendSlider.setVisible(false);
  }
  
  private void updateControls()
  {
    // Suppresses stateChanged while the setValue calls below fire change events.
    updatingControls  =true;
    blendSlider.setVisible(false);
    blendModeBox.setVisible(false);
    colorLabel.setVisible(false);
    for (int i  =0;i < sliderCount;i++ )
    {
      // Sliders below the effect's slider count get its label, range and committed value; the rest
      // are hidden.
      if (i < sliderCounts[currentEffect])
      {
        sliderNames[i].setVisible(true);
        sliders[i].setVisible(true);
        sliderValues[i].setVisible(true);
        sliderNames[i].setText(sliderLabels[i][currentEffect]);
        sliders[i].setMinimum(sliderMins[i][currentEffect]);
        sliders[i].setMaximum(sliderMaxs[i][currentEffect]);
        // The range is set before the value so the value is not clamped to the previous effect's
        // range.
        sliders[i].setValue(committedValues[i][currentEffect]);
        sliderValues[i].setText("" + committedValues[i][currentEffect]);
      }
      else
      {
        sliderNames[i].setVisible(false);
        sliders[i].setVisible(false);
        sliderValues[i].setVisible(false);
      }
    }
    
    // Effect 16 swaps sliders 2 and 3 for the blend mode combo box and the gradient slider,
    // restoring the last applied position and mode.
    if (currentEffect == 16)
    {
      colorLabel.setVisible(true);
      sliderNames[3].setVisible(true);
      sliderValues[3].setVisible(true);
      sliderNames[2].setText("Blend Mode");
      sliderNames[3].setText("Color");
      sliderValues[3].setVisible(false);
      sliderValues[2].setVisible(false);
      sliders[3].setVisible(false);
      sliders[2].setVisible(false);
      blendSlider.setVisible(true);
      // Uses paletteImages[0] when paletteSettings[0] is set and customPaletteImage otherwise; the
      // colour readout samples the same image.
      if (paletteSettings[0])
        gradientImage=paletteImages[0];
      else
        gradientImage=customPaletteImage;
      blendSlider.setImage(gradientImage);
      blendSlider.setValue(blendValues[1]=blendValues[0]);
      updateColorReadout(blendValues[0]);
      blendModeSelection=committedBlendModes[0];
      blendModeBox.setSelectedIndex(blendModeSelection);
      blendModeBox.setVisible(true);
    }
    
    // Effect 0 relabels the fourth slider as Strength and shows it with its committed value.
    if (currentEffect == 0)
    {
      sliderNames[3].setText("Strength");
      sliderValues[3].setText("" + committedValues[3][0]);
      blendSlider.setVisible(false);
      sliders[3].setVisible(true);
    }
    updatingControls=false;
  }
  
  public final void open( boolean visible , int group , int index )
  {
    // Default title when the texture sidebar is shown; grouped effects replace it.
    String title="Texture Effect";
    if (visible)
    {
      for (int i  =0;i < committedValues.length;i++ )
        workingValues[i][currentEffect]=committedValues[i][currentEffect];
      renderMode[0]=0;
      if (registered[0])
      {
        filterBoxes[1].setVisible(true);
        filterBoxes[0].setVisible(true);
      }
      else
      {
        filterBoxes[1].setVisible(false);
        filterBoxes[0].setVisible(false);
      }
      
      // Groups above 0 hide the sidebar and narrow the dialog. Group 1 uses index as the effect
      // number, and other groups continue after group 1's entries: if menuLabels[1] held 10
      // entries, index 3 in group 2 would become effect 13. Titles use index - 1, so index counts
      // from 1.
      if (group > 0)
      {
        slotScroll.setVisible(false);
        patternLabel.setVisible(false);
        sidebarOffset=0;
        setSize(new Dimension(canvasWidth + 5, canvasHeight + 245));
        if (group == 1)
        {
          currentEffect   =index;
          title=menuLabels[1][index - 1];
        }
        else
        {
          currentEffect   =menuLabels[1].length + index;
          title=menuLabels[2][index - 1];
        }
        // Grouped effects preview layerImages[0], while the texture effect below uses
        // layerImages[2].
        drawPreview(layerImages[0], imageSize[0], imageSize[1], true);
      }
      else
      {
        currentEffect=0;
        drawPreview(layerImages[2], imageSize[0], imageSize[1], true);
        slotScroll.setVisible(true);
        patternLabel.setVisible(true);
        sidebarOffset=75;
        setSize(new Dimension(canvasWidth + 80, canvasHeight + 245));
      }
      
      // Only effects 1 to 10 offer the brush filter, and they keep at most one box checked by
      // clearing the mask when both are checked; every other effect hides the brush box.
      if (currentEffect > 0 && currentEffect < 11)
      {
        if (filterBoxes[0].isSelected() && filterBoxes[1].isSelected())
          filterBoxes[1].setSelected(false);
      }
      else
        filterBoxes[0].setVisible(false);
      updateControls();
      // Snapshots the freshly drawn, unfiltered preview; this must come after drawPreview and
      // before renderPreview, which restores it on every pass.
      previewImage.getRGB(0, 0, canvasWidth, canvasHeight, layerPixels[2], 0, canvasWidth);
      selectedSlots[0]  =activeSlots[1];
      slotPanel.repaint();
      renderPreview();
      // Remembers the texture slot at opening so Cancel can put it back.
      savedSlot  =activeSlots[1];
      titleBar.text=title;
    }
    // The dialog is modal, so with visible true this call blocks until Apply or Cancel hides it.
    setVisible(visible);
  }
  
  private void drawPreview( BufferedImage image , int srcWidth , int srcHeight , boolean refresh)
  {
    // Scales the whole srcWidth by srcHeight area of the image to fill the 350 by 250 preview.
    previewGraphics.drawImage(image, 0, 0, canvasWidth, canvasHeight, 0, 0, srcWidth, srcHeight, null);
    canvasLabel.repaint();
  }
  
  final void renderPreview()
  {
    // Restores the unfiltered snapshot first, so each call starts from the original pixels.
    previewImage.setRGB(0, 0, canvasWidth, canvasHeight, layerPixels[2], 0, canvasWidth);
    ImageEffects.setMode(0);
    if (currentEffect == 0)
    {
      // Effect 0 draws the brush into the 180 by 180 sample image and blends with its top-left 60
      // by 60 corner, using all five slider values and the current texture slot.
      sampleGraphics.drawImage(scratchImage, 0, 0, null);
      BufferedImage subimage   = sampleImage.getSubimage(0, 0, 60, 60);
      previewImage=ImageFilters.applyBlend(previewImage, subimage, workingValues[0][currentEffect], workingValues[1][currentEffect], workingValues[2][currentEffect], workingValues[3][currentEffect], workingValues[4][currentEffect], activeSlots[1], vectors, layerPixels[0], layerPixels[1]);
    }
    else if (currentEffect == 16)
    {
      // Effect 16 passes the selected blend mode and the live gradient position where the other
      // effects pass the values of sliders 2 and 3; those other effects take the first four slider
      // values.
      previewImage=ImageFilters.applyFilter(previewImage, currentEffect, workingValues[0][currentEffect], workingValues[1][currentEffect], blendModeSelection, blendValues[1], layerPixels[0], layerPixels[1]);
    }
    else
      previewImage=ImageFilters.applyFilter(previewImage, currentEffect, workingValues[0][currentEffect], workingValues[1][currentEffect], workingValues[2][currentEffect], workingValues[3][currentEffect], layerPixels[0], layerPixels[1]);
    canvasLabel.repaint();
  }
  
  private void updateColorReadout(int x)
  {
    int rgb;
    // keep the sample point away from the gradient's edges
    if (x == 0)
      x=2;
    if (x == 230)
      x=228;
    
    // Samples row 10 of the gradient at the adjusted column; for example, a slider value of 230
    // reads column 228.
    rgb  =gradientImage.getRGB(x, 10);
    String text = "("+ColorBlend.red(rgb)+","+ColorBlend.green(rgb)+","+ColorBlend.blue(rgb)+")";
    colorLabel.setText(text);
  }
  
  public final void stateChanged(ChangeEvent event)
  {
    if (updatingControls)
      return;
    JSlider source;
    // The sources that register this listener are the sliders from initSliders and blendSlider.
    if ((source=(JSlider)event.getSource()) == blendSlider)
    {
      // Moves only the working gradient position; blendValues[0] changes on Apply.
      blendValues[1]=source.getValue();
      updateColorReadout(blendValues[1]);
    }
    
    // Each slider writes its value into the current effect's column and shows it in its value
    // label.
    if (source == sliders[0])
    {
      workingValues[0][currentEffect]=source.getValue();
      sliderValues[0].setText("" + workingValues[0][currentEffect]);
    }
    
    if (source == sliders[1])
    {
      workingValues[1][currentEffect]=source.getValue();
      sliderValues[1].setText("" + workingValues[1][currentEffect]);
    }
    
    if (source == sliders[2])
    {
      workingValues[2][currentEffect]=source.getValue();
      sliderValues[2].setText("" + workingValues[2][currentEffect]);
    }
    
    if (source == sliders[3])
    {
      workingValues[3][currentEffect]=source.getValue();
      sliderValues[3].setText("" + workingValues[3][currentEffect]);
    }
    
    if (source == sliders[4])
    {
      workingValues[4][currentEffect]=source.getValue();
      sliderValues[4].setText("" + workingValues[4][currentEffect]);
    }
    // Effects not flagged in immediateUpdate re-render on every change; flagged effects wait until
    // the slider stops adjusting.
    if (!immediateUpdate[currentEffect])
    {
      renderPreview();
      return;
    }
    
    if (!source.getValueIsAdjusting())
      renderPreview();
  }
  
  public final void itemStateChanged(ItemEvent event)
  {
    // JComboBox also fires DESELECTED for the old item; only the SELECTED event is handled, and
    // not while updateControls restores the committed mode.
    if (event.getStateChange() != ItemEvent.SELECTED || updatingControls)
      return;
    if (event.getSource() == blendModeBox)
    {
      blendModeSelection=blendModeBox.getSelectedIndex();
      renderPreview();
    }
  }
  
  public final void actionPerformed(ActionEvent event)
  {
    // For effects 1 to 10, checking one filter box clears the other.
    if (event.getSource() == filterBoxes[0] && currentEffect > 0 && currentEffect < 11 && filterBoxes[0].isSelected())
      filterBoxes[1].setSelected(false);
    if (event.getSource() == filterBoxes[1] && currentEffect > 0 && currentEffect < 11 && filterBoxes[1].isSelected())
      filterBoxes[0].setSelected(false);
    // A checkbox's action command defaults to its label, so only the Apply and Cancel buttons
    // reach the branches below.
    if (event.getActionCommand().equals("OK"))
    {
      for (int i  =0;i < committedValues.length;i++ )
        committedValues[i][currentEffect]=workingValues[i][currentEffect];
      // The target is 0 when no box is checked and 2 for the mask; it becomes 1 for the brush,
      // which wins over the mask on effects 1 to 10.
      renderMode[0]=0;
      if (filterBoxes[1].isSelected())
        renderMode[0]=2;
      if (currentEffect > 0 && currentEffect < 11 && filterBoxes[0].isSelected())
        renderMode[0]=1;
      // Effect 16 commits the gradient position and blend mode and sends them in place of sliders
      // 2 and 3, with 0 as the last argument.
      if (currentEffect == 16)
      {
        blendValues[0]   =blendValues[1];
        committedBlendModes[0]  =blendModeSelection;
        owner.applyEffect(currentEffect, committedValues[0][currentEffect], committedValues[1][currentEffect], blendModeSelection, blendValues[0], 0);
      }
      else
        owner.applyEffect(currentEffect, committedValues[0][currentEffect], committedValues[1][currentEffect], committedValues[2][currentEffect], committedValues[3][currentEffect], committedValues[4][currentEffect]);
      open(false, 0, 0);
    }
    if (event.getActionCommand().equals("CL"))
    {
      // Cancel restores the slot saved at opening and leaves committedValues as they were.
      activeSlots[1]=savedSlot;
      open(false, 0, 0);
    }
  }
  
}
