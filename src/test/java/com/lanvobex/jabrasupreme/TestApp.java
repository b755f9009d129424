package com.lanvobex.jabrasupreme;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Robolectric's stand-in for App, found by its name. A phone makes a manifest receiver for each
 * broadcast, after App.onCreate; Robolectric makes them before it, when CallEventReceiver's fields
 * already read App.getContext(), so the context is given to App as soon as there is one.
 */
public class TestApp extends App {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            // The field is looked up by name, so renaming sContext in App makes every test fail
            // here with IllegalStateException.
            Field context = App.class.getDeclaredField("sContext");
            context.setAccessible(true);
            // The target is null because the field is static.
            context.set(null, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
