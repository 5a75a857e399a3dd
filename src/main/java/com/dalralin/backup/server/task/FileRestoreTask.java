package com.dalralin.backup.server.task;

/**
 * The task that restores files from a recovery point; task execution contexts name it by its class.
 */
public class FileRestoreTask {
}
