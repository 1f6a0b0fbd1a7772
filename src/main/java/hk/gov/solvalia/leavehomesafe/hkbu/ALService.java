/*
 * Runs a foreground service that, after a fixed delay, reads the linear-acceleration sensor and
 * checks the user out automatically when the motion pattern meets one of four window rules.
 * onStartCommand shows the notification, stores the mode and posts registerListenerTask on a
 * Handler. Once that task runs, onSensorChanged folds every 250 samples into one averaged window
 * in windowAccelerationSums, and after each finished window it tests the rules. A match sends an
 * ACTION_AUTOLEAVE local broadcast with the mode and stops the service. onDestroy then cancels the
 * pending task, unregisters the listener and releases the wake lock taken in onCreate.
 */
package hk.gov.solvalia.leavehomesafe.hkbu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import hk.gov.solvalia.leavehomesafe.MainActivity;
import hk.gov.solvalia.leavehomesafe.R;

import java.util.ArrayList;

/**
 * This class is a Service for the Auto Check Out function.
 */

public class ALService extends Service implements SensorEventListener {

    private SensorManager sensorManager;
    private Handler handler;
    /**
     * onStartCommand overwrites this with the start extra, and that extra may be null; in that
     * case no rule ever runs, because MODE_TAXI.equals(null) is false.
     */
    private String mode = MODE_TAXI;
    private String TAG = ALService.class.getSimpleName();
    private Runnable registerListenerTask;
    /**
     * Counts every linear-acceleration sample since the service was created; sampleCount / 250
     * picks the window each sample adds to, and a second start does not reset it.
     */
    int sampleCount = 0;
    /**
     * Holds one entry per 250-sample window, each the mean of x^4 + y^4 + z^4; the list gains one
     * element per window for as long as the service runs.
     */
    private ArrayList<Double> windowAccelerationSums = new ArrayList<Double>();
    /**
     * No sensor data is read during the first 180 s after each start, because registration waits
     * this long.
     */
    private long registerDelayMillis = 180000; //180s

    // adjustable parameters
    private PowerManager.WakeLock wakeLock;
    /**
     * Each rule compares window means, which are in (m/s²)^4 because each axis value is raised to
     * the fourth power; rules 1 and 2 use >, rules 3 and 4 use <, and these public static values
     * are shared by every instance.
     */
    public static double condition1Threshold = 100; //Condition 1 threshold : 100
    public static double condition2Threshold = 40; //Condition 2 Threshold : 40
    public static double condition3Threshold = 0.0000002; //Condition 3 Threshold :  0.0000002
    public static double condition4Threshold = 0.001; //Condition 4 Threshold : 0.001


    /**
     * Only this mode runs the rules; with any other mode the windows are still filled but no
     * check-out is ever sent.
     */
    public static String MODE_TAXI = "TAXI";

    /**
     * AutoLeaveModule filters on this action and reads EXTRA_AUTOLEAVE and EXTRA_MODE, so renaming
     * any of these keys breaks the link between the two classes.
     */
    public static String ACTION_AUTOLEAVE = "autoleave_action";
    public static String EXTRA_AUTOLEAVE = "autoLeave";
    public static String EXTRA_MODE = "mode";
    public static String EXTRA_LABEL = "label";
    public static String EXTRA_VENUE = "venue";


    /**
     * Returning null means the service cannot be bound and runs only through start commands.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Function to initialize the notification channel of the foreground service
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the id passed to NotificationCompat.Builder in
            // onStartCommand, or the foreground notification has no channel on API 26+.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("LeaveHomeSafe-Channel",
                    "Foreground Service Channel",
                    importance);
            channel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

    }

    /**
     * LocalBroadcastManager delivers only within this app's process, to receivers registered
     * through it, such as AutoLeaveModule's receiver.
     */
    private void sendLocalBroadcast(Intent data) {
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(data);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize sensors
        Log.d(TAG, "onCreate: Initializing Sensor Services");

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so sensor processing
        // continues; it has no timeout and is held until onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Myapp::MyWakeLockTag");
        wakeLock.acquire();

    }

    @Override
    public void onDestroy() {
        // Sensor deregistration and null check
        handler.removeCallbacks(registerListenerTask);
        sensorManager.unregisterListener(this);
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Guards sampleCount and windowAccelerationSums so that one sample's update and rule
        // checks finish before another begins.
        synchronized (this) {

            // only linear acceleration sensor events are evaluated
            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {

                // taking the power of 4 of the value in every direction of the accelerometer
                double accelerationSum = Math.pow(event.values[0], 4) + Math.pow(event.values[1], 4) + Math.pow(event.values[2], 4);

                // every 250 samples are averaged into one window
                // Example: sampleCount 249 gives index 0. After the increment below it is 250, so
                // window 0 has just been filled.
                int index = sampleCount / 250;
                // index grows by exactly one every 250 samples, so a single append is always
                // enough to create the slot for a new window.
                if (index >= windowAccelerationSums.size()) {
                    windowAccelerationSums.add(0.0);
                }
                // Adding sum / 250 makes a full window hold the mean; for example, 250 samples
                // that each sum to 200 leave exactly 200 in the slot.
                windowAccelerationSums.set(index, windowAccelerationSums.get(index) + accelerationSum / 250.0);

                sampleCount += 1;
                // After the increment, a multiple of 250 means window index has just been filled,
                // but the value logged is the window before it.
                if (sampleCount % 250 == 0 && index > 1) {
                    Log.d(TAG, "ACCELERATION: " + String.valueOf(windowAccelerationSums.get(index - 1)));
                }

                // The rules run only at window boundaries and look at windows index-1 down to
                // index-N, never the one just filled; for example, at sampleCount 1250 index is 4,
                // so rule 1 checks windows 3, 2 and 1.
                if (MODE_TAXI.equals(mode)) {

                    // condition 1: 3 consecutive windows with acceleration sum larger than 100
                    if (sampleCount % 250 == 0 && index > 3) {
                        // alert starts true and is ANDed with each window, so a single window that
                        // fails the test clears it.
                        boolean alert = true;

                        for (int i = 1; i <= 3; i++) {
                            alert &= (windowAccelerationSums.get(index - i) > condition1Threshold);
                        }
                        if (alert) {
                            Log.d(TAG, "TAXI: Check Out on Condition 1");
                            sendLocalBroadcast((new Intent(ACTION_AUTOLEAVE))
                                    .putExtra(EXTRA_AUTOLEAVE, "true").putExtra(EXTRA_MODE, mode));

                            // stopForeground(true) removes the notification, and return keeps
                            // later rules from sending a second broadcast for the same window.
                            stopForeground(true);
                            stopSelf();
                            return;
                        }
                    }

                    // condition 2: 12 consecutive windows with acceleration sum larger than 40
                    if (sampleCount % 250 == 0 && index > 12) {
                        boolean alert = true;

                        for (int i = 1; i <= 12; i++) {
                            alert &= (windowAccelerationSums.get(index - i) > condition2Threshold);
                        }
                        if (alert) {
                            Log.d(TAG, "TAXI: Check Out on Condition 2");
                            sendLocalBroadcast((new Intent(ACTION_AUTOLEAVE))
                                    .putExtra(EXTRA_AUTOLEAVE, "true").putExtra(EXTRA_MODE, mode));
                            stopForeground(true);
                            stopSelf();
                            return;
                        }
                    }

                    // condition 3: 6 consecutive windows with acceleration sum less than 0.0000002
                    if (sampleCount % 250 == 0 && index > 6) {
                        boolean alert = true;

                        for (int i = 1; i <= 6; i++) {
                            alert &= (windowAccelerationSums.get(index - i) < condition3Threshold);
                        }
                        if (alert) {
                            Log.d(TAG, "TAXI: Check Out on Condition 3");
                            sendLocalBroadcast((new Intent(ACTION_AUTOLEAVE))
                                    .putExtra(EXTRA_AUTOLEAVE, "true").putExtra(EXTRA_MODE, mode));
                            stopForeground(true);
                            stopSelf();
                            return;
                        }
                    }

                    // condition 4: 36 consecutive windows with acceleration sum less than 0.001
                    if (sampleCount % 250 == 0 && index > 36) {
                        boolean alert = true;

                        for (int i = 1; i <= 36; i++) {
                            alert &= (windowAccelerationSums.get(index - i) < condition4Threshold);
                        }
                        if (alert) {
                            Log.d(TAG, "TAXI: Check Out on Condition 4");
                            sendLocalBroadcast((new Intent(ACTION_AUTOLEAVE))
                                    .putExtra(EXTRA_AUTOLEAVE, "true").putExtra(EXTRA_MODE, mode));
                            stopForeground(true);
                            stopSelf();
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // label and venue become the notification's title and text, as set by
        // AutoLeaveModule.startBUDetectionService.
        String label = intent.getStringExtra(EXTRA_LABEL);
        String venue = intent.getStringExtra(EXTRA_VENUE);
        mode = intent.getStringExtra(EXTRA_MODE);
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent across starts.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "LeaveHomeSafe-Channel");
        notification.setContentTitle(label);
        notification.setContentText(venue);
        notification.setSmallIcon(R.mipmap.ic_notification);
        notification.setContentIntent(pendingIntent);
        notification.setSound(null);

        // A service started with startForegroundService must call startForeground soon after
        // starting, so this comes before the sensor setup.
        startForeground(1, notification.build());

        // Initialize the sensor service, and set up delay to register to sensor
        Log.d(TAG, "onCreate: Initializing Sensor Services");

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // A second start cancels the registration that the first one left pending, as onDestroy
        // only cancels the latest.
        if (handler != null)
            handler.removeCallbacks(registerListenerTask);
        // new Handler() binds to the calling thread's looper, which here is the main thread, so
        // the registration task runs there.
        handler = new Handler();
        registerListenerTask = new Runnable() {
            @Override
            public void run() {
                // The service itself is the listener, so readings flow into onSensorChanged at the
                // SENSOR_DELAY_GAME rate.
                sensorManager.registerListener(ALService.this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);
            }
        };
        handler.postDelayed(registerListenerTask, registerDelayMillis);

        // START_NOT_STICKY means the system does not recreate the service after the process is
        // killed; only a new start command brings it back.
        return Service.START_NOT_STICKY;
    }
}
