package ru.vallera.pos.kabinet;

/**
 * Kinds of tasks the cloud hub asks to run on a later date (planned_tasks.type).
 */
public enum PlannedTaskType {
	REGISTRATION
}
