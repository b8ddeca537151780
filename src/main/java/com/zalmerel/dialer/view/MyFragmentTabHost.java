package com.zalmerel.dialer.view;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

public class MyFragmentTabHost extends FragmentTabHost {

    public MyFragmentTabHost(Context context) {
        super(context);
    }

    public MyFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void a(Context context, FragmentManager manager) {
        setup(context, manager, android.R.id.tabcontent);
    }

    public final void a(TabSpec tabSpec, Class<?> fragmentClass) {
        addTab(tabSpec, fragmentClass, null);
    }
}
