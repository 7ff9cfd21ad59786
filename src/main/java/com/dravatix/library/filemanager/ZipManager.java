/*
 * Extracts a .zip or .bin archive into a directory by streaming its entries, and refuses any entry
 * whose canonical path leaves the target. The two Unzip overloads do the same work, and the second
 * also reports a percentage to a listener after each entry. The UnzipWithOptions overloads choose
 * the target directory from bit flags, call the matching Unzip, and delete the archive after a
 * successful extract when asked. Another thread can halt extraction through setStopInstall, which
 * sets a shared volatile flag that is read once per entry.
 */
package com.dravatix.library.filemanager;

import com.dravatix.library.dbmanager.IssueHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipManager {
	/**
	 * unzip options
	 */
	public static final int UNZIP_OPT_UNZIP_AFTER_DELETE_ZIPFILE = 1;
	/**
	 * The options are distinct bits, so they combine with |; for example 1 | 2 = 3 extracts into a
	 * folder named after the archive and then deletes the archive.
	 */
	public static final int UNZIP_OPT_UNZIP_WITH_FILENAME_DIRECTORY = 2;
	public static final int UNZIP_OPT_UNZIP_TARGET_DIRECTORY = 4;
	/**
	 * This is volatile so that a value written by setStopInstall on another thread is seen by the
	 * entry loop of a running Unzip.
	 */
	private volatile boolean bStopInstall = false;

	/**
	 * Resolves the entry against the canonical target and throws unless the result is the target
	 * itself or lies under it. For example, dir /data/out and name ../x resolve to /data/x, which
	 * lacks the /data/out/ prefix and throws. The separator is added to the prefix so that a
	 * sibling such as /data/outer does not pass.
	 */
	private static void checkEntryName(String dir, String name) throws IOException {
		File base = new File(dir).getCanonicalFile();
		String basePath = base.getPath();
		String path = new File(base, name).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if(!path.equals(basePath) && !path.startsWith(prefix)) {
			throw new IOException("Invalid zip entry: " + name);
		}
	}

	/**
	 * Unzip
	 */
	public boolean Unzip(String SourceFilePath, String TargetPath) {
		boolean bResult = false;
		String baseDir = "";
		String unzipDir = TargetPath;
		// Returns false without touching the disk when the path ends in neither .zip nor .bin, or
		// when the file is missing.
		if(SourceFilePath.endsWith(".zip") || (SourceFilePath.endsWith(".bin"))) {
			File file = new File(SourceFilePath);
			if(file.exists()) {
				File targetPath = new File(unzipDir);
				if(!targetPath.exists()) {
					// mkdir creates only the last level of TargetPath, so its parent must already
					// exist.
					targetPath.mkdir();
				}
				try (FileInputStream fin = new FileInputStream(file); ZipInputStream zin = new ZipInputStream(fin)) {
					ZipEntry ze = null;
					while((ze = zin.getNextEntry()) != null) {
						// Checked once per entry, so a stop request never cuts a file short.
						if(bStopInstall) {
							zin.close();
							return false;
						}
						// Runs before anything is written for the entry. The IOException it throws
						// lands in the catch below, so Unzip returns false while entries already
						// extracted stay on disk.
						checkEntryName(unzipDir, ze.getName());
						if(ze.isDirectory()) {
							// Entry names are appended to TargetPath by plain concatenation, so
							// /data/out/ + img/ gives /data/out/img/ only when the target ends in
							// a separator.
							File newDir = new File(unzipDir + ze.getName());
							if(!newDir.exists()) {
								newDir.mkdirs();
							}
						} else {
							String nzFileName = ze.getName();
							// baseDir is reset for each file so that a previous entry's subfolder
							// does not carry over.
							baseDir = unzipDir;
							int pivot = nzFileName.lastIndexOf("/");
							// Splits a nested name at its last slash: img/a/b.png gives pivot 5,
							// folder unzipDir + img/a/ and file b.png. A name with no slash (pivot
							// -1) is written straight into unzipDir.
							if(pivot > 0) {
								baseDir += nzFileName.substring(0, pivot + 1);
								nzFileName = nzFileName.substring(pivot + 1, nzFileName.length());

								File new_dir = new File(baseDir);
								if(!new_dir.exists())
									new_dir.mkdirs();
							}
							File unZipFile = new File(baseDir + nzFileName);
							try (FileOutputStream fout = new FileOutputStream(unZipFile)) {
								byte[] databuf = new byte[2048];
								int read = 0;
								// read returns -1 at the end of the current entry, not the end of
								// the archive, so this loop copies exactly one file.
								while((read = zin.read(databuf)) != -1) {
									fout.write(databuf, 0, read);
								}
							}
							zin.closeEntry();
						}
					}
					zin.close();
					bResult = true;
				} catch(Exception e) {
					e.printStackTrace();
					bResult = false;
				}
			}
		}
		return bResult;
	}

	/**
	 * Unzip by onDownloadListener
	 */
	public boolean Unzip(String SourceFilePath, String TargetPath, IssueHandler.OnDownloadListener onDownloadListener) {
		boolean bResult = false;
		String baseDir = "";
		String unzipDir = TargetPath;
		if(SourceFilePath.endsWith(".zip") || (SourceFilePath.endsWith(".bin"))) {
			File file = new File(SourceFilePath);
			if(file.exists()) {
				File targetPath = new File(unzipDir);
				if(!targetPath.exists()) {
					targetPath.mkdir();
				}
				// The ZipFile is opened only to count entries for the progress percentage; the
				// streaming pass reads the file through zin.
				try (FileInputStream fin = new FileInputStream(file); ZipInputStream zin = new ZipInputStream(fin);
						ZipFile zip = new ZipFile(file)) {
					// countfile counts directory and file entries alike, in the same way
					// zip.size() counts all entries.
					int countfile = 0;
					int totalCount = zip.size();
					ZipEntry ze = null;

					while((ze = zin.getNextEntry()) != null) {
						if(bStopInstall) {
							zin.close();
							return false;
						}
						countfile += 1;
						checkEntryName(unzipDir, ze.getName());
						if(ze.isDirectory()) {
							File newDir = new File(unzipDir + ze.getName());
							if(!newDir.exists()) {
								newDir.mkdirs();
							}
						} else {
							String nzFileName = ze.getName();
							baseDir = unzipDir;
							int pivot = nzFileName.lastIndexOf("/");
							if(pivot > 0) {
								baseDir += nzFileName.substring(0, pivot + 1);
								nzFileName = nzFileName.substring(pivot + 1, nzFileName.length());

								File new_dir = new File(baseDir);
								if(!new_dir.exists())
									new_dir.mkdirs();
							}
							File unZipFile = new File(baseDir + nzFileName);
							try (FileOutputStream fout = new FileOutputStream(unZipFile)) {
								byte[] databuf = new byte[2048];
								int read = 0;
								while((read = zin.read(databuf)) != -1) {
									fout.write(databuf, 0, read);
								}
							}
							zin.closeEntry();
							zip.close();
						}
						// Reports the percentage after every entry, directories included, on the
						// unzipping thread. With 4 entries, 100/4 = 25 gives 25, 50, 75 and then
						// 100; the long cast truncates any fraction.
						onDownloadListener.onInstall(( long ) (countfile * (((float) 100 / totalCount))));
					}
					zin.close();
					zip.close();
					bResult = true;
				} catch(Exception e) {
					e.printStackTrace();
					bResult = false;
				}
			}
		}
		return bResult;
	}

	/**
	 * Unzip with options
	 */
	public boolean UnzipWithOptions(String SourceFilePath, String TargetPath, int options) {
		boolean bReturn = false;
		String unzipDir = new String(TargetPath);
		// set directory
		if((options & UNZIP_OPT_UNZIP_WITH_FILENAME_DIRECTORY) != 0) {
			// Adds the archive's base name as an extra folder: /sdcard/p/issue7.zip with target
			// /data/out gives /data/out/issue7/. A file name without a dot makes subSequence throw
			// here, before Unzip runs.
			String strInputFile = SourceFilePath.subSequence(SourceFilePath.lastIndexOf('/') + 1, SourceFilePath.length()).toString();
			strInputFile = strInputFile.subSequence(0, strInputFile.lastIndexOf(".")).toString();

			if(!TargetPath.endsWith("/")) {
				unzipDir += "/";
			}
			unzipDir += strInputFile + "/";
		}
		bReturn = Unzip(SourceFilePath, unzipDir);
		// The archive is deleted only after Unzip returns true, so a failed or stopped run leaves
		// it in place.
		if(bReturn && (options & UNZIP_OPT_UNZIP_AFTER_DELETE_ZIPFILE) != 0) {
			if(bReturn) {
				File file = new File(SourceFilePath);
				if(file.exists()) {
					file.delete();
				}
			}

		}

		return bReturn;
	}

	/**
	 * Unzip with options by onDownloadListener
	 */
	public boolean UnzipWithOptions(String SourceFilePath, String TargetPath, int options, IssueHandler.OnDownloadListener onDownloadListener) {
		boolean bReturn = false;
		String unzipDir = new String(TargetPath);
		// set directory
		if((options & UNZIP_OPT_UNZIP_WITH_FILENAME_DIRECTORY) != 0) {
			String strInputFile = SourceFilePath.subSequence(SourceFilePath.lastIndexOf('/') + 1, SourceFilePath.length()).toString();
			strInputFile = strInputFile.subSequence(0, strInputFile.lastIndexOf(".")).toString();

			if(!TargetPath.endsWith("/")) {
				unzipDir += "/";
			}
			unzipDir += strInputFile + "/";
		}
		// Uses the same directory and delete rules as the overload above; only the progress
		// listener is added.
		bReturn = Unzip(SourceFilePath, unzipDir, onDownloadListener);
		if(bReturn && (options & UNZIP_OPT_UNZIP_AFTER_DELETE_ZIPFILE) != 0) {
			if(bReturn) {
				File file = new File(SourceFilePath);
				if(file.exists()) {
					file.delete();
				}
			}
		}
		return bReturn;
	}

	/**
	 * Lets another thread make a running Unzip return false at the next entry. It is never reset
	 * to false here.
	 */
	public void setStopInstall(boolean bSet) {
		bStopInstall = bSet;
	}
}
