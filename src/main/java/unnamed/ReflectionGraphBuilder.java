package unnamed;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.model.MutableNodePoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Graph builder that calculates the reflection graph by iteratively running jdeps
 * so all reflection targets and their subclasses appear in the final graph.
 */
public class ReflectionGraphBuilder {
    /**
     * Stores information of loaded dot graphs, provides utility to read/write graphs.
     */
    private DotGraphStore dotGraphStore;
    /**
     * Directory containing the dots.
     */
    private File dotDir;
    /**
     * Latest classpath.
     */
    private String classpath;
    /**
     * Shared logger.
     */
    private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    /**
     * Runs jdeps with its output in the reflection dot directory.
     */
    private PathEntryCollector jdepsRunner;
    /**
     * All Reflection targets and their corresponding core jar classes.
     */
    private Map<ModuleKey, Set<ModuleKey>> reflectiveTargets = new HashMap<>();
    /**
     * Set by any step that fails, and returned from buildReflectionGraph, so one failure marks the
     * whole build.
     */
    private boolean failed = false;
    /**
     * Global class hierarchy initialized over the core and application classpath.
     */
    private ClassHierarchy classHierarchy;
    /**
     * Used for caching the class nodes in jdeps graphs.
     */
    private Map<String, Map<String, MutableNode>> nodeCache = new HashMap<>();
    /**
     * List of reflection classes.
     */
    public Set reflectionClasses;
    /**
     * Class names queued for the next jdeps run.
     */
    private Set<String> pendingClasses = new HashSet<>();

    public Map<String, Set<String>> reflectionTargetsByName = new HashMap<>();

    /**
     * Constructs the builder instance.
     *
     * @param classpath     full classpath given to jdeps.
     * @param dotDir        directory of existing dot files. Also , where jdeps output will be stored.
     * @param classHierarchy global class hierarchy initialized over core classes and application classpath.
     * @param dotGraphStore existing dot graphs. Will be modified in-place during calculation.
     */
    public ReflectionGraphBuilder(final String classpath,
                                  final File dotDir,
                                  final ClassHierarchy classHierarchy,
                                  DotGraphStore dotGraphStore) {

        this.dotGraphStore = dotGraphStore;
        this.classpath = classpath;

        // jdeps output goes to a "reflection_dots" subfolder. The folder is emptied after every
        // batch.
        this.dotDir = new File(dotDir.getPath() + File.separator + "reflection_dots");
        this.dotDir.mkdir();

        this.jdepsRunner = new PathEntryCollector(this.dotDir, this.logger);

        this.classHierarchy = classHierarchy;
    }

    /**
     * Builds the reflection graph.
     *
     * @return true if a step failed.
     * @throws IOException IOException.
     */
    public final boolean buildReflectionGraph() throws IOException {
        Map<String, ModuleKey> targets = new HashMap<>();
        Map<String, ModuleKey> newTargets = new HashMap<>();

        Map<ModuleKey, Set<ModuleKey>> dependentsByCore = new HashMap<>();

        this.reflectionClasses = new HashSet<>();

        boolean hasNewTargets = true;
        // Repeats until a pass adds no new targets. Each pass reruns jdeps so that newly queued
        // classes show up in the graphs.
        while (hasNewTargets) {
            hasNewTargets = false;
            for (String graphName : this.dotGraphStore.graphs.keySet()) {
                //  do not analyze certain modules or process modules that don't contain reflective calls
                if (isAnalyzable(graphName) && fileContainsText(graphName, "java.lang.reflect")) {
                    hasNewTargets |= processGraph(targets, newTargets, graphName);
                }
            }

            //  process new target methods and their classes

            if (hasNewTargets) {
                updateDotsWithJdeps();
                newTargets = new HashMap<>();
            }
        }

        // Converts the module keys into plain class names so callers can look them up by name.
        this.reflectiveTargets.forEach((k, v) -> {
            this.reflectionTargetsByName.putIfAbsent(k.getName(), new HashSet<>());
            this.reflectionTargetsByName.get(k.getName()).addAll(v.stream().map(x -> x.getName()).collect(Collectors.toList()));
        });
        dependentsByCore.putAll(this.reflectiveTargets);

        //  add additional edges to existing dots for all reflection targets
        extendDotGraph(dependentsByCore);

        //  remove the compound reflection dot
        new File(this.dotGraphStore.outputDir + File.separator + File.separator + "compound_reflection_jar.dot").delete();

        return failed;
    }

    /**
     * Checks if the given file contains the specified text.
     *
     * @param filePath the path to the file to check
     * @param text     the text to search for within the file
     * @return true if the text is found in the file, false otherwise
     * @throws FileNotFoundException if the file does not exist or is inaccessible
     */
    private static boolean fileContainsText(String filePath, String text) throws FileNotFoundException {
        File file = new File(filePath);
        try (Scanner scanner = new Scanner(file)) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Updates dot graphs with jdeps result for the pending classes.
     */
    private void updateDotsWithJdeps() {
        try {
            Queue<String> keys = new LinkedList<>(this.pendingClasses);
            int baseCommandSize = jdepsRunner.getBaseCommandLength(this.classpath);
            while (!keys.isEmpty()) {
                // Classes are batched until the command reaches the 8000-character cap. Each class
                // counts its length and its separator.
                int commandSize = baseCommandSize;
                List<String> commandClasses = new LinkedList<>();
                int newClassSize = keys.peek().length() + 1;
                while (commandSize + newClassSize < 8000) {
                    commandClasses.add(keys.poll());
                    commandSize += newClassSize;
                    if (keys.isEmpty()) {
                        break;
                    }
                    newClassSize = keys.peek().length() + 1;
                }

                // An empty batch means even a single class goes over the cap, so the whole update
                // is aborted.
                if (commandClasses.size() == 0 || baseCommandSize > 8000) {
                    throw new AnalysisException("jdeps command is too long, cannot run jdeps for classes");
                }

                this.jdepsRunner.runJdeps(this.classpath, commandClasses);

                // update graphs
                this.dotGraphStore.updateFromDirectory(this.jdepsRunner.getOutputDir().toString(), this::isAnalyzable);
                // Targets in this batch whose dot still has no root node with their name are
                // resolved through the loaded dots.
                List<ModuleKey> unresolved = collectUnresolved(commandClasses);

                //  retrieve the appropriate source paths for the new dots
                assignDotFileNames(unresolved);

                // Cleared after loading, so the next batch's output does not mix with this one's.
                FileUtils.cleanDirectory(this.dotDir);

            }
        } catch (Exception e) {
            this.logger.safeLogInfo(": running jdeps and updating dots failed: " + e.getMessage(), ReflectionGraphBuilder.class);
            this.failed = true;
        }
    }

    private void assignDotFileNames(List<ModuleKey> unresolved) {
        List<String> classPathEntries = Arrays.asList(classpath.split(File.pathSeparator));

        for (Map.Entry<String, MutableGraph> graph : this.dotGraphStore.graphs.entrySet()) {
            for (MutableNode rootNode : graph.getValue().rootNodes()) {
                ModuleKey toRemove = null;
                for (ModuleKey module : unresolved) {
                    if (rootNode.label().toString().equals(module.getName())) {
                        String path = graph.getKey();
                        // The dot file's base name is matched as a substring of classpath entries.
                        // The first entry containing it wins, and no match gives null.
                        String fileName = new File(path.replace(".dot", "")).getName();
                        module.path = findPathContaining(fileName, classPathEntries);
                        toRemove = module;
                        break;
                    }
                }
                if (toRemove != null) {
                    // Only the first matching module for each root node is resolved.
                    unresolved.remove(toRemove);
                }
            }
        }
    }

    private static String findPathContaining(String substring, List<String> paths) {
        for (String path : paths) {
            if (path.contains(substring)) {
                return path;
            }
        }
        return null;
    }

    private List<ModuleKey> collectUnresolved(List<String> commandClasses) {
        List<ModuleKey> unresolved = reflectiveTargets.values().stream()
                .flatMap(Collection::stream)
                .filter(target -> commandClasses.contains(target.getName()))
                .collect(Collectors.toList());

        List<ModuleKey> remainingUnresolved = new LinkedList<>();
        for (ModuleKey target : unresolved) {
            // Targets with no loadable graph are dropped, not kept as unresolved.
            MutableGraph graph = loadGraph(target.path);
            if (graph != null) {
                boolean stillUnresolved = graph.rootNodes().stream()
                        .map(MutableNode::label)
                        .noneMatch(label -> label.toString().equals(target.getName()));
                if (stillUnresolved) {
                    remainingUnresolved.add(target);
                }
            }
        }
        return remainingUnresolved;
    }

    /**
     * Enumerate all new call sites found in the graph and add them to the global call site storage.
     * Will also search for new reflective calls and add them to the global storage as well.
     *
     * @param targets    all key method targets found by reflective calls.
     * @param newTargets new reflective targets not analyzed yet.
     * @param graphName  name of graph that needs to be analyzed.
     * @return true if new targets were found.
     */
    private boolean processGraph(final Map<String, ModuleKey> targets,
                                 final Map<String, ModuleKey> newTargets,
                                 final String graphName) {
        boolean newReflectiveTargets = false;

        MutableGraph graph = null;
        try {
            graph = this.dotGraphStore.loadGraph(graphName);
        } catch (Exception e) {
        }

        if (graph == null) {
            this.logger.safeLogInfo("failed to load graph for " + graphName, ReflectionGraphBuilder.class);
            this.failed = true;
            return false;
        }

        //  find java.lang.reflect edges and all nodes containing '('
        Set<MutableNodePoint> methods = new HashSet<>();
        Set<MutableNodePoint> reflectiveMethods = new HashSet<>();
        Set<MutableNodePoint> targetClasses = new HashSet<>();

        Map<MutableNodePoint, Set<MutableNodePoint>> targetMethodsByRealClass = new HashMap<>();
        graph.nodes().stream()
                .map(MutableNode::links)
                .flatMap(Collection::stream)
                .forEach(link -> {
                    MutableNodePoint src = (MutableNodePoint) link.from();
                    MutableNodePoint dst = (MutableNodePoint) link.to();

                    String destinationLabel = dst.node().label().toString();
                    // An edge to a label with "(" counts as a method call unless it points into
                    // rt.jar. Destinations are grouped by source.
                    if (destinationLabel.contains("(") && !destinationLabel.contains("rt.jar")) {
                        methods.add(src);
                        targetMethodsByRealClass.putIfAbsent(src, new HashSet<>());
                        targetMethodsByRealClass.get(src).add(dst);
                        // Edges can arrive in either order, so each branch checks the other set. A
                        // source becomes reflective once it has both a method edge and a
                        // java.lang.reflect edge.
                        if (targetClasses.contains(src)) {
                            reflectiveMethods.add(src);
                        }
                    }
                    if (destinationLabel.contains("java.lang.reflect")) {
                        targetClasses.add(src);
                        if (methods.contains(src)) {
                            reflectiveMethods.add(src);
                        }
                    }
                });

        //  all reflection classes using a reflecting method
        reflectionClasses.addAll(reflectiveMethods.stream()
                .map(x -> x.node().label().toString())
                .collect(Collectors.toList()));


        //  process all targets of reflection jdeps
        Set<MutableNodePoint> reflectionTargets = targetMethodsByRealClass.entrySet().stream()
                .filter(e -> reflectiveMethods.contains(e.getKey()))
                .map(Map.Entry::getValue)
                .flatMap(Set::stream)
                .collect(Collectors.toSet());

        Map<String, ModuleKey> foundTargets = new HashMap<>();
        reflectionTargets.forEach(reflectionTarget -> {
            String label = DotGraphStore.stripSeparators(reflectionTarget.node().label().toString());
            String methodName = DotGraphStore.stripArguments(label).trim();
            // Method names already seen are not processed again, which keeps the loop from
            // revisiting old targets.
            if (!targets.containsKey(methodName)) {
                String path = DotGraphStore.extractArguments(label);
                ModuleKey newTarget = new ModuleKey(path, methodName);
                targets.put(methodName, newTarget);
                // Keyed by name, so targets in the same archive are all kept.
                foundTargets.put(methodName, newTarget);
            }
        });

        Set<ModuleKey> dependents = new HashSet<>();
        Map<ModuleKey, Set<ModuleKey>> dependentsByCore = new TypeDependencyResolver(this.classHierarchy)
                .resolveDependents(new ArrayList<>(foundTargets.values()), Collections.singleton("eua-compound-jar"));
        dependentsByCore.values().forEach(dependents::addAll);

        dependentsByCore.forEach((k, v) -> {

            this.reflectiveTargets.putIfAbsent(k, new HashSet<>());
            this.reflectiveTargets.get(k).addAll(v);
        });

        //  queue all new dependents and reflective classes from dependents
        int oldCount = targets.size();
        // Queues only dependents whose names are not yet known. A growth in targets is what drives
        // another pass.
        dependents.stream()
                .filter(previouslyProcessed -> !targets.containsKey(previouslyProcessed.getName()))
                .forEach(newTarget -> {
                    newTargets.put(newTarget.getName(), newTarget);
                    targets.put(newTarget.getName(), newTarget);
                    pendingClasses.add(newTarget.getName());
                });
        if (targets.size() != oldCount) {
            newReflectiveTargets = true;
        }

        return newReflectiveTargets;
    }

    /**
     * Adds links from each reflection target node to its dependents.
     *
     * @param reflectiveTargets reflection targets and their dependents.
     * @throws IOException IOException.
     */
    private void extendDotGraph(final Map<ModuleKey, Set<ModuleKey>> reflectiveTargets) throws IOException {
        Set<MutableGraph> touchedGraphs = new HashSet<>();
        for (Map.Entry<ModuleKey, Set<ModuleKey>> entry : reflectiveTargets.entrySet()) {
            ModuleKey coreClass = entry.getKey();
            Set<ModuleKey> dependents = entry.getValue();
            MutableGraph graph = this.loadGraph(coreClass.path);
            touchedGraphs.add(graph);
            // The core node must exist in its graph; assert fails only when assertions are
            // enabled, and get() throws otherwise.
            Optional<MutableNode> coreNode = this.findNode(graph, coreClass.getName());
            assert coreNode.isPresent();

            MutableNode core = coreNode.get();

            for (ModuleKey appClass : dependents) {
                // A dependent in the same module is linked to its existing node. Otherwise a new
                // node labelled "name (module)" is added.
                if (appClass.getDisplayName().equals(coreClass.getDisplayName())) {
                    Optional<MutableNode> appNode = this.findNode(graph, appClass.getName());
                    if (appNode.isPresent()) {
                        core.addLink(appNode.get());
                    } else {
                        LoggerQueueSingleton.getInstance().safeLogInfo("Error in extendDotGraph: cant find node " + appClass.getName() + " in graph " + graph.label(), ReflectionGraphBuilder.class);
                        this.failed = true;
                    }
                } else {  //  just add the node to the linked dot
                    core.addLink(appClass.getName() + " (" + appClass.getDisplayName() + ")");
                }
            }
        }

        // Only graphs with added links are saved.
        this.dotGraphStore.saveGraphs(touchedGraphs);
    }


    /**
     * Caching find that looks for the node in the jdeps graphs.
     *
     * @param graph    target graph.
     * @param nodeName node label to find.
     * @return node.
     */
    private Optional<MutableNode> findNode(final MutableGraph graph, final String nodeName) {
        MutableNode result = null;
        if (graph != null) {
            String graphName = graph.label().toString();
            this.nodeCache.putIfAbsent(graphName, new HashMap());
            Map<String, MutableNode> cache = this.nodeCache.get(graphName);
            // Only hits are cached, so a missing label is searched again every time.
            if (cache.containsKey(nodeName)) {
                result = cache.get(nodeName);
            } else {
                result = findNodeInGraph(cache, nodeName, graph);
            }
        }

        return Optional.ofNullable(result);
    }

    /**
     * Uses breadth-first search on the graphs to find the jdeps label of a method.
     * The method is designed to return the first match found in the search.
     *
     * @param cache         cached nodes.
     * @param nodeLabel     label to search.
     * @param graph         graph to search.
     * @return source node.
     */
    private static MutableNode findNodeInGraph(final Map<String, MutableNode> cache, final String nodeLabel,
                                               final MutableGraph graph) {
        Set<String> visited = new HashSet<>();
        Queue<MutableNode> nodes = new LinkedList<>(graph.rootNodes());

        while (!nodes.isEmpty()) {
            MutableNode rootNode = nodes.poll();
            String stepNodeName = rootNode.label().toString();
            // Visited is tracked by label, so nodes that share a label are expanded only once.
            if (!visited.contains(stepNodeName)) {
                if (stepNodeName.equals(nodeLabel)) {
                    cache.put(nodeLabel, rootNode);
                    return rootNode;
                } else {
                    visited.add(stepNodeName);
                    Iterator linkIterator = rootNode.links().iterator();

                    while (linkIterator.hasNext()) {
                        Link link = (Link) linkIterator.next();
                        if (link.to() instanceof MutableNodePoint) {
                            MutableNodePoint linkedNode = (MutableNodePoint) link.to();
                            nodes.add(linkedNode.node());
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Looks up the graph for the given path or name. An existing path that is not a dot file
     * is mapped to its dot file in the output directory.
     *
     * @param graphName graph name or path to look in.
     * @return graph if exists. Null if not.
     */
    private MutableGraph loadGraph(final String graphName) {
        if (new File(graphName).exists()) {
            if (graphName.endsWith(".dot")) {
                return this.dotGraphStore.graphs.get(graphName);
            } else {
                // The dot name is the entry's file name plus ".dot" under outputDir. Doubled
                // separators are collapsed.
                String correspondingDot = (this.dotGraphStore.outputDir + (new File(graphName)).getName() + ".dot").replace("\\\\", "\\").replace("//", "/");
                return this.dotGraphStore.graphs.get(correspondingDot);
            }
        } else {
            // A path that does not exist on disk is treated as a graph name.
            return this.dotGraphStore.getGraphByName(graphName);
        }
    }

    /**
     * Whether the dot file is not an rt.jar, summary or jmod graph.
     */
    private boolean isAnalyzable(final String classPathEntry) {
        return !classPathEntry.endsWith("rt.jar.dot") && !classPathEntry.endsWith("summary.dot") && !classPathEntry.endsWith("jmod.dot");
    }
}
