package com.peldenex.wsdv;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.peldenex.wifi.api.DxtWiFiManager;

import de.waldheinz.fs.FsDirectoryEntry;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

/** The card manager's background work: the video thumbnail queue and the Wi-Fi info check. */
public class CardWorkersTest extends CardTest {

	/** A file queued after the queue was cleared, while another file loads, gets its turn. */
	@Test
	public void thumbnailQueuedDuringALoadIsLoaded() {
		launch();
		waitFor("card found", 10000, () -> DxtWiFi.sdCard.isCardConnected());
		AtomicBoolean secondAsked = new AtomicBoolean();
		FsDirectoryEntry second = entry("B.TXT", () -> secondAsked.set(true));
		// as SDBrowser does on a new folder while the first file loads
		DxtWiFi.sdCard.loadAviJpg(entry("A.TXT", () -> {
			DxtWiFi.sdCard.removeAviJpg();
			DxtWiFi.sdCard.loadAviJpg(second);
		}));
		waitFor("the second file loaded", 5000, secondAsked::get);
	}

	/**
	 * The Wi-Fi info check runs while the tick stays at 49 (the card found at the fifth call);
	 * with no card to answer, each check gives up instead of waiting on.
	 */
	@Test
	public void wifiInfoChecksEndWithoutReply() {
		launch();
		waitFor("card found", 10000, () -> DxtWiFi.sdCard.isCardConnected());
		card.stop();
		ReflectionHelpers.setStaticField(DxtWiFiManager.class, "tick", 49L);
		runFor(500);
		ReflectionHelpers.setStaticField(DxtWiFiManager.class, "tick", 50L);
		assertTrue(checks() > 0);
		waitFor("the checks to end", 5000, () -> checks() == 0);
	}

	/**
	 * A device-ready handler removed as its message is sent (its screen, e.g. Splash, may handle
	 * it at once and remove it) leaves the next handler its message.
	 */
	@Test
	public void deviceReadyReachesHandlersAfterOneRemovedOnItsMessage() {
		launch();
		waitFor("card found", 10000, () -> DxtWiFi.sdCard.isCardConnected());
		AtomicBoolean reached = new AtomicBoolean();
		DxtWiFi.sdCard.addDevRdyHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				DxtWiFi.sdCard.removeDevRdyHandler(this);
				return super.sendMessageAtTime(msg, uptimeMillis);
			}
		});
		DxtWiFi.sdCard.addDevRdyHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reached.set(msg.what == 1);
			}
		});
		DxtWiFi.sdCard.onDeviceReady(1); // as when the file system is ready
		waitFor("the next handler's message", 1000, reached::get);
	}

	/** The Wi-Fi info checks running. */
	private static long checks() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getClass().getName().endsWith("DxtWiFiManager$HouseKeepTimer$1")).count();
	}

	/** A card entry with only a name; the first time the name is asked, it runs asked. */
	private static FsDirectoryEntry entry(String name, Runnable asked) {
		AtomicBoolean once = new AtomicBoolean();
		return (FsDirectoryEntry) Proxy.newProxyInstance(FsDirectoryEntry.class.getClassLoader(),
				new Class<?>[] { FsDirectoryEntry.class }, (proxy, method, args) -> {
					if (method.getName().equals("equals"))
						return proxy == args[0];
					if (!method.getName().equals("getName"))
						return null;
					if (!once.getAndSet(true))
						asked.run();
					return name;
				});
	}
}
