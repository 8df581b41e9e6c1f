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
    private static final String APP_KEY = "5WPJU3aIZUoWL90Y6T9NgYIN";

    private static ILibSecureContract secure(String environment) {
        ILibSecureContract secure = ILibSecureContract.Factory.getSingleInstance();
        secure.init(RuntimeEnvironment.getApplication(), "linkme", "1.0", environment);
        return secure;
    }

    /** 服务端的算法：MessageDigest 的小写十六进制 */
    private static String digest(String algorithm, String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void assertPackError(ThrowingRunnable runnable) {
        assertEquals("打包签名错误！", assertThrows(RuntimeException.class, runnable).getMessage());
    }

    @Test
    public void signsByKeyType() throws Exception {
        ILibSecureContract secure = secure("prd");
        assertEquals(digest("SHA-1", "签名a1" + APP_KEY), secure.getSignature(SingleKeyType.APP, "签名", "a", "1"));
        assertEquals(digest("SHA-256", "签名a1" + APP_KEY),
                secure.getSignature(SingleKeyType.APP, SingleType.SHA256, "签名", "a", "1"));
        assertNotEquals(secure.getSignature(SingleKeyType.APP, "a"), secure.getSignature(SingleKeyType.MAP, "a"));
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

        assertPackError(() -> secure.des3Decode(Des3KeyType.LINKME, encryptedBytes));
        assertNull(secure("prd").des3Decode(Des3KeyType.LINKME, encryptedBytes));
    }

    @Test
    public void foreignApkIsNotValid() {
        assertFalse(secure("prd").isValidAPK());
        assertPackError(() -> secure("dev").isValidAPK());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("308201a2")};
        assertFalse(secure("prd").isValidAPK());
        assertPackError(() -> secure("dev").isValidAPK());
    }
}
