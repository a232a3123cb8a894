/*
 * Each test launches the app afresh through AppStart's host and steps through the screens as a
 * user would, while the Desktop class holds the other end of the phone's socket. connect walks
 * from the menu to a pad showing the desktop's first frame. It then wraps the server's output so
 * that a write from the main thread fails, so later sends pass only when made off that thread.
 * Tests compare the exact messages the phone writes with what each step should send.
 */
package com.belberen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galderex.utility.MousePad;
import com.galderex.utility.RemoteServer;
import com.galderex.utility.Util;
import com.galderex.xml.StreamGenerator;
import com.galderex.xml.TagHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 13 and 19: the desktop is played by a socket client on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	AppStart host;
	Desktop desktop;
	MousePad pad;

	@Before
	public void setUp() throws Exception {
		host = new AppStart();
		host.launch();
	}

	@After
	public void tearDown() throws Exception {
		// Screens and the server are closed before the socket, and the socket is closed only when
		// a test made one.
		host.closeAll();
		if (desktop != null)
			desktop.socket.close();
	}

	/** The desktop's end of RemoteServer's wire. */
	static class Desktop {
		/**
		 * The connection is made as the object is built, so construction throws unless the phone
		 * is already listening.
		 */
		final Socket socket = new Socket("127.0.0.1", 2345);
		final DataInputStream in;
		final DataOutputStream out;

		Desktop() throws IOException {
			// A message that never comes fails the read after five seconds instead of hanging the
			// test.
			socket.setSoTimeout(5000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}

		/** The phone's next message, a whole <TAG>value</TAG>. */
		String read() throws IOException {
			StringBuilder s = new StringBuilder();
			// Reads a byte at a time, each as one char, until the text is an opening tag, then
			// anything including line breaks, then the same tag closed: "<ZOOM>1</ZOOM>" stops at
			// its last '>'.
			while (!s.toString().matches("(?s)<(\\w+)>.*</\\1>"))
				s.append((char) in.readUnsignedByte());
			return s.toString();
		}

		void answer(int w, int h) throws IOException {
			// Raw bytes between the PartStart and PartEnd markers, with no length in front.
			out.write(("---PartStart<xml><requesttype>SYSTEM</requesttype><screenwidth>" + w + "</screenwidth><screenheight>" + h
					+ "</screenheight></xml>---PartEnd").getBytes());
		}

		void frame(int length, String fields, byte[] image) throws IOException {
			// writeUTF puts a two-byte length before each string; the length header, the comma
			// fields and the image bytes follow in that order.
			out.writeUTF("<LEN>" + length + "</LEN>");
			out.writeUTF(fields);
			out.write(image);
		}
	}

	static byte[] png(int rgb) throws IOException {
		// A 100 by 50 image of one colour; TYPE_INT_RGB is opaque, so 0xFF0000 decodes to a pixel
		// equal to Color.RED.
		BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 50; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	boolean landed(int color) throws Exception {
		// Pixel 10,10 lies inside the 100 by 50 patch that the frames cover.
		return host.waitFor(() -> pad.remoteImage != null && pad.remoteImage.getBitmap() != null
				&& pad.remoteImage.getBitmap().getPixel(10, 10) == color, 5);
	}

	/** Menu Connect, then a desktop of 1280x800 whose first frame lands on the pad; returns the phone's request. */
	String connect(int zoom) throws Exception {
		host.step("Connect");
		assertTrue(host.waitFor(() -> host.top() instanceof ConnctionActivity, 5));
		// The phone listens only once the connection screen is up, so the desktop connects after
		// that wait.
		desktop = new Desktop();
		// The phone speaks first, so its request is read before the desktop answers.
		String request = desktop.read();
		desktop.answer(1280, 800);
		assertTrue(host.waitFor(() -> Util.PC_WIDTH == 1280 && host.top() instanceof MousePadActivity, 5));
		pad = (MousePad) host.top().findViewById(R.id.mousePadSurface);
		byte[] red = png(0xFF0000);
		// The frame fills 100 by 50 at the top left with the given zoom, and its false last field
		// keeps the session open.
		desktop.frame(red.length, "0,0,100,50," + zoom + ",false", red);
		assertTrue(landed(Color.RED));
		// As on a device, a network write on the main thread fails.
		Field output = RemoteServer.class.getDeclaredField("output");
		output.setAccessible(true);
		OutputStream socket = (OutputStream) output.get(Util.remoteServer);
		// Only write(byte[]) is checked; it passes the bytes straight to the socket's stream.
		output.set(Util.remoteServer, new FilterOutputStream(socket) {
			@Override
			public void write(byte[] b) throws IOException {
				if (Looper.myLooper() == Looper.getMainLooper())
					throw new IOException("network on the main thread");
				socket.write(b);
			}
		});
		return request;
	}

	static void assertRefused() {
		// A refused connection throws ConnectException; the AssertionError is not an IOException,
		// so it escapes the catch.
		try {
			new Socket("127.0.0.1", 2345).close();
			throw new AssertionError("the server still listens");
		} catch (IOException expected) {
			assertTrue(expected instanceof ConnectException);
		}
	}

	@Test
	public void desktopConnectsAndItsFrameIsDrawnOnThePad() throws Exception {
		host.step("Connect");
		assertTrue(host.waitFor(() -> host.top() instanceof ConnctionActivity, 5));
		String ips = ((TextView) host.top().findViewById(R.id.ipAddress)).getText().toString();
		// The connection screen shows each address, separated by a blank "Or" line.
		assertEquals(String.join("\n\nOr\n\n", Util.getIpAddress()), ips);
		host.step("Cancel");

		String request = connect(0);
		// The request carries the pad's size and true for a first connection.
		assertEquals("<SYSTEM>" + pad.getWidth() + "," + pad.getHeight() + ",true</SYSTEM>", request);
		// The pad's bitmap takes the desktop's 1280 by 800 size while the frame covers only 100 by
		// 50, so pixel 150,10 is not red.
		assertEquals(1280, pad.remoteImage.getBitmap().getWidth());
		assertEquals(800, pad.remoteImage.getBitmap().getHeight());
		assertFalse(pad.remoteImage.getBitmap().getPixel(150, 10) == Color.RED);
	}

	@Test
	public void badFrameLengthAsksForResendAndTheNextFrameIsDrawn() throws Exception {
		connect(0);
		// A negative length draws the error reply, and the connection stays open for the next
		// frame.
		desktop.frame(-5, "0,0,100,50,0,false", new byte[0]);
		assertEquals(Util.getErrorXml(), desktop.read());
		byte[] green = png(0x00FF00);
		desktop.frame(green.length, "0,0,100,50,0,false", green);
		assertTrue(landed(Color.GREEN));
	}

	@Test
	public void pointerNeedsCaptureAndIsScaledToTheDesktop() throws Exception {
		connect(0);
		// Before the mouse icon is tapped, a button press only shows this toast.
		host.step("lmbBtn");
		assertEquals("First, Tap on mouse icon", ShadowToast.getTextOfLatestToast());
		host.step("mouseBtn");
		host.step("drag:50,50,100,120");
		// Nothing was sent for the uncaptured click: the move comes first.
		int x = (int) (1280.0 / pad.getWidth() * 100), y = (int) (800.0 / pad.getHeight() * 120);
		// -1 marks a button not pressed: the left press sets the first value to 1, the right press
		// the second.
		assertEquals("<MOUSE>" + x + "," + y + ":-1,-1</MOUSE>", desktop.read());
		host.step("lmbBtn");
		assertEquals("<MOUSE>" + x + "," + y + ":1,-1</MOUSE>", desktop.read());
		host.step("rmbBtn");
		assertEquals("<MOUSE>" + x + "," + y + ":-1,1</MOUSE>", desktop.read());
	}

	@Test
	public void zoomFollowsTheDesktopAndPanningSendsTheClip() throws Exception {
		connect(0);
		ImageView zoom = (ImageView) host.top().findViewById(R.id.zoomBtn);
		host.step("zoomBtn");
		assertEquals("<ZOOM>1</ZOOM>", desktop.read());
		byte[] blue = png(0x0000FF);
		desktop.frame(blue.length, "0,0,100,50,1,false", blue);
		// The zoom-out icon is awaited after the desktop's frame reports zoom 1.
		assertTrue(host.waitFor(() -> shadowOf(zoom.getDrawable()).getCreatedFromResId() == R.drawable.zoomout, 5));
		host.step("drag:200,200,100,100");
		// A drag of -100,-100 on the pad sends a clip of -50,-50 and moves the drawn image by the
		// same -50.
		assertEquals("<CLIP>-50,-50</CLIP>", desktop.read());
		assertEquals(-50f, pad.remoteImage.getX(), 0);
		host.step("zoomBtn");
		assertEquals("<ZOOM>0</ZOOM>", desktop.read());
	}

	@Test
	public void typedTextIsSent() throws Exception {
		connect(0);
		host.step("moreBtn");
		host.step("Type Text");
		host.step("type:hello");
		host.step("Send");
		assertEquals("<TEXT>hello</TEXT>", desktop.read());
		assertEquals("Text sent.....", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keyboardSendsKeysAndHides() throws Exception {
		connect(0);
		View keyboard = host.top().findViewById(R.id.keyboardScrollView);
		host.step("moreBtn");
		host.step("Keyboard");
		assertEquals(View.VISIBLE, keyboard.getVisibility());
		host.step("Enter");
		assertEquals("<KEY>Enter</KEY>", desktop.read());
		host.step("Hide");
		assertEquals(View.GONE, keyboard.getVisibility());
	}

	@Test
	public void performanceAndQualityAreSent() throws Exception {
		connect(0);
		host.step("moreBtn");
		host.step("Set To Best Performance");
		// Best Performance sends false and Best Quality sends true.
		assertEquals("<PERFORM>false</PERFORM>", desktop.read());
		host.step("moreBtn");
		host.step("Set To Best Quality");
		assertEquals("<PERFORM>true</PERFORM>", desktop.read());
	}

	@Test
	public void disconnectFromTheMenuTheDesktopOrBackStopsTheServer() throws Exception {
		// One test walks all three ways, each with a fresh connection, so the server must come
		// back up after each stop.
		for (String way : new String[] { "menu", "desktop", "back" }) {
			connect(0);
			if (way.equals("menu")) {
				host.step("moreBtn");
				host.step("Disconnect");
			} else if (way.equals("desktop")) {
				byte[] red = png(0xFF0000);
				// A true last field ends the session from the desktop's side.
				desktop.frame(red.length, "0,0,100,50,0,true", red);
			} else {
				host.step("back");
			}
			assertTrue(way, host.waitFor(() -> host.top() instanceof MainMenuActivity, 5));
			assertEquals(way, 1, host.stack.size());
			assertRefused();
			desktop.socket.close();
		}
	}

	@Test
	public void connectionScreenSharesTheAddressesAndCancelStopsTheServer() throws Exception {
		host.step("Connect");
		assertTrue(host.waitFor(() -> host.top() instanceof ConnctionActivity, 5));
		host.step("shareBtn");
		// The first outside intent is the chooser, which carries the ACTION_SEND in EXTRA_INTENT.
		Intent send = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(String.join("\n", Util.getIpAddress()), send.getStringExtra(Intent.EXTRA_TEXT));
		// The server is running before Cancel, so the refused connect shows that Cancel stopped
		// it.
		assertTrue(host.waitFor(() -> Util.isServerRunning, 5));
		host.step("Cancel");
		assertTrue(host.top() instanceof MainMenuActivity);
		assertRefused();
	}

	@Test
	public void shorterDesktopOverridesThePadHeightAndTheNextConnectionProceeds() throws Exception {
		host.step("Connect");
		assertTrue(host.waitFor(() -> host.top() instanceof ConnctionActivity, 5));
		desktop = new Desktop();
		desktop.read();
		// A desktop shorter than the pad answers with a height of 100.
		desktop.answer(1280, 100);
		// End of stream, -1, shows the phone closed the connection after taking the height.
		assertEquals(-1, desktop.in.read()); // the phone lets go
		assertEquals(100, Util.OVERRIDED_HEIGHT);
		assertTrue(host.waitFor(() -> host.top() instanceof MousePadActivity, 5));
		assertEquals(100, host.top().findViewById(R.id.mousePadLayout).getLayoutParams().height);

		desktop.socket.close();
		desktop = new Desktop();
		// On the next connection the request reports the overriding height and false, since it is
		// no longer the first.
		assertTrue(desktop.read().matches("<SYSTEM>\\d+,100,false</SYSTEM>"));
		desktop.answer(1280, 100);
		assertTrue(host.waitFor(() -> Util.PC_HEIGHT == 100 && host.top() instanceof MousePadActivity, 5));
		pad = (MousePad) host.top().findViewById(R.id.mousePadSurface);
		byte[] red = png(0xFF0000);
		desktop.frame(red.length, "0,0,100,50,0,false", red);
		assertTrue(landed(Color.RED));
	}

	@Test
	public void noAddressShowsTheErrorAndOpensNothing() throws Exception {
		// The static mock lasts only inside the try, so later code sees the real interfaces; with
		// none at all there is no address.
		try (MockedStatic<NetworkInterface> none = Mockito.mockStatic(NetworkInterface.class)) {
			none.when(NetworkInterface::getNetworkInterfaces).thenReturn(Collections.emptyEnumeration());
			assertNull(Util.getIpAddress());
			host.step("Connect");
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No network found"));
			host.step("Download");
			host.step("Internet");
			// Only the main menu stays on the stack, and Connect and Download then Internet show
			// two toasts in all.
			assertEquals(1, host.stack.size());
			assertEquals(2, ShadowToast.shownToastCount());
		}
	}

	@Test
	public void addressesAreTheUpNonLoopbackIpv4Ones() throws Exception {
		// Unstubbed isUp and isLoopback answer false, so the down interface is skipped even though
		// it has an IPv4 address.
		NetworkInterface loopback = Mockito.mock(NetworkInterface.class), up = Mockito.mock(NetworkInterface.class),
				down = Mockito.mock(NetworkInterface.class);
		Mockito.when(loopback.isUp()).thenReturn(true);
		Mockito.when(loopback.isLoopback()).thenReturn(true);
		Mockito.when(up.isUp()).thenReturn(true);
		Mockito.when(up.getInetAddresses()).thenReturn(Collections.enumeration(Arrays.asList(
				InetAddress.getByName("fe80::1"), InetAddress.getByName("192.0.2.7"))));
		Mockito.when(down.getInetAddresses()).thenReturn(Collections.enumeration(Arrays.asList(InetAddress.getByName("192.0.2.8"))));
		try (MockedStatic<NetworkInterface> all = Mockito.mockStatic(NetworkInterface.class)) {
			all.when(NetworkInterface::getNetworkInterfaces).thenReturn(Collections.enumeration(Arrays.asList(loopback, up, down)));
			// The loopback is skipped and the IPv6 address is dropped, leaving the one IPv4
			// address.
			assertArrayEquals(new String[] { "192.0.2.7" }, Util.getIpAddress());
		}
	}

	@Test
	public void tagHandlerGivesEveryElementOfANameInOrder() throws Exception {
		StreamGenerator stream = new StreamGenerator();
		// The second a sits inside b yet still comes back, in document order.
		stream.saveStream("<xml><a>1</a><b><a>2</a></b><c>3</c></xml>");
		TagHandler parser = new TagHandler(stream.getSavedInputStream());
		parser.parseXml();
		assertArrayEquals(new String[] { "1", "2" }, parser.getElement("a"));
		// A name with no element gives an empty array rather than null.
		assertArrayEquals(new String[0], parser.getElement("d"));
	}
}
