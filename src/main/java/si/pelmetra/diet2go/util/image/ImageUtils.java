package si.pelmetra.diet2go.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for the profile photo upload.
 */
public class ImageUtils {

	/**
	 * Always the same file in the app's cache folder; one step writes it and a later one uploads
	 * it.
	 */
	public static String getTemporaryImagePath(Context context) {
		return new File(context.getCacheDir(), "avatar_upload.jpg").getAbsolutePath();
	}

	/**
	 * Reads the image at srcPath and writes it to dstPath as a JPEG whose longer side is at most
	 * maxSide pixels.
	 */
	public static void resampleImageAndSaveToNewLocation(String srcPath, String dstPath, int maxSide) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, o);
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			throw new IOException("Not an image: " + srcPath);
		}

		// decode at the largest power-of-two reduction that still keeps the longer side >= maxSide
		int longer = Math.max(o.outWidth, o.outHeight);
		int sample = 1;
		while (longer / (sample * 2) >= maxSide) {
			sample *= 2;
		}
		o = new BitmapFactory.Options();
		o.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, o);
		if (bitmap == null) {
			throw new IOException("Cannot decode " + srcPath);
		}

		longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer > maxSide) {
			float scale = (float) maxSide / longer;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
			bitmap.recycle();
			bitmap = scaled;
		}

		FileOutputStream out = new FileOutputStream(dstPath);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} finally {
			out.close();
			bitmap.recycle();
		}
	}
}
