/*
 * Robolectric tests of PackageInterface's static audio calls and of AudioPortListener's
 * forwarding. Port events are injected through AudioManager's private event handler, the way the
 * audio server's native side sends them. They arrive on that handler's thread, hence the
 * thread-safe lists and waitFor. The second test uses a listener registered straight on
 * AudioManager to learn that later events were delivered before it checks that the unregistered
 * one saw none.
 */
package com.bravimex.packageinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioPatch;
import android.media.AudioPort;
import android.media.AudioPortConfig;
import android.media.AudioSystem;

import com.bravimex.fmradio.RadioTestBase;

import org.junit.Test;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PackageInterfaceTest extends RadioTestBase {
    private static final int PATCH_LIST_UPDATED = 2;
    private static final int SERVICE_DIED = 3;

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void audioCallsReachTheSdk35Platform() {
        AudioManager am = audio();
        ArrayList<AudioPort> ports = new ArrayList<AudioPort>();
        // Each call must return the platform's success code on SDK 35; createAudioPatch is given
        // empty source and sink lists and fills patch[0], which is then released.
        assertEquals(AudioManager.SUCCESS, PackageInterface.listAudioPorts(am, ports));
        AudioPatch[] patch = new AudioPatch[1];
        assertEquals(AudioManager.SUCCESS, PackageInterface.createAudioPatch(am, patch,
                new AudioPortConfig[0], new AudioPortConfig[0]));
        assertEquals(AudioManager.SUCCESS, PackageInterface.releaseAudioPatch(am, patch[0]));
        PackageInterface.setForceUse(AudioSystem.FOR_MEDIA, PackageInterface.FORCE_SPEAKER);
        assertEquals(AudioSystem.AUDIO_STATUS_OK, PackageInterface.setDeviceConnectionState(
                PackageInterface.DEVICE_OUT_FM, PackageInterface.DEVICE_STATE_AVAILABLE, ""));
    }

    /** Sends an event as the audio server's native side does. */
    private static void post(int event) throws Exception {
        Field field = AudioManager.class.getDeclaredField("sAudioPortEventHandler");
        field.setAccessible(true);
        // The field is static, so it is read with a null receiver; postEventFromNative is static
        // too and is invoked the same way.
        Object handler = field.get(null);
        Method post = handler.getClass().getDeclaredMethod("postEventFromNative", Object.class,
                int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        // The handler is passed inside a WeakReference, as the native side passes it.
        post.invoke(null, new WeakReference<Object>(handler), event, 0, 0, null);
    }

    @Test
    public void portListenerForwardsUntilUnregistered() throws Exception {
        final List<String> calls = new CopyOnWriteArrayList<String>();
        AudioPortListener.OnOutAudioPortUpdateListener listener =
                new AudioPortListener.OnOutAudioPortUpdateListener() {
            public void onAudioPortListUpdate(AudioPort[] portList) {
                calls.add("ports");
            }

            public void onAudioPatchListUpdate(AudioPatch[] patchList) {
                calls.add("patches");
            }

            public void onServiceDied() {
                calls.add("died");
            }
        };
        AudioPortListener ports = new AudioPortListener();
        ports.registerOutAudioPortUpdateListener(audio(), listener);
        // A single service-died event gives three callbacks, port list, patch list and death, in
        // that order.
        post(SERVICE_DIED);
        waitFor(() -> calls.size() == 3);
        assertEquals(List.of("ports", "patches", "died"), calls);

        ports.unregisterOutAudioPortUpdateListener(audio(), listener);
        final List<String> later = new CopyOnWriteArrayList<String>();
        AudioManager.OnAudioPortUpdateListener probe = new AudioManager.OnAudioPortUpdateListener() {
            public void onAudioPortListUpdate(AudioPort[] portList) {
            }

            public void onAudioPatchListUpdate(AudioPatch[] patchList) {
            }

            public void onServiceDied() {
                later.add("died");
            }
        };
        // Events run in the order posted on the handler's thread, so once the probe sees the
        // death, both events have been offered to every registered listener; without it, the size
        // check below could pass before they were dispatched.
        audio().registerAudioPortUpdateListener(probe);
        post(PATCH_LIST_UPDATED);
        post(SERVICE_DIED);
        waitFor(() -> !later.isEmpty());
        audio().unregisterAudioPortUpdateListener(probe);
        assertTrue(!later.isEmpty());
        assertEquals(3, calls.size());
    }
}
