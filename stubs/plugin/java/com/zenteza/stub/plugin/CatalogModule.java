// 内置插件包的替身（stand-in for the built-in plug-in package）：真正的插件包是外部代码，不在仓库里。
// 这是“在线”页签（resType -1）的默认视图模块：显示收到的目录（setData），选中目录时用项目自己的
// PageListView + CatalogPaginator 翻页（get_catalog），选中歌曲、彩铃、电台和带 actionList 的目录交给 ResManager.showResource。
package com.zenteza.stub.plugin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telmerex.imusic.service.ResManager;
import com.telmerex.module.JSONUtil;
import com.telmerex.module.ViewModule;
import com.telmerex.net.imusic.element.Catalog;
import com.telmerex.net.imusic.element.ResBase;
import com.telmerex.view.paginatorListView.CatalogPaginator;
import com.telmerex.view.paginatorListView.PageListView;
import com.telmerex.view.paginatorListView.Paginator;
import com.zenteza.crbtcool.module.PlayStateListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CatalogModule extends ViewModule {
	/** 每页条数：数据文件小，每页 3 条，目录与搜索结果才有第二页 */
	public static final int PAGE_SIZE = 3;
	protected final List<ResBase> records = new ArrayList<ResBase>();
	protected PageListView listView;
	protected BaseAdapter adapter;
	private long playingResId;

	@Override
	public String getName() {
		return "online.main";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	protected View getView() {
		PlayStateListener.registryModule(this);
		listView = new PageListView(context);
		adapter = new BaseAdapter() {
			public int getCount() {
				return records.size();
			}

			public Object getItem(int position) {
				return records.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
				ResBase res = records.get(position);
				tv.setText(res.resId != null && res.resId == playingResId ? "▶ " + res.resName : res.resName);
				return tv;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < records.size()) {
					open(records.get(position));
				}
			}
		});
		registryView("list", listView);
		return listView;
	}

	/** 目录（栏目、分类、歌手、专辑）就地翻页；其余资源和带前置动作（actionList，如会员门槛）的目录交给 ResManager.showResource */
	public void open(ResBase res) {
		if ((res instanceof Catalog || res.resType == ResBase.RES_TYPE_CATEGORY || res.resType == ResBase.RES_TYPE_SINGER
				|| res.resType == ResBase.RES_TYPE_ALBUM) && (res.actionList == null || res.actionList.isEmpty())) {
			page(new CatalogPaginator(context, records, res.resId, res.resType, PAGE_SIZE));
		} else {
			ResManager.showResource(context, res.toJSON(null));
		}
	}

	protected void page(final Paginator paginator) {
		runOnUIThread(new Runnable() {
			public void run() {
				records.clear();
				adapter.notifyDataSetChanged();
				paginator.addOnLoadPageListener(new Paginator.OnLoadPageListener() {
					public void loadOnPageFinished(Object msg) {
						adapter.notifyDataSetChanged();
						sendMsgHasGetModuleData(MODULE_DATA_SUCCESS);
					}

					public void loadOnPageError(Object msg) {
						sendMsgHasGetModuleData(MODULE_DATA_FAILURE);
					}
				});
				listView.setPaginator(paginator);
			}
		});
	}

	@Override
	public JSONObject onMessageIn(JSONObject jsonMsg) {
		String action = JSONUtil.getString(jsonMsg, "action", "");
		if (action.equals("setData")) {
			final List<ResBase> catalogs = ResBase.getResListFormJSONArray(JSONUtil.getJSONArray(jsonMsg, "data"));
			runOnUIThread(new Runnable() {
				public void run() {
					records.clear();
					records.addAll(catalogs);
					adapter.notifyDataSetChanged();
				}
			});
			sendMsgHasGetModuleData(MODULE_DATA_SUCCESS);
		} else if (action.equals("setCatalog")) {
			Catalog catalog = new Catalog();
			catalog.fromJSON(jsonMsg);
			page(new CatalogPaginator(context, records, catalog.resId, catalog.resType, PAGE_SIZE));
		} else if (action.equals("getModuleData")) {
			sendMsgHasGetModuleData(MODULE_DATA_FAILURE);
		} else if (action.equals("onPlayStateChanged")) {
			playingResId = JSONUtil.getInt(jsonMsg, "playState", 0) == PlayStateListener.PLAY_STATE_PLAY
					? JSONUtil.getLong(jsonMsg, "resId", 0L) : 0;
			runOnUIThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
		return null;
	}

	@Override
	public void onLoadViewFinished() {
	}
}
