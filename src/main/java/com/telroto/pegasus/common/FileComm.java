package com.telroto.pegasus.common;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FileComm {
	private static final String TAG = "FileComm";
	
	public boolean CheckFile(String folderRoot, String filename)
	{
		boolean bretval;
		File[] flist = null;

		bretval = false;
		
		try {
			File pdir = new File( folderRoot );
			// listFiles returns null when the path is missing or not a directory. The resulting
			// NullPointerException is caught and logged, and false is returned.
			flist = pdir.listFiles();
			
			int i = 0;
			if(flist.length != 0) {
				for (i = 0; i < flist.length; i++) {
					if (flist[i].getName().equals(filename)) {
						bretval = true;
						break;
					}
				}
			}
		} catch( Exception e ) {
			Log.e(TAG, e.toString());
		}
		
		return bretval;
	}
	
	public static boolean DeleteFile(String szFile)
	{
		boolean bretval = false;

		try {
			File dfile = new File(szFile);
			if (dfile.exists() == true) {
				// true means the file existed and was removed.
				bretval = dfile.delete();
			}
		} 	catch( Exception e ) {
			Log.e(TAG, e.toString());
		}

		return bretval;
	}
	
	public boolean CreateDir(String szDir_root)
	{
		File file = new File(szDir_root);
		
		// mkdirs also creates any missing parents. It returns false when the directory already
		// exists.
		boolean bretval = file.mkdirs();
		 
		if( !bretval)
		{
			System.out.println("CReate dir Error");
		}
		
		return bretval;
	}
	
	public boolean DeleteDir( String szDir_root )
	{
		boolean bretval = 	szDir_root.equals(null);
		bretval = false;
		if( bretval ) {
			System.out.println("DeleteDir Parameter Error");
		}
		else 
		{
			try {
				File ddir = new File( szDir_root );
				if( !ddir.isDirectory() )
				{
					System.out.println("FIleComm::DeleteDir - can not find the " + szDir_root);
				}
				else
				{
					// Only plain files are removed; the directory is then deleted, which succeeds
					// only once it is empty.
					File[] flist = ddir.listFiles();
					for (int i = 0; i < flist.length; i++) {
						if (flist[i].isFile() == true) {
							// 파일인 경우
							flist[i].delete();
						}
					}
					// true is returned only when the directory itself was removed.
					bretval = ddir.delete();
				}
			} catch( Exception e ) {
				Log.e(TAG, e.toString());
			}
		}
		
		return bretval;
	}
	
	public boolean CheckDir( String d)
	{
		File pdir = new File(d);
		
		return pdir.isDirectory();
	}
	
	public static boolean copyFile(File src, File dst)
	{
		boolean bret = false;

		try (FileInputStream inStream = new FileInputStream(src);
			 FileOutputStream outStream = new FileOutputStream(dst)) {
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			
			// A single transferTo is treated as the whole copy.
			inChannel.transferTo(0, inChannel.size(), outChannel);
			
			
			outStream.flush();
			FileDescriptor outFD = outStream.getFD();
			// sync forces the copy to storage before the streams close. If an exception is thrown
			// first, the streams are closed and false is returned.
			outFD.sync();
			
			
			outChannel.close();
			inChannel.close();
			outStream.close();
			inStream.close();
			
			bret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bret;
	}
	
	public static boolean copyFile(String szsrc, String szdst)
	{
		boolean bret = false;
		File src = new File( szsrc );
		File dst = new File( szdst );

		try (FileInputStream inStream = new FileInputStream(src);
			 FileOutputStream outStream = new FileOutputStream(dst)) {
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			
			inChannel.transferTo(0, inChannel.size(), outChannel);
			
			
			outStream.flush();
			FileDescriptor outFD = outStream.getFD();
			outFD.sync();
			
			
			outChannel.close();
			inChannel.close();
			outStream.close();
			inStream.close();
			
			bret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bret;
	}
	
	public void setDirEmpty(String dirName)
	{
		File dir = new File(dirName);
		// Children are listed before the existence check. For a missing directory, or one that
		// cannot be listed, this returns null, which the loop never reaches.
		File[] childFileList = dir.listFiles();


		if( dir.exists() && childFileList != null ){
			for(File childFile : childFileList)
			{
				if(childFile.isDirectory()){
					// Subdirectories are emptied depth-first, so each one can then be removed as
					// an empty directory.
					setDirEmpty(childFile.getAbsolutePath());  //하위 디렉토리
				}
				else{
					childFile.delete();    //하위 파일
				}
			}
			dir.delete();  //root 삭제
		}
	}
}
