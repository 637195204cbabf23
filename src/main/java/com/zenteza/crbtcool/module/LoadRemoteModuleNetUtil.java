/*
 * Implements the module loader's network hooks. Each method sends a request command through
 * NetworkManager and, on a usable response, downloads the referenced file asynchronously into a
 * cache subdirectory. Progress, the local path, or an error code and message are reported to the
 * caller's NetLoadListener. loadPlugin looks plugins up by action, and loadViewModule looks
 * view-module jars up by key and version. Local failures use error code "-1", while request errors
 * forward the response's resCode and resInfo when present.
 */
package com.zenteza.crbtcool.module;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telmerex.module.NetUtil;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetModule;
import com.telmerex.net.imusic.CmdGetPlugin;
import com.telmerex.util.HttpDownloader;
import com.zenteza.crbtcool.R;

public class LoadRemoteModuleNetUtil extends NetUtil{
	/**
	 * Both plugin and module downloads are saved under <cacheDir>/module-crbtcool/download/.
	 */
	private String getDownloadModuleTempDir(Context context) {
		return context.getCacheDir()+"/module-crbtcool/download/";
	}
	
	@Override
	public void loadPlugin(final Context context, String action, final NetLoadListener loadListener) {
		
		Log.d("//", "//// loadPlugin action:" + action);
		final CmdGetPlugin cmdGetPlugin = new CmdGetPlugin();
		cmdGetPlugin.request.action = action;
		NetworkManager.getInstance().connector(context, cmdGetPlugin,
				new QuietHandler(context) {
					@Override
					protected void networkEnd(Object resp) {
						// A null or empty result list is reported as "no plugin found" with code
						// "-1", and nothing is downloaded.
						if(cmdGetPlugin.response.result == null || cmdGetPlugin.response.result.size() <= 0){
							if(loadListener != null)
								loadListener.onError("-1", context.getString(R.string.find_no_plugin));
							return;
						}
						
						// Only the first result is used. The substring keeps the leading slash of
						// the URL's last segment, so ".../p/abc.jar" is saved as the temp dir plus
						// "/abc.jar".
						String url = cmdGetPlugin.response.result.get(0).url;
						String fileTempDir = getDownloadModuleTempDir(context);
						String path = fileTempDir + url.substring(url.lastIndexOf("/"));
						HttpDownloader downloader = new HttpDownloader();
						downloader.asyncDownLoadFile(url, path, new HttpDownloader.DownFileListener(context) {
							@Override
							public boolean onProgress(String url, long totalLength, long completedLength) {
								if(loadListener != null)
									return loadListener.onProgress(totalLength, completedLength);
								return false;
							}
							
							@Override
							public void onFinished(String url, String localAbsPath) {
								Log.d("//", "//// asyncDownLoadFile finished:" + localAbsPath.toString() + " size:" + localAbsPath.length());
								if(loadListener != null)
									loadListener.loadFinish(localAbsPath.toString());
							}
							
							@Override
							public void onError(String url,String errorInfo) {
								if(loadListener != null)
									loadListener.onError("-1", context.getString(R.string.downloading_plugin_fail));
							}
						});
						
					}
					
					
					@Override
					public void onError(Object resp) {
						// Uses the response's resCode and resInfo if the failed command still
						// carries a response; otherwise the listener gets "-1" and an empty
						// message.
						super.onError(resp);
						if(loadListener != null) {
							String errorInfo = "";
							String errorCode = "-1";
							if(resp != null && resp instanceof CmdGetPlugin && ((CmdGetPlugin)resp).response != null) {
								CmdGetPlugin getModule = (CmdGetPlugin)resp;
								errorCode = String.valueOf(getModule.response.resCode);
								errorInfo = getModule.response.resInfo;
							}
							loadListener.onError(errorCode, errorInfo);
						}
					}
				});
	}

	@Override
	public void loadViewModule(final Context context, final String moduleName, final String moduleVersion, final NetLoadListener loadListener) {
		Log.d("//", "//// getView loadViewModule onProgress moduleName:" + moduleName + " moduleVersion:" + moduleVersion);
		final CmdGetModule cmdGetModule = new CmdGetModule();
		cmdGetModule.request.moduleKey = moduleName;
		cmdGetModule.request.moduleVersion = moduleVersion;
		NetworkManager.getInstance().connector(context, cmdGetModule,
				new QuietHandler(context) {
					@Override
					protected void networkEnd(Object resp) {
						// A missing response or module and an empty module URL are reported as
						// separate messages, both with code "-1".
						if(cmdGetModule.response == null || cmdGetModule.response.module == null){
							notifyError("-1", context.getString(R.string.find_no_module_wait));
							return;
						}
						
						com.telmerex.net.imusic.element.Module module = cmdGetModule.response.module;
						String moduleUrl = module.moduleUrl;
						if(TextUtils.isEmpty(moduleUrl)) {
							notifyError("-1", context.getString(R.string.wrong_module_site));
							return;
						}
								
						// The jar is named from key and version, e.g. key "player" and version "2"
						// give "player__2.jar", so different versions of a module get different
						// file names.
						String outputJarName = module.moduleKey + "__" + module.moduleVersion + ".jar";
						HttpDownloader downloader = new HttpDownloader();
						downloader.asyncDownLoadFile(moduleUrl, getDownloadModuleTempDir(context) + outputJarName, new HttpDownloader.DownFileListener(context) {
									
							@Override
							public boolean onProgress(String url, long totalLength, long completedLength) {
								Log.d("//", "//// getView asyncDownLoadFile onProgress total:" + totalLength + " current:" + completedLength);
								if(loadListener != null)
									return loadListener.onProgress(totalLength, completedLength);
								return false;
							}
									
							@Override
							public void onFinished(String url, String localAbsPath) {
								Log.d("//", "//// getView asyncDownLoadFile finished:" + localAbsPath + " size:" + localAbsPath.length());
								if(loadListener != null) {
									loadListener.loadFinish(localAbsPath);
								}
							}
									
							@Override
							public void onError(String url, String errorInfo) {
								Log.d("//", "//// getView asyncDownLoadFile onError url:" + url);
								// The download failure is reported as a fixed message; the
								// downloader's own errorInfo is only logged through the url.
								if(loadListener != null)
									notifyError("-1", context.getString(R.string.wrong_happen_when_downloading_module));
							}
						});
						
					}
					
					// Shared by every failure path of this request, so each one is logged and
					// forwarded in the same way.
					private void notifyError(String errorCode, String errorInfo) {
						Log.d("//", "//// getRemoteViewModule onError, errorCode:" + errorCode + " errorInfo:" + errorInfo);
						if(loadListener != null) {
							loadListener.onError(errorCode, errorInfo);
						}
					}
					
					@Override
					public void onError(Object resp) {
						Log.d("//", "//// getView asyncDownLoadFile onErrro");
						super.onError(resp);
						String errorInfo = "";
						String errorCode = "-1";
						if(resp != null && resp instanceof CmdGetModule && ((CmdGetModule)resp).response != null) {
							CmdGetModule getModule = (CmdGetModule)resp;
							errorCode = String.valueOf(getModule.response.resCode);
							errorInfo = getModule.response.resInfo;
						}
						notifyError(errorCode, errorInfo);
					}
				});
		
	}
}
