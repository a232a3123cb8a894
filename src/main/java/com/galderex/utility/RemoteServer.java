/*
 * Runs a TCP server that lets a desktop client show its screen on the phone and receive mouse,
 * key, text, zoom and clip commands from it. The thread listens on the port. For each client it
 * opens the streams, opens the mouse pad screen and sends a system-info request. An XML reader
 * waits for the reply, and a SYSTEM reply starts a frame reader that decodes images for the UI.
 * Commands from the UI set shared fields and post to Handlers, which queue writes on one executor
 * thread. Each connection gets a new currentToken, and both readers return once the token no
 * longer matches theirs.
 */
package com.galderex.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.galderex.xml.StreamGenerator;
import com.galderex.xml.TagHandler;
import com.belberen.MousePadActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteServer extends Thread {

	/**
	 * Null until a client connects; sendCommand and send write nothing while it is null.
	 */
	OutputStream output = null;
	InputStream input = null;
	DataInputStream din = null;
	Thread writerThread = null, readerThread = null;
	/**
	 * Ends the accept loop in run and the frame reader loop; stopMe and resetAll set it.
	 */
	boolean terminate = false;

	/**
	 * Desktop pixels per phone pixel, set from a SYSTEM reply. A 1920-wide desktop and a 720-wide
	 * phone give 2.666…; mouseMove scales touches by it when the server zoom is not 1.
	 */
	double xRatio = 1.0;
	double yRatio = 1.0;

	/**
	 * Identifies the live connection: readers started with an older token stop at their next
	 * check. stopMe clears it.
	 */
	String currentToken = "";
	/**
	 * Stays -1 until the first frame's fields line supplies the fifth field.
	 */
	int serverZoomLevel = -1;


	Context context;
	
	/**
	 * Draws a dark grey image the desktop's size with white diagonals, a centre cross and a
	 * border, then shows it at 0,0 with zoom 1 until real frames arrive. It also clears
	 * disconnectPopup.
	 */
	Handler placeholderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				Bitmap b = Bitmap.createBitmap(Util.PC_WIDTH, Util.PC_HEIGHT,
						Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				Paint p = new Paint();
				p.setStyle(Paint.Style.FILL);
				p.setColor(Color.DKGRAY);
				Rect r = new Rect(0, 0, Util.PC_WIDTH, Util.PC_HEIGHT);
				c.drawRect(r, p);
				p.setStyle(Paint.Style.STROKE);
				p.setColor(Color.WHITE);
				c.drawLine(0, 0, Util.PC_WIDTH, Util.PC_HEIGHT, p);
				c.drawLine(Util.PC_WIDTH, 0, 0, Util.PC_HEIGHT, p);
				c.drawLine(Util.PC_WIDTH / 2, 0, Util.PC_WIDTH / 2,
						Util.PC_HEIGHT, p);
				c.drawLine(0, Util.PC_HEIGHT / 2, Util.PC_WIDTH,
						Util.PC_HEIGHT / 2, p);

				c.drawRect(1, 1, Util.PC_WIDTH - 2, Util.PC_HEIGHT - 2, p);
				Util.mousePadUI.setRemoteImage(b, 0, 0, 1);
				Util.mousePadUI.disconnectPopup = false;
			} catch (Throwable t) {
				Util.trace("Issue here : " + t);
			}
		}
	};

	ServerSocket serversocket = null;
	Socket clientsocket = null;
	Thread uiHandler = null;
	boolean uiRead = false;

	Thread xmlThread = null;

	/**
	 * Written by clipMove and setZoom, then read when the matching handler runs, so the value sent
	 * is the latest one at that moment.
	 */
	int clipX = 0, clipY = 0;
	int zoomLevel = 1;
	/**
	 * Opens the mouse pad screen with FLAG_ACTIVITY_CLEAR_TOP once a client is accepted; failures
	 * are only traced.
	 */
	Handler showPadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {

				Util.trace("Showing MousePad 1");
				Util.trace("Showing New MousePad Screen");
				Intent i = new Intent(context,
						MousePadActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);

			} catch (Throwable t) {
				Util.trace("Showing MousePad Issue " + t);
			}
		}
	};

	/**
	 * Screen offsets from the first two fields of each frame header, passed to the UI with each
	 * image.
	 */
	int actualX = 0, actualY = 0;

	/**
	 * extractFields posts here when the desktop flags a disconnect, so teardown runs on the
	 * handler's thread and not inside the frame reader.
	 */
	Handler manualDisconnectHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				s("Manaul Disconnect initiated..");
				manualDisconnect();
			} catch (Throwable t) {
				s("Issue Manual Disconnect 1 " + t);
			}
		}

	};

	// sendCommand writes on this one thread, in order: Android refuses network writes on the
	// main thread.
	ExecutorService writer = Executors.newSingleThreadExecutor();

	/**
	 * Latest pointer position in desktop coordinates and button states. mouseHandler resets L and
	 * R to -1 after sending, so a button state goes out once.
	 */
	double mX = -1, mY = -1;
	int L = -1, R = -1;

	Handler mouseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				s("Mouse MX=" + mX + " MY=" + mY);
				// Casts truncate: mX 100.6, mY 250.2, L 1, R -1 gives
				// "<MOUSE>100,250:1,-1</MOUSE>".
				String s = "<MOUSE>" + (int) mX + "," + (int) mY + ":" + L + ","
						+ R + "</MOUSE>";
				s(("Sending Mouse " + s));
				sendCommand(s);
				L = -1;
				R = -1;

			} catch (Throwable t) {
				s("Issue Sending Mouse " + t);
				s("output is  " + output);
			}

		}
	};

	Handler zoomHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String s = "<ZOOM>" + zoomLevel + "</ZOOM>";
				sendCommand(s);

			} catch (Throwable t) {
				s("Issue Sending zoom " + t);
				s("output is  " + output);
			}

		}
	};

	Handler clipHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String s = "<CLIP>" + clipX + "," + clipY + "</CLIP>";
				sendCommand(s);

			} catch (Throwable t) {
				s("Issue Sending zoom " + t);
				s("output is  " + output);
			}

		}
	};

	Handler cancelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// The disconnect message is whatever Util builds, sent through the ordered writer.
				String s = Util.getDisconnectXml();
				sendCommand(s);
			} catch (Throwable t) {
				s("Issue Sending Disconnecting " + t);
			}
			try {
				s("Cancel Conncting has been called");
			} catch (Throwable e) {

			}

		}
	};

	Handler textHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// A null text becomes the literal "null" through string concatenation.
				String s = "<TEXT>" + msg.obj + "</TEXT>";
				sendCommand(s);

			} catch (Throwable t) {
				s("Issue Sending Disconnecting " + t);
			}

		}
	};

	/**
	 * Sent as "true" or "false" inside PERFORM tags by performHandler.
	 */
	boolean performance = true;
	Handler performHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String s = "<PERFORM>" + performance + "</PERFORM>";
				sendCommand(s);
			} catch (Throwable t) {
				s("Issue Sending PEROFMR " + t);
			}
		}
	};

	Handler controlHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String s = "<KEY>" + msg.obj + "</KEY>";
				sendCommand(s);
			} catch (Throwable t) {
				s("Issue Sending Control " + t);
			}
		}
	};

	private int port;

	/**
	 * The thread starts inside the constructor, so listening begins right away. firstTimeConnect
	 * marks the first system-info request.
	 */
	public RemoteServer(Context ctx_, int listen_port) {
		context = ctx_;
		this.port = listen_port;
		firstTimeConnect = true;
		start();
	}

	/**
	 * Queues the write on the single writer thread so commands leave in call order. Output is
	 * checked when the task runs, so a command queued before disconnect is dropped. After
	 * writer.shutdown the executor rejects new tasks, and that exception is only traced.
	 */
	public void sendCommand(final String command) {
		try {
			writer.execute(new Runnable() {
				public void run() {
					try {
						if (output != null) {
							r("Sending..");
							output.write(command.getBytes());
							output.flush();
						}
					} catch (Exception e) {
						Util.trace("SendCommand issue " + e);
					}
				}
			});

		} catch (Throwable t) {
			Util.trace("SendCommand THreadissue " + t);
		}
	}

	boolean firstTimeConnect = true;

	boolean writingStream = false;

	/**
	 * Writes on the caller's thread, bypassing the writer queue, and lets write errors reach the
	 * caller. It is skipped while writingStream is true or there is no output.
	 */
	public void send(String command) throws Exception {

		if (!writingStream) {
			if (output != null) {
				r("Sending..");
				output.write(command.getBytes());
				output.flush();
			}
		}
	}

	/**
	 * Collects raw chunks from the XML reader until the end marker appears; it is replaced after
	 * each complete reply.
	 */
	StringBuffer xmlBuffer = new StringBuffer();

	/**
	 * Keeps the XML reader looping. requestSystemInfo sets it, and it is cleared as soon as a full
	 * reply is seen.
	 */
	boolean firstRead = false;

	public void handleCommandXml(String xml) throws SocketException {

		try {
			// Keeps only the text between the markers, e.g. "…PartStart <a/> ---PartEnd" yields "
			// <a/> " before trim. Any parse failure or missing requesttype is caught and traced
			// below.
			String xmlFile = xml.substring(xml.indexOf("PartStart")
					+ "PartStart".length(), xml.indexOf("---PartEnd"));
			r("XML IS ==== " + xmlFile);
			StreamGenerator stream = new StreamGenerator();
			xmlFile = xmlFile.trim();
			stream.saveStream(xmlFile);

			r("Parsing XML");

			TagHandler parser = new TagHandler(stream.getSavedInputStream());
			parser.parseXml();

			r("Parsing Done " + parser);

			String[] request = parser.getElement("requesttype");

			r("Handling Request");
			handleRequest(request[0], parser);
		} catch (Throwable t) {
			Util.trace("Handle 1 issue " + t);
			r("handle issue issue " + t);
		}

	}

	public void startReader(String myToken) {
		// Dropping the old reference does not stop that thread; it stops through the firstRead and
		// token checks.
		if (xmlThread != null) {
			try {
				xmlThread = null;
			} catch (Throwable e) {

			}
		}
		r("Starting XML Reader");
		xmlThread = new Thread() {
			@Override
			public void run() {
				r("Reader Started...");
				// Stops once a newer connection has replaced the token
				while (firstRead) {
					if (myToken.equalsIgnoreCase(currentToken)) {
						try {

							if (input != null) {
								// Reads up to 512 bytes at a time and appends them, rechecking the
								// whole buffer for the end marker after each chunk.
								byte[] buffer = new byte[512];
								int ch = input.read(buffer, 0, buffer.length);
								if (ch < 0) {
									return; // the desktop closed before answering
								}
								xmlBuffer.append(new String(buffer, 0, ch));
								if (xmlBuffer.toString().indexOf("---PartEnd") != -1) {
									r("i got something...."
											+ xmlBuffer.toString());
									// Cleared before handling so this loop ends even if handling
									// fails; the thread returns after one reply.
									firstRead = false;
									handleCommandXml(xmlBuffer.toString());
									xmlBuffer = new StringBuffer();
									return;
								}

							} else {
								try {
									sleep(100);
									yield();

								} catch (Exception e) {
								}
							}

						} catch (Throwable t) {
							// A read error marks the socket disconnected, then the loop retries
							// every 100 ms while firstRead holds and the token still matches.
							Util.isSocketConnected = false;
							Util.trace("XmlThread isueu " + t);
							try {
								sleep(100);
								yield();

							} catch (Exception e) {
							}
						}
					} else {
						return;
					}

				}

			}
		};

		xmlThread.start();

	}

	/**
	 * Broadcasts OVERRIDE_DIMENSION with the desktop width and height as extras.
	 */
	private void makeSizeBroadcast(int w, int h) {
		try {
			final Intent i = new Intent();
			i.setAction("OVERRIDE_DIMENSION");
			i.putExtra("HEIGHT", h);
			i.putExtra("WIDTH", w);
			context.sendBroadcast(i);
			Util.trace("Inside", "inside Broadcasting");

		} catch (Throwable t) {
			Util.trace("ERROR Broadcast", t.toString());
			t.printStackTrace();
		}

	}

	/**
	 * Only SYSTEM is acted on; any other request type is ignored.
	 */
	private void handleRequest(String request_type, TagHandler parser) {

		if (request_type.equalsIgnoreCase("SYSTEM")) {
			r("Received System Info");
			String[] width = parser.getElement("screenwidth");
			String[] height = parser.getElement("screenheight");

			Util.PC_WIDTH = Integer.parseInt(width[0]);
			Util.PC_HEIGHT = Integer.parseInt(height[0]);

			// If the desktop is shorter than the phone, the pad is resized and the streams are
			// released, so no frame reader starts. Otherwise ratios are set, e.g. desktop
			// 1920x1440 on a 720x1280 phone gives xRatio 2.666… and yRatio 1.125.
			if (Util.PC_HEIGHT < Util.getMobileScreenHeight()) {
				makeSizeBroadcast(Util.PC_WIDTH, Util.PC_HEIGHT);
				Util.trace("Inside", "inside Mobile H=" + Util.getMobileScreenHeight()
						+ "  PC Height=" + Util.PC_HEIGHT);
				if (MousePadActivity.instance != null) {
					Util.OVERRIDED_HEIGHT = Util.PC_HEIGHT;
					MousePadActivity.instance
					.overridePadSize();
				}
				try {
					release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				placeholderHandler.sendMessage(placeholderHandler.obtainMessage());

				Util.trace("PC = " + Util.PC_WIDTH + " , " + Util.PC_HEIGHT);
				r("Mobile Width =" + Util.screenWidth);
				r("Mobile Height =" + Util.getMobileScreenHeight());

				xRatio = (Util.PC_WIDTH * 1.0) / Util.screenWidth;
				yRatio = (Util.PC_HEIGHT * 1.0) / Util.getMobileScreenHeight();

				r("xRatio=" + xRatio + " yRatio=" + yRatio);
				startFrameReader(currentToken);
			}

		}
	}

	private void s(String m) {
		Util.trace("SERVER-1 ." + m);
	}

	private void r(String m) {
		Util.trace("SERVER-2 ." + m);
	}
	
	/**
	 * Listens on the port and sets up each accepted client connection.
	 */
	@Override
	public void run() {
		try {
			// create server socket
			serversocket = new ServerSocket(this.port);
			Util.isServerRunning = true;
		} catch (Exception e) {
			s("\nFatal Error:" + e.getMessage());
			return;
		}

		s("OK!\n");

		// Closing serversocket from stopMe or resetAll makes accept throw SocketException; the
		// loop then sees terminate and exits.
		while (!terminate) {
			s("\nReady, Waiting for requests...\n");
			try {
				Socket accepted = serversocket.accept();
				// A client accepted after a stop request is closed at once rather than served.
				if (terminate) {
					accepted.close();
					break;
				}
				clientsocket = accepted;
				clientsocket.setTcpNoDelay(false);
				clientsocket.setReuseAddress(true);
				clientsocket.setKeepAlive(true);
				clientsocket.setSoTimeout(0);

				// Closes the previous client's streams before the token changes, so old readers
				// fail or see a mismatched token and stop.
				release();
				currentToken = Util.getNewToken();
				InetAddress client = clientsocket.getInetAddress();
				s(client.getHostName() + " connected to server.\n");

				input = clientsocket.getInputStream();
				din = new DataInputStream(input);

				output = new DataOutputStream(clientsocket.getOutputStream());
				Util.isSocketConnected = true;
				showPadHandler.sendMessage(showPadHandler.obtainMessage());
				// Must follow the stream setup, since send writes on output and the reader reads
				// from input.
				requestSystemInfo();
				firstTimeConnect = false;
			} catch (SocketException socketException) {
				Util.isSocketConnected = false;
				s("\nClient Error 1:" + socketException.getMessage());
			} catch (Exception e) {
				s("\nClient Error 2:" + e.getMessage());
			} catch (Throwable t) {
				s("\nClient Error 3:" + t.getMessage());
			}
		}
	}

	/**
	 * Sends the system-info request again on the current connection and restarts the XML reader,
	 * with the first-connect flag now false.
	 */
	public void readyToProceed() {
		requestSystemInfo();
		firstTimeConnect = false;
	}

	/**
	 * Closes and nulls the stream fields. Each step has its own try, so a null or already closed
	 * stream does not skip the rest. Closing a socket's stream also closes that socket.
	 */
	public void release() {

		try {
			uiRead = false;
			uiHandler = null;
		} catch (Throwable e) {

		}
		try {
			input.close();
			din.close();
		} catch (Throwable e) {
		}
		try {
			output.close();
		} catch (Throwable e) {

		}
		try {
			input = null;
			din = null;
		} catch (Throwable e) {

		}
		try {
			output = null;
		} catch (Throwable e) {

		}

	}

	/**
	 * The writer is shut down first, so it accepts no new commands. Closing serversocket unblocks
	 * accept, and clearing currentToken makes both readers stop at their next token check.
	 */
	public void stopMe() {
		writer.shutdown();
		try {
			terminate = true;
			Util.isServerRunning = false;
			Util.isSocketConnected = false;
			serversocket.close();
			
			serversocket = null;
		} catch (Throwable t) {
		}
		
		try {
			clientsocket.close();
			clientsocket = null;
		} catch (Throwable t) {
		}
		

		try {
			uiRead = false;
			uiHandler = null;
		} catch (Throwable e) {

		}
		try {
			input.close();
			din.close();
		} catch (Throwable e) {
		}
		try {
			output.close();
		} catch (Throwable e) {

		}
		try {
			input = null;
			din = null;
		} catch (Throwable e) {

		}
		try {
			output = null;
		} catch (Throwable e) {

		}

		try {
			readerThread = null;
		} catch (Throwable e) {

		}
		try {
			writerThread = null;
		} catch (Throwable e) {

		}

		currentToken = "";

	}

	/**
	 * firstRead is set after the send and before the reader starts, because the reader loop runs
	 * only while it is true. If send throws, no reader starts.
	 */
	private void requestSystemInfo() {
		try {
			Util.trace("Requestig OS info ");

			send(Util.getSystemInfoXml(firstTimeConnect));
			firstRead = true;

			startReader(currentToken);

		} catch (Exception e) {
			Util.trace("OS info Issue " + e);
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns the value between the start tag and the end tag.
	 */
	private String getTagData(String sTag, String eTag, String data) {
		// "<LEN>1234</LEN>" gives "1234". A missing end tag makes substring throw, which the frame
		// reader handles in its general catch, not the number branch.
		return data.substring(data.indexOf(sTag) + sTag.length(),
				data.indexOf(eTag));
	}
	
	/**
	 * Each frame is a UTF line holding <LEN>n</LEN>, a UTF line of comma-separated fields, then
	 * exactly n image bytes. The loop runs until terminate is set or the token changes.
	 */
	public void startFrameReader(final String myToken) {
		
		readerThread = new Thread("ReaderThread") {
			public void run() {
				s("Reader Thread started....");
				s("Terminate = " + terminate);
				s("I AM STARTED........");
				while (!terminate) {
					if (myToken.equalsIgnoreCase(currentToken) == false) {
						return;
					}
					try {
						// Each frame: a length line, a fields line, then the image bytes
						String lenD = din.readUTF();
						s("Len received is = " + lenD);
						int len = Integer.parseInt(getTagData("<LEN>", "</LEN>", lenD));
						s("First Line = " + len);
						String secondLine = din.readUTF();
						s("Second Line = " + secondLine);
						extractFields(secondLine);

						// Checked after the fields line so both UTF lines are already consumed. A
						// negative length goes to the number branch, which sends Util's error XML
						// and keeps reading.
						if (len < 0) {
							throw new NumberFormatException("Invalid length: " + len);
						}
						byte[] b = readFrame(len);
						s("bytes received of length = " + b.length);
						// BitmapFactory returns null for undecodable bytes; the copy below then
						// throws and the general catch shows the disconnect popup.
						Bitmap bmp = BitmapFactory.decodeByteArray(b, 0,
								b.length);

						r("Step - 3 " + bmp);

						// Only the mutable ARGB_8888 copy is kept, so the decoded original is
						// recycled right away.
						Bitmap mutableBitmap = bmp.copy(
								Bitmap.Config.ARGB_8888, true);
						r("Step - 4");
						bmp.recycle();

						r("Step - 5");
						if (Util.mousePadUI != null) {
							Util.mousePadUI.updateRemoteImage(mutableBitmap,
									actualX, actualY, serverZoomLevel);
						}

						r("Step - 6");
						if (Util.mousePadUI != null) {
							Util.mousePadUI.setReceivedCords(actualX, actualY,
									serverZoomLevel);
						}
						r("Step - 7");

					} catch (NumberFormatException ex) {
						s("Got number format exp : " + ex);
						// A bad length or number sends the error XML and the loop goes on without
						// stopping.
						resetInput();
					} catch (Throwable ex) {
						if (Util.mousePadUI != null) {
							Util.mousePadUI.disconnectPopup = true;
						}

						Util.trace("X isueu 2 " + ex);
						Util.trace("Error 1 : " + ex);
						Util.trace("X1 " + ex);
						ex.printStackTrace();
						try {
							// The 100 ms sleep keeps a failing stream from spinning this loop.
							sleep(100);
						} catch (Throwable e) {

						}
					}
				}

			}
		};
		readerThread.start();

	}

	/**
	 * Reads exactly len bytes from the input, growing the buffer as data arrives.
	 */
	private byte[] readFrame(int len) throws IOException {
		// read may return fewer bytes than asked, so the loop runs until len bytes arrive. len
		// 20000 could take reads of 8192, 8192 and 3616. len 0 returns an empty array; an early
		// end of stream throws EOFException.
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, chunk.length));
		int remaining = len;
		while (remaining > 0) {
			int n = din.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Field 0 is x, 1 is y, 4 is the server zoom and 5 the disconnect flag; 2 and 3 are only
	 * logged. "10,20,a,b,2,false" gives offsets 10,20, zoom 2 and no disconnect. With fewer
	 * fields, values parsed before the failing index stay set.
	 */
	private void extractFields(String sizeStr) {
		try {
			String[] split = TextUtils.split(sizeStr, ",");
			for (int i = 0; i < split.length; i++) {
				s("Fields i=" + i + " = " + split[i]);
			}
			actualX = Integer.parseInt(split[0]);
			actualY = Integer.parseInt(split[1]);

			serverZoomLevel = Integer.parseInt(split[4]);

			s("Server Zoom level = " + serverZoomLevel);
			Util.PC_ZOOM = serverZoomLevel;
			if(MousePadActivity.instance != null){
				MousePadActivity.instance.updateZoomButton();
			}

			s("Request To Disconect = " + split[5]);
			Util.mousePadUI.disconnectPopup = split[5].equalsIgnoreCase("true");

			if (Util.mousePadUI.disconnectPopup) {
				manualDisconnectHandler.sendMessage(manualDisconnectHandler
						.obtainMessage());
			}

		} catch (Throwable t) {
			s("Issue Extracting Fields = " + t);
		}
	}

	/**
	 * Runs resetAll and then stopMe; both tolerate nulls, so repeated closes are harmless. Then it
	 * stops the activity, broadcasts TERMINATE_SELF and closes any popup. A failure part way skips
	 * the remaining steps.
	 */
	public void manualDisconnect() {
		try {
			resetAll();
			stopMe();
			
			if (MousePadActivity.instance != null) {
				MousePadActivity.instance.stopMe();
			}
			context.sendBroadcast(new Intent("TERMINATE_SELF"));
			Util.mousePadUI.dismissPopupIfOpen();
		} catch (Throwable t) {
			Util.trace("Manual Disconnect Issue " + t);
		}
	}

	/**
	 * Runs on the frame reader thread and writes directly through send; errors are swallowed so
	 * the reader keeps looping.
	 */
	private void resetInput() {
		try {
			s("RESTING INOPUT............");
			send(Util.getErrorXml());
		} catch (Throwable e) {

		}
	}

	/**
	 * Like stopMe but leaves currentToken set; setting terminate alone ends the frame reader at
	 * its next loop check.
	 */
	public void resetAll() {
		writer.shutdown();
		Util.isServerRunning = false;
		Util.isSocketConnected = false;
		terminate = true;
		uiRead = false;

		try {
			serversocket.close();
			serversocket = null;
		} catch (Throwable t) {
		}

		try {
			din.close();
			din = null;
		} catch (Throwable t) {
		}
		try {
			clientsocket.close();
			clientsocket = null;
		} catch (Throwable t) {
		}

		try {
			input.close();
			input = null;
		} catch (Throwable t) {
		}

		try {
			output.close();
			output = null;
		} catch (Throwable t) {
		}

		try {
			readerThread = null;
		} catch (Throwable e) {

		}

		try {
			uiHandler = null;
		} catch (Throwable e) {

		}

	}

	public void mouseMove(float x, float y, int left, int right) {

		// At server zoom 1 the touch is offset by the shown bitmap position: bmpX -300 and x 50
		// give 350. Otherwise it is scaled, e.g. x 100 with xRatio 2.5 gives 250.
		if (serverZoomLevel == 1) {

			mX = (int) (Math.abs(Util.mousePadUI.bmpX) + x);
			mY = (int) (Math.abs(Util.mousePadUI.bmpY) + y);

		} else {
			mX = xRatio * x;
			mY = yRatio * y;
		}

		L = left;
		R = right;
		mouseHandler.sendMessage(mouseHandler.obtainMessage());
	}

	public void setZoom(int zoom) {
		zoomLevel = zoom;
		r("Setting zoom to " + zoomLevel);
		zoomHandler.sendMessage(zoomHandler.obtainMessage());
	}

	public void clipMove(int cX, int cY) {
		clipX = cX;
		clipY = cY;
		clipHandler.sendMessage(clipHandler.obtainMessage());
	}

	public void cancelConnect() {
		cancelHandler.sendMessage(cancelHandler.obtainMessage());
	}

	/**
	 * The text rides in the message's obj, so each call sends its own value even if several are
	 * queued.
	 */
	public void sendText(String text) {
		textHandler.sendMessage(textHandler.obtainMessage(0, text));
	}

	public void setPerformance(boolean perform) {
		performance = perform;
		performHandler.sendMessage(performHandler.obtainMessage());
	}

	public void controlKey(String text) {
		controlHandler.sendMessage(controlHandler.obtainMessage(0, text));
	}

}
