package com.milavel.judicial.ant.multideploy;

/**
 * Constrains the appserver deployment command parameter 'Env' to allowable values.
 */
public enum DeployEnv {
    /**
     * Each constant's name is sent as-is in Env= and used in the XML file names. Renaming a
     * constant changes both.
     */
    ci,
    predev,
    dev,
    local,
    opssbx,
    prod,
    qa,
    test,
    tstsbx,
    uat
}
