/*
 * Tests two enforcer rules that compare a project's SCM connection or developer connection with
 * the URL recorded in a Subversion entries file written beside the pom. Each test drives execute
 * through a mocked EnforcerRuleHelper: setUp makes evaluate answer "${project}" with a
 * MavenProject rooted in a temporary folder, and each test stubs the connection expressions
 * itself. A later stub replaces an earlier one, so one rule instance can be run twice against
 * different connection values.
 */
package org.ow2.petals.develpment.enforcer.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs both rules as maven-enforcer-plugin does, with a project whose pom.xml lies in a temporary
 * folder, beside an optional <code>.svn/entries</code> file.
 */
public class ScmConnectionRulesTest {

    /**
     * Written into the entries file and, prefixed with "scm:svn:", used as the connection the
     * rules expect.
     */
    private static final String URL = "https://svn.example.org/repos/project/trunk";

    /**
     * Stubs must use exactly the expression strings the rules pass to evaluate, or the mock
     * returns null.
     */
    private static final String CONNECTION = "${project.scm.connection}";

    private static final String DEVELOPER_CONNECTION = "${project.scm.developerConnection}";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance per method, so verify counts only the log calls of the
     * current test.
     */
    private final Log log = mock( Log.class );

    private final EnforcerRuleHelper helper = mock( EnforcerRuleHelper.class );

    @Before
    public void setUp() throws Exception {
        final MavenProject project = new MavenProject();
        // The pom file is never created; only its folder matters, since the entries file is
        // written there.
        project.setFile( new File( folder.getRoot(), "pom.xml" ) );
        when( helper.getLog() ).thenReturn( log );
        when( helper.evaluate( "${project}" ) ).thenReturn( project );
    }

    /**
     * Writes <code>.svn/entries</code> in the old Subversion layout: format, blank line, kind,
     * revision, URL, repository root.
     */
    private void writeSvnEntries( final String url, final String repositoryRoot ) throws Exception {
        // TemporaryFolder.newFolder throws if the folder already exists, so a test may call
        // writeSvnEntries only once.
        final File svnDir = folder.newFolder( ".svn" );
        // The URL is the fifth line (index 4), after format, blank, kind and revision.
        Files.write( new File( svnDir, "entries" ).toPath(),
                Arrays.asList( "10", "", "dir", "1234", url, repositoryRoot ), StandardCharsets.UTF_8 );
    }

    @Test
    public void connectionMustMatchSvnEntries() throws Exception {
        writeSvnEntries( URL, "https://svn.example.org/repos" );
        final EnforcerRule rule = new ScmConnectionMustMatchSvnEntriesIfAny();

        when( helper.evaluate( CONNECTION ) ).thenReturn( "scm:svn:" + URL );
        rule.execute( helper );
        verify( log ).info( "Checking enforcer rule ScmConnectionMustMatchSvnEntriesIfAny." );

        // A trailing slash alone makes the rule fail: the comparison is exact, with no URL
        // normalisation.
        when( helper.evaluate( CONNECTION ) ).thenReturn( "scm:svn:" + URL + "/" );
        final EnforcerRuleException e = assertThrows( EnforcerRuleException.class, () -> rule.execute( helper ) );
        assertEquals( "Wrong SCM connection 'scm:svn:" + URL + "/' ; 'scm:svn:" + URL + "' was expected.",
                e.getMessage() );
    }

    @Test
    public void developerConnectionMustMatchSvnEntries() throws Exception {
        writeSvnEntries( URL, "https://svn.example.org/repos" );
        final EnforcerRule rule = new ScmDevelopperConnectionMustMatchSvnEntriesIfAny();

        when( helper.evaluate( DEVELOPER_CONNECTION ) ).thenReturn( "scm:svn:" + URL );
        rule.execute( helper );

        // Same host and path over the svn protocol still fails, since the whole string must match.
        when( helper.evaluate( DEVELOPER_CONNECTION ) ).thenReturn( "scm:svn:svn://svn.example.org/project/trunk" );
        final EnforcerRuleException e = assertThrows( EnforcerRuleException.class, () -> rule.execute( helper ) );
        assertEquals( "Wrong SCM developper connection 'scm:svn:svn://svn.example.org/project/trunk' ; 'scm:svn:"
                + URL + "' was expected.", e.getMessage() );
    }

    /**
     * Without a usable entries file the rules pass whatever the connections are (here, none).
     */
    @Test
    public void rulesAreIgnoredWithoutSvnUrl() throws Exception {
        // No entries file exists yet and no connection is stubbed, so evaluate would return null;
        // the rule passes anyway.
        new ScmConnectionMustMatchSvnEntriesIfAny().execute( helper );
        new ScmDevelopperConnectionMustMatchSvnEntriesIfAny().execute( helper );

        // A file: URL in the entries file is treated like a missing file, as the log count below
        // shows.
        writeSvnEntries( "file:///var/svn/project/trunk", "file:///var/svn/project" );
        new ScmConnectionMustMatchSvnEntriesIfAny().execute( helper );
        new ScmDevelopperConnectionMustMatchSvnEntriesIfAny().execute( helper );

        // Four messages: two rules, each run once without the entries file and once with the file:
        // URL.
        verify( log, times( 4 ) )
                .info( ".svn/entries file is not present or not readable ; rule ignored." );
    }

    @Test
    public void evaluationFailuresBecomeRuleFailures() throws Exception {
        writeSvnEntries( URL, "https://svn.example.org/repos" );
        final ExpressionEvaluationException cause = new ExpressionEvaluationException( "unresolved" );
        // One exception serves both stubs so assertSame can check the exact instance each rule
        // wraps.
        when( helper.evaluate( CONNECTION ) ).thenThrow( cause );
        when( helper.evaluate( DEVELOPER_CONNECTION ) ).thenThrow( cause );

        EnforcerRuleException e = assertThrows( EnforcerRuleException.class,
                () -> new ScmConnectionMustMatchSvnEntriesIfAny().execute( helper ) );
        assertEquals( "Unable to evaluate the SCM connection", e.getMessage() );
        assertSame( cause, e.getCause() );
        e = assertThrows( EnforcerRuleException.class,
                () -> new ScmDevelopperConnectionMustMatchSvnEntriesIfAny().execute( helper ) );
        assertEquals( "Unable to evaluate the SCM developper connection", e.getMessage() );
        assertSame( cause, e.getCause() );

        // Project evaluation now fails too, and its message wins, so the project is resolved
        // before the connection.
        when( helper.evaluate( "${project}" ) ).thenThrow( cause );
        e = assertThrows( EnforcerRuleException.class,
                () -> new ScmConnectionMustMatchSvnEntriesIfAny().execute( helper ) );
        assertEquals( "Unable to evaluate the current maven project", e.getMessage() );
        assertSame( cause, e.getCause() );
    }
}
