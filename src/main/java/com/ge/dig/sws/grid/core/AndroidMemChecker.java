/*
 * Reports device RAM and internal data-partition storage as a map of byte counts, read fresh on
 * each call from the ActivityManager and from a StatFs over the data directory. getCurrentUsage
 * delegates to checkMemoryPressure, which fills four keys: available and total RAM, then available
 * and total internal storage computed from block counts.
 */
package com.ge.dig.sws.grid.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.util.HashMap;
import java.util.Map;

public class AndroidMemChecker implements MemoryUsageChecker {

	/**
	 * Used only to look up the activity system service, so it must be non-null before
	 * getCurrentUsage is called.
	 */
	private Context context;

	public AndroidMemChecker(Context context) {
		this.context = context;
	}

	/*
	 * @see com.ge.dig.sws.grid.core.MemoryUsageChecker#getCurrentUsage()
	 */
	@Override
	public Map<String, Object> getCurrentUsage() {
		return checkMemoryPressure(); 
	}

	private ActivityManager.MemoryInfo getMemoryInfo() {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo;
	}

	private Map<String, Object> checkMemoryPressure() {

		// Get a MemoryInfo object for the device's current memory status.
		Map<String, Object> stats = new HashMap<String, Object>();

		ActivityManager.MemoryInfo memoryInfo = getMemoryInfo();

		stats.put("ramAvailable", memoryInfo.availMem);
		stats.put("ramTotal", memoryInfo.totalMem);

		StatFs internStatFs = getFileSystemStats();

		// Get internal storage usage.
		long blockSize = internStatFs.getBlockSizeLong();
		long internAvailableBlocks = internStatFs.getAvailableBlocksLong();
		long internTotalBlocks = internStatFs.getBlockCountLong();
		// Bytes are blocks times block size, e.g. 1000 available blocks of 4096 bytes give
		// 4,096,000.
		long internAvailableStorage = internAvailableBlocks * blockSize;
		long internTotalStorage = internTotalBlocks * blockSize;

		stats.put("diskInternalAvailable", internAvailableStorage);
		stats.put("diskInternalTotal", internTotalStorage);

		return stats;
	}

	private StatFs getFileSystemStats() {
		return new StatFs(Environment.getDataDirectory().getPath());
	}

	public void onTrimMemory(int level) {
	}

}
