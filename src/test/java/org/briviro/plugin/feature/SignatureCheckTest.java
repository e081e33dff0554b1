/*
 * Tests SignatureCheck against an app package signed with a certificate made for this run.
 * makeCertificate runs the JDK's keytool once to make a PKCS12 key pair and keeps the
 * certificate's encoded bytes. startPlugin builds a Robolectric activity and installs a package
 * with that signature under the activity's own name. It then hands the activity to AppManager and
 * calls init with the given config. The test reads SignatureCheck's private match flags, and
 * MessageDispatcher's private handler list, by reflection.
 */
package org.briviro.plugin.feature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.common.core.util.Base64Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Vector;

import org.briviro.core.AppManager;
import org.briviro.core.MessageDispatcher;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the plug-in host's part: the app's package is signed with a certificate made for this
 * run, the activity is handed to AppManager, then the plug-in is started with its config.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureCheckTest {
    /**
     * The certificate's encoded bytes, shared by all tests: each Signature is built from them, and
     * their SHA-1 is the digest the configs list.
     */
    private static byte[] certificate;

    @BeforeClass
    public static void makeCertificate() throws Exception {
        File store = File.createTempFile("sign", ".p12");
        // createTempFile leaves an empty file. keytool will not open a keystore file that exists
        // but is empty, so the file is deleted before keytool runs.
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "app",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test", "-validity", "2").inheritIO().start();
        // Blocks until keytool has exited, so the store file is written before KeyStore.load reads
        // it.
        keytool.waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        certificate = keys.getCertificate("app").getEncoded();
        store.delete();
    }

    private SignatureCheck startPlugin(String config) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo info = new PackageInfo();
        // The package uses the activity's own package name, so this signature is what the package
        // manager reports for the running app.
        info.packageName = activity.getPackageName();
        info.signatures = new Signature[] { new Signature(certificate) };
        shadowOf(activity.getPackageManager()).installPackage(info);
        // AppManager keeps the activity in a static field, so each startPlugin call replaces the
        // activity the previous plug-in saw.
        AppManager.setActivity(activity);
        SignatureCheck check = new SignatureCheck();
        check.init(config);
        return check;
    }

    private static Object read(Class type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void listedDigestMatchesAndUnlistedDoesNotAndBothRegister() throws Exception {
        // The certificate's SHA-1 digest in standard Base64, the form the SIGN entries take.
        String digest = Base64Encoder.encodeBytes(MessageDigest.getInstance("SHA-1").digest(certificate));
        // The second config lists a fixed entry and the digest without its first character. That
        // entry is contained in the real digest but does not equal it, and the test expects it to
        // count as unlisted.
        SignatureCheck listed = startPlugin("SIGN=" + digest + ";c29tZW90aGVyZGlnZXN0AAAAAAA=");
        SignatureCheck unlisted = startPlugin("SIGN=c29tZW90aGVyZGlnZXN0AAAAAAA=;" + digest.substring(1));

        assertTrue((Boolean) read(SignatureCheck.class, listed, "signatureMatched"));
        assertFalse((Boolean) read(SignatureCheck.class, listed, "signatureUnmatched"));
        assertFalse((Boolean) read(SignatureCheck.class, unlisted, "signatureMatched"));
        assertTrue((Boolean) read(SignatureCheck.class, unlisted, "signatureUnmatched"));
        // handlers is a private static Vector, so it is read with a null owner. Both plug-ins must
        // have registered, whatever their match result.
        Vector handlers = (Vector) read(MessageDispatcher.class, null, "handlers");
        assertTrue(handlers.contains(listed));
        assertTrue(handlers.contains(unlisted));
    }
}
