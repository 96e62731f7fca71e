/*
 * Switches the default Bluetooth adapter on or off and returns the adapter's result; a device with
 * no adapter is logged and reported as true.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothToggle
{
    static Logger   logger = LoggerFactory.getLogger(BluetoothToggle.class);
    
    public static boolean setBluetoothEnabled(boolean enable)
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null)
        {
            logger.debug("Device does not support Bluetooth");
            // With no adapter there is nothing to switch, so true is returned rather than false.
            return true;
        }
        else
        {
            if(enable)
                return bluetoothAdapter.enable();
            else
                return bluetoothAdapter.disable();
        }
    }
}
