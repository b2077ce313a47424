/*
 * Counts user events and accumulates durations per integer type code, and saves them to an
 * app-private file as hex produced by AesCipher. The single instance from getInstance is seeded
 * with a zeroed Entry for each declared type code. record then adds one to the count and adds the
 * given time, but only for codes already in the map. save writes every entry as a
 * "type,name,count,time" line and encrypts the whole text. load decrypts the same file and pushes
 * each parsed line through put, which replaces the in-memory values rather than adding to them, so
 * load belongs before any record calls whose results should survive.
 */
package com.soldetra.soldetra.util;

import android.content.Context;

import com.soldetra.soldetra.crypto.AesCipher;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Set;

public class AnchorStatistic {
    /**
     * Passed as the second argument to both AesCipher.encryptHex in save and AesCipher.decryptHex
     * in load, so both must keep using the same value for a saved file to be read back.
     */
    private final String TAG = "U9AnchorStatistic";
    /**
     * stay time
     */
    public static final int TYPE_STAY_MAIN_ACTIVITY = 100;
    public static final int TYPE_STAY_NETWORK_MANAGE = 101;
    public static final int TYPE_STAY_GUEST_WIFI = 102;
    public static final int TYPE_STAY_WIFI_MAP = 103;
    public static final int TYPE_STAY_BACKGROUND_TIME = 104;
    public static final int TYPE_STAY_FOREGROUND_TIME = 105;

    /**
     * WiFi use
     */
    public static final int TYPE_USE_WIFI_TEST_WEB = 200;
    public static final int TYPE_USE_WIFI_MANUAL_FIRE = 201;
    public static final int TYPE_USE_WIFI_PKU_FIRE = 202;
    public static final int TYPE_USE_WIFI_LOGOUT = 203;
    public static final int TYPE_USE_WIFI_PKU_SWITCH_MODE = 204;
    public static final int TYPE_USE_WIFI_DISCONNECT = 205;
    public static final int TYPE_USE_WIFI_CONNECT_RECOMMEND_WIFI = 206;
    public static final int TYPE_USE_WIFI_PKU_DISCONNECT_IP = 207;
    public static final int TYPE_USE_WIFI_CONNECT_OTHER_WIFI = 208;

    /**
     * top bar
     */
    public static final int TYPE_TOP_BAR_SWITCH_WIFI = 300;
    public static final int TYPE_TOP_BAR_PLUS_ICON = 301;
    public static final int TYPE_TOP_BAR_OPEN_SELFAP = 302;

    /**
     * network_manage page
     */
    public static final int TYPE_NETWORK_MANAGE_MEASURE_SPEED = 400;
    public static final int TYPE_NETWORK_MANAGE_DETAIL = 401;
    public static final int TYPE_NETWORK_MANAGE_DISCONNECT = 402;
    public static final int TYPE_NETWORK_MANAGE_FORGET = 403;
    public static final int TYPE_NETWORK_MANAGE_RENAME = 404;

    /**
     * guest_wifi page
     */
    public static final int TYPE_GUEST_WIFI_INVITE_COMMON = 500;
    public static final int TYPE_GUEST_WIFI_JOIN_COMMON = 501;
    public static final int TYPE_GUEST_WIFI_JOIN_PKU = 502;
    public static final int TYPE_GUEST_WIFI_JOIN_SELFAP = 503;

    /**
     * measure_speed page
     */
    public static final int TYPE_MEASURE_SPEED_START = 600;

    /**
     * me page
     */
    public static final int TYPE_ME_MY_WIFI_LIST = 700;
    public static final int TYPE_ME_SETTINGS = 701;
    public static final int TYPE_ME_SHARE_APK = 702;
    public static final int TYPE_ME_GUIDE_FEEDBACK = 703;
    public static final int TYPE_ME_ABOUT_US = 704;

    /**
     * connectivity
     */
    public static final int TYPE_CONNECTIVITY_OK = 800;
    public static final int TYPE_CONNECTIVITY_REDIRECT = 801;
    public static final int TYPE_CONNECTIVITY_FAIL = 802;
    public static final int TYPE_CONNECTIVITY_FAST_OK = 803;
    public static final int TYPE_CONNECTIVITY_FAST_FAIL = 804;
    public static final int TYPE_CONNECTIVITY_VPN = 805;

    /**
     * web auth
     */
    public static final int TYPE_WEB_AUTH_AUTO_PKU = 900;
    public static final int TYPE_WEB_AUTH_AUTO_WEBVIEW = 901;

    /**
     * smartWiFi
     */
    public static final int TYPE_SMART_WIFI_AUTO_CONNECT = 1000;
    public static final int TYPE_SMART_WIFI_HANDOFF = 1001;


    /**
     * save opens this name through openFileOutput, which places it in the app's files directory;
     * load rebuilds the same path from getFilesDir(), so the two always refer to one file.
     */
    private final String FILE_NAME = "anchor.sta";
    /**
     * Keyed by type code; init seeds it with the declared codes, and load may add further codes
     * found in the file, which later saves then write back out.
     */
    private final HashMap<Integer, Entry> entries = new HashMap<Integer, Entry>();
    /**
     * Created lazily by getInstance; the constructor runs at most once because that method is
     * synchronized.
     */
    private static AnchorStatistic instance = null;

    /**
     * One statistic: name is the text written to the file and shown by toString, count is the
     * number of record calls, and time is the sum of their stayTime values. A name containing a
     * comma or a newline would shift the tokens that load parses.
     */
    public class Entry {
        String name;
        int count;
        long time;
        /**
         * Zeroed entry, used only by init.
         */
        public Entry(String name) {
            this.name = name;
            this.count = 0;
            this.time = 0l;
        }
        /**
         * Entry rebuilt from saved values, used by put when load meets a code the map does not
         * hold yet.
         */
        public Entry(String name, int count, long time) {
            this.name = name;
            this.count = count;
            this.time = time;
        }
        @Override
        public String toString() {
            return name + "," + count + "," + time;
        }
    }

    private AnchorStatistic() {
        init();
    }

    /**
     * Each name equals its constant's identifier, so the saved file and toString output show
     * readable labels beside the numeric key.
     */
    private void init() {
        entries.put(TYPE_STAY_MAIN_ACTIVITY, new Entry("TYPE_STAY_MAIN_ACTIVITY"));
        entries.put(TYPE_STAY_NETWORK_MANAGE, new Entry("TYPE_STAY_NETWORK_MANAGE"));
        entries.put(TYPE_STAY_GUEST_WIFI, new Entry("TYPE_STAY_GUEST_WIFI"));
        entries.put(TYPE_STAY_WIFI_MAP, new Entry("TYPE_STAY_WIFI_MAP"));
        entries.put(TYPE_STAY_BACKGROUND_TIME, new Entry("TYPE_STAY_BACKGROUND_TIME"));
        entries.put(TYPE_STAY_FOREGROUND_TIME, new Entry("TYPE_STAY_FOREGROUND_TIME"));

        entries.put(TYPE_USE_WIFI_TEST_WEB, new Entry("TYPE_USE_WIFI_TEST_WEB"));
        entries.put(TYPE_USE_WIFI_MANUAL_FIRE, new Entry("TYPE_USE_WIFI_MANUAL_FIRE"));
        entries.put(TYPE_USE_WIFI_PKU_FIRE, new Entry("TYPE_USE_WIFI_PKU_FIRE"));
        entries.put(TYPE_USE_WIFI_LOGOUT, new Entry("TYPE_USE_WIFI_LOGOUT"));
        entries.put(TYPE_USE_WIFI_PKU_SWITCH_MODE, new Entry("TYPE_USE_WIFI_PKU_SWITCH_MODE"));
        entries.put(TYPE_USE_WIFI_DISCONNECT, new Entry("TYPE_USE_WIFI_DISCONNECT"));
        entries.put(TYPE_USE_WIFI_CONNECT_RECOMMEND_WIFI, new Entry("TYPE_USE_WIFI_CONNECT_RECOMMEND_WIFI"));
        entries.put(TYPE_USE_WIFI_PKU_DISCONNECT_IP, new Entry("TYPE_USE_WIFI_PKU_DISCONNECT_IP"));
        entries.put(TYPE_USE_WIFI_CONNECT_OTHER_WIFI, new Entry("TYPE_USE_WIFI_CONNECT_OTHER_WIFI"));

        entries.put(TYPE_TOP_BAR_SWITCH_WIFI, new Entry("TYPE_TOP_BAR_SWITCH_WIFI"));
        entries.put(TYPE_TOP_BAR_PLUS_ICON, new Entry("TYPE_TOP_BAR_PLUS_ICON"));
        entries.put(TYPE_TOP_BAR_OPEN_SELFAP, new Entry("TYPE_TOP_BAR_OPEN_SELFAP"));

        entries.put(TYPE_NETWORK_MANAGE_MEASURE_SPEED, new Entry("TYPE_NETWORK_MANAGE_MEASURE_SPEED"));
        entries.put(TYPE_NETWORK_MANAGE_DETAIL, new Entry("TYPE_NETWORK_MANAGE_DETAIL"));
        entries.put(TYPE_NETWORK_MANAGE_DISCONNECT, new Entry("TYPE_NETWORK_MANAGE_DISCONNECT"));
        entries.put(TYPE_NETWORK_MANAGE_FORGET, new Entry("TYPE_NETWORK_MANAGE_FORGET"));
        entries.put(TYPE_NETWORK_MANAGE_RENAME, new Entry("TYPE_NETWORK_MANAGE_RENAME"));

        entries.put(TYPE_GUEST_WIFI_INVITE_COMMON, new Entry("TYPE_GUEST_WIFI_INVITE_COMMON"));
        entries.put(TYPE_GUEST_WIFI_JOIN_COMMON, new Entry("TYPE_GUEST_WIFI_JOIN_COMMON"));
        entries.put(TYPE_GUEST_WIFI_JOIN_PKU, new Entry("TYPE_GUEST_WIFI_JOIN_PKU"));
        entries.put(TYPE_GUEST_WIFI_JOIN_SELFAP, new Entry("TYPE_GUEST_WIFI_JOIN_SELFAP"));

        entries.put(TYPE_MEASURE_SPEED_START, new Entry("TYPE_MEASURE_SPEED_START"));

        entries.put(TYPE_ME_MY_WIFI_LIST, new Entry("TYPE_ME_MY_WIFI_LIST"));
        entries.put(TYPE_ME_SETTINGS, new Entry("TYPE_ME_SETTINGS"));
        entries.put(TYPE_ME_SHARE_APK, new Entry("TYPE_ME_SHARE_APK"));
        entries.put(TYPE_ME_GUIDE_FEEDBACK, new Entry("TYPE_ME_GUIDE_FEEDBACK"));
        entries.put(TYPE_ME_ABOUT_US, new Entry("TYPE_ME_ABOUT_US"));

        entries.put(TYPE_CONNECTIVITY_OK, new Entry("TYPE_CONNECTIVITY_OK"));
        entries.put(TYPE_CONNECTIVITY_REDIRECT, new Entry("TYPE_CONNECTIVITY_REDIRECT"));
        entries.put(TYPE_CONNECTIVITY_FAIL, new Entry("TYPE_CONNECTIVITY_FAIL"));
        entries.put(TYPE_CONNECTIVITY_FAST_OK, new Entry("TYPE_CONNECTIVITY_FAST_OK"));
        entries.put(TYPE_CONNECTIVITY_FAST_FAIL, new Entry("TYPE_CONNECTIVITY_FAST_FAIL"));
        entries.put(TYPE_CONNECTIVITY_VPN, new Entry("TYPE_CONNECTIVITY_VPN"));

        entries.put(TYPE_WEB_AUTH_AUTO_PKU, new Entry("TYPE_WEB_AUTH_AUTO_PKU"));
        entries.put(TYPE_WEB_AUTH_AUTO_WEBVIEW, new Entry("TYPE_WEB_AUTH_AUTO_WEBVIEW"));

        entries.put(TYPE_SMART_WIFI_AUTO_CONNECT, new Entry("TYPE_SMART_WIFI_AUTO_CONNECT"));
        entries.put(TYPE_SMART_WIFI_HANDOFF, new Entry("TYPE_SMART_WIFI_HANDOFF"));
    }

    public static synchronized AnchorStatistic getInstance() {
        if (instance == null) {
            instance = new AnchorStatistic();
        }
        return instance;
    }

    /**
     * Codes missing from the map are ignored without any error. Example:
     * record(TYPE_STAY_WIFI_MAP, 3000) called twice gives count 2 and time 6000. Passing 0 still
     * counts the event but leaves time unchanged.
     */
    public void record(int type, long stayTime) {
        if (entries.containsKey(type)) {
            Entry entry = entries.get(type);
            ++entry.count;
            entry.time += stayTime;
        }
    }

    /**
     * Updates the existing Entry object in place for a known code instead of replacing it; unknown
     * codes get a new Entry. Either way the saved count and time overwrite whatever was recorded
     * so far.
     */
    private void put(int type, String name, int count, long time) {
        if (entries.containsKey(type)) {
            Entry entry = entries.get(type);
            entry.name = name;
            entry.count = count;
            entry.time = time;
        } else {
            Entry entry = new Entry(name, count, time);
            entries.put(type, entry);
        }
    }

    /**
     * MODE_PRIVATE replaces the previous file, so each save holds the full current map rather than
     * appending to it. Any exception is printed and swallowed, so callers get no signal that
     * saving failed.
     */
    public void save(Context context) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            StringBuilder builder = new StringBuilder();
            Set<Integer> keys = entries.keySet();
            // Iteration follows HashMap order, so line order in the file is unspecified; load does
            // not depend on it. Example line: "103,TYPE_STAY_WIFI_MAP,2,6000".
            for (Integer key : keys) {
                Entry entry = entries.get(key);
                builder.append(key)
                        .append(',')
                        .append(entry.toString())
                        .append('\n');
            }
            // The whole text is encrypted as one string, so load must decrypt it completely before
            // it can parse any line.
            FileUtils.writeStringToStream(fos, AesCipher.encryptHex(builder.toString(), TAG));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null read (for example, no file yet) leaves the map as init seeded it. A decryption
     * exception returns at once and also leaves the map untouched.
     */
    public void load(Context context) {
        String encryptedStr = FileUtils.readTextFile(context.getFilesDir() + "/" + FILE_NAME);
        if (encryptedStr != null) {
            String text;
            try {
                text = AesCipher.decryptHex(encryptedStr, TAG);
            } catch (Exception e) {
                return;
            }
            try {
                // String.split drops trailing empty strings, so the newline after the last entry
                // does not produce an empty line to parse.
                String[] lines = text.split("\n");
                // One try covers the whole loop, so the first malformed line (a bad number or too
                // few tokens) stops parsing there. Lines before it have already been applied
                // through put.
                for (String line : lines) {
                    String[] tokens = line.split(",");
                    int type = Integer.parseInt(tokens[0]);
                    String name = tokens[1];
                    int count = Integer.parseInt(tokens[2]);
                    long time = Long.parseLong(tokens[3]);
                    put(type, name, count, time);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Debug text with one line per entry; stayTime is the integer average time/count. Example:
     * count 2 and time 6001 print stayTime=3000, while count 0 prints 0 to avoid dividing by zero.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        Set<Integer> keys = entries.keySet();
        for (Integer key : keys) {
            Entry entry = entries.get(key);
            builder.append('[')
                    .append(entry.name)
                    .append("]:\t\tcount=")
                    .append(entry.count)
                    .append(",\t\ttime=")
                    .append(entry.time)
                    .append(",\t\tstayTime=");
            if (entry.count > 0) {
                builder.append(entry.time / entry.count);
            } else {
                builder.append('0');
            }
            builder.append('\n');
        }
        return builder.toString();
    }

}
