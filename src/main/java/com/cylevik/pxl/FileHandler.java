/*
 * Saves and loads single objects with Java serialization, stored in a named file inside a given
 * directory. createFile writes the object and getObjectFromFile reads it back. Both methods create
 * the directory first with mkdir, which makes only the last level of the path.
 */
package com.cylevik.pxl;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileHandler {

	public String TAG = "fileHandler";
	private Context context;


	public FileHandler(Context context){
		this.context = context;
	}

	/**
	 * Returns null when the file is missing or cannot be read or deserialized; the class of the
	 * stored object must be present to load it.
	 */
	public Object getObjectFromNewFile(File file, String fileName){
		Object result = null;
		ObjectInputStream input = null;
		InputStream buffer = null;

		File settingFile = new File(file,fileName);

		if(settingFile.exists()){
			try {
				buffer = new BufferedInputStream(new FileInputStream(settingFile));
				input = new ObjectInputStream(buffer);
				result = input.readObject(); } catch (IOException e) { 
					Log.e(TAG, "setting file not read:" + e);
					e.printStackTrace();
				} catch (ClassNotFoundException e) { 
					Log.e(TAG, "setting file not read:" + e);
					e.printStackTrace();
				} try { 
					// Closing the ObjectInputStream also closes the buffer beneath it, so the
					// buffer is closed directly only when the object stream was never built.
					if (input != null) {
						input.close();
					} else if (buffer != null) {
						buffer.close();
					}
				} catch (IOException e) { 
					e.printStackTrace();
				}
		} else {
			result = null;
		}

		return result;
	}

	public void createFile(Serializable obj, File file, String fileName){
		file.mkdir();
		FileOutputStream fileOutputSetting = null;
		try { 
			File settingFile = new File(file,fileName);
			// createNewFile does nothing if the file exists; the FileOutputStream then truncates
			// it, so the old contents are replaced.
			settingFile.createNewFile();

			fileOutputSetting = new FileOutputStream(settingFile);
			ObjectOutputStream outputSetting = new ObjectOutputStream(fileOutputSetting);
			outputSetting.writeObject(obj);
			// Closing the object stream flushes it and closes the file stream; the second close
			// and the one in finally have no further effect.
			outputSetting.close();
			fileOutputSetting.close();
		} catch (Exception e) { 
			Log.e(TAG, "setting file not created:" + e);
			e.printStackTrace();
		} finally {
			try {
				if (fileOutputSetting != null) fileOutputSetting.close();
			} catch (IOException e) {
			}
		}
	}

	public Object getObjectFromFile(File file, String fileName) {
		file.mkdir();
		return getObjectFromNewFile(file,fileName);
	}
}
