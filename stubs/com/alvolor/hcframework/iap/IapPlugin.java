package com.alvolor.hcframework.iap;

/**
 * Stand-in for the in-app billing plug-in, which is not rebuilt here: nothing to tear down.
 */
public class IapPlugin {
    public static void onActivityDestroy() {
    }
}
