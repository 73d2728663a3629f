/*
 * Runs HttpRequest threads directly on the emulated MIDlet, with no query parameters, and checks
 * the status each thread ends with.
 */
package Velleza;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpRequestTest {
	static Velleza_2 midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Emulator.start("4242");
	}

	static HttpRequest request(String url) {
		HttpRequest request = new HttpRequest(midlet);
		request.setUrl("Velleza Update Server");
		request.send(url, new Hashtable());
		request.setAuthorization(midlet.store.readSetting("HTTP-AUTHORIZE"));
		request.start();
		return request;
	}

	@Test
	public void failedRequestSaysWhy() throws Exception {
		HttpRequest request = request("http://pics.example/land/missing.png");
		request.join();
		assertEquals(1, request.getStatus());
		assertTrue(request.getErrorMessage().contains("404"));
	}

	@Test
	public void cancelledRequestIsStatusTwo() throws Exception {
		ServerSocket silent = Emulator.silentProxy();
		try {
			HttpRequest request = request(midlet.store.readSetting("UPDATE-URL"));
			Emulator.await(midlet, ConnectingForm.class, f -> true);
			Emulator.press(midlet, "Cancel");
			request.join(2000);
			assertFalse(request.isAlive());
			assertEquals(2, request.getStatus());
		} finally {
			Emulator.release(silent);
		}
	}
}
