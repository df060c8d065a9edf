// Stand-in for the JavaScript call-graph engine: where a call is made.
package unnamed;

/**
 * A call site.
 */
public interface CallSite {
}
