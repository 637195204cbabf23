/*
 * Loads a list page by page over the network into a records list that the caller supplies and
 * displays. Subclasses build the request command for a zero-based page and read the items and
 * total page count back from the response. request sends the command through NetworkManager with a
 * PagerHandler, which switches to the main thread to merge the items and notify listeners.
 * currentPage changes when a request is sent, not when it completes.
 */
package com.telmerex.view.paginatorListView;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.telmerex.imusic.net.handler.CacheHandler;
import com.telmerex.net.NetworkManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页管理器类(访问网络),负责具体条目数据的分页
 */
public abstract class Paginator {
	public static final String TAG="Paginator";
	public Context context;
	/** 分页条目数据 */
	public List records;
	/** 总页数,为-1表示页码未知 */
	public int totalPage=-1;
	public int pageSize=20;
	public int currentPage=0;	//从0开始
	public Object reqObj;
	private Handler uiHandler;
	
	/**
	 * A null records list or a non-positive size is only logged, and construction continues. The
	 * Handler is bound to the context's main looper so responses are merged on the UI thread.
	 */
	public Paginator(Context context,List records,int pagerSize){
		if(records==null){
			Log.e(TAG, "can't init paginator,records param is null",new NullPointerException("can't init CatalogPaginator,records param is null"));
		}
		if(pagerSize<=0){
			Log.e(TAG, "can't init paginator,pageSize("+pagerSize+") param must more than zero",new Exception("param is less than zero"));
		}
		this.context=context;
		this.records=records;
		this.pageSize=pagerSize;
		uiHandler = new Handler(context.getMainLooper());
	}
	
	/**
	 * 在子线程调用,需要自行加上Ui线程刷新的处理逻辑
	 */
	public class PagerHandler extends CacheHandler{
		private int requsetPage=0;
		public PagerHandler(Context context,int requsetPage) {
			super(context);
			this.requsetPage=requsetPage;
		}
		@Override
		protected void networkEnd(final Object msg) {
			super.networkEnd(msg);
			Log.d("NetworkHandler", "<<< end get page data");
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					try{
						//不为空时根据返回结果内容更新BaseAdapter
						totalPage = getTotalPage(msg);
						List<Object> resultList=	getResponseList(msg);
						// A first-page response clears the records before adding, so reloading
						// page 0 does not duplicate items; any other page is appended in arrival
						// order, not placed at its page offset.
						if(requsetPage<=0){
							records.clear();
							for(Object obj:resultList){
								records.add(obj);
							}
						}else{
							for(Object obj:resultList){
								records.add(obj);
							}
						}
						// Listeners run inside this posted runnable, so they see records that
						// already hold the new items.
						notifyLoadPageFinished(msg);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
			Log.d("NetworkHandler","//////////  get new totalPage networkHandler totalPage:"+totalPage+" currentPagge:"+currentPage);
		}
		@Override
		public void onError(Object msg) {
			super.onError(msg);
			try{
			notifyLoadPageError(msg);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 根据目标分页参数请求数据,转到NetworkHandler.
	 * page参数从第0开始.
	 * @param page
	 */
	public void request(int page){
		Log.d("//","/////////// totalPage:"+totalPage);
		Log.d("//","/////////// page:"+page);
		Log.d("//","/////////// records.size():"+records.size());
		Log.d("Paginator", "requst page:"+String.valueOf(page)+" record.size:"+String.valueOf(records.size())+" currentPage:"+currentPage);
		// Clamps the page to the last known one; while totalPage is -1 this yields -2, which the
		// next check raises to 0.
		if(page>totalPage-1){
			page=totalPage-1;
		}
		if(page<0){
			page=0;
		}
		boolean hasData=false;
		int startPagePosition = page * pageSize;
		int endPagePosition = (1 + page) * pageSize - 1;
		int totalSize = records.size();
		// This local shadows the field and counts the last page index held locally, e.g. 45
		// records with pageSize 20 give (45-1)/20 = 2.
		int totalPage = (totalSize-1)/pageSize;
		if (page <= totalPage) {
			if (page <= totalPage) {
				if (totalSize != 0) {
					if (startPagePosition <= 0) {
						startPagePosition = 0;
					}
					// hasData ends true unless an index inside the list holds null; indexes past
					// the end count as present, so a partly filled last page counts as loaded.
					for (int index = startPagePosition; index <= endPagePosition; index++) {
						if (index < totalSize && records.get(index) == null) {
							hasData = false;
							break;
						} else {
							hasData = true;
						}
					}
				}
			}
		}
		
		/* 如果当前页面数据加载完毕,则不再继续加载数据  */
		if(!hasData){
			reqObj=getCmdObject(page);
			if(reqObj==null){
				Log.e(TAG, "can't send request for page data, the request cmd object is null",new NullPointerException());
			}else{
				NetworkManager.getInstance().connector(context, reqObj, new PagerHandler(context,page));
				currentPage=page;
			}
		}
	}
	
	protected void onError(int errorCode, String errorMsg) {
		Log.d(TAG, "获取分页数据失败,errorCode:" + errorCode + " errorMsg:"
				+ errorMsg);
	}
	
	/** 请求下一页的数据 */
	public void requestNextPage(){
		request(currentPage+1);
	}
	
	/** 请求上一页的数据 */
	public void requestPreviousPage(){
		request(currentPage-1);
	}
	
	public boolean isLastPage(){
		Log.d("//", "//// isLastPage,currentPage:"+currentPage+" totalPage:"+totalPage);
		if(totalPage<0){
			return false;
		}else{
			// With totalPage 3 the last index is 2, so currentPage 2 returns true; an unknown
			// count of -1 returns false.
			if(currentPage+1>=totalPage){
				return true;
			}else{
				return false;
			}
		}
	}
	
	public boolean isFirstPage(){
		if(currentPage==0){
			return true;
		}else{
			return false;
		}
	}
	
	public int getCurrentPage(){
		return currentPage;
	}
	
	/** 获取制定连接器请求数据的cmd对象 */
	protected abstract Object getCmdObject(int page);
	
	/** 获取返回的响应实体列表 */
	protected abstract List<Object> getResponseList(Object msg);
	
	/** 获取总页码 */
	protected abstract int getTotalPage(Object msg);
	
	/** 注册的数据加载完毕要接受数据的监听 */
	private List<OnLoadPageListener> onLoadPageListeners=new ArrayList<OnLoadPageListener>();
	public void addOnLoadPageListener(OnLoadPageListener listener){
		if(!onLoadPageListeners.contains(listener)){
			onLoadPageListeners.add(listener);
		}
	}
	protected void notifyLoadPageFinished(final Object msg){
		for(final OnLoadPageListener tempListener:onLoadPageListeners){
			tempListener.loadOnPageFinished(msg);
		}
	}
	protected void notifyLoadPageError(final Object msg){
		for(final OnLoadPageListener tempListener:onLoadPageListeners){
			// Each error callback is posted to the main thread, whereas finished callbacks are
			// called directly from a runnable already running there.
			if(uiHandler != null){
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						tempListener.loadOnPageError(msg);
					}
				});
			}
		}
	}
	
	/** 接口:接受翻页加载完毕的监听器  */
	public interface OnLoadPageListener{
		public void loadOnPageFinished(Object msg);
		public void loadOnPageError(Object msg);
	}
}
