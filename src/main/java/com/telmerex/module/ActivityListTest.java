/*
 * Test screen that fetches view module module.list version 1.0, initialises it and shows it as the
 * whole content; if no proxy comes back, the activity stays empty.
 */
package com.telmerex.module;

import android.app.Activity;
import android.os.Bundle;

public class ActivityListTest extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewModuleProxy viewModuleProxy = ModuleManager.getViewModuleProxy(ActivityListTest.this, "module.list", "1.0");
        if (viewModuleProxy != null) {
            viewModuleProxy.initViewModule(null, null, true);
            setContentView(viewModuleProxy);
        }
    }
}
