/*
 * Holds the settings that ApplicationDeploymentClient reads to build the remote deploy command:
 * the command path, followed by the Env, UserName, Password and forceDeployment parameters, plus a
 * switch that skips deployment entirely. Values arrive through setters from IvyMultiDeployTask
 * attributes. validate() is called before the client is built, so a missing credential or
 * environment fails early.
 */
package com.milavel.judicial.ant.multideploy;

import org.apache.tools.ant.BuildException;

class ApplicationDeploymentClientInputs {

  /*
   * Web application deployment command path. 
   */
  static final String COMMAND = "/appserver/deployment/deploytomcat";
  /**
   * Starts as COMMAND and may be replaced through setCommand; validate() does not check it.
   */
  private String command = COMMAND;

  /*
   * Deploy environment constraint for the Env parameter in the deploytomcat command.
   */
  private DeployEnv commandDeployEnv;

  /*
   * The UserName parameter of the deploytomcat command.
   */
  private String username;
  
  /*
   * The Password parameter of the deploytomcat command.
   */
  private String password;

  /**
   * Sent through Boolean.toString as the text true or false, so the default puts
   * forceDeployment=false into every command.
   */
  private boolean forceDeployment = false;

  /**
   * When false, deployApplication logs and returns before opening any SSH session; validate()
   * still runs, so the credentials are required either way.
   */
  private boolean deployEnabled = true;
  
  String getCommand() {
    return command;
  }

  void setCommand(String command) {
    this.command = command;
  }

  DeployEnv getCommandDeployEnv() {
    return commandDeployEnv;
  }

  void setCommandDeployEnv(DeployEnv commandDeployEnv) {
    this.commandDeployEnv = commandDeployEnv;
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

  boolean isForceDeployment() {
    return forceDeployment;
  }

  void setForceDeployment(boolean forceDeployment) {
    this.forceDeployment = forceDeployment;
  }

  /**
   * Checks run in the order username, password, environment, and the first failure throws; strings
   * must be non-null and non-empty, while the environment need only be non-null.
   */
  void validate() {
    if (null == this.username || "".equals(this.username)) {
      throw new BuildException("For IvyMultiDeployTask, the 'commandUsername' attribute must be populated with a non-empty value. " +
          "This refers to the UserName parameter that is passed in to the deploytomcat command which is executed in the SSH session.");
    }
    if (null == this.password || "".equals(this.password)) {
      throw new BuildException("For IvyMultiDeployTask, the 'commandPassword' attribute must be populated with a non-empty value. " +
          "This refers to the Password parameter that is passed in to the deploytomcat command which is executed in the SSH session.");
    }
    if (null == this.commandDeployEnv) {
      throw new BuildException("For IvyMultiDeployTask, the 'commandDeployEnv' attribute must be populated with a DeployEnv enum value. " +
          "This refers to the Env parameter that is passed in to the deploytomcat command which is executed in the SSH session.");
    }
  }

  boolean isDeployEnabled() {
    return deployEnabled;
  }

  void setDeployEnabled(boolean deployEnabled) {
    this.deployEnabled = deployEnabled;
  }
}
