/*
 * An ImageView that sizes itself to its drawable's proportions and can cap the space it uses at a
 * fraction of an ancestor view's size. The constructor reads the adjust flags, the ancestor id and
 * two ratios once from styled attributes. onMeasure first shrinks the width and height budgets to
 * the limits taken from the ancestor. Then, depending on which dimensions are adjustable, it
 * passes the base class exact measure specs computed from the drawable's intrinsic size.
 */
package com.tallarix.dancehallsoundeffects;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;


public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int ratioTargetId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context) {
		this(context,null);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// adjust flags: 1 = width, 2 = height
		this.adjustWidth = (arr.getInt(R.styleable.AspectRatioImageView_adjust,0) & 1) == 1;
		this.adjustHeight = (arr.getInt(R.styleable.AspectRatioImageView_adjust,0) & 2) == 2;
		// -1 means there is no ancestor target, and onMeasure then skips the ancestor lookup
		// entirely.
		this.ratioTargetId = arr.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);
		this.widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int padX = getPaddingLeft() + getPaddingRight();
		int padY = getPaddingTop() + getPaddingBottom();

		double wspace = MeasureSpec.getSize(widthMeasureSpec) - padX;
		double hspace = MeasureSpec.getSize(heightMeasureSpec) - padY;

		// The ancestor is only consulted when a ratio differs from 1.0; with both ratios at their
		// default of 1.0 the measure spec sizes are used as given.
		if(ratioTargetId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View actual = null;
			ViewParent parent = getParent();

			// walk up the ancestors looking for the view the ratios refer to
			while(parent instanceof View) {
				View current = (View)parent;

				if(current.getId() == ratioTargetId) {
					actual = current;

					break;
				}

				parent = current.getParent();
			}

			if(actual != null) {
				ViewGroup.LayoutParams lp = actual.getLayoutParams();
				if(lp != null) {
					double ratioW = 0, ratioH = 0;

					// A fixed layout width is preferred; MATCH_PARENT or WRAP_CONTENT, both
					// negative, fall back to the ancestor's last measured width.
					if(lp.width > 0) { ratioW = lp.width; }
					else { ratioW = actual.getMeasuredWidth(); }

					ratioW *= widthRatio;
					ratioW -= padX;

					if(lp.height > 0) { ratioH = lp.height; }
					else { ratioH = actual.getMeasuredHeight(); }

					ratioH *= heightRatio;
					ratioH -= padY;

					// The ratio limits only ever shrink the space, never grow it; for example an
					// ancestor 400 wide with widthRatio 0.5 and 10 of padding caps wspace at 190.
					if(ratioW > 0 && wspace > ratioW) { wspace = ratioW; }
					if(ratioH > 0 && hspace > ratioH) { hspace = ratioH; }
				}
			}
		}

		Drawable d = getDrawable();

		if(d != null) {
			if(adjustWidth && adjustHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();

				if(dw > 0 && dh > 0) {
					// The smaller scale keeps the drawable inside both budgets: a 200x100 drawable
					// in 300x300 of space gives cw = min(1.5, 3) = 1.5, so 300x150 plus padding,
					// rounded by adding 0.5 before truncation.
					double cw = Math.min(Math.abs(wspace / dw), Math.abs(hspace / dh));

					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dw * cw + 0.5) + padX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(dh * cw + 0.5) + padY, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec,heightMeasureSpec);
				}
			}
			else if(adjustWidth) {
				double dw = d.getIntrinsicWidth();

				if(dw > 0) {
					double dh = d.getIntrinsicHeight();

					// Height follows the drawable's aspect from the capped width budget, while the
					// base class still receives the original width spec.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(wspace * dh / dw + 0.5) + padY, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec,heightMeasureSpec);
				}
			}
			else if(adjustHeight) {
				double dh = d.getIntrinsicHeight();

				if(dh > 0) {
					double dw = d.getIntrinsicWidth();

					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(hspace * dw / dh + 0.5) + padX, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec,heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec,heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		}
	}
}
