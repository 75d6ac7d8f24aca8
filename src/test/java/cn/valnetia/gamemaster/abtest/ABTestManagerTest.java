/*
 * Checks that ABTestManager.init recovers from a zero-length stored config file by choosing scheme
 * a or b.
 */
package cn.valnetia.gamemaster.abtest;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ABTestManagerTest {

    /** A save cut short leaves an empty config file; the next start picks a scheme anew. */
    @Test
    public void emptyStoredConfigIsReplacedAtInit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Opening and closing the stream at once leaves an empty ab_test_config file in the app's
        // files directory, as a save cut short would.
        new FileOutputStream(new File(context.getFilesDir(), "ab_test_config")).close();
        ABTestManager.init(context, "1", null);
        // Either scheme passes; the test asserts only that one of the two was picked, not which
        // one.
        assertTrue(ABTestManager.getScheme().equals("a") || ABTestManager.getScheme().equals("b"));
    }
}
