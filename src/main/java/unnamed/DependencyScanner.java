/*
 * Indexes a directory of dot files by the node labels each graph contains. collectDependencies
 * delegates to collectLabelsPerFile, which walks the directory, loads each file through the
 * DotGraphStore, which also caches it, and reads its path comment for the key. Files that fail to
 * load or parse are reported on standard output and left out.
 */
package unnamed;

import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.SneakyThrows;

public final class DependencyScanner {

    public static Map<DotFileEntry, Set<String>> collectDependencies(String sourceDir,
                                                                     DotGraphStore store,
                                                                     Map<String, MutableGraph> loadedGraphs) {
        Map<DotFileEntry, Set<String>> labelsByFile = collectLabelsPerFile(sourceDir, store);

        for (DotFileEntry currentFile : labelsByFile.keySet()) {
            MutableGraph currentGraph = loadedGraphs.get(currentFile.path);
        }
        return labelsByFile;
    }

    /**
     * Lets the IOException from Files.walk escape without a throws clause.
     */
    @SneakyThrows
    private static Map<DotFileEntry, Set<String>> collectLabelsPerFile(String sourceDir, DotGraphStore store) {
        Map<DotFileEntry, Set<String>> result = new HashMap<>();
        // Walks recursively; try-with-resources closes the directory stream.
        try (Stream<Path> paths = Files.walk(Paths.get(sourceDir))) {
            paths.filter(Files::isRegularFile)
                    .forEach(path -> {
                        Set<String> labels = new HashSet<>();
                        MutableGraph currentGraph;
                        Path dotPath;
                        try {
                            currentGraph = store.loadGraph(path.toString());
                            dotPath = DotGraphStore.readPathComment(path.toString());
                        }  catch (Exception e) {
                            System.out.println("--- ERROR ----");
                            // Returning from the lambda skips only this file; the walk goes on.
                            return;
                        }
                        Collection<MutableNode> nodes = currentGraph.nodes();
                        for (MutableNode node : nodes) {
                            // Example: a label "render(x, y)"; becomes render(x, y) after
                            // stripSeparators and render after stripArguments.
                            labels.add(DotGraphStore.stripArguments(DotGraphStore.stripSeparators(node.label().toString())));
                        }
                        // The key is the file name without its ".dot" ending; a file without
                        // that ending keeps its whole name.
                        String[] split = path.getFileName().toString().split("\\.dot$", -1);
                        DotFileEntry key = new DotFileEntry(split[0]);
                        // Taken from the file's "// Path:" line; null when it has none.
                        key.path = dotPath;
                        // A later file with an equal key replaces the earlier label set.
                        result.put(key, labels);
                    });
        }
        return result;
    }
}
