/*
 * Starts one local SSH host for the whole class, then runs either the example build's deploy
 * target or a generated target that runs the example's resolve and then an ivymultideploy with
 * chosen attributes. The tests compare the copied files byte for byte with the published ones,
 * read the lines that the deployment command leaves in a log under the host's home folder, and
 * check log text and failure messages. Each test gets a fresh NAS folder and an emptied deployment
 * log.
 */
package com.milavel.judicial.ant.multideploy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.server.SshServer;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.milavel.judicial.ant.ExampleBuilds;

import deploymenthost.DeploymentHost;

public class IvyMultiDeployTaskTest {

    /**
     * The host runs each command in this folder, which is relative to the working directory.
     */
    private static final File HOST_HOME = new File("target/test-host");
    private static final File RECORD = new File(HOST_HOME, "deployments.log");
    private static final File REPOSITORY = new File(ExampleBuilds.EXAMPLE, "repository/com.milavel.judicial");
    /**
     * Shared by all tests; it is set in startHost and stopped in stopHost.
     */
    private static SshServer host;

    @Rule
    public BuildFileRule buildRule = new BuildFileRule();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File nas;

    /**
     * Replaces the current user's ~/.ssh/known_hosts file with a single localhost line holding
     * this server's key.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        // The same user and password as the example's build.xml.
        host = DeploymentHost.start("deployer", "deployer-secret", HOST_HOME,
                new File(System.getProperty("user.home"), ".ssh/known_hosts"));
    }

    @AfterClass
    public static void stopHost() throws IOException {
        host.stop();
    }

    @Before
    public void setUp() throws IOException {
        // The log is emptied before each test so that records() and RECORD.exists() only see this
        // test's deployments. delete() simply returns false when the file is absent.
        RECORD.delete();
        nas = folder.newFolder("nas");
    }

    @Test
    public void copiesAndDeploysEachWebAppThroughTheHost() throws IOException {
        buildRule.configureProject("example/build.xml");
        // The deploy target copies into this test's NAS folder instead of the one the build file
        // names.
        buildRule.getProject().setUserProperty("nas.dir", nas.getPath());
        buildRule.executeTarget("deploy");

        // The expected paths show auth renamed to the authapp folder and the authentication war,
        // courtlink keeping its module name, and the version dropped from each copied file name.
        assertSameContent("auth/1.2.0/auth-1.2.0.war", "authapp/1.2.0/authentication.war");
        assertSameContent("auth/1.2.0/dev_context-1.2.0.xml", "authapp/1.2.0/dev_context.xml");
        assertSameContent("courtlink/2.0.1/courtlink-2.0.1.war", "courtlink/2.0.1/courtlink.war");
        assertSameContent("courtlink/2.0.1/dev_context-2.0.1.xml", "courtlink/2.0.1/dev_context.xml");
        // The deployments were recorded with courtlink first.
        assertEquals(Arrays.asList("deploytomcat: Env=dev release=2.0.1 application=courtlink forceDeployment=false",
                "deploytomcat: Env=dev release=1.2.0 application=auth forceDeployment=false"), records());
        // The logged command line shows the command password masked as ****.
        assertTrue(buildRule.getLog().contains("Deploying auth#1.2.0...\n" + buildRule.getProject().getProperty("deploy.command")
                + " Env=dev release=1.2.0 application=auth UserName=tomcat Password=**** forceDeployment=false"));
        // The legacystub and DNNSTitle dependencies are only noted, and the build goes on.
        assertTrue(buildRule.getFullLog().contains("Legacy stub oldportal is a stub."));
        assertTrue(buildRule.getLog().contains("WARNING: The legacy module titles is not deployed at expected version 3.1."));
    }

    @Test
    public void reportOrderWithCopyAndDeploymentDisabled() throws IOException {
        configureDeploy("ascending", "false", "copyEnabled", "false", "deployEnabled", "false");
        buildRule.executeTarget("test");

        String log = buildRule.getLog();
        // (?s) lets .* span newlines, so auth's line must come before courtlink's, each indented
        // by four spaces.
        assertTrue(log, log.matches("(?s).*\n    auth 1\\.2\\.0 .*\n    courtlink 2\\.0\\.1 .*"));
        assertTrue(log.contains("Copy disabled. Not copying war or XML file."));
        assertTrue(log.contains("Dest:       deployer@localhost:/" + nas.getPath() + "/authapp/1.2.0/authentication.war"));
        assertTrue(log.contains("Deployment disabled. Not deploying auth#1.2.0."));
        // list() returns null for a folder that does not exist, so this requires authapp to have
        // been created while no file was copied into it.
        assertArrayEquals(new String[0], new File(nas, "authapp").list());
        assertFalse(RECORD.exists());
    }

    @Test
    public void nasPathWithoutLeadingSlashIsTakenFromTheRoot() throws IOException {
        // Dropping the leading slash turns /tmp/j/nas into tmp/j/nas/, and the copies still land
        // in nas, so a path without a leading slash is taken from the filesystem root.
        configureDeploy("deploymentNASPath", nas.getPath().substring(1) + "/", "deployEnabled", "false");
        buildRule.executeTarget("test");

        assertSameContent("auth/1.2.0/auth-1.2.0.war", "authapp/1.2.0/authentication.war");
        assertSameContent("courtlink/2.0.1/dev_context-2.0.1.xml", "courtlink/2.0.1/dev_context.xml");
    }

    @Test
    public void unresolvedAppIsSkippedAndLegacyMismatchOrMissingInfoFailsTheBuild() throws IOException {
        // With haltonfailure off, the inline resolve of an unknown module succeeds, and the task
        // logs the dependency and skips it.
        configureDeploy("inline", "true", "organisation", "com.milavel.judicial", "module", "missing", "revision", "1.0",
                "haltonfailure", "false", "resolveId", "missing");
        buildRule.executeTarget("test");
        assertTrue(buildRule.getFullLog().contains("Skipping dependency com.milavel.judicial#missing;1.0. Was not resolved."));

        // Asking for records 4.0 in the legacy conf fails the build on the version mismatch,
        // whereas the example deploy only warns about titles.
        configureDeploy("inline", "true", "organisation", "com.milavel.judicial", "module", "records", "revision", "4.0",
                "conf", "legacy", "resolveId", "legacy");
        BuildException e = assertThrows(BuildException.class, () -> buildRule.executeTarget("test"));
        assertTrue(e.getMessage(), e.getMessage().contains("The legacy module records is not deployed at expected version 4.0."));

        // The same resolve, but the retrieve folder is the temporary root, where no info XML
        // exists.
        configureDeploy("inline", "true", "organisation", "com.milavel.judicial", "module", "records", "revision", "4.0",
                "conf", "legacy", "resolveId", "legacy", "ivyRetrieveDir", folder.getRoot().getPath());
        e = assertThrows(BuildException.class, () -> buildRule.executeTarget("test"));
        assertTrue(e.getMessage(), e.getMessage().contains("Could not read the info XML "));
        // None of the three runs reached a deployment.
        assertFalse(RECORD.exists());
    }

    @Test
    public void missingAttributesAreBuildExceptions() throws IOException {
        // Each attribute is left out in turn. command is not in the list.
        for (String attribute : Arrays.asList("host", "hostUsername", "hostPassword", "deploymentNASPath", "commandUsername",
                "commandPassword", "commandDeployEnv", "ivyRetrieveDir", "resolveId")) {
            // A null value drops only this attribute; all the others keep their defaults.
            configureDeploy(attribute, null);
            BuildException e = assertThrows(BuildException.class, () -> buildRule.executeTarget("test"));
            assertTrue(e.getMessage(), e.getMessage().contains("'" + attribute + "'"));
        }
    }

    /**
     * Configures a target 'test' that runs the example's resolve, then the example's ivymultideploy with the given
     * attributes changed (a null value leaves the attribute out).
     */
    private void configureDeploy(String... changes) throws IOException {
        // Insertion order keeps a changed attribute at its default position and places new ones
        // after the defaults.
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("resolveId", "masterdeploy");
        attributes.put("ivyRetrieveDir", "${build.dir}/ivy-cache");
        attributes.put("host", "localhost");
        attributes.put("hostUsername", "${host.username}");
        attributes.put("hostPassword", "${host.password}");
        attributes.put("deploymentNASPath", "${nas.dir}/");
        attributes.put("command", "${deploy.command}");
        attributes.put("commandDeployEnv", "dev");
        attributes.put("commandUsername", "${command.username}");
        attributes.put("commandPassword", "${command.password}");
        // The changes are read as name/value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < changes.length; i += 2) {
            attributes.put(changes[i], changes[i + 1]);
        }
        StringBuilder task = new StringBuilder("<jdg:ivymultideploy");
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            if (attribute.getValue() != null) {
                task.append(' ').append(attribute.getKey()).append("='").append(attribute.getValue()).append('\'');
            }
        }
        // The nested rule renames auth's folder and war, which the copy assertions expect.
        task.append("><rule moduleName='auth' dirName='authapp' simpleFileName='authentication'/></jdg:ivymultideploy>");
        ExampleBuilds.configure(buildRule, folder, "<target name='test' depends='resolve'>" + task + "</target>");
        // This is set after configure because configureProject creates a new project, and a
        // property set earlier would be lost.
        buildRule.getProject().setUserProperty("nas.dir", nas.getPath());
    }

    private void assertSameContent(String published, String copied) throws IOException {
        // The copied path doubles as the assertion message.
        assertArrayEquals(copied, Files.readAllBytes(new File(REPOSITORY, published).toPath()),
                Files.readAllBytes(new File(nas, copied).toPath()));
    }

    private static List<String> records() throws IOException {
        // A missing log means no deployment ran.
        return RECORD.exists() ? Files.readAllLines(RECORD.toPath()) : Collections.<String>emptyList();
    }
}
