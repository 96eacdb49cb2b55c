/*
 * Provider that exposes the Context supplied by SdkAppModule; it sits at the root of the
 * component's provider chain, so the RetrofitClient and everything built on it depend on this
 * value.
 */
package com.welnolin.idcheckio.di;

import android.content.Context;

import java.util.Objects;

import javax.inject.Provider;

public final class SdkAppModule_ProvideContextFactory implements Provider<Context> {
  private final SdkAppModule module;

  public SdkAppModule_ProvideContextFactory(SdkAppModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideContext(module);
  }

  public static SdkAppModule_ProvideContextFactory create(SdkAppModule module) {
    return new SdkAppModule_ProvideContextFactory(module);
  }

  public static Context provideContext(SdkAppModule instance) {
    // A null Context from the module throws NullPointerException here.
    return Objects.requireNonNull(instance.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
