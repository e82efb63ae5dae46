/*
 * Checks, through the ONLINE adapter and a local AttendanceServer, that the server decides barcode
 * availability. A barcode held by one user is reported as taken when asked for another user id,
 * and as free when asked for its owner. Set-up and tear-down reuse OnlineServerTest's helpers, so
 * each test gets its own server on a free port and the adapter is back in STANDALONE mode
 * afterwards.
 */
package com.pelnenor.ncheck.dataService.remote;

import static com.pelnenor.ncheck.ui.BehindTheGate.addUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.logging.Md5Utils;

import attendanceserver.AttendanceServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bare base64Binary body (barcode/RFID uniqueness) reaches the server: it used to fail in the
 * converter before anything was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class BareWriterTest {

	private AttendanceServer server;
	private DataAdapter data;

	@Before
	public void connect() throws Exception {
		// startServer also points DataAdapter at this server and sets ONLINE mode, so the adapter
		// fetched next sends its jobs over HTTP.
		server = OnlineServerTest.startServer();
		data = DataAdapter.getDatabase();
	}

	@After
	public void stop() throws Exception {
		OnlineServerTest.stopServer(server);
	}

	@Test
	public void barcodeUniquenessIsAskedOverTheWire() {
		// The MD5 bytes of the digits are stored as ann's identification value, and the same bytes
		// are queried below.
		byte[] barcode = Md5Utils.md5Bytes("4006381333931");
		long ann = addUser("ann", IdentificationType.Barcode, barcode);

		// User id 999 is not ann's, so her barcode counts as taken: the call itself succeeds (Ok)
		// and carries false.
		NCheckServiceObject<Boolean> other = data.isBarcodeAvailable(1, "999", barcode);
		assertEquals(ReturnCode.Ok, other.getCode());
		assertFalse(other.getValue());
		// Asked with ann's own id, the only holder of the barcode is the asker, so it is
		// available.
		assertTrue(data.isBarcodeAvailable(1, String.valueOf(ann), barcode).getValue());
	}
}
