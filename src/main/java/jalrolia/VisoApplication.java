/*
 * Sets SystemHelper's shared context at application start and then starts the OEMManager watchdog,
 * which reads that context.
 */
package jalrolia;

import android.app.Application;
import android.content.Context;

import com.bellalia.scmanager.SystemHelper;

public class VisoApplication extends Application {


	@Override
	public void onCreate() {
		super.onCreate();
		
		Context context=getApplicationContext();
		SystemHelper.getInstance().context=context;
		
		OEMManager.get().initOnce(context);
	}
}
