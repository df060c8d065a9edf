package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.call.graph.ast.reachability.Type;
import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;

/**
 * Reachable Call Finder
 */
public final class ReachableCallFinder {
	/**
	 * Target location (file and lines) of code.
	 */
	private LineNumberElement targetElement;

	/**
	 * Source location (file and lines) of code.
	 */
	LineNumberElement sourceElement;

	/**
	 * Call graph whose nodes are searched.
	 */
	private CallGraph callGraph;

	/**
	 * Creates a new instance.
	 *
	 * @param targetElement target location.
	 * @param sourceElement source location.
	 * @param callGraph     call graph to search.
	 */
	public ReachableCallFinder(final LineNumberElement targetElement, final LineNumberElement sourceElement, final CallGraph callGraph) {
		this.targetElement = targetElement;
		this.sourceElement = sourceElement;
		this.callGraph = callGraph;
	}

	/**
	 * Get dot naming.
	 *
	 * @param base   dot base name.
	 * @param target dot target name.
	 * @return dot name.
	 */
	public static String relativeDotName(final File base, final File target) {
		// Both URIs are made absolute and normalized first, so a target under base relativizes to
		// a plain relative path. For example, "lib/a-b.1.jar" becomes "lib_a__b__1": the extension
		// is dropped, "/" turns into "_", and "-" and "." each turn into "__".
		java.net.URI relativeURI = base.getAbsoluteFile().toURI().normalize().relativize(target.getAbsoluteFile().toURI().normalize());
		return FilenameUtils.removeExtension(relativeURI.getPath()).replace("/", "_").replace("-", "__").replace(".", "__");
	}

	/**
	 * Looking for all paths according to the values set.
	 *
	 * @return List of paths matching the target location.
	 * @throws IOException    IOException.
	 */
	public final List collectReachablePaths() throws IOException {
		List reachables = new LinkedList();
		CallNodeFilter filter = new CallNodeFilter(this);

		// Each node whose call site matches the target location starts a search toward the source.
		// A PathFinderException only skips that node and does not end the scan.
		for (CGNode caller : callGraph) {
			List path;
			try {
				// The && chain runs the path search only when the call matches. A null or empty
				// path is not recorded.
				if (matchesCall(caller, targetElement) && (path = (new PathFinder(callGraph, caller, filter)).find()) != null && path.size() > 0) {
					reachables.add(path);
				}
			} catch (PathFinderException ex) {
				ex.printStackTrace();
			}
		}


		return reachables;
	}

	/**
	 * Checks whether the call site of the given node lies in the file and lines of the given element.
	 *
	 * @param caller        call node to check.
	 * @param matchElement  location to match against.
	 * @return              true if it matches the targeting criteria.
	 * @throws IOException  IOException.
	 */
	final boolean matchesCall(final CGNode caller, final LineNumberElement matchElement) throws IOException {
		boolean result = false;
		SourceRange range = null;

		// Only direct and reference call sites produce a range. For any other kind, range stays
		// null and the method returns false.
		if (caller.getCallSite() instanceof DirectCallSite) {
			DirectCallSite directCallSite = (DirectCallSite) (caller).getCallSite();
			if (isValidSource(directCallSite.getSourceRange().getStart(), directCallSite.getClassNode())) {
				range = directCallSite.getSourceRange();
			}
		}

		if (caller.getCallSite() instanceof ReferenceCallSite) {
			ReferenceCallSite referenceCallSite = (ReferenceCallSite) (caller).getCallSite();
			if (referenceCallSite.callee instanceof SourceCallee) {
				SourceRange sourceRange = ((SourceCallee) referenceCallSite.callee).range;
				// Reference callees can lack a range, so null is checked before isValidSource
				// reads its start.
				if (sourceRange != null && isValidSource(sourceRange.getStart(), referenceCallSite.getClassNode())) {
					range = sourceRange;
				}
			}
		}

		// With non-empty elements, result is decided by the last element iterated. An element that
		// is blank and out of range leaves the previous result unchanged.
		if (range != null && isSameFile(matchElement, range)) {
			Set<String> elements = matchElement.getElements();
			if (elements.size() != 0) {
				for (String anonymousParam : elements) {
					if (isInRange(matchElement, range)) {
						result = true;
					} else if (StringUtils.isNotBlank(anonymousParam)) {
						// The ")" suffix makes the parameter match only where it closes the node's
						// text, not anywhere inside it.
						result = caller.toString().contains(anonymousParam + ")");
					}
				}
			} else {
				result = isInRange(matchElement, range);
			}

		}

		return result;
	}

	/**
	 * Check if the reference is valid.
	 *
	 * @param start         range start.
	 * @param classNode     module class node.
	 * @return              true if valid.
	 */
	static boolean isValidSource(final int start, final ClassNode classNode) {
		// A negative start means the call site has no usable source position.
		if (start < 0) {
			return false;
		}

		// Classes located in ".js" files or in "moduleSource" are never treated as valid sources.
		return !classNode.getLocation().toString().endsWith(".js") && !classNode.getLocation().toString().endsWith("moduleSource");
	}

	/**
	 * Check that if the start-end line of the source range match on the original reference code.
	 *
	 * @param matchElement  location to match against.
	 * @param range         Source range.
	 * @return boolean.
	 * @throws IOException  IOException.
	 */
	private boolean isInRange(final LineNumberElement matchElement, final SourceRange range) throws IOException {
		boolean result = false;
		if (range == null) {
			return true;
		} else if (matchElement.startLine == 0 && matchElement.endLine == Integer.MAX_VALUE) {
			result = true;
		} else if (range != null && matchElement.endLine != 0 && matchElement.startLine != -1) {
			int matchStart = range.getStart();
			int matchEnd = Integer.MAX_VALUE;
			// A non-positive end is treated as open-ended, so containment then needs endLine to be
			// Integer.MAX_VALUE.
			if (range.getEnd() > 0) {
				matchEnd = range.getEnd();
			}

			// For the target element the range must lie inside the element's lines. For other
			// elements the lines are compared through NameGetter.
			if (matchElement.equals(this.targetElement)) {
				if (matchStart >= matchElement.startLine && matchElement.endLine >= matchEnd) {
					result = true;
				}
			} else {
				File file = matchElement.getFileName();
				// The midpoint of the element's lines is looked up; for example, lines 10 and 20
				// give "15". Both lookups must return the same start line to match.
				Set<Element> set = new NameGetter(String.valueOf((matchElement.startLine + matchElement.endLine) / 2), file.getCanonicalPath(), Type.LINE.toString(), file.getParent()).find();

				try {
					int line = set.iterator().next().startLine;
					set = new NameGetter(String.valueOf(range.getStart()), file.getCanonicalPath(), Type.LINE.toString(), file.getParent()).find();
					int targetStartLine = set.iterator().next().startLine;
					result = targetStartLine == line;
				} catch (Exception e) {
					if (matchStart >= matchElement.startLine && matchElement.endLine >= matchEnd) {
						result = true;
					}
				}
			}


		}

		return result;
	}

	/**
	 * Check if targeted match is on the same file that the original target.
	 *
	 * @param matchElement  location to match against.
	 * @param range         source range.
	 * @return              true if both are in the same file.
	 */
	private static boolean isSameFile(final LineNumberElement matchElement, final SourceRange range) {
		try {
			URL url = range.getUrl();
			// The URI decodes the escapes of the URL, such as "%20" for a space.
			File file = new File(url.toURI());
			// Canonical paths compare equal even when the spellings differ, for example through
			// "..". An IOException, or a URL that names no local file, counts as a different file.
			return file.getCanonicalPath().equals(matchElement.fileName.getCanonicalPath());
		} catch (IOException | URISyntaxException | IllegalArgumentException e) {
		}
		return false;
	}

}
