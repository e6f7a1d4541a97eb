package org.ow2.petals.develpment.enforcer.rules;

import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

/**
 * Maven enforcer rule that permits to check that the scm connection matches the Subversion
 * repository provided by a "<code>.svn/entries</code>" located in the same directory than the
 * <code>pom.xml</code> of the evaluated project.
 * 
 *
 */
public class ScmConnectionMustMatchSvnEntriesIfAny extends AbstractRule {

    @Override
    public void doExecute( EnforcerRuleHelper helper ) throws EnforcerRuleException {

        // Get Maven project
        MavenProject mavenProject;
        try {
            // The whole project is needed only for its base directory, which is where the
            // .svn/entries file is looked for.
            mavenProject = ( MavenProject ) helper.evaluate( "${project}" );
        } catch ( ExpressionEvaluationException e1 ) {
            throw new EnforcerRuleException( "Unable to evaluate the current maven project", e1 );
        }

        // Check .svn/entries existence
        final String expectedScmConnection = SvnUtil.grepScmConnectionFromSvnEntries( mavenProject );
        if ( expectedScmConnection == null ) {
            helper.getLog()
            .info( ".svn/entries file is not present or not readable ; rule ignored." );
            return;
        }

        // Check svn entries and Maven scm connection consistency
        String actualScmConnection;
        // String.valueOf turns a missing connection into the text "null". That value fails the
        // comparison below with a clear message instead of raising a NullPointerException.
        try {
            // Get project.scm.connection property
            actualScmConnection = String.valueOf( helper.evaluate( "${project.scm.connection}" ) );
        } catch ( ExpressionEvaluationException e ) {
            throw new EnforcerRuleException( "Unable to evaluate the SCM connection", e );
        }
        // The comparison is exact and case-sensitive. The expected value is "scm:svn:" followed by
        // the whole matched entries line, so a trailing slash or a different scheme fails.
        if ( !expectedScmConnection.equals( actualScmConnection ) ) {
            throw new EnforcerRuleException( String.format(
                    "Wrong SCM connection '%s' ; '%s' was expected.", actualScmConnection, expectedScmConnection ) );
        }
    }
}
