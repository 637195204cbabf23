/*
 * Drives the music player service through the static MusicPlayerServiceManager facade under
 * Robolectric. Setup writes a one-second silent WAV and makes ShadowMediaPlayer report a fixed
 * duration and preparation delay. It then registers two main-looper handlers, one recording
 * service message codes and one recording status changes, binds the Robolectric-built service, and
 * idles the looper so the track is already started when each test begins. One test walks through
 * pause, seek, resume and completion, and the other drives the audio focus listener that the
 * service registered.
 */
package com.telmerex.music.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telmerex.music.Status;
import com.telmerex.music.imp.PlayerBase.HandlerMsgCode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicPlayerServiceTest {

	/**
	 * Collects msg.what from every message the service posts, so tests can check which
	 * HandlerMsgCode values arrived and which one came last.
	 */
	private final List<Integer> serviceMsgs = new ArrayList<Integer>();
	private final List<Status> statuses = new ArrayList<Status>();
	private final Handler serviceHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			serviceMsgs.add(msg.what);
		}
	};
	private final Handler statusHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// msg.what is used as an index into Status.values(), so the service must send enum
			// ordinals; any other value throws ArrayIndexOutOfBoundsException on the main looper.
			statuses.add(Status.values()[msg.what]);
		}
	};
	private Application app;
	private ContextWrapper wrapper;

	@Before
	public void bindAndPlay() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// 1 秒、8kHz 单声道 8 位静音 WAV
		File wav = new File(app.getFilesDir(), "tone.wav");
		// The buffer holds a 44-byte RIFF header plus 8000 data bytes. The data bytes stay zero
		// from allocate, giving 8000 one-byte samples, or one second at 8 kHz mono.
		ByteBuffer b = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is 36 + 8000, which is the file length minus 8. The fmt chunk is 16 bytes:
		// PCM format 1, 1 channel, 8000 Hz, byte rate 8000 (8000 × 1 channel × 1 byte), block
		// align 1, 8 bits per sample.
		b.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(8000);
		FileOutputStream out = new FileOutputStream(wav);
		out.write(b.array());
		out.close();
		// The shadow player does not decode the file. Every data source reports a 1000 ms duration
		// and a 50 ms preparation delay, so the asserted duration comes from here, not from the
		// WAV.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 50));

		MusicPlayerServiceManager.setHandler(serviceHandler);
		MusicPlayerServiceManager.registerPlayerStatusChangeHandler(statusHandler);
		MusicPlayerService service = Robolectric.buildService(MusicPlayerService.class).create().get();
		// The binder must be registered before bindService, or Robolectric has no service to hand
		// to the manager's connection.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class),
				service.onBind(null));
		wrapper = MusicPlayerServiceManager.bindService(app, wav.getPath());
		// Advancing 100 ms covers the 50 ms preparation delay, so playback has already started
		// before any test runs.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	@After
	public void unbind() {
		MusicPlayerServiceManager.unregisterPlayerStatusChangeHandler(statusHandler);
		MusicPlayerServiceManager.unbindService(wrapper);
	}

	@Test
	public void localFilePlaysPausesSeeksAndCompletes() {
		assertEquals(Status.started, MusicPlayerServiceManager.getPlayerStatus());
		assertEquals(1000, MusicPlayerServiceManager.getDuration());
		assertEquals(100, MusicPlayerServiceManager.getBuffer());
		assertTrue(serviceMsgs.contains(HandlerMsgCode.SET_DATASOURCE_END));
		assertTrue(serviceMsgs.contains(HandlerMsgCode.PREPARED_END));

		MusicPlayerServiceManager.pause();
		assertEquals(Status.paused, MusicPlayerServiceManager.getPlayerStatus());
		// The seek happens while paused. Idling the looper delivers the seek-complete callback
		// that the next assertion looks for.
		MusicPlayerServiceManager.seekTo(800);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(serviceMsgs.contains(HandlerMsgCode.SEEK_COMPLETE));
		assertEquals(800, MusicPlayerServiceManager.getCurrentPostion());

		MusicPlayerServiceManager.rePlay();
		// Resuming at 800 ms and advancing 300 ms passes the 1000 ms duration, so completion
		// fires.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(Status.playbackCompleted, MusicPlayerServiceManager.getPlayerStatus());
		assertEquals(HandlerMsgCode.PLAY_END, (int) serviceMsgs.get(serviceMsgs.size() - 1));
		assertEquals(Status.playbackCompleted, statuses.get(statuses.size() - 1));
		assertTrue(statuses.containsAll(Arrays.asList(Status.initialized, Status.preparing, Status.prepared,
				Status.started, Status.paused)));
	}

	@Test
	public void audioFocusLossPausesAndRegainResumesButNotAUserPause() {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		ShadowAudioManager.AudioFocusRequest request = shadowOf(am).getLastAudioFocusRequest();
		// A transient loss pauses playback, and the following gain resumes it because the pause
		// came from focus handling.
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(Status.paused, MusicPlayerServiceManager.getPlayerStatus());
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(Status.started, MusicPlayerServiceManager.getPlayerStatus());

		// A pause the user asked for must survive a later focus gain.
		MusicPlayerServiceManager.pause();
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(Status.paused, MusicPlayerServiceManager.getPlayerStatus());
	}
}
