/*
 * Bridges the auto check-out service to React Native JavaScript. JavaScript calls
 * startBUDetectionService and stopBUDetectionService to run ALService, and the local receiver
 * turns ACTION_AUTOLEAVE broadcasts into AutoLeaveEvent events. counter lets only one TAXI
 * check-out through until startBUDetectionService or resetCounter sets it back to zero.
 * checkSensor separately tests for up to three seconds whether the linear-acceleration sensor
 * gives nonzero readings and reports the result as a BUCheckSensor event. The receiver is
 * registered at construction, unregistered on host pause or destroy, and registered again on
 * resume.
 */
package hk.gov.solvalia.leavehomesafe.hkbu;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.CountDownTimer;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class AutoLeaveModule extends ReactContextBaseJavaModule implements LifecycleEventListener, SensorEventListener {

    /**
     * Static, so it is shared by all instances and holds the context of the most recently
     * constructed module.
     */
    private static ReactApplicationContext reactContext;

    /**
     * Only TAXI events with autoLeave "true" raise it, but once it reaches 1 every
     * ACTION_AUTOLEAVE event is dropped.
     */
    int counter = 0; // make sure only 1 auto check-out event is triggered

    SensorManager sensorManager;

    /**
     * onSensorChanged sets this once any nonzero reading arrives, and checkSensor's timer reads
     * it.
     */
    boolean linearACCFlag = false;

    /**
     * This action is in the filter, but onReceive acts only on ACTION_AUTOLEAVE, so broadcasts
     * with this action are ignored.
     */
    private String CHECK_SENSOR_ACTION = "check_sensor";
    private String EVENT_AL = "AutoLeaveEvent";
    private String EVENT_SENSOR = "BUCheckSensor";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ALService.ACTION_AUTOLEAVE.equals(intent.getAction())) {
                String autoLeave = intent.getStringExtra(ALService.EXTRA_AUTOLEAVE);
                String mode = intent.getStringExtra(ALService.EXTRA_MODE);
                WritableMap event = Arguments.createMap();
                event.putString(ALService.EXTRA_AUTOLEAVE, autoLeave);
                event.putString(ALService.EXTRA_MODE, mode);

                // For example, the first TAXI "true" broadcast raises counter from 0 to 1 and is
                // emitted, and a second one is then dropped.
                if (context != null && counter < 1) {
                    if (ALService.MODE_TAXI.equals(mode) && "true".equals(autoLeave)) {
                        counter++;
                    }
                    sendEvent(EVENT_AL, event);

                }
            }
        }
    };

    AutoLeaveModule(ReactApplicationContext context){
        super(context);
        reactContext = context;
        context.addLifecycleEventListener(this);
        registerBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ALService.ACTION_AUTOLEAVE);
        intentFilter.addAction(CHECK_SENSOR_ACTION);
        registerLocalReceiver(receiver, intentFilter);
    }

    /**
     * Emits through the application's current React context instead of the stored one; JavaScript
     * must subscribe to eventName on the device event emitter to receive it.
     */
    private void sendEvent(String eventName,
                           WritableMap params) {
        ((ReactApplication) reactContext.getApplicationContext()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private void sendSensorEvent(boolean hasSensor){
        WritableMap event = Arguments.createMap();
        // hasSensor is sent as the string "true" or "false", not as a boolean.
        event.putString("hasSensor", String.valueOf(hasSensor));
        sendEvent(EVENT_SENSOR, event);
    }

    private void stopSensor(){
        sensorManager.unregisterListener(this);
    }

    @ReactMethod
    public void checkSensor(){
        sensorManager = (SensorManager) getReactApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);
        // The timer ticks about once a second for 3 s; a tick that sees the flag set ends the test
        // early and reports true.
        new CountDownTimer(3000, 1000){
            @Override
            public void onFinish() {
                // A reading after the last tick is reported here too.
                stopSensor();
                sendSensorEvent(linearACCFlag);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if(linearACCFlag){
                    cancel();
                    stopSensor();
                    sendSensorEvent(true);
                }
            }
        }.start();
    }

    @NonNull
    @Override
    public String getName() {
        return "AutoLeaveModule";
    }

    @Override
    public void onHostDestroy() {
        // The receiver is removed both here and on pause, so check-out broadcasts sent while the
        // app is in the background never reach JavaScript.
        unregisterLocalReceiver(receiver);
    }

    @Override
    public void onHostPause() {
        unregisterLocalReceiver(receiver);
    }

    @Override
    public void onHostResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ALService.ACTION_AUTOLEAVE);
        intentFilter.addAction(CHECK_SENSOR_ACTION);
        registerLocalReceiver(receiver, intentFilter);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType()==Sensor.TYPE_LINEAR_ACCELERATION){
            // A sensor that returns only zeros on all three axes leaves the flag false and is
            // reported as absent.
            if(Math.abs(event.values[0]) > 0 || Math.abs(event.values[1]) > 0 || Math.abs(event.values[2]) > 0){
                linearACCFlag = true;
            }
        }
    }

    @ReactMethod
    public void openAppLaunchSettings(Promise promise) {
        try {
            Intent intent = new Intent();
            ComponentName cn;
            // Chooses the vendor startup-manager screen by API level; if that activity is missing,
            // the exception is caught and the promise is rejected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cn = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            } else {
                cn = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");

            }
            intent.setComponent(cn);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
            // non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(getReactApplicationContext()).registerReceiver(receiver, intentFilter);
    }

    @ReactMethod
    public void resetCounter() {
        // JavaScript calls this to allow another check-out event after one has been delivered.
        counter = 0;
    }

    @ReactMethod
    public void startBUDetectionService(String mode, String venueName, String location) {
        Intent intent = new Intent(reactContext, ALService.class);
        intent.putExtra(ALService.EXTRA_LABEL, venueName);
        intent.putExtra(ALService.EXTRA_VENUE, location);
        intent.putExtra(ALService.EXTRA_MODE, mode);

        // On API 26+ this starts ALService as a foreground service, which meets the
        // startForeground call in its onStartCommand; counter is reset so the new session can emit
        // one check-out.
        ContextCompat.startForegroundService(reactContext, intent);
        counter = 0;

    }

    @ReactMethod
    public void stopBUDetectionService() {
        Intent intent = new Intent(reactContext, ALService.class);
        // Stopping the service runs ALService.onDestroy, which cancels the delayed registration
        // and unregisters the sensor.
        reactContext.stopService(intent);
    }

    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(receiver);
    }

}
