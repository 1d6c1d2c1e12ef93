/*
 * Carries a device status snapshot: battery level, battery health, firmware version, time to open
 * and rssi. In JSON the two battery values sit in arrays under "batteryLevels" and
 * "batteryHealth", while the other three are plain keys. Its public Keys class exposes these key
 * names outside the package.
 */
package com.pribetec.konnect.events.Data;

import com.pribetec.konnect.events.IEventData;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class StatusUpdateEventData implements IEventData {

    public int batteryLevel;
    public int batteryHealth;
    public String firmwareVersion;
    public long timeToOpen;
    public int rssi;

    public StatusUpdateEventData(int batteryLevel, int batteryHealth, String firmwareVersion, long timeToOpen, int rssi) {

        this.batteryLevel = batteryLevel;
        this.batteryHealth = batteryHealth;
        this.firmwareVersion = firmwareVersion;
        this.timeToOpen = timeToOpen;
        this.rssi = rssi;

    }

    public StatusUpdateEventData(JsonObject source) {

        firmwareVersion = source.getString(Keys.firmwareVersion, null);
        // timeToOpen is read through getInt and widened to long.
        timeToOpen = source.getInt(Keys.timeToOpen, 0);
        rssi = source.getInt(Keys.rssi, 0);

        JsonArray batteryLevels = source.get(Keys.batteryLevels).asArray();

        // Only element 0 of each battery array is read, so both arrays must be present and
        // non-empty.
        batteryLevel = batteryLevels.get(0).asInt();

        JsonArray batteryHealth = source.get(Keys.batteryHealth).asArray();

        this.batteryHealth = batteryHealth.get(0).asInt();

    }

    @Override
    public JsonObject toJSON() {

        JsonObject json = new JsonObject();

        json.add(Keys.firmwareVersion, firmwareVersion);
        json.add(Keys.timeToOpen, timeToOpen);
        json.add(Keys.rssi, rssi);

        JsonArray batteryLevelsNode = new JsonArray();

        // Each battery value is written twice; for example, a level of 80 gives [80,80]. The
        // reader takes element 0, so 80 comes back.
        batteryLevelsNode.add(batteryLevel);
        batteryLevelsNode.add(batteryLevel);

        json.add(Keys.batteryLevels, batteryLevelsNode);

        JsonArray batteryHealthNode = new JsonArray();

        batteryHealthNode.add(batteryHealth);
        batteryHealthNode.add(batteryHealth);

        json.add(Keys.batteryHealth, batteryHealthNode);

        return json;
    }

    public static class Keys {

        public static String batteryLevels = "batteryLevels";
        public static String batteryHealth = "batteryHealth";
        public static String firmwareVersion = "firmwareVersion";
        public static String timeToOpen = "timeToOpen";
        public static String rssi = "rssi";

    }

}
