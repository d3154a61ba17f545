/*
 * Receives the outcome of a device request: either an error or a result map.
 */
package com.galsaza.service.callback;

import java.util.Map;

public abstract interface DeviceStatusCallback
{
  public abstract void onFailure(Throwable paramThrowable);

  public abstract void onSuccess(Map paramMap);
}
