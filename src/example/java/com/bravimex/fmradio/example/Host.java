package com.bravimex.fmradio.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric, done as Android does it on a phone: the chip
 * platform's system properties, the permissions a user grants, a plugged wired headset, free
 * storage, the media provider, services bound on request, and the launcher's start.
 */
public final class Host {

    /**
     * hardware is ro.hardware: "mt..." picks MTK, "qcom" Qualcomm, anything else neither.
     */
    public static void prepare(String hardware) {
        ShadowSystemProperties.override("ro.hardware", hardware);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // 1 GB free on the external storage, in 4 KB blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144,
                262144);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * Creates the service and hands its binder to whoever binds it.
     */
    public static <T extends Service> T provideService(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, serviceClass), new ComponentName(app, serviceClass),
                service.onBind(null));
        return service;
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), activityClass);
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /**
     * Runs the main looper, and what the app's worker threads post to it, until done holds or the
     * time (ms) is up.
     */
    public static void waitFor(BooleanSupplier done, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
