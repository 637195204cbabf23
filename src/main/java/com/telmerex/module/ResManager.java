/*
 * Resolves resource paths to Android drawables and color state lists read from the app's assets. A
 * path is first classified by its extension into a ResInfo type. Its asset stream is then decoded
 * as a bitmap or nine-patch, or parsed as an XML selector whose items may name further paths that
 * load back through getDrawable. Decoded entries live in a static map keyed by the requested path.
 * Asset and XML errors are printed and turned into null results rather than thrown.
 */
package com.telmerex.module;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResManager { 
	
	/**
	 * Static, so every ResManager instance and subclass in the process shares one cache; nothing
	 * here removes entries.
	 */
	protected static Map<String,ResInfo> resCache=new HashMap<String, ResInfo>();
	
	
	public ResInfo getResFromCache(String path){
		return resCache.get(path);
	}
	
	/**
	 * Infos with a null or empty resName are ignored; a later put for the same path replaces the
	 * earlier entry.
	 */
	public void addRes2Cache(String path,ResInfo info){
		if(info!=null&&info.resName!=null&&info.resName.length()>0){
			Log.d( "//", "///////////// put res to cache:"+info.resName );

			resCache.put(path, info);
		}
	}
	
	/**
	 * resName holds the path the resource was requested under, resFullPath the asset path that is
	 * opened, resType one of the TYPE_ constants (-1 when the path matched none), and res the
	 * decoded object once loaded.
	 */
	public static class ResInfo{
		
		public static final int TYPE_BITMAP=1;
		
		public static final int TYPE_NINE_PATCH=2;
		
		public static final int TYPE_STATE_LIST_DRAWABLE=3;
		
		public static final int TYPE_COLOR_STATE_LIST=4;
		
		public static final int TYPE_LAYOUT=5;
		
		public String resName=null;
		
		public String resFullPath=null;
		
		public int resType=-1;
		
		public Object res=null;
		
		/**
		 * Filled only by getResInputstream; getResInputStream itself returns a fresh stream
		 * instead of storing one here.
		 */
		public InputStream inputStream=null;
		 
		public ResInfo(String resName){
			this.resName=resName;
		}
		 
		
		@Override
		public String toString() {
			return "resFullPath:"+resName+"    resFullPath:"+resFullPath+"    resType:"+resType;
		}
		
		
	}
	
	private Context context;
	
	public ResManager(Context context){
		this.context=context;
	}
	
	/**
	 * On a cache hit, a cached Bitmap is wrapped in a new BitmapDrawable on each call, while
	 * cached state-list and nine-patch drawables come back as the same instance. On a miss the
	 * path is classified and decoded, and only the bitmap branch stores the entry in the cache.
	 * Color lists, layouts and unknown extensions give null.
	 */
	public Drawable getDrawable(String resPath) { 

		Drawable drawable = null; 

		ResInfo resInfo=getResFromCache(resPath);
		
		if(resInfo!=null){
			Log.d( "//", "/////////////// get res from cache:"+resInfo.resName );
			
			if(resInfo.resType==ResInfo.TYPE_BITMAP && resInfo.res instanceof Bitmap){
				drawable = new BitmapDrawable(context.getResources(),(Bitmap)resInfo.res ); 
			}else if(resInfo.resType==ResInfo.TYPE_STATE_LIST_DRAWABLE  && resInfo.res instanceof Drawable){ 
				drawable=(Drawable)resInfo.res;
			}else if(resInfo.resType==ResInfo.TYPE_NINE_PATCH){
				drawable=(Drawable)resInfo.res;
			} 
 		}else{
 			
 			// getRes always returns an info, so resType can be read directly; an unrecognised path
 			// keeps -1 and falls through every branch.
 			resInfo=getRes(resPath);
 			
 			if(resInfo.resType==ResInfo.TYPE_BITMAP){
 				Bitmap bitmap=BitmapFactory.decodeStream(getResInputStream(resInfo));
 				resInfo.res=bitmap;
 				drawable = new BitmapDrawable(context.getResources(),bitmap ); 
 				addRes2Cache(resPath, resInfo);
 			}else if(resInfo.resType==ResInfo.TYPE_STATE_LIST_DRAWABLE){
 				StateListDrawable stateListDrawable=createStateDrawableFormXml(getResInputStream(resInfo));
 				resInfo.res=stateListDrawable;
 				drawable=stateListDrawable;
 			}else if(resInfo.resType==ResInfo.TYPE_NINE_PATCH){ 
 				Drawable ninePatchDrawable = NinePatchDrawable.createFromStream(getResInputStream(resInfo), "");
 				resInfo.res=ninePatchDrawable;
 				drawable=ninePatchDrawable;

 			}
 
 		}
  		
		return drawable; 
	} 
	 
	/**
	 * Re-reads and parses the asset on each call without touching the cache; any path not typed as
	 * a color list gives null.
	 */
	public ColorStateList getColorStateList(String resPath){
		ResInfo resInfo=getRes(resPath);
		ColorStateList colorList=null;
 
		if(resInfo.resType==ResInfo.TYPE_COLOR_STATE_LIST){
			colorList=createColorStateListFormXml(getResInputStream(resInfo));
			resInfo.res=colorList;
 		}
		
		return colorList;
		
	}
	
	/**
	 * getFullPath runs first, so a subclass can map the requested path to another asset path
	 * before classification.
	 */
	public ResInfo getRes(String resPath){   
		
		ResInfo info=getRawInfo(getFullPath(resPath));  
 		return info;
	}
      
	/**
	 * Only bitmap-typed infos get a decoded res; the first stream opened serves only as an
	 * existence check.
	 */
	public ResInfo getResOjb(ResInfo info){   
 		if(getResInputStream(info) !=null){
			if(info.resType==ResInfo.TYPE_BITMAP){
				info.res=BitmapFactory.decodeStream(getResInputStream(info));
			} 
		}
 		 
		return info;
	} 

	/**
	 * Each call opens a new asset stream that the caller owns and must close; a missing asset
	 * prints the error and returns null.
	 */
	public InputStream getResInputStream(ResInfo resInfo){
		InputStream input=null;
		try { 
			input=context.getAssets().open(resInfo.resFullPath); 
			
		} catch (IOException e) {
			e.printStackTrace(); 
		}    
		return input;
	}

	public void getResInputstream(ResInfo resInfo){
		resInfo.inputStream=getResInputStream(resInfo);
	}
    
	/**
	 * Classification uses the case-sensitive text after the last dot. For example,
	 * 'bg/button.drawable.xml' gives TYPE_STATE_LIST_DRAWABLE and 'ic.9.png' gives
	 * TYPE_NINE_PATCH. Both 'readme', which has no dot, and 'a.gif' keep -1 but still get
	 * resFullPath set.
	 */
	public ResInfo getRawInfo(String path){

		ResInfo info=new ResInfo(path);
  		try {
  			if(path.contains(".")){
  				String subfix=path.substring(path.lastIndexOf(".")+1);
  				if(subfix.equals("png")||subfix.equals("jpg")){
  					if(path.endsWith(".9.png")){
  						info.resType=ResInfo.TYPE_NINE_PATCH;
 					}else{
 						info.resType=ResInfo.TYPE_BITMAP;
  					}
  				}else if(subfix.equals("xml")){
  					if(path.contains(".color.")){
  						info.resType=ResInfo.TYPE_COLOR_STATE_LIST;
  					}else if(path.contains(".drawable.")){
  						info.resType=ResInfo.TYPE_STATE_LIST_DRAWABLE;
  					}else if(path.contains(".layout.")){
  						info.resType=ResInfo.TYPE_LAYOUT;
  					}
  				} 
  			} 
  			info.resFullPath=path;
		} catch (Exception e) { 
			e.printStackTrace();
		} 
		  
		
 		System.out.println("......... resInfo:"+info.toString());
   		return info; 
 		
	} 
 	protected String getFullPath(String resPath){ 
		return resPath;
	}
	 
	/**
	 * Six-digit values get an 'ff' prefix so they are opaque, and parsing goes through a Long so
	 * values above 0x7fffffff wrap to a negative int. Example: '#ff0000' becomes 'ffff0000', which
	 * is 0xFFFF0000, or -65536. Eight-digit ARGB text is used unchanged, and unparseable text
	 * yields 0.
	 */
	public static int getColor(String colorStr){
		if(colorStr.startsWith("#")){
			colorStr=colorStr.substring(1);
		} 
		int colorValue=0;
		
		if(colorStr.length()==6){
			colorStr="ff"+colorStr;
 		}
		try
		{
			colorValue = Long.valueOf(colorStr, 16).intValue(); 
			
		}catch (NumberFormatException e) { 
			e.printStackTrace();
		} 
		return colorValue;
	}
	
	/**
	 * Builds one state spec per item element in document order. The LinkedHashMap keeps that
	 * order, which matters because ColorStateList picks the first spec that matches a view's
	 * state. The int[] keys compare by identity, so two items with identical states each still get
	 * an entry. Other elements are skipped.
	 */
	public ColorStateList createColorStateListFormXml( InputStream xmlInput ){
		 Map<int[],Integer> colorStateListMap=new LinkedHashMap<int[], Integer>();
 		try {

 			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
 			factory.setNamespaceAware(true); 
 			XmlPullParser xrp = factory.newPullParser();
 			xrp.setInput( xmlInput, "UTF-8" );
 
 			int eventType = xrp.getEventType();

 			while (true) { 
 				if (eventType == XmlPullParser.END_DOCUMENT) { 
 	 				break;
 		        }else if(eventType == XmlPullParser.START_TAG){

 		        	if(xrp.getName().equals("item")){

 		        		int color=0;
 		        		List<Integer> states=new ArrayList<Integer>();
 		        		for(int i=0;i<xrp.getAttributeCount();i++){
 		        			String attri=xrp.getAttributeName(i);
 		        			String value=xrp.getAttributeValue(i);
 		        			if(attri.equals("color")){
 		        				color=getColor(value);
 		        			}else{
 		        				// A state attribute of 'true' adds the mapped id once, while any
 		        				// other value only removes an id added earlier on the same item,
 		        				// so no negative state is produced. Names that getState does not
 		        				// know map to 0.
 		        				if(attri.startsWith("state")){
 		        					int state=getState(attri);
 		        					boolean enable=Boolean.valueOf(value);
 		        					if(enable){
 		        						if(!states.contains(state)){
 		        							states.add(state);
 		        						}
 		        					}else{
 		        						if(states.contains(state)){
 		        							states.remove(Integer.valueOf(state));
 		        						}
 		        					} 
 		        				} 
 		        			} 
 		        		} 
 
 		        		// An item with no true states is keyed to state_enabled, e.g. item
 		        		// color='#00ff00' becomes {state_enabled} -> 0xFF00FF00.
 		        		if(states.size()==0){
 		        			states.add(android.R.attr.state_enabled);
 		        		}
 		        		int[] stateToAttr=new int[states.size()];
 		        		for(int i=0;i<states.size();i++){
 		        			stateToAttr[i] = states.get(i);
 		        		}
 		        		colorStateListMap.put(stateToAttr, color);
  
 		        	} 
 		        	} 
 		            eventType = xrp.next();
 		    } 
  			
 		    int[][] stateSpec=new int[colorStateListMap.keySet().size()][];
 		    int[] colorList=new int[colorStateListMap.keySet().size()];
 		    int n=0;
 		    for(int[] state:colorStateListMap.keySet()){
 		    	stateSpec[n]=state;
 		    	colorList[n]=(int)colorStateListMap.get(state);
 		    	n++;
 		    }
 			return new ColorStateList(stateSpec,colorList);
 		}
 		catch (XmlPullParserException e) { 
			 e.printStackTrace();
			} catch (IOException e) { 
			 e.printStackTrace();
			}
 		return null;
	}
	
	/**
	 * Gathers states and a drawable from an item's start tag and its children, then adds the pair
	 * to the StateListDrawable at the item's end tag, which lets a nested color element supply the
	 * drawable. Each item start first appends state_enabled. For example, state_pressed='true'
	 * with drawable='a.png' registers {state_enabled, state_pressed}, and state_enabled='false'
	 * removes that default.
	 */
	public StateListDrawable createStateDrawableFormXml( InputStream xmlInput ){
 		try {

 			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
 			factory.setNamespaceAware(true); 
 			XmlPullParser xrp = factory.newPullParser();
 			xrp.setInput( xmlInput, "UTF-8" );
 
 			int eventType = xrp.getEventType(); 
 			StateListDrawable sld=new StateListDrawable();  

 			Drawable drawable=null;
 			List<Integer> states=new ArrayList<Integer>();
 			while (true) {  
 				if (eventType == XmlPullParser.END_DOCUMENT) { 
 					break;
 		           }
 		           else if(eventType == XmlPullParser.START_TAG){
 		        	   
 		        	  if(xrp.getName().equals("item")){ 

	        		 states.add(android.R.attr.state_enabled);

 		        		for(int i=0;i<xrp.getAttributeCount();i++){
 		        			
 		        			String attri=xrp.getAttributeName(i);
 		        			String value=xrp.getAttributeValue(i);
 		        			Log.d( "@", "....... attri:"+attri+" value:"+value );
 		        			if(attri.equals("drawable")){
 		        				// Resolved through getDrawable, so nested paths follow the same
 		        				// cache and type rules.
 		        				drawable=getDrawable(value); 
 		        			}  else{
 		        				if(attri.startsWith("state")){
 		        					int state=getState(attri);
 		        					boolean enable=Boolean.valueOf(value);
 		        					if(enable){
 		        						if(!states.contains(state)){
 		        							states.add(state);
 		        						}
 		        					}else{
 		        						if(states.contains(state)){
 		        							states.remove(Integer.valueOf(state));
 		        						}
 		        					} 
 		        				} 
 		        			}
 		        		} 
 		        	 
 		        	  }else if(xrp.getName().equals("color")){
 		        		  int color=0;
 		        		for(int i=0;i<xrp.getAttributeCount();i++){
 		        			String attri=xrp.getAttributeName(i);
 		        			String value=xrp.getAttributeValue(i);
 		        			if(attri.equals("color")){
 		        				color=getColor(value);
 		        			} 
 		        		}
 		        		// A color element replaces any drawable attribute already read for the
 		        		// current item.
 		        		drawable=new ColorDrawable(color);
 		        	} 
 		           }else if(eventType == XmlPullParser.END_TAG){
 		        	   if(xrp.getName().equals("item")){ 
 		        		   // An item that ends without a drawable is not added.
 		        		   if(drawable!=null){
 		        				int[] stateToAttr;
 		        		   		if(states.size()==0){
 		        		   			stateToAttr=new int[]{android.R.attr.state_enabled};
 		        		   		}else{
 		        		   			stateToAttr=new int[states.size()];
 		        		   			for(int i=0;i<states.size();i++){
 		        		   				stateToAttr[i] = states.get(i);
 		        		   			}
 		        		   		}
 		        		   		sld.addState(stateToAttr, drawable);
 		        		   		// Resetting here keeps one item's drawable and states from
 		        		   		// carrying into the next item.
 		        		   		drawable=null;
 		        		   		states.clear();
 		        		   }
 		        	   } 
 		           }
 		            eventType = xrp.next();
 		    } 
   			return sld;
 		}

 		catch (XmlPullParserException e) { 
			 e.printStackTrace();
			} catch (IOException e) { 
			 e.printStackTrace();
			}
 		return null;
	} 
 
	/**
	 * Maps the five supported selector attribute names to android.R.attr ids; any other name
	 * returns 0.
	 */
	public int getState(String name){
		int state=0;
 		if(name.equals("state_pressed")){
 			state=android.R.attr.state_pressed;
 		}else if(name.equals("state_enabled")){
 			state=android.R.attr.state_enabled;
 		}else if(name.equals("state_selected")){
 			state=android.R.attr.state_selected;
 		}else if(name.equals("state_checked")){
 			state=android.R.attr.state_checked;
 		}else if(name.equals("state_focused")){ 
 			state=android.R.attr.state_focused;
 		}
 	
 		return state;
	}
	
	
	

}
