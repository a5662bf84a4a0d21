/*
 * Wraps one named EventManager channel in paired register and notify methods, one pair per
 * application event. Listeners subscribe through an on method and producers fire the matching
 * notify method; each pair works only because both sides use the same event-key string, spelled as
 * it stands, so renaming one side stops delivery. The started, stopped, log, success and error
 * notices also write a T2bLog entry of a fixed type before sending, so that entry is recorded
 * whether or not anyone listens.
 */
package com.dalvitor.sync.events;

import com.dalvitor.sync.service.FileWatcherError;
import com.dalvitor.sync.ui.log.T2bLog;
import com.dalvitor.sync.ui.log.T2bLog.Type;
import com.dalvitor.sync.utils.Lang;

import juno.concurrent.EventManager;
import juno.concurrent.OnMessage;

/**
 * Events
 *
 */
public final class Events {

	/**
	 * Every method looks up the channel under this one name.
	 */
	private static final String RECEIVER_NAME = "MyHandler";

	public static void onServicesStarted(OnMessage<Boolean> listener) {
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		receiver.on("onServicesStarted", listener);
	}

	public static void notifyServicesStarted(Boolean message) {
		// The log gets a localized text looked up by key, not the Boolean payload, which listeners
		// receive unchanged.
		T2bLog.create(Type.LOG, Lang.get("service.watch.started"));
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		receiver.send("onServicesStarted", message);
	}

	public static void onServicesStoped(OnMessage<Boolean> listener) {
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		receiver.on("onServicesStoped", listener);
	}

	public static void notifyServicesStoped(Boolean message) {
		T2bLog.create(Type.LOG, Lang.get("service.watch.stopped"));
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		receiver.send("onServicesStoped", message);
	}

	public static void onAppMessage(OnMessage<String> listener) {
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		receiver.on("onAppMessage", listener);
	}

	/**
	 * Unlike the log, success and error notices, app messages reach listeners without any T2bLog
	 * entry.
	 */
	public static void notifyAppMessage(String message) {
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		receiver.send("onAppMessage", message);
	}

	public static void onAppMessageError(OnMessage<String> listener) {
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		receiver.on("onAppMessageError", listener);
	}

	public static void notifyAppMessageError(String message) {
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		receiver.send("onAppMessageError", message);
	}

	public static void onLog(OnMessage<String> listener) {
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		receiver.on("onLog", listener);
	}

	public static void notifyLog(String message) {
		T2bLog.create(Type.LOG, message);
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		receiver.send("onLog", message);
	}

	public static void onSuccess(OnMessage<String> listener) {
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		receiver.on("onSuccess", listener);
	}

	public static void notifySuccess(String message) {
		T2bLog.create(Type.SUCCESS, message);
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		receiver.send("onSuccess", message);
	}

	public static void onError(OnMessage<FileWatcherError> listener) {
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		receiver.on("onError", listener);
	}

	public static void notifyError(FileWatcherError message) {
		// The log gets only the message text while listeners get the whole FileWatcherError; a
		// null argument throws here before anything is sent.
		T2bLog.create(Type.ERROR, message.getMessage());
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		receiver.send("onError", message);
	}

	public static void onMainFrameUpdate(OnMessage<Void> listener) {
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		receiver.on("onMainFrameUpdate", listener);
	}

	public static void notifyMainFrameUpdate() {
		EventManager receiver = EventManager.get(RECEIVER_NAME);
		// Sent with a null payload, since listeners take Void.
		receiver.send("onMainFrameUpdate", null);
	}
}
