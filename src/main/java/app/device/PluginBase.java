/*
 * Base class for plugins with empty hooks that subclasses override, a props map read through typed
 * getters, and a helper that starts a service in the foreground or the background. initOnce stores
 * the context that subclasses use later.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class PluginBase {
    public Context context;
    public HashMap props = new HashMap();

    /**
     * A missing key yields defVal, while a present key is cast to boolean, so a value of another
     * type throws ClassCastException.
     */
    public boolean getBool(String propName, boolean defVal){
        return (!props.containsKey(propName)? defVal : (boolean) props.get(propName));
    }

    public long getLong(String propName, long defVal){
        return (!props.containsKey(propName)? defVal : (long) props.get(propName));
    }

    public void initOnce(Context c){
        context = c;
    }

    public void onAgentClosed(){
    }

    public void tasksTimerTick(Context context) {
    }

    public Bundle handleServiceCall(Bundle data, Context context) {
        return null;
    }

    public void handleIntent(Context context, Bundle intent) {
    }

    public void hotSpot(Context context, boolean enabled) {
    }

    public void handleStartService(Context context, String action, Intent intent) {
        boolean forceFg = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("force_fg_"+ action, false);
        boolean forceBg = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("force_bg_"+ action, false);
        // Foreground is chosen when forced, and otherwise by default from Android O on unless
        // forced to background; for example, with both prefs false on O, fg is true.
        boolean fg = forceFg || !forceBg && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        intent.putExtra("fg", Boolean.toString(fg));
        // A forced foreground below Android O still starts a plain service, although the fg extra
        // reads true.
        if (fg && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }
}
