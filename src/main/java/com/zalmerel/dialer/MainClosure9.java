package com.zalmerel.dialer;

import android.content.DialogInterface;

public final class MainClosure9 implements DialogInterface.OnClickListener {
    final Main main;

    public MainClosure9(Main main2) {
        main = main2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
