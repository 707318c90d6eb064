/*
 * Forwards lifecycle events to an AutoUpdateManager: ON_CREATE calls created() and ON_DESTROY
 * calls cleanup(). Every other event, and the onAny pass, does nothing. When a MethodCallsLogger
 * is passed, its approveCall must agree before each method runs, which lets it block a repeat call
 * of the same method.
 */
package com.mivovel.apps.helper;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class AutoUpdateManager_LifecycleAdapter implements GeneratedAdapter {

    final AutoUpdateManager receiver;

    AutoUpdateManager_LifecycleAdapter(AutoUpdateManager receiver) {
        this.receiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("created", 1)) {
                receiver.created();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("cleanup", 1)) {
                receiver.cleanup();
            }
        }
    }
}
