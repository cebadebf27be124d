package com.mivorio.dev710560.app830307;

import android.os.Parcel;
import android.os.Parcelable;

/** One row of a playlist. */
public class AudioItem implements Parcelable {

	private static final AudioItem EMPTY = new AudioItem("", "", "", AudioType.FILE);

	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	/** The asset's name inside the playlist's folder, or the URL of a file or stream. */
	public String uri;
	public AudioType type;

	public AudioItem(String title, String description, String uri, AudioType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** A placeholder that is no track: isSameAs matches nothing against it. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == AudioType.ASSET;
	}

	public boolean isDownloadable() {
		return type == AudioType.FILE;
	}

	/** Files and streams have a link worth sharing; an asset's name is none. */
	public boolean hasShareableUri() {
		return type == AudioType.FILE || type == AudioType.STREAM;
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && this != EMPTY && other != EMPTY && type == other.type && uri.equals(other.uri)
				&& title.equals(other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(uri);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String description = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			AudioItem item = new AudioItem(title, description, in.readString(), AudioType.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
