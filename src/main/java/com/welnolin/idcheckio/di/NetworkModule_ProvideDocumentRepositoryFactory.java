/*
 * Provider that asks NetworkModule.provideDocumentRepository to build a DocumentRepository around
 * the ApiExecutor from its upstream provider; DaggerSdkAppComponent memoizes it with DoubleCheck
 * and injects the result into RepositoryManager.
 */
package com.welnolin.idcheckio.di;

import com.welnolin.idcheckio.gateway.api.ApiExecutor;
import com.welnolin.idcheckio.gateway.repository.DocumentRepository;

import java.util.Objects;

import javax.inject.Provider;

public final class NetworkModule_ProvideDocumentRepositoryFactory implements Provider<DocumentRepository> {
  private final NetworkModule module;

  private final Provider<ApiExecutor> mobileGatewayApiProvider;

  public NetworkModule_ProvideDocumentRepositoryFactory(NetworkModule module,
      Provider<ApiExecutor> mobileGatewayApiProvider) {
    this.module = module;
    this.mobileGatewayApiProvider = mobileGatewayApiProvider;
  }

  @Override
  public DocumentRepository get() {
    // Without the outer DoubleCheck each get would build a new DocumentRepository; only the
    // executor would still be shared.
    return provideDocumentRepository(module, mobileGatewayApiProvider.get());
  }

  public static NetworkModule_ProvideDocumentRepositoryFactory create(NetworkModule module,
      Provider<ApiExecutor> mobileGatewayApiProvider) {
    return new NetworkModule_ProvideDocumentRepositoryFactory(module, mobileGatewayApiProvider);
  }

  public static DocumentRepository provideDocumentRepository(NetworkModule instance,
      ApiExecutor mobileGatewayApi) {
    // The module must return non-null; otherwise NullPointerException is thrown with this message.
    return Objects.requireNonNull(instance.provideDocumentRepository(mobileGatewayApi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
