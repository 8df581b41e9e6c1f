/*
 * Wraps a native library, loaded through JNI, that handles signing, 3DES and APK checking, and
 * adds initialization checks, null guards, UTF-8 and Base64 conversion, and failure handling. A
 * lazily created singleton stores the application context, product, version and environment passed
 * to init, and every public method calls checkInit first. Each native result passes through
 * reCheckEmpty: a null result throws a RuntimeException unless the environment equals "prd"
 * ignoring case, in which case the null goes back to the caller. The String overloads turn UTF-8
 * text into bytes and Base64-encode ciphertext around the same native calls that the byte[]
 * overloads use, and do the reverse when decoding.
 */
package com.sysaren.linkme.lib.secure.forbidden;

import android.content.Context;

import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.secure.ILibSecureContract;

import java.io.UnsupportedEncodingException;

/**
 * 加密相关
 */
class WiFiSecure {

    private Context appContext;
    /**
     * Set last in init, so a thread that reads true through this volatile also sees the fields
     * written before it.
     */
    private volatile boolean initialized;
    private String product;
    private String version;
    private String environment;

    /**
     * Every Java platform must support UTF-8, so the UnsupportedEncodingException handlers are not
     * expected to run.
     */
    private static final String encoding = "utf-8";

    private static volatile WiFiSecure sInstance;

    static {
        // Runs when the class is first initialized, so the first getInstance call loads the native
        // library; if loading fails, class initialization fails.
        System.loadLibrary("WiFiSecure");
    }

    /**
     * Double-checked locking: the volatile sInstance makes sure that other threads see a fully
     * constructed object. The static lock is already set when this runs, because static
     * initializers finish before any static method is called.
     */
    public static WiFiSecure getInstance() {
        if (sInstance == null) {
            synchronized (lock) {
                if (sInstance == null) {
                    sInstance = new WiFiSecure();
                }
            }
        }
        return sInstance;
    }

    private WiFiSecure() {
    }

    private static Object lock = new Object();


    public void init(Context context, String product, String version, String environment) {
        // Keeps the application context rather than the one passed in; a null context throws
        // NullPointerException before any field is set.
        this.appContext = context.getApplicationContext();
        this.product = product;
        this.version = version;
        this.environment = environment;
        this.initialized = true;
    }

    public String getSignature(ILibSecureContract.SingleKeyType keyType, ILibSecureContract.SingleType singleType, String... arr) {
        checkInit();
        // If any element is null, the method returns null without calling native code; a null
        // array itself throws NullPointerException on arr.length.
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == null) {
                return null;
            }
        }
        return reCheckEmpty(getSignature(appContext, environment, keyType.name(), singleType.getType(), arr));
    }

    private void checkInit() {
        if (!initialized) {
            throw new RuntimeException("WiFiSecure not initialized!");
        }
    }

    public String des3Encode(ILibSecureContract.Des3KeyType keyType, String plainText) {
        checkInit();
        if (plainText != null) {
            byte[] plainBytes;
            try {
                plainBytes = plainText.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                Lg.e("UnsupportedEncodingException", e);
                return null;
            }
            byte[] enBytes = reCheckEmpty(des3Encode(appContext, environment, plainBytes, keyType.name()));
            return Base64.encode(enBytes);
        }
        return null;
    }

    public byte[] des3Encode(ILibSecureContract.Des3KeyType keyType, byte[] plainBytes) {
        checkInit();
        return plainBytes == null ? null :
                reCheckEmpty(des3Encode(appContext, environment, plainBytes, keyType.name()));
    }

    public String des3Decode(ILibSecureContract.Des3KeyType keyType, String encryptText) {
        checkInit();
        if (encryptText != null) {
            // Base64-decodes the text, decrypts it natively and reads the bytes as UTF-8. In "prd"
            // a null native result falls through to return null.
            byte[] deBytes = reCheckEmpty(des3Decode(appContext, environment, Base64.decode(encryptText), keyType.name()));
            if (deBytes != null) {
                try {
                    return new String(deBytes, encoding);
                } catch (UnsupportedEncodingException e) {
                    Lg.e("UnsupportedEncodingException", e);
                    return null;
                }
            }
        }
        return null;
    }

    public byte[] des3Decode(ILibSecureContract.Des3KeyType keyType, byte[] encryptBytes) {
        checkInit();
        return encryptBytes == null ? null :
                reCheckEmpty(des3Decode(appContext, environment, encryptBytes, keyType.name()));
    }

    public boolean isValidAPK() {
        checkInit();
        boolean isValidAPK = isValidAPK(appContext, environment);
        // An invalid APK throws outside "prd"; in "prd" the method returns false.
        needAppCrash(!isValidAPK);
        return isValidAPK;
    }

    private native String getSignature(Context appContext, String environment, String keyType, String singleType, String... arr);

    private native byte[] des3Encode(Context appContext, String environment, byte[] plainBytes, String keyType);

    private native byte[] des3Decode(Context appContext, String environment, byte[] encryptBytes, String keyType);

    private native boolean isValidAPK(Context appContext, String environment);

    private byte[] reCheckEmpty(byte[] result) {
        needAppCrash(result == null);
        return result;
    }

    private String reCheckEmpty(String result) {
        needAppCrash(result == null);
        return result;
    }

    /**
     * Example: with environment "dev" and needCrash true, this throws; with "PRD" it returns
     * quietly.
     */
    private void needAppCrash(boolean needCrash) {
        if (needCrash && !"prd".equalsIgnoreCase(environment)) {
            throw new RuntimeException("打包签名错误！");
        }
    }

    /**
     * Applies the same rule that any null element returns null, then passes the product and
     * version from init together with the caller's deviceID and timeStamp.
     */
    public String getSign(String deviceID, String timeStamp, ILibSecureContract.SingleType singleType, String... arr) {
        checkInit();
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == null) {
                return null;
            }
        }
        return reCheckEmpty(getSign(appContext, product, version, deviceID, timeStamp, environment, singleType.getType(), arr));
    }

    private native String getSign(Context appContext, String product, String version, String deviceID, String timeStamp, String environment, String singleType, String... arr);

    public String des3Encode(String deviceID, String timeStamp, String plainText) {
        checkInit();
        if (plainText != null) {
            byte[] plainBytes;
            try {
                plainBytes = plainText.getBytes(encoding);
            } catch (Exception e) {
                Lg.e("Exception", e);
                return null;
            }
            // The device-id encryption uses des3Ecd with product, version, deviceID and timeStamp;
            // the matching decode takes an index string instead.
            byte[] enBytes = reCheckEmpty(des3Ecd(appContext, product, version, deviceID, timeStamp, environment, plainBytes));
            return Base64.encode(enBytes);
        }
        return null;
    }

    private native byte[] des3Ecd(Context appContext, String product, String version, String deviceID, String timeStamp, String environment, byte[] plainBytes);


    public byte[] des3Encode(String deviceID, String timeStamp, byte[] plainBytes) {
        checkInit();
        return plainBytes == null ? null :
                reCheckEmpty(des3Ecd(appContext, product, version, deviceID, timeStamp, environment, plainBytes));
    }

    public byte[] des3Decode(String indexs, byte[] encryptBytes) {
        checkInit();
        if (encryptBytes != null && indexs != null) {
            // Example: "3,1,4" becomes [3,1,4,0,0,0,0,0]. Entries past the eighth are ignored, and
            // missing ones stay 0. "3,1," works because split drops trailing empty strings, but
            // "3,,4" or " 4" throws NumberFormatException and the method returns null.
            String[] dexs = indexs.split(",");
            int[] indexValues = new int[8];
            try {
                for (int i = 0; i < dexs.length && i < 8; i++) {
                    indexValues[i] = Integer.parseInt(dexs[i]);
                }
            } catch (Exception e) {
                Lg.e("Exception", e);
                return null;
            }
            // The native call always receives an array of exactly eight ints, whatever the number
            // of entries in indexs.
            return reCheckEmpty(des3Dcd(appContext, environment, indexValues, encryptBytes));
        }
        return null;
    }

    private native byte[] des3Dcd(Context context, String environment, int[] indexValues, byte[] encryptBytes);

    public String des3Decode(String indexs, String encryptText) {
        checkInit();
        if (encryptText != null && indexs != null) {
            // Reuses the byte[] overload, so the same index rules apply. A malformed index string,
            // which that overload turns into null without throwing, reaches reCheckEmpty here and
            // throws outside "prd".
            byte[] deBytes = reCheckEmpty(des3Decode(indexs, Base64.decode(encryptText)));
            if (deBytes != null) {
                try {
                    return new String(deBytes, encoding);
                } catch (Exception e) {
                    Lg.e("Exception", e);
                }
            }
        }
        return null;
    }

}
