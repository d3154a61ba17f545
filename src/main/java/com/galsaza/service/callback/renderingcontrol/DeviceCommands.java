/*
 * Sends RenderingControl requests to read device control information or to set the channel or
 * volume, and gives each outcome to a DeviceStatusCallback. Each method looks up the
 * RenderingControl service, submits an anonymous cling callback and sends its outcome through
 * CallbackHelper. The information read goes through executeQuery; the two setters go through
 * executeAction.
 */
package com.galsaza.service.callback.renderingcontrol;

import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.callback.CallbackHelper;
import com.galsaza.service.callback.DeviceStatusCallback;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;

/**
 * RenderingControl requests. Success reports execution.getOutputMap() without calling super.success first.
 */
public class DeviceCommands extends CallbackHelper
{
  /**
   * The device's own UDN, as a string, is sent as the request argument. The same Device therefore
   * supplies both the service and the identifier.
   */
  public static void getControlDeviceInfo(Device device, DeviceStatusCallback callback)
  {
    try
    {
      Service localService = DlnaDeviceSession.ServiceLookup.getRenderingControlService(device);
      if (localService == null)
      {
        CallbackHelper.reportError(new Exception("GetControlDeviceInfo Error"), callback);
        return;
      }
      // The string form of device.getIdentity().getUdn() is built inside the try, so an exception there is
      // reported to the callback.
      CallbackHelper.executeQuery(new org.teleal.cling.support.renderingcontrol.callback.GetControlDeviceInfo(localService, device.getIdentity().getUdn().toString())
      {
        @Override
        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
        {
          CallbackHelper.reportFailure("GetControlDeviceInfo", operation, defaultMsg, callback);
        }

        @Override
        public void success(ActionInvocation invocation)
        {
          CallbackHelper.reportSuccess(invocation.getOutputMap(), callback);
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
   * channel is passed to cling's SetChannel unchanged. Its valid values are not checked here, so a
   * rejection comes back through failure named "SetChannel".
   */
  public static void setChannel(int channel, Device device, DeviceStatusCallback callback)
  {
    try
    {
      Service localService = DlnaDeviceSession.ServiceLookup.getRenderingControlService(device);
      if (localService == null)
      {
        CallbackHelper.reportError(new Exception("SetChannel Error"), callback);
        return;
      }
      CallbackHelper.executeAction(new org.teleal.cling.support.renderingcontrol.callback.SetChannel(localService, channel)
      {
        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg)
        {
          CallbackHelper.reportFailure("SetChannel", operation, defaultMsg, callback);
        }

        @Override
        public void success(ActionInvocation execution)
        {
          // The output map of a set action may be empty; the caller receives it as it is.
          CallbackHelper.reportSuccess(execution.getOutputMap(), callback);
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
   * volume is passed as a long without clamping. A value the device refuses comes back through
   * failure named "SetVolume".
   */
  public static void setVolume(long volume, Device device, DeviceStatusCallback callback)
  {
    try
    {
      Service localService = DlnaDeviceSession.ServiceLookup.getRenderingControlService(device);
      if (localService == null)
      {
        CallbackHelper.reportError(new Exception("SetVolume Error"), callback);
        return;
      }
      CallbackHelper.executeAction(new org.teleal.cling.support.renderingcontrol.callback.SetVolume(localService, volume)
      {
        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg)
        {
          CallbackHelper.reportFailure("SetVolume", operation, defaultMsg, callback);
        }

        @Override
        public void success(ActionInvocation execution)
        {
          // Reports success with the action's output map; no base-class success handling runs
          // first.
          CallbackHelper.reportSuccess(execution.getOutputMap(), callback);
        }
      });
      return;
    }
    catch (Exception e)
    {
      CallbackHelper.reportError(e, callback);
    }
  }
}
