package com.draverio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiPasswordStoreTest {

    @Test
    public void keepsEachNetworksPasswordAcrossInstances() {
        new WifiPasswordStore(RuntimeEnvironment.getApplication()).savePassword("Home", "first");
        new WifiPasswordStore(RuntimeEnvironment.getApplication()).savePassword("Home", "second");
        WifiPasswordStore store = new WifiPasswordStore(RuntimeEnvironment.getApplication());
        assertEquals("second", store.getPassword("Home"));
        assertNull(store.getPassword("Office"));
    }
}
