package com.milavel.judicial.ant.multideploy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * Takes an Ivy resolution report, and finds the web applications that are deployable. Orders them by building order.
 * Traverses the dependencies of the report. If the dependencies are themselves Ivy
 * modules which Ivy had to resolve, collects them as modules that we have to deploy.  If a dependency
 * is a legacy or DNNSTitle dependency, checks the deployment of the expected version of the dependency.
 * A legacystub dependency is only noted in the report.
 */
class IvyDeployableApplicationSifter {

    private IvyDeployableApplicationSifterInputs inputs;
    private Project project;

    IvyDeployableApplicationSifter(Project project, IvyDeployableApplicationSifterInputs inputs) {
        this.project = project;
        this.inputs = inputs;
    }

    /**
     * Takes an Ivy resolution report and finds the deployable web applications. If the dependencies are themselves Ivy
     * modules which Ivy resolved and downloaded, incorporates them into the list. If a dependency is a legacy module,
     * it checks the deployment of the expected version of the dependency instead.
     *
     * @param resolvedReport A report of an Ivy resolution that you wish to parse to figure out what to deploy.
     * @param resolveId The resolveId used with the preceding {@code ivy:resolve} invocation, used to look up the report. See https://ant.apache.org/ivy/history/latest-milestone/bestpractices.html and {@link org.apache.ivy.ant.IvyResolve#getResolveId()}. Must not be empty.
     * @return A list of Ivy resolved dependencies that should be deployed.
     */
    List<ModuleRevisionId> findDeployableApplications(ResolveReport resolvedReport, String resolveId) {
        // Validation runs first. Otherwise a null report would fail on getDependencies() before
        // the resolveId check.
        validateResolveReport(resolvedReport, resolveId);
        final List<IvyNode> dependencies = resolvedReport.getDependencies();
        final List<ModuleRevisionId> deployableApplications = new ArrayList<ModuleRevisionId>();
        StringBuilder sB = new StringBuilder();
        sB.append("\nFor resolveId '" + resolveId + "', sorting dependencies of Ivy module " + resolvedReport.getModuleDescriptor().getModuleRevisionId() + ", as identified by an Ivy ModuleRevisionId object. " +
                "Adding the following ModuleRevisionId objects in order...");
        // Ascending, the default, walks the report's list from last to first. Example: [a, b, c]
        // is handled as c, b, a. Descending keeps the report's order.
        if (inputs.isAscending()) {
            for (int i=dependencies.size()-1; i>=0; i--) {
                IvyNode dependency = dependencies.get(i);
                handleDependency(dependency, deployableApplications, sB);
            }
        } else {
            for (IvyNode dependency : dependencies) {
                handleDependency(dependency, deployableApplications, sB);
            }
        }
        sB.append("\nCreated a list of " + deployableApplications.size() + " Ivy ModuleRevisionId object(s).");
        project.log(sB.toString(), Project.MSG_VERBOSE);
        return deployableApplications;
    }

    private void validateResolveReport(ResolveReport resolvedReport, String resolveId) {
        if (null == resolvedReport) {
            throw new BuildException("No ResolveReport can be located for resolveId '" + resolveId + "'.");
        }
        if (null == resolveId || "".equals(resolveId)) {
            throw new BuildException("For IvyMultiDeployTask (jdg:ivymultideploy), you must populate the 'resolveId' attribute with a value " +
                    "that matches the value the 'resolveId' attribute value used with the preceding ivy:resolve invocation.");
        }
    }

    /**
     * Incorporates the dependency into the list of deployable applications, or, handles the dependency another way, eg, by doing nothing if the dependency is being ignored.
     */
    private void handleDependency(IvyNode dependency, List<ModuleRevisionId> deployableApplications, StringBuilder sB) {
        // Only the first root module configuration is consulted. A dependency with no root
        // configurations fails here with an index error.
        String[] configurationNames = dependency.getConfigurations(dependency.getRootModuleConfigurations()[0]);
        // The checks run in this order, so a dependency flagged both legacy and legacystub is
        // handled as legacy.
        if (isLegacyDependency(configurationNames)) { // Check to see if the dependency is a legacy, by seeing if the "legacy" configuration is set.
            handleLegacyDependency(dependency, sB);
        } else if (isDNNSTitleDependency(configurationNames)) { // check to see if the dependency is a DNNSTitle.
            handleDNNSTitleDependency(dependency, sB);
        } else if (isLegacyStubDependency(configurationNames)) { // check to see if the dependency is a legacystub.
            handleLegacyStubDependency(dependency, sB);

        } else {
            // This is what happens normally with most dependencies.
            addIvyResolvedDependencyToListOfDeployableApplications(dependency, deployableApplications, sB);
        }

    }

    /**
     * Entry point for handling the "normal" case where the dependency isn't a legacy apps, so it's a web app that Ivy has resolved, so it's deployable.
     */
    private void addIvyResolvedDependencyToListOfDeployableApplications(IvyNode dependency, List<ModuleRevisionId> deployableApplications, StringBuilder sB) {
        // An unresolved dependency is left out of the list and noted in the log. It does not fail
        // the build.
        if (null == dependency.getModuleRevision()) { //The dependency wasn't resolved, so don't deploy it.
            sB.append("\n    Skipping dependency " + dependency.getId() + ". Was not resolved.");
            return;
        }

        // The revision comes from the resolved module, not the requested id, so a dynamic revision
        // appears as the one Ivy picked.
        ModuleRevisionId moduleRevisionId = dependency.getModuleRevision().getId();
        sB.append("\n    Adding " + moduleRevisionId.toString() + "...");
        deployableApplications.add(moduleRevisionId);

    }

    private boolean isLegacyDependency(String[] configurationNames) {
        return doesDependencyHaveAFlaggedConf(configurationNames, "legacy");
    }

    /**
     * Returns true if any of the configuration names equals the flag, ignoring case and surrounding whitespace.
     *
     * @param configurationNames Typically, a String[] obtained from
     *      {@code dependency.getConfigurations(dependency.getRootModuleConfigurations()[0])}.
     * @param flag The configuration (or conf) we're interested in, such as "legacy", "legacystub", etc.
     */
    private boolean doesDependencyHaveAFlaggedConf(String[] configurationNames, String flag) {
        // Matching trims and ignores case, so " Legacy " matches "legacy" and "dnnstitle" matches
        // "DNNSTitle".
        for (String configurationName : configurationNames) {
            if (configurationName.trim().equalsIgnoreCase(flag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the deployed version of a legacy module against the expected version. Throws an exception for a bad deployment.
     */
    private void handleLegacyDependency(IvyNode dependency, StringBuilder sB) {
        handleLegacyOrDNNSTitleDependency(dependency, sB, false);
    }
    private void handleLegacyOrDNNSTitleDependency(IvyNode dependency, StringBuilder sB, boolean issueDNNSTitleVersionMismatchWarning) {
        // Example: name foo, revision 2.0 reads <ivyRetrieveDir>/<fixed org
        // dir>/foo/xmls/info-2.0.xml.
        File infoXmlFile = new File(inputs.getIvyRetrieveDir(),
                "com.milavel.judicial/" +
                        dependency.getModuleId().getName() + "/xmls/info-" +
                        dependency.getId().getRevision() + ".xml");

        Document infoXml = null;
        try {
            SAXBuilder saxBuilder = new SAXBuilder();
            // External general and parameter entities are turned off, so parsing the info XML
            // never pulls in other files.
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            infoXml = saxBuilder.build(infoXmlFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            throw new BuildException("Could not read the info XML " + infoXmlFile.getAbsolutePath() + " of " + dependency.getId() + ".", e);
        }

        // The logged module name comes from the info XML root's "name" attribute, not from the Ivy
        // module name.
        String module = infoXml.getRootElement().getAttributeValue("name");
        String expectedVersion = dependency.getId().getRevision();
        sB.append("\nChecking deployment of legacy module: " + module + ".  Expected version is: " + expectedVersion);

        // The deployed version is not looked up, so it stays empty and the deployment counts as successful.
        String currentDeployedVersion = "";
        boolean success = true;
        if (!success) {
            throw new RuntimeException("The legacy module " + module + " was not successfully deployed.");
        } else {
            //compare expectedVersion with currentDeployedVersion.. if the're not equal, bomb out, or for DNNSTitle only warn.
            if (!expectedVersion.trim().equalsIgnoreCase(currentDeployedVersion)) {
                String mismatch = "The legacy module " + module + " is not deployed at expected version " + expectedVersion + ".  Instead it is deployed at version " + currentDeployedVersion;
                if (!issueDNNSTitleVersionMismatchWarning) {
                    throw new RuntimeException(mismatch);
                }
                sB.append("\nWARNING: " + mismatch);
                project.log("WARNING: " + mismatch, Project.MSG_WARN);
            } else {
                sB.append("\nLegacy module " + module + " is successfully deployed at version " + currentDeployedVersion);
            }
        }
    }

    private boolean isDNNSTitleDependency(String[] configurationNames) {
        return doesDependencyHaveAFlaggedConf(configurationNames, "DNNSTitle");
    }

    private void handleDNNSTitleDependency(IvyNode dependency, StringBuilder sB) {
        handleLegacyOrDNNSTitleDependency(dependency, sB, true);
    }

    private boolean isLegacyStubDependency(String[] configurationNames) {
        return doesDependencyHaveAFlaggedConf(configurationNames, "legacystub");
    }

    /**
     * Notes in the report that the dependency is a stub; it is not deployed.
     */
    private void handleLegacyStubDependency(IvyNode dependency, StringBuilder sB) {
        // Stubs are only noted in the log. They are never added to the deployable list.
        sB.append("\nLegacy stub " + dependency.getModuleId().getName() + " is a stub.  It will be included in the report.");
    }

}
