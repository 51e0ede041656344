/*
 * Receives the broadcast fired when a push notification is tapped and forwards its PushData to
 * PushDataDispatcher.sendDataToMainActivity.
 */
package com.brineto.gossip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushDispatchReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PushDataParser.PushData data = (PushDataParser.PushData) intent.getSerializableExtra(PushDataDispatcher.push_dispath_data);
		PushDataDispatcher.sendDataToMainActivity(data);
	}
}
