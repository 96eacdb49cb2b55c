/*
 * Provider that builds a TaskRepository from the upstream ApiExecutor through
 * NetworkModule.provideTaskRepository; DaggerSdkAppComponent memoizes it and injects the single
 * resulting repository into RepositoryManager.
 */
package com.welnolin.idcheckio.di;

import com.welnolin.idcheckio.gateway.api.ApiExecutor;
import com.welnolin.idcheckio.gateway.repository.TaskRepository;

import java.util.Objects;

import javax.inject.Provider;

public final class NetworkModule_ProvideTaskRepositoryFactory implements Provider<TaskRepository> {
  private final NetworkModule module;

  private final Provider<ApiExecutor> mobileGatewayApiProvider;

  public NetworkModule_ProvideTaskRepositoryFactory(NetworkModule module,
      Provider<ApiExecutor> mobileGatewayApiProvider) {
    this.module = module;
    this.mobileGatewayApiProvider = mobileGatewayApiProvider;
  }

  @Override
  public TaskRepository get() {
    // Each call resolves the executor and then asks the module for a repository; the factory
    // stores neither result.
    return provideTaskRepository(module, mobileGatewayApiProvider.get());
  }

  public static NetworkModule_ProvideTaskRepositoryFactory create(NetworkModule module,
      Provider<ApiExecutor> mobileGatewayApiProvider) {
    // The component's entry point; equivalent to the public constructor.
    return new NetworkModule_ProvideTaskRepositoryFactory(module, mobileGatewayApiProvider);
  }

  public static TaskRepository provideTaskRepository(NetworkModule instance,
      ApiExecutor mobileGatewayApi) {
    // A null repository from the module becomes a NullPointerException here.
    return Objects.requireNonNull(instance.provideTaskRepository(mobileGatewayApi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
