package com.milavel.judicial.ant.multideploy;

/**
 * The nested {@code <rule>} element of {@code <ivymultideploy>}: overrides the directory name and the war file name
 * of one module.
 */
public class MultiDeployRule {

    String moduleName;
    String dirName;
    String simpleFileName;

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public void setSimpleFileName(String simpleFileName) {
        this.simpleFileName = simpleFileName;
    }
}
