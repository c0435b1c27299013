// Stands in for the android-pc ioc framework's FileResultEntity (not served by any registry): a download's state,
// posted through EventBus to the subscribers' onEventMainThread(FileResultEntity).
package com.android.pc.ioc.download;

public class FileResultEntity {
	/** 0 in progress, 1 started, 2 failed, 3 completed. */
	private final int status;
	/** Percent done, 0 to 100. */
	private final int progress;

	FileResultEntity(int status, int progress) {
		this.status = status;
		this.progress = progress;
	}

	public int getStatus() {
		return status;
	}

	public int getProgress() {
		return progress;
	}
}
