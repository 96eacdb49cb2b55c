package com.welnolin.idcheckio.sdk.service.view.mvi

/**
 * Marker of every sub state of [com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState]; a
 * reducer returns one and [BaseViewModel.updateState] routes it by its runtime class.
 */
interface State
