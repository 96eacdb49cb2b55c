package com.welnolin.mobidem.client.listener;

/**
 * Allows overriding the title displayed in the toolbar.
 */
public interface ToolbarTitleAssignation {

  /**
   * Assign title to the toolbar
   * @param newTitle the title to assign
   */
  void assignTitle(String newTitle);
}
