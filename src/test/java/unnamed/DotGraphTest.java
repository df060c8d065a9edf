package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import guru.nidi.graphviz.model.MutableGraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlerix.analysis.utils.LoggerQueueSingleton;

class DotGraphTest {

    @TempDir
    Path dir;

    private String write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void resolvesTheFilesOnThePathFromTheAppToTheVulnerableFile() throws IOException {
        String root = dir.toFile().getCanonicalPath();
        String app = root + "/app.js";
        String lib = root + "/node_modules/lib/index.js";
        String vulnerable = root + "/node_modules/vuln/v.js";
        String dot = write(dir.resolve("deps.dot"), "digraph \"deps\" {\n"
                + "  \"" + app + "\" -> \"" + lib + "\";\n"
                + "  \"" + lib + "\" -> \"" + vulnerable + "\";\n"
                + "  \"" + root + "/other.js\" -> \"" + root + "/node_modules/safe/s.js\";\n"
                // A file outside the root is followed, but does not start a path.
                + "  \"" + dir.getParent().resolve("elsewhere.js") + "\" -> \"" + vulnerable + "\";\n}\n");

        Set files = DependencyResolver.resolveDependencies(dot, Collections.singleton(new File(vulnerable)),
                new DotGraphStore(), LoggerQueueSingleton.getInstance(), false, Collections.singleton(dir.toFile()));

        assertEquals(new HashSet<>(Arrays.asList(new File(app), new File(lib), new File(vulnerable))), files);
        assertEquals(Collections.singleton(Arrays.asList(app, lib, vulnerable)), DependencyResolver.getResultFiles());

        Set<File> elsewhere = Collections.singleton(dir.resolve("node_modules").toFile());
        assertThrows(AnalysisException.class, () -> DependencyResolver.resolveDependencies(dot,
                Collections.singleton(new File(vulnerable)), new DotGraphStore(), LoggerQueueSingleton.getInstance(), false, elsewhere));
    }

    @Test
    void collectsTheNodeNamesOfEachDotFile() throws IOException {
        write(dir.resolve("antidote.dot"), "digraph \"antidote.jar\" {\n    // Path: /libs/antidote.jar\n"
                + "   \"a.Cure\" -> \"java.lang.Object (java.base)\";\n}\n");
        write(dir.resolve("sub/app.jar.dot"), "digraph \"app.jar\" {\n   \"b.App\" -> \"a.Cure (antidote.jar)\";\n}\n");

        Map<DotFileEntry, Set<String>> labels = DependencyScanner.collectDependencies(dir.toString(), new DotGraphStore(), new HashMap<>());

        Map<String, DotFileEntry> byName = labels.keySet().stream().collect(Collectors.toMap(e -> e.name, e -> e));
        assertEquals(new HashSet<>(Arrays.asList("antidote", "app.jar")), byName.keySet());
        assertEquals(Paths.get("/libs/antidote.jar"), byName.get("antidote").path);
        assertEquals(new HashSet<>(Arrays.asList("a.Cure", "java.lang.Object ")), labels.get(byName.get("antidote")));
        assertEquals(new HashSet<>(Arrays.asList("b.App", "a.Cure ")), labels.get(byName.get("app.jar")));
    }

    @Test
    void storeLoadsFindsMergesAndSavesGraphs() throws IOException {
        String stored = write(dir.resolve("dots/lib.jar.dot"), "digraph \"lib.jar\" {\n   \"b.Lib\" -> \"b.Base\";\n}\n");
        write(dir.resolve("new/lib.jar.dot"), "digraph \"lib.jar\" {\n   \"b.Extra\" -> \"java.lang.Object (java.base)\";\n}\n");
        write(dir.resolve("new/other.jar.dot"), "digraph \"other.jar\" {\n   \"c.Other\" -> \"b.Lib (lib.jar)\";\n}\n");
        DotGraphStore store = new DotGraphStore();
        store.outputDir = dir.resolve("dots").toString();
        // A stored name that only ends like the new file's name, and comes first, is not merged into.
        store.graphs = new LinkedHashMap<>();
        String mylib = write(dir.resolve("dots/mylib.jar.dot"), "digraph \"mylib.jar\" {\n   \"m.Lib\" -> \"b.Base\";\n}\n");
        store.loadGraph(mylib);
        MutableGraph graph = store.loadGraph(stored);

        assertEquals(graph, store.getGraphByName("lib.jar"));
        store.updateFromDirectory(dir.resolve("new").toString(), f -> f.endsWith(".dot"));
        assertTrue(new String(Files.readAllBytes(Paths.get(stored)), StandardCharsets.UTF_8).contains("b.Extra"));
        assertFalse(new String(Files.readAllBytes(Paths.get(mylib)), StandardCharsets.UTF_8).contains("b.Extra"));
        assertNotNull(store.getGraphByName("other.jar"));
        assertTrue(dir.resolve("dots/other.jar.dot").toFile().exists());

        store.getGraphByName("other.jar").rootNodes().iterator().next().addLink("c.Added");
        store.saveGraphs(Collections.singleton(store.getGraphByName("other.jar")));
        assertTrue(new String(Files.readAllBytes(dir.resolve("dots/other.jar.dot")), StandardCharsets.UTF_8).contains("c.Added"));
    }
}
