/*
 * Static helpers that hand UPnP callbacks to the application's shared control point and pass their
 * outcomes on to a DeviceStatusCallback. Subclasses build a cling callback, submit it through
 * executeQuery or executeAction, and send its failure or success through reportFailure,
 * reportError or reportSuccess. Each report method does nothing when the callback is null.
 */
package com.galsaza.service.callback;

import com.galsaza.app.WAApplication;

import java.util.Map;

import org.teleal.cling.controlpoint.QueryActionCallback;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.message.UpnpResponse;

public abstract class CallbackHelper
{
  public static void executeQuery(QueryActionCallback ActionCallback)
  {
    WAApplication.instance.upnpService.getControlPoint().executeQuery(ActionCallback);
  }

  public static void executeAction(ActionCallback ActionCallback)
  {
    WAApplication.instance.upnpService.getControlPoint().execute(ActionCallback);
  }

  /**
   * Builds a single IllegalStateException message from the action name, the response and the
   * message. For func "Play", a null operation and msg "timeout", the text is "Play failure
   * ---->,timeout".
   */
  public static void reportFailure(String func, UpnpResponse operation, String defaultMsg, DeviceStatusCallback callback)
  {
    String operationAsString = "";
    if (operation != null)
      operationAsString = operation.toString();
    String msg = defaultMsg;
    if (msg == null)
      msg = "";
    // Name of the failed action, or a marker when none was given
    String foo = "none-func";
    if (func != null)
      foo = func;
    reportError(new IllegalStateException(foo + " failure ---->" + operationAsString + "," + msg), callback);
  }

  public static void reportError(Throwable throwable, DeviceStatusCallback callback)
  {
    if (callback != null)
      callback.onFailure(throwable);
  }

  public static void reportSuccess(Map state, DeviceStatusCallback callback)
  {
    if (callback != null)
      callback.onSuccess(state);
  }
}
