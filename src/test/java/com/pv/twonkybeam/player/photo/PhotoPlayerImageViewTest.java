/*
 * Checks that PhotoPlayerImageView applies its scale field to the canvas before it draws the
 * photo. A Canvas subclass over a 20 by 20 bitmap records the calls.
 */
package com.pv.twonkybeam.player.photo;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoPlayerImageViewTest {

	/** The photo is drawn under the pinch scale, which starts at its natural size. */
	@Test
	public void drawsThePhotoAtThePinchScale() {
		final List<String> calls = new ArrayList<>();
		// Only scale and drawRect are recorded. The red ColorDrawable draws through drawRect, so
		// each onDraw must log exactly one scale followed by one draw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)) {
			@Override
			public void scale(float sx, float sy) {
				calls.add("scale " + sx);
				super.scale(sx, sy);
			}

			@Override
			public void drawRect(Rect r, android.graphics.Paint paint) {
				calls.add("draw");
				super.drawRect(r, paint);
			}
		};
		PhotoPlayerImageView view = new PhotoPlayerImageView(RuntimeEnvironment.getApplication());
		view.setImageDrawable(new ColorDrawable(Color.RED));
		view.layout(0, 0, 20, 20);
		view.onDraw(canvas);
		// The field is set directly between two draws, so the second pass must scale by 2.0 with
		// nothing else logged in between.
		view.scale = 2f;
		view.onDraw(canvas);
		assertEquals("[scale 1.0, draw, scale 2.0, draw]", calls.toString());
	}
}
