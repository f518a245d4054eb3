/*
 * Checks Log as AppActivity sets it up: lines go to a file on external storage, and init maps
 * level names to log4j levels, falling back to DEBUG with a warning for an unknown name.
 */
package com.seltenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.seltenix.frame.utils.Log;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private final ActivityController<AppActivity> game = Game.launch();

    @After
    public void stop() {
        Game.stop(game);
    }

    private static String logFile() throws Exception {
        // Reads the whole log file that Log writes under the external storage root.
        return Files.readString(new File(Environment.getExternalStorageDirectory(), "com.jc.winter.gp/AndroidLog.log").toPath());
    }

    @Test
    public void launchLogsToExternalStorage() throws Exception {
        Log.i("AppActivityTest", "launched");
        assertTrue(logFile().contains("[INFO]") && logFile().contains("AppActivityTest  launched"));
    }

    @Test
    public void logLevelNames() throws Exception {
        Log.init(game.get(), "verbose");
        // verbose maps to ALL and ASSERT to FATAL.
        assertEquals(Level.ALL, Log.log.getLevel());
        Log.init(game.get(), "ASSERT");
        assertEquals(Level.FATAL, Log.log.getLevel());
        // An unknown name such as LOUD leaves the level at DEBUG and logs a warning that says so.
        Log.init(game.get(), "LOUD");
        assertEquals(Level.DEBUG, Log.log.getLevel());
        assertTrue(logFile().contains("[WARN]") && logFile().contains("defualt logLevel DEBUG"));
    }
}
