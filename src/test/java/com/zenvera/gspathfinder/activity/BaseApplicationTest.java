/*
 * Checks that starting the Robolectric application sets BaseApplication.instance to that object
 * and registers the Normal and Bold fonts in FontRegistry.
 */
package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import font.FontRegistry;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {
    @Test
    public void startRegistersFontsAndInstance() {
        // The cast holds because Robolectric creates the application class that the manifest
        // names.
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        assertSame(app, BaseApplication.instance);
        assertNotNull(FontRegistry.instance.fonts.get("Normal"));
        assertNotNull(FontRegistry.instance.fonts.get("Bold"));
    }
}
