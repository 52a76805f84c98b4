/*
 * Runs a Swing wizard that gathers the settings for a NetFlow-to-OpManager data migration: where
 * the NetFlow installation is, how to reach it, and which data to move. Every screen is drawn on
 * one static frame: its content pane is cleared, absolutely positioned components are added, and a
 * single actionPerformed checks which button fired to validate input and build the next screen.
 * Answers are stored in public fields. The constructors show the first screen at once. getData
 * must be called afterwards; it blocks until the frame is hidden and then returns the fields as
 * one comma-separated string.
 */
package com.adventnet.netflow.migration;

import com.adventnet.tools.update.installer.ConsoleOut;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class InstallationCheck implements ActionListener {

	/**
	 * Static, so all instances share it; every screen method and the wait in getData work on it,
	 * and each new instance's constructor replaces it.
	 */
	private static JFrame frame;
	/**
	 * Monitor that the waiting thread in getData sleeps on and that the window listener notifies
	 * when the frame is hidden.
	 */
	private static Object lock = new Object();
	private JRadioButton rb1, rb2,rb3,rb4,rb5,rb6,rb7,rb8,rb9,rb10;
	private JButton bNext1,bNext2,bNext3,bNext4,bNext5, bBack1;
	private JLabel label,label2,label3,label4,label5;
	private JTextField t,t2,t3;
	private JPasswordField p;
	/**
	 * 1 means same machine, 2 manual copy, 3 shared folder, and 0 means nothing usable was picked;
	 * bNext1 sets it and later branches read it.
	 */
	public long machineLocation = 0;
	public String nfaLocation = null;
	public String nfaIPAddress = null;
	public String opmLocation = null;
	public String userName = null;
	public String domainName = null;
	public String password = null;
	public String url = null;
	public String ip = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
	public ShareFile sf;
	/**
	 * 1 means configuration, 2 configuration and aggregate, 3 configuration and raw, 4 all; it
	 * stays 0 until START MIGRATION succeeds.
	 */
	public long migrateData;
	
    private static final Logger LOG = Logger.getLogger(StatusLogger.class.getName());

    /**
     * opmLoc is the OpManager home under which the manual-copy and shared-folder options build
     * NFAFiles/DataMigration.
     */
    public InstallationCheck(String opmLoc) {
		frame=new JFrame();
		opmLocation = opmLoc;
		selectMachine();
	}
		
	public InstallationCheck() {
		frame=new JFrame();
		selectMachine();
	}

    /**
     * Builds the first screen; the Shared Folder and Manual Copy choices are only added to the
     * frame once "different Machine" is clicked.
     */
    public void selectMachine(){
    	JLabel j = new JLabel("NetFlow Data Migration");
    	j.setBounds(150,20,250,30);
    	label = new JLabel("Select Machine Location :");
    	label.setBounds(50,50,250,30); 
    	rb1=new JRadioButton("NetFlow and OpManager in same Machine");    
    	rb2=new JRadioButton("NetFlow and OpManager in different Machine");
    	rb1.setBounds(100,100,350,20);
    	rb2.setBounds(100,150,350,20);
    	rb3=new JRadioButton("Shared NetFlow Folder");
    	rb3.setBounds(150,200,450,20);
    	rb4=new JRadioButton("Manual Copy");    
    	rb4.setBounds(150,230,450,20);
    	final ButtonGroup group1 = new ButtonGroup();
    	ActionListener l1=new ActionListener(){    
    		public void actionPerformed(ActionEvent e){    
    			// Choosing "same Machine" clears any Shared/Manual choice, so bNext1 sees rb1
    			// alone.
    			if(rb1.isSelected()){
    				group1.clearSelection();
    			}
    			frame.repaint();
    		}    
    	};
        rb1.addActionListener(l1);
        ActionListener l2=new ActionListener(){    
    		public void actionPerformed(ActionEvent e){    
    			// group1 makes Shared Folder and Manual Copy mutually exclusive with each other,
    			// apart from the same/different pair in group2.
    			group1.add(rb3);
    			group1.add(rb4);
    			frame.add(rb3);
    			frame.add(rb4);
    			frame.repaint();
    		}    
    	};
        rb2.addActionListener(l2);
    	ButtonGroup group2 = new ButtonGroup(); 
    
    	group2.add(rb1);   group2.add(rb2);
    	bNext1=new JButton("Next");    
    	bNext1.setBounds(100,270,75,30);    
    	bNext1.addActionListener(this);    
    	frame.add(rb1);  frame.add(rb2); 
    	frame.add(bNext1);
    	frame.add(label);
    	frame.add(j);
    	// A null layout is needed for the setBounds coordinates above to take effect.
    	frame.setLayout(null);    
    	frame.setSize(500,400);    
    	frame.setVisible(true);
    }
	
    @Override
    public void actionPerformed(ActionEvent e){
    	if(e.getSource()==bNext1){
    		// rb1 is tested first; picking "different Machine" without a sub-option leaves
    		// machineLocation at 0 and shows a prompt.
    		if(rb1.isSelected()){
    			machineLocation = 1;
    		} else if(rb4.isSelected()){
    			machineLocation = 2; 
    		} else if(rb3.isSelected()){
    			machineLocation = 3;
    		} else {
    			machineLocation = 0;
    			JOptionPane.showMessageDialog(null,"Select an option");
    		}
    		if(machineLocation == 1){
    			frame.getContentPane().removeAll();
    			frame.revalidate();
    			frame.repaint();
    			setNFAPath();
    		} else if(machineLocation == 2){
	    		// For a manual copy the files must already sit under the OpManager home, e.g.
	    		// /opt/OpManager/NFAFiles/DataMigration/netflow/About.properties.
	    		nfaLocation = opmLocation+ File.separator +"NFAFiles"+File.separator+"DataMigration";
	    		File file = new File(nfaLocation+File.separator+"netflow"+File.separator+"About.properties");
			
	    		if(!file.exists()){
	    			JOptionPane.showMessageDialog(null,"Please copy the required files to <OPM Home>/NFAFiles/DataMigration/netflow folder");
	    			frame.getContentPane().removeAll();
	    			frame.revalidate();
	    			frame.repaint();
	    			// When the marker file is missing, the path is cleared and the first screen is
	    			// rebuilt so the user can choose again.
	    			nfaLocation = "";
	    			selectMachine();
	    		} else {
	    			frame.getContentPane().removeAll();
	    			frame.revalidate();
	    			frame.repaint();
	    			selectNFAIPAddress();
	    		}
    		} else if(machineLocation == 3){
    			frame.getContentPane().removeAll();
    			frame.revalidate();
    			frame.repaint();
    			setNFAShareMachineCredential();
    		}
    	}
    	if(e.getSource()==bNext2){
    		LOG.log(Level.INFO,"validating path");
    		// The raw text is stored, while only the trimmed text is tested for emptiness.
    		nfaLocation = t.getText();
    		LOG.log(Level.INFO,"nfaLocation = "+nfaLocation);
    		if(t.getText().trim().isEmpty()){
        		JOptionPane.showMessageDialog(null,"Enter NFAHOME path1");
        	}else {  
        		LOG.log(Level.INFO,"inside else .. checking file location");
        		File file = null;
        		if(machineLocation == 1){
          		   // The NetFlow home counts as valid when html/About.properties exists under it.
          		   file = new File(nfaLocation + File.separator + "html"+ File.separator + "About.properties" );
          		} 
          	  if (!file.exists()) {
              		JOptionPane.showMessageDialog(null,"Enter correct NFAHOME path");
              		frame.revalidate();
              		frame.repaint();
              		nfaLocation = "";
            	 } else{
              			LOG.log(Level.INFO,"folder exists");
              			if(machineLocation == 1){
              				frame.getContentPane().removeAll();
              				frame.revalidate();
              				frame.repaint();
              				selectDataType();
              			}
        		 }  
        	}
       } if(e.getSource() == bNext3){
    	      // t here is the text field that selectNFAIPAddress created.
    	      nfaIPAddress = t.getText();
    	      if("".equals(nfaIPAddress)){
    	    	  JOptionPane.showMessageDialog(null,"Enter NFA Machine IP address");
    	      } else {
    	    	  Pattern pat = Pattern.compile(ip);
    	    	  Matcher match = pat.matcher(nfaIPAddress);
    	    	  String loc = null;
    	    	  if(machineLocation == 1){
		        	 loc = loc + "conf";
		          } else {
		        	 loc = loc + "netflow";
		          }
    	    	  if(match.matches()){
      				frame.getContentPane().removeAll();
      				frame.revalidate();
      				frame.repaint();
      				selectDataType();
	        	} else{
	        		JOptionPane.showMessageDialog(null,"Enter correct NFA Machine IP address");  
	        	}
    	      } 
       } if(e.getSource()==bBack1){
    	     frame.getContentPane().removeAll();
		     frame.revalidate();
		     frame.repaint();
		     // The radio buttons are dropped so that selectMachine can recreate them; fields
		     // already collected are kept.
		     rb1 = null;
		     rb2 = null;
		     rb3 = null;
		     rb4 = null;
		     selectMachine(); 
       } if(e.getSource() == bNext4){
    	     domainName = t.getText();
    	     userName = t2.getText();
    	     // The password becomes a String that travels in plain text in getData's result, while
    	     // the log lines mask it.
    	     char[] pass = p.getPassword();
    	     password = new String(pass);
    	     url = t3.getText();
    	     // Only the URL is checked for content; domain, user and password may be empty here.
    	     if(url != null && !"".equalsIgnoreCase(url)){
    	    	 try{
    	    		 url = url.replace("\\", "/");
    	    		 ConsoleOut.println("url == "+url);
    	    		 String[] nfaurl = url.split("/");
    	    		 ConsoleOut.println("ips = " +nfaurl);
    	    		 nfaIPAddress = nfaurl[0];
    	    		 url = "smb://" +url;
    	    		 sf = new ShareFile(domainName,userName,password,url,opmLocation);
    	    		 nfaLocation = opmLocation+ File.separator +"NFAFiles"+File.separator+"DataMigration";
    	    		 // The wizard moves on only when the share check returns "success" in any
    	    		 // letter case; if anything throws, it is printed and the screen stays.
    	    		 if("success".equalsIgnoreCase(sf.checkNetworkShareConnection())){
			        		frame.getContentPane().removeAll();
			        		frame.revalidate();
			        		frame.repaint();
			        		selectDataType();
    	    		 } else {
    	    			 JOptionPane.showMessageDialog(null,"Please enter correct Domain Name,User Name,Password and URL"); 
    	    		 }
    	    	 } catch(Exception e1){
    	    		 e1.printStackTrace();
    	    		 
      	     }
    	     } else {
  	    		 JOptionPane.showMessageDialog(null,"Please enter all details");   	    		 
    	     }
       } if(e.getSource()==bNext5){
    	     // Each choice disposes the frame, which fires windowClosed on the listener from
    	     // getData and releases its wait.
    	     if(rb6.isSelected()){
    	    	 migrateData = 1;
    	    	 frame.dispose();
    	     } else if (rb7.isSelected()){
    	    	 migrateData = 2;
    	    	 frame.dispose();
	    	 } else if (rb8.isSelected()){
	    		 migrateData = 3; 
	    		 frame.dispose();
	    	 } else if (rb10.isSelected()){
	    		 migrateData = 4;
	    		 frame.dispose();
	    	 } else {
	    		 JOptionPane.showMessageDialog(null,"Select an option");
	    	 }
       } 
    }
    
    /**
     * Screen for the same-machine option: a NetFlow home path field, Next (bNext2) and Back.
     */
    public void setNFAPath(){
    	
    	label=new JLabel("Enter NetFlow_Home Path");    
    	label.setBounds(50,50,250, 30);    
    	t = new JTextField();    
    	t.setBounds(50,100,300, 30);    
    	bNext2=new JButton("Next");    
    	bNext2.setBounds(200,150,150, 30);    
    	bNext2.addActionListener(this);   
    	
    	bBack1 = new JButton("Back");
    	bBack1.setBounds(100,150,75,30);
    	bBack1.addActionListener(this);


    	
    	frame.add(label);    
    	frame.add(t);    
    	frame.add(bNext2);
    	frame.add(bBack1);
    	frame.setSize(600,300);    
    	frame.setVisible(true);
    	frame.setLayout(null);  	
    }
      
    /**
     * Screen asking for the NetFlow machine's IP address, which bNext3 validates against the ip
     * pattern.
     */
    public void selectNFAIPAddress(){
    	
    	label=new JLabel("Enter NetFlow Machine IPAddress");    
    	label.setBounds(50,30,300, 30);    
    	t = new JTextField();    
    	t.setBounds(50,80,300, 30);
    	if(machineLocation == 3){
    		bNext3=new JButton("Next");    
    	} else {
    		bNext3=new JButton("Next");
    	}
    	bNext3.setBounds(210,150,150, 30);  
    	bNext3.addActionListener(this);
    	
    	bBack1 = new JButton("Back");
    	bBack1.setBounds(100,150,100,30);
    	bBack1.addActionListener(this);
    	
    	frame.add(label);    
    	frame.add(t);    
    	frame.add(bNext3);
    	frame.add(bBack1);
    	frame.setSize(600,300);    
    	frame.setVisible(true);
    	frame.setLayout(null);
    }

    /**
     * Shared-folder screen: t holds the domain, t2 the user, p the password and t3 the share path,
     * which is placed at the top even though it is created last.
     */
    public void setNFAShareMachineCredential() {
    	label = new JLabel("Enter NetFlow Machine Domain: ");
    	label.setBounds(50,200,350,30);
    	t = new JTextField();
    	t.setBounds(50,230, 350, 30);
    	label2 = new JLabel("Enter NetFlow Machine UserName: ");
    	label2.setBounds(50,80,350,30);
    	t2 = new JTextField();
    	t2.setBounds(50,110, 350, 30);
    	label3 = new JLabel("Enter NetFlow Machine Password: ");
    	label3.setBounds(50,140,350,30);
    	p = new JPasswordField(20);
    	p.setBounds(50,170,350, 30);
    	label4 = new JLabel("Enter NetFlow File Path as <IPAddress>/<path to shared folder> (eg. '203.0.113.1/NFA/OpManager/')");
    	label4.setBounds(50,20,700,30);
    	t3 = new JTextField();
    	t3.setBounds(50,50, 350, 30);
    	bNext4=new JButton("Next");    
    	bNext4.setBounds(200,280,150, 30);  
    	bNext4.addActionListener(this);
    	
    	bBack1 = new JButton("Back");
    	bBack1.setBounds(90, 280, 100, 30);
    	bBack1.addActionListener(this);
    	
    	frame.add(label);    
    	frame.add(label2);
    	frame.add(label3);
    	frame.add(label4);
    	frame.add(t);
    	frame.add(t2);
    	frame.add(t3);
    	frame.add(p);
    	frame.add(bNext4);
    	frame.add(bBack1);
    	frame.setSize(800,400);    
    	frame.setVisible(true);
    	frame.setLayout(null);
    }
    
    /**
     * Returns eight comma-separated values in the order machineLocation, nfaLocation,
     * nfaIPAddress, url, domainName, userName, password, migrateData; values never set appear as
     * "null".
     */
    public String getData () {
    	LOG.log(Level.INFO,"data == "+machineLocation+ " , "+nfaLocation+ " , "+nfaIPAddress+ " , "+userName+ " , " +domainName + " , "+"****"+" , "+url);
    	// Waits until the frame has been hidden or closed
    	Thread t = new Thread(){
        	@Override
        	public void run(){
        		synchronized(lock){
					// Visibility is checked again after each wake-up, and if the frame is already
					// hidden the thread ends at once.
					while (frame.isVisible()) {
						try {
							lock.wait();
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}
            }
        };
        t.start();
        // Without this, the close box would hide the frame directly instead of going through the
        // confirmation in windowClosing.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
        	@Override
        	public void windowClosed(WindowEvent winEvent) {
                 synchronized(lock) {
                      frame.setVisible(false);
                      lock.notify();
                 }
            }
        	@Override
        	public void windowClosing(WindowEvent winEvent) {
				// A confirmed close hides the frame, wakes the waiter and then exits the JVM, so
				// getData does not return in that case.
				if (JOptionPane.showConfirmDialog(frame, "Are you sure to close this window?", "Really Closing?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					synchronized (lock) {
						frame.setVisible(false);
						lock.notify();
					}
					System.exit(0);
				}
			}
        });        
        try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	String data; 
    	// E.g. same machine with configuration and aggregate data gives
    	// "1,/opt/nfa,null,null,null,null,null,2".
    	data = machineLocation+","+nfaLocation+","+nfaIPAddress+","+url+","+domainName+","+userName+","+password+","+migrateData; 
       	LOG.log(Level.INFO,"data = "+machineLocation+","+nfaLocation+","+nfaIPAddress+","+url+","+domainName+","+userName+","+"****"+","+migrateData);
       	return data;
    }
	
    /**
     * Final screen; group2 keeps the four data choices mutually exclusive, and bNext5 reads which
     * one is selected.
     */
    public void selectDataType(){
    	JLabel j = new JLabel("NetFlow Data Migration");
    	j.setBounds(150,20,250,30);
    	label5 = new JLabel("Select Data To Migrate :");
    	label5.setBounds(50,50,250,30); 
    	rb6=new JRadioButton("Configuration Data");    
    	rb7=new JRadioButton("Configuration & Aggregate Data");
    	rb8=new JRadioButton("Configuration & Raw Data");
    	rb10=new JRadioButton("ALL Data (Conf,Agg,Raw)");
    	rb6.setBounds(100,100,350,20);
    	rb7.setBounds(100,125,350,20);
    	rb8.setBounds(100,150,350,20);
    	rb10.setBounds(100,175,350,20);
    	final ButtonGroup group1 = new ButtonGroup();
    	ActionListener l1=new ActionListener(){    
    		public void actionPerformed(ActionEvent e){    
    			if(rb6.isSelected()){
    				group1.clearSelection();
    			}
    			frame.repaint();
    		}    
    	};
        rb6.addActionListener(l1);
        ActionListener l2=new ActionListener(){    
    		public void actionPerformed(ActionEvent e){    
    			if(rb7.isSelected()){
    				group1.clearSelection();
    			}
    			frame.repaint();
    		}    
    	};
        rb7.addActionListener(l2);
        ActionListener l3=new ActionListener(){    
    		public void actionPerformed(ActionEvent e){    
    			if(rb8.isSelected()){
    				group1.clearSelection();
    			}
    			frame.repaint();
    		}    
    	};
        rb8.addActionListener(l3);
        ActionListener l4=new ActionListener(){    
    		public void actionPerformed(ActionEvent e){    
    			if(rb10.isSelected()){
    				group1.clearSelection();
    			}
    			frame.repaint();
    		}    
    	};
        rb10.addActionListener(l4);
    	ButtonGroup group2 = new ButtonGroup(); 
    	
    	group2.add(rb6);   group2.add(rb7);group2.add(rb8);
    	group2.add(rb10);
    	
    	// This button commits the choice and closes the wizard.
    	bNext5=new JButton("START MIGRATION");    
    	bNext5.setBounds(200,200,150, 30);  
    	bNext5.addActionListener(this);
    	
    	bBack1 = new JButton("Back");
    	bBack1.setBounds(100,200,75,30);
    	bBack1.addActionListener(this);
    	
    	frame.add(rb6);  frame.add(rb7); frame.add(rb8);
    	frame.add(rb10);frame.add(label5); frame.add(bNext5);
    	frame.add(bBack1);
    	frame.setLayout(null);    
    	frame.setSize(500,400);    
    	frame.setVisible(true);
    }
    /**
     * Shows the wizard without calling getData, so the answers are never returned and opmLocation
     * stays null.
     */
    public static void main(String[] args ) {
    	new InstallationCheck();
    }
}
