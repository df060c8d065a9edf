package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Runs the JDK's jdeps over a classpath, writing class level dot graphs into the output folder.
 */
public class PathEntryCollector {
    /**
     * Folder that jdeps writes its dots into.
     */
    private final File outputDir;
    /**
     * Shared logger.
     */
    private final LoggerQueueSingleton logger;

    public PathEntryCollector(final File outputDir, final LoggerQueueSingleton logger) {
        this.outputDir = outputDir;
        this.logger = logger;
    }

    public final File getOutputDir() {
        return outputDir;
    }

    /**
     * @return length of the jdeps command for the classpath, without class names.
     */
    public final int getBaseCommandLength(final String classpath) {
        return String.join(" ", command(classpath, Collections.emptyList())).length();
    }

    /**
     * Runs jdeps over the classpath entries, limited to the given classes.
     *
     * @throws AnalysisException if jdeps fails.
     */
    public final void runJdeps(final String classpath, final List<String> classNames) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command(classpath, classNames)).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            String message = "jdeps failed with exit code " + exitCode + ": " + output;
            this.logger.safeLogInfo(message, PathEntryCollector.class);
            throw new AnalysisException(message);
        }
    }

    /**
     * jdeps of JDK 9 and later takes no class names as roots, so an "-include" pattern names them.
     * "-filter:none" keeps the links inside one archive.
     */
    private List<String> command(final String classpath, final List<String> classNames) {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "jdeps").toString(),
                "-dotoutput", this.outputDir.getPath(), "-verbose:class", "-filter:none", "-cp", classpath,
                "-include", classNames.stream().map(n -> n.replace(".", "\\.").replace("$", "\\$"))
                        .collect(Collectors.joining("|", "^(", ")$"))));
        command.addAll(Arrays.asList(classpath.split(File.pathSeparator)));
        return command;
    }
}
