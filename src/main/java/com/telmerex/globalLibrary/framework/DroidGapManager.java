/*
 * Keeps static registries of DroidGap views, one keyed by host Activity and one by host Fragment,
 * and delivers Activity lifecycle events to them. Views enter through addDroidGap or a view-tree
 * walk in cacheAllDroidGap. The public lifeCycle gathers an Activity's DroidGaps, including those
 * of Fragments attached to it, and hands each to the private lifeCycle. That step keeps, per
 * Activity, an int whose bits record the events seen so far, and first replays earlier create,
 * start, resume, pause or stop bits a DroidGap missed.
 */
package com.telmerex.globalLibrary.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telmerex.globalLibrary.view.webview.DroidGap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 把DroidGap按照所在的Activity或Fragment存入缓存，并向其分发生命周期.
 */
public final class DroidGapManager {

    /**
     * 保存DroidGap对象用
     */
    private static Map<Activity, List<DroidGap>> cache = new HashMap<Activity, List<DroidGap>>();

    /**
     * Fragment keys stay until removeDroidGap(Fragment); a destroy only removes the DroidGaps from
     * their lists.
     */
    private static Map<Fragment, List<DroidGap>> cacheFromFragment = new HashMap<Fragment, List<DroidGap>>();

    /**
     * 上次调用的生命周期
     */
    private static Map<Activity, Integer> currentLife = new HashMap<Activity, Integer>();

    /**
     * Each event is its own bit, so the events an Activity has seen can be OR'ed into one int in
     * currentLife.
     */
    public static final int ON_CREATE = 1;

    public static final int ON_START = 2;

    public static final int ON_RESUME = 4;

    public static final int ON_PAUSE = 8;

    public static final int ON_STOP = 16;

    public static final int ON_DESTROY = 32;

    public static final int ON_ACTIVITY_RESULT = 64;

    public static final int ON_CONFIGURATION_CHANGED = 256;

    public static final int ON_NEW_INTENT = 512;

    private DroidGapManager() {

    }

    /**
     * 添加一个DroidGap
     * 
     * @param mActivityContext
     *            在哪个Activity作用域内
     * @param droidGap
     */
    public static void addDroidGap(Activity mActivityContext, DroidGap droidGap) {
	if (mActivityContext != null && droidGap != null) {
	    droidGap.mActivityContext = mActivityContext;
	    droidGap.intent = mActivityContext.getIntent();
	    List<DroidGap> list = cache.get(mActivityContext);
	    if (list == null) {
		list = new ArrayList<DroidGap>();
	    }
	    list.add(droidGap);
	    cache.put(mActivityContext, list);

	    // A nextLife of 0 delivers no new event but replays what the Activity has recorded, so a
	    // late DroidGap catches up; a record of 7 gives it onCreate(null) plus two empty steps,
	    // and nothing new is stored.
	    lifeCycle(mActivityContext, droidGap, 0);
	}
    }

    /**
     * 添加一个DroidGap从Fragment调用
     * 
     * @param fragment
     * @param droidGap
     */
    public static void addDroidGap(Fragment fragment, DroidGap droidGap) {
	if (fragment != null && droidGap != null) {
	    // getActivity() must be non-null, so the Fragment has to be attached; the catch-up uses
	    // the Activity's record.
	    droidGap.mActivityContext = fragment.getActivity();
	    droidGap.intent = fragment.getActivity().getIntent();
	    List<DroidGap> list = cacheFromFragment.get(fragment);
	    if (list == null) {
		list = new ArrayList<DroidGap>();
	    }
	    list.add(droidGap);
	    cacheFromFragment.put(fragment, list);

	    lifeCycle(fragment.getActivity(), droidGap, 0);
	}
    }

    /**
     * 缓存某个Activity里面所有的DroidGap
     * 
     * @param activity
     *            哪个activity作用域内
     * @param view
     */
    public static void cacheAllDroidGap(Activity activity, View view) {
	if (cache == null) {
	    cache = new HashMap<Activity, List<DroidGap>>();
	}
	if (activity != null && view != null) {
	    // A DroidGap is cached without searching its children; any other ViewGroup is searched
	    // child by child, depth-first.
	    if (view instanceof DroidGap) {
		DroidGap droidGap = (DroidGap) view;
		droidGap.mActivityContext = activity;
		droidGap.intent = activity.getIntent();
		List<DroidGap> list = cache.get(activity);
		if (list == null) {
		    list = new ArrayList<DroidGap>();
		}
		list.add(droidGap);
		// No catch-up runs here; the next event does it, e.g. with nothing recorded ON_RESUME
		// gives 4-0-1=3, so onCreate(null) runs first.
		cache.put(activity, list);
	    } else if (view instanceof ViewGroup) {
		ViewGroup group = (ViewGroup) view;
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
		    cacheAllDroidGap(activity, group.getChildAt(i));
		}
	    }
	}
    }

    /**
     * 缓存某个Fragment里面所有的DroidGap
     * 
     * @param fragment
     *            哪个fragment作用域内
     * @param view
     */
    public static void cacheAllDroidGap(Fragment fragment, View view) {
	if (cacheFromFragment == null) {
	    cacheFromFragment = new HashMap<Fragment, List<DroidGap>>();
	}
	if (fragment != null && view != null) {
	    if (view instanceof DroidGap) {
		DroidGap droidGap = (DroidGap) view;
		droidGap.mActivityContext = fragment.getActivity();
		droidGap.intent = fragment.getActivity().getIntent();
		List<DroidGap> list = cacheFromFragment.get(fragment);
		if (list == null) {
		    list = new ArrayList<DroidGap>();
		}
		list.add(droidGap);
		cacheFromFragment.put(fragment, list);
	    } else if (view instanceof ViewGroup) {
		ViewGroup group = (ViewGroup) view;
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
		    cacheAllDroidGap(fragment, group.getChildAt(i));
		}
	    }
	}
    }

    /**
     * 调用Activity生命周期的相关方法
     * 
     * @param mActivityContext
     *            在哪个Activity作用域内
     * @param droidGap
     *            DroidGap对象
     * @param life
     *            具体的生命周期
     * @param args
     *            当Activity做生命周期方法被调用的时候，后面相关参数传递
     */
    private static void callLifeCycleFun(Activity mActivityContext, DroidGap droidGap, int life, Object... args) {
	// A life of 0 or below does nothing; ON_START, ON_RESUME and ON_STOP make no DroidGap call,
	// and replayed creates carry no args, giving onCreate(null).
	if (mActivityContext != null && droidGap != null && life > 0) {
	    switch (life) {
	    case ON_CREATE:
		droidGap.mActivityContext = mActivityContext;
		droidGap.intent = mActivityContext.getIntent();
		if (args != null && args.length > 0) {
		    droidGap.onCreate((Bundle) args[0]);
		} else {
		    droidGap.onCreate(null);
		}
		break;
	    case ON_START:
		break;
	    case ON_RESUME:
		break;
	    case ON_PAUSE:
		droidGap.onPause();
		break;
	    case ON_STOP:
		break;
	    case ON_DESTROY:
		droidGap.onDestroy();
		removeDroidGap(droidGap);
		//当摧毁的时候清除当前Activity记录的生命周期
		currentLife.remove(mActivityContext);
		break;
	    case ON_ACTIVITY_RESULT:
		// requestCode, resultCode, data
		droidGap.onActivityResult(Integer.parseInt(args[0].toString()), Integer.parseInt(args[1].toString()), (Intent) args[2]);
		break;
	    case ON_CONFIGURATION_CHANGED:
		droidGap.onConfigurationChanged((Configuration) args[0]);
		break;
	    case ON_NEW_INTENT:
		droidGap.onNewIntent((Intent) args[0]);
		break;
	    }
	}
    }

    /**
     * Builds a new list: the Activity's own DroidGaps, then those of each Fragment whose
     * getActivity() is this same instance. Because it is a copy, ON_DESTROY can remove entries
     * from the cached lists during the dispatch loop.
     */
    private static List<DroidGap> getDroidGapList(Activity activity) {
	List<DroidGap> droidGapList = new ArrayList<DroidGap>();
	if (cache != null) {
	    List<DroidGap> value = cache.get(activity);
	    if (value != null) {
		Collections.addAll(droidGapList, value.toArray(new DroidGap[value.size()]));
	    }
	}
	if (cacheFromFragment != null) {
	    for (Map.Entry<Fragment, List<DroidGap>> entry : cacheFromFragment.entrySet()) {
		if (entry.getKey().getActivity() == activity) {
		    Collections.addAll(droidGapList, entry.getValue().toArray(new DroidGap[entry.getValue().size()]));
		}
	    }
	}
	return droidGapList;
    }

    /**
     * 向activity作用域内的DroidGap分发KeyDown事件，直到有一个处理了为止
     * 
     * @param activity
     * @param keyCode
     * @param keyEvent
     * @return 是否有DroidGap处理了该事件
     */
    public static boolean onKeyDown(Activity activity, int keyCode, KeyEvent keyEvent) {
	// Once a DroidGap returns true, later ones are not asked; Activity DroidGaps are asked before
	// Fragment ones.
	boolean flag = false;
	List<DroidGap> droidGapList = cache.get(activity);
	if (droidGapList != null) {
	    for (DroidGap droidGap : droidGapList) {
		flag = flag ? flag : droidGap.onKeyDown(keyCode, keyEvent);
	    }
	}
	for (Map.Entry<Fragment, List<DroidGap>> entry : cacheFromFragment.entrySet()) {
	    if (entry.getKey().getActivity() == activity) {
		for (DroidGap droidGap : entry.getValue()) {
		    if (!flag) {
			flag = droidGap.onKeyDown(keyCode, keyEvent);
		    }
		}
	    }
	}
	return flag;
    }

    /**
     * 生命周期在调用的时候需要调用的方法
     * 
     * @param activity
     *            哪个activity作用域内
     * @param nextLife
     *            下一个具体执行的生命周期时期
     * @param args
     *            具体周期调用的时候，后面相关参数的传递
     */
    public static void lifeCycle(Activity activity, int nextLife, Object... args) {
	// currentLife is updated after each DroidGap, so later ones see the earlier ones' result; from
	// record 1, ON_RESUME gives the first 4-1-1=2 (start replay, record 7) and the second
	// 4-7-1=-4, no replay.
	List<DroidGap> droidGapList = getDroidGapList(activity);
	if (droidGapList != null) {
	    for (DroidGap droidGap : droidGapList) {
		lifeCycle(activity, droidGap, nextLife, args);
	    }
	}
	// The per-DroidGap step writes the record back after each destroy, so it is dropped again here
	// along with the Activity's list.
	if (nextLife == ON_DESTROY) {
	    currentLife.remove(activity);
	    if (cache != null) {
		cache.remove(activity);
	    }
	}
    }
    
    /**
     * 生命周期在调用的时候需要调用的方法
     * 
     * @param mActivityContext
     *            哪个activity作用域内
     * @param droidGap
     *            具体的标签对象
     * @param nextLife
     *            下一个具体执行的生命周期时期
     * @param args
     *            具体周期调用的时候，后面相关参数的传递
     */
    private static void lifeCycle(Activity mActivityContext, DroidGap droidGap, int nextLife, Object... args) {
	if (currentLife == null) {
	    currentLife = new HashMap<Activity, Integer>();
	}
	int avgAfterLife = 0;
	// 如果当前Activity已记录过生命周期
	if (currentLife.containsKey(mActivityContext)) {
	    avgAfterLife = currentLife.get(mActivityContext);
	}
	// 计算位
	int avgForReflect = avgAfterLife;
	if (nextLife > 0) {
	    // nextLife-1 sets every bit below nextLife, and subtracting a record that holds only lower
	    // bits leaves the unseen earlier events; record 1 and ON_PAUSE give 8-1-1=6, replaying
	    // start and resume.
	    avgForReflect = nextLife - avgAfterLife - 1;
	}
	// A zero or negative difference replays nothing; set bits are replayed in create, start,
	// resume, pause, stop order.
	if (avgForReflect > 0) {
	    if ((avgForReflect & ON_CREATE) == ON_CREATE) {
		callLifeCycleFun(mActivityContext, droidGap, ON_CREATE);
	    }
	    if ((avgForReflect & ON_START) == ON_START) {
		callLifeCycleFun(mActivityContext, droidGap, ON_START);
	    }
	    if ((avgForReflect & ON_RESUME) == ON_RESUME) {
		callLifeCycleFun(mActivityContext, droidGap, ON_RESUME);
	    }
	    if ((avgForReflect & ON_PAUSE) == ON_PAUSE) {
		callLifeCycleFun(mActivityContext, droidGap, ON_PAUSE);
	    }
	    if ((avgForReflect & ON_STOP) == ON_STOP) {
		callLifeCycleFun(mActivityContext, droidGap, ON_STOP);
	    }
	}
	if (nextLife > 0) {
	    // 执行指定的生命周期
	    callLifeCycleFun(mActivityContext, droidGap, nextLife, args);

	    // The record ORs the old value, the event and the replayed bits; from 0, ON_RESUME stores
	    // 0|4|3=7, then ON_PAUSE gives 8-7-1=0 and stores 15.
	    int nowLife = avgAfterLife | nextLife;
	    if (avgForReflect > 0) {
		nowLife |= avgForReflect;
	    }
	    currentLife.put(mActivityContext, nowLife);
	}
    }

    /**
     * 从缓存中删除fragment对应的DroidGap
     * 
     * @param fragment
     *            具体的fragment标签对象
     */
    public static void removeDroidGap(Fragment fragment) {
	if (cacheFromFragment != null) {
	    cacheFromFragment.remove(fragment);
	}
    }

    /**
     * 从缓存中删除droidGap
     * 
     * @param droidGap
     *            具体的标签对象
     */
    public static void removeDroidGap(DroidGap droidGap) {
	// Keys stay in both maps even when their list becomes empty.
	if (cache != null) {
	    for (List<DroidGap> list : cache.values()) {
		removeObject(list, droidGap);
	    }
	}
	if (cacheFromFragment != null) {
	    for (List<DroidGap> list : cacheFromFragment.values()) {
		removeObject(list, droidGap);
	    }
	}
    }

    /**
     * 移除collection中等于obj的对象
     * 
     * @param collection
     * @param obj
     */
    @SuppressWarnings("rawtypes")
    private static void removeObject(Collection collection, Object obj) {
	if (collection != null && collection.size() > 0) {
	    Iterator iter = collection.iterator();
	    Object tmpObj;
	    while (iter.hasNext()) {
		tmpObj = iter.next();
		// Matches by identity, not equals, and removes every occurrence through the iterator.
		if (tmpObj == obj) {
		    iter.remove();
		}
	    }
	}
    }
}
