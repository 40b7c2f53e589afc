/*
 * Runs an application self-update from the updater window. The Begin button starts a background
 * thread that gets a list of control-prefixed paths from UpdateData and downloads each one into a
 * temp folder. After the user confirms, it closes the running program's process, applies each
 * create, replace or remove entry to the working directory, records the new version, deletes the
 * temp folder, relaunches the program and exits. Status goes through the shared UpdateView, whose
 * requiresUpdate flag is the success flag: every step checks it and clears it on failure. Cancel
 * or closing the window runs UpdateData clean-up and then exits the JVM.
 */
package com.prirobex.software.ToolUpdater;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Acts as both the Begin/Cancel button listener and the frame's window listener, so both ways of
 * closing go through handleCloseOperation.
 */
public class UpdateListener extends WindowAdapter implements ActionListener 
{
    /**
     * Fetches the update list, downloads entries, applies them to disk and writes the version;
     * built once per listener.
     */
    private UpdateData ud = null;
    /**
     * Trimmed, non-blank entries kept in server order; downloadFiles fills it and
     * updateAndReturnExecuteable replays it to apply changes.
     */
    ArrayList<String> filesToUpdate = new ArrayList<String>();
    /**
     * Progress-bar step per entry, set in downloadFiles as bar maximum divided by entry count,
     * e.g. 100 / 8 = 12.5.
     */
    private double increaseAmount = 0D;
    /**
     * Kept so handleUpdate can disable whichever component fired the Begin action.
     */
    private ActionEvent currentActionEvent;
    private UpdateView guiToUpdate;
    private String projectName;
    /**
     * Set when the user declines the restart dialog; handleUpdate then deletes the temp folder and
     * re-enables Begin instead of launching the program.
     */
    private boolean cancelUpdate = false;
    /**
     * Relative name, so it resolves against the JVM working directory, the same base
     * isWithinInstallDir uses.
     */
    private String sTempDirName = "temp";
    private DownloadWorkerThread dwt = null;
    
    public UpdateListener( UpdateView guiToUpdate, String projName, String serverLoc, String serverDataLoc )
    {
        this.guiToUpdate = guiToUpdate;
        this.projectName = projName;
        ud = new UpdateData( projName, serverLoc, serverDataLoc );
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) 
    {
        this.currentActionEvent = e;
        String actionCommand = e.getActionCommand();

        // The update runs on a background thread
        dwt = new DownloadWorkerThread();
        // A fresh thread object replaces dwt on every event, so on Cancel handleCloseOperation
        // interrupts an unstarted thread, and its overridden interrupt still runs the clean-up.
        if ( actionCommand.equalsIgnoreCase( UpdateView.FLAG_BEGIN_BUTTON ) )
        {
            dwt.start();
        }
        else if ( actionCommand.equalsIgnoreCase( UpdateView.FLAG_CANCEL_BUTTON ) )
        {
            handleCloseOperation();
        }
    }

    /**
     * The id "-1" means there is no process to close. A "\\" separator selects taskkill and any
     * other selects kill -9. exec does not wait for the command, so the result is true whenever
     * exec does not throw.
     */
    public boolean closeProcess( String processID, Runtime rt ) throws IOException 
    {
        if( !processID.equalsIgnoreCase( "-1" ) )
        {
            if( File.separator.equalsIgnoreCase( "\\" ) )
                rt.exec( "taskkill /F /PID " + processID );
            else
                rt.exec( "kill -9 " + processID );
        }

        return true;
    }

    /**
     * Deletes children depth-first before the directory itself and returns false at the first
     * child that cannot be deleted, leaving the rest in place; a plain file or missing path goes
     * straight to File.delete.
     */
    public boolean deleteDir(File dir) 
    {
        if (dir.isDirectory()) 
        {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) 
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) 
                {
                    return false;
                }
            }
        }
        return dir.delete();
    }
            
    /**
     * Works in two passes. The first trims entries, keeps the non-blank ones and picks the program
     * to relaunch. The second checks each kept entry's control character and path and downloads
     * every non-removal entry through ud.updateFile. Any failure stops the loop with the shared
     * flag false. The returned path is whatever the first pass picked.
     */
    public String downloadFiles( ArrayList<String> files )
    {
        String fileName = "";
        String fileToExecute = "";
        for( int i =  0 ; i < files.size( ) ; i++ )
        {
            fileName = files.get( i );
            fileName = fileName.trim();
            
            // Adds file to array for later operations
            if( !fileName.equalsIgnoreCase("") )
                filesToUpdate.add( fileName );
            
            // The index counts raw list positions, blanks included. With a separator other than
            // "/", the first entry minus its first two characters is chosen; otherwise the second
            // entry is. A one-entry list on a "/" system leaves the result "".
            if( i == 0 )          
            {
                if ( !File.separator.equalsIgnoreCase("/") )
                {
                    fileToExecute = fileName.substring( 2 );
                }
            }
            else if( i == 1 )
            {
                if( File.separator.equalsIgnoreCase("/") )
                {
                    fileToExecute = fileName.substring( 2 );
                }
            }
        }
        
        Iterator<String> itr = filesToUpdate.iterator();
        int i = 0;
        // The same step is used again during apply, so the bar advances once per entry in each
        // phase.
        this.increaseAmount = (double) guiToUpdate.getProgBar().getMaximum() / filesToUpdate.size();

        while( itr.hasNext() )
        {
            fileName = itr.next( );
            // The entry must start with +, - or ~, and its path from index 2 must resolve inside
            // the working directory. The length test comes first so a one-character entry never
            // reaches substring(2).
            if( ( fileName.substring( 0 , 1 ).equalsIgnoreCase( "+" ) || 
                  fileName.substring(0,1).equalsIgnoreCase("-") ||
                  fileName.substring(0,1).equalsIgnoreCase("~") ) &&
                ( fileName.length() < 2 || isWithinInstallDir( fileName.substring( 2 ) ) ) )
            {
                // Displays control files acting upon
                guiToUpdate.addText( Color.orange , getControl( fileName ) + " - " +  fileName.substring( 1 ) + "\n" );
                if( !fileName.equalsIgnoreCase("") )
                    // Perform action on chosen folder if control is not to remove
                    if( !fileName.substring(0,1).equalsIgnoreCase("-") )
                    {
                        // Removal entries download nothing, so they neither call updateFile nor
                        // advance the bar here.
                        try
                        {                                      
                            // updateFile's result becomes the shared success flag, which the break
                            // below and the later apply phase both read.
                            guiToUpdate.setRequiresUpdate( ud.updateFile( fileName, guiToUpdate ) );
                            increaseProgressBar();
                        }
                        catch (IOException ex) 
                        {
                            System.err.println( "l206" );
                            ex.printStackTrace( );
                            guiToUpdate.setRequiresUpdate( false );
                        }
                        i++;    
                        // A file that could not be downloaded stops the update before anything is applied
                        if( !guiToUpdate.getRequiresUpdate() )
                            break;
                    }
                
                // Rewrites the whole log in blue after each entry, replacing the orange of the
                // line just added.
                guiToUpdate.changeTextColor( Color.blue );

            }
            else
            {
                // A bad control character or an out-of-tree path rejects the whole list; nothing
                // further is downloaded.
                JOptionPane.showMessageDialog( guiToUpdate.getMainPanel() , "Error in Updating - Update List is Corrupt" );
                guiToUpdate.setRequiresUpdate( false );
                break;
            } 
        }
        return fileToExecute;
    }
    
    /**
     * Resolves both the working directory and the target to canonical form, so ".." and symbolic
     * links are followed before comparing. The appended separator stops a sibling such as
     * "/opt/app2" from matching base "/opt/app", and "../etc/x" under "/opt/app" becomes
     * "/opt/etc/x" and fails. Any IOException counts as outside.
     */
    private boolean isWithinInstallDir( String relPath )
    {
        try
        {
            String basePath = new File( "" ).getCanonicalFile().getPath();
            String targetPath = new File( relPath ).getCanonicalFile().getPath();
            String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
            return targetPath.equals( basePath ) || targetPath.startsWith( prefix );
        }
        catch( IOException ex )
        {
            return false;
        }
    }

    /**
     * Maps the control character to the verb shown in the log line; anything else yields "Error".
     */
    private String getControl( String filePath )
    {
        String control = filePath.substring( 0 , 1 );
        if( control.equalsIgnoreCase( "+" ) )
            return "Creating";
        else if( control.equalsIgnoreCase( "-" ) )
            return "Removing";
        else if( control.equalsIgnoreCase( "~" ) )
            return "Replacing";
        else return "Error";
    }
    
    private void handleCleanUp()
    {
        try
        {
            ud.cleanUp();
        }
        catch (IOException ex)
        {
            Logger.getLogger(UpdateListener.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
            
    /**
     * System.exit sits in finally, so the JVM exits even if the interrupt or its clean-up throws.
     */
    private void handleCloseOperation( )
    {
        try
        {           
            if( dwt != null )
            {    
                dwt.interrupt( );
                dwt = null;
            }    
        }
        finally
        {
            System.exit( 0 );
        }
    }
    
    /**
     * A failed kill command is reported in a dialog and the log is replaced with the error and
     * stack trace, but the caller carries on applying files.
     */
    public void handleClosingOfJar( String sJarProcessId )
    {
        try 
        {
            closeProcess( sJarProcessId , Runtime.getRuntime( ) );
        } 
        catch (IOException ex) 
        {
            JOptionPane.showMessageDialog( guiToUpdate.getMainPanel() , "Failed To Close Out-Of-Date " + projectName );
            guiToUpdate.removeText();
            guiToUpdate.addText(  Color.red  , "Failed To Close Out-Of-Date " + projectName );
            guiToUpdate.addText(  Color.red  , Arrays.toString( ex.getStackTrace( ) ) );
        }
    }
    
    /**
     * Runs on the worker thread. It disables the triggering component, performs the whole update,
     * then either launches the new program or, after a cancel, tidies up. It ends by exiting the
     * JVM on every normal path.
     */
    public void handleUpdate()
    {      
        Component componentUpdated = (Component) currentActionEvent.getSource( );
        

        componentUpdated.setEnabled( false );

        guiToUpdate.setFileToRun( updateAndReturnExecuteable( ) );
        if ( !cancelUpdate )
        {
            try 
            {
                // A "/" separator runs the file through "java -jar"; otherwise the path is
                // executed directly.
                if( !File.separator.equalsIgnoreCase( "/" ) )
                    Runtime.getRuntime( ).exec( guiToUpdate.getFileToRun() );  
                else  
                    Runtime.getRuntime().exec( "java -jar " + guiToUpdate.getFileToRun() );
            } 
            catch (IOException ex) 
            {
                JOptionPane.showMessageDialog( guiToUpdate.getMainPanel() , "Failed to load program " + guiToUpdate.getFileToRun() );
                guiToUpdate.removeText();
                guiToUpdate.addText(  Color.red  , "Failed to load program " + guiToUpdate.getFileToRun() );
            }
        }
        else
        {            
            deleteDir( new File( sTempDirName ) );
            guiToUpdate.getBeginBtn().setEnabled( true );
        }
        
        // exec does not wait, so the relaunched program keeps running while this process exits.
        System.exit( 0 );
    }

    public void increaseProgressBar()
    {
		// Rounds up at every step, e.g. 0 + 12.5 becomes 13 and then 13 + 12.5 = 25.5 becomes 26,
		// so the bar can reach its maximum early; Swing's bar model keeps the value within its
		// range.
		guiToUpdate.getProgBar().setValue( (int) Math.ceil( guiToUpdate.getProgBar().getValue() + this.increaseAmount ) );
    }
    
    /**
     * Applies one entry. The source is the same relative path under the temp folder and the target
     * is the path from index 2: ~ replaces, + adds, and - removes only if the target exists. Any
     * other control character clears the shared flag.
     */
    public void transferFromTempToPermenent( String fileToTransfer , File tempLocation )
    {
        String fileControl = fileToTransfer.substring( 0 , 1 );
        String file2Copy = fileToTransfer.substring( 2 );

        // The path is checked again here because this is where the working directory is actually
        // written or deleted.
        if( !isWithinInstallDir( file2Copy ) )
        {
            System.err.println( "Path outside install folder: " + file2Copy );
            guiToUpdate.setRequiresUpdate( false );
            return;
        }

        if( fileControl.equalsIgnoreCase( "~" ) ) 
        {
            try 
            {
                System.out.println("replacing: " + file2Copy);                    
                ud.replaceUpdateDirectory( file2Copy , tempLocation.toString() + File.separator + fileToTransfer.substring( 2 ) );
            } 
            catch (IOException ex) 
            {
                Logger.getLogger(UpdateData.class.getName()).log(Level.SEVERE, null, ex);
                guiToUpdate.setRequiresUpdate( false );
            }
        }
        else if( fileControl.equalsIgnoreCase( "+" ) )
        {
            System.out.println("adding file: " + file2Copy );
            try
            {                
                ud.addUpdateDirectory( file2Copy , tempLocation.toString() + File.separator + fileToTransfer.substring( 2 ) );
            } 
            catch (IOException ex)
            {
                Logger.getLogger(UpdateData.class.getName()).log(Level.SEVERE, null, ex);
                guiToUpdate.setRequiresUpdate( false );
            } 
        }
        else if ( fileControl.equalsIgnoreCase( "-" )   )
        {
            File f = new File( file2Copy );
            if( f.exists() )
            {
                System.out.println("removing: " + file2Copy );
                ud.removeDirectory( file2Copy );
            }
        }
        else
        {
            System.err.println( "NO CONTROLS!" );
            guiToUpdate.setRequiresUpdate( false );
        }
    }
    
    public String updateAndReturnExecuteable( ) 
    {                      
        ArrayList<String> fileUpdateList = ud.getFilePathsToUpdate( );      
        String fileToRun = downloadFiles( fileUpdateList );
        // Checks the extension of the file to run
        String fileExtension = fileToRun.substring( fileToRun.length() - 3 );
        if( !fileExtension.equalsIgnoreCase( "exe" ) && 
            !fileExtension.equalsIgnoreCase( "jar" ) )
        {                            
            System.err.println( "Logging Error: Incorrect Executables" );
        }        

        // Removes the temporary update.inf file
        new File( "update.inf" ).delete( );
        
        File temp = new File( sTempDirName );
        if( guiToUpdate.getRequiresUpdate() )
        {
            int userResp = JOptionPane.showConfirmDialog( guiToUpdate.getMainPanel() , "Press Ok when you are ready to restart " + guiToUpdate.getProjectName() , guiToUpdate.getProjectName() + " - Update" , JOptionPane.OK_CANCEL_OPTION );

            if( userResp == JOptionPane.OK_OPTION )
            {
                // Exits the current jar
                handleClosingOfJar( guiToUpdate.getProcessID() );
        
                // Performs all operations stored on the ArrayList for creating, replacing and removing files
                for( String file : filesToUpdate )
                {
                    transferFromTempToPermenent( file , temp );
                    increaseProgressBar( );
                }
            
                // Displays success message
                guiToUpdate.changeTextColor( Color.green );
                try 
                {
                    Thread.sleep( 500 );
                } catch (InterruptedException ex) 
                {
                    Logger.getLogger( UpdateListener.class.getName() ).log( Level.SEVERE , null, ex );
                }         
            
                // Saves the data onto local version file, once every file is in place
                try 
                {
                    // The version is written only if every download and apply kept the flag true;
                    // any non-empty report, including this default text, is shown in red.
                    String updateReport = "Update incomplete - version not changed";
                    if( guiToUpdate.getRequiresUpdate() )
                        updateReport = ud.updateVersionInfo( guiToUpdate.getUC( ).getLastServerVersion() );                
                    if ( !updateReport.equalsIgnoreCase( "" ) )
                        guiToUpdate.addText( Color.RED , updateReport );
                }
                catch (FileNotFoundException ex) 
                {
                    guiToUpdate.addText( Color.red , Arrays.toString( ex.getStackTrace( ) ) );
                } 
                catch (IOException ex) 
                { 
                    guiToUpdate.addText( Color.red , Arrays.toString( ex.getStackTrace( ) ) );
                }                 
            }
            else
                this.cancelUpdate = true;
        }

        // Deletes the temp files in temp directory
       if( !deleteDir( temp ) ) 
            guiToUpdate.addText( Color.RED , "Could not complete local delete" );   
        
        return fileToRun;      
    }
    
    @Override
    public void windowClosing( WindowEvent e) 
    {        
        // Routes the window close button through the same clean-up and exit as Cancel.
        handleCloseOperation( );
    }

    /**
     * Runs handleUpdate as a SwingWorker; any exception is appended to the log and reported in a
     * dialog.
     */
    class DownloadWorker extends SwingWorker<Void, Void> 
    {
        @Override
        protected Void doInBackground() throws Exception 
        {
            try
            {
                handleUpdate( );
            }
            catch( Exception e )
            {
                guiToUpdate.addText( Color.RED , e + "\n" + Arrays.toString( e.getStackTrace( ) ) );
                JOptionPane.showMessageDialog( guiToUpdate.getMainPanel() , "Error in Update:\nPlease contact supplier.\nError Code: 0A1F");
            }
            return null;
        }
    }
    
    /**
     * The thread Begin starts; any exception escaping handleUpdate goes to the log and a dialog.
     */
    class DownloadWorkerThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                handleUpdate( );
            }
            catch( Exception e )
            {
                guiToUpdate.addText( Color.RED , e + "\n" + Arrays.toString( e.getStackTrace( ) ) );
                JOptionPane.showMessageDialog( guiToUpdate.getMainPanel() , "Error in Update:\nPlease contact supplier.\nError Code: 0A1G");
            }
        }
        
        @Override
        public void interrupt()
        {
            try
            {
                handleCleanUp( );
            }
            catch( Exception e )
            {
                // Clean-up failures are ignored
            }
        }
    }
}
