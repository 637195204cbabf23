/*
 * Builds an Android view tree from a layout XML stream with a pull parser. Each start tag gets a
 * ViewParser chosen by tag name and pushed on the shared ParserContext path, and its attributes
 * are applied in document order. At the matching end tag, the view is added to the view of the
 * entry below it, committed and popped. After the document ends, queued sibling relations are
 * resolved by id into RelativeLayout rules. Entry points read from assets, a module's resources or
 * a stream, and the async variants run the build on a worker thread behind a LoadingView.
 */
package com.telmerex.util.xmlparser4view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmerex.module.IModule;
import com.telmerex.module.ModuleResManager;
import com.telmerex.module.ResManager;
import com.telmerex.module.ResManager.ResInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ViewXMLUtil {
	public static final String TAG = "ViewXMLUtil";
	public Context context;
	public ParserContext parserCtx;
	private ViewParser curParse;
	
	public static abstract class ViewLoadCompletedCallback{
		
		/**
		 * 
		 * @param loadingView   加载时显示的动画,必需返回实现类
		 * @param view              加载完成之后的view
		 * @param id2view			如果XML中定义了视图的ID,则此参数不为空
		 */
		public abstract void callback(LoadingView loadingView, View view, Map<String, View> id2view);
	}
	/**
	 * A deferred layout relation: relationshipName is the attribute name, such as
	 * layout_toRightOf, and both ids are id strings without prefix.
	 */
	public static class ViewRelationship{
		public String originalId;
		public String targetId;
		public String relationshipName;
		public int relationshipValue;
	}
	/**
	 * State shared by every ViewParser of one ViewXMLUtil. The maps, the relationship list and the
	 * id counter are created once and are not reset by later builds, so ids keep counting up
	 * across builds.
	 */
	public static class ParserContext{
		public Map<String, View> id2view;
		public Map<String, Integer> strId2intId;
		public Context context;
		public ResManager resManager;
		public List<ViewParser> parserPath;
		public List<ViewRelationship> relationships;
		public ViewParser curParse;
		/**
		 * Next view id: getNewId returns 1, then 2, and so on.
		 */
		private int currentId=1;
		
		public ParserContext(Context context) {
			this.context = context;
			this.id2view = new HashMap<String, View>();
			this.strId2intId = new HashMap<String, Integer>();
			this.relationships = new ArrayList<ViewRelationship>();
		}
		
		public int getNewId(){
			return currentId++;
		}
	}
	/**
	 * 设计目的:控件加载时显示的统一样式
	 *
	 */
	public static class LoadingView extends FrameLayout{
		/**
		 * Shows a centered ProgressBar until the built view replaces its children.
		 */
		public Object objMsg;	
		public int intMsg;
		public String strMsg;
		public LoadingView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}
	
		public LoadingView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}
	
		public LoadingView(Context context) {
			super(context);
			init();
			
		}
		
		/**
		 * The bar is added before its params are read because it only gets FrameLayout params from
		 * addView. Before that, getLayoutParams would return null. The size is 60 by 60 raw
		 * pixels.
		 */
		private FrameLayout getProgressView() {
			FrameLayout layout = new FrameLayout(getContext());
			
			ProgressBar progressBar = new ProgressBar(getContext());
			layout.addView(progressBar);
			LayoutParams params = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
			params.gravity = Gravity.CENTER;
			params.width = 60;
			params.height = 60;
			
			progressBar.setLayoutParams(params);
			return layout;
		}
		
		public void init(){
			addView(getProgressView());
		}
	}
	
	public ViewXMLUtil(Context context) {
		this.context = context;
		parserCtx = new ParserContext(context);
	}

	/**
	 * 异步加载创建视图,立即返回一个带动画的视图,异步加载完毕之后回调ViewLoadCompletedCallback
	 */
	public View asyncCreateViewFormXml(final Handler handler, final ViewLoadCompletedCallback callback){
		
		// Returns the loading view at once. The worker builds from layout/main.xml after
		// Looper.prepare gives its thread a looper. The handler then swaps the result into the
		// loading view on its own thread and calls back with the loading view in both view
		// arguments. With no handler, the built view is never shown.
		final LoadingView progressView = new LoadingView(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				final View view = createViewFromXml();
				if(handler != null){
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							progressView.removeAllViews();
							progressView.addView(view);
							if(callback != null){ 
								callback.callback(progressView, progressView, parserCtx.id2view);
							}
						}
					});
					handler.obtainMessage(1);
				}
			}
		}).start();
		return progressView;
	}
	
	/**
	 * 异步加载创建视图,立即返回一个带动画的视图,异步加载完毕之后回调ViewLoadCompletedCallback
	 */
	public View asyncCreateViewFormXml(final ViewLoadCompletedCallback callback){
		
		// Unlike the handler variant, the callback runs on the worker thread and gets the built
		// view separately, while the loading view keeps its progress bar.
		final LoadingView progressView = new LoadingView(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final View view = createViewFromXml();
				if(callback != null){
					callback.callback(progressView, view, parserCtx.id2view);
				}
			}
		}).start();
		return progressView;
	}
	
	public View createModuleViewFormXml(IModule module,String xmlFilePath) {
		// Drawables in this layout then resolve from the module. The manager stays set for later
		// builds on this instance, since createViewFromXml only creates a default when none is
		// set.
		parserCtx.resManager = new ModuleResManager(context, module);
		
		ResInfo resInfo = parserCtx.resManager.getRawInfo(xmlFilePath);
		parserCtx.resManager.getResInputstream(resInfo);
		View result = null;
		// A missing stream is logged and yields null.
		if(resInfo.inputStream != null){
			result = createViewFromXml(resInfo.inputStream);
		}else{
			Log.e(TAG, "couldn't create module view form xml,can't read layout file("+xmlFilePath + ")");
		}
		return result;
	}
	public View createViewFromXml() {
		InputStream is = null;
		try {
			is = context.getAssets().open("layout/main.xml");
			return createViewFromXml(is);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	public View createViewFromXml(InputStream is){
		if(parserCtx.resManager==null)
			parserCtx.resManager = new ResManager(context);
		// A fresh path for each build. At the end, its first entry is the root, because the size
		// check at an end tag never pops the last remaining entry.
		parserCtx.parserPath = new ArrayList<ViewParser>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();  
		    factory.setNamespaceAware(true);  
		    XmlPullParser xpp = factory.newPullParser();  
		      
		    xpp.setInput(is, "UTF-8");  
		    int eventType = xpp.getEventType();  
		    while (eventType != XmlPullParser.END_DOCUMENT) {  
		        switch (eventType) {  
		            case XmlPullParser.TEXT:  
		                break;  
		            case XmlPullParser.START_DOCUMENT: {  
		                break;  
		            }  
		            case XmlPullParser.START_TAG: {  
		                String nodeName = xpp.getName();
		                curParse = getViewParse(nodeName);
		                
		                // An unknown tag skips its whole subtree by counting nested start and end
		                // tags. The loop stops on the matching end tag, and the next() below steps
		                // past it, so nothing is popped for an element that was never pushed. For
		                // <Foo><Bar/></Foo> the depth goes 1, 2, 1, 0.
		                if (curParse == null) {  
		                    Log.e(TAG,"can't get a parser to deal with '" + xpp.getName() +"'");  
		                    int unknownDepth = 1;
		                    while (unknownDepth > 0) {
		                        eventType = xpp.next();
		                        if (eventType == XmlPullParser.START_TAG) {
		                            unknownDepth++;
		                        } else if (eventType == XmlPullParser.END_TAG) {
		                            unknownDepth--;
		                        }
		                    }
		                } else {  
		                    // Pushed before the attributes are applied, so getLayoutParams can
		                    // find the parent one entry below.
		                    parserCtx.parserPath.add(curParse);  
		                    
		                    for (int i=0; i < xpp.getAttributeCount(); i++) {  
		                        String attrName = xpp.getAttributeName(i);
		                        String attrValue = xpp.getAttributeValue(i);
		                        curParse.parser(attrName, attrValue);
		                    }  
		                      
		                }  
		                break;  
		            }  
		            case XmlPullParser.END_TAG: {  
		                // The child is added with its lazily chosen params, then committed so its
		                // relations reach the context. A child of a non-ViewGroup is popped
		                // without being added.
		                if (parserCtx.parserPath.size() > 1) {  
		                    ViewParser childParse = parserCtx.parserPath.get(parserCtx.parserPath.size()-1);  
		                    ViewParser parentParse = parserCtx.parserPath.get(parserCtx.parserPath.size()-2);  
		                    if (parentParse.getView() instanceof ViewGroup) {  
		                    	ViewGroup viewGroup = (ViewGroup)parentParse.getView();
		                    	viewGroup.addView(childParse.getView(), childParse.getLayoutParams());  
		                    	childParse.commit();
		                    }
		                    
		                    parserCtx.parserPath.remove(parserCtx.parserPath.size()-1);  
		                }  
		                  
		                break;  
		            }  
		        }  
		        eventType = xpp.next();  
		    }  
		      
		    // Resolved only after the whole document is read, so a target declared after its
		    // referrer is found.
		    for (ViewRelationship viewRelationship : parserCtx.relationships) {
		    	View originalView = parserCtx.id2view.get(viewRelationship.originalId);
		    	View targetView = (View)parserCtx.id2view.get(viewRelationship.targetId);
		    	dealRelationship(originalView, targetView, viewRelationship.relationshipName);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// After a caught parse error, this still returns the root holding whatever was built so
		// far. It returns null if no known element was read.
		return parserCtx.parserPath.size()>0?parserCtx.parserPath.get(0).getView():null;
	}

	/**
	 * The path is relative to the app's assets; an unreadable file is logged and yields null.
	 */
	public View createViewFromXml(String file) {
		InputStream is = null;
		try {
			is = context.getAssets().open(file);
			return createViewFromXml(is);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the target's int id from setViewId, and only adds a rule when the origin's params are
	 * RelativeLayout's.
	 */
	public void dealRelationship(View originalView,View targetView,String relationshipName){
		if(relationshipName.equals("layout_toRightOf")&&originalView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams) originalView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, targetView.getId());
		}
		if(relationshipName.equals("layout_toLeftOf")&&originalView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams) originalView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, targetView.getId());
		}
	}

	public Map<String, View> getId2view() {
		return parserCtx.id2view;
	}

	/**
	 * Five tag names are recognised by exact match. Any other name yields null, which makes the
	 * builder skip that element and its children.
	 */
	public ViewParser getViewParse(String nodeName) {
		System.out.println("getViewParse "+nodeName);
		if (nodeName.equals("TextView")) { 
			return new TextViewParse(parserCtx, new TextView(context));
		} else if (nodeName.equals("View")) { 
			return new ViewParser(parserCtx, new View(context));
		}else if (nodeName.equals("ListView")) { 
			return new ListViewParser(parserCtx, new ListView(context));
		}else if (nodeName.equals("LinearLayout")) { 
			return new LinearLayoutParse(parserCtx, new LinearLayout(context));
		}else if (nodeName.equals("RelativeLayout")) { 
			return new RelativeLayoutParser(parserCtx, new RelativeLayout(context));
		} else {
			return null;
		}
	}
}
