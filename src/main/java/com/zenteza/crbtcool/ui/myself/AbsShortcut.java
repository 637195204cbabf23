/*
 * A skinnable tile showing an icon, a title and a subtitle, built by inflating a shared item
 * layout into itself. Both constructors store their inputs, run init to fill and style the child
 * views, and then call onRefresh from IRefresh so the subclass can update its data. Clicks go to
 * the subclass through shortcutOnClick, but only when the context is a FragmentActivity.
 */
package com.zenteza.crbtcool.ui.myself;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

public abstract class AbsShortcut extends RelativeLayout implements IRefresh {

	private RelativeLayout self;
	private String title, subtitle;
	private Drawable icon;
	/**
	 * -1 means no resource id; init resolves only ids above zero.
	 */
	private int iconID = -1;

	/**
	 * A drawable passed here takes precedence, and iconID stays -1.
	 */
	public AbsShortcut(Context context, Drawable icon, String title,
			String subtitle) {
		super(context);
		this.icon = icon;
		this.title = title;
		this.subtitle = subtitle;

		init();

		// onRefresh runs after init, so the inflated child views already exist when the subclass
		// updates them.
		onRefresh();
	}

	public AbsShortcut(Context context, int iconID, String title,
			String subtitle) {
		super(context);
		this.iconID = iconID;
		this.title = title;
		this.subtitle = subtitle;

		init();

		onRefresh();
	}

	private void init() {
		self = this;

		setGravity(Gravity.CENTER);

		LayoutInflater.from(getContext()).inflate(R.layout.myself_main_item,
				this, true);
		ResManager resManager = ResManager.getInstance(getContext());

		// 图标
		ImageView imgIcon = (ImageView) findViewById(R.id.imgIcon);
		SkinManager.getInstance().setStyle(
				imgIcon, "SHORTCUT_ITEM_ICON");
		// A resource id is used only when no drawable was given and the id is positive. For
		// example, icon null with iconID -1 leaves the image without a background.
		if (icon == null && iconID>0) {
			icon = resManager.getDrawable(iconID);
		}
		if (icon != null) {
			imgIcon.setBackgroundDrawable(icon);
		}

		// 标题
		TextView txtTitle = (TextView) findViewById(R.id.txtUp);
		SkinManager.getInstance().setStyle(
				txtTitle, "SHORTCUT_ITEM_TITLE");
		// A null or empty title shows as blank text instead of "null".
		txtTitle.setText(TextUtils.isEmpty(title) ? "" : title);

		// 副标题
		TextView txtSubtitle = (TextView) findViewById(R.id.txtBottom);
		SkinManager.getInstance().setStyle(
				txtSubtitle, "SHORTCUT_ITEM_DESC");
		txtSubtitle.setText(TextUtils.isEmpty(subtitle) ? "" : subtitle);

		setOnClickListener(onClickListener);

		SkinManager.getInstance().setStyle(this,
				"SHORTCUT_ITEM");
		SkinManager.getInstance().setStyle(
				findViewById(R.id.imgTop), "SHORTCUT_SPLIT_H");
		SkinManager.getInstance().setStyle(
				findViewById(R.id.imgBottom), "SHORTCUT_SPLIT_H");
		SkinManager.getInstance().setStyle(
				findViewById(R.id.imgLeft), "SHORTCUT_SPLIT_V");
		SkinManager.getInstance().setStyle(
				findViewById(R.id.imgRight), "SHORTCUT_SPLIT_V");
	}

	/**
	 * Sets the selected state on v and, recursively, on every descendant; a null view is ignored.
	 */
	private void setViewSelected(View v, boolean selected) {
		if (v != null) {
			v.setSelected(selected);
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				int len = vg.getChildCount();
				for (int i = 0; i < len; i++) {
					setViewSelected(vg.getChildAt(i), selected);
				}
			}
		}
	}

	protected abstract void shortcutOnClick(FragmentActivity activity);

	/**
	 * Bound to the whole tile in init. Taps are ignored when the context is not a
	 * FragmentActivity.
	 */
	OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (getContext() instanceof FragmentActivity) {
				FragmentActivity activity = (FragmentActivity) getContext();
				shortcutOnClick(activity);
			}
		}
	};

}
