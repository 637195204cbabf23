/*
 * Pages a catalog resource through CmdGetCatalog. The base paginator asks for a command for a
 * zero-based page, sends it, then reads the returned list and page count back out of the same
 * command's response.
 */
package com.telmerex.view.paginatorListView;

import android.content.Context;
import android.util.Log;

import com.telmerex.net.imusic.CmdGetCatalog;
import com.telmerex.net.imusic.element.ResBase;

import java.util.List;

public class CatalogPaginator extends Paginator{
	/** 需要翻页信息的目标资源ID */
	public long catalogId;
	public int catalogType;
	
	public CatalogPaginator(Context context, List records, long catalogId,
			int catalogType, int pagerSize) {
		super(context, records, pagerSize);
		this.catalogId = catalogId;
		this.catalogType = catalogType;
	}

	@Override
	protected Object getCmdObject(int page) {
		CmdGetCatalog cmd = new CmdGetCatalog();
		cmd.request.resId = catalogId;
		cmd.request.resType = catalogType;
		// Paginator pages start at 0 while this request field is one-based, so page 0 goes out as
		// pageNum 1.
		cmd.request.pageNum = page+1;
		cmd.request.maxRows = pageSize;
		return cmd;
	}

	@Override
	protected List getResponseList(Object msgObj) {
		List<ResBase> result=null;
		Log.d("Paginator", "//////////  getResponseList:"+msgObj);
		if(msgObj instanceof CmdGetCatalog){
			CmdGetCatalog cmd = (CmdGetCatalog)msgObj;
			Log.d("Paginator", "//////////  get new totalPage:"+cmd.response.totalPage+" old:"+totalPage+" paginator:"+this.toString());
			result=(List)cmd.response.resList;
		}
		return result;
	}

	@Override
	protected int getTotalPage(Object msgObj) {
		if(msgObj instanceof CmdGetCatalog){
			CmdGetCatalog cmd = (CmdGetCatalog)msgObj;
			return cmd.response.totalPage;
		}else{
			// Any other message reports 0 pages.
			return 0;
		}
	}
}
