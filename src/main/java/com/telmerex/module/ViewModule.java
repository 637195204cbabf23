/*
 * Base for a module that builds its view once on demand, exposes child views through a string-id
 * registry, and exchanges JSON text messages with its host. getView(Context) must run before
 * getResManager or the runOnUIThread methods, because it stores the context they use. Incoming
 * messages reach onMessageIn on the calling thread, except onSkinChanged, which is posted to the
 * main thread. Outgoing notices are formatted as JSON and handed to each registered listener.
 */
package com.telmerex.module;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ViewModule implements IViewModule {
	protected static final String JSON_RETURN_FALSE = "{\"return\":false}";
	protected static final String JSON_RETURN_TRUE = "{\"return\":true}";

    public static final int MODULE_DATA_NULL    = 0;   //数据为空
    public static final int MODULE_DATA_SUCCESS = 1;   //获取数据成功
    public static final int MODULE_DATA_FAILURE = 2;   //获取数据失败

    public static final String TAG = "ViewModule";

    public Context context;
    public ModuleResManager resManager;
    public Map<String, View>  id2view = null; 
    
    private View contentView = null;
    private Object mTag;

    private String guid = null;
    private boolean hasInit = false;
    private Handler uiHandler;

    protected List<IModule.MessageListener> mMessageListeners;

    /**
     * Records incoming messages that arrive while the no-network hint is enabled and the content
     * view is hidden; those messages are still dispatched normally.
     */
    private List<String> cacheMsg=new ArrayList<String>();

    private boolean isShowNoNetworkHintView=false;

    private int hasGetModuleData=MODULE_DATA_NULL; //标记module是获取到数据(0-没有数据,1-成功,2-失败)
	@Override
	public int getModuleType() {
		return 1;
	}
    
	@Override
	public Object getModuleTag() {
		return mTag;
	} 
	
	@Override
	public void setModuleTag( Object tag ) {
		this.mTag = tag;
	}
	
	/**
	 * Generated on the first call and reused afterwards, so the id stays the same for the life of
	 * this instance.
	 */
	@Override
    public String getUUID() {
        if (guid == null) {
            guid = UUID.randomUUID().toString();
        }
        return guid;
    }

	/**
	 * The context is replaced on every call, but the subclass view is built only the first time.
	 * id2view is reset just before that build, so ids registered inside getView() land in the new
	 * map.
	 */
	@Override
	public View getView( Context context ) {
		this.context=context;
		if( contentView==null ) {
			id2view=new HashMap<String, View>();
			contentView=getView();
			hasInit=true;
		}
		return contentView;
	}


    @Override
    public View getViewAndNotifyEvents(Context context) {
        View v=getView(context);
        // Fires on every call, including when the view was built by an earlier call.
        onLoadViewFinished();
        return v;
    }

    public Map<String, View> getId2View(){

    	if(this.id2view==null){
            Log.e(TAG, "has not initialize content view ,so id2view is null." ); 
		}
		return id2view;
	} 

	@Override
	public void registryView(String id,View view){
		if(id2view==null){
			id2view=new HashMap<String, View>();
		}
		id2view.put(id,view);
	}	
	
	@Override
	public View findViewById(String id) {
		if(id2view!=null){
			return id2view.get(id); 
		}else{ 
			return null;
		}
	}
	
	/**
	 * Creates one ModuleResManager lazily and reuses it; returns null and logs when no context has
	 * been set yet.
	 */
	public ResManager getResManager(){
		ResManager resManager=null;
		if(context!=null){
			if(this.resManager==null){
				this.resManager=new ModuleResManager(context, this);
			} 
			resManager=this.resManager;
		}else{
            Log.e(TAG, "can't get ResManager,the current context is null,you should call this method durring the getView(),or after getView() method", new Exception("context is null") );
		}
		return resManager;
	}
	
	@Override
	public void addMessageListener(IModule.MessageListener messageListener) {
		if (mMessageListeners == null) {
			mMessageListeners = new ArrayList<IModule.MessageListener>();
		}
		mMessageListeners.add(messageListener);
	}

	@Override
	public void notifyMsgListener(String msg){
		if(mMessageListeners != null && mMessageListeners.size() > 0){
			// Listeners are notified in registration order, and null entries are skipped.
			for (IModule.MessageListener messageListener : mMessageListeners) {
				if (messageListener != null) {
					messageListener.notifyMessage(msg);
				}
			}
		}
	}

    /**
     * 自动格式化json消息发送到父级View
     */
    public void sendShowNoNetworkHintView(boolean isShow){
        // e.g. isShow=true produces {"action":"showNoNetworkHintView","value":true}.
        String strMsg="{\"action\":\"showNoNetworkHintView\",\"value\":"+isShow+"}";
        notifyMsgListener(strMsg);
    }

    /**
     * 自动格式化json消息发送到父级View
     */
    public void sendMsgHasGetModuleData(int state){
        // The state is written unquoted, so MODULE_DATA_SUCCESS produces "value":1.
        String strMsg="{\"action\":\"hasGetModuleData\",\"value\":"+state+"}";
        notifyMsgListener(strMsg);
    }

    /**
     * 发送消息刷新HintView状态【进入/退出】
     */
    public void sendMsgRefreshHintView(){
        String strMsg="{\"action\":\"refreshHintView\"}";
        notifyMsgListener(strMsg);
    }
	
	@Override
	public boolean hasInitView(){
		return hasInit;
	}
	
	/**
	 * Returns null for an empty message, {"return":true} whenever the text parses as JSON even if
	 * the handler throws, and {"return":false} otherwise. When parsing fails, action stays null,
	 * the equals call throws, and the catch absorbs it, so no handler runs. A missing action reads
	 * as "" and goes to onMessageIn.
	 */
	@Override
	public String sendMessageIn(String message) {
		Log.d("//", "//// viewModule:"+getClass().toString()+" sendMessageIn:"+message );

		String result = null;
		if(TextUtils.isEmpty(message)){
			return result;
		}
		
		// contentView must already be built whenever the hint is enabled; the message is recorded
		// here and still dispatched below.
		if(isShowNoNetworkHintView && contentView.getVisibility()!= View.VISIBLE){
			cacheMsg.add(message);
		}
		
		JSONObject jsonMsg=null;
		String action = null;
		try {
			jsonMsg = new JSONObject(message);
			action = JSONUtil.getString(jsonMsg, "action", "");
		} catch (JSONException e) {
			e.printStackTrace(); 
		}
		
		final String finalAction=action;
		final JSONObject finalJsonMsg = jsonMsg;
		try {
			
			if(finalAction.equals("onSkinChanged")){
				runOnUIThread(new Runnable() {					
					@Override
					public void run() {
						 onSkinChanged();	
					}
				});
			}else{
				onMessageIn(finalJsonMsg);
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}		

		result = (jsonMsg==null)?JSON_RETURN_FALSE:JSON_RETURN_TRUE;

		return result;
	}

	public void onSkinChanged() {

	}
	
	/**
	 * The handler is created lazily on the context's main looper, so getView(Context) must already
	 * have set the context.
	 */
	public void runOnUIThread(Runnable runnable ){
		if(uiHandler==null){
			uiHandler= new Handler(context.getMainLooper());
		}
		uiHandler.post(runnable);
	}
	
	
	
	
	
	public void runOnUIThreadDelayed(Runnable runnable,Long delayMillis ){
		if(uiHandler==null){
			uiHandler= new Handler(context.getMainLooper());
		} 
		uiHandler.postDelayed(runnable, delayMillis);
	}

    /**
     * 打开当前Module无网络视图处理功能
     */
    public void enableNoNetworkHintView(){
        // Also tells listeners at once to show the hint view.
        isShowNoNetworkHintView=true;
        sendShowNoNetworkHintView(true);
    }

	/**
	 * 子类实现此方法返回需要展现的View
	 */
	protected abstract View getView();

	/**
	 * 每次调用后要记得调用
	 * sendMsgHasGetModuleData(MODULE_DATA_SUCCESS); 如果获取到数据 要传入MODULE_DATA_SUCCESS
	 * sendMsgHasGetModuleData(MODULE_DATA_FAILURE); 如果获取数据失败 要传入MODULE_DATA_FAILURE
	 * 可根据不同需求 来定对应的回调值
	 */
	public abstract JSONObject onMessageIn(JSONObject jsonMsg) throws JSONException;

}
