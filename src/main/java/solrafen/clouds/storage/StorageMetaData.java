package solrafen.clouds.storage;

import solrafen.frameworks.io.StatTimes;

import java.util.HashMap;
import java.util.Map;

/**
 * File time stamps kept as object metadata: one key per time stamp, the value in ms since the
 * epoch as a decimal string.
 */
public class StorageMetaData {

    public enum StdTimeStamps {
        ATIME("solrafen.atime"), MTIME("solrafen.mtime"), CTIME("solrafen.ctime");

        private final String mKey;

        StdTimeStamps(String pKey) {
            mKey = pKey;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * @param pTimes    the time stamps, may be null
     * @param pMetaData the other metadata, may be null
     * @return a new map with pMetaData and the known time stamps
     */
    public static Map<String, Object> toMetaData(StatTimes pTimes, Map<String, ?> pMetaData) {
        Map<String, Object> result = new HashMap<>();
        if (pMetaData != null) {
            result.putAll(pMetaData);
        }
        if (pTimes != null) {
            put(result, StdTimeStamps.ATIME, pTimes.getAccessTime());
            put(result, StdTimeStamps.MTIME, pTimes.getModifyTime());
            put(result, StdTimeStamps.CTIME, pTimes.getChangeTime());
        }
        return result;
    }

    private static void put(Map<String, Object> pMap, StdTimeStamps pStamp, Long pTime) {
        if (pTime != null) {
            pMap.put(pStamp.getKey(), String.valueOf(pTime));
        }
    }

    /**
     * Keys match in any case, since servers may change it.
     *
     * @return the time stamps found in pMetaData, or null when it holds none
     */
    public static StatTimes fromMetaData(Map<String, ?> pMetaData) {
        if (pMetaData == null) {
            return null;
        }
        Long[] times = new Long[StdTimeStamps.values().length];
        boolean found = false;
        for (Map.Entry<String, ?> e : pMetaData.entrySet()) {
            for (StdTimeStamps stamp : StdTimeStamps.values()) {
                if (stamp.getKey().equalsIgnoreCase(e.getKey()) && e.getValue() != null) {
                    try {
                        times[stamp.ordinal()] = Long.valueOf(e.getValue().toString().trim());
                        found = true;
                    } catch (NumberFormatException ex) {
                        // not a time stamp of ours: ignored
                    }
                }
            }
        }
        return found ? new StatTimes(times[0], times[1], times[2]) : null;
    }
}
