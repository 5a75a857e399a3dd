/*
 * Drives DataProtectionPolicyTask end to end against an embedded Derby database, with ordinary
 * files in a device folder that AgentConnection reads as the agent's devices. Each test gets its
 * own new disk safe folder and builds its tasks through task, as the scheduler would. It then
 * calls setUp, openDiskSafe, selectDevicesToReplicate, performReplication or run, and reads the
 * results back through DiskSafeMetaData. The tests cover the missing licence, incremental
 * replication of changed blocks, merging of recovery points beyond the policy limit, an unreadable
 * device between two good runs, device eligibility states, and the hard and soft quota alerts.
 */
package com.dalralin.backup.server.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.DerbyWrapper;
import com.dalralin.HibernateWrapper;
import com.dalralin.backup.agent.AgentConnection;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.exception.HardQuotaException;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.PolicyTaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.util.safe.ServerLicense;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataProtectionPolicyTaskTest {
	private static final File BASE = new File("target/test-policy");
	private static final File DEVICES = new File(BASE, "devices");
	private static Agent agent;
	/**
	 * Counter behind newSafe, so the safes are safe1, safe2 and so on within one class run.
	 */
	private static int safes;

	@BeforeClass
	public static void start() throws Exception {
		// Clearing the whole base folder makes the safes, the devices and the database all start
		// empty.
		delete(BASE);
		DEVICES.mkdirs();
		// AgentConnection finds its devices in the folder named by this property, so each file
		// written by write appears as a device with that file's name.
		System.setProperty(AgentConnection.DEVICE_DIR_PROPERTY, DEVICES.getPath());
		DerbyWrapper.getInstance().setDataPath(new File(BASE, "db").getPath());
		DerbyWrapper.getInstance().start();
		HibernateWrapper.getInstance().start();
		agent = new Agent("agent", "localhost");
		EntityManagerFacade.persist(agent);
	}

	@AfterClass
	public static void shutdown() throws Exception {
		HibernateWrapper.getInstance().shutdown();
		DerbyWrapper.getInstance().shutdown();
	}

	@Before
	public void quotas() {
		// Both server quotas go back to 0 before each test, which undoes the 101 hard quota set by
		// the quota test.
		ServerFacade.getServerProperties().setHardQuota(0);
		ServerFacade.getServerProperties().setSoftQuota(0);
	}

	@Test
	public void runWithoutLicenceAlertsAndReplicatesNothing() throws Exception {
		File conf = new File(BASE, "conf");
		conf.mkdirs();
		// The licence is loaded from an empty conf folder, and the run below must report that
		// policies are disabled.
		ServerLicense.getInstance(conf.getPath());
		write("dev", 5000);
		DataProtectionPolicyTask task = task(newSafe(), 5, null);
		task.run();
		List<TaskAlert> alerts = task.getTaskExecutionContext().getAlerts();
		// The newest alert must be the cdpPoliciesDisabled error, and the safe must hold no
		// recovery point after run.
		TaskAlert last = alerts.get(alerts.size() - 1);
		assertEquals(DataProtectionPolicyTask.cdpPoliciesDisabled, last.getKey());
		assertEquals(TaskAlert.Severity.ERROR, last.getSeverity());
		assertTrue(dsmd(task).getNondeletedRecoveryPoints().isEmpty());
		// The device file is removed so later tests do not find an extra device named dev.
		new File(DEVICES, "dev").delete();
	}

	@Test
	public void replicatesChangedBlocksAndMergesBeyondLimit() throws Exception {
		// a spans three full blocks, while b spans two blocks plus 100 bytes, so b ends in a
		// partial block.
		File a = write("a", 3 * AgentConnection.BLOCK_SIZE);
		File b = write("b", 2 * AgentConnection.BLOCK_SIZE + 100);
		String safe = newSafe();
		try {
			// The first run with limit 5 makes one recovery point holding both devices in full,
			// and each image must equal its file.
			DataProtectionPolicyTask first = replicate(safe, 5);
			List<RecoveryPoint> rps = dsmd(first).getNondeletedRecoveryPoints();
			assertEquals(1, rps.size());
			assertEquals(2, rps.get(0).getRecoveryPointMemberships().size());
			assertEquals(RecoveryPointMembership.MemberState.COMPLETE, rps.get(0).getMembership("a").getState());
			assertArrayEquals(Files.readAllBytes(a.toPath()), image(rps.get(0).getMembership("a")));
			assertArrayEquals(Files.readAllBytes(b.toPath()), image(rps.get(0).getMembership("b")));

			// Three bytes written at BLOCK_SIZE + 10 change only block 1 of a.
			RandomAccessFile raf = new RandomAccessFile(a, "rw");
			raf.seek(AgentConnection.BLOCK_SIZE + 10);
			raf.write(new byte[] { 1, 2, 3 });
			raf.close();
			DataProtectionPolicyTask second = replicate(safe, 5);
			rps = dsmd(second).getNondeletedRecoveryPoints();
			assertEquals(2, rps.size());
			// The second recovery point keeps only the changed blocks: block 1 of a, and nothing
			// of b.
			assertEquals(Collections.singleton(Long.valueOf(1)), rps.get(1).getMembership("a").getBlocks().keySet());
			assertTrue(rps.get(1).getMembership("b").getBlocks().isEmpty());

			// With limit 1 the three recovery points shrink to one, so two are merged, the first
			// being recovery point 1.
			DataProtectionPolicyTask third = replicate(safe, 1);
			rps = dsmd(third).getNondeletedRecoveryPoints();
			assertEquals(1, rps.size());
			List<MergedRecoveryPoint> merged = ((PolicyTaskExecutionContext) third.getTaskExecutionContext())
				.getMergedRecoveryPoints();
			assertEquals(2, merged.size());
			assertEquals(Long.valueOf(1), merged.get(0).getRecoveryPointId());
			// Restoring three blocks of a from the only point left must give the current file:
			// block 1 from the latest change, blocks 0 and 2 from the first point.
			assertArrayEquals(Files.readAllBytes(a.toPath()), restore(dsmd(third), "a", rps.get(0).getId(), 3));
		} finally {
			a.delete();
			b.delete();
		}
	}

	@Test
	public void rotationKeepsTheCompleteCopyBehindAnIncompleteOne() throws Exception {
		File x = write("x", 3 * AgentConnection.BLOCK_SIZE);
		File y = write("y", 5 * AgentConnection.BLOCK_SIZE);
		File kept = new File(BASE, "x.kept");
		String safe = newSafe();
		try {
			// Limit 2 keeps at most two recovery points in every run of this test.
			replicate(safe, 2);
			// A write-only kernel file stands in for the device: unreadable, even to root
			Files.move(x.toPath(), kept.toPath());
			// The second run must then record x as INCOMPLETE in the newer point, while the real
			// data waits in x.kept.
			Files.createSymbolicLink(x.toPath(), new File("/sys/bus/platform/uevent").toPath());
			DataProtectionPolicyTask second = replicate(safe, 2);
			assertEquals(RecoveryPointMembership.MemberState.INCOMPLETE,
				dsmd(second).getNondeletedRecoveryPoints().get(1).getMembership("x").getState());
			x.delete();
			// The original file is put back unchanged before the third run.
			Files.move(kept.toPath(), x.toPath());

			DataProtectionPolicyTask third = replicate(safe, 2);
			List<RecoveryPoint> rps = dsmd(third).getNondeletedRecoveryPoints();
			// The third run again leaves two points, and the newer one must still restore all
			// three blocks of x, taking the complete data from behind the incomplete point.
			assertEquals(2, rps.size());
			assertArrayEquals(Files.readAllBytes(x.toPath()), restore(dsmd(third), "x", rps.get(1).getId(), 3));
		} finally {
			x.delete();
			y.delete();
			kept.delete();
		}
	}

	@Test
	public void selectedDevicesMissingDisabledOrUnmountedAreNotReplicated() throws Exception {
		DataProtectionPolicyTask task = task(newSafe(), 5, null);
		// setUp must come before openDiskSafe, which gives the task its dsmd; returnDiskSafe at
		// the end hands it back.
		task.setUp();
		task.openDiskSafe();
		DiskSafeMetaData dsmd = task.dsmd;
		// With backup of all found devices switched off, only devices recorded in the safe are
		// candidates.
		dsmd.setBackupAllFoundDevices(false);
		// Four devices are recorded: gone, with a mount, and gone-unmounted, without one, neither
		// of them found now; off, disabled in the safe; and um.
		dsmd.mergeDevice(device("gone", "/gone"));
		dsmd.mergeDevice(device("gone-unmounted", null));
		Device off = device("off", "/off");
		off.setEnabled(false);
		dsmd.mergeDevice(off);
		dsmd.mergeDevice(device("um", "/um"));

		// The argument lists the devices found now: off, and um with no mount point, so none is
		// eligible and each recorded device gets its own state.
		List<Device> chosen = task.selectDevicesToReplicate(Arrays.asList(device("off", "/off"), device("um", null)));
		assertTrue(chosen.isEmpty());
		// The stats object lives in the context data under the task's first private key string,
		// read through string(0).
		DataProtectionPolicyStats stats = (DataProtectionPolicyStats) task.getTaskExecutionContext()
			.getContextData(string(0));
		assertEquals(DataProtectionPolicyDeviceState.EXPECTED_AND_NOT_FOUND, stats.getStatsForDevice("gone").getState());
		assertEquals(DataProtectionPolicyDeviceState.EXPECTED_AND_NOT_FOUND,
			stats.getStatsForDevice("gone-unmounted").getState());
		assertEquals(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE, stats.getStatsForDevice("off").getState());
		assertEquals(DataProtectionPolicyDeviceState.NOT_MOUNTED, stats.getStatsForDevice("um").getState());
		TaskAlert alert = task.getTaskExecutionContext().getAlerts().get(0);
		assertEquals(DataProtectionPolicyTask.selectedDevicesNotEligible, alert.getKey());
		assertEquals(TaskAlert.Severity.ERROR, alert.getSeverity());
		task.returnDiskSafe();
	}

	@Test
	public void noEligibleDeviceAlerts() throws Exception {
		DataProtectionPolicyTask task = task(newSafe(), 5, null);
		task.setUp();
		task.openDiskSafe();
		// On a fresh safe, an empty list of found devices gives no device and records the
		// noEligibleDeviceToReplicate alert.
		assertTrue(task.selectDevicesToReplicate(Collections.<Device>emptyList()).isEmpty());
		assertNotNull(task.getTaskExecutionContext().containsAlertWithKey(
			DataProtectionPolicyTask.noEligibleDeviceToReplicate));
		task.returnDiskSafe();
	}

	@Test
	public void hardQuotaAboveFreePercentageStopsSetUp() throws Exception {
		// A hard quota of 101 percent is more than any disk's free percentage can reach, so setUp
		// must fail.
		ServerFacade.getServerProperties().setHardQuota(101);
		DataProtectionPolicyTask task = task(newSafe(), 5, null);
		try {
			task.setUp();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof HardQuotaException);
		}
		TaskAlert alert = task.getTaskExecutionContext().getAlerts().get(0);
		assertEquals(DataProtectionPolicyTask.diskHardQuotaReached, alert.getKey());
		assertEquals(TaskAlert.Severity.ERROR, alert.getSeverity());
	}

	@Test
	public void volumeOverSoftQuotaWarnsOnce() throws Exception {
		File dir = new File(BASE, "volume");
		dir.mkdirs();
		Files.write(new File(dir, "data").toPath(), new byte[100]);
		// The 100-byte file puts the volume over the limit of 10 while staying far below 1e15, so
		// only the soft warning applies.
		Volume volume = new Volume("v", dir.getPath(), Volume.VolumeQuotaType.ON_DISK_SIZE, 10d, 1e15);
		EntityManagerFacade.persist(volume);
		DataProtectionPolicyTask task = task(new File(dir, "safe").getPath(), 5, volume);
		task.setUp();
		// setUp runs twice on the same task but only one alert may result, so an existing soft
		// quota warning is not added again.
		task.setUp();
		List<TaskAlert> alerts = task.getTaskExecutionContext().getAlerts();
		assertEquals(1, alerts.size());
		assertEquals(DataProtectionPolicyTask.volumeSoftQuotaReached, alerts.get(0).getKey());
		assertEquals(TaskAlert.Severity.WARNING, alerts.get(0).getSeverity());
	}

	private static DataProtectionPolicyTask replicate(String safe, int limit) throws Exception {
		// Each run gets a new task from the same safe, then calls setUp and performReplication
		// directly.
		DataProtectionPolicyTask task = task(safe, limit, null);
		task.setUp();
		task.performReplication();
		return task;
	}

	/** A task as the scheduler makes it: a saved execution context of the task instance holding the policy spec. */
	private static DataProtectionPolicyTask task(String safe, int limit, Volume volume) throws Exception {
		// The safe folder is made first, and the policy spec carrying the recovery point limit is
		// stored under the task's second private key.
		new File(safe).mkdirs();
		TaskInstance instance = new TaskInstance(new DiskSafePointer(agent, safe, volume));
		instance.getData().put(string(1), new TaskInstanceData(new DataProtectionPolicySpec(Integer.valueOf(limit))));
		PolicyTaskExecutionContext ctx = new PolicyTaskExecutionContext(DataProtectionPolicyTask.class);
		ctx.setAgent(agent);
		ctx.setTaskInstance(instance);
		// The task is built on the context returned by merge, which is the stored copy, not the
		// unsaved one.
		return new DataProtectionPolicyTask(EntityManagerFacade.merge(ctx));
	}

	/** The device as the recovery point restores it, block by block. */
	private static byte[] restore(DiskSafeMetaData dsmd, String deviceID, Long id, int blocks) throws Exception {
		// Reading block indices 0 to blocks - 1 rebuilds the device image, for example blocks 0, 1
		// and 2 for a three-block device.
		RecoveryPointReader reader = dsmd.openReader(deviceID, id);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (long i = 0; i < blocks; i++) {
			out.write(reader.readBlock(i));
		}
		return out.toByteArray();
	}

	private static DiskSafeMetaData dsmd(DataProtectionPolicyTask task) {
		// Metadata is looked up by the safe's full path, as the task's pointer gives it.
		return DiskSafeMetaData.getInstance(task.diskSafePointer.getFullDiskSafePath());
	}

	private static String newSafe() {
		// Pre-increment makes the first safe safe1.
		return new File(BASE, "safe" + (++safes)).getPath();
	}

	private static Device device(String id, String mount) {
		// Each device is 4096 bytes of file-system content; a null mount gives an empty mount
		// list, which um shows is treated as NOT_MOUNTED.
		return new Device(id, "/dev/" + id, Long.valueOf(4096), null, Device.ContentType.FILE_SYSTEM,
			new FileSystemProperties(mount == null ? Collections.<String>emptyList() : Arrays.asList(mount)));
	}

	private static byte[] image(RecoveryPointMembership member) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Joins the stored blocks in the map's iteration order, which must follow block order for
		// the comparison with the file to hold.
		for (byte[] block : member.getBlocks().values()) {
			out.write(block);
		}
		return out.toByteArray();
	}

	private static File write(String name, int length) throws Exception {
		byte[] data = new byte[length];
		// Seeding Random with the length makes the content repeatable for a given size, while
		// files of different sizes get different bytes.
		new Random(length).nextBytes(data);
		File f = new File(DEVICES, name);
		Files.write(f.toPath(), data);
		return f;
	}

	/** The task's own (hidden) context and instance data keys. */
	private static String string(int i) throws Exception {
		// Reads the private static strings array by reflection; the tests use index 0 as the stats
		// key and index 1 as the policy spec key.
		Field f = DataProtectionPolicyTask.class.getDeclaredField("strings");
		f.setAccessible(true);
		return ((String[]) f.get(null))[i];
	}

	private static void delete(File file) {
		// A null result for plain files ends the recursion, and each folder's children are deleted
		// before the folder itself.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
