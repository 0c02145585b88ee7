package nl.raltalin.plus.data.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Image with a title and subtitle ("" = none). Parcelable, because the gallery screen gets its
 * items as an intent extra.
 */
public class GalleryItem extends AbstractEntity implements Parcelable
{
	public static final Parcelable.Creator<GalleryItem> CREATOR = new Parcelable.Creator<GalleryItem>() {
		public GalleryItem createFromParcel(Parcel src) {
			GalleryItem item = new GalleryItem();
			item._image = src.readParcelable(Image.class.getClassLoader());
			item._title = src.readString();
			item._subtitle = src.readString();
			return item;
		}
		
		public GalleryItem[] newArray(int size) {
			return new GalleryItem[size];
		}
	};
	
	private Image _image;
	private String _title;
	private String _subtitle;
	
	public Image getImage()
	{
		return _image;
	}
	
	public void setImage(Image image)
	{
		_image = image;
	}
	
	public String getTitle()
	{
		return _title;
	}
	
	public void setTitle(String title)
	{
		_title = title;
	}
	
	public String getSubtitle()
	{
		return _subtitle;
	}
	
	public void setSubtitle(String subtitle)
	{
		_subtitle = subtitle;
	}
	
	/**
	 * Image, title, subtitle: the order CREATOR reads them back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(_image, flags);
		dest.writeString(_title);
		dest.writeString(_subtitle);
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
}
