/*
 * create reads on the calling thread and returns only when reading ends, so in real-time mode
 * stopRealTimeRead must be called from another thread, hence the volatile stopped flag.
 * pastGainIndex carries the gain predictor across frames, and create builds a fresh instance so
 * that it starts at zeros.
 */
package com.telmerex.util.soundfile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * 读取 AudioRecorder 录制的 AMR-NB 文件（"#!AMR\n" 文件头 + 逐帧存储），每读到一帧回调其偏移、帧长和增益。
 * 实时模式下边录边读：读完现有的帧后等待文件增长，直到 ProgressListener.reportProgress 返回 false 或调用了 stopRealTimeRead()。
 * 增益是相对值：取 12.2kbit/s 帧 4 个子帧的固定码本增益索引，按 AMR 的增益 MA 预测系数叠加前 4 个子帧的索引后取平均
 * （与解码后增益的对数近似成正比）；其他码率帧、静音描述帧记 0。
 */
public class CheapSoundFile {

	public interface ProgressListener {
		/** 返回 false 表示停止读取 */
		boolean reportProgress(double fractionComplete);

		void onNewFrame(int offset, int frameSize, int gain);
	}

	private static final byte[] AMR_HEADER = { '#', '!', 'A', 'M', 'R', '\n' };

	// 帧类型 0~15 的帧长（含 1 字节帧头）：8 种码率、静音描述帧，其余只有帧头
	private static final int[] FRAME_SIZES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };

	// 12.2kbit/s 帧中第 1 个子帧固定码本增益索引（5 位，高位在前）在按重要性排序的比特流中的位置，第 n 个子帧各加 n-1
	private static final int[] GAIN_BITS = { 59, 63, 67, 92, 104 };

	private static final double[] GAIN_PREDICTION = { 0.68, 0.58, 0.34, 0.19 };

	private final int[] pastGainIndex = new int[4];

	private volatile boolean stopped;

	public static CheapSoundFile create(String fileName, ProgressListener listener, boolean realTime) throws IOException {
		CheapSoundFile soundFile = new CheapSoundFile();
		soundFile.readFile(new File(fileName), listener, realTime);
		return soundFile;
	}

	public void stopRealTimeRead() {
		stopped = true;
	}

	private void readFile(File file, ProgressListener listener, boolean realTime) throws IOException {
		// 实时模式下录音器可能还没写出文件头
		while (realTime && file.length() < AMR_HEADER.length) {
			// Returning here ends before the file is opened, so create yields an instance that
			// read no frames.
			if (!waitMore(listener, 0)) {
				return;
			}
		}
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			byte[] frame = new byte[32];
			in.readFully(frame, 0, AMR_HEADER.length);
			if (!Arrays.equals(AMR_HEADER, Arrays.copyOf(frame, AMR_HEADER.length))) {
				throw new IOException("not an AMR-NB file: " + file);
			}
			long offset = AMR_HEADER.length;
			while (true) {
				long length = in.length();
				if (offset < length) {
					in.seek(offset);
					// The frame type is bits 3-6 of the header byte: 0x3C gives (0x3C >> 3) & 0x0F
					// = 7, a 32-byte frame.
					int frameSize = FRAME_SIZES[(in.read() >> 3) & 0x0F];
					// A frame that is not yet fully written is left for the next pass, with offset
					// unchanged.
					if (offset + frameSize <= length) {
						in.seek(offset);
						in.readFully(frame, 0, frameSize);
						listener.onNewFrame((int) offset, frameSize, gain(frame, frameSize));
						offset += frameSize;
						// Only file mode reports progress for each frame; real-time mode reports
						// it while waiting.
						if (!realTime && !listener.reportProgress((double) offset / length)) {
							return;
						}
						continue;
					}
				}
				if (!realTime || !waitMore(listener, (double) offset / length)) {
					return;
				}
			}
		} finally {
			in.close();
		}
	}

	private boolean waitMore(ProgressListener listener, double fractionComplete) {
		if (stopped || !listener.reportProgress(fractionComplete)) {
			return false;
		}
		try {
			Thread.sleep(20); // 一帧 20ms
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	private int gain(byte[] frame, int frameSize) {
		if (frameSize != 32) {
			return 0;
		}
		double sum = 0;
		for (int subframe = 0; subframe < 4; subframe++) {
			int index = 0;
			for (int bit : GAIN_BITS) {
				bit += subframe;
				// Stream bit b sits in byte 1 + b/8, high bit first, after the header byte: bit 59
				// is byte 8 shifted right by 4.
				index = index << 1 | (frame[1 + bit / 8] >> (7 - bit % 8)) & 1;
			}
			double g = index;
			for (int i = 0; i < 4; i++) {
				g += GAIN_PREDICTION[i] * pastGainIndex[i];
			}
			// After the shift, pastGainIndex[0] holds the latest index, which the next sum weights
			// by 0.68.
			System.arraycopy(pastGainIndex, 0, pastGainIndex, 1, 3);
			pastGainIndex[0] = index;
			sum += g;
		}
		return (int) (sum / 4);
	}
}
