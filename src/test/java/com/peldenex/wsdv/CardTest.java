package com.peldenex.wsdv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenex.card.CardStandIn;
import com.peldenex.wifi.api.DxtWiFiManager;

import de.waldheinz.fat32lib.FsDirectory;
import de.waldheinz.fat32lib.fat.FatFileSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Runs the app against the card stand-in, playing the phone's part: before each test a card image
 * is made from a copy of stubs/card/sample (plus addFiles) and served by CardStandIn, and the
 * phone's Wi-Fi is on and joined to the card's network. The test then starts the app (launch,
 * openMainMenu) and waits with waitFor, which runs the main looper on a clock that follows real
 * time while the app's UDP threads work. Like the system, the pump starts the activities and
 * services the app asks for, destroys finished activities and self-stopped services, and makes the
 * surface of each SurfaceView (drawn into a Bitmap, see Surface).
 *
 * The app keeps its state in statics (DxtWiFi.sdCard, the DxtWiFiManager singleton with its UDP
 * sockets, MjpegView's play flag, MainMenu.httpServerIntent), and Robolectric keeps them for the
 * whole JVM, so after each test the app's session is ended the way a new process would find it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardTest.SurfaceViewShadow.class)
public abstract class CardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected final Application app = RuntimeEnvironment.getApplication();
	protected CardStandIn card;
	/** Started activities, the top one last. */
	protected final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	protected final List<ServiceController<? extends Service>> services = new ArrayList<>();
	/** Intents the app started that name no component of this app (e.g. a video player). */
	protected final List<Intent> otherIntents = new ArrayList<>();
	private long clock;

	/** Puts a test's own files into the card folder, a copy of stubs/card/sample. */
	protected void addFiles(File folder) throws IOException {
	}

	@Before
	public void startCard() throws IOException {
		// Frames (and so Splash's 5 s fade) follow the main looper's clock, which pump moves with
		// real time; Robolectric would otherwise run them on at once. Its clock starts anew each
		// test, but the main thread's animation clock keeps the last test's time: cleared.
		ShadowChoreographer.setPaused(true);
		ReflectionHelpers.<ThreadLocal<?>>getStaticField(AnimationUtils.class, "sAnimationState").remove();
		File folder = tmp.newFolder("card");
		Path sample = new File("../stubs/card/sample").toPath();
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.equals(sample))
					Files.copy(p, folder.toPath().resolve(sample.relativize(p).toString()));
		}
		addFiles(folder);
		File image = new File(tmp.getRoot(), "card.img");
		CardStandIn.createImage(folder, image);
		card = CardStandIn.start(image);
		byte[] info = card.getWifiInfo();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID(new String(info, 64, info[2]));
		shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
		WifiManager wifiManager = app.getSystemService(WifiManager.class);
		wifiManager.setWifiEnabled(true);
		shadowOf(wifiManager).setConnectionInfo(wifi);
	}

	@After
	public void stopCard() {
		// Stops each screen (MainMenu.onStop ends MjpegView's render thread) but destroys none:
		// MainMenu.onDestroy waits for the card and may end the process through exit().
		for (int i = activities.size() - 1; i >= 0; i--) {
			try {
				activities.get(i).pause().stop();
			} catch (RuntimeException e) {
				// not resumed or not started
			}
		}
		for (ServiceController<? extends Service> s : services)
			s.destroy();
		if (DxtWiFi.sdCard != null) {
			Object manager = ReflectionHelpers.getField(DxtWiFi.sdCard, "manager");
			// Its set and query timeout threads end only once nothing is pending; left running they
			// would act on the next test's manager (a static), as no new process would.
			if (manager != null) {
				ReflectionHelpers.<List<?>>getField(manager, "setInfoList").clear();
				ReflectionHelpers.<List<?>>getField(manager, "queryInfoList").clear();
			}
			// Not in the middle of a card read, which holds the class lock: a read cut off by the
			// close leaves its buffer in the static dataBuffer, and every later reply goes there.
			synchronized (DxtWiFiManager.class) {
				try {
					DxtWiFi.sdCard.closeDevice(); // frees the UDP ports, stops the HouseKeepTimer
				} catch (NullPointerException e) {
					// closed by the app already
				}
			}
		}
		ReflectionHelpers.setStaticField(MainMenu.class, "httpServerIntent", null);
		ReflectionHelpers.setStaticField(MainMenu.class, "mjpegInfo", null); // the last frame
		// MainMenu's frame thread never ends: once its screen is gone it must not take a later
		// test's gap in frames for a stall and restart live view (after a photo it counts them).
		if (MainMenu.mainMenu != null)
			ReflectionHelpers.setField(MainMenu.mainMenu, "runMenuActivity", false);
		// SDBrowser keeps the folder shown in statics, which only Back from its top folder clears.
		ReflectionHelpers.setStaticField(SDBrowser.class, "currentDirectory", null);
		ReflectionHelpers.setStaticField(SDBrowser.class, "directoryEntry", null);
		ReflectionHelpers.<List<?>>getStaticField(SDBrowser.class, "directoryStack").clear();
		ReflectionHelpers.<List<?>>getStaticField(SDBrowser.class, "pathStack").clear();
		ReflectionHelpers.setStaticField(SDBrowser.class, "page", SDBrowser.PAGE_VIDEO);
		card.stop();
	}

	/** The card image's partition as it is now, read with fat32-lib. */
	private static FatFileSystem mount(FileChannel image, boolean readOnly) throws IOException {
		long start = CardStandIn.PARTITION_START * 512L;
		return FatFileSystem.read(new CardStandIn.Partition(image, start, image.size() - start), readOnly);
	}

	private FileChannel image(StandardOpenOption... options) throws IOException {
		return FileChannel.open(new File(tmp.getRoot(), "card.img").toPath(), options);
	}

	/** The root folder of the card image's partition as it is now (the image stays open for it). */
	protected FsDirectory imageRoot() throws IOException {
		return mount(image(StandardOpenOption.READ), true).getRoot();
	}

	/** The bytes of a file in the card image, e.g. "DCIM/100MEDIA/X.JPG". */
	protected byte[] readCardFile(String path) throws IOException {
		try (FileChannel image = image(StandardOpenOption.READ)) {
			FsDirectory dir = mount(image, true).getRoot();
			String[] names = path.split("/");
			for (int i = 0; i < names.length - 1; i++)
				dir = dir.getEntry(names[i]).getDirectory();
			de.waldheinz.fat32lib.FsFile file = dir.getEntry(names[names.length - 1]).getFile();
			ByteBuffer data = ByteBuffer.allocate((int) file.getLength());
			file.read(0, data);
			return data.array();
		}
	}

	/** Writes a file into the card image as another client of the card would, e.g. "DCIM/100MEDIA/X.JPG". */
	protected void writeCardFile(String path, byte[] data) throws IOException {
		try (FileChannel image = image(StandardOpenOption.READ, StandardOpenOption.WRITE)) {
			FatFileSystem fs = mount(image, false);
			FsDirectory dir = fs.getRoot();
			String[] names = path.split("/");
			for (int i = 0; i < names.length - 1; i++)
				dir = dir.getEntry(names[i]).getDirectory();
			dir.addFile(names[names.length - 1]).getFile().write(0, ByteBuffer.wrap(data));
			fs.close();
		}
	}

	/** The file names a file list shows, row by row. */
	protected static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.filename)).getText().toString());
		return names;
	}

	/** A tap at a fraction of the view's width, once it is laid out. */
	protected void tap(View v, float x) {
		waitFor("the view laid out", 5000, () -> v.getWidth() > 0);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getWidth() * x, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, v.getWidth() * x, v.getHeight() / 2f, 0));
	}

	/** Starts the app from its launcher intent, as the home screen does. */
	protected Splash launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return show(Splash.class, intent);
	}

	/** Starts the app and waits until Splash found the card and opened MainMenu. */
	protected MainMenu openMainMenu() {
		launch();
		waitFor("card found", 10000, () -> DxtWiFi.sdCard.isCardConnected());
		// The rest of Splash's 5 s fade, frame by frame: nothing else waits for the clock.
		for (int frame = 0; frame < 320; frame++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		return waitForTop(MainMenu.class, 20000);
	}

	/** The activity on top. */
	protected Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	protected <T extends Activity> T waitForTop(Class<T> type, long millis) {
		waitFor(type.getSimpleName() + " on top", millis, () -> type.isInstance(top()));
		return type.cast(top());
	}

	/** Runs the main looper and plays the system's part until condition holds; fails after millis. */
	protected void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.nanoTime() + millis * 1000000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			pump();
		}
	}

	/** Runs the main looper and plays the system's part for this long. */
	protected void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(millis + " ms", millis + 1000, () -> System.currentTimeMillis() > end);
	}

	/** One round of the system: the main looper's clock moves on by the real time passed. */
	protected void pump() {
		long now = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
		clock = now;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<Service> s = Robolectric.buildService(this.<Service>component(intent), intent);
			services.add(s);
			s.create().startCommand(0, services.size());
		}
		for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
			if (shadowOf(s.get()).isStoppedBySelf()) {
				services.remove(s);
				s.destroy();
			}
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName()))
				otherIntents.add(intent);
			else
				show(this.<Activity>component(intent), intent);
		}
		ActivityController<? extends Activity> top = activities.isEmpty() ? null : activities.get(activities.size() - 1);
		if (top != null && top.get().isFinishing()) {
			top.pause();
			activities.remove(top);
			if (!activities.isEmpty())
				activities.get(activities.size() - 1).restart().resume();
			top.stop().destroy();
		}
		if (!activities.isEmpty())
			makeSurfaces(top().getWindow().getDecorView());
	}

	@SuppressWarnings("unchecked")
	private <T> Class<T> component(Intent intent) {
		try {
			return (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts an activity as the system does: the one below pauses, and stops (or goes, if finishing). */
	private <T extends Activity> T show(Class<T> type, Intent intent) {
		ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
		if (below != null)
			below.pause();
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		activities.add(c);
		if (below != null) {
			below.stop();
			if (below.get().isFinishing()) {
				activities.remove(below);
				below.destroy();
			}
		}
		clock = System.nanoTime(); // the clock moves on from the first frame
		return c.get();
	}

	/** Once laid out, a SurfaceView gets its surface. */
	private void makeSurfaces(View v) {
		if (v instanceof SurfaceView && v.getWidth() > 0 && surface((SurfaceView) v).bitmap == null) {
			surface((SurfaceView) v).create(v.getWidth(), v.getHeight());
			ReflectionHelpers.setField(v, "mDrawFinished", true); // the view now keeps its place clear
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				makeSurfaces(((ViewGroup) v).getChildAt(i));
	}

	/** The surface the system gave a SurfaceView. */
	protected static Surface surface(SurfaceView view) {
		return ((SurfaceViewShadow) org.robolectric.shadow.api.Shadow.extract(view)).surface;
	}

	/**
	 * The screen as a picture: each surface below its window, the window drawn on top (a
	 * SurfaceView leaves its place in the window clear). Needs @GraphicsMode(NATIVE).
	 */
	protected Bitmap screen() {
		View decor = top().getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap window = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(window));
		Canvas canvas = new Canvas(screen);
		drawSurfaces(decor, canvas);
		canvas.drawBitmap(window, 0, 0, null);
		return screen;
	}

	private void drawSurfaces(View v, Canvas canvas) {
		if (v instanceof SurfaceView && surface((SurfaceView) v).bitmap != null) {
			int[] at = new int[2];
			v.getLocationInWindow(at);
			Surface s = surface((SurfaceView) v);
			synchronized (s) {
				canvas.drawBitmap(s.bitmap, at[0], at[1], null);
			}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				drawSurfaces(((ViewGroup) v).getChildAt(i), canvas);
	}

	/** Gives each SurfaceView a Surface instead of Robolectric's holder, whose lockCanvas is null. */
	@Implements(SurfaceView.class)
	public static class SurfaceViewShadow extends ShadowSurfaceView {
		final Surface surface = new Surface();

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return surface;
		}
	}

	/** A window surface held in a Bitmap; counts the frames posted and keeps the last bitmap drawn. */
	public static class Surface implements SurfaceHolder {
		private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
		public Bitmap bitmap;
		public volatile int posted;
		public volatile Bitmap lastDrawn;

		/** What the system does once the view is laid out: the surface exists and has its size. */
		void create(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			for (Callback c : callbacks) {
				c.surfaceCreated(this);
				c.surfaceChanged(this, 1, width, height);
			}
		}

		public Canvas lockCanvas() {
			return bitmap == null ? null : new Canvas(bitmap) {
				@Override
				public void drawBitmap(Bitmap b, Rect src, Rect dst, android.graphics.Paint paint) {
					lastDrawn = b;
					super.drawBitmap(b, src, dst, paint);
				}
			};
		}

		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		public void unlockCanvasAndPost(Canvas canvas) {
			posted++;
		}

		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Rect getSurfaceFrame() {
			return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		public android.view.Surface getSurface() {
			return null;
		}
	}
}
