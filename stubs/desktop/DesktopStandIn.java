// Stand-in for the desktop application, which this project doesn't hold: a small client written from
// what RemoteServer reads and writes. It connects to the phone, answers the system-information request
// with its screen size, and sends frames of its own virtual screen as PNG: one after the answer and one
// after each command. Every command it receives is printed on a line of its own and applied to that
// screen. A line "disconnect" on its input sets the disconnect field of the next frame.
//
// Run: java stubs/desktop/DesktopStandIn.java [host] [port] [width] [height]
// (defaults 127.0.0.1 2345 1280 800). When the phone closes the connection it connects again; it
// stops once the phone refuses.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class DesktopStandIn {

	static final Pattern COMMAND = Pattern.compile("<(\\w+)>(.*?)</\\1>", Pattern.DOTALL);

	final int width, height;
	int padWidth, padHeight;
	int zoom = 0, pointerX = -1, pointerY = -1, clipX = 0, clipY = 0;
	boolean clicked = false;
	volatile boolean disconnect = false;
	DataOutputStream out;

	DesktopStandIn(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 2345;
		DesktopStandIn desktop = new DesktopStandIn(args.length > 2 ? Integer.parseInt(args[2]) : 1280,
				args.length > 3 ? Integer.parseInt(args[3]) : 800);
		Thread console = new Thread(desktop::readConsole);
		console.setDaemon(true);
		console.start();
		boolean connectedOnce = false;
		for (int tries = 0; tries < 120; tries++) {
			Socket socket;
			try {
				socket = new Socket(host, port);
			} catch (ConnectException refused) {
				if (connectedOnce)
					break;
				Thread.sleep(1000); // the phone is not listening yet
				continue;
			}
			connectedOnce = true;
			System.out.println("connected to " + host + ":" + port);
			try (Socket s = socket) {
				desktop.serve(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
			} catch (IOException closed) {
			}
			System.out.println("connection closed by the phone");
		}
		System.out.println("stopped");
	}

	void readConsole() {
		try {
			BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = console.readLine()) != null;) {
				if (line.trim().equals("disconnect")) {
					disconnect = true;
					sendFrame();
				}
			}
		} catch (IOException e) {
		}
	}

	void serve(DataInputStream in, DataOutputStream out) throws Exception {
		this.out = out;
		StringBuilder buffer = new StringBuilder();
		int b;
		while ((b = in.read()) != -1) {
			buffer.append((char) b);
			Matcher m = COMMAND.matcher(buffer);
			if (!m.find())
				continue;
			String tag = m.group(1), value = m.group(2);
			System.out.println(m.group(0));
			buffer.delete(0, m.end());
			apply(tag, value);
		}
	}

	void apply(String tag, String value) throws Exception {
		switch (tag) {
		case "SYSTEM": // the pad's width, height and whether it is the first connection
			String[] pad = value.split(",");
			padWidth = Integer.parseInt(pad[0]);
			padHeight = Integer.parseInt(pad[1]);
			out.write(("---PartStart<xml><requesttype>SYSTEM</requesttype><screenwidth>" + width
					+ "</screenwidth><screenheight>" + height + "</screenheight></xml>---PartEnd").getBytes("UTF-8"));
			out.flush();
			Thread.sleep(500); // the phone reads the answer on its own before it reads frames
			break;
		case "MOUSE": // x,y:L,R in this screen's pixels, 1 for a pressed button
			String[] xy = value.split(":")[0].split(",");
			pointerX = Integer.parseInt(xy[0]);
			pointerY = Integer.parseInt(xy[1]);
			clicked = value.split(":")[1].contains("1");
			break;
		case "ZOOM":
			zoom = Integer.parseInt(value);
			break;
		case "CLIP": // the pad's offset into this screen at zoom 1, zero or negative
			clipX = Integer.parseInt(value.split(",")[0]);
			clipY = Integer.parseInt(value.split(",")[1]);
			break;
		case "DISCONNECT":
			throw new IOException("the phone disconnected");
		default: // TEXT, KEY, PERFORM, ERROR: printed above
		}
		sendFrame();
	}

	/** The screen: a desktop, a window, and the pointer where MOUSE put it, red after a click. */
	BufferedImage screen() {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x1565C0));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(width / 8, height / 8, width / 2, height / 2);
		if (pointerX >= 0) {
			g.setColor(clicked ? Color.RED : Color.WHITE);
			g.fillPolygon(new int[] { pointerX, pointerX + 24, pointerX + 8 }, new int[] { pointerY, pointerY + 10, pointerY + 24 }, 3);
		}
		g.dispose();
		return image;
	}

	/** At zoom 0 the whole screen fits the pad; at zoom 1 the pad-sized part at the clip offset. */
	synchronized void sendFrame() throws IOException {
		if (out == null || padWidth <= 0 || padHeight <= 0)
			return;
		BufferedImage frame;
		int x = 0, y = 0;
		if (zoom == 0) {
			frame = new BufferedImage(padWidth, padHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = frame.createGraphics();
			g.drawImage(screen(), 0, 0, padWidth, padHeight, null);
			g.dispose();
		} else {
			x = Math.max(clipX, Math.min(0, padWidth - width));
			y = Math.max(clipY, Math.min(0, padHeight - height));
			frame = screen().getSubimage(-x, -y, Math.min(padWidth, width), Math.min(padHeight, height));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(frame, "png", png);
		out.writeUTF("<LEN>" + png.size() + "</LEN>");
		out.writeUTF(x + "," + y + "," + frame.getWidth() + "," + frame.getHeight() + "," + zoom + "," + disconnect);
		out.write(png.toByteArray());
		out.flush();
	}
}
