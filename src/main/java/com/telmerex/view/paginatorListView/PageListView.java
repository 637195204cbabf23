/*
 * A ListView that drives a Paginator from scroll events and shows its progress in a
 * ListViewLoadFooter attached as a footer. setPaginator registers a load listener and requests
 * page 0. When scrolling stops at the last row, the view asks for the next page; when it stops
 * elsewhere, it requests the page holding the first visible row. isLoading is set after a
 * next-page request and cleared by the listener, which blocks a second next-page request while one
 * is pending.
 */
package com.telmerex.view.paginatorListView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListView;

import com.telmerex.module.IViewModule;

public class PageListView extends ListView {
	public static final String TAG = "ListViewWithPage";
	private Paginator mPaginator;
	private boolean isLoading=false;
	private IViewModule footerModule;
	
	/**
	 * Receives every scroll callback before the paging logic runs, because init takes the view's
	 * own scroll listener.
	 */
	public AbsListView.OnScrollListener secondScrollListener;
	
	public PageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PageListView(Context context) {
		super(context);
		init();
	}
	
	private  void init(){
		footerModule = new ListViewLoadFooter();
		this.addFooterView(footerModule.getViewAndNotifyEvents(getContext()));
		
		// No paginator is set yet, so this puts the footer into STATE_GONE.
		notifyFooter();
		
		this.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if(secondScrollListener!=null){
					secondScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(secondScrollListener!=null){
					secondScrollListener.onScrollStateChanged(view, scrollState);
				}
				if (scrollState == SCROLL_STATE_IDLE) {
					if (mPaginator != null) {
						Log.d("ListViewWithPage", "//////////  get new totalPage getLastVisiblePosition:"+view.getLastVisiblePosition()+" getCount():"+view.getCount()+" curPage:"+mPaginator.currentPage+" totalPage:"+mPaginator.totalPage+" isLast:"+mPaginator.isLastPage()+" paginator:"+mPaginator.toString());
						//刷新View显示.
						if (view.getLastVisiblePosition() >= view.getCount() - 1) {
							notifyFooter();
							if(!mPaginator.isLastPage() && !isLoading){
								mPaginator.requestNextPage();
								isLoading=true;
							}
						}else{
							//根据第一个可见项计算所在页
							int firstVisibleItem = view.getFirstVisiblePosition();
							Log.d(TAG, "firstVisibleItem:" + firstVisibleItem);
							
							// Integer division maps a row to its page, e.g. with pageSize 20,
							// first visible row 45 gives page 2.
							int requestPage = firstVisibleItem/ mPaginator.pageSize;
							if(requestPage != mPaginator.currentPage ){
								//item滚动读取指定page的数据
								mPaginator.request(requestPage);
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * 是否需要加载下一页
	 */
	private boolean isNeedLoadNextPage(){
		Log.d("//","/////// isNeedLoadNextPage getLastVisiblePosition:"+getLastVisiblePosition()+" getCount():"+getCount()+" isLoading:"+isLoading);
		if(getLastVisiblePosition()+1 >= getCount() && !isLoading){
			return true;
		}else{
			return false;
		}
	}
	
	
	public void notifyFooter(){
		Log.d("//","///////////// ListViewLoadFooter.mPaginator:"+mPaginator);
		
		if(mPaginator==null){
			footerModule.sendMessageIn("{\"state\":"+ListViewLoadFooter.STATE_GONE+"}");
		}else if(!mPaginator.isLastPage()){
			Log.d("//","///////////// ListViewLoadFooter.mPaginator.isLastPage():"+mPaginator.isLastPage());
			// This also runs while totalPage is still -1, since isLastPage returns false until a
			// count is known.
			footerModule.sendMessageIn("{\"state\":"+ListViewLoadFooter.STATE_LOADING+"}");
		}else{
			footerModule.sendMessageIn("{\"state\":"+ListViewLoadFooter.STATE_COMPLETED+"}");
		}
	}
	
	public void setOnSecondScrollListener(AbsListView.OnScrollListener secondScrollListener){
		this.secondScrollListener=secondScrollListener;
	}
	
	public void setPaginator(Paginator paginator) {
		if (paginator != null) {
			mPaginator = paginator;
			notifyFooter();
			mPaginator.addOnLoadPageListener(new Paginator.OnLoadPageListener() {
				@Override
				public void loadOnPageFinished(Object msg) {
					isLoading=false;
					notifyFooter();
				}

				@Override
				public void loadOnPageError(Object msg) {
					// Only the flag is cleared on error, so the footer keeps its previous state
					// and the next idle scroll at the bottom can retry.
					isLoading=false;
				}
			});
			mPaginator.request(0);
		}
	}
}
