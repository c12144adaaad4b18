/*
 * Starts a client program after an update check, showing a small SWT status window while a worker
 * thread does the slow work. The worker first checks whether another instance is already listening
 * on local port 4444 and, if so, hands off and exits. Otherwise it compares a version stored in a
 * properties file with one fetched over HTTP, downloads the client jar when the jar is missing or
 * the server is newer, and records the server version. It then loads a class from the jar through
 * a URLClassLoader and instantiates it. The static fields are shared state: `start`, `updateSize`,
 * `updateDownloaded` and `giveUp` are read by the StatsScreen refresh thread and by writeFile, and
 * `giveUp` ends the dispatch loop in main.
 */
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class IDSLauncher {

	
	static final String PAGE_DOWNLOAD = "www.fleet-portal.example/winmo";

	static int versionMajor = 1;
	static int versionMinor = 28;
	static final String PAGE_LIST = "bb_trip_list.jsp";
	static final String PAGE_DETAILS = "bb_trip_details.jsp";
	static final String PAGE_STATUS = "bb_trip_status.jsp";
	/**
	 * The reply to this page is parsed as "major,minor" text by split and the two parse calls in
	 * the worker.
	 */
	static final String PAGE_VERSIONS = "winmo_version";
	static final String PAGE_VERSIONS_LAUNCHER = "winmo_launcher_version";
	static final String PAGE_UPLOAD = "ImageUploader";
	static final String FN_LAUNCHER_JAR = "IDSUpdater.jar";
	/**
	 * Resolved against the working directory, not IDS_PATH, both when checking for the file and
	 * when building the class loader URL.
	 */
	static final String FN_CLIENT_JAR = "IDSWinMo.ids";
	static final String  CONTENT_TYPE = "Content-Type";
	static final String  HTML_CONTENT_TYPE = "text/html";
	static final String  PLAIN_CONTENT_TYPE = "text/plain";
	static final String  GIF_CONTENT_TYPE = "image/gif";
	static final String  JPG_CONTENT_TYPE = "image/jpeg";
	static final String  PDF_CONTENT_TYPE = "application/pdf";
	static final String  ASX_CONTENT_TYPE = "video/x-ms-asf";
	static final String  OBJ_CONTENT_TYPE = "application/x-java-serialized-object";
	static final String  FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
	
	/**
	 * Replaced by the worker with the class path directory holding IDSLauncher.jar; used only as
	 * the prefix of the config file name.
	 */
	static String IDS_PATH = "./";

	static Display display = null;
	static Shell shell = null;
	static StatsScreen statsScreen = null;
	/**
	 * Filled from the Content-Length header before writing starts; progress text divides it by
	 * 1000 to show KB.
	 */
	static long updateSize = 0;
	static long updateDownloaded = 0;
	/**
	 * Once true, the dispatch loop in main ends, the StatsScreen refresh thread stops, and an
	 * in-progress writeFile aborts after its next chunk.
	 */
	static boolean downloadComplete = false;
	static boolean giveUp = false;
	/**
	 * Byte count at the previous refresh tick, so the refresh thread can show bytes received in
	 * the last second.
	 */
	static long lastDownloaded = 0;
	static long start;
	
	/**
	 * Callable from the worker thread: syncExec runs the dialog on the UI thread and blocks the
	 * caller until the dialog is closed.
	 */
	public static void alert(final String msg) {
		display.syncExec( new Runnable() {
			public void run() {
				MessageBox dialog =
					new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK | SWT.YES);
				dialog.setMessage(msg);
				dialog.setText("IDS Info");
				dialog.open();								
			}
		});		
	}
	
	public static void checkRunning() {
		System.err.println("From start to checkRunning init: " + (System.currentTimeMillis() - start) + " ms");
		if (statsScreen != null)
				statsScreen.setStatus("Checking if already running ...");

		try {
			// The connect succeeds only if something is listening on port 4444 of the local host;
			// the IOException path means no instance is running and the method simply returns.
			Socket sock = new Socket(InetAddress.getLocalHost(),4444);
			System.err.println("checkRunning() created socket.");
			PrintWriter out =
	        new PrintWriter(sock.getOutputStream(), true);
			out.println("Launch");
			System.err.println("checkRunning() wrote Launch... exiting");
			out.flush();
			out.close();
			// A running instance was told to come forward, so this launcher ends before touching
			// versions or files.
			System.exit(0);
		}
		catch (IOException ife) {
			System.err.println("checkRunning() not running... launching IDS");
		}
		System.err.println("From start to checkRunning complete: " + (System.currentTimeMillis() - start) + " ms");
	}
	
	static public int ask(String question) {
		// Creates the dialog directly, without syncExec, so it must be called on the UI thread; it
		// returns SWT.YES or SWT.NO.
		MessageBox dialog =
			new MessageBox(shell, SWT.ICON_INFORMATION | SWT.YES | SWT.NO);
		dialog.setMessage(question);
		dialog.setText("IDS Question");

		// open dialog and await user selection
		return dialog.open();		
	}
	public static void main(String[] args) {
		start = System.currentTimeMillis();

		display = new Display();
		shell = new Shell(display, SWT.CLOSE | SWT.MIN);

		int width = Toolkit.getDefaultToolkit().getScreenSize().width;
		int height = Toolkit.getDefaultToolkit().getScreenSize().height;

		// On wider screens the window is fixed at 320x500 and centred; for a 1024x768 screen that
		// gives a location of (352, 134). Narrow screens get a maximised window instead.
		if (width > 640) {
			shell.setSize(320,500);
			shell.setLocation(width/2-160,height/2-250);
		} else {
			shell.setMaximized(true);
		}

		shell.setText("IDS Version Check");

		StackLayout mainLayout = new StackLayout();
		shell.setLayout(mainLayout);

		statsScreen = new StatsScreen();
		mainLayout.topControl = statsScreen;

		shell.layout();
		statsScreen.doFocus();

		// All network and file work runs here so the UI thread stays free to paint. checkRunning
		// comes first so that a second launch exits before any download.
		Thread t = new Thread() {
			public void run() {	
				checkRunning();
				if (statsScreen != null) statsScreen.setStatus("Creating classpath ...");

				String path = System.getProperty("java.class.path");
				// The install dir is the class path entry holding the launcher jar
				int jarLoc = path.indexOf("IDSLauncher.jar;");
				if (jarLoc != -1) {
					// Example: with class path "C:\a\x.jar;C:\ids\IDSLauncher.jar;C:\b.jar", temp
					// ends at "IDSLauncher.jar" without its ';', the last ';' in temp precedes
					// "C:\ids\", and IDS_PATH becomes "C:\ids\". If the jar is the first entry,
					// cLoc is -1 and the slice starts at 0; if it is the last entry with no
					// trailing ';', nothing matches and "./" is kept.
					String temp = path.substring(0, jarLoc + "IDSLauncher.jar;".length() -1);
					int cLoc = temp.lastIndexOf(";");
					IDS_PATH = temp.substring(cLoc + 1, jarLoc);
					System.err.println("IDS install dir: " + IDS_PATH);
				}
				if (statsScreen != null) statsScreen.setStatus("Checking program file ...");
				File f = new File(FN_CLIENT_JAR);
				
				try {
					/*********************************************
					 * CHECK VERSIONS
					 ********************************************/
					File configFile = new File(IDS_PATH + "ids_winmo.conf");
					Properties configProps = new Properties();
					// A missing config file leaves both values at 0, so local version is 0.0; a
					// non-integer value makes parseInt throw into the outer catch, which skips
					// straight to the launch.
					if (configFile.exists()) {
						configProps.load(new FileInputStream(configFile));
					}
					int locMajor = 0;
					int locMinor = 0;
					if (configProps.containsKey("versionMajor")) {
						locMajor = Integer.parseInt(configProps.getProperty("versionMajor"));
					}
					if (configProps.containsKey("versionMinor")) {							
						locMinor = Integer.parseInt(configProps.getProperty("versionMinor"));
					}
					System.err.println("Local Version: " + locMajor + "." + locMinor);					
					if (statsScreen != null) statsScreen.setLocalVersion(locMajor + "." + locMinor);
					// Check files
					if (statsScreen != null) statsScreen.setStatus("Checking Versions ...");
					String download = "http://" + PAGE_DOWNLOAD + "/";
					String versionPageUrl = download +PAGE_VERSIONS;
					// Get all updated info
					String versionPage;
					try {
						versionPage = fetchPage(versionPageUrl);
					} catch (Exception ex) {
						if (statsScreen != null) statsScreen.setStatus("OFFLINE");
						alert("Version server unreachable, unable to check versions or update");
						// Falls back to the local version as the server reply, so nothing compares
						// newer and a download is attempted only when the client file is missing.
						versionPage = locMajor + "," + locMinor;
					}
					// Extract version numbers
					System.err.println("Server Version: " + versionPage);
					ArrayList versionParts = split(versionPage,",");
					// Parsing as float then truncating accepts replies such as "2,5\n":
					// Float.parseFloat trims the trailing newline, giving 2 and 5. A reply with no
					// comma yields one part, so get(1) throws into the outer catch.
					int serverMajor = (int) Float.parseFloat((String) versionParts.get(0));
					int serverMinor = (int) Float.parseFloat((String) versionParts.get(1));
					if (statsScreen != null) statsScreen.setServerVersion(serverMajor + "." + serverMinor);

					// The major version decides first and minor breaks ties: with local 1.28, a
					// server reply of 1.30 or 2.0 downloads, while 1.27 or 1.28 does not.
					if (!f.exists() 
							||	serverMajor > locMajor 
							|| (serverMajor == locMajor && serverMinor > locMinor)
					) {
						getFileToLocal(download +FN_CLIENT_JAR,FN_CLIENT_JAR);
						System.err.println("Update downloaded: " + FN_CLIENT_JAR);
					}					
						
					// Reached only if any download finished without throwing, so a failed download
					// leaves the old version stored and is retried next run; a lower server
					// version is also recorded as is.
					configProps.setProperty("versionMajor", serverMajor +"");
					configProps.setProperty("versionMinor", serverMinor +"");

					configProps.store(new FileOutputStream(configFile),"IDS info");
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					//Start IDS App
					if (statsScreen != null) statsScreen.setStatus("Launching IDS App ...");								
					// Runs whether or not the check or download succeeded, so an existing jar
					// still starts when the server is unreachable.
					try {
						File file = new File(FN_CLIENT_JAR);

						URL url = file.toURL();

						System.err.println("Creating ClassLoader for path: " + url.getPath());


						// The loader sees only the client jar, delegating everything else to its
						// default parent loader.
						ClassLoader cl = URLClassLoader.newInstance(
							new URL[]{url}
						);
						
						Class mainClass = cl.loadClass("com.ids.winmo.IDSWinMo");

						// Set before instantiation so the dispatch loop in main can end and
						// dispose the launcher window while the client constructor runs on this
						// worker thread.
						giveUp = true;
						mainClass.newInstance();
					} catch (Exception ex) {
						ex.printStackTrace();
						// The alert is skipped once the user has closed the window, since it needs
						// a live shell to show a dialog.
						if (!shell.isDisposed()) alert("Unable to launch IDS: " + ex);
						giveUp = true;
					}					
				}				
			}
		};
		t.start();

		shell.open();

		// Dispatch
		while(!giveUp && !shell.isDisposed()) {
			if(!display.readAndDispatch())
				display.sleep();
		}
		
		try {
			// Reached when giveUp is set or the user closes the window; each dispose is guarded
			// because either may already be disposed.
			if (shell != null && !shell.isDisposed()) shell.dispose();
			if (display != null && !display.isDisposed()) display.dispose();
		} catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Prints every JVM system property to standard error as "Prop: key=value".
	 */
	private static void dumpSystemProperties(){
		Enumeration keys = System.getProperties().keys();
		while(keys.hasMoreElements()){
			String key = (String)keys.nextElement();
			String value = System.getProperty(key);
			System.err.println("Prop: " + key + "=" + value);
		}
	}

	private static void getFileToLocal(String url, String path) throws IOException 
	{
		if (statsScreen != null) statsScreen.setStatus("Downloading update ...");
		if (statsScreen != null) statsScreen.setProgress(0);

		HttpURLConnection uc = (HttpURLConnection)(new URL(url)).openConnection();
		System.err.println("Using url: " + url);
		System.err.println("\tType: " + uc.getContentType());
		System.err.println("\tDisposition: " + uc.getHeaderField("Content-Disposition"));
		System.err.println("\tsize: " + uc.getHeaderField("Content-Length"));    
		System.err.println("\tdate: " + uc.getHeaderField("Last-Modified"));
		// A missing Content-Length header gives null here, and parseLong then throws
		// NumberFormatException, which ends the download before any file is written.
		updateSize = Long.parseLong(uc.getHeaderField("Content-Length"));


		writeFile(path,uc.getInputStream());
		// Set only after writeFile has finished the rename, so it marks a completed replacement of
		// the local file.
		downloadComplete = true;
		if (statsScreen != null) statsScreen.setStatus("Download complete ...");
	}

	private static void writeFile(String path, InputStream in) throws IOException 
	{
		System.err.println("Creating file " +path +".tmp");
		// Writing to a ".tmp" sibling first means a failed or cancelled download leaves any
		// existing jar untouched.
		File tempFile = new File(path +".tmp");
		FileOutputStream out = new FileOutputStream(tempFile);
		byte[] buf = new byte[16384];
		int len;
		while((len = in.read(buf)) != -1){
			out.write(buf, 0, len);
			updateDownloaded += len;
			// Checked after each 16 KB chunk is written, so cancellation leaves a partial ".tmp"
			// file and the exception skips the rename.
			if (giveUp) throw new IOException("User Cancelled");
			if (statsScreen != null) statsScreen.setProgress((updateDownloaded/1000) +" KB of " +(updateSize/1000) +" KB");
			// Average speed since the launcher started, not since the download began: 4,500,000
			// bytes at 9 s shows 4500 KB / 9 = 500 KB/s. The zero guard avoids dividing by zero
			// during the first second.
			int elapsedSecs = (int) (System.currentTimeMillis()-start)/1000;
			if (elapsedSecs == 0) elapsedSecs = 1;
			if (statsScreen != null) statsScreen.setSpeed(((updateDownloaded/1000)/elapsedSecs) +" KB/s");
		}
		out.close();
		File realFile = new File(path);
		// File.renameTo does not replace an existing target on every platform, so the old file is
		// deleted first.
		if (realFile.exists()) realFile.delete();
		tempFile.renameTo(realFile);
		System.err.println("Created file " +path);
	}

	/**
	 * `offset` holds the index of the separator just found and `idx` its length, so each piece
	 * starts right after a separator. "1,28" gives ["1","28"], "a,,b" gives ["a","","b"], "a,"
	 * gives ["a",""] and "" gives [""].
	 */
	public static ArrayList split(String line, String by) {
		ArrayList vals = new ArrayList();
		
		int offset = 0, idx = 0, lineLength = line.length();
		int end;
		
		do {
			end = line.indexOf(by,offset+idx);
			if (end == -1) end = lineLength;
			vals.add(line.substring(offset+idx,end));
			idx = by.length();			
		} while ((offset = line.indexOf(by,end)) != -1);
	
		return vals;
	}
	
	public static String fetchPage(String url) throws Exception {
		// Reads the whole response body into one string; any HTTP or connection error propagates
		// to the caller, which treats it as offline.
		HttpURLConnection uc = (HttpURLConnection)new URL(url).openConnection();
		uc.setRequestMethod("GET");
		uc.setRequestProperty(CONTENT_TYPE,PLAIN_CONTENT_TYPE);
		uc.setRequestProperty("rand",System.currentTimeMillis() +"");//no cache
		InputStream in = uc.getInputStream();
		byte[] buf = new byte[1024];
		int len;
		StringBuffer sb = new StringBuffer();
		while((len = in.read(buf)) != -1){				
			sb.append(new String(buf,0,len));
		}
		String val = sb.toString();		
		in.close();
		return val;
	}
	
	static void checkClientVersion() {
	} 
	
	/**
	 * Status panel placed on the launcher shell. Its setters are called from the worker thread:
	 * each hands the label change to the UI thread with syncExec and does nothing once shell or
	 * display is disposed.
	 */
	static class StatsScreen extends Composite {

		Label statusField;
		Label serverVersionField;
		Label localVersionField;
		Label progressField;
		Label speedField;
		Label elapsedField;
		public void doFocus() {
			display.syncExec(new Runnable() {
				public void run() {
				}
			});
		}
		public StatsScreen() {
			// Uses the static shell as parent, so main must create the shell before this
			// constructor runs.
			super(shell,SWT.NONE);

			setLayout(new FillLayout());
			Composite mainComp = new Composite(this, SWT.NONE);
			GridLayout mainLayout = new GridLayout(1, true);
			mainComp.setLayout(mainLayout);

			statusField = createFilledLabel("Status: ",mainComp);

			localVersionField = createFilledLabel("Local Version: ",mainComp);

			serverVersionField = createFilledLabel("Server Version: ",mainComp);

			elapsedField = createFilledLabel("Elapsed: ",mainComp);

			speedField = createFilledLabel("Connection Speed: ",mainComp);

			progressField = createFilledLabel("Percentage Complete: ",mainComp);

			// Two blank labels add empty grid rows below the status lines.
			createFilledLabel("",mainComp);
			createFilledLabel("",mainComp);
			
			// Refreshes once a second until giveUp. Speed here is the difference since the last
			// tick: 3,700,000 bytes after a tick at 3,200,000 shows 500 KB/s.
			Thread t = new Thread() {
				public void run() {
					while (!giveUp) {
						setProgress((updateDownloaded/1000) +" KB of " +(updateSize/1000) +" KB");
						setSpeed(((updateDownloaded - lastDownloaded) / 1000) +" KB/s");
						lastDownloaded = updateDownloaded;
						setElapsed();
						
						try {
							synchronized(this) {	sleep(1000); } 
						}
						catch (InterruptedException ie) { }
					}
				}
			};
			t.start();
		}
		/**
		 * Starts with a run of spaces and keeps it when label is null.
		 */
		public Text createFilledText(Composite composite, String label){
			Text t = new Text(composite, SWT.BORDER | SWT.SINGLE);
			t.setText( "                      ");
			if (label != null) t.setText(label);
			return t;
		}

		public Combo createFilledCombo(Composite composite, String label[], int idx){
			// Overload that adds no listener; the combo is read-only, fills its grid cell and
			// selects item idx.
			return createFilledCombo(composite, label, idx, SWT.NONE, null);
		}
		public Combo createFilledCombo(Composite composite, String label[], int idx, int event, Listener l){
			Combo c = new Combo(composite, SWT.READ_ONLY);
			c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			c.setItems(label);
			c.select(idx);
			if (l != null) c.addListener(event, l);
			return c;
		}
		public Button createFilledButton(String label, Composite composite){
			// Overload that adds no listener; the push button fills its grid cell.
			return createFilledButton(label, composite, SWT.NONE, null);
		}
		public Button createFilledButton(String label, Composite composite, int event, Listener l){
			Button b = new Button(composite, SWT.PUSH);
			b.setText(label);
			b.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			if (l != null) b.addListener(event, l);
			return b;
		}

		/**
		 * Overload that adds no listener, used for every status line.
		 */
		public Label createFilledLabel(String label, Composite composite){ return createFilledLabel(label, composite, SWT.NONE, null); }		

		public Label createFilledLabel(String label, Composite composite, int event, Listener l){
			Label b = new Label(composite, SWT.NONE);
			b.setText(label);
			b.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			if (l != null) b.addListener(event, l);
			return b;
		}

		public void setStatus(final String status) {
			if (!shell.isDisposed() && !display.isDisposed()) {
				display.syncExec(new Runnable() {
					public void run() {
						statusField.setText("Status: " + status);
					}
				});
			}
		}
		public void setServerVersion(final String version) {
			if (!shell.isDisposed() && !display.isDisposed()) {
				display.syncExec(new Runnable() {
					public void run() {
						serverVersionField.setText("Server Version: " + version);
					}
				});
			}
		}
		public void setLocalVersion(final String version) {
			if (!shell.isDisposed() && !display.isDisposed()) {
				display.syncExec(new Runnable() {
					public void run() {
						localVersionField.setText("Local Version: " + version);
					}
				});
			}
		}
		public void setSpeed(final String speed) {
			if (!shell.isDisposed() && !display.isDisposed()) {
				display.syncExec(new Runnable() {
					public void run() {
						speedField.setText("Connection Speed: " + speed);
					}
				});
			}
		}
		/**
		 * Writes the "Progress: " prefix, replacing the "Percentage Complete: " text that the int
		 * overload writes.
		 */
		public void setProgress(final String prog) {
			if (!shell.isDisposed() && !display.isDisposed()) {
				display.syncExec(new Runnable() {
					public void run() {
						progressField.setText("Progress: " + prog);		
					}
				});
			}
		}
		/**
		 * getFileToLocal calls this with 0 to reset the line before a download starts.
		 */
		public void setProgress(final int perc) {
			if (!shell.isDisposed() && !display.isDisposed()) {
				display.syncExec(new Runnable() {
					public void run() {
						progressField.setText("Percentage Complete: " + perc);		
					}
				});
			}
		}
		/**
		 * Shows whole seconds since `start`, which main sets at launch.
		 */
		public void setElapsed() {
			if (!shell.isDisposed() && !display.isDisposed()) {
				display.syncExec(new Runnable() {
					public void run() {
						elapsedField.setText("Elapsed: " + (int)(System.currentTimeMillis()-start)/1000+"s");
					}
				});
			}
		}
		/**
		 * Sets the elapsed label directly without syncExec, so it must be run on the UI thread,
		 * for example by passing it to the display's asyncExec or syncExec.
		 */
		static class ElapsedUpdate implements Runnable {
			private final IDSLauncher.StatsScreen screen;
			ElapsedUpdate(IDSLauncher.StatsScreen statsScreen) {
				screen = statsScreen;
			}
			public void run() {
				screen.elapsedField.setText("Elapsed: " +
						(int)(System.currentTimeMillis()-IDSLauncher.start)/1000+"s");
			}
		}
	};
}
