/*
 * Shares one connection to the Play Store billing service among all callers of connect. Once the
 * service is known, a call completes at once; before that its callback is queued, and only the
 * first queued call builds a ServiceConnector and binds. On connect the listener completes each
 * queued callback with the service; on disconnect it completes them with a service_disconnected
 * error. Either way the queue is cleared, and a disconnect also drops the service and connector,
 * so the next connect binds again.
 */
package net.vallara.internal.service.iap;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import net.vallara.error.AcbError;
import net.vallara.internal.service.binding.ServiceCallback;
import net.vallara.internal.service.binding.ServiceConnector;
import net.vallara.internal.service.binding.ServiceUtils;

import java.util.ArrayList;

final class BillingClient {
	Context context;
	ArrayList<ServiceCallback<IInAppBillingService>> pendingCallbacks;
	IInAppBillingService service;
	ServiceConnector connector;

	final synchronized void connect(ServiceCallback<IInAppBillingService> callback) {
		if (service != null) {
			callback.complete(service, null);
			return;
		}
		if (pendingCallbacks == null) {
			pendingCallbacks = new ArrayList<ServiceCallback<IInAppBillingService>>();
		}
		pendingCallbacks.add(callback);
		if (connector != null) {
			return;
		}
		connector = new ServiceConnector(context);
		// This local keeps pointing at the new connector even after onDisconnected nulls the
		// field, as it does when bindService fails.
		ServiceConnector connector = this.connector;
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		connector.listener = new ServiceConnector.ConnectionListener() {
			@Override
			public final void onDisconnected() {
				service = null;
				BillingClient.this.connector = null;
				if (pendingCallbacks == null || pendingCallbacks.isEmpty()) {
					pendingCallbacks = null;
					return;
				}
				AcbError error = new AcbError("service_disconnected");
				// Loops over a copy, so a callback that calls connect again and queues itself does
				// not change the list being walked.
				for (final ServiceCallback<IInAppBillingService> callback : new ArrayList<ServiceCallback<IInAppBillingService>>(pendingCallbacks)) {
					callback.complete(null, error);
				}
				pendingCallbacks = null;
			}

			@Override
			public final void onConnected(IBinder service) {
				BillingClient.this.service = IInAppBillingService.Stub.asInterface(service);
				if (pendingCallbacks == null) {
					return;
				}
				for (final ServiceCallback<IInAppBillingService> callback : new ArrayList<ServiceCallback<IInAppBillingService>>(pendingCallbacks)) {
					callback.complete(BillingClient.this.service, null);
				}
				pendingCallbacks = null;
			}
		};
		// Listener events are posted to this handler, so it is set before bindService can lead to
		// notifyConnected.
		connector.handler = ServiceUtils.getHandler();
		if (connector.connected.get() && connector.binder != null) {
			connector.notifyConnected();
		} else if (!connector.context.bindService(serviceIntent, connector.serviceConnection, Context.BIND_AUTO_CREATE)) {
			// Binds to the Play Store billing service; it connects through onServiceConnected.
			// With no billing service to bind, the waiting callbacks are told it is gone.
			connector.listener.onDisconnected();
		}
	}
}
