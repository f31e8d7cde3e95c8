/*
 * Camera preview view that draws scan feedback over the frames. In one mode it draws a line for
 * the last scan run; in the other it draws the outline of a found code, a line from its centre to
 * a module point, and the decoded text. mapX and mapY turn frame coordinates into view
 * coordinates, allowing for the frame's rotation relative to the view and for the stretch
 * applyTransform last set. A result message, if present, is drawn at the bottom left, and every
 * touch is consumed.
 */
package com.belsarix.barcodescansdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.TextureView;

public class PreviewOverlayView extends CustomTextureView {

	// CONSTRUCTOR
	//----------------------------------------------------------------------

	protected PreviewOverlayView(Context context) {
		super(context);
	}

	// CAMERA OVERLAY DRAWING
	//----------------------------------------------------------------------

	@Override
	protected int mapX(int px, int py, int width, int height, int rotation) {
		// Relative rotation normalised to 0 to 359; adding 360 keeps it non-negative when rotation
		// is below this.rotation. Values other than 90, 180 and 270 are treated as 0.
		int rot = (rotation - this.rotation + 360) % 360;

		// The preview is stretched about its centre, so points are scaled into the stretched width
		// and then shifted left by half the overflow. Example: a view 1000 wide with scaleX 1.2
		// gives preScaleX 1200 and offset 100, so px = width/2 maps to 600 - 100 = 500, the view
		// centre.
		int preScaleX = (int)(viewBounds.width() * scaleX);
		int offset = (preScaleX - viewBounds.width()) / 2;
		switch (rot) {
			case 90:
				// At 90 and 270 the frame's y axis lies along the screen's x axis, so py and
				// height are used; 90 also mirrors it.
				return ((height-py)*preScaleX)/height - offset;
			case 270:
				return (py*preScaleX)/height - offset;
			case 180:
				return ((width-px)*preScaleX)/width - offset;
			default:
				return (px*preScaleX)/width - offset;
		}
	}

	protected void applyTransform(TextureView textureview, float video_width, float video_height,
								  float view_width, float view_height) {
		// A zero in any size would cause division by zero below, so the current transform is kept.
		if (0 == video_width) {
			return;
		}
		if (0 == video_height) {
			return;
		}
		if (0 == view_width) {
			return;
		}
		if (0 == view_height) {
			return;
		}

		float scaleX;
		float scaleY;

		// When the frame is larger than the view on both axes, only one axis is stretched, and a
		// ratio of 2 or more is divided by 1.9. Example: a 1920×1080 frame in a 640×480 view is
		// landscape, so scaleX is 1 and scaleY is 1080/480 = 2.25, which becomes ≈ 1.18.
		if (video_width > view_width && video_height > view_height) {
			scaleX = video_width / view_width;
			scaleY = video_height / view_height;

			if (view_width > view_height) {
				scaleX = 1.0f;
				if (scaleY >= 2)
					scaleY /= 1.9f;
			}
			else {
				scaleY = 1.0f;
				if (scaleX >= 2)
					scaleX /= 1.9f;
			}
		}
		else if (video_width < view_width && video_height < view_height) {
			// When the frame is smaller than the view on both axes, the ratios are crossed: X
			// takes the height ratio and Y takes the width ratio.
			scaleX = view_height / video_height;
			scaleY = view_width / video_width;

		}
		else if (view_width > video_width) {
			scaleX = 1.0f;
			scaleY = (view_width / video_width) / (view_height / video_height);

		}
		else if (view_height > video_height) {
			scaleX = (view_height / video_height) / (view_width / video_width);
			scaleY = 1.0f;

		}
		else {
			scaleX = 1.0f;
			scaleY = 1.0f;
		}

		// Scaling about the view centre is what the half-overflow offset in mapX and mapY assumes.
		int pivotPointX = (int) (view_width / 2);
		int pivotPointY = (int) (view_height / 2);

		try {
			Matrix matrix = new Matrix();
			matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);
			// mapX and mapY read these values so overlay points follow the stretched preview.
			this.scaleX=scaleX;
			this.scaleY=scaleY;
			textureview.setTransform(matrix);
		} catch (Throwable e) {}
	}

	private float scaleX = 1.0f;
	private float scaleY = 1.0f;

	@Override
	protected int mapY(int px, int py, int width, int height, int rotation) {
		// Same rotation handling as mapX, except that here 90 uses px along the width, while 180
		// and 270 mirror.
		int rot = (rotation - this.rotation + 360) % 360;

		int preScaleY = (int)(viewBounds.height() * scaleY);
		int offset = (preScaleY - viewBounds.height()) / 2;
		switch (rot) {
			case 180:
				return ((height-py)*preScaleY)/height - offset;
			case 90:
				return (px*preScaleY)/width - offset;
			case 270:
				return ((width-px)*preScaleY)/width - offset;
			default:
				return (py*preScaleY)/height - offset;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Nothing is drawn until an analyzer is attached; the bounds are refreshed on every draw
		// so the mapping uses the current view size.
		ScanEngine analyzer = getAnalyzer();
		if (null == analyzer)
			return;
		getDrawingRect(viewBounds);
		int rotation = analyzer.rotation;

		if (!analyzer.overlayEnabled) {

			fillPaint.setColor(0xFF00ff00);
			fillPaint.setStrokeWidth(4.0f);

			// Both ends of the last scan run go through the same rotation and scale mapping as the
			// outline.
			if (analyzer.hasScanLine) {
				fillPaint.setColor(0xFF0000ff);

				ScanRunTracker line = analyzer.lastLine;

				int startY = mapY(line.startX,
						line.startY,
						analyzer.width,
						analyzer.height,
						rotation);
				int startX = mapX(line.startX,
						line.startY, analyzer.width,
						analyzer.height,
						rotation);

				int endY = mapY(line.endX,
						line.endY,
						analyzer.width,
						analyzer.height,
						rotation);
				int endX = mapX(line.endX,
						line.endY,
						analyzer.width,
						analyzer.height,
						rotation);

				canvas.drawLine(startX, startY, endX, endY, fillPaint);
			}

		}
		else {

			// The corners are joined in the order 1, 2, 4, 3 and back to 1, so corner 4 sits next
			// to 2 and corner 3 next to 1.
			if (analyzer.isFound()) {

				fillPaint.setColor(0x99ff0000);

				path.reset();

				// draw center-module line
				//
				int cx = analyzer.getCenterX();
				int cy = analyzer.getCenterY();
				int screenCx = mapX(cx, cy, analyzer.width, analyzer.height, rotation);
				int screenCy = mapY(cx, cy, analyzer.width, analyzer.height, rotation);

				int mx = analyzer.getModuleX();
				int my = analyzer.getModuleY();
				int screenMx = mapX(mx, my, analyzer.width, analyzer.height, rotation);
				int screenMy = mapY(mx, my, analyzer.width, analyzer.height, rotation);

				fillPaint.setStrokeWidth(6.0f);
				canvas.drawLine(screenCx, screenCy, screenMx, screenMy, fillPaint);

				fillPaint.setColor(analyzer.getOutlineColor());
				fillPaint.setStrokeWidth(2.f);

				// draw center box lines
				//
				int x1 = analyzer.getX1();
				int y1 = analyzer.getY1();
				int sx1 = mapX(x1, y1, analyzer.width,analyzer.height,rotation);
				int sy1 = mapY(x1, y1, analyzer.width,analyzer.height,rotation);
				path.moveTo(sx1, sy1);

				int x2 = analyzer.getX2();
				int y2 = analyzer.getY2();
				int sx2 = mapX(x2, y2, analyzer.width,analyzer.height,rotation);
				int sy2 = mapY(x2, y2, analyzer.width,analyzer.height,rotation);
				path.lineTo(sx2, sy2);

				int x4 = analyzer.getX4();
				int y4 = analyzer.getY4();
				int sx4 = mapX(x4, y4, analyzer.width,analyzer.height,rotation);
				int sy4 = mapY(x4, y4, analyzer.width,analyzer.height,rotation);
				path.lineTo(sx4, sy4);

				int x3 = analyzer.getX3();
				int y3 = analyzer.getY3();
				int sx3 = mapX(x3, y3, analyzer.width,analyzer.height,rotation);
				int sy3 = mapY(x3, y3, analyzer.width,analyzer.height,rotation);
				path.lineTo(sx3, sy3);

				path.lineTo(sx1, sy1);
				canvas.drawPath(path, fillPaint);

				// place the text at the intersection of the box diagonals
				String text = analyzer.getDecodedText();
				if (null!=text) {
					// The text is centred where diagonal 1–4 meets diagonal 2–3. Each diagonal is
					// written as y = a·x + b, and the text is skipped if either diagonal is
					// vertical. Example: corners 1 (0,0), 2 (10,0), 4 (10,10) and 3 (0,10) give a0
					// = 1, b0 = 0, a1 = -1, b1 = 10 and delta = 2, which places the text at (5,5).
					int wy0 = sx4-sx1;
					int wy1 = sx3-sx2;
					if (0 != wy0 && 0 != wy1) {
						float ay0 = (sy4 - sy1) / (float)wy0;
						float by0 = (sx4*sy1 - sx1*sy4) / (float)wy0;

						float ay1 = (sy3 - sy2) / (float)wy1;
						float by1 = (sx3*sy2 - sx2*sy3) / (float)wy1;

						float delta = ay0-ay1;
						int textX = (int)((by1-by0) / delta);
						int textY = (int)((ay0*by1-by0*ay1) / delta);
						textPaint.getTextBounds(text, 0, text.length(), scratchRect);
						int tw = scratchRect.width();
						canvas.drawText(text, textX - (tw/2), textY, textPaint);
					}
				}

			}

		}

		if (null!=resultText) {

			// Draw the result message in the bottom-left corner

			float textSize = viewBounds.height() / 20;
			textPaint.setTextSize(textSize);

			int descent = (int)textPaint.descent();
			int offset = 0;
			int textLeft = viewBounds.left;
			int textBottom = viewBounds.bottom - descent - offset;
			int gap = (int)textPaint.getFontSpacing() / 4;

			textPaint.setColor(0xffffffff);
			canvas.drawText(resultText, textLeft + gap, textBottom - gap, textPaint);

		}

	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// Returning true consumes every touch, so none reach the views behind.
		return true;
	}

}
