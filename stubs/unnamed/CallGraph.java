// Stand-in for the JavaScript call-graph engine: holds the nodes and calls it is given, builds none from source.
package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Call nodes and who calls whom.
 */
public class CallGraph implements Iterable<CGNode> {

    private final Set<CGNode> nodes = new LinkedHashSet<>();
    private final Map<CGNode, Set<CGNode>> callers = new HashMap<>();

    /**
     * Adds both nodes and the call from caller to callee.
     */
    public void addCall(final CGNode caller, final CGNode callee) {
        nodes.add(caller);
        nodes.add(callee);
        callers.computeIfAbsent(callee, k -> new LinkedHashSet<>()).add(caller);
    }

    /**
     * @return the nodes that call the given node.
     */
    public Collection<CGNode> getCallers(final CGNode node) {
        return callers.getOrDefault(node, Collections.emptySet());
    }

    @Override
    public Iterator<CGNode> iterator() {
        return nodes.iterator();
    }
}
