/*
 * Hosts one fragment chosen at run time from intent extras. init reads a class name, an optional
 * dex path and a title. It loads the class through the app's own class loader or a DexClassLoader,
 * then instantiates it. If the instance implements IShowInEmptyActivity, its fragment goes into
 * R.id.emptyFragment with the intent extras as arguments. Key presses go first to that fragment
 * when it implements IOnKeyDown.
 */
package com.zenteza.crbtcool.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.actionbarsherlock.view.MenuItem;
import com.telmerex.util.AppUtils;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.base.BaseActivity;

import dalvik.system.DexClassLoader;

public class EmptyActivity extends BaseActivity {

	public static final String FRAGMENT_CLASS_NAME="className";
	public static final String FRAGMENT_CLASS_PATH="classPath";
	public static final String TITLE="title";

	private String className=null;
	
	private void init(Intent intent) {
		className=intent.getStringExtra(FRAGMENT_CLASS_NAME);
		String classPath=intent.getStringExtra(FRAGMENT_CLASS_PATH);
		String title=intent.getStringExtra(TITLE);
		getSupportActionBar().setTitle(title);
		if(className!=null){
			ClassLoader classLoader = null;
			// A null, blank or literal "null" path means the class ships with the app; any other
			// value is loaded as a dex path, with optimized output under files/dex.
			if(classPath == null || classPath.trim().length() == 0 || "null".equals(classPath.trim())){
				classLoader = this.getClassLoader();
			}
			else{
				classLoader = new DexClassLoader(classPath, getFilesDir().getPath()+"/dex", null, this.getClassLoader());
			}
			if(classLoader!=null){
				try {
					Object obj=null;
					Object obj2=null;
					obj=classLoader.loadClass(className);
					// newInstance needs an accessible no-argument constructor; an unknown class or
					// a failing constructor throws and ends in the catch below.
					obj2=((Class<?>)obj).newInstance();
					if(obj2 instanceof IShowInEmptyActivity){
						Fragment fm=((IShowInEmptyActivity)obj2).getFragment();
						if(fm!=null){
							// The fragment receives every extra, including className, classPath
							// and title.
							fm.setArguments(intent.getExtras());
							getSupportFragmentManager().beginTransaction()
							.replace(R.id.emptyFragment, fm)
							.commitAllowingStateLoss();
						}
					}else{
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			else{
				finish();
			}
		}
		else{
			finish();
		}
	}
	
	public String getContentClassName(){
		return className;
	}
	
	public static interface IShowInEmptyActivity{
		public Fragment getFragment();
	}
	
	@Override
	public void onCreate() {
		setContentView(R.layout.empty);
		AppUtils.initActionBar(getSupportActionBar());
		init(getIntent());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Fragment fm=getSupportFragmentManager().findFragmentById(R.id.emptyFragment);
		if(fm instanceof IOnKeyDown){
			// The fragment answers first; the activity's default handling runs only when the
			// fragment returns false.
			return ((IOnKeyDown)fm).onKeyDown(keyCode, event)||super.onKeyDown(keyCode, event);
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {  
        switch (item.getItemId()) {  
        case android.R.id.home:  
            finish();  
            return true;  
        default:  
            return super.onOptionsItemSelected(item);  
        }  
	}
	
	@Override
	protected void setSkin() {
		AppUtils.initActionBar(getSupportActionBar());
	}

	
}
