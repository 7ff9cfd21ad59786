/*
 * Handles the files of magazine storage: it checks free external space, sums and deletes directory
 * trees, saves downloaded streams and cover images, and appends to and reads back log files. Most
 * paths are built by joining a directory string and a file name, so directory arguments must end
 * with a separator. The only state is the volatile bDownloadStop flag, which saveFile resets at
 * its start and checks between reads, and which setSaveFileStop sets from another thread. Because
 * me() returns a fresh instance on every call, a stop request must go to the same instance that is
 * running saveFile.
 */
package com.dravatix.library.filemanager;

import android.os.Environment;
import android.os.StatFs;

import com.dravatix.library.DEFINE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;

public class FileManager {
	private static FileManager _instance;
	private volatile boolean bDownloadStop = false;
	
	public FileManager() {}
	
	/**
	 * Builds a new FileManager on each call rather than reusing one, so instance state is not
	 * shared between callers.
	 */
	public static FileManager me() {
		return new FileManager();
	}
	
	public boolean isAvailableFileSystem() {
		String path = Environment.getExternalStorageDirectory().getPath();	
		StatFs fs = new StatFs(path);  
		long blockSize=fs.getBlockSize();  
		// The cast to long happens before the multiply so large cards do not overflow int:
		// 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes.
		long realcount = (long)fs.getFreeBlocks() * blockSize;	//free space in bytes
		// Free space equal to or below the DEFINE limit counts as unavailable; only a larger
		// amount returns true.
		if(realcount <= DEFINE.DEF_MAX_AVAILABLE_SPACE_ON_EXTERNAL_MEMORY)	 {
			return false;
		}
		else {
			return true;
		}
	}
	   
	public long getUsedFileSystemSize() {
		File f = new File(DEFINE.DEF_MAGAZINE_DIRECTORY);
		return dirSize(f);
	}
	
	/**
	 * Recursively adds file lengths; listFiles returns null for a missing or non-directory path,
	 * which yields 0, and directory entries themselves add nothing.
	 */
	private static long dirSize(File dir) {
	    long result = 0;
	    File[] fileList = dir.listFiles();
	    
	    if(fileList != null)
		    for(int i = 0; i < fileList.length; i++) {
		        // Recursive call if it's a directory
		        if(fileList[i].isDirectory()) {
		            result += dirSize(fileList[i]);
		        } else {
		            // Sum the file size in bytes
		            result += fileList[i].length();
		        }
		    }
	    return result; // return the file size
	}
	
	public boolean moveDir(String fromDir, String toDir) {
		boolean operationOK = false;
		File oldFile = new File(fromDir);
		File newFile = new File(toDir);
		
		// The rename is tried only for an existing directory; a file or missing source returns
		// false.
		if(oldFile.isDirectory()) {
			operationOK = oldFile.renameTo(newFile);
		}
		
		return operationOK;
	}
	
	public boolean makeDir(String dir) {
		boolean operationOK = false;
		File file = new File(dir);//make folder if not exist
		// Returns false when the directory already exists, so the result does not mean "directory
		// is present".
		if(!file.exists()) {
			operationOK = file.mkdirs();
		}
		
		return operationOK;
	}
	
	public boolean makeEmptyFile(String dir, String file) {
		try {
			File _dir =new File(dir);
			if(!_dir.exists()) _dir.mkdirs();//make folder if not exist	 		  		
			File _file = new File(_dir,file);	   
			// Opening the stream creates the file, or truncates an existing one, to zero bytes.
			FileOutputStream fos = new FileOutputStream(_file);	    	      
			fos.close();
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isExist(String path) {
		boolean exists = false;
		
		if(path!=null && path.length()!=0) {
			File file = new File(path);
			exists = file.exists();
		}
		
		return exists;
	}
	
	public boolean saveCoverFile(InputStream is, String path, String filename) {
		boolean operationOK = false;
		FileOutputStream fos = null;
		try {
			// create the 'path' directory if it does not exist
			makeDir(path);	   
			// Output stream
			File _file = new File(path+filename);
			fos = new FileOutputStream(_file);	    	

			byte data[] = new byte[1024];
			int count;

			while ((count = is.read(data)) != -1) {
				fos.write(data, 0, count);
			}

			fos.flush();
			fos.close();
			is.close();
			
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
		finally {
			try {
				if (fos != null) fos.close();
				is.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return operationOK;
	}
		
	public boolean deleteAllMagazines() {
		return true;
	}
	
	public boolean saveLogFile(String logbody, String path, String filename) {
		boolean operationOK = false;
		
		try {
			// create the 'path' directory if it does not exist
			makeDir(path);	   
			// Output stream
			File _file = new File(path+filename);
			if(!_file.exists()) {
				_file.createNewFile();
			}
			// The second argument opens the file in append mode, so each call adds logbody after
			// the existing text.
			FileWriter fw = new FileWriter(_file,true);
			fw.write(logbody);
			fw.close();
			operationOK = true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
		
		return operationOK;
	}
	
	public String readLogFile(String path, String filename, boolean bRemoveAfter) {
		String logbody = ""; 

		try {
			// create the 'path' directory if it does not exist
			makeDir(path);	   
			File _file = new File(path+filename);
			if(_file.exists()) {
				FileReader fr = new FileReader(_file);
				BufferedReader reader = new BufferedReader(fr);
				StringBuffer buffer = new StringBuffer();
				String str;
				
				while ((str = reader.readLine()) != null) {
					// Every line gets "\n", so line endings become "\n" and the result always ends
					// with one unless the file is empty; a missing file gives "".
					buffer.append(str + "\n");
				}
					
				fr.close();
				logbody = buffer.toString();
				
				if(bRemoveAfter)
					_file.delete();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
		
		return logbody;
	}
	

	public static boolean deleteFile(String path, String filename) {
		boolean operationOK = false; 

		File file = new File(path+filename);
		if(file.exists()) {
			operationOK = file.delete();
		}
		
		return operationOK;
	}
	
	//deletes all files and directories in selected directory
	public boolean deleteDirectory(String dir) {
		
		File delDir = new File(dir);

		// Contents are deleted depth-first before the directory itself, because File.delete fails
		// on a non-empty directory; a plain file path is simply deleted.
		if(delDir.isDirectory()) {

			File[] allFiles = delDir.listFiles();

			for(File delAllDir:allFiles) {

				deleteDirectory(delAllDir.getAbsolutePath());

			}
		}

		return delDir.delete();

	}
	
	public long getFileSize(String path) {
		long size = 0;
		
		File file = new File(path);
		if(file.exists() && file.isFile()) {
			size = file.length();
		}
		
		return size;
	}
	
	public boolean saveFile(InputStream is, String path, String name) throws Exception {
		// create the 'path' directory if it does not exist
		makeDir(path);	   

		File file = new File(path, name);	    	
		// Append mode lets an interrupted download resume by adding bytes after the existing
		// partial file.
		FileOutputStream out = new FileOutputStream(file, true);

		// Resetting here means a stop requested before this call is ignored; only a stop set while
		// the loop runs ends it.
		bDownloadStop = false;
		
		int writeSize = (int) file.length();

		byte data[] = new byte[1024];
		int count;
		
		try{
			// The flag is checked before each 1024-byte read; a stop leaves the partial file and
			// still returns true, while a read or write error propagates after finally closes both
			// streams.
			while (!bDownloadStop && (count = is.read(data)) != -1) {
				out.write(data, 0, count);
				writeSize += count;
			}
		} finally {
			out.flush();
			out.close();
			is.close(); 
		}
		return true;
	}	
	
	public static boolean isEqualCoverPath(String serverPath, String fileName) {
		boolean result = true;
		String myfileName = "";
		// Takes the name after the last "/", so "covers/new.jpg" gives "new.jpg"; an empty
		// serverPath leaves myfileName empty.
		if(serverPath.length() > 0) myfileName = serverPath.substring(serverPath.lastIndexOf("/")+1, serverPath.length());
		// If the server name differs from fileName or is not on disk, the local fileName is
		// deleted and false returned: "covers/new.jpg" with fileName "old.jpg" deletes old.jpg.
		if(!myfileName.equals(fileName) || !isExist(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + myfileName)) {
			FileManager.me().deleteFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, fileName);
			result = false;
		}
		return result;
	}
	
	public static boolean isValidIssuePath(String dirName) {
		boolean result = true;
		if(dirName==null || dirName.length()<=0) return false;
		else {
			if(!FileManager.me().isExist(dirName))
				return false;
		}
		return result;
	}
	
	public static boolean isValidCoverPath(String fileName) {
		boolean result = true;
		if(fileName==null || fileName.length()<=0) return false;
		else {
			// Cover names are relative to DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, unlike issue paths,
			// which isValidIssuePath checks as given.
			if(!FileManager.me().isExist(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + fileName))
				return false;
		}
		return result;
	}

	/**
	 * Sets the volatile flag that saveFile reads between reads, so a call from another thread is
	 * seen on the next loop pass.
	 */
	public void setSaveFileStop(boolean bStop) {
		bDownloadStop = bStop;
	}
	
}
