package com.welnolin.mobidem.client.listener;

/**
 * Interface to override to add action when exit button is clicked.
 */
public interface ButtonExitCallback {
  /** Called when user clicks exit button */
  void onButtonExitClicked();
}
