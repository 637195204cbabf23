/*
 * A shortcut tile whose content is set after construction through setters, not passed to the
 * constructor. Passing nulls to super selects the Drawable constructor, because null cannot be an
 * int, so the tile starts with no icon and blank texts. Each setter looks up its child view by id
 * once and caches it.
 */
package com.zenteza.crbtcool.ui.myself;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenteza.crbtcool.R;

public abstract class PluginShortcut extends AbsShortcut {

	private RelativeLayout self;
	private Drawable icon;
	private ImageView imgIcon;
	private String strTitle, strDesc, strAction;
	private TextView txtTitle, txtDesc, txtHint;

	public PluginShortcut(Context context) {
		super(context, null, null, null);
	}

	/**
	 * strAction is only stored and returned here; nothing in this class displays it.
	 */
	public String getAction() {
		return strAction;
	}

	public String getDesc() {
		return strDesc;
	}

	public String getTitle() {
		return strTitle;
	}

	public void setAction(String strAction) {
		this.strAction = strAction;
	}

	public void setDesc(String strDesc) {
		this.strDesc = strDesc;
		if (txtDesc == null) {
			txtDesc = (TextView) findViewById(R.id.txtBottom);
		}
		txtDesc.setText(strDesc);
	}

	/**
	 * A null or empty hint sets the view to GONE; any other text is shown and made visible.
	 */
	public void setHintText(String strHintText) {
		if (txtHint == null) {
			txtHint = (TextView) findViewById(R.id.txtHint);
		}
		if (strHintText != null && strHintText.length() > 0) {
			txtHint.setText(strHintText);
			txtHint.setVisibility(View.VISIBLE);
		} else {
			txtHint.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike the title and description setters, the drawable is applied but not stored in a field.
	 */
	public void setIcon(Drawable icon) {
		if (imgIcon == null) {
			imgIcon = (ImageView) findViewById(R.id.imgIcon);
		}
		imgIcon.setBackgroundDrawable(icon);
	}

	public void setTitle(String strTitle) {
		this.strTitle = strTitle;
		if (txtTitle == null) {
			txtTitle = (TextView) findViewById(R.id.txtUp);
		}
		txtTitle.setText(strTitle);
	}

}
