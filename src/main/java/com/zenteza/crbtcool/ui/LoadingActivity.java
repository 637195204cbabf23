/*
 * Shows a splash screen with a progress bar while three startup steps run. Skin setup runs on a
 * background thread, plugin registration and installation is posted one second later, and a
 * network user-authorization request runs at the same time. Each step posts a message to a
 * main-looper handler, and the message code is the step's percent weight. The handler adds these
 * weights into finishedPercent, a worker thread moves currentPercent up toward it in steps of 3,
 * and a one-second timer forces completion after about ten seconds. Once both percents reach 100
 * and the content image's entrance animation has ended, it opens the main or guide screen and
 * finishes; it also exits at once if the app already has a running task, and installs a launcher
 * shortcut once.
 */
package com.zenteza.crbtcool.ui;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.imusic.net.UserAuthorizeService;
import com.telmerex.imusic.service.LoadingDataManager;
import com.telmerex.module.ModuleManager;
import com.telmerex.net.NetConfig;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdUserAuthorize;
import com.telmerex.util.SharedPreferencesUtil;
import com.telmerex.view.ViewModuleProxy;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.module.LoadRemoteModuleNetUtil;
import com.zenteza.crbtcool.service.InformationService;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class LoadingActivity extends SherlockActivity {

    private ProgressBar loadingProgress;

    private TextView txtFinishedPercent;

    private ImageView imgContent;

    /** 目前加载了多少 */
    private int finishedPercent = 0;

    /** 目前加载动画画到哪一个点的进度了 */
    private int currentPercent = 0;

    /**
     * Holds the worker that advances currentPercent. The handler starts a new worker only while
     * this is null, and the worker sets it back to null when its loop ends.
     */
    private Thread loadingProgressDrawThread = null;

    /**
     * The three step weights add up to 100 (30 + 30 + 40), so finishedPercent reaches 100 only
     * after theme, modules and network have all reported, unless the timeout adds 100. They also
     * serve as message codes: the handler treats any positive what as a percent to add, so the two
     * 30s need not be told apart.
     */
    public final int STEP_INIT_MODULE = 30;

    public final int STEP_INIT_THEME = 30;

    public final int STEP_NETWORD_FINISHED = 40;

    /**
     * Message codes: -1 redraws the bar, -2 is the one-second timeout tick, 0 re-checks completion
     * without adding progress, and a positive value adds that many percent.
     */
    public Handler mHandler;

    /**
     * Set by the listener of the content image's appear animation; completion is held back until
     * it is true.
     */
    private boolean hasAnimationFinished = false;

    /**
     * In milliseconds, compared with loadingElapsed, which grows by 1000 per tick. The first tick
     * is sent at once, so after tick n the elapsed value is n*1000, and the force happens on tick
     * 11 (11000 > 10000), about ten seconds after start.
     */
    private int loadingTimeout = 10000;

    private int loadingElapsed = 0;

    /**
     * Once true, every handler message returns at once, so late step messages, ticks or redraws
     * after navigation do nothing.
     */
    private boolean thisHasFinished = false;

    /**
     * Kept as a field so the network callback can parse the authorization response with the same
     * instance.
     */
    private UserAuthorizeService userAuthorizeService;

    // 是否正在运行
    private boolean isRunning() {
        // Looks at up to the two most recent tasks and returns true when one whose top activity is
        // in this package has more than one running activity.
        ActivityManager activityManager = ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningTaskInfo> appProcessList = activityManager.getRunningTasks(2);
        if (appProcessList != null && !appProcessList.isEmpty()) {
            for (ActivityManager.RunningTaskInfo appProcess : appProcessList) {
                String pkName = appProcess.topActivity.getPackageName();
                if (pkName != null && pkName.equals(this.getPackageName())) {
                    if (appProcess.numRunning > 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 屏蔽掉loadingActivity多个同时运行的bug
        if (isRunning()) {
            Log.i("iMusic", "app is running,goto the last activity");
            finish();
            return;
        }
        // A window feature must be requested before setContentView, so this order is required.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        this.setContentView(R.layout.loading_activiy);

        // 完成百分比
        loadingProgress = (ProgressBar) this.findViewById(R.id.loadingProgress);
        loadingProgress.setProgress(finishedPercent);
        txtFinishedPercent = (TextView) this.findViewById(R.id.txtFinishedPercent);
        // 图标
        this.imgContent = (ImageView) this.findViewById(R.id.imgContent);
        ImageView imgLoadingOnly = (ImageView) this.findViewById(R.id.imgLoadingOnly);
        // A boolean resource decides whether the extra overlay image is shown with its fixed
        // drawable.
        if (this.getResources().getBoolean(R.bool.iscrbtcool)) {
            imgLoadingOnly.setVisibility(View.VISIBLE);
            imgLoadingOnly.setImageResource(R.drawable.loading_bg);
        } else {
            imgLoadingOnly.setVisibility(View.GONE);
        }
        // 动画相关
        String loadingPic = new LoadingDataManager(this).getLoadingPicPath();
        // A null or empty path from LoadingDataManager falls back to the bundled default image.
        if (!TextUtils.isEmpty(loadingPic)) {
            imgContent.setBackgroundDrawable(BitmapDrawable.createFromPath(loadingPic));
        } else {
            imgContent.setBackgroundResource(R.drawable.loading_content_default);
        }

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.loading_content_appear);
        imgContent.startAnimation(anim);
        // Completion waits for onAnimationEnd to set the flag; until then a finished load keeps
        // polling with message 0.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hasAnimationFinished = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hasAnimationFinished = true;
            }
        });

        // Bound to the main looper, so messages sent from the theme thread, the draw thread and
        // the network callback all update views on the UI thread.
        mHandler = new Handler(LoadingActivity.this.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int progress = 0;
                if (thisHasFinished) {
                    return;
                }

                /** 绘图 */
                if (msg.what == -1) {
                    // A redraw adds no progress, but it still reaches the completion check, and
                    // that is how the last step of the draw thread can end loading.
                    loadingProgress.setProgress(currentPercent);
                    progress = 0;
                } 
                /** 定时器 */
                else if (msg.what == -2) {
                    // Each tick reschedules itself one second later and returns without adding
                    // progress, until the elapsed time passes the timeout.
                    loadingElapsed += 1000;
                    if (thisHasFinished) {
                        return;
                    } else {
                        if (loadingElapsed > loadingTimeout) {
                            // 强制100%
                            progress = 100;
                        } else {
                            // 定时1秒
                            sendEmptyMessageDelayed(-2, 1000);
                            return;
                        }
                    }
                } else if (msg.what > 0) {
                    progress = msg.what;
                }

                finishedPercent += progress;
                // Both conditions are needed: for example, with all steps done finishedPercent is
                // 100, and the draw thread has to carry currentPercent up to 102 before this
                // branch runs.
                if (finishedPercent >= 100 && currentPercent >= finishedPercent) {
                    // 结束
                    if (!hasAnimationFinished) {
                        // 虽然已加载完毕，但如果动画没结束，就慢慢消化掉
                        sendEmptyMessageDelayed(0, 200);
                        return;
                    } else {
                        // When the stored showGuide flag is true the main activity opens.
                        // Otherwise, including when the flag was never stored (default false), the
                        // guide opens first.
                        if (SharedPreferencesUtil.getBooleanConfig(LoadingActivity.this, "imusic", "showGuide", false)) {
                            Intent intent = new Intent(LoadingActivity.this, IMusicMainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(LoadingActivity.this, GuideActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        LoadingActivity.this.overridePendingTransition(R.anim.loading_in, R.anim.loading_out);
                        // Set before finish so any queued tick, redraw or step message is ignored
                        // from now on.
                        thisHasFinished = true;
                        finish();
                    }
                }
                // 置状态使进行绘图
                else if (currentPercent < finishedPercent) {
                    if (LoadingActivity.this.loadingProgressDrawThread == null) {
                        loadingProgressDrawThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Adds 3 every 40 ms and posts a redraw each time, stopping once
                                // currentPercent passes finishedPercent. For example, with
                                // finishedPercent 30 it stops at 33; when the next 30 arrives (60
                                // > 33), a new worker starts.
                                while (currentPercent <= finishedPercent) {
                                    currentPercent += 3;
                                    mHandler.sendEmptyMessage(-1);
                                    try {
                                        Thread.sleep(40);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                loadingProgressDrawThread = null;
                            }
                        });

                        loadingProgressDrawThread.start();
                    }
                }
                // Every message that gets this far syncs the bar to the animated value, not to the
                // loaded value.
                loadingProgress.setProgress(currentPercent);
            }
        };

        // Starts the timeout ticks, which keep running until the timeout passes or loading
        // finishes.
        mHandler.sendEmptyMessage(-2);

        // 设备信息处理
        InformationService.start(this, 7);

        /** 这里就开始预加载： */
        // 1.预加载皮肤
        // 2.预进行网络鉴权，尽早鉴权尽早使用
        // 这两部完成后，跳到首页，进行预加载其它数据的处理
        this.init();

        // 添加快捷方式
        if (!SharedPreferencesUtil.getBooleanConfig(this, "imusic", "created_shortcut", false)) {
            // Runs only until the created_shortcut flag has been stored once.
            addShortcut();
        }
    }

    /**
     * Asks the launcher, through the install-shortcut broadcast, for a shortcut that opens this
     * activity, and forbids duplicates. The flag is stored only after the broadcast; if any
     * exception is caught first, the flag stays unset and the next launch tries again.
     */
    private void addShortcut() {
        try {
            Intent it = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            it.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            // 不允许重复创建
            boolean isduplicate = false;
            it.putExtra("duplicate", isduplicate);
            Intent target = new Intent(Intent.ACTION_MAIN);
            target.addCategory(Intent.CATEGORY_LAUNCHER);

            List<String> shortcut_without_packagename = Arrays.asList(this.getResources().getStringArray(R.array.shortcut_without_packagename));
            String deviceNum = PhoneUtil.getInstance(this).getPhoneUA();
            // Devices whose UA is in the resource list get a component with the short
            // ".ui.LoadingActivity" class name; all others get the full class name.
            boolean isNeedPackageName = shortcut_without_packagename.contains(deviceNum);
            if (isNeedPackageName) {
                target.setComponent(new ComponentName(getPackageName(), ".ui.LoadingActivity"));
            } else {
                target.setComponent(new ComponentName(getPackageName(), LoadingActivity.class.getName()));
            }
            it.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
            it.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));

            sendBroadcast(it);

            SharedPreferencesUtil.setConfig(this, "imusic", "created_shortcut", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载一些初始数据和预处理，比如网络数据，皮肤，插件等。
     * 每一步处理完，就会增加finishPercent，满100后跳转到另一个页面。
     */
    public void init() {

        // The theme thread starts at once, module installation runs one second later on the main
        // thread, and authorization runs asynchronously. Each step reports its own weight whenever
        // it finishes, so the order in which they report is not fixed.
        initTheme();
        initModuleManager();

        initNetWork(this);

    }

    private void initTheme() {
        // 皮肤处理
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The 30 percent is sent only after SkinManager.initTheme returns on this thread.
                SkinManager.getInstance().initTheme(LoadingActivity.this);
                mHandler.sendEmptyMessage(STEP_INIT_THEME);
            }

        }).start();

    }

    /**
     * The default implementations are registered on the calling thread right away; the
     * installation work below is posted to mHandler and so also runs on the main thread.
     */
    private void initModuleManager() {
        // 1.注册默认实现类
        // 注册View模块默认实现类
        ModuleManager.registViewModuleProxy(LoadingActivity.this, ViewModuleProxy.class);
        // 注册网络接口默认实现类
        ModuleManager.registNetUtil(LoadingActivity.this, LoadRemoteModuleNetUtil.class);
        // 注册默认的DialogActivity
        ModuleManager.registDialogActivity(LoadingActivity.this, "com.zenteza.crbtcool.module.IMusicPluginDialogActivity");
        // 注册默认的Activity
        ModuleManager.registPluginActivity(LoadingActivity.this, "com.zenteza.crbtcool.module.IMusicPluginActivity");
        Runnable initModuleRunnable = new Runnable() {

            @Override
            public void run() {
                // 2.安装内建插件
                try {
                    // Using the version code in the flag key makes every built-in plugin install
                    // again once per new version. Within the same version, only plugins whose
                    // installed file is missing are installed again.
                    String name = LoadingActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "";
                    boolean inited = SharedPreferencesUtil.getBooleanConfig(LoadingActivity.this, "imusic_plugin", "build_in_plugin_init" + name, false);

                    // 内置插件
                    String[] buildInPlugin = LoadingActivity.this.getAssets().list("plugins");
                    if (buildInPlugin != null && buildInPlugin.length > 0) {
                        String installedStorePath = ModuleManager.getInstalledPluginStorePath(getApplicationContext());
                        for (String item : buildInPlugin) {
                            File destionaton = new File(installedStorePath + "/" + item);
                            if (!inited || !destionaton.exists()) {
                                ModuleManager.parseAssetPackage(LoadingActivity.this, "plugins/" + item);
                            }
                        }
                    }
                    // Reached only when listing the assets and every install succeeded; an
                    // exception skips it, so the next launch reinstalls all of them.
                    SharedPreferencesUtil.setConfig(LoadingActivity.this, "imusic_plugin", "build_in_plugin_init" + name, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 3.安装SD卡上的插件（仅调试版）
                boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                File file = new File(Environment.getExternalStorageDirectory() + "/crbtcoolBox/test-crbtcool/plugin");
                if (debuggable && file.exists()) {
                    File[] items = file.listFiles();
                    if (items != null && items.length > 0) {
                        for (File item : items) {
                            String prefix = "";
                            if (item.toString().contains(".")) {
                                prefix = item.toString().substring(item.toString().lastIndexOf(".") + 1);
                            }
                            ModuleManager.parseModulePackage(LoadingActivity.this, item.toString(), false);

                        }
                    }
                }
                // SD卡上的内建插件
                File buildin = new File(Environment.getExternalStorageDirectory() + "/crbtcoolBox/test-crbtcool/plugin" + "/buildin");
                if (debuggable && buildin.exists()) {
                    File[] items = buildin.listFiles();
                    if (items != null && items.length > 0) {
                        for (File item : items) {
                            String prefix = "";
                            if (item.toString().contains(".")) {
                                prefix = item.toString().substring(item.toString().lastIndexOf(".") + 1);
                            }
                            ModuleManager.parseModulePackage(LoadingActivity.this, item.toString(), true);

                        }
                    }
                }
                // Sent even if installation threw, because the exception is caught above, so
                // loading can still reach 100.
                mHandler.sendEmptyMessage(STEP_INIT_MODULE);
            }
        };
        mHandler.postDelayed(initModuleRunnable, 1000);

    }

    // 初始化网络
    public void initNetWork(Context context) {
        // Sets up the network config before any request; connection and socket timeouts are both
        // set to 3000.
        NetConfig.init(context);
        // 权限service
        NetConfig.setConfig("user_authorize_service", UserAuthorizeService.class.getName(), true);
        NetConfig.setConfig("connectionTimeout", 3000, false);
        NetConfig.setConfig("socketTimeout", 3000, false);

        userAuthorizeService = new UserAuthorizeService();
        CmdUserAuthorize cmdUserAuthorise = userAuthorizeService.getCmdUserAuthorise(context);
        // Both callbacks send the network weight, so a failed authorization still lets loading
        // finish, with isAuthenticated stored as false.
        NetworkManager.getInstance().connector(context, cmdUserAuthorise, new QuietHandler(context) {
            @Override
            protected void networkEnd(Object iResponse) {
                NetConfig.setConfig("isAuthenticated", true, false);
                userAuthorizeService.parserCmdUserAuthorize(context, (CmdUserAuthorize) iResponse);
                Log.d("NetworkHandler", "//// get user authorize sucessfull");
                // 自动获取一次手机号码
                if (NetworkUtil.isCTWapConnectivity(ImusicApplication.getInstence())) {
                    userAuthorizeService.requestGetMobile(context);
                }
                mHandler.sendEmptyMessage(STEP_NETWORD_FINISHED);
            }

            @Override
            public void onError(Object request) {
                super.onError(request);
                NetConfig.setConfig("isAuthenticated", false, false);
                mHandler.sendEmptyMessage(STEP_NETWORD_FINISHED);
            }
        });
    }

    /** 看皮肤和网络是否都处理完了 */
    public boolean isInit() {
        // True only when SkinManager and NetConfig both report that they are initialized.
        return SkinManager.getInstance().isInit() && NetConfig.isInit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            // Back during loading finishes the activity and then kills the whole process, so the
            // app exits instead of returning anywhere.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
