/*
 * Forwards equaliser value changes to at most one listener through a single eagerly created
 * instance; setListener replaces the previous listener, and passing null silences dispatch.
 */
package com.galsaza.model.equaliser;

import com.galsaza.model.DeviceItem;
import com.galsaza.view.pagesmsccontent.deviceinfo.model.EqValue;

/**
 * 当eq模块改变的时候，dispatch一下，这样其他模块就可以处理这个事情。
 */
public class EqualiserManager {
    private static EqualiserManager instance = new EqualiserManager();

    public static EqualiserManager getInstance() {
        return instance;
    }

    public void dispatchEqValue(DeviceItem localDevice, EqValue value) {
        // Copying the field keeps the null check and the call on the same reference if setListener
        // runs concurrently.
        EqualiserListener listener = this.listener;
        if(listener != null) {
            listener.onEqValueChanged(localDevice, value);
        }
    }

    private EqualiserListener listener;

    public interface EqualiserListener {
        void onEqValueChanged(DeviceItem localDevice, EqValue value);
    }

    public void setListener(EqualiserListener listener) {
        this.listener = listener;
    }
}
