/*
 * Receives memory notifications from the platform memory bean. For usage-threshold-exceeded
 * notifications only, it reads the monitored pool's used and maximum sizes and passes them to
 * every listener of its MemoryMonitor, in the order they were added.
 */
import java.util.Iterator;

import javax.management.Notification;
import javax.management.NotificationListener;

final class MemoryThresholdListener implements NotificationListener {
	private MemoryMonitor monitor;

	MemoryThresholdListener(MemoryMonitor memoryMonitor) {
		this.monitor = memoryMonitor;
	}

	@Override
	public final void handleNotification(Notification notification, Object handback) {
		if (notification.getType()
				.equals("java.management.memory.threshold.exceeded")) {
			long max = MemoryMonitor.tenuredPool.getUsage().getMax();
			long used = MemoryMonitor.tenuredPool.getUsage().getUsed();

			Iterator iterator = this.monitor.listeners.iterator();
			while (iterator.hasNext()) {
				UsageListener listener = (UsageListener) iterator
						.next();
				listener.onUsageChanged(used, max);
			}
		}
	}
}
