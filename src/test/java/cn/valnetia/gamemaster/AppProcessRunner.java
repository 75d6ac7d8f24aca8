/*
 * Runs tests under Robolectric with a sandbox for each test method, by making each method's class
 * loader configuration unique; every other setting comes from the stock runner.
 */
package cn.valnetia.gamemaster;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The host's part of "one app start, one process": Robolectric runs every test of the same configuration in one
 * sandbox (class loader), so the app's static state (ConfigManager, AppInitializer, the IPC ends ...) would carry
 * over from one test's AppMain to the next, where Android starts each in a new process. This runner gives each test
 * method a sandbox of its own, keyed by a name that is never loaded.
 */
public class AppProcessRunner extends RobolectricTestRunner {

    public AppProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Copies the stock configuration and adds one entry made of the test class and method
        // names, for example process.x.FooTest.start, so no two methods of any class end up with
        // the same configuration.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedClass("process." + getTestClass().getName() + "." + method.getName())
                .build();
    }
}
