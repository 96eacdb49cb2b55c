/*
 * Provider that feeds the ApiExecutor from its upstream provider into
 * NetworkModule.provideLivenessRepository; it stores only the module and that provider and caches
 * nothing, leaving reuse to DoubleCheck in DaggerSdkAppComponent.
 */
package com.welnolin.idcheckio.di;

import com.welnolin.idcheckio.gateway.api.ApiExecutor;
import com.welnolin.idcheckio.gateway.repository.LivenessRepository;

import java.util.Objects;

import javax.inject.Provider;

public final class NetworkModule_ProvideLivenessRepositoryFactory implements Provider<LivenessRepository> {
  private final NetworkModule module;

  private final Provider<ApiExecutor> mobileGatewayApiProvider;

  public NetworkModule_ProvideLivenessRepositoryFactory(NetworkModule module,
      Provider<ApiExecutor> mobileGatewayApiProvider) {
    this.module = module;
    this.mobileGatewayApiProvider = mobileGatewayApiProvider;
  }

  @Override
  public LivenessRepository get() {
    // The static provideLivenessRepository below does the real work, so code holding a module and
    // an executor can call it without a provider.
    return provideLivenessRepository(module, mobileGatewayApiProvider.get());
  }

  public static NetworkModule_ProvideLivenessRepositoryFactory create(NetworkModule module,
      Provider<ApiExecutor> mobileGatewayApiProvider) {
    return new NetworkModule_ProvideLivenessRepositoryFactory(module, mobileGatewayApiProvider);
  }

  public static LivenessRepository provideLivenessRepository(NetworkModule instance,
      ApiExecutor mobileGatewayApi) {
    // A null from the module throws NullPointerException here.
    return Objects.requireNonNull(instance.provideLivenessRepository(mobileGatewayApi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
