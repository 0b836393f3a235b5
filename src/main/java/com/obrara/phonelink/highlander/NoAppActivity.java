/*
 * Tells the user that no known navigation or music app is installed, chosen by the "type" extra: 1
 * means navigation, anything else means music. MyService's message 11 opens this screen when the
 * matching package list is empty. While alive it publishes a static NoAppHandler, which onDestroy
 * clears.
 */
package com.obrara.phonelink.highlander;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class NoAppActivity extends Activity {
	public static NoAppHandler noAppHandler = null;
    TextView messageView;
    int listType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noapp);
        noAppHandler = new NoAppHandler(this);
        
        if(getIntent()!=null){
            // Without an intent, listType stays -1 and the music text shows; an intent must carry
            // extras.
            listType = getIntent().getExtras().getInt("type");
        }
        
        messageView = (TextView) findViewById(R.id.message_text);
        if(listType==1){
            messageView.setText(R.string.no_navi_app);
        }else{
            messageView.setText(R.string.no_music_app);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        noAppHandler = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
