/*
 * Holds the SSH host, user name and password used for the remote work as plain settable fields.
 * validate() checks them in the order host, user name, password, and throws a BuildException for
 * the first one that is null or empty.
 */
package com.milavel.judicial.ant.multideploy;

import org.apache.tools.ant.BuildException;

/**
 * The host and the SSH login used for the scp copies, the remote mkdir and the deployment command.
 */
class HostConnectionInputs {

    private String host;
    private String username;
    private String password;

    String getHost() {
        return host;
    }

    void setHost(String host) {
        this.host = host;
    }

    String getUsername() {
        return username;
    }

    void setUsername(String username) {
        this.username = username;
    }

    String getPassword() {
        return password;
    }

    void setPassword(String password) {
        this.password = password;
    }

    /**
     * Call this before connecting. Only null and the empty string are refused, so a value made of
     * spaces passes.
     */
    void validate() {
        // The messages quote the task attribute names ('host', 'hostUsername', 'hostPassword')
        // rather than the field names, and IvyMultiDeployTaskTest matches on those quoted names.
        if (null == this.host || "".equals(this.host)) {
            throw new BuildException("For IvyMultiDeployTask, the 'host' attribute must be populated with a non-empty value. " +
                    "This refers to the host to which the artifacts are copied and on which the deployment command is executed.");
        }
        if (null == this.username || "".equals(this.username)) {
            throw new BuildException("For IvyMultiDeployTask, the 'hostUsername' attribute must be populated with a non-empty value. " +
                    "This refers to the user that logs in to the host over SSH.");
        }
        if (null == this.password || "".equals(this.password)) {
            throw new BuildException("For IvyMultiDeployTask, the 'hostPassword' attribute must be populated with a non-empty value. " +
                    "This refers to the password of the user that logs in to the host over SSH.");
        }
    }
}
