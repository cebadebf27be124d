/*
 * Sizes an image view so its measured box follows the drawable's intrinsic proportions. onMeasure
 * first takes the available size from the parent's specs minus padding. It can then cap that size
 * by a scaled size of the nearest ancestor whose id matches the reference id. Next it picks a
 * strategy from the flag bits: fit both sides, derive the height from the width, or derive the
 * width from the height. The computed sizes go to ImageView.onMeasure as EXACTLY specs, and any
 * case it can't compute falls back to the original specs.
 */
package com.mivorio.dev710560.app830307;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView which attempts to scale its width and/or height to preserve 
 * the aspect ratio of the image. The view can also optionally be constrained 
 * by the height and/or width of a reference view, which is looked up among 
 * the ancestors of this view.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double heightRatio;
	private final double widthRatio;
	private final int referenceViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Index 0 is a bit set tested bit by bit, so a value of 3 enables both flags and 0 enables
		// neither.
		adjustWidth = (a.getInt(0, 0) & 0x01) == 0x01;
		adjustHeight = (a.getInt(0, 0) & 0x02) == 0x02;
		// A value of -1 means no reference view and skips the ancestor lookup. Both ratios default
		// to 1.0, and when both are 1.0 the reference view is ignored even if an id is set.
		referenceViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		a.recycle();
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		double sizeW = MeasureSpec.getSize(widthMeasureSpec);
		double sizeH = MeasureSpec.getSize(heightMeasureSpec);
		int adjHorzPadding = getPaddingLeft() + this.getPaddingRight();
		int adjVertPadding = getPaddingTop() + this.getPaddingBottom();
		sizeW = sizeW - adjHorzPadding;
		sizeH = sizeH - adjVertPadding;

		if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = this.getParent();
			View referenceView = null;
			// the top of the hierarchy is not a View, so stop there
			while (parent instanceof View) {
				View view = (View)parent;
				if (view.getId() == referenceViewId) {
					referenceView = view;
					break;
				}
				parent = view.getParent();
			}
			if (referenceView != null) {
				ViewGroup.LayoutParams lp = referenceView.getLayoutParams();
				if (lp != null) {
					// A positive layout width is a fixed size, while MATCH_PARENT and WRAP_CONTENT
					// are negative constants, so the measured width is used for those. Example:
					// lp.width 400, widthRatio 0.5 and horizontal padding 20 give referenceW 180.
					int tmpW = lp.width > 0 ? lp.width : referenceView.getMeasuredWidth();
					double referenceW = tmpW * widthRatio - adjHorzPadding; 
					double referenceH;
					if (lp.height > 0) {
						referenceH = lp.height * heightRatio - adjVertPadding; 
					} else {
						referenceH = referenceView.getMeasuredHeight() * heightRatio - adjVertPadding;
					}

					// The reference can only shrink the available size, and a non-positive
					// reference size leaves it unchanged.
					if (referenceW > 0 && sizeW > referenceW) {
						sizeW = referenceW;
					}
					if (referenceH > 0 && sizeH > referenceH) {
						sizeH = referenceH;
					}
				}
			}
		}
		
		Drawable d = this.getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();

				if (dw > 0 && dh > 0) {
					// The smaller ratio keeps the drawable inside both limits. Example: a 200x100
					// drawable in 280x280 gives scale min(1.4, 2.8) = 1.4, so 280x140 plus
					// padding.
					double scale = Math.min(Math.abs(sizeW / dw), Math.abs(sizeH / dh));

					dw = (int)(dw * scale + 0.5f) + adjHorzPadding;
					dh = (int)(dh * scale + 0.5f) + adjVertPadding;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dw + 0.5f), MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int)(dh + 0.5f), MeasureSpec.EXACTLY));
				} else {
				    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else if (adjustWidth) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();

				if (dw > 0) {
					// With only bit 0x01 set, the width spec is kept and the height is derived as
					// available width times dh/dw, rounded, plus vertical padding. Example: width
					// 280 with a 200x100 drawable gives 140 plus padding.
					dw = sizeW * dh / dw;

					dw = (int)(dw + 0.5f) + adjVertPadding;
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(dw + 0.5f), MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (adjustHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();

				if (dh > 0) {
					// With only bit 0x02 set, the height spec is kept and the width is derived as
					// available height times dw/dh, rounded, plus horizontal padding.
					dh = sizeH * dw / dh;
				
					dh = (int)(dh + 0.5f) + adjHorzPadding;

					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dh + 0.5f), MeasureSpec.EXACTLY), heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
    }
}
