/*
 * Ties a licence to this device through an Android Keystore EC key. A SHA-256 hash of that key's
 * public key identifies the device to a remote JSON API. A confirmed activation is stored as an
 * ECDSA signature over the package name, email address and device hash. postRequest sends each
 * request and, on a confirmed active reply, signs and saves that proof. isLicenced later rebuilds
 * the same message with buildMessage and checks the stored signature with the same key, with no
 * network call. computeChecksum is a standalone hex encoder with a trailing XOR byte.
 */
package app.laser;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LicenceUtils {
    /**
     * If the alias or the preference names change, existing keys and saved proofs are no longer
     * found and isLicenced returns false.
     */
    private static final String LICENCE_ALIAS = "admls.licence.v1";
    private static final String LICENCE_PREFS = "admls_droit";
    private static final String P_ADDRESS = "adresse";
    private static final String P_PROOF = "preuve";
    private static final String API_BASE = "https://www.vendor.example/wp-json/vendor-laser/v1/";

    // Message signé pour la preuve de licence locale.
    public static byte[] buildMessage(Context context, String address, String device) {
        // Fields are joined by newlines in a fixed order. Signing in postRequest and checking in
        // isLicenced must build this identically, so any change here invalidates every stored
        // proof.
        return ("VENDOR-LS-1\n" + context.getPackageName() + "\n" + address + "\n" + device).getBytes(StandardCharsets.UTF_8);
    }

    // Crée au besoin une clé EC dans l’Android Keystore et renvoie l’empreinte SHA-256 de sa clé publique.
    public static synchronized String deviceFingerprint() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(LICENCE_ALIAS)) {
            KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            g.initialize(new KeyGenParameterSpec.Builder(LICENCE_ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build());
            g.generateKeyPair();
            ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
        }
        byte[] key = ks.getCertificate(LICENCE_ALIAS).getPublicKey().getEncoded();
        var hex = new StringBuilder();
        // Each of the 32 digest bytes becomes two lowercase hex digits, so the result is always 64
        // characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(key)) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        return hex.toString();
    }

    // Code hexadécimal des octets, suivi d’un octet de contrôle XOR.
    public static String computeChecksum(int... octets) {
        var code = new StringBuilder("#");
        // Starting from 255 makes the check byte 255 XOR all octets. computeChecksum(1, 2) appends
        // "0102", then 255 ^ 1 ^ 2 = 252, giving "#0102FC". With no octets it returns "#FF", and
        // any value outside 0 to 255 throws.
        int xor = 255;
        for (int b : octets) {
            if (b < 0 || b > 255) throw new IllegalArgumentException();
            xor ^= b;
            code.append(String.format(Locale.ROOT, "%02X", b));
        }
        code.append(String.format(Locale.ROOT, "%02X", xor));
        return code.toString();
    }

    // Envoie une requête POST JSON; sur une licence active confirmée, enregistre une preuve signée.
    public static JSONObject postRequest(Context context, String route, JSONObject body) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
        String device = deviceFingerprint();
        // The caller's body is changed in place with the device hash, which the reply must echo
        // back for an activation to be accepted.
        body.put("appareil", device);
        var conn = (HttpURLConnection) new URL(API_BASE.concat(route)).openConnection();
        conn.setRequestMethod("POST");
        // Redirects are not followed, so a 3xx reply falls to the error-stream branch below.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(12_000);
        conn.setReadTimeout(25_000);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Accept", "application/json");
        try {
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the character count.
            conn.setFixedLengthStreamingMode(payload.length);
            try (var out = conn.getOutputStream()) { out.write(payload); }
            int code = conn.getResponseCode();
            // Not found and server errors fail at once. Other non-200 codes still have their JSON
            // body read from the error stream.
            if (code == 404 || code >= 500) throw new IOException();
            var response = new ByteArrayOutputStream();
            try (var in = code == 200 ? conn.getInputStream() : conn.getErrorStream()) {
                if (in == null) throw new IOException();
                byte[] chunk = new byte[512];
                for (int read; (read = in.read(chunk)) != -1; ) {
                    // The check runs before each write, so a reply over 4096 bytes fails: with
                    // 4000 bytes held, a 512 byte chunk makes 4512 and throws.
                    if (response.size() + read > 4096) throw new IOException();
                    response.write(chunk, 0, read);
                }
            }
            var reply = new JSONObject(response.toString("UTF-8"));
            // Only an active state triggers the local proof. Any other reply, including error
            // bodies, is returned to the caller unchanged.
            if ("active".equals(reply.optString("etat"))) {
                // An active state is accepted only from a 200 reply on the confirmer route that
                // echoes this device hash and the request's demande value. The body must carry
                // demande and email, or getString throws JSONException.
                if (code != 200 || !"confirmer".equals(route) || !device.equals(reply.optString("appareil")) || !body.getString("demande").equals(reply.getString("demande"))) throw new IOException();
                String address = body.getString("email");
                var signature = Signature.getInstance("SHA256withECDSA");
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                // Loads the private key that deviceFingerprint created or found at the start of
                // this call.
                signature.initSign((PrivateKey) ks.getKey(LICENCE_ALIAS, null));
                signature.update(buildMessage(context, address, device));
                String proof = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
                // commit writes synchronously and reports failure. Reading the pair back through
                // isLicenced confirms the stored proof verifies before the active reply is
                // returned.
                if (!context.getSharedPreferences(LICENCE_PREFS, Context.MODE_PRIVATE).edit().putString(P_ADDRESS, address).putString(P_PROOF, proof).commit() || !isLicenced(context)) throw new IOException();
            }
            return reply;
        } finally {
            // Runs on every path, including the IOExceptions thrown above.
            conn.disconnect();
        }
    }

    // Vérifie localement la preuve enregistrée avec la clé de l’appareil.
    public static boolean isLicenced(Context context) {
        try {
            // Any missing value, missing key or exception, including a malformed Base64 proof,
            // gives false rather than an error.
            String proof = context.getSharedPreferences(LICENCE_PREFS, Context.MODE_PRIVATE).getString(P_PROOF, "");
            if (proof.isEmpty() || context.getSharedPreferences(LICENCE_PREFS, Context.MODE_PRIVATE).getString(P_ADDRESS, "").isEmpty()) return false;
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Checked before deviceFingerprint is called, so verification never creates a new key,
            // which could not match an old proof anyway.
            if (!ks.containsAlias(LICENCE_ALIAS)) return false;
            var signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(ks.getCertificate(LICENCE_ALIAS).getPublicKey());
            // The device hash is recomputed from the current key, so a proof made with another key
            // or for another package fails to verify.
            signature.update(buildMessage(context, context.getSharedPreferences(LICENCE_PREFS, Context.MODE_PRIVATE).getString(P_ADDRESS, ""), deviceFingerprint()));
            return signature.verify(Base64.decode(proof, Base64.NO_WRAP));
        } catch (Exception e) {
            return false;
        }
    }
}
