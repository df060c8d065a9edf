package lorlerix.analysis.vulnerabilities.path.finder;

import java.io.File;
import java.util.Set;

/**
 * A code location: a file and its lines, with the parameter texts that mark a call in it.
 */
public class LineNumberElement {

    public File fileName;

    public int startline;

    public int endLine;

    private final Set<String> elements;

    /**
     * @param fileName  source file.
     * @param startline first line.
     * @param endLine   last line.
     * @param elements  parameter texts that a call's text may end with.
     */
    public LineNumberElement(File fileName, int startline, int endLine, Set<String> elements) {
        this.fileName = fileName;
        this.startline = startline;
        this.endLine = endLine;
        this.elements = elements;
    }

    public File getFileName() {
        return fileName;
    }

    public Set<String> getelements() {
        return elements;
    }
}
