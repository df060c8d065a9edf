/*
 * Finds, from a Graphviz dot dependency graph, which files are connected to a set of source files.
 * resolveDependencies parses the graph and hands a copy of the source set to collectReachable.
 * collectReachable first walks links backwards: it finds nodes whose links point at a pending file
 * and records each such node label's matching targets in the shared predecessorsByFile map. It
 * then expands that map into label chains with findPaths, for labels under the dot file's folder.
 * Every file on those chains goes to collectDependents, which follows outgoing links forward.
 * Files found land in the caller's result set, and the chains are kept in a static field for
 * getResultFiles.
 */
package unnamed;

import com.google.common.collect.Sets;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.parse.Parser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.val;

import org.apache.commons.lang.StringUtils;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/** Resolves program dependencies from a .dot dependency graph */
public class DependencyResolver {

    /**
     * Chains found by the last run; null from the start of resolveDependencies until
     * collectReachable returns.
     */
    private static Set nodeDependentFiles;
    /**
     * Maps a node label to those of its link targets that matched a pending file; it is static and
     * shared by all calls, so collectReachable clears it first.
     */
    private static Map<String, Set<String>> predecessorsByFile = new HashMap<>();

    public static Set getResultFiles() {
        return nodeDependentFiles;
    }

    public static Set resolveDependencies(String inputFile,
                                            Set<File> sourceFiles,
                                            DotGraphStore store,
                                            LoggerQueueSingleton logger,
                                            boolean resolveReverseDeps,
                                            Set<File> validPaths) throws IOException, AnalysisException {

        // Reset first so getResultFiles gives null, not the previous run's chains, if loading or
        // parsing throws.
        nodeDependentFiles = null;
        Set resultFiles = new HashSet();

        DotStreamLoader loader = new DotStreamLoader();
        loader.load(inputFile, validPaths);

        val resultGraph = Parser.read(loader.inputStream);

        // The copy matters because collectReachable uses the set as its work queue, draining and
        // refilling it; rootDir is the absolute folder of the dot file, e.g. /work/deps for
        // /work/deps/app.dot.
        nodeDependentFiles = collectReachable(Sets.newHashSet(sourceFiles), resultFiles, resultGraph, store, new File(inputFile).getAbsoluteFile().getParentFile());
        return resultFiles;
    }

    /** False if the path of file relative to rootDir is missing or lies in node_modules, true otherwise */
    public static boolean isWithinRoot(File rootDir, File file) {
        URI relativeUri = rootDir.getAbsoluteFile().toURI().normalize().relativize(file.toURI());
        // The URI is relative only when file lies under rootDir; otherwise relativize returns the
        // file URI unchanged, still absolute, and no relative path is there.
        String relativePath = relativeUri.isAbsolute() ? null : relativeUri.getPath();
        return relativePath != null && !relativePath.contains("node_modules");
    }

    /**
     * Expands map from id into every chain id, value, value of that value and so on, ending at
     * labels that are not keys. Example: with {A:{B,C}, B:{D}}, findPaths(A) yields [A,B,D] and
     * [A,C]; a label absent from the map yields just [id].
     */
    private static Set<List<String>> findPaths(Map<String, Set<String>> map, String id) {
        if (!map.containsKey(id)) {
            LinkedList<String> path = new LinkedList<>();
            path.add(id);
            Set<List<String>> paths = new HashSet<>();
            paths.add(path);
            return paths;
        } else {
            Set<List<String>> paths = new HashSet<>();
            for (String successor : map.get(id)) {
                for (List subPath : findPaths(map, successor)) {
                    LinkedList<String> path = new LinkedList<>();
                    path.addFirst(id);
                    path.addAll(subPath);
                    paths.add(path);
                }
            }
            return paths;
        }
    }

    /**
     * Collects nodes that are reachable from the targeted source files.
     * 
     * @param rootDir root directory to define dependency result borders, the folder of the dot file
     */
    private static Set<List<String>> collectReachable(Set<File> sourceFiles, Set<File> reachableFiles, MutableGraph g, DotGraphStore store, File rootDir) throws IOException {
        // Cleared here so entries from an earlier run cannot leak into this run's chains.
        predecessorsByFile.clear();
        Set<String> seen = new HashSet<>();
        // pending aliases sourceFiles, so the loop drains the caller's set, taking files in hash
        // order.
        Set<File> pending = sourceFiles;
        while (pending.size() > 0) {
            File currentFile = pending.iterator().next();
            String currentFileName = currentFile.getCanonicalPath();
            pending.remove(currentFile);
            seen.add(currentFileName);

            for (MutableNode node : g.nodes()) {
                String sourceFileName = DotGraphStore.getNodeLabel(node);

                for (Link link : node.links()) {
                    String predecessor = DotGraphStore.getTargetLabel(link);
                    // Substring match: a target label such as /p/a.js:foo matches the current file
                    // /p/a.js, so the label must hold the canonical path; nodes whose label was
                    // already expanded are skipped.
                    if (predecessor.contains(currentFileName) && !seen.contains(sourceFileName)) {
                        // Only labels outside rootDir or inside node_modules are queued for
                        // further backward walking; labels within root stop here and become chain
                        // starts below.
                        if (!isWithinRoot(rootDir, new File(sourceFileName)) && StringUtils.isNotBlank(sourceFileName)) {
                            pending.add(new File(sourceFileName)); // add sources defined outside of current dir
                        }
                        if (!predecessorsByFile.containsKey(sourceFileName)) {
                            predecessorsByFile.put(sourceFileName, new HashSet());
                        }
                        Set<String> predecessors = predecessorsByFile.get(sourceFileName);
                        predecessors.add(predecessor);
                    }
                }
            }
        }

        Set<List<String>> allPaths = new HashSet<>();
        // Chains start only at labels within rootDir; outside labels reach the results only as
        // later entries of such a chain.
        for (String sourceFile : predecessorsByFile.keySet()) {
            if (isWithinRoot(rootDir, new File(sourceFile))) {
                Set<List<String>> foundPaths = findPaths(predecessorsByFile, sourceFile);
                for (List<String> currentPath : foundPaths) {
                    currentPath.forEach(f -> {
                        reachableFiles.add(new File(f));
                    });
                }
                allPaths.addAll(foundPaths);
            }
        }

        // sourceFiles is refilled with a copy of reachableFiles so collectDependents can drain it
        // as a queue while it adds to reachableFiles itself.
        sourceFiles.clear();
        sourceFiles.addAll(Sets.newHashSet(reachableFiles));
        collectDependents(sourceFiles, reachableFiles, g);

        return allPaths;
    } // collectReachable()

    /** Collects nodes that depend on the targeted source files */
    private static void collectDependents(Set<File> sourceFiles, Set<File> reachableFiles, MutableGraph g) throws IOException {
        // Holds canonical paths of files already expanded; link targets are checked against it
        // before being queued.
        Set<String> seen = new HashSet();
        Set<File> pending = sourceFiles;        
        while (pending.size() > 0) {            
            val currentFile = pending.iterator().next();
            String currentFileName = currentFile.getCanonicalPath();
            pending.remove(currentFile);            
            val allNodes = g.nodes();
            seen.add(currentFileName);            
            for (MutableNode node : allNodes) {                
                // Every node whose label contains the file's canonical path is matched, and each
                // non-blank target of its outgoing links is queued and recorded.
                if (node.label().toString().contains(currentFileName)) {                    
                    for (Link link : node.links()) {
                        String sourceFileName = DotGraphStore.getTargetLabel(link);
                        if (StringUtils.isNotBlank(sourceFileName) && !seen.contains(sourceFileName)) {                            
                            pending.add(new File(sourceFileName));
                            reachableFiles.add(new File(sourceFileName));
                        }
                    }
                }
            }
        }
    } // collectDependents()

} // class DependencyResolver
