// Stand-in for the Umeng social SDK (not served by any registry): the share target a service belongs to,
// handed to SnsPostListener.onComplete.
package com.umeng.socialize.bean;

public class SocializeEntity {

    public final String descriptor;

    public SocializeEntity(String descriptor) {
        this.descriptor = descriptor;
    }
}
