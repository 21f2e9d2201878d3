/*
 * Static helpers used across the app: file and asset copying, content-URI lookups, 16-byte block
 * encryption wrappers, photo rotation and downsampled decoding, HTTP client setup, geocoding in
 * both directions, choosing a cached location, deflate compression, and package, process and
 * system queries. The methods share no mutable state and can be called in any order; the only
 * shared field is the fixed entity resolver used by every XML parse. The geocoding methods chain
 * getDefaultHttpClient, Http and dom4j parsing with the Android Geocoder, trying one source after
 * another. Most methods catch their own failures and return false, null, 0, an empty list or the
 * input unchanged; compress and decompress throw instead.
 */
package com.zallarix.mychildren.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.network.http.Http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Holds no instance state and every method is static; implementing Constants makes those constants
 * usable here without qualification.
 */
public class Util implements Constants {

    // Resolves every external entity to empty input so remote XML cannot pull in local or remote resources
    private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // A new reader per call is needed because a StringReader is consumed once the parser
            // reads it.
            return new InputSource(new StringReader(""));
        }
    };
	
    /*************************************************
     * 파일을 복사한다. (고용량 지원)
     *************************************************/
    public static boolean copyFile(File src, File dst) {
    	// Returns true only when copyToFile finished the copy; a missing or unreadable src leaves
    	// false, and an IOException from closing the input after a good copy is swallowed while
    	// bRet stays true.
    	boolean bRet = false;
        InputStream in;
		try {
			in = new FileInputStream(src);
	        try {
	            bRet = copyToFile(in, dst);
	        } finally {
	            // This method opened the input, so it closes it here; copyToFile never closes the
	            // stream it is given.
	            in.close();
	        }		
		} catch (IOException e) {
		}
        
        return bRet;
    }
 
    /**
     * Creates or truncates destFile and streams 4 KB chunks into it until read returns -1; returns
     * true only if every write and the final close succeed, otherwise false with a partial file
     * left behind.
     */
    private static boolean copyToFile(InputStream inputStream, File destFile) {
    	boolean bRet = false;
        try {
        	OutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                // The test is >= 0, so a read of zero bytes writes nothing and the loop simply
                // reads again.
                while ((bytesRead = inputStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                out.close();
            }
            // Set only after close, so an error while flushing on close still reports false.
            bRet = true;
        } catch (IOException e) {
        }
        
        return bRet;
    }
    
	/*************************************************
	 * 실제 파일경로를 얻는다.
	 *************************************************/
	public static String getPath(Activity a, Uri uri) {
		// First asks the content resolver for the DATA column of the URI; any exception there,
		// including getString on an empty cursor, falls through to the plain string fallback
		// below.
		String rValue = null;

		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = a.getContentResolver().query(uri, proj, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				rValue = cursor.getString(column_index);
				cursor.close();
				return rValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String pattern = String.format((Locale) null, "%s://", uri.getScheme());

			rValue = uri.toString().replaceAll(pattern, "");
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return rValue;
	}

    // encrypt
    public static byte[] Encrypt(byte[] bUserKey, byte[] bMessage, int nOffset, int nLength) {
        // Encrypts nLength bytes of bMessage starting at nOffset into a new array whose length is
        // rounded up to a multiple of 16, e.g. 20 bytes give 32 and 0 bytes give an empty array
        // with no blocks processed. A null key selects the built-in default key, and the caller's
        // array is left unchanged.
        byte[] bKey;
        byte[] bCipher;
        int j;
        int[] bRoundKey = new int[32]; // 알고리즘 소스 변경시 이 값도 수정해
                                       // 주어야 한다

        if (bUserKey == null) { // Default key (placeholder)
            bKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        } else {
            bKey = bUserKey;
        }

        // The round key must be expanded from the key before any block is processed.
        Seedx128.SeedEncRoundKey(bRoundKey, bKey);

        // 암호화할 길이를 16byte 의 배수인 16의 길이로 만든다
        bCipher = new byte[((nLength + 15) / 16) * 16];
        // Copying into a fresh buffer keeps the input intact; the bytes past nLength stay zero and
        // are encrypted as padding. nOffset plus nLength must lie within bMessage or arraycopy
        // throws.
        System.arraycopy(bMessage, nOffset, bCipher, 0, nLength);

        // Each pass processes the 16-byte block at offset j in place, at offsets 0, 16, 32 and so
        // on.
        for (j = 0; j < bCipher.length; j += 16) {
            Seedx128.SeedEncrypt(bRoundKey, bCipher, j);
        }

        return bCipher;
    }

    // decrypt
    public static byte[] Decrypt(byte[] bUserKey, byte[] bCipher, int nOffset, int nLength) {
        // Decrypts in place inside bCipher, one 16-byte block at a time from nOffset, and returns
        // that same array, so the caller's buffer is overwritten. The same SeedEncRoundKey
        // schedule is used as for encryption, and zero padding added by Encrypt is not removed, so
        // the caller must track the original length.
        byte[] bKey;
        byte[] bMessage;
        int j;
        int[] bRoundKey = new int[32]; // 알고리즘 소스 변경시 이 값도 수정해
                                       // 주어야 한다

        if (bUserKey == null) { // Default key (placeholder)
            bKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        } else {
            bKey = bUserKey;
        }

        Seedx128.SeedEncRoundKey(bRoundKey, bKey);
        // Blocks start every 16 bytes while below nOffset plus nLength, so with nLength 20 the
        // blocks at nOffset and nOffset plus 16 are both processed, reaching 12 bytes past the
        // stated range.
        for (j = nOffset; j < nOffset + nLength; j += 16) {
            Seedx128.SeedDecrypt(bRoundKey, bCipher, j);
        }

        // No copy is made; the returned array is the bCipher argument itself.
        bMessage = bCipher;
        return bMessage;
    }	
    
    /**
     * Maps the EXIF orientation tag to clockwise degrees 90, 180 or 270; a missing tag, normal or
     * mirrored orientations and read errors all give 0. Being static synchronized, it shares the
     * class lock with GetRotatedBitmap, so their calls never overlap.
     */
    public static synchronized int GetExifOrientation(String filePath)
	{
		try {
			ExifInterface exif = new ExifInterface(filePath);
			if ( exif != null ) {
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				if ( orientation != -1 ) {
					switch(orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						return 90;
					case ExifInterface.ORIENTATION_ROTATE_180:
						return 180;
					case ExifInterface.ORIENTATION_ROTATE_270:
						return 270;
					}				
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
    
    /**
     * Rotates the bitmap about its centre and returns the result; with 0 degrees or a null bitmap
     * the input is returned untouched. When a new bitmap is produced the input is recycled, so
     * callers must use only the returned reference; on OutOfMemoryError the original unrotated
     * bitmap is returned.
     */
    public static synchronized Bitmap GetRotatedBitmap(Bitmap bitmap, int degrees)
	{
		if ( degrees != 0 && bitmap != null ) {
			Matrix m = new Matrix();
			m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
			try {
				Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				// createBitmap can hand back the source object itself, so recycling only a
				// distinct result avoids recycling the bitmap being returned.
				if ( bitmap != converted ) {
					bitmap.recycle();
					bitmap = converted;
				}
			} catch(OutOfMemoryError ex) {	

			}
		}
		return bitmap;
	}    
    
    /**
     * Builds a DefaultHttpClient speaking HTTP/1.1, using the same millisecond timeout for
     * connecting, for socket reads and for waiting on a pooled connection. Credentials are set
     * only when both are non-null and at least one is non-empty, e.g. ("", "pw") sets them while
     * ("", "") does not; AuthScope(null, -1, null) applies them to any host, port and realm.
     */
    public static HttpClient getDefaultHttpClient(String strUserName, String strPassword, int connectionTimeOutValue) {
    	DefaultHttpClient httpclient = new DefaultHttpClient();
		
		if (strUserName != null && strPassword != null && ("".equals(strUserName) == false || "".equals(strPassword) == false)) {
			httpclient.getCredentialsProvider().setCredentials(	new AuthScope(null, -1, null), 
																new UsernamePasswordCredentials(strUserName, strPassword));
		}
		
		HttpParams httpParams = httpclient.getParams();
		httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeOutValue);
		HttpConnectionParams.setSoTimeout(httpParams, connectionTimeOutValue);
		ConnManagerParams.setTimeout(httpParams, connectionTimeOutValue);
		
		return httpclient;
    }

	public static Object IsNull(Object expression, Object replacement) {
		// Only a null expression is replaced.
		return (expression != null) ? expression : replacement;
	}
	
	public static Object iif(Object expression, Object condition, Object result, Object default_result) {
		// equals is called on expression, so a null expression throws NullPointerException, while
		// a null condition simply fails to match.
		if ( expression.equals(condition) ) {
			return result;
		} else {
			return default_result;
		}
	}
	
	/**
	 * This form returns the expression itself when it does not match, e.g. iif("a", "b", "c")
	 * gives "a" and iif("b", "b", "c") gives "c".
	 */
	public static Object iif(Object expression, Object condition, Object result) {
		if ( expression.equals(condition) ) {
			return result;
		} else {
			return expression;
		}
	}
	
	public static int IndexOf(byte[] buffer, String sub1, Integer sub1_length_byte) {
		// Searches from offset 0.
		return IndexOf(buffer, sub1, 0, sub1_length_byte);
	}

	/**
	 * Case-insensitive byte search: each buffer byte must equal the upper- or lower-case byte of
	 * sub1 at the same position, so "Content" matches "CONTENT" or "cOnTeNt". A negative length
	 * searches the whole buffer; otherwise it is an absolute end offset, not a count from
	 * start_offset. It relies on both case forms encoding to the same number of bytes, as with
	 * ASCII. Example: buffer "xxABc", sub1 "abc", length -1 gives limit 5, i runs 0 to 2 and the
	 * match returns 2; an empty sub1 never matches and returns -1.
	 */
	public static int IndexOf(byte[] buffer, String sub1, int start_offset, Integer sub2_length_byte) {
		byte[] sub1_upper = sub1.toUpperCase().getBytes();
		byte[] sub1_lower = sub1.toLowerCase().getBytes();

		if (sub2_length_byte.intValue() < 0) {
			sub2_length_byte = buffer.length;
		}

		// The last start is the limit minus the pattern length, keeping buffer[i + n] below the
		// limit.
		for( int i = start_offset; i <= sub2_length_byte.intValue() - sub1_upper.length; i++ ) {
			for( int n = 0; n < sub1_upper.length ; n++ ) {
				if ( buffer[i + n] != sub1_upper[n] && buffer[i + n] != sub1_lower[n] ) break;
				if ( n == sub1_upper.length - 1 ) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Copies an asset to destPath after creating its parent directories and deleting any old file;
	 * returns false on any exception, including a destPath without a slash, where substring
	 * throws. A failed copy can leave a partial file, and the closes in finally run separately so
	 * that a null stream, whose close throws, does not skip the others.
	 */
	public static boolean copyFromAsset(Context context, String assetsName, String destPath) {	
		boolean boolRet;
		InputStream fIn = null;
		BufferedInputStream bis = null;
		DataInputStream inputFile = null;
		FileOutputStream destFOS = null;
		BufferedOutputStream buffer = null;

		boolRet = true;
		try {
			fIn = context.getAssets().open(assetsName);
			bis = new BufferedInputStream(fIn);
			inputFile = new DataInputStream(bis);
			
			File outFile = new File(destPath.substring(0, destPath.lastIndexOf("/")));
			outFile.mkdirs();
			
			File destFile = new File(destPath);
			destFile.delete();
			
			destFOS = new FileOutputStream(destFile, false);
			buffer = new BufferedOutputStream(destFOS);
			
			// available() only sizes the buffer; the loop below still reads until -1, so a low
			// estimate just means more passes.
			int len = inputFile.available();
			// A zero-length buffer would make read() return 0 forever
			if ( len <= 0 ) len = 4096;
			byte[] bBuf = new byte[len];
			while ( true ) {
				int i = inputFile.read(bBuf);
				if ( i == -1 ) break;
				
				buffer.write(bBuf, 0, i);
			}			
		} catch (Exception e) {
			e.printStackTrace();
			boolRet = false;
		} finally {	
			try { buffer.close(); } catch (Exception e) { }
			try { inputFile.close(); } catch (Exception e) { }
			try { bis.close(); } catch (Exception e) { }
			try { fIn.close(); } catch (Exception e) { }
		}
		
		return boolRet;
	}	

	/**
	 * Scans every installed application, with GET_UNINSTALLED_PACKAGES also listing apps removed
	 * but with data kept, and compares package names ignoring case; a null package_name throws
	 * NullPointerException.
	 */
	public static boolean isInstallPackage(Context context, String package_name) {
		PackageManager mgr;
		List<ApplicationInfo> installedPkgList;
        boolean isInstall = false;
        
        mgr = context.getPackageManager();

        installedPkgList = mgr.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (ApplicationInfo applicationInfo: installedPkgList ) {
        	if ( package_name.equalsIgnoreCase(applicationInfo.packageName) ) {
        		isInstall = true;
        		break;
        	}
        }
        
        return isInstall;
	}
	
	/**
	 * Decodes in two passes: the bounds-only pass fills outWidth and outHeight without pixels,
	 * then the smaller integer ratio becomes the sample size, so neither side shrinks by more than
	 * its own ratio. Example: a 4000x3000 image requested at 1000x1000 gives min(4, 3) = 3.
	 */
	public static Bitmap decodeImageWithSampling(byte[] buffer, int offset, int length, int requestedWidth, int requestedHeight, Bitmap.Config bmConfig) { 
	    // Get the dimensions of the bitmap 
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();   
	    bmOptions.inJustDecodeBounds = true;  
	   
	    BitmapFactory.decodeByteArray(buffer, offset, length, bmOptions);   
	    int photoWidth = bmOptions.outWidth; 
	    int photoHeight = bmOptions.outHeight;
	    
	    // Determine how much to scale down the image 
	    int scaleFactor = Math.min(photoWidth/requestedWidth, photoHeight/requestedHeight); 
	
	    // Decode the image file into a Bitmap sized to fill the view 
	    bmOptions.inPreferredConfig = bmConfig; 
	    // Must be reset, or the second decode would again return only bounds and no bitmap.
	    bmOptions.inJustDecodeBounds = false;   
	    bmOptions.inSampleSize = scaleFactor;  
	    bmOptions.inPurgeable = true;  
	    
	    Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, offset, length, bmOptions);   
	   
	    return bitmap; 
	}	
	
	/**
	 * Same two-pass sampling as the byte-array form, reading the resource twice.
	 */
	public static Bitmap decodeImageWithSampling(Resources res, int resId, int requestedWidth, int requestedHeight, Bitmap.Config bmConfig) { 
	    // Get the dimensions of the bitmap 
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();   
	    bmOptions.inJustDecodeBounds = true;  
	   
	    BitmapFactory.decodeResource(res, resId, bmOptions);   
	    int photoWidth = bmOptions.outWidth; 
	    int photoHeight = bmOptions.outHeight;
	    
	    // Determine how much to scale down the image 
	    int scaleFactor = Math.min(photoWidth/requestedWidth, photoHeight/requestedHeight); 
	
	    // Decode the image file into a Bitmap sized to fill the view 
	    bmOptions.inPreferredConfig = bmConfig; 
	    // Reset so the second decode yields pixels rather than bounds only.
	    bmOptions.inJustDecodeBounds = false;   
	    bmOptions.inSampleSize = scaleFactor;  
	    bmOptions.inPurgeable = true;  
	    
	    Bitmap bitmap = BitmapFactory.decodeResource(res, resId, bmOptions);   
	   
	    return bitmap; 
	} 
	
	/**
	 * Same two-pass sampling, opening and reading the file twice.
	 */
	public static Bitmap decodeImageWithSampling(String absolutePathOfImage, int requestedWidth, int requestedHeight, Bitmap.Config bmConfig) { 
	    // Get the dimensions of the bitmap 
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();   
	    bmOptions.inJustDecodeBounds = true;  
	   
	    BitmapFactory.decodeFile(absolutePathOfImage, bmOptions);   
	    int photoWidth = bmOptions.outWidth; 
	    int photoHeight = bmOptions.outHeight;
	    
	    // Determine how much to scale down the image 
	    int scaleFactor = Math.min(photoWidth/requestedWidth, photoHeight/requestedHeight); 
	
	    // Decode the image file into a Bitmap sized to fill the view 
	    bmOptions.inPreferredConfig = bmConfig; 
	    // Reset so the second decode yields pixels rather than bounds only.
	    bmOptions.inJustDecodeBounds = false;   
	    bmOptions.inSampleSize = scaleFactor;  
	    bmOptions.inPurgeable = true;  
	    
	    Bitmap bitmap = BitmapFactory.decodeFile(absolutePathOfImage, bmOptions);   
	   
	    return bitmap; 
	} 

	/**
	 * Gathers candidate places for a search text from two sources in turn, the remote geocode XML
	 * service and then the Android Geocoder, appending both to one list; a failure in either is
	 * logged and the other still runs, so the result is empty only when both give nothing. The
	 * locale's country display name is removed from every address and name.
	 */
	public static ArrayList<MyChildren.GeocodeItem> coordsFromAddress(Context context, String address, Locale locale) {
		ArrayList<MyChildren.GeocodeItem> geocodeList = new ArrayList<MyChildren.GeocodeItem>(); 
		MyChildren.GeocodeItem geocodeItem;
		String displayCountry = locale.getDisplayCountry();
				
		try {		
			String geocodeURL = String.format((Locale) null, "http://maps.googleapis.com/maps/api/geocode/xml?sensor=false&address=%s", 
	    			URLEncoder.encode(address));
			HttpClient httpclient = Util.getDefaultHttpClient(null, null, 5000);
			String strXML = Http.get(geocodeURL)
								.use(httpclient)
								.charset("UTF-8")
								.followRedirects(true)
								.header("Accept-Language", locale.toString())
								.asString();
			
			// XPath root of the response; /result is appended below once the status is OK.
			String xmlPrefix = "/GeocodeResponse";			
			SAXReader reader = new SAXReader();			
			// Set before read so entities declared in the document resolve to empty input.
			reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document doc = reader.read(new StringReader(strXML));			
			
			String status = "";
			Node statusNode = doc.selectSingleNode(xmlPrefix + "/status");
			if ( statusNode != null ) {
				status = statusNode.getStringValue();
			}
			
			// Any status other than OK, or no status node, adds nothing from this source.
			if ( "OK".equals(status) ) {
				xmlPrefix += "/result";
				// Each result element becomes one item; selectSingleNode takes the first match, so
				// the name comes from the first address_component.
				List<Element> addressNodes = doc.selectNodes(xmlPrefix);
				for ( Element addressItem: addressNodes ) {
					// A missing node makes getStringValue throw on null, ending this loop; items
					// already added stay in the list.
					String location_address = addressItem.selectSingleNode("formatted_address").getStringValue();
					String name = addressItem.selectSingleNode("address_component/short_name").getStringValue();
					String center_lat = addressItem.selectSingleNode("geometry/location/lat").getStringValue();
					String center_lon = addressItem.selectSingleNode("geometry/location/lng").getStringValue();
					String min_lat = addressItem.selectSingleNode("geometry/viewport/southwest/lat").getStringValue();
					String max_lat = addressItem.selectSingleNode("geometry/viewport/northeast/lat").getStringValue();
					String min_lon = addressItem.selectSingleNode("geometry/viewport/southwest/lng").getStringValue();
					String max_lon = addressItem.selectSingleNode("geometry/viewport/northeast/lng").getStringValue();
										
					geocodeItem = new MyChildren.GeocodeItem();					
					geocodeItem.address = location_address;
					geocodeItem.name = name;
					geocodeItem.center_lat = center_lat;
					geocodeItem.center_lon = center_lon;
					geocodeItem.min_lat = min_lat;
					geocodeItem.max_lat = max_lat;
					geocodeItem.min_lon = min_lon;
					geocodeItem.max_lon = max_lon;
					
					//지역은 지역이므로 Country 표기는 필요없음.
					geocodeItem.address = geocodeItem.address.trim();
					// The country text with its following space is removed first, then any bare
					// occurrence, e.g. "Korea Seoul" with country "Korea" becomes "Seoul".
					geocodeItem.address = geocodeItem.address.replace(displayCountry + " ", "");
					geocodeItem.address = geocodeItem.address.replace(displayCountry, "");
	            
					geocodeItem.name = geocodeItem.name.trim();
					geocodeItem.name = geocodeItem.name.replace(displayCountry + " ", "");
					geocodeItem.name = geocodeItem.name.replace(displayCountry, "");
					
					geocodeList.add(geocodeItem);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//Geocoder의 결과를 이어서 추가한다.								
		try {
			Geocoder geocoder = new Geocoder(context, locale);
			// Asks for at most 50 matches.
			List<Address> lstAddress = geocoder.getFromLocationName(address, 50);
				
			for ( Address loc : lstAddress ) {
				String location_address = "";
				
				// Address lines are joined with no separator until getAddressLine returns null,
				// e.g. lines "A" and "B" give "AB".
				for ( int i = 0; loc.getAddressLine(i) != null; i++ ) {
					location_address += loc.getAddressLine(i);
				}

				String name = location_address;
				String center_lat = Double.toString(loc.getLatitude());
				String center_lon = Double.toString(loc.getLongitude());								
				// The Geocoder gives only a point, so the bounding box collapses onto the centre
				// coordinate.
				String min_lat = center_lat;
				String max_lat = center_lat;
				String min_lon = center_lon;
				String max_lon = center_lon;
				
				geocodeItem = new MyChildren.GeocodeItem();
				geocodeItem.address = location_address;
				geocodeItem.name = name;
				geocodeItem.center_lat = center_lat;
				geocodeItem.center_lon = center_lon;
				geocodeItem.min_lat = min_lat;
				geocodeItem.max_lat = max_lat;
				geocodeItem.min_lon = min_lon;
				geocodeItem.max_lon = max_lon;
				
				//지역은 지역이므로 Country 표기는 필요없음.
				geocodeItem.address = geocodeItem.address.trim();
				geocodeItem.address = geocodeItem.address.replace(displayCountry + " ", "");
				geocodeItem.address = geocodeItem.address.replace(displayCountry, "");
            
				geocodeItem.name = geocodeItem.name.trim();
				geocodeItem.name = geocodeItem.name.replace(displayCountry + " ", "");
				geocodeItem.name = geocodeItem.name.replace(displayCountry, "");
				
				geocodeList.add(geocodeItem);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return geocodeList;
	} 
	
	/**
	 * Tries three sources in order, the Android Geocoder, the remote geocode XML service and a
	 * second XML service, and returns the first non-empty address with the locale's country name
	 * removed; returns an empty string when all fail.
	 */
	public static String addressFromCoords(Context context, double latitude, double longitude, Locale locale) {
		String address = "";
		String displayCountry = locale.getDisplayCountry();
		
			try {				
				Geocoder geocoder = new Geocoder(context, locale);
				List<Address> lstAddress = geocoder.getFromLocation(latitude, longitude, 1);
				// An empty result list makes get(0) throw, which is caught so the next source is
				// tried.
				Address loc = lstAddress.get(0); //first address
				
				for ( int i = 0; loc.getAddressLine(i) != null; i++ ) {
					address += loc.getAddressLine(i);
				}
				
				address = address.trim();
				address = address.replace(displayCountry + " ", "");
				address = address.replace(displayCountry, "");
				
				if ( "".equals(address) == false ) {
					return address;
				}
					
			} catch (Exception e) {
			}
		
		//geocoder의 오류가 발생시 google geocode api로 보완한다.
		try {
			// With a null locale, %f always uses a dot and six decimals, e.g. 37.5 becomes
			// "37.500000", whatever the device language.
			String geocodeURL = String.format((Locale) null, "http://maps.googleapis.com/maps/api/geocode/xml?sensor=false&latlng=%f,%f", latitude, longitude);
			HttpClient httpclient = Util.getDefaultHttpClient(null, null, 5000);
			String strXML = Http.get(geocodeURL)
								.use(httpclient)
								.charset("UTF-8")
								.followRedirects(true)
								.header("Accept-Language", locale.toString())
								.asString();
			
			String xmlPrefix = "/GeocodeResponse";			
			SAXReader reader = new SAXReader();			
			reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document doc = reader.read(new StringReader(strXML));			
			
			String status = "";
			Node statusNode = doc.selectSingleNode(xmlPrefix + "/status");
			if ( statusNode != null ) {
				status = statusNode.getStringValue();
			}
			
			if ( "OK".equals(status) ) {
				List<Element> addressNodes = null;														
				// A postal_code result is preferred; without one, the first result of any type is
				// used.
				addressNodes = doc.selectNodes(xmlPrefix + "/result[type='postal_code']");
				
				if ( addressNodes.size() == 0 ) {
					addressNodes = doc.selectNodes(xmlPrefix + "/result");																	
				}
				
				if ( addressNodes.size() > 0 ) {
					Element addressItem = addressNodes.get(0); //get first item
					
					address = addressItem.selectSingleNode("formatted_address").getStringValue();
				}
				
				address = address.trim();
				address = address.replace(displayCountry + " ", "");
				address = address.replace(displayCountry, "");
				
			
				if ( "".equals(address) == false ) {
					return address;
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
							
		//위의 결과가 없을 경우 Daum map api로 보완한다.
		try {
			String map_api_key = "YOUR_DAUM_API_KEY";
			String geocodeURL = String.format((Locale) null, "http://apis.daum.net/local/geo/coord2addr?apikey=%s&output=xml&latitude=%f&longitude=%f",
					map_api_key, latitude, longitude);
			
			HttpClient httpClient = Util.getDefaultHttpClient(null, null, 5000);
			String responseString = Http.get(geocodeURL).use(httpClient).charset("UTF-8").followRedirects(true).asString();
			
			// The response root is an rcode element whose fullName attribute holds the address; if
			// the root is absent, address keeps its earlier value.
			String xmlPrefix = "/rcode";
			SAXReader reader = new SAXReader();			
			reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document doc = reader.read(new StringReader(responseString));			
			
			Element statusRcode = (Element) doc.selectSingleNode(xmlPrefix);
			if ( statusRcode != null ) {
				address = statusRcode.attributeValue("fullName");
			}
			
			address = address.trim();
			address = address.replace(displayCountry + " ", "");
			address = address.replace(displayCountry, "");
			
			if ( "".equals(address) == false ) {
				return address;
			}
		} catch (Exception e) {
		}
		
		return ""; //Geocoder Error and empty string
	}
	
	/**
	 * Picks between cached GPS and network fixes without requesting a new one; returns null when
	 * neither exists and the network fix when only it exists. Example with GPS_WAIT_TIME 5000: GPS
	 * at 1000 and network at 6000 keeps GPS, while network at 6001 is used instead.
	 */
	public static Location getLastKnownLocation(LocationManager locationManager, long GPS_WAIT_TIME) {
		Location bestLocation = null;
		
		if ( locationManager == null) return null;

		Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		bestLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// GPS is preferred unless the network fix is newer by more than GPS_WAIT_TIME
		if ( gpsLocation != null ) {
			if ( bestLocation == null || bestLocation.getTime() <= gpsLocation.getTime() + GPS_WAIT_TIME ) {
				bestLocation = gpsLocation;
			}
		}
        
        return bestLocation;
    }
	
	/**
	 * Encodes the string with the platform default charset and deflates it at the highest level
	 * into zlib-format bytes.
	 */
	public static byte[] compress(String szPlaneData) throws IOException {
		
		byte[] dataByte = szPlaneData.getBytes();

		Deflater deflater = new Deflater();
		deflater.setLevel(Deflater.BEST_COMPRESSION);
		deflater.setInput(dataByte);
		deflater.finish();
		
		ByteArrayOutputStream bao = new ByteArrayOutputStream(dataByte.length);		
		
		byte[] buf = new byte[1024];  
		// finish() only marks the input as ended, so output is drained 1 KB at a time until the
		// deflater reports it is finished.
		while (!deflater.finished()) {  
			int compByte = deflater.deflate(buf);  
			bao.write(buf, 0, compByte);			
		}  

		bao.close();
		// end() frees the native compressor memory; the deflater cannot be used after this.
		deflater.end();
		
		return bao.toByteArray();
	}
	
	/**
	 * Inflates zlib data 1 KB at a time until the stream end and decodes the bytes with the
	 * platform default charset, matching compress on the same device; malformed data makes inflate
	 * throw.
	 */
	public static String decompress(byte[] bData) throws Exception  {
		Inflater inflater = new Inflater();
		inflater.setInput(bData);
		
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		
		byte[] buf = new byte[1024];
		while(!inflater.finished()) {
			int compByte = inflater.inflate(buf);
			bao.write(buf, 0, compByte);
		}
		
		bao.close();
		inflater.end();
		
		return new String(bao.toByteArray());

	}

	public static String getDeviceID(Context context) {
		// Returns the device's ANDROID_ID setting string.
		return Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}
	
	public static int lookupHost(String hostname) {
	    InetAddress inetAddress;
	    try {
	        inetAddress = InetAddress.getByName(hostname);
	    } catch (UnknownHostException e) {
	        return -1;
	    }
	    byte[] addrBytes;
	    int addr;
	    addrBytes = inetAddress.getAddress();
	    addr = ((addrBytes[3] & 0xff) << 24)
	            | ((addrBytes[2] & 0xff) << 16)
	            | ((addrBytes[1] & 0xff) << 8)
	            |  (addrBytes[0] & 0xff);
	    return addr;
	}	
	
	/**
	 * Returns true only when the top entry from ProcessUtil.getRunningTasks belongs to a home
	 * launcher, or there is none, and this app's own process is neither foreground nor visible;
	 * returns false when no launcher query result is available.
	 */
	public static boolean homeDetecting(Context context) {
		Intent launcherIntent =  new Intent(Intent.ACTION_MAIN);
		launcherIntent .addCategory(Intent.CATEGORY_HOME);

		List<ResolveInfo> launcherResolveList = context.getPackageManager().queryIntentActivities(launcherIntent, PackageManager.GET_ACTIVITIES);
		if ( launcherResolveList != null ) {
			List<String> launcherPackageList = new ArrayList<String>();

			for ( ResolveInfo resolveInfo: launcherResolveList ) {
				launcherPackageList.add(resolveInfo.activityInfo.packageName);
			}

			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			
			// Only the first entry is compared; an empty list skips the launcher check altogether.
			List<String> runningTasks = ProcessUtil.getRunningTasks(context, 1);

			if ( runningTasks.size() > 0 ) {			
				if ( launcherPackageList.contains(runningTasks.get(0)) == false ) {
					return false;
				}
			}
					
			List<RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();

			// Our own process that is neither foreground nor visible means home was reached
			for ( RunningAppProcessInfo processInfo: processList ) {
				if ( android.os.Process.myPid() == processInfo.pid ) {
					// Only the entry for this app's own package decides the outcome; other
					// packages sharing the process are skipped.
					for ( String packageName: processInfo.pkgList ) {
						if ( context.getPackageName().equals(packageName) == false ) {
							continue;
						}

						if ( processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
								processInfo.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
							continue;
						}

						return true;
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Reads the MIME_TYPE column for the URI; returns null when the query gives no cursor or
	 * anything throws.
	 */
	public static String getMimeType(Activity a, Uri uri) {
		String rValue = null;

		try {
			String[] proj = { MediaStore.Images.Media.MIME_TYPE };
			Cursor cursor = a.getContentResolver().query(uri, proj, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
				cursor.moveToFirst();
				rValue = cursor.getString(column_index);
				cursor.close();
			}
		} catch (Exception e) {
		}
		
		return rValue;
	}
	
	/**
	 * Reads net.dns1 to net.dns4 through reflection on the SystemProperties get(String) method,
	 * keeping non-empty values in key order without duplicates; returns an empty list if the
	 * lookup fails.
	 */
	public static List<String> getDNSServer() {
		List<String> servers = new ArrayList<String>();
		
		try {
			Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
			Method method = SystemProperties.getMethod("get", new Class[] { String.class });
			String[] keys = { "net.dns1", "net.dns2", "net.dns3", "net.dns4", };

			for ( String key : keys) {
				String value = (String) method.invoke(null, key);
				if (value != null && value.equals("") == false && servers.contains(value) == false) {
					servers.add(value);
				}
			}
		} catch (Exception e) {
		}
		
		return servers;
	}
	
	//URI를 처리할 앱이 없으면 packagename으로 market 검색을 연다.
	public static void canOpenURL(Context context, Uri uri, String Android_packageName) {
		// Starts the view intent when some activity resolves it; otherwise opens a market search
		// for the package name, or does nothing when that name is null. Any start failure is
		// caught and logged.
		try {			
			Intent activityIntent = new Intent(Intent.ACTION_VIEW);			
			activityIntent.setData(uri);			
			 			
			ResolveInfo query = context.getPackageManager().resolveActivity(activityIntent, 0);			
			if (query == null) {
				if ( Android_packageName != null ) {												
					Intent PIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + Android_packageName));
		    		PIntent.addCategory(Intent.CATEGORY_BROWSABLE);		    		
		    		context.startActivity(PIntent);
				}				
			}
			else {
				context.startActivity(activityIntent);				
			}			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tries multi-process mode first, catching both exceptions and Errors; falls back to
	 * MODE_PRIVATE only when that attempt threw or returned null.
	 */
	public static SharedPreferences getMultiProcessSharedPreferences(Context context, String settings_name) {
		SharedPreferences sp = null;
		
			try {			
				sp = context.getSharedPreferences(settings_name, Context.MODE_MULTI_PROCESS);
			} catch(Exception e) {
			} catch(Error e) {			
			}

		if ( sp == null ) {
			sp = context.getSharedPreferences(settings_name, Context.MODE_PRIVATE);		
		}
		
		return sp;
	}
		
	/**
	 * True when at least one activity with a non-empty package name handles a CALL intent for a
	 * tel: URI; any exception or Error leaves false.
	 */
	public static boolean availableCALL(Context context) {
		boolean boolRet = false;
		
		try {
			Intent callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:"));			
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> queryList = packageManager.queryIntentActivities(callIntent, 0);
			if ( queryList != null ) {
				for ( ResolveInfo resolveInfo: queryList ) {
					String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
					
					if ( packageName != null && "".equals(packageName) == false ) {
						boolRet = true;												
						break;
					}
				}				
			}			
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {			
		}
		
		return boolRet;
	}
}
