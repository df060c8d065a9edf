/*
 * Tests that ReachableCallFinder walks a hand-built call graph from a target call up to callers in
 * a given source range, and that relativeDotName flattens a path under a base folder. Each test
 * gets freshly written JavaScript files and two lib.js nodes: helper calls target, and the caller
 * handed to paths calls helper.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;

class ReachableCallFinderTest {

    @TempDir
    Path dir;

    File lib;
    File app;
    CGNode target;
    CGNode helper;

    /** Writes the script into a folder whose name holds a space, which its URL escapes. */
    private File write(String name, String... lines) throws IOException {
        // createDirectories does not fail when the folder already exists, so both scripts can be
        // written into it.
        return Files.write(Files.createDirectories(dir.resolve("my scripts")).resolve(name), String.join("\n", lines).getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /** A node for a call made at the line of the file, inside the named function. */
    private static CGNode call(String text, File file, int line, String function) throws IOException {
        // The function's location takes the form "Lapp.js/main", which does not end in ".js", so
        // it names a function rather than a script.
        ClassNode inFunction = new ClassNode("L" + file.getName() + "/" + function, Collections.emptyList(), 0);
        return new CGNode(text, new DirectCallSite(new SourceRange(file.toURI().toURL(), line, line), inFunction));
    }

    private List paths(CGNode caller, LineNumberElement source) throws IOException {
        CallGraph graph = new CallGraph();
        graph.addCall(helper, target);
        graph.addCall(caller, helper);
        return new ReachableCallFinder(new LineNumberElement(lib, 1, 3, Collections.emptySet()), source, graph).collectReachablePaths();
    }

    @BeforeEach
    void writeScripts() throws IOException {
        lib = write("lib.js",
                "function vulnerable(x) {",
                "  return eval(x);",
                "}",
                "function helper(x) {",
                "  return vulnerable(x);",
                "}");
        app = write("app.js",
                "var ready = true;",
                "function main(input) {",
                "  var unused = 0;",
                "  return helper(input);",
                "}");
        target = call("eval(x)", lib, 2, "vulnerable");
        helper = call("vulnerable(x)", lib, 5, "helper");
    }

    @Test
    void findsThePathFromTheTargetCallToTheApplicationCaller() throws IOException {
        CGNode main = call("helper(input)", app, 4, "main");
        Set<String> none = Collections.emptySet();

        assertEquals(Collections.singletonList(Arrays.asList(target, helper, main)), paths(main, new LineNumberElement(app, 2, 3, none)));
    }

    @Test
    void findsNoPathOutsideAnyFunctionOrThroughAConstructor() throws IOException {
        Set<String> none = Collections.emptySet();

        assertEquals(Collections.emptyList(), paths(call("helper(input)", app, 4, "main"), new LineNumberElement(app, 1, 1, none)));
        // The node text "<ctor for Main>" is the form CGNode uses for a constructor.
        assertEquals(Collections.emptyList(), paths(call("<ctor for Main>", app, 4, "main"), new LineNumberElement(app, 2, 3, none)));
    }

    @Test
    void parameterTextPicksTheCaller() throws IOException {
        Set<String> input = Collections.singleton("input");
        CGNode main = call("helper(input)", app, 4, "main");

        assertEquals(Collections.singletonList(Arrays.asList(target, helper, main)), paths(main, new LineNumberElement(app, 9, 9, input)));
        assertEquals(Collections.emptyList(), paths(call("helper(other)", app, 4, "main"), new LineNumberElement(app, 9, 9, input)));
    }

    @Test
    void relativeDotNameFollowsThePathUnderTheBase() {
        // The base plus "lib/a-b.1.jar" is expected to become "lib_a__b__1".
        assertEquals("lib_a__b__1", ReachableCallFinder.relativeDotName(dir.toFile(), dir.resolve("lib/a-b.1.jar").toFile()));
    }
}
