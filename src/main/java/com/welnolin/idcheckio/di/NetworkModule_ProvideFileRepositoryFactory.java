/*
 * Provider that builds a FileRepository from the upstream ApiExecutor via
 * NetworkModule.provideFileRepository; DaggerSdkAppComponent calls create, wraps the result in
 * DoubleCheck and hands the repository to RepositoryManager.
 */
package com.welnolin.idcheckio.di;

import com.welnolin.idcheckio.gateway.api.ApiExecutor;
import com.welnolin.idcheckio.gateway.repository.FileRepository;

import java.util.Objects;

import javax.inject.Provider;

public final class NetworkModule_ProvideFileRepositoryFactory implements Provider<FileRepository> {
  private final NetworkModule module;

  private final Provider<ApiExecutor> mobileGatewayApiProvider;

  public NetworkModule_ProvideFileRepositoryFactory(NetworkModule module,
      Provider<ApiExecutor> mobileGatewayApiProvider) {
    this.module = module;
    this.mobileGatewayApiProvider = mobileGatewayApiProvider;
  }

  @Override
  public FileRepository get() {
    // The executor is pulled first, so a failure while building the RetrofitClient or executor
    // surfaces here before the module is called.
    return provideFileRepository(module, mobileGatewayApiProvider.get());
  }

  public static NetworkModule_ProvideFileRepositoryFactory create(NetworkModule module,
      Provider<ApiExecutor> mobileGatewayApiProvider) {
    return new NetworkModule_ProvideFileRepositoryFactory(module, mobileGatewayApiProvider);
  }

  public static FileRepository provideFileRepository(NetworkModule instance,
      ApiExecutor mobileGatewayApi) {
    // A null repository from the module becomes a NullPointerException with this message.
    return Objects.requireNonNull(instance.provideFileRepository(mobileGatewayApi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
