/*
 * Loads firmware from an S-record or Intel HEX text file, splits its data into address-tagged
 * packets, and writes them to a connected device through ReflashComm from a Swing window. Opening
 * a file first queries the device, because reflashRead picks the packet command byte and size
 * limit from comm.blPartNumber and the Wifi state. ReflashProcess runs its own ReadInfo and parses
 * the file again before it erases, sends the packets in order and compares the device checksum
 * with the one from an SC record. The packet list, the hardware ID from an SI record and the file
 * checksum are fields shared between parsing and flashing. Flashing runs on its own thread, which
 * disables the buttons while it works. Log records from every logger go to the window's text area
 * through a root-logger handler, and the last browsed directory is kept in a properties file in
 * the user's home directory between runs.
 */
import java.awt.Color;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.ColorUIResource;

/**
 * The constructor must run initComponents before LoggerInit, because the handler's LogWindow calls
 * textWindow while it is being built, and textWindow only exists once initComponents has run.
 */
public class Reflash extends javax.swing.JFrame{
	
	/**
	 * Device link; after ReadInfo it also holds the part number, hardware and user IDs, version
	 * and checksum that parsing, flashing and Read Info all read back.
	 */
	private ReflashComm comm;

	private WindowHandler lwHandler = null;
	/**
	 * Becomes the root logger in LoggerInit; static so the handler and every method share it.
	 */
	private static Logger logger = null;

	//constants
	private final int ADDR_LEN = 4;
	/**
	 * An S3 record's count byte covers the 4 address bytes, the data and this 1 checksum byte, so
	 * both lengths are subtracted from the count to get the number of data bytes.
	 */
	private final int CKSUM_LEN = 1;
	/**
	 * Limits on data bytes per packet: 4096 over a direct link, 128 when comm reports a Wifi
	 * connection, and 48 for bootloader part numbers 18 to 22 whatever the link; a packet is
	 * closed once its data reaches the chosen limit.
	 */
	private final int PACKET_SIZE_MAX = 4096;
        private final int PACKET_SIZE_WIFI_MAX = 128;
	private final int PACKET_SIZE_WIRELESS_MAX = 48;
	private final int RF_RX_PACKET_SIZE = 9;
	
        /**
         * Packets built by reflashRead and sent by ReflashProcess in index order; a new list is
         * created on every parse, so an old parse never mixes with a new one.
         */
        private RfList PacketList = null;
        /**
         * Path of the last file that parsed into at least one packet; it is shown in
         * filenameLabel.
         */
        String Filename;
        /**
         * Set only by the Open File dialog; this is the path ReflashProcess parses again just
         * before flashing.
         */
        String ReflashFilename;

        /**
         * The running flash thread; the shutdown hook and Exit interrupt it and wait up to one
         * second for it.
         */
        private Thread rfThread = null;
	/**
	 * Index of the packet being sent; it is a field so the progress-bar runnable queued from the
	 * flash thread can read it.
	 */
	private int progress;
	/**
	 * 32-bit checksum read from an SC record; it is compared only when srecChecksumValid is true,
	 * and every parse clears that flag.
	 */
	private long srecChecksum;
	private boolean srecChecksumValid = false;
	/**
	 * Starting folder for the file chooser; it is loaded from and saved to the properties file.
	 */
	private File lastDir;
	private GuiCallback guiCallback;
        private boolean autoPortChange;

	/**
	 * Byte read from an SI record; SrecHwIDSet is cleared on each parse, and while it is set
	 * ReflashProcess refuses a device whose blPartNumber differs.
	 */
	private int SrecHwID;
	private boolean SrecHwIDSet;

	/**
	 * Given to ReflashComm; on a detect event it re-parses the chosen file quietly, so the packet
	 * sizes pick up the Wifi state that reflashRead reads from getWifiConnected.
	 */
	public class GuiCallback implements GuiEvent {

		public void event(GuiEventType event, String source, boolean set) {
			if(event == GuiEventType.GUI_EVENT_DETECT) {
				logger.log(Level.INFO, "Wifi device connected.\r\n");
				// If no file has been chosen yet, nothing is parsed and the event is only logged.
				File file = fileOpenChooser.getSelectedFile();
            		        if (file != null) {
            		            reflashRead(file.getAbsolutePath(), true);
                		}
			}

		}
	}

	/**
	 * Returns the bare message with no level, time or line break, so each log call supplies its
	 * own "\r\n", and short messages such as the "." from erase polling stay on one line.
	 */
	public class BriefFormatter extends Formatter {

		public String format(LogRecord record)
		{
			return record.getMessage();
		}
	}
	/**
	 * The handler goes on the root logger "", so records from any named logger, including the
	 * Logger.getLogger(Reflash.class.getName()) calls, reach the text area; the logger passes all
	 * levels and the handler's own level does the filtering.
	 */
	private void LoggerInit()
	{
		lwHandler = new WindowHandler();

		logger = Logger.getLogger("");


		lwHandler.setFormatter(new BriefFormatter());
                logger.addHandler(lwHandler);
                logger.setLevel(Level.ALL);

	}
	
	/**
	 * Builds the GUI and logging, creates the device link with the detect callback, sets icons and
	 * the port list, loads the last directory and registers a shutdown hook.
	 */
	public Reflash() {
		super("Cognisys Reflash v1.5.5");
		initComponents();	//GUI components
		LoggerInit();

                guiCallback = new GuiCallback();

		// Passing guiCallback lets ReflashComm report device detection back here, which triggers
		// the quiet re-parse.
		comm = new ReflashComm(guiCallback);
		
		String osName = System.getProperty("os.name");

		// Under the Nimbus look and feel set in main, this key colours the progress-bar fill, here
		// a dark green.
		UIManager.put("nimbusOrange", new ColorUIResource(Color.green.darker().darker()));

		String basepath = "";
        	final CodeSource codeSource = Reflash.class.getProtectionDomain().getCodeSource();
                try {
                    // Resolves the folder holding the running jar or classes; a URISyntaxException
                    // is logged and leaves basepath empty.
                    final File jarFile = new File(codeSource.getLocation().toURI().getPath());
                    basepath = jarFile.getParentFile().getPath();
                } catch (URISyntaxException ex) {
                    Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
                }


		// Only on macOS are the icon paths resolved against the jar's folder; elsewhere they are
		// relative to the working directory.
		if(osName.toLowerCase().contains("mac")) {
			basepath += File.separator;
		} else {
			
			basepath = "";
		}

		File imgs = new File(basepath + "icons/icons.png");
                File imgm = new File(basepath + "icons/iconm.png");
                File imgl = new File(basepath + "icons/iconl.png");

                // All three sizes are read before setIconImages, so one unreadable file, which
                // makes ImageIO.read throw, leaves the frame with no custom icons at all.
                ArrayList<Image> icons = new ArrayList<>();
                try {
            	    icons.add(ImageIO.read(imgs));
		    icons.add(ImageIO.read(imgm));
            	    icons.add(ImageIO.read(imgl));

            	    setIconImages(icons);
        	} catch (IOException ex) {
            		logger.log(Level.INFO, "Failed to read icons");
        	}

		
		// If no ports are found, the combo box keeps its empty model, and openDevice then logs
		// that no comm ports were detected when auto-connect is off.
		String[] ports = comm.GetPorts();
		if(ports != null && ports.length > 0) {
			serialPorts.setModel(new DefaultComboBoxModel(ports));
		}

                // Starts disabled to match autoConnect, which initComponents selects by default;
                // autoConnectActionPerformed toggles it afterwards.
                serialPorts.setEnabled(false);
		
		//read ini file
                //get application data path
                String configPath = System.getProperty("user.home") + File.separator + ".Cognisys" + File.separator + "Reflash" + File.separator;
                String configFile = configPath + "ReflashApp.txt";
		Properties config = new Properties();
		try {
			// On a first run the file does not exist; that case is ignored silently and the
			// defaults below apply.
			try (FileInputStream configIn = new FileInputStream(configFile)) {
				config.load(configIn);
			}
		} catch (FileNotFoundException e1) {
		} catch (IOException ex) {
			logger.log(Level.INFO, "I/O exception opening config file: " + configFile); 
		} 
		
		// Falls back to the home directory when the file or the key is missing.
		lastDir = new File(config.getProperty("lastDir", System.getProperty("user.home")));
                this.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

                // Also runs when the window closes, since EXIT_ON_CLOSE calls System.exit. It
                // interrupts a running flash, waits at most one second, then closes the port and
                // calls end.
                Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            	    public void run() {
                        if(rfThread != null) {
                            if(rfThread.isAlive()) {
                                rfThread.interrupt();
                                try {
                                    rfThread.join(1000);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
		
			comm.close();
			comm.end();
            	}
        	}));
		
	}//end constructor
	
	/**
	 * A text area that is never shown; showInfo appends to the frame's textWindow rather than to
	 * itself, so the log appears in the Reflash tab.
	 */
	class LogWindow extends JTextArea implements WindowListener {

		public LogWindow() {
			setVisible(false);
			addWindowListener(this);
			textWindow.setEditable(false);
		}


		public void windowOpened(WindowEvent e) {
		}
		public void windowClosing(WindowEvent e) {
		}
		public void windowClosed(WindowEvent e) {
		}
		public void windowIconified(WindowEvent e) {
		}
		public void windowDeiconified(WindowEvent e) {
		}
		public void windowActivated(WindowEvent e) {
		}
		public void windowDeactivated(WindowEvent e) {
		}

		/**
		 * validate asks Swing to redo the layout after the append, so the scroll pane can grow to
		 * fit the new text.
		 */
		public void showInfo(String data) {
			textWindow.append(data);

			validate();

		}
	}

	/**
	 * Logging handler that sends each formatted record to the LogWindow; close and flush have no
	 * buffered state to release.
	 */
	class WindowHandler extends Handler {
	private LogWindow window = null;
	private Formatter formatter = null;
	private Level level = null;
	private WindowHandler handler = null;

		private WindowHandler()
		{
			LogManager manager = LogManager.getLogManager();

			final String className = getClass().getName();

			// The level comes from a LogManager property named after this class plus ".level", and
			// defaults to INFO when no such property is set.
			String level = manager.getProperty(className + ".level");
			setLevel(level != null ? Level.parse(level) : Level.INFO);

			if (window == null)
				window = new LogWindow();

		}

		public synchronized WindowHandler getInstance() {
			if (handler == null)
				handler = new WindowHandler();
			return handler;

		}

		/**
		 * Records below the handler level are dropped; the rest are formatted by BriefFormatter
		 * and appended to the text area.
		 */
		public void publish(LogRecord record) {

			if (!isLoggable(record))
				return;

			window.showInfo(getFormatter().format(record));
		
		}

		public void close()
		{
			// nothing to do
		}


		public void flush()
		{
			// nothing to do
		}

		public void setVisible(boolean vis)
		{
			window.setVisible(vis);

		}



	}
	
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        fileOpenChooser = new javax.swing.JFileChooser();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        reflashTab = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        textWindow = new javax.swing.JTextArea();
        jLabel2 = new javax.swing.JLabel();
        filenameLabel = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        reflashButton = new javax.swing.JButton();
        openFileButton = new javax.swing.JButton();
        exitButton = new javax.swing.JButton();
        readInfoButton = new javax.swing.JButton();
        optionsTab = new javax.swing.JPanel();
        labelPort = new javax.swing.JLabel();
        serialPorts = new javax.swing.JComboBox();
        labelAutoConnect = new javax.swing.JLabel();
        autoConnect = new javax.swing.JCheckBox();

        // Limits the chooser to directories and files ending in .s, .S, .cog or .COG.
        fileOpenChooser.setFileFilter(new CustomFileFilter());

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        textWindow.setEditable(false);
        textWindow.setBackground(new java.awt.Color(230, 230, 255));
        textWindow.setColumns(20);
        textWindow.setRows(5);
        jScrollPane1.setViewportView(textWindow);

        jLabel2.setText("Filename:");

        filenameLabel.setText("<select desired file>");

        jLabel1.setText("Progress:");

        reflashButton.setText("Reflash");
        // Stays disabled until reflashRead has produced at least one packet.
        reflashButton.setEnabled(false);
        reflashButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                reflashButtonActionPerformed(evt);
            }
        });

        openFileButton.setText("Open File");
        openFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openFileButtonActionPerformed(evt);
            }
        });

        exitButton.setText("Exit");
        exitButton.setMaximumSize(new java.awt.Dimension(87, 25));
        exitButton.setMinimumSize(new java.awt.Dimension(87, 25));
        exitButton.setPreferredSize(new java.awt.Dimension(87, 25));
        exitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitButtonActionPerformed(evt);
            }
        });

        readInfoButton.setText("Read Info");
        readInfoButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                readInfoButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout reflashTabLayout = new javax.swing.GroupLayout(reflashTab);
        reflashTab.setLayout(reflashTabLayout);
        reflashTabLayout.setHorizontalGroup(
            reflashTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, reflashTabLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(reflashTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(reflashTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                        .addGroup(javax.swing.GroupLayout.Alignment.LEADING, reflashTabLayout.createSequentialGroup()
                            .addComponent(openFileButton)
                            .addGap(18, 18, 18)
                            .addComponent(reflashButton)
                            .addGap(18, 18, 18)
                            .addComponent(readInfoButton)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(exitButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addComponent(jScrollPane1)
                        .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, 455, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jLabel1)
                    .addComponent(jLabel2)
                    .addComponent(filenameLabel))
                .addContainerGap())
        );
        reflashTabLayout.setVerticalGroup(
            reflashTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, reflashTabLayout.createSequentialGroup()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 314, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addGap(4, 4, 4)
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(filenameLabel)
                .addGap(18, 18, 18)
                .addGroup(reflashTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(readInfoButton)
                    .addComponent(openFileButton)
                    .addComponent(reflashButton)
                    .addComponent(exitButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
        );

        jTabbedPane1.addTab("Reflash", reflashTab);

        labelPort.setText("Port:");
        labelPort.setToolTipText("This is the comm-port for StopShot.  If auto-connect is checked, this is the current comm port connected.");

        serialPorts.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                serialPortsActionPerformed(evt);
            }
        });

        labelAutoConnect.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        labelAutoConnect.setText("Auto-Connect:");
        labelAutoConnect.setPreferredSize(new java.awt.Dimension(80, 20));

        // Auto-connect is on at start, which is why the constructor disables the port list.
        autoConnect.setSelected(true);
        autoConnect.setMargin(new java.awt.Insets(5, 2, 2, 2));
        autoConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                autoConnectActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout optionsTabLayout = new javax.swing.GroupLayout(optionsTab);
        optionsTab.setLayout(optionsTabLayout);
        optionsTabLayout.setHorizontalGroup(
            optionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(optionsTabLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(optionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(labelPort)
                    .addComponent(labelAutoConnect, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(optionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(autoConnect)
                    .addComponent(serialPorts, javax.swing.GroupLayout.PREFERRED_SIZE, 176, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(191, Short.MAX_VALUE))
        );
        optionsTabLayout.setVerticalGroup(
            optionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(optionsTabLayout.createSequentialGroup()
                .addGap(21, 21, 21)
                .addGroup(optionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(serialPorts, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(labelPort))
                .addGap(7, 7, 7)
                .addGroup(optionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(autoConnect)
                    .addComponent(labelAutoConnect, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(393, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab("Options", optionsTab);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jTabbedPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 494, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

	//dialog functions

	private void openFileButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// The chooser opens in the remembered folder; after approval that folder becomes the
		// file's parent.
		fileOpenChooser.setCurrentDirectory(lastDir);
		int returnVal = fileOpenChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fileOpenChooser.getSelectedFile();
			//record the last directory
			lastDir = file.getParentFile();
			
			// The device is queried before parsing so reflashRead sees the current blPartNumber
			// and Wifi state. A failed query only logs a message, and parsing still uses whatever
			// values comm already holds.
			openDevice();
                        if(comm.ReadInfo(false) == false)
			{
				logger.log(Level.INFO, "A device does not seem to be detected...\r\n");
			}

			// Remembered for ReflashProcess, which parses this same path again after its own
			// device query.
			ReflashFilename  = file.getAbsolutePath();	
			reflashRead(file.getAbsolutePath(), false);
        }		
	}

    /**
     * Clears the log and starts flashing on a new thread so the event thread stays free to repaint
     * the log and progress bar.
     */
    private void reflashButtonActionPerformed(java.awt.event.ActionEvent evt) {

	textWindow.setText("");

	rfThread = new Thread(new reflashThread());
	try {
		// Priority 7 lies between normal (5) and maximum (10); if a security manager denies the
		// change, the thread still runs at its default priority.
		rfThread.setPriority(7);
	} catch(SecurityException e) {
		 textWindow.setText("Could not increase priority.");
	}
        rfThread.start();
    }

    /**
     * Body of the flash thread; the button changes go through invokeLater because this code runs
     * off the event thread.
     */
    private class reflashThread implements Runnable { 	
	public void run() {

  SwingUtilities.invokeLater(new Runnable() {
           public void run() {
              reflashButton.setEnabled(false);
              readInfoButton.setEnabled(false);
              openFileButton.setEnabled(false);
           }
	});

	// Erases, writes every packet and resets the device; the result code is not used here, since
	// every outcome is already logged.
	ReflashProcess(true, true);

  SwingUtilities.invokeLater(new Runnable() {
           public void run() {
              reflashButton.setEnabled(true);
              readInfoButton.setEnabled(true);
              openFileButton.setEnabled(true);
           }
	});

    	}
    } // end class reflashThread

	/**
	 * Uses automatic port discovery when auto-connect is checked, otherwise the port chosen in the
	 * combo box. Returns true only if comm reports that the port opened.
	 */
	private boolean openDevice() {
		
		boolean openSuccess = false;
		
		if(autoConnect.isSelected()) {
			if(comm.openAuto() == true) {
				openSuccess = true;
			}

		} else {
			if(serialPorts.getItemCount() > 0) {
				if(comm.open(serialPorts.getSelectedItem().toString()) == true) {
					openSuccess = true;
				}
			} else {
				logger.log(Level.INFO, "No comm ports detected\r\n");
			}
		}
		
		return openSuccess;
	}
	
	/**
	 * Opens the device, reads its identity and prints the IDs, version and checksum, then closes
	 * the port whether or not the read worked.
	 */
	private void readInfoButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_readInfoButtonActionPerformed

		textWindow.setText("");

		if(openDevice() == true) {
			logger.log(Level.INFO, "Opened port " + comm.devName + "\r\n");

			if(comm.ReadInfo(true) == true)
			{				
				String info = "Read Info successful.\r\n";
				
				// The cast to byte keeps only the low 8 bits of the bootloader part number, so it
				// prints as two hex digits.
				info += String.format("Bootloader ID: 0x%02X\r\nHardware ID: 0x%02X ", (byte)comm.blPartNumber, comm.hwID);
				// Maps the hardware ID to a device label; any ID without a case prints
				// "(unknown)".
				switch (comm.hwID) {
					case 1:
						info += "(StopShot)\r\n";
						break;
					case 2:
						info += "(StopShot)\r\n";
						break;
					case 3: 
						info += " High-speed Flash)\r\n";
						break;
					case 4: 
						info += "(StackShot 1-wire)\r\n";
						break;
					case 5: 
						info += "(StackShot USB)\r\n";
						break;
					case 6: 
						info += "(StackShot 1-wire Vmon)\r\n";
						break;
					case 10: 	
						info += "(StackShot 3X)\r\n";
						break;
					case 11: 
						info += "(StopShot Studio)\r\n";
						break;
					case 16: 	
						info += "(StackShot Remote)\r\n";
						break;
					case 17: 	
						info += "(Sabre)\r\n";
						break;
					case 18:
						info += "(Scout Flash)\r\n";
						break;
                    case 19:
                        info += "(Scout Receiver)\r\n";
                        break;
                    case 20:
                        info += "(Scout Transmitter)\r\n";
                        break;
                        case 21:
                        info += "(Scout Camera Control)\r\n";
                        break;
						case 22:
                        info += "(Scout PIR)\r\n";
                        break;
					default:
						info += "(unknown)\r\n";
						break;
						
				}

				// Same label table, applied to the ID of the user code.
				info += String.format("User Code ID: 0x%02X ", comm.userHwID);
				switch (comm.userHwID) {
					case 1:
						info += "(StopShot)\r\n";
						break;
					case 2:
						info += "(StopShot)\r\n";
						break;
					case 3: 
						info += "High-speed Flash)\r\n";
						break;
					case 4: 
						info += "(StackShot 1-wire)\r\n";
						break;
					case 5: 
						info += "(StackShot USB)\r\n";
						break;
					case 6: 
						info += "(StackShot 1-wire Vmon)\r\n";
						break;
					case 10: 	
						info += "(StackShot 3X)\r\n";
						break;
					case 11: 
						info += "(StopShot Studio)\r\n";
						break;
					case 16: 	
						info += "(StackShot Remote)\r\n";
						break;
					case 17: 	
						info += "(Sabre)\r\n";
						break;
					case 18:
						info += "(Scout Flash)\r\n";
						break;

                    case 19:
                        info += "(Scout Receiver)\r\n";
                        break;

                    case 20:
                        info += "(Scout Transmitter)\r\n";
                        break;
					case 21:
                        info += "(Scout Camera Control)\r\n";
                        break;
						case 22:
                        info += "(Scout PIR)\r\n";
                        break;

					default:
						info += "(unknown)\r\n";
						break;
						
				}

				// A low 16 bits of 0xFFFF means the version is not reported. Otherwise the bits
				// above 8 give the major number, bits 4 to 7 the minor and bits 0 to 3 the patch;
				// for example 0x0123 prints 1.2.3.
				if((comm.swVersion & 0xFFFF) == 0xFFFF) {
					info += "SW Version: <not reported>\r\n";
				} else {
					info += String.format("SW Version: %d.%d.%d\r\n", 
					(comm.swVersion >> 8), ((comm.swVersion >> 4) & 0xF), (comm.swVersion & 0xF));
				}
				 
				info += String.format("Checksum: 0x%08X\r\n", comm.checksum);

				
				logger.log(Level.INFO, info);

			} else {
				logger.log(Level.INFO, "Failed to read information.\r\n");
			}
		} else {
			logger.log(Level.INFO, "Could not open a comm port or target not bootstrapped\r\n");
		}

		// The port is closed after each read, so the next action opens it again.
		comm.close();

		
	}//GEN-LAST:event_readInfoButtonActionPerformed

	/**
	 * Stops a running flash, waiting at most one second, closes the port and network, saves
	 * lastDir to the properties file and exits.
	 */
	private void exitButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exitButtonActionPerformed
		
		if(rfThread != null) {
			rfThread.interrupt();
			
			try {
				rfThread.join(1000);
			} catch (InterruptedException e) {
			}
		}
		
		logger.log(Level.INFO, "Closing comm ports");

		comm.close();

		logger.log(Level.INFO, "Closing network");

		comm.end();

		//store the last used directory
		Properties config = new Properties();
                String configPath = System.getProperty("user.home") + File.separator + ".Cognisys" + File.separator + "Reflash" + File.separator;
                String configFile = configPath + "ReflashApp.txt";
		FileOutputStream out = null;

                // Creates the settings folder on first use; if that fails, the FileOutputStream
                // below fails too and only a log line results.
                if (Files.notExists(Paths.get(configPath))) {
                    try {
                        Files.createDirectories(Paths.get(configPath));
                    } catch (IOException ex) {
			logger.log(Level.INFO, "Could not create app data directory: " + configPath); 
                    }
                }
                
		try {
                        out = new FileOutputStream(configFile);
                } catch (FileNotFoundException ex) {
                        logger.log(Level.INFO, "Could not find config file for write: " + configFile); 
                } 
		// out stays null when the file could not be opened, and then nothing is written.
		if(out != null) {
                        config.setProperty("lastDir", lastDir.getAbsolutePath());
                        try {
                                config.store(out, "Reflash App last settings");
                        } catch (FileNotFoundException ex) {
                                logger.log(Level.INFO, "Could not find config file for write: " + configFile); 
                        } catch (IOException ex) {
                                logger.log(Level.INFO, "I/O exception for config file for write: " + configFile); 
                        }
			try {
                                out.close();
                        } catch (FileNotFoundException ex) {
                                logger.log(Level.INFO, "Could not find config file for write/close: " + configFile); 
                        } catch (IOException ex) {
                                logger.log(Level.INFO, "I/O exception for config file for write/close: " + configFile); 
                        }
		}

		logger.log(Level.INFO, "Exiting.");

		System.exit(0);		
		
	}//GEN-LAST:event_exitButtonActionPerformed

	private void serialPortsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_serialPortsActionPerformed
		
		
	}//GEN-LAST:event_serialPortsActionPerformed

	/**
	 * The port list can only be edited when auto-connect is off, since openDevice ignores it
	 * otherwise.
	 */
	private void autoConnectActionPerformed(java.awt.event.ActionEvent evt) 
	{
		if(autoConnect.isSelected()) {
			serialPorts.setEnabled(false);
		} else {
			serialPorts.setEnabled(true);
		}

	}//GEN-LAST:event_autoConnectActionPerformed

		
	/**
	 * Linear search for key from index start; returns its first index or -1, and also returns -1
	 * when start is at or past the end.
	 */
	public int find(byte[] data, byte key, int start)
	{
		for(int i = start; i < data.length; i++)
		{
			if(data[i] == key)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Turns two ASCII hex digits at offset and offset+1 into one value from 0 to 255, rewriting
	 * both bytes in place, so the same offset must not be decoded twice. Only uppercase letters
	 * map to 10 to 15. For "3F": '3' (0x33) minus '0' gives 3, shifted to 0x30; 'F' (0x46) minus 7
	 * gives 0x3F, minus '0' gives 15; the result is 0x3F.
	 */
	private int AsciiToHex(byte[] data, int offset)
	{
		//convert to hex
		if(data[offset] >= 'A') {
			data[offset] -= 7;
		}
		data[offset] -= '0';
		int hexData = (byte)(data[offset] << 4);

		if(data[offset+1] >= 'A') {
			data[offset+1] -= 7;
		}
		data[offset+1] -= '0';

		hexData = (hexData & 0xF0) | data[offset+1];
		hexData = hexData & 0xFF;

		return hexData;
	}

        /**
         * Reads the whole file, decodes it if it is a .cog file, and parses line by line into
         * PacketList, SrecHwID and srecChecksum. Returns true when at least one packet was built
         * or an end record was reached. quiet suppresses the "File loaded" message.
         */
        private boolean reflashRead(String filename, boolean quiet) 
	{
		byte[] bufferIn, bufferOut;
		int bufferLen = 0;
		boolean success = false;

		try {
			File file = new File(filename);
			// Both buffers get one extra byte. The output can never outgrow the input, because
			// each data byte takes two ASCII characters in the file.
			bufferLen = (int) file.length();
			bufferIn = new byte[bufferLen+1]; 
			bufferOut = new byte[bufferLen+1];
			FileInputStream fsIn = new FileInputStream(filename);

			fsIn.read(bufferIn, 0, bufferLen);
			fsIn.close();
		}catch(FileNotFoundException e) {			
    
			logger.log(Level.INFO, "File not found\r\n");
			return false;
		}
		catch(IOException e) {      
			
			logger.log(Level.INFO, "An I/O error occurred when opening the file\r\n");
			return false;
		}
		
		// Cleared before parsing so a hardware ID from an earlier file cannot block a later one.
		SrecHwIDSet = false;

		// Any path containing ".cog" is decoded byte by byte: invert, then subtract the low byte
		// of the position. For example 0xB9 at index 3 becomes 0x46 - 3 = 0x43.
		if((filename.contains(".cog")) || (filename.contains(".COG")))	//decrypt if file is encrypted
		{
			for(int i = 0; i < bufferLen; i++) {
				bufferIn[i] = (byte) (((bufferIn[i] ^ 0xFF) & 0xFF) - (i & 0xFF));
			}
		}

		progressBar.setValue(0);

		int ptrIndex = 0;
		int packetLen = 0;
		//fill in the list
		PacketList = new RfList();
		// outIndex is the write position in bufferOut; packetLen counts only the data bytes of the
		// open packet, not its 10-byte header.
		int outIndex = 0;
		// lenDiv divides the previous record's length when testing for contiguous addresses; an S0
		// record sets it to 2.
		int lenDiv = 1;
		// 0xFFFF as the previous address makes the first data record fail the contiguity test, so
		// it opens a packet.
		int prevAddress = 0xFFFF;
		int prevLength = 0;
		boolean firstRun = true;
		boolean init = true;
		boolean s7Read = false;

		srecChecksumValid = false;

		// ptrIndex always sits at the start of the current line; find locates the carriage return
		// that ends it, and the index then moves past the CR and an optional LF.
		while(ptrIndex < bufferLen) {

			// A file with no carriage return at all, such as one with LF-only line ends, exits
			// here with no packets and is reported as not valid.
			if(-1 != (ptrIndex = find(bufferIn, (byte)0x0D /*\r*/, ptrIndex))) {

				// On the first pass, finding a CR only shows that one exists; ptrIndex goes back
				// to 0 so the first line is parsed from the start of the file.
				if(init == true) {
					ptrIndex = 0;
					init = false;
				} else {
					ptrIndex++;
				}

				//check if next is 0x0A (\n)
				if(bufferIn[ptrIndex] == 0x0A) {
					ptrIndex++;
				}

				String recType;
				String recTypeShort;
				int linePtrIndex = ptrIndex;

				// Reaching the last byte, which is the spare one in the buffer, ends parsing as a
				// success even without an end record.
				if(ptrIndex >= (bufferIn.length-1)) {
					success = true;
					break;
				}					
				// The first two characters pick the record type; recTypeShort serves Intel HEX
				// lines, which start with ':'.
				recType = new String(bufferIn, linePtrIndex, 2);
				recTypeShort = new String(bufferIn, linePtrIndex, 1);
				
				// Eight hex digits after "SC" are assembled big-endian into the file's 32-bit
				// checksum.
				if(recType.compareTo("SC") == 0) {
					//read the file checksum
					linePtrIndex += 2;

					srecChecksum = AsciiToHex(bufferIn, linePtrIndex) << 24;
					srecChecksum |= AsciiToHex(bufferIn, linePtrIndex + 2) << 16;
					srecChecksum |= AsciiToHex(bufferIn, linePtrIndex + 4) << 8;
					srecChecksum |= AsciiToHex(bufferIn, linePtrIndex + 6);

					srecChecksumValid = true;

				} else if (recType.compareTo("S0") == 0) {
					// After an S0 record the contiguity test halves the previous length; for
					// example a 16-byte record at 0x1000 is then followed contiguously by address
					// 0x1008 instead of 0x1010.
					lenDiv = 2;
				}else if(recType.compareTo("S7") == 0) {
					// An end record closes the packet being filled; s7Read stops the final add
					// after the loop from adding it again.
					PacketList.Add(bufferOut, packetLen);	//add last packet
                                        s7Read = true;
					success = true;
				} else if(recType.compareTo("S3") == 0) {
					int length;
					int address;

					// Part numbers 18 to 22 get PACKET_SIZE_WIRELESS_MAX (48) byte packets. All
					// others get 128 over Wifi or 4096 otherwise.
					int maxPacketLength = 0;
					//wireless part numbers use smaller packets
					switch (comm.blPartNumber)
					{
						case 18:
						case 19:
						case 20:
						case 21:
						case 22:
							maxPacketLength = PACKET_SIZE_WIRELESS_MAX;
							break;
						default:
							if(comm.getWifiConnected() == true) {
								maxPacketLength = PACKET_SIZE_WIFI_MAX;
							} else {
								maxPacketLength = PACKET_SIZE_MAX;
							}
							break;
					}

					//determine the length
					linePtrIndex += 2;
					// The count byte minus 5 is the data length; for example "S315" followed by 8
					// address digits gives 0x15 = 21 - 5 = 16 data bytes.
					length = AsciiToHex(bufferIn, linePtrIndex);
					linePtrIndex += 2;
					length -= (ADDR_LEN + CKSUM_LEN);
					address = AsciiToHex(bufferIn, linePtrIndex) << 24;
					address |= AsciiToHex(bufferIn, linePtrIndex + 2) << 16;
					address |= AsciiToHex(bufferIn, linePtrIndex + 4) << 8;
					address |= AsciiToHex(bufferIn, linePtrIndex + 6);
					linePtrIndex += 8;
					
					// A record that does not continue the previous one closes the open packet,
					// except on the first data record when none is open yet, and starts a new
					// packet at this address.
					if( (prevAddress + prevLength/lenDiv) != address ) {
						if(firstRun == false) {
							PacketList.Add(bufferOut, packetLen);	//add last packet
						}
						firstRun = false;

						packetLen = 0;
						// Data starts at index 10, after the command byte, a zero byte, the 4-byte
						// big-endian address and four further header bytes that this method does
						// not write.
						outIndex = ADDR_LEN + 6;

						//packet command byte depends on the bootloader part number
						switch (comm.blPartNumber)
						{
							// The first header byte is 0x66 for bootloader part number 18 and 0x55
							// for every other part.
							case 18:
								bufferOut[0] = (byte)0x66;
								break;
							default:
								bufferOut[0] = (byte)0x55;
								break;
						}
						bufferOut[1] = 0; //sector address (linear address)
						bufferOut[2] = (byte)((address >> 24) & 0xFF);
						bufferOut[3] = (byte)((address >> 16) & 0xFF);
						bufferOut[4] = (byte)((address >> 8) & 0xFF);
						bufferOut[5] = (byte)((address) & 0xFF);
					}

					prevAddress = address;
					prevLength = length;
			
					// Each data byte is decoded from two characters and appended after any data
					// already in the open packet.
					for(int i = 0; i < length; i++) {
						bufferOut[outIndex] = (byte) AsciiToHex(bufferIn, linePtrIndex);
						outIndex++;
						linePtrIndex += 2;						
					}
					packetLen += length;

					// The limit is checked only after a whole record is appended, so a packet can
					// go past it by part of one record. With 20-byte records and a 48 limit, it
					// closes at 60. Setting prevAddress to 0 makes the next record open a new
					// packet.
					if(packetLen >= maxPacketLength) {	//start a new packet once the limit is reached
						prevAddress = 0;
					}
				} else if(recType.compareTo("SI") == 0) {
					linePtrIndex += 2;
					// The byte after "SI" is the file's hardware ID, checked against the device in
					// ReflashProcess.
					SrecHwID = AsciiToHex(bufferIn, linePtrIndex);
					SrecHwIDSet = true;
				}  else if(recTypeShort.compareTo(":") == 0) {
					linePtrIndex += 1;
					// Intel HEX layout: length byte, 16-bit address, type byte, then data. The
					// address is halved, so ":10010000..." gives 16 bytes at 0x0100 / 2 = 0x80.
					int length = AsciiToHex(bufferIn, linePtrIndex);
					linePtrIndex += 2;
					int address = AsciiToHex(bufferIn, linePtrIndex) << 8;
					address |= AsciiToHex(bufferIn, linePtrIndex + 2);
					address /= 2;
					linePtrIndex += 4;

					int recordType = AsciiToHex(bufferIn, linePtrIndex);	//decoded once: it overwrites the digits
					if(recordType == 0) {
						linePtrIndex += 2;						
					} else if (recordType == 1) {
						PacketList.Add(bufferOut, packetLen);	//add last packet
						s7Read = true;
						success = true;
						break;
					} else {
						// Record types other than data (0) and end (1) are skipped; ptrIndex is
						// still at this line's start, so the next find moves past it.
						continue;
					}					
					{	//every data record opens its own packet
						// Unlike S3 records, every Intel HEX data record closes the previous
						// packet and opens its own, with the same 10-byte header layout.
						if(firstRun == false) {
							PacketList.Add(bufferOut, packetLen);	//add last packet
						}
						firstRun = false;

						packetLen = 0;

						outIndex = ADDR_LEN + 6;

						//packet command byte depends on the bootloader part number
						switch (comm.blPartNumber)
						{
							case 18:
								bufferOut[0] = (byte)0x66;
								break;
							default:
								bufferOut[0] = (byte)0x55;
								break;
						}
						bufferOut[1] = 0; //sector address (linear address)
						bufferOut[2] = (byte)((address >> 24) & 0xFF);
						bufferOut[3] = (byte)((address >> 16) & 0xFF);
						bufferOut[4] = (byte)((address >> 8) & 0xFF);
						bufferOut[5] = (byte)((address) & 0xFF);

					
					}

					// packetLen is set rather than added to, since each data record is its own
					// packet.
					packetLen = length;
			
					for(int i = 0; i < length; i++) {
						bufferOut[outIndex] = (byte) AsciiToHex(bufferIn, linePtrIndex);
						outIndex++;
						linePtrIndex += 2;						
					}
				} 
			} else {
				break;
			}
		} //end for all bytes

		// elements is 0 when no data record was seen. The chosen file then stays unloaded and the
		// filename label is left unchanged.
		if(PacketList.elements == 0) {
			logger.log(Level.INFO, "This file does not appear to be valid.\r\n");
		} else {

                    // Without an S7 or Intel HEX end record, the packet still being filled is added here.
                    if(s7Read == false) {
                        PacketList.Add(bufferOut, packetLen);	//add last packet
                    }
			
                    if(quiet == false) {				
				logger.log(Level.INFO, "File loaded.\r\n");
			}
			Filename = filename;
			filenameLabel.setText(Filename);

			if(rfThread == null || !rfThread.isAlive()) {	//a running reflash enables it when done
				reflashButton.setEnabled(true);
			}
			success = true;
		}

		//convert buffers to hex characters (result is not used)
		for(int i = 0; PacketList.Index(i) != null; i++) {
			ReflashBuffer buffer = PacketList.Index(i);
			if(buffer == null) {
				continue;
			}
			for(int j = 0; j < buffer.len; j++) {
				byte[] data = new byte[2];
				
				if((buffer.data[j] & 0x0F) <= 9) {
					data[1] = (byte)((buffer.data[j] & 0x0F) + '0');
				} else {
					data[1] = (byte)((buffer.data[j] & 0x0F) + '7');
				}
				if((buffer.data[j] >> 4) <= 9) {
					data[0] = (byte)((buffer.data[j] >> 4) + '0');
				} else {
					data[0] = (byte)((buffer.data[j] >> 4) + '7');
				}
				
			}
		}
		
		return success;
	}

	//erase the entire flash, and reflash "filename"
	private int ReflashProcess(boolean erase, boolean reset)
	{

		// Flashes the parsed file. It opens the port if needed, checks the device, parses again,
		// erases, writes each packet and verifies the checksum. It returns 0 when setup fails or
		// after success, 1 when erase fails and 100 when a packet write fails.
		if(comm.opened != true) {
			if(comm.openAuto() == true) {
				logger.log(Level.INFO, "Opened port " + comm.devName + "\r\n");
			} else {
				logger.log(Level.INFO, "Could not open comm port or target not bootstrapped.\r\n");
				return 0;
			}
		}
	
		// This query also refreshes blPartNumber, which the hardware-ID check below and the
		// re-parse rely on.
		if(comm.ReadInfo(true) != true)
		{
			logger.log(Level.INFO, "Target not connected or not boot-strapped.\r\n");
			return 0;
		}
		
		
		// A file with an SI record only flashes a device whose part number matches it. Parsing the
		// file again after this check builds packets sized and headed for the device now
		// connected.
		if(SrecHwIDSet == true)
		{
			if(SrecHwID != comm.blPartNumber)
			{
				logger.log(Level.INFO, "This file does not match the device connected.  Aborting reflash!\r\n");
				return 0;
			}
		}

		//reload the file
		reflashRead(ReflashFilename, true);
	
		int response = 0, rc = 0;
		boolean CmdPollErase = false;
		
		// Part numbers at or above this threshold report erase progress, so the loop below polls
		// until the erase finishes; older parts get one status read.
		if(comm.blPartNumber >= comm.BL_PART_KINETIS) {  //send poll erase command
			CmdPollErase = true;
		}

		// The long timeout covers the erase command; it is cut to 100 ms before polling so each
		// status read returns quickly.
		comm.SetTimeout(10 * 1000);	//set timeout of 10 seconds

		try {
			Thread.sleep(200);
		} catch (InterruptedException ex) {
			Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
			return 0;
		}

		//erase the flash
		if(erase == true)
		{
			logger.log(Level.INFO, "Erasing flash\r\n");

			comm.erase();
		}
		comm.SetTimeout(100);	//set timeout of 1/10 of second
		try {
			Thread.sleep(200);
                    } catch (InterruptedException ex) {
                    Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
				return 0;
		}

		if(erase == true)
		{
			// Polls once per second. Busy prints a dot, success and failure end the loop, and an
			// unknown status is logged and polled again. An interrupt during the sleep ends the
			// method with 0.
			while(true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
					return 0;
				}

				response = comm.getStatus();

				if(CmdPollErase == true) {
					if(response == comm.STATUS_SUCCESS) {
						logger.log(Level.INFO, "\r\nErase complete.\r\n");
						break;
					} else if (response == comm.STATUS_BUSY) {
						logger.log(Level.INFO, ".");
						continue;
					} else
					{
						if(response == comm.STATUS_FAILED)
						{
							logger.log(Level.INFO, "\r\nErase failed.\r\n");
							return 1;
						}
						logger.log(Level.INFO, "\r\nErase returned an unknown status.\r\n");
					}
				}	
				else {
					break;
				}
			}
		}
		
		String status = "Programming " + Integer.toString(PacketList.elements) + " blocks.\r\n";
		logger.log(Level.INFO, status);
		
		progressBar.setValue(0);
		progressBar.setMaximum(PacketList.elements);

		//write APP blocks
                ReflashBuffer buffer;
                progress = 0;
		// Packets are sent in list order. The first write failure stops the process, and the
		// packets after it are not sent.
		while((buffer = PacketList.Index(progress)) != null)
		{
			if(buffer != null) {
				
 		                // The bar update runs later on the event thread and reads progress at that
 		                // moment.
 		                SwingUtilities.invokeLater(new Runnable() {
                			public void run() {
                    				progressBar.setValue(progress+1);
                			}
            			});
                
		
				if (!comm.RfWritePacket(buffer))
				{
					status = "Reflash failed at block " + Integer.toString(progress+1) + ".\r\n";
					logger.log(Level.INFO, status );
					return 100;
				}
			}
                        progress++;
		}

		if((buffer = PacketList.Index(progress)) == null)
		{
			
			//success!

			//request the checksum
			comm.SetTimeout(5 * 1000);	//set timeout of 5 seconds
			try {
				Thread.sleep(200);
                    	} catch (InterruptedException ex) {
				Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
				return 0;
			}

			// The 5-second timeout set just above gives the device time to compute and return the
			// checksum of the written flash.
			status = "Requesting checksum.\r\n";
			logger.log(Level.INFO, status);

			int checksum = comm.getChecksum();


			//parse response
			status = "\r\nReflash Complete.\r\nChecksum: " + String.format("0x%08X\r\n", checksum) + "\r\n";
			logger.log(Level.INFO, status);
			
			

			// The file checksum is compared only when the file had an SC record; a mismatch is
			// logged but does not change the return value.
			if(srecChecksumValid == true) {
				if(checksum == srecChecksum) {
					status = "Checksum verified.\r\n";
				} else {
					status = "***ERROR: Checksum reported does not match the files checksum.***\r\n";
				}
				logger.log(Level.INFO, status);
			}

			// Resets the device so it leaves the bootloader and runs the new code; the short sleep
			// after it lets the command go out before the port is closed.
			if(reset == true) {
				comm.reset();
			}


			try {
				Thread.sleep(500);
                    	} catch (InterruptedException ex) {
				Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
				return 0;
			}


			comm.close();

            		return rc;
		}

		return rc;

	}

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Selects Nimbus before any window is built, then creates the frame on the event thread;
        // if Nimbus is missing, the default look and feel stays.
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
        }

        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new Reflash().setVisible(true);
            }
        });
    }

    /**
     * Extension matching is case-sensitive, so only these exact four endings pass; for example
     * ".Cog" is rejected.
     */
    class CustomFileFilter extends FileFilter {
        //Accept all directories and all .s, and .cog files.
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return true;
            }

            if (file.getAbsolutePath().endsWith(".s") || file.getAbsolutePath().endsWith(".S") || file.getAbsolutePath().endsWith(".COG") || file.getAbsolutePath().endsWith(".cog")) {
                    return true;
            } 

            return false;
        }

        //The description of this filter
        public String getDescription() {
            return "Cognisys Reflash file (*.s, *.cog)";
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox autoConnect;
    private javax.swing.JButton exitButton;
    private javax.swing.JFileChooser fileOpenChooser;
    private javax.swing.JLabel filenameLabel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JLabel labelAutoConnect;
    private javax.swing.JLabel labelPort;
    private javax.swing.JButton openFileButton;
    private javax.swing.JPanel optionsTab;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JButton readInfoButton;
    private javax.swing.JButton reflashButton;
    private javax.swing.JPanel reflashTab;
    private javax.swing.JComboBox serialPorts;
    private javax.swing.JTextArea textWindow;
    // End of variables declaration//GEN-END:variables
}
