/*
 * Runs the concatenate task through Ant. One run uses the example build's own target and checks
 * the joined file line by line. Two more runs use generated targets that must fail: one with no
 * output path, one with a listed file that does not exist.
 */
package com.milavel.judicial.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConcatenateFilesTest {

    @Rule
    public BuildFileRule buildRule = new BuildFileRule();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void joinsTheListedFilesInOrder() throws IOException {
        buildRule.configureProject("example/build.xml");
        // A user property overrides the value the build file assigns, so joined.txt is written
        // into the temporary folder, which is removed after the test.
        buildRule.getProject().setUserProperty("build.dir", folder.getRoot().getPath());
        buildRule.executeTarget("concatenate");

        File joined = new File(folder.getRoot(), "joined.txt");
        // The header, the two body lines and the footer must appear in exactly this order, which
        // shows that the listed order is kept.
        assertEquals(Arrays.asList("# header", "first line of the body", "second line of the body", "# footer"),
                Files.readAllLines(joined.toPath()));
    }

    @Test
    public void missingAttributeOrListedFileIsABuildException() throws IOException {
        // outputPath is left out, so the task has to fail on the missing attribute.
        ExampleBuilds.configure(buildRule, folder, "<target name='join'>"
                + "<jdg:concatenatefiles baseDir='${basedir}/concat/' buildPropertyPath='${basedir}/concat/concat.properties'/>"
                + "</target>");

        BuildException e = assertThrows(BuildException.class, () -> buildRule.executeTarget("join"));
        assertTrue(e.getMessage(), e.getMessage().contains("outputPath attribute is required"));

        File properties = folder.newFile("missing.properties");
        // header.txt is listed before missing.txt, and the error must name the file that is
        // absent.
        Files.write(properties.toPath(), Arrays.asList("concatenateFilesInOrder=header.txt,missing.txt"));
        // Calling configure again loads a new project from a new build file, so the target name
        // join can be reused.
        ExampleBuilds.configure(buildRule, folder, "<target name='join'>"
                + "<jdg:concatenatefiles baseDir='${basedir}/concat/' buildPropertyPath='" + properties + "' outputPath='"
                + new File(folder.getRoot(), "joined.txt") + "'/></target>");
        e = assertThrows(BuildException.class, () -> buildRule.executeTarget("join"));
        assertTrue(e.getMessage(), e.getMessage().contains("missing.txt"));
    }
}
