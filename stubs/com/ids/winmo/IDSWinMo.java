// Stand-in for the IDS client, which can't be had here: the launcher loads this class from IDSWinMo.ids
// and creates it. Like the running client, it listens on port 4444, where a second launcher sends "Launch".
package com.ids.winmo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class IDSWinMo {

	public IDSWinMo() {
		System.out.println("IDSWinMo started");
		new Thread() {
			public void run() {
				try (ServerSocket server = new ServerSocket(4444)) {
					while (true) {
						try (Socket sock = server.accept()) {
							BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
							String line;
							while ((line = in.readLine()) != null) System.out.println("IDSWinMo got: " + line);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}
}
