/*
 * Loads the game catalogue from the stub server through the DisplayGameListManager singleton and
 * checks lookups and searches on it. It also checks that a fetch started after reset() still
 * reaches its callback. Network answers arrive as posts to the paused main looper, so each test
 * idles the looper with idleUntil until the manager's state or a callback flag changes.
 */
package cn.valnetia.gamemaster.data;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.valnetia.gamemaster.AppProcessRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The game catalogue comes from the replacement server and search finds a game by its label and
 * by a keyword.
 */
@RunWith(AppProcessRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DisplayGameCatalogueTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void catalogueLoadsAndSearchFindsByLabelAndKeyword() throws Exception {
        DisplayGameListManager manager = DisplayGameListManager.getInstance();
        manager.requestGameList(RuntimeEnvironment.getApplication());
        // The request is asynchronous and the state stays REQUESTING until the result is posted,
        // so the loop waits for it to change before SUCCESS is checked.
        idleUntil(() -> manager.getRequestState() != DisplayGameListManager.RequestState.REQUESTING);
        assertEquals(DisplayGameListManager.RequestState.SUCCESS, manager.getRequestState());
        // Overseas flavour: 0x201 is listed, a domestic-only game (0x100) is not.
        assertNotNull(manager.findGame("com.stubgames.moonforge"));
        assertNull(manager.findGame("com.stubgames.riverkart"));

        // packages() turns the results into package names so that whole result lists can be
        // compared, order included.
        assertEquals(Arrays.asList("com.stubgames.moonforge"), packages(manager.searchGames("MOON")));
        assertEquals(Arrays.asList("com.stubgames.starfall"), packages(manager.searchGames("xlz")));
        assertTrue(manager.searchGames("no-such-game").isEmpty());
    }

    /** Leaving the games screen resets the manager while its fetch runs; the next fetch still answers. */
    @Test
    public void portalFetchAnswersAfterResetDuringAFetch() throws Exception {
        // The first fetch is left running with a plain callback while reset() clears the manager,
        // which puts the reset in the middle of a fetch.
        DisplayGameListManager.getInstance().fetchPortalData(RuntimeEnvironment.getApplication(),
                new DisplayGameListManager.GameListCallback());
        DisplayGameListManager.getInstance().reset();
        // A one-element array lets the anonymous callback set the flag, because captured locals
        // must be effectively final.
        final boolean[] answered = {false};
        DisplayGameListManager.getInstance().fetchPortalData(RuntimeEnvironment.getApplication(),
                new DisplayGameListManager.GameListCallback() {
                    @Override
                    protected void onReady() {
                        answered[0] = true;
                    }
                });
        // If onReady never runs, idleUntil gives up after 20 s and the assert below fails.
        idleUntil(() -> answered[0]);
        assertTrue(answered[0]);
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Does not assert on its own; callers check the condition after it returns.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Keeps the order of searchGames' results, so the equality checks also fix that order.
     */
    private static List<String> packages(List<DisplayGame> games) {
        List<String> result = new ArrayList<>();
        for (DisplayGame game : games) {
            result.add(game.getPackageName());
        }
        return result;
    }
}
