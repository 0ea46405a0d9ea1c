package com.ValraDex.Naghamat_islamia;

import android.content.Context;
import android.content.Intent;

/** An activity start that is kept until an ad has been shown, then started from its context. */
public class DeferredIntent {

    public final Context context;
    public final Intent intent;

    public DeferredIntent(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public void start() {
        context.startActivity(intent);
    }
}
