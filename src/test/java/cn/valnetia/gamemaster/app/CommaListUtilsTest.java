/*
 * Checks CommaListUtils on config strings. splitInto replaces the list's contents with the
 * trimmed, non-empty comma-separated items. normalizeDashes trims each entry and turns a dash
 * range into a comma pair.
 */
package cn.valnetia.gamemaster.app;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommaListUtilsTest {

    @Test
    public void configListsDropSpacesAndEmptyItemsAndRangesBecomePairs() {
        ArrayList<String> out = new ArrayList<>(Arrays.asList("old"));
        CommaListUtils.splitInto(" com.a , ,com.b,,", out);
        assertEquals(Arrays.asList("com.a", "com.b"), out);

        // An empty string leaves the list empty, with the earlier items removed too.
        CommaListUtils.splitInto("", out);
        assertEquals(0, out.size());

        assertEquals(Arrays.asList("10,30", "545"),
                CommaListUtils.normalizeDashes(new ArrayList<>(Arrays.asList(" 10-30 ", "545"))));
    }
}
