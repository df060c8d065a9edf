package unnamed;

import java.io.IOException;
import java.util.function.Predicate;

/**
 * Filter call node
 */
final class CallNodeFilter implements Predicate {
	/**
	 * Finder whose source element is matched.
	 */
	private ReachableCallFinder finder;
	/**
	 * Constructor.
	 *
	 * @param finder finder whose source element is matched.
	 */
	CallNodeFilter(final ReachableCallFinder finder) {
		this.finder = finder;
	}

	/**
	 * Accepts call nodes that are not constructors and whose call site matches the source element.
	 *
	 * @param node call node.
	 * @return If the node is accepted.
	 */
	private boolean accepts(final CGNode node) {
		// Constructor nodes are recognised by their text prefix and never accepted.
		if (node.toString().startsWith("Node: <ctor for")) {
			return false;
		} else {
			boolean result = false;
			CallSite callSite = node.getCallSite();
			DirectCallSite directCallSite;
			if (callSite instanceof DirectCallSite) {
				directCallSite = (DirectCallSite) callSite;

				// Direct call sites with invalid sources are rejected before matching. Other call
				// sites go straight to matchesCall.
				if (ReachableCallFinder.isValidSource(directCallSite.getSourceRange().getStart(), directCallSite.getClassNode())) {
					try {
						// A failed match leaves result false, so exceptions reject the node rather
						// than aborting the search.
						result = this.finder.matchesCall(node, this.finder.sourceElement);
					} catch (IOException ioException) {
					} catch (AnalysisException analysisException) {
					} catch (PathFinderException ex) {
						ex.printStackTrace();
					}
				}
			} else {
				try {
					result = this.finder.matchesCall(node, this.finder.sourceElement);
				} catch (IOException ioException) {
				} catch (AnalysisException analysisException) {
				} catch (PathFinderException ex) {
					ex.printStackTrace();
				}
			}

			return result;
		}
	}

	@Override
	public final boolean test(final Object object) {
		return this.accepts((CGNode) object);
	}
}
