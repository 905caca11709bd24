/*
 * Carries the two settings the sifter reads. The root directory is where a legacy or DNNSTitle
 * dependency's info XML is found, as com.milavel.judicial/<name>/xmls/info-<revision>.xml, and it
 * is also the copier's source root for wars and XMLs. The ascending flag makes
 * findDeployableApplications walk the report's dependencies from last to first.
 */
package com.milavel.judicial.ant.multideploy;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Holds the inputs of IvyDeployableApplicationSifter.
 */
class IvyDeployableApplicationSifterInputs {

    private File ivyRetrieveDir; //Root directory under which the modules' info XMLs are looked up.
    private boolean ascending;
    /* --- Constructor --- */
    public IvyDeployableApplicationSifterInputs() {
        // By default the dependency list is walked in reverse.
        ascending = true;
    }

    /* --- Getters and Setters --- */
    boolean isAscending() {
        return ascending;
    }

    void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    File getIvyRetrieveDir() {
        return ivyRetrieveDir;
    }

    void setIvyRetrieveDir(File ivyRetrieveDir) {
        this.ivyRetrieveDir = ivyRetrieveDir;
    }

    void validate() {
        // Only null is rejected; whether the directory exists is not checked here.
        if (null == ivyRetrieveDir) {
            throw new BuildException("For IvyMultiDeployTask, the 'ivyRetrieveDir' attribute must be populated with a non-empty value. " +
                    "This refers to the directory that Ivy uses as its repository cache when it's resolving the consuming project's dependencies. " +
                    "Typically the consuming project is MasterDeploy. The usual value will be: ${user.home}/.ivy2/cache/repository");
        }
    }
}
