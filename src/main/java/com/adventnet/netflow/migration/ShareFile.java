/*
 * Pulls configuration files and data directories from an SMB share into a local tree, using jcifs
 * with NTLM credentials. The constructor turns the local path's backslashes into slashes, stores
 * it as dir2 and creates dir, which is NFAFiles/DataMigration/netflow beneath it.
 * checkNetworkShareConnection builds the credentials and normalises the share URL. preProcess
 * copies fixed configuration files into dir, and postProcess copies whole directories into dir2
 * plus one file into dir. An empty user name means the share is opened without credentials. Any
 * copy error other than a missing file shows a message and ends the process.
 */
package com.adventnet.netflow.migration;

import com.adventnet.tools.update.installer.ConsoleOut;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class ShareFile {
	public String dir = null;
	public String dir2 = null;
	/**
	 * Set by checkNetworkShareConnection; dirCopy and fileCopy build their own copy whenever
	 * userName is non-empty.
	 */
	public NtlmPasswordAuthentication auth;
	public String userName = null;
	public String domainName = null;
	public String password = null;
	public  String url = null;
	private static final Logger LOG = Logger.getLogger(StatusLogger.class.getName());

	public ShareFile(String domainName, String userName,String password ,String url, String opmPath) {
		this.domainName = domainName;
		this.userName = userName;
		this.password = password;
		this.url = url;
		// For example, C:\App becomes C:/App, so dir is C:/App/NFAFiles/DataMigration/netflow.
		opmPath = opmPath.replace('\\', '/');
		dir2 = opmPath;		
		dir = dir2+"/NFAFiles/DataMigration/netflow";
		File directory = new File(dir);
		// mkdirs also creates any missing parent directories; its result is not checked.
		if (!directory.exists()) {
			directory.mkdirs();
		}		
	}

	//checks whether the shared URL can be read
	public String checkNetworkShareConnection() {
		LOG.log(Level.INFO,"Checking Shared URL Connection");
		try {
			//authentication
			auth = new NtlmPasswordAuthentication(domainName, userName, password);
			url = url.replace('\\', '/');
			url = url.endsWith("/") ? url : url + "/";
			LOG.log(Level.INFO, "url = "+url+"\t auth = "+auth+"userName = "+userName);
			SmbFile smFile;
			// A null userName throws here, and the catch reports it as "failed".
			if (!userName.isEmpty()) {
				smFile = new SmbFile(url, auth);
			} else {
				smFile = new SmbFile(url);
			}
			// The result is the string "success" or "failed", not a boolean; every exception also
			// yields "failed".
			if (!smFile.canRead()) {
				return "failed";
			} else {
				return "success";
			}
		} catch (Exception e) {
			LOG.log(Level.INFO, e.toString());
			return "failed";
		}
		
	}
	
	//normalizes the shared URL (\ to /) and copies the configuration files into dir
	public void preProcess() {
		// Each remote file is written into dir under a fixed local name, and a file missing on the
		// share is skipped silently.
		url = url.endsWith("/") ? url : url + "/";
		url = url.replace('\\', '/');		
		String nfaFiles = url+"html/About.properties";
		fileCopy(nfaFiles, auth, "About.properties",dir);

		nfaFiles = url+"conf/database_params.conf";
		fileCopy(nfaFiles, auth, "database_params.conf",dir);

		nfaFiles = url+"conf/netflow/nfa.properties";
		fileCopy(nfaFiles, auth, "nfa.properties",dir);
		
		nfaFiles = url+"conf/server.xml";
        fileCopy(nfaFiles,auth,"server.xml",dir);
        
		nfaFiles = url+"conf/customer-config.xml";
		fileCopy(nfaFiles,auth,"customer-config.xml",dir);
		
	}

	public void postProcess() {
		url = url.endsWith("/") ? url : url + "/";
		url = url.replace('\\', '/');
		// The directories land under dir2 with their share-relative names, while waas.properties
		// goes to dir/conf/netflow.
		String nfaFiles = url+"data/";
		dirCopy(nfaFiles, auth, "data");

		nfaFiles = url+"reports/";
		dirCopy(nfaFiles, auth, "reports");

		nfaFiles = url+"TmpAggData/";
		dirCopy(nfaFiles, auth, "TmpAggData");
		
		nfaFiles = url+"waas/";
		dirCopy(nfaFiles, auth, "waas");
		
		nfaFiles = url+"conf/netflow/waas.properties";
		fileCopy(nfaFiles,auth,"conf/netflow/waas.properties",dir);
	}
	
//	recursively copies the shared directory at url into dir2/dirname
	private void dirCopy(String url, NtlmPasswordAuthentication auth,
			String dirname) {
		LOG.log(Level.INFO, "Dir copy \n url = "+url+"\ndirName = "+dirname);
		try {
			if(userName != null && !userName.isEmpty()) {
				auth = new NtlmPasswordAuthentication(domainName, userName,
					password);
			}
			SmbFile smFile;
			if(userName != null && !userName.isEmpty()) {
				smFile = new SmbFile(url, auth);
			} else {
				smFile = new SmbFile(url);
			}
			if (smFile.exists()) {
				SmbFile[] smbFiles = smFile.listFiles();
				File copyFile = new File(dir2+"/"+dirname);
				// mkdirs also returns false when the directory already exists or cannot be made,
				// and both cases are logged as "directory exists".
				boolean isExists = copyFile.mkdirs();
				if(isExists) {
					LOG.log(Level.INFO, "directory does not exist so creating one");
				} else {
					LOG.log(Level.INFO, "directory exists");
				}						
				for (int count = 0; count < smbFiles.length; count++) {
					SmbFile file = smbFiles[count];
					if (file.isDirectory()) {
						LOG.log(Level.INFO, "file.getPath = "+file.getPath()+"\n dirName = "+file.getName());
						// Each subdirectory's name is appended to dirname, so the local tree
						// mirrors the share's nesting.
						dirCopy(file.getPath(), auth, dirname + "/"+ file.getName());
					} else {
						LOG.log(Level.INFO, "file.getPath = "+file.getPath()+"\n dirName = "+file.getName());
						fileCopy(file.getPath(), auth, dirname+"/"+file.getName(),dir2);
					}
				}
			}
		} catch (Exception e) {
			// An exception ends only this directory's walk; the caller's loop carries on with the
			// next entry.
			LOG.log(Level.INFO, e.toString());
		}		
	}


	private void fileCopy(String url, NtlmPasswordAuthentication auth,
			String fileName,String dirName) {
		FileOutputStream fileOut = null;
		try {
			if(userName != null && !userName.isEmpty()) {
				auth = new NtlmPasswordAuthentication(domainName, userName,
					password);
			}
			LOG.log(Level.INFO, "fileCopy \n url == "+url+"\n fileName "+fileName);
			SmbFile smFile;
			if(userName != null && !userName.isEmpty()) {
				smFile = new SmbFile(url, auth);
			} else {
				smFile = new SmbFile(url);
			}
			LOG.log(Level.INFO, "smbFile "+ smFile);
			if (smFile.exists()) {
				File file = new File(dirName+"/"+ fileName);
				// Parent directories are created so names with subpaths, such as
				// conf/netflow/waas.properties, can be written.
				file.getParentFile().mkdirs();
				SmbFileInputStream smFileIn = new SmbFileInputStream(smFile);
				byte[] byteArr = new byte[8192];
				fileOut = new FileOutputStream(file);
				long len;
				// Reads 8 KB chunks until read returns -1 at end of stream; a return of 0 also
				// ends the loop.
				while ((len = smFileIn.read(byteArr, 0, byteArr.length)) > 0) {
					fileOut.write(byteArr, 0, (int) len);
					fileOut.flush();
				}
				fileOut.close();
				smFileIn.close();
			}
		} catch (FileNotFoundException fileExe) {
			LOG.log(Level.INFO, fileExe.toString());
		} catch (Exception e) {	
			LOG.log(Level.INFO, e.toString());
			// The console flag chooses between a dialog and console output before the process
			// exits with status 0.
			if(!NFAOPMDataIntegration.console) {
				JOptionPane.showMessageDialog(null, "Please enter correct Domain Name,User Name,Password and URL and try again");
			} else {				
				ConsoleOut.println("Please enter correct Domain Name,User Name,Password and URL and try again");
			}
			System.exit(0);
		} finally {
			if(fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {					
					e.printStackTrace();
				}
			}
		}
	}
}
