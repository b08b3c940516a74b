/*
 * Tests Archive under Robolectric against Start's local file server, which serves each data/ path
 * from a wiring folder under its root. Start.fresh resets that server and clears Archive's static
 * active field before each new Archive.get. The paused helper turns one read into "read" or the
 * retry text of an Archive.Paused, and lets any other IOException through as a hard failure.
 */
package com.sylator.wiring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
	static final String SEDAN = "data/vehicles/sedan-2019.json";
	private Archive archive;

	@Before public void open() throws Exception {
		archive = fresh();
	}

	private static Archive fresh() throws Exception {
		Start.fresh();
		return Archive.get(RuntimeEnvironment.getApplication());
	}

	/** The retry text of the Paused that reading gives, or "read" if it gives a copy. */
	private String paused(String path) throws IOException {
		try (Archive.Copy copy = archive.read(path, false)) { return "read"; }
		catch (Archive.Paused pause) { return pause.retry; }
	}

	@Test public void permitsAndStartWindowPause() throws Exception {
		// With three permits of the private slots semaphore taken, the next read is expected to
		// pause with retry 1.
		Semaphore slots = ReflectionHelpers.getField(archive, "slots");
		slots.acquire(3);
		assertEquals("1", paused(SEDAN));
		slots.release(3);
		// Once the permits are back, eight reads in a row succeed and the ninth is expected to
		// pause for 2 seconds; moving the main looper's clock on by those 2 seconds lets reads
		// through again.
		for (int i = 0; i < 8; i++) assertEquals("read", paused(SEDAN));
		assertEquals("2", paused(SEDAN));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("read", paused(SEDAN));
	}

	@Test public void serverPauseFollowsRetryAfter() throws Exception {
		Start.files().refuse(429, "5");
		assertEquals("5", paused(SEDAN));
		// With the server serving again, the earlier 5-second pause still holds, so each case
		// below needs a new Archive.
		Start.files().refuse(0, null);
		assertEquals("5", paused(SEDAN));
		String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now().plusSeconds(100));
		// Each case is status, Retry-After, expected seconds: an HTTP date 100 seconds ahead gives
		// about 100 within the delta of 1, and a missing or zero value gives 30.
		String[][] cases = {{"503", "7", "7"}, {"429", date, "100"}, {"429", null, "30"}, {"429", "0", "30"}};
		for (String[] c : cases) {
			archive = fresh();
			Start.files().refuse(Integer.parseInt(c[0]), c[1]);
			assertEquals(c[1], Long.parseLong(c[2]), Long.parseLong(paused(SEDAN)), 1);
		}
		archive = fresh();
		Start.files().refuse(503, null);
		// A 503 with no Retry-After must end in an IOException other than Paused; fail runs only
		// if a string comes back.
		try { fail(paused(SEDAN)); } catch (IOException unavailable) {}
	}

	@Test public void sizeAndDigestAreChecked() throws Exception {
		Path root = Files.createTempDirectory("files");
		Files.createDirectories(root.resolve("wiring/data/vehicles"));
		Start.files().root = root;
		// The matching digest goes into Archive's private sums map for the new path, so only size
		// decides: 1 MiB (1048576 bytes) reads, one byte more throws.
		Map<String, String> sums = ReflectionHelpers.getField(archive, "sums");
		for (int size : new int[] {1 << 20, (1 << 20) + 1}) {
			byte[] body = new byte[size];
			Files.write(root.resolve("wiring/data/vehicles/big.json"), body);
			sums.put("data/vehicles/big.json", Archive.hex(Archive.sha().digest(body)));
			try { paused("data/vehicles/big.json"); assertEquals(1 << 20, size); }
			catch (IOException tooLarge) { assertEquals((1 << 20) + 1, size); }
		}
		// Overwriting the sedan file with "{}" leaves it unmatched by its stored digest, so the
		// read must throw, and afterwards neither the display cache nor the saved folder may hold
		// a file.
		Files.writeString(root.resolve("wiring/" + SEDAN), "{}");
		try { archive.read(SEDAN, true); fail(); } catch (IOException mismatch) {}
		assertEquals(0, new File(RuntimeEnvironment.getApplication().getCacheDir(), "display").list().length);
		assertEquals(0, new File(RuntimeEnvironment.getApplication().getFilesDir(), "saved").list().length);
	}
}
