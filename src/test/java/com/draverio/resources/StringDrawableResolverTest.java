package com.draverio.resources;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import com.galsaza.app.WAApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** Texts looked up by name: the brand-prefixed entry, then the plain one, then the key itself. */
@RunWith(RobolectricTestRunner.class)
public class StringDrawableResolverTest {

    /** The app-wide instance the lookups go through, on the test's context, without its start. */
    @Before
    public void appInstance() throws Exception {
        WAApplication app = new WAApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication());
        WAApplication.instance = app;
    }

    @After
    public void noAppInstance() {
        WAApplication.instance = null;
    }

    @Test
    public void prefixedThenPlainThenTheKeysOwnText() {
        // only the prefixed entry exists
        assertEquals("Connected", StringDrawableResolver.resolveString("devicelist_Connected"));
        // only the plain entry exists
        assertEquals("Find new version", StringDrawableResolver.resolveString("devicelist_Find_new_version"));
        // no entry: the key is the text
        assertEquals("Add a New Speaker", StringDrawableResolver.resolveString("Add a New Speaker"));
        assertEquals("", StringDrawableResolver.resolveString(null));
        // the old brand placeholder becomes the app's title
        assertEquals("Speakers app", StringDrawableResolver.resolveString("MUZO app"));
    }
}
