/*
 * Callback contract that delivers results either as a string-keyed map or as raw bytes.
 */
package com.zallelin.blesdkx3.callback;

import java.util.Map;

public interface DataListener2301 {
    void dataCallback(Map<String, Object> map);

    void dataCallback(byte[] data);
}
