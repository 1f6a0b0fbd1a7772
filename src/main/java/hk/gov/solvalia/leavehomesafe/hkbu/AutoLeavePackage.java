/*
 * Supplies React Native with a single native module, an AutoLeaveModule built on the given
 * context, and with no view managers.
 */
package hk.gov.solvalia.leavehomesafe.hkbu;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands AutoLeaveModule to React Native; MainApplication lists it among the app's packages.
 */
public class AutoLeavePackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Each call builds a new module bound to the context passed in. ReactNativeStandIn calls
        // this once per test.
        return Collections.singletonList(new AutoLeaveModule(reactContext));
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // The package adds no native UI components.
        return Collections.emptyList();
    }
}
