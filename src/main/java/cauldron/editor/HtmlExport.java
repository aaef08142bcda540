package cauldron.editor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Runs the HTML exporter script {@code tools_py/export_html.py} from the editor.
 */
public final class HtmlExport {

    private HtmlExport() {}

    /**
     * Runs the exporter, streaming its log lines to {@code onLine}.
     *
     * @return the exported {@code index.html}.
     * @throws IOException if the exporter is missing, exits non-zero or produces
     *     no {@code index.html}.
     */
    public static Path run(Path projectRoot, Path outputDir, Consumer<String> onLine) throws Exception {
        // The script path is resolved against projectRoot, and the script later runs with
        // projectRoot as its working directory.
        Path script = projectRoot.resolve("tools_py/export_html.py");
        if (!Files.isRegularFile(script)) {
            throw new IOException("Missing HTML exporter: " + script);
        }
        // Prefer the `py -3` launcher; fall back to `python`.
        boolean hasPyLauncher = false;
        try {
            Process probe = new ProcessBuilder("py", "-3", "--version")
                    .redirectErrorStream(true).start();
            // The probe's output is read and discarded so it cannot stall on a full pipe before
            // waitFor returns.
            try (InputStream in = probe.getInputStream()) {
                while (in.read() != -1) {
                    // drain
                }
            }
            // Any non-zero exit from the probe falls back to `python`, the same as when `py`
            // cannot start.
            hasPyLauncher = probe.waitFor() == 0;
        } catch (IOException ignored) {
            // `py` is not available.
        }
        List<String> command = new ArrayList<>();
        if (hasPyLauncher) {
            command.add("py");
            command.add("-3");
        } else {
            command.add("python");
        }
        command.add(script.toString());
        command.add("--output");
        command.add(outputDir.toString());

        // stderr is merged into stdout so onLine receives both streams in one ordered log.
        Process process = new ProcessBuilder(command)
                .directory(projectRoot.toFile())
                .redirectErrorStream(true)
                .start();
        // All output is read before waitFor, because waiting first could block the child on a full
        // pipe. Lines use the platform default charset.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                onLine.accept(line);
            }
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("HTML export failed (exit " + exitCode
                    + "). See the build log.");
        }
        // A zero exit code is not enough on its own; index.html must also exist.
        Path index = outputDir.resolve("index.html");
        if (!Files.isRegularFile(index)) {
            throw new IOException("Export finished without index.html.");
        }
        return index;
    }
}
