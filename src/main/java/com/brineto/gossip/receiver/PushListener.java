/*
 * Takes private messages in-app when getCid matches the pushed conversation.
 */
package com.brineto.gossip.receiver;

import com.brineto.gossip.model.Message;

public interface PushListener {
	String getCid();

	void onMessage(Message message);
}
