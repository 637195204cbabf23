/*
 * Pages search results for a key and type through CmdSearch. It sends one-based pageNum values and
 * reads the result list and total page count back from the command's response.
 */
package com.telmerex.view.paginatorListView;

import android.content.Context;

import com.telmerex.net.imusic.CmdSearch;

import java.util.List;

public class SearchPaginator extends Paginator {
	public String searchKey;
	public int searchType;
	public SearchPaginator(Context context,List records,int searchType,String searchKey,int pagerSize){
		super(context,records,pagerSize);
		this.searchKey=searchKey;
		this.searchType=searchType;
	}
	@Override
	protected Object getCmdObject(int page) {
		CmdSearch cmd = new CmdSearch();
		cmd.request.type = searchType;
		cmd.request.key = searchKey;
		cmd.request.pageNum = page+1;
		cmd.request.maxRows = pageSize;
		return cmd;
	}

	@Override
	protected List getResponseList(Object msgObj) {
		if(msgObj instanceof CmdSearch){
			CmdSearch cmd = (CmdSearch)msgObj;
			return cmd.response.resList;
		}else{
			return null;
		}
	}

	@Override
	protected int getTotalPage(Object msgObj) {
		if(msgObj instanceof CmdSearch){
			CmdSearch cmd = (CmdSearch)msgObj;
			return cmd.response.totalPage.intValue();
		}else{
			// A message that is not a CmdSearch yields 0 pages, and getResponseList returns null
			// for it.
			return 0;
		}
	}
	
	
}
