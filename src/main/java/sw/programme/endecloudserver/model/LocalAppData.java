package sw.programme.endecloudserver.model;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The app's data folder: "data" under the working directory.
 */
public class LocalAppData {

    private final Path path = Paths.get(System.getProperty("user.dir"), "data");

    public Path getPath() {
        return path;
    }
}
