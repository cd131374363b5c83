/*
 * Registers a back action only while the screen is both fullscreen and in the foreground, and
 * unregisters it otherwise; calls that leave that state unchanged do nothing.
 */
package cloud.sydevio.mobile;

final class FullscreenBackGuard {
	interface Registration {
		void register(Runnable action);
		void unregister();
	}

	private final Registration registration;
	private final Runnable exitFullscreen;
	private int generation;
	private boolean active;

	FullscreenBackGuard(Registration registration, Runnable exitFullscreen) {
		this.registration = registration;
		this.exitFullscreen = exitFullscreen;
	}

	void update(boolean fullscreen, boolean foreground) {
		boolean next = fullscreen && foreground;
		if (next == active) return;
		active = next;
		// The captured epoch makes an action left from an older registration do nothing.
		int epoch = ++generation;
		if (active) {
			registration.register(() -> {
				if (active && epoch == generation) exitFullscreen.run();
			});
		} else {
			registration.unregister();
		}
	}

	void close() {
		update(false, false);
	}
}
