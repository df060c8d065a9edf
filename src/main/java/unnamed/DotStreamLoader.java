package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Set;

/**
 * Opens a dot file that lies in one of the places it may be read from.
 */
public class DotStreamLoader {

    /**
     * The opened dot file.
     */
    public InputStream inputStream;

    /**
     * @param inputFile  the dot file.
     * @param validPaths the file itself or folders above it; null or empty limits nothing.
     * @throws AnalysisException when the file lies outside every valid path.
     */
    public void load(String inputFile, Set<File> validPaths) throws IOException {
        Path file = new File(inputFile).getCanonicalFile().toPath();
        if (validPaths != null && !validPaths.isEmpty()) {
            boolean valid = false;
            for (File validPath : validPaths) {
                valid |= file.startsWith(validPath.getCanonicalFile().toPath());
            }
            if (!valid) {
                throw new AnalysisException("Dot file is outside the valid paths: " + inputFile);
            }
        }
        inputStream = new FileInputStream(file.toFile());
    }
}
