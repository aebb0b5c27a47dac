package com.zalmerio.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.net.MyHttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.util.EncodingUtils;

/**
 * Static file helpers that report failure through return values and logging rather than
 * exceptions.
 */
public class MyFileHelper {
	
	private final static boolean DEBUG = false;
	private final static String TAG = ".MyFileHelper";
	
	/**
	 * True only when external storage is mounted read-write.
	 */
	public static boolean isSDCardExist() {
		boolean _bResult = false;
		
		_bResult = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		return _bResult;
	}
	
	/**Create a new directory
	 * @param _dirName path of dir
	 * @return if success ture,otherwise false
	 */
	public static boolean createDir(String _dirName) {
		boolean _bResult = false;
		
	    // An empty or null name returns false without touching the filesystem; an existing
	    // directory also returns false.
	    if (!TextUtils.isEmpty(_dirName)) {
	    	try {
	    		File _file = new File (_dirName);
				if (!_file.exists()) {
					_bResult = _file.mkdirs();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    
	    return _bResult;
	}
	
	
	/**
	 * Returns the result of the last delete attempted, so an earlier failure among the children
	 * can be hidden by a later success. A path that does not exist counts as success.
	 */
	public static boolean deleteFolderFile(String filePath, boolean deleteThisPath) {  
	    boolean bRes = false;
		try {
			if (!TextUtils.isEmpty(filePath)) {  
			      File file = new File(filePath);  
			      if (file.exists()) {
			           if (file.isDirectory()) {  
			                File[] files = file.listFiles();  
			                // Children are removed first so the directory itself can be empty by
			                // the time it is deleted.
			                for (int i = 0; i < files.length; i++) {  
			                     bRes = deleteFolderFile(files[i].getAbsolutePath(), true);  
			                }  
			           }
			           
			           if (deleteThisPath) {  
			                if (!file.isDirectory()) {  
			                     bRes = file.delete();  
			                } else {  
									 // A directory is deleted only if every child was removed;
									 // otherwise it stays and bRes keeps its earlier value.
									 if(file.listFiles().length==0){
			                          bRes = file.delete();  
			                     }  
			                }  
			           }  
			      } else {  
			           bRes = true;  
			      }  
			 } 
		} catch (Exception e) {
			e.printStackTrace();
		}
	      
	    return bRes;  
	}
	
	/**create a file(if exist,rewrite it if REWRITE)
	 * @param _fileName name of file
	 * @param _bReWrite whether rewrite the file if exist
	 * @return if success ture,otherwise false
	 */
	public static boolean createFile(String _fileName, boolean _bReWrite) {
		boolean _bResult = false;
		
		// Missing parent directories are created first. With _bReWrite the old file is deleted so
		// it is recreated empty; without it an existing file counts as success and keeps its
		// content.
		if (!TextUtils.isEmpty(_fileName)) {
			File _file = new File(_fileName);
			File _parentFile = _file.getParentFile();
			if (!_parentFile.exists()) {
				_parentFile.mkdirs();
			}
			
			if (_file.exists() && _bReWrite) {
				_file.delete();
			}
			
			try {
				if (!_file.exists()) {
					_bResult = _file.createNewFile();
				} else {
					_bResult = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return _bResult;
	}
	
	/**Delete a file
	 * @param _fileName path of file
	 */
	public static void deleteFile(String _fileName) {
		
		if (!TextUtils.isEmpty(_fileName)) {
			File _file = new File(_fileName);
			
			try {
				if (_file.exists()) {
					_file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**rename a file
	 * @param _fileName
	 * @param _newFileName
	 */
	public static void renameTo(String _fileName, String _newFileName) {
		if (!TextUtils.isEmpty(_fileName) && !TextUtils.isEmpty(_newFileName)) {
			File _file = new File(_fileName);
			File _newFile = new File(_newFileName);
			
			try {
				if(_file.exists()) {
					_file.renameTo(_newFile);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**read a flag file in data Dir
	 * @param _fileName path of file
	 * @return array of bytes;
	 * if can't read file,return null
	 */
	public static byte[] readFlagFile(String _fileName) {
		// Returns null only when isFileValid fails. Otherwise it always returns a fixed 52-byte
		// array: at most 52 bytes are read, and any tail beyond the file's length stays zero.
		byte[] buffer = null;
		if (!isFileValid(_fileName)) {
			// invalid file: return null
		} else {
			buffer = new byte[52];
			
			try {
				FileInputStream fin = new FileInputStream(_fileName);
				int length = fin.available();
				if (length > 0) {
					fin.read(buffer);
				}
				fin.close();
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
		
		return buffer;
	}
	
	/**Write a flag file in data Dir
	 * @param _fileName path of file
	 * @param write_bytes array of bytes you want to write
	 * @return if success ture,otherwise false
	 */
	public static boolean writeFlagFile(String _fileName, byte[] write_bytes, 
			boolean _bReWrite) {
		boolean _bResult = false;
		
		if (createFile(_fileName, _bReWrite)) {
			try {
				// Opens in append mode. With _bReWrite false the bytes go after the existing
				// content; with true, createFile has already emptied the file.
				FileOutputStream fout = new FileOutputStream(_fileName, true);
				fout.write(write_bytes);
				fout.close();
				
				_bResult = true;
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
		
		return _bResult;
	}
	
	/**Read a  file in data Dir
	 * @param _fileName name of file
	 * @return the file's contents. if can't read file,
	 * return ""
	 */
	public static String readFile(String _fileName) {
		String res = "";
		
		try {
			FileInputStream fin = new FileInputStream(new File(_fileName));
			// available() is used as the whole file length, and a single read fills the buffer. A
			// missing file leaves the result "".
			int length = fin.available();
			byte [] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		
		return res;
	}
	
	/**Write a  file in data Dir
	 * @param _fileName name of file
	 * @param write_str contents you want to write
	 * @return if success ture,otherwise false
	 */
	public static boolean writeFile(String _fileName, String write_str) {
		boolean _bResult = false;
		
		if (createFile(_fileName, true)) {
			try {
				FileOutputStream fout = new FileOutputStream(_fileName);
				byte [] bytes = write_str.getBytes();
				fout.write(bytes);
				fout.close();
				
				_bResult = true;
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
		
		return _bResult;
	}
	
	/**Read a file in SD Card
	 * @param _fileName name of file
	 * @return the file's contents. if can't read file,
	 * return null
	 */
	public static String readFileInSD(String _fileName) {
		String res = null;
		if (!isFileValid(_fileName)) {
			// invalid file: return null
		} else {
			// Null means the path failed validation. "" means it passed but reading threw.
			res = "";
			
			try {
				FileInputStream fin = new FileInputStream(_fileName);
				int length = fin.available();
				byte [] buffer = new byte[length];
				fin.read(buffer);
				res = EncodingUtils.getString(buffer, "UTF-8");
				fin.close();
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
		
		return res;
	}
	
	/**Write a file in SD Card
	 * @param _fileName path of file you want to write
	 * @param write_str contents you want to write
	 * @param _bReWrite whether rewrite the file if exist
	 * @return if success ture,otherwise false
	 */
	public static boolean writeFileInSD(String _fileName, String write_str, 
			boolean _bReWrite) {
		boolean _bResult = false;
		
		if (createFile(_fileName, _bReWrite)) {
			try {
				// Not in append mode, so existing content is replaced even when _bReWrite is
				// false. _bReWrite only decides whether createFile deletes the file first.
				FileOutputStream fout = new FileOutputStream(_fileName);
				byte [] bytes = write_str.getBytes();
				fout.write(bytes);
				fout.close();
				
				_bResult = true;
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
		
		return _bResult;
	}
	
	/**append content to file in SD Card
	 * @param _fileName name of file
	 * @param write_str content you want to write
	 */
	public static void appendDataInSD(String _fileName, String write_str) {
		try {
			// Mode "rw" creates the file if it is absent. Seeking to the current length makes the
			// write an append.
			RandomAccessFile  randomFile = new RandomAccessFile(_fileName, "rw");
			
			long fileLength = randomFile.length();
			randomFile.seek(fileLength);
			randomFile.write(write_str.getBytes());
			
			randomFile.close();
		} catch(IOException e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}
	
	/**Read a file in data Dir
	 * @param _activity current activity
	 * @param fileName name of file
	 * @return the file's contents. if can't read file,
	 * return ""
	 */
	public static String readFileInData(Activity _activity, String fileName) {
		String res = "";
		
		try {
			// Resolves fileName in the app's private files directory, not as a path.
			FileInputStream fin = _activity.openFileInput(fileName);
			int length = fin.available();
			byte [] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return res;
	}
	
	/**Write a file in data Dir
	 * @param _context Context
	 * @param fileName path of file
	 * @param writestr content you want to write
	 */
	public static void writeFileInData(Context _context, String fileName, 
			String writestr) {
		try {
			// MODE_PRIVATE truncates any existing file of that name and keeps it private to the
			// app.
			FileOutputStream fout = _context.openFileOutput(fileName, Context.MODE_PRIVATE);
			byte [] bytes = writestr.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}
	
	/**Copy file from data Dir to SD Card
	 * @param _activity Activity
	 * @return if success ture,otherwise false
	 */
	public static boolean copyFileFromDataToSD(Activity _activity, String _srcFile, String _desFile, 
			boolean _rewrite) {
		MyLogger.d(DEBUG, TAG, "copyFile from " + _srcFile + " to " + _desFile + ", rewrite=" + _rewrite);
		boolean _bResult = true;
		
		String _srcPath = (TextUtils.isEmpty(_srcFile) || _srcFile.indexOf(File.separatorChar) >= 0)
				? _srcFile : _activity.getFileStreamPath(_srcFile).getAbsolutePath();
		if (!isFileValid(_srcPath) || !createFile(_desFile, _rewrite)) {
			_bResult = false;
		} else {
			try {
				FileInputStream fosfrom = new FileInputStream(_srcPath);
				FileOutputStream fosto = new FileOutputStream(_desFile);
				byte bt[] = new byte[1024];
				int c;
				// Copies in 1024-byte chunks until read returns a non-positive count.
				while ((c = fosfrom.read(bt)) > 0) {
					fosto.write(bt, 0, c);
				}
				fosfrom.close();
				fosto.close();
			} catch (Exception e) {
				_bResult = false;
				Log.e("readfile", e.getMessage());
			}
			
			if (_bResult && isFileExist(_desFile)) {
				MyLogger.d(DEBUG, TAG, "copyFile::success");
			} else {
				_bResult = false;
				MyLogger.e(true, TAG, "copyFile::fail");
			}
		}
		
		return _bResult;
	}
	
	/**Copy file from source file to destination file
	 * @param _srcFile
	 * @param _desFile(can't be dir,only file)
	 * @param _rewrite if file exist, is rewrite.
	 * @return if success ture,otherwise false
	 */
	public static boolean copyFileFromSDToSD(String _srcFile, String _desFile, 
			boolean _rewrite) {
		MyLogger.d(DEBUG, TAG, "copyFile from " + _srcFile + " to " + _desFile + ", rewrite=" + _rewrite);
		boolean _bResult = true;
		
		if (!isFileValid(_srcFile) || !createFile(_desFile, _rewrite)) {
			_bResult = false;
		} else {            
			try {
				FileInputStream fosfrom = new FileInputStream(_srcFile);
				FileOutputStream fosto = new FileOutputStream(_desFile);
				byte bt[] = new byte[1024];
				int c;
				while ((c = fosfrom.read(bt)) > 0) {
					fosto.write(bt, 0, c);
				}
				fosfrom.close();
				fosto.close();
			} catch (Exception e) {
				_bResult = false;
				MyLogger.e(true, "readfile", e.getMessage());
			}
			
			if (_bResult && isFileExist(_desFile)) {
				MyLogger.d(DEBUG, TAG, "copyFile::success");
			} else {
				_bResult = false;
				MyLogger.e(true, TAG, "copyFile::fail");
			}
		}
		
		return _bResult;
	}
	
	/**
	 * Copy file
	 * @param _srcFile source file path and name.
	 * @param _desFile destination file path and name.
	 * @param _rewrite if file exist, is rewrite.
	 * @return if success ture,otherwise false
	 */
	public static boolean copyFile (String _srcFile, String _desFile, boolean _rewrite) {
		boolean _bResult = true;
		
		if (!isFileValid(_srcFile) || !createFile(_desFile, _rewrite)) {
			_bResult = false;
		} else {
			File _fromFile = new File(_srcFile);
			File _toFile = new File(_desFile);
			
			try {
				FileInputStream fosfrom = new FileInputStream(_fromFile);
				FileOutputStream fosto = new FileOutputStream(_toFile);
				byte bt[] = new byte[1024];
				int c;
				while ((c = fosfrom.read(bt)) > 0) {
					fosto.write(bt, 0, c);
				}
				fosfrom.close();
				fosto.close();
			} catch (Exception e) {
				_bResult = false;
				MyLogger.e(true, "readfile", e.getMessage());
			}
			
			if (_bResult && isFileExist(_desFile)) {
				MyLogger.d(DEBUG, TAG, "copyFile::success");
			} else {
				_bResult = false;
				MyLogger.e(true, TAG, "copyFile::fail");
			}
		}
		
		return _bResult;
	}
	
	/**Whether file is valid,include isFileExist,isFile,isFileCanRead
	 * @param _fileName source or dir
	 * @return if success ture,otherwise false
	 */
	public static boolean isFileValid(String _fileName) {
		// An empty or null name skips every check and is reported as valid.
		boolean _bFileValid = true;
		
		if (!TextUtils.isEmpty(_fileName)) {
			if (!isFileExist(_fileName)) {
				_bFileValid = false;
			} else if (!isFile(_fileName)) {
				_bFileValid = false;
			} else if (!isFileCanRead(_fileName)) {
				_bFileValid = false;
			}
		}
		return _bFileValid;
	}
	
	/**Whether the file is exist
	 * @param _fileName source or dir
	 * @return if success ture,otherwise false
	 */
	public static boolean isFileExist(String _fileName) {
		// Like the other checks, an empty or null name yields true.
		boolean _bFileExist = true;
		
		if (!TextUtils.isEmpty(_fileName)) {
			File _file = new File(_fileName);
			if (!_file.exists()) {
				MyLogger.d(DEBUG, TAG, _fileName + " doesn't exist");
				_bFileExist = false;
			}
		}
		return _bFileExist;
	}
	
	/**Whether the file is file
	 * @param _fileName source or dir
	 * @return if success ture,otherwise false
	 */
	public static boolean isFile(String _fileName) {
		boolean _bFile = true;
		
		if (!TextUtils.isEmpty(_fileName)) {
			File _file = new File(_fileName);
			if (!_file.isFile()) {
				MyLogger.d(DEBUG, TAG, _fileName + " isn't a file");
				_bFile = false;
			}
		}
		return _bFile;
	}
	
	/**Whether the file can be read
	 * @param _fileName source or dir
	 * @return if can be read true,otherwise false
	 */
	public static boolean isFileCanRead(String _fileName) {
		boolean _bFileCanRead = true;
		
		if (!TextUtils.isEmpty(_fileName)) {
			File _file = new File(_fileName);
			if (!_file.canRead()) {
				MyLogger.d(DEBUG, TAG, _fileName + " can not read");
				_bFileCanRead = false;
			}
		}
		return _bFileCanRead;
	}
	
	/**
	 * download network resources and save it with @param saveName to sd-card
	 * @param url network resources url
	 * @param saveName save name for the file in sd-card
	 * @return if download success and save to sd-card,return true,otherwise false
	 */
	public static boolean downloadFile(String url,String saveName){
		try {
			InputStream inputStream = MyHttpUtils.getStreamFromURL(url);
			// Checked after the stream is opened. The destination is recreated empty before
			// writing.
			if (inputStream!=null&&!TextUtils.isEmpty(saveName)&&MyFileHelper.createFile(saveName,true)) {
				FileOutputStream fos = new FileOutputStream(saveName);
				byte[] buffer = new byte[1024];
				int len = 0;
				while((len = inputStream.read(buffer)) != -1){
					fos.write(buffer, 0, len);
				}
				inputStream.close();
				fos.close();
				return true;
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return false;
	}
	
}
