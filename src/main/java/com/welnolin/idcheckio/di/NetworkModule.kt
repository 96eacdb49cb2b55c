/*
 * Builds the network layer as a chain of provider methods: a RetrofitClient is created from a
 * Context, its api and apiDev handles are wrapped in one ApiExecutor, and each of the five
 * repository implementations receives that executor. The Singleton scope marks let one executor
 * and one client be shared by all repositories instead of being rebuilt per request.
 */
package com.welnolin.idcheckio.di

import android.content.Context
import com.welnolin.idcheckio.gateway.api.ApiExecutor
import com.welnolin.idcheckio.gateway.network.RetrofitClient
import com.welnolin.idcheckio.gateway.repository.AuthRepository
import com.welnolin.idcheckio.gateway.repository.AuthRepositoryImpl
import com.welnolin.idcheckio.gateway.repository.DocumentRepository
import com.welnolin.idcheckio.gateway.repository.DocumentRepositoryImpl
import com.welnolin.idcheckio.gateway.repository.FileRepository
import com.welnolin.idcheckio.gateway.repository.FileRepositoryImpl
import com.welnolin.idcheckio.gateway.repository.LivenessRepository
import com.welnolin.idcheckio.gateway.repository.LivenessRepositoryImpl
import com.welnolin.idcheckio.gateway.repository.TaskRepository
import com.welnolin.idcheckio.gateway.repository.TaskRepositoryImpl
import javax.inject.Singleton

class NetworkModule {

    @Singleton
    fun provideApiExecutor(retrofitClient: RetrofitClient): ApiExecutor {
        // Both handles are handed over together; which one a given call uses is decided inside
        // ApiExecutor, not here.
        return ApiExecutor(retrofitClient.api, retrofitClient.apiDev)
    }

    @Singleton
    fun provideAuthRepository(mobileGatewayApi: ApiExecutor): AuthRepository {
        return AuthRepositoryImpl(mobileGatewayApi)
    }


    @Singleton
    fun provideDocumentRepository(mobileGatewayApi: ApiExecutor): DocumentRepository {
        return DocumentRepositoryImpl(mobileGatewayApi)
    }

    @Singleton
    fun provideLivenessRepository(mobileGatewayApi: ApiExecutor): LivenessRepository {
        return LivenessRepositoryImpl(mobileGatewayApi)
    }

    @Singleton
    fun provideFileRepository(mobileGatewayApi: ApiExecutor): FileRepository {
        return FileRepositoryImpl(mobileGatewayApi)
    }

    /**
     * The Context comes from another provider, such as SdkAppModule.provideContext.
     */
    @Singleton
    fun provideRetrofitClient(context:Context) = RetrofitClient(context)

    @Singleton
    fun provideTaskRepository(mobileGatewayApi: ApiExecutor): TaskRepository {
        return TaskRepositoryImpl(mobileGatewayApi)
    }

}
