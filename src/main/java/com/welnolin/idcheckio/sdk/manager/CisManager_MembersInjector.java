/*
 * Fills CameraData's sibling CisManager with its AuthRepository: injectMembers asks the held
 * Provider for an instance and writes it straight into the authRepository field. The static
 * injectAuthRepository does the same assignment with an instance the caller already has.
 */
package com.welnolin.idcheckio.sdk.manager;

import com.welnolin.idcheckio.gateway.repository.AuthRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CisManager_MembersInjector implements MembersInjector<CisManager> {
    private final Provider<AuthRepository> authRepositoryProvider;

    public CisManager_MembersInjector(Provider<AuthRepository> provider) {
        this.authRepositoryProvider = provider;
    }

    public static MembersInjector<CisManager> create(Provider<AuthRepository> provider) {
        return new CisManager_MembersInjector(provider);
    }

    public static void injectAuthRepository(CisManager cisManager, AuthRepository authRepository) {
        cisManager.authRepository = authRepository;
    }

    public void injectMembers(CisManager cisManager) {
        // Calls get() on every injection, so whether instances are shared depends on the provider.
        injectAuthRepository(cisManager, this.authRepositoryProvider.get());
    }
}
