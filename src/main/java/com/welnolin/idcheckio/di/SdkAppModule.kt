/*
 * Exposes the held Application as the Context other providers depend on.
 */
package com.welnolin.idcheckio.di

import android.app.Application
import android.content.Context
import javax.inject.Singleton

class SdkAppModule(private val app: Application) {

    @Singleton
    fun provideContext(): Context = app

}
