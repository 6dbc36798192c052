/*
 * Watches heap usage through JMX. On class load it picks the first heap memory pool that supports
 * usage thresholds. Each instance registers a MemoryThresholdListener with the platform memory
 * bean, so every added UsageListener hears when that pool crosses its threshold. applyThreshold
 * sets the pool's usage threshold that triggers these notifications.
 */
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.management.NotificationEmitter;

public final class MemoryMonitor {
	final Collection listeners = new ArrayList();

	static final MemoryPoolMXBean tenuredPool;

	public MemoryMonitor() {
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		NotificationEmitter emitter = (NotificationEmitter) memoryBean;
		emitter.addNotificationListener(new MemoryThresholdListener(this), null, null);
	}

	public final boolean addListener(UsageListener listener) {
		return this.listeners.add(listener);
	}

	public static void applyThreshold(double ratio) {
		MemoryUsage usage = tenuredPool.getUsage();
		// The limit is ratio of the pool's maximum, e.g. 0.8 of a 1000 MB maximum gives 800 MB.
		long l = (long) (usage.getMax() * ratio);
		tenuredPool.setUsageThreshold(l);
	}

	// Picks the first heap pool that supports usage thresholds.
	static {
		MemoryPoolMXBean pool = null;
		Iterator iterator = ManagementFactory.getMemoryPoolMXBeans()
				.iterator();
		// The loop condition fetches the next pool and skips non-heap pools and pools without
		// threshold support; running out of pools fails class loading with an AssertionError.
		do
			if (!iterator.hasNext()) {
				throw new AssertionError("Could not find tenured space");
			}
		while (((pool = (MemoryPoolMXBean) iterator.next())
				.getType() != MemoryType.HEAP)
				|| (!pool.isUsageThresholdSupported()));

		tenuredPool = pool;
	}
}
