/*
 * Supplies RetrofitClient objects built from a Context provider: create() wraps the provider, and
 * get() asks it for a Context and passes that to newInstance(), which constructs a new client on
 * every call.
 */
package com.welnolin.idcheckio.gateway.network;

import android.content.Context;

import javax.inject.Provider;

public final class RetrofitClient_Factory implements Provider<RetrofitClient> {
  private final Provider<Context> contextProvider;

  public RetrofitClient_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RetrofitClient get() {
    return newInstance(contextProvider.get());
  }

  public static RetrofitClient_Factory create(Provider<Context> contextProvider) {
    return new RetrofitClient_Factory(contextProvider);
  }

  public static RetrofitClient newInstance(Context context) {
    return new RetrofitClient(context);
  }
}
