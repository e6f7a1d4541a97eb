package org.ow2.petals.develpment.enforcer.rules;

import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

/**
 * Maven enforcer rule that permits to check that the scm developper connection matches the
 * Subversion repository provided by a ".svn/entries" located in the same directory than the
 * <code>pom.xml</code> of the evaluated project.
 * 
 *
 */
public class ScmDevelopperConnectionMustMatchSvnEntriesIfAny extends AbstractRule {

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

        // Check svn entries and Maven scm developper connection consistency
        String actualScmConnection;
        // String.valueOf turns a missing developerConnection into the text "null", so the mismatch
        // below reports it instead of raising a NullPointerException.
        try {
            // Get project.scm.developerConnection property
            actualScmConnection = String.valueOf( helper.evaluate( "${project.scm.developerConnection}" ) );
        } catch ( ExpressionEvaluationException e ) {
            throw new EnforcerRuleException( "Unable to evaluate the SCM developper connection", e );
        }
        // This is compared with the same expected value as the plain connection rule, so both
        // connections must carry the identical URL.
        if ( !expectedScmConnection.equals( actualScmConnection ) ) {
            throw new EnforcerRuleException( String.format(
                    "Wrong SCM developper connection '%s' ; '%s' was expected.", actualScmConnection,
                    expectedScmConnection ) );
        }
    }
}
