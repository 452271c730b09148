/*
 * Builds request frames for the TCM's schedule-task command group. Each static method passes main
 * command 0x02, one sub-command and an optional payload to FTDICommand.generateCommand, and
 * returns the resulting byte array. The methods keep no state, so they can be called in any order.
 */
package com.jalmetro.usb;

import android.content.Context;

import com.jalmetro.ftdi.FTDICommand;

/**
 * Commands to the TCM for SCHEDULETASK, used to configure the TCM,
 * like setting the time and scheduled actions.
 */
class TCMScheduleTaskCommand {
	/* main command for ScheduleTask. */
	public final static byte MAINCMD_SCHEDULETASK = 0x02;

	/* Command for ScheduleTask,include sub command. */
	public final static byte CMD_SCHEDULETASK = (byte) 0x81;
	/* ScheduleTask sub-command. */
	public final static byte SUBCMD_SET_TIME = 0x21;
	/**
	 * Sub-command codes run consecutively from 0x21 (set time) to 0x26 (remove all actions), and
	 * each builder uses exactly one of them.
	 */
	public final static byte SUBCMD_GET_TIME = 0x22;
	public final static byte SUBCMD_ADD_ACTION = 0x23;
	public final static byte SUBCMD_REMOVE_ACTION = 0x24;
	public final static byte SUBCMD_GET_ALL_ACTION = 0x25;
	public final static byte SUBCMD_REMOVE_ALL_ACTION = 0x26;

	/******************** SCHEDULETASK **************/

	public static byte[] setTCMTime(Context context, byte[] timeData) {
		// timeData is forwarded unchanged as the payload, with no check here on its length or
		// layout.
		return FTDICommand.generateCommand(context,
				MAINCMD_SCHEDULETASK, SUBCMD_SET_TIME, timeData);
	}

	public static byte[] getTCMTime(Context context) {
		// Reading the time needs no payload, so null is passed for it.
		return FTDICommand.generateCommand(context,
				MAINCMD_SCHEDULETASK, SUBCMD_GET_TIME, null);
	}

	public static byte[] addAction(Context context, byte[] actionData) {
		return FTDICommand.generateCommand(context,
				MAINCMD_SCHEDULETASK, SUBCMD_ADD_ACTION, actionData);
	}

	/**
	 * The removal payload is passed through as given, so which action it selects depends entirely
	 * on the caller's bytes.
	 */
	public static byte[] removeAction(Context context, byte[] actionData) {
		return FTDICommand.generateCommand(context,
				MAINCMD_SCHEDULETASK, SUBCMD_REMOVE_ACTION, actionData);
	}

	public static byte[] getAllAction(Context context) {
		return FTDICommand.generateCommand(context,
				MAINCMD_SCHEDULETASK, SUBCMD_GET_ALL_ACTION, null);
	}

	/**
	 * Clearing every action takes no payload, unlike removeAction.
	 */
	public static byte[] removeAllAction(Context context) {
		return FTDICommand.generateCommand(context,
				MAINCMD_SCHEDULETASK, SUBCMD_REMOVE_ALL_ACTION, null);
	}

}
