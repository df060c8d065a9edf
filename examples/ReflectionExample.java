import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.spi.ToolProvider;

import org.lorlerix.config.FSAConfigurationRework;

import unnamed.ClassHierarchy;
import unnamed.DotGraphStore;
import unnamed.ReflectionGraphBuilder;

/**
 * Builds the agent's configuration from the command line, then, for each app path, the reflection
 * graph of the app jar and the jars in its dependency folders.
 */
public class ReflectionExample {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        FSAConfigurationRework config = new FSAConfigurationRework(args);
        System.out.println("errors: " + config.getErrors());
        System.out.println("properties: " + config.getPropsMap());

        Map<String, Set<String>> appPaths = (Map<String, Set<String>>) config.getPropsMap().get("APP_PATH_TO_DEP_DIRS");
        for (Map.Entry<String, Set<String>> appPath : appPaths.entrySet()) {
            if ("defaultKey".equals(appPath.getKey())) {
                continue;
            }
            List<String> entries = new ArrayList<>();
            entries.add(appPath.getKey());
            for (String dependencyDir : appPath.getValue()) {
                File[] jars = new File(dependencyDir).listFiles((d, name) -> name.endsWith(".jar"));
                for (File jar : jars == null ? new File[0] : jars) {
                    entries.add(jar.getPath());
                }
            }
            String classpath = String.join(File.pathSeparator, entries);

            // The jdeps dots of every entry, with the links inside each archive.
            File dotDir = Files.createTempDirectory("dots").toFile();
            List<String> jdeps = new ArrayList<>(Arrays.asList("-dotoutput", dotDir.getPath(), "-verbose:class", "-filter:none", "-cp", classpath));
            jdeps.addAll(entries);
            ToolProvider.findFirst("jdeps").get().run(System.out, System.err, jdeps.toArray(new String[0]));

            DotGraphStore store = new DotGraphStore();
            store.outputDir = dotDir.getPath() + File.separator;
            for (File dot : dotDir.listFiles((d, name) -> name.endsWith(".dot"))) {
                store.loadGraph(dot.getPath());
            }
            ReflectionGraphBuilder builder = new ReflectionGraphBuilder(classpath, dotDir, new ClassHierarchy(classpath), store);
            boolean failed = builder.buildReflectionGraph();

            System.out.println(appPath.getKey() + (failed ? ": a step failed" : "") + ", dots in " + dotDir);
            System.out.println("reflection classes: " + builder.reflectionClasses);
            System.out.println("reflection targets: " + builder.reflectionTargetsByName);
        }
    }
}
