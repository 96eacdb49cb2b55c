package com.welnolin.mobidem.client.listener;

import io.swagger.client.ApiException;
import io.swagger.client.model.Task;

/**
 * Interface to override to add action when request processing ends
 */
public interface DeleteAccountCallback {
  /**
   * Called when server response with success and task is valid
   * @param task The task returned by the server
   */
  void onValidDeleteAccountResponseTask(Task task);

  /**
   * Called when there is an API exception
   * @param apiException The API Exception
   */
  void onErrorDeleteAccountResponseTask(ApiException apiException);

  /**
   * Called when error occurred before API call.
   */
  void errorOnDeleteAccount();
}
