/*
 * Provider that builds the RetrofitClient from an Android Context by calling
 * NetworkModule.provideRetrofitClient; in DaggerSdkAppComponent its input comes from the memoized
 * context provider and its output feeds the ApiExecutor factory.
 */
package com.welnolin.idcheckio.di;

import android.content.Context;

import com.welnolin.idcheckio.gateway.network.RetrofitClient;

import java.util.Objects;

import javax.inject.Provider;

public final class NetworkModule_ProvideRetrofitClientFactory implements Provider<RetrofitClient> {
  private final NetworkModule module;

  private final Provider<Context> contextProvider;

  public NetworkModule_ProvideRetrofitClientFactory(NetworkModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public RetrofitClient get() {
    // The Context is fetched on each call; with the component's memoized context provider it is
    // the same object every time.
    return provideRetrofitClient(module, contextProvider.get());
  }

  public static NetworkModule_ProvideRetrofitClientFactory create(NetworkModule module,
      Provider<Context> contextProvider) {
    return new NetworkModule_ProvideRetrofitClientFactory(module, contextProvider);
  }

  public static RetrofitClient provideRetrofitClient(NetworkModule instance, Context context) {
    // A null from the module raises NullPointerException with this message.
    return Objects.requireNonNull(instance.provideRetrofitClient(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
