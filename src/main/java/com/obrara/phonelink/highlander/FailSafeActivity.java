package com.obrara.phonelink.highlander;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Button;

/**
 * Started by MyService on message 8 once its three reconnect retries are used up. Clicks on the
 * jump button go to SettingsClickListener.
 */
public class FailSafeActivity extends Activity {
    
    private Button jumpButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fail_safe);
		jumpButton = (Button) findViewById(R.id.jump_button);
        jumpButton.setOnClickListener(new SettingsClickListener(this));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fail_safe, menu);
		return true;
	}

}
