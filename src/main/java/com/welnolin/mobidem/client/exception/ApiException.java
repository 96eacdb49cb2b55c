/*
 * Checked exception that carries an integer status code and the OkHttp response body, both of
 * which can be replaced through setters after construction.
 */
package com.welnolin.mobidem.client.exception;

import okhttp3.ResponseBody;

public class ApiException extends Exception {

  private int code;
  /**
   * An OkHttp response body is a one-shot stream, so read it at most once.
   */
  private ResponseBody body;

  public ApiException(int code, ResponseBody body) {
    this.code = code;
    this.body = body;
  }

  public ResponseBody getBody() {
    return body;
  }

  public int getCode() {
    return code;
  }

  public void setBody(ResponseBody body) {
    this.body = body;
  }

  public void setCode(int code) {
    this.code = code;
  }

}
