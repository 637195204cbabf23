/*
 * Builds players and wraps them in a dynamic proxy that guards each IPlayer call by the player's
 * current Status. Each call first picks a default result of zero, false or null by return type,
 * then forwards only if Status.allowable accepts the method name; after a forwarded call, the
 * method name may move the player to a new Status. Refused calls send code 3 and failing calls
 * code 0 through sendPlayerMsg, and the default is returned.
 */
package com.telmerex.music;

import android.content.Context;

import com.telmerex.music.imp.MusicPlayer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

public class PlayerManager {
	public final static String MEDIA_PLAYER="MEDIA_PLAYER";
	public final static String FFMPEG_PLAYER="FFMPEG_PLAYER";
	
	/**
	 * Only MEDIA_PLAYER yields a player; FFMPEG_PLAYER and any other name, including null, return
	 * null.
	 */
	public static IPlayer getPlayer(Context context,String playerName){
		IPlayer player=null;
		if(MEDIA_PLAYER.equals(playerName)){
			player=new MusicPlayer(context);
			player=createProxy(player);
		}
		else if(FFMPEG_PLAYER.equals(playerName)){
			
		}
		return player;
	}
	
	
	
	private PlayerManager(){}
	
	
	public static IPlayer createProxy(IPlayer player){
		// The proxy implements only IPlayer, so callers must hold it by the interface, not by the
		// concrete class.
		return (IPlayer) Proxy.newProxyInstance(player.getClass().getClassLoader(), new Class<?>[]{IPlayer.class}, new PlayerInvocation(player));
	}
	
	/**
	 * 通过播放器当前状态来判定是否允许此方法调用
	 * @param player 当前播放器实例
	 * @param methodName 试图调用的方法
	 * @return
	 */
	public static boolean allowable(IPlayer player,String methodName){
		if(player==null){
			return false;
		}
		// Method names missing from the Status table are allowed in every state, e.g. getBuffer.
		return player.getPlayerStatus().allowable(methodName);
	}
	
	/**
	 * 记录某个方法执行后播放器状态的改变 mapping
	 */
	private static class PlayerStatusChange{
		/**
		 * Maps a method name to the Status it leaves the player in; unlisted methods such as
		 * seekTo keep the current Status, as getPlayerStatus returns null for them.
		 */
		private final static HashMap<String, Status> statusByMethod=new HashMap<String, Status>();
		static{
			statusByMethod.put("pause", Status.paused);
			statusByMethod.put("prepare", Status.prepared);
			statusByMethod.put("prepareAsync", Status.preparing);
			statusByMethod.put("release", Status.end);
			statusByMethod.put("reset", Status.idle);
			statusByMethod.put("setDataSource", Status.initialized);
			statusByMethod.put("start", Status.started);
			statusByMethod.put("stop", Status.stopped);
		}
		
		public static Status getPlayerStatus(String methodName){
			return statusByMethod.containsKey(methodName)?statusByMethod.get(methodName):null;
		}
	}
	
	/**
	 * 增加对每个方法调用前动态的判断
	 */
	private static class PlayerInvocation implements InvocationHandler{
		private final IPlayer player;
		public PlayerInvocation(IPlayer player){
			this.player=player;
		}
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			Object result=null;
			try{
				//动态改变方法执行的返回值
				Class<?> clazz=method.getReturnType();
				// Primitive return types need a non-null default, since the proxy throws
				// NullPointerException when unboxing null; e.g. a refused getDuration returns 0
				// and a refused isPlaying returns false.
				if(clazz==Integer.class||clazz==int.class){
					result=Integer.valueOf(0);
				}else if(clazz==Float.class||clazz==float.class){
					result=Float.valueOf(0);
				}else if(clazz==Boolean.class||clazz==boolean.class){
					result=Boolean.valueOf(false);
				}else{
					result=null;
				}
				//调用方法，只有在播放器对象状态允许特定方法调用时
				if(PlayerManager.allowable(player,method.getName())){
					result=method.invoke(player, args);
					// Status changes only after the real call returns; if it throws, control jumps
					// to the catch and the status stays as it was. E.g. start in prepared is
					// forwarded, then the player is set to started.
					Status status=PlayerStatusChange.getPlayerStatus(method.getName());
					if(status!=null){
						player.setPlayerStatus(status);
					}
				}else{
					// 不允许的方法调用
					player.sendPlayerMsg(3, method.getName());
				}
				
			}catch(Exception ex){
				// Any exception, including one thrown inside the real method, is reported as code
				// 0 with the method name, and the result so far is returned.
				player.sendPlayerMsg(0, method.getName());
				ex.printStackTrace();
				return result;
			}
	        return result;
		}
		
	}

}
