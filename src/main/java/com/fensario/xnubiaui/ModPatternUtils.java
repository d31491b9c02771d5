/*
 * When the security-time-PIN preference is on, this hooks the system lock-settings service so that
 * a four-digit PIN works as a time-based code. When setLockPassword receives a valid four-digit
 * PIN, the PIN is RSA-encrypted with a key pair kept in the Android keystore and written as Base64
 * to a file; any other password deletes that file. In checkPassword, when the file and key both
 * exist, the stored PIN is decrypted and the entered four digits are accepted only if they equal
 * the current hour-and-minute plus that PIN, modulo 10000. The hooks set the static keyStore and
 * mContext fields before calling the helpers that read them.
 */
package com.fensario.xnubiaui;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class ModPatternUtils {

    final static String pkg = "";

    /**
     * Loaded afresh inside each hook right before encryptString, decryptString or createNewKey
     * run; those helpers use it without loading it themselves.
     */
    private static KeyStore keyStore;
    /**
     * Set once in the static block and shared by the set and check hooks, so encryption and
     * decryption always address the same key pair.
     */
    private static String keyAlias;
    /**
     * Copied from the hooked service's mContext field on every set or check call; createNewKey
     * needs it to build the key spec.
     */
    private static Context mContext;

    /**
     * Holds the Base64 ciphertext of the stored PIN; checkPassword only takes over verification
     * when this file has content.
     */
    private static final String fileName = "/data/system/pin.key";

    static {
        keyAlias = "PINKey";
    }

    /**
     * Does nothing; all hooks are installed per package in init.
     */
    public static void initZygote(XSharedPreferences prefs) {
    }

    public static void init(XSharedPreferences prefs, XC_LoadPackage.LoadPackageParam lpparam) {

        if (prefs.getBoolean("pref_cat_security_time_pin", false)) {

            Class<?> LockSettingsService = XposedHelpers.findClass("com.android.server.LockSettingsService", lpparam.classLoader);

            // Registers the AndroidKeyStore provider once the service is constructed, so that
            // later "AndroidKeyStore" lookups for the keystore and key generator in this process
            // can find it.
            XposedHelpers.findAndHookConstructor(LockSettingsService, Context.class, new XC_MethodHook() {

                @Override
                protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {
                    //Add AndroidKeyStore to Security Providers
                    Security.addProvider((java.security.Provider) XposedHelpers.newInstance(XposedHelpers.findClass("android.security.AndroidKeyStoreProvider", null)));
                }

            });

            XposedHelpers.findAndHookMethod(LockSettingsService, "setLockPassword", String.class, int.class, new XC_MethodHook() {

                @Override
                protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {

                    String pin = (String)param.args[0];
                    mContext = (Context)XposedHelpers.getObjectField(param.thisObject, "mContext");

                    boolean IsNeedDeleteFile = true;

                    // Only a non-empty string of exactly four characters continues; a pattern or a
                    // longer password leaves IsNeedDeleteFile true, which removes the stored PIN.
                    if (!(TextUtils.isEmpty(pin) || pin.length() != 4)) {
                        try {
                            // Non-digits such as "12a4" throw here and are caught below, so the
                            // file is deleted; "-123" parses to -123, fails the range test and is
                            // deleted too.
                            int intPin = Integer.valueOf(pin);
                            if ((intPin >= 0) && (intPin <= 9999)) {

                                keyStore = KeyStore.getInstance("AndroidKeyStore");
                                keyStore.load(null);

                                // The key pair is generated only the first time; later PIN changes
                                // reuse it.
                                if (!keyStore.containsAlias(keyAlias)) {
                                    createNewKey(keyAlias);
                                }

                                // If encryptString fails it returns null, and writeFile then
                                // truncates the file to zero length, which checkPassword treats as
                                // having no stored PIN.
                                writeFile(fileName, encryptString(keyAlias, pin));

                                IsNeedDeleteFile = false;
                            }
                        } catch (Throwable t) {
                            XposedBridge.log(t);
                        }
                    }

                    // No result is set, so the original setLockPassword still runs afterwards in
                    // every case.
                    if (IsNeedDeleteFile) {
                        deleteFile(fileName);
                    }
                }
            });

            XposedHelpers.findAndHookMethod(LockSettingsService, "checkPassword", String.class, int.class, new XC_MethodHook() {

                @Override
                protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {

                    String pin = (String)param.args[0];
                    mContext = (Context)XposedHelpers.getObjectField(param.thisObject, "mContext");

                    // Only four-character input is checked against the time code; anything else
                    // goes straight to the original check.
                    if (!(TextUtils.isEmpty(pin) || pin.length() != 4)) {
                        RandomAccessFile file;
                        try {
                            file = new RandomAccessFile(fileName, "r");
                            // An empty file makes the read return 0, so the length test fails and
                            // the original check runs.
                            byte[] bytes = new byte[(int) file.length()];
                            int length = file.read(bytes, 0, bytes.length);
                            file.close();

                            if (length > 0) {
                                keyStore = KeyStore.getInstance("AndroidKeyStore");
                                keyStore.load(null);
                                if (!keyStore.containsAlias(keyAlias)) {
                                    XposedBridge.log("alias doesn't exist!!!");
                                } else {
                                    pin = decryptString(keyAlias, new String(bytes));

                                    int timepwd = Integer.valueOf(pin);
                                    int inputpwd = Integer.valueOf((String)param.args[0]);

                                    Calendar calendar = Calendar.getInstance();
                                    SimpleDateFormat format = new SimpleDateFormat("HHmm");
                                    String strTime = format.format(calendar.getTime());
                                    // For example, 14:35 formats to "1435" and becomes 1435.
                                    int intTime = Integer.valueOf(strTime);

                                    // Worked example: with stored PIN 1234 at 14:35 the expected
                                    // input is (1435 + 1234) % 10000 = 2669; with stored 9000 it
                                    // is 10435 % 10000 = 435, and entering "0435" parses to 435
                                    // and matches.
                                    if (inputpwd == (intTime + timepwd) % 10000) {
                                        // setResult stops the original checkPassword from running,
                                        // so the time code alone decides the outcome.
                                        param.setResult(true);
                                    } else {
                                        param.setResult(false);
                                    }
                                }
                            }
                        } catch (FileNotFoundException e) {
                            XposedBridge.log("Cannot read file " + e);
                        } catch (IOException e) {
                            XposedBridge.log("Cannot read file " + e);
                        }
                    }
                }

            });

        }

    }

    /**
     * Encrypts with the public key from the entry's certificate using RSA with PKCS#1 padding,
     * then Base64-encodes with DEFAULT flags, which can add line breaks. Any exception is logged
     * and null is returned.
     */
    private static String encryptString(String alias, String initialText) {
        String encryptedText = null;
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
            Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
            cipherOutputStream.write(initialText.getBytes("UTF-8"));
            cipherOutputStream.close();
            encryptedText = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            XposedBridge.log(e);
        }
        return encryptedText;
    }

    /**
     * Reverses encryptString by Base64-decoding, streaming the bytes through an RSA cipher built
     * from the private key, collecting them one byte at a time and decoding the result as UTF-8.
     * On any exception it logs and returns null.
     */
    private static String decryptString(String alias, String cipherText) {
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            RSAPrivateKey privateKey = (RSAPrivateKey) privateKeyEntry.getPrivateKey();
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            output.init(Cipher.DECRYPT_MODE, privateKey);
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), output);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }
            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }
            String finalText = new String(bytes, 0, bytes.length, "UTF-8");
            return finalText;
        } catch (Exception e) {
            XposedBridge.log(e);
            return null;
        }
    }

    /**
     * Checks the alias again and, if it is absent, generates an RSA pair inside the
     * AndroidKeyStore under that alias. Its self-signed certificate is valid from now for one
     * year. The returned pair is discarded because the keystore keeps it.
     */
    private static void createNewKey(String alias) {
        try {
            if (!keyStore.containsAlias(alias)) {
                // Create new key if needed
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 1);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(mContext)
                        .setAlias(alias)
                        .setSubject(new X500Principal("CN=PIN Key, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(spec);
                generator.generateKeyPair();
            }
        } catch (Exception e) {
            XposedBridge.log(e);
        }
    }

    /**
     * Null or empty data truncates the file to zero length. Otherwise the text is written from the
     * start of the file with writeBytes, which keeps only the low byte of each char; that is
     * enough for Base64 text.
     */
    private static void writeFile(String filepath, String data) {
        try {
            RandomAccessFile pinfile= new RandomAccessFile(filepath, "rw");
            if (data == null || data.length() == 0) {
                pinfile.setLength(0);
            } else {
                pinfile.writeBytes(data);
            }
            pinfile.close();
        } catch (IOException e) {
            XposedBridge.log(e);
        }
    }

    /**
     * File.delete reports a missing file by returning false rather than throwing, and that result
     * is ignored here.
     */
    private static void deleteFile(String filepath) {
        try {
            File pinfile = new File(filepath);
            pinfile.delete();
        } catch (Exception e) {
            XposedBridge.log(e);
        }
    }

}
