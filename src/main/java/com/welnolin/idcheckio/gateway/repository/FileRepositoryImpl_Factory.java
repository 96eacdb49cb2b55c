/*
 * Makes FileRepositoryImpl objects that take an ApiExecutor and a CoroutineDispatcher. create()
 * keeps one provider for each, get() fetches a value from both and passes them to newInstance(),
 * and newInstance() is also usable on its own with ready values.
 */
package com.welnolin.idcheckio.gateway.repository;

import com.welnolin.idcheckio.gateway.api.ApiExecutor;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class FileRepositoryImpl_Factory implements Provider<FileRepositoryImpl> {
  private final Provider<ApiExecutor> apiProvider;

  private final Provider<CoroutineDispatcher> dispatcherProvider;

  public FileRepositoryImpl_Factory(Provider<ApiExecutor> apiProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    this.apiProvider = apiProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public FileRepositoryImpl get() {
    // Asks both providers anew on each call and returns a newly constructed repository, never a
    // stored one.
    return newInstance(apiProvider.get(), dispatcherProvider.get());
  }

  public static FileRepositoryImpl_Factory create(Provider<ApiExecutor> apiProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    return new FileRepositoryImpl_Factory(apiProvider, dispatcherProvider);
  }

  public static FileRepositoryImpl newInstance(ApiExecutor api, CoroutineDispatcher dispatcher) {
    return new FileRepositoryImpl(api, dispatcher);
  }
}
