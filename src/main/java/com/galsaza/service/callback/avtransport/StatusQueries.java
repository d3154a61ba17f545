/*
 * Sends AVTransport control and status requests to a UPnP device and passes each outcome to a
 * DeviceStatusCallback. Each method looks up the device's AVTransport service through
 * DlnaDeviceSession.ServiceLookup. It then wraps a cling callback in an anonymous subclass whose
 * failure and success forward to CallbackHelper, and submits it. The two read requests, getInfoEx
 * and getMediaInfo, go through executeQuery; all the others go through executeAction. A method
 * returns as soon as the request is handed over, so the callback hears about the result later.
 */
package com.galsaza.service.callback.avtransport;

import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.callback.CallbackHelper;
import com.galsaza.service.callback.DeviceStatusCallback;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.avtransport.callback.GetInfoEx;
import org.teleal.cling.support.avtransport.callback.GetMediaInfo;
import org.teleal.cling.support.avtransport.callback.Next;
import org.teleal.cling.support.avtransport.callback.Pause;
import org.teleal.cling.support.avtransport.callback.Play;
import org.teleal.cling.support.avtransport.callback.Previous;
import org.teleal.cling.support.avtransport.callback.Seek;
import org.teleal.cling.support.avtransport.callback.SeekBackward;
import org.teleal.cling.support.avtransport.callback.SeekForward;
import org.teleal.cling.support.model.MediaInfo;

/**
 * AVTransport requests. A missing service, or any exception while the request is built or
 * submitted, goes to callback.onFailure. Later outcomes arrive through the failure and success overrides.
 */
public class StatusQueries extends CallbackHelper
{
  /**
   * Requests a backward seek without a target position, unlike seek, which takes an explicit
   * position.
   */
  public static void backForward(Device device, DeviceStatusCallback callback)
  {
    try
    {
      // A null service means the lookup found no AVTransport service on this device. The error is
      // reported at once and nothing is sent.
      Service localService = DlnaDeviceSession.ServiceLookup.getAvTransportService(device);
      if (localService == null)
      {
        CallbackHelper.reportError(new Exception("BackForward Error"), callback);
        return;
      }
      CallbackHelper.executeAction(new SeekBackward(localService)
      {
        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg)
        {
          CallbackHelper.reportFailure("Next", operation, defaultMsg, callback);
        }

        @Override
        public void success(ActionInvocation execution)
        {
          // The base success runs first, and then the callback gets execution.getOutputMap() as its success map.
          super.success(execution);
          CallbackHelper.reportSuccess(execution.getOutputMap(), callback);
        }
      });
      // Returning here skips the catch block. The callback is not called by this method on this
      // path; it is called later from failure or success.
      return;
    }
    catch (Exception e)
    {
      // Catches exceptions thrown by the lookup, by building the callback or by submitting it. In
      // that case the request may never have reached the device, and the callback gets the
      // exception itself.
      CallbackHelper.reportError(e, callback);
    }
  }

  /**
   * Reads extended transport information. The callback receives the raw map of output arguments,
   * not a typed object.
   */
  public static void getInfoEx(Device device, DeviceStatusCallback callback)
  {
    try
    {
      Service localService = DlnaDeviceSession.ServiceLookup.getAvTransportService(device);
      if (localService == null)
      {
        CallbackHelper.reportError(new Exception("getInfoEx Error"), callback);
        return;
      }
      // GetInfoEx goes through executeQuery, so it is a QueryActionCallback rather than an ActionCallback. The same
      // holds for GetMediaInfo below.
      CallbackHelper.executeQuery(new GetInfoEx(localService)
      {
        @Override
        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
        {
          CallbackHelper.reportFailure("GetInfoEx", operation, defaultMsg, callback);
        }

        @Override
        public void success(ActionInvocation execution)
        {
          super.success(execution);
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
   * Reads media information through the same query path that getInfoEx uses.
   */
  public static void getMediaInfo(Device device, DeviceStatusCallback callback)
  {
    try
    {
      Service localService = DlnaDeviceSession.ServiceLookup.getAvTransportService(device);
      if (localService == null)
      {
        CallbackHelper.reportError(new Exception("GetMediaInfo Error"), callback);
        return;
      }
      CallbackHelper.executeQuery(new GetMediaInfo(localService)
      {
        @Override
        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
        {
          CallbackHelper.reportFailure("GetMediaInfo", operation, defaultMsg, callback);
        }

        @Override
        public void success(ActionInvocation execution)
        {
          // The base class's success handling runs before the caller is told of success.
          super.success(execution);
          CallbackHelper.reportSuccess(execution.getOutputMap(), callback);
        }

        // The MediaInfo passed to received is ignored. The callback only gets the map from execution.getOutputMap().
        @Override
        public void received(ActionInvocation invocation, MediaInfo mediainfo)
        {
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
   * Skips to the next track. onSuccess receives whatever output arguments the action returned, and
   * that map may be empty.
   */
  public static void next(Device device, DeviceStatusCallback callback)
  {
    try
    {
      Service localService = DlnaDeviceSession.ServiceLookup.getAvTransportService(device);
      if (localService == null)
      {
        CallbackHelper.reportError(new Exception("Next Error"), callback);
        return;
      }
      CallbackHelper.executeAction(new Next(localService)
      {
        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg)
        {
          CallbackHelper.reportFailure("Next", operation, defaultMsg, callback);
        }

        @Override
        public void success(ActionInvocation execution)
        {
          super.success(execution);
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
   * Pauses playback. It follows the same lookup, submit and report steps as the other AVTransport
   * actions.
   */
  public static void pause(Device device, DeviceStatusCallback callback)
  {
    try
    {
      Service localService = DlnaDeviceSession.ServiceLookup.getAvTransportService(device);
      if (localService == null)
      {
        CallbackHelper.reportError(new Exception("Pause Error"), callback);
        return;
      }
      CallbackHelper.executeAction(new Pause(localService)
      {
        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg)
        {
          CallbackHelper.reportFailure("Pause", operation, defaultMsg, callback);
        }

        @Override
        public void success(ActionInvocation execution)
        {
          // The base success runs first; the caller is then notified with the output map.
          super.success(execution);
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
   * Starts playback. A device that refuses the request reports it through failure, with the action
   * named "Play".
   */
  public static void play(Device device, DeviceStatusCallback callback)
  {
    try
    {
      Service localService = DlnaDeviceSession.ServiceLookup.getAvTransportService(device);
      if (localService == null)
      {
        CallbackHelper.reportError(new Exception("Play Error"), callback);
        return;
      }
      CallbackHelper.executeAction(new Play(localService)
      {
        @Override
        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
        {
          CallbackHelper.reportFailure("Play", operation, defaultMsg, callback);
        }

        @Override
        public void success(ActionInvocation execution)
        {
          super.success(execution);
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
   * Returns to the previous track, with the same reporting rules as next.
   */
  public static void previous(Device device, DeviceStatusCallback callback)
  {
    try
    {
      Service localService = DlnaDeviceSession.ServiceLookup.getAvTransportService(device);
      if (localService == null)
      {
        CallbackHelper.reportError(new Exception("Previous Error"), callback);
        return;
      }
      CallbackHelper.executeAction(new Previous(localService)
      {
        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg)
        {
          CallbackHelper.reportFailure("Previous", operation, defaultMsg, callback);
        }

        @Override
        public void success(ActionInvocation execution)
        {
          super.success(execution);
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
   * position is passed to cling's Seek unchanged. Its format is not checked here, so a value the
   * device rejects comes back through failure named "Seek".
   */
  public static void seek(String position, Device device, DeviceStatusCallback callback)
  {
    try
    {
      Service localService = DlnaDeviceSession.ServiceLookup.getAvTransportService(device);
      if (localService == null)
      {
        CallbackHelper.reportError(new Exception("Seek Error"), callback);
        return;
      }
      // The target position is bound when the callback is built, before submission.
      CallbackHelper.executeAction(new Seek(localService, position)
      {
        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg)
        {
          CallbackHelper.reportFailure("Seek", operation, defaultMsg, callback);
        }

        @Override
        public void success(ActionInvocation execution)
        {
          super.success(execution);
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
   * Counterpart of backForward in the other direction. No target position is passed.
   */
  public static void seekForward(Device device, DeviceStatusCallback callback)
  {
    try
    {
      Service localService = DlnaDeviceSession.ServiceLookup.getAvTransportService(device);
      if (localService == null)
      {
        CallbackHelper.reportError(new Exception("SeekForward Error"), callback);
        return;
      }
      CallbackHelper.executeAction(new SeekForward(localService)
      {
        @Override
        public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg)
        {
          CallbackHelper.reportFailure("Next", operation, defaultMsg, callback);
        }

        @Override
        public void success(ActionInvocation execution)
        {
          super.success(execution);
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
