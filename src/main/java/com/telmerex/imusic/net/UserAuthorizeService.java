/*
 * Builds and handles the client authorization and mobile-number commands. getCmdUserAuthorise
 * fills an authorize request from NetConfig values and device, network, locale and cell data.
 * parserCmdUserAuthorize stores the response's action list and catalogs on the application and
 * copies each config entry into NetConfig. It then syncs plugins: internal plugin registry entries
 * whose key matches no returned action are deleted, and plugins found neither among main plugins
 * nor lib entries are installed. requestGetMobile sends a CmdGetMobile and saves a non-empty
 * returned number as the "phoneNumber" config.
 */
package com.telmerex.imusic.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.telmerex.globalLibrary.util.LocationUtil;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.globalLibrary.util.SignatureUtil;
import com.telmerex.module.IModule;
import com.telmerex.module.ModuleManager;
import com.telmerex.module.db.dao.RegDao;
import com.telmerex.module.db.entity.MainPluginInfo;
import com.telmerex.module.db.entity.RegEntity;
import com.telmerex.net.IUserAuthorizeService;
import com.telmerex.net.NetConfig;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetMobile;
import com.telmerex.net.imusic.CmdUserAuthorize;
import com.telmerex.net.imusic.element.Plugin;
import com.telmerex.util.DeviceUtil;
import com.zenteza.crbtcool.ui.ImusicApplication;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 客户端认证
 */
public class UserAuthorizeService extends IUserAuthorizeService {

    /**
     * clientVer is read from the package manager here, not from NetConfig; if the package lookup
     * fails, clientVer stays unset and the request is still returned.
     */
    public CmdGetMobile getCmdGetMobile(Context context) {
        CmdGetMobile cmd = new CmdGetMobile();
        cmd.request.ua = NetConfig.getStringConfig("ua",
                null);
        try {
            cmd.request.clientVer = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 手机的deviceid or IMEI
        cmd.request.imei = DeviceUtil.getIMEI(context);
        // 运营商唯一标识
        cmd.request.imsi = PhoneUtil.getInstance(context).getIMSI();
        // The authorize request below sends the same platformId 3.
        cmd.request.platformId = 3;
        return cmd;
    }

    /**
     * Unset configs fall back to sid 0, serviceCode "704" and null for ua and clientVer; channel,
     * msid and clientProps are sent as empty strings.
     */
    @Override
    public CmdUserAuthorize getCmdUserAuthorise(Context context) {
        CmdUserAuthorize cmdUserAuthorize = new CmdUserAuthorize();
        cmdUserAuthorize.request.sid = NetConfig.getIntConfig("sid", 0);
        cmdUserAuthorize.request.ua = NetConfig.getStringConfig("ua",
                null);
        cmdUserAuthorize.request.screenWidth = NetConfig.getIntConfig(
                "screenWidth", 0);
        cmdUserAuthorize.request.screenHeight = NetConfig.getIntConfig(
                "screenHeight", 0);
        cmdUserAuthorize.request.serviceCode = NetConfig.getStringConfig(
                "serviceCode", "704");
        cmdUserAuthorize.request.clientVer = NetConfig.getStringConfig(
                "clientVer", null);
        cmdUserAuthorize.request.clientProps = "";
        cmdUserAuthorize.request.platformId = 3;
        // 手机的IMEI唯一标识
        cmdUserAuthorize.request.imei = NetConfig.getIMEI(context);
        // 运营商唯一标识
        cmdUserAuthorize.request.imsi = PhoneUtil.getInstance(context).getIMSI();
        cmdUserAuthorize.request.channelId = "";
        cmdUserAuthorize.request.channelPassword = "";
        cmdUserAuthorize.request.networkType = NetworkUtil.getNetworkType(context);
        // WAP网关用户手机号
        cmdUserAuthorize.request.msid = "";
        // 系统版本号
        cmdUserAuthorize.request.softVersion = Build.VERSION.RELEASE;
        // 系统内存
        cmdUserAuthorize.request.memory = (Long) DeviceUtil
                .getMemoryInfo(context).get("MemTotal");
        // 系统cpu信息
        cmdUserAuthorize.request.cpu = DeviceUtil.getCPU();
        // 客户端语言
        cmdUserAuthorize.request.locate = Locale.getDefault().getLanguage();
        // 系统基站信息
        LocationUtil.SCell cellInfo = LocationUtil.getCellInfo(context);
        // Joins location area code and cell id with an underscore, e.g. LAC 4100 and CID 23 give
        // "4100_23".
        cmdUserAuthorize.request.cellId = cellInfo.LAC + "_" + cellInfo.CID;
        // 手机、系统、浏览器等相关信息
        cmdUserAuthorize.request.appdata = "http.agent="
                + System.getProperty("http.agent") + " model=" + Build.MODEL
                + " manufacturer=" + Build.MANUFACTURER;
        //MD5摘要认证字段
        cmdUserAuthorize.request.clientMD5 = SignatureUtil.getPublicKeyAndUseMD5(context);
        Log.d("MD5", "cmdUserAuthorize.request.clientMD5 = " + cmdUserAuthorize.request.clientMD5);
        return cmdUserAuthorize;
    }

    /**
     * Applies an authorize response; a null command or response is ignored.
     */
    @Override
    public void parserCmdUserAuthorize(Context context,
                                       CmdUserAuthorize cmd) {
        if (cmd == null || cmd.response == null) {
            return;
        }
        // The action list and catalogs are only stored when the application object is
        // ImusicApplication.
        if (context.getApplicationContext() instanceof ImusicApplication) {
            ImusicApplication app = (ImusicApplication) context
                    .getApplicationContext();
            app.userActionList = cmd.response.actionList;
            app.topCatalogs = cmd.response.topCatalogs;
        }
        // Each server config entry is written with the true flag; requestGetMobile below writes
        // with false.
        if (cmd.response.config != null && cmd.response.config.size() > 0) {
            Map<String, String> config = cmd.response.config;
            for (String key : config.keySet()) {
                NetConfig.setConfig(key, config.get(key), true);
            }
        }

        // A null list skips plugin sync, but an empty list deletes every internal plugin entry,
        // because none can match.
        if (cmd.response.pluginList != null) {
            List<Plugin> plugins = cmd.response.pluginList;

            // Final because the install listener below saves through the same DAO.
            final RegDao regDao = new RegDao(context.getApplicationContext());
            List<RegEntity> regs = regDao.queryRegs("system/runtime/plugin/internal");
            for (RegEntity reg : regs) {
                boolean isPluginExist = false;
                for (Plugin plugin : plugins) {
                    // This removal pass matches on action only; version is ignored here.
                    if (plugin.action.equals(reg.key)) {
                        isPluginExist = true;
                        break;
                    }
                }
                if (!isPluginExist) {
                    regDao.delete(reg.id);
                }
            }

            List<MainPluginInfo> mainPluginInfos = ModuleManager.getMainPluginList(context);
            List<RegEntity> libRegs = ModuleManager.getRegistry(context, "system/lib/list");
            for (final Plugin plugin : plugins) {
                boolean isExistAtPlugins = false;
                for (MainPluginInfo plugini : mainPluginInfos) {
                    // A match needs both action and version to be equal, so a new version from the
                    // server triggers an install.
                    if (plugin.action != null && plugin.action.equals(plugini.action)
                            && plugin.version != null && plugin.version.equals(plugini.version)) {
                        isExistAtPlugins = true;
                        break;
                    }
                }
                boolean isExistAtLib = false;
                // Lib registry entries are scanned only when no main plugin matched; there the
                // action is compared with value and the version with params.
                if (!isExistAtPlugins) {
                    for (RegEntity libi : libRegs) {
                        if (plugin.action != null && plugin.action.equals(libi.value)
                                && plugin.version != null && plugin.version.equals(libi.params)) {
                            isExistAtLib = true;
                            break;
                        }
                    }
                }
                if (!(isExistAtPlugins || isExistAtLib)) {
                    //不存在本地自动安装
                    ModuleManager.installModule(context.getApplicationContext(),
                            plugin.name, plugin.action, plugin.version, false,
                            new ModuleManager.ModuleLoadListener() {
                                @Override
                                public boolean onProcess(int all, int current) {
                                    return false;
                                }

                                @Override
                                public void loadFinished(int result, IModule mainModule) {
                                    // Only result 0 records the plugin under the internal path,
                                    // keyed by action, so later removal passes keep it while the
                                    // server still lists that action.
                                    if (result == 0) {
                                        RegEntity regEntity = new RegEntity();
                                        regEntity.path = "system/runtime/plugin/internal";
                                        regEntity.key = plugin.action;
                                        regEntity.value = plugin.toJSON(null).toString();
                                        regDao.save(regEntity);
                                    }
                                }
                            });
                }
            }
        }
    }


    /**
     * The mobile number is requested without waiting; the result is handled in networkEnd.
     */
    public void requestGetMobile(Context context) {
        final CmdGetMobile cmdGetMobile = getCmdGetMobile(context);
        NetworkManager.getInstance().connector(context, cmdGetMobile, new QuietHandler(context) {
            @Override
            protected void networkEnd(Object data) {
                // An empty or null number leaves any stored phoneNumber unchanged.
                if (!TextUtils.isEmpty(cmdGetMobile.response.mobile)) {
                    NetConfig.setConfig("phoneNumber", cmdGetMobile.response.mobile, false);
                }
            }
        });
    }
}
