package cauldron.editor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Detached assembly pieces shared by deliverable and diagnostic exports.
final class BuildTools
{
    /**
     * Lower-casing with the root locale keeps the match independent of the user's default locale.
     */
    static boolean windows() { return System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows"); }

    ///
    ///  Resolve the assembler. On Windows the bundled executable is used;
    ///  elsewhere the bundled C source is compiled once when no native binary exists.
    ///
    static Path assembler(Path root) throws Exception
    {
        if (windows())
        {
            Path windows64 = root.resolve("tools/rasm_w64.exe");
            // The 64-bit build is preferred, and the 32-bit path is returned otherwise.
            return Files.isRegularFile(windows64) ? windows64 : root.resolve("tools/rasm_w32.exe");
        }
        Path executable = root.resolve("tools/rasm_native");
        // Compilation happens only when no binary exists, and an existing binary is reused as is,
        // so deleting it forces a rebuild. The CC variable chooses the compiler, defaulting to cc.
        if (!Files.isRegularFile(executable))
        {
            String compiler = System.getenv("CC"); if (compiler == null || compiler.trim().isEmpty()) compiler = "cc";
            Process build = new ProcessBuilder(compiler, "rasm.c", "-O2", "-DNO_3RD_PARTIES", "-DRASM_PRODUCTION_WITHOUT_AUTOTEST", "-lm", "-o", executable.toString())
                .directory(root.resolve("tools/rasm_src").toFile()).redirectErrorStream(true).start();
            // Output is drained before waitFor so that a full pipe cannot stall the compiler. With
            // stderr merged, it holds the whole log for the error message.
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; for (int n; (n = build.getInputStream().read(buffer)) != -1; ) output.write(buffer, 0, n);
            if (build.waitFor() != 0) throw new IOException("Native RASM build failed. Install a C compiler.\n" + new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
        // setExecutable can report failure on a file that is already executable, so only both
        // checks failing is an error.
        if (!executable.toFile().setExecutable(true) && !Files.isExecutable(executable)) throw new IOException("Cannot execute native RASM: " + executable);
        return executable;
    }

    ///
    ///  Writes b5_syms.inc with equates for every label that bank5.asm does not
    ///  define itself, taken from the given labels and from the main sources.
    ///
    static void bankSymbols(Path root, Map<String, Integer> labels) throws IOException
    {
        Set<String> bankLabels = new HashSet<>();
        Matcher bankMatcher = Pattern.compile("(?m)^([A-Za-z_]\\w*)(?::|\\s+equ\\b)")
            .matcher(new String(Files.readAllBytes(root.resolve("bank5.asm")), StandardCharsets.ISO_8859_1));
        while (bankMatcher.find()) bankLabels.add(bankMatcher.group(1).toUpperCase(Locale.ROOT));
        StringBuilder content = new StringBuilder("; Generated for detached preview\n");
        Set<String> emitted = new HashSet<>();
        /// The given labels are written first, so they take precedence over
        /// equates of the same name in the sources.
        for (Map.Entry<String, Integer> entry : labels.entrySet())
            if (!bankLabels.contains(entry.getKey()))
            {
                // Values are written as hex with a # prefix, so 49152 becomes #c000.
                content.append(entry.getKey()).append(" equ #").append(Integer.toHexString(entry.getValue())).append('\n');
                emitted.add(entry.getKey());
            }
        Pattern equPattern = Pattern.compile("(?m)^([A-Za-z_]\\w*)\\s+equ\\s+([^;\\r\\n]+)");
        // Across these files the first equate of a name wins. The expression is copied up to any ;
        // comment.
        for (String source : new String[]{ "hexenkueche.asm", "cauldron2026.asm" })
        {
            // ISO-8859-1 maps every byte to a character, so decoding never fails on source bytes.
            Matcher matcher = equPattern.matcher(new String(Files.readAllBytes(root.resolve(source)), StandardCharsets.ISO_8859_1));
            while (matcher.find())
            {
                String name = matcher.group(1).toUpperCase(Locale.ROOT);
                if (!bankLabels.contains(name) && emitted.add(name)) content.append(name).append(" equ ").append(matcher.group(2).trim()).append('\n');
            }
        }
        Files.write(root.resolve("b5_syms.inc"), content.toString().getBytes(StandardCharsets.UTF_8));
    }
}
