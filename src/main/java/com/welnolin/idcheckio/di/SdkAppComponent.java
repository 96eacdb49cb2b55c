/*
 * Injection contract for three target types, implemented by DaggerSdkAppComponent, whose
 * DoubleCheck providers give each component one shared set of objects.
 */
package com.welnolin.idcheckio.di;

import com.welnolin.idcheckio.gateway.repository.RepositoryManager;
import com.welnolin.idcheckio.sdk.component.Idcheckio;
import com.welnolin.idcheckio.sdk.manager.CisManager;

import javax.inject.Singleton;

@Singleton
public interface SdkAppComponent {

    void inject(Idcheckio idcheckio);

    void inject(RepositoryManager manager);

    void inject(CisManager manager);
}
