/*
 * Creates LivenessRepositoryImpl objects that need an ApiExecutor and a CoroutineDispatcher.
 * create() holds on to a provider for each dependency, get() reads both providers and passes the
 * results to newInstance(), and newInstance() builds the repository from values a caller already
 * has.
 */
package com.welnolin.idcheckio.gateway.repository;

import com.welnolin.idcheckio.gateway.api.ApiExecutor;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class LivenessRepositoryImpl_Factory implements Provider<LivenessRepositoryImpl> {
  private final Provider<ApiExecutor> apiProvider;

  private final Provider<CoroutineDispatcher> dispatcherProvider;

  public LivenessRepositoryImpl_Factory(Provider<ApiExecutor> apiProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    this.apiProvider = apiProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public LivenessRepositoryImpl get() {
    // The providers are read on every call, and a separate LivenessRepositoryImpl is constructed
    // each time rather than reused.
    return newInstance(apiProvider.get(), dispatcherProvider.get());
  }

  public static LivenessRepositoryImpl_Factory create(Provider<ApiExecutor> apiProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    return new LivenessRepositoryImpl_Factory(apiProvider, dispatcherProvider);
  }

  public static LivenessRepositoryImpl newInstance(ApiExecutor api, CoroutineDispatcher dispatcher) {
    return new LivenessRepositoryImpl(api, dispatcher);
  }
}
