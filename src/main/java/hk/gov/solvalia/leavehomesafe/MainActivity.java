/*
 * Declares the screen that hosts the JavaScript app and names the root component it loads.
 */
package hk.gov.solvalia.leavehomesafe;

import com.facebook.react.ReactActivity;

/**
 * The app's React Native screen, opened by ALService's notification.
 */
public class MainActivity extends ReactActivity {

    /**
     * The name under which the JavaScript side registers its root component.
     */
    @Override
    protected String getMainComponentName() {
        return "main";
    }
}
