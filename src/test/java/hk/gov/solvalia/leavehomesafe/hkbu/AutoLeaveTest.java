package hk.gov.solvalia.leavehomesafe.hkbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Promise;

import hk.gov.solvalia.leavehomesafe.MainActivity;
import hk.gov.solvalia.leavehomesafe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoLeaveTest {

    private static final String TAXI_EVENT = "AutoLeaveEvent {autoLeave=true, mode=TAXI}";

    private final List<String> javaScript = new ArrayList<>();
    private ReactNativeStandIn reactNative;
    private AutoLeaveModule module;
    private SensorManager sensorManager;
    private Sensor sensor;

    @Before
    public void setUp() throws Exception {
        reactNative = new ReactNativeStandIn(javaScript::add);
        module = reactNative.module;
        sensorManager = reactNative.app.getSystemService(SensorManager.class);
        // The sensor is only created here. Tests that need it add it to the SensorManager before
        // starting the module, and tests that skip that step see a device with no such sensor.
        sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
    }

    @After
    public void tearDown() throws Exception {
        // Releases the static mock of Arguments and the LocalBroadcastManager singleton. Without
        // this, the next test's setUp could not mock Arguments again.
        reactNative.close();
    }

    private void idle(int seconds) {
        // Moves the main looper's clock forward, which runs every delayed task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void send(float x) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, 0, 0}).build());
    }

    private void broadcast(String mode) {
        LocalBroadcastManager.getInstance(reactNative.app).sendBroadcast(new Intent(ALService.ACTION_AUTOLEAVE)
                .putExtra(ALService.EXTRA_AUTOLEAVE, "true").putExtra(ALService.EXTRA_MODE, mode));
        // LocalBroadcastManager delivers on the main thread, so the looper must run before the
        // receiver's event can show up in javaScript.
        idle(0);
    }

    private int taxiEvents() {
        return Collections.frequency(javaScript, TAXI_EVENT);
    }

    /**
     * Starts a session in {@code mode}, feeds {@code lead} samples of (1, 0, 0), which meet no
     * condition, then (x, 0, 0), and gives the sample that checked out, or -1.
     */
    private int samplesUntilCheckOut(String mode, int lead, float x) {
        // The sensor must be registered before the start call, or the service would find no sensor
        // to listen to.
        shadowOf(sensorManager).addSensor(sensor);
        module.startBUDetectionService(mode, "Venue", "Road");
        ServiceController<ALService> service = reactNative.startedService();
        // The listener is registered only after 180 seconds (see
        // startRunsForegroundServiceAndRegistersListenerAfter180Seconds), so samples sent earlier
        // would be lost.
        idle(180);
        int samples = 0;
        // The cap of 10000 samples ends the loop for sessions that never check out. Each pass
        // sends one sample and then checks whether the service stopped itself.
        while (samples < 10000 && !shadowOf(service.get()).isStoppedBySelf()) {
            send(samples < lead ? 1f : x);
            samples++;
        }
        boolean checkedOut = shadowOf(service.get()).isStoppedBySelf();
        // The service must leave the foreground exactly when it stops itself.
        assertEquals(checkedOut, shadowOf(service.get()).isForegroundStopped());
        int before = taxiEvents();
        service.destroy();
        // Destroying a service that checked out must send exactly one TAXI event to JavaScript. A
        // service that did not check out sends none.
        assertEquals(checkedOut ? before + 1 : before, taxiEvents());
        return checkedOut ? samples : -1;
    }

    @Test
    public void packageListedByMainApplicationCreatesTheModule() {
        assertNotNull(module);
    }

    @Test
    public void startRunsForegroundServiceAndRegistersListenerAfter180Seconds() {
        shadowOf(sensorManager).addSensor(sensor);
        module.startBUDetectionService("TAXI", "Venue", "Road");
        ServiceController<ALService> service = reactNative.startedService();

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification must carry id 1, the venue as its title and the road as its text.
        // Tapping it must open MainActivity, and a wake lock must be held while the service runs.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Venue", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Road", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_notification, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertNotNull(reactNative.app.getPackageManager().resolveActivity(tap, 0));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // At 179 seconds no listener may be registered yet. One more second reaches 180, and the
        // listener must then be present.
        idle(179);
        assertFalse(shadowOf(sensorManager).hasListener(service.get()));
        idle(1);
        assertTrue(shadowOf(sensorManager).hasListener(service.get()));
    }

    @Test
    public void taxiChecksOutAtTheWindowBoundaryWhereEachConditionHolds() {
        // From the start, each condition holds once its guard lets it look back.
        assertEquals(1250, samplesUntilCheckOut("TAXI", 0, 4f));    // condition 1: 256 > 100
        // The shift from 1250 to 3500 to 2000 to 9500 shows that each condition has its own
        // look-back guard, so a condition can only fire once enough samples exist.
        assertEquals(3500, samplesUntilCheckOut("TAXI", 0, 3f));    // condition 2: 81 > 40
        assertEquals(2000, samplesUntilCheckOut("TAXI", 0, 0.01f)); // condition 3: 1e-8 < 2e-7
        assertEquals(9500, samplesUntilCheckOut("TAXI", 0, 0.1f));  // condition 4: 1e-4 < 0.001
        assertEquals(-1, samplesUntilCheckOut("TAXI", 0, 1f));      // none: 1
        // After two windows that meet none, only the windows before the one just filled count.
        assertEquals(1500, samplesUntilCheckOut("TAXI", 500, 4f));
        assertEquals(3750, samplesUntilCheckOut("TAXI", 500, 3f));
        assertEquals(2250, samplesUntilCheckOut("TAXI", 500, 0.01f));
        assertEquals(9750, samplesUntilCheckOut("TAXI", 500, 0.1f));
    }

    @Test
    public void otherModesNeverCheckOut() {
        // Even samples that check out under TAXI, such as (4, 0, 0), never check out under BUS or
        // under no mode.
        assertEquals(-1, samplesUntilCheckOut("BUS", 0, 4f));
        assertEquals(-1, samplesUntilCheckOut(null, 0, 0f));
    }

    @Test
    public void taxiCheckOutReachesJavaScriptOnceAndOtherModesDoNotUseItUp() {
        // A BUS broadcast reaches JavaScript but does not use up the single TAXI event. The second
        // TAXI broadcast is dropped, so the count stays at 1.
        broadcast("BUS");
        assertTrue(javaScript.contains("AutoLeaveEvent {autoLeave=true, mode=BUS}"));
        broadcast("TAXI");
        broadcast("TAXI");
        assertEquals(1, taxiEvents());
    }

    @Test
    public void resetCounterAndNewStartRearmTheCheckOut() {
        broadcast("TAXI");
        module.resetCounter();
        broadcast("TAXI");
        // Starting a new session re-arms the check-out just as resetCounter does. Each of the
        // three broadcasts therefore reaches JavaScript, for a count of 3.
        module.startBUDetectionService("TAXI", "Venue", "Road");
        broadcast("TAXI");
        assertEquals(3, taxiEvents());
    }

    @Test
    public void stopDestroysServiceReleasingSensorAndWakeLock() {
        shadowOf(sensorManager).addSensor(sensor);
        module.startBUDetectionService("TAXI", "Venue", "Road");
        ServiceController<ALService> running = reactNative.startedService();
        idle(180);
        module.stopBUDetectionService();
        // stopBUDetectionService asks Android to stop ALService. Destroying the service must then
        // release both the sensor listener and the wake lock.
        assertEquals(ALService.class.getName(), shadowOf(reactNative.app).getNextStoppedService().getComponent().getClassName());
        running.destroy();
        assertFalse(shadowOf(sensorManager).hasListener(running.get()));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        module.startBUDetectionService("TAXI", "Venue", "Road");
        ServiceController<ALService> early = reactNative.startedService();
        module.startBUDetectionService("TAXI", "Venue", "Road");
        // The second start is delivered to the same running instance with start id 2, as Android
        // does for a service that is already running.
        early.withIntent(shadowOf(reactNative.app).getNextStartedService()).startCommand(0, 2);
        module.stopBUDetectionService();
        early.destroy();
        // The service is stopped before its 180 seconds pass. The delayed listener registration
        // must not happen after destroy.
        idle(180);
        assertFalse(shadowOf(sensorManager).hasListener(early.get()));
    }

    @Test
    public void checkSensorSaysTrueOnANonzeroReading() {
        shadowOf(sensorManager).addSensor(sensor);
        module.checkSensor();
        send(0.5f);
        // The reading must arrive within three seconds for checkSensor to report true.
        idle(3);
        assertEquals(List.of("BUCheckSensor {hasSensor=true}"), javaScript);
    }

    @Test
    public void checkSensorSaysFalseWithoutSensorOrWithOnlyZeroReadings() {
        // Two negative answers are expected, one with no sensor present and one where the only
        // reading is zero.
        module.checkSensor();
        idle(3);
        shadowOf(sensorManager).addSensor(sensor);
        module.checkSensor();
        send(0f);
        idle(3);
        assertEquals(Collections.nCopies(2, "BUCheckSensor {hasSensor=false}"), javaScript);
    }

    @Test
    public void openAppLaunchSettingsRejectsWhenAbsentAndResolvesWhenPresent() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for any intent
        // that matches no activity. The module must pass that exception to the promise as a
        // rejection.
        shadowOf(reactNative.app).checkActivities(true);
        Promise absent = mock(Promise.class);
        module.openAppLaunchSettings(absent);
        verify(absent).reject(any(ActivityNotFoundException.class));

        // Once the launch-settings activity is registered, the same call must resolve the promise
        // with true.
        shadowOf(reactNative.app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        Promise present = mock(Promise.class);
        module.openAppLaunchSettings(present);
        verify(present).resolve(true);
    }

    @Test
    public void pausedOrDestroyedHostLosesBroadcastsUntilResumed() {
        // A broadcast sent while the host is paused is lost rather than queued. After the host
        // resumes, the next TAXI broadcast is the first one to reach JavaScript.
        reactNative.context.onHostPause();
        broadcast("TAXI");
        assertEquals(0, taxiEvents());
        reactNative.context.onHostResume(null);
        broadcast("TAXI");
        assertEquals(1, taxiEvents());
        // The counter is reset so that only the destroyed host, and not a used-up check-out, can
        // explain why the last broadcast is lost.
        module.resetCounter();
        reactNative.context.onHostDestroy();
        broadcast("TAXI");
        assertEquals(1, taxiEvents());
    }
}
