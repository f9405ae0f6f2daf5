import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build helper, run by Maven in generate-sources (JDK only, single file):
 * puts each AAR's classes.jar and libs/*.jar on the class path by unpacking them into
 * target/classes (test-only AARs into target/test-classes), then has Debian's aapt make the
 * R classes of the app and of every AAR package with resources, and the resource apk
 * that Robolectric reads.
 *
 * Usage: java src/build/AarSetup.java TARGET_DIR
 */
public class AarSetup {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    // osmdroid's values.xml fails in aapt v1; the code uses only GeoPoint from it
    static final List<String> NO_RES = List.of("osmdroid-android");
    // AndroidX (brought by Firebase) repeats the support library's attributes in other formats:
    // its packages get R classes from the support library's resources, not resources of their own
    static final String SHARED_RES = "/androidx/";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path aarDir = target.resolve("aar");
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        unpackAll(read(target.resolve("aars.txt")), aarDir, target.resolve("classes"), resDirs, packages);
        unpackAll(read(target.resolve("test-aars.txt")), aarDir, target.resolve("test-classes"), null, null);

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK,
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        if (Files.isDirectory(Paths.get("src/main/res"))) {
            cmd.add("-S");
            cmd.add("src/main/res");
        }
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        if (Files.isDirectory(Paths.get("src/main/assets"))) {
            cmd.add("-A");
            cmd.add("src/main/assets");
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) {
            throw new IllegalStateException("aapt failed: " + rc);
        }
    }

    static List<String> read(Path list) throws IOException {
        if (!Files.exists(list)) {
            return List.of();
        }
        String text = Files.readString(list).trim();
        return text.isEmpty() ? List.of() : Arrays.asList(text.split(File.pathSeparator));
    }

    static void unpackAll(List<String> aars, Path aarDir, Path classes, List<String> resDirs, List<String> packages)
            throws IOException {
        Files.createDirectories(classes);
        for (String aar : aars) {
            // group folder + file name: android.arch.core and android.arch.lifecycle both have runtime-1.1.1.aar
            Path file = Paths.get(aar);
            String name = file.getParent().getParent().getParent().getFileName() + "-"
                    + file.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = aarDir.resolve(name);
            Path stamp = classes.resolve(".aar-" + name);
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(Files.newInputStream(Paths.get(aar)), dir, e -> true);
                Files.createFile(dir.resolve(".done"));
            }
            if (!Files.exists(stamp)) {
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) {
                    jars.add(dir.resolve("classes.jar"));
                }
                if (Files.isDirectory(dir.resolve("libs"))) {
                    try (DirectoryStream<Path> s = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
                        s.forEach(jars::add);
                    }
                }
                for (Path jar : jars) {
                    unzip(Files.newInputStream(jar), classes,
                            e -> e.endsWith(".class") && !e.endsWith("module-info.class")
                                    && !e.startsWith("META-INF/"));
                }
                Files.createFile(stamp);
            }
            if (resDirs == null || NO_RES.stream().anyMatch(name::contains)) {
                continue;
            }
            Path rtxt = dir.resolve("R.txt");
            Path res = dir.resolve("res");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.isDirectory(res)) {
                if (!aar.contains(SHARED_RES)) {
                    resDirs.add(res.toString());
                }
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
        }
    }

    interface Filter {
        boolean accept(String entry);
    }

    static void unzip(InputStream in, Path to, Filter filter) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if (e.isDirectory() || !filter.accept(e.getName())) {
                    continue;
                }
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
