package com.zenvalia.kiron.krouter.recorder;

import com.zenvalia.kiron.krouter.KRouter;
import com.zenvalia.kiron.krouter.KRouterProperties;
import com.zenvalia.kiron.rmi.RemoteObject;
import com.zenvalia.logging.VLogger;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Iterator;

/**
 * This class is used to play a file of recorded actions.
 */
public class ActionPlayer implements RemoteObject {
	static VLogger logger = VLogger.getVLogger(ActionPlayer.class);
	private static Thread actionPlayerThread;
	private static boolean playingBack = false;
	private static String backupFolder = KRouterProperties.getProperty("fsRecorder.backupFolder", ".");
	
	/**
	 * Replays all the events recorded in the backup folder given by the fsRecorder.backupFolder property.
	 * It replays the files one after the other and deletes them after they have been played back. 
	 */
	public static boolean playFromBackupFolder() {
		// Returns false without replaying while a playback is already marked as running.
		if (!playingBack) {
			playingBack = true;
			logger.info("Recovering events from filesystem");
			// Playback is refused while KRouter is recording incoming actions.
			if (KRouter.getInstance().isRecordingIncomingActions()) {
				logger.error("Could not playback RecordedActions: KRouter is recording right now");
				playingBack = false;
				return false;
			}
			
			File folder = new File(backupFolder);
			// Matches the files written by ActionList.add.
			File[] files = folder.listFiles(new FileFilter(){
				public boolean accept(File pathname) {
					return pathname.getName().startsWith("krouter") && pathname.getName().endsWith(".data");
				}});
			// listFiles returns null when the folder is missing or cannot be read.
			if (files != null) {
				// Names sort in the order the files were written
				Arrays.sort(files);
				for (int i = 0; i < files.length; i++) {
					ActionList al = null;
					try {
						al = ActionList.readFromFile(files[i]);
					} catch (Exception e) {
						logger.error("Reading backup file: " + files[i].getName(), e);
						// A file that cannot be read is skipped and not deleted, so it is tried
						// again on the next playback.
						continue;
					}
					logger.info("Recovering file: " + files[i].getName());
					try {
						if (al != null) {
							for (Iterator iterator = al.iterator(); iterator.hasNext();) {
								RecordedAction recordedAction = (RecordedAction) iterator.next();
								playRecordedAction(recordedAction);
							}
						}
					} catch (Exception e) {
						logger.error("Playing back events", e);
					}
					//We recovered this file. Delete it
					try {
						// The file is deleted even when an action in it threw part way, so its
						// remaining actions are not replayed later.
						files[i].delete();
					} catch (Exception e) {
						logger.error("Deleting file: " + files[i].getName(), e);
					}
					logger.info("File: " + files[i].getName() + " recovered");
				}
			} else {
				logger.info("Backup folder may not exist or does not have access premissions: " + backupFolder);
			}
			
			//Recover events in memory queue
			ActionList al = KRouter.getInstance().getRecordedActions();
			// Files are replayed first, then the in-memory queue of actions not yet spilled. The
			// queue is cleared afterwards.
			if (al != null) {
				logger.info("Recovering events in memory queue: " + al.size());
				// As with a file, an action that throws ends this replay, and the queue is still cleared.
				try {
					for (Iterator iterator = al.iterator(); iterator.hasNext();) {
						RecordedAction recordedAction = (RecordedAction) iterator.next();
						playRecordedAction(recordedAction);
					}
				} catch (Exception e) {
					logger.error("Playing back events", e);
				}
				al.clear();
				logger.info("Events in memory queue recovered");
			}
			
			logger.info("Recovering events from filesystem finished");
			// The thread is the player thread only during a playback.
			actionPlayerThread = null;
			playingBack = false;
			return true;
		} 
		return false;
	}

	public static boolean isPlayingBack() {
		return playingBack;
	}
	
	public static void setPlayingBack(boolean playingBack) {
		ActionPlayer.playingBack = playingBack;
	}

	public static Thread getActionPlayerThread() {
		return actionPlayerThread;
	}

	private static void playRecordedAction(RecordedAction action) {
		// Records the thread doing playback so other code can recognise it through
		// getActionPlayerThread until the playback ends.
		actionPlayerThread = Thread.currentThread();
		KRouter.getInstance().playRecordedAction(action);
	}

}
