/*
 * Numeric result codes: ok is 0 and upyun_upload_failed is -1111.
 */
package com.brineto.gossip.netapi;

public interface ApiCode {
    int ok = 0;

    int upyun_upload_failed = -1111;
}
