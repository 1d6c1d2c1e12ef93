/*
 * Runs the script named by -Dscript through the plugin and prints every result:
 * mvn -B test -Dtest=LockPluginExample -Dscript=example/events.script
 */
package com.pribetec.konnect.example;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockPluginExample {

    @Test
    public void runScript() throws Exception {
        String script = System.getProperty("script", "example/events.script");
        new ScriptRunner(System.out).run(Files.readAllLines(Paths.get(script)));
    }
}
