/*
 * Sends a stream of test chat messages to one group on a background thread. testSend stops any
 * running sender and starts a new one; stop ends it after its current pause.
 */
package com.gardenix.msgs;

import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;

public class GroupMsgTest {
	private static GroupMsgTest instance;
	public static volatile int count = 14;
	private MessageSender sender;
	
	/**
	 * Loops until stop2 clears the volatile flag. It sleeps 1.5 seconds before each send and
	 * increments the shared count only when sendMsg reports success.
	 */
	private class MessageSender implements Runnable {
		public volatile boolean running = true;
		public void stop2() {
			running = false;
		}
		
		@Override
		public void run() {
			while(running) {
				try { Thread.sleep(1500); } catch (InterruptedException e) { e.printStackTrace(); }
				if(sendTestMessage()) {
					count++;
				}
			}
		}
	}
	
	private boolean sendTestMessage() {
		MQTTChatMsg msg = new MQTTChatMsg();
		msg.type = MQTTChatMsg.TYPE_SEND;
		msg.status = MQTTChatMsg.STATUS_READED;
		// The content embeds the current count, so each successful send produces the next number.
		msg.content = count + "member";
		
		msg.msgDst = "group";
		msg.groupId = "16";
		
		msg.id = MQTTChat.getInstance().buildMsgId();
		msg.time = System.currentTimeMillis() / 1000;
		return MQTTChat.getInstance().sendMsg(msg, null);
	}
	
	public static GroupMsgTest getInstance() {
		if(instance == null) {
			synchronized (GroupMsgTest.class) {
				if(instance == null) {
					instance = new GroupMsgTest();
				}
			}
		}
		return instance;
	}
	
	private GroupMsgTest() {
	}
	
	public void stop() {
		if(sender != null) sender.stop2();
	}
	
	public void testSend() {
		if(sender != null) sender.stop2();
		sender = new MessageSender();
		new Thread(sender).start();
	}
}
