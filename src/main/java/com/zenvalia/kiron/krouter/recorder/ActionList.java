package com.zenvalia.kiron.krouter.recorder;

import com.zenvalia.kiron.krouter.KRouterProperties;
import com.zenvalia.logging.VLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class is used to store a list of <code>RecordedAction</code>
 * 
 */
@SuppressWarnings("serial")
public class ActionList extends LinkedList {

	static VLogger logger = VLogger.getVLogger(ActionList.class);
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss");
	private int queueSize;
	private String backupFolder;
	private static long spills = 0;

	public ActionList() {
		queueSize = 50;
	}
	
	public ActionList(int queueSize) {
		this.queueSize = queueSize;
		backupFolder = KRouterProperties.getProperty("fsRecorder.backupFolder", ".");
	}
	
	public synchronized boolean add(Object o) {
		// Spills only when backupFolder is set (the no-arg constructor leaves it null, so that
		// list just grows) and size exceeds queueSize. With queueSize 50, the 52nd add writes 51
		// entries to disk.
		if (backupFolder != null && this.size() > queueSize) {
			FileOutputStream fileOut = null;
			try {
				// File names take the form krouter_<yyyy.MM.dd_HH.mm.ss>_<spill count>_<unique number>.data,
				// which is the krouter*.data pattern ActionPlayer scans for. They sort in the order
				// written, within one second too, and the unique number keeps them apart.
				fileOut = new FileOutputStream(File.createTempFile("krouter_" + dateFormat.format(new Date()) + "_" + String.format("%010d", ++spills) + "_", ".data", new File(backupFolder)));
				GZIPOutputStream gzipOut = new GZIPOutputStream(fileOut);
				ObjectOutputStream objectOut = new ObjectOutputStream(gzipOut);
				objectOut.writeObject(this);
				objectOut.flush();
				gzipOut.flush();
				fileOut.flush();
				objectOut.close();
				gzipOut.close();
				fileOut.close();
				// Cleared only after a successful write. If writing throws, the entries stay and
				// the next add tries again.
				this.clear();
			} catch (Exception e) {
				logger.error("ActionList add:", e);
				// A failed write still releases its file
				try {
					if (fileOut != null)
						fileOut.close();
				} catch (IOException e1) {
					logger.error(e1);
				}
			}
		}
		// The new element is always added, after any spill, so it is the first entry of the
		// emptied list.
		return super.add(o);
	}
	
	/**
	 * Reads from disk an <code>ActionList</code> properly serialized and
	 * compressed and returns it.
	 * 
	 * @param filePath
	 *            the path to the file to be read
	 * @return the <code>ActionList</code> read, or null if the file does not exist
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static ActionList readFromFile(String filePath)
			throws IOException, ClassNotFoundException {
		return readFromFile(new File(filePath));
	}
	
	/**
	 * Reads from disk an <code>ActionList</code> properly serialized and
	 * compressed and returns it.
	 * 
	 * @param f
	 *            the <code>File</code> to be read
	 * @return the <code>ActionList</code> read, or null if the file does not exist
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static ActionList readFromFile(File f) throws IOException, ClassNotFoundException {
		ActionList actionList = null;
		// A missing file gives null rather than an exception, so callers must check for null.
		if (f.exists()) {
			FileInputStream fileIn = new FileInputStream(f);
			// The file is closed even when its content cannot be read
			try {
				GZIPInputStream gzipIn = new GZIPInputStream(fileIn);
				ObjectInputStream objectIn = new ObjectInputStream(gzipIn);
				actionList = (ActionList) objectIn.readObject();
				objectIn.close();
			} finally {
				fileIn.close();
			}
		}
		return actionList;
	}
	
	

}
