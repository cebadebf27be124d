/*
 * Robolectric checks two pieces of view setup: AspectRatioImageView sizing itself from XML
 * attributes and a reference view, and Glide finding the app's module through the manifest.
 */
package com.mivorio.dev710560.app830307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Test
	public void aspectRatioImageViewFollowsItsReferenceViewAndRatio() {
		Activity a = Robolectric.buildActivity(Activity000.class).setup().get();
		FrameLayout reference = new FrameLayout(a);
		// This id is the one the referenceView attribute names below.
		reference.setId(android.R.id.title);
		reference.setLayoutParams(new FrameLayout.LayoutParams(200, 200));
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width")
				.addAttribute(R.attr.referenceView, "@android:id/title")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build();
		AspectRatioImageView image = new AspectRatioImageView(a, attrs);
		// The image sits inside the reference, the 200-pixel view whose width bounds it.
		reference.addView(image);
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(200);
		d.setIntrinsicHeight(100);
		image.setImageDrawable(d);

		// the width is capped at half the reference's 200, and the height follows the image's 2:1
		image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
		// Worked numbers: 0.5 × 200 = 100 wide despite the exact 300, and 100 divided by the
		// drawable's 200:100 ratio gives 50, under the 300 AT_MOST limit.
		assertEquals(50, image.getMeasuredHeight());
	}

	@Test
	public void glideFindsTheAppModuleInTheManifest() {
		boolean found = false;
		for (GlideModule m : new ManifestParser(RuntimeEnvironment.getApplication()).parse())
			found |= m instanceof GlideConfiguration;
		assertTrue(found);
	}
}
