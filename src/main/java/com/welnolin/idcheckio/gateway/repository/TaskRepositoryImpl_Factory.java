/*
 * Provides TaskRepositoryImpl objects composed of an ApiExecutor and a CoroutineDispatcher.
 * create() saves a provider for each, get() collects one value from both and passes them to
 * newInstance(), and newInstance() constructs the repository when the caller already owns both
 * values.
 */
package com.welnolin.idcheckio.gateway.repository;

import com.welnolin.idcheckio.gateway.api.ApiExecutor;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class TaskRepositoryImpl_Factory implements Provider<TaskRepositoryImpl> {
  private final Provider<ApiExecutor> apiProvider;

  private final Provider<CoroutineDispatcher> dispatcherProvider;

  public TaskRepositoryImpl_Factory(Provider<ApiExecutor> apiProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    this.apiProvider = apiProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public TaskRepositoryImpl get() {
    // Each call reads both providers afresh and constructs another TaskRepositoryImpl; none is
    // kept between calls.
    return newInstance(apiProvider.get(), dispatcherProvider.get());
  }

  public static TaskRepositoryImpl_Factory create(Provider<ApiExecutor> apiProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    return new TaskRepositoryImpl_Factory(apiProvider, dispatcherProvider);
  }

  public static TaskRepositoryImpl newInstance(ApiExecutor api, CoroutineDispatcher dispatcher) {
    return new TaskRepositoryImpl(api, dispatcher);
  }
}
