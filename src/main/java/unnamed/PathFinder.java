package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Breadth first search from a call node through the callers of each node.
 */
public final class PathFinder {
    /**
     * Call graph to search.
     */
    private final CallGraph callGraph;
    /**
     * Node the search starts from.
     */
    private final CGNode start;
    /**
     * Accepts the node that ends the path.
     */
    private final Predicate filter;

    public PathFinder(final CallGraph callGraph, final CGNode start, final Predicate filter) {
        this.callGraph = callGraph;
        this.start = start;
        this.filter = filter;
    }

    /**
     * @return the nodes from start to the first node the filter accepts, empty when none is.
     */
    public List<CGNode> find() {
        Map<CGNode, CGNode> calleeByCaller = new HashMap<>();
        Set<CGNode> visited = new HashSet<>();
        Queue<CGNode> queue = new LinkedList<>();
        queue.add(start);
        visited.add(start);
        while (!queue.isEmpty()) {
            CGNode node = queue.poll();
            if (filter.test(node)) {
                LinkedList<CGNode> path = new LinkedList<>();
                for (CGNode step = node; step != null; step = calleeByCaller.get(step)) {
                    path.addFirst(step);
                }
                return path;
            }
            for (CGNode caller : callGraph.getCallers(node)) {
                if (visited.add(caller)) {
                    calleeByCaller.put(caller, node);
                    queue.add(caller);
                }
            }
        }
        return new LinkedList<>();
    }
}
