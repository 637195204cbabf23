/*
 * Lists the player states, records which method names each state permits, and carries a state
 * through a Parcel by its constant name. allowable is the check the PlayerManager proxy runs
 * before each call. A method name missing from the table passes in every state, while a listed
 * name passes only in the states listed for it.
 */
package com.telmerex.music;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ref Android Media Player State Diagram
 */
public enum Status implements Parcelable{
	/**
	 * Parcels hold the constant name, so renaming a constant stops values written under the old
	 * name from being read back.
	 */
	idle,initialized,preparing,started,paused,stopped,prepared,end,error,playbackCompleted;
	public static final Parcelable.Creator<Status> CREATOR=new Parcelable.Creator<Status>(){

		@Override
		public final Status createFromParcel(Parcel source) {
			return readFromParcel(source);
		}

		@Override
		public final Status[] newArray(int size) {
			return new Status[size];
		}
	};
	
	public static Status readFromParcel(Parcel in){
		// valueOf throws IllegalArgumentException for a name that matches no constant and
		// NullPointerException if the parcel yields null.
		return Status.valueOf(in.readString());
	}
	
	@Override
	public final int describeContents() {
		return 0;
	}
	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		// Enum toString returns the constant name, which this enum does not override, so this
		// pairs with valueOf in readFromParcel.
		dest.writeString(this.toString());
	}
	
	/*
	 * 描述方法被允许调用时播放器所处的状态
	 */
	private static final Map<String, List<Status>> allowedStatuses = new HashMap<String, List<Status>>();

    static {
		// Each key lists the states in which that method may run; e.g. seekTo passes in prepared
		// but is refused in idle, initialized, preparing, stopped, end and error.
		allowedStatuses.put("attachAuxEffect", Arrays.asList(Status.initialized, Status.prepared, Status.started, Status.paused,
		                Status.stopped, Status.playbackCompleted));
		allowedStatuses.put("getCurrentPosition", Arrays.asList(Status.idle, Status.initialized, Status.prepared, Status.started, Status.paused,
		                Status.stopped, Status.playbackCompleted));
		allowedStatuses.put("getDuration", Arrays.asList(Status.prepared, Status.started, Status.paused, Status.stopped, Status.playbackCompleted));
		allowedStatuses.put("getVideoHeight", Arrays.asList(Status.idle, Status.initialized, Status.prepared, Status.started, Status.paused,
		                Status.stopped, Status.playbackCompleted));
		allowedStatuses.put("getVideoWidth", Arrays.asList(Status.idle, Status.initialized, Status.prepared, Status.started, Status.paused,
		                Status.stopped, Status.playbackCompleted));
		allowedStatuses.put("isPlaying", Arrays.asList(Status.idle, Status.initialized, Status.prepared, Status.started, Status.paused,
		                Status.stopped, Status.playbackCompleted));
		allowedStatuses.put("pause", Arrays.asList(Status.started, Status.paused));
		// prepare and prepareAsync pass only from initialized or stopped, so after a reset,
		// setDataSource, which passes only in idle, must come first.
		allowedStatuses.put("prepare", Arrays.asList(Status.initialized, Status.stopped));
		allowedStatuses.put("prepareAsync", Arrays.asList(Status.initialized, Status.stopped));
		// reset is the only listed method allowed in error, and no listed method passes in end;
		// release is not listed, so it passes in every state.
		allowedStatuses.put("reset", Arrays.asList(Status.idle, Status.initialized, Status.prepared, Status.started, Status.paused,
		                Status.stopped, Status.playbackCompleted,Status.error));
		allowedStatuses.put("seekTo", Arrays.asList(Status.prepared, Status.started, Status.paused, Status.playbackCompleted));
		allowedStatuses.put("setAudioSessionId", Arrays.asList(Status.idle));
		allowedStatuses.put("setAudioStreamType", Arrays.asList(Status.idle, Status.initialized, Status.stopped, Status.prepared, Status.started,
		                Status.paused, Status.playbackCompleted));
		allowedStatuses.put("setDataSource", Arrays.asList(Status.idle));
		allowedStatuses.put("setLooping", Arrays.asList(Status.idle, Status.initialized, Status.stopped, Status.prepared, Status.started,
		                Status.paused, Status.playbackCompleted));
		allowedStatuses.put("setVolume", Arrays.asList(Status.idle, Status.initialized, Status.stopped, Status.prepared, Status.started, Status.paused,
		                Status.playbackCompleted));
		// start is refused in idle, initialized, preparing, stopped, end and error; after stop, a
		// prepare must come first to reach prepared.
		allowedStatuses.put("start", Arrays.asList(Status.prepared, Status.started, Status.paused, Status.playbackCompleted));
		// stop is the only listed method allowed while preparing.
		allowedStatuses.put("stop", Arrays.asList(Status.preparing,Status.prepared, Status.started, Status.stopped, Status.paused, Status.playbackCompleted));
		}

	public final boolean allowable(String methodName) {
		// An unknown name returns true before get is reached, so get never returns null here; e.g.
		// stopped.allowable("start") is false and stopped.allowable("getBuffer") is true.
		return !allowedStatuses.containsKey(methodName) || allowedStatuses.get(methodName).contains(this);
	}

}
