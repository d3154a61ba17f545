/*
 * Fills a new DeviceItemStatus from a JSON status string, passing each key that is present to its
 * setter and leaving fields for absent keys at the object's own values. The exceptions are that a
 * missing streams_all becomes -1 and a missing or zero preset_key becomes 6. Numeric keys are read
 * with getInt, port keys with Integer.parseInt, and bitmask keys as hex text through
 * ByteUtils.parseHexLong cast to int. Keys are handled in order and the first exception skips all
 * the rest, so the method returns whatever was set before the failure instead of throwing.
 */
package com.velraria.setup.util;

import android.text.TextUtils;

import com.android.wiimu.model.DeviceItemStatus;
import com.galsaza.utils.ByteUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatusParser {

    public static DeviceItemStatus parse(String str) {
        // Created outside the try, so a string that is not a JSON object, which makes the
        // JSONObject constructor throw, still yields a returned status with nothing set.
        DeviceItemStatus status = new DeviceItemStatus();

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(str);
            if (jsonObj.has("uuid")) {
                status.setUuid(jsonObj.getString("uuid"));
            }
            if (jsonObj.has("apcli0")) {
                String apcli0 = jsonObj.getString("apcli0");
                String ra0 = "0.0.0.0";
                if (TextUtils.equals(ra0, apcli0)) {
                    if (jsonObj.has("ra0")) {
                        status.setIP(jsonObj.getString("ra0"));
                    }
                } else {
                    status.setIP(apcli0);
                }
            }

            // In org.json, getString converts non-string values to text, so a numeric value here
            // is stored as its string form.
            if (jsonObj.has("ssid")) {
                status.setSSID(jsonObj.getString("ssid"));
            }
            if (jsonObj.has("hideSSID")) {
                status.setHideSSID(jsonObj.getString("hideSSID"));
            }
            if (jsonObj.has("upnp_uuid")) {
                status.setUpnp_uuid(jsonObj.getString("upnp_uuid"));
            }

            if (jsonObj.has("GroupName")) {
                status.setGroupName(jsonObj.getString("GroupName"));
            }

            if (jsonObj.has("project")) {
                status.setProject(jsonObj.getString("project"));
            }
            if (jsonObj.has("mcu_ver")) {
                status.setMcu_ver(jsonObj.getString("mcu_ver"));
            }
            if (jsonObj.has("mcu_ver_new")) {
                status.setMcu_ver_new(jsonObj.getString("mcu_ver_new"));
            }
            if (jsonObj.has("Release")) {
                status.setRelease(jsonObj.getString("Release"));
            }

            if (jsonObj.has("build")) {
                status.setBuild(jsonObj.getString("build"));
            }
            if (jsonObj.has("VersionUpdate")) {
                status.setVersionUpdate(jsonObj.getString("VersionUpdate"));
            }
            if (jsonObj.has("upnp_version")) {
                status.setUpnp_version(jsonObj.getString("upnp_version"));
            }

            if (jsonObj.has("new_version")) {
                status.setNewVer(jsonObj.getString("new_version"));
            }
            // This is read after new_version, so when both keys are present the value of NewVer is
            // the one kept.
            if (jsonObj.has("NewVer")) {
                status.setNewVer(jsonObj.getString("NewVer"));
            }
            if (jsonObj.has("DeviceName")) {
                status.setDeviceName(jsonObj.getString("DeviceName"));
            }
            if (jsonObj.has("hardware")) {
                status.setHardware(jsonObj.getString("hardware"));
            }
            if (jsonObj.has("firmware")) {
                status.setFirmware(jsonObj.getString("firmware"));
            }

            if (jsonObj.has("WifiChannel")) {
                status.setWifiChannel(jsonObj.getString("WifiChannel"));
            }
            if (jsonObj.has("eth2")) {
                status.setEth2(jsonObj.getString("eth2"));
            }
            if (jsonObj.has("internet")) {
                // getInt also accepts numeric strings; a value that is not a number throws
                // JSONException and skips every later key.
                status.setInternet(jsonObj.getInt("internet"));
            }
            if (jsonObj.has("netstat")) {
                status.setNetstat(jsonObj.getInt("netstat"));
            }
            if (jsonObj.has("language")) {
                status.setLanguage(jsonObj.getString("language"));
            }

            if (jsonObj.has("languages")) {
                // The hex text becomes a long, and the (int) cast keeps only its low 32 bits, so
                // masks wider than 32 bits lose their upper bits.
                status.setLanguages((int) ByteUtils.parseHexLong(jsonObj
                        .getString("languages")));
            }

            if (jsonObj.has("Release")) {
                status.setRelease(jsonObj.getString("Release"));
            }
            if (jsonObj.has("RSSI")) {
                status.setRssi(jsonObj.getString("RSSI"));
            }
            if (jsonObj.has("security")) {
                status.setSecurity(jsonObj.getString("security"));
            }
            if (jsonObj.has("securemode")) {
                status.setSecuremode(jsonObj.getString("securemode"));
            }
            // A securemode of "0" clears psk even if the JSON has one; any other value copies psk
            // only when the key is present.
            if (status.getSecuremode().equals("0")) { // 0:加密无
                status.setPsk("");
            } else {
                if (jsonObj.has("psk")) {
                    status.setPsk(jsonObj.getString("psk"));
                }
            }
            if (jsonObj.has("uart_pass_port")) {
                // A port that is not a decimal number throws NumberFormatException, which is not a
                // JSONException, so it reaches the last catch silently and stops parsing of all
                // later keys.
                status.setUart_pass_port(Integer.parseInt(jsonObj
                        .getString("uart_pass_port")));
            }

            if (jsonObj.has("communication_port")) {
                status.setCommunication_port(Integer.parseInt(jsonObj
                        .getString("communication_port")));
                // Set after the port, so the flag stays unset if parseInt throws.
                status.setIscommunication(true);
            }
            if (jsonObj.has("streams")) {
                status.setStreams((int) ByteUtils.parseHexLong(jsonObj
                        .getString("streams")));
            }

            if (jsonObj.has("streams_all")) {
                status.setStreamAll((int) ByteUtils.parseHexLong(jsonObj
                        .getString("streams_all")));
                // The binary text puts the most significant bit first and is then reversed, so
                // index i holds bit i. For example, 6 gives "110", stored as "011", where indexes
                // 1 and 2 are '1'.
                StringBuffer sb = new StringBuffer(Long.toBinaryString(status
                        .getStreamAll()));
                sb = sb.reverse();
                status.setStreamAllStr(sb.toString());
            } else {
                // -1 marks a missing streams_all, and StreamAllStr is left untouched on this path.
                status.setStreamAll(-1);

            }
            if (jsonObj.has("external")) {
                status.setExternal((int) ByteUtils.parseHexLong(jsonObj
                        .getString("external")));
            }
            if (jsonObj.has("preset_key")) {
                // A present 0 is treated like a missing key, so {"preset_key":0} and {} both give
                // 6, while {"preset_key":10} keeps 10.
                status.setPreset_key(jsonObj.getInt("preset_key"));
                if (status.getPreset_key() == 0)
                    status.setPreset_key(6);
            } else {
                status.setPreset_key(6);
            }

            if (jsonObj.has("plm_support")) {
                status.setPlm_support((int) ByteUtils.parseHexLong(jsonObj
                        .getString("plm_support")));
            }
            if (jsonObj.has("usb")) {
                status.setUsb(jsonObj.getString("usb"));
            }
            if (jsonObj.has("capability")) {
                status.setCapability((int) ByteUtils.parseHexLong(jsonObj
                        .getString("capability")));
            }

            if (jsonObj.has("cap1")) {
                status.setCap1((int) ByteUtils.parseHexLong(jsonObj
                        .getString("cap1")));
            }

            if (jsonObj.has("time")) {
                status.setTime(jsonObj.getString("time"));
            }
            if (jsonObj.has("alexa_ver")) {
                status.setAlexa_ver(jsonObj.getString("alexa_ver"));
            }

            if (jsonObj.has("iheartradio_new")) {
                status.setIheartradio_new(jsonObj.getString("iheartradio_new"));
            }

            if (jsonObj.has("tvs_ver")) {
                status.setTvs_ver(jsonObj.getString("tvs_ver"));
            }

            if (jsonObj.has("dueros_ver")) {
                status.setDueros_ver(jsonObj.getString("dueros_ver"));
            }

            if (jsonObj.has("auth")) {
                status.setAuth(jsonObj.getString("auth"));
            }
            if (jsonObj.has("encry")) {
                status.setEncry(jsonObj.getString("encry"));
            }
            if (jsonObj.has("region")) {
                status.setRegion(jsonObj.getString("region"));
            }
            if (jsonObj.has("date")) {
                status.setDate(jsonObj.getString("date"));
            }
            // tz and tz2 are read as integers, unlike the string-valued time and date keys.
            if (jsonObj.has("tz")) {
                status.setTz(jsonObj.getInt("tz"));
            }
            if (jsonObj.has("tz2")) {
                status.setTz2(jsonObj.getInt("tz2"));
            }
            if (jsonObj.has("device_status")) {
                status.setDevice_status(jsonObj.getInt("device_status"));
            }

            if (jsonObj.has("AlexaStatus")) {
                status.setAlexaStatus(jsonObj.getInt("AlexaStatus"));
            }
            if (jsonObj.has("IotStatus")) {
                status.setIotStatus(jsonObj.getInt("IotStatus"));
            }
            if (jsonObj.has("MAC")) {
                status.setMac(jsonObj.getString("MAC"));
            }
            if (jsonObj.has("STA_MAC")) {
                status.setSta_mac(jsonObj.getString("STA_MAC"));
            }
            if (jsonObj.has("mqtt_support")) {
                status.setMqtt_support((int) jsonObj.getInt("mqtt_support"));
            }

            if (jsonObj.has("group")) {
                status.setGroup(jsonObj.getInt("group"));
            }

            if (jsonObj.has("group_prefer")) {
                status.setGroup_prefer(jsonObj.getInt("group_prefer"));
            }

            if (jsonObj.has("master_uuid")) {
                status.setMaster_uuid(jsonObj.getString("master_uuid"));
            }
        } catch (JSONException e) {
            // Reached for malformed input or a value of the wrong type; the stack trace is
            // printed, and fields set before the failure remain in the returned status.
            e.printStackTrace();
        } catch (Throwable e) {
            // any other failure keeps the fields parsed so far
        }
        return status;
    }

}
