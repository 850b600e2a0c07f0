/*
 * Exercises helpers of the mix tools library under Robolectric: environment lookup through the
 * host's CpEnvProvider, AES encryption, character sampling, finding a context in a marked window,
 * JSON helpers, storage-root detection and a file provider. Several of these helpers keep static
 * state, which the @After method resets so that one test's overrides do not reach the next.
 */
package com.meta.game.tools.mix;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;


import com.meta.game.tools.mix.env.CpEnvHelper;
import com.meta.game.tools.mix.support.AesCipher;
import com.meta.game.tools.mix.support.CharSampler;
import com.meta.game.tools.mix.support.ContextFinder;
import com.meta.game.tools.mix.support.JsonUtils;
import com.meta.game.tools.mix.support.StorageRoot;
import com.meta.mgsipchost.provider.CpEnvProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ToolsLibraryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // Clears the overrides the env test puts on CpEnvProvider, and the storage root and
        // sandbox flag that the sandbox and storage tests change.
        CpEnvProvider.currentEnv = null;
        CpEnvProvider.currentEnvironment = null;
        StorageRoot.cachedRoot = null;
        StorageRoot.inSandbox = false;
    }

    @Test
    public void envComesFromHostProvider() {
        // With no provider registered the helpers report env 2 and the name online, while
        // queryEnvBundleFallback already returns the currentEnv override before registration.
        assertEquals(2, CpEnvHelper.getEnv(app));
        assertEquals("online", CpEnvHelper.getEnvName(app));
        CpEnvProvider.currentEnv = 0;
        assertEquals(0, CpEnvHelper.queryEnvBundleFallback(app, "getCurrentEnv").getInt("currentEnv"));
        // Once the provider is registered under HOST_PACKAGE plus .provider.CpEnvProvider,
        // currentEnv 0 maps to test and 1 to pre. A non-null currentEnvironment string is returned
        // as the name in place of the number.
        Robolectric.setupContentProvider(CpEnvProvider.class, CpEnvHelper.HOST_PACKAGE + ".provider.CpEnvProvider");
        assertEquals(0, CpEnvHelper.getEnv(app));
        assertEquals("test", CpEnvHelper.getEnvName(app));
        CpEnvProvider.currentEnv = 1;
        assertEquals("pre", CpEnvHelper.getEnvName(app));
        CpEnvProvider.currentEnvironment = "dev";
        assertEquals("dev", CpEnvHelper.getEnvName(app));
    }

    @Test
    public void aesRoundTripAndWrongKey() {
        String secret = AesCipher.encrypt("hello 世界", "0123456789abcdef");
        assertEquals("hello 世界", AesCipher.decrypt(secret, "0123456789abcdef"));
        // Decrypting with a different 16-character key gives null rather than an exception.
        assertNull(AesCipher.decrypt(secret, "fedcba9876543210"));
    }

    @Test
    public void charSamplingWithPadding() {
        // oddChars keeps every second character counting back from the end, so 123456 gives 642,
        // while evenChars keeps 1, 3, 5 from the start. Both results are cut or padded with 0 to
        // the requested length, so evenChars with length 5 gives 13500.
        assertEquals("642", CharSampler.oddChars("123456", 3));
        assertEquals("6420", CharSampler.oddChars("123456", 4));
        assertEquals("13", CharSampler.evenChars("123456", 2));
        assertEquals("13500", CharSampler.evenChars("123456", 5));
    }

    @Test
    public void contextFoundInMarkedWindowOnlyInSandbox() {
        ContextFinder finder = new ContextFinder();
        assertNull(finder.findContext());
        Context inner = new ContextWrapper(app);
        // A toString equal to VIEW_MARKER marks this window for the finder; the child view is
        // built on a separate ContextWrapper so the found context can be told apart from the
        // application.
        FrameLayout marked = new FrameLayout(app) {
            @Override
            public String toString() {
                return ContextFinder.VIEW_MARKER;
            }
        };
        marked.addView(new View(inner));
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(marked, new WindowManager.LayoutParams(10, 10,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT));
        try {
            assertSame(inner, finder.findContext());
            // The same context is found either way, but getContext2 returns it only once
            // StorageRoot.inSandbox is true.
            assertNull(finder.getContext2());
            StorageRoot.inSandbox = true;
            assertSame(inner, finder.getContext2());
        } finally {
            windowManager.removeView(marked);
        }
    }

    @Test
    public void jsonParseAndErrors() throws Exception {
        assertEquals(Integer.valueOf(3), JsonUtils.parse("{\"a\":3}", o -> o.optInt("a")));
        assertEquals(2, JsonUtils.getJsonArray(new JSONObject("{\"l\":[1,2]}"), "l").length());
        // A malformed document is reported as JsonUtils.JsonParseException, while a missing array
        // key surfaces as a plain JSONException.
        assertThrows(JsonUtils.JsonParseException.class, () -> JsonUtils.parse("{", o -> o));
        assertThrows(JSONException.class, () -> JsonUtils.getJsonArray(new JSONObject(), "l"));
    }

    @Test
    public void storageRootForSandboxAndPlainPaths() {
        Context sandboxed = new ContextWrapper(app) {
            @Override
            public File getCacheDir() {
                // A cache dir under PRIMARY_PREFIX followed by outer.host resolves the root to
                // outer.host and marks the process as sandboxed.
                return new File(StorageRoot.PRIMARY_PREFIX + "outer.host/virtual/data/cache");
            }
        };
        assertEquals("outer.host", StorageRoot.resolveRoot(sandboxed));
        assertTrue(StorageRoot.isInSandbox());
        // Cleared so the plain application context is resolved again, giving its own package name
        // and no sandbox.
        StorageRoot.cachedRoot = null;
        assertEquals(app.getPackageName(), StorageRoot.resolveRoot(app));
        assertFalse(StorageRoot.isInSandbox());
    }

    @Test
    public void fileProviderOpensAppFile() throws Exception {
        Files.write(new File(app.getFilesDir(), "note.txt").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // The authority is the package name plus .mgt.fileprovider, and the path note.txt reaches
        // the file written into getFilesDir().
        Uri uri = Uri.parse("content://" + app.getPackageName() + ".mgt.fileprovider/note.txt");
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("kept", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
