/*
 * Stand-in for the phone's SMS sending: MicroEmulator opens "sms://<number>" through this class.
 * Each message sent is appended to an outbox file on this machine (system property sms.outbox,
 * default target/sms-outbox.txt), one line: the number, a tab and the text.
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

	public javax.microedition.io.Connection open(String name) throws IOException {
		final String number = name.substring(name.indexOf("//") + 2);
		return new MessageConnection() {
			public Message newMessage(String type) {
				return new TextMessage() {
					private String text = "";

					public void setPayloadText(String text) {
						this.text = text;
					}

					public String getPayloadText() {
						return text;
					}

					public String getAddress() {
						return "sms://" + number;
					}
				};
			}

			public void send(Message message) throws IOException {
				FileWriter outbox = new FileWriter(System.getProperty("sms.outbox", "target/sms-outbox.txt"), true);
				outbox.write(number + "\t" + ((TextMessage) message).getPayloadText() + "\n");
				outbox.close();
			}

			public void close() {
			}
		};
	}
}
