/*
 * Shared setup for the radio tests. Before each test, the station list goes into a system
 * property, the cached device configuration is cleared and the host is prepared. After each test,
 * every provided service is destroyed and the configuration file is removed. Tests add a
 * configuration with writeConfig, start services with provideService and open the main screen with
 * launch(), which polls through waitFor.
 */
package com.bravimex.fmradio;

import android.app.Application;
import android.app.Service;

import com.bravimex.fmradio.example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs each test on an MTK phone with a headset plugged in and the stand-in tuner's stations
 * 88.1, 95.0 and 103.5 (with RDS) on air; a test may write a device configuration file first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioTestBase {
    /**
     * Entries are separated by semicolons. Each is a frequency, optionally followed by a name and
     * a radio text, all separated by bars.
     */
    protected static final String STATIONS = "88.1|ROCK FM|Hits all day;95.0;103.5|NEWS|Headlines";
    protected static final File CONFIG = new File("/etc/apps/ApeFMRadio/config.xml");

    protected Application app;
    protected FmRadioService service;
    protected FmMainActivity activity;
    protected ActivityController<FmMainActivity> controller;
    private final List<Service> services = new ArrayList<Service>();

    @Before
    public void setUpHost() throws Exception {
        System.setProperty("fm.stations", STATIONS);
        // Clearing FmUtils' cached configuration first means nothing parsed in an earlier test
        // carries over.
        resetConfig();
        app = RuntimeEnvironment.getApplication();
        Host.prepare("mt6765");
    }

    /**
     * Creates the service for binding; it is destroyed after the test, so that no radio of an
     * earlier test keeps running.
     */
    protected <T extends Service> T provideService(Class<T> serviceClass) {
        T service = Host.provideService(serviceClass);
        services.add(service);
        return service;
    }

    /**
     * Starts the main screen as the launcher does, with the radio service bound, and waits for
     * the radio to come on.
     */
    protected void launch() {
        service = provideService(FmRadioService.class);
        controller = Host.launch(FmMainActivity.class);
        activity = controller.get();
        waitFor(() -> service.isPowerOn());
    }

    @After
    public void tearDownHost() throws Exception {
        for (Service service : services) {
            service.onDestroy();
        }
        // The file is deleted before the cache is cleared, so the next read finds no
        // configuration.
        Files.deleteIfExists(CONFIG.toPath());
        resetConfig();
    }

    /**
     * Writes the device configuration file; bools are name/value pairs.
     */
    protected static void writeConfig(String brand, String... bools) throws Exception {
        // For writeConfig("x", "a", "true") the file reads <config brand="x"><bool
        // name="a">true</bool></config>. An odd number of bools makes the last bools[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        StringBuilder xml = new StringBuilder("<config brand=\"" + brand + "\">");
        for (int i = 0; i < bools.length; i += 2) {
            xml.append("<bool name=\"").append(bools[i]).append("\">").append(bools[i + 1])
                    .append("</bool>");
        }
        // mkdirs creates the parent directories the first time a file is written.
        CONFIG.getParentFile().mkdirs();
        Files.write(CONFIG.toPath(), xml.append("</config>").toString().getBytes());
        // The cache is cleared after writing, so the next FmUtils call parses the new file.
        resetConfig();
    }

    private static void resetConfig() throws Exception {
        Field config = FmUtils.class.getDeclaredField("config");
        config.setAccessible(true);
        // Setting the private static field to null by reflection makes FmUtils read its
        // configuration again on next use.
        config.set(null, null);
    }

    /**
     * Lets the worker threads finish and runs what they posted, for at most the given time.
     */
    protected static void waitFor(java.util.function.BooleanSupplier done) {
        // Five seconds bounds every wait, so a condition that never holds ends the wait after that
        // time and the caller's own assertion then fails.
        Host.waitFor(done, 5000);
    }
}
