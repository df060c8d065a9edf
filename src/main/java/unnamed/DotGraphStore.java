/*
 * Loads Graphviz dot files into memory, keyed by absolute path, and keeps label indexes per file.
 * loadGraph parses a file once and builds two maps for it: label to node, and each link target
 * label, with any argument list cut off, to the nodes linking to it. updateFromDirectory merges
 * newly found dot files into stored graphs with the same file name, or copies them into outputDir
 * and loads them; writeGraph and saveGraphs write graphs back to their paths. Static helpers
 * normalize labels and read a path comment.
 */
package unnamed;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.model.MutableNodePoint;
import guru.nidi.graphviz.parse.Parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import lombok.val;

import org.apache.commons.io.FileUtils;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Store for Graphviz dot graphs in memory.
 */
public class DotGraphStore {

    /** Returns the label without semicolons, colons, line breaks and double quotes */
    public static String stripSeparators(String label) {
        // Each pattern is a single literal character, so the regex form has no special effect;
        // "a:b;" in quotes becomes ab.
        return label.replaceAll(";", "")
                .replaceAll(":", "")
                .replaceAll("\n", "")
                .replaceAll("\r", "")
                .replaceAll("\"", "");
    }

    /** If label contains parenthesis will use everything left to it, otherwise returns full label */
    public static String stripArguments(String label) {
        // Cuts at the first parenthesis and keeps any space before it: "foo (x)" gives "foo " and
        // "f(a).b" gives f.
        if (label.contains("("))
            label = label.substring(0, label.indexOf("("));
        return label;
    }

    /** If label contains parenthesis will use everything within the parenthesis, otherwise returns full label */
    public static String extractArguments(String label) {
        // Takes from after the first '(' up to but not including the last character, so "foo(a,
        // b)" gives "a, b"; it presumes the label ends with the closing parenthesis.
        if (label.contains("("))
            label = label.substring(label.indexOf("(") + 1, label.length() - 1);
        return label;
    }

    /**
     * Matches on file name only, so when stored graphs in different folders share that name,
     * HashMap order decides which is returned; null when none matches.
     */
    public final MutableGraph getGraphByName(String graphName) {
        return graphs.entrySet().stream()
                .filter(e -> new File(e.getKey()).getName().equals(graphName + ".dot"))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
    }

    /** The keys of this map are paths to dot files for which corresponding graphs are stored in value */
    public Map<String, MutableGraph> graphs = new HashMap<>();

    /**
     * Folder into which updateFromDirectory copies dot files that have no stored counterpart.
     */
    public String outputDir;

    /**
     * Per dot path: a link target label (argument list and whitespace removed when it has a '(')
     * mapped to the nodes linking to it.
     */
    Map<String, Map<String, Set<MutableNode>>> incomingByFile = new HashMap<>();
    /**
     * Per dot path: node label to node; with duplicate labels the last node wins.
     */
    private Map<String, Map<String, MutableNode>> nodesByFile = new HashMap<>();
    /**
     * Working maps for the graph being loaded; loadGraph assigns new maps on each load because the
     * previous ones stay referenced from the per-file maps above.
     */
    private Map<String, Set<MutableNode>> incomingLinks = new HashMap<>();
    private Map<String, MutableNode> nodesByLabel = new HashMap<>();

    /** Read graph stored in a file */
    private static MutableGraph readGraph(String absPath) throws IOException {
        File f = new File(absPath);
        try (InputStream inputStream = new FileInputStream(f)) {
            return Parser.read(inputStream);
        }
    }

    /** Load graph into store if necessary and return */
    public final MutableGraph loadGraph(String absPath) throws IOException {
        // Each path is parsed once; later calls return the cached graph even if the file has
        // changed.
        if (!graphs.containsKey(absPath)) {
            val graph = readGraph(absPath);
            graphs.put(absPath, graph);
            incomingLinks = new HashMap<>();
            nodesByLabel = new HashMap<>();
            graph.nodes().forEach(n -> nodesByLabel.put(getNodeLabel(n), n));
            for (MutableNode n : graph.nodes()) {
                for (Link l : n.links()) {
                    String targetLabel = getTargetLabel(l);

                    // Example: target "bar (int x)" is indexed as bar, while a target without '('
                    // keeps its spaces.
                    if (targetLabel.contains("(")) {
                        targetLabel = targetLabel.substring(0, targetLabel.indexOf("("));
                        targetLabel = targetLabel.replaceAll("\\s+", "");
                    }

                    if (!incomingLinks.containsKey(targetLabel)) {
                        incomingLinks.put(targetLabel, new HashSet<>());
                    }
                    incomingLinks.get(targetLabel).add(n);
                }
            }
            incomingByFile.put(absPath, incomingLinks);
            nodesByFile.put(absPath, nodesByLabel);
        }
        return graphs.get(absPath);
    }

    /** Get node label */
    public static String getNodeLabel(MutableNode n) {
        return n.label().toString();
    } // getNodeLabel()

    /** Get target label */
    public static String getTargetLabel(Link l) {
        // The cast requires each link to end at a node point, whose node label is returned.
        return ((MutableNodePoint)l.to()).node().label().toString();
    } // getTargetLabel()

    /** Get path from a comment in a dot file */
    @SneakyThrows
    public static Path readPathComment(String filename) {
        Path path = null;
        try (FileReader reader = new FileReader(filename)) {
            try (BufferedReader br = new BufferedReader(reader)) {
                String line;
                // The whole file is read and the last "// Path:" line wins; "  // Path:
                // /src/app.js" gives /src/app.js, and a file without such a line gives null.
                while ((line = br.readLine()) != null) {
                    if (line.trim().startsWith("// Path:")) {
                        path = Paths.get(line.trim().replace("// Path:", "").trim());
                    }
                }
            }
        }
        return path;
    } // readPathComment()

    private static void writeGraph(String absPath, MutableGraph g) throws IOException {
        File file = new File(absPath);
        // Overwrites the file with the graph's string form, in UTF-8.
        FileUtils.writeStringToFile(file, g.toString(), StandardCharsets.UTF_8.name());
    }

    /** Update already stored graphs or store new graphs targeting the given file pattern */
    @SneakyThrows
    public final void updateFromDirectory(String dir, Predicate<String> filePattern) {
        // The lambda can neither throw checked exceptions nor assign a local, so failures are
        // logged and flagged here and reported once after every file has been tried.
        AtomicBoolean error = new AtomicBoolean(false);
        try (Stream<Path> paths = Files.walk(Paths.get(dir))) {
            paths.filter(Files::isRegularFile)
                    .map(Path::toString)
                    .filter(filePattern)
                    .forEach(f -> {
                        try {
                            // Looks for a stored graph with the same file name in any folder; the
                            // first in HashMap order is used.
                            String targetKey = graphs.keySet().stream()
                                    .filter(k -> new File(k).getName().equals(new File(f).getName()))
                                    .findFirst().orElse(null);
                            if (targetKey != null) {
                                val targetGraph = graphs.get(targetKey);
                                val sourceGraph = readGraph(f);
                                // Root nodes of the new file are added to the stored graph, which
                                // is then rewritten at its stored path.
                                sourceGraph.rootNodes().forEach(targetGraph::add);

                                writeGraph(targetKey, targetGraph);
                            } else {
                                String targetPath = outputDir + File.separator + new File(f).getName();
                                // Without a replace option the copy fails if outputDir already
                                // holds that name, which is caught below as an IOException.
                                Files.copy(Paths.get(f), Paths.get(targetPath));
                                loadGraph(targetPath);
                            }
                        } catch (IOException e) {
                            LoggerQueueSingleton.getInstance().safeLogInfo(
                                    "Update dots from files error: " + e.getClass() + " cause: " + e.getCause()
                                            + " message: " + e.getMessage(), DotGraphStore.class);
                            error.set(true);
                        }
                    });
        }
        // Thrown bare; the details are only in the log.
        if (error.get()) {
            throw new IOException();
        }
    } // updateFromDirectory()

    /** Write the given graphs back to the files they are stored under */
    public final void saveGraphs(Set<MutableGraph> resultGraphs) throws IOException {
        for (MutableGraph mutableGraph : resultGraphs) {
            // Finds the stored path by value equality; graphs not in the store are skipped without
            // error.
            String absPath = graphs.entrySet().stream()
                    .filter(e -> e.getValue().equals(mutableGraph))
                    .map(Map.Entry::getKey).findFirst().orElse(null);

            if (absPath != null) {
                writeGraph(absPath, mutableGraph);
            }
        }
    } // saveGraphs()

} // class DotGraphStore
