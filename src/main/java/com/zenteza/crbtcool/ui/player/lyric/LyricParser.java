/*
 * Parses LRC-style lyric text into a time-sorted map from millisecond timestamps to lines, then
 * answers which line is playing at a given time. parser fills lyricMap and reads an optional
 * offset tag. splitLrc then builds targetMap, which holds the display lines: it breaks lines wider
 * than a pixel limit into pieces with interpolated start times. Every query adds the file offset
 * and the user offset to the music time and scans targetMap in key order, so all queries agree on
 * the current line.
 */
package com.zenteza.crbtcool.ui.player.lyric;

import android.text.TextPaint;

import com.telmerex.globalLibrary.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LyricParser {

    /**
     * Raw parsed lines keyed by start time in milliseconds; it must stay a TreeMap because
     * splitLrc casts it to call higherKey.
     */
    private final Map<Long, String> lyricMap = new TreeMap<Long, String>();
    /**
     * Lines as displayed; right after parsing this is the same object as lyricMap until splitLrc
     * replaces it.
     */
    private Map<Long, String> targetMap = new TreeMap<Long, String>();
    private String lyricStr;
    // 时间延移的值
    private int offset = 0;
    /**
     * User shift set through setOffset, added on top of the offset read from the lyric text.
     */
    private int offsetUser = 0;

    // 解析整个歌词的表达式
    private static final Pattern PATTERN_PARSER_LYRIC =
            Pattern.compile("((\\[\\d+:\\d+\\.?\\d*])+)([^\\[\\r\\n]*)");
    // 解析时间的表达式
    private static final Pattern PATTERN_PARSER_TIME =
            Pattern.compile("(\\d+):(\\d+)\\.?(\\d*)");
    /**
     * Only digits match, so a negative offset tag is ignored.
     */
    private static final Pattern PATTERN_OFFSET = Pattern.compile("\\[offset:(\\d+)]");

    public void clear() {
        if (lyricMap != null)
            lyricMap.clear();
        if (targetMap != null)
            targetMap.clear();
    }

    public List<String> getAllLyric() {
        return new ArrayList<String>(targetMap.values());
    }

    /**
     * Returns the key of the line that starts at or before the shifted time and whose next key, if
     * any, is later. Example: keys 1000, 5000 and 9000 with shifted time 6000 give 5000. A time
     * before 1000 or an empty map gives 0.
     */
    public long getBeginTime(long musicTime) {
        long lyricTime = musicTime + offset + offsetUser;

        if (!targetMap.isEmpty()) {
            List<Long> keys = new ArrayList<Long>(targetMap.keySet());

            int keysSize = keys.size();

            for (int i = 0; i < keysSize; i++) {
                if (keys.get(i) <= lyricTime) {
                    if (i + 1 == keysSize || keys.get(i + 1) >
                            lyricTime) {
                        return keys.get(i);
                    }
                }
            }
        }

        return 0;
    }

    public String getCurrentLyric(long musicTime) {
        long lyricTime = musicTime + offset + offsetUser;

        if (!targetMap.isEmpty()) {
            List<Map.Entry<Long, String>> entries =
                    new ArrayList<Map.Entry<Long, String>>(targetMap.entrySet());

            int entriesSize = entries.size();

            for (int i = 0; i < entriesSize; i++) {
                if (entries.get(i).getKey() <= lyricTime) {
                    if (i + 1 >= entriesSize || entries.get(i + 1).getKey() >
                            lyricTime) {
                        return entries.get(i).getValue();
                    }
                }
            }
        }

        return "";
    }

    /**
     * Same search as getCurrentLyric, but returns the position; before the first line it returns
     * 0, the same as for the first line itself.
     */
    public int getCurrentLyricIndex(long musicTime) {
        long lyricTime = musicTime + offset + offsetUser;

        if (!targetMap.isEmpty()) {
            List<Map.Entry<Long, String>> entries =
                    new ArrayList<Map.Entry<Long, String>>(targetMap.entrySet());

            int entriesSize = entries.size();

            for (int i = 0; i < entriesSize; i++) {
                if (entries.get(i).getKey() <= lyricTime) {
                    if (i + 1 >= entriesSize || entries.get(i + 1).getKey() >
                            lyricTime) {
                        return i;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Returns the start of the next line, or -1 when the current line is the last; keys 1000, 5000
     * and 9000 with shifted time 6000 give 9000.
     */
    public long getEndTime(long musicTime) {
        long lyricTime = musicTime + offset + offsetUser;

        if (!targetMap.isEmpty()) {
            List<Long> keys = new ArrayList<Long>(targetMap.keySet());

            int keysSize = keys.size();

            for (int i = 0; i < keysSize; i++) {
                if (keys.get(i) <= lyricTime) {
                    if (i + 1 == keysSize || keys.get(i + 1) >
                            lyricTime) {
                        return i + 1 == keysSize ? -1 : keys.get(i + 1);
                    }
                }
            }
        }

        return 0;
    }

    public int getOffset() {
        return offset + offsetUser;
    }

    public void parser(File lyricFile, TextPaint paint, int maxWidth) {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;

        try {
            fileReader = new FileReader(lyricFile);
            bufferedReader = new BufferedReader(fileReader);

            StringBuilder stringBuilder = new StringBuilder();
            String s;

            while ((s = bufferedReader.readLine()) != null) {
                stringBuilder.append(s).append("\n");
            }

            parser(stringBuilder.toString(), paint, maxWidth);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
                if (fileReader != null)
                    fileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void parser(String lyric, TextPaint paint, int maxWidth) {
        // Blank input returns before anything is cleared, so the old lyrics stay.
        if (lyric == null || lyric.trim().length() <= 0)
            return;

        lyricStr = lyric;
        lyricMap.clear();

        Matcher lrcMatcher = PATTERN_PARSER_LYRIC.matcher(lyric);
        Matcher timeMatcher;

        while (lrcMatcher.find()) {
            // Group 1 holds the whole run of time tags, so [00:10.00][00:20.00]text stores text
            // under both times.
            String time = lrcMatcher.group(1);
            String lrc = lrcMatcher.group(3);

            timeMatcher = PATTERN_PARSER_TIME.matcher(time);

            while (timeMatcher.find()) {
                // Example: [01:02.5] gives 60000 + 2000, then the fraction 5 is padded to 500, so
                // 62500 ms; [01:02.34] pads to 340. A repeated time overwrites the earlier line.
                long t = Integer.parseInt(timeMatcher.group(1)) * 60 * 1000
                        + Integer.parseInt(timeMatcher.group(2)) * 1000;

                if (timeMatcher.group(3).trim().length() > 0)
                    t += Integer.parseInt((timeMatcher.group(3).trim() + "00").substring(0, 3));

                lyricMap.put(t, lrc);
            }
        }

        targetMap = lyricMap;

        timeMatcher = PATTERN_OFFSET.matcher(lyric);

        // Only the first offset tag counts; without one, offset keeps its previous value.
        if (timeMatcher.find())
            this.offset = Integer.parseInt(timeMatcher.group(1));

        splitLrc(paint, maxWidth);
    }

    public void setOffset(int offsetUser) {
        this.offsetUser = offsetUser;
    }

    /**
     * Rebuilds targetMap from lyricMap for a pixel width. A line the splitter returns as one piece
     * is kept as is; otherwise each piece gets its own start time.
     */
    public void splitLrc(TextPaint paint, int lineMaxWidth) {
        Map<Long, String> map = new TreeMap<Long, String>();

        Set<Map.Entry<Long, String>> entrySet = lyricMap.entrySet();

        for (Map.Entry<Long, String> entry : entrySet) {
            String[] str = StringUtil.splitString(paint, entry.getValue(), lineMaxWidth);
            if (str.length == 1) {
                map.put(entry.getKey(), entry.getValue());
            } else {
                long begin = entry.getKey();
                Long next = ((TreeMap<Long, String>) lyricMap).higherKey(begin);
                // Time per character is the gap to the next line divided by the line length, or 1
                // ms for the last line. Example: 10 characters at 10000 with the next line at
                // 20000 give 1000 ms each, so pieces of 6 and 4 characters start at 10000 and
                // 16000.
                long avg = next == null ? 1 : (next - begin) / entry.getValue().length();
                for (String aStr : str) {
                    map.put(begin, aStr);
                    begin += avg * aStr.length();
                }
            }
        }

        targetMap = map;
    }
}
