/*
 * Runs one scheduled data-protection policy pass for a disk safe. It checks license and quota
 * preconditions, connects to the agent, chooses which agent devices to replicate, creates a new
 * recovery point and replicates each chosen device into it, then merges recovery points beyond the
 * policy's limit. run calls setUp, which loads the policy spec, registers a stats object in the
 * task execution context and performs the first quota check; performReplication then drives the
 * rest. Progress is persisted by calling saveTaskExecutionContext after each milestone, so the
 * per-device states in the stats object stay visible while the task runs. Quotas are rechecked
 * before each device, and a hard-quota failure inside a transfer sets quotaExceeded so the
 * remaining devices are skipped.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.cache.CacheUpdateException;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.cache.NativeDiskCacheEntry;
import com.dalralin.backup.server.cache.VolumeCache;
import com.dalralin.backup.server.cache.VolumeCacheEntry;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.disksafe.metadata.BlockWriter;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.exception.HardQuotaException;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.ServerProperties;
import com.dalralin.backup.server.filebrowser.selection.ExcludeUtil;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.PolicyTaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.worker.AgentBackupRequestWorker;
import com.dalralin.backup.server.worker.AgentBackupSpec;
import com.dalralin.backup.server.worker.AgentBackupWorker;
import com.dalralin.backup.server.worker.AgentGetDevicesWorker;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.IAgentWorker;
import com.dalralin.backup.server.worker.MergeRecoveryPointWorker;
import com.dalralin.nat.NativeDisk;
import com.dalralin.util.LocalizedException;
import com.dalralin.util.NonLocalizedByteSizeFormatter;
import com.dalralin.util.misc.UIInsulator;
import com.dalralin.util.safe.ServerLicense;
import com.dalralin.util.safe.ClockSource;
import com.dalralin.util.safe.ActivationException;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mazz.i18n.annotation.I18NMessage;

/**
 * Run state lives in instance fields filled by setUp (policySpec, policyStats) and read by every
 * later step, so setUp has to run before performReplication.
 */
public class DataProtectionPolicyTask extends BaseDiskSafeTask {
	private static final long serialVersionUID = 1L;
	
	protected TaskAlert taskAlert = null;
	
	/**
	 * Taken from the task instance data in setUp; supplies the exclusion lists, the MD5 and VSS
	 * flags and the recovery point limit used later in the run.
	 */
	private DataProtectionPolicySpec policySpec;
	/**
	 * Per-run statistics stored in the execution context under strings[0]; device entries are
	 * added while devices are selected and updated as each device replicates.
	 */
	private DataProtectionPolicyStats policyStats;

	/**
	 * Set only by replicateDevice when a transfer fails with a hard-quota cause; runBackupSpecs
	 * checks it after each device and stops the loop.
	 */
	private boolean quotaExceeded = false;

	private static final Long megabyte = 1024l * 1024l;
	private static final Long gigabyte = megabyte * 1024l;
	
	public DataProtectionPolicyTask(TaskExecutionContext context) {
		super(context);
	}
	
	@Override
	public boolean scheduleable() { return true; }

	@Override
	public void run() throws InterruptedException {
		// setUp throws a RuntimeException when quotas can't be read or the hard quota has been
		// reached, so in those cases performReplication is never reached.
		setUp();
		if (guardFlag || isReplicationAllowed()) {
			performReplication();
		}
	}

	/**
	 * Each failing check raises an error alert under cdpPoliciesDisabled and returns false at
	 * once, so only the first failing check is reported. An expired license whose expiry date is
	 * null does not fail here and goes on to the later checks.
	 */
	protected boolean isReplicationAllowed() {
		// Expired licenses can't do CDP
		if (ServerLicense.getConfiguredInstance().isExpired()) {
			if (ServerLicense.getConfiguredInstance().getExpiryDate() != null) {
				alertError(cdpPoliciesDisabled, strings[3],
						ServerLicense.getConfiguredInstance().getExpiryDate());
				return false;
			}
		}

		// The clock source must report at least one remaining unit
		if (ClockSource.getInstance().getRemaining() < 1) {
			alertError(cdpPoliciesDisabled, strings[2],
					Integer.valueOf(ClockSource.getInstance().getRemaining()));
			return false;
		}

		// CDP must be enabled by license
		if (!ServerLicense.getConfiguredInstance().isEnabled()) {
			alertError(cdpPoliciesDisabled, invalidLicenseKey);
			return false;
		}

		return true;
	}

	/**
	 * The stats object is registered and saved before checkQuotas runs, so a run that stops on a
	 * quota failure still leaves its stats in the persisted context.
	 */
	@Override
	protected void setUp() {
		final boolean wasGuarded = guardFlag;
		super.setUp();
		// The spec is kept in the task's data map under strings[1]; the cast throws
		// ClassCastException if any other type is stored there.
		policySpec = (DataProtectionPolicySpec) diskSafeTaskInstance.getData().get(strings[1]).getData();
		
		// Initialize policy stats and update execution context
		policyStats = new DataProtectionPolicyStats(ctx_);
		ctx_.addContextData(strings[0], policyStats);
		saveTaskExecutionContext();
		
		try {
			// Don't bother doing anything if we're already over quota
			checkQuotas();
		} catch (IOException e) {
			// Can't read quotas - bail out early
			assureAlertError(failedReadQuotas, failedReadQuotas);
			// Wrapping the checked exception ends run before any replication; the alert is raised
			// first so the reason is recorded with the task.
			throw new RuntimeException(e);
		} catch (HardQuotaException e) {
			// Hard quota has been reached - bail out early
			assureAlertError(diskHardQuotaReached, terminatingHardQuota);
			throw new RuntimeException(e);
		}
		
		if (wasGuarded) {
			ActivationException.counter++;
		}
	}
	
	/**
	 * If the worker throws, an error alert is raised and deviceList stays null, and that null is
	 * passed to convertDeviceList instead of an exception being thrown here.
	 */
	protected List<Device> fetchAgentDevices() throws InterruptedException {
		DeviceProto.DeviceList deviceList = null;
		setRunningStatus(retrievingDeviceList);
		
		AgentGetDevicesWorker w = new AgentGetDevicesWorker(ctx_, channel);
		try {
			w.run();
			deviceList = w.getDevices();
		} catch (AgentWorkerException e) {
			alertErrorWithException(e, deviceListFailed, agentDeviceListError);
		}
		
		return DiskSafeFacade.convertDeviceList(deviceList);
	}
	
	/**
	 * Returns true on the first file-system device found; an empty list gives false.
	 */
	protected boolean containsFileSystemDevice(List<Device> devices) {
		for (Device device : devices) {
			if (device.isFileSystemContentType()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Matches by unique ID rather than equals and returns the first hit, or null when none
	 * matches; selectDevicesToReplicate reads null as the desired device being absent on the
	 * agent.
	 */
	protected Device findMatchingDevice(List<Device> devices, Device device) {
		Device match = null;
		for (Device d : devices) {
			if (d.getUniqueID().equals(device.getUniqueID())) {
				match = d;
				break;
			}
		}
		return match;
	}
	
	/**
	 * The same unique-ID lookup, run against the disk safe's non-removed devices; a null argument
	 * returns null without querying dsmd.
	 */
	protected Device findNonremovedDevice(Device device) {
		Device match = null;
		
		if (device == null) {
			return match;
		}
		
		for (Device d : dsmd.getNonremovedDevices()) {
			if (d.getUniqueID().equals(device.getUniqueID())) {
				match = d;
				break;
			}
		}
		
		return match;
	}
	
	/**
	 * A device with no non-removed match in the disk safe counts as enabled, so in backup-all mode
	 * only devices the safe stores as disabled are skipped.
	 */
	protected boolean isDeviceDisabled(Device device) {
		Device d = findNonremovedDevice(device);
		
		if (d == null) {
			return false;
		} else {
			return !d.isEnabled();
		}
	}

	// Returns a list of Devices selected in the disk safe that exist on the agent, match expectations, and are mounted
	protected List<Device> selectDevicesToReplicate(List<Device> actualDevices) {
		final boolean wasGuarded = guardFlag;
		List<Device> devicesToReplicate = new ArrayList<Device>();
		Device found;
		
		// Early exits apply only to selected mode, when nothing is selected or every selected
		// device is disabled; both return the empty list after an error alert.
		if ((dsmd.getBackupAllFoundDevices() == false && dsmd.getNonremovedDevices().isEmpty())) {
			assureAlertError(noDevicesSelected, noSelectedDevices);
			return devicesToReplicate;
		} else if (dsmd.getBackupAllFoundDevices() == false && dsmd.allSelectedDevicesDisabled()) {
			assureAlertError(noDevicesSelected, allSelectedDevicesDisabled);
			return devicesToReplicate;
		}
		
		// Gather up our two sets of devices and compare
		List<Device> safeDevices = dsmd.getAllDevices();
		
		// Determine if the user has requested devices to be automatically backed up
		final boolean backupAll = dsmd.getBackupAllFoundDevices();
		
		if (backupAll == true) {
			for (Device actual : actualDevices) {
				if (actual.isFileSystemContentType()) {
					if (safeDevices.contains(actual) == false) {
						// This is a newly discovered device which is enabled right away since all devices
						// are to be replicated
						actual.setEnabled(true);
						
						info(newDeviceIdentified, actual.getLastFileSystemProperties().getPrimaryMountPoint(), actual.getUniqueID(),
							actual.getContentType());
					} else {
						// This is an already known device, so carry its stored state across
						actual.setState(safeDevices.get(safeDevices.indexOf(actual)).getState());
					}
					
					// Merging happens before the disabled check, so every file-system device the
					// agent reports is recorded in the disk safe even if it ends up skipped in
					// this run.
					dsmd.mergeDevice(actual);
				}
				
				// Honor the enabled flag in the disk safe set
				if (isDeviceDisabled(actual)) {
					DataProtectionPolicyDeviceStats deviceStats = policyStats.addDevice(actual);
					warn(deviceDisabledInSafe, actual.getLastFileSystemProperties().getPrimaryMountPoint(),
						actual.getUniqueID());
					deviceStats.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
					continue;
				}
				
				// Only backup file systems; partition tables are skipped silently, other mounted devices are reported
				if (!actual.isFileSystemContentType()) {
					// Ineligible types are reported only when they are mounted; unmounted ones and
					// partition tables get no message and no stats entry.
					if (!actual.isPartitionTableContentType() && actual.isMounted()) {
						info(deviceTypeNotEligible, actual.getLastFileSystemProperties().getPrimaryMountPoint(),
							actual.getUniqueID(), actual.getContentType());
					}
					continue;
				}
				
				// Only enabled file-system devices get this far.
				DataProtectionPolicyDeviceStats deviceStats = policyStats.addDevice(actual);
				
				// Move on if the device isn't mounted
				if (actual.isMounted()) {
					deviceStats.setState(DataProtectionPolicyDeviceState.TODO);
					devicesToReplicate.add(actual);
				} else {
					warn(deviceNotMounted, actual.getLastDevicePath(),
						actual.getUniqueID(), actual.getContentType());
					deviceStats.setState(DataProtectionPolicyDeviceState.NOT_MOUNTED);
				}
			}
		}
		
		// Tests the mode again instead of using else, so exactly one of the two blocks runs for a
		// given disk safe setting.
		if (dsmd.getBackupAllFoundDevices() == false) {
			// Walk the actual device list first to see if there are any newly found devices
			for (Device actual : actualDevices) {
				if (actual.isFileSystemContentType()) {
					if (safeDevices.contains(actual)) {
						// We've got a device that is already known to the disk safe
						actual.setState(safeDevices.get(safeDevices.indexOf(actual)).getState());
					} else {
						// This is a newly discovered device, we will set it to disabled and store it
						actual.setEnabled(false);
						
						info(newDeviceIdentified, actual.getLastFileSystemProperties().getPrimaryMountPoint(),
							actual.getUniqueID(), actual.getContentType());
					}
					
					// A new device is stored disabled, so it is recorded but not replicated until
					// it is enabled in the disk safe.
					dsmd.mergeDevice(actual);
				}
			}
			
			// Walk the desired device list second to see if each device was found
			safeDevices = dsmd.getNonremovedDevices();
			for (Device desired : safeDevices) {
				found = findMatchingDevice(actualDevices, desired);
				if (found == null) {
					DataProtectionPolicyDeviceStats deviceStats = policyStats.addDevice(desired);
					
					// A missing enabled device is an error (EXPECTED_AND_NOT_FOUND), while a
					// missing disabled one is only counted as DISABLED_IN_DISK_SAFE, with no
					// alert.
					if (desired.isEnabled()) {
						// A selected device is missing on the agent
						assureAlertError(selectedDevicesNotEligible, selectedDeviceNotFound,
							desired.isMounted() ? desired.getLastFileSystemProperties().getPrimaryMountPoint()
								: desired.getLastDevicePath(),
							desired.getUniqueID());
						deviceStats.setState(DataProtectionPolicyDeviceState.EXPECTED_AND_NOT_FOUND);
					} else {
						deviceStats.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
					}
					
					continue;
				}
				
				// We've got a valid matching device
				DataProtectionPolicyDeviceStats deviceStats = policyStats.addDevice(found);
				
				// Honor the enabled flag in the disk safe set
				if (!desired.isEnabled()) {
					warn(deviceDisabledInSafe, desired.getLastFileSystemProperties().getPrimaryMountPoint(),
						desired.getUniqueID());
					deviceStats.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
					continue;
				}
				
				// Only backup file systems; partition tables are skipped silently
				if (!desired.isFileSystemContentType()) {
					if (desired.isPartitionTableContentType()) {
						continue;
					}
					
					if (found.isMounted()) {
						assureAlertError(selectedDevicesNotEligible, deviceTypeNotEligible,
							found.getLastFileSystemProperties().getPrimaryMountPoint(), desired.getUniqueID(),
							desired.getContentType());
					} else {
						assureAlertError(selectedDevicesNotEligible, deviceTypeNotEligibleDisk,
							found.getLastDevicePath(), desired.getUniqueID(), desired.getContentType());
					}
					deviceStats.setState(DataProtectionPolicyDeviceState.ERROR);
					continue;
				}
				
				// Move on if the device isn't mounted
				if (!found.isMounted()) {
					// With no stored file-system properties the plain message is used; if the
					// device was last seen mounted, the message also carries that last mount
					// point.
					if (desired.getLastFileSystemProperties() == null) {
						assureAlertWarn(selectedDevicesNotEligible, deviceNotMounted,
							found.getLastDevicePath(), found.getUniqueID(), found.getContentType());
					} else if (desired.isMounted()) {
						assureAlertWarn(selectedDevicesNotEligible, deviceNotMountedLastSeen,
							found.getLastDevicePath(), found.getUniqueID(), found.getContentType(),
							desired.getLastFileSystemProperties().getPrimaryMountPoint());
					} else {
						assureAlertWarn(selectedDevicesNotEligible, deviceNotMounted,
							found.getLastDevicePath(), found.getUniqueID(), found.getContentType());
					}
					
					deviceStats.setState(DataProtectionPolicyDeviceState.NOT_MOUNTED);
					continue;
				}
				
				// Desired and actual content types must match
				if (!found.getContentType().equals(desired.getContentType())) {
					assureAlertWarn(selectedDevicesNotEligible, unexpectedContentType,
						found.getLastDevicePath(), found.getUniqueID(),
						found.getContentType(), desired.getContentType());
					deviceStats.setState(DataProtectionPolicyDeviceState.ERROR);
					continue;
				}
				
		        // If we got here then the device is good to transfer
				deviceStats.setState(DataProtectionPolicyDeviceState.TODO);
		    	devicesToReplicate.add(found);
			}
		}
		
		// An empty result raises one error alert whose message depends on the mode, so the task
		// shows why nothing was replicated.
		if (devicesToReplicate.isEmpty()) {
			if (dsmd.getBackupAllFoundDevices() == false) {
				assureAlertError(noEligibleDeviceToReplicate, noSelectedEligibleDevices);
			}
			
			if (dsmd.getBackupAllFoundDevices() == true) {
				assureAlertError(noEligibleDeviceToReplicate, noEligibleDevicesFound);
			}
		}
		
		if (ActivationException.counter != 0) {
			guardFlag = !wasGuarded;
		}
		
		return devicesToReplicate;
	}

	/**
	 * If openDiskSafe fails, the method returns before the try, so returnDiskSafe and
	 * closeConnection are not called for that case. Once the disk safe is open, the finally block
	 * returns it and closes the connection whatever happens inside, including when
	 * connectAndAuthenticate returns false.
	 */
	protected void performReplication() throws InterruptedException {
		List<AgentBackupSpec> backupSpecs;
		List<Device> actualDevices;
		
		if (openDiskSafe() == false) {
			return;
		}
		
		try {
			if (connectAndAuthenticate()) {
				// Encryption, compression type and compression level are written into the context
				// and saved before device selection begins.
				ctx_.addContextData(strings[5], dsmd.getEncryptionType());
				ctx_.addContextData(strings[6], dsmd.getCompType());
				ctx_.addContextData(strings[4], Integer.valueOf(dsmd.getCompLevel()));
				saveTaskExecutionContext();
				
				// Retrieve a list of devices from the agent
				actualDevices = fetchAgentDevices();
				
				// Select the correct set of devices to replicate
				actualDevices = selectDevicesToReplicate(actualDevices);
				
				// Update the policy task context
				saveTaskExecutionContext();
				
				// Open a new recovery point and have a single connection to replicate devices into it.
				RecoveryPoint rp = dsmd.newRecoveryPoint(DiskSafeFacade.convertOSType(osFlags));

				try {
					policyStats.setRecoveryPointID(rp.getId());
					policyStats.setCreatedOnTimestamp(rp.getCreatedOnTimestamp());
					saveTaskExecutionContext();
					
					// Build one backup spec per device, then replicate them into the recovery point
					backupSpecs = buildBackupSpecs(rp, actualDevices, policySpec.getExcludeKnownDiskSafes());
					
					// runBackupSpecs returns normally when it stops on a quota failure, so
					// backupFinished and save still run for whatever devices were added.
					runBackupSpecs(rp, backupSpecs);
					rp.backupFinished();
					rp.save();
				} finally {
					try {
						// Discard the recovery point if no device could be replicated into it
						if (dsmd.cleanupRecoveryPoint(rp.getId(), true)) {
							info(replicationFailedDeleting, rp.getId());
						}
					} catch (Throwable e) {
						logErrorException(new LocalizedException(e), recoveryPointCleanupFailed, rp.getId());
					}
					
					rp.close();
				}
				
				info(cdpSyncCompleted);

				// Merge recovery points beyond the configured limit
				rotateRecoveryPoints();
			}
		} catch (MetaDataException e) {
			// A MetaDataException raised anywhere in the sync becomes an error alert; an
			// InterruptedException is not caught and propagates after the finally block.
			alertErrorWithException(e, replicationFailed, createRecoveryPointError);
		} finally {
			returnDiskSafe();
			closeConnection();
		}
	}
	
	/**
	 * Works in two phases: free-space percentage on the file systems holding the working directory
	 * and the disk safe file, then the volume quota if the disk safe is on a volume. Hard limits
	 * raise alerts and throw HardQuotaException; soft limits only warn. A path whose disk data
	 * can't be read is skipped with an inaccurate-check warning, which treats it as within quota.
	 */
	private void checkQuotas() throws IOException, HardQuotaException {
		Integer hardQuota;
		Integer softQuota;
		
		// First do the normal disk quota check behavior
		ServerProperties serverProperties = ServerFacade.getServerProperties();
		// Both disk quotas are minimum free-space percentages compared against freePercent below.
		hardQuota = serverProperties.getHardQuota();
		softQuota = serverProperties.getSoftQuota();

		// Get the canonical paths so we know we're referring to the same mount points
		// The working directory and the disk safe location are checked
		Set<File> paths = new HashSet<File>();
		// An IOException from this canonical-path call is not caught inside the method; setUp and
		// runBackupSpecs turn it into a failedReadQuotas alert.
		paths.add(new File(new File("").getCanonicalPath()));
		paths.add(diskSafePointer.getDiskSafeFile());

		// Devices already checked, so a disk holding several paths is only checked once
		List<Object> checkedDevices = new ArrayList<Object>();

		for (File file : paths) {
			String path;
			NativeDiskCacheEntry entry;

			try {
				path = file.getCanonicalPath();
			} catch (IOException e) {
				assureAlertWarn(inaccurateQuotaCheck, canonicalPathError, file.getPath());
				continue;
			}

			try {
				// Disk figures come from the shared native disk cache, not from a fresh read of
				// the disk.
				entry = NativeDiskCache.getInstance().getCacheEntry(path);
			} catch (CacheUpdateException e) {
				assureAlertWarnWithException(e, inaccurateQuotaCheck, cacheReadDiskError, path);
				continue;
			}
				
			if (!entry.getLoaded()) {
				// We have to assume OK quota status if the cache hasn't read the native disk
				assureAlertWarn(inaccurateQuotaCheck, cacheNotReadDisk, path);
				continue;
			}

			if (entry.getLoadException() != null) {
				// We have to assume OK quota status when there are errors reading the native disk
				assureAlertWarnWithException(entry.getLoadException(), inaccurateQuotaCheck, cacheReadDiskError, path);
				continue;
			}

			NativeDisk nd = entry.getNativeDisk();

			if (checkedDevices.contains(nd.getDevice())) {
				continue;
			}
			
			checkedDevices.add(nd.getDevice());

			Long freeBytes = nd.getFreeBytes();
			Long capBytes = nd.getCapacityBytes();
			// For example, 50 GB free of 500 GB capacity gives 10.0; with a hard quota of 10 the
			// strict less-than passes, and a soft quota of 15 warns. A zero capacity yields NaN or
			// infinity in double arithmetic, and NaN compares false so no quota would fire.
			Double freePercent = freeBytes.doubleValue() / capBytes.doubleValue() * 100d;
			
			// Check for hard quota
			if (freePercent < hardQuota) {
				assureAlertError(diskHardQuotaReached, diskHardQuotaReached);
				assureAlertError(diskHardQuotaReached, replicationExceedHardQuota, hardQuota, nd.getDevice());
				assureAlertError(diskHardQuotaReached, remainingCapacity,
					NonLocalizedByteSizeFormatter.getFriendlyString(freeBytes),
					NonLocalizedByteSizeFormatter.getFriendlyString(capBytes),
					freePercent.longValue());
				throw new HardQuotaException();
			}
			
			// Check for any soft quota alerts
			if (freePercent < softQuota && ctx_.containsAlertWithKey(diskSoftQuotaReached) == null) {
				assureAlertWarn(diskSoftQuotaReached, diskSoftQuotaReached);
				assureAlertWarn(diskSoftQuotaReached, replicationExceedSoftQuota, softQuota, nd.getDevice());
				assureAlertWarn(diskSoftQuotaReached, remainingCapacity,
					NonLocalizedByteSizeFormatter.getFriendlyString(freeBytes),
					NonLocalizedByteSizeFormatter.getFriendlyString(capBytes),
					freePercent.longValue());
			}
		}
		
		// Then do the volume quota checks
		if (diskSafePointer.getVolume() == null) {
			// We can't check for a volume quota since we're not on a volume
			return;
		}
		
		Volume volume = diskSafePointer.getVolume();
		VolumeCache volumeCache = VolumeCache.getInstance();
		VolumeCacheEntry volumeCacheEntry = (VolumeCacheEntry)volumeCache.getCacheEntry(volume);
		
		Double softQuotaDouble = volume.getSoftQuota();
		Double hardQuotaDouble = volume.getHardQuota();
		Volume.VolumeQuotaType volumeQuotaType = volume.getVolumeQuotaType();
		Double actualUsage = 0.0d;
		String softUnfriendly = null;
		String hardUnfriendly = null;
		String freeSpaceUnfriendly = null;
		
		// Usage and display text depend on the quota type: both size types format values as byte
		// sizes, the count type formats plain numbers followed by the strings[10] suffix. An
		// unmatched type leaves usage at 0 and the texts null, yet the comparisons below still
		// run.
		switch (volumeQuotaType) {
		case ON_DISK_SIZE:
			actualUsage = volumeCacheEntry.getOnDiskSize().doubleValue();
			softUnfriendly = NonLocalizedByteSizeFormatter.getFriendlyString(softQuotaDouble);
			hardUnfriendly = NonLocalizedByteSizeFormatter.getFriendlyString(hardQuotaDouble);
			freeSpaceUnfriendly = NonLocalizedByteSizeFormatter.getFriendlyString(
				Double.valueOf(hardQuotaDouble.doubleValue() - actualUsage.doubleValue()));
			break;
		case DELTA_SIZE:
			actualUsage = volumeCacheEntry.getTotalDeltaSize().doubleValue();
			softUnfriendly = NonLocalizedByteSizeFormatter.getFriendlyString(softQuotaDouble);
			hardUnfriendly = NonLocalizedByteSizeFormatter.getFriendlyString(hardQuotaDouble);
			freeSpaceUnfriendly = NonLocalizedByteSizeFormatter.getFriendlyString(
				Double.valueOf(hardQuotaDouble.doubleValue() - actualUsage.doubleValue()));
			break;
		case DELTA_COUNT:
			actualUsage = volumeCacheEntry.getTotalDeltaCount().doubleValue();
			softUnfriendly = NumberFormat.getInstance().format(softQuotaDouble) + strings[10];
			hardUnfriendly = NumberFormat.getInstance().format(hardQuotaDouble) + strings[10];
			freeSpaceUnfriendly = NumberFormat.getInstance().format(hardQuotaDouble.doubleValue() - actualUsage.doubleValue())
				+ strings[10];
			break;
		default:
			break;
		}
		
		// For example, a hard quota of 100 GB with 80 GB used gives (100 - 80) / 100 * 100 = 20
		// percent.
		Double freePercent = (hardQuotaDouble - actualUsage) / hardQuotaDouble * 100.0d;
		
		// Check for hard quota
		if (actualUsage > hardQuotaDouble) {
			if (ctx_.containsAlertWithKey(volumeHardQuotaReached) == null) {
				assureAlertWarn(volumeHardQuotaReached, volumeHardQuotaReached);
				assureAlertWarn(volumeHardQuotaReached, replicationExceedVolumeHard, hardUnfriendly, volume.getName());
				assureAlertWarn(volumeHardQuotaReached, remainingCapacity,
					freeSpaceUnfriendly,
					hardUnfriendly,	freePercent.longValue());
			}
			
			throw new HardQuotaException();
		}
		
		// Check for soft quota
		if (actualUsage > softQuotaDouble) {
			// Once a volume soft alert exists in the context, the method returns without adding
			// another.
			if (ctx_.containsAlertWithKey(volumeSoftQuotaReached) != null) {
				return;
			}
			
			assureAlertWarn(volumeSoftQuotaReached, volumeSoftQuotaReached);
			assureAlertWarn(volumeSoftQuotaReached, replicationExceedVolumeSoft, softUnfriendly, volume.getName());
			assureAlertWarn(volumeSoftQuotaReached, remainingCapacity,
				freeSpaceUnfriendly,
				hardUnfriendly,	freePercent.longValue());
		}
	}

	/**
	 * Counts the recovery points that are not backing up, deleting or locked; if there are more
	 * than the policy limit, it merges the lowest-id ones among them, never a device's last
	 * complete point, up to the excess. Example: limit 5 and 8 eligible points, 2 of which are
	 * protected, gives min(8 - 5, 6) = 3 merges.
	 */
	private void rotateRecoveryPoints() throws InterruptedException {
		Integer limit = policySpec.getRecoveryPointLimit();
		info(keepingRecoveryPoints, limit);
		
		List<RecoveryPoint> recoveryPoints = dsmd.getNondeletedRecoveryPoints();
		List<RecoveryPoint> backupEligible = new ArrayList<RecoveryPoint>();
		List<RecoveryPoint> purgeEligible = new ArrayList<RecoveryPoint>();
		Map<String, RecoveryPoint> lastCompletePoints = new HashMap<String, RecoveryPoint>();

		// Compile a list of recovery points to check, and the last complete recovery point of each device
		for (RecoveryPoint rp : recoveryPoints) {
			for (RecoveryPointMembership rpm : rp.getRecoveryPointMemberships()) {
				if (rpm.getState() == RecoveryPointMembership.MemberState.COMPLETE) {
					lastCompletePoints.put(rpm.getUniqueID(), rp);
				}
			}
			
			// Both lists get the same points: backupEligible is counted against the limit, while
			// purgeEligible holds only the points that may actually be merged.
			if (rp.getState() != RecoveryPoint.RecoveryPointState.BACKINGUP
				&& rp.getState() != RecoveryPoint.RecoveryPointState.DELETING
				&& rp.getState() != RecoveryPoint.RecoveryPointState.LOCKED) {
				// This recovery point is eligible for merging
				purgeEligible.add(rp);
				backupEligible.add(rp);
			}
		}

		// Keep the last complete recovery point of each device out of the merge list
		for (RecoveryPoint rp : lastCompletePoints.values()) {
			purgeEligible.remove(rp);
		}

		// Check to see if we have enough recovery points
		if (backupEligible.size() <= limit) {
			return;
		}
		
		setRunningStatus(mergingRecoveryPoints);
		int numToMerge = (backupEligible.size() - limit);
		// Capping at purgeEligible.size() keeps the index loop below within bounds when protected
		// points make up much of the excess.
		numToMerge = Math.min(numToMerge, purgeEligible.size());

		// Sort by id
		Collections.sort(purgeEligible, recoveryPointComparator);

		List<Long> rpsToMerge = new ArrayList<Long>();
		int i = 0;
		while (i < numToMerge) {
			rpsToMerge.add(purgeEligible.get(i).getId());
			i++;
		}
		checkInterrupt();

		// The interrupt check comes before each merge. A failed merge raises an alert and the loop
		// moves on to the next id; each successful merge is appended to the policy context, whose
		// cast requires ctx_ to be a PolicyTaskExecutionContext.
		for (Long id : rpsToMerge) {
			checkInterrupt();
			MergeRecoveryPointWorker w = new MergeRecoveryPointWorker(ctx_, dsmd, id);
			try {
				w.run();
				info(strings[9], id);
				MergedRecoveryPoint mrp = w.getMergedRecoveryPoint();
				((PolicyTaskExecutionContext)ctx_).getMergedRecoveryPoints().add(mrp);
				saveTaskExecutionContext();
			} catch (AgentWorkerException e) {
				assureAlertErrorWithException(e, strings[8], strings[7], id);
			}
		}
		
		info(rotationComplete);
	}

	// Builds one backup spec per device to replicate
	private List<AgentBackupSpec> buildBackupSpecs(RecoveryPoint rp, List<Device> devicesToReplicate, Boolean excludeDiskSafes) {
		// Every spec shares the disk safe, compression, encryption and recovery point settings;
		// only the device fields differ from one spec to the next.
		List<AgentBackupSpec> specs = new ArrayList<AgentBackupSpec>();
		List<FileExclusion> diskSafeExclusions = new ArrayList<FileExclusion>();

		// The && is evaluated left to right, so the Boolean flag is unboxed only on the standard
		// edition, and the agent's disk safe paths are excluded only when both conditions hold.
		if (UIInsulator.getInstance().isStandardEdition() && excludeDiskSafes) {
			List<DiskSafePointer> dsps = DiskSafeFacade.getDiskSafePointers(agent);
			
			for (DiskSafePointer dsp : dsps) {
				diskSafeExclusions.add(new FileExclusion(dsp.getDiskSafePath(), true, false));
			}
		}

		for (Device device : devicesToReplicate) {
			AgentBackupSpec spec = new AgentBackupSpec();
			spec.setDiskSafePointer(diskSafePointer);
			spec.setDiskSafePath(diskSafePointer.getFullDiskSafePath());
			spec.setCompressionLevel(dsmd.getCompLevel());
			spec.setCompressionType(dsmd.getCompType());
			spec.setEncryptionType(dsmd.getEncryptionType());
			spec.setRecoveryPointID(rp.getId());
			// Seed status and the last session key are looked up per device from the new recovery
			// point.
			spec.setSeed(rp.wouldNewDeviceBeSeed(device.getUniqueID()));
			spec.setLastSessionKey(rp.getLastSessionKey(device.getUniqueID()));
			spec.setEncryptNet(true);
			spec.setForceMD5(policySpec.getForceMD5());
			spec.setSkipAllVSSWriters(policySpec.getSkipAllVSSWriters());
			spec.setExcludeKnownDiskSafes(policySpec.getExcludeKnownDiskSafes());

			// Generate a minimal set of the file and folder exclusions to pass to the agent
			ArrayList<FileExclusion> exclusions = ExcludeUtil
				.compileSelectedExclusions(policySpec.getFileAndFolderExcludes(),
					osFlags.equals(CommonProto.SystemVersionInfo.OsFlags.Windows));
			
			// removeAll followed by addAll leaves each disk safe exclusion once, after the
			// compiled ones; the advanced excludes are appended last without removing duplicates.
			exclusions.removeAll(diskSafeExclusions);
			exclusions.addAll(diskSafeExclusions);
			exclusions.addAll(policySpec.getAdvancedExcludes());
			spec.setExclusions(exclusions);
			
			spec.setDeviceID(device.getUniqueID());
			spec.setLastDevicePath(device.getLastDevicePath());
			spec.setLastDeviceSize(device.getLastDeviceSize());
			spec.setDeviceType(device.getDeviceType());
			spec.setContentType(device.getContentType());
			spec.setLastDiskInfo(device.getLastDiskInfo());
			spec.setLastFileSystemProperties(device.getLastFileSystemProperties());
			specs.add(spec);
		}
		
		return specs;
	}

	/**
	 * Quotas are rechecked before each device. On failure an alert is raised and the method
	 * returns, skipping the remaining specs, while performReplication still finishes and saves the
	 * recovery point.
	 */
	private void runBackupSpecs(RecoveryPoint rp, List<AgentBackupSpec> backupSpecs) throws InterruptedException {
		for (AgentBackupSpec spec : backupSpecs) {
			try {
				checkQuotas();
			} catch (IOException e) {
				assureAlertError(failedReadQuotas, failedReadQuotas);
				return;
			} catch (HardQuotaException e) {
				assureAlertError(diskHardQuotaReached, terminatingHardQuota);
				return;
			}
			
			replicateDevice(rp, spec);
			
			if (quotaExceeded) {
				break;
			}
		}
	}

	/**
	 * Works in two agent phases: AgentBackupRequestWorker yields the new session key, block counts
	 * and whether checksums are needed; then a member is started in the recovery point and
	 * AgentBackupWorker streams blocks into its writer, reading from the device's previous
	 * recovery point. The outer finally marks the device finished and saves the context on every
	 * exit.
	 */
	private void replicateDevice(RecoveryPoint rp, AgentBackupSpec spec) throws InterruptedException {
		String deviceID = spec.getDeviceID();
		// The stats entry can be null if none was added for this device ID, hence the null checks
		// on every use.
		DataProtectionPolicyDeviceStats deviceStats = policyStats.getStatsForDevice(spec.getDeviceID());
		boolean transferCompleted = false;
		
		try {
			checkInterrupt();
			
			if (deviceStats != null) {
				deviceStats.startedDevice();
			}
			
			// Sync to show that we've started on this device
			saveTaskExecutionContext();
			
			// getLastFileSystemProperties() is dereferenced without a check, so a spec without
			// file-system properties would throw NullPointerException here.
			String path = spec.getLastFileSystemProperties().getPrimaryMountPoint();
			setRunningStatusAndLogInfo(requestingReplication,
				path, deviceID);
			AgentBackupRequestWorker w = new AgentBackupRequestWorker(ctx_, channel,
					BackupProto.BackupRequest.BackupMode.AllBlocks, spec, deviceStats);
			try {
				w.run();
			} catch (AgentWorkerException e) {
				assureAlertErrorWithException(e, someDevicesFailedReplication,
					replicatingDeviceError, path, deviceID);
				// Returning here leaves transferCompleted false, and no member has been started
				// yet, so there is nothing to finish in the recovery point.
				return;
			}

			policyStats.setDefaultPathsExcluded(w.getDefaultPathsExcluded());
			
			// Sync so the excluded default paths are saved
			saveTaskExecutionContext();
			
			byte[] newKey = w.getNewSessionKey();
			
			checkInterrupt();
			
			spec.getLastFileSystemProperties().setNumberOfBlocks(w.getFileSystemNumBlocks());
			spec.getLastFileSystemProperties().setAllocatedBlocks(w.getFileSystemNumAllocatedBlocks());
			
			// Backup type is chosen in order: a seed device gets SEED; otherwise CHANGE_TRACKING
			// when the agent needs no MD5s; otherwise CHECKSUM, with the status message telling a
			// policy-forced scan apart from an out-of-sync one.
			if (spec.getSeed()) {
				// New devices get an initial full replica
				setRunningStatusAndLogInfo(initialReplica, path);
				spec.setBackupType(RecoveryPointMembership.BackupType.SEED);
			} else if (!w.getNeedMd5s()) {
				setRunningStatusAndLogInfo(replicatingCdp, path);
				spec.setBackupType(RecoveryPointMembership.BackupType.CHANGE_TRACKING);
			} else {
				if (!spec.getForceMD5()) {
					setRunningStatusAndLogInfo(replicatingFullScanOutOfSync, path);
				} else {
					setRunningStatusAndLogInfo(replicatingFullScanForced, path);
				}
				
				spec.setBackupType(RecoveryPointMembership.BackupType.CHECKSUM);
			}
			
			if (deviceStats != null) {
				deviceStats.setBackupType(spec.getBackupType());
			}
			
			BlockWriter bw;
			setVerboseRunningStatus(addingDeviceToRecoveryPoint);
			
			try {
				// A failure to start the member returns at once; finishAddNewMember is called only
				// after a writer has been obtained.
				bw = rp.startAddMember(deviceID, spec.getDeviceType(), spec.getContentType(),
					spec.getLastDeviceSize(), spec.getLastDevicePath(), spec.getLastDiskInfo(),
					spec.getLastFileSystemProperties(), spec.getBackupType());
			} catch (BlockStoreException re) {
				assureAlertErrorWithException(re, someDevicesFailedReplication, replicatingDeviceError, path, deviceID);
				return;
			}
			
			checkInterrupt();
			saveTaskExecutionContext();
			AgentBackupWorker backupWorker = null;
			
			try {
				try {
					// The previous reader may be null; it is closed in the inner finally before
					// either catch block runs.
					RecoveryPointReader br = rp.getLastRecoveryPointReader(deviceID, null);
					try {
						checkInterrupt();
						backupWorker = new AgentBackupWorker(ctx_, channel, BackupProto.BackupRequest.BackupMode.AllBlocks,
							spec, bw.getRecoveryPointWriter(), br, deviceStats);
						checkInterrupt();
						backupWorker.run();
					} finally {
                        if (br != null) {
                            br.close();
                        }
					}
				} catch (AgentWorkerException e) {
					// A hard-quota cause ends replication for all remaining devices through
					// quotaExceeded; any other worker failure affects only this device.
					if (e.getCause() instanceof HardQuotaException) {
						assureAlertError(diskHardQuotaReached, terminatingHardQuota);
						
                        // Set a flag so the remaining devices are not replicated
                        quotaExceeded = true;
					} else {
    					assureAlertErrorWithException(e, someDevicesFailedReplication, replicatingDeviceError, path, deviceID);
					}
				} catch (BlockStoreException re) {
					assureAlertErrorWithException(re, someDevicesFailedReplication, replicatingDeviceError, path, deviceID);
				}
			} finally {
				if (backupWorker != null) {
					// If the worker was never built, transferCompleted stays false; otherwise it
					// is true only when the worker ended in SUCCESS.
					transferCompleted = backupWorker.getWorkerState() == IAgentWorker.WorkerState.SUCCESS;
				}
				
				try {
					// Runs once a member has been started, whether the transfer succeeded or not,
					// handing over the outcome and the new session key; a failure here downgrades
					// the device to not completed.
					rp.finishAddNewMember(transferCompleted, deviceID, bw, newKey);
				} catch (BlockStoreException re) {
					assureAlertErrorWithException(re, someDevicesFailedReplication, replicatingDeviceError, path, deviceID);
					transferCompleted = false;
				}
			}
		} finally {
			// finishedDevice and the context save run on every exit path, including the early
			// returns above.
			if (deviceStats != null) {
				deviceStats.finishedDevice(transferCompleted);
			}
			
			// Sync to show that we've finished working on this device
			saveTaskExecutionContext();
		}
	}
	
	// Orders recovery points by ascending id
    static final Comparator<RecoveryPoint> recoveryPointComparator = new Comparator<RecoveryPoint>() {
		@Override
		public int compare(RecoveryPoint o1, RecoveryPoint o2) {
			// Compares the Long ids, giving ascending id order.
			return o1.getId().compareTo(o2.getId());
		}
    };
    
    // Strings are stored masked with a repeating five-value XOR key
    private static String decode(String encoded) {
		char[] s = encoded.toCharArray();
		
		for (int i = 0; s.length > i; i++) {
			s[i] = (char)(s[i] ^ (i % 5 == 0 ? 20 : i % 5 == 1 ? 73 : i % 5 == 2 ? 127
					: i % 5 == 3 ? 62 : 78));
		}
		
		return new String(s).intern();
    }
    
    private static final String[] strings = {
    	decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    	decode(""), decode(""), decode(""), decode(""), decode("")
    };
	
	public static boolean guardFlag = false;
	
	@I18NMessage("CDP Policies are disabled")
	public static final String cdpPoliciesDisabled = decode("");
	@I18NMessage("Could not perform replication")
	public static final String replicationFailed = decode("");
	
	@I18NMessage("Error getting device list")
	public static final String deviceListFailed = decode("");
	
	@I18NMessage("No devices selected")
	public static final String noDevicesSelected = decode("");
	@I18NMessage("No eligible device was found to replicate")
	public static final String noEligibleDeviceToReplicate = decode("");
	@I18NMessage("Errors encountered during replication")
	public static final String replicationErrors = decode("");
	@I18NMessage("Errors encountered during recovery point rotation")
	public static final String recoveryPointRotationErrors = decode("");
	
	@I18NMessage("One or more devices failed replication")
	public static final String someDevicesFailedReplication = decode("");
	@I18NMessage("One or more devices selected in the disk safe were not eligible for replication")
	public static final String selectedDevicesNotEligible = decode("");
	
	@I18NMessage("Error getting device list")
	public static final String deviceListRetrievalFailed = decode("");
	@I18NMessage("Error getting list of available devices from agent")
	public static final String agentDeviceListError = decode("");
	
	@I18NMessage("The disk safe is configured to select specific devices to replicate, but none have been selected")
	public static final String noSelectedDevices = decode("");
	@I18NMessage("The disk safe has specific devices selected for replication and all of them are disabled")
	public static final String allSelectedDevicesDisabled = decode("");
	@I18NMessage("Device {0} ({1}) selected for replication was not found on the agent")
	public static final String selectedDeviceNotFound = decode("");
	@I18NMessage("Device {0} ({1}) is not the expected content type: found ({2} expected ({3})")
	public static final String unexpectedContentType = decode("");
	
	@I18NMessage("Your disk safe is configured to replicate all eligible devices and none were found")
	public static final String noEligibleDevicesFound = decode("");
	@I18NMessage("You disk safe has specific devices selected to replicate and none of them were eligible")
	public static final String noSelectedEligibleDevices = decode("");
	@I18NMessage("Error replicating device {0} ({1})")
	public static final String replicatingDeviceError = decode("");
	@I18NMessage("Error committing device to recovery point")
	public static final String deviceCommitError = decode("");
	@I18NMessage("Could not merge recovery point #{0}")
	public static final String mergeRecoveryPointError = decode("");
	@I18NMessage("Error removing device {0} ({1}) from recovery point #{2}")
	public static final String removeDeviceError = decode("");
	@I18NMessage("Error opening recovery point for merging: {0}")
	public static final String openMergeError = decode("");
	@I18NMessage("Could not create recovery point")
	public static final String createRecoveryPointError = decode("");
	@I18NMessage("Error cleaning up recovery point")
	public static final String cleanupRecoveryPointError = decode("");
	
	@I18NMessage("Inaccurate quota check")
	public static final String inaccurateQuotaCheck = decode("");
	@I18NMessage("Could not check quotas for path ''{0}''")
	public static final String quotaCheckPathError = decode("");
	@I18NMessage("The storage cache has not yet read the native disk")
	public static final String cacheNotReadDisk = decode("");
	@I18NMessage("The storage cache reported an error reading the native disk")
	public static final String cacheReadDiskError = decode("");
	@I18NMessage("Failed to determine canonical path for file ''{0}''")
	public static final String canonicalPathError = decode("");
	@I18NMessage("Device {0} ({1}) of type {2} is not an eligible type for replication")
	public static final String deviceTypeNotEligible = decode("");
	@I18NMessage("Device {0} ({1}) of type {2} is not an eligible type for replication")
	public static final String deviceTypeNotEligibleDisk = decode("");
	@I18NMessage("Device {0} ({1}) was found on agent but is disabled in the disk safe")
	public static final String deviceDisabledInSafe = decode("");
	@I18NMessage("Device {0} ({1}) type {2} is is not eligible for replication because it is not mounted")
	public static final String deviceNotMounted = decode("");
	@I18NMessage("Device {0} ({1}) type {2} is not eligible for replication because it is not mounted. It was last seen mounted at {3}")
	public static final String deviceNotMountedLastSeen = decode("");
	@I18NMessage("Retrieving list of available devices from agent")
	public static final String retrievingDeviceList = decode("");
	@I18NMessage("Requesting replication of {0} ({1})")
	public static final String requestingReplication = decode("");
	
	@I18NMessage("Replicating {0} using full block scan (CDP is out of sync)")
	public static final String replicatingFullScanOutOfSync = decode("");
	@I18NMessage("Replicating {0} using full block scan (Forced by policy)")
	public static final String replicatingFullScanForced = decode("");
	@I18NMessage("Replicating {0} using CDP")
	public static final String replicatingCdp = decode("");
	@I18NMessage("Performing initial replica of {0}")
	public static final String initialReplica = decode("");
	@I18NMessage("Adding device to recovery point")
	public static final String addingDeviceToRecoveryPoint = decode("");

	@I18NMessage("Merging recovery points")
	public static final String mergingRecoveryPoints = decode("");
	@I18NMessage("Merging recovery point #{0}")
	public static final String mergingRecoveryPoint = decode("");
	@I18NMessage("Removing data for device #{0} (#{1}) from recovery point #{2}")
	public static final String removingDeviceData = decode("");
	@I18NMessage("Recovery point #{0} merged")
	public static final String recoveryPointMerged = decode("");
	@I18NMessage("Could not complete replication on any devices deleting recovery point #{0}")
	public static final String replicationFailedDeleting = decode("");
	@I18NMessage("Keeping {0} recovery points")
	public static final String keepingRecoveryPoints = decode("");
	@I18NMessage("CDP synchronization completed")
	public static final String cdpSyncCompleted = decode("");
	@I18NMessage("Total blocks transferred {0}")
	public static final String totalBlocksTransferred = decode("");
	@I18NMessage("Total execution time {0}")
	public static final String totalExecutionTime = decode("");
	@I18NMessage("Blocks per second {0}")
	public static final String blocksPerSecond = decode("");

	@I18NMessage("Disk soft quota has been reached")
	public static final String diskSoftQuotaReached = decode("");
	@I18NMessage("Disk hard quota has been reached")
	public static final String diskHardQuotaReached = decode("");
	@I18NMessage("Terminating replication due to disk hard quota limit")
	public static final String terminatingHardQuota = decode("");
	@I18NMessage("Replication will exceed soft quota to keep {0}% free disk space on {1}")
	public static final String replicationExceedSoftQuota = decode("");
	@I18NMessage("{0} remaining of {1} total capacity ({2}%)")
	public static final String remainingCapacity = decode("");
	@I18NMessage("Replication would exceed hard quota to keep {0}% free disk space on {1}")
	public static final String replicationExceedHardQuota = decode("");
	@I18NMessage("Failed to read quotas from disk")
	public static final String failedReadQuotas = decode("");
	@I18NMessage("Failed attempting to clean up recovery point #{0}")
	public static final String recoveryPointCleanupFailed = decode("");
	@I18NMessage("Recovery point rotation complete")
	public static final String rotationComplete = decode("");
	@I18NMessage("Your license key is invalid. Please contact Example Vendor.")
	public static final String invalidLicenseKey = decode("");

	@I18NMessage("Volume soft quota has been reached")
	public static final String volumeSoftQuotaReached = decode("");
	@I18NMessage("Replication will exceed soft quota of {0} on volume \"{1}\"")
	public static final String replicationExceedVolumeSoft = decode("");
	@I18NMessage("Volume hard quota has been reached")
	public static final String volumeHardQuotaReached = decode("");
	@I18NMessage("Replication would exceed hard quota of {0} on volume \"{1}\"")
	public static final String replicationExceedVolumeHard = decode("");

	@I18NMessage("A new device has been identified on the agent: {0} ({1}) type ({2})")
	public static final String newDeviceIdentified = decode("");
	
	public static final String extraMessage = decode("");
}
