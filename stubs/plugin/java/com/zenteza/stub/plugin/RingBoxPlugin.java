// 内置插件包的替身（stand-in for the built-in plug-in package）：铃音盒（resType 33）的默认插件。
// ResManager.showResource 以 setRingBox 消息启动它：经 get_ringbox 取铃音盒，把盒里的彩铃排成列表
// （第一首在播）交给 SubPlayer.playRingBox 显示并试听。
package com.zenteza.stub.plugin;

import android.content.Context;

import com.telmerex.model.PlayModel;
import com.telmerex.module.JSONUtil;
import com.telmerex.module.plugin.ConsolePlugin;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetRingbox;
import com.telmerex.net.imusic.element.ColorRing;
import com.telmerex.net.imusic.element.RingBox;
import com.telmerex.util.imusic.DataConverter;
import com.zenteza.crbtcool.ui.player.subPlayer.SubPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RingBoxPlugin extends ConsolePlugin {
	public static final String ACTION = "com.zenteza.stub.plugin.RingBox";

	@Override
	public String getName() {
		return ACTION;
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public String getAction() {
		return ACTION;
	}

	/** 过了会员门槛（Plugin.startAction）才到这里 */
	@Override
	protected void startPlugin(final Context context, String param) {
		JSONObject msg = JSONUtil.getJSONObject(JSONUtil.getJSONObject(param), "msg");
		if (!JSONUtil.getString(msg, "action", "").equals("setRingBox")) {
			return;
		}
		CmdGetRingbox cmd = new CmdGetRingbox();
		cmd.request.resId = JSONUtil.getLong(msg, "resId", 0L);
		NetworkManager.getInstance().connector(context, cmd, new QuietHandler(context) {
			@Override
			protected void networkEnd(Object output) {
				RingBox box = ((CmdGetRingbox) output).response.result;
				List<PlayModel> list = new ArrayList<PlayModel>();
				for (ColorRing ring : box.colorRingList) {
					list.add(DataConverter.colorRingToPlayModule(ring, 2, list.isEmpty()));
				}
				SubPlayer.playRingBox(context, list, box.resName, box.resId, box.resType, box.colorRingId, true);
			}
		});
	}
}
