// Stand-in for the analysis framework's message base: JSON form, and the gzip + Base64 packing of
// what goes out on the websocket.
package com.kingdee.bos.qing.common.framework.model;

import com.kingdee.bos.qing.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public abstract class AbstractMessage {

    public String toJson() {
        return JsonUtil.encodeToString(this);
    }

    public static String zip(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
