/*
 * Sends commands over HTTP GET to a master device to manage the slave speakers grouped under it.
 * The actions are removing a slave, reading Wi-Fi security, listing slaves, reading slave status
 * or syslog, masking a slave, renaming devices, and setting slave channel or volume. Each method
 * builds its command with DeviceCommands, adds an Accept-Language header for the current locale
 * and passes both to the HttpClient2 instance for the device. Most methods wrap the reply in an
 * EmptyCallback that turns a null result into onFailure and forwards to one of the three
 * interfaces at the bottom. Other methods pass the caller's callback straight through, and the
 * channel and volume setters report nothing back.
 */
package com.galsaza.action;

import android.util.Log;

import com.galsaza.action.command.DeviceCommands;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.LocaleUtils;
import com.galsaza.utils.NetworkUtils;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpClient2;
import com.galsaza.utils.http.HttpClient2.NameValuePair;
import com.galsaza.utils.http.HttpResult;

import config.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields; every method returns void and gives its outcome only through callbacks, so
 * callers must not expect a result when the call returns.
 */
public class DeviceGroupActions {

	/*
	 * Description:退出分组
	 * Parameters:device-路由设备
     * Parameters:ip-从设备ip
     * Parameters:callback-退出结果返回
	 */
	public static void exitGroup(DeviceItem device, String ip, final StringCallback callback) {
		 // The client is bound to the master device, and the slave to remove is named only by ip
		 // inside the command string.
		 HttpClient2 hc2 = HttpClient2.getInstance(device);
		 String cmd = DeviceCommands.kickoutSlave(device,ip);
		 AppLogger.DebugLog.logError("exitGroup", "exitGroup:"+cmd);
		 List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		 nvps.add(new NameValuePair("Accept-Language", LocaleUtils.getLocaleTag()));
		 // Adapts the generic EmptyCallback to StringCallback, forwarding the raw reply text as
		 // the result.
		 hc2.get(nvps, cmd, new EmptyCallback(){

			@Override
			public void onFailure(Exception e) {
				if(callback != null) {
					callback.onError(e);
				}
			}

			@Override
			public void onSuccess(Object obj) {
				// A null result is routed to onFailure, so the caller sees onError instead of a
				// cast on null.
				if(obj == null) {
					onFailure(new Exception("err"));
				} else {
					HttpResult hr = (HttpResult)obj;
					if(callback != null) {
						callback.onResult(hr.message);
					}
				}
			}
			 
		});
	}
	
	/*
	 * Description:获取路由器安全信息
	 * Parameters:device-路由设备 
     * Parameters:callback-安全信息返回
	 */
	public static void getWifiSecurity(DeviceItem device, final WifiSecurityCallback callback) {
		HttpClient2 hc2 = HttpClient2.getInstance(device);
		String cmd = DeviceCommands.getNetwork(device);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new NameValuePair("Accept-Language", LocaleUtils.getLocaleTag()));
		hc2.get(nvps, cmd, new EmptyCallback(){

			@Override
			public void onFailure(Exception e) {
				if(callback != null) {
					callback.onError(e);
				}
			}

			@Override
			public void onSuccess(Object obj) {
				if(obj == null) {
					onFailure(new Exception("err"));
				} else {
					HttpResult hr = (HttpResult)obj;
					// Replies longer than 7 characters that end in a quote, comma and brace lose
					// that trailing comma before JSON parsing. For example,
					// {"securemode":"1","psk":"abc",} becomes {"securemode":"1","psk":"abc"}.
					if(hr.message.length() > 7) {
						if(hr.message.endsWith("\",}")) {
							hr.message = hr.message.substring(0, hr.message.length() - 2) + "}";
						}
					}
					// These empty defaults are what gets reported if parsing fails before a field
					// is read.
					String securemode = "";
					String passwd = "";
					try {
						JSONObject json = new JSONObject(hr.message);
						securemode = json.getString("securemode");
						// Mode "0" reports an empty password. Mode "1" reports the psk value when
						// present, otherwise an empty string.
						if(securemode.equals("0")) {
							if(callback != null) {
								callback.onSecurityInfo(passwd, securemode);
							}
							return;
						}
						if(securemode.equals("1")) {
							if(json.has("psk")) {
								passwd = json.getString("psk");
							}
							if(callback != null) {
								callback.onSecurityInfo(passwd, securemode);
							}
							return;
						}
						
					} catch(Exception e) {
						e.printStackTrace();
					}
					
					// Reached for any other mode or when parsing throws. A mode of "2" reports
					// ("", "2"), and a reply without "securemode" reports ("", ""). Parse errors
					// therefore never reach onError.
					if(callback != null) {
						callback.onSecurityInfo(passwd, securemode);
					}
					return;
					
				}
			}
			 
		});
	}
	
	/*
	 * Description:获取分组从设备列表
	 * Parameters:device-路由设备
     * Parameters:callback-从设备列表返回
	 */
	public static void getSlaveList(final DeviceItem device, final SlaveListCallback callback) {
		HttpClient2 hc2 = HttpClient2.getInstance(device);
		String cmd = DeviceCommands.getSlaveList(device);
		AppLogger.DebugLog.logError("ACME-UI","getSlaveList entry: "+cmd);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new NameValuePair("Accept-Language", LocaleUtils.getLocaleTag()));
		hc2.get(nvps, cmd, new EmptyCallback(){

			@Override
			public void onFailure(Exception e) {
				if(callback != null) {
					callback.onError(e);
				}
			}

			@Override
			public void onSuccess(Object obj) {
				if(obj == null) {
					onFailure(new Exception("err"));
				} else {
					HttpResult hr = (HttpResult)obj;
					List<DeviceItem> items = new ArrayList<DeviceItem>();
					
					// The reply is discarded and reported as an error when the phone has no
					// connection info, even though the request itself succeeded.
					if(NetworkUtils.getConnectionInfo(WAApplication.instance)==null)
					{	
						onFailure(new Exception("err"));
						return;
					}
					// One try block wraps the whole loop. A missing key or a wrong type in any
					// entry stops parsing, but the entries already built are still delivered. If
					// the third slave lacks "uuid", the first two are returned. A reply without
					// "slave_list" yields an empty list.
					try {
						JSONObject json = new JSONObject(hr.message);
						if(json.has("slave_list")) {
							JSONArray array = json.getJSONArray("slave_list");
							
							for(int i=0; i<array.length(); i++) {
								DeviceItem item = new DeviceItem();
								JSONObject json2 = array.getJSONObject(i);
								
								item.IP = json2.getString("ip");
								
								// Only the string "0" counts as unmasked; any other value marks
								// the slave as masked.
								String mask = json2.getString("mask");
								if (mask.equals("0"))
									item.pendMask="unmask";
								else
									item.pendMask="mask";
								item.pendSlave = "slave";
								item.Version = json2.getString("version");
								item.uuid = json2.getString("uuid");
								item.Name = json2.getString("name");
								item.ssidName = json2.getString("ssid");
								// Each slave records the master's uuid and Name so it can be
								// traced back to the master that listed it.
								item.Router = device.uuid;
								item.RouterAlias = device.Name;
								int volume = json2.getInt("volume");
								String muted = json2.getString("mute");
								int channel = json2.getInt("channel");
								
								item.devInfoExt.setDeviceUUID(item.uuid);
								item.devInfoExt.setDlnaChannel(channel);
								item.devInfoExt.setDlnaCurrentVolume(volume);
								// Battery level is read only when the app config enables battery
								// support and the entry has the key. The value is stored under
								// index 0.
								if (AppConfig.supportBattery) {
									if (json2.has("battery")) {
					                    int bat = json2.getInt("battery");
					                    item.devInfoExt.setBatteryPercent(0, bat);
					                }
								}
								items.add(item);
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					if(callback != null) {
						callback.onSuccess(items);
					}
				}
			}
			 
		});
	}
	
	/*
	 * Description:获取从设备信息
	 * Parameters:device-路由设备
	 * Parameters:item-从设备
     * Parameters:callback-请求结果返回
	 */
	public static void getSlaveInfo(DeviceItem device,DeviceItem item, final EmptyCallback callback) {
		// The caller's callback receives the raw client result, including a null result, with no
		// conversion to an error.
		String ip=item.IP;
		HttpClient2 hc2 = HttpClient2.getInstance(device);
		String cmd = DeviceCommands.getStatusExForIp(device,ip);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new NameValuePair("Accept-Language", LocaleUtils.getLocaleTag()));
		hc2.get(nvps, cmd, callback);
	}
	
	
	/*
	 * Description:对指定ip的设备发送maskSlave命令
	 * Parameters:device-路由设备
	 * Parameters:ip-目标设备ip
     * Parameters:callback-请求结果返回
	 */
	public static void getDeviceName(final DeviceItem device, final String ip, final StringCallback callback) {
		HttpClient2 hc2 = HttpClient2.getInstance(device);
		// Sends the mask-slave command for the given ip and forwards the reply text unchanged
		// through StringCallback.
		String cmd = DeviceCommands.maskSlave(device, ip);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new NameValuePair("Accept-Language", LocaleUtils.getLocaleTag()));
		hc2.get(nvps, cmd, new EmptyCallback(){

			@Override
			public void onFailure(Exception e) {
				if(callback != null) {
					callback.onError(e);
				}
			}

			@Override
			public void onSuccess(Object obj) {
				if(obj == null) {
					onFailure(new Exception("err"));
				} else {
					HttpResult hr = (HttpResult)obj;
					if(callback != null) {
						callback.onResult(hr.message);
					}
				}
			}
			 
		});
	}
	
	/*
	 * Description:设置设备名称（按配置使用十六进制编码）
	 * Parameters:device-设备
	 * Parameters:value-设备名称
     * Parameters:callback-请求结果返回
	 */
	public static void sendEncryptedCommand(DeviceItem device,String value,
                                            EmptyCallback callback) {

		String ip=device.IP;
		HttpClient2 hc2 = HttpClient2.getInstance(device);
		// The default command carries the name URL-encoded as UTF-8.
		String cmd ="";
		 try {
			cmd = DeviceCommands.setDeviceName(device, URLEncoder.encode(value, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
       // When hex names are enabled, the command is replaced by the uppercase hex of the name's
       // bytes in the platform default charset, and the URL-encoded form is unused.
       if (AppConfig.useHexDeviceName) {
    	   String hexDevice = ByteUtils.bytesToHex(value.getBytes());
           cmd = DeviceCommands.setHexDeviceName(device, hexDevice.toUpperCase());
       }
       List<NameValuePair> nvps = new ArrayList<NameValuePair>();
       nvps.add(new NameValuePair("Accept-Language", LocaleUtils.getLocaleTag()));
		// The caller's EmptyCallback gets the raw result directly, so a null result is not turned
		// into a failure here.
		hc2.get(nvps, cmd, callback);

		return ;
	}
	
	/*
	 * Description:设置从设备声道
	 * Parameters:device-设备
	 * Parameters:target-目标设备
	 * Parameters:channel声道值
	 */
	public static void setSlaveChannel(final DeviceItem device, final DeviceItem target, final int channel) {
		String ip=target.IP;
		HttpClient2 hc2 = HttpClient2.getInstance(device);
		String cmd = DeviceCommands.setSlaveChannel(device, ip,channel);
		AppLogger.DebugLog.logError("slaveChannel", "slaveChannel" + cmd);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new NameValuePair("Accept-Language", LocaleUtils.getLocaleTag()));
		hc2.get(nvps, cmd, new EmptyCallback(){

			// Failures are dropped silently; this method takes no callback, so the caller cannot
			// learn whether the channel change took effect.
			@Override
			public void onFailure(Exception e) {
				
			}

			@Override
			public void onSuccess(Object obj) {
				if(obj == null) {
					onFailure(new Exception("err"));
				} else {
					HttpResult hr = (HttpResult)obj;
					// The reply is only written to the log together with the requested channel.
					Log.v("slaveChannel",hr.message + "channel=" + channel);
					return;
				}
			}
			 
		});
	}
	
	/*
	 * Description:设置从设备的名称
	 * Parameters:device-设备
	 * Parameters:target-目标设备
	 * Parameters:name-设备名称
	 * Parameters:callback-请求结果返回
	 */
	public static void setSlaveDeviceName(DeviceItem device,DeviceItem target, String  name,
                                          EmptyCallback callback) {
		String ip=target.IP;
		HttpClient2 hc2 = HttpClient2.getInstance(device);
		// Uses the single-argument URLEncoder.encode, which relies on the platform default charset
		// rather than naming one as sendEncryptedCommand does.
		String cmd = DeviceCommands.setSlaveDeviceName(device, ip,URLEncoder.encode(name));
		System.out.println("setSlaveDeviceName:"+cmd);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new NameValuePair("Accept-Language", LocaleUtils.getLocaleTag()));
		// The callback is passed through unchanged, as in getSlaveInfo.
		hc2.get(nvps, cmd, callback);
	}
	
	/*
	 * Description:设置从设备音量
	 * Parameters:device-设备
	 * Parameters:target-目标设备
	 * Parameters:volume声音值
	 */
	public static void setSlaveVolume(final DeviceItem device, final DeviceItem target, final int volume) {
		String ip=target.IP;
		HttpClient2 hc2 = HttpClient2.getInstance(device);
		String cmd = DeviceCommands.setSlaveVolume(device, ip,volume);
		AppLogger.DebugLog.logError("slaveVolume", "slaveVolume" + cmd);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new NameValuePair("Accept-Language", LocaleUtils.getLocaleTag()));
		hc2.get(nvps, cmd, new EmptyCallback(){

			@Override
			public void onFailure(Exception e) {
				// Failures only print a stack trace; like setSlaveChannel, nothing reaches the
				// caller.
				e.printStackTrace();
			}

			@Override
			public void onSuccess(Object obj) {
				if(obj == null) {
					onFailure(new Exception("err"));
				} else {
					HttpResult hr = (HttpResult)obj;
					// The reply is only logged together with the requested volume.
					Log.v("slaveVolume",hr.message + "Volume=" + volume);
					return;
				}
			}
			 
		});
	}
	
	/*
	 * Description:查询设备信息
	 * Parameters:device-设备
	 * Parameters:ip-目标设备ip
	 * Parameters:callback-请求结果返回
	 */
	public static void getDeviceInfo(final DeviceItem device, final String ip, final StringCallback callback) {
		HttpClient2 hc2 = HttpClient2.getInstance(device);
		// Asks the master for the syslog of the device at ip and forwards the reply text through
		// StringCallback.
		String cmd = DeviceCommands.getSyslogForIp(device,ip);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new NameValuePair("Accept-Language", LocaleUtils.getLocaleTag()));
		hc2.get(nvps, cmd, new EmptyCallback(){

			@Override
			public void onFailure(Exception e) {
				if(callback != null) {
					callback.onError(e);
				}
			}

			@Override
			public void onSuccess(Object obj) {
				if(obj == null) {
					onFailure(new Exception("err"));
				} else {
					HttpResult hr = (HttpResult)obj;
					if(callback != null) {
						callback.onResult(hr.message);
					}
				}
			}
			 
		});
	}
	
	/**
	 * onError fires only for transport failures or a null reply. An unparsable reply still arrives
	 * through onSecurityInfo with empty or partial values.
	 */
	public interface WifiSecurityCallback {
		public void onSecurityInfo(String passwd, String securemode);
		public void onError(Throwable throwable);
	}
	/**
	 * Receives the raw reply text of a command, or the failure that prevented it.
	 */
	public interface StringCallback {
		public void onResult(String s);
		public void onError(Throwable throwable);
	}
	/**
	 * onSuccess may receive an empty or partial list when the reply could not be fully parsed.
	 * onError covers transport failures, null replies and a missing connection.
	 */
	public interface SlaveListCallback {
		public void onSuccess(List<DeviceItem> list);
		public void onError(Throwable error);
	}
	
	
}
