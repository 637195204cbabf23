package com.telmerex.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.telmerex.net.imusic.CmdDelFavorite;
import com.telmerex.net.imusic.CmdFavorite;
import com.telmerex.net.imusic.CmdGetFavoriteList;
import com.telmerex.net.imusic.CmdGetRing;
import com.telmerex.net.imusic.CmdGetRoot;
import com.telmerex.net.imusic.CmdGetText;
import com.telmerex.net.imusic.CmdGetUpdate;
import com.telmerex.net.imusic.CmdSearch;
import com.telmerex.net.imusic.CmdUserAuthorize;
import com.telmerex.net.imusic.crbt.CmdCrList;
import com.telmerex.net.imusic.crbt.CmdCrLogff;
import com.telmerex.net.imusic.crbt.CmdCrModifyPassword;
import com.telmerex.net.imusic.crbt.CmdCrOpen;
import com.telmerex.net.imusic.crbt.CmdCrOpenOk;
import com.telmerex.net.imusic.crbt.CmdCrPresent;
import com.telmerex.net.imusic.crbt.CmdCrPresentOk;
import com.telmerex.net.imusic.crbt.CmdCrPurchase;
import com.telmerex.net.imusic.crbt.CmdCrPurchaseOk;
import com.telmerex.net.imusic.crbt.CmdCrSetDefault;

import java.util.HashMap;
import java.util.Map;

/**
 * This manager class encapsulates the use of connector, caching and the
 * user authorization before commands are sent.
 */
public class NetworkManager {

    /**
     * Single shared instance, created on first call to getInstance() and kept for the life of the
     * process.
     */
    private static NetworkManager networkManager;

    private Map<Object, Handler> handlers = new HashMap<Object, Handler>();

    /**
     * Runs during construction, so the service is looked up as soon as the singleton is built. If
     * the config item is not set yet, this stays null and getUserAuthorizeService() tries again on
     * later calls.
     */
    private IUserAuthorizeService userAuthorizeService = getUserAuthorizeService();

    private NetworkManager() { }

    /**
     * Returns null if the "user_authorize_service" item is empty or the class cannot be loaded,
     * built with a no-arg constructor, or cast. While the field is null, every call repeats the
     * lookup.
     */
    public IUserAuthorizeService getUserAuthorizeService() {
        if (userAuthorizeService == null) {
            String cfgClass = NetConfig.getStringConfig("user_authorize_service", null);
            if (!TextUtils.isEmpty(cfgClass)) {
                try {
                    userAuthorizeService = (IUserAuthorizeService) Class.forName(cfgClass).newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                android.util.Log.e("NetworkManager", "The CONFIG_USER_AUTHORIZE_SERVICE_CLASS item is null, have you initialized it before use any net commnd");
            }
        }
        return userAuthorizeService;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two managers.
     */
    public static synchronized NetworkManager getInstance()
    {
        if (networkManager == null)
        {
            networkManager = new NetworkManager();
        }
        return networkManager;
    }

    /**
     * Initializes the net config (when the network is connected) and the cache.
     * @param context
     */
    public void init(Context context) {
        // NetConfig is set up only with a live connection, but the cache is set up either way. A
        // later connector() call initializes NetConfig once the network is up.
        if (NetConfig.isNetworkConnectivity(context) && !NetConfig.isInit()) {
            NetConfig.init(context);
        }
        if(!Cache.isInit()) {
            Cache.init(context);
        }
    }

    /**
     * <p>
     * Connects the network to handle a command in a background thread.
     * If the user is not authenticated yet, the authorize command is sent first.
     * </p>
     * <b>demo</b>
     * <pre class="prettyprint">
     *     Handler handler = new Handler() {
     *          public void handleMessage(Message msg) {
     *              switch (msg.what) {
     *                  case 0:
     *                      // 网路开始的时候调用此方法
     *                      break;
     *                  case 1:
     *                      // 网络出错的时候调用此方法
     *                      break;
     *                  case 2:
     *                      // 网络成功的时候调用此方法
     *                      break;
     *                  default:
     *                      break;
     *              }
     *          }
     *     };
     *     NetworkManager.getInstance().connector(context, new CmdGetRoot(), handler);
     * </pre>
     *
     * @param context A context.
     * @param handler The handler handle the connector result, may be {@code null}.
     * @param command The ICommand object, or a plain command object to be auto parsed.
     */
    public void connector(final Context context, Object command, final Handler handler) {

        // get the ICommand object with command param.
         final ICommand cmd ;
        // Handler codes: 0 begin, 1 error (a Bundle with resCode and resInfo), 2 success, 3 no
        // connection. A plain object is wrapped so it can be sent like any ICommand.
        if (command instanceof ICommand) {
            cmd = (ICommand) command;
        } else {
            cmd = new AutoParserCommand(command);
            if (!((AutoParserCommand)cmd).prepare()) {
                // On a parse failure, code 1 is sent with a null obj and resCode "-1", and nothing
                // goes to the network.
                Log.error("connector canceled, can't parser the command object.");
                Bundle data = new Bundle();
                data.putString("resCode", "-1");
                data.putString("resInfo", "联网参数错误");
                sendMsgToHandler(handler, 1, null, data);
                return;
            }
        }

        // Set before dispatch so a NetworkHandler already knows its command when the first message
        // arrives.
        if (handler instanceof NetworkHandler) {
            ((NetworkHandler) handler).setNetCommand(cmd);
        }

        if(NetConfig.isNetworkConnectivity(context)) {

            if (!NetConfig.isInit()) {
                NetConfig.init(context);
            }

            // request authorize to the server.
            if (NetConfig.getBooleanConfig("isAuthenticated", false) == false
                    && !cmd.getCmdId().equalsIgnoreCase("user_authorize"))
            {
                // The authorize command itself is let through; otherwise sending it would trigger
                // another authorize request without end. If no authorize service is configured,
                // nothing is sent and the handler receives no message.
                if (getUserAuthorizeService() != null) {
                    // The original command and handler travel inside UserAuthorHandler. On success
                    // they come back through connector() with isAuthenticated now true.
                    getInstance().connector(context, getUserAuthorizeService().getCmdUserAuthorise(context),
                            new UserAuthorHandler(context, cmd, handler));
                }
            } else {

                // Cache setup is repeated here because init() may have run while offline.
                if(!Cache.isInit()) {
                    Cache.init(context);
                }

                // handle the cmd with sync mode in this background thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Read at send time, so a command retried after authorization carries the
                        // sid and sessionId stored by that step. The defaults are 0 for sid and
                        // "0" for sessionId.
                        String networkType = NetConfig.getNetworkType(context);
                        NetConfig.setConfig("networkType", networkType, false);
                        cmd.appendReqParams("networkType", networkType);
                        cmd.appendReqParams("sid", NetConfig.getIntConfig("sid", 0));
                        cmd.appendReqParams("sessionId", NetConfig.getStringConfig("sessionId", "0"));
                        // Each command gets its own thread. Messages reach the handler on its own
                        // looper, not on this thread.
                        sendMsgToHandler(handler, 0, null);
                        IConnector connector = new NetConnector();
                        ICommand result = connector.connector(cmd);
                        // Auto-parsed commands are unwrapped so the handler gets back the object
                        // the caller passed in.
                        final Object resultObj = result instanceof AutoParserCommand ? ((AutoParserCommand) result).getCmdObject() : result;
                        if (result.isError()) {
                            Bundle data = new Bundle();
                            data.putString("resCode", result.getResCode());
                            data.putString("resInfo", result.getResInfo());
                            sendMsgToHandler(handler, 1, resultObj, data);
                        } else {
                            sendMsgToHandler(handler, 2, resultObj);
                        }
                    }
                }).start();
            }
        } else {
            // Unlike codes 1 and 2, obj here is the ICommand itself, still wrapped if it was
            // auto-parsed.
            sendMsgToHandler(handler, 3, cmd);
        }
    }

    /**
     * A null handler makes the request fire-and-forget.
     */
    private void sendMsgToHandler(Handler handler, int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    private void sendMsgToHandler(Handler handler, int what, Object obj, Bundle data) {
        if (handler != null) {
            Message msg = handler.obtainMessage(what);
            msg.obj = obj;
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    /**
     * This method is request server with {@link CmdGetRoot} command.
     * The time parameters are not sent.
     * @param context A context.
     * @param onlineTime unused
     * @param playCrTime unused
     * @param playVidioTime unused
     * @param playRingTime unused
     * @param playAudiotime unused
     * @param handler result send to the handler
     */
    public void cmdGetRoot(Context context, long onlineTime, long playCrTime, long playVidioTime, long playRingTime, long playAudiotime, Handler handler) {
        CmdGetRoot cmdGetRoot = new CmdGetRoot();
        connector(context, cmdGetRoot, handler);
    }

    /**
     * This method is request server with {@link CmdGetRing} command.
     * @param context A context.
     * @param resId item need request
     * @param resType item need request
     * @param handler result send to the handler
     */
    public void cmdGetRing(Context context, long resId, int resType, Handler handler) {
        CmdGetRing cmdGetRing = new CmdGetRing();
        cmdGetRing.request.resId = resId;
        cmdGetRing.request.resType = resType;
        connector(context, cmdGetRing, handler);
    }

    /**
     * This method is request server with {@link CmdGetText} command.
     * @param context A context.
     * @param resId item need request
     * @param resType item need request
     * @param handler result send to the handler
     */
    public void cmdGetText(Context context, long resId, int resType, Handler handler) {
        CmdGetText cmdGetText = new CmdGetText();
        cmdGetText.request.resId = resId;
        cmdGetText.request.resType = resType;
        connector(context, cmdGetText, handler);
    }

    /**
     * This method is request server with {@link CmdSearch} command.
     * @param context A context.
     * @param type item need request
     * @param key item need request
     * @param pageNum item need request
     * @param maxRows item need request
     * @param handler result send to the handler
     */
    public void cmdSearch(Context context, Integer type, String key, int pageNum, Integer maxRows, Handler handler) {
        CmdSearch cmdSearch = new CmdSearch();
        cmdSearch.request.type = type;
        cmdSearch.request.key = key;
        cmdSearch.request.pageNum = pageNum;
        cmdSearch.request.maxRows = maxRows;
        connector(context, cmdSearch, handler);
    }

    /**
     * This method is request server with {@link CmdFavorite} command.
     * @param context A context.
     * @param resId item need request
     * @param resType item need request
     * @param handler result send to the handler
     */
    public void cmdFavorite(Context context, long resId, int resType, Handler handler) {
        CmdFavorite cmdFavorite = new CmdFavorite();
        cmdFavorite.request.resId = resId;
        cmdFavorite.request.resType = resType;
        connector(context, cmdFavorite, handler);
    }

    /**
     * This method is request server with {@link CmdDelFavorite} command.
     * @param context A context.
     * @param resId item need request
     * @param resType item need request
     * @param handler result send to the handler
     */
    public void cmdDelFavorite(Context context, long resId, byte resType, Handler handler) {
        CmdDelFavorite cmdDelFavorite = new CmdDelFavorite();
        cmdDelFavorite.request.resId = resId;
        cmdDelFavorite.request.resType = resType;
        connector(context, cmdDelFavorite, handler);
    }

    /**
     * This method is request server with {@link CmdGetFavoriteList} command.
     * @param context A context.
     * @param resType item need request
     * @param pageNum item need request
     * @param maxRows item need request
     * @param handler result send to the handler
     */
    public void cmdGetFavorite(Context context, int resType, int pageNum, Integer maxRows, Handler handler) {
        CmdGetFavoriteList cmdGetFavorite = new CmdGetFavoriteList();
        cmdGetFavorite.request.resType = resType;
        cmdGetFavorite.request.pageNum = pageNum;
        cmdGetFavorite.request.maxRows = maxRows;
        connector(context, cmdGetFavorite, handler);
    }

    public void cmdCheckUpgrade(Context context, Handler handler) {
        CmdGetUpdate cmdCheckUpgrade = new CmdGetUpdate();
        connector(context, cmdCheckUpgrade, handler);
    }

    public void cmdCrOpen(Context context, Handler handler) {
        CmdCrOpen cmdCrOpen = new CmdCrOpen();
        connector(context, cmdCrOpen, handler);
    }

    public void cmdCrOpenOk(Context context, Handler handler) {
        CmdCrOpenOk cmdCrOpenOk = new CmdCrOpenOk();
        connector(context, cmdCrOpenOk, handler);
    }

    public void cmdCrPurchase(Context context, long ringId, Handler handler) {
        CmdCrPurchase cmdCrPurchase = new CmdCrPurchase();
        cmdCrPurchase.request.resId = ringId;
        connector(context, cmdCrPurchase, handler);
    }

    public void cmdCrPurchaseOk(Context context, long ringId, Handler handler) {
        CmdCrPurchaseOk cmdCrPurchaseOk = new CmdCrPurchaseOk();
        cmdCrPurchaseOk.request.resId = ringId;
        connector(context, cmdCrPurchaseOk, handler);
    }

    public void cmdCrPresent(Context context, long ringId, Handler handler) {
        CmdCrPresent cmdCrPresent = new CmdCrPresent();
        cmdCrPresent.request.resId = ringId;
        connector(context, cmdCrPresent, handler);
    }

    public void cmdCrPresentOk(Context context, long ringId, String phone, String message, String nickname, Handler handler) {
        CmdCrPresentOk cmdCrPresentOk = new CmdCrPresentOk();
        cmdCrPresentOk.request.resId = ringId;
        cmdCrPresentOk.request.phone = phone;
        cmdCrPresentOk.request.message = message;
        cmdCrPresentOk.request.nickName = nickname;
        connector(context, cmdCrPresentOk, handler);
    }

    /**
     * Sent as CmdCrList with no request fields.
     */
    public void cmdCrMyPurchase(Context context, Handler handler) {
        CmdCrList cmdCrMyPurchase = new CmdCrList();
        connector(context, cmdCrMyPurchase, handler);
    }

    public void cmdCrModifyPassword(Context context, String oldPassword, String newPassword, Handler handler) {
        CmdCrModifyPassword cmdCrModifyPassword = new CmdCrModifyPassword();
        cmdCrModifyPassword.request.oldPassword = oldPassword;
        cmdCrModifyPassword.request.newPassword = newPassword;
        connector(context, cmdCrModifyPassword, handler);
    }

    /**
     * Sent as CmdCrLogff, with the password as its only request field.
     */
    public void cmdCrClose(Context context, String password, Handler handler) {
        CmdCrLogff cmdCrClose = new CmdCrLogff();
        cmdCrClose.request.password = password;
        connector(context, cmdCrClose, handler);
    }

    public void cmdCrSetDefault(Context context, long resId, Handler handler) {
        CmdCrSetDefault cmdCrSetDefault = new CmdCrSetDefault();
        cmdCrSetDefault.request.resId = resId;
        connector(context, cmdCrSetDefault, handler);
    }

    /**
     * This inner class is handle the server response for authorize request,
     * when this response is arrive, will be call the original cmd to do next operate.
     *
     * <p>if the authorize is complete, next to handle the original command,<br>
     * else send the server error info to the original handler.</p>
     */
    public class UserAuthorHandler extends NetworkHandler {

        private Handler originalHandler;
        private ICommand originalCmd;

        public UserAuthorHandler(Context context, ICommand originalCmd, Handler originalHandler) {
            super(context);
            this.originalHandler = originalHandler;
            this.originalCmd = originalCmd;
        }

        @Override
        protected boolean networkNotConnectivity(ICommand command) {
            return false;
        }

        @Override
        protected void networkBegin() {
            // The caller sees code 0 here for the authorize step and again when its own command
            // starts.
            sendMsgToHandler(originalHandler, 0, null);
        }

        @Override
        protected void networkError(Object cmdObj, String resCode, String resInfo) {
            // The flag is cleared so that the next command tries authorization again. obj is the
            // resInfo string, not a command.
            NetConfig.setConfig("isAuthenticated", false, false);
            Bundle data = new Bundle();
            data.putString("resCode", resCode);
            data.putString("resInfo", resInfo);
            sendMsgToHandler(originalHandler, 1, resInfo, data);
        }

        @Override
        protected void networkEnd(Object cmdObj) {
            // Set before parsing. A parse exception is swallowed, and the original command is
            // still sent without another authorize round.
            NetConfig.setConfig("isAuthenticated", true, false);
            if (cmdObj instanceof CmdUserAuthorize) {
                try {
                    // The field is non-null here, because the authorize command is sent only after
                    // getUserAuthorizeService() returned a service.
                    userAuthorizeService.parserCmdUserAuthorize(context, (CmdUserAuthorize) cmdObj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Goes through the full connector() path again, so a lost connection at this point
            // yields code 3 for the original command.
            getInstance().connector(context, originalCmd, originalHandler);
        }
    } // end class UserAuthorHandler
}
