/*
 * Keeps the drawer from intercepting touches that land inside chosen child views, so those views
 * get the events themselves. The excluded ids come from index 0 of the slidingDrawer styleable,
 * read in each constructor, and from addExceptionId and delExceptionId. onInterceptTouchEvent
 * moves the touch point into screen coordinates and tests it against each excluded view's
 * on-screen hit rectangle.
 */
package com.telmerex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenteza.crbtcool.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SlidingDrawer extends android.widget.SlidingDrawer{

	/**
	 * May hold duplicates and -1 entries; -1 entries are skipped when touches are checked.
	 */
	private List<Integer> exceptionIds=new ArrayList<Integer>(); //不需要拖动的view的id
	
	public SlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.slidingDrawer); 

		// When the attribute is absent, -1 is stored, which onInterceptTouchEvent ignores.
		exceptionIds.add(a.getResourceId(0, -1));

		a.recycle();
	}
	
	public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs,
			R.styleable.slidingDrawer);
		
		exceptionIds.add(a.getResourceId(0, -1));

		a.recycle();
		
	}

	/**
	 * getHitRect is relative to the parent, so the parent's screen position is added; e.g. a
	 * parent at (0,100) and hit rect (10,20,50,60) give (10,120,50,160).
	 */
	private Rect getRectOnScreen(View view) {
		 Rect rect = new Rect();
		int[] location = new int[2];
		
		View parent = view;
		if(view.getParent() instanceof View){
			parent = (View) view.getParent();
		}
		parent.getLocationOnScreen(location);
		view.getHitRect(rect);
		rect.offset(location[0], location[1]);
		return rect;
	}
	
	public void addExceptionId(int id){
		exceptionIds.add(id);
	}
	
	/**
	 * Removes every copy of id, not only the first.
	 */
	public void delExceptionId(int id){
		int size=exceptionIds.size();
		// walk backwards so removals don't shift the indices still to visit
		for(int i=size-1;i>=0;--i){
			if(exceptionIds.get(i)==id){
				 exceptionIds.remove(i);
			}
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		
		int[] location = new int[2];
        int x = (int)event.getX();
        int y = (int)event.getY();
        getLocationOnScreen(location);
        // The event's x and y are relative to this drawer; adding its screen position puts them in
        // the same space as getRectOnScreen.
        x += location[0];
        y += location[1];
 
        boolean flag = true;
        Iterator<Integer> it=exceptionIds.iterator();
        while(it.hasNext()){
        	Integer id=it.next();
        	if(id==-1){
        		continue;
        	}
        	Rect rect= getRectOnScreen(findViewById(id));
        	 if(rect.contains(x, y)){
        		 flag=false;
        		 break;
        	 }
        }
		
		// Returning false leaves the touch to the child under it; otherwise the normal drawer
		// handling decides.
		return flag?super.onInterceptTouchEvent(event):false;
	}
}
