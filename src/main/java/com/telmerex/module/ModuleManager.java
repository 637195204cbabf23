/*
 * Keeps a local registry of loadable modules and plugins and loads them on demand. Module packages
 * (jar or apk) are scanned for IModule classes, which are saved as ModuleEntity rows; an apk's
 * assets/config.xml also adds RegEntity registry entries. Loading a plugin first searches the
 * database by action. On a miss, getRemoteModule has the registered NetUtil download a package,
 * parses it, searches again and instantiates the class through DexClassLoader, reporting through
 * ModuleLoadListener. Class names for NetUtil and ViewModuleProxy are kept in a SharedPreferences
 * file and instantiated by reflection, so registNetUtil must run before any remote load and
 * registViewModuleProxy before getViewModuleProxy. Loaded modules join the static allModules list
 * that sendMsgToModules broadcasts to, and registry changes reach RegistryListeners on the main
 * thread.
 */
package com.telmerex.module;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.telmerex.module.db.dao.ModuleDao;
import com.telmerex.module.db.dao.RegDao;
import com.telmerex.module.db.dao.ShortcutDao;
import com.telmerex.module.db.entity.MainPluginInfo;
import com.telmerex.module.db.entity.ModuleEntity;
import com.telmerex.module.db.entity.RegEntity;
import com.telmerex.module.db.entity.ShortcutEntity;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so the module list, listener list and test list are shared by every
 * caller in the process.
 */
public class ModuleManager {
    public static final String TAG = "ModuleManager";

    /**
     * Keys that setConfig uses to store registered names in the NETCONFIG_SP_NAME preferences
     * file; getNetUtil and getViewModuleProxy read the NetUtil and ViewModuleProxy entries back by
     * these keys.
     */
    public static final String CONFIG_PLUGIN_ACTIVITY = "pluginActivity";
    public static final String CONFIG_DIALOG_ACTIVITY = "dialogActivity";
    public static final String CONFIG_NETUTIL_CLASS = "netUtilClass";
    public static final String CONFIG_VIEWMODULE_PROXY_CLASS = "viewModuleProxyClass";

    /**
     * Name of the SharedPreferences file that setConfig and getConfig open with mode 0, the
     * private mode.
     */
    public static final String NETCONFIG_SP_NAME = "moduleManager";

    /**
     * Modules added by registModule, including every instance that getModule loads successfully;
     * adds and removals lock on the list object itself.
     */
    private static List<IModule> allModules = new ArrayList<IModule>();
    /**
     * Stays null until the first registerRegListener call creates it, which is why
     * notifyRegChangedListeners checks for null first.
     */
    private static List<RegistryListener> registryListeners = null;

    /**
     * Created on the first registTestModule call with a non-null entity, and null before that.
     */
    private static List<ModuleEntity> testModuleEntity;

    /**得到符合条件的注册表项
     * @param path
     *            注册表树型划分路径，把一组相同类型的注册表项组织在相同路径下
     * @return
     */
    public static List<RegEntity> getRegistry(Context context, String path){
        // The path is placed between double quotes as given, so path "system/plugin/list" gives
        // the clause path="system/plugin/list" and every entry stored under exactly that path is
        // returned.
        RegDao regDao = new RegDao(context);
        return regDao.query("path=\"" + path + "\"", null);
    }

    /**根据path和key查询注册表项
     * @param path
     * @param key
     * @return 没有找到符合条件的项，返回null
     */
    public static RegEntity getRegistry(Context context, String path, String key){
        RegEntity entiry = null;

        RegDao regDao = new RegDao(context);

        String query = "path=\"" + path + "\"";
        // A null or empty key leaves only the path condition, so the result is then the first
        // entry found under the path.
        if (key != null && key.length() > 0) {
            query += "and key=\"" + key + "\"";
        }
        List<RegEntity> regEntities = regDao.query(query, null);
        // When several entries match, only the first in the query's order is returned; null comes
        // back both for no match and for a null query result.
        if (regEntities != null && regEntities.size() > 0) {
            entiry = regEntities.get(0);
        }
        return entiry;
    }

    /**
     * 根据名字配置
     * @param context
     * @param configName
     * @param configValue
     */
    public static void setConfig(Context context, String configName,
                                 String configValue) {
        Log.d("//", "//// setConfig:" + configName + " configValue:" + configValue);
        // A null or empty name is skipped with no error; a null value is passed to putString,
        // which SharedPreferences treats the same as removing the key.
        if (!TextUtils.isEmpty(configName)) {
            SharedPreferences.Editor shareData = context.getSharedPreferences(NETCONFIG_SP_NAME,
                    0).edit();
            shareData.putString(configName, configValue);
            // commit writes synchronously on the calling thread and returns only after the write,
            // so a getConfig call right after it sees the new value.
            shareData.commit();
        }
    }

    /**
     * 根据名字得到配置
     * @param context
     * @param configName
     * @param defaultValue
     * @return
     */
    public static String getConfig(Context context, String configName,
                                   String defaultValue) {
        // defaultValue is returned when nothing has been stored under configName, for example
        // before any regist call.
        SharedPreferences shareData = context.getSharedPreferences(
                NETCONFIG_SP_NAME, 0);
        return shareData.getString(configName, defaultValue);
    }

    /**
     * 注册插件入口activity
     * @param context
     * @param actionName
     */
    public static void registPluginActivity(Context context,
                                            String actionName) {
        // An empty action is rejected with NullPointerException instead of being stored as the
        // plugin activity name.
        if (TextUtils.isEmpty(actionName)) {
            throw new NullPointerException("param is null");
        }
        setConfig(context, CONFIG_PLUGIN_ACTIVITY, actionName);
    }

    /**
     * 注册对话窗口型插件入口activity
     * @param context
     * @param actionName
     */
    public static void registDialogActivity(Context context,
                                            String actionName) {
        // Same rule as registPluginActivity: an empty action throws and the stored dialog activity
        // name is left unchanged.
        if (TextUtils.isEmpty(actionName)) {
            throw new NullPointerException("param is null");
        }
        setConfig(context, CONFIG_DIALOG_ACTIVITY, actionName);
    }

    /**
     * 注册ViewModule视图代理,否则用ModuleManager加载ViewModule无法使用
     * @param context
     * @param viewProxyClass
     */
    public static void registViewModuleProxy(Context context,
                                             Class viewProxyClass) {
        // A null class throws before anything is stored, so an earlier registration stays in
        // place.
        if (viewProxyClass == null) {
            throw new NullPointerException("param is null");
        }

        //拒绝ViewModuleProxy本身及其父类
        if (viewProxyClass
                .isAssignableFrom(ViewModuleProxy.class)) {
            throw new ClassCastException("the " + viewProxyClass.toString()
                    + " can't cast to " + ViewModuleProxy.class.toString());
        }

        // Only the class name is stored. getViewModuleProxy later resolves it with Class.forName
        // and needs a public constructor taking (Context, String, String).
        setConfig(context, CONFIG_VIEWMODULE_PROXY_CLASS,
                viewProxyClass.getName());
    }

    /**
     * 注册网络通讯impl
     * @param context
     * @param netUtilClass
     */
    public static void registNetUtil(Context context, Class netUtilClass) {
        // A null class throws before anything is stored, so any earlier registration stays in
        // place.
        if (netUtilClass == null) {
            throw new NullPointerException("param is null");
        }
        //拒绝NetUtil本身及其父类
        if (netUtilClass.isAssignableFrom(NetUtil.class)) {
            throw new ClassCastException("the " + netUtilClass.toString()
                    + " can't cast to " + NetUtil.class.toString());
        }

        setConfig(context, CONFIG_NETUTIL_CLASS, netUtilClass.getName());
    }

    /**
     * 注册一个工作模块
     * @param module
     */
    public static void registModule(IModule module) {
        // Duplicates are not filtered, so a module registered twice receives every broadcast
        // twice.
        synchronized (allModules) {
            allModules.add(module);
        }
    }

    /**发送消息给模块,并移除空的模块项
     * @param msg
     * @param moduleType 接收消息的模块类型,0为所有模块
     */
    public static void sendMsgToModules(String msg, int moduleType) {
        // Indexes of null slots are collected during the pass and removed only afterwards, so the
        // loop's indexes stay valid while it iterates.
        List<Integer> nullItem = new ArrayList<Integer>();
        for (int i = 0; i < allModules.size(); i++) {
            IModule aModule = allModules.get(i);
            if (aModule != null) {
                // A moduleType of 0 or below reaches every module; a positive type reaches only
                // modules with that type, e.g. type 1 skips a module whose getModuleType is 2.
                if ((moduleType > 0 && moduleType != aModule.getModuleType())) {
                    continue;
                }
                aModule.sendMessageIn(msg);
            } else {
                nullItem.add(i);
            }
        }
        synchronized (allModules) {
            //从后往前移除,避免下标偏移
            for (int i = nullItem.size() - 1; i >= 0; i--) {
                // intValue() selects remove(int), removal by position; passing the Integer would
                // call remove(Object) and look for an equal element.
                allModules.remove(nullItem.get(i).intValue());
            }
        }
    }

    /**发送Action为onSkinChanged的消息给模块
     */
    public static void sendThemeChangedEventToModules() {
        JSONObject jsonMsg = new JSONObject();
        // put only throws for a null key or a non-finite number, neither possible here, so the
        // message is always {"action":"onSkinChanged"}.
        try {
            jsonMsg.put("action", "onSkinChanged");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only modules whose type is 1 receive the skin-change message.
        ModuleManager.sendMsgToModules(jsonMsg.toString(), 1);
    }

    /**获取模块的代理，在某一些情况下加载模块无法正常传递参数，可以用代理来加载模块
     * @param context
     * @param name
     * @param version
     * @return
     */
    public static ViewModuleProxy getViewModuleProxy(Context context,
                                                     String name, String version) {
        Log.d("//", "///////////// getViewModuleProxy name:" + name
                + " version:" + version);
        // The name was stored by registViewModuleProxy; when it is missing the method throws at
        // once rather than returning null.
        String proxyClassName = getConfig(context,
                CONFIG_VIEWMODULE_PROXY_CLASS, null);
        if (TextUtils.isEmpty(proxyClassName)) {
            throw new NullPointerException(
                    "can't get ViewModuleProxy class,have you invoked the registViewModuleProxy method before do this");
        }
        ViewModuleProxy viewModuleProxy = null;
        try {
            Log
                    .d("//", "///////////// getViewModuleProxy proxyClassName:" + proxyClassName);
            // Class.forName resolves the name through this class's own loader, and the constructor
            // looked up must be public with parameters exactly (Context, String, String).
            Class<?> proxyClass = Class.forName(proxyClassName);
            Constructor<?> constructor = proxyClass
                    .getConstructor(new Class[]{Context.class, String.class,
                            String.class});
            viewModuleProxy = (ViewModuleProxy) constructor
                    .newInstance(new Object[]{context, name, version});
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (viewModuleProxy == null) {
            throw new NullPointerException(
                    "can not get the ViewModuleProxy instance,insure you have regist a right ViewModuleProxy class");
        }
        return viewModuleProxy;
    }

    /**
     * 根据插件action启动一个插件模块
     * @param context
     * @param action
     * @param params
     * @param messageListener 消息监听
     */
    public static void startPlugin(final Context context, String action,
                                   final String params,
                                   final IModule.MessageListener messageListener) {
        // Delegates with a null version; the result then depends on how the DAO lookups treat a
        // null version.
        startPlugin(context, action, null, params, messageListener);
    }

    /**
     * 根据插件action启动一个插件模块
     * @param context
     * @param action
     * @param version
     * @param params
     * @param messageListener 消息监听
     */
    public static void startPlugin(final Context context, String action,
                                   String version, final String params,
                                   final IModule.MessageListener messageListener) {
        // A null context, or an Activity that is finishing, ends the call with only a log entry;
        // messageListener is not told, and the same holds for an empty action.
        if (context == null
                || (context instanceof Activity && ((Activity) context)
                .isFinishing())) {
            Log.e(TAG, "con't start plugin,the context is unusable");
            return;
        }

        if (TextUtils.isEmpty(action)) {
            Log.e(TAG, "con't start plugin,the action is empty");
            return;
        }

        // getPluginModule uses a local entity when one matches, otherwise it downloads with a
        // progress dialog; either way this callback reports to messageListener.
        getPluginModule(context, action, version,
                new ModuleManager.ModuleLoadListener() {
                    public void loadFinished(int loadState, IModule module) {
                        // The listener first receives a loadModuleFinished message, with success
                        // true only when the state is STATE_SUCESSED and a module came back.
                        boolean isLoadSuccess = false;
                        try {
                            JSONObject loadCompleted = new JSONObject();
                            loadCompleted.put("action", "loadModuleFinished");
                            if (loadState == ModuleLoadListener.STATE_SUCESSED
                                    && module != null) {
                                loadCompleted.put("success", true);
                                isLoadSuccess = true;
                            } else {
                                loadCompleted.put("success", false);
                            }
                            if (messageListener != null) {
                                messageListener
                                        .notifyMessage(loadCompleted.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (!isLoadSuccess) {//主要用于插件未安装或加载出错的情况

                            // Every failure except a user cancel shows a toast; a cancelled load
                            // ends quietly after the loadModuleFinished message.
                            if (ModuleLoadListener.STATE_USER_CANCEL != loadState) {
                                Toast.makeText(context,
                                        "插件加载失败,请检查你的网络设置或稍后重试", Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }


                        } else {//加入插件消息监听

                            // The cast relies on the module having been found by action; in this
                            // class an entity's action is set only for IPlugin classes, in
                            // parserJar.
                            IPlugin plugin = (IPlugin) module;
                            // The listener is attached before run is called so that messages the
                            // plugin sends while running can reach it; a null listener is passed
                            // on as is.
                            plugin.addMessageListener(messageListener);
                            plugin.run(context, params);
                            // startRunning goes to the listener only after run has returned.
                            try {//通知UI启动成功
                                JSONObject startRunning = new JSONObject();
                                startRunning.put("action", "startRunning");
                                if (messageListener != null) {
                                    messageListener.notifyMessage(startRunning
                                            .toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    // Always answering false means this listener never asks for a stop; cancelling
                    // a download relies on the dialog in getPluginModule.
                    public boolean onProcess(int maxProgress, int progress) {
                        return false;
                    }

                });
    }

    public static void registerRegListener(RegistryListener registryListener) {
        // The list is created on the first call; the same listener added twice is notified twice.
        if (registryListeners == null) {
            registryListeners = new ArrayList<RegistryListener>();
        }
        registryListeners.add(registryListener);
    }

    public static void notifyRegChangedListeners() {
        // Each listener posts onChanged to the main thread, so this can be called from any thread
        // and returns before any onChanged runs.
        if (registryListeners != null && registryListeners.size() > 0) {
            for (RegistryListener listener : registryListeners) {
                listener.notifyChanged();
            }
        }
    }

    /**
     * 卸载一个模块,或者移除树型列表中的成员
     *
     * @param moduleName      模块名字,如果不想按名字进行卸载工作,填入null
     * @param action          插件的动作，如果不想根据插件动作进行卸载工作,填入null
     * @param uninstallListener
     */
    public static void uninstallModule(Context context, String moduleName,
                                       String action, UninstallListener uninstallListener) {
        // moduleName and action are combined into one where clause; with both empty the clause is
        // an empty string and its meaning is left to ModuleDao.
        RegDao regDao = new RegDao(context);
        ModuleDao moduleDao = new ModuleDao(context);
        try {
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(moduleName)) {
                sb.append("name=\"").append(moduleName).append("\"");
            }

            // With both filters set, the clause reads name="x" and action="y"; with only one, just
            // that condition is used.
            if (!TextUtils.isEmpty(action)) {
                if (sb.length() > 0) {
                    sb.append(" and ");
                }
                sb.append("action=\"").append(action).append("\"");
            }
            List<ModuleEntity> rModules = moduleDao.query(sb.toString(), null);
            if (rModules != null && rModules.size() > 0) {
                for (ModuleEntity rModule : rModules) {
                    List<ModuleEntity> modules = null;
                    // With an action, which rows are removed depends on whether a
                    // system/plugin/list registry entry has that action as its value.
                    if (!TextUtils.isEmpty(action)) {
                        RegEntity regEntity = new RegEntity();
                        regEntity.path = "system/plugin/list";
                        regEntity.value = action;
                        //如果找到该插件的注册表项，找到所有同包路径指向的ModuleEntity
                        if (regDao.refreshEntity(regEntity)) {
                            // A found main-plugin entry removes every module stored in the same
                            // package file, not just the matched row; without one, only the
                            // matched row is removed.
                            modules = moduleDao.query("packagePath=\""
                                    + rModule.packagePath + "\"", null);
                        } else {
                            modules = new ArrayList<ModuleEntity>();
                            modules.add(rModule);
                        }
                    } else {
                        // Without an action the matched row is deleted right here and modules
                        // stays null, so the registry cleanup below is skipped for it.
                        moduleDao.delete(rModule.id);
                    }

                    if (modules != null && modules.size() > 0) {
                        for (ModuleEntity md : modules) {
                            // Registry rows are cleared only for modules that have an action:
                            // first the rows parsed from that plugin's config, tagged with
                            // mainModule, then rows whose value names it.
                            if (!TextUtils.isEmpty(md.action)) {
                                //删除插件在树中的节点注册表项
                                List<RegEntity> md2reg = regDao.query("mainModule=\"" + md.action + "\"", null);
                                for (RegEntity reg : md2reg) {
                                    regDao.delete(reg.id);
                                }
                                //删除主插件跟子模块之间的关系注册表项
                                List<RegEntity> regMainModule = regDao.query("value=\"" + md.action + "\"", null);
                                for (RegEntity reg : regMainModule) {
                                    regDao.delete(reg.id);
                                }
                            }
                            moduleDao.delete(md.id);
                        }
                    }

                    // The package file is deleted only once no module row refers to its path, so
                    // modules that share the file keep it in place.
                    List<ModuleEntity> remainMd = moduleDao.query("packagePath=\"" + rModule.packagePath + "\"", null);
                    //全部模块都删除，将模块包删除
                    if (remainMd.size() == 0) {
                        FileUtil.deleteFile(context, rModule.packagePath);
                    }
                }
                // Listeners are notified once per call, and only when at least one module matched
                // the clause.
                notifyRegChangedListeners();
            }
        } catch (Exception e) {
            // Any exception ends the work and reports state 1; rows already deleted before the
            // failure stay deleted.
            uninstallListener.onFinished(1);
            e.printStackTrace();
            return;
        }

        // State 0 means every matched module was processed; uninstallListener is called on both
        // paths and so must not be null.
        uninstallListener.onFinished(0);
    }

    /**
     * 安装一个模块
     *
     * @param pluginName        插件名字
     * @param action            模块对应的action
     * @param version           模块版本
     * @param showProgress      是否需要显示进度条
     * @param moduleLoadListener
     */
    public static void installModule(Context context, String pluginName,
                                     String action, String version, boolean showProgress,
                                     final ModuleLoadListener moduleLoadListener) {
        // A one-element array lets the anonymous listeners set and read the cancel flag, since
        // captured locals must be final.
        final boolean[] breakLoad = new boolean[]{false};
        final ProgressDialog progressDialog;
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            String loadingMsg;
            if (pluginName == null) {
                loadingMsg = "正在安装插件,请稍后";
            } else {
                loadingMsg = "正在安装" + pluginName + "插件,请稍后";
            }

            progressDialog.setMessage(loadingMsg);
            // Progress is shown in thousands of units: maxProgress 2048000 and progress 512000
            // become max 2048 and progress 512, shown as 512k/2048k.
            progressDialog.setProgressNumberFormat("%1dk/%2dk");
            progressDialog.setCancelable(true);
            // The maximum stays 0 until the first onProcess call supplies the real total.
            progressDialog.setMax(0);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the dialog only sets the flag; the download stops when the next
                    // onProcess returns it to getRemoteModule.
                    breakLoad[0] = true;
                }
            });
            progressDialog.show();

        } else {
            progressDialog = null;
        }

        // The name is null, so after downloading, getRemoteModule looks the module up by action.
        getRemoteModule(context, null, version, action, new ModuleManager.ModuleLoadListener() {
            public boolean onProcess(int maxProgress, int progress) {
                if (progressDialog != null) {
                    progressDialog.setMax((int) (maxProgress * 0.001));
                    progressDialog.setProgress((int) (progress * 0.001));
                }
                if (moduleLoadListener != null) {
                    // The |= keeps the flag set once either the dialog or the caller asks to stop;
                    // a later false from the caller cannot clear a cancel.
                    breakLoad[0] |= moduleLoadListener.onProcess(maxProgress, progress);
                }
                Log.d("//", "//// getPluginModule.onProcess total:"
                        + maxProgress + " current:" + progress);
                return breakLoad[0];
            }

            public void loadFinished(final int loadState, final IModule module) {

                if (progressDialog != null) {
                    String msg = null;
                    // A user cancel leaves msg null, so only the dialog is dismissed and no toast
                    // appears.
                    if (loadState == ModuleLoadListener.STATE_SUCESSED) {
                        if (TextUtils.isEmpty(pluginName)) {
                            msg = "插件安装成功";
                        } else {
                            msg = pluginName + "插件安装成功";
                        }
                    } else if (loadState != ModuleLoadListener.STATE_USER_CANCEL) {
                        if (TextUtils.isEmpty(pluginName)) {
                            msg = "插件安装失败";
                        } else {
                            msg = pluginName + "插件安装失败";
                        }
                    }
                    final String finalMsg = msg;
                    // The thread that delivers loadFinished depends on NetUtil, so dismissing the
                    // dialog and showing the toast are posted to the context's main looper.
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            if (!TextUtils.isEmpty(finalMsg)) {
                                Toast.makeText(context, finalMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                Log.d("//", "//// plugin moduleLoadListener.loadFinished(loadState,module)");
                if (moduleLoadListener != null) {
                    // The caller's listener is called directly on the current thread, not through
                    // the handler, and gets the same state and module.
                    moduleLoadListener.loadFinished(loadState, module);
                }
                // Registry listeners are notified on every outcome, including failure and cancel.
                notifyRegChangedListeners();
            }
        });
    }

    /**
     * 得到一个插件模块，本地没有时从服务器加载
     *
     * @param action       插件动作
     * @param loadListener 加载监听
     */
    public static void getPluginModule(final Context context, String action,
                                       String version, final ModuleLoadListener loadListener) {
        // A local hit loads at once with no dialog, and the listener is called before this method
        // returns.
        ModuleEntity moduleEntity = searchPlugin(context, action, version);
        if (moduleEntity != null) {
            getModule(context, moduleEntity, loadListener);
        } else {
            final boolean[] breakLoad = new boolean[]{false};
            // A miss always shows a progress dialog, so the context must be able to host one.
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("请等待");
            progressDialog.setMessage("功能加载中...");
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    breakLoad[0] = true;
                }
            });
            progressDialog.show();
            getRemoteModule(context, null, null, action, new ModuleManager.ModuleLoadListener() {
                public boolean onProcess(int maxProgress, int progress) {
                    if (progressDialog != null) {
                        // Shown as a percentage: progress 300 of 1200 gives 25. A maxProgress of 0
                        // makes the float division infinite or NaN, which the int cast turns into
                        // Integer.MAX_VALUE or 0.
                        progressDialog.setProgress((int) ((progress / (float) maxProgress) * 100f));
                    }
                    if (loadListener != null) {
                        // The caller's onProcess answer is ignored here; only cancelling the
                        // dialog stops the download.
                        loadListener.onProcess(maxProgress, progress);
                    }
                    Log.d("//", "//// getPluginModule.onProcess total:"
                            + maxProgress + " current:" + progress);
                    return breakLoad[0];
                }

                public void loadFinished(final int loadState, final IModule module) {

                    if (progressDialog != null) {
                        // The dialog is dismissed on whichever thread delivers loadFinished,
                        // before the caller's listener is told.
                        progressDialog.dismiss();
                    }

                    if (loadListener != null) {
                        loadListener.loadFinished(loadState, module);
                    }
                }
            });
        }
    }



    /**先从本地,然后从网络服务器上加载模块
     *
     * @param context
     * @param name
     * @param version
     * @param loadListener
     */
    public static void getViewModule(final Context context, String name,
                                     String version, final ModuleLoadListener loadListener) {
        // Looks up by name and version; a miss downloads by name with no action and shows no
        // dialog.
        ModuleEntity moduleEntity = searchModule(context, name, version);
        if (moduleEntity != null) {
            getModule(context, moduleEntity, loadListener);
        } else {
            getRemoteModule(context, name, version, null, loadListener);
        }
    }


    /**
     * 配置并得到NetUtil子类的实现
     */
    public static NetUtil getNetUtil(Context context) {
        String netUtilClassName = getConfig(context, CONFIG_NETUTIL_CLASS, null);

        NetUtil netUtil = null;
        // A never-registered class only logs, and any failure while instantiating is printed; in
        // both cases null is returned, and each successful call builds a new instance.
        if (TextUtils.isEmpty(netUtilClassName)) {
            Log.d(TAG,
                    "can't get NetUtil class,have you invoked the registNetUtil method before do this");
        } else {
            try {
                Class<?> netUtilClass = Class.forName(netUtilClassName);
                netUtil = (NetUtil) netUtilClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return netUtil;
    }

    /**
     * 从远程服务器下载并加载模块
     */
    public static void getRemoteModule(final Context context, final String name,
                                       final String version, final String action,
                                       final ModuleLoadListener loadListener) {
        Log.d("//", "//// getView getRemoteModule name:" + name + " version:"
                + version + " action:" + action);

        NetUtil netUtil = getNetUtil(context);
        // Without a NetUtil the listener gets STATE_ERROR at once, on the calling thread.
        if (netUtil == null) {
            Log.e(TAG,
                    "has not initialize NetUtil,so could not load jar from server");
            if (loadListener != null) {
                loadListener.loadFinished(ModuleLoadListener.STATE_ERROR, null);
            }
            return;
        }

        netUtil.loadModule(context, name, version, action,
                new NetUtil.NetLoadListener() {
                    // Remembers the last onProgress answer so that loadFinish can tell a cancelled
                    // download from a finished one.
                    boolean isBreakLoad = false;

                    public boolean onProgress(long maxProgress, long progress) {
                        if (loadListener != null) {
                            // Long sizes above Integer.MAX_VALUE wrap when cast to int before they
                            // reach the listener.
                            isBreakLoad = loadListener.onProcess(
                                    (int) maxProgress, (int) progress);
                        }
                        return isBreakLoad;
                    }

                    public void loadFinish(String jarFilePath) {
                        // isBreakLoad can only become true through a listener, so without one the
                        // downloaded file is always processed.
                        if (!isBreakLoad || loadListener == null) {
                            boolean isDownSuccess = true;
                            // The download counts as successful only when the path is non-empty
                            // and names an existing file longer than zero bytes.
                            if (TextUtils.isEmpty(jarFilePath)) {
                                isDownSuccess = false;
                            } else {
                                File jarFile = new File(jarFilePath);
                                if (!jarFile.exists() || jarFile.length() == 0) {
                                    isDownSuccess = false;
                                }
                            }

                            if (isDownSuccess) {
                                // The package is parsed as not built in, which saves its module
                                // rows to the database; the lookup below then reads those new
                                // rows.
                                ModuleManager.parseModulePackage(context,
                                        jarFilePath, false);
                                ModuleEntity moduleEntity = null;
                                // A name takes priority over an action: getViewModule passes only
                                // a name, the plugin paths only an action.
                                if (!TextUtils.isEmpty(name)) {
                                    moduleEntity = ModuleManager.searchModule(
                                            context, name, version);
                                } else if (!TextUtils.isEmpty(action)) {
                                    moduleEntity = ModuleManager.searchPlugin(
                                            context, action, version);
                                }
                                if (moduleEntity != null) {
                                    ModuleManager.getModule(context,
                                            moduleEntity, loadListener);
                                } else {
                                    // The package was parsed but no row matched the name or
                                    // action, which is reported as STATE_ERROR_NO_FOUND.
                                    if (loadListener != null) {
                                        loadListener
                                                .loadFinished(
                                                        ModuleLoadListener.STATE_ERROR_NO_FOUND,
                                                        null);
                                    }
                                }
                            } else {
                                if (loadListener != null) {
                                    loadListener
                                            .loadFinished(
                                                    ModuleLoadListener.STATE_ERROR_DOWNLOAD,
                                                    null);
                                }
                            }
                        } else {
                            // STATE_USER_CANCEL is reported only once NetUtil calls loadFinish
                            // after a stop was requested; if NetUtil calls onError instead, the
                            // state is STATE_ERROR.
                            if (loadListener != null) {
                                loadListener
                                        .loadFinished(
                                                ModuleLoadListener.STATE_USER_CANCEL,
                                                null);
                            }


                        }
                    }

                    public void onError(String errorCode, String errorIndo) {
                        // errorCode and errorIndo are not passed on; every network error reaches
                        // the listener as STATE_ERROR with a null module.
                        if (loadListener != null) {
                            loadListener
                                    .loadFinished(ModuleLoadListener.STATE_ERROR,
                                            null);
                        }
                    }
                });
    }

    private static void getModule(Context context, ModuleEntity moduleEntity,
                                  ModuleLoadListener loadListener) {
        // A null entity returns without calling the listener at all.
        if (moduleEntity != null) {
            IModule module = getModuleInstance(context, moduleEntity);
            if (module != null) {
                // A new instance joins allModules before the listener sees it, so it already
                // receives broadcasts when loadFinished runs.
                ModuleManager.registModule(module);//自动注册模块信息
                if (loadListener != null) {
                    loadListener.loadFinished(
                            ModuleLoadListener.STATE_SUCESSED, module);
                }
            } else {
                Log
                        .i(
                                "ModuleManager",
                                "Error: has got module entity,but could not read module class."
                                        + "insure the package is exist,and the definition of module is correct");
                if (loadListener != null) {
                    loadListener
                            .loadFinished(ModuleLoadListener.STATE_ERROR,
                                    null);
                }
            }
        }
    }

    /**得到一个指定模块的实例
     * @param context
     * @param moduleEntity
     * @return
     */
    public static IModule getModuleInstance(Context context,
                                            ModuleEntity moduleEntity) {
        IModule module = null;
        if (moduleEntity == null) {
            Log.i("ModuleManager",
                    "can't get local module object,the moduleEntiry param is null");
        } else {
            // Resolves the class from the entity's package path and class name; a class that is
            // not an IModule, or that has no accessible no-argument constructor, gives null
            // instead of an exception.
            Class<IModule> moduleClass = getModuleClass(context,
                    moduleEntity.packagePath, moduleEntity.className);
            if (moduleClass != null && ModuleManager.isIMusicModule(moduleClass)) {
                Log.d(TAG, "get the moduleClass:" + moduleClass.toString());
                try {
                    module = moduleClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return module;
    }

    public static ModuleEntity getResDefaultModule(Context context, int resType,
                                                   boolean isShowInPartOfActivity) {
        ModuleEntity entity = null;

        String regPath = null;
        // The registry key is resType as a decimal string, e.g. 3 becomes "3", under a path that
        // ends in /view when the module is shown inside part of an activity.
        if (isShowInPartOfActivity) {
            regPath = "system/module/default/resType/view";
        } else {
            regPath = "system/module/default/resType";
        }

        //查找用户定义的默认模块
        RegEntity regEntity = ModuleManager.getRegistry(context, regPath,
                String.valueOf(resType));
        IModule module = null;
        if (regEntity != null && regEntity.value != null) {
            // The version defaults to "0" when params are missing, are not valid JSON, or have no
            // version key.
            String moduleVer = "0";
            if (regEntity.params != null && regEntity.params.length() > 0) {
                try {
                    moduleVer = JSONUtil.getString(new JSONObject(regEntity.params),
                            "version", "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A user-defined default counts only when its class can be instantiated; otherwise the
            // built-in entry under build_in/ is tried.
            entity = ModuleManager.searchModule(context, regEntity.value, moduleVer);
            if (entity != null) {
                module = ModuleManager.getModuleInstance(context, entity);
            }
        }

        //查找系统默认模块
        if (module == null) {
            if (isShowInPartOfActivity) {
                regPath = "build_in/system/module/default/resType/view";
            } else {
                regPath = "build_in/system/module/default/resType";
            }
            // entity is replaced only when a built-in entry is found; otherwise the value from the
            // first lookup, possibly null, is returned.
            regEntity = ModuleManager.getRegistry(context, regPath,
                    String.valueOf(resType));
            if (regEntity != null && regEntity.value != null) {
                String moduleVer = "0";
                if (regEntity.params != null && regEntity.params.length() > 0) {
                    try {
                        moduleVer = JSONUtil.getString(new JSONObject(regEntity.params),
                                "version", "0");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The built-in entity is returned without checking that its class can be
                // instantiated.
                entity = ModuleManager.searchModule(context, regEntity.value,
                        moduleVer);
            }
        }

        return entity;
    }

    /**
     * 得到所有主插件信息列表
     */
    public static List<MainPluginInfo> getMainPluginList(
            Context context) {
        List<MainPluginInfo> result = new ArrayList<MainPluginInfo>();
        RegDao regDao = new RegDao(context);
        // Reads the path under which parserPluginNode saves one main entry per plugin.
        List<RegEntity> regEntities = regDao.queryRegs("system/plugin/list");
        if (regEntities != null && regEntities.size() > 0) {
            for (RegEntity reg : regEntities) {
                MainPluginInfo info = new MainPluginInfo();
                // The action is the registry value, which parserPluginNode sets to the plugin's
                // mainModule attribute.
                info.action = reg.value;
                if (!TextUtils.isEmpty(reg.params)) {
                    try {
                        JSONObject jsonParams = new JSONObject(reg.params);
                        info.name = JSONUtil.getString(jsonParams, "name", null);
                        info.desc = JSONUtil.getString(jsonParams, "desc", null);
                        info.icon = JSONUtil.getString(jsonParams, "icon", null);
                        // The stored icon name is mapped to a local file path with getResPath, the
                        // same call parserPluginNode used when it saved the icon file.
                        info.icon = reg.getResPath(context, info.icon);
                        info.version = JSONUtil.getString(jsonParams, "version", null);
                        info.packageSize = JSONUtil.getLong(jsonParams,
                                "packageSize", 0L);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                result.add(info);
            }
        }
        return result;
    }

    /**
     * 根据快捷方式删除快捷方式及对应插件
     */
    public static boolean deletePlugin(Context context,
                                       ShortcutEntity shortcut) {
        ShortcutDao shortcutDao = new ShortcutDao(context);
        // The module row is deleted only after the shortcut row was deleted; false comes back when
        // either delete fails.
        boolean deleteShortcut = shortcutDao.delete(shortcut.id);
        boolean deletePlugin = false;
        if (deleteShortcut) {
            ModuleDao moduleDao = new ModuleDao(context);
            deletePlugin = moduleDao.delete(shortcut.plugin);
        }
        return deletePlugin;
    }

    public static void parserApk(Context context, String apkFile,
                                 boolean isBuildIn) {
        File file = new File(apkFile);
        if (!file.exists()) {
            Log.e(TAG,
                    "could not parser the apk file,the file is not exit");
        } else {
            // parserJar saves the module rows and returns the path in the modules directory, from
            // which config.xml is then read through a new DexClassLoader.
            String finalApkPath = parserJar(context, apkFile, isBuildIn);
            try {
                // Optimized dex output goes to the cache directory, and the app's loader is the
                // parent, so the package's classes resolve the app's shared types.
                DexClassLoader dexClassLoader = new DexClassLoader(finalApkPath,
                        context.getCacheDir().getAbsolutePath(), null,
                        context.getClassLoader());
                parserSetupConfig(context, dexClassLoader, new File(finalApkPath),
                        isBuildIn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**解析插件Node
     * @param context
     * @param pluginNode
     * @param isBuildIn
     */
    private static void parserPluginNode(Context context, ClassLoader classLoader,
                                         File packageFile, Node pluginNode, boolean isBuildIn) {
        String moduleType = null;
        String mainModule = null;
        String version = null;
        String name = null;
        String desc = null;
        String icon = null;

        // Every attribute is optional and stays null when absent.
        NamedNodeMap attris = pluginNode.getAttributes();
        Node attriNode = attris.getNamedItem("moduleType");
        if (attriNode != null) {
            moduleType = attriNode.getNodeValue();
        }
        attriNode = attris.getNamedItem("mainModule");
        if (attriNode != null) {
            mainModule = attriNode.getNodeValue();
        }
        attriNode = attris.getNamedItem("version");
        if (attriNode != null) {
            version = attriNode.getNodeValue();
        }
        attriNode = attris.getNamedItem("name");
        if (attriNode != null) {
            name = attriNode.getNodeValue();
        }
        attriNode = attris.getNamedItem("desc");
        if (attriNode != null) {
            desc = attriNode.getNodeValue();
        }
        attriNode = attris.getNamedItem("icon");
        if (attriNode != null) {
            icon = attriNode.getNodeValue();
        }

        // mainModule is required; without it the whole setup node, including its reg children, is
        // skipped with only a log entry.
        if (TextUtils.isEmpty(mainModule)) {
            Log
                    .e(TAG,
                            "could not parse the module config.xml."
                                    + "the setup node has not defined the mainModule attribute");
        } else {
            RegDao regDao = new RegDao(context);
            RegEntity regMain = new RegEntity();
            // The main entry is keyed and valued by mainModule under system/plugin/list, the path
            // getMainPluginList and uninstallModule read.
            regMain.path = "system/plugin/list";
            regMain.key = mainModule;
            regMain.value = mainModule;
            JSONObject jsonParam = new JSONObject();
            try {
                // put with a null value leaves the key out, so absent attributes do not appear in
                // params.
                jsonParam.put("name", name);
                jsonParam.put("version", version);
                jsonParam.put("desc", desc);
                jsonParam.put("icon", icon);
                if (!TextUtils.isEmpty(icon)) {
                    // The icon is copied from the package through the class loader to the path
                    // getResPath gives; a failure is printed and the entry is still saved.
                    try {
                        InputStream is = classLoader
                                .getResourceAsStream(icon);
                        if (is != null) {
                            String filePath = regMain.getResPath(context, icon);
                            FileUtil.save(filePath, is);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (packageFile.exists()) {
                    // packageSize is the package file's length in bytes, and is left out when the
                    // file does not exist.
                    jsonParam.put("packageSize", packageFile.length());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            regMain.params = jsonParam.toString();
            regDao.save(regMain);

            NodeList regList = pluginNode.getChildNodes();
            for (int j = 0; j < (regList == null ? 0 : regList.getLength()); j++) {
                Node node = regList.item(j);
                // Only element children named reg are handled; text nodes such as whitespace
                // between elements are skipped.
                if (Element.class.isInstance(node)) {
                    String cfgName = node.getNodeName();
                    if ("reg".equals(cfgName)) {
                        // Each reg entry is tagged with this mainModule, which uninstallModule
                        // later matches to remove it.
                        parserRegConfig(context, classLoader, node, mainModule,
                                regDao, isBuildIn);
                    }
                }
            }//for 行为配置

        }//else 解析结点有mainModule属性
    }

    /**
     * 解析 lib Node
     */
    private static void parserLibNode(Context context, ClassLoader classLoader,
                                      File packageFile, Node pluginNode, boolean isBuildIn) {
        String pkgType = null;
        String mainModule = null;
        String name = null;
        String version = null;

        NamedNodeMap attris = pluginNode.getAttributes();
        Node attriNode = attris.getNamedItem("packageType");
        if (attriNode != null) {
            pkgType = attriNode.getNodeValue();
        }

        // Returns early unless packageType is lib, compared ignoring case.
        if (!"lib".equalsIgnoreCase(pkgType)) {
            return;
        }
        attriNode = attris.getNamedItem("mainModule");
        if (attriNode != null) {
            mainModule = attriNode.getNodeValue();
        }
        attriNode = attris.getNamedItem("name");
        if (attriNode != null) {
            name = attriNode.getNodeValue();
        }
        attriNode = attris.getNamedItem("version");
        if (attriNode != null) {
            version = attriNode.getNodeValue();
        }


        // Like plugin nodes, a lib node without mainModule is skipped with only a log entry.
        if (TextUtils.isEmpty(mainModule)) {
            Log
                    .e(TAG,
                            "could not parse the module config.xml."
                                    + "the lib setup node witch type is lib, has not defined the mainModule attribute");
        } else {
            RegDao regDao = new RegDao(context);
            RegEntity regMain = new RegEntity();
            // Saved under system/lib/list with name, version and size only; no icon or description
            // is stored for libraries.
            regMain.path = "system/lib/list";
            regMain.key = mainModule;
            regMain.value = mainModule;
            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("name", name);
                jsonParam.put("version", version);
                if (packageFile.exists()) {
                    jsonParam.put("packageSize", packageFile.length());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            regMain.params = jsonParam.toString();
            regDao.save(regMain);

            NodeList regList = pluginNode.getChildNodes();
            for (int j = 0; j < (regList == null ? 0 : regList.getLength()); j++) {
                Node node = regList.item(j);
                if (Element.class.isInstance(node)) {
                    String cfgName = node.getNodeName();
                    if ("reg".equals(cfgName)) {
                        parserRegConfig(context, classLoader, node, mainModule,
                                regDao, isBuildIn);
                    }
                }
            }//for 行为配置

        }//else 解析结点有mainModule属性
    }

    private static void parserRegConfig(Context context, ClassLoader classLoader,
                                        Node regNode, String mainModule, RegDao regDao,
                                        boolean isBuildIn) {
        // A null regDao is replaced with a new one, so callers may pass null.
        if (regDao == null) {
            regDao = new RegDao(context);
        }
        String cfgName = regNode.getNodeName();
        // A node with any other name is ignored and nothing is saved.
        if ("reg".equals(cfgName)) {
            RegEntity regEntity = new RegEntity();
            // The tag links the entry to its plugin so uninstallModule can find and delete it.
            regEntity.mainModule = mainModule;
            NamedNodeMap attris = regNode.getAttributes();
            Node attriNode = attris.getNamedItem("path");
            if (attriNode != null) {
                regEntity.path = attriNode.getNodeValue();
            }
            attriNode = attris.getNamedItem("key");
            if (attriNode != null) {
                regEntity.key = attriNode.getNodeValue();
            }
            attriNode = attris.getNamedItem("value");
            if (attriNode != null) {
                regEntity.value = attriNode.getNodeValue();
            }
            attriNode = attris.getNamedItem("params");
            if (attriNode != null) {
                regEntity.params = attriNode.getNodeValue();
            }
            attriNode = attris.getNamedItem("res");
            if (attriNode != null) {
                String strRes = attriNode.getNodeValue();
                if (!TextUtils.isEmpty(strRes)) {
                    // res lists resource names separated by semicolons, e.g. "a.png;b.png" copies
                    // two files; each missing or failing resource is skipped on its own.
                    String[] resArray = strRes.split(";");
                    for (String res : resArray) {
                        try {
                            InputStream is = classLoader
                                    .getResourceAsStream(res);
                            if (is != null) {
                                FileUtil.save(regEntity.getResPath(context,
                                        res), is);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            regDao.save(regEntity);
            // Built-in packages also save a copy under a build_in/ prefix, e.g.
            // system/module/default/resType becomes build_in/system/module/default/resType, the
            // path getResDefaultModule falls back to.
            if (isBuildIn) {
                RegEntity copyEntiry = regEntity.clone();
                // A null path becomes empty first, so the copy's path is "build_in/" rather than
                // "build_in/null".
                if (copyEntiry.path == null) {
                    copyEntiry.path = "";
                }
                copyEntiry.path = "build_in/" + copyEntiry.path;
                regDao.save(copyEntiry);
            }
        }
    }

    private static void parserSetupConfig(Context context,
                                          ClassLoader classLoader, File packageFile, boolean isBuildIn) {
        // config.xml is read as a resource of the package's class loader; without it the log is
        // the only trace and no registry entries are written.
        InputStream isConfig = classLoader
                .getResourceAsStream("assets/config.xml");
        if (isConfig != null) {
            parserSetupConfig(context, classLoader, isConfig, packageFile,
                    isBuildIn);
        } else {
            Log.e(TAG, "could not read "
                    + "module apk setup config xml file");
        }
    }

    private static void parserSetupConfig(Context context,
                                          ClassLoader classLoader, InputStream inputStream,
                                          File packageFile, boolean isBuildIn) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        //不解析外部实体
        try {
            // If the factory rejects either feature, the error is printed and parsing goes on with
            // the factory's defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DocumentBuilder db;
        Document doc = null;
        try {
            db = dbf.newDocumentBuilder();
            // Any parse failure leaves doc null, which below is only logged.
            doc = db.parse(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (doc == null) {
            Log.e("SkinManager", "can't parse the skin document");
        } else {
            // Every setup element anywhere in the document is handled, in document order.
            NodeList setupList = doc.getElementsByTagName("setup");
            if (setupList != null && setupList.getLength() > 0) {
                for (int i = 0; i < setupList.getLength(); i++) {
                    Node setup = setupList.item(i);
                    Node typeNode = setup.getAttributes().getNamedItem("packageType");
                    String type = null;
                    if (typeNode != null) {
                        type = typeNode.getNodeValue();
                    }
                    // Only the exact string "lib" selects the library branch; any other or missing
                    // type is handled as a plugin.
                    if ("lib".equals(type)) {
                        parserLibNode(context, classLoader, packageFile,
                                setup, isBuildIn);
                    } else {
                        parserPluginNode(context, classLoader, packageFile,
                                setup, isBuildIn);
                    }
                }
            }
        }
    }

    /**
     * 解析内置资源包
     *
     * @param assertName
     */
    public static void parseAssetPackage(Context context, String assertName) {
        try {
            // A missing asset makes open throw IOException, which is only printed.
            InputStream is = context.getAssets().open(assertName);
            if (is != null) {
                // The asset is copied to the private modules_temp directory because parsing works
                // on file paths; keeping the asset's name keeps the suffix that picks jar or apk
                // handling.
                String strOutPath = context.getDir("modules_temp",
                        Activity.MODE_PRIVATE).toString()
                        + "/" + assertName;
                FileUtil.save(strOutPath, is);
                File outFile = new File(strOutPath);
                if (outFile.exists()) {
                    // Parsed as built in, so registry entries are also saved under build_in/;
                    // parserJar copies a package that holds modules into the modules directory
                    // before this temp copy is deleted.
                    parseModulePackage(context, strOutPath, true);
                    outFile.delete();
                } else {
                    Log.e(TAG,
                            "Can not create cache temp file for parsing the assetPackage");
                }
            } else {
                Log.e(TAG, "Can not parse the assert build in package("
                        + assertName + "),can't open the input stream");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析模块包
     *
     * @param isBuildIn 是否是内置模块
     */
    public static void parseModulePackage(Context context, String packagePah,
                                          boolean isBuildIn) {
        String suffix = null;
        // The suffix is the text after the last dot, e.g. "plugin.v2.JAR" gives "JAR", which
        // matches ignoring case; a path with no dot is rejected below.
        if (packagePah.contains(".")) {
            suffix = packagePah.substring(packagePah.lastIndexOf(".") + 1);
        }
        if ("apk".equalsIgnoreCase(suffix)) {
            // apk packages also have their config.xml parsed into the registry; jar packages only
            // have their module classes saved.
            parserApk(context, packagePah, isBuildIn);
        } else if ("jar".equalsIgnoreCase(suffix)) {
            parserJar(context, packagePah, isBuildIn);
        } else {
            Log.e(TAG,
                    "Can not parse module package,the suffix is unknown");
        }
    }

    public static String getInstalledPluginStorePath(Context context) {
        // getDir creates the private directory when it does not exist yet and returns it.
        return context.getDir("modules", Activity.MODE_PRIVATE).toString();
    }

    /**
     * 解析jar包
     *
     * @param jarFileName jar文件
     * @param isBuildIn   是否是内置的模块
     * @return 被安装到本地的文件位置
     */
    public static String parserJar(Context context, String jarFileName,
                                   boolean isBuildIn) {
        File jarFile = new File(jarFileName);
        String finalJarPath;
        if (!jarFile.exists()) {
            Log.e(TAG, "can not parse jar file(" + jarFileName
                    + "),maybe the patch is wrong");
            finalJarPath = null;
        } else {
            // The installed path keeps only the file name, so two packages with the same file name
            // map to the same installed path.
            String cleanName = jarFile.getName();
            finalJarPath = getInstalledPluginStorePath(context) + "/"
                    + cleanName;
            DexFile dexFile = null;
            try {
                File dexClasses = new File(jarFileName);

                // loadDex writes its optimized output to the files directory under the package's
                // name; the DexFile is used here only to list class names.
                dexFile = DexFile.loadDex(dexClasses.getAbsolutePath(), context
                        .getFilesDir().getAbsolutePath()
                        + "/" + cleanName, 0);

                // Classes are loaded from the original file, since the installed copy is made only
                // after the scan.
                DexClassLoader dexClassLoader = new DexClassLoader(jarFileName,
                        context.getCacheDir().getAbsolutePath(), null, context
                        .getClassLoader());
                Class<IModule> c = IModule.class;
                Enumeration<String> e = dexFile.entries();
                boolean hasModule = false;
                ModuleDao moduleDao = null;
                while (e.hasMoreElements()) {
                    String className = e.nextElement();
                    // Every class in the file is loaded; a class that fails to load ends the scan
                    // through the outer catch, so rows already saved stay and no copy is made.
                    Class aClass = dexClassLoader.loadClass(className);
                    // Only concrete classes that implement IModule count as modules.
                    if (c.isAssignableFrom(aClass)
                            && !Modifier.isAbstract(aClass.getModifiers())
                            && !aClass.isInterface()) {
                        hasModule = true;
                        Log.i(TAG, "found a new module class:"
                                + className + " packgagePath:" + jarFileName);
                        ModuleEntity entity = new ModuleEntity();
                        IModule module = null;
                        try {
                            // Needs an accessible no-argument constructor; a class that cannot be
                            // instantiated still sets hasModule but saves no row.
                            module = (IModule) aClass.newInstance();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        if (module != null) {
                            entity.name = module.getName();
                            entity.version = module.getVersion();
                            entity.moduleType = module.getModuleType();
                            entity.className = className;
                            // packagePath points at the installed copy, which getModuleClass later
                            // loads from.
                            entity.packagePath = finalJarPath;
                            if (module instanceof IPlugin) {
                                IPlugin plugin = (IPlugin) module;
                                // action is filled only for IPlugin classes; other modules keep
                                // whatever default ModuleEntity gives.
                                entity.action = (plugin.getAction());
                            }
                            if (moduleDao == null) {
                                moduleDao = new ModuleDao(context);
                            }
                            moduleDao.save(entity);
                        }
                    }
                }
                // The file is copied only when at least one module class was found; the installed
                // path is returned either way, and null only when the source file is missing.
                if (hasModule) {
                    FileUtil.CopyFile(jarFileName, finalJarPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return finalJarPath;
    }

    public static IViewModule getViewModuleInstance(Context context,
                                                    Class<IModule> moduleClass) {
        IViewModule viewModule = null;
        try {
            // Unlike getModuleInstance, this needs a public constructor taking a Context; any
            // failure, including a class that is not an IViewModule, gives null.
            Constructor constructor = moduleClass.getConstructor(new Class[]{
                    Context.class});
            viewModule = (IViewModule) constructor
                    .newInstance(new Object[]{context});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewModule;
    }

    /**
     * 得到一个插件实体，并识别是否存在插件类
     */
    public static ModuleEntity searchPlugin(Context context,
                                            String action, String version) {
        ModuleEntity moduleEntity = null;
        if (moduleEntity == null) {
            moduleEntity = new ModuleEntity();
            moduleEntity.action = action;
            moduleEntity.version = version;
            ModuleDao moduleDao = new ModuleDao(context);
            // The entity serves as a query template with action and version; on a true result the
            // same object is returned, and its name, packagePath and className are logged as
            // found.
            if (moduleDao.refreshEntity(moduleEntity)) {
                Log.d("//",
                        "//// searchPlugin. found a plugin module action:" + action
                                + " name:" + moduleEntity.name + " packagePath:"
                                + moduleEntity.packagePath + " className:"
                                + moduleEntity.className);
            } else {
                Log.d("//",
                        "//// searchPlugin. don't found a plugin module action:" + action);
                // No match gives null, which getPluginModule and getRemoteModule treat as not
                // installed.
                moduleEntity = null;
            }
        }
        return moduleEntity;
    }

    /**
     * 得到一个模块实体，并识别是否存在模块类
     */
    public static ModuleEntity searchModule(Context context, String name,
                                            String version) {
        ModuleEntity moduleInfo = null;
        if (moduleInfo == null) {
            moduleInfo = new ModuleEntity();
            moduleInfo.name = name;
            moduleInfo.version = version;
            ModuleDao dao = new ModuleDao(context);
            // Same lookup as searchPlugin, keyed by name and version instead of action.
            if (dao.refreshEntity(moduleInfo)) {
                Log.d(TAG, "found a module name:"
                        + moduleInfo.name + " packagePath:"
                        + moduleInfo.packagePath + " className:"
                        + moduleInfo.className);
            } else {
                Log.d(TAG, "don't found a module name:" + name
                        + " version:" + version);
                moduleInfo = null;
            }
        }

        // Logs the outcome a second time; a miss is logged as an error.
        if (moduleInfo != null) {
            Log.d(TAG, "found a module name:"
                    + moduleInfo.name + " packagePath:"
                    + moduleInfo.packagePath + " className:"
                    + moduleInfo.className);
        } else {
            Log.e(TAG,
                    "the module does not exit.module name:" + name);
        }

        return moduleInfo;
    }

    public static void registTestModule(ModuleEntity testModule) {
        // A null entity is ignored, and the list is created on first use.
        if (testModule != null) {
            if (testModuleEntity == null) {
                testModuleEntity = new ArrayList<ModuleEntity>();
            }
            testModuleEntity.add(testModule);
        }
    }

    private static Class getTestViewModule(Context context, String className) {

        Class c = null;
        try {
            // Loads through the class loader of the Context's own class, so only classes built
            // into the app are found; a miss prints the stack trace and returns null.
            c = context.getClass().getClassLoader().loadClass(
                    className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * 读取模块类
     */
    public static Class<IModule> getModuleClass(Context context, String path, String className) {
        String aMusicModule;
        Class c = null;
        // The name is first tried against the app's own classes; when Class.forName finds it, that
        // class is returned without reading the package file, even when a path is given.
        if (!TextUtils.isEmpty(className)) {
            try {
                aMusicModule = className;
                Class.forName(aMusicModule);

                // The returned class comes from getTestViewModule through the context class's
                // loader, and is not checked to be an IModule.
                c = getTestViewModule(context, aMusicModule);

                return c;
            } catch (ClassNotFoundException e) {
                // ClassNotFoundException here means the class exists only in the package, so
                // loading goes on from the file.
                Log.i(TAG, "getModuleClass(" + className
                        + ") -- the module class is exit,will load the old one");
            }
        }

        // Loading from a package needs both a non-empty path and a non-blank class name; otherwise
        // null is returned.
        if (path == null || path.length() == 0 || className == null
                || className.trim().length() == 0) {
            return null;
        }

        try {
            aMusicModule = className;
            Log.d(TAG, "getModuleClass path:" + path + " className:"
                    + className);

            File jarFile = new File(path);
            if (!jarFile.exists()) {
                Log.e(TAG, "load plug error,plug jar file does not exit.");
                return null;
            }

            // A new DexClassLoader is made on each call, so loading the same class twice yields
            // two distinct Class objects.
            DexClassLoader cl = new DexClassLoader(jarFile.toString(), context
                    .getCacheDir().getAbsolutePath(), null,
                    context.getClassLoader());

            c = cl.loadClass(aMusicModule);

            // A loaded class that is not an IModule gives null, as does any exception while
            // loading.
            if (isIMusicModule(c)) {
                return c;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error adding plugin " + className + ".");
        }
        return null;
    }

    public static boolean isIMusicModule(Class c) {
        // null gives false; true for IModule itself and any type that implements or extends it.
        return c != null ? IModule.class.isAssignableFrom(c) : false;
    }

    public static boolean isIMusicViewModule(Class c) {
        // Same null-safe test against IViewModule.
        return c != null ? IViewModule.class.isAssignableFrom(c) : false;
    }

    /**
     * onProcess returns true to ask for a stop; loadFinished gets one of the STATE_ values, and in
     * this class a module only comes with STATE_SUCESSED.
     */
    public interface ModuleLoadListener {
        public static final int STATE_SUCESSED = 0;
        public static final int STATE_ERROR = 1;
        public static final int STATE_ERROR_DOWNLOAD = 2;
        public static final int STATE_USER_CANCEL = 3;//用户取消下载
        public static final int STATE_ERROR_NO_FOUND = 4;//没找到符合条件的模块

        public boolean onProcess(int maxProgress, int progress);

        public void loadFinished(int loadState, IModule module);
    }

    public interface UninstallListener {
        /**
         * uninstallModule passes 0 when it finishes and 1 when an exception stopped it.
         */
        public void onFinished(int state);
    }

    /**
     * notifyChanged can be called from any thread, while onChanged always runs on the main looper
     * of the context given to the constructor.
     */
    public static abstract class RegistryListener {
        private Context mContext;
        private Handler uiHander;

        public RegistryListener(Context context) {
            mContext = context;
        }

        public abstract void onChanged();

        public void notifyChanged() {
            // The handler is created on the first notification and reused after that.
            if (uiHander == null) {
                uiHander = new Handler(mContext.getMainLooper());
            }
            // Each notification posts its own Runnable, so several quick changes lead to several
            // onChanged calls.
            uiHander.post(new Runnable() {
                public void run() {
                    onChanged();
                }
            });
        }
    }
}
