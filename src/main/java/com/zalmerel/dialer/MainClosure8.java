package com.zalmerel.dialer;

import android.content.DialogInterface;

final class MainClosure8 implements DialogInterface.OnClickListener {
    final Main main;

    MainClosure8(Main main2) {
        main = main2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
