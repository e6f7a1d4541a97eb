package org.ow2.petals.develpment.enforcer.rules;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.plugin.logging.Log;

/**
 * Abstract rule that implement a kind of template method pattern. The
 * {@link #execute(EnforcerRuleHelper)} method permits to simply log the rule checking (the name of
 * the class is used as a label for instance).
 * 
 *
 */
abstract class AbstractRule implements EnforcerRule {

    /**
     * This method need to be implemented by concrete rules. It does all the expected checking.
     * 
     * @param helper
     *            {@link EnforcerRuleHelper}
     * @throws EnforcerRuleException
     *             If fail rule occurs.
     */
    protected abstract void doExecute( EnforcerRuleHelper helper ) throws EnforcerRuleException;

    /**
     * A logging layer is generated. Then, the subclasses-specific {@link #doExecute(EnforcerRuleHelper)} method is
     * called.
     */
    @Override
    public final void execute( EnforcerRuleHelper helper ) throws EnforcerRuleException {
        // The log comes from the helper, so the message goes to the same Maven build output the
        // enforcer plugin uses.
        final Log log = helper.getLog();

        // This is logged before doExecute, so the rule's simple class name appears even when the
        // check then throws.
        log.info( String.format( "Checking enforcer rule %s.", this.getClass()
                .getSimpleName() ) );
        doExecute( helper );
    }

    @Override
    public String getCacheId() {
        return "";
    }

    /**
     * The rule is never cacheable, so it runs again on every execution. The cache id and
     * isResultValid values therefore never decide anything.
     */
    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isResultValid( EnforcerRule cachedRule ) {
        return false;
    }

}
