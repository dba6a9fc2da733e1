/*
 * Paints decoded live-view frames onto a SurfaceView surface, scaled to fit inside the surface and
 * optionally rotated. Once the surface is created, a Timer fires every 33 ms. It takes the latest
 * decoded frame from LiveViewManager's FrameDecoder, keeps it as the last frame, releases the
 * previous one, and draws it. CalcRectCalcurator computes the source and letterboxed destination
 * rectangles that ImageRectProvider exposes. The aspect-ratio callback fires whenever the source
 * size changes. A RateCounter registered with LiveViewManager counts drawn frames.
 */
package jp.co.dradania.exilimcore.camera.liveview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.Timer;
import java.util.TimerTask;

public class FrameDrawer
{
	public interface ImageRectProvider
	{
		public RectF getImageRect();

		public PointF getImageScale();
	}

	public interface FrameAspectRatioChangedCallback
	{
		public void onFrameAspectRatioChanged(final Rect inSrcRect, final RectF inDstRect);
	}

	private class CalcRectCalcurator
	{
		private int mSurfaceWidth, mSurfaceHeight;
		private Rect mSrcRect = new Rect();
		private RectF mDstRect = new RectF();
		private PointF mScale = new PointF();

		public void setSurfaceSize(final int inWidth, final int inHeight)
		{
			mSurfaceWidth = inWidth;
			mSurfaceHeight = inHeight;
		}

		/**
		 * Fits the image inside the surface and centres it on the other axis. For a 1080x1920
		 * surface and a 640x480 image, 1080/640 = 1.6875 is below 1920/480 = 4. The height becomes
		 * 810, top becomes (1920 - 810) / 2 = 555, and bottom becomes 1365.
		 */
		public void calc(final Bitmap inBitmap)
		{
			final int theImageWidth = inBitmap.getWidth();
			final int theImageHeight = inBitmap.getHeight();
			mSrcRect.left = 0;
			mSrcRect.top = 0;
			mSrcRect.right = theImageWidth;
			mSrcRect.bottom = theImageHeight;

			float theScale;
			// The smaller ratio decides the scale, so the whole image stays visible. Width and
			// height always share one scale.
			if ((float) mSurfaceWidth / theImageWidth < (float) mSurfaceHeight / theImageHeight)
			{
				theScale = (float) mSurfaceWidth / theImageWidth;
				mScale.x = theScale;
				mScale.y = theScale;
				mDstRect.left = 0;
				mDstRect.right = mSurfaceWidth;
				final int theWidth = (int) (theImageHeight * theScale);
				mDstRect.top = (mSurfaceHeight - theWidth) / 2f;
				mDstRect.bottom = mDstRect.top + theWidth;
			}
			else
			{
				theScale = mSurfaceHeight / (float) theImageHeight;
				mScale.x = theScale;
				mScale.y = theScale;

				// Here height fills the surface, and the scaled width is centred horizontally.
				final int theWidth = (int) (theImageWidth * theScale);
				mDstRect.left = (mSurfaceWidth - theWidth) / 2f;
				mDstRect.right = mDstRect.left + theWidth;
				mDstRect.top = 0;
				mDstRect.bottom = mSurfaceHeight;
			}
		}

		public Rect getSrcRect()
		{
			return mSrcRect;
		}

		public RectF getDstRect()
		{
			return mDstRect;
		}

		public PointF getScale()
		{
			return mScale;
		}
	}

	class SerfaceViewDrawer implements SurfaceHolder.Callback, ImageRectProvider
	{
		private static final String TAG = "SerfaceViewDrawer";

		private SurfaceHolder mSurfaceHolder;
		private CalcRectCalcurator mCalcRectCalcurator;
		private Paint mPaint;
		private Frame mLastFrame;
		private Timer mTimer;

		public SerfaceViewDrawer()
		{
			mCalcRectCalcurator = new CalcRectCalcurator();
			mPaint = new Paint();
			mPaint.setFilterBitmap(true);
		}

		@Override
		public void surfaceChanged(final SurfaceHolder inHolder, final int inFormat, final int inWidht, final int inHeight)
		{
			Log.d(TAG, "surfaceChanged(format=" + inFormat + ", width=" + inWidht + ", height=" + inHeight + ")");
			// The new size is stored before redrawing, so the last frame is rescaled immediately.
			mCalcRectCalcurator.setSurfaceSize(inWidht, inHeight);
			draw();
		}

		@Override
		public void surfaceCreated(final SurfaceHolder inHolder)
		{
			Log.d(TAG, "surfaceCreated()");
			mSurfaceHolder = inHolder;
			// The timer thread calls drawFrame every 33 ms. Drawing therefore runs off the UI
			// thread and relies on synchronized draw and setLastFrame.
			mTimer = new Timer();
			mTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					drawFrame();
				}
			}, 0, 33);
		}

		@Override
		public void surfaceDestroyed(final SurfaceHolder inHolder)
		{
			Log.d(TAG, "surfaceDestroyed()");
			if (mTimer != null)
			{
				mTimer.cancel();
				mTimer = null;
			}
			// Once the callback is removed, later surface events are no longer delivered here.
			inHolder.removeCallback(this);
		}

		@Override
		public RectF getImageRect()
		{
			return mCalcRectCalcurator.getDstRect();
		}

		@Override
		public PointF getImageScale()
		{
			return mCalcRectCalcurator.getScale();
		}

		private void drawFrame()
		{
			Frame theFrame = mLiveViewManager.mFrameDecoder.getFrameToDraw();
			if (theFrame == null)
				return;

			// Frames without a bitmap are skipped, and the previous frame stays on screen.
			if (theFrame.getBitmap() == null)
				return;

			setLastFrame(theFrame);
			draw();

			mRateCounter.sampling();
			// Compares image dimensions after draw, which computed the rectangles. mPrevSrcRect
			// starts empty, so the first drawn frame always fires the callback.
			if (!mPrevSrcRect.equals(mCalcRectCalcurator.getSrcRect()))
			{
				mPrevSrcRect = new Rect(mCalcRectCalcurator.getSrcRect());
				mFrameAspectRatioChangedCallback.onFrameAspectRatioChanged(mPrevSrcRect, mCalcRectCalcurator.getDstRect());
			}
		}

		/**
		 * Synchronized with setLastFrame, so the frame being drawn cannot be released mid-draw.
		 */
		private synchronized void draw()
		{
			if (mLastFrame == null)
				return;

			Bitmap theBitmap = mLastFrame.getBitmap();

			if (theBitmap.isRecycled())
				return;

			if (mDegree != 0)
			{
				final Matrix theMatrix = new Matrix();
				theMatrix.postRotate(mDegree);
				// A rotated copy is drawn, and calc then measures the rotated size, so 90 degrees
				// swaps the fitted width and height.
				theBitmap = Bitmap.createBitmap(theBitmap, 0, 0, theBitmap.getWidth(), theBitmap.getHeight(), theMatrix, true);
			}

			// lockCanvas can return null, for example before the surface is ready. The frame is
			// then kept but not painted.
			Canvas theCanvas = mSurfaceHolder.lockCanvas();

			if (theCanvas != null)
			{
				mCalcRectCalcurator.calc(theBitmap);

				theCanvas.drawColor(Color.BLACK);
				theCanvas.drawBitmap(theBitmap, mCalcRectCalcurator.getSrcRect(), mCalcRectCalcurator.getDstRect(), mPaint);

				mSurfaceHolder.unlockCanvasAndPost(theCanvas);
			}
		}

		private synchronized void setLastFrame(final Frame inFrame)
		{
			if (mLastFrame != null)
			{
				// Each frame is released exactly when it stops being the displayed one.
				mLiveViewManager.releaseFrame(mLastFrame);
				mLastFrame = null;
			}

			mLastFrame = inFrame;

			if (inFrame != null)
				mLiveViewManager.setTimestamp(inFrame.getTimestamp());
		}
	}

	private LiveViewManager mLiveViewManager;
	/**
	 * Rotation in degrees applied to each drawn bitmap. 0 skips the rotated copy.
	 */
	private Float mDegree;
	private FrameAspectRatioChangedCallback mFrameAspectRatioChangedCallback;
	private RateCounter mRateCounter;
	private Rect mPrevSrcRect;

	public FrameDrawer(LiveViewManager inLiveViewManager)
	{
		mRateCounter = new RateCounter();
		mPrevSrcRect = new Rect();
		mDegree = 0f;
		mLiveViewManager = inLiveViewManager;
		mLiveViewManager.mRateCounters.add(mRateCounter);
	}

	public float getFrameRate()
	{
		return mRateCounter.getRate();
	}

	public void setFrameAspectRatioChangedCallback(FrameAspectRatioChangedCallback inFrameAspectRatioChangedCallback)
	{
		// Resetting the previous rectangle makes the next drawn frame notify the new callback.
		mPrevSrcRect = new Rect();
		mFrameAspectRatioChangedCallback = inFrameAspectRatioChangedCallback;
	}

	public void setFrameRotate(Float inDegree)
	{
		mDegree = inDegree;
	}

}
