package com.galsaza.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.model.types.UDN;

/** The UPnP devices the registry listener lists, found by the UDN a speaker's item carries. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListHolderTest {

    @Test
    public void findsByUdnIgnoringDashesAndCase() {
        DeviceListHolder holder = DeviceListHolder.getInstance();
        holder.init(RuntimeEnvironment.getApplication());
        Device kitchen = device("uuid:FF31F09E-1A5A-4D96-B7AD-2B8E00000006");
        Device hall = device("uuid:FF31F09E-1A5A-4D96-B7AD-2B8E00000007");
        holder.updateDevice(kitchen);
        holder.updateDevice(hall);

        assertSame(hall, holder.findDevice("uuid:FF31F09E-1A5A-4D96-B7AD-2B8E00000007"));
        assertSame(kitchen, holder.findDevice("uuid:ff31f09e1a5a4d96b7ad2b8e00000006"));
        assertNull(holder.findDevice("uuid:0000F09E-1A5A-4D96-B7AD-2B8E00000008"));
        assertNull(holder.findDevice(null));
        // without "uuid:" the id normalizes to "", which is no UDN
        assertEquals("", holder.normalizeUuid("FF31F09E-1A5A-4D96-B7AD-2B8E00000007"));
        holder.clearDevices();
    }

    private static Device device(String udn) {
        return new RemoteDevice(new RemoteDeviceIdentity(UDN.valueOf(udn), 1800, null, null));
    }
}
