/*
 * Compiles two small jars once with the system Java compiler, then runs jdeps over them to produce
 * dot dependency graphs. These graphs are loaded into a DotGraphStore for ReflectionGraphBuilder.
 * lib.jar holds Base, its abstract subclass Mid, Lib under Mid, and Tool under Base. app.jar
 * reflectively invokes Lib's hello and nests Inner extends Lib and Leaf extends Inner. The tests
 * check the reflection classes and targets found, the edge added to lib.jar.dot, the failure flag
 * on a bad classpath, and TypeDependencyResolver's concrete leaf subclasses with and without
 * excluded modules.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.spi.ToolProvider;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReflectionGraphTest {

    @TempDir
    static Path dir;

    static String lib;
    static String app;

    /** Compiles the sources (name, text pairs) against the classpath into a jar. */
    private static String jar(String name, String classpath, String... sources) throws IOException {
        Path src = Files.createDirectories(dir.resolve(name + "-src"));
        Path classes = Files.createDirectories(dir.resolve(name + "-classes"));
        // lib.jar is compiled with "." as its classpath because it depends on nothing else;
        // app.jar is compiled against the lib jar.
        List<String> args = new ArrayList<>(Arrays.asList("-d", classes.toString(), "-cp", classpath));
        // Sources come in name and text pairs, so an odd count would index past the end at
        // sources[i + 1]. For example, "b.Base" is written to "b/Base.java" under the source
        // folder.
        for (int i = 0; i < sources.length; i += 2) {
            Path file = src.resolve(sources[i].replace('.', '/') + ".java");
            Files.createDirectories(file.getParent());
            args.add(Files.write(file, sources[i + 1].getBytes(StandardCharsets.UTF_8)).toString());
        }
        JavaCompiler compiler = javax.tools.ToolProvider.getSystemJavaCompiler();
        // Null streams make the compiler use the standard ones; any result other than 0 means
        // compile errors and stops the setup.
        assertEquals(0, compiler.run(null, null, null, args.toArray(new String[0])));
        Path jar = dir.resolve(name);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names are relative to the classes folder and use '/', as jar entries
                // require, for example "b/Mid.class".
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
            }
        }
        return jar.toString();
    }

    @BeforeAll
    static void compileJars() throws IOException {
        lib = jar("lib.jar", ".",
                "b.Base", "package b; public class Base { public String hello() { return \"hello\"; } }",
                "b.Mid", "package b; public abstract class Mid extends Base { }",
                "b.Lib", "package b; public class Lib extends Mid { public String name() { return \"lib\"; } }",
                "b.Tool", "package b; public class Tool extends Base { }");
        app = jar("app.jar", lib,
                "a.App", "package a; public class App { public static Object run() throws Exception {"
                        + " return b.Lib.class.getMethod(\"hello\").invoke(new b.Tool() == null ? null : new b.Lib()); } }",
                "a.Outer", "package a; public class Outer { public static class Inner extends b.Lib { }"
                        + " public static class Leaf extends Inner { } }");
    }

    /** Writes the jdeps dots of the app and lib jars into the folder, for a builder over the classpath. */
    private static ReflectionGraphBuilder builder(Path dots, String classpath) throws IOException {
        String jars = app + File.pathSeparator + lib;
        // jdeps output is discarded except for errors. -dotoutput writes one dot file per archive
        // into the folder, -verbose:class records class-level edges, and -filter:none keeps
        // dependencies inside the same package or archive.
        assertEquals(0, ToolProvider.findFirst("jdeps").get().run(new PrintStream(OutputStream.nullOutputStream()), System.err,
                "-dotoutput", Files.createDirectories(dots).toString(), "-verbose:class", "-filter:none", "-cp", jars, app, lib));
        DotGraphStore store = new DotGraphStore();
        // The store writes back into the same folder jdeps filled.
        store.outputDir = dots + File.separator;
        store.loadGraph(dots.resolve("app.jar.dot").toString());
        store.loadGraph(dots.resolve("lib.jar.dot").toString());
        // The builder gets the classpath under test, which can hold extra entries, while the
        // hierarchy is read only from the two good jars.
        return new ReflectionGraphBuilder(classpath, dots.toFile(), new ClassHierarchy(jars), store);
    }

    @Test
    void buildsTheReflectionGraphOverTheJdepsDots() throws IOException {
        Path libDot = dir.resolve("dots/lib.jar.dot");
        ReflectionGraphBuilder builder = builder(dir.resolve("dots"), app + File.pathSeparator + lib);
        // This baseline shows that the Leaf edge checked below is added by the build and is not in
        // jdeps' own output.
        assertFalse(Files.readString(libDot).contains("a.Outer$Leaf"));

        // false means the build did not fail, as the failing-jdeps test shows with true.
        assertFalse(builder.buildReflectionGraph());
        assertEquals(Collections.singleton("a.App"), builder.reflectionClasses);
        // b.Tool has no subclass, so only b.Lib gets its leaf subclass.
        assertEquals(Collections.singletonMap("b.Lib", Collections.singleton("a.Outer$Leaf")), builder.reflectionTargetsByName);
        // Whitespace is collapsed so the edge matches however the dot file lays it out; on
        // failure, the file's text is shown as the message.
        assertTrue(Files.readString(libDot).replaceAll("\\s+", " ").contains("\"b.Lib\" -> \"a.Outer$Leaf (app.jar)\""), Files.readString(libDot));
    }

    @Test
    void aFailedJdepsRunMarksTheBuildFailed() throws IOException {
        // A text file posing as a jar goes only into the builder's classpath, so the jdeps run in
        // builder() still succeeds and the failure appears during the build.
        String bad = Files.writeString(dir.resolve("bad.jar"), "not a jar").toString();
        ReflectionGraphBuilder builder = builder(dir.resolve("failing"), String.join(File.pathSeparator, app, lib, bad));

        assertTrue(builder.buildReflectionGraph());
    }

    @Test
    void resolvesTheConcreteLeafSubclassesOfNestedNamesLeavingOutExcludedModules() throws IOException {
        TypeDependencyResolver resolver = new TypeDependencyResolver(new ClassHierarchy(app + File.pathSeparator + lib));
        ModuleKey nested = new ModuleKey("app.jar", "a.Outer.Inner");
        ModuleKey base = new ModuleKey("lib.jar", "b.Base");
        ModuleKey leaf = new ModuleKey(app, "a.Outer$Leaf");

        // Query keys use bare jar names and a dotted nested name, while the expected leaf key
        // carries the full app jar path and the "$" form. Excluding lib.jar leaves b.Tool out, so
        // both queries resolve only to a.Outer$Leaf.
        Map dependents = resolver.resolveDependents(Arrays.asList(nested, base), Collections.singleton("lib.jar"));

        Map<ModuleKey, Set<ModuleKey>> expected = new HashMap<>();
        expected.put(nested, Collections.singleton(leaf));
        expected.put(base, Collections.singleton(leaf));
        assertEquals(expected, dependents);
        // b.Mid is abstract, and b.Lib and a.Outer$Inner have subclasses.
        dependents = resolver.resolveDependents(Arrays.asList(base), new HashSet<>());
        assertEquals(Collections.singletonMap(base, new HashSet<>(Arrays.asList(leaf, new ModuleKey(lib, "b.Tool")))), dependents);
    }
}
