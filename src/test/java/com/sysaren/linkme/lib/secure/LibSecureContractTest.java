/*
 * Checks the security contract under Robolectric by recomputing its signatures the way a server
 * would and by round-tripping its 3DES calls. Each test gets the contract through secure(), which
 * initialises it with the test application and an environment string. Expected results differ by
 * environment: where "prd" yields null or false, "dev" throws the packaging error. Expected
 * signatures are MessageDigest hex of the parts joined in order, followed by a key.
 */
package com.sysaren.linkme.lib.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.sysaren.linkme.lib.secure.ILibSecureContract.Des3KeyType;
import com.sysaren.linkme.lib.secure.ILibSecureContract.SingleKeyType;
import com.sysaren.linkme.lib.secure.ILibSecureContract.SingleType;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LibSecureContractTest {

    /** src/main/cpp/WiFiSecure.c 中 APP 的密钥 */
    private static final String APP_KEY = "5WORQ4fDIWeOB57V0L5JfREW";

    /**
     * Only its first eight characters feed INDEXES; a four-character id is expected to give a null
     * signature.
     */
    private static final String DEVICE_ID = "a1b2c3d4e5f60718293a4b5c6d7e8f90";
    /**
     * Its characters at indexes 5 to 12 pair with the device id, so changing only the last digit
     * must change the signature.
     */
    private static final String TIME_STAMP = "1481234567890";
    /** (DEVICE_ID[i] + TIME_STAMP[5 + i]) % 16，及 WiFiSecure.c 中 PIECES 这些索引处的片段 */
    private static final String INDEXES = "4,5,7,8,10,11,13,4";
    /**
     * Expected key for DEVICE_ID with TIME_STAMP; it is appended to the parts just as APP_KEY is
     * for key types.
     */
    private static final String STAMP_KEY = "XKLRkHZYCmS6VUbFxYic5XKL";

    private static ILibSecureContract secure(String environment) {
        ILibSecureContract secure = ILibSecureContract.Factory.getSingleInstance();
        secure.init(RuntimeEnvironment.getApplication(), "linkme", "1.0", environment);
        return secure;
    }

    /** 服务端的算法：MessageDigest 的小写十六进制 */
    private static String digest(String algorithm, String text) throws Exception {
        // Formats each byte as two lowercase hex digits, so SHA-1 gives 40 characters and SHA-256
        // gives 64.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The contract is expected to report packaging failures as a RuntimeException carrying exactly
     * this message.
     */
    private static void assertPackError(ThrowingRunnable runnable) {
        assertEquals("打包签名错误！", assertThrows(RuntimeException.class, runnable).getMessage());
    }

    @Test
    public void signsByKeyType() throws Exception {
        ILibSecureContract secure = secure("prd");
        // The overload without a SingleType is expected to use SHA-1 over the parts in order with
        // the key appended.
        assertEquals(digest("SHA-1", "签名a1" + APP_KEY), secure.getSignature(SingleKeyType.APP, "签名", "a", "1"));
        assertEquals(digest("SHA-256", "签名a1" + APP_KEY),
                secure.getSignature(SingleKeyType.APP, SingleType.SHA256, "签名", "a", "1"));
        // The same input under the APP and MAP keys must give different signatures.
        assertNotEquals(secure.getSignature(SingleKeyType.APP, "a"), secure.getSignature(SingleKeyType.MAP, "a"));
        // A null part is expected to yield null rather than throw.
        assertNull(secure.getSignature(SingleKeyType.APP, "a", null));
    }

    @Test
    public void des3ByKeyType() {
        ILibSecureContract secure = secure("dev");
        String encrypted = secure.des3Encode(Des3KeyType.APP, "明文 text");
        assertNotEquals("明文 text", encrypted);
        assertEquals("明文 text", secure.des3Decode(Des3KeyType.APP, encrypted));

        byte[] plain = "plain bytes".getBytes(StandardCharsets.UTF_8);
        byte[] encryptedBytes = secure.des3Encode(Des3KeyType.APP_CACHE, plain);
        assertFalse(Arrays.equals(plain, encryptedBytes));
        assertArrayEquals(plain, secure.des3Decode(Des3KeyType.APP_CACHE, encryptedBytes));

        // Bytes encrypted with the APP_CACHE key cannot be decoded with LINKME: dev raises the
        // packaging error, prd returns null.
        assertPackError(() -> secure.des3Decode(Des3KeyType.LINKME, encryptedBytes));
        assertNull(secure("prd").des3Decode(Des3KeyType.LINKME, encryptedBytes));
    }

    @Test
    public void foreignApkIsNotValid() {
        // The Robolectric application does not carry the expected signature, so dev throws where
        // prd returns false.
        assertFalse(secure("prd").isValidAPK());
        assertPackError(() -> secure("dev").isValidAPK());

        Application app = RuntimeEnvironment.getApplication();
        // Replaces the package signatures with an arbitrary one, so a present but wrong signature
        // must still be rejected.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("308201a2")};
        assertFalse(secure("prd").isValidAPK());
        assertPackError(() -> secure("dev").isValidAPK());
    }

    @Test
    public void signsByDeviceIdAndTimeStamp() throws Exception {
        ILibSecureContract secure = secure("prd");
        assertEquals(digest("SHA-1", "签名a" + STAMP_KEY), secure.getSignature(DEVICE_ID, TIME_STAMP, "签名", "a"));
        assertNotEquals(secure.getSignature(DEVICE_ID, TIME_STAMP, SingleType.SHA256, "a"),
                secure.getSignature(DEVICE_ID, "1481234567891", SingleType.SHA256, "a"));
        assertNull(secure.getSignature("a1b2", TIME_STAMP, "a"));
    }

    @Test
    public void des3ByDeviceIdAndTimeStamp() {
        ILibSecureContract secure = secure("dev");
        String encrypted = secure.des3Encode(DEVICE_ID, TIME_STAMP, "明文 text");
        assertNotEquals("明文 text", encrypted);
        // Decoding takes the index list instead of the id and time stamp, so INDEXES must select
        // the same key pieces the encoder derived.
        assertEquals("明文 text", secure.des3Decode(INDEXES, encrypted));

        byte[] plain = "plain bytes".getBytes(StandardCharsets.UTF_8);
        byte[] encryptedBytes = secure.des3Encode(DEVICE_ID, TIME_STAMP, plain);
        assertArrayEquals(plain, secure.des3Decode(INDEXES, encryptedBytes));

        // 16 is outside the 0 to 15 range that % 16 can produce, and is expected to raise the
        // packaging error.
        assertPackError(() -> secure.des3Decode("4,5,7,8,10,11,13,16", encryptedBytes));
        // A list with a non-numeric entry is expected to return null instead.
        assertNull(secure.des3Decode("4,5,x", encryptedBytes));
    }
}
