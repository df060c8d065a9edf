package lorlerix.analysis.call.graph.ast.reachability;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;

/**
 * Finds JavaScript functions in a file, parsed with Rhino.
 */
public class NameGetter {

    private final String name;
    private final String filePath;
    private final String type;

    /**
     * @param name     what is looked for; with Type.LINE, a line number.
     * @param filePath the JavaScript file.
     * @param type     a Type's name.
     * @param dir      folder of the file; the file path alone is read.
     */
    public NameGetter(String name, String filePath, String type, String dir) {
        this.name = name;
        this.filePath = filePath;
        this.type = type;
    }

    /**
     * @return with Type.LINE, the innermost function that holds the line, or an empty set where
     * the line is in no function.
     */
    public Set<Element> find() throws IOException {
        Set<Element> result = new HashSet<>();
        if (!Type.LINE.toString().equals(type)) {
            return result;
        }
        int line = Integer.parseInt(name);
        String source = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        CompilerEnvirons environment = new CompilerEnvirons();
        environment.setLanguageVersion(Context.VERSION_ES6);
        AstRoot root = new Parser(environment).parse(source, filePath, 1);
        FunctionNode[] innermost = new FunctionNode[1];
        root.visit(node -> {
            if (node instanceof FunctionNode) {
                int start = node.getAbsolutePosition();
                int endLine = node.getLineno() + StringUtils.countMatches(source.substring(start, start + node.getLength()), "\n");
                if (node.getLineno() <= line && line <= endLine) {
                    // Functions are visited outside in, so the last one that holds the line is the innermost.
                    innermost[0] = (FunctionNode) node;
                }
            }
            return true;
        });
        if (innermost[0] != null) {
            result.add(new Element(innermost[0].getLineno()));
        }
        return result;
    }
}
