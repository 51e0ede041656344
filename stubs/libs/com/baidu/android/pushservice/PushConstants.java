// Stand-in for the Baidu push SDK's constants (the vendor jar is not served by any registry).
package com.baidu.android.pushservice;

public class PushConstants {

    public static final int LOGIN_TYPE_API_KEY = 0;
}
