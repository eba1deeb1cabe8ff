import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

import jdk.internal.org.objectweb.asm.ClassReader;
import jdk.internal.org.objectweb.asm.ClassVisitor;
import jdk.internal.org.objectweb.asm.ClassWriter;
import jdk.internal.org.objectweb.asm.MethodVisitor;
import jdk.internal.org.objectweb.asm.Opcodes;

/**
 * Build step (run with `java PrepareAndroid.java <basedir> <targetdir> <android-all> <debug>` from Maven): puts the classes of every AAR
 * on the class path (main AARs into target/classes, test-only ones into target/test-classes), runs Debian's aapt over
 * the app's resources and each main AAR's resources to make every R class and target/resources.ap_, and writes the
 * config Robolectric reads to find them. With <debug> true, aapt marks the app debuggable, as a debug build does.
 * android-all holds the platform's hidden `int Context.getUserId()`, which the SDK the app is written against does
 * not show and which clashes with BaseApplication's `String getUserId()`: javac is given Context and ContextWrapper
 * without it (in target/classes during compile only; `--after-compile` removes them again).
 */
public class PrepareAndroid {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "cn.yl.beijing.xijingip";
    /** The app's other R packages: aapt writes them from the app's own resources. */
    static final String[] APP_R_PACKAGES = {"cn.fenvatec.common", "io.rong.callkit", "com.scliang.core.im", "androidx.core"};

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = Paths.get(args[1]);
        if (args[2].equals("--after-compile")) {
            for (String name : CONTEXT_CLASSES) {
                Files.deleteIfExists(target.resolve("classes/" + name + ".class"));
            }
            return;
        }
        hideUserId(Paths.get(args[2]), target.resolve("classes"));
        List<String> mainAars = read(target.resolve("aars-main.txt"));
        List<String> testAars = new ArrayList<>(read(target.resolve("aars-test.txt")));
        testAars.removeAll(mainAars);

        Set<String> packages = new TreeSet<>(Arrays.asList(APP_R_PACKAGES));
        List<String> resDirs = new ArrayList<>();
        for (String aar : mainAars) {
            Path out = target.resolve("aar").resolve(Paths.get(aar).getFileName().toString());
            unpack(aar, target.resolve("classes"), out);
            Path manifest = out.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
                if (m.find()) packages.add(m.group(1));
            }
            if (Files.isDirectory(out.resolve("res"))) {
                fixIds(out.resolve("res"));
                resDirs.add(out.resolve("res").toString());
            }
        }
        for (String aar : testAars) {
            unpack(aar, target.resolve("test-classes"), target.resolve("aar-test").resolve(Paths.get(aar).getFileName().toString()));
        }

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        if (Boolean.parseBoolean(args[3])) {
            cmd.add("--debug-mode");
        }
        packages.remove(APP_PACKAGE);
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList(
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml"),
                "android_resource_apk=" + target.resolve("resources.ap_"),
                "android_custom_package=" + APP_PACKAGE), StandardCharsets.UTF_8);
    }

    static final String[] CONTEXT_CLASSES = {"android/content/Context", "android/content/ContextWrapper"};

    static void hideUserId(Path androidAll, Path classes) throws IOException {
        try (ZipFile jar = new ZipFile(androidAll.toFile())) {
            for (String name : CONTEXT_CLASSES) {
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(readAll(jar.getInputStream(jar.getEntry(name + ".class")))).accept(
                        new ClassVisitor(Opcodes.ASM8, writer) {
                            @Override
                            public MethodVisitor visitMethod(int access, String n, String d, String s, String[] e) {
                                return n.equals("getUserId") && d.equals("()I") ? null : super.visitMethod(access, n, d, s, e);
                            }
                        }, 0);
                Path out = classes.resolve(name + ".class");
                Files.createDirectories(out.getParent());
                Files.write(out, writer.toByteArray());
            }
        }
    }

    static List<String> read(Path file) throws IOException {
        String text = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim() : "";
        return text.isEmpty() ? new ArrayList<>() : Arrays.asList(text.split(File.pathSeparator));
    }

    /** Unzips an AAR into out, and the classes of its classes.jar and libs/*.jar into classes. */
    static void unpack(String aar, Path classes, Path out) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unjar(new ByteArrayInputStream(readAll(zip)), classes);
                } else {
                    Path f = out.resolve(name);
                    Files.createDirectories(f.getParent());
                    Files.write(f, readAll(zip));
                }
            }
        }
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path f = classes.resolve(e.getName());
                Files.createDirectories(f.getParent());
                Files.write(f, readAll(jar));
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** aapt v1 reads aapt2's short `<id name="x"/>` in values as an error: write it the long way. */
    static void fixIds(Path res) throws IOException {
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, "values*")) {
            for (Path dir : dirs) {
                try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xml")) {
                    for (Path f : files) {
                        String s = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                        String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                        if (!t.equals(s)) Files.write(f, t.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        }
    }
}
