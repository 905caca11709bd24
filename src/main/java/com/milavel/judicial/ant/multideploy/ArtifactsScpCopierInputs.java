package com.milavel.judicial.ant.multideploy;

import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;

/**
 * Receives inputs to the SCP (secure copy)-copying of the resolved web apps to a UNIX NAS mount.
 */
class ArtifactsScpCopierInputs {

    /**
     * This one object holds the host, user and password for scp, the mkdir over SSH, and the
     * deploy SSH session. IvyMultiDeployTask passes the same instance to
     * ApplicationDeploymentClient.
     */
    private HostConnectionInputs hostConnectionInputs;

    private String deploymentNASPath; //can be a NAS mount, restricted partition, etc. Specified in the setDeploymentNASPath() method of IvyMultiDeployTask.
    private boolean copyEnabled; //If true, will actually copy to the deployment NAS path.
    // Holds per-module overrides of directory name defaults. Populated by addConfiguredRule(), one nested rule element per module that needs special treatment.
    private Map<String, String> dirNamesMap;
    // Holds per-module overrides of the war file name, which defaults to the module name.
    private Map<String, String> simpleFileNamesMap;

    /**
     * Copying is on by default. Both maps start empty rather than null, so containsKey lookups are
     * always safe to call.
     */
    public ArtifactsScpCopierInputs() {
        this.hostConnectionInputs = new HostConnectionInputs();
        this.copyEnabled = true;
        this.dirNamesMap = new HashMap<String, String>();
        this.simpleFileNamesMap = new HashMap<String, String>();
    }

    /**
     * The module name is required. An empty dirName or simpleFileName leaves that module on its
     * default. A later rule for the same module overwrites the earlier value.
     */
    void addConfiguredRule(MultiDeployRule rule) {
        if (rule.moduleName == null || rule.moduleName.equals("")) {
            throw new BuildException("Module name field needs to be populated");
        }
        if (rule.dirName != null && !rule.dirName.equals("")) {
            dirNamesMap.put(rule.moduleName, rule.dirName);
        }
        if (rule.simpleFileName != null && !rule.simpleFileName.equals(""))
            simpleFileNamesMap.put(rule.moduleName, rule.simpleFileName);
    }

     /*
     * The username on the host used to connect for the purpose of SCP copying the war and appserver deployment XML artifacts onto the host, and the purpose of SSHExecuting the app server deployment command on the host as well.
     */

    String getHost() {
        // Host, username and password are stored only in hostConnectionInputs. These accessors
        // delegate so that every user of that object sees the same values.
        return hostConnectionInputs.getHost();
    }

    void setHost(String host) {
        hostConnectionInputs.setHost(host);
    }
    String getUsername() {
        return hostConnectionInputs.getUsername();
    }

    void setUsername(String username) {
        hostConnectionInputs.setUsername(username);
    }

    String getPassword() {
        return hostConnectionInputs.getPassword();
    }

      /*
     * The password on the host used to connect for the purpose of SCP copying the war and appserver deployment XML artifacts onto the host, and the purpose of SSHExecuting the app server deployment command on the host as well.
     */
    void setPassword(String password) {
        hostConnectionInputs.setPassword(password);
    }

    String getDeploymentNASPath() {
        return deploymentNASPath;
    }

    void setDeploymentNASPath(String deploymentNASPath) {
        this.deploymentNASPath = deploymentNASPath;
    }

    /**
     * Only a null NAS path is rejected. An empty string passes.
     */
    void validate() {
        hostConnectionInputs.validate();
        if (null == deploymentNASPath) {
            throw new BuildException("For IvyMultiDeployTask, the 'deploymentNASPath' attribute must be populated with a non-empty value. " +
                    "This refers to the destination directory on the host to which you are performing the secure copy (scp).");
        }

    }

    /**
     * This returns the live map, so changes made through it affect path building.
     */
    Map<String, String> getDirNamesMap() {
        return dirNamesMap;
    }

    Map<String, String> getSimpleFileNamesMap() {
        return simpleFileNamesMap;
    }

    HostConnectionInputs getHostConnectionInputs() {
        return hostConnectionInputs;
    }

    boolean isCopyEnabled() {
        return copyEnabled;
    }

    void setCopyEnabled(boolean copyEnabled) {
        this.copyEnabled = copyEnabled;
    }

}
