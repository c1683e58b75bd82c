// Stand-in for AppLovin's AppLovinSdkConfiguration: handed to the initialization listener; its callers read
// nothing from it.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
