/*
 * Draws a window of lyric lines around the line playing at musicTime, highlighting that line
 * either whole or character by character as time passes. A LyricParser created in init holds the
 * lyrics. setLyric feeds it text or a file and setMusicTime advances the time; both request a
 * redraw. On the first draw with a positive content width, the parser's lines are split again to
 * that width.
 */
package com.zenteza.crbtcool.ui.player.lyric;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telmerex.globalLibrary.util.StringUtil;
import com.zenteza.crbtcool.R;

import java.io.File;
import java.util.List;

public class LyricView extends TextView {

    // alignment
    private static final int CENTER = 0;
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    // style
    private static final int STYLE_WORLD = 0;
    private static final int STYLE_LINE = 1;

    // 高亮的颜色
    private int highlightColor = 0;
    // 歌词的对齐方式
    private int alig = CENTER;
    // 画笔
    private TextPaint paint;
    // 一行的高度
    private int lineHeight;
    // 行间距
    private int lineOffset;

    // 当前的歌词的播放时间
    private int musicTime;

    // 解析歌词对象
    private LyricParser lyricParser;

    /**
     * STYLE_WORLD highlights the current line character by character; STYLE_LINE colors it all at
     * once.
     */
    private int style = STYLE_WORLD;
    /**
     * Becomes true once onDraw splits the lyrics to the laid-out width; nothing in this class sets
     * it back.
     */
    private boolean isSplitLyric = false;

    public LyricView(Context c) {
        super(c);
        highlightColor = Color.RED;
        init();
    }

    public LyricView(Context c, AttributeSet attrs) {
        super(c, attrs);
        // Attributes are read by index: 0 highlight color, 1 line spacing, 2 alignment (0 center,
        // 1 left, 2 right).
        TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.lyricView);
        highlightColor = a.getColor(0, Color.RED);
        lineOffset = a.getInt(1, 0);
        alig = a.getInt(2, CENTER);
        a.recycle();
        init();
    }

    public LyricView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.lyricView);
        highlightColor = a.getColor(0, Color.RED);
        lineOffset = a.getInt(1, 0);
        alig = a.getInt(2, CENTER);
        a.recycle();
        init();
    }

    /**
     * Starts the window about half a screen above the current line so that line sits near the
     * middle. Example: 7 visible rows and current index 10 give 7; near the top the result clamps
     * to 0.
     */
    private int getBeginIndex() {
        int lineCount = getLineSize();
        int index = lyricParser.getCurrentLyricIndex(musicTime) - lineCount / 2;

        if (index < 0)
            index = 0;

        return index;
    }

    private int getLineMaxWidth() {
        return getWidth() - getPaddingRight() - getPaddingLeft();
    }

    /**
     * Counts the whole rows that fit; 400 px of content with 40 px text rows plus 10 px spacing
     * gives 8.
     */
    private int getLineSize() {
        return (getHeight() - getPaddingBottom() - getPaddingTop()) / (lineHeight + lineOffset);
    }

    /**
     * Center alignment uses the full view width, while left and right alignment respect padding.
     */
    private int getLineX(String line) {
        int lineX = 0;
        int w = getWidth();
        switch (alig) {
            case CENTER:
                lineX = (int) ((w - StringUtil.getStringWidth(paint, line)) / 2.0f);
                break;
            case LEFT:
                lineX = getPaddingLeft();
                break;
            case RIGHT:
                lineX = (int) (w - getPaddingRight() - StringUtil.getStringWidth(paint, line));
                break;
        }
        return lineX;
    }

    private void init() {
        paint = new TextPaint();
        paint.setTextSize(getTextSize());
        paint.setAntiAlias(true);
        // Row height is measured once, from the text size at construction.
        lineHeight = (int) Math.ceil(StringUtil.getStringHeight(paint));
        lyricParser = new LyricParser();
    }

    public void clear() {
        lyricParser.clear();
    }

    public LyricParser getLyricParser() {
        return lyricParser;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int beginIndex = getBeginIndex();
        int y, lineX, charX;
        String line;
        int charCount;

//      保证只调用一次
        if (!isSplitLyric && getLineMaxWidth() > 0) {
            lyricParser.splitLrc(paint, getLineMaxWidth());
            isSplitLyric = true;
        }

        List<String> lyrics = lyricParser.getAllLyric();
        int highlightIndex = lyricParser.getCurrentLyricIndex(musicTime);
        int index;
        // If beginIndex is past the end of the list, size is negative and nothing is drawn.
        for (int i = 0, size = Math.min(getLineSize(), lyrics.size() - beginIndex);
             i < size; i++) {
            index = beginIndex + i;
            line = lyrics.get(index);
            lineX = getLineX(line);
            // y is a text baseline, so the first line's baseline is one row below the top padding.
            y = getPaddingTop() + (lineHeight + lineOffset) * (i + 1);

            if (index == highlightIndex) {
                // Any style other than the two constants leaves the current line undrawn.
                switch (style) {
                    case STYLE_LINE:
                        paint.setColor(highlightColor);
                        canvas.drawText(line, lineX, y, paint);
                        break;
                    case STYLE_WORLD:
                        if(TextUtils.isEmpty(line)) {
                            paint.setColor(highlightColor);
                            canvas.drawText(line, lineX, y, paint);
                        } else {
                            // format is milliseconds per character. Example: a line from 5000 to
                            // 9000 with 8 characters gives 500, so at shifted time 6200 characters
                            // 0 to 2 are highlighted. On the last line getEndTime returns -1, so
                            // format is negative and every character is highlighted.
                            long format = (lyricParser.getEndTime(musicTime) - lyricParser.getBeginTime(musicTime)) / line.length();
                            float[] charWidth = StringUtil.getCharacterWidth(paint, line);
                            long begin = lyricParser.getBeginTime(musicTime);
                            // 高亮的位置
                            charCount = line.length();
                            for (int j = 0; j < charCount; j++) {
                                // This compares against the same shifted time the parser uses, so
                                // the first character lights up when the line starts.
                                if (format * j + begin <=
                                        musicTime + lyricParser.getOffset()) {
                                    // 高亮
                                    paint.setColor(highlightColor);
                                } else {
                                    paint.setColor(getTextColors().getDefaultColor());
                                }
                                // Each character is drawn separately and x advances by its
                                // measured width, so the color can change mid-line.
                                canvas.drawText(line.substring(j, j + 1), lineX, y, paint);
                                charX = (int) (lineX + charWidth[j]);
                                lineX = charX;
                            }
                        }
                        break;
                }
            } else {
                paint.setColor(getTextColors().getDefaultColor());
                canvas.drawText(line, lineX, y, paint);
            }
        }
    }

    @Override
    public void setHighlightColor(int c) {
        this.highlightColor = c;
    }

    public void setLyric(File lyricFile) {
        if (lyricFile == null || !lyricFile.exists() || lyricFile.isDirectory()) {
            // 清空歌词
            clear();
        } else {
            // Passes the current content width, which may be 0 or less before layout.
            lyricParser.parser(lyricFile, paint, getLineMaxWidth());
        }

        // postInvalidate lets these setters be called from a non-UI thread.
        postInvalidate();
    }

    public void setLyric(String lyric) {
        if (TextUtils.isEmpty(lyric)) {
            // 清空歌词
            clear();
        } else {
            lyricParser.parser(lyric, paint, getLineMaxWidth());
        }

        postInvalidate();
    }

    public void setMusicTime(int musicTime) {
        this.musicTime = musicTime;
        postInvalidate();
    }

    public void setStyle(int style) {
        this.style = style;
    }
}
