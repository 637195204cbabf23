/*
 * Base for skinned fragments. onCreateView builds the view through the subclass's createView(),
 * applies setSkin(), and registers a listener. That listener reapplies setSkin() on every skin
 * change until onDestroyView removes it.
 */
package com.zenteza.crbtcool.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.zenteza.crbtcool.ui.ImusicApplication;

public abstract class BaseFragment extends SherlockFragment {

    abstract protected View createView();

    abstract protected void setSkin();

    /**
     * Returns null when the fragment is not attached, so callers must handle a null string.
     */
    protected String getStrings(int resId) {
        return isAdded() ? ImusicApplication.getInstence().getString(resId) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = createView();
        setSkin();
        ImusicApplication.getInstence().addSkinChangeListener(skinChangeListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ImusicApplication.getInstence().removeSkinChangeListener(skinChangeListener);
    }

    /**
     * A final field, so the same instance is added in onCreateView and later removed; it returns
     * true after restyling.
     */
    private final ImusicApplication.ISkinChangeListener skinChangeListener = new ImusicApplication.ISkinChangeListener() {

        @Override
        public boolean skinChange() {
            setSkin();
            return true;
        }
    };
}
