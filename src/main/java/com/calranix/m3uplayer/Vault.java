/*
 * Keeps four account fields as one JSON object encrypted with AES-GCM under a KeyStore key. The
 * ciphertext and IV are stored as Base64 strings under "secret" and "iv". save creates the key if
 * needed, read returns null when either the data or the key is absent, and clear removes both.
 */
package com.calranix.m3uplayer;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Account secrets at rest: an AES-GCM blob, of which the key never leaves Android KeyStore,
 *  so a copied preferences file cannot be decrypted off-device. */
final class Vault {
    private static final String ALIAS = "mainstream_player_source_v1";

    /** Existing key, or a fresh one when create is set. */
    static SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore instance must be loaded before its aliases can be queried; AndroidKeyStore
        // takes null.
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            // read passes false, so a missing key yields null rather than a fresh key that could
            // never decrypt the stored data.
            if (!create) return null;
            KeyGenerator keys = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keys.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            keys.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    static void save(SharedPreferences prefs,
                     String user, String pass, String server, String epg) throws Exception {
        JSONObject secret = new JSONObject()
                .put("user", user).put("pass", pass)
                .put("source", server).put("epg", epg);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher chooses one; it must be stored, because decryption
        // needs the same IV.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        byte[] data = cipher.doFinal(secret.toString().getBytes(StandardCharsets.UTF_8));
        // apply writes asynchronously, so the caller does not wait for disk.
        prefs.edit().putString("secret", Base64.encodeToString(data, Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)).apply();
    }

    static JSONObject read(SharedPreferences prefs) throws Exception {
        String data = prefs.getString("secret", null);
        if (data == null) return null;
        SecretKey key = key(false);
        if (key == null) return null;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches GCM's default on encryption. doFinal throws if the data,
        // the IV, or the key has changed since save.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128,
                Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
        return new JSONObject(new String(
                cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    static void clear(SharedPreferences prefs) {
        // Preferences are cleared before the key is deleted, and failures to delete the key are
        // ignored.
        prefs.edit().remove("secret").remove("iv").apply();
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            store.deleteEntry(ALIAS);
        } catch (Exception ignored) {}
    }
}
