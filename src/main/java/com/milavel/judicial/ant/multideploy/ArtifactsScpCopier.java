package com.milavel.judicial.ant.multideploy;

import java.io.File;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.optional.ssh.SSHExec;
import org.apache.tools.ant.taskdefs.optional.ssh.Scp;

/**
 * Copies artifacts (wars and appserver context deployment descriptor XMLs) over to a UNIX NAS mount.
 * Also ensures that a directory exists in which to place the artifacts.
 */
class ArtifactsScpCopier {

    private Project project;
    private Task antTask;
    private File sourceIvyRepositoryRootDir;
    private ArtifactsScpCopierInputs inputs;
    private DeployEnv commandDeployEnv;

    /**
     * @param antTask The Ant task. Represents the run of Ant.
     * @param sourceIvyRepositoryRootDir This is the guts of the Ivy repository cache where Ivy stores modules as files. This is what's used during transitive dependency resolution. A copy of the cache's web apps and their deployment descriptors will be copied over to a UNIX NAS mount from which the deployment engine can deploy the web apps.
     * @param inputs See {@link com.milavel.judicial.ant.multideploy.ArtifactsScpCopierInputs}
     * @param appServerEnv The Env parameter which is given to the deploytomcat command in the method ApplicationDeploymentClient.createCommand. This is the definition of the available appServerEnv value constraints.
     */
    ArtifactsScpCopier(Task antTask, File sourceIvyRepositoryRootDir, ArtifactsScpCopierInputs inputs,
                       DeployEnv appServerEnv) {
        this.project = antTask.getProject();
        this.antTask = antTask;
        this.sourceIvyRepositoryRootDir = sourceIvyRepositoryRootDir;
        this.inputs = inputs;
        this.commandDeployEnv = appServerEnv;
    }

    /**
     * Copies one web app's war and appserver deployment descriptor XML at most.
     */
    void scpArtifacts(String organisation, String module, String version) {
        // Example: org o, module auth, version 1.2, env dev reads <root>/o/auth/wars/auth-1.2.war
        // and <root>/o/auth/xmls/dev_context-1.2.xml.
        File srcWar = new File(sourceIvyRepositoryRootDir, organisation + "/" + module + "/wars/" + module + "-" + version + ".war");
        String destWarDirPath = getWarDirPath(module, version);
        File srcXml = new File(sourceIvyRepositoryRootDir, organisation + "/" + module + "/xmls/" + commandDeployEnv + "_" + "context-" + version + ".xml");
        String destXmlDirPath = getXMLDirPath(module, version);
        // Both destination paths are worked out even when copying is off, so the disabled branch
        // can log where each file would have gone.
        if (inputs.isCopyEnabled()) {
            doCopy(srcWar, destWarDirPath, srcXml, destXmlDirPath, module, version);
        } else {
            dontCopy(srcWar, destWarDirPath, srcXml, destXmlDirPath);
        }
    }

    private void dontCopy(File srcWar, String destWarDirPath, File srcXml, String destXmlDirPath) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nCopy disabled. Not copying war or XML file.");
        sb.append("\nWar source: " + srcWar.getAbsolutePath() + "\nDest:       " + destWarDirPath);
        sb.append("\nXML source: " + srcXml.getAbsolutePath() + "\nDest:       " + destXmlDirPath);
        project.log(sb.toString());
    }

    private void doCopy(File srcWar, String destWarDirPath, File srcXml, String destXmlDirPath, String module, String version) {
        // The release directory is created before either scp so the todir exists. A failure here
        // is logged and does not stop the copies.
        createDirectory(module, version);
        //Copy war.
        Scp warScp = new Scp();
        warScp.init();
        warScp.setProject(project);
        warScp.setFile(srcWar.getAbsolutePath());
        warScp.setPassword(inputs.getPassword());
        project.log("\nCopying war file...\nSource: " + srcWar.getAbsolutePath() + "\nDest:  " + destWarDirPath);

        // The todir string carries user@host:/path. Only the password is set separately.
        warScp.setTodir(destWarDirPath);
        warScp.execute();
        //Copy XML.
        Scp xmlScp = new Scp();
        xmlScp.init();
        xmlScp.setProject(project);
        xmlScp.setFile(srcXml.getAbsolutePath());
        xmlScp.setPassword(inputs.getPassword());
        project.log("\nCopying XML file...\nSource: " + srcXml.getAbsolutePath() + "\nDest:  " + destXmlDirPath);
        xmlScp.setTodir(destXmlDirPath);
        xmlScp.execute();
    }

    /*
     * Uses SSHExec to create a directory in which to place the war and context XML inside the directory that the deployment engine knows about.
     */
    private void createDirectory(String module, String releaseVersion) {
        String destinationDirPath = null;
        try {
            SSHExec sshexec = createSSHExec();
            sshexec.setProject(project);
            String commandString = getMkdirCommandWithinApplicationDir(module, releaseVersion);
            {
                StringBuilder sB = new StringBuilder();
                destinationDirPath = getReleaseDirPath(module, releaseVersion);
                sB.append("\nConditionally creating remote directory ").append(destinationDirPath).append(" if it does not already exist...");
                sB.append("\n").append(commandString);
                project.log(sB.toString(), Project.MSG_INFO);
            }
            sshexec.setCommand(commandString);
            // Remote output goes into this project property instead of the log.
            sshexec.setOutputproperty("multideploy.sshexec.copy-output");
            sshexec.perform();
        } catch (Exception e) {
            // Every exception is read as "directory already exists". A connection or login failure
            // therefore only surfaces when the scp runs.
            project.log("In ArtifactsScpCopier.createDirectory, SSHExec encountered an error while attempting to create the remote deployment directory " + destinationDirPath + ". Assuming this error arose because the directory already exists, so continuing anyway...");
        }
    }

    private SSHExec createSSHExec() {
        SSHExec sshexec = new SSHExec();
        sshexec.bindToOwner(antTask);
        sshexec.init();
        HostConnectionInputs hostConnectionInputs = inputs.getHostConnectionInputs();
        sshexec.setHost(hostConnectionInputs.getHost());
        sshexec.setUsername(hostConnectionInputs.getUsername());
        sshexec.setPassword(hostConnectionInputs.getPassword());
        return sshexec;
    }

    private String getReleaseDirPath(String module, String releaseVersion) {
        // The NAS path is joined with no separator, so it must end with "/". Example: user u, host
        // h, NAS "nas/apps/", auth mapped to authapp, version 1.2 gives
        // "u@h:/nas/apps/authapp/1.2/".
        String dirPath =
                inputs.getUsername() + "@" +
                        inputs.getHost() + ":/" +
                        inputs.getDeploymentNASPath();

        Map<String, String> dirNamesMap = inputs.getDirNamesMap();
        String validModuleName;
        // A module with no dirName rule keeps its own name as the directory.
        if (dirNamesMap.containsKey(module)) {
            validModuleName = dirNamesMap.get(module);
        } else {
            validModuleName = module;
        }
        return dirPath + validModuleName + "/" + releaseVersion + "/";
    }

    private String getMkdirCommandWithinApplicationDir(String module, String releaseVersion) {
        StringBuilder sb = new StringBuilder();
        sb.append("cd /" + inputs.getDeploymentNASPath());
        Map<String, String> dirNamesMap = inputs.getDirNamesMap();
        String moduleAlias;
        if (dirNamesMap.containsKey(module)) {
            moduleAlias = dirNamesMap.get(module);
        } else {
            moduleAlias = module;
        }
        // The NAS path is taken from the root, as in the scp destination. mkdir creates only the
        // version directory, so <NAS path><alias>/ must already exist.
        // Example: "cd /nas/apps/authapp/; mkdir -m 755 1.2".
        sb.append(moduleAlias).append("/; mkdir -m 755 ").append(releaseVersion);
        return sb.toString();
    }

    private String getWarDirPath(String module, String releaseVersion) {
        Map<String, String> simpleFileNamesMap = inputs.getSimpleFileNamesMap();
        String simpleFileNamePrefix;
        if (simpleFileNamesMap.containsKey(module)) {
            simpleFileNamePrefix = simpleFileNamesMap.get(module);
        } else {
            simpleFileNamePrefix = module;
        }
        // The war is renamed to <prefix>.war with no version, for example ".../1.2/auth.war". The
        // version lives only in the directory name.
        return getReleaseDirPath(module, releaseVersion) + simpleFileNamePrefix + ".war";
    }

    private String getXMLDirPath(String module, String releaseVersion) {
        String xmlPath = getReleaseDirPath(module, releaseVersion);
        // The env is written with its enum name, for example ".../1.2/dev_context.xml".
        return xmlPath + commandDeployEnv + "_" + "context.xml";
    }

}
