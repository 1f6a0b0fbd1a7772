package hk.gov.solvalia.leavehomesafe.hkbu;

import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;

/**
 * The start: calls AutoLeaveModule as the app's JavaScript would and prints what comes back.
 * Run by the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        try (ReactNativeStandIn reactNative = new ReactNativeStandIn(event -> System.out.println("JS receives " + event))) {
            SensorManager sensorManager = reactNative.app.getSystemService(SensorManager.class);
            Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
            shadowOf(sensorManager).addSensor(sensor);
            // The builder is kept for reuse. Each build() call makes a new event with the same
            // values.
            SensorEventBuilder moving = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{4, 0, 0});

            System.out.println("JS calls checkSensor()");
            reactNative.module.checkSensor();
            shadowOf(sensorManager).sendSensorEventToListeners(moving.build());
            // Three seconds give checkSensor time to send its answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            System.out.println("JS calls startBUDetectionService(\"TAXI\", \"Harbour Hall\", \"1 Harbour Road\")");
            reactNative.module.startBUDetectionService("TAXI", "Harbour Hall", "1 Harbour Road");
            ServiceController<ALService> service = reactNative.startedService();
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            // The listener is registered only after 180 seconds, so sampling starts after that.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
            int samples = 0;
            // This loop has no cap. It ends only because TAXI with (4, 0, 0) checks out, which
            // AutoLeaveTest expects after 1250 samples.
            while (!shadowOf(service.get()).isStoppedBySelf()) {
                shadowOf(sensorManager).sendSensorEventToListeners(moving.build());
                samples++;
            }
            System.out.println("The service checked out after " + samples + " samples of (4, 0, 0)");
            service.destroy();
            // Runs any tasks still queued, so the check-out event prints before the next step.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("JS calls resetCounter() and stopBUDetectionService()");
            reactNative.module.resetCounter();
            reactNative.module.stopBUDetectionService();

            System.out.println("JS calls openAppLaunchSettings(promise)");
            shadowOf(reactNative.app).checkActivities(true);
            // Every method called on this promise prints its name and arguments, whether the call
            // is a resolve or a reject.
            reactNative.module.openAppLaunchSettings(mock(Promise.class, invocation -> {
                System.out.println("The promise: " + invocation.getMethod().getName() + Arrays.toString(invocation.getArguments()));
                return null;
            }));
        }
    }
}
