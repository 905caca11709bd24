/*
 * Writes a throwaway build file into the test's temporary folder. It sets basedir to the example
 * folder, declares the jdg and ivy antlib namespaces, imports the example build.xml, appends the
 * caller's raw target XML, and loads the file into the rule.
 */
package com.milavel.judicial.ant;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildFileRule;
import org.junit.rules.TemporaryFolder;

/**
 * Configures a build that imports the example's build.xml, in the example's folder, with the given targets added.
 */
public final class ExampleBuilds {

    /**
     * Made absolute because the generated build file lives in the temporary folder, and a relative
     * import would be resolved against that folder.
     */
    public static final File EXAMPLE = new File("example").getAbsoluteFile();

    private ExampleBuilds() {
    }

    public static void configure(BuildFileRule buildRule, TemporaryFolder folder, String targets) throws IOException {
        File buildFile = folder.newFile();
        // targets is pasted in as raw XML, so values inside it must use single quotes.
        String xml = "<project basedir='" + EXAMPLE + "' xmlns:jdg='antlib:com.milavel.judicial.ant' xmlns:ivy='antlib:org.apache.ivy.ant'>"
                + "<import file='" + new File(EXAMPLE, "build.xml") + "'/>" + targets + "</project>";
        Files.write(buildFile.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        buildRule.configureProject(buildFile.getPath());
    }
}
