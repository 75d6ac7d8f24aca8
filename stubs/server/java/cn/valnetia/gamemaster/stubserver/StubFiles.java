/*
 * Part of the stand-in for the maker's backend server (see StubServer): the files it serves.
 * Game packages are built at start with aapt from stubs/server/resources/apk/AndroidManifest.xml,
 * icons and avatars are PNGs drawn at run time.
 */
package cn.valnetia.gamemaster.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class StubFiles {

    static final String PROP_RESOURCES = "gamemaster.server.resources";
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    private StubFiles() {
    }

    /**
     * stubs/server/resources: the property {@link #PROP_RESOURCES}, else under the working
     * directory, else found upwards from where this class was loaded.
     */
    static File resourcesDir() throws IOException {
        String prop = System.getProperty(PROP_RESOURCES);
        if (prop != null && new File(prop, "store.json").isFile()) {
            return new File(prop);
        }
        File cwd = new File(System.getProperty("user.dir"), "stubs/server/resources");
        if (new File(cwd, "store.json").isFile()) {
            return cwd;
        }
        try {
            URL where = StubFiles.class.getProtectionDomain().getCodeSource().getLocation();
            for (File dir = new File(where.toURI()); dir != null; dir = dir.getParentFile()) {
                File candidate = new File(dir, "stubs/server/resources");
                if (new File(candidate, "store.json").isFile()) {
                    return candidate;
                }
            }
        } catch (URISyntaxException | RuntimeException ignored) {
            // fall through
        }
        throw new IOException("stubs/server/resources not found; set -D" + PROP_RESOURCES);
    }

    static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Builds a package named pkg with the given version from the tiny manifest, with aapt.
     */
    static byte[] buildApk(File resources, File workDir, String pkg, int versionCode, String versionName)
            throws IOException {
        File manifest = new File(resources, "apk/AndroidManifest.xml");
        File out = new File(workDir, pkg + ".apk");
        ProcessBuilder pb = new ProcessBuilder("aapt", "package", "-f",
                "-M", manifest.getAbsolutePath(),
                "-I", FRAMEWORK_RES,
                "--rename-manifest-package", pkg,
                "--version-code", String.valueOf(versionCode),
                "--version-name", versionName,
                "-F", out.getAbsolutePath());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        byte[] log = readAll(p.getInputStream());
        try {
            if (p.waitFor() != 0 || !out.isFile()) {
                throw new IOException("aapt failed for " + pkg + ": " + new String(log, StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return Files.readAllBytes(out.toPath());
    }

    static String md5(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A size x size RGB PNG: a disc of the given colour on white with a darker ring, so icons of
     * different games look different.
     */
    static byte[] png(int size, int rgb) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        double c = (size - 1) / 2.0;
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                double d = Math.hypot(x - c, y - c) / c;
                if (d < 0.78) {
                    raw.write(r);
                    raw.write(g);
                    raw.write(b);
                } else if (d < 0.95) {
                    raw.write(r / 2);
                    raw.write(g / 2);
                    raw.write(b / 2);
                } else {
                    raw.write(255);
                    raw.write(255);
                    raw.write(255);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(0x89);
        png.write('P');
        png.write('N');
        png.write('G');
        png.write(0x0d);
        png.write(0x0a);
        png.write(0x1a);
        png.write(0x0a);
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, size);
        putInt(ihdr, 4, size);
        ihdr[8] = 8;  // bit depth
        ihdr[9] = 2;  // RGB
        chunk(png, "IHDR", ihdr);
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            z.write(buf, 0, n);
        }
        deflater.end();
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.write(len, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.write(c, 0, 4);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
