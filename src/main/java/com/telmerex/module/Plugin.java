/*
 * Base for plugin modules. run parses the JSON parameter, passes its msg object to sendMessageIn,
 * and collects the actions under msg.actionList and the top-level actionList. startAction launches
 * pending actions one at a time through ModuleManager.startPlugin; each reply of onFinished
 * records a result and calls startAction again. When none is pending, the subclass's startPlugin
 * runs only if every result is at least 1. Messages sent in before a view module is attached are
 * cached and replayed, and messages from the view go out to the single listener.
 */
package com.telmerex.module;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模块类型为插件型
 */

public abstract class Plugin implements IPlugin {
    /**
     * Set by run and used for every Handler, dialog, toast and listener made here, so run has to
     * come before setViewModule or startAction.
     */
    public Context context;
    public MessageListener mListener;
    private boolean isPluginActivityRunning = true;
    private Object mTag;
    /**
     * Holds messages sent in while no view module is attached; it is never cleared, so each
     * setViewModule call replays the whole list.
     */
    private List<String> msgCacheList = new ArrayList<String>();
    private IViewModule mViewModule;
    private String guid;
    private Handler uiHandler;
    /**
     * Static registry keyed by plugin id, shared by all Plugin instances and created on the first
     * registration.
     */
    private static Map<String, IPlugin> cachePlugins;
    private JSONObject viewFinishedReturnValueCache;
    /**
     * Action keeps Object's equals, so keys are distinct per instance, and two identical JSON
     * entries become two separate actions.
     */
    private Map<Action, Integer> actionList;// Integer null:未完成，0：返回未满足权限，1：返回成功
    private String mParams;

    public static IPlugin getCachePlugin(String pluignUUID) {
        if (cachePlugins != null && cachePlugins.containsKey(pluignUUID)) {
            return cachePlugins.get(pluignUUID);
        } else {
            return null;
        }
    }

    public static void registryCachePlugin(String pluignUUID, IPlugin plugin) {
        if (cachePlugins == null) {
            cachePlugins = new HashMap<String, IPlugin>();
        }
        cachePlugins.put(pluignUUID, plugin);
    }

    @Override
    public Object getModuleTag() {
        return mTag;
    }

    @Override
    public void setModuleTag(Object tag) {
        mTag = tag;
    }

    /**
     * 获取当前对象的唯一ID
     */
    public String getUUID() {
        if (guid == null)
            guid = UUID.randomUUID().toString();
        return guid;
    }

    /**
     * 让runnable在UI线程中执行
     *
     * @param runnable
     */
    public void runOnUiThread(Runnable runnable) {
        // Without a context the handler cannot be made, and the runnable is dropped without
        // running.
        if (uiHandler == null && context != null) {
            uiHandler = new Handler(context.getMainLooper());
        }

        if (uiHandler != null)
            uiHandler.post(runnable);
    }

    @Override
    public JSONObject run(Context context, final String param) {
        Log.d("//", "//// plugin " + getAction() + " starting, params:" + param);
        this.context = context;
        mParams = param;
        JSONObject jsObjParam = null;
        try {
            // An empty or invalid param leaves jsObjParam null; the JSONUtil reads below then give
            // a null msg and empty action arrays.
            if (!TextUtils.isEmpty(param))
                jsObjParam = new JSONObject(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject jsonMsg = JSONUtil.getJSONObject(jsObjParam, "msg");
        if (jsonMsg != null && !TextUtils.isEmpty(jsonMsg.toString())) {
            // Goes through sendMessageIn, so it is cached until a view module is attached, or
            // answered at once if its action is activityDestroy.
            sendMessageIn(jsonMsg.toString());
        }
        // Recreated on each run, so results from an earlier run are dropped.
        actionList = new HashMap<>();
        JSONArray ja = JSONUtil.getJSONArray(jsonMsg, "actionList");
        addActionList(ja);

        // 插件参数中直接下发的action
        JSONArray jaPlugin = JSONUtil.getJSONArray(jsObjParam, "actionList");
        // Both lists go into one HashMap, so the order of starting does not follow the order in
        // the JSON.
        addActionList(jaPlugin);

        startAction();
        return null;
    }

    private void addActionList(JSONArray jaActionList) {
        if (jaActionList != null) {
            for (int i = 0; i < jaActionList.length(); i++) {
                JSONObject js = null;
                try {
                    js = (JSONObject) jaActionList.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (js != null) {
                    Action action = new Action();
                    action.fromJSON(js);

                    actionList.put(action, null);

                }
            }
        }

    }

    public void startAction() {
        // The first action with no result, in HashMap order, is started and the method returns;
        // its listener calls startAction again on onFinished, so the map is walked once per
        // finished action. A non-plugin action is still passed to ModuleManager.startPlugin, with
        // a null action and null params.
        if (actionList != null && actionList.size() > 0) {
            for (Action action : actionList.keySet()) {
                Integer isInit = actionList.get(action);
                int actionType = 0;
                String pluginAction = null;
                String pluginParams = null;
                if (isInit == null) {
                    actionType = action.actionType;
                    if (actionType == Action.ACTION_TYPE_PLUGIN) {
                        pluginAction = action.actionFun;
                        pluginParams = action.actionParams;
                    }
                } else {
                    continue;
                }
                ActionPluginListener actionPluginListener = new ActionPluginListener(context, action);
                ModuleManager.startPlugin(context, pluginAction, pluginParams, actionPluginListener);
                return;
            }
        }
        // Reached when every action has a result, or when there are none, which goes straight to
        // startPlugin. Any value below 1 shows the members-only dialog and blocks startPlugin; for
        // example, results 1 and 0 give the dialog, while 1 and 1 start the plugin.
        boolean isFinish = false;
        for (Action action : actionList.keySet()) {
            if (actionList.get(action) < 1) {
                isFinish = true;
                new AlertDialog.Builder(context).setTitle("提示").setMessage("抱歉,只有会员才可访问该资源!")
                        .setPositiveButton("确定", null).show();
                break;
            }
        }
        if (!isFinish) {
            startPlugin(context, mParams);
        }


    }


    @Override
    public void setViewModule(IViewModule module) {
        if (module != null) {
            mViewModule = module;
            IModule.MessageListener msgListener = new MessageListener(context) {
                @Override
                public void handleMessage(String msg) {
                    JSONObject jsONObject = null;
                    String action = "";
                    try {
                        jsONObject = new JSONObject(msg);
                        action = JSONUtil.getString(jsONObject, "action", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (action.equals("viewFinishedReturnValue")) {
                        viewFinishedReturnValueCache = JSONUtil.getJSONObject(jsONObject, "returnValueMsg");
                    } else {
                        notifyMsgListener(msg);
                    }
                }
            };
            mViewModule.addMessageListener(msgListener);

            for (String msg : msgCacheList) {
                mViewModule.sendMessageIn(msg);
            }

        }
    }

    /**
     * 负责启动某个具体的Activity
     *
     * @param param 传递进来的参数
     */
    protected abstract void startPlugin(Context context, final String param);

    /**
     * 当前模块的名称
     */
    public abstract String getName();

    /**
     * 获取当前模块的版本号
     */
    public abstract String getVersion();

    /**
     * 获取本插件的action
     */
    public abstract String getAction();

    @Override
    public int getModuleType() {
        return IModule.TYPE_Plugin;
    }

    public String sendMessageIn(final String msg) {
        Log.d("//", "////////// msg send in the plugin:" + msg);
        try {
            // activityDestroy never reaches the view module: the cached return value, or an empty
            // object, is tagged with action onFinished and sent out, and null is returned. Text
            // that is not JSON skips this check and is forwarded.
            JSONObject jsObj = new JSONObject(msg);
            String action = JSONUtil.getString(jsObj, "action", "");
            if (action.equals("activityDestroy")) {
                JSONObject retObj;
                if (viewFinishedReturnValueCache != null) {
                    retObj = viewFinishedReturnValueCache;
                } else {
                    retObj = new JSONObject();
                }
                retObj.put("action", "onFinished");
                notifyMsgListener(retObj.toString());
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String ret = null;
        // Without a view module the message is queued, and null is returned instead of the view's
        // reply.
        if (mViewModule == null) {
            msgCacheList.add(msg);
        } else
            ret = mViewModule.sendMessageIn(msg);

        return ret;
    }

    @Override
    public void addMessageListener(MessageListener msgListener) {
        mListener = msgListener;
    }

    @Override
    public void notifyMsgListener(String msg) {
        if (mListener != null)
            mListener.notifyMessage(msg);
    }

    public abstract String getContentViewModuleName();

    public abstract String getContentViewModuleVersion();

    /**
     * 触发action后，启动页面的模块回调
     */
    private class ActionPluginListener extends MessageListener {
        private Action mAction;

        public ActionPluginListener(Context context, Action action) {
            super(context);
            mAction = action;
        }

        /**
         * onFinished stores the reply's return value, which defaults to 0 so a reply without it
         * counts as a failure, and moves on to the next action. A failed loadModuleFinished shows
         * a toast and marks the action 0 but does not call startAction, so only an onFinished
         * advances the chain.
         */
        @Override
        public void handleMessage(String msg) {
            JSONObject jsonMsg = null;
            try {
                jsonMsg = new JSONObject(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String msgAction = JSONUtil.getString(jsonMsg, "action", "");
            if (msgAction.equals("onFinished")) {
                int resultValue = JSONUtil.getInt(jsonMsg, "return", 0);
                actionList.put(mAction, resultValue);
                startAction();
            } else if (msgAction.equals("loadModuleFinished")) {
                boolean isSuccess = JSONUtil.getBoolean(jsonMsg, "success", false);
                if (!isSuccess) {
                    Toast.makeText(context, "加载" + mAction.actionName + "失败", Toast.LENGTH_SHORT).show();
                    actionList.put(mAction, 0);
                }
            }
        }
    }
}
