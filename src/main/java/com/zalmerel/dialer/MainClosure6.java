package com.zalmerel.dialer;

import android.content.DialogInterface;

public final class MainClosure6 implements DialogInterface.OnClickListener {
    final Main main;

    public MainClosure6(Main main2) {
        main = main2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
