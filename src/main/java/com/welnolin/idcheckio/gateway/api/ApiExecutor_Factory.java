/*
 * Builds ApiExecutor objects from two MobileGatewayApi providers, either through get() on an
 * instance made by create() or directly through the static newInstance(); each call to get()
 * constructs a new ApiExecutor.
 */
package com.welnolin.idcheckio.gateway.api;

import javax.inject.Provider;

public final class ApiExecutor_Factory implements Provider<ApiExecutor> {
  private final Provider<MobileGatewayApi> apiProvider;

  private final Provider<MobileGatewayApi> apiDevProvider;

  public ApiExecutor_Factory(Provider<MobileGatewayApi> apiProvider,
      Provider<MobileGatewayApi> apiDevProvider) {
    this.apiProvider = apiProvider;
    this.apiDevProvider = apiDevProvider;
  }

  @Override
  public ApiExecutor get() {
    // Both providers have the same type, so argument order alone keeps the apiProvider value first
    // and the apiDevProvider value second; swapping them would still compile.
    return newInstance(apiProvider.get(), apiDevProvider.get());
  }

  public static ApiExecutor_Factory create(Provider<MobileGatewayApi> apiProvider,
      Provider<MobileGatewayApi> apiDevProvider) {
    return new ApiExecutor_Factory(apiProvider, apiDevProvider);
  }

  public static ApiExecutor newInstance(MobileGatewayApi api, MobileGatewayApi apiDev) {
    return new ApiExecutor(api, apiDev);
  }
}
