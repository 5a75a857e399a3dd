package com.dalralin.backup.agent;

import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the backup agent, the host program on the protected machine, and for the network channel to it.
 * It answers in process. Its devices are the regular files of the folder named by the system property
 * {@value #DEVICE_DIR_PROPERTY}: unique id = file name, size = file length, content = a file system mounted
 * at the file's path. A backup reads the file in blocks of {@value #BLOCK_SIZE} bytes. It keeps no change
 * tracking, so it always asks for a checksum comparison.
 */
public class AgentConnection {
	public static final String DEVICE_DIR_PROPERTY = "agent.stub.deviceDir";
	public static final int BLOCK_SIZE = 4096;

	private final File dir;
	private boolean closed;

	private AgentConnection(File dir) {
		this.dir = dir;
	}

	/**
	 * Connects to the agent on the host; the stand-in serves every host from its device folder.
	 */
	public static AgentConnection connect(String host) throws IOException {
		String path = System.getProperty(DEVICE_DIR_PROPERTY);
		if (path == null || !new File(path).isDirectory()) {
			throw new IOException("No agent device folder for host " + host + " (" + DEVICE_DIR_PROPERTY + ")");
		}
		return new AgentConnection(new File(path));
	}

	public CommonProto.SystemVersionInfo getSystemVersionInfo() {
		boolean windows = System.getProperty("os.name", "").startsWith("Windows");
		return new CommonProto.SystemVersionInfo(windows ? CommonProto.SystemVersionInfo.OsFlags.Windows
				: CommonProto.SystemVersionInfo.OsFlags.Linux);
	}

	public DeviceProto.DeviceList getDevices() throws IOException {
		checkOpen();
		DeviceProto.DeviceList list = new DeviceProto.DeviceList();
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("Cannot list " + dir);
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.isFile()) {
				list.getDevicesList().add(new DeviceProto.Device(f.getName(), f.getPath(), f.length(), true,
						f.getAbsolutePath()));
			}
		}
		return list;
	}

	public BackupProto.BackupResponse requestBackup(BackupProto.BackupRequest request) throws IOException {
		long blocks = (device(request.getDeviceId()).length() + BLOCK_SIZE - 1) / BLOCK_SIZE;
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		return new BackupProto.BackupResponse(blocks, blocks, true, key);
	}

	/**
	 * @return the MD5 of each block of the device, in order
	 */
	public List<byte[]> getBlockMd5s(String deviceId) throws IOException {
		long blocks = (device(deviceId).length() + BLOCK_SIZE - 1) / BLOCK_SIZE;
		List<byte[]> sums = new ArrayList<byte[]>();
		for (long i = 0; i < blocks; i++) {
			sums.add(md5(readBlock(deviceId, i)));
		}
		return sums;
	}

	public byte[] readBlock(String deviceId, long block) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(device(deviceId), "r");
		try {
			long start = block * BLOCK_SIZE;
			byte[] data = new byte[(int) Math.max(0, Math.min(BLOCK_SIZE, raf.length() - start))];
			raf.seek(start);
			raf.readFully(data);
			return data;
		} finally {
			raf.close();
		}
	}

	public void close() {
		closed = true;
	}

	public static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private File device(String deviceId) throws IOException {
		checkOpen();
		File f = new File(dir, deviceId);
		if (!f.isFile() || !f.getParentFile().equals(dir)) {
			throw new IOException("No device " + deviceId);
		}
		return f;
	}

	private void checkOpen() throws IOException {
		if (closed) {
			throw new IOException("Agent connection closed");
		}
	}
}
