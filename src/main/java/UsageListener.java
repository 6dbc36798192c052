/**
 * Callback that receives the watched pool's used and maximum bytes after its threshold is
 * exceeded.
 */
public abstract interface UsageListener {
	public abstract void onUsageChanged(long used, long max);
}
