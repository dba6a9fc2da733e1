/*
 * Checks what starting the app leaves behind when the runner builds the Application from the
 * manifest. App.onCreate is expected to have set up the camera list and the transcode, geotag and
 * operation-history singletons. Each content provider the manifest declares is then created by
 * acquiring and closing a client for its authority. Seven provider URIs must each answer a query
 * with a cursor. The test runs under the plain RobolectricTestRunner, so it creates the providers
 * itself.
 */
package jp.co.dradania.gzeye.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.dradania.exilimcore.camera.CameraListManager;
import jp.co.dradania.exilimcore.camera.LookInProvider;
import jp.co.dradania.exilimcore.camera.RemoteCaptureProvider;
import jp.co.dradania.exilimcore.camera.approll.AppRollProvider;
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushPhaseProvider;
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushProvider;
import jp.co.dradania.exilimcore.geotag.GeoTagMgr;
import jp.co.dradania.exilimcore.geotag.GeoTagProvider;
import jp.co.dradania.exilimcore.media.TranscodeManager;
import jp.co.dradania.exilimcore.operationhistory.OperationHistoryMgr;
import jp.co.dradania.exilimcore.operationhistory.OperationHistoryProvider;

/** The Application is built from the manifest and App.onCreate wires the managers and providers. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void onCreateWiresManagersAndProviders() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // No camera is registered when the app first starts, so the shared camera list must begin
        // empty.
        assertTrue(CameraListManager.instance().isEmpty());
        assertNotNull(TranscodeManager.getInstance());
        assertNotNull(GeoTagMgr.getInstance());
        assertNotNull(OperationHistoryMgr.getInstance());

        // Robolectric creates a manifest provider on the first look-up of its authority, not before
        // App.onCreate as Android does (robolectric#8461): look each one up, as the OS would have.
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // GET_PROVIDERS fills PackageInfo.providers with the provider entries the manifest
        // declares for this package.
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            // Only the creation of the provider matters here, so the client is closed at once.
            resolver.acquireContentProviderClient(provider.authority).close();
        }
        Uri[] uris = {OperationHistoryProvider.getContentURI(), GeoTagProvider.getContentURI(),
                RemoteCaptureProvider.getContentURI(), LookInProvider.getContentURI(),
                ImagePushPhaseProvider.getContentURI(), ImagePushProvider.getContentURI(),
                AppRollProvider.getContentURI()};
        for (Uri uri : uris) {
            Cursor cursor = resolver.query(uri, null, null, null, null);
            // The URI is the failure message, so a null cursor names the provider that did not
            // answer.
            assertNotNull(uri.toString(), cursor);
            cursor.close();
        }
    }
}
