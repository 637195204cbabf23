/*
 * Wraps a view module in a FrameLayout that shows either the module's view or a hint overlay for
 * loading, missing network or load errors. The module is either given directly or fetched by name
 * and version through ModuleManager. initViewModule starts a load, init builds the view on a
 * worker thread or inline, and notifyLoadViewModuleFinished settles the state and calls
 * refreshHintView. refreshHintView asks getHintView which hint applies, from the load state, flags
 * the module sets through JSON messages, and connectivity, then switches visibility between the
 * overlay and the module view. Messages sent before loading succeeds are cached and replayed to
 * the module afterwards.
 */
package com.telmerex.module;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ViewModuleProxy extends FrameLayout {
    public static final String TAG="ViewModule";
    public String viewModuleName;
    public String viewModuleVersion;
    public int intMsg;
    public Object objMsg;
    public String strMsg;
    protected IViewModule viewModule;
    protected View loadingView;
    protected IModuleListener listener;
    /**
     * Defaults to true, but initViewModule overwrites it on every call that gets past the loading
     * guard.
     */
    protected boolean isAsync=true;
    protected Handler uiHandler;
    protected Map<String,View> id2view;
    /**
     * Outside listener from setModuleMsgListener; it is only registered inside
     * addMessageListeners, so it must be set before the module's listeners are attached.
     */
    private IModule.MessageListener mOutMsgListener;
    /**
     * Stops a directly supplied module from getting the listeners twice when initViewModule is
     * called again.
     */
    private boolean hasAddedMsgListener=false;

    public ViewModuleProxy(Context context) {
        super(context);
        init();
    }

    public ViewModuleProxy(Context context,IViewModule viewModule){
        super(context);
        this.viewModule=viewModule;
        init();
    }

    public ViewModuleProxy(Context context,String viewModuleName,String viewModuleVersion){
        super(context);
        this.viewModuleName=viewModuleName;
        this.viewModuleVersion=viewModuleVersion;
        init();
    }

    private void init() {
        id2view=new HashMap<String, View>();
        // Runs after all field initializers, so the state is NULL and isShowHintView is false;
        // getHintView returns null and no overlay is added yet.
        refreshHintView();
    }

    /**
     * 判断被代理的view module是否已经加载完毕
     * @return 如果加载完成返回true,否则返回false
     */
    public boolean isInitialized(){
        // FAILED and LOADING both read as not initialized.
        return loadViewModuleState==STATE_VIEW_MODULE_SUCCESSED;
    }
    public IViewModule getViewModuel(){
        return viewModule;
    }
    public int getModuleType(){
        return 1;
    }

    /**
    * isAsync 是否采用多线程的方式来初始化view module
     * 开始初始化view module,delegate的内部管理了view module异步加载的realzie,可以重复调用该方法
    * */
    public void initViewModule(View loadingView, IModuleListener listener, boolean isAsync) {
        // Guards against overlapping loads; a call made while loading keeps the first call's
        // loadingView, listener and isAsync.
        if(loadViewModuleState==STATE_VIEW_MODULE_LOADING){
            Log.i("ViewModuleProxy","this view module is loading,so will not start a new loading process");
            return;
        }
        this.loadingView=loadingView;
        this.listener=listener;
        this.isAsync=isAsync;

        // Resets the data flag, so after loading, with isShowHintView on, the loading hint shows
        // until the module reports 1 or 2.
        hasGetModuleData=0;
        loadViewModuleState =STATE_VIEW_MODULE_LOADING;
        // With the state LOADING, this shows the caller's loadingView or the subclass loading hint
        // and hides any earlier module view.
        refreshHintView();
        if(viewModule!=null){
            if(!hasAddedMsgListener){
                addMessageListeners();
            }
            init(viewModule);
        }else if(viewModuleName!=null){
            Log.d("//","//// getView getViewModule viewModuleName:"+viewModuleName);
            ModuleManager.getViewModule(getContext(), viewModuleName, viewModuleVersion, new ModuleManager.ModuleLoadListener() {
                @Override
                public boolean onProcess(int totalLen, int currentLen) {
                    return false;
                }
                @Override
                public void loadFinished(int statuCode, IModule module) {
                    // A nonzero status or a module that is not an IViewModule leaves viewModule
                    // null, so notifyLoadViewModuleFinished marks the load FAILED and the error
                    // hint appears.
                    if(statuCode==0 && module instanceof  IViewModule){
                        viewModule=(IViewModule)module;
                        addMessageListeners();
                        init((IViewModule)module);
                    }else{
                        notifyLoadViewModuleFinished();
                    }
                }
            });
        }else{
            Log.e(TAG,"ViewModuleProxy can't initialize the viewModule proxy view,this viewModule or viewModuleName propety is null");
        }

    }

    private void init(final IViewModule viewModule){
        // Handler on the main looper, so a view built on the worker thread is attached on the UI
        // thread.
        uiHandler =new Handler(getContext().getMainLooper());
        if(isAsync){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Gives the worker thread a Looper, so code in getView that creates a Handler
                    // for the current thread has one.
                    Looper.prepare();
                    id2view =new HashMap<String, View>();
                    // Reads the field rather than the parameter; on both paths into init they
                    // refer to the same module.
                    final View view=ViewModuleProxy.this.viewModule.getView(getContext());
                    if(view==null){
                        Log.e(TAG, "loadView has returned a null");
                        Log.d("//","//// loadView has returned a null");
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyLoadViewModuleFinished();
                            }
                        });
                        return;
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Replaces the view from an earlier load, so repeated initViewModule
                            // calls keep only one module view.
                            if(moduleView!=null){
                                ViewModuleProxy.this.removeView(moduleView);
                            }
                            moduleView=view;
                            addView(moduleView);
                            // addView gives the child layout params if it had none, so
                            // getLayoutParams is non-null here and is set to fill the proxy.
                            moduleView.getLayoutParams().width=ViewGroup.LayoutParams.MATCH_PARENT;
                            moduleView.getLayoutParams().height=ViewGroup.LayoutParams.MATCH_PARENT;
                            // Posted after attaching, so the module view exists when
                            // refreshHintView chooses between it and the hint overlay.
                            notifyLoadViewModuleFinished();
                        }
                    });
                }
            }).start();
        }else{
            // Synchronous path: getView runs and the view is attached on the calling thread, which
            // for Android views has to be the UI thread.
            id2view=new HashMap<String, View>();
            View view=this.viewModule.getView(getContext());
            if(view==null){
                Log.e(TAG, "loadView has returned a null");
                notifyLoadViewModuleFinished();
                return;
            }
            if(moduleView!=null){
                removeView(moduleView);
            }
            moduleView=view;
            addView(moduleView);
            moduleView.getLayoutParams().width=ViewGroup.LayoutParams.MATCH_PARENT;
            moduleView.getLayoutParams().height=ViewGroup.LayoutParams.MATCH_PARENT;
            notifyLoadViewModuleFinished();
        }
    }
    public static final int STATE_VIEW_MODULE_NULL=0;
    public static final int STATE_VIEW_MODULE_LOADING=1;
    public static final int STATE_VIEW_MODULE_SUCCESSED=2;
    public static final int STATE_VIEW_MODULE_FAILED=3;
    private boolean isShowHintView=false;
    /**
     * Moves from NULL to LOADING in initViewModule, then to SUCCESSED or FAILED in
     * notifyLoadViewModuleFinished.
     */
    private int loadViewModuleState=STATE_VIEW_MODULE_NULL;
    private View moduleView=null;
    private FrameLayout hintView=null;
    /**
     * Set by the module's hasGetModuleData message and only consulted while isShowHintView is
     * true: 0 shows the loading hint, 2 shows the no-network or error hint depending on
     * connectivity, and 1 shows no hint and empties the message cache.
     */
    private int hasGetModuleData = 0;
    private View dataLoadingView=null;
    private View noNetworkView=null;
    private View dataLoadErrorView=null;
    /**
     * Messages from sendMsgToModule that arrived before the module was initialized, replayed in
     * order once it is.
     */
    private List<String> cacheMsg=new ArrayList<String>();

    /**
     * Handles the module's JSON messages, for example
     * {"action":"showNoNetworkHintView","value":true}; unknown actions are ignored, and malformed
     * JSON or a missing key only prints the stack trace.
     */
    private IModule.MessageListener mMsgListener=new IModule.MessageListener(getContext()) {
        @Override
        public void handleMessage(String msg) {
            Log.d("//","//// ViewModuleProxy "+viewModuleName+" msg:"+msg+
                    " isInitialized:"+isInitialized() );
            try {
                JSONObject jsonMsg=new JSONObject(msg);
                String action=jsonMsg.getString("action");
                if(action.equals("hasGetModuleData")){
                    hasGetModuleData=jsonMsg.getInt("value");
                    Log.d("//","//// showConditionHintView msg" +
                            " hasGetModuleData:"+hasGetModuleData);
                    if(hasGetModuleData==1){
                        cacheMsg.clear();
                    }else if(hasGetModuleData==2){
                    }
                    // Before loading finishes, the new flag is only stored;
                    // notifyLoadViewModuleFinished applies it later through refreshHintView.
                    if(isInitialized()){
                        refreshHintView();
                    }

                }else if(action.equals("refreshHintView")){
                    refreshHintView();
                }else if(action.equals("showNoNetworkHintView")){
                    isShowHintView=jsonMsg.getBoolean("value");
                    Log.d("//","//// showNoNetworkHintView msg" +
                            " value:"+isShowHintView+"" +
                            "isInitialized:"+isInitialized());
                    if(isInitialized()){
                        refreshHintView();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    private void addMessageListeners(){
        if(mOutMsgListener!=null){
            viewModule.addMessageListener(mOutMsgListener);
        }
        // The outside listener is registered before this internal one.
        viewModule.addMessageListener(mMsgListener);
        hasAddedMsgListener=true;
    }
    public void refreshHintView(){
        // With no overlay present, this also drops the cached hint views, so the subclass
        // factories build fresh ones.
        if(hintView==null){
            clearHintView();
        }
        View aHintView=getHintView(getContext());
        Log.d("//","//// ViewModuleProxy view:"+viewModuleName+
                " get hintView:"+aHintView+
                "isInitialized:"+isInitialized() );
        if(aHintView!=null){
            if(hintView==null){
                hintView=new FrameLayout(getContext());
                addView(hintView);
                hintView.getLayoutParams().width=ViewGroup.LayoutParams.MATCH_PARENT;
                hintView.getLayoutParams().height=ViewGroup.LayoutParams.MATCH_PARENT;
            }
            // Setting the module view to GONE is what hides it, since it may be added after the
            // overlay and would otherwise draw above it.
            setHintViewVisibility(View.VISIBLE);
            setModuleViewVisibility(View.GONE);
            boolean hasInHinView=false;
            // Only the chosen hint stays visible; earlier hints stay in the overlay as GONE
            // children, so they can be shown again without being re-added.
            for(int i=0;i<hintView.getChildCount();i++){
                if(aHintView==hintView.getChildAt(i)){
                    aHintView.setVisibility(View.VISIBLE);
                    hasInHinView=true;
                }else{
                    hintView.getChildAt(i).setVisibility(View.GONE);
                }
            }
            if(!hasInHinView){
                hintView.addView(aHintView);
            }

        }else{
            // Hiding the overlay also removes it and forgets the cached hint views through
            // clearHintView.
            setHintViewVisibility(View.GONE);
            setModuleViewVisibility(View.VISIBLE);
            Log.d("//","//// ViewModuleProxy view:"+viewModuleName+
                    " show viewModule isInitialized:"+isInitialized()+
                    " this.cacheMsg.size():"+this.cacheMsg.size() );

            // Cached messages are replayed only after a successful load and are kept while
            // isShowHintView is true.
            if(isInitialized()){
                if(cacheMsg.size()>0){
                    for(String msg:cacheMsg){
                        Log.d("//","//// sendMessageIn refreshHintView msg:"+msg);
                        viewModule.sendMessageIn(msg);
                    }
                    if(!isShowHintView){
                        cacheMsg.clear();
                    }
                }
            }
        }
    }

    private void setModuleViewVisibility(int visibility) {
        if(moduleView!=null){
            moduleView.setVisibility(visibility);
        }
    }

    private void setHintViewVisibility(int visibility) {
        if(hintView!=null){
            hintView.setVisibility(visibility);
            // GONE tears the overlay down instead of just hiding it; the next hint rebuilds it.
            if(visibility==View.GONE){
                clearHintView();
            }
        }
    }
    private void clearHintView(){
        if(hintView!=null){
            hintView.removeAllViews();
            removeView(hintView);
        }
        hintView=null;
        dataLoadErrorView=null;
        noNetworkView=null;
        dataLoadingView=null;
    }

    public static boolean isNetworkConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network gives false; a network that is still connecting counts as connected.
        if ((ni != null) && (ni.isConnectedOrConnecting())) {
            return true;
        }
        return false;
    }
    protected View getHintView(Context context) {
        View aHintView=null;
        Log.d("//","//// showConditionHintView isShowHintView"+isShowHintView+
                " hasGetModuleData:"+hasGetModuleData+
                " NetworkUtil.isNetworkConnectivity(context):"+isNetworkConnectivity(context));
        // Loading takes priority, then a failed load with no module shows the error hint, and only
        // then do the data flags apply, and only if isShowHintView is set. Example: state
        // SUCCESSED, isShowHintView true and offline with flag 2 gives the no-network view; online
        // with flag 2 gives the error view; flag 1 gives null, so the module view shows.
        if(loadViewModuleState==STATE_VIEW_MODULE_LOADING){
            if(loadingView!=null){
                aHintView=loadingView;
            }else{
                aHintView=getLoadingView();
            }
        }else if (viewModule==null && loadViewModuleState==STATE_VIEW_MODULE_FAILED){
            aHintView=getDataLoadErrorView();
        }else{
            if(loadViewModuleState==STATE_VIEW_MODULE_SUCCESSED){
            }
            if(isShowHintView){
                if(!isNetworkConnectivity(context)){
                    if(hasGetModuleData==0){
                        aHintView=getLoadingView();
                    }else if(hasGetModuleData==2){
                        aHintView=getNoNetworkView();
                    }else if(hasGetModuleData==1){

                    }
                }else{
                    if(hasGetModuleData==0){
                        aHintView=getLoadingView();
                    }else if(hasGetModuleData==2){
                        aHintView=getDataLoadErrorView();
                    }
                }
            }
        }
        return aHintView;
    }

    protected View getDataLoadErrorView(){
        if(dataLoadErrorView==null){
            dataLoadErrorView=getHintViewOfDataLoadError();
        }
        return dataLoadErrorView;
    }
    protected View getLoadingView(){
        if(dataLoadingView==null){
            dataLoadingView= getHintViewOfDataLoading();
        }
        return dataLoadingView;
    }
    protected View getNoNetworkView(){
        if(noNetworkView==null){
            noNetworkView=getHintViewOfNoNetwork();
        }
        return noNetworkView;
    }

    /**
     * Subclasses supply the three hint views; each is built lazily through its matching getter and
     * cached until clearHintView drops it.
     */
    public abstract View getHintViewOfDataLoadError();
    public abstract View getHintViewOfDataLoading();
    public abstract View getHintViewOfNoNetwork();

    public void sendMsgToModule(String msg) {
        Log.d("//","//// sendMessageIn sendMsgToModule isInitialized():"+isInitialized()+" msg:"+msg );
        // Before SUCCESSED, including during loading, messages wait in cacheMsg.
        if(isInitialized()){
            viewModule.sendMessageIn(msg);
        }else{
            cacheMsg.add(msg);
        }
    }
    /**
     * 设置接收proxy viewmodule 传出消息的监听器
     * @param messageListener
     */
    public void setModuleMsgListener(IModule.MessageListener messageListener) {
        // Only takes effect if set before initViewModule attaches listeners to the module; a later
        // call is never registered.
        mOutMsgListener=messageListener;
    }
    private void notifyLoadViewModuleFinished(){
        if(viewModule!=null){
            // Any non-null module counts as success here; a null module, left by a failed named
            // load, means FAILED.
            loadViewModuleState=STATE_VIEW_MODULE_SUCCESSED;
            viewModule.onLoadViewFinished();
            for(String msg:cacheMsg){
                Log.d("//","//// sendMessageIn notifyLoadViewModuleFinished msg:"+msg);
                viewModule.sendMessageIn(msg);
            }
            // Messages are kept while isShowHintView is true, until a hasGetModuleData value of 1
            // clears them.
            if(!isShowHintView){
                cacheMsg.clear();
            }
        }else{
            loadViewModuleState=STATE_VIEW_MODULE_FAILED;
        }
        if(listener!=null){
            try {
                // Exceptions from the listener are printed and swallowed, so the hint refresh
                // below still runs.
                listener.onViewLoadFinished(this);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Replaces the loading hint with the module view or with whatever hint getHintView now
        // picks.
        refreshHintView();
    }

}
