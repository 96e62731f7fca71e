/*
 * Keeps the process named com.viso.mdm running. After initOnce, a daemon thread polls every five
 * seconds and starts the boot services through SystemHelper when that process is absent.
 * onAgentClosed also starts them directly. Both paths read SystemHelper's shared context, so it
 * must be set first.
 */
package jalrolia;

import android.content.Context;

import com.bellalia.scmanager.SystemHelper;

import app.device.PluginBase;
import app.device.SystemUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OEMManager extends PluginBase {
	static Logger log=LoggerFactory.getLogger(OEMManager.class);
	
	
	private OEMManager() {
		props.put("isAutoStartAgent", true);
	}
	/**
	 * The holder defers creating the single instance until get() first runs, and class
	 * initialization creates it once across threads.
	 */
	public static class Holder { static final OEMManager INSTANCE = new OEMManager(); }
	public static OEMManager get() { return Holder.INSTANCE; }
	
	
	private void tick() {
		try {
			// restart the boot services when the agent process is not running
			if(!SystemUtils.isProcessRunning(SystemHelper.getInstance().context, "com.viso.mdm")) {
				SystemHelper.getInstance().startBootServices(SystemHelper.getInstance().context);	
				// With the loop's own sleep, this makes the next check come about ten seconds
				// after a restart.
				Thread.sleep(5*1000);
			}
		}catch(Exception e) {log.error("", e); }
	}
	
	@Override
	public void initOnce(Context context) {
		super.initOnce(context);
		
		///////////////check status every 5s/////////////////////
		Thread looper=new Thread(new Runnable() {public void run() {
			while(true) {
				try {
					tick();
				}catch(Exception e) { log.error("", e); }
				try {
					Thread.sleep(5*1000);
				}catch(Exception e) { log.error("", e); }
			}
		}});
		looper.setName("scm looper");
		// As a daemon, this endless thread does not keep the JVM alive by itself.
		looper.setDaemon(true);
		looper.start();
	
	}
	
	
	@Override
	public void onAgentClosed() {
		super.onAgentClosed();
		
		log.debug("onAgentClosed restarting");
		SystemHelper.getInstance().startBootServices(SystemHelper.getInstance().context);
	}
}
