/*
 * Shows a test screen that starts and binds to a local TestService and passes button taps on to
 * it. onCreate wires seven buttons to one click handler and builds a RadioController. onStart
 * starts the service, binds to it, then starts the controller. The service reference arrives
 * later, in onServiceConnected, so taps are ignored until it is set, and the bound flag lets
 * onDestroy release the binding.
 */
package com.bravimex.fmradio.test;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.bravimex.fmradio.R;

public class TestActivity extends Activity implements View.OnClickListener {

    private Button openButton = null;
    private Button closeButton = null;
    private Button exitButton = null;
    private Button preButton = null;
    private Button nextButton = null;
    private Button scanButton = null;
    private Button speakerButton = null;

    /**
     * Null until onServiceConnected fills it from the binder; onStart checks it to decide whether
     * to bind, and onClick checks it to decide whether to act.
     */
    private TestService service = null;

    // Set once bindService has been called, so that onDestroy unbinds only a connection it made.
    private boolean bound = false;

    private Context context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_test);

        context = this;

        initViews();
        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Created here but started only at the end of onStart, after the service has been started
        // and the bind requested.
        radioController = new RadioController(context);
    }

    private void initViews() {
        openButton = (Button) findViewById(R.id.btn_open);
        openButton.setOnClickListener(this);
        closeButton = (Button) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
        exitButton = (Button) findViewById(R.id.btn_exit);
        exitButton.setOnClickListener(this);
        preButton = (Button) findViewById(R.id.btn_pre);
        preButton.setOnClickListener(this);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        scanButton  = (Button) findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(this);
        speakerButton = (Button) findViewById(R.id.btn_speaker);
        speakerButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            final Intent startIntent = new Intent(context, TestService.class);
            // startService returns null when the service cannot be found; returning here skips
            // both the bind and radioController.start().
            if (startService(startIntent) == null) {
                log("onStart, cannot start TestService");
                return;
            }

            // Once a connection has delivered the service, a later onStart finds it non-null and
            // does not bind a second time.
            if (service == null) {
                final Intent bindIntent = new Intent(context, TestService.class);
                // BIND_AUTO_CREATE creates the service during the bind if it is not already
                // running.
                bindService(bindIntent, connection, Context.BIND_AUTO_CREATE );
                bound = true;
            }

        } catch (Exception e) {
            log("onStart, catch exception " + e.toString());
            // Any exception while starting or binding closes the screen instead of leaving it
            // running without a service.
            finish();
            return;
        }

        radioController.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the bindService call in onStart, if that was reached.
        if (bound) {
            unbindService(connection);
        }
    }

    private RadioController radioController;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_test, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Until onServiceConnected has set the service, a tap does nothing.
        if (service == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_open:
                log("open pressed");
                service.powerUpRadio();
                // Powers the radio up first and then tunes to the fixed value 103.5f; tuning is
                // only requested after power-up.
                service.tuneTo(103.5f);
                break;
            case R.id.btn_close:
                log("close pressed");
                service.powerDownRadio();
                break;
            case R.id.btn_exit:
                log("exit pressed");
                // The service is released before finish; finish then leads to onDestroy, which
                // unbinds the connection.
                service.release();

                this.finish();
                break;
            case R.id.btn_pre:
                log("pre pressed");
                break;
            case R.id.btn_scan:
                log("scan pressed");
                break;
            case R.id.btn_next:
                log("next pressed");
                break;
            case R.id.btn_speaker:
                log("speak pressed");
                service.toggleSpeakerPhone();
                break;
            default:
                break;
        }
    }


    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            log("onServiceConnected");
            // The cast succeeds only for TestService's LocalBinder; a binder of any other type
            // would throw ClassCastException here.
            service = ((TestService.LocalBinder)binder).getService();

            if (service == null)
            {
                log("onServiceConnected, mService is null");
                // With no service every button tap would be ignored, so the screen closes instead.
                finish();
                return;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Static so that the anonymous connection can call it as well; every message goes out under
     * one debug tag.
     */
    private static void log(String s) {
        Log.d("FM.Test.Activity", s);
    }
}
