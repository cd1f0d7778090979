/*
 * Reads the fit flags, an optional reference ancestor id and width and height ratios from XML
 * attributes once, in the constructor. During measurement the content space comes from the measure
 * specs minus padding and may be capped by a fraction of the nearest ancestor with the reference
 * id. The drawable's intrinsic proportions then fix an exact size on the fitted axis or axes.
 * Without a drawable, a fit flag or a positive intrinsic size, measuring falls back to the
 * ImageView default.
 */
package com.brameto.laguyelseterbaikoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that resizes to maintain image aspect ratio
 * 
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Set by bit 0x1 of the fit attribute; when it is the only bit set, the height is derived from
	 * the width.
	 */
	private final boolean fitWidth;

	/**
	 * Set by bit 0x2 of the fit attribute; when it is the only bit set, the width is derived from
	 * the height.
	 */
	private final boolean fitHeight;
	
	/**
	 * Id of an ancestor whose size caps the space available; -1 when the attribute is absent,
	 * which turns the cap off.
	 */
	private final int referenceViewId;
	
	/**
	 * Share of the reference ancestor's width allowed, default 1.0; the cap runs only when at
	 * least one ratio differs from 1.0.
	 */
	private final double widthRatio;
	
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView,
				defStyle, 0);
		// A fit value of 3 sets both flags, 1 only fitWidth, 2 only fitHeight, and the default 0
		// sets neither.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x1) == 1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x2) == 2;
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content space is the spec size minus padding: a size of 300 with 8 on each side gives
        // 284.
        double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
        	View parent = (View)getParent();
            while (parent != null) {
            	if (parent.getId() == referenceViewId) {
            		ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
            		if (layoutParams != null) {
            			// MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
            			// measured size, which may come from an earlier layout pass.
            			int parentWidth = layoutParams.width > 0? layoutParams.width : parent.getMeasuredWidth();
            			int parentHeight = layoutParams.height > 0? layoutParams.height : parent.getMeasuredHeight();
            			// Ancestor width 400 with ratio 0.5 and padding 16 gives 184, so a width
            			// of 284 shrinks to 184; caps that are not positive are ignored.
            			double maxWd = parentWidth * widthRatio - horizontalPadding;
            			double maxHt = parentHeight * heightRatio - verticalPadding;
            			if (maxWd > 0 && width > maxWd) {
            				width = maxWd;
            			}
            			if (maxHt > 0 && height > maxHt) {
            				height = maxHt;
            			}
            		}
            		// Only the nearest ancestor with that id is used; if none matches, the loop
            		// ends at the root, whose parent is not a view.
            		break;
            	}
            	// Keeps climbing until a matching id is found or the chain leaves the view tree.
            	final ViewParent next = parent.getParent();
            	parent = next instanceof View ? (View)next : null;
            }
        }

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double ratioWidth = width / intrinsicWidth;
					double ratioHeight = height / intrinsicHeight;
					// Takes the smaller scale so the image fits both axes: space 284x500 and a
					// 100x50 drawable give ratios 2.84 and 10, so 284x142; abs matters only when
					// padding exceeds the spec size.
					double ratio = Math.min(Math.abs(ratioWidth), Math.abs(ratioHeight));
					// Adding 0.5 before the cast rounds these positive values to the nearest
					// pixel.
					int scaledWidth = (int)(intrinsicWidth * ratio + 0.5);
					int scaledHeight = (int)(intrinsicHeight * ratio + 0.5);
					// Padding is added back because the exact specs cover the whole view, not just
					// its content.
					super.onMeasure(
					        MeasureSpec.makeMeasureSpec(scaledWidth + horizontalPadding,
					            MeasureSpec.EXACTLY), 
				            MeasureSpec.makeMeasureSpec(scaledHeight + verticalPadding,
				                MeasureSpec.EXACTLY));    			
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// A width of 284 with a 100x50 drawable gives a height of 142; the width spec
					// passes through unchanged.
					int scaledHeight = (int)(width * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5);
					super.onMeasure(widthMeasureSpec, 
				            MeasureSpec.makeMeasureSpec(scaledHeight + verticalPadding,
				                MeasureSpec.EXACTLY));    			
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}			
			} else if (fitHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();			
				if (intrinsicHeight > 0) {
					// A height of 200 with a 100x50 drawable gives a width of 400; the height spec
					// passes through unchanged.
					int scaledWidth = (int)(height * drawable.getIntrinsicWidth() / intrinsicHeight + 0.5);
					super.onMeasure(
					        MeasureSpec.makeMeasureSpec(scaledWidth + horizontalPadding,
					            MeasureSpec.EXACTLY),
					        heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
