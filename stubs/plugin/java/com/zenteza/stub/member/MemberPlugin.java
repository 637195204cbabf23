// 服务器列出的插件包替身（stand-in for a plug-in package the server lists at sign-in）：“会员中心”对话框插件。
// 资源的 actionList 把它列为前置插件时，Plugin.startAction 先运行它：IMusicPluginDialogActivity 里显示 JoinModule，
// “加入”经服务器替身的计费开通会员（join_member，未付款不开通），“取消”不加入；结果以 onFinished 的 return（1 或 0）
// 交给发起插件的监听。“我的音乐”的磁贴也打开它。
package com.zenteza.stub.member;

import android.view.View;

import com.telmerex.module.plugin.DialogPlugin;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.RequestHeader;
import com.telmerex.net.imusic.ResponseHeader;

public class MemberPlugin extends DialogPlugin {
	public static final String ACTION = "com.zenteza.stub.member.Member";

	/** 开通会员（本插件自己的命令） */
	public static class CmdJoinMember {
		public static final String cmdId = "join_member";
		public RequestHeader request = new RequestHeader();
		public ResponseHeader response = new ResponseHeader();
	}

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

	@Override
	public String getContentViewModuleName() {
		return "member.join";
	}

	@Override
	public String getContentViewModuleVersion() {
		return "1.0";
	}

	@Override
	public ButtonInfo getOKButton() {
		return button("加入", new IClickListener() {
			public boolean click(View v) {
				NetworkManager.getInstance().connector(context, new CmdJoinMember(), new QuietHandler(context) {
					@Override
					protected void networkEnd(Object resp) {
						answer(1);
					}

					@Override
					public void onError(Object resp) {
						answer(0);
					}
				});
				return false;
			}
		});
	}

	@Override
	public ButtonInfo getCancelButton() {
		return button("取消", new IClickListener() {
			public boolean click(View v) {
				answer(0);
				return false;
			}
		});
	}

	private static ButtonInfo button(String text, IClickListener listener) {
		ButtonInfo button = new ButtonInfo();
		button.text = text;
		button.clickListener = listener;
		return button;
	}

	private void answer(int member) {
		notifyMsgListener("{\"action\":\"onFinished\",\"return\":" + member + "}");
	}
}
