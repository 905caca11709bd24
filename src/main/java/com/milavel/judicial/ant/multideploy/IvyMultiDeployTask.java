package com.milavel.judicial.ant.multideploy;

import java.io.File;
import java.util.List;

import org.apache.ivy.ant.IvyPostResolveTask;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * This class contains all of the Ivy Ant Task attribute setters and all nested elements.
 * <br />
 * Behind the scenes, the {@code <ivymultideploy>} instance of this class will delegate to the following classes for the real work of
 * finding and deploying apps:
 * <ul>
 *     <li>{@link com.milavel.judicial.ant.multideploy.IvyDeployableApplicationSifter}</li>
 *     <li>{@link com.milavel.judicial.ant.multideploy.ApplicationDeploymentClient}</li>
 * </ul>
 * For more details, see the documentation for {@code ivymultideploy}.
 */
public class IvyMultiDeployTask extends IvyPostResolveTask {

    /**
     * The sifter and client are rebuilt in initComponents on every execution, and only after
     * validation passes.
     */
    private IvyDeployableApplicationSifter ivyDeployableApplicationSifter;
    // Holds inputs to the ivy deployable application sifter.
    private IvyDeployableApplicationSifterInputs ivyInputs = new IvyDeployableApplicationSifterInputs();

    // Holds inputs to copy web apps and appserver deployment descriptor XMLs to a UNIX NAS mount.
    private ArtifactsScpCopierInputs scpCopierInputs = new ArtifactsScpCopierInputs();

    private ArtifactsScpCopier artifactsScpCopier;
    
    private ApplicationDeploymentClient applicationDeploymentClient;

    // Holds inputs to send an SSH command to the host to deploy web apps.
    private ApplicationDeploymentClientInputs deployClientInputs = new ApplicationDeploymentClientInputs();

    public IvyMultiDeployTask() {
    }

    /**
     * Builds a list of web applications to deploy based on the resolved Ivy module dependencies of the web app.
     *
     * For each module in the list, SSHes onto the host and executes a command to deploy the web app.
     *
     * If deployment is disabled (see {@link IvyMultiDeployTask#setDeployEnabled(boolean)}), logs a message that deployment is turned off.
     *
     * Validates the inputs and initializes the deployment components first.
     */
    public void doExecute() throws BuildException {
        // All inputs are validated before the report is read or any remote call is made. A
        // misconfigured task therefore deploys nothing.
        initMultiDeploy();
        final ResolveReport resolvedReport = getResolvedReport();
        StringBuilder sB = new StringBuilder();
        // The finally block logs the summary even when a deployment throws. Each module is
        // appended before its deploy call, so the failing module is the last one listed.
        try {
            final List<ModuleRevisionId> deployableApplications = ivyDeployableApplicationSifter.findDeployableApplications(resolvedReport, getResolveId());

            sB.append("\nConditionally copied and deployed the following web applications in order. " +
                    "If copying was enabled, used SCP to copy from the Ivy cache to the UNIX NAS mount where the deployment engine looks for deployable applications. " +
                    "If deployment was enabled, SSHed into the host and executed the command listed below (password masked)...");

            for (final ModuleRevisionId mRId : deployableApplications) {
                sB.append("\n    " + mRId.getName() + " " + mRId.getRevision() + " (org: " + mRId.getOrganisation() + ")");
                // The organisation only locates the artifacts in the Ivy cache. Only the name and
                // revision reach the remote command.
                artifactsScpCopier.scpArtifacts(mRId.getOrganisation(), mRId.getName(), mRId.getRevision());
                applicationDeploymentClient.deployApplication(mRId.getName(), //module
                                                              mRId.getRevision());
            }
        } finally {
            getProject().log(sB.toString(), Project.MSG_INFO);
        }
    }

    private void initMultiDeploy() {
        prepareAndCheck();
        validate();
        initComponents();
    }
    
    private void initComponents() {
        this.ivyDeployableApplicationSifter = new IvyDeployableApplicationSifter(getProject(), ivyInputs);
        this.artifactsScpCopier = new ArtifactsScpCopier(this, ivyInputs.getIvyRetrieveDir(), scpCopierInputs, deployClientInputs.getCommandDeployEnv());
        // The client shares the copier's HostConnectionInputs, so the host attributes also set the
        // SSH login used for deployment.
        this.applicationDeploymentClient = new ApplicationDeploymentClient(
                this,
                scpCopierInputs.getHostConnectionInputs(),
                deployClientInputs);
    }

    private void validate() {
        scpCopierInputs.validate();
        deployClientInputs.validate();
        ivyInputs.validate();
    }

    /**
     * Each nested rule element is logged and then stored as a per-module directory or war-name
     * override.
     */
    public void addConfiguredRule(MultiDeployRule rule) {
        getProject().log("\nAdding rule...\n" + "moduleName=" + rule.moduleName + ", dirName =" + rule.dirName + ", simpleFileName=" + rule.simpleFileName);
        scpCopierInputs.addConfiguredRule(rule);
    }
    
    /* --- Ivy Ant Task Attribute Setters --- */
    public void setCopyEnabled(boolean copyEnabled) {
        scpCopierInputs.setCopyEnabled(copyEnabled);
    }

    public void setDeployEnabled(boolean deployEnabled) {
        deployClientInputs.setDeployEnabled(deployEnabled);
    }
    public void setAscending(boolean ascending) {
        ivyInputs.setAscending(ascending);
    }

    public void setHost(String host) {
        scpCopierInputs.setHost(host);
    }

    /**
     * This is the SSH login user. setCommandUsername sets the UserName parameter inside the deploy
     * command instead.
     */
    public void setHostUsername(String username) {
        scpCopierInputs.setUsername(username);
    }

    public void setHostPassword(String password) {
        scpCopierInputs.setPassword(password);
    }
    
    public void setCommand(String command) {
        deployClientInputs.setCommand(command);
    }

    /**
     * Ant converts the attribute text to a constant by its exact name, so the value must match one
     * DeployEnv constant exactly.
     */
    public void setCommandDeployEnv(DeployEnv commandDeployEnv) {
        deployClientInputs.setCommandDeployEnv(commandDeployEnv);
    }
    
    public void setCommandUsername(String username) {
        deployClientInputs.setUsername(username);
    }

    public void setCommandPassword(String password) {
        deployClientInputs.setPassword(password);
    }

    public void setForceDeployment(boolean forceDeployment) {
        deployClientInputs.setForceDeployment(forceDeployment);
    }

    public void setIvyRetrieveDir(File ivyRetrieveDir) {
        ivyInputs.setIvyRetrieveDir(ivyRetrieveDir);
    }

    public void setDeploymentNASPath(String deploymentNASPath) {
        scpCopierInputs.setDeploymentNASPath(deploymentNASPath);
    }
}
