// Build helper, run by exec-maven-plugin in phase initialize (JDK only, single-file launch):
// unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test} (their
// classes.jar and libs/*.jar into target/classes or target/test-classes), copies their res/
// patched for Debian's aapt (Android 10), runs aapt for R.java and the resource APK that
// Robolectric loads, and puts back the library R fields that the patched res no longer defines.
// Usage: java build/Helper.java BASEDIR FRAMEWORK_RES_APK R_DIR RESOURCE_APK
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Helper {
    static Path target;
    static Set<String> publicRes = new HashSet<>(); // "attr/theme", "color/white", ...

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path frameworkApk = Paths.get(args[1]);
        Path rDir = Paths.get(args[2]);
        Path apk = Paths.get(args[3]);
        target = base.resolve("target");
        loadPublic(frameworkApk);

        Path resRoot = target.resolve("aar-res");
        deleteTree(resRoot);
        Map<String, Path> rTxts = new LinkedHashMap<>(); // package -> R.txt
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : list(target.resolve("aars/main"))) {
            String name = aar.getFileName().toString().replace(".aar", "");
            Path out = resRoot.resolve(name);
            String pkg = unpack(aar, target.resolve("classes"), out);
            Path rTxt = out.resolve("R.txt");
            if (pkg != null && Files.exists(rTxt) && Files.size(rTxt) > 0) rTxts.put(pkg, rTxt);
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res"));
        }
        for (Path aar : list(target.resolve("aars/test"))) {
            // The test scope holds the main AARs too; unpack only the test-only ones.
            Path main = target.resolve("aars/main").resolve(target.resolve("aars/test").relativize(aar));
            if (!Files.exists(main)) unpack(aar, target.resolve("test-classes"), null);
        }

        deleteTree(rDir);
        Files.createDirectories(rDir);
        Files.createDirectories(apk.getParent());
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", frameworkApk.toString(), "-J", rDir.toString(), "-F", apk.toString(),
            "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", rTxts.keySet()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        for (Map.Entry<String, Path> e : rTxts.entrySet())
            addMissingFields(rDir.resolve(e.getKey().replace('.', '/')).resolve("R.java"), e.getValue());
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static void loadPublic(Path frameworkApk) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkApk.toString()).redirectErrorStream(true).start();
        Pattern pub = Pattern.compile("resource 0x\\w+ android:(\\w+/[\\w.]+): .*\\(PUBLIC\\)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = pub.matcher(line);
                if (m.find()) publicRes.add(m.group(1));
            }
        }
        p.waitFor();
    }

    // Unzips classes.jar and libs/*.jar into classesDir; copies res/, R.txt, AndroidManifest.xml
    // into resOut (patched); returns the manifest's package.
    static String unpack(Path aar, Path classesDir, Path resOut) throws IOException {
        String pkg = null;
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unzipJar(zin.readAllBytes(), classesDir);
                } else if (resOut != null && (n.startsWith("res/") || n.equals("R.txt"))) {
                    Path out = resOut.resolve(n);
                    Files.createDirectories(out.getParent());
                    byte[] data = zin.readAllBytes();
                    if (n.startsWith("res/") && n.endsWith(".xml")) {
                        String dir = out.getParent().getFileName().toString();
                        data = patchXml(new String(data, "UTF-8"), dir.startsWith("values")).getBytes("UTF-8");
                    }
                    Files.write(out, data);
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([\\w.]+)\"").matcher(new String(zin.readAllBytes(), "UTF-8"));
                    if (m.find()) pkg = m.group(1);
                }
            }
        }
        return pkg;
    }

    static void unzipJar(byte[] jar, Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")
                        && !n.endsWith(".kotlin_module")) continue;
                Path out = dir.resolve(n);
                Files.createDirectories(out.getParent());
                Files.write(out, zin.readAllBytes());
            }
        }
    }

    static final Pattern ID = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
    static final Pattern ANDROID_NAME = Pattern.compile("name=\"android:([\\w.]+)\"");
    static final Pattern ANDROID_REF = Pattern.compile("[@?]android:(?:(\\w+)/)?([\\w.]+)");
    static final Pattern ANDROID_ATTR = Pattern.compile("\\s+android:([\\w.]+)=\"([^\"]*)\"");

    // aapt v1 rejects what framework-res (API 29) does not make public, and bare <id/> items.
    static String patchXml(String xml, boolean values) {
        xml = ID.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
        StringBuilder out = new StringBuilder();
        for (String line : xml.split("\n", -1)) {
            if (values) {
                Matcher n = ANDROID_NAME.matcher(line);
                if (n.find() && !publicRes.contains("attr/" + n.group(1))) continue;
                if (!refsPublic(line)) continue;
            } else {
                Matcher a = ANDROID_ATTR.matcher(line);
                StringBuffer sb = new StringBuffer();
                while (a.find()) {
                    boolean keep = publicRes.contains("attr/" + a.group(1)) && refsPublic(a.group(2));
                    a.appendReplacement(sb, keep ? Matcher.quoteReplacement(a.group()) : "");
                }
                a.appendTail(sb);
                line = sb.toString();
            }
            out.append(line).append('\n');
        }
        return out.substring(0, out.length() - 1);
    }

    static boolean refsPublic(String s) {
        Matcher r = ANDROID_REF.matcher(s);
        while (r.find()) {
            String type = r.group(1) == null ? "attr" : r.group(1);
            if (!publicRes.contains(type + "/" + r.group(2))) return false;
        }
        return true;
    }

    // Adds to R.java each int field of R.txt that it lacks, so the library's code links.
    static void addMissingFields(Path rJava, Path rTxt) throws IOException {
        if (!Files.exists(rJava)) return;
        List<String> lines = new ArrayList<>(Files.readAllLines(rJava));
        Map<String, Integer> classLine = new HashMap<>();
        Map<String, Map<String, String>> fields = new HashMap<>();
        Pattern cls = Pattern.compile("public static final class (\\w+) \\{");
        Pattern fld = Pattern.compile("public static final int(\\[\\])? (\\w+)\\s*=\\s*([^;{]*)");
        String current = null;
        for (int i = 0; i < lines.size(); i++) {
            Matcher c = cls.matcher(lines.get(i));
            if (c.find()) { current = c.group(1); classLine.put(current, i); fields.put(current, new HashMap<>()); continue; }
            Matcher f = fld.matcher(lines.get(i));
            if (f.find() && current != null) fields.get(current).put(f.group(2), f.group(3).trim());
        }
        Map<String, List<String>> adds = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.trim().split("\\s+");
            if (p.length < 3 || !p[0].equals("int")) continue;
            String type = p[1], name = p[2];
            if (fields.getOrDefault(type, Map.of()).containsKey(name)) continue;
            String value = "0";
            int k = name.indexOf("_android_");
            if (type.equals("styleable") && k > 0) {
                String v = fields.getOrDefault(type, Map.of()).get(name.substring(0, k) + "_" + name.substring(k + 9));
                if (v != null && v.matches("\\d+")) value = v;
            }
            adds.computeIfAbsent(type, t -> new ArrayList<>()).add("        public static final int " + name + " = " + value + ";");
        }
        if (adds.isEmpty()) return;
        List<Map.Entry<String, List<String>>> entries = new ArrayList<>(adds.entrySet());
        entries.sort((a, b) -> classLine.getOrDefault(b.getKey(), -1) - classLine.getOrDefault(a.getKey(), -1));
        for (Map.Entry<String, List<String>> e : entries) {
            Integer at = classLine.get(e.getKey());
            if (at != null) lines.addAll(at + 1, e.getValue());
            else {
                int end = lines.size() - 1;
                while (!lines.get(end).trim().equals("}")) end--;
                List<String> block = new ArrayList<>();
                block.add("    public static final class " + e.getKey() + " {");
                block.addAll(e.getValue());
                block.add("    }");
                lines.addAll(end, block);
            }
        }
        Files.write(rJava, lines);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
