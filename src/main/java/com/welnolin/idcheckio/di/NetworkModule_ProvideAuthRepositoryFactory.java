/*
 * Provider that turns the shared ApiExecutor into an AuthRepository through
 * NetworkModule.provideAuthRepository; it holds no cache itself and relies on the DoubleCheck
 * wrapper applied in DaggerSdkAppComponent.
 */
package com.welnolin.idcheckio.di;

import com.welnolin.idcheckio.gateway.api.ApiExecutor;
import com.welnolin.idcheckio.gateway.repository.AuthRepository;

import java.util.Objects;

import javax.inject.Provider;

public final class NetworkModule_ProvideAuthRepositoryFactory implements Provider<AuthRepository> {
  private final NetworkModule module;

  private final Provider<ApiExecutor> mobileGatewayApiProvider;

  public NetworkModule_ProvideAuthRepositoryFactory(NetworkModule module,
      Provider<ApiExecutor> mobileGatewayApiProvider) {
    this.module = module;
    this.mobileGatewayApiProvider = mobileGatewayApiProvider;
  }

  @Override
  public AuthRepository get() {
    // Resolves the executor on every call, so with a memoized executor provider every repository
    // built this way shares one executor.
    return provideAuthRepository(module, mobileGatewayApiProvider.get());
  }

  public static NetworkModule_ProvideAuthRepositoryFactory create(NetworkModule module,
      Provider<ApiExecutor> mobileGatewayApiProvider) {
    return new NetworkModule_ProvideAuthRepositoryFactory(module, mobileGatewayApiProvider);
  }

  public static AuthRepository provideAuthRepository(NetworkModule instance,
      ApiExecutor mobileGatewayApi) {
    // Rejects a null result from the module with a NullPointerException carrying this message.
    return Objects.requireNonNull(instance.provideAuthRepository(mobileGatewayApi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
