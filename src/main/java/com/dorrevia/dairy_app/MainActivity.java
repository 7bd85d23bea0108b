/*
 * Flutter activity that forwards its lifecycle callbacks to a DairyHost: destroy, permission
 * results, new intents, activity results and engine configuration. The host is taken from a
 * synchronized lazy value, so it is built once, on the first callback that needs it.
 */
package com.dorrevia.dairy_app;

import android.content.Intent;

import unnamed.BaseActivity;
import unnamed.FlutterEngine;
import unnamed.Lazy;
import unnamed.PermissionAction;
import unnamed.SynchronizedLazy;

public final class MainActivity extends BaseActivity {

    private final Lazy hostDelegate = new SynchronizedLazy(new PermissionAction(6, this));

    private final DairyHost getHost() {
        return (DairyHost) hostDelegate.getValue();
    }
    
    @Override
    public void onDestroy() {
        // The host is torn down before the superclass finishes its own destruction.
        this.getHost().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissions.getClass();
        grantResults.getClass();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The host receives only the request code and grant results, after the superclass has
        // processed the callback.
        this.getHost().onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void onNewIntent(Intent intent) {
        intent.getClass();
        super.onNewIntent(intent);
        this.getHost().onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The host's return value decides the routing: true means the host consumed the result,
        // false passes it to the superclass.
        if (!this.getHost().onActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        flutterEngine.getClass();
        super.configureFlutterEngine(flutterEngine);
        this.getHost().configure(flutterEngine);
    }

    public static DairyHost createHost(MainActivity mainActivity) {
        return new DairyHost(mainActivity);
    }

}
