/*
 * Activity that initializes the Manager singleton with the application context before setting its
 * layout.
 */
package com.bellalia.scmanager;

import android.app.Activity;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends Activity {

    static Logger log = LoggerFactory.getLogger(MainActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Manager.get().init(getApplicationContext());
        setContentView(R.layout.activity_main);
    }
}
