/*
 * Builds the module registry from MainApplication's package list and checks that each local
 * module, and the autolinked Branch module, can be looked up under its JS name.
 */
package com.bravitia.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravitia.medical.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void packageListYieldsTheLocalAndAutolinkedModules() {
        AppHost host = new AppHost();
        assertTrue(host.app instanceof MainApplication);
        for (String name : new String[] {"X3Codec", "BandDfu", "VitalsMonitor", "MLPredictionsModule", "RNBranch"}) {
            assertEquals(name, host.module(name).getName());
        }
    }
}
