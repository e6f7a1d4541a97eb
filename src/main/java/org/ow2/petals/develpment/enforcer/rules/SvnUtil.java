package org.ow2.petals.develpment.enforcer.rules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.maven.project.MavenProject;

/**
 * Helper class to manipulate Subversion files e.g. \.svn\entries.
 * 
 *
 */
public final class SvnUtil {

    private SvnUtil() {
        // Nop
    }

    /**
     * Returns the Maven SCM form of the working-copy URL, or null when nothing usable is found.
     * Callers treat null as "skip the check".
     */
    public static final String grepScmConnectionFromSvnEntries( MavenProject project ) {
        File basedir = project.getBasedir();
        File svnDir = new File( basedir, ".svn" );
        File svnEntriesFile = new File( svnDir, "entries" );

        // The entries file is resolved against the project base directory only. Parent directories
        // are never searched.
        if ( svnEntriesFile.exists() && svnEntriesFile.canRead() ) {
            String svnPath = grepSvnPathFromEntries( svnEntriesFile );
            if ( svnPath == null ) {
                return null;
            }
            // The "scm:svn:" prefix makes the result directly comparable with
            // project.scm.connection values.
            return "scm:svn:" + svnPath;
        }
        return null;
    }
    
    /**
     * Returns the first line of the entries file starting with "https://" or "svn://", or null if none
     * is found or the file cannot be read.
     */
    private static final String grepSvnPathFromEntries( File svnEntriesFile ) {
        try ( BufferedReader br = new BufferedReader( new FileReader( svnEntriesFile ) ) ) {
            String svnPath = null;
            String line = null;
            while ( ( line = br.readLine() ) != null ) {
                if ( line.startsWith( "https://" ) || line.startsWith( "svn://" ) ) {
                    svnPath = line;
                    break;
                }
            }
            return svnPath;

        } catch ( FileNotFoundException e ) {
            // A missing or unreadable file yields null, the same result as finding no URL line.
            return null;
        } catch ( IOException e ) {
            return null;
        }
    }
}
