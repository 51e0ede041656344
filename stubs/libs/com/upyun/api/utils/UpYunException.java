// Stand-in for the UpYun form-upload SDK (not served by any registry): the failure of an upload.
package com.upyun.api.utils;

public class UpYunException extends Exception {

    public UpYunException(String message) {
        super(message);
    }

    public UpYunException(String message, Throwable cause) {
        super(message, cause);
    }
}
