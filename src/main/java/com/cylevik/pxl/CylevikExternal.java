/*
 * Finds an install token on a background thread by searching storage for files whose names contain
 * the app's package name followed by an underscore. It checks Downloads, the download cache and
 * the external storage root in that order, and stops at the first one with matches. If none of
 * them match, it searches the whole external storage tree recursively. From all matches it picks
 * the most recently modified file, pulls the token out of its name with a regex, and passes it to
 * the listener, or passes null.
 */
package com.cylevik.pxl;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CylevikExternal {
	
	
	
	/**
	 * The listener is called on the new worker thread, not the caller's thread, so callers must
	 * switch threads themselves before touching the UI.
	 */
	static void  getTokenFromAPK(final Context mContext, final ExternalListener listener) {
		Log.d("START SEARCH", "Looking for " + mContext.getPackageName());
	    
		new Thread(new Runnable() { 
			public void run() {
	        try {
	        	String toSearch = mContext.getPackageName() + "_";
	        	List<File> files = null;	        	        	
	        	
	        	File[] foundFiles = searchDefaultDirectories(toSearch);
	        	
	        	if (foundFiles != null){
		        	files = Arrays.asList(foundFiles);
	        	}
	        	
	        	// The recursive scan of the whole external storage tree runs only when none of the
	        	// three default folders held a match, since it can be slow.
	        	if (files == null || files.size() == 0){        	
		        	files = CylevikExternal.getFilesOfDirectory(Environment.getExternalStorageDirectory(), toSearch);
	        	} 
	        	
	        	File latestFile = null;
	        	// Keeps the newest file by lastModified; on equal times the file listed first
	        	// wins.
	        	for (File file : files) {
					Log.d("file", file.getPath());
					if (latestFile == null){
						latestFile = file;
					} else if (file.lastModified() > latestFile.lastModified()) {
						latestFile = file;
					}
				}

				if (latestFile != null) {
				//select token from file name
					Pattern pat = Pattern.compile("^([A-Za-z\\d]\\.?)+_(\\w+)");
				    String name = latestFile.getName();
				    Matcher matcher = pat.matcher(name);
				    if (matcher.find()){
				    	// groupCount() is 2 here, so this takes the text after the underscore.
				    	String token = matcher.group(matcher.groupCount());
				        Log.d("token search","Token is: " + token);
				        listener.onTokenFound(token);
				        return;
		            }
				}
				listener.onTokenFound(null);
				Log.d("END SEARCH","ENDING");
	        } catch (Exception e) {
	            // Any failure, including storage access errors, ends with a null token.
	            if (e.getMessage() != null) e.printStackTrace();
	            listener.onTokenFound(null);
	        }


			}
		}).start();
	}
    
	

    /**
     * Returns the matches from the first folder with any, or null if all three are empty or cannot
     * be listed. The filter matches the keyword anywhere in the name, not only at the start.
     */
    private static File[] searchDefaultDirectories(final String keyword) {
    	
    	FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.contains(keyword);
			}
		};

    	//возвращаем найденные файлы в папке загрузок
    	File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File[] matchingFiles = folder.listFiles(filter);
        if (matchingFiles != null && matchingFiles.length > 0){
        	return matchingFiles;
        } 
        
        //возвращаем найденные файлы в папке кэша загрузок
        folder = Environment.getDownloadCacheDirectory();
        matchingFiles = folder.listFiles(filter);
        if (matchingFiles != null && matchingFiles.length > 0){
        	return matchingFiles;
        }
        
        //возвращаем найденные файлы во внешней папке
        folder = Environment.getExternalStorageDirectory();
        matchingFiles = folder.listFiles(filter);
        if (matchingFiles != null && matchingFiles.length > 0){
        	return matchingFiles;
        }
        
        return null;
    }
    
    
	/**
	 * Direct matches are added before the matches from subdirectories.
	 */
	private static ArrayList<File> getFilesOfDirectory(File dir, final String packageName) {
		ArrayList<File> result = new ArrayList<File>();
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename){ 
				// The dir passed to accept is the parent being listed, which is always a
				// directory, so every entry passes and the loop below does the real name check.
				return filename.contains(packageName)||dir.isDirectory();
			}
		};


		File[] files = dir.listFiles(filter);
		if (files != null) {
			List<File> furtherResults = new ArrayList<File>();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()){
					furtherResults.addAll(getFilesOfDirectory(
							files[i], packageName));
				} else if (files[i].getName().contains(packageName)) {
					result.add(files[i]);
				}
			}
			result.addAll(furtherResults);
		}
		return result;
	}

	
	
}
