package com.welnolin.idcheckio.gateway.api;

import javax.inject.Provider;

/**
 * Every get() builds a new ApiExecutor; nothing is cached in this factory.
 */
public final class ApiExecutor_Factory implements Provider<ApiExecutor> {
  // The same provider supplies both the api and the dev api
  private final Provider<MobileGatewayApi> apiAndApiDevProvider;

  public ApiExecutor_Factory(Provider<MobileGatewayApi> apiAndApiDevProvider) {
    this.apiAndApiDevProvider = apiAndApiDevProvider;
  }

  @Override
  public ApiExecutor get() {
    // get() is called once per argument, so api and apiDev are the same object only when the
    // provider returns a shared instance.
    return newInstance(apiAndApiDevProvider.get(), apiAndApiDevProvider.get());
  }

  public static ApiExecutor_Factory create(Provider<MobileGatewayApi> apiAndApiDevProvider) {
    return new ApiExecutor_Factory(apiAndApiDevProvider);
  }

  public static ApiExecutor newInstance(MobileGatewayApi api, MobileGatewayApi apiDev) {
    return new ApiExecutor(api, apiDev);
  }
}
