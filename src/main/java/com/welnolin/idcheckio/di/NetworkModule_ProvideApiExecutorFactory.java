/*
 * Provider that builds an ApiExecutor by resolving a RetrofitClient from its upstream provider and
 * passing it to NetworkModule.provideApiExecutor; the component wraps it in DoubleCheck, so it
 * runs once per component.
 */
package com.welnolin.idcheckio.di;

import com.welnolin.idcheckio.gateway.api.ApiExecutor;
import com.welnolin.idcheckio.gateway.network.RetrofitClient;

import java.util.Objects;

import javax.inject.Provider;

public final class NetworkModule_ProvideApiExecutorFactory implements Provider<ApiExecutor> {
  private final NetworkModule module;

  private final Provider<RetrofitClient> retrofitClientProvider;

  public NetworkModule_ProvideApiExecutorFactory(NetworkModule module,
      Provider<RetrofitClient> retrofitClientProvider) {
    this.module = module;
    this.retrofitClientProvider = retrofitClientProvider;
  }

  @Override
  public ApiExecutor get() {
    // Each call resolves the RetrofitClient again, so any caching depends on
    // retrofitClientProvider.
    return provideApiExecutor(module, retrofitClientProvider.get());
  }

  public static NetworkModule_ProvideApiExecutorFactory create(NetworkModule module,
      Provider<RetrofitClient> retrofitClientProvider) {
    return new NetworkModule_ProvideApiExecutorFactory(module, retrofitClientProvider);
  }

  public static ApiExecutor provideApiExecutor(NetworkModule instance,
      RetrofitClient retrofitClient) {
    // A null from the module method becomes a NullPointerException with this message instead of
    // reaching callers.
    return Objects.requireNonNull(instance.provideApiExecutor(retrofitClient), "Cannot return null from a non-@Nullable @Provides method");
  }
}
