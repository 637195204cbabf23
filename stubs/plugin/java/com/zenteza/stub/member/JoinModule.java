// 服务器列出的插件包替身（stand-in for a plug-in package the server lists at sign-in）：会员对话框的内容模块，
// 问用户是否加入会员；按钮由 MemberPlugin 给出。
package com.zenteza.stub.member;

import android.view.View;
import android.widget.TextView;

import com.telmerex.module.ViewModule;

import org.json.JSONObject;

public class JoinModule extends ViewModule {

	@Override
	public String getName() {
		return "member.join";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	protected View getView() {
		TextView text = new TextView(context);
		text.setText("该内容只有会员才能收听，加入会员吗？");
		return text;
	}

	@Override
	public JSONObject onMessageIn(JSONObject jsonMsg) {
		return null;
	}

	@Override
	public void onLoadViewFinished() {
	}
}
