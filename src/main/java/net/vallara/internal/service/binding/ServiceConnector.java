/*
 * Tracks one bound-service connection and reports connect and disconnect events to a single
 * listener through a supplied handler. onServiceConnected links a death recipient to the binder,
 * stores the binder and calls notifyConnected. A disconnect can arrive through binderDied or
 * onServiceDisconnected, and both run the same teardown. The handler must be set before any event
 * fires, since every notification is posted through it.
 */
package net.vallara.internal.service.binding;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ServiceConnector {
	public final Context context;
	/**
	 * Flipped by compare-and-set, so only one caller wins each change; a second connect or
	 * disconnect in the same state does nothing.
	 */
	public AtomicBoolean connected;

	public Handler handler;
	public IBinder binder;

	public ConnectionListener listener;

	public ServiceConnector(Context context) {
		connected = new AtomicBoolean(false);
		this.context = context;
	}

	IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
		@Override
		public final void binderDied() {
			ServiceLogger.logWithContext(context, "service died, thread:" + Thread.currentThread().getName());
			// Only the first of binderDied and onServiceDisconnected to see a live connection
			// unlinks, clears binder and notifies.
			if (connected.compareAndSet(true, false)) {
				try {
					// Unlink failures are ignored so that teardown still clears binder and
					// notifies the listener.
					binder.unlinkToDeath(deathRecipient, 0);
				} catch (Exception e) {
				}
				binder = null;
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							listener.onDisconnected();
						}
					});
				}
			}
		}
	};

	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// If linking throws, binder stays unset and no connected event is sent; the error
				// is only logged.
				service.linkToDeath(deathRecipient, 0);
				binder = service;
				notifyConnected();
			} catch (Exception e) {
				e.printStackTrace();
				ServiceLogger.logWithContext(context, "err:" + e);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			ServiceLogger.logWithContext(context, "ComponentName:" + name + " thread:" + Thread.currentThread().getName());
			if (connected.compareAndSet(true, false)) {
				try {
					binder.unlinkToDeath(deathRecipient, 0);
				} catch (Exception e) {
				}
				binder = null;
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							listener.onDisconnected();
						}
					});
				}
			}
		}
	};

	public final void notifyConnected() {
		if (connected.compareAndSet(false, true)) {
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						// Reads binder when the runnable runs on the handler, not when it is
						// posted.
						listener.onConnected(binder);
					}
				});
			}
		}
	}

	public interface ConnectionListener {

		void onDisconnected();

		void onConnected(IBinder service);
	}
}
