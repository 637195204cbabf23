/*
 * Records microphone audio as AMR-NB into a temp file under the cache directory's voiceSearch
 * folder. While it records, a background thread reads the growing file through CheapSoundFile and
 * passes each decoded frame to the FrameListener. Call beginRecording to start, then
 * stopRecording, or getRecordFile, which stops first if needed. isRecording is static, so one
 * recording runs at a time across all instances, and clearing it also ends the reader thread.
 */
package com.telmerex.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import com.telmerex.util.soundfile.CheapSoundFile;

import java.io.File;
import java.io.IOException;

/**
 * 音频录制工具类
 * 
 */
public class AudioRecorder {
	MediaRecorder mMediaRecorder;
	/**
	 * Only logged. The output format and encoder are always AMR_NB.
	 */
	public int audioFormat;
	File myRecAudioFile;
	File myRecAudioDir;
	CheapSoundFile mCheapSoundFile;
	public Context context;
	private FrameListener mFrameListener;
	public AudioRecorder(Context context, int audioFormat, FrameListener mFrameListener) {
		this.context = context;
		this.audioFormat = audioFormat;
		this.mFrameListener = mFrameListener;
	}

	public static boolean isRecording = false;
	/**
	 * 开始录音
	 * 
	 * @return 0 开始录音成功；1 已在录音；2 录音失败
	 */
	public int beginRecording() {
		// Stays 1 when a recording is already running, so the method then returns "already
		// recording".
		int returnCode = 1;
		try {
			Log.d("//", "//// recording. beginRecording isRecording:"+isRecording);
			if(!isRecording){
			isRecording = true;
			// 存放录音文件的目录对象
			myRecAudioDir = new File(context.getCacheDir()+"/voiceSearch/");
			if (!myRecAudioDir.exists())
				myRecAudioDir.mkdirs();// 创建目录

			// The temp file only supplies a unique path. It is deleted at once so MediaRecorder
			// writes the file fresh.
			myRecAudioFile = File.createTempFile("IMUSIC_", ".amr",
					myRecAudioDir);
			if (myRecAudioFile.exists()) {
				myRecAudioFile.delete();
			}

			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			mMediaRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			
			Log.d("//", "// audioFormat:"+audioFormat);
			
			mMediaRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());

			// 开始录音
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			// The reader runs off the calling thread because CheapSoundFile.create with the
			// real-time flag keeps reading the file as it grows.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						mCheapSoundFile = CheapSoundFile.create(myRecAudioFile
								.getAbsolutePath(), new CheapSoundFile.ProgressListener() {
							public boolean reportProgress(double fractionComplete) {
								// Returning false stops the reader. This happens once
								// stopRecording clears the flag or releases the recorder.
								if(isRecording && mMediaRecorder!=null){
									return true;
								}else{
									isRecording = false;
									
								}
								return false;
							}

							@Override
							public void onNewFrame(int frameIndex, int i, int j) {
								if (mFrameListener != null) {
									mFrameListener.onFrame(frameIndex, i, j);
								}
							}
						},true);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
			
			returnCode = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isRecording = false;
			return 2;
		}
		return returnCode;
	}

	/**
	 * 获取录音文件
	 * 
	 * @return
	 */
	public File getRecordFile() {
		// A recorder that is still live is stopped first, so the returned file is finalized.
		if(mMediaRecorder != null){
			stopRecording();
		}
		return myRecAudioFile;
	}

	/**
	 * 停止录音
	 */
	public void stopRecording() {
		// Cleared first so the reader thread's progress check ends its loop.
		isRecording = false;
		Log.d("//", "//// stopRecording");
		if (myRecAudioFile != null) {
			if(mMediaRecorder != null){
				try {
					// MediaRecorder.stop throws when nothing usable was recorded. The finally
					// block still resets and releases the recorder.
					mMediaRecorder.stop();
				} catch (RuntimeException e) {
					e.printStackTrace();
				} finally {
					if(mMediaRecorder!=null){
						mMediaRecorder.reset();
						mMediaRecorder.release();
					}
				}
				mMediaRecorder = null;
			}
		}
		if(mCheapSoundFile != null){
			mCheapSoundFile.stopRealTimeRead();
			mCheapSoundFile = null;
		}
	}
	/**
	 * Receives each frame as the reader decodes it, on the reader thread rather than the caller's
	 * thread.
	 */
	public interface FrameListener{
		public void onFrame(int frameIndex, int i, int j);
	}
}
