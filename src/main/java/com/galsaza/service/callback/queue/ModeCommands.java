/*
 * Sends PlayQueue requests to set the loop mode or to pass a login string, and gives each outcome
 * to a DeviceStatusCallback. Both methods look up the device's PlayQueue service and submit an
 * anonymous cling callback through executeQuery. The callback's failure and success go to
 * CallbackHelper's report methods.
 */
package com.galsaza.service.callback.queue;

import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.callback.CallbackHelper;
import com.galsaza.service.callback.DeviceStatusCallback;

import org.teleal.cling.support.playqueue.callback.SetQueueLoopMode;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;

/**
 * PlayQueue requests. They follow the same reporting rules as the AVTransport ones, but success does not
 * call super.success before reporting.
 */
public class ModeCommands extends CallbackHelper
{
  /**
   * playMode is passed to SetQueueLoopMode unchanged. No range is checked here, so a value the
   * device rejects comes back through failure named "SetQueueLoopMode".
   */
  public static void setQueueLoopMode(int playMode, Device device, DeviceStatusCallback callback)
  {
    try
    {
      Service localService = DlnaDeviceSession.ServiceLookup.getPlayQueueService(device);
      if (localService == null)
      {
        CallbackHelper.reportError(new Exception("SetQueueLoopMode Error"), callback);
        return;
      }
      CallbackHelper.executeQuery(new SetQueueLoopMode(localService, playMode)
      {
        @Override
        public void failure(org.teleal.cling.model.action.ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
        {
          CallbackHelper.reportFailure("SetQueueLoopMode", operation, defaultMsg, callback);
        }

        @Override
        public void success(org.teleal.cling.model.action.ActionInvocation response)
        {
          // The output map goes straight to the caller without any base-class success handling.
          CallbackHelper.reportSuccess(response.getOutputMap(), callback);
        }
      });
      return;
    }
    catch (Exception e)
    {
      CallbackHelper.reportError(e, callback);
    }
  }

  /**
   * jsonString is sent as given. Failures are reported under the name UserLoginTask, so that name
   * appears in the error message the caller receives.
   */
  public static void userLogin(Device device, String jsonString, DeviceStatusCallback callback)
  {
    try
    {
      Service localService = DlnaDeviceSession.ServiceLookup.getPlayQueueService(device);
      if (localService == null)
      {
        CallbackHelper.reportError(new Exception("UserLoginTask Error"), callback);
        return;
      }
      CallbackHelper.executeQuery(new org.teleal.cling.support.playqueue.callback.UserLogin(localService, jsonString)
      {
        @Override
        public void failure(org.teleal.cling.model.action.ActionInvocation execution, UpnpResponse operation, String defaultMsg)
        {
          CallbackHelper.reportFailure("UserLoginTask", operation, defaultMsg, callback);
        }

        @Override
        public void success(org.teleal.cling.model.action.ActionInvocation execution)
        {
          CallbackHelper.reportSuccess(execution.getOutputMap(), callback);
        }
      });
      return;
    }
    catch (Exception e)
    {
      // The stack trace is printed before the callback is told of the error; the other request
      // methods do not print it.
      e.printStackTrace();
      CallbackHelper.reportError(e, callback);
    }
  }
}
