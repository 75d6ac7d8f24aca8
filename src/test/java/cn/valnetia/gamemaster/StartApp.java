/*
 * Starts the app by hand as a single test that reads all its input from system properties. A stub
 * server starts once before the test. The test then sets up the host: VPN consent, the service
 * binder, an optional earlier start and the installed games. It opens the launcher or a chosen
 * intent, lets it settle, and plays each scripted step with a screenshot after it.
 */
package cn.valnetia.gamemaster;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;

import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;

/**
 * The README's start command (not part of the normal test run):
 * <pre>mvn -B test -Dtest=StartApp [-Dstart.activity=cn.valnetia.gamemaster.ui.ActivityX [-Dstart.extras=key=value,...]
 * [-Dstart.data=URI]] [-Dstart.later=true] [-Dstart.games=package=label,...]
 * [-Dstart.steps="tap:id;tap:id#2;text:title;type:id=text;code:id=phone;hold:id;show:id;back;wait:500"]</pre>
 * Starts the replacement server, boots the manifest's application, registers GameVpnService's binder, starts the
 * launcher (or the given activity) as Android would, runs its looper and clock, plays the steps in turn and writes a
 * PNG of each screen it reaches (and of each activity when it first shows) to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnServiceBuilder.class)
public class StartApp {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before the test; the value start returns is printed so it can be found in the
        // build output.
        System.out.println("server: " + StubServer.start(0));
    }

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver(new File("target/screens"));
        // The system VPN consent is the host's part: it counts as given.
        ShadowVpnService.setPrepareResult(null);
        AppDriver.registerVpnService();
        // Boolean.getBoolean is true only when the property holds the text true, in any case;
        // unset or any other value skips this.
        if (Boolean.getBoolean("start.later")) {
            AppDriver.givenEarlierStart();
        }
        // Games on the device before the start (user apps): package=label pairs separated by ','.
        int uid = 10123;
        // An unset property splits into one empty string, which the contains check skips along
        // with any entry that has no '='.
        for (String pair : System.getProperty("start.games", "").split(",")) {
            if (pair.contains("=")) {
                PackageInfo info = new PackageInfo();
                // Splitting at the first '=' lets a label itself contain '='.
                info.packageName = pair.substring(0, pair.indexOf('='));
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = info.packageName;
                info.applicationInfo.nonLocalizedLabel = pair.substring(pair.indexOf('=') + 1);
                info.applicationInfo.uid = uid++;
                // Installing through the shadow package manager puts the package in place before
                // the app starts, so the app can find it when it lists installed apps.
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            }
        }
        String activity = System.getProperty("start.activity", "");
        if (activity.isEmpty()) {
            driver.startLauncher();
        } else {
            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), activity);
            // String extras as key=value pairs separated by ','; the intent's data as a URI.
            for (String pair : System.getProperty("start.extras", "").split(",")) {
                if (pair.contains("=")) {
                    // Split the same way as the games; every extra is put as a String.
                    intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
            if (!System.getProperty("start.data", "").isEmpty()) {
                intent.setData(android.net.Uri.parse(System.getProperty("start.data")));
            }
            driver.start(intent);
        }
        // Lets the start play out for 3000 ms before the first screenshot is taken.
        driver.run(3000);
        driver.screenshot("start");
        String steps = System.getProperty("start.steps", "");
        int n = 0;
        // Steps split on ';' and are trimmed. Blank entries, such as one after a trailing ';', use
        // no number, so the screenshots stay step1, step2 and so on for real steps only.
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            driver.step(step.trim());
            driver.run(1000);
            driver.screenshot("step" + (++n));
        }
        System.out.println("in front: " + driver.current());
    }
}
