package com.adventnet.netflow.waas;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds a keystore and a truststore for each router by running keytool, and can point the
 * JVM-wide truststore property at the result.
 */
public class WAASTrustManager 
{
	/**
	 * Logger variable used for logging.
	 */
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow.waas");

	/**
	 * Variable specific for TrustManager.
	 */
	private static WAASTrustManager waasTrustManager = null;

	private static String osName = null;

	private String cm_cert      = "";

	private String ks_path      = "";

	private String ts_path      = "";
	
	private static String hostName = "";

	private ArrayList<String> kscmds = new ArrayList<String>();

	private ArrayList<String> tscmds = new ArrayList<String>();

	static{
		try{
			// This host name becomes the CN of the generated key. If the lookup fails it stays
			// empty and the CN is written with no value.
			hostName = InetAddress.getLocalHost().getHostName();
		}catch(Exception ex){}
	}	

	/**
	 * Instantiates the instance if not created.
	 * @return WAASTrustManager
	 */
	public static WAASTrustManager getInstance(){
		// Lazy single instance. osName is read only when the first instance is created.
		if (waasTrustManager == null){
			waasTrustManager = new WAASTrustManager();

			osName = System.getProperty("os.name");
		}

		return waasTrustManager;
	}	

	/** 
	 * Checks for the Central Manager certificate and creates the keystore and truststore if they are not present.
	 * @param String routerIP.
	 * @throws  Exception
	 */
	public void checkForWAASCMCertificate(String routerIP) throws Exception
	{
		routerIP = routerIP.replace(".","");

		// the path of the Central Manager certificate file.
		cm_cert = System.getProperty("server.home") + File.separator+"conf"+File.separator+"netflow"+File.separator+"waas"+File.separator+routerIP+File.separator+"waas.cer";

		try
		{
			File cmcertFile = new File(cm_cert);

			// A certificate file that is missing or cannot be parsed ends the method here. The
			// catch below only prints the error, so the caller never sees an exception.
			if(!checkForCert(cmcertFile)){
				throw new IOException("No CM Cert file present");
			}

			nfLogger.log(Level.INFO, "Going to create truststore and keystore");

			// the paths of the keystore files to be created.
			ks_path = System.getProperty("server.home") + File.separator+"conf"+File.separator+"netflow"+File.separator+"waas"+File.separator+routerIP+File.separator+"waas.keystore";

			ts_path = System.getProperty("server.home") + File.separator+"conf"+File.separator+"netflow"+File.separator+"waas"+File.separator+routerIP+File.separator+"waas.truststore";

			// start fresh command lists so earlier calls do not leak into this one.
			kscmds.clear();
			tscmds.clear();

			// Exactly one executable goes first in each list. Any OS name without "windows" (in
			// any case) takes the second branch.
			if (osName.toLowerCase().indexOf("windows") != -1){

				kscmds.add(FileConstants.NFA_WAAS_KEYTOOL_EXE); //cmd

				tscmds.add(FileConstants.NFA_WAAS_KEYTOOL_EXE); //cmd
			}
			else if (osName.toLowerCase().indexOf("windows") == -1){

				kscmds.add(FileConstants.NFA_WAAS_KEYTOOL_BIN); //cmd

				tscmds.add(FileConstants.NFA_WAAS_KEYTOOL_BIN); //cmd
			}

			// Each value must directly follow its flag. Validity is in days, so 3000 is about 8.2
			// years.
			kscmds.add("-genkey");
			kscmds.add("-alias");
			kscmds.add("ServerKey");
			kscmds.add("-keyalg");
			kscmds.add("RSA");
			kscmds.add("-dname");
			kscmds.add("CN="+hostName);
			kscmds.add("-validity");
			kscmds.add("3000");
			kscmds.add("-keypass");
			kscmds.add("passwd");
			kscmds.add("-keystore");
			kscmds.add(ks_path);
			kscmds.add("-storepass");
			kscmds.add("passwd");

			tscmds.add("-import");
			tscmds.add("-alias");
			tscmds.add("CentralSSL");
			tscmds.add("-file");
			tscmds.add(cm_cert);
			tscmds.add("-keystore");
			tscmds.add(ts_path);
			tscmds.add("-storepass");
			tscmds.add("passwd");
			tscmds.add("-keypass");
			tscmds.add("passwd");
			tscmds.add("-noprompt");

			// if the keystore file does not exists, it is created.
			if(!new File(ks_path).exists())
			{
				createCMStore(true);
			}
			// if the truststore file does not exists, it is created.
			if(!new File(ts_path).exists())
			{
				createCMStore(false);
			}
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
	}	

	/**
	 * To create the keystore or the truststore files for WAAS Central Manager.
	 * @param boolean isKeyStore which checks if the store created is keystore or otherwise.
	 */

	private void createCMStore(boolean isKeyStore)
	{
		// Waits for keytool to finish but does not check its exit code. A failure shows only as a
		// store file that was never created.
		try
		{
			//create the command for the function to be executed.
			ProcessBuilder pb = new ProcessBuilder(isKeyStore? kscmds : tscmds);

			//run the key/trust store cmd
			Process ksexec = pb.start();

			ksexec.waitFor(); //blocks
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
	}

	/**
	 * To set the truststore path as a system property, if the truststore file exists.
	 */
	public void setTrustStoreInCall()
	{
		// ts_path is set only by checkForWAASCMCertificate. The properties change only if that file
		// exists, and they apply to the whole JVM. Without the password the certificate in a
		// PKCS12 store (keytool's default) cannot be read.
		if(new File(ts_path).exists())
		{
			System.setProperty("javax.net.ssl.trustStore", ts_path);
			System.setProperty("javax.net.ssl.trustStorePassword", "passwd");
		}
	}

	/**
	 * To check if the certifcate file exists in the file path in the file system, if found returns true. Else returns false. 
	 * @param File cmcertFile
	 * @return boolean
	 */
	public boolean checkForCert(File cmcertFile)
	{
		FileInputStream fr = null;

		try
		{
			// The file counts only if it parses as an X.509 certificate. A parse error is logged
			// and returns false.
			if (cmcertFile.exists()) 
			{
				fr = new FileInputStream(cmcertFile);

				X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(fr);

				String sN = c.getSigAlgName();

				nfLogger.log(Level.INFO, "Name obtained from certificate file is : "+sN);

				return true;
			}

			return false;
		} 
		catch(Exception ee) 
		{
			nfLogger.log(Level.INFO, "exception while checking certificate file : "+ee.getMessage());

			return false;
		}
		finally
		{
			try
			{
				if(fr != null)
				{
					fr.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
