/*
 * Draws a recording dial and drives a timed voice recording from it. MainView stacks three child
 * layers over a scaled background image: a TimeElapseView pie that sweeps 310 degrees over ten
 * seconds, a VoiceVolumeView wedge whose radius follows the static voiceRate, and a centred
 * RecordStateButton image. A click starts or ends recording; startRecord starts the DrawController
 * refresh thread, the timer, the button and an AudioRecorder whose frame callback updates
 * voiceRate. MainView.tick polls the children's currentState fields to call onError or endRecord,
 * and listener callbacks are posted through runOnUIThread.
 */
package com.telmerex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.telmerex.imusic.util.EventHelper;
import com.telmerex.util.AudioRecorder;
import com.telmerex.util.DeviceUtil;
import com.telmerex.util.NetUnits;
import com.telmerex.util.ViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音表盘视图
 * 
 */
public class VoiceRecordDialView extends ViewControllable {
	/**
	 * Built in init around mainView; its invalidate and refresh-thread calls are how the dial gets
	 * redrawn.
	 */
	private DrawController drawController;
	private MainView mainView;
	private MainView voiceVolumeView;
	public static final String TAG = "VoiceRecordView";
	SurfaceHolder holder;
	Bitmap showBitemap;
    private Thread mThread;
	private boolean isRunning = false;
	boolean isUIDrawwing = false;
	public VoiceRecordDialView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public VoiceRecordDialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VoiceRecordDialView(Context context) {
		super(context);
		init();
	}

	/**
	 * Stops through MainView, which hands the recorded file to the listener, then clears
	 * isRunning.
	 */
	public void endRecord() {
		mainView.endRecord();
		isRunning = false;
	}

	/**
	 * Kept here and forwarded to MainView, which passes it on to VoiceVolumeView; while it is null
	 * no callbacks are posted.
	 */
	private VoiceRecordContainerView.OnRecordVoiceListener onRecordVoiceListener;

	public void init() {
		System.out.println("============= init()");
		mainView = new MainView(getContext());
		
		drawController = new DrawController(VoiceRecordDialView.this, mainView);
		// A click does nothing when EventHelper.isRubbish returns true for the VoiceRecord_OnClick
		// key, or when NetUnits.checkNetworkState with 2 returns false.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!EventHelper.isRubbish(v.getContext(),
						"VoiceRecord_OnClick")) {
					if (!NetUnits.checkNetworkState(getContext(), 2)) {
						return;
					}

					// The order matters: a recording in this dial is ended first, and only when
					// this dial is idle can the static AudioRecorder.isRecording flag block a new
					// start with a wait message.
					boolean isRecording = mainView.isRecording();
					Log.w(TAG, "============== onClick  isRecording:" + isRecording);
					if (isRecording) {
						endRecord();
					} else if (mainView.isRecordingInOtherInstance()) {
						Log.d("//" , "//// mainView.isRecordingInOtherInstance():" + mainView.isRecordingInOtherInstance());
						Toast.makeText(getContext(),
								R.string.operation_is_on_wait,
								200).show();
					} else {
						startRecord();
					}
				}
			}
		});
		
		// Requests a first draw before any layout; with zero sizes the draw methods draw their
		// bitmaps unscaled.
		drawController.invalidate();
	}

	public boolean isRecording() {
		return mainView != null ? mainView.isRecording() : false;
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		Log.d(TAG, "==========  onLayout");
		// Child coordinates are relative to this view, so the dial fills a rectangle from 0,0 with
		// the view's size; e.g. bounds 40..340 by 100..300 give a 300 by 200 layout.
		mainView.setAnchor(0, 0);
		mainView.setLayout(0, 0, right - left, bottom - top);
		drawController.invalidate();
	}

	public void resetRecord() {
		mainView.resetRecord();
	}

	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		// params.width and params.height can be negative constants such as MATCH_PARENT; the draw
		// methods only scale when both are positive, and onLayout later sets pixel sizes.
		mainView.setLayout(0, 0, params.width, params.height);
		drawController.invalidate();
	}

	public void setOnRecordVoiceListener(
			VoiceRecordContainerView.OnRecordVoiceListener onRecordVoiceListener) {
		this.onRecordVoiceListener = onRecordVoiceListener;
		mainView.setOnRecordVoiceListener(onRecordVoiceListener);
	}

	/**
	 * The AudioRecorder starts last; if it fails, VoiceVolumeView is left in STATE_ERROR, and
	 * MainView.tick then calls onError, which resets the dial.
	 */
	public void startRecord() {
		mainView.reset();
		drawController.startRefreshThread();
		mainView.timeElapseView.start();
		mainView.recordStateButton.start();
		mainView.voiceVolumeView.startRecord();
	}

	/**
	 * Root drawable of the dial; owns the three child layers and turns their state changes into
	 * listener callbacks.
	 */
	public static class MainView extends DrawableView {
		private VoiceVolumeView voiceVolumeView;
		private TimeElapseView timeElapseView;
		private RecordStateButton recordStateButton;
		private VoiceRecordContainerView.OnRecordVoiceListener onRecordVoiceListener;

		public boolean isRecording() {
			// Reads the VoiceVolumeView flag, which its startRecord sets and its endRecord clears.
			return voiceVolumeView.isRecording;
		}
		
		public boolean isRecordingInOtherInstance() {
			return voiceVolumeView.isRecordingInOtherInstance();
		}

		public void setOnRecordVoiceListener(
				VoiceRecordContainerView.OnRecordVoiceListener onRecordVoiceListener) {
			this.onRecordVoiceListener = onRecordVoiceListener;
			voiceVolumeView.setOnRecordVoiceListener(onRecordVoiceListener);
		}

		@Override
		public void draw(Canvas canvas) {
			// The background drawable is fetched on every draw and stretched to width by height;
			// e.g. a 200 by 200 bitmap in a 300 by 200 layout gets sx 1.5 and sy 1.0, so the
			// aspect ratio is not kept.
			Bitmap bitmap = ((BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.record_dial_bg)).getBitmap();
			Matrix matrix = new Matrix();

			if (width > 0 && height > 0) {
				float sx = ((float) width / bitmap.getWidth());
				float sy = ((float) height / bitmap.getHeight());
				matrix.setScale(sx, sy);
			}
			canvas.drawBitmap(bitmap, matrix, null);
		}

		public MainView(Context context) {
			super(context);
			timeElapseView = new TimeElapseView(context);
			this.addChild(timeElapseView);

			voiceVolumeView = new VoiceVolumeView(context);
			this.addChild(voiceVolumeView);

			recordStateButton = new RecordStateButton(context);
			this.addChild(recordStateButton);
		}

		public void endRecord() {
			
			// Null when no AudioRecorder was ever created.
			final File recordFile = voiceVolumeView.endRecord();
			// Unlike stop, pause keeps elaspeTotalTime and sweepAngle, so after a normal end the
			// pie stays at the angle it reached.
			timeElapseView.pause();
			recordStateButton.stop();
			if (onRecordVoiceListener != null) {
				getDrawController().runOnUIThread(new Runnable() {
					@Override
					public void run() {
						// Called for its effect on the VoiceRecord_OnClick key before the file is
						// delivered; it is the same key the click handler checks.
						EventHelper.isRubbish(context, "VoiceRecord_OnClick");
						onRecordVoiceListener.finish(recordFile);
					}
				});
				
			}
			// Refreshing is paused after a two-frame delay, whereas resetRecord pauses it at once.
			getDrawController().delayPauseRefreshByFrame(2);
		}

		/**
		 * errorLevel and errorMsg come from VoiceVolumeView's errorState and errorMsg; the dial is
		 * reset before the listener is told.
		 */
		public void onError(final int errorLevel, final String errorMsg) {
			resetRecord();
			if (onRecordVoiceListener != null) {
				getDrawController().runOnUIThread(new Runnable() {
					@Override
					public void run() {
						onRecordVoiceListener.onError(errorLevel, errorMsg);
					}
				});
			}
		}

		/**
		 * Unlike endRecord, this clears the pie sweep, does not pass endRecord's file on, and
		 * notifies the listener with onReset instead of finish.
		 */
		public void resetRecord() {
			timeElapseView.stop();
			recordStateButton.stop();
			voiceVolumeView.endRecord();
			// The refresh thread is paused, and a single invalidate draws the cleared state.
			getDrawController().pauseRefreshThread();
			getDrawController().invalidate();
			if (onRecordVoiceListener != null) {
				getDrawController().runOnUIThread(new Runnable() {
					@Override
					public void run() {
						onRecordVoiceListener.onReset();
					}
				});
			}
		}

		@Override
		public void setLayout(int left, int top, int width, int height) {
			super.setLayout(left, top, width, height);
			voiceVolumeView.setAnchor(0, 0);
			voiceVolumeView.setLayout(left, top, width, height);

			timeElapseView.setAnchor(0, 0);
			timeElapseView.setLayout(left, top, width, height);

			recordStateButton.setAnchor((int) (left + width * 0.5),
					(int) (top + height * 0.5));
			recordStateButton.setLayout(left + width / 2, top + height / 2,
					width, height);

		}

		/**
		 * Cached on first use in tick; 0 means it has not been fetched yet.
		 */
		int screenWidth = 0;
		int viewLoaction[] = new int[2];

		@Override
		public void tick(int elapseTime) {
			// While recording, the controlled view's x position in the window is checked on each
			// tick; if it lies left of 0 or beyond the screen width, the recording is reset and a
			// stop message is shown.
			if (isRecording()) {
				getDrawController().getControlledView().getLocationInWindow(
						viewLoaction);
				final int left = viewLoaction[0];
				if (screenWidth == 0) {
					screenWidth = DeviceUtil
							.getScreenResolution(getDrawController()
									.getControlledView().getContext())[0];
				}
				if (left < 0 || left > screenWidth) {
					Log.d("//", "//// tick left:" + left + " screenWidth:"
							+ screenWidth);
					resetRecord();
					getDrawController().runOnUIThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, R.string.voice_search_stop,
									200).show();
						}
					});
				}
			}
			// Child states are polled here: an AudioRecorder start failure shows up as
			// STATE_ERROR, and the timer passing totalTime shows up as STATE_FINISH, which ends
			// the recording through endRecord.
			if (voiceVolumeView.currentState == VoiceVolumeView.STATE_ERROR) {
				onError(voiceVolumeView.errorState, voiceVolumeView.errorMsg);
			}
			if (timeElapseView.currentState == TimeElapseView.STATE_FINISH) {
				endRecord();
			}
		}
	}

	/**
	 * Layer that draws a white wedge scaled by the shared voiceRate, starts and stops the
	 * AudioRecorder, and exposes currentState, errorState and errorMsg for MainView to poll.
	 */
	public static class VoiceVolumeView extends DrawableView {
		public static final int STATE_STOP = 0;
		public static final int STATE_RECORDING = 1;
		public static final int STATE_FINISH = 2;
		public static final int STATE_ERROR = -1;
		public int currentState = STATE_STOP;
		public int errorState = STATE_STOP;
		public String errorMsg = "";
		int oldRadius = 0;
		/**
		 * Half the shorter side, set in setSize; it is the wedge radius at full volume.
		 */
		int maxRadius = 0;
		private Bitmap foreground;
		private VoiceRecordContainerView.OnRecordVoiceListener onRecordVoiceListener;
		Paint ptVoice = new Paint();
		private boolean isRecording = false;
		/**
		 * Bounds of the wedge oval, recomputed in tick and read in draw.
		 */
		public int arcLeft = 0;
		public int arcTop = 0;
		public int arcRight = 0;
		public int arcBotton = 0;
		/**
		 * Shrinks the wedge oval by 8 dp on each side.
		 */
		public int padding = ViewUtil.dip2px(this.context, 8)  ;
		
		public boolean isRecordingInOtherInstance() {
			// Reads a static field of AudioRecorder, so the answer covers every AudioRecorder
			// instance, not only this view's.
			return AudioRecorder.isRecording;
		}

		/**
		 * Thread that records 8 kHz mono 16-bit PCM from the microphone into a temp file and turns
		 * each buffer into a voiceRate between 0 and 1.
		 */
		public class RecordThread extends Thread {
			private boolean isRun = false;
			private static final int SAMPLE_RATE_IN_HZ = 8000;
			private AudioRecord ar;
			private int bs;
			private File myRecAudioFile;

			public File getRecordFile() {
				// If the thread is still running, it is stopped and the stream is closed before
				// the file is returned.
				if (isRun) {
					stopRecord();
				}
				return myRecAudioFile;
			}

			@Override
			public void run() {
				super.run();
				File parentDir = new File(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/debug/");
				parentDir.mkdirs();
				try {
					myRecAudioFile = File.createTempFile("IMUSIC_", ".tmp",
							parentDir);
					fileOutputStream = new FileOutputStream(myRecAudioFile);
					bs = AudioRecord
							.getMinBufferSize(
									SAMPLE_RATE_IN_HZ,
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT);
					ar = new AudioRecord(MediaRecorder.AudioSource.MIC,
							SAMPLE_RATE_IN_HZ,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, bs);
					// On an init failure, run returns before isRun is set, leaving currentState at
					// STATE_ERROR with the message for MainView.tick.
					if (ar.getState() == AudioRecord.STATE_UNINITIALIZED) {
						currentState = STATE_ERROR;
						errorMsg = context
								.getString(R.string.audio_record_init_fail);
						return;
					}
					ar.startRecording();
					currentState = STATE_RECORDING;

					float minVoiceRate = 1;
					byte[] buffer = new byte[bs];
					isRun = true;
					int d = 32;
					while (isRun) {
						int r = ar.read(buffer, 0, bs);
						fileOutputStream.write(buffer, 0, r);
						// Sums the squares of every third byte of the buffer, so about r/3 values
						// are counted.
						int v = 0;
						for (int i = 0; i < r; i++) {
							if (i % 3 == 0) {
								v += buffer[i] * buffer[i];
							}
						}
						// 平方和除以数据总长度，得到音量大小。
						voiceRate = (float) v / (float) (r / 3.0);
						// Scaled by 32*32*5 = 5120, then stretched against the lowest rate seen so
						// far and clamped to 0..1; e.g. a mean square of 2560 gives 0.5, and with
						// a minimum of 0.2 that becomes (0.5-0.2)/0.8 = 0.375.
						voiceRate = voiceRate / (d * d * 5);
						if (voiceRate < minVoiceRate) {
							minVoiceRate = voiceRate;
						}
						voiceRate = (voiceRate - minVoiceRate)
								/ (float) (1 - minVoiceRate);
						if (voiceRate > 1) {
							voiceRate = 1;
						} else if (voiceRate < 0) {
							voiceRate = 0;
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached after the loop stops or after an IOException; the wedge drops to zero
				// and the state becomes STATE_FINISH.
				voiceRate = 0;
				ar.stop();
				currentState = STATE_FINISH;
			}

			public void startRecord() {
				if (!isRun) {
					Log.d(TAG, "start record thread");
					start();
				}
			}

			public void stopRecord() {
				// Clearing isRun ends the read loop after its current pass.
				isRun = false;
				if (fileOutputStream != null) {
					try {
						fileOutputStream.flush();
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			private FileOutputStream fileOutputStream;

			private final int maxRecordDataLength = 1024 * 1024;
			private byte[] recordData = new byte[maxRecordDataLength];
			private int dataLength = 0;
		}

		/**
		 * Shared by every VoiceVolumeView: written by the frame callback or RecordThread, read in
		 * tick, and zeroed by endRecord.
		 */
		private static float voiceRate = 0;


		public VoiceVolumeView(Context context) {
			super(context);
			ptVoice.setColor(Color.argb(255, 255, 255, 255));
			foreground = ((BitmapDrawable) context.getResources().getDrawable(
					R.drawable.record_volume)).getBitmap();
		}

		@Override
		public void draw(Canvas canvas) {
			  // The wedge starts at 245 degrees and sweeps 50, so it is centred on 270, which
			  // points straight up in Android's clockwise angles.
			  canvas.drawArc(new RectF(arcLeft, arcTop,
					  arcRight, arcBotton), 245, 50, true, ptVoice);

			final Matrix matrix = new Matrix();
			if (width > 0 && height > 0) {
				float sx = ((float) width / foreground.getWidth());
				float sy = ((float) height / foreground.getHeight());
				matrix.setScale(sx, sy);
			}

			canvas.drawBitmap(foreground, matrix, null);
		}

		public File endRecord() {
			isRecording = false;
			voiceRate = 0;
			File mRecAudioFile = null;
			if (mAudioRecorder != null) {
				mAudioRecorder.stopRecording();
				mRecAudioFile = mAudioRecorder.getRecordFile();
			}
			return mRecAudioFile;
		}

		public void setOnRecordVoiceListener(
				VoiceRecordContainerView.OnRecordVoiceListener onRecordVoiceListener) {
			this.onRecordVoiceListener = onRecordVoiceListener;
		}

		/**
		 * E.g. a 300 by 200 layer gives maxRadius 100.
		 */
		public void setSize(int width, int height) {
			super.setSize(width, height);
			if (this.width > this.height) {
				this.maxRadius = (int) (this.height * 0.5);
			} else {
				this.maxRadius = (int) (this.width * 0.5);
			}
		}

		public void startRecord() {

			// Both flags are set before the recorder starts, so a failed start still reads as
			// recording until MainView.tick calls onError.
			isRecording = true;
			currentState = STATE_RECORDING;
			// A recorder left from an earlier run is stopped before it is replaced.
			if (mAudioRecorder != null) {
				mAudioRecorder.stopRecording();
			}

			mAudioRecorder = new AudioRecorder(context, 1,
				new AudioRecorder.FrameListener() {
					// Running peak gain, starting at 30; each frame's gain is divided by it, e.g.
					// gain 15 gives 0.5, while gain 60 raises the peak to 60 and gives 1.
					int maxgain = 30;

					@Override
					public void onFrame(int offset, int frameSize, int gain) {
						Log.d("//", "// parse amr onFrame offset" + offset
								+ " gain:" + gain + " frameSize:" + frameSize);
						if (gain > maxgain) {
							maxgain = gain;
						}
						voiceRate = (float) gain / maxgain;
						if(voiceRate>1) {
							voiceRate = 1;
						}
					}
				});
			// Results 1 and 2 are the two failures handled here; both set errorState 1 with
			// different messages, and any other result leaves recording running.
			int state = mAudioRecorder.beginRecording();
			if (state == 1) {
				currentState = STATE_ERROR;
				errorState = 1;
				errorMsg = context.getString(R.string.can_not_do_this_search);
				return;
			} else if (state == 2) {
				currentState = STATE_ERROR;
				errorState = 1;
				errorMsg = context
						.getString(R.string.start_voice_engine_fail);
				return;
			}
		}

		AudioRecorder mAudioRecorder;

		@Override
		public void tick(int elapseTime) {
			// Centres the wedge in the layer and insets it by padding; e.g. bounds 0..300 by
			// 0..200, maxRadius 100 and voiceRate 0.5 give radius 50 and centre 150,100, and with
			// padding 16 px the oval runs from 116,66 to 184,134.
			int radius = (int) (this.maxRadius * voiceRate);
			int cx = (int) ((this.getRight() + this.getLeft()) * 0.5);
			int cy = (int) ((this.getBotton() + this.getTop()) * 0.5);
			arcLeft = cx - radius + padding;
			arcRight = cx + radius - padding;
			arcTop = cy - radius + padding;
			arcBotton = cy + radius - padding;
		}
	}
	 /**
	  * Centre image layer; start and stop only flip isRecording, which draw uses to choose a
	  * bitmap.
	  */
	 public static class RecordStateButton extends DrawableView{
		    private Paint paint  = null;
		    private Bitmap bitmapStart= ((BitmapDrawable)context.getResources().getDrawable(R.drawable.record_start)).getBitmap();
		    private Bitmap bitmapStop= ((BitmapDrawable)context.getResources().getDrawable(R.drawable.record_start)).getBitmap();
		    private int left = 0;
		    private int top =0;
		    private int right = 0;
		    private int botton = 0;
		    public boolean isRecording= false;
		    public RecordStateButton(Context context) {
		        super(context);
		        paint = new Paint();
		        paint.setColor(Color.argb(255, 124, 124, 124));
		    }

		    @Override
		    public void draw(Canvas canvas) {
		    	Bitmap bitmap;
		        if(isRecording){
		        	bitmap = bitmapStop;
		        	// Bounds of the chosen bitmap, centred on the anchor X,Y; the drawing itself
		        	// uses the scale matrix.
		        	int tw = (int) (bitmapStop.getWidth()*0.5);
		        	int th = (int) (bitmapStop.getHeight()*0.5);
			        left = X - tw;
			        top = Y - th;
			        right = X + tw;
			        botton = Y + th;
		        }else{
		        	bitmap= bitmapStart;
		        	int tw = (int) (bitmapStart.getWidth()*0.5);
		        	int th = (int) (bitmapStart.getHeight()*0.5);
			        left = X - tw;
			        top = Y - th;
			        right = X + tw;
			        botton = Y + th;
		        }

		    	Matrix matrix = new Matrix();
		    	if(width>0 && height>0) {
					float sx = ((float) width/bitmap.getWidth());
					float sy = ((float) height/bitmap.getHeight()) ;
					matrix.setScale(sx, sy);
				}
		        canvas.drawBitmap(bitmap, matrix, paint);
		    }

			@Override
			public void tick(int elapseTime) {
			}
			
			public void start() {
				this.isRecording = true;
			}
			public void stop() {
				this.isRecording = false;
			}

	 }
	  /**
	   * Countdown pie: tick adds elapsed milliseconds and grows sweepAngle toward 310 degrees over
	   * totalTime, then reports STATE_FINISH.
	   */
	  public static class TimeElapseView extends DrawableView{
		public static final int STATE_STOP = 0;
		public static final int STATE_RUNING = 1;
		public static final int STATE_FINISH = 2;
		public static final int STATE_ERROE = -1;
		public int currentState = STATE_STOP;
	    public int elaspeTotalTime = 0;
	    public long totalTime = 10 * 1000;
	    public float radius = 0;
	    /**
	     * Starting at -65 degrees, a full 310-degree sweep ends at 245, which leaves the 50-degree
	     * gap where the volume wedge is drawn.
	     */
	    public float startAngle = -65;
	    private float totalAngle = 310;
	    public float sweepAngle = 0;
	    private Paint paint = new Paint();

		private int padding;
	    public TimeElapseView(Context context){
	        super(context);
	        paint.setARGB(255,254, 148, 10);
	        paint.setAntiAlias(true);
			padding = ViewUtil.dip2px(context, 6); 
	    }
	    
	    @Override
	    public void draw(Canvas canvas) {
	    	Log.d(TAG, "elaspeTotalTime:" + elaspeTotalTime
	    			+ "sweepAngle:" + sweepAngle
	    			+ " left:" + this.getLeft() + " top:" + this.getTop() 
	    			+" right:" + this.getRight());
	    	// The oval follows the layer's bounds, inset by 6 dp on each side.
	    	RectF oval = new RectF(this.getLeft() + padding, this.getTop() + padding,
					  this.getRight() - padding, this.getBotton() - padding);
	        canvas.drawArc(oval, startAngle, sweepAngle, true, paint); // 绘制扇形
	    }
	 
	    @Override
	    public void setSize(int width, int height) {
	    	 super.setSize(width, height);
	    	 if(width > height) {
	    		 this.radius = (float) (height * 0.5);
	    	 }else {
	    		 this.radius = (float) (width * 0.5);
	    	 }
	    }
	 
	    public void setTotalTime(long milis) {
			this.totalTime = milis;
		}

		@Override
	    public void tick(int elapseTime) {
	    	if(currentState == STATE_RUNING) {
	    		// E.g. with totalTime 10000 and 5000 ms elapsed, the sweep is 155 degrees; a tick
	    		// that passes the limit can push the sweep slightly past 310, and STATE_FINISH is
	    		// set on the following tick.
	    		if(elaspeTotalTime < totalTime) {
		    		elaspeTotalTime = elaspeTotalTime + elapseTime;
		    		sweepAngle = totalAngle * ((float)elaspeTotalTime /(float) totalTime) ;
		    	}else {
		    		currentState = STATE_FINISH;
		    	}
	    	}
	    }
	    
	    public void start() {
	    	elaspeTotalTime = 0;
	    	this.sweepAngle = 0;
	    	currentState = STATE_RUNING; 
	    }
	    
	    /**
	     * Keeps the angle reached; MainView.endRecord uses this, while resetRecord uses stop.
	     */
	    public void pause() {
	    	currentState = STATE_STOP; 
	    }
	    public void stop() {
	    	elaspeTotalTime = 0;
	    	this.sweepAngle = 0;
	    	currentState = STATE_STOP; 
	    }
	    
	    public void reStart() {
	    	elaspeTotalTime = 0;
	    	this.sweepAngle = 0;
	    	currentState = STATE_RUNING; 	    	
	    }
	}
}
