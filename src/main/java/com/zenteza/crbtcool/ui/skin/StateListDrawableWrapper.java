/*
 * Turns a parsed ThemeInfo into Android resources that change with view state: solid-color
 * backgrounds, image backgrounds and text colors for pressed, focused, selected, checked, enabled
 * and disabled states. Image backgrounds load each state's bitmap through SkinManager. They can be
 * redrawn to the theme's width and height by getTiledBitmap, using tile modes read by
 * tileModeParser, and are then wrapped as a nine-patch or plain bitmap drawable. Unset ThemeInfo
 * color fields hold Long.MIN_VALUE, so the `>= 0` checks decide which states are added. All the
 * builders are static and need no instance.
 */
package com.zenteza.crbtcool.ui.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class StateListDrawableWrapper extends View {

	public StateListDrawableWrapper(Context context) {
		super(context);
	}

	/**
	 * StateListDrawable uses the first entry whose state set matches, so entries go from most to
	 * least specific: pressed, then focused, then selected, with the normal color last as a
	 * catch-all. Each optional color is added only when set, because the Long.MIN_VALUE default is
	 * negative. A color decoded from 0xFF112233 is the positive long 4279312947, and the int cast
	 * keeps its low 32 bits, -15654349, which is that ARGB value.
	 */
	public static StateListDrawable getBackgroundColorDrawable(
			ThemeInfo themInfo) {

		StateListDrawable drawable = new StateListDrawable();

		if (themInfo.backgroundColor_pressed >= 0) {
			ColorDrawable pressed = new ColorDrawable(
					(int) themInfo.backgroundColor_pressed);
			drawable.addState(new int[] { android.R.attr.state_pressed,
					android.R.attr.state_enabled }, pressed);
		}

		if (themInfo.backgroundColor_focused >= 0) {
			ColorDrawable focused = new ColorDrawable(
					(int) themInfo.backgroundColor_focused);
			// Focused is registered both with and without state_enabled; the plain entry also
			// matches a focused view that is disabled.
			drawable.addState(new int[] { android.R.attr.state_focused }, focused);
			drawable.addState(new int[] { android.R.attr.state_focused,
					android.R.attr.state_enabled }, focused);
		}

		if (themInfo.backgroundColor_selected >= 0) {
			ColorDrawable selected = new ColorDrawable(
					(int) themInfo.backgroundColor_selected);
			drawable.addState(new int[] { android.R.attr.state_selected }, selected);
		}

		// There should always be a normal state.

		ColorDrawable normal = new ColorDrawable(
				(int) themInfo.backgroundColor_normal);
		// Normal is added without a check; when it is unset, casting Long.MIN_VALUE to int gives
		// 0, a fully transparent color.
		drawable.addState(new int[] { android.R.attr.state_enabled },
				normal);
		// The empty state set matches every state, so it catches anything not matched above, such
		// as a disabled view.
		drawable.addState(new int[] {}, normal);
		drawable.addState(new int[] { android.R.attr.state_window_focused },
				normal);

		return drawable;
	}

	/**
	 * Builds image backgrounds in the order pressed, focused, selected, checked, normal
	 * (state_enabled) and disabled (not enabled); because the first match wins, a pressed enabled
	 * view shows the pressed image even if it is also focused. A state is skipped when its image
	 * name is null, and normal and disabled are also skipped when the name is empty. There is no
	 * empty-set catch-all, so a state combination that matches no entry draws nothing.
	 */
	public static StateListDrawable getStateListDrawable(Context context,
			ThemeInfo themInfo) {

		StateListDrawable drawable = new StateListDrawable();
		String current_theme_id = "";
		boolean is_tile_mode = false;
		Drawable pressed_drawable = null;
		Drawable focused_drawable = null;
		Drawable selected_drawable = null;
		Drawable normal_drawable = null;
		Drawable checked_drawable = null;
		Drawable disable_drawable = null;

		Shader.TileMode backgroudIamge_tileMode_x = null;
		Shader.TileMode backgroudIamge_tileMode_y = null;

		// backgroundImage_tileMode holds "x,y" or one mode for both axes: "repeat,mirror" gives
		// REPEAT across and MIRROR down. "repeat" has no comma, so indexOf is -1, x takes the
		// whole string and y takes substring(0), which is also "repeat".
		if (null != themInfo.backgroundImage_tileMode) {
			backgroudIamge_tileMode_x = tileModeParser(themInfo.backgroundImage_tileMode
					.substring(0, themInfo.backgroundImage_tileMode
							.indexOf(",") < 0 ? themInfo.backgroundImage_tileMode
							.length() : themInfo.backgroundImage_tileMode
							.indexOf(",")));
			backgroudIamge_tileMode_y = tileModeParser(themInfo.backgroundImage_tileMode
					.substring(themInfo.backgroundImage_tileMode
							.indexOf(",") + 1,
							themInfo.backgroundImage_tileMode.length()));

			// Tiling turns on if either axis parsed; an axis left null is stretched to fit inside
			// getTiledBitmap instead of tiled. When neither parses, the string is logged and
			// images keep their own size.
			if (backgroudIamge_tileMode_x != null
					|| backgroudIamge_tileMode_y != null) {
				is_tile_mode = true;
			} else {
				Log.e("crbtkong", "backgroudIamge_tileMode="
						+ themInfo.backgroundImage_tileMode);
			}
		}
		current_theme_id = SkinManager.getInstance().themePath;
		if (themInfo.backgroundImage_pressed != null) {
			Bitmap pressed_bitmapSource = SkinManager.getInstance()
					.getBitmapResource(context,
							themInfo.backgroundImage_pressed);
			// Tiling needs positive themInfo.width and height, since Bitmap.createBitmap rejects
			// zero or negative sizes and both default to Integer.MIN_VALUE.
			if (is_tile_mode) {
				pressed_bitmapSource = getTiledBitmap(pressed_bitmapSource,
						themInfo.width, themInfo.height,
						backgroudIamge_tileMode_x, backgroudIamge_tileMode_y);
			}

			byte[] ninepatch_chunk_pressed = null;
			pressed_drawable = null;
			// Only a bitmap decoded from a compiled nine-patch carries a chunk; a bitmap freshly
			// drawn by getTiledBitmap has none, so tiled images become BitmapDrawables.
			ninepatch_chunk_pressed = pressed_bitmapSource.getNinePatchChunk();
			if (ninepatch_chunk_pressed != null
					&& NinePatch.isNinePatchChunk(ninepatch_chunk_pressed)) {
				NinePatchChunk ninePatchChunk = NinePatchChunk
						.deserialize(ninepatch_chunk_pressed);
				// The paddings from the deserialized chunk are passed as the drawable's padding
				// rectangle, so view content is inset as the nine-patch defines.
				pressed_drawable = new NinePatchDrawable(context.getResources(),
						pressed_bitmapSource, ninepatch_chunk_pressed,
						ninePatchChunk.mPaddings, null);
			} else {
				pressed_drawable = new BitmapDrawable(
						context.getResources(), pressed_bitmapSource);
			}
			drawable.addState(new int[] { android.R.attr.state_pressed,
					android.R.attr.state_enabled }, pressed_drawable);
		}

		if (themInfo.backgroundImage_focused != null) {
			Bitmap focused_bitmapSource = SkinManager.getInstance()
					.getBitmapResource(context,
							themInfo.backgroundImage_focused);
			if (is_tile_mode) {
				focused_bitmapSource = getTiledBitmap(focused_bitmapSource,
						themInfo.width, themInfo.height,
						backgroudIamge_tileMode_x, backgroudIamge_tileMode_y);
			}

			byte[] ninepatch_chunk_focused = null;
			focused_drawable = null;

			ninepatch_chunk_focused = focused_bitmapSource
					.getNinePatchChunk();
			if (ninepatch_chunk_focused != null
					&& NinePatch.isNinePatchChunk(ninepatch_chunk_focused)) {

				NinePatchChunk ninePatchChunk = NinePatchChunk
						.deserialize(ninepatch_chunk_focused);
				focused_drawable = new NinePatchDrawable(context.getResources(),
						focused_bitmapSource, ninepatch_chunk_focused,
						ninePatchChunk.mPaddings, null);
			} else {
				focused_drawable = new BitmapDrawable(
						context.getResources(), focused_bitmapSource);
			}
			// Registered twice like the color version, so a focused view that is disabled also
			// gets this image.
			drawable.addState(new int[] { android.R.attr.state_focused },
					focused_drawable);
			drawable.addState(new int[] { android.R.attr.state_focused,
					android.R.attr.state_enabled }, focused_drawable);
		}

		if (themInfo.backgroundImage_selected != null) {
			Bitmap selected_bitmapSource = SkinManager.getInstance()
					.getBitmapResource(context,
							themInfo.backgroundImage_selected);
			if (is_tile_mode) {
				selected_bitmapSource = getTiledBitmap(selected_bitmapSource,
						themInfo.width, themInfo.height,
						backgroudIamge_tileMode_x, backgroudIamge_tileMode_y);
			}

			byte[] ninepatch_chunk_selected = null;
			selected_drawable = null;

			// If getNinePatchChunk throws, the chunk stays null and the image falls back to a
			// BitmapDrawable.
			try {
				ninepatch_chunk_selected = selected_bitmapSource
						.getNinePatchChunk();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (ninepatch_chunk_selected != null
					&& NinePatch.isNinePatchChunk(ninepatch_chunk_selected)) {
				NinePatchChunk ninePatchChunk = NinePatchChunk
						.deserialize(ninepatch_chunk_selected);
				selected_drawable = new NinePatchDrawable(
						context.getResources(), selected_bitmapSource,
						ninepatch_chunk_selected, ninePatchChunk.mPaddings,
						null);
			} else {
				selected_drawable = new BitmapDrawable(
						context.getResources(), selected_bitmapSource);
			}
			drawable.addState(new int[] { android.R.attr.state_selected },
					selected_drawable);
		}
		// The checked image reuses the selected branch's local names but is stored as
		// checked_drawable under state_checked.
		if (themInfo.backgroundImage_checked!=null) {
			Bitmap selected_bitmapSource = SkinManager.getInstance()
					.getBitmapResource(context,
							themInfo.backgroundImage_checked);
			if (is_tile_mode) {
				selected_bitmapSource = getTiledBitmap(selected_bitmapSource,
						themInfo.width, themInfo.height,
						backgroudIamge_tileMode_x, backgroudIamge_tileMode_y);
			}

			byte[] ninepatch_chunk_selected = null;
			checked_drawable = null;

			ninepatch_chunk_selected = selected_bitmapSource
					.getNinePatchChunk();
			if (ninepatch_chunk_selected != null
					&& NinePatch.isNinePatchChunk(ninepatch_chunk_selected)) {
				NinePatchChunk ninePatchChunk = NinePatchChunk
						.deserialize(ninepatch_chunk_selected);
				checked_drawable = new NinePatchDrawable(
						context.getResources(), selected_bitmapSource,
						ninepatch_chunk_selected, ninePatchChunk.mPaddings,
						null);
			} else {
				checked_drawable = new BitmapDrawable(
						context.getResources(), selected_bitmapSource);
			}

			drawable.addState(new int[] { android.R.attr.state_checked },
					checked_drawable);
		}
		if (themInfo.backgroundImage_normal != null
				&& themInfo.backgroundImage_normal.length() > 0) {

			Bitmap normal_bitmapSource = SkinManager.getInstance()
					.getBitmapResource(context,
							themInfo.backgroundImage_normal);
			if (is_tile_mode) {
				normal_bitmapSource = getTiledBitmap(normal_bitmapSource,
						themInfo.width, themInfo.height,
						backgroudIamge_tileMode_x, backgroudIamge_tileMode_y);
			}

			byte[] ninepatch_chunk_normal = null;
			normal_drawable = null;
			try {
				ninepatch_chunk_normal = normal_bitmapSource
						.getNinePatchChunk();
			} catch (Exception e) {
				e.printStackTrace();

			}
			if (ninepatch_chunk_normal != null
					&& NinePatch.isNinePatchChunk(ninepatch_chunk_normal)) {
				NinePatchChunk ninePatchChunk = NinePatchChunk
						.deserialize(ninepatch_chunk_normal);
				normal_drawable = new NinePatchDrawable(
						context.getResources(), normal_bitmapSource,
						ninepatch_chunk_normal, ninePatchChunk.mPaddings,
						null);
			} else {
				normal_drawable = new BitmapDrawable(
						context.getResources(), normal_bitmapSource);
			}

			// Normal is keyed on state_enabled, so it shows for any enabled view that no earlier
			// entry caught.
			drawable.addState(new int[] { android.R.attr.state_enabled },
					normal_drawable);
		}

		if (themInfo.backgroundImage_disenable != null
				&& themInfo.backgroundImage_disenable.length() > 0) {

			Bitmap disable_bitmapSource = SkinManager.getInstance()
					.getBitmapResource(context,
							themInfo.backgroundImage_disenable);
			if (is_tile_mode) {
				disable_bitmapSource = getTiledBitmap(disable_bitmapSource,
						themInfo.width, themInfo.height,
						backgroudIamge_tileMode_x, backgroudIamge_tileMode_y);
			}

			byte[] ninepatch_chunk_disable = null;
			disable_drawable = null;

			ninepatch_chunk_disable = disable_bitmapSource
					.getNinePatchChunk();
			if (ninepatch_chunk_disable != null
					&& NinePatch.isNinePatchChunk(ninepatch_chunk_disable)) {
				NinePatchChunk ninePatchChunk = NinePatchChunk
						.deserialize(ninepatch_chunk_disable);
				disable_drawable = new NinePatchDrawable(
						context.getResources(), disable_bitmapSource,
						ninepatch_chunk_disable, ninePatchChunk.mPaddings,
						null);
			} else {
				disable_drawable = new BitmapDrawable(
						context.getResources(), disable_bitmapSource);
			}

			// The negated attribute means "not enabled"; a disabled view that is not focused,
			// selected or checked fails every earlier entry and lands here.
			drawable.addState(new int[] { -android.R.attr.state_enabled },
					disable_drawable);
		}
		return drawable;
	}

	/**
	 * Pressed, selected and focused each fall back to the normal color when unset, so the list
	 * always has four entries. As with drawables the first match wins: a view both pressed and
	 * selected gets the pressed color. Every state set requires state_enabled, so no entry gives a
	 * disabled color.
	 */
	public static ColorStateList getTextColorStateList(final ThemeInfo themInfo) {
		int normal;
		int pressed;
		int focused;
		int selected;

		normal = (int) themInfo.textColor_normal;
		focused = (int) (themInfo.textColor_focused >= 0 ? themInfo.textColor_focused
				: normal);
		pressed = (int) (themInfo.textColor_pressed >= 0 ? themInfo.textColor_pressed
				: normal);
		selected = (int) (themInfo.textColor_selected >= 0 ? themInfo.textColor_selected
				: normal);

		int[][] states = new int[][] {
				new int[] { android.R.attr.state_pressed,
						android.R.attr.state_enabled },
				new int[] { android.R.attr.state_selected,
						android.R.attr.state_enabled },
				new int[] { android.R.attr.state_focused,
						android.R.attr.state_enabled },
				new int[] { android.R.attr.state_enabled } };

		int[] colors = new int[] { pressed, selected, focused, normal };
		return new ColorStateList(states, colors);
	}

	/**
	 * Paints a width x height bitmap with a BitmapShader of the source. An axis with a tile mode
	 * repeats, mirrors or clamps the source at its own size; an axis with a null mode is first
	 * scaled so the source spans the full length, then clamped. Example: a 20x10 source, width
	 * 100, height 40, x REPEAT and y null gives a y scale of 4, a 20x40 intermediate, and five
	 * copies across.
	 */
	public static Bitmap getTiledBitmap(Bitmap source, int width, int height,
			Shader.TileMode tileMode_x, Shader.TileMode tileMode_y) {

		float siz_rate_x = 1, siz_rate_y = 1;
		Bitmap bitmap = null, temp_bitmap = source;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint mPaint = new Paint();
		Canvas canvas = new Canvas(bitmap);
		if (null == tileMode_x) {
			siz_rate_x = width / (float) source.getWidth();
			tileMode_x = Shader.TileMode.CLAMP;
		}

		if (null == tileMode_y) {
			siz_rate_y = height / (float) source.getHeight();
			tileMode_y = Shader.TileMode.CLAMP;
		}
		// Rates stay 1 for tiled axes and when a stretched axis already matches the target length;
		// when both are 1 the source is shaded directly.
		if (siz_rate_x != 1 || siz_rate_y != 1) {
			Matrix matrix = new Matrix();
			matrix.setScale(siz_rate_x, siz_rate_y);
			// The intermediate keeps the source length on unscaled axes and takes the target
			// length on scaled ones, matching the matrix.
			temp_bitmap = Bitmap.createBitmap(
					siz_rate_x == 1 ? source.getWidth() : width,
					siz_rate_y == 1 ? source.getHeight() : height,
					Bitmap.Config.ARGB_8888);
			Canvas temp_canvas = new Canvas(temp_bitmap);
			temp_canvas.drawBitmap(source, matrix, null);
			BitmapShader bitmapShader = new BitmapShader(temp_bitmap,
					tileMode_x, tileMode_y);
			mPaint.setShader(bitmapShader);
		} else {
			BitmapShader bitmapShader = new BitmapShader(temp_bitmap,
					tileMode_x, tileMode_y);
			mPaint.setShader(bitmapShader);
		}
		// drawPaint fills the whole canvas, so the shader, anchored at the origin, sets every
		// pixel.
		canvas.drawPaint(mPaint);

		return bitmap;
	}

	/**
	 * Matching ignores case, so "Repeat" works; any other word returns null, which getTiledBitmap
	 * treats as "stretch this axis". A null argument throws NullPointerException.
	 */
	public static Shader.TileMode tileModeParser(String tileModeStr) {
		Shader.TileMode tileMode = null;
		if (tileModeStr.equalsIgnoreCase("repeat")) {
			tileMode = Shader.TileMode.REPEAT;
		} else if (tileModeStr.equalsIgnoreCase("mirror")) {
			tileMode = Shader.TileMode.MIRROR;
		} else if (tileModeStr.equalsIgnoreCase("clamp")) {
			tileMode = Shader.TileMode.CLAMP;
		}
		return tileMode;
	}

	/**
	 * The three words tileModeParser accepts, in lower case.
	 */
	public static final List<String> tileModeList;
	static {
		tileModeList = new ArrayList<String>();
		tileModeList.add("repeat");
		tileModeList.add("clamp");
		tileModeList.add("mirror");
	}
}
