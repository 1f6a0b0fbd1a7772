/*
 * Builds the real application under Robolectric and puts mocks where React Native's native side
 * would be. The host's instance manager is replaced by reflection with a mock whose context hands
 * out an emitter, and that emitter turns each event into a string for the caller. The constructor
 * then finds AutoLeaveModule the way React Native does, by walking the application's package list,
 * and resumes the host. close() must run after each use so that the static mock and the broadcast
 * singleton do not leak into the next test.
 */
package hk.gov.solvalia.leavehomesafe.hkbu;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import hk.gov.solvalia.leavehomesafe.MainApplication;

import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Stands in for React Native's native side (its JS engine and bridge need Android's native
 * libraries, which can't run on the JVM): Arguments.createMap() gives React Native's own
 * JavaOnlyMap, and the app's ReactNativeHost hands each emitted event to {@code javaScript} as
 * "name {key=value, ...}". The rest is the app as Robolectric builds it from the manifest.
 */
public class ReactNativeStandIn implements AutoCloseable {

    /**
     * The cast holds because Robolectric builds the application class named in the manifest.
     */
    public final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    public final ReactApplicationContext context = new ReactApplicationContext(app);
    public AutoLeaveModule module;
    /**
     * A static mock is tied to the thread that created it and stays active until closed, which
     * close() does.
     */
    private final MockedStatic<Arguments> arguments = mockStatic(Arguments.class);

    @SuppressWarnings("unchecked")
    public ReactNativeStandIn(Consumer<String> javaScript) throws Exception {
        // Each createMap() call gets its own map, so events never share data.
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
        ReactContext current = mock(ReactContext.class);
        RCTDeviceEventEmitter emitter = (name, data) ->
                javaScript.accept(name + " " + new TreeMap<>(((ReadableMap) data).toHashMap()));
        when(current.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(emitter);
        ReactInstanceManager manager = mock(ReactInstanceManager.class);
        when(manager.getCurrentReactContext()).thenReturn(current);
        ReactNativeHost host = app.getReactNativeHost();
        Field instanceManager = ReactNativeHost.class.getDeclaredField("mReactInstanceManager");
        instanceManager.setAccessible(true);
        // The host only creates a real instance manager when its field is empty. Filling the field
        // first means every caller of getReactInstanceManager gets the mock.
        instanceManager.set(host, manager);

        // As React Native does: every listed package's modules, looked up by name.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            if (reactPackage instanceof TurboReactPackage) {
                continue; // React Native asks these by getModule(name) instead
            }
            for (NativeModule nativeModule : reactPackage.createNativeModules(context)) {
                // If no package yields a module with this name, module stays null.
                // packageListedByMainApplicationCreatesTheModule catches that case.
                if ("AutoLeaveModule".equals(nativeModule.getName())) {
                    module = (AutoLeaveModule) nativeModule;
                }
            }
        }
        // As ReactActivity does once its screen is shown.
        context.onHostResume(null);
    }

    /** Plays Android's part for the service that the module last started. */
    public ServiceController<ALService> startedService() {
        // Each call takes one intent from the shadow's queue of started services, so calls pair up
        // with start calls in order.
        Intent intent = shadowOf(app).getNextStartedService();
        // Creates the service and passes the intent once with flags 0 and start id 1, as Android
        // does on a first start.
        return Robolectric.buildService(ALService.class, intent).create().startCommand(0, 1);
    }

    @Override
    public void close() throws Exception {
        // Closing lets the next instance on this thread mock Arguments again.
        arguments.close();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clears the singleton so the next test gets a new LocalBroadcastManager with none of this
        // test's receivers.
        instance.set(null, null);
    }
}
