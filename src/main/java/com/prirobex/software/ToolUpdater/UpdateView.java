/*
 * Builds the updater window: a progress bar, a read-only coloured log, an instruction label and
 * Begin/Cancel buttons whose action commands UpdateListener matches. The constructor creates that
 * listener, and buildUI registers it on the buttons and the frame; the listener then calls back to
 * append or recolour log text, step the bar and read or set run state. Process id, project name,
 * file to run and the requires-update flag are static, so all instances share them and the last
 * constructor or setter wins. Panels, bar and text pane stay null until buildUI runs.
 */
package com.prirobex.software.ToolUpdater;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class UpdateView
{    
    /**
     * Set as the buttons' action commands and compared case-insensitively in
     * UpdateListener.actionPerformed.
     */
    public static String FLAG_BEGIN_BUTTON = "flag_loading_button";
    public static String FLAG_CANCEL_BUTTON = "flag_cancel_button";
    
    private UpdateChecker uc;

    /**
     * Static, so UpdateListener reads the value the most recent constructor stored.
     */
    private static String processID;
    private static String projectName;
    private final int FRAME_WIDTH = 500;
    private final int FRAME_HEIGHT = 500;
    private static String fileToRun;
    /**
     * Shared success flag; as a static boolean it starts false until UpdateListener sets it.
     */
    private static boolean requiresUpdate;
    /**
     * Subtracted from the 500-pixel frame width, giving the 475-pixel width used by the panel, bar
     * and text pane.
     */
    private int framePadding;
    private JFrame frame;

    // Primary Panels to Updater GUI
    private JPanel mainPanel;
    private JPanel loadingPanel;
    private JPanel btnPanel;

    // Elements of loadingPanel
    private JPanel loadingBar;
    private JPanel loadedBar;
    private JProgressBar progBar;    
    private JTextPane downloadedTextPane;
    /**
     * One attribute set shared by every append; addText changes its foreground before each insert.
     */
    private SimpleAttributeSet set;

    // Elements of btnPanel
    private JButton beginBtn;
    private JButton cancelBtn;

    private UpdateListener listener;
    
    /**
     * The listener is created here, before buildUI, because buildUI and createBtnPanel register it
     * on the frame and buttons.
     */
    public UpdateView ( String procID, String projName, UpdateChecker uc )
    {        
        processID = procID;
        projectName = projName;

        frame = new JFrame();
        framePadding = 25;
        this.uc = uc;
        
        this.listener = new UpdateListener( this , projectName , "http://update.example/", "/update/" );
    }
    
    /**
     * Must run after the constructor. The frame is a fixed 500 by 500, and the listener's
     * windowClosing runs on close alongside EXIT_ON_CLOSE. The loading panel takes 0.9 of the
     * spare vertical space and the buttons 0.1, in rows 0 and 2 of one column.
     */
    public void buildUI( )
    {
        frame.setSize( this.FRAME_WIDTH , this.FRAME_HEIGHT );
        frame.setTitle("Updater Tool");
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        frame.setResizable( false );
        frame.addWindowListener( this.listener );
        
        mainPanel = new JPanel( new GridBagLayout( ) );
        mainPanel.setSize( this.FRAME_WIDTH - this.framePadding , 475 );     
        mainPanel.setPreferredSize( new Dimension( this.FRAME_WIDTH - this.framePadding , 475 ) );
        mainPanel.setMinimumSize( new Dimension( this.FRAME_WIDTH - this.framePadding , 475 ) );
        mainPanel.setBorder( new TitledBorder( "" ) );
        
        GridBagConstraints mainConstraints = new GridBagConstraints();
        mainConstraints.anchor = GridBagConstraints.CENTER;
        mainConstraints.fill = GridBagConstraints.BOTH;
    
        loadingPanel = createLoadingPanel();
        btnPanel = createBtnPanel();
        
        mainConstraints.weightx = 1.0;
        mainConstraints.weighty = 0.9;
        addComponent( mainPanel, loadingPanel, mainConstraints, 0, 0);  
        mainConstraints.weighty = 0.1;
        addComponent( mainPanel, btnPanel, mainConstraints, 0, 2);
        
        frame.add( mainPanel );
        frame.setVisible( true );
    }

    /**
     * Holds only the instruction label, stretched across the row at grid column 1.
     */
    private JPanel createInfoPanel( ) 
    {
        JPanel infoPanel = new JPanel( new GridBagLayout() );
        GridBagConstraints infoConstraints = new GridBagConstraints( );
        infoConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoConstraints.fill = GridBagConstraints.BOTH;
        
        JLabel instrLabel = new JLabel( "<html>Please click \"Begin\" to update...</html>" );
        
        infoConstraints.weightx = 1.0;
        addComponent( infoPanel , instrLabel, infoConstraints, 1, 0);
        
        return infoPanel;
    }
    
    /**
     * Stacks bar, scrolling log and info panel in rows 1 to 3 with vertical weights 0.05, 0.85 and
     * 0.1. The text pane is enabled but not editable, so coloured text shows while the user cannot
     * type into it.
     */
    private JPanel createLoadingPanel( )
    {
        JPanel thisLoadingPanel = new JPanel( new GridBagLayout( ) );
        GridBagConstraints loadingConstraints = new GridBagConstraints( );
        loadingConstraints.anchor = GridBagConstraints.NORTHWEST;
        loadingConstraints.fill = GridBagConstraints.BOTH;
        thisLoadingPanel.setBorder( new TitledBorder( "Progress" ) );

        // The 0 to 100 range is the maximum UpdateListener divides by the entry count to get its
        // step.
        progBar = new JProgressBar( JProgressBar.HORIZONTAL , 0, 100 );        
        progBar.setSize( 100 , 20 );
        progBar.setPreferredSize( new Dimension( this.FRAME_WIDTH - this.framePadding , 15 ) );
        progBar.setMinimumSize( new Dimension( this.FRAME_WIDTH - this.framePadding , 15 ) );
        progBar.setMaximumSize( new Dimension( this.FRAME_WIDTH - this.framePadding , 15 ) );

        set = new SimpleAttributeSet();
        downloadedTextPane = new JTextPane();
        downloadedTextPane.setEnabled( true );
        downloadedTextPane.setEditable( false );        
        downloadedTextPane.setSize(100, 100);
        downloadedTextPane.setPreferredSize( new Dimension( this.FRAME_WIDTH - this.framePadding , 100 ) );
        downloadedTextPane.setMinimumSize( new Dimension( this.FRAME_WIDTH - this.framePadding , 100 ) );
        downloadedTextPane.setMaximumSize( new Dimension( this.FRAME_WIDTH - this.framePadding , 100 ) );
        downloadedTextPane.setCharacterAttributes( set , true );
        downloadedTextPane.setText("");
            
        JScrollPane textPane = new JScrollPane( downloadedTextPane );
     
        loadingConstraints.weighty = 0.05;

        addComponent ( thisLoadingPanel, progBar , loadingConstraints, 0, 1);
        loadingConstraints.weighty = 0.85;
        addComponent ( thisLoadingPanel, textPane , loadingConstraints, 0, 2);
        loadingConstraints.weighty = 0.1;
        addComponent ( thisLoadingPanel, createInfoPanel( ) , loadingConstraints, 0, 3);        
        
        return thisLoadingPanel;
    }
    
    /**
     * Begin takes weight 0.975 and anchors east while Cancel takes 0.025 and anchors west, so the
     * two buttons sit side by side at the right.
     */
    private JPanel createBtnPanel( ) 
    {
        JPanel buttonPanel = new JPanel( new GridBagLayout( ) );
        GridBagConstraints btnConstraints = new GridBagConstraints( );
        btnConstraints.anchor = GridBagConstraints.EAST;
        btnConstraints.fill = GridBagConstraints.VERTICAL;
        btnConstraints.insets = new Insets( 5, 5, 5, 5);
        buttonPanel.setBorder( new TitledBorder( "" ) );
        
        beginBtn = new JButton( "Begin" );
        beginBtn.setActionCommand(FLAG_BEGIN_BUTTON);
        beginBtn.addActionListener( listener );
        
        cancelBtn = new JButton( "Cancel" );
        cancelBtn.setActionCommand(FLAG_CANCEL_BUTTON);
        cancelBtn.addActionListener( listener );
       
        btnConstraints.weightx = 0.975;
        addComponent( buttonPanel , beginBtn, btnConstraints , 1, 0 );
        
        btnConstraints.weightx = 0.025;
        btnConstraints.anchor = GridBagConstraints.WEST;
        addComponent( buttonPanel , cancelBtn , btnConstraints , 2, 0 );

        return buttonPanel;       
    }
    
    /**
     * Overwrites gridx and gridy on the caller's constraints object before adding. GridBagLayout
     * copies the constraints on add, so reusing one object for several components is fine.
     */
    private void addComponent( JComponent baseComp , JComponent newComp , GridBagConstraints this_c , int x , int y )
    {        
        changeGBConstraints( this_c , x , y );
        baseComp.add( newComp , this_c );
    }
    
    private void changeGBConstraints( GridBagConstraints this_c , int x , int y )
    {
        this_c.gridx = x;
        this_c.gridy = y;
    }

    /**
     * Sets the shared colour, appends at the end of the document, then moves the caret to the end
     * so the scroll pane follows the newest text.
     */
    public void addText( Color colorOfText , String strToAdd )
    {
        try {
            StyleConstants.setForeground( set, colorOfText );
            downloadedTextPane.getStyledDocument().insertString( downloadedTextPane.getStyledDocument().getLength() , strToAdd, set );
            downloadedTextPane.setCaretPosition( downloadedTextPane.getDocument( ).getLength( ) );    
        } catch (BadLocationException ex) {
            Logger.getLogger( UpdateListener.class.getName()).log( Level.SEVERE , null , ex );    
            JOptionPane.showMessageDialog( null , ex );
        }
    }

    /**
     * Clears the whole log document.
     */
    public void removeText( )
    {
        try {
            downloadedTextPane.getStyledDocument().remove( 0 , downloadedTextPane.getStyledDocument().getLength( ) );
        } catch (BadLocationException ex) {
            Logger.getLogger( UpdateView.class.getName()).log( Level.SEVERE , null , ex );             
        }

    }

    /**
     * Re-inserts the plain text in one colour, so earlier per-line colours are lost; red and
     * orange lines both become blue after changeTextColor(Color.blue).
     */
    public void changeTextColor( Color c )
    {
        String downStr = downloadedTextPane.getText();
        removeText( );
        addText( c , downStr );
    }
    
    public String getProcessID(){
        return processID;
    }

    public String getProjectName(){
        return projectName;
    }

    public JFrame getFrame( ){
        return frame;
    }

    public JPanel getMainPanel()
    { 
        return mainPanel;
    }

    public JPanel getLoadingPanel(){
        return loadingPanel;
    }

    public JPanel getBtnPanel(){
        return btnPanel;
    }

    public JPanel getLoadingBar(){
        return loadingBar;
    }

    public JPanel getLoadedBar(){    
        return loadedBar;
    }

    public JProgressBar getProgBar(){    
        return progBar;
    }

    public String getDownloadedTextPaneText(){    
        return downloadedTextPane.getText();
    }

    public SimpleAttributeSet getSet(){    
        return set;
    }

    public JButton getBeginBtn(){    
        return beginBtn;
    }

    public JButton getCancelBtn(){    
        return cancelBtn;
    }

    public String getFileToRun( ){
        return fileToRun;
    }

    public void setFileToRun( String file ){
        fileToRun = file;
    }

    public boolean getRequiresUpdate( ){
        return requiresUpdate;
    }

    public void setRequiresUpdate( boolean requiresUpdate ){
        // The parameter shadows the static field, so the class name is needed to assign it.
        UpdateView.requiresUpdate = requiresUpdate;
    }
    
    public UpdateChecker getUC(){
        return uc;
    }         
}
