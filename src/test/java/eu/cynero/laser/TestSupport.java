package eu.cynero.laser;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.laser.LicenceUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

import standin.AndroidKeyStoreProvider;
import standin.LicenceServer;

/** Test helpers: a licence proof signed as the app signs it, and views looked up by their text. */
public final class TestSupport {
    /**
     * Signs the proof for an address exactly as LicenceUtils.postRequest does after an active
     * answer, with the device key in the Android Keystore stand-in, and stores it in admls_droit.
     */
    public static void grantLicence(Context context, String address) throws Exception {
        AndroidKeyStoreProvider.install();
        String device = LicenceUtils.deviceFingerprint();
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign((PrivateKey) ks.getKey("admls.licence.v1", null));
        signature.update(LicenceUtils.buildMessage(context, address, device));
        context.getSharedPreferences("admls_droit", Context.MODE_PRIVATE).edit()
                .putString("adresse", address).putString("preuve", Base64.encodeToString(signature.sign(), Base64.NO_WRAP)).commit();
    }

    /**
     * Starts a licence server stand-in and, once in this JVM, maps the app's API host to it on
     * 127.0.0.1: LicenceUtils keeps its address and HTTPS, only the test JVM routes it here.
     */
    public static LicenceServer startLicenceServer() throws IOException {
        AndroidKeyStoreProvider.install();
        LicenceServer server = new LicenceServer();
        boolean routed = System.getProperty("licence.standin.port") != null;
        System.setProperty("licence.standin.port", String.valueOf(server.port()));
        if (!routed) URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                if (!"www.vendor.example".equals(url.getHost())) throw new IOException("no network but the stand-ins");
                return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty("licence.standin.port")), url.getFile()).openConnection();
            }
        });
        return server;
    }

    /** The first shown view under root whose text is exactly text, or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the shown view with this text, failing when there is none. */
    public static void click(View root, String text) {
        TextView view = findText(root, text);
        assertNotNull("no view showing " + text, view);
        view.performClick();
    }
}
