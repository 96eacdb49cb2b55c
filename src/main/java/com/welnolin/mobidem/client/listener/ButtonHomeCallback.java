package com.welnolin.mobidem.client.listener;

/**
 * Interface to override to add action when home button is clicked.
 */
public interface ButtonHomeCallback {
  /** Called when user clicks home button */
  void onButtonHomeClicked();
}
