package com.pribetec.konnect.plugins;

import com.pribetec.konnect.example.ScriptRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;

/** Drives the plugin through the example's script runner and reads back what each call received. */
public abstract class PluginScript {
    protected static final String KEY = "00112233445566778899aabbccddeeff";
    protected ScriptRunner runner;
    private int calls;

    @Before
    public void startHost() throws Exception {
        runner = new ScriptRunner(new PrintStream(OutputStream.nullOutputStream()));
    }

    /** Runs the lines and returns the call number of the last call among them. */
    protected int run(String... lines) throws Exception {
        for (String line : lines) {
            runner.step(line);
            if (line.startsWith("call ")) {
                calls++;
            }
        }
        return calls;
    }

    /** Puts the locks in range and scans once, so the plugin knows them. */
    protected int scan(String... locks) throws Exception {
        run(locks);
        return run("call startScan [2]", "permission grant", "wait 3");
    }

    /** Every result that call received, as "STATUS keep=bool message". */
    protected List<String> results(int call) {
        List<String> results = new ArrayList<>();
        String prefix = "#" + call + " ";
        for (String line : runner.output) {
            if (line.startsWith(prefix)) {
                results.add(line.substring(prefix.length()).split(" ", 2)[1]);
            }
        }
        return results;
    }

    protected String last(int call) {
        List<String> results = results(call);
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    /** The data of each {type, data} result of that type the call received. */
    protected List<JSONObject> typed(int call, String type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String result : results(call)) {
            String message = result.split(" ", 3)[2];
            if (message.startsWith("{") && type.equals(new JSONObject(message).optString("type"))) {
                found.add(new JSONObject(message).getJSONObject("data"));
            }
        }
        return found;
    }

    protected JSONObject getEvents() throws Exception {
        String result = last(run("call getEvents"));
        return new JSONObject(result.split(" ", 3)[2]);
    }

    protected List<JSONObject> events(String type) throws Exception {
        JSONArray events = getEvents().getJSONArray("events");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            if (type == null || type.equals(events.getJSONObject(i).getString("type"))) {
                found.add(events.getJSONObject(i));
            }
        }
        return found;
    }

    protected static String lock(String name, int address, String firmware, String extra) {
        return String.format("lock {\"name\": \"%s\", \"address\": \"00:11:22:33:44:%02X\", \"firmware\": \"%s\", \"key\": \"%s\"%s}",
                name, address, firmware, KEY, extra);
    }

    protected static String open(long lockId, String extra) {
        return String.format("call openLock [{\"lockId\": %d, \"doorId\": 3, \"userId\": 42, \"key\": \"%s\"%s}]", lockId, KEY, extra);
    }
}
