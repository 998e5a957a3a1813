package com.jalnoren.abtest;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip and Base64 Encoding
 *
 */
class GzipBase64 {

    /**
     * 发送请求之前的压缩、编码操作
     *
     * @param data 请求参数
     * @return 压缩、编码后的请求参数
     */
    public static String gzipBase64(String data) {
        String base64String = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                GZIPOutputStream gzipOS = new GZIPOutputStream(bos);
                // getBytes uses the platform default charset.
                gzipOS.write(data.getBytes());
                // Closing the gzip stream before toByteArray writes the remaining compressed data
                // and the gzip trailer; reading earlier would give a truncated stream.
                gzipOS.close();
                byte[] gzipBuffer = bos.toByteArray();
                bos.flush();
                bos.close();
                // Base64.DEFAULT wraps lines and ends the text with a newline.
                base64String = Base64.encodeToString(gzipBuffer, Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return base64String;
    }
}
