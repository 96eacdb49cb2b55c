/*
 * Produces DocumentRepositoryImpl objects from an ApiExecutor provider and a CoroutineDispatcher
 * provider. create() records both providers, get() pulls one value from each and forwards them to
 * newInstance(), and newInstance() can be called directly when both values are already at hand.
 */
package com.welnolin.idcheckio.gateway.repository;

import com.welnolin.idcheckio.gateway.api.ApiExecutor;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class DocumentRepositoryImpl_Factory implements Provider<DocumentRepositoryImpl> {
  private final Provider<ApiExecutor> apiProvider;

  private final Provider<CoroutineDispatcher> dispatcherProvider;

  public DocumentRepositoryImpl_Factory(Provider<ApiExecutor> apiProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    this.apiProvider = apiProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public DocumentRepositoryImpl get() {
    // No repository is cached here: every call fetches both values again and builds a new
    // DocumentRepositoryImpl.
    return newInstance(apiProvider.get(), dispatcherProvider.get());
  }

  public static DocumentRepositoryImpl_Factory create(Provider<ApiExecutor> apiProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    return new DocumentRepositoryImpl_Factory(apiProvider, dispatcherProvider);
  }

  public static DocumentRepositoryImpl newInstance(ApiExecutor api, CoroutineDispatcher dispatcher) {
    return new DocumentRepositoryImpl(api, dispatcher);
  }
}
