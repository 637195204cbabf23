/*
 * Applies XML layout attributes to one Android view, with one instance per element. The document
 * builder calls parser for each attribute while this element is the last entry of the shared
 * context's parserPath. getLayoutParams uses the entry before it to pick layout params that match
 * the parent container. Ids are registered in the context maps, while sibling relations such as
 * layout_toRightOf are queued locally. They are handed to the context in commit, which runs after
 * the view is added to its parent, so the builder can resolve them once the whole document is
 * read.
 */
package com.telmerex.util.xmlparser4view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.telmerex.module.ResManager.ResInfo;

import java.util.ArrayList;
import java.util.List;

public class ViewParser {
	public ViewXMLUtil.ParserContext parserCtx;
	protected View view;
	/**
	 * Created lazily by getLayoutParams and shared by every setter below; it stays null until
	 * first needed.
	 */
	protected LayoutParams layoutParams;
	private String strId;
	/**
	 * Number from the shared context counter, also given to the view through setId.
	 */
	private int intId;
	/**
	 * Relations collected while attributes are read. Their originalId is rewritten in commit,
	 * because the id attribute may come after layout_toRightOf in the same element.
	 */
	private List<ViewXMLUtil.ViewRelationship> relatList;

	

	public ViewParser(ViewXMLUtil.ParserContext ctx ,View view) {
		this.parserCtx = ctx;
		this.view = view;
		relatList = new ArrayList<ViewXMLUtil.ViewRelationship>();
	}

	private void setBackground(String value) {
		if(value.startsWith("#")){
		view.setBackgroundColor(ViewXmlUtilHelper.getColor(value));
		}else if(value.startsWith("@drawable")){
			ResInfo resInfo = parserCtx. resManager.getRes(value.substring(1));
			if(resInfo.resType == 1){
				BitmapDrawable drawable = new BitmapDrawable((Bitmap)resInfo.res);
				view.setBackgroundDrawable(drawable);
			}else if(resInfo.resType == 2){
				StateListDrawable drawable = (StateListDrawable) resInfo.res;
				view.setBackgroundDrawable(drawable);
			}
		}
	}

	/**
	 * Weight only applies when the parent gave LinearLayout params. An unparsable value such as
	 * "1x" is logged, and the weight is left as it was.
	 */
	private void setlayoutWeight(String value) {
		if(getLayoutParams() instanceof LinearLayout.LayoutParams){
			try {
				((LinearLayout.LayoutParams) getLayoutParams()).weight = Float.valueOf(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * The originalId passed here is replaced by the element's final id in commit.
	 */
	public void addRelationship(String originalId, String targetId,String relationshipName,int relationshipValue){
		ViewXMLUtil.ViewRelationship relationship = new ViewXMLUtil.ViewRelationship();
		relationship.originalId = originalId;
		relationship.targetId = targetId;
		relationship.relationshipName = relationshipName;
		relationship.relationshipValue = relationshipValue;
		relatList.add(relationship);
	}
	
	/**
	 * Ignored unless the parent gave RelativeLayout params.
	 */
	public void addRule(int rule) {
		if(getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams) getLayoutParams()).addRule(rule);
		}
	}
	
	/**
	 * A subject id of zero or below is ignored; ids from getNewId start at 1.
	 */
	public void addRule(int rule,int subject){
		if(subject>0&&getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams) getLayoutParams()).addRule(rule, subject);
		}
	}
	
	/**
	 * The builder calls this right after the view is added to its parent. The null check keeps
	 * params already on the view, which addView with params sets.
	 */
	public void commit(){
		if(layoutParams!=null&&view.getLayoutParams()==null){
			
			view.setLayoutParams(layoutParams);
			
		}
		
		// Relations are only handed over when the element has an id, since the builder looks up
		// both ends by id string. Each one gets strId as its origin here.
		if(relatList.size()>0&&!TextUtils.isEmpty(strId)){
			for(ViewXMLUtil.ViewRelationship relationship:relatList){
				relationship.originalId = strId;
				parserCtx.relationships.add(relationship);
			}
		}
	}

	/**
	 * Rounds to the nearest pixel. For example, 3 dip at density 1.5 gives 3*1.5+0.5 = 5.0, which
	 * is 5, and 10 dip gives 15.5, cast to 15.
	 */
	public int dip2px(Context context, float dipValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Strips units, parses the rest as a float and truncates toward zero, so "12dp" gives 12 and
	 * "-4.7px" gives -4. Null, empty or unparsable input logs the exception and yields 0.
	 */
	public int getIntValue(String value){
		int result = 0;
		try{
			result = (int) Float.parseFloat(trimStringForNumber(value));
		}catch(RuntimeException e){e.printStackTrace();}
		return result;
	}

	/**
	 * The parent is only known while this parser is the last entry of parserPath, so the first
	 * call must happen during its element's attributes or at its end tag. Params match the parent
	 * type and default to WRAP_CONTENT. The root or an unlisted parent gets plain LayoutParams,
	 * and the result is cached.
	 */
	public LayoutParams getLayoutParams() {
		if(layoutParams==null){
			ViewGroup parent = null;
			if(parserCtx.parserPath.size()>1&&parserCtx.parserPath.get(parserCtx.parserPath.size()-1)==this){
				ViewParser parser = parserCtx.parserPath.get(parserCtx.parserPath.size()-2);
				parent = (ViewGroup) parser.getView();
			}
			if(parent!=null&&parent instanceof ViewGroup){
				if(parent instanceof LinearLayout){
					layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				}else if(parent instanceof FrameLayout){
					layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				}else if(parent instanceof RelativeLayout){
					layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				}else if(parent instanceof TableLayout){
					layoutParams = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				}
			}
			if(layoutParams==null){
				layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
		}
		return layoutParams;
	}

	/**
	 * "16dp" becomes 16 and is then scaled by density, while "16px" stays 16. The three keywords
	 * map to the LayoutParams constants, and any other form, including a bare "16", gives 0.
	 * Fractions are cut before scaling, so "1.5dp" is treated as 1 dip.
	 */
	protected int getPix(String v) {
		int v1 = 0;
		if(v.endsWith("dip")||v.endsWith("dp")){
			int tmpv = getIntValue(v);
			v1 = dip2px(view.getContext(), tmpv);
		}else if(v.endsWith("px")){
			v1 = getIntValue(v);
		}else if(v.equals("fill_parent")){
			v1 = LayoutParams.FILL_PARENT;
		}else if(v.equals("wrap_content")){
			v1 = LayoutParams.WRAP_CONTENT;
		}else if(v.equals("match_parent")){
			v1 = LayoutParams.MATCH_PARENT;
		}else{
			v1 = 0;
		}
		return v1;
	}
	public View getView(){
		return view;
	}
	public String getViewId(){
		return strId;
	}

	//布局属性
	public void parseLayout(String attrName, String attrValue) {
		// Each branch writes into getLayoutParams, so margins and weight only take effect for
		// parents whose params support them. The two toRightOf/toLeftOf names are only recorded
		// here and applied after the whole document is parsed, because the target may appear
		// later.
		if(attrName.equals("layout_width")){
			int tmp = getPix(attrValue);
			setwidth(tmp);
		}else if(attrName.equals("layout_height")){
			int	tmp = getPix(attrValue);
			setheight(tmp);
		}else if(attrName.equals("layout_weight")){
			setlayoutWeight(attrValue);
		}else if(attrName.startsWith("layout_margin")){
			setMargin(attrName,attrValue);
		}else if(attrName.equals("layout_toRightOf")||attrName.equals("layout_toLeftOf")){
			addRelationship(strId, trimIdValue(attrValue), attrName,-1);
		}else if(attrName.startsWith("layout_align")){
			parseLayoutAlign(attrName,attrValue);
		}
	}

	public void parseLayoutAlign(String attrName, String attrValue) {
		// Boolean.valueOf ignores case and treats anything but "true" as false, so a false value
		// adds no rule and cannot clear one.
		Boolean truefalse = Boolean.valueOf(attrValue);
		if(truefalse){
			if(attrName.endsWith("ParentRight")){
				addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}else if(attrName.endsWith("ParentLeft")){
				addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}else if(attrName.endsWith("ParentTop")){
				addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}else if(attrName.endsWith("ParentBottom")){
				addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		}
		
	}
	

	public void parser(String name,String value){
		// Names arrive without a namespace prefix because the builder's parser is namespace aware,
		// so android:layout_width is seen as layout_width. Unmatched names are ignored.
		if(name.startsWith("layout_")){
			parseLayout(name,value);
		}else if(name.equals("background")){
			setBackground(value);
		}else if(name.startsWith("padding")){
			setPadding(name,value);
		}else if(name.equals("clickable")){
			view.setClickable(Boolean.valueOf(value));
		}else if(name.equals("id")){
			setViewId(value);
		}
	}

	public void setMargin(String name, String attrValue) {
		// Root views and children of parents without margin params get no margins. layout_margin
		// sets all four sides, a suffixed name sets one side, and names such as layout_marginStart
		// do nothing.
		if(getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
			MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
			if(name.equals("layout_margin")){
				int pix = getPix(attrValue);
				params.leftMargin = pix;
				params.topMargin = pix;
				params.rightMargin = pix;
				params.bottomMargin = pix;
			}else if(name.endsWith("Left")){
				params.leftMargin = getPix(attrValue);
			}else if(name.endsWith("Right")){
				params.rightMargin = getPix(attrValue);
			}else if(name.endsWith("Top")){
				params.topMargin = getPix(attrValue);
			}else if(name.endsWith("Bottom")){
				params.bottomMargin = getPix(attrValue);
			}
		}
	}
	
	//只处理简单的android元素，View,TextView等
	//name是不带前缀的字符串
	public void setPadding(String name, String attrValue) {
		// A single-side name keeps the other three current paddings. So padding followed by
		// paddingLeft changes only the left side, while the reverse order overwrites it.
		if(name.equals("padding")){
			int pix = getPix(attrValue);
			view.setPadding(pix, pix, pix, pix);
		}else{
			int left = view.getPaddingLeft();
			int top = view.getPaddingTop();
			int right = view.getPaddingRight();
			int bootom = view.getPaddingBottom();

			if(name.endsWith("Left")){
				left = getPix(attrValue);
			}else if(name.endsWith("Right")){
				right = getPix(attrValue);
			}else if(name.endsWith("Top")){
				top = getPix(attrValue);
			}else if(name.endsWith("Bottom")){
				bootom = getPix(attrValue);
			}
			
			view.setPadding(left, top, right, bootom);
		}
	}

	public void setViewId(String value) {
		// An empty value registers nothing. "@+id/title" is stored as "title" with the next number
		// from the shared counter, and a repeated id string replaces the earlier view in both
		// maps.
		if(value.length()>0){
			String newvalue = trimIdValue(value);
			strId = newvalue;
			intId = parserCtx.getNewId();
			view.setId(intId);
			parserCtx.id2view.put(newvalue, view);
			parserCtx.strId2intId.put(newvalue, intId);
		}
		
	}

	public void setheight(int pix) {
		if(getLayoutParams()!=null)
			getLayoutParams().height = pix;
	}

	public void setwidth(int pix) {
		if(getLayoutParams()!=null)
			getLayoutParams().width = pix;
	}
	/**
	 * Only the first matching prefix is removed; a value without one, such as "title", is returned
	 * unchanged.
	 */
	protected String trimIdValue(String value){
		if(value.length()>0){
			if(value.startsWith("@+id/")){
				value = value.substring(5);
			}else if(value.startsWith("@id/")){
				value = value.substring(4);
			}
		}
		return value;
	}

	/**
	 * When the string isn't all digits, only digits, dots and minus signs are kept, so "12.5dip"
	 * becomes "12.5" and "wrap" becomes "". Null and empty input are returned as they are.
	 */
	protected String trimStringForNumber(String value) {
		if(value==null||value.length()==0){
			return value;
		}
		if (!TextUtils.isDigitsOnly(value)) {
			StringBuilder temp = new StringBuilder();
	        for (int j = 0; j < value.length(); j++) {
	            char c = value.charAt(j);
	            if((c>='0'&&c<='9')||c=='.'||c=='-'){
	            	temp.append(c);
	            }
	        }
	        value=temp.toString();
		} 
		return value;
	}
	
}
