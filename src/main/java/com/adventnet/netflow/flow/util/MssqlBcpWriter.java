/*
 * Builds and monitors SQL Server bcp command runs for bulk copying between files and tables.
 * getProcessBuilderForBCP assembles the argument list from the connection settings in NFADBDetails
 * and NetFlowUtil. It returns a ProcessBuilder set to the bin directory without starting it. The
 * caller starts the process and passes it to printProcess, which drains its output and error
 * streams on background threads, logs them and turns them into bcp status messages.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.netflow.dbutils.NFADBDetails;
import com.adventnet.netflow.help.HelpUtil;
import com.adventnet.nms.util.FileConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class MssqlBcpWriter {

    private static MssqlBcpWriter mssqlBcpWriter = null;
    private static Logger bcpLogger = Logger.getLogger("com.adventnet.netflow.bcp");
    
    private MssqlBcpWriter() {
        
    }
    
    /**
     * Checks without locking once the instance exists; only the first creation synchronizes on the
     * class.
     */
    public static MssqlBcpWriter getInstance() {
      if (mssqlBcpWriter != null) { 
        return mssqlBcpWriter;
      }
      synchronized (MssqlBcpWriter.class) {
        if (mssqlBcpWriter == null) { 
          mssqlBcpWriter = new MssqlBcpWriter();
        }
      }
      return mssqlBcpWriter;
    }
    
    /**
     * Both streams are read concurrently, which keeps the child from blocking on a full output
     * pipe; this method returns at once without waiting for the process.
     */
    public void printProcess(Process bcpWriteProcess) {
        try {
            printProcessWithCheck(bcpWriteProcess.getInputStream());
            printProcessWithCheck(bcpWriteProcess.getErrorStream());
        } catch(Exception e) {
            e.printStackTrace();
            HelpUtil.getInstance().addErrorMessageToBcp(e.getMessage());
        }
    }
    
    private void printProcessWithCheck (final InputStream inputStream) throws Exception {
      new Thread(){
          public void run() {
              BufferedReader in = null;
              StringBuilder sb = new StringBuilder();
              String line = null;
              try {
                  in = new BufferedReader(new InputStreamReader(inputStream));
                  // The whole stream is collected first, so it is logged and classified once, when
                  // the process closes it.
                  while ((line = in.readLine()) != null) {
                      sb.append(line).append("\n");
                  }
                  line = sb.toString();
                  bcpLogger.info(line);
                  // Output mentioning "rows copied" counts as success and hides an active
                  // NFA_Bcp_Down message. Other text containing "Error" is reported as a bcp
                  // error, and anything else is passed to a non-English error check.
                  if (!line.contains("rows copied")) {
                      if (line.contains("Error")) {
                          HelpUtil.getInstance().addErrorMessageToBcp(line);
                      } else {
                          HelpUtil.getInstance().checkErrorMessageInNonEnglish(line);
                      }
                  } else {
                      if (MessageProvider.getInstance().getStatusForAction("NFA_Bcp_Down")) {
                          MessageProvider.getInstance().hideMessageForAction("NFA_Bcp_Down");
                      }
                  }
              } catch (Exception ioex) {
                  ioex.printStackTrace();
              } finally {
                  if (in != null) {
                      try {
                          in.close();
                      } catch (Exception ex) {
                      }
                  }
              }
          }
      }.start();
    }

    public ProcessBuilder getProcessBuilderForBCP(String filePath, String tableName, String fieldTerm, String lineTerm, String fmtFile, String errorLog, boolean isOutQuey, boolean isKeepNull) throws Exception {        
        List<String> cmds = new ArrayList<String>();
        cmds.add(FileConstants.BCP_EXE);
        // The table is qualified as [database].dbo.[table].
        cmds.add("["+NetFlowUtil.dbName+"].dbo.[" + tableName + "]");
        cmds.add(isOutQuey ? "out" : "in"); // out exports the table to the file, in imports the file into it
        cmds.add(filePath);
        cmds.add("-S");
        // The server argument is the server name, with the instance name appended directly when
        // set, then a comma and the port; e.g. server db1 with no instance and port 1433 gives
        // db1,1433.
        cmds.add(NFADBDetails.serverName + (NFADBDetails.instanceName != null ? NFADBDetails.instanceName : "") + "," + NFADBDetails.dbPort);
        // Windows authentication uses -T; otherwise the user name and password are passed on the
        // command line.
        if (NFADBDetails.isWinAuthType)
            cmds.add("-T");
        else {
            cmds.add("-U");
            cmds.add(NFADBDetails.dbUsername);
            cmds.add("-P");
            cmds.add(NFADBDetails.dbPassword);
        }
        // A format file replaces the character-mode options; without one, fields default to comma
        // separated and rows to newline 0x0A.
        if (fmtFile != null) {
            cmds.add("-f");
            cmds.add(fmtFile);
        } else {
            cmds.add("-c"); // use the char data type
            cmds.add("-t");
            cmds.add(fieldTerm == null ? "," : fieldTerm);
            cmds.add("-r");
            cmds.add(lineTerm == null ? "0x0A" : lineTerm);
        }
        if (errorLog != null) {
            cmds.add("-e");
            cmds.add(errorLog);
        }
        // -k keeps empty columns as null instead of applying column defaults.
        if (isKeepNull) {
            cmds.add("-k");
        }
        ProcessBuilder pb = new ProcessBuilder(cmds);
        pb.directory(new File(FileConstants.BIN_DIR));
        return pb;
    }
}
