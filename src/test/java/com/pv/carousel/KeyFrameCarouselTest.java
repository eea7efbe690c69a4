package com.pv.carousel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A carousel as a layout makes it: three key frames 100 px apart, items from an adapter. */
@RunWith(RobolectricTestRunner.class)
public class KeyFrameCarouselTest {
	private final List<Integer> clicks = new ArrayList<Integer>();

	private KeyFrameCarousel<Adapter> carousel() {
		return carousel(new KeyFrameCarousel<Adapter>(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().build()));
	}

	private <C extends Carousel<Adapter>> C carousel(C c) {
		String[] items = new String[20];
		for (int i = 0; i < items.length; i++)
			items[i] = "item " + i;
		c.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, items));
		c.setOnItemClickListener((parent, view, position, id) -> clicks.add(position));
		return c;
	}

	private static Carousel.ItemPosition[] frames() {
		return new Carousel.ItemPosition[] {
			new Carousel.ItemPosition(-100, new Rect(-150, 0, -50, 80), 0),
			new Carousel.ItemPosition(0, new Rect(-50, 0, 50, 80), 0),
			new Carousel.ItemPosition(100, new Rect(50, 0, 150, 80), 0) };
	}

	private static void show(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 300, 100);
		v.draw(new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)));
	}

	private static void tap(View v, int x, int y) {
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void itemsLandOnTheirKeyFrames() {
		KeyFrameCarousel<Adapter> c = carousel();
		c.setKeyFrames(frames(), 100);
		show(c);
		tap(c, 20, 40); // left of item 0: no item before the first
		assertEquals(0, c.getSelectedItemPosition());
		tap(c, 150, 40); // the selected item sits on the centre frame
		tap(c, 250, 40); // item 1 on the right frame: selects it and scrolls it to the centre
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, c.getSelectedItemPosition());
		show(c);
		tap(c, 150, 40);
		assertEquals("[0, 1]", clicks.toString());
	}

	@Test
	public void framesScaleToBasisWidthKeepingTheirHeight() {
		KeyFrameCarousel<Adapter> c = carousel();
		// basisWidth 150 on a 300 px carousel doubles X; no basisHeight leaves Y as it is
		c.setKeyFrames(frames(), 100, 150, 0, KeyFrameCarousel.ScaleMode.StretchBoth);
		show(c);
		tap(c, 60, 40); // inside the doubled centre frame (50..250) only
		assertEquals("[0]", clicks.toString());
	}

	@Test
	public void flowCarouselRepeatsItsTwoFramesAcrossTheWidth() {
		FlowCarousel.FlowKeyFrame[] frames = new FlowCarousel.FlowKeyFrame[2];
		for (int i = 0; i < 2; i++) {
			Rect r = new Rect(-50 + 100 * i, 0, 50 + 100 * i, 80);
			frames[i] = new FlowCarousel.FlowKeyFrame(100 * i, new Carousel.ItemPosition[] {
				new Carousel.ItemPosition(0, r, 0), new Carousel.ItemPosition(100, r, 0) });
			frames[i].setBounds(r);
		}
		BasicFlowCarousel<Adapter> c = carousel(new BasicFlowCarousel<Adapter>(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().build(), frames) { });
		c.setSelection(5, false);
		show(c);
		tap(c, 50, 40); // item 4 on a frame added left of the first
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(4, c.getSelectedItemPosition());
	}

	@Test
	public void flingSlowsByAccelerationTimesInterval() {
		KeyFrameCarousel<Adapter> c = carousel();
		c.setKeyFrames(frames(), 100);
		c.getHorizontalFlingManager().fling(-1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20 * 33));
		// 20 steps of 350 px/s/s over 33 ms take 231 px/s off
		assertEquals(-769, c.getHorizontalFlingManager().getVelocity());
	}
}
