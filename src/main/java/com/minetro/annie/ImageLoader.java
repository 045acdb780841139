/*
 * Loads bitmaps from file paths into ImageViews off the UI thread and keeps the decoded results in
 * a shared LRU cache keyed by "path/width/height". initCache must run before display, because
 * every lookup goes through memoryCache. On a cache miss, display binds a LoadImageTask to the
 * view through a TaskDrawable placeholder. The task then decodes with power-of-two downsampling
 * and EXIF rotation, stores the result in the cache, and sets it only if the view still holds that
 * same task. Views that are reused, as pager pages are, therefore never show a stale image.
 * pauseLoading holds workers before they decode until resumeLoading is called.
 */
package com.minetro.annie;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Class implementing non-blocking resources with asynchronous tasks,
 * Usage: ImageLoader.display(photoView, stringPath, width, height, 1)
 *
 */
public class ImageLoader
{
	/**
	 * The limit and each entry's size are both in kilobytes.
	 */
	static LruCache<String, Bitmap> memoryCache;
	/**
	 * Read by worker threads in decode. While it is set, they sleep in 100 ms steps before doing
	 * any decoding.
	 */
	static boolean loadPaused;
	
	static void pauseLoading()
	{
		loadPaused = true;
	}

	static void resumeLoading()
	{
		loadPaused = false;
	}
	
    static void initCache()
    {
    	// For example, a 256 MB heap gives 262144 KB, so the cache may hold 32768 KB of pixels.
    	final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;

        memoryCache = new LruCache<String, Bitmap>(cacheSize)
        {
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				return bitmapSize(key, bitmap);
			}        	
			
			protected int bitmapSize(String key, Bitmap bitmap)
			{
				return bitmap.getByteCount() / 1024;
			}
        };
    }

    /**
     * Crops the relative rectangle p_crop (x, y, w, h; whole image if null) out of the source,
     * scales it to p_width keeping the aspect ratio and rounds the corners if p_corner is positive.
     */
	public static Bitmap getRoundedCrop(Bitmap p_source, float p_corner, float p_width, float[] p_crop)
	{
		if (p_crop == null)
			p_crop = new float[] { 0, 0, 1, 1 };
		
		float l_srcW = p_source.getWidth();
		float l_srcH = p_source.getHeight();
		// The output keeps the crop's aspect ratio. For example, a 1000x500 source with a
		// whole-image crop and a width of 200 gives a height of 200*500*1/(1*1000) = 100.
		float l_height = p_width * l_srcH * p_crop[3] / (p_crop[2] * l_srcW);
		Bitmap r_bitmap = Bitmap.createBitmap((int) p_width, (int) l_height, Bitmap.Config.ARGB_8888);
		Canvas l_canvas = new Canvas(r_bitmap);
		Paint l_paint = new Paint();
		l_paint.setAntiAlias(true);
		l_canvas.drawARGB(0, 0, 0, 0);
		RectF l_dest = new RectF(0, 0, p_width, l_height);
		// A solid rounded rectangle is drawn first, then SRC_IN keeps source pixels only where
		// that shape is opaque. Without a corner radius, the plain source is drawn.
		if (p_corner > 0)
		{
			l_paint.setColor(0xff000000);
			l_canvas.drawRoundRect(l_dest, p_corner, p_corner, l_paint);
			l_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		}
		// Turns the relative crop into pixels. For example, a crop of {0.25, 0, 0.5, 1} on a
		// 1000-wide source takes x from 250 to 750.
		l_canvas.drawBitmap(p_source,
			new Rect((int) (p_crop[0] * l_srcW), (int) (p_crop[1] * l_srcH), (int) (l_srcW * (p_crop[0] + p_crop[2])),
			(int) (l_srcH * (p_crop[1] + p_crop[3]))), l_dest, l_paint);
		return r_bitmap;
	}

    /**
     * Fetch image from cache if exists, otherwise create asynchronous task that reads
     * from the file system
     */
	static void display(ImageView p_view, String p_path, int p_reqWidth, int p_reqHeight, float p_targetAlpha)    
   	{
		// With no path, a task still pending on the view is cancelled (a null path never matches),
		// but the current image is left in place.
		if (p_path == null || p_path.length() == 0)
			ImageLoader.needsReload(p_view, null, 0, 0);
		else
		{
			// The size is part of the key, so one file requested at two sizes makes two entries.
			Bitmap l_cached = getCached(p_path + "/" + p_reqWidth + "/" + p_reqHeight);
			if (l_cached != null)
			{
				p_view.setImageBitmap(l_cached);
				// A target alpha of 0 means the view's alpha is left as it is.
				if (p_targetAlpha != 0 && p_view.getAlpha() != p_targetAlpha)
					p_view.setAlpha(p_targetAlpha);
			}
			else if (needsReload(p_view, p_path, p_reqWidth, p_reqHeight))
			{
				LoadImageTask l_task = new LoadImageTask(p_view, p_targetAlpha);
				// Known at once, so a view bound again to the same image keeps the queued task.
				l_task.path = p_path;
				l_task.reqWidth = p_reqWidth;
				l_task.reqHeight = p_reqHeight;
	
				// Set drawable to deliver
				TaskDrawable l_asyncDrawable = new TaskDrawable(null, l_task);
				p_view.setImageDrawable(l_asyncDrawable);
				
				// Start task
				try
				{
					// If the executor refuses the task, the exception is ignored and the view
					// keeps the empty placeholder.
					l_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				catch (Exception e) {}
			}
		}
   	}
	
	/**
	 * Returns false only when the view already has a task for the same path and size, so that task
	 * carries on. A task for anything else is cancelled, and a view with no task always needs a
	 * load.
	 */
	static boolean needsReload(ImageView p_view, String p_path, int p_reqWidth, int p_reqHeight)
	{
		boolean r_needsReload = true;
		
		LoadImageTask l_task = getTask(p_view);
		if (l_task != null)
		{
			if ((l_task.path == null) || !l_task.path.equals(p_path) || (l_task.reqWidth != p_reqWidth)
				|| (l_task.reqHeight != p_reqHeight))
				l_task.cancel(true);
			else
				r_needsReload = false;
		}
		return r_needsReload;
	}

	static Bitmap getCached(String p_key)
	{
		return memoryCache.get(p_key);
	}

	static void cacheBitmap(String p_path, Bitmap p_image)
	{
		// The first bitmap stored under a key is kept, even if a later one is decoded.
		if (getCached(p_path) == null)
		{
			memoryCache.put(p_path, p_image);
		}
	}

	static LoadImageTask getTask(ImageView p_view)
	{
		LoadImageTask r_task = null;
		
		if (p_view != null)
		{
			Drawable l_drawable = p_view.getDrawable();
			if (l_drawable instanceof TaskDrawable)
			{
				TaskDrawable l_asyncDrawable = (TaskDrawable) l_drawable;
				r_task = l_asyncDrawable.getTask();
			}
		}
       return r_task;
	}
	
	/**
	 * The fields are set by display after construction and before execution. The weak reference
	 * keeps a queued task from holding a discarded view in memory.
	 */
	static class LoadImageTask extends AsyncTask<String, Void, Bitmap>
	{
		String path;
		int reqWidth, reqHeight;
		float fadeAlpha;
		WeakReference<ImageView> viewRef;
		
		public LoadImageTask(ImageView p_view, float p_alpha)
		{
			viewRef = new WeakReference<ImageView>(p_view);
			fadeAlpha = p_alpha;
		}
		
		protected Bitmap decode(String... params)
		{
			while (loadPaused)
				SystemClock.sleep(100);
			
			Bitmap r_bitmap = null;

			// Decoding is skipped when the view has already been collected.
			if (viewRef.get() != null)
				try
				{
					r_bitmap = decodeSampled(path, reqWidth, reqHeight);
					cacheBitmap(path + "/" + reqWidth + "/" + reqHeight, r_bitmap);
				}
				catch (Exception e)
				{
					return null;
				}			
			return r_bitmap;
		}
		
		protected void deliver(Bitmap p_bitmap)
		{
			if (!isCancelled() && viewRef != null && p_bitmap != null)
			{
				final ImageView l_view = viewRef.get();
				// The identity check drops the result if the view was rebound to another task
				// meanwhile.
				if (l_view != null && this == getTask(l_view))
				{
					l_view.setImageBitmap(p_bitmap);
					
					// Fades the view to the target alpha instead of jumping to it.
					if (fadeAlpha != 0 && l_view.getAlpha() != fadeAlpha)
						l_view.animate().alpha(fadeAlpha).setDuration(200);
				}
			}
		}

		@Override
		protected Bitmap doInBackground(String... p_params)
		{
			return decode(p_params);
		}

		@Override
		protected void onPostExecute(Bitmap p_result)
		{			
			deliver(p_result);
		}
	}		

	/**
	 * Bitmap drawable backed by an asynchronous task.
	 */
	static class TaskDrawable extends BitmapDrawable
	{
	    /**
	     * Weak, so a placeholder does not keep a finished or cancelled task alive.
	     */
	    WeakReference<LoadImageTask> taskReference;

	    public TaskDrawable(Bitmap bitmap, LoadImageTask loadImageTask) {
	        super(Main.instance.getResources(), bitmap);
	        taskReference = new WeakReference<LoadImageTask>(loadImageTask);
	    }

	    public LoadImageTask getTask()
	    {
	        return taskReference.get();
	    }
	}	
	
	static Bitmap decodeSampled(String p_fileName, int p_reqWidth, int p_reqHeight)
    {
        final BitmapFactory.Options l_options = new BitmapFactory.Options();
        
        // When both sizes are 0, the file is decoded at full size. Otherwise the sample size
        // doubles while both halved sides stay larger than requested. For example, 4000x3000 with
        // a 1000x750 request: 2000/1 and 1500/1 exceed the request, giving 2. Then 2000/2 is not
        // above 1000, so the image decodes at 2000x1500.
        if (p_reqWidth != 0 || p_reqHeight != 0)
        {
            l_options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(p_fileName, l_options);
            
            int height = l_options.outHeight;
            int width = l_options.outWidth;
            int inSampleSize = 1;

            if (height > p_reqHeight || width > p_reqWidth)
            {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                while ((halfHeight / inSampleSize) > p_reqHeight
                        && (halfWidth / inSampleSize) > p_reqWidth)
                    inSampleSize *= 2;
            }
            l_options.inJustDecodeBounds = false;
            l_options.inSampleSize = inSampleSize;
        }
        
		// Each Error, such as running out of memory, doubles the sample size and tries again. An
		// untouched sample size of 0 counts as 1, so the first retry uses 2. After 10 failures
		// l_source stays null.
		int l_try, l_peakCount = 10;
		Bitmap l_source = null;
		for (l_try = 0; l_try < l_peakCount; l_try ++)
		{
			try
			{
		        l_source = BitmapFactory.decodeFile(p_fileName, l_options);
		        break;
			}
			catch(Error e)
			{
				l_options.inSampleSize = Math.max(1, l_options.inSampleSize) * 2;
			}
		}		
		
		// Handle orientation giving up trying lower smaller sizes if memory peaks
		ExifInterface exif;
		try
		{
			// If the EXIF data cannot be read, the image is returned unrotated.
			exif = new ExifInterface(p_fileName);
		}
		catch (Exception e)
		{
			return l_source;
		}
		
		int l_orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
			ExifInterface.ORIENTATION_NORMAL);
		int l_angle = 0;		
		
		// Only the three plain rotations are applied. Every other tag value returns the bitmap
		// unchanged.
		if (l_orientation == ExifInterface.ORIENTATION_ROTATE_90)
			l_angle = 90;
		else if (l_orientation == ExifInterface.ORIENTATION_ROTATE_180)
			l_angle = 180;
		else if (l_orientation == ExifInterface.ORIENTATION_ROTATE_270)
			l_angle = 270;
		else
			return l_source;
			
		Matrix l_matrix = new Matrix();
		l_matrix.postRotate(l_angle);
		
		float l_ratio = 1;
		// Each failed rotation adds another halving of the scale to the matrix, which keeps the
		// earlier ones. If all 10 tries fail, the result is null.
		for (l_try = 0; l_try < l_peakCount; l_try ++)
		{
			try
			{
				// The ratio is 1 on the first try, so the first pass only rotates.
				l_matrix.preScale(1 / l_ratio, 1 / l_ratio);
				l_source = Bitmap.createBitmap(l_source, 0, 0, l_source.getWidth(), l_source.getHeight(),
					l_matrix, true);
				break;
			}
			catch (Error err)
			{
				l_ratio = 2;
			}
		}
		// l_try reaches the limit only when no attempt broke out of the loop.
		if (l_try == l_peakCount)
			l_source = null;
		return l_source;
    }	
}
