package com.milavel.judicial.ant.multideploy;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.optional.ssh.SSHExec;

/**
 * SSHes into a host and runs a command to deploy a web app.
 */
public class ApplicationDeploymentClient {

    private Project project;
    private HostConnectionInputs hostConnectionInputs;
    private ApplicationDeploymentClientInputs inputs;
    private Task antTask;

    /**
     *
     * @param antTask The Ant task. Represents the run of Ant.
     * @param hostConnectionInputs The credentials for connecting to the host.
     * @param inputs The inputs to build a command to deploy an app.
     */
    ApplicationDeploymentClient(Task antTask, HostConnectionInputs hostConnectionInputs, ApplicationDeploymentClientInputs inputs) {
        this.project = antTask.getProject();
        this.antTask = antTask;
        this.hostConnectionInputs = hostConnectionInputs;
        this.inputs = inputs;
    }

    /**
     * Runs a command on the host which will deploy the web application. To see the salient bits of the command, search for 'commandString'.
     *
     * @param module The name of the web app's module. For example, 'auth' or 'courtlink'.
     * @param version The revision of the web app to deploy.
     */
    void deployApplication(String module, String version) {
        // When deployment is turned off, nothing is sent to the host. Only the module#version that
        // would have been deployed is logged.
        if (!inputs.isDeployEnabled()) {
            StringBuilder sB = new StringBuilder();
            sB.append("\nDeployment disabled. Not deploying ").append(module).append("#").append(version).append(".");
            project.log(sB.toString(), Project.MSG_INFO);
            return;
        }
        try {
            // The SSH session uses the host login from HostConnectionInputs. The UserName and
            // Password inside the command are a separate pair from
            // ApplicationDeploymentClientInputs.
            SSHExec sshexec = createSSHExec();
            sshexec.setProject(project);
            String commandString = createCommand(module, version);
            {
                StringBuilder sB = new StringBuilder();
                sB.append("\nDeploying ").append(module).append("#").append(version).append("...");
                // The command carries the Password parameter in plain text, so only the masked
                // form is ever logged.
                sB.append("\n").append(maskPassword(commandString));
                project.log(sB.toString(), Project.MSG_INFO);
            }
            sshexec.setCommand(commandString);
            sshexec.perform();
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, whether in setup or in the remote run, is rethrown unchecked.
            // IvyMultiDeployTask does not catch it, so the remaining modules in its loop are not
            // deployed.
            throw new RuntimeException("In ApplicationDeploymentClient.deployApplication, the SSHExec task that does the deployment failed.", e);
        }
    }

    /**
     * Example: env dev, version 1.2, module auth, force off gives
     * "/appserver/deployment/deploytomcat Env=dev release=1.2 application=auth UserName=u
     * Password=p forceDeployment=false". Values are appended without quoting, so each must be one
     * shell word.
     */
    private String createCommand(String module, String version) {
        StringBuilder sb = new StringBuilder();
        sb.append(inputs.getCommand());
        addCommandParameter("Env", inputs.getCommandDeployEnv().toString(), sb);
        addCommandParameter("release", version, sb);
        addCommandParameter("application", module, sb); //auth, courtlink, etc.
        addCommandParameter("UserName", inputs.getUsername(), sb);
        addCommandParameter("Password", inputs.getPassword(), sb);
        addCommandParameter("forceDeployment", Boolean.toString(inputs.isForceDeployment()), sb);
        return sb.toString();
    }

    /**
     * Hides the Password parameter's value so the command can be logged.
     */
    private String maskPassword(String commandString) {
        // This only matches the exact " Password=<value>" text that addCommandParameter writes,
        // including the leading space. Every occurrence of it is replaced.
        return commandString.replace(" Password=" + inputs.getPassword(), " Password=****");
    }

    private void addCommandParameter(String key, String val, StringBuilder sb) {
        sb.append(" ").append(key).append("=").append(val);
    }

    /**
     * Take the SSHExec object and populate its host, username, and password properties.
     */
    private SSHExec createSSHExec() {
        SSHExec sshexec = new SSHExec();
        // bindToOwner runs before init so the nested SSHExec takes over this task's project,
        // target and name for its log lines.
        sshexec.bindToOwner(antTask);
        sshexec.init();
        sshexec.setHost(hostConnectionInputs.getHost());
        sshexec.setUsername(hostConnectionInputs.getUsername());
        sshexec.setPassword(hostConnectionInputs.getPassword());
        return sshexec;
    }
}
