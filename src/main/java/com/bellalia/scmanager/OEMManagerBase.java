/*
 * Base with default behavior: every hook does nothing, handleServiceCall returns null, and getBool
 * reads the props map.
 */
package com.bellalia.scmanager;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

public class OEMManagerBase {
    public Context context;

    public void initOnce(Context value) {
        context = value;
    }

    public HashMap props = new HashMap();

    /**
     * Returns defaultVal only for an absent key; a stored non-Boolean value throws
     * ClassCastException and a stored null throws NullPointerException.
     */
    public boolean getBool(String prop, boolean defaultVal) {
        if (!props.containsKey(prop))
            return defaultVal;
        return (boolean) props.get(prop);
    }

    public void tasksTimerTick(Context cnt) {

    }

    public void hotSpot(Context context, boolean state) {

    }

    public void onAgentClosed() {

    }

    public void handleIntent(Context cnt, Bundle args) {

    }

    public Bundle handleServiceCall(Bundle args, Context context) throws Exception {
        return null;
    }


}
