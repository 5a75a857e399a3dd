package com.dalralin.backup.server.task;

/**
 * The task that merges recovery points; task execution contexts name it by its class.
 */
public class MergeRecoveryPointsTask {
}
