/*
 * Stores strings as RSA-encrypted bytes using a key pair kept in the Android keystore, and falls
 * back to plain UTF-8 bytes whenever the keystore cannot be used. initialize must run first: it
 * sets the shared keyStore and the ready flag that encodeString and decodeString check.
 * encodeString encrypts with the public key and confirms the result decrypts before returning it.
 * decodeString decrypts with the private key and treats input it cannot decrypt as plain text, so
 * both stored forms can be read back.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.logging.LoggerFacade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public class SecureStore {

    private static final String TAG = "f";
    private static final String alias = "com.visicom.manycam.X.0311.5";
    private static KeyStore keyStore;
    /**
     * Set only after initialize loads the keystore and makes sure the key pair exists; while it is
     * false, encoding and decoding are plain UTF-8.
     */
    private static boolean ready = false;

    /**
     * Unlike encrypt, this method passes failures to the caller; if initialize never set keyStore,
     * it throws NullPointerException.
     */
    @SuppressLint("GetInstance")
    @SuppressWarnings("ConstantConditions")
    public static String decrypt(byte[] chiffertext) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, NoSuchPaddingException {

        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);

        Cipher output;
        // API 22 and below pin the AndroidOpenSSL provider; newer versions let the platform choose
        // the provider.
        if (Build.VERSION.SDK_INT <= 22) {
            output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        } else {
            output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        }
        output.init(Cipher.DECRYPT_MODE, privateKey);

        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(chiffertext), output);
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int read;
        // Drains the cipher stream in 1024-byte chunks; read returns -1 once all decrypted output
        // has been delivered.
        while ((read = cipherInputStream.read(chunk, 0, 1024)) != -1) {
            values.write(chunk, 0, read);
        }
        values.flush();

        byte[] bytes = values.toByteArray();

        return new String(bytes, 0, bytes.length, Charset.forName("UTF-8"));
    }

    /**
     * Removes the key entry, so the next initialize generates a fresh pair; errors are only
     * logged.
     */
    private static void deleteKey(KeyStore keyStore) {
        if (keyStore != null)
        {
            try {
                keyStore.deleteEntry(alias);
            }
            catch (Exception e)
            {
                LoggerFacade.error(TAG, e);
            }
        }
    }
        /**
         * Returns null on any failure, which encodeString takes as a reason to store plain text.
         */
        @SuppressWarnings("ConstantConditions")
    public static byte[] encrypt(String plainText)
    {
        try
        {
            java.security.cert.Certificate cert = keyStore.getCertificate(alias);
            PublicKey publicKey = cert.getPublicKey();

            @SuppressLint("GetInstance")
            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            input.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStreamBytes = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStreamBytes, input);
            cipherOutputStream.write(plainText.getBytes(Charset.forName("UTF-8")));
            cipherOutputStream.flush();
            // Closing the cipher stream finishes the cipher, so the encrypted bytes are complete
            // only after this call.
            cipherOutputStream.close();

            return outputStreamBytes.toByteArray();
        } catch (Exception e) {
            LoggerFacade.error(TAG, "Failed to encrypt data", e);
        }
        return null;
    }

    /**
     * Every failure path returns the plain UTF-8 bytes, which decodeString can still read back
     * through its own fallback.
     */
    public static byte[] encodeString(String decrypted) {
        if (!ready)
            return decrypted.getBytes(Charset.forName("UTF-8"));

        final byte[] result = encrypt(decrypted);

        if (result == null)
            return decrypted.getBytes(Charset.forName("UTF-8"));

        // make sure the encrypted value can be read back
        try {
            decrypt(result);
        } catch (Exception e) {
            LoggerFacade.error(TAG, "Failed to decrypt, value is stored without encoding", e);
            return decrypted.getBytes(Charset.forName("UTF-8"));
        }

        return result;
    }

    private static void generateKey(Context context) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {

        KeyPairGenerator keyPairGeneratorSpec;

        // Generating with the AndroidKeyStore provider stores the pair under the alias named in
        // the spec, so no separate keystore write is needed.
        keyPairGeneratorSpec = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        keyPairGeneratorSpec.initialize(createKeySpec(context));


        keyPairGeneratorSpec.generateKeyPair();
    }

    private static AlgorithmParameterSpec createKeySpec(Context context)
    {
        // API 22 and below use the older spec, which needs a self-signed certificate: valid from
        // now for one year, with serial 1 and a subject named after the alias.
        if (Build.VERSION.SDK_INT <= 22) {

            Calendar notBefore = Calendar.getInstance();
            Date startDate = notBefore.getTime();
            notBefore.add(Calendar.YEAR, 1);
            Date endDate = notBefore.getTime();

            return new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setStartDate(startDate)
                    .setEndDate(endDate)
                    .setSerialNumber(BigInteger.valueOf(1))
                    .setSubject(new X500Principal("CN=" + alias))
                    .build();
        } else {
            // Newer versions declare the key for both encryption and decryption with PKCS#1
            // padding, matching the ciphers used in this class.
            return new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build();
        }
    }

    public static void initialize(Context context)
    {
        try
        {
            // Initializing KeyStore
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) prepares the AndroidKeyStore, which needs no stream or password.
            keyStore.load(null);
            if (!keyStore.containsAlias(alias))
            {
                generateKey(context);
                keyStore.load(null);
            }
            ready = true;
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            // On any failure, ready stays false, so the store falls back to plain text, and the
            // key entry, if one exists, is removed.
            deleteKey(keyStore);
        }
    }

    public static String decodeString(byte[] rawData)
    {
        if (!ready)
            return new String(rawData, 0, rawData.length, Charset.forName("UTF-8"));

        String xResult;
        try
        {
            xResult = decrypt(rawData);
        } catch(Exception e) {
            // Input that cannot be decrypted, such as text stored by encodeString's plain
            // fallback, is returned as UTF-8 text.
            xResult = new String(rawData, 0, rawData.length, Charset.forName("UTF-8"));
        }

        return xResult;
    }
}
