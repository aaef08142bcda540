package cauldron.editor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Copies of the stand-in game folder for tests. */
final class GameFolder {
    private GameFolder() {}

    /** A copy of stubs/game named cauldron inside the given folder. */
    static Path copy(Path folder) throws IOException {
        Path source = Paths.get("stubs/game"), target = folder.resolve("cauldron");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path to = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(to);
                else Files.copy(path, to, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        return target;
    }

    /** The edited copy that the program opens for a fresh copy of the stand-in folder. */
    static Path edited(Path folder) throws IOException {
        return EditedProject.open(copy(folder));
    }
}
