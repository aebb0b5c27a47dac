/*
 * Draws the drawable centre-cropped into a circle. A drawable that is not a bitmap is first
 * rendered into a new bitmap. A BitmapShader scaled to cover the view fills a circle inset by the
 * border width, and a stroked circle then draws the border. The two Paints are reused, while the
 * shader is rebuilt on every draw.
 */
package com.zalmerio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zensaro.teachers.R;

/**
 * ImageView that draws its picture cropped to a circle with a border (attrs border_width,
 * border_color).
 */
public class MyCircleImageView extends ImageView {
	private int borderWidth = 0;
	private int borderColor = Color.WHITE;
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * This constructor reads no attributes, so the border keeps width 0 and stays white.
	 */
	public MyCircleImageView(Context context) {
		super(context);
	}

	public MyCircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		int w = getWidth(), h = getHeight();
		if (d == null || w == 0 || h == 0)
			return;
		Bitmap bmp;
		if (d instanceof BitmapDrawable) {
			bmp = ((BitmapDrawable) d).getBitmap();
		} else {
			// A drawable with no intrinsic size, such as a plain colour, is rendered at the view's
			// size.
			int dw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : w;
			int dh = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : h;
			bmp = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			d.setBounds(0, 0, dw, dh);
			d.draw(c);
		}
		float radius = Math.min(w, h) / 2f;
		// 居中裁剪成圆形
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// Taking the larger ratio makes the picture cover the view. Example: a 200x100 bitmap in a
		// 100x100 view scales by max(0.5, 1) = 1 and is shifted by (100 - 200) / 2 = -50 in x to
		// centre it.
		float scale = Math.max(w / (float) bmp.getWidth(), h / (float) bmp.getHeight());
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate((w - bmp.getWidth() * scale) / 2f, (h - bmp.getHeight() * scale) / 2f);
		shader.setLocalMatrix(m);
		bitmapPaint.setShader(shader);
		canvas.drawCircle(w / 2f, h / 2f, radius - borderWidth, bitmapPaint);
		if (borderWidth > 0) {
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(borderColor);
			borderPaint.setStrokeWidth(borderWidth);
			// A stroke is centred on its path, so radius - borderWidth / 2 fills the ring between
			// the picture and the view's edge. Example: with radius 50 and border 4, the picture
			// reaches 46 and the stroke covers 46 to 50.
			canvas.drawCircle(w / 2f, h / 2f, radius - borderWidth / 2f, borderPaint);
		}
	}
}
