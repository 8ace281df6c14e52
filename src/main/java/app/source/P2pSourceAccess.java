/*
 * Lets code outside app.source set a P2pSource's package-private registry field.
 */
package app.source;

import audiosource.AudioSourceObserver;

public final class P2pSourceAccess {

	public static void setRegistry( P2pSource source, AudioSourceObserver registry) {
		source.sourceRegistry = registry;
	}
}
