// Stand-in for the Baidu push SDK's PushManager (the vendor jar is not served by any registry). startWork binds
// at once: it broadcasts the bind result that FrontiaPushMessageReceiver turns into onBind (action RECEIVE, method
// "method_bind", error_msg 0, appid = the api key), with a user id and a channel id made once per install and kept
// in the SharedPreferences file "baidu_push_stub". It pushes nothing itself: messages come as MESSAGE broadcasts.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.util.UUID;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences p = context.getSharedPreferences("baidu_push_stub", Context.MODE_PRIVATE);
        if (!p.contains("user_id")) {
            p.edit().putString("user_id", String.valueOf(UUID.randomUUID().getMostSignificantBits() >>> 1))
                    .putString("channel_id", String.valueOf(UUID.randomUUID().getLeastSignificantBits() >>> 1)).commit();
        }
        Intent bind = new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName())
                .putExtra("method", "method_bind").putExtra("error_msg", 0).putExtra("appid", apiKey)
                .putExtra("user_id", p.getString("user_id", null)).putExtra("channel_id", p.getString("channel_id", null))
                .putExtra("request_id", UUID.randomUUID().toString());
        context.sendBroadcast(bind);
    }
}
