/*
 * Builds a license string for a device: the text deviceId|1|PERMANENT is signed with HMAC-SHA256
 * under a fixed key, and the Base64 signature is put in front of the same three fields with |
 * separators. The whole string is then Base64 encoded again.
 */
package com.example.uniplugin_jt808.Utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LicenseGenerator {
    
    // 密钥配置
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    
    // 生成卡密
    public static String generate(String deviceId) throws Exception {
        // 卡密内容
        String cardType = "PERMANENT"; // 卡密类型
        String content = deviceId + "|" + "1" + "|" + cardType;
        
        // 生成签名
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        SecretKeySpec keySpec = new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM);
        mac.init(keySpec);
        String signature = Base64.encodeToString(
            mac.doFinal(content.getBytes(StandardCharsets.UTF_8)), 
            Base64.NO_WRAP 
        );
        
        // 生成最终卡密
        String combined = signature + "|" + deviceId + "|" + "1" + "|" + cardType;
        // NO_WRAP keeps both encodings on one line with no newline characters.
        return Base64.encodeToString(combined.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

}
