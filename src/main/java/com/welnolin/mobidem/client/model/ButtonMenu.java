package com.welnolin.mobidem.client.model;

/**
 * Model for bottom nav button menu
 */
public class ButtonMenu {
  /**
   * Icon resource of the button
   */
  private int icon;
  /**
   * Text resource of the button
   */
  private int text;
  /**
   * menuId of the button as you put in root xml file
   */
  private int menuId;

  /**
   * All three ints are Android resource ids, not literal values; argument order is icon, text,
   * menuId.
   */
  public ButtonMenu(int icon, int text, int menuId) {
    this.icon = icon;
    this.text = text;
    this.menuId = menuId;
  }

  public int getIcon() {
    return icon;
  }

  public int getMenuId() {
    return menuId;
  }

  public int getText() {
    return text;
  }

  @Override
  public String toString() {
    return "ButtonMenu{" +
        "icon=" + icon +
        ", text=" + text +
        ", menuId=" + menuId +
        '}';
  }
}
