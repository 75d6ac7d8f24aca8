/*
 * Exercises DownloadingGameState against an in-process HTTP server on loopback, whose address
 * replaces the gamemaster.server system property for this class. Each test builds a DisplayGame
 * pointing at /files/game.apk and switches it into a download state. It then polls the paused main
 * looper until the game's status or a toast shows the outcome, and inspects the download
 * directory. The shared static hold latch lets one test stall a fresh download half way so it can
 * pause and resume it. The latch must be cleared afterwards, or later fresh downloads would stall
 * as well.
 */
package cn.valnetia.gamemaster.addgame;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DownloadAccelGame;
import cn.valnetia.gamemaster.data.DownloadListFile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.valnetia.gamemaster.AppProcessRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A download runs to a verified file and the install hand-over; a bad MD5 is reported; pausing
 * keeps the partial file, which the next start continues. The server is a local one that can hold
 * a download half way; it is the app's server setting for these tests.
 */
@RunWith(AppProcessRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DownloadingGameStateTest {

    private static final String SERVER_PROPERTY = "gamemaster.server";

    private static HttpServer server;
    private static String previousServer;
    /**
     * The served body is 262144 bytes, filled from a fixed seed in startServer so that every run
     * serves the same content and MD5.
     */
    private static final byte[] apk = new byte[256 * 1024];
    private static String apkMd5;
    /** While set, a download from the start stops half way until the latch opens. */
    private static volatile CountDownLatch hold;

    @BeforeClass
    public static void startServer() throws Exception {
        new Random(7).nextBytes(apk);
        // The expected MD5 comes from the same md5Of helper the production code uses. It is
        // computed over a temp copy of the bytes, which is deleted once hashed.
        File tmp = File.createTempFile("apk", ".bin");
        Files.write(tmp.toPath(), apk);
        apkMd5 = DownloadingGameState.md5Of(tmp);
        tmp.delete();
        // Port 0 lets the system pick a free port; the real port is read back from getAddress()
        // wherever a URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", DownloadingGameStateTest::serve);
        server.start();
        // The earlier value is kept so stopServer can restore it, or clear the property when there
        // was none. This leaves other test classes with their own setting.
        previousServer = System.getProperty(SERVER_PROPERTY);
        System.setProperty(SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        if (previousServer != null) {
            System.setProperty(SERVER_PROPERTY, previousServer);
        } else {
            System.clearProperty(SERVER_PROPERTY);
        }
        server.stop(0);
    }

    /**
     * Serves only /files/game.apk; any other path gets 404 with no body.
     */
    private static void serve(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/files/game.apk")) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        // Accepts only an open-ended header of the form bytes=N-, cutting off the prefix and the
        // trailing dash. For bytes=131072- this gives from 131072 and length 262144 - 131072 =
        // 131072, sent with 206. A request with no header gets 200 and the full 262144 bytes.
        int from = range == null ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
        int length = apk.length - from;
        // An offset at or past the end of the body gets 416 with no body.
        if (length <= 0) {
            ex.sendResponseHeaders(416, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(range == null ? 200 : 206, length);
        OutputStream out = ex.getResponseBody();
        try {
            CountDownLatch latch = hold;
            // Only a request without Range stalls, so a resumed download is never held. Half the
            // body is flushed so the client can write a partial file, and the rest follows once
            // the latch opens or after 20 s.
            if (latch != null && range == null) {
                out.write(apk, 0, length / 2);
                out.flush();
                latch.await(20, TimeUnit.SECONDS);
                out.write(apk, length / 2, length - length / 2);
            } else {
                out.write(apk, from, length);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            out.close();
        }
    }

    /**
     * Builds a game whose package points at the local server, with the served size and the given
     * MD5. The 5 passed here is the same value the tests give ApkNameConfig.getDownloadDir when
     * they look for the files.
     */
    private static DisplayGame game(String packageName, String md5) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/game.apk";
        DownloadAccelGame pkg = new DownloadAccelGame(url, 5, "1.0", apk.length, md5, "game.apk");
        return new DisplayGame("Game", "Game", "Game", packageName, null, 0, pkg, null, "u1");
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Polls every 20 ms for up to 20 s, idling the main looper each round so that results the
     * download posts there get delivered. One last idle before the assert catches a post made
     * during the final sleep.
     */
    private static void waitFor(Condition condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.holds() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.holds());
    }

    @Test
    public void downloadIsVerifiedAndHandedToInstall() throws Exception {
        final DisplayGame game = game("com.test.ok", apkMd5);
        game.setGameState(new DownloadingGameState(), RuntimeEnvironment.getApplication());
        // Starting the state records the package in the download list file at once, before any
        // bytes arrive.
        assertTrue(DownloadListFile.readAll().contains("com.test.ok"));
        waitFor(() -> game.getGameStatus() == DisplayGame.GameStatus.INSTALL);

        File dir = ApkNameConfig.getDownloadDir("com.test.ok", false, 5);
        File target = new File(dir, "game.apk");
        // After success only the final file remains: it hashes to the expected MD5, the .tmp file
        // is gone, record.info exists and the registry no longer holds the package.
        assertEquals(apkMd5, DownloadingGameState.md5Of(target));
        assertFalse(new File(dir, "game.apk.tmp").exists());
        assertTrue(new File(dir, "record.info").isFile());
        assertNull(ActiveDownloadRegistry.getEntry("com.test.ok"));
    }

    @Test
    public void badMd5IsReportedAndNothingIsKept() throws Exception {
        final DisplayGame game = game("com.test.bad", "00000000000000000000000000000000");
        game.setGameState(new DownloadingGameState(), RuntimeEnvironment.getApplication());
        final String verifyFailed = RuntimeEnvironment.getApplication().getString(R.string.upgrade_fail_dialog_content_verify);
        // The failure is detected through the verify-failed toast text. The game then falls back
        // to DOWNLOAD, and neither the final file nor the partial file is kept.
        waitFor(() -> verifyFailed.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(DisplayGame.GameStatus.DOWNLOAD, game.getGameStatus());
        File dir = ApkNameConfig.getDownloadDir("com.test.bad", false, 5);
        assertFalse(new File(dir, "game.apk").exists());
        assertFalse(new File(dir, "game.apk.tmp").exists());
    }

    @Test
    public void pauseKeepsThePartialFileAndTheNextStartContinuesIt() throws Exception {
        // The latch makes this test's first request stall half way.
        hold = new CountDownLatch(1);
        final DisplayGame game = game("com.test.pause", apkMd5);
        final File tmp = new File(ApkNameConfig.getDownloadDir("com.test.pause", false, 5), "game.apk.tmp");
        game.setGameState(new DownloadingGameState(), RuntimeEnvironment.getApplication());
        // Some bytes have reached the partial file, so the pause below happens in the middle of
        // the download.
        waitFor(() -> tmp.length() > 0);

        // Switching to ResumeGameState pauses at once: the status becomes DOWNLOAD_PAUSE and the
        // registry entry is removed.
        game.setGameState(new ResumeGameState(), RuntimeEnvironment.getApplication());
        assertEquals(DisplayGame.GameStatus.DOWNLOAD_PAUSE, game.getGameStatus());
        assertNull(ActiveDownloadRegistry.getEntry("com.test.pause"));
        // Releasing the latch lets the stalled response finish, and clearing hold keeps the next
        // request from stalling. The sleep and idle give any late result from the paused download
        // time to show. That late result must change neither the partial file nor the status.
        hold.countDown();
        hold = null;
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(tmp.length() > 0);
        assertEquals(DisplayGame.GameStatus.DOWNLOAD_PAUSE, game.getGameStatus());

        // The second start continues from the kept partial file and must finish with the full APK,
        // verified by its MD5.
        game.setGameState(new DownloadingGameState(), RuntimeEnvironment.getApplication());
        waitFor(() -> game.getGameStatus() == DisplayGame.GameStatus.INSTALL);
        assertEquals(apkMd5, DownloadingGameState.md5Of(new File(tmp.getParentFile(), "game.apk")));
    }
}
