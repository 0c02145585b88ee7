/*
 * Describes an image offered in several named formats, each with a width and height, behind a URL
 * template. getFormat picks the format closest to a requested size, and getURL substitutes that
 * format's name into the template. Image and its Format type can both be written to an Android
 * Parcel and rebuilt from it, field by field in a fixed order.
 */
package nl.raltalin.plus.data.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Image extends AbstractEntity implements Parcelable
{
	private final String TAG = Image.class.getName();
	private final boolean DEBUG = false;
	
	// Static fields
	public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
		public Image createFromParcel(Parcel src) {
			return new Image(src);
		}
		
		public Image[] newArray(int size) {
			return new Image[size];
		}
	};

	// Members
	private Format[] _formats;
	/**
	 * A template with a literal [format] placeholder, which getURL replaces.
	 */
	private String _url;
	
	
	public Image() {
		
	}
	
	private Image(Parcel src) {
		this.readFromParcel(src);
	}
	
	public void setURL(String url) {
		_url = url;
	}
	
	public void setFormats(Format[] formats) {
		_formats = formats;	
	}
	
	public Format getFormat(int width, int height) {
		return getFormat(width, height, false);
	}
	
	/**
	 * Chooses the format with the smallest sum of absolute width and height differences. A
	 * non-positive width or height leaves that dimension out, and on a tie the earlier format is
	 * kept. Example: asking for 200x0 among 150x100 and 260x300 gives differences of 50 and 60, so
	 * 150x100 wins. When picky is set, a sum of 100 or more rules a format out, so the result can
	 * be null.
	 */
	public Format getFormat(int width, int height, boolean picky) {
		Format result = null;
		int smallestAbsDiff = Integer.MAX_VALUE;
		
		// Null is also returned when no formats are set.
		if (_formats == null || _formats.length == 0)
			return result;
		
		int widthDiff, heightDiff;
		for (Format format : _formats)
		{
			// Skip unwanted differences
			widthDiff  = width  <= 0 ? 0 : format.getWidth()  - width;
			heightDiff = height <= 0 ? 0 : format.getHeight() - height;
			
			// Get an absolute differences (-5 + 5 = 0 lol)
			int absDiff = Math.abs(widthDiff) + Math.abs(heightDiff);
			
			// Are we being picky?
			int maxDiff = Integer.MAX_VALUE;
			if (picky)
				maxDiff = 100;
			
			// Is the absolute difference really less than the nearest difference?
			// And is the difference smaller than the max difference?
			if (absDiff < smallestAbsDiff && absDiff < maxDiff)
			{
				result = format;
				smallestAbsDiff = absDiff;
			}
		}
		
		return result;
	}
	
	public String getURL(Format format) {
		String result = null;
		// Every occurrence of [format] is replaced; a null format yields null instead of the
		// template.
		if (format != null)
			result = _url.replaceAll("\\[format\\]", format.getName());
		
		return result;
	}
	
	private void readFromParcel(Parcel src) {
		// The order must mirror writeToParcel: the format array first, then the URL.
		Parcelable[] parcels = src.readParcelableArray(Format.class.getClassLoader());
		Format[] formats = null;
		
		if (parcels != null) {
			// Copied one element at a time because readParcelableArray returns a Parcelable[],
			// which cannot be cast to Format[] directly.
			formats = new Format[parcels.length];
			for (int i = 0; i < parcels.length; i++)
				formats[i] = (Format)parcels[i];
		}
		
		_formats = formats;
		_url = src.readString();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelableArray(_formats, 0);
		dest.writeString(_url);
	}
	
	
	/**
	 * Format (subtype)
	 ***/
	public static class Format implements Parcelable {	    
	    // Static fields
	    public static final Parcelable.Creator<Format> CREATOR = new Parcelable.Creator<Format>() {
	    	public Format createFromParcel(Parcel src) {
	    		return new Format(src);
	    	}
	    	
	    	public Format[] newArray(int size) {
	    		return new Format[size];
	    	}
	    };
	    
		// Members
	    private String _name;
	    private int _width, _height;
	    
	    public Format(String name, int width, int height) {
	    	_name 	 = name;
	    	_width 	 = width;
	    	_height  = height;
	    }
	    
	    private Format(Parcel src) {
	    	this.readFromParcel(src);
	    }
		
		public String getName() {
			return _name;
		}
		
		public int getWidth() {
			return _width;
		}
		
		public int getHeight() {
			return _height;
		}
		
		@Override
		public String toString() {
			return _name + " (" + _width + "x" + _height + ")";
		}
		
		/**
		 * Reads the name, width and height in the same order writeToParcel writes them.
		 */
		private void readFromParcel(Parcel src) {
			_name 	 = src.readString();
			_width 	 = src.readInt();
			_height  = src.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(_name);
			dest.writeInt(_width);
			dest.writeInt(_height);
		}
	}
}
