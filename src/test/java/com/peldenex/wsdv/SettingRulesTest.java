/*
 * Robolectric tests that build a SettingListViewAdapter over {id, hi, lo} rows and check two
 * things: the choice each camera value shows, and which changes reach the adapter's listeners.
 * Both listeners append {row position, value} to the shared chosen list, which each test reads at
 * the end. A switch adds 1 for on and 0 for off. The tests expect only changes made by the user to
 * be handed on, and the control to be disabled once a change has been handed on.
 */
package com.peldenex.wsdv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The camera settings list: which choice a camera value shows, and which changes it hands on to
 * the Settings screen (as row and choice index) to be sent to the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test method, so this list starts empty in every test.
	 */
	private final List<int[]> chosen = new ArrayList<>();

	/** One row per {id, hi, lo}, as Settings builds them from the camera's parameters. */
	private SettingListViewAdapter adapter(int[]... rows) {
		ArrayList<ElemViewInfo> list = new ArrayList<>();
		for (int[] r : rows) {
			// The constructor takes id, hi and lo in that order, the same order as each row array.
			ElemViewInfo e = new ElemViewInfo(r[0], r[1], r[2]);
			e.setName("row " + r[0]);
			list.add(e);
		}
		SettingListViewAdapter adapter = new SettingListViewAdapter(context, list);
		// A spinner pick is stored as {row position, index of the chosen item}.
		adapter.setSpinnerSelectListener((pos, item) -> chosen.add(new int[] { pos, item }));
		adapter.setSwitchClickListener((pos, on) -> chosen.add(new int[] { pos, on ? 1 : 0 }));
		return adapter;
	}

	private View row(SettingListViewAdapter adapter, int position) {
		// The null argument means there is no recycled view to reuse, as for a row a list has not
		// built yet.
		return adapter.getView(position, null, new FrameLayout(context));
	}

	private Spinner spinner(SettingListViewAdapter adapter, int position) {
		return row(adapter, position).findViewById(R.id.spinner1);
	}

	@Test
	public void cameraValuesShowTheirChoice() {
		// video resolution without FHD (1-based), photo resolution without FHD (from 8M = 2), EV
		SettingListViewAdapter adapter = adapter(new int[] { 112, 0, 3 }, new int[] { 144, 0, 3 },
				new int[] { 120, 0, 8 });
		// The first two rows have the same lo value 3 yet must show different resolutions, because
		// the two lists count from different starting points.
		assertEquals(context.getString(R.string.resolution_VGA), spinner(adapter, 0).getSelectedItem());
		assertEquals(context.getString(R.string.resolution_5M), spinner(adapter, 1).getSelectedItem());
		assertEquals(context.getString(R.string.setting_ev_Lo_2), spinner(adapter, 2).getSelectedItem());
	}

	@Test
	public void aRowWithoutNameIsBuilt() {
		ArrayList<ElemViewInfo> list = new ArrayList<>();
		// No setName call here, so the name is unset; the row must still build and show an empty
		// label.
		list.add(new ElemViewInfo(80, 0, 0));
		View row = new SettingListViewAdapter(context, list).getView(0, null, new FrameLayout(context));
		assertEquals("", ((TextView) row.findViewById(R.id.settingItemName)).getText().toString());
	}

	@Test
	public void onlyTheUsersChoiceIsHandedOn() {
		Spinner spinner = spinner(adapter(new int[] { 148, 0, 3 }), 0);
		AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
		// the spinner reports its preset choice once it is laid out
		listener.onItemSelected(spinner, null, 3, 3);
		// Index 3 is the camera's own lo value 3, so reporting it is not a user change.
		assertTrue(chosen.isEmpty());
		listener.onItemSelected(spinner, null, 1, 1);
		// Row 0 with item index 1.
		assertArrayEquals(new int[] { 0, 1 }, chosen.get(0));
		assertFalse(spinner.isEnabled());
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Arguments: down time, event time, action, x = 1, y = 1, no meta keys.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	@Test
	public void onlyATouchedSwitchIsHandedOn() {
		SettingListViewAdapter adapter = adapter(new int[] { 114, 0, 0 }, new int[] { 117, 0, 1 });
		Switch dateInVideo = row(adapter, 1).findViewById(R.id.settingItemSwitch);
		// Runs posted main-looper work first, so any setup check change has fired before the check
		// that nothing was handed on.
		shadowOf(Looper.getMainLooper()).idle();
		// A lo value of 1 shows the switch on.
		assertTrue(dateInVideo.isChecked());
		assertTrue(chosen.isEmpty());

		// A down and up pair marks the switch as touched; the following click then toggles it and
		// counts as the user's change.
		touch(dateInVideo, MotionEvent.ACTION_DOWN);
		touch(dateInVideo, MotionEvent.ACTION_UP);
		dateInVideo.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, chosen.size());
		// Row 1 turned from on to off, so the value is 0.
		assertArrayEquals(new int[] { 1, 0 }, chosen.get(0));
		assertFalse(dateInVideo.isEnabled());
	}
}
