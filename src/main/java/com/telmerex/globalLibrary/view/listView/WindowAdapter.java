/*
 * Base list adapter that keeps rows in its own list; subclasses build a row in newView and fill it
 * in setViewData. The first time a row is built, every descendant view is cached by id in an
 * AdapterViewHold stored as the row's tag, so later binds look children up in a map.
 * notifyDataSetChanged runs 50 ms after the most recent addData or setData call.
 */
package com.telmerex.globalLibrary.view.listView;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class WindowAdapter extends BaseAdapter {

    private List<Object> data = new ArrayList<>();

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * adapter.
     */
    private Handler mHandler = new Handler();
    private Runnable update = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    /**
     * Removing the pending post first means several calls within 50 ms cause a single refresh.
     */
    private void callUpdate(){
        mHandler.removeCallbacks(update);
        mHandler.postDelayed(update,50);
    }

    public class AdapterViewHold{
        /**
         * Keyed by id, so of two children sharing an id only the one visited last is kept, and
         * children without an id all share the key View.NO_ID.
         */
        private Map<Integer,View> hold = new HashMap<>();

        public void addView(View view,int id){
            hold.put(id,view);
        }

        public View findViewById(int id){
            if(hold.keySet().contains(id))
                return hold.get(id);
            else
                return null;
        }
    }

    /**
     * Depth-first walk that records every descendant but not the root view itself.
     */
    private void holdAllChildView(View view,AdapterViewHold hold){
        if(view instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for(int i=0;i<childCount;i++){
                View view1 = viewGroup.getChildAt(i);
                hold.addView(view1, view1.getId());
                if(view1 instanceof ViewGroup)
                    holdAllChildView(view1,hold);
            }
        }
    }

    public void addData(List<Object> data,boolean next){
       if(data!=null){
           if(this.data==null)
               this.data = new ArrayList<>();
           // With next the batch is appended; otherwise it goes in front, e.g. [c,d] added to
           // [a,b] with next false gives [c,d,a,b].
           int index = next?this.data.size():0;
           this.data.addAll(index,data);
           callUpdate();
       }
    }

    @Override
    public int getCount() {
        return data!=null?data.size():0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterViewHold hold;
        if(convertView==null){
            convertView = newView(position);
            hold = new AdapterViewHold();
            holdAllChildView(convertView,hold);
            convertView.setTag(hold);

        }
        // Read back from the tag on both paths, so a recycled row reuses the holder built with it.
        hold = (AdapterViewHold) convertView.getTag();
        setViewData(position,convertView,hold);
        return convertView;
    }

    protected abstract View newView(int position);
    protected abstract void setViewData(int position, View view, AdapterViewHold hold);

    /**
     * Copies the given list, so later changes to the caller's list are not seen until the next
     * call; data must not be null.
     */
    public void setData(List data) {
        if(this.data==null)
            this.data = new ArrayList<>();
        this.data.clear();
        this.data.addAll(0,data);
        callUpdate();
    }
}
