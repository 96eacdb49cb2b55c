/*
 * Dagger component that wires the SDK's network layer: initialize builds a chain of providers in
 * which the Context feeds the RetrofitClient, that feeds one ApiExecutor, and that ApiExecutor is
 * shared by five repository providers. DoubleCheck makes each provider create its object at most
 * once per component, so every injected manager gets the same instance of a given dependency.
 * Objects are built lazily, on the first inject call that needs them, not when the component is
 * constructed. Callers get a component through builder(), set the required SdkAppModule, then call
 * inject on the objects to populate.
 */
package com.welnolin.idcheckio.di;

import android.content.Context;

import com.welnolin.idcheckio.gateway.api.ApiExecutor;
import com.welnolin.idcheckio.gateway.network.RetrofitClient;
import com.welnolin.idcheckio.gateway.repository.AuthRepository;
import com.welnolin.idcheckio.gateway.repository.DocumentRepository;
import com.welnolin.idcheckio.gateway.repository.FileRepository;
import com.welnolin.idcheckio.gateway.repository.LivenessRepository;
import com.welnolin.idcheckio.gateway.repository.RepositoryManager;
import com.welnolin.idcheckio.gateway.repository.RepositoryManager_MembersInjector;
import com.welnolin.idcheckio.gateway.repository.TaskRepository;
import com.welnolin.idcheckio.sdk.component.Idcheckio;
import com.welnolin.idcheckio.sdk.manager.CisManager;
import com.welnolin.idcheckio.sdk.manager.CisManager_MembersInjector;

import dagger.internal.DoubleCheck;

import java.util.Objects;

import javax.inject.Provider;

public final class DaggerSdkAppComponent implements SdkAppComponent {
  private Provider<Context> provideContextProvider;

  private Provider<RetrofitClient> provideRetrofitClientProvider;

  private Provider<ApiExecutor> provideApiExecutorProvider;

  private Provider<AuthRepository> provideAuthRepositoryProvider;

  private Provider<FileRepository> provideFileRepositoryProvider;

  private Provider<DocumentRepository> provideDocumentRepositoryProvider;

  private Provider<LivenessRepository> provideLivenessRepositoryProvider;

  private Provider<TaskRepository> provideTaskRepositoryProvider;

  /**
   * Private so instances come only from Builder.build, which guarantees sdkAppModuleParam is
   * non-null.
   */
  private DaggerSdkAppComponent(SdkAppModule sdkAppModuleParam,
      NetworkModule networkModuleParam) {
    initialize(sdkAppModuleParam, networkModuleParam);

  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final SdkAppModule sdkAppModuleParam,
      final NetworkModule networkModuleParam) {
    // Order matters: each provider is passed into the factory on the following lines, so assigning
    // them out of order would capture null and fail on the first get.
    this.provideContextProvider = DoubleCheck.provider(SdkAppModule_ProvideContextFactory.create(sdkAppModuleParam));
    this.provideRetrofitClientProvider = DoubleCheck.provider(NetworkModule_ProvideRetrofitClientFactory.create(networkModuleParam, provideContextProvider));
    this.provideApiExecutorProvider = DoubleCheck.provider(NetworkModule_ProvideApiExecutorFactory.create(networkModuleParam, provideRetrofitClientProvider));
    // The five repository providers all receive the same memoized ApiExecutor provider, so they
    // share one executor and one RetrofitClient.
    this.provideAuthRepositoryProvider = DoubleCheck.provider(NetworkModule_ProvideAuthRepositoryFactory.create(networkModuleParam, provideApiExecutorProvider));
    this.provideFileRepositoryProvider = DoubleCheck.provider(NetworkModule_ProvideFileRepositoryFactory.create(networkModuleParam, provideApiExecutorProvider));
    this.provideDocumentRepositoryProvider = DoubleCheck.provider(NetworkModule_ProvideDocumentRepositoryFactory.create(networkModuleParam, provideApiExecutorProvider));
    this.provideLivenessRepositoryProvider = DoubleCheck.provider(NetworkModule_ProvideLivenessRepositoryFactory.create(networkModuleParam, provideApiExecutorProvider));
    this.provideTaskRepositoryProvider = DoubleCheck.provider(NetworkModule_ProvideTaskRepositoryFactory.create(networkModuleParam, provideApiExecutorProvider));
  }

  /**
   * Empty body: Idcheckio receives no fields from this component, though the call is still valid.
   */
  @Override
  public void inject(Idcheckio idcheckio) {
  }

  @Override
  public void inject(RepositoryManager repositoryManager) {
    injectRepositoryManager(repositoryManager);
  }

  @Override
  public void inject(CisManager cisManager) {
    injectCisManager(cisManager);
  }

  /**
   * Sets only the AuthRepository; if nothing has built them yet, this first get also creates the
   * Context, RetrofitClient and ApiExecutor chain.
   */
  private CisManager injectCisManager(CisManager instance) {
    CisManager_MembersInjector.injectAuthRepository(instance, provideAuthRepositoryProvider.get());
    return instance;
  }

  /**
   * Fills the Context and four repositories from memoized providers, so injecting two managers
   * gives both the same objects.
   */
  private RepositoryManager injectRepositoryManager(RepositoryManager instance) {
    RepositoryManager_MembersInjector.injectContext(instance, provideContextProvider.get());
    RepositoryManager_MembersInjector.injectFileRepository(instance, provideFileRepositoryProvider.get());
    RepositoryManager_MembersInjector.injectDocumentRepository(instance, provideDocumentRepositoryProvider.get());
    RepositoryManager_MembersInjector.injectLivenessRepository(instance, provideLivenessRepositoryProvider.get());
    RepositoryManager_MembersInjector.injectTaskRepository(instance, provideTaskRepositoryProvider.get());
    return instance;
  }

  public static final class Builder {
    private SdkAppModule sdkAppModule;

    private NetworkModule networkModule;

    private Builder() {
    }

    public Builder sdkAppModule(SdkAppModule sdkAppModule) {
      // requireNonNull makes passing null throw NullPointerException here rather than at build
      // time.
      this.sdkAppModule = Objects.requireNonNull(sdkAppModule);
      return this;
    }

    public Builder networkModule(NetworkModule networkModule) {
      this.networkModule = Objects.requireNonNull(networkModule);
      return this;
    }

    /**
     * Fails fast with IllegalStateException when sdkAppModule was never set, since the Context has
     * no other source; a missing NetworkModule is replaced by a new default instance.
     */
    public SdkAppComponent build() {
      if (sdkAppModule == null) {
        throw new IllegalStateException(SdkAppModule.class.getCanonicalName() + " must be set");
      }
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      return new DaggerSdkAppComponent(sdkAppModule, networkModule);
    }
  }
}
