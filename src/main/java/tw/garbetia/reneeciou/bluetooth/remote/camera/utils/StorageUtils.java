/*
 * Saves captured pictures and recorded videos in the public DCIM "Camera" folder, registers them
 * in the MediaStore and finds the newest such item, with every path built from the shared static
 * cameraDir. For a picture, addImage calls writeFile, which decodes the JPEG bytes, rotates and
 * optionally mirrors them through NativeImageUtils, re-encodes the result to the target file and
 * then copies the original EXIF tags onto it through copyExifTags; only then is the image row
 * inserted. For a video, addVideo fills its row with values read by retrieveVideoInfo and inserts
 * it only if a frame could be read. getLatestMedia runs queryLatest once for images and once for
 * videos and keeps the newer result.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.support.media.ExifInterface;
import android.util.Log;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.ApiFeatures;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.PictureCapture.CaptureData;

public class StorageUtils {
	/**
	 * Absolute path of DCIM/Camera on the external storage, computed once when the class loads;
	 * writes, the space check and the "inside our folder" filter in queryLatest all use this same
	 * string.
	 */
	private static final String cameraDir = new File(
    		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").toString();
	
	// Returns the number of available bytes, -1 if no SD card, -2 if the SD card is being checked,
	// or -3 if we can't access the SD card.
	public static long getAvailableSpace() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_CHECKING.equals(state)) {
	        return -2;
	    }
	    if (!Environment.MEDIA_MOUNTED.equals(state)) {
	        return -1;
	    }
	    // The folder is created on demand so a first run can still report free space instead of
	    // failing the checks below.
	    File dir = new File(cameraDir);
	    // mkdirs also returns false when the folder already exists, so this result is only logged
	    // and the isDirectory/canWrite check that follows decides whether the folder is usable.
	    if (!dir.mkdirs()) {
	    	Log.e("StorageUtils", "Failed to make " + cameraDir);
	    }
	    if (!dir.isDirectory() || !dir.canWrite()) {
	        return -1;
	    }

	    try {
	        StatFs stat = new StatFs(cameraDir);
	        // The cast makes the product a long; for example 1,000,000 blocks of 4096 bytes is
	        // 4,096,000,000, which would not fit in an int.
	        return stat.getAvailableBlocks() * (long) stat.getBlockSize();
	    } catch (Exception e) {
	        Log.e("StorageUtils", "getAvailableSpace(): Fail to access external storage: ", e);
	    }
	    return -3;
	}
	
	/**
	 * Reads the video at path, puts its duration and a "WxH" resolution string into cv, and
	 * returns a frame as the thumbnail. On any exception it returns null, but cv may already hold
	 * values added before the failure, such as the duration.
	 */
	private static Bitmap retrieveVideoInfo(String path, ContentValues cv,
			int videoRotation) {
		Bitmap frame = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			final String duration = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// Duration is stored only when the retriever reports one; parseInt would throw on a
			// non-numeric string, and that exception also lands in the catch below and makes the
			// frame null.
			if (!Strings.isNullOrEmpty(duration)) {
				Log.d("StorageUtils", "retrieveVideoInfo(): duration =  "
						+ duration);
				cv.put(Video.Media.DURATION, Integer.parseInt(duration));
			}

			// A negative time lets the retriever pick whatever frame it considers representative
			// rather than one at a fixed position.
			frame = retriever.getFrameAtTime(-1);
		
			String height = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String width = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String resolution = width + "x" + height;

			// Rotation 0 or 180 swaps the order, so a 1920-wide, 1080-high clip gives "1080x1920";
			// at 90 or 270 it stays "1920x1080". The MediaInfo default of -1 also keeps width
			// first.
			if (videoRotation == 0 || videoRotation == 180) {
				resolution = height + "x" + width;
			}

			cv.put(Video.Media.RESOLUTION, resolution);
		} catch (Exception e) {
			frame = null;
		}

		// The retriever is released on both the success and the failure path, because the catch
		// above does not return early.
		try {
			retriever.release();
		} catch (IOException e) {
			Log.e("StorageUtils", "retrieveVideoInfo(): Failed to release the retriever: ", e);
		}
		return frame;
	}
	
	/**
	 * Mutable holder describing one stored media item; queryLatest fills only uri, timestamp and
	 * isVideo, while addVideo reads file, location and orientation and writes thumbnail.
	 */
	public static class MediaInfo{
    	public String id = null;	 		 	/* Media Instance ID */
    	public File file = null;            /* Image/Video File from local storage */
    	public Uri uri = null;			 /* URI of MediaStore */
    	public long timestamp = -1;			 /* Timestamp of the media image */

    	/* The Location data */
    	public Location location = null;

    	/* The media type, true for video, false for image. */
    	public boolean isVideo = false;

    	/* The video thumbnail, null for image. */
    	public Bitmap thumbnail = null;

    	/* The media thumbnail orientation */
    	public int orientation = -1;

    	/**
    	 * Field-by-field copy of i; the object fields (file, uri, location, thumbnail) end up
    	 * referring to the same objects as i, so a recycled thumbnail affects both holders.
    	 */
    	public void copyFrom(MediaInfo i) {
    		id = i.id;
    		file = i.file;
    		uri = i.uri;
    		timestamp = i.timestamp;
    		location = i.location;
    		isVideo = i.isVideo;
    		thumbnail = i.thumbnail;
    		orientation = i.orientation;
	   	}
    }
	
	/**
	 * Returns the content URI of the new image row, or null when writing the file or inserting the
	 * row fails.
	 */
	public static Uri addImage(CaptureData data) {
		// The file name is the capture title plus ".jpg" in cameraDir; opening a FileOutputStream
		// on an existing file of that name truncates it and replaces its contents.
		File targetFile = getCameraFile(data.title, ".jpg");

		// A picture that wasn't written whole gets no MediaStore row.
		if (!writeFile(targetFile, data)) {
			return null;
		}

		ContentValues cv = new ContentValues();
		cv.put(Images.Media.TITLE, data.title);
		cv.put(Images.Media.DISPLAY_NAME, data.title + ".jpg");
		cv.put(Images.Media.DATE_TAKEN, data.dateTaken);
		cv.put(Images.Media.MIME_TYPE, "image/jpeg");
		// The pixels were already rotated in writeFile, so the row records 0.
		cv.put(Images.Media.ORIENTATION, 0); // Always 0
		cv.put(Images.Media.DATA, targetFile.getAbsolutePath());
		// The re-encoded file written above, not the captured JPEG bytes.
		cv.put(Images.Media.SIZE, targetFile.length());

		// Width and height come from the capture data, not from the rotated bitmap, and are
		// written only when putDimensions allows it.
		putDimensions(cv, data.width, data.height);
		
		if (data.location != null) {
			cv.put(Images.Media.LATITUDE, data.location.getLatitude());
			cv.put(Images.Media.LONGITUDE, data.location.getLongitude());
		}

		// Any Throwable from the insert is logged and swallowed, so a file that is on disk but has
		// no row yields null here.
		Uri uri = null;
		try {
			uri = BtCamApp.getInstance().getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, cv);
		} catch (Throwable t) {
			Log.e("StorageUtils", "addImage(): Failed to write MediaStore: " + t.toString());
		}
		return uri;
	}
	
	/**
	 * Requires mi.file to be set, since its name, path and length fill the row; mi.thumbnail is
	 * overwritten with the frame read from the file.
	 */
	public static Uri addVideo(MediaInfo mi) {
		long dateTaken = System.currentTimeMillis();
		// DATE_TAKEN is stored in milliseconds and the DATE_MODIFIED/DATE_ADDED columns in
		// seconds, so for example 12,345 ms becomes 12 s.
		long dateSec = dateTaken / 1000;

		ContentValues cv = new ContentValues();
		cv.put(Video.Media.TITLE, mi.file.getName());
		cv.put(Video.Media.DISPLAY_NAME, mi.file.getName());
		cv.put(Video.Media.MIME_TYPE, "video/mp4");
		cv.put(Video.Media.DATE_TAKEN, dateTaken);
		cv.put(Video.Media.DATE_MODIFIED, dateSec);
		cv.put(Video.Media.DATE_ADDED, dateSec);
		cv.put(Video.Media.DATA, mi.file.getAbsolutePath());
		cv.put(Video.Media.SIZE, mi.file.length());

		if (mi.location != null) {
			cv.put(Video.Media.LATITUDE, mi.location.getLatitude());
			cv.put(Video.Media.LONGITUDE, mi.location.getLongitude());
		}

		// mi.orientation decides the order of the resolution string in retrieveVideoInfo.
		mi.thumbnail = retrieveVideoInfo(mi.file.getAbsolutePath(), cv, mi.orientation);
		// The row is inserted only when a frame was read, so a file the retriever cannot open gets
		// no MediaStore entry and the method returns null.
		if (mi.thumbnail != null) {
			try {
				return BtCamApp.getInstance().getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI, cv);
			} catch (Throwable t) {
				Log.e("StorageUtils", "addImage(): Failed to write MediaStore: " + t.toString());
			}
		}

		return null;
	}
	
	// Get a file object from cameraDir with the specified file name.
	public static File getCameraFile(String title, String ext) {
		return new File(cameraDir, title + ext);
	}
	
	/**
	 * On equal timestamps the image wins, because the video is chosen only when it is strictly
	 * newer; a null from either query simply leaves the other result.
	 */
	public static MediaInfo getLatestMedia(ContentResolver cr) {
		MediaInfo imgInfo = queryLatest(cr, false);
		MediaInfo vidInfo = queryLatest(cr, true);
		if (vidInfo != null && (imgInfo == null || imgInfo.timestamp < vidInfo.timestamp)) {
			return vidInfo;
		}
		return imgInfo;
	}
	
	/**
	 * Returns the newest image (JPEG only) or video whose path lies inside cameraDir, or null when
	 * there is none, the cursor is null, or the query raises an SQLiteException. Other exceptions
	 * propagate, and the cursor is closed in every case.
	 */
	private static MediaInfo queryLatest(ContentResolver cr, boolean isVideo) {
		Uri uri = isVideo ? Video.Media.EXTERNAL_CONTENT_URI : Images.Media.EXTERNAL_CONTENT_URI;
		// The column indexes used below follow this order: 0 is the id, 1 the date taken, 2 the
		// file path, and 3 the orientation, which only the image projection has.
		String[] projection = isVideo ? new String[] {Video.VideoColumns._ID,
				Video.VideoColumns.DATE_TAKEN, Video.VideoColumns.DATA}
				: new String[] { Images.ImageColumns._ID,
				Images.ImageColumns.DATE_TAKEN, Images.ImageColumns.DATA, Images.ImageColumns.ORIENTATION };
		// Videos pass an empty selection and so are not filtered by MIME type, while images are
		// limited to JPEG.
		String selection = isVideo ? "" : Images.ImageColumns.MIME_TYPE + "='image/jpeg'";

		Cursor c = null;
		MediaInfo mi = null;

		try {
			// Newest first
			c = cr.query(uri, projection, selection, null, "datetaken DESC,_id DESC");
			if (c != null && c.moveToFirst()) {
				boolean found = false;
				// Traverse the cursor until we found an image inside our capture directory.
				// In case some data (timestamp, etc.) is corrupted.
				String inCameraDir = cameraDir + File.separator;

				do {
					String path = c.getString(2);
					// The added separator keeps a sibling folder whose name merely starts with
					// "Camera" from matching. Rows dated more than 48 hours ahead (48 * 3600 *
					// 1000 = 172,800,000 ms, which fits in an int) are skipped as corrupt.
					if (path != null && path.contains(inCameraDir) && c.getLong(1) <=
							System.currentTimeMillis() + 48 * 3600 * 1000) {
						found = true;
						break;
					}
				} while (c.moveToNext());

				// When no row matches, the cursor ends past the last row, and found stays false so
				// no columns are read from it.
				if (found) {
					long id = c.getLong(0);
					long takentime = c.getLong(1);
					int orientation = isVideo ? 0 : c.getInt(3);

					// The item URI is the table URI with the row id appended; id, file, location
					// and orientation stay at their defaults in the returned MediaInfo.
					Uri mediaUri = ContentUris.withAppendedId(uri, id);
					mi = new MediaInfo();
					mi.uri = mediaUri;
					mi.timestamp = takentime;
					mi.isVideo = isVideo;
				}
			}

		} catch (SQLiteException e) {
			Log.e("StorageUtils", "getLatestImage(): SQLiteException caught - trying to find the latest image: ", e);
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return mi;
	}
	
	/**
	 * The width and height columns are written only when ApiFeatures.hasWidthColumn is set;
	 * otherwise the row is inserted without them.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void putDimensions(ContentValues cv, int width, int height) {
		if (ApiFeatures.hasWidthColumn) {
			cv.put(Images.Media.WIDTH, width);
			cv.put(Images.Media.HEIGHT, height);
		}
	}
	
	/**
	 * Saves the image to the specified file. Returns whether the picture was written and its
	 * stream closed; a missing EXIF copy doesn't count as a failure.
	 */
	private static boolean writeFile(File targetFile, CaptureData data) {
		FileOutputStream out = null;
		Bitmap bitmap = null;
		boolean written = false;
		try {
			// The bitmap is decoded, transformed and re-encoded, so the saved file never holds the
			// captured bytes as they were.
			bitmap = BitmapFactory.decodeByteArray(data.jpeg, 0, data.jpeg.length);
			
			NativeImageUtils nativeImage = new NativeImageUtils(bitmap);
			// The rotation is applied to the pixels here, which is why addImage records an
			// orientation of 0.
			nativeImage.rotate(data.rotation);
			// Facing 1 with mirroring enabled gets flipped horizontally
			if(data.facing == 1
					&& data.mirror){
				nativeImage.flipHorizontal();
			}				
			// The transformed bitmap replaces the decoded one; a null result skips writing, and
			// written stays false.
			bitmap = nativeImage.takeBitmap();
		
			if(bitmap != null){
				out = new FileOutputStream(targetFile);
				// Quality 100 is the highest JPEG setting of Bitmap.compress; written becomes true
				// only if compress reports success.
				written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}			
		} catch (Exception e) {
			Log.e("StorageUtils", "writeFile(): Failed to write data: ", e);
		} finally {
			// A failure while closing resets written to false, since buffered bytes may not have
			// reached the file.
			if (out != null) {
				try {
					out.close();
				} catch (Exception ex) {
					written = false;
					Log.e("StorageUtils", "writeFile(): Failed to close file output stream: ", ex);
				}
			}
			// The bitmap is recycled in finally so its pixel memory is released on both the
			// success and the error path.
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		
		// EXIF is copied only after the output stream is closed, because the second ExifInterface
		// reads the finished file by path and saveAttributes rewrites it. This step runs whatever
		// the outcome above, and its errors do not change the returned value.
		ByteArrayInputStream input = null;
		try {
			input = new ByteArrayInputStream(data.jpeg);
		
			try {
				// The source tags are read from the original captured bytes, since the re-encoded
				// file was written by Bitmap.compress with its own header.
				ExifInterface oldExif = new ExifInterface(input);
				ExifInterface newExif = new ExifInterface(targetFile.getAbsolutePath());

				copyExifTags(oldExif, newExif);

				newExif.saveAttributes();
			} catch (IOException e) {
				Log.e("StorageUtils", "writeFile(): IOException caught: ", e);
			}
		} finally {
			if (input != null) {
				try {
					input.close();
					input = null;
				} catch (IOException ex) {
					Log.e("StorageUtils", "writeFile(): Failed to close file input stream: ", ex);
				}
			}
		}
		return written;
	}
	
	/**
	 * Copies a fixed list of tags by name from s to d, always in the order shown; setAttribute
	 * only changes d in memory, and nothing reaches the file until the caller calls
	 * saveAttributes.
	 */
	private static void copyExifTags(ExifInterface s, ExifInterface d) {
		/* Tags used by ExifInterface */
		d.setAttribute("Artist", s.getAttribute("Artist"));
		d.setAttribute("BitsPerSample", s.getAttribute("BitsPerSample"));
		d.setAttribute("Compression", s.getAttribute("Compression"));
		d.setAttribute("Copyright", s.getAttribute("Copyright"));
		d.setAttribute("DateTime", s.getAttribute("DateTime"));
		d.setAttribute("ImageDescription", s.getAttribute("ImageDescription"));
		d.setAttribute("JPEGInterchangeFormat", s.getAttribute("JPEGInterchangeFormat"));
		d.setAttribute("JPEGInterchangeFormatLength", s.getAttribute("JPEGInterchangeFormatLength"));
		d.setAttribute("Make", s.getAttribute("Make"));
		d.setAttribute("Model", s.getAttribute("Model"));
		// The Orientation tag is copied from the source unchanged, separately from the rotation
		// applied to the pixels in writeFile.
		d.setAttribute("Orientation", s.getAttribute("Orientation"));
		d.setAttribute("PhotometricInterpretation", s.getAttribute("PhotometricInterpretation"));
		d.setAttribute("PlanarConfiguration", s.getAttribute("PlanarConfiguration"));
		d.setAttribute("PrimaryChromaticities", s.getAttribute("PrimaryChromaticities"));
		d.setAttribute("ReferenceBlackWhite", s.getAttribute("ReferenceBlackWhite"));
		d.setAttribute("ResolutionUnit", s.getAttribute("ResolutionUnit"));
		d.setAttribute("RowsPerStrip", s.getAttribute("RowsPerStrip"));
		d.setAttribute("SamplesPerPixel", s.getAttribute("SamplesPerPixel"));
		d.setAttribute("Software", s.getAttribute("Software"));
		d.setAttribute("StripByteCounts", s.getAttribute("StripByteCounts"));
		d.setAttribute("StripOffsets", s.getAttribute("StripOffsets"));
		d.setAttribute("TransferFunction", s.getAttribute("TransferFunction"));
		d.setAttribute("WhitePoint", s.getAttribute("WhitePoint"));
		d.setAttribute("XResolution", s.getAttribute("XResolution"));
		d.setAttribute("YCbCrCoefficients", s.getAttribute("YCbCrCoefficients"));
		d.setAttribute("YCbCrPositioning", s.getAttribute("YCbCrPositioning"));
		d.setAttribute("YCbCrSubSampling", s.getAttribute("YCbCrSubSampling"));
		d.setAttribute("YResolution", s.getAttribute("YResolution"));
		d.setAttribute("ApertureValue", s.getAttribute("ApertureValue"));
		d.setAttribute("BrightnessValue", s.getAttribute("BrightnessValue"));
		d.setAttribute("CFAPattern", s.getAttribute("CFAPattern"));
		d.setAttribute("ColorSpace", s.getAttribute("ColorSpace"));
		d.setAttribute("ComponentsConfiguration", s.getAttribute("ComponentsConfiguration"));
		d.setAttribute("CompressedBitsPerPixel", s.getAttribute("CompressedBitsPerPixel"));
		d.setAttribute("Contrast", s.getAttribute("Contrast"));
		d.setAttribute("CustomRendered", s.getAttribute("CustomRendered"));
		d.setAttribute("DateTimeDigitized", s.getAttribute("DateTimeDigitized"));
		d.setAttribute("DateTimeOriginal", s.getAttribute("DateTimeOriginal"));
		d.setAttribute("DeviceSettingDescription", s.getAttribute("DeviceSettingDescription"));
		d.setAttribute("DigitalZoomRatio", s.getAttribute("DigitalZoomRatio"));
		d.setAttribute("ExifVersion", s.getAttribute("ExifVersion"));
		d.setAttribute("ExposureBiasValue", s.getAttribute("ExposureBiasValue"));
		d.setAttribute("ExposureIndex", s.getAttribute("ExposureIndex"));
		d.setAttribute("ExposureMode", s.getAttribute("ExposureMode"));
		d.setAttribute("ExposureProgram", s.getAttribute("ExposureProgram"));
		d.setAttribute("ExposureTime", s.getAttribute("ExposureTime"));
		d.setAttribute("FNumber", s.getAttribute("FNumber"));
		d.setAttribute("FileSource", s.getAttribute("FileSource"));
		d.setAttribute("Flash", s.getAttribute("Flash"));
		d.setAttribute("FlashEnergy", s.getAttribute("FlashEnergy"));
		d.setAttribute("FlashpixVersion", s.getAttribute("FlashpixVersion"));
		d.setAttribute("FocalLength", s.getAttribute("FocalLength"));
		d.setAttribute("FocalLengthIn35mmFilm", s.getAttribute("FocalLengthIn35mmFilm"));
		d.setAttribute("FocalPlaneResolutionUnit", s.getAttribute("FocalPlaneResolutionUnit"));
		d.setAttribute("FocalPlaneXResolution", s.getAttribute("FocalPlaneXResolution"));
		d.setAttribute("FocalPlaneYResolution", s.getAttribute("FocalPlaneYResolution"));
		d.setAttribute("GainControl", s.getAttribute("GainControl"));
		d.setAttribute("PhotographicSensitivity", s.getAttribute("PhotographicSensitivity"));
		d.setAttribute("ImageUniqueID", s.getAttribute("ImageUniqueID"));
		d.setAttribute("LightSource", s.getAttribute("LightSource"));
		d.setAttribute("MakerNote", s.getAttribute("MakerNote"));
		d.setAttribute("MaxApertureValue", s.getAttribute("MaxApertureValue"));
		d.setAttribute("MeteringMode", s.getAttribute("MeteringMode"));
		d.setAttribute("NewSubfileType", s.getAttribute("NewSubfileType"));
		d.setAttribute("OECF", s.getAttribute("OECF"));
		d.setAttribute("PixelXDimension", s.getAttribute("PixelXDimension"));
		d.setAttribute("PixelYDimension", s.getAttribute("PixelYDimension"));
		d.setAttribute("RelatedSoundFile", s.getAttribute("RelatedSoundFile"));
		d.setAttribute("Saturation", s.getAttribute("Saturation"));
		d.setAttribute("SceneCaptureType", s.getAttribute("SceneCaptureType"));
		d.setAttribute("SceneType", s.getAttribute("SceneType"));
		d.setAttribute("SensingMethod", s.getAttribute("SensingMethod"));
		d.setAttribute("Sharpness", s.getAttribute("Sharpness"));
		d.setAttribute("ShutterSpeedValue", s.getAttribute("ShutterSpeedValue"));
		d.setAttribute("SpatialFrequencyResponse", s.getAttribute("SpatialFrequencyResponse"));
		d.setAttribute("SpectralSensitivity", s.getAttribute("SpectralSensitivity"));
		d.setAttribute("SubfileType", s.getAttribute("SubfileType"));
		d.setAttribute("SubSecTime", s.getAttribute("SubSecTime"));
		d.setAttribute("SubSecTimeDigitized", s.getAttribute("SubSecTimeDigitized"));
		d.setAttribute("SubSecTimeOriginal", s.getAttribute("SubSecTimeOriginal"));
		d.setAttribute("SubjectArea", s.getAttribute("SubjectArea"));
		d.setAttribute("SubjectDistance", s.getAttribute("SubjectDistance"));
		d.setAttribute("SubjectDistanceRange", s.getAttribute("SubjectDistanceRange"));
		d.setAttribute("SubjectLocation", s.getAttribute("SubjectLocation"));
		d.setAttribute("UserComment", s.getAttribute("UserComment"));
		d.setAttribute("WhiteBalance", s.getAttribute("WhiteBalance"));
		// The GPS tags come from the captured JPEG and are separate from the latitude and
		// longitude that addImage writes to the MediaStore row from data.location.
		d.setAttribute("GPSAltitude", s.getAttribute("GPSAltitude"));
		d.setAttribute("GPSAltitudeRef", s.getAttribute("GPSAltitudeRef"));
		d.setAttribute("GPSAreaInformation", s.getAttribute("GPSAreaInformation"));
		d.setAttribute("GPSDOP", s.getAttribute("GPSDOP"));
		d.setAttribute("GPSDateStamp", s.getAttribute("GPSDateStamp"));
		d.setAttribute("GPSDestBearing", s.getAttribute("GPSDestBearing"));
		d.setAttribute("GPSDestBearingRef", s.getAttribute("GPSDestBearingRef"));
		d.setAttribute("GPSDestDistance", s.getAttribute("GPSDestDistance"));
		d.setAttribute("GPSDestDistanceRef", s.getAttribute("GPSDestDistanceRef"));
		d.setAttribute("GPSDestLatitude", s.getAttribute("GPSDestLatitude"));
		d.setAttribute("GPSDestLatitudeRef", s.getAttribute("GPSDestLatitudeRef"));
		d.setAttribute("GPSDestLongitude", s.getAttribute("GPSDestLongitude"));
		d.setAttribute("GPSDestLongitudeRef", s.getAttribute("GPSDestLongitudeRef"));
		d.setAttribute("GPSDifferential", s.getAttribute("GPSDifferential"));
		d.setAttribute("GPSImgDirection", s.getAttribute("GPSImgDirection"));
		d.setAttribute("GPSImgDirectionRef", s.getAttribute("GPSImgDirectionRef"));
		d.setAttribute("GPSLatitude", s.getAttribute("GPSLatitude"));
		d.setAttribute("GPSLatitudeRef", s.getAttribute("GPSLatitudeRef"));
		d.setAttribute("GPSLongitude", s.getAttribute("GPSLongitude"));
		d.setAttribute("GPSLongitudeRef", s.getAttribute("GPSLongitudeRef"));
		d.setAttribute("GPSMapDatum", s.getAttribute("GPSMapDatum"));
		d.setAttribute("GPSMeasureMode", s.getAttribute("GPSMeasureMode"));
		d.setAttribute("GPSProcessingMethod", s.getAttribute("GPSProcessingMethod"));
		d.setAttribute("GPSSatellites", s.getAttribute("GPSSatellites"));
		d.setAttribute("GPSSpeed", s.getAttribute("GPSSpeed"));
		d.setAttribute("GPSSpeedRef", s.getAttribute("GPSSpeedRef"));
		d.setAttribute("GPSStatus", s.getAttribute("GPSStatus"));
		d.setAttribute("GPSTimeStamp", s.getAttribute("GPSTimeStamp"));
		d.setAttribute("GPSTrack", s.getAttribute("GPSTrack"));
		d.setAttribute("GPSTrackRef", s.getAttribute("GPSTrackRef"));
		d.setAttribute("GPSVersionID", s.getAttribute("GPSVersionID"));
		d.setAttribute("GPSHPositioningError", s.getAttribute("GPSHPositioningError"));
		d.setAttribute("InteroperabilityIndex", s.getAttribute("InteroperabilityIndex"));
		// The thumbnail and preview tags are copied by name like the rest, regardless of how the
		// re-encoded file stores its own thumbnail.
		d.setAttribute("ThumbnailImageLength", s.getAttribute("ThumbnailImageLength"));
		d.setAttribute("ThumbnailImageWidth", s.getAttribute("ThumbnailImageWidth"));
		d.setAttribute("DNGVersion", s.getAttribute("DNGVersion"));
		d.setAttribute("DefaultCropSize", s.getAttribute("DefaultCropSize"));
		d.setAttribute("ThumbnailImage", s.getAttribute("ThumbnailImage"));
		d.setAttribute("PreviewImageStart", s.getAttribute("PreviewImageStart"));
		d.setAttribute("PreviewImageLength", s.getAttribute("PreviewImageLength"));
		d.setAttribute("AspectFrame", s.getAttribute("AspectFrame"));
		d.setAttribute("SensorBottomBorder", s.getAttribute("SensorBottomBorder"));
		d.setAttribute("SensorLeftBorder", s.getAttribute("SensorLeftBorder"));
		d.setAttribute("SensorRightBorder", s.getAttribute("SensorRightBorder"));
		d.setAttribute("SensorTopBorder", s.getAttribute("SensorTopBorder"));
		d.setAttribute("ISO", s.getAttribute("ISO"));
		d.setAttribute("JpgFromRaw", s.getAttribute("JpgFromRaw"));
		d.setAttribute("Gamma", s.getAttribute("Gamma"));

		// This last group continues the same name-for-name copy, adding the sensitivity, owner,
		// body and lens tags.
		d.setAttribute("SensitivityType", s.getAttribute("SensitivityType"));
		d.setAttribute("StandardOutputSensitivity", s.getAttribute("StandardOutputSensitivity"));
		d.setAttribute("RecommendedExposureIndex", s.getAttribute("RecommendedExposureIndex"));
		d.setAttribute("ISOSpeed", s.getAttribute("ISOSpeed"));
		d.setAttribute("ISOSpeedLatitudeyyy", s.getAttribute("ISOSpeedLatitudeyyy"));
		d.setAttribute("ISOSpeedLatitudezzz", s.getAttribute("ISOSpeedLatitudezzz"));
		d.setAttribute("CameraOwnerName", s.getAttribute("CameraOwnerName"));
		d.setAttribute("BodySerialNumber", s.getAttribute("BodySerialNumber"));
		d.setAttribute("LensSpecification", s.getAttribute("LensSpecification"));
		d.setAttribute("LensModel", s.getAttribute("LensModel"));
		d.setAttribute("LensSerialNumber", s.getAttribute("LensSerialNumber"));
	}
}
