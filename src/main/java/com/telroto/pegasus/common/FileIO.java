/*
 * Keeps the names and count of the files in one root folder for subclasses. Init(root) clears the
 * state, runs subInit and then SetRoot. SetRoot calls CheckFolder, which creates a missing folder
 * and runs DefaultFileSetting, after which GetFileList refills the list and count. SetRoot then
 * runs firstFileNumCheck and, if the count is zero or less, DefaultFileSetting again. A new folder
 * that stays empty therefore gets that hook twice.
 */
package com.telroto.pegasus.common;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a base class for a folder of files. Subclasses override the empty hooks, such as Read,
 * DefaultFileSetting and firstFileNumCheck, which Init and SetRoot call.
 */
public class FileIO extends FileComm {

	protected List<String> m_FileList;
	protected String m_RootPath;
	protected int fileCount;

	String tagname = "FileIO";

	public FileIO() {
		m_FileList =  new ArrayList<String> ();
		fileCount = 0;
		m_FileList.clear();
		
		m_RootPath = "";
	}
	
	public void Init() {
		fileCount = 0;
		
		m_FileList.clear();
		
		m_RootPath = "";
	}
	
	public void subInit() {	}
	
	public void Init(String root) {
		Init();
		
		subInit();

		SetRoot( root );
	}
	
	public void Read(int Index) { }
	public void Read(String filename) { }
	public void ReadAll(){}
	public void Modify(int Index) { }
	public void Modify(String filename) { }
	public void DefaultFileSetting() { }
	public void firstFileNumCheck() { }
	
	public void SetRoot(String pathroot) {
		m_RootPath = pathroot;
		
		// CheckFolder may create the folder and run DefaultFileSetting before any files are
		// counted.
		fileCount = CheckFolder();
		
		firstFileNumCheck();
		
		if (fileCount <= 0)
			DefaultFileSetting();
	}
	
	private int CheckFolder() {
		int nret = 0;
		int bfirst;
		
		// An empty root does no disk work and returns 0, so SetRoot("") still ends in
		// DefaultFileSetting.
		if( m_RootPath.length() <= 0 )  return 0;
		
		bfirst = 0;
		if (!CheckDir( m_RootPath )) {
			bfirst = 1;
			// CreateDir uses mkdirs, which also makes missing parents. Its result is not checked.
			CreateDir( m_RootPath );
		}
		
		if (bfirst == 1)
			DefaultFileSetting();
		
		nret = GetFileList();
		
		return nret;
	}
	
	public int GetFileList() {
		int nret = 0;

		try {
			m_FileList.clear();
			File pdir = new File( m_RootPath );

			if( pdir.isDirectory() ) {
				// Each entry, subdirectories included, is counted by name only. If listing fails,
				// the error is logged and 0 is returned.
				File[] flist = pdir.listFiles();
				for ( int i = 0; i < flist.length; i++ ) {
					m_FileList.add(flist[i].getName());
					nret++;
				}
			}
		} catch( Exception e ) {
			Log.e(tagname, e.toString());
		}
		
		// The count is stored here too, so a direct call also refreshes fileCount.
		fileCount = nret;
		return nret;
	}
	
	public boolean DeleteRoot(){
		System.out.println("del Root : " + m_RootPath);
		// m_RootPath and m_FileList are left unchanged after the delete.
		return DeleteDir( m_RootPath );
	}
	
	public static boolean filecopy(String strSrcPath, String strTargetPath)
	{
		boolean bret = false;
		File src = new File( strSrcPath );
		File dst = new File( strTargetPath );

		// The target is created or truncated. Both streams close even when the copy throws, and
		// false is then returned.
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


}
