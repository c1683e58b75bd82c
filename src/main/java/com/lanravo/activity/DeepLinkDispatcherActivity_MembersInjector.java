/*
 * Fills the injected fields of DeepLinkDispatcherActivity from five Providers, one for each field
 * the activity and its base class declare. create and the constructor take the Providers in the
 * same order and only store them. Each injectMembers call asks every Provider for a value once and
 * writes it through a static setter.
 */
package com.lanravo.activity;

import com.lanravo.LanravoControlCenter;
import com.lanravo.cloudgaming.DeepLinkProcessor;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector. It sets the inherited LanravoInternalActivity fields through that
 * class's injector, then this class's own two fields.
 */
public final class DeepLinkDispatcherActivity_MembersInjector implements MembersInjector<DeepLinkDispatcherActivity> {
    /**
     * Providers are held rather than values, so each injectMembers call gets whatever instance the
     * provider returns at that time.
     */
    private final Provider<PermissionUtils> mPermissionsProvider;

    private final Provider<LanravoControlCenter> mControlCenterProvider;

    private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider;

    private final Provider<DeepLinkUtil> mDeepLinkUtilProvider;

    private final Provider<DeepLinkProcessor> mCloudGamingDeepLinkProcessorProvider;

    /**
     * The parameter order is the order the fields are filled: the three base-class fields, then
     * the util and then the processor.
     */
    public DeepLinkDispatcherActivity_MembersInjector(Provider<PermissionUtils> mPermissionsProvider,
            Provider<LanravoControlCenter> mControlCenterProvider,
            Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
            Provider<DeepLinkUtil> mDeepLinkUtilProvider,
            Provider<DeepLinkProcessor> mCloudGamingDeepLinkProcessorProvider) {
        this.mPermissionsProvider = mPermissionsProvider;
        this.mControlCenterProvider = mControlCenterProvider;
        this.mLanravoPreferencesManagerProvider = mLanravoPreferencesManagerProvider;
        this.mDeepLinkUtilProvider = mDeepLinkUtilProvider;
        this.mCloudGamingDeepLinkProcessorProvider = mCloudGamingDeepLinkProcessorProvider;
    }

    /**
     * Static factory with the same arguments as the constructor.
     */
    public static MembersInjector<DeepLinkDispatcherActivity> create(
            Provider<PermissionUtils> mPermissionsProvider,
            Provider<LanravoControlCenter> mControlCenterProvider,
            Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
            Provider<DeepLinkUtil> mDeepLinkUtilProvider,
            Provider<DeepLinkProcessor> mCloudGamingDeepLinkProcessorProvider) {
        return new DeepLinkDispatcherActivity_MembersInjector(
                mPermissionsProvider,
                mControlCenterProvider,
                mLanravoPreferencesManagerProvider,
                mDeepLinkUtilProvider,
                mCloudGamingDeepLinkProcessorProvider);
    }

    @Override
    public void injectMembers(DeepLinkDispatcherActivity instance) {
        // Base-class fields are written first, so the activity's own fields are set last.
        LanravoInternalActivity_MembersInjector.injectMPermissions(instance, mPermissionsProvider.get());
        LanravoInternalActivity_MembersInjector.injectMControlCenter(instance, mControlCenterProvider.get());
        LanravoInternalActivity_MembersInjector.injectMLanravoPreferencesManager(instance, mLanravoPreferencesManagerProvider.get());
        injectMDeepLinkUtil(instance, mDeepLinkUtilProvider.get());
        injectMCloudGamingDeepLinkProcessor(instance, mCloudGamingDeepLinkProcessorProvider.get());
    }

    /**
     * Writes the package-visible field directly. Being static, it can also inject this one field
     * without a full injectMembers.
     */
    public static void injectMDeepLinkUtil(DeepLinkDispatcherActivity instance,
            DeepLinkUtil mDeepLinkUtil) {
        instance.mDeepLinkUtil = mDeepLinkUtil;
    }

    /**
     * Like injectMDeepLinkUtil, this sets only the cloud-gaming deep link processor field.
     */
    public static void injectMCloudGamingDeepLinkProcessor(DeepLinkDispatcherActivity instance,
            DeepLinkProcessor mCloudGamingDeepLinkProcessor) {
        instance.mCloudGamingDeepLinkProcessor = mCloudGamingDeepLinkProcessor;
    }
}
