package com.cyvotor.igo.javaclient.receiver;

/**
 * A broadcast receiver that knows its own filter; Application registers and unregisters it.
 */
public interface IReceiver {
	void register();

	void unregister();
}
