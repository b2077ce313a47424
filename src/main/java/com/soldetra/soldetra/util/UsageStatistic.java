/*
 * Keeps static action counters whose indexes match the labels array, plus restart timestamps, in
 * statistic.txt under MyBaseFragmentActivity.dataDir, encrypted with AesCipher. update bumps a
 * counter. save writes a line of counts, a blank line and, for type 1, a "restart:" line listing
 * recent restart times. load restores the counts, rebuilds restartTimes and turns enabled on only
 * when that restart line holds fewer than three timestamps and the newest is at most 10 seconds
 * old.
 */
package com.soldetra.soldetra.util;

import com.soldetra.soldetra.crypto.AesCipher;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class UsageStatistic {

    //                                             0      1      2      3      4      5      6      7      8      9     10     11
    public static final String[] labels = { "开关WiFi", "连接AP", "删除配置", "网页认证", "自动连接", "分享网页安装包", "分享自带安装包", "传文件", "分享流量", "改头像", "改昵称", "改密码"};
    /**
     * Holds one counter per label at the same index; its length is taken from labels, so both
     * always match.
     */
    public static final int[] counts = new int[labels.length];
    /**
     * Reset to false by every load that decrypts successfully; set to true only by load's restart
     * check or by an outside setEnabled call.
     */
    private static boolean enabled = false;
    /**
     * Filled by load from the file's restart line and read by save when type is 1.
     */
    private static ArrayList<Long> restartTimes = new ArrayList<Long>();

    public static void update(int index) {
        // Out-of-range indexes are ignored rather than throwing.
        if (index >= counts.length || index < 0) {
            return;
        }
        ++counts[index];
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static synchronized void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * @param type 0:普通保存 1:重启后保存
     */
    public static void save(int type) {
        FileUtils.ensureDirectory(MyBaseFragmentActivity.dataDir);
        String file = MyBaseFragmentActivity.dataDir + "statistic.txt";
        try {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < counts.length; ++i) {
                builder.append(counts[i])
                        .append(' ');
            }
            builder.append('\n').append('\n');
            // Any type other than 1 writes no restart line. The text then splits to a single line,
            // so the next load leaves enabled false.
            switch (type) {
                case 1:
                    builder.append("restart:");
                    long now = System.currentTimeMillis();
                    if (!restartTimes.isEmpty()) {
                        for (int i = 0; i < restartTimes.size(); i++) {
                            // Keeps only the loaded restart times within 10000 ms of now, then
                            // appends now. Example: restartTimes [now-12000, now-4000] writes
                            // "restart:<now-4000> <now>".
                            if (now - restartTimes.get(i) <= 10000L) {
                                builder.append(restartTimes.get(i) + " ");
                            }
                        }
                    }
                    builder.append(now).append('\n');
                    break;
            }
            FileUtils.writeTextFile(file, AesCipher.encryptHex(builder.toString(), "U9Statistic"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void load() {
        FileUtils.ensureDirectory(MyBaseFragmentActivity.dataDir);
        String file = MyBaseFragmentActivity.dataDir + "statistic.txt";
        String encryptedStr = FileUtils.readTextFile(file);
        if (encryptedStr != null) {
            String text;
            try {
                text = AesCipher.decryptHex(encryptedStr, "U9Statistic");
            } catch (Exception e) {
                return;
            }
            try {
                String[] lines = text.split("\n");
                // first line: use times
                String[] tokens = lines[0].split(" ");
                // The trailing space after the last count yields no extra token, because split
                // drops trailing empty strings, so a file matching the current labels gives
                // exactly counts.length tokens. Any other token count resets every counter to 0
                // instead of loading it.
                if (tokens.length == counts.length) {
                    for (int i = 0; i < counts.length; ++i) {
                        counts[i] = Integer.parseInt(tokens[i]);
                    }
                } else {
                    Arrays.fill(counts, 0);
                }
                // third line: restart flag
                setEnabled(false);
                if (lines.length >= 3 && lines[2].startsWith("restart:")) {
                    String[] restartTokens = lines[2].substring("restart:".length()).split(" ");
                    restartTimes.clear();
                    for (int i = 0; i < restartTokens.length; i++) {
                        restartTimes.add(Long.parseLong(restartTokens[i]));
                    }
                    long now = System.currentTimeMillis();
                    // Example: a line "restart:1000 5000" loaded at time 9000 gives two entries,
                    // and 9000-5000=4000 is at most 10000, so enabled becomes true. Three or more
                    // entries keep it false whatever their age.
                    if (restartTimes.size() < 3 && (now - restartTimes.get(restartTimes.size() - 1)) <= 10000L) {
                        setEnabled(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
