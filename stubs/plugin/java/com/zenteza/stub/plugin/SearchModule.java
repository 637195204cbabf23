// 内置插件包的替身（stand-in for the built-in plug-in package）：“搜索”页签（resType -2）的默认视图模块。
// 输入框加搜索按钮，用项目自己的 SearchPaginator（search，type 0 全部）翻页；下面的列表与 CatalogModule 相同。
package com.zenteza.stub.plugin;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telmerex.view.paginatorListView.SearchPaginator;

public class SearchModule extends CatalogModule {

	@Override
	public String getName() {
		return "search.main";
	}

	@Override
	protected View getView() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(context);
		final EditText key = new EditText(context);
		bar.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button search = new Button(context);
		search.setText("搜索");
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = key.getText().toString().trim();
				if (text.length() > 0) {
					page(new SearchPaginator(context, records, 0, text, PAGE_SIZE));
				}
			}
		});
		bar.addView(search);
		layout.addView(bar);
		layout.addView(super.getView(), new LinearLayout.LayoutParams(-1, -1));
		registryView("searchKey", key);
		registryView("searchButton", search);
		return layout;
	}
}
