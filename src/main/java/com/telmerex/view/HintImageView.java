/*
 * Compound view that inflates a hint layout through SkinManager and fills it with an image and
 * text taken from the hintImage attributes. A background view inside the layout swallows every
 * touch, and any background set on this view is copied onto that inner view as well. Setters let
 * callers change the image, the text and the click handling after inflation.
 */
package com.telmerex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.skin.SkinManager;

public class HintImageView extends LinearLayout {
	private ImageView imgHint;
	private TextView txtHint;
	private View bgView;

	public HintImageView(Context context) {
		super(context);
		init(context, null);
	}

	public HintImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public HintImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.hintImage);
		// Attribute index 0 is the hint drawable and 1 is the hint text; when either is absent,
		// the inflated layout's own content for it stays.
		Drawable img = a.getDrawable(0);
		CharSequence txt = a.getText(1);
		View view = SkinManager.getInstance()
				.layoutInflate(context, com.actionbarsherlock.R.layout.hint_image);
		// -1 is MATCH_PARENT for both width and height.
		addView(view, -1, -1);
		imgHint = (ImageView) view.findViewById(com.actionbarsherlock.R.id.imgHint);
		txtHint = (TextView) view.findViewById(com.actionbarsherlock.R.id.txtHint);
		bgView = view.findViewById(com.actionbarsherlock.R.id.view);
		// 拦截背景上的触摸事件
		bgView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch on the background, so it does not reach
				// views beneath the hint.
				return true;
			}
		});
		if (img != null) {
			imgHint.setImageDrawable(img);
		}
		if (!TextUtils.isEmpty(txt)) {
			txtHint.setText(txt);
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		bgView.setBackgroundColor(color);
	}

	@Override
	public void setBackgroundDrawable(Drawable d) {
		super.setBackgroundDrawable(d);
		// The null check covers calls made before init has found bgView.
		if (bgView != null) {
			bgView.setBackgroundDrawable(d);
		}
	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		bgView.setBackgroundResource(resid);
	}

	/**
	 * 设置提示图片
	 * 
	 * @param drawable
	 */
	public void setHintImage(Drawable drawable) {
		// A null drawable hides the image instead of clearing it; a later non-null one shows it
		// again.
		if (drawable != null) {
			imgHint.setVisibility(View.VISIBLE);
			imgHint.setImageDrawable(drawable);
		} else {
			imgHint.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置提示文字
	 * 
	 * @param txt
	 */
	public void setHintText(String txt) {
		// Visibility is left unchanged.
		txtHint.setText(txt);
	}

	public void setImageHintOnClickListener(OnClickListener l) {
		if (imgHint != null) {
			imgHint.setOnClickListener(l);
		}
	}

	public void setTextHintOnClickListener(OnClickListener l) {
		if (txtHint != null) {
			txtHint.setOnClickListener(l);
		}
	}
}
