/*
 * Implements the public contract by forwarding every call to the WiFiSecure singleton and keeps no
 * state of its own, which lets code outside this package reach the package-private WiFiSecure. The
 * getSignature overloads that take no algorithm fill in SHA1. The device-id overloads call getSign
 * and the device-id encoding methods rather than the key-type ones.
 */
package com.sysaren.linkme.lib.secure.forbidden;

import android.content.Context;

import com.sysaren.linkme.lib.secure.ILibSecureContract;

public class LibSecureContractImpl implements ILibSecureContract {
    @Override
    public void init(Context context, String product, String version, String environment) {
        // Configures the shared WiFiSecure singleton, so a second init from anywhere overwrites
        // the context, product, version and environment for every caller.
        WiFiSecure.getInstance().init(context, product, version, environment);
    }

    @Override
    public String getSignature(SingleKeyType keyType, String... arr) {
        // Supplying SHA1 here makes this call behave exactly like the three-argument overload with
        // SingleType.SHA1.
        return WiFiSecure.getInstance().getSignature(keyType, SingleType.SHA1, arr);
    }

    @Override
    public String getSignature(SingleKeyType keyType, SingleType singleType, String... arr) {
        return WiFiSecure.getInstance().getSignature(keyType, singleType, arr);
    }

    @Override
    public String des3Encode(Des3KeyType keyType, String plainText) {
        return WiFiSecure.getInstance().des3Encode(keyType, plainText);
    }

    @Override
    public byte[] des3Encode(Des3KeyType keyType, byte[] plainBytes) {
        return WiFiSecure.getInstance().des3Encode(keyType, plainBytes);
    }

    @Override
    public String des3Decode(Des3KeyType keyType, String encryptText) {
        return WiFiSecure.getInstance().des3Decode(keyType, encryptText);
    }

    @Override
    public byte[] des3Decode(Des3KeyType keyType, byte[] encryptBytes) {
        return WiFiSecure.getInstance().des3Decode(keyType, encryptBytes);
    }

    @Override
    public boolean isValidAPK() {
        // When the environment is not "prd", an invalid result throws instead of returning false.
        return WiFiSecure.getInstance().isValidAPK();
    }

    @Override
    public String getSignature(String deviceID, String timeStamp, String... arr) {
        // Calls getSign, which builds its native call from the init product and version plus the
        // deviceID and timeStamp, with no key type.
        return WiFiSecure.getInstance().getSign(deviceID, timeStamp, SingleType.SHA1, arr);
    }

    @Override
    public String getSignature(String deviceID, String timeStamp, SingleType singleType, String... arr) {
        return WiFiSecure.getInstance().getSign(deviceID, timeStamp, singleType, arr);
    }

    @Override
    public String des3Encode(String deviceID, String timeStamp, String plainText) {
        return WiFiSecure.getInstance().des3Encode(deviceID, timeStamp, plainText);
    }

    @Override
    public byte[] des3Encode(String deviceID, String timeStamp, byte[] plainBytes) {
        return WiFiSecure.getInstance().des3Encode(deviceID, timeStamp, plainBytes);
    }

    @Override
    public String des3Decode(String indexs, String encryptText) {
        // indexs is a comma-separated list of integers; WiFiSecure parses at most eight of them.
        return WiFiSecure.getInstance().des3Decode(indexs, encryptText);
    }

    @Override
    public byte[] des3Decode(String indexs, byte[] encryptBytes) {
        return WiFiSecure.getInstance().des3Decode(indexs, encryptBytes);
    }

}
