/*
 * Feeds CheapSoundFile a hand-built AMR file that grows while it is being read. The test checks
 * the offset, size and gain reported for each frame, and that reading stops once the listener
 * returns false. A second test checks that the recording panel's start and stop toggle both its
 * own flag and AudioRecorder's static flag.
 */
package com.telmerex.util.soundfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telmerex.util.AudioRecorder;
import com.telmerex.view.VoiceRecordContainerView;
import com.zenteza.crbtcool.ui.ImusicApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CheapSoundFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 12.2kbit/s 帧（帧头 0x3C），4 个子帧的固定码本增益索引都为 gainIndex */
    private static byte[] mr122Frame(int gainIndex) {
        // A frame is 32 bytes: one header byte followed by a 31-byte payload, so payload bit n
        // lives in frame byte 1 + n / 8.
        byte[] frame = new byte[32];
        frame[0] = 0x3C;
        // These are the payload bit positions of the five gain-index bits, most significant first.
        // For subframe s, each position is shifted to bits[i] + s.
        int[] bits = { 59, 63, 67, 92, 104 };
        for (int subframe = 0; subframe < 4; subframe++) {
            for (int i = 0; i < 5; i++) {
                // Loop step i takes bit 4 - i of gainIndex, so bits go most significant first.
                // Index 31 sets all five bits in each subframe, and index 0 sets none.
                if ((gainIndex >> (4 - i) & 1) != 0) {
                    int bit = bits[i] + subframe;
                    // Bits are numbered most significant first within each byte. For example, bit
                    // 59 lands in frame[1 + 7] = frame[8] with mask 1 << (7 - 3) = 0x10.
                    frame[1 + bit / 8] |= 1 << (7 - bit % 8);
                }
            }
        }
        return frame;
    }

    private static void append(File file, byte[]... parts) throws IOException {
        // Opened in append mode, so every call grows the file rather than replacing it.
        FileOutputStream out = new FileOutputStream(file, true);
        for (byte[] part : parts) {
            out.write(part);
        }
        out.close();
    }

    /** 与 AudioRecorder 一样边录边读：文件增长时继续报告新帧，录音结束（reportProgress 返回 false）时停止 */
    @Test
    public void readsFramesOfGrowingAmrRecording() throws Exception {
        final File file = tmp.newFile("IMUSIC_1.amr");
        // The file holds the 6-byte "#!AMR\n" header, one full frame at offset 6, then a lone 0x7C
        // byte that the reader reports as a one-byte frame at offset 38.
        append(file, "#!AMR\n".getBytes("US-ASCII"), mr122Frame(0), new byte[] { 0x7C });
        final List<int[]> frames = new ArrayList<int[]>();

        CheapSoundFile.create(file.getPath(), new CheapSoundFile.ProgressListener() {
            public boolean reportProgress(double fractionComplete) {
                // Once two frames have been reported, two more full frames are appended, mimicking
                // a recorder that is still writing.
                if (frames.size() == 2) {
                    try {
                        append(file, mr122Frame(31), mr122Frame(31));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
                // Returning false after four frames is what ends the read; without it the reader
                // would keep waiting for growth.
                return frames.size() < 4;
            }

            public void onNewFrame(int offset, int frameSize, int gain) {
                frames.add(new int[] { offset, frameSize, gain });
            }
        }, true);

        assertEquals(4, frames.size());
        // The offsets follow from the layout: header 6, first frame 6 to 37, one-byte frame at 38,
        // and the first appended frame at 38 + 1 = 39.
        assertArrayEquals(new int[] { 6, 32, 0 }, frames.get(0));
        assertArrayEquals(new int[] { 38, 1, 0 }, frames.get(1));
        assertArrayEquals(new int[] { 39, 32 }, new int[] { frames.get(2)[0], frames.get(2)[1] });
        // Gains from the appended frames are only required to be at least 31 and rising, not an
        // exact value.
        assertTrue(frames.get(2)[2] >= 31 && frames.get(3)[2] > frames.get(2)[2]);
    }

    /** 录音面板：开始录音后 stopRecord 结束录音（AudioRecorder 停下） */
    @Test
    @Config(application = ImusicApplication.class)
    public void recorderPanelStopsRecording() {
        VoiceRecordContainerView panel = new VoiceRecordContainerView(RuntimeEnvironment.getApplication());
        panel.startRecord();
        assertTrue(panel.isRecording() && AudioRecorder.isRecording);

        panel.stopRecord();
        assertFalse(panel.isRecording() || AudioRecorder.isRecording);
    }
}
