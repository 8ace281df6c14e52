/*
 * Static setters that assign each injected field of a RemoteConnection directly. They depend on
 * those fields being package-visible, and each call replaces whatever value the field held.
 */
package app.webrtc;

import android.content.res.Resources;

import app.contacts.SessionStore;
import app.contacts.StunHostsLoader;

import app.webapi.ChannelService;

// Injector for RemoteConnection instances
public final class RemoteConnectionInjector {
	public static void setSessionStore(RemoteConnection instance, SessionStore arg) {
		instance.sessionStore = arg;
	}

	public static void setResources(RemoteConnection instance, Resources arg) {
		instance.resources = arg;
	}

	public static void setStunHostsLoader(RemoteConnection instance, StunHostsLoader arg) {
		instance.stunHostsLoader = arg;
	}

	public static void setChannelService(RemoteConnection instance, ChannelService arg) {
		instance.channelService = arg;
	}
}
