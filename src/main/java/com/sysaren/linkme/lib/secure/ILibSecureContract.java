/*
 * Declares the library's public contract for signing, 3DES encryption and decryption, and checking
 * the APK, along with the enums that pick keys and digest algorithms. Callers get the one
 * implementation from Factory.getSingleInstance() and must call init first, because every other
 * method in the implementation throws until then. There are two families of operations: one
 * selected by a named key type, and one built from a device id plus a server timestamp (or, for
 * decoding, an index string). The implementation passes enum constant names on to native code, so
 * those names are part of the contract.
 */
package com.sysaren.linkme.lib.secure;

import android.content.Context;

import com.sysaren.linkme.lib.secure.forbidden.LibSecureContractImpl;

/**
 * WiFiSecure类库对外接口
 */
public interface ILibSecureContract {

    /**
     * 初始化WiFiSecure类库
     * @param context       Context，传入使用类库App的application上下文
     * @param product       String，当前产品名称
     * @param version       String，当前产品版本名
     * @param environment   String，当前编译环境
     */
    void init(Context context, String product, String version, String environment);

    /**
     * 对指定的字符串进行签名（默认SHA1签名算法）
     * @param keyType   SingleKeyType，key类型定义
     * @param arr       String...，需要签名的参数
     * @return          String，签名结果
     */
    String getSignature(SingleKeyType keyType, String... arr);

    /**
     * 对指定的字符串进行签名
     * @param keyType       SingleKeyType，key类型定义
     * @param singleType    SingleType，签名算法类型定义
     * @param arr           String...，需要签名的参数
     * @return              String，签名结果
     */
    String getSignature(SingleKeyType keyType, SingleType singleType, String... arr);

    /**
     * 对指定的字符串进行3des加密操作
     * @param keyType       Des3KeyType，key类型定义
     * @param plainText     String，明文
     * @return              String，密文
     */
    String des3Encode(Des3KeyType keyType, String plainText);

    /**
     * 对指定的数据进行3des加密操作
     * @param keyType       Des3KeyType，key类型定义
     * @param plainBytes    byte[]，明文数据
     * @return              byte[]，密文数据
     */
    byte[] des3Encode(Des3KeyType keyType, byte[] plainBytes);

    /**
     * 对指定的字符串进行3des解密操作
     * @param keyType       Des3KeyType，key类型定义
     * @param encryptText   String，密文
     * @return              String，明文
     */
    String des3Decode(Des3KeyType keyType, String encryptText);

    /**
     * 对指定的数据进行3des解密操作
     * @param keyType           Des3KeyType，key类型定义
     * @param encryptBytes      byte[]，密文数据
     * @return                  byte[]，明文数据
     */
    byte[] des3Decode(Des3KeyType keyType, byte[] encryptBytes);

    /**
     * 判断当前APK是否合法
     * @return      boolean，true表示合法，false表示不合法
     */
    boolean isValidAPK();

    /**
     * 对指定的字符串进行签名（默认SHA1签名算法）
     * @param deviceID  String，md5处理过的定长设备id
     * @param timeStamp String，服务器的时间戳，精确到毫秒的13个长度数值字符串
     * @param arr       String...，需要签名的参数
     * @return          String，签名结果
     */
    String getSignature(String deviceID, String timeStamp, String... arr);

    /**
     * 对指定的字符串进行签名
     * @param deviceID  String，md5处理过的定长设备id
     * @param timeStamp String，服务器的时间戳，精确到毫秒的13个长度数值字符串
     * @param singleType SingleType，签名算法类型定义
     * @param arr       String...，需要签名的参数
     * @return          String，签名结果
     */
    String getSignature(String deviceID, String timeStamp, SingleType singleType, String... arr);

    /**
     * 对指定的字符串进行3des加密操作
     * @param deviceID  md5处理过的定长设备id
     * @param timeStamp 服务器的时间戳，精确到毫秒的13个长度数值字符串
     * @param plainText String，明文
     * @return          String，密文
     */
    String des3Encode(String deviceID, String timeStamp, String plainText);

    /**
     * 对指定的数据进行3des加密操作
     * @param deviceID      md5处理过的定长设备id
     * @param timeStamp     服务器的时间戳，精确到毫秒的13个长度数值字符串
     * @param plainBytes    byte[]，明文数据
     * @return              byte[]，密文数据
     */
    byte[] des3Encode(String deviceID, String timeStamp, byte[] plainBytes);

    /**
     * 对指定的字符串进行3des解密操作
     * @param indexs        存储索引对应关系
     * @param encryptText   String，密文
     * @return              String，明文
     */
    String des3Decode(String indexs, String encryptText);

    /**
     * 对指定的数据进行3des解密操作
     * @param indexs         存储索引对应关系
     * @param encryptBytes      byte[]，密文数据
     * @return                  byte[]，明文数据
     */
    byte[] des3Decode(String indexs, byte[] encryptBytes);

    /**
     * WiFiSecure passes each constant's name() string to the native 3DES calls, so renaming a
     * constant changes the value the native side receives.
     */
    enum Des3KeyType {
        /** APP接口使用的3des加密解密 */
        APP_NEW,

        /** 用于缓存接口3des加密解密 */
        APP_CACHE,

        APP,

        LINKME,
    }

    /**
     * The key-type signing path sends name() to native code, so a renamed constant sends a
     * different string; the device-id signing path ignores this enum entirely.
     */
    enum SingleKeyType {
        APP_NEW,

        /** 任意门接口key */
        ANYDOOR,

        APP,

        MAP,

        /** shopinfo接口key */
        SHOP_INFO,

        /** SDK 外部使用 */
        SDK,

        /** Sdk 中padc广告投放 */
        PADC_HUZHONG,

        /** SDK 外部使用 */
        SDK_BILLING,

        /** 消息推送 */
        MPUSH,

        /** 个人信息加密 */
        PERSONAL_AP,

        /** 插件更新 */
        UPDATE_PLUGIN,

        LINKME,
    }

    /**
     * Native code receives the string from getType(), not name(); for example, SHA256 sends
     * "SHA-256".
     */
    enum SingleType {
        SHA1("SHA-1"),
        SHA256("SHA-256");

        /**
         * Assigned once by the constructor and never changed afterwards.
         */
        private String type = null;
        SingleType(String type){
            this.type = type;
        }

        public String getType(){
            return type;
        }
    }

    /**
     * Holds the sole instance, which a static initializer creates eagerly the first time Factory
     * is touched; class-initialization rules make it visible to every thread without extra
     * locking.
     */
    class Factory {
        private static ILibSecureContract instance;

        static {
            instance = new LibSecureContractImpl();
        }

        /**
         * Returns the same object on every call; it stays unusable until init has been called on
         * it.
         */
        public static ILibSecureContract getSingleInstance() {
            return instance;
        }
    }
}
