package cauldron.editor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

///
///  Safely creates the persistent Cauldron-Edited working copy.  The original
///  folder is only ever read; all later saves operate on this detached project.
///
public final class EditedProject
{
    static final String MARKER = ".cauldron-edited";
    private EditedProject() {}

    ///
    ///  Opens a detached working project.  If the selected directory is already
    ///  an edited copy, it is returned; if it is an original project, a sibling
    ///  Cauldron-Edited copy is found or created; anything else is refused.
    ///
    public static Path open(Path selected) throws IOException
    {
        Path input = selected.toRealPath();
        if (Files.isRegularFile(input.resolve(MARKER)))
        {
            // A relative source path is resolved against the current directory.
            Path source = Paths.get(read(input).getProperty("source", "")).toAbsolutePath().normalize();
            // The marker's source must be neither this folder, a folder containing it, nor a
            // folder inside it, so saves cannot land in the original.
            if (input.equals(source) || input.startsWith(source) || source.startsWith(input))
                throw new IOException("Unsafe edited-project marker.");
            return input;
        }
        /// Loading the original first rejects folders that are not a project
        /// before anything is copied; it writes no baseline there.
        new Project(input, false);
        Path target = null;
        // Names are tried as Cauldron-Edited, then -2 up to -999. The search stops at the first
        // unused name, so an existing copy for this source is reused only when it comes before
        // that gap.
        for (int index = 1; index < 1000; ++index)
        {
            Path candidate = input.getParent().resolve(index == 1 ? "Cauldron-Edited" : "Cauldron-Edited-" + index);
            if (!Files.exists(candidate)) { target = candidate; break; }
            // Folders without a marker, such as a copy that failed part-way, are passed over, so a
            // retry uses the next number.
            if (Files.isRegularFile(candidate.resolve(MARKER)) && input.toString().equals(read(candidate).getProperty("source")))
                return open(candidate);
        }
        if (target == null) throw new IOException("Cannot find an unused edited-project folder.");
        final Path source = input, output = target;
        Files.createDirectory(output);
        final Set<String> skipped = new HashSet<>(Arrays.asList(".git", ".codex", ".agents", "ArkosTracker3", "analysis", "cpc_frames", "gfx_png", "graphics_export", "disk", "__pycache__"));
        Files.walkFileTree(source, new SimpleFileVisitor<Path>()
        {
            @Override public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException
            {
                Path relative = source.relativize(directory);
                String name = relative.toString().replace('\\', '/');
                // Only top-level folders with these names are skipped. Deeper folders of the same
                // name are copied.
                if (relative.getNameCount() > 0 && skipped.contains(relative.getName(0).toString())) return FileVisitResult.SKIP_SUBTREE;
                if (name.equals("graphics_editor/build") || name.equals("graphics_editor/backups")) return FileVisitResult.SKIP_SUBTREE;
                Files.createDirectories(output.resolve(relative)); return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException
            { if (attributes.isSymbolicLink()) throw new IOException("Project contains a symbolic link: " + file);
              if (!file.getFileName().toString().endsWith(".pyc")) Files.copy(file, output.resolve(source.relativize(file))); return FileVisitResult.CONTINUE; }
        });
        /// Fail before opening the copy if a critical asset was missing.
        new Project(output); new MusicSong(output);
        Properties properties = new Properties();
        properties.setProperty("source", source.toString());
        properties.setProperty("created", new Date().toString());
        // The marker is written last with CREATE_NEW, so a folder counts as an edited copy only
        // after the copy and both loads succeeded.
        try (OutputStream out = Files.newOutputStream(output.resolve(MARKER), StandardOpenOption.CREATE_NEW))
        { properties.store(out, "Cauldron editor working copy; original project is never a save target"); }
        return output;
    }

    private static Properties read(Path root) throws IOException
    {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(root.resolve(MARKER))) { properties.load(in); }
        if (properties.getProperty("source") == null) throw new IOException("Invalid edited-project marker: " + root);
        return properties;
    }

    ///
    ///  For an edited copy, refuses an export target that lies inside the
    ///  original project named by its marker.
    ///
    public static void checkExport(Path root, Path packageDir) throws IOException
    {
        // Folders without a marker are not checked.
        if (!Files.isRegularFile(root.resolve(MARKER))) return;
        // Paths are resolved through links before the containment test. The package folder's
        // parent must already exist.
        Path source = Paths.get(read(root).getProperty("source")).toRealPath();
        Path parent = packageDir.toAbsolutePath().getParent().toRealPath();
        // The package folder itself is tested only if it exists, because toRealPath needs an
        // existing path.
        if (parent.startsWith(source) || (Files.exists(packageDir) && packageDir.toRealPath().startsWith(source)))
            throw new IOException("The original project is protected. Export into Cauldron-Edited or a separate folder.");
    }
}
