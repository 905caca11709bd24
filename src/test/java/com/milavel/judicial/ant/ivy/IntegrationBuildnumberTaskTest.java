/*
 * Checks how the next revision is computed, both through the example build's targets and by
 * calling the local and CI calculators directly. The failure cases cover the environment
 * attribute, the Ivy file and malformed revisions, and each one is matched on a piece of the
 * BuildException message.
 */
package com.milavel.judicial.ant.ivy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.milavel.judicial.ant.ExampleBuilds;

public class IntegrationBuildnumberTaskTest {

    @Rule
    public BuildFileRule buildRule = new BuildFileRule();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ciRevisionFollowsTheLatestPublishedOne() {
        buildRule.configureProject("example/build.xml");
        buildRule.executeTarget("ci-revision");
        // The expected value depends on the revisions published in the example repository.
        assertEquals("1.0.0.4-CI8", buildRule.getProject().getProperty("ci.revision"));

        // Reconfiguring gives a fresh project, so nothing from the first run carries over.
        buildRule.configureProject("example/build.xml");
        buildRule.getProject().setUserProperty("revision", "1.0.0.3");
        buildRule.executeTarget("ci-revision");
        assertEquals("1.0.0.4-CI1", buildRule.getProject().getProperty("ci.revision"));
    }

    @Test
    public void localRevisionReplacesTheCiBuildNumber() {
        buildRule.configureProject("example/build.xml");
        buildRule.executeTarget("local-revision");
        assertEquals("1.0.0.4-LOCAL", buildRule.getProject().getProperty("local.revision"));
    }

    @Test
    public void environmentAndIvyFileAreChecked() throws IOException {
        // The cases are an empty environment, an unknown name, a release environment written with
        // a capital letter (it is still recognised and refused), and a valid environment pointing
        // at an Ivy file that does not exist.
        assertBuildFails("", "ivy.xml", "'environment' attribute must be populated");
        assertBuildFails("staging", "ivy.xml", "Unrecognized environment: 'staging'");
        assertBuildFails("Release", "ivy.xml", "should never be invoked for release");
        assertBuildFails("ci", "missing-ivy.xml", "An Ivy file does not exist");
    }

    private void assertBuildFails(String environment, String ivyFile, String message) throws IOException {
        // The target depends on the example's settings target, so the Ivy settings are loaded
        // before the task runs. The arguments are pasted inside single-quoted attributes.
        ExampleBuilds.configure(buildRule, folder, "<target name='number' depends='settings'>"
                + "<jdg:integrationbuildnumber environment='" + environment + "' revision='1.0.0.+' ivyModuleDescriptor='"
                + ivyFile + "' targetRevisionPropertyName='next.revision'/></target>");

        BuildException e = assertThrows(BuildException.class, () -> buildRule.executeTarget("number"));
        assertTrue(e.getMessage(), e.getMessage().contains(message));
    }

    @Test
    public void calculatorsRules() {
        assertEquals("1.0.0.4-LOCAL", LocalTargetRevisionCalculator.getInstance().calculateTargetRevision("1.0.0.3"));
        assertEquals("1.0.0.4-LOCAL", LocalTargetRevisionCalculator.getInstance().calculateTargetRevision("1.0.0.4-LOCAL"));

        CiTargetRevisionCalculator ci = CiTargetRevisionCalculator.getInstance();
        // The CI calculator refuses a local revision, a revision with three elements, and a CI
        // suffix that is not a number.
        assertRefused(() -> ci.calculateTargetRevision("1.0.0.4-LOCAL"), "specific to a local developer repository");
        assertRefused(() -> ci.calculateTargetRevision("1.0.3"), "four dot-separated elements");
        assertRefused(() -> ci.calculateTargetRevision("1.0.0.4-CIx"), "'x' could not be parsed as an integer");
    }

    private static void assertRefused(Runnable calculation, String message) {
        // The method reference turns the Runnable into the lambda type that assertThrows expects.
        BuildException e = assertThrows(BuildException.class, calculation::run);
        assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
}
