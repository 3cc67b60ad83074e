/*
 * Holds the length, count and photo limits for band profile settings, and builds JSON requests to
 * update settings, set or clear the band image, and look up locations and tags. Every request
 * method gets a typed request from the shared API and attaches a body. The three band-scoped calls
 * also require login; the location and tag lookups do not. Error strings from a failed call go
 * through mapGsonError, which asks errorToType for a SettingsExceptionType and wraps it in a
 * SettingsException. It returns null when the code is not one errorToType knows.
 */
package com.mivevex.shared.network.artistapp;

import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.ErrorResponse;
import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.google.gson.reflect.TypeToken;

@SuppressWarnings({"PublicInnerClass", "UtilityClass"})
public class SettingsModule {

	// No method in this class checks these limits against request data; callers can read them to
	// check input before building UpdateSettingsParams.
	public static int MAX_NAME_LENGTH = 100;
	// 5 × 1024 × 1024 = 5,242,880 bytes.
	public static int MAX_PHOTO_SIZE = 5_242_880; // 5Mb
	public static int PHOTO_MIN_DIM = 480;
	// The lower aspect bound is a double so it can hold 0.5; the upper bound is a whole number.
	public static double PHOTO_MIN_ASPECT = 0.5;
	public static int PHOTO_MAX_ASPECT = 3;
	public static int MAX_BIO_LENGTH = 400;
	public static int MAX_TAGS = 5;
	public static int MAX_TAG_LENGTH = 32;
	public static int MAX_SITES = 5;
	public static int MAX_SITE_LENGTH = 100;

	private final API mAPI;

	public SettingsModule(API api) {
		mAPI = api;
	}

	// Returns null instead of throwing when the error code has no mapping, so callers must check
	// the result before using it.
	public SettingsException mapGsonError(GsonErrorResponseException error) {
		SettingsExceptionType exceptionType = errorToType(error.getError());
		if (exceptionType != null) {
			return new SettingsException(exceptionType);
		} else {
			return null;
		}
	}

	public SettingsExceptionType errorToType(String stringError) {
		// A switch on a String throws NullPointerException if stringError is null, and its
		// matching is exact and case-sensitive. Unmatched codes fall through to the null return.
		// For example "tagTooLong_2" gives TagTooLong_2, while "tagTooLong_5" or "NameEmpty" give
		// null. Some server codes differ from the enum names: "bioTooLong" maps to BioTextTooLong.
		switch (stringError) {
			case "nameEmpty":
				return SettingsExceptionType.NameEmpty;
			case "nameTooLong":
				return SettingsExceptionType.NameTooLong;
			case "bioImageFileMissing":
				return SettingsExceptionType.BioImageFileMissing;
			case "bioImageFileTooLarge":
				return SettingsExceptionType.BioImageFileTooLarge;
			case "bioImageDimensionTooSmall":
				return SettingsExceptionType.BioImageDimensionTooSmall;
			case "bioImageBadAspect":
				return SettingsExceptionType.BioImageBadAspect;
			case "bioExternalDownload":
				return SettingsExceptionType.BioTextExternalDownload;
			case "bioExternalStore":
				return SettingsExceptionType.BioTextExternalStore;
			case "bioTooLong":
				return SettingsExceptionType.BioTextTooLong;
			case "locationEmpty":
				return SettingsExceptionType.LocationEmpty;
			case "genreIdBad":
				return SettingsExceptionType.GenreIdBad;
			case "tagTooMany":
				return SettingsExceptionType.TagTooMany;
			case "tagTooLong_0":
				return SettingsExceptionType.TagTooLong_0;
			case "tagTooLong_1":
				return SettingsExceptionType.TagTooLong_1;
			case "tagTooLong_2":
				return SettingsExceptionType.TagTooLong_2;
			case "tagTooLong_3":
				return SettingsExceptionType.TagTooLong_3;
			case "tagTooLong_4":
				return SettingsExceptionType.TagTooLong_4;
			case "siteTooMany":
				return SettingsExceptionType.SiteTooMany;
			case "siteTooLong_0":
				return SettingsExceptionType.SiteTooLong_0;
			case "siteTooLong_1":
				return SettingsExceptionType.SiteTooLong_1;
			case "siteTooLong_2":
				return SettingsExceptionType.SiteTooLong_2;
			case "siteTooLong_3":
				return SettingsExceptionType.SiteTooLong_3;
			case "siteTooLong_4":
				return SettingsExceptionType.SiteTooLong_4;
			case "siteBadFormat_0":
				return SettingsExceptionType.SiteBadFormat_0;
			case "siteBadFormat_1":
				return SettingsExceptionType.SiteBadFormat_1;
			case "siteBadFormat_2":
				return SettingsExceptionType.SiteBadFormat_2;
			case "siteBadFormat_3":
				return SettingsExceptionType.SiteBadFormat_3;
			case "siteBadFormat_4":
				return SettingsExceptionType.SiteBadFormat_4;
			case "siteExternalDownload_0":
				return SettingsExceptionType.SiteExternalDownload_0;
			case "siteExternalDownload_1":
				return SettingsExceptionType.SiteExternalDownload_1;
			case "siteExternalDownload_2":
				return SettingsExceptionType.SiteExternalDownload_2;
			case "siteExternalDownload_3":
				return SettingsExceptionType.SiteExternalDownload_3;
			case "siteExternalDownload_4":
				return SettingsExceptionType.SiteExternalDownload_4;
		}
		return null;
	}

	// Sends the caller's params object as the body unchanged; the response exposes the resulting
	// tags text.
	public GsonRequest<UpdateSettingsResponse> updateSettings(UpdateSettingsParams params) {
		GsonRequest<UpdateSettingsResponse> param = mAPI.createJsonRequest("api/artistapp/2/update_band_settings",
				TypeToken.get(UpdateSettingsResponse.class));
		param.setGsonBody(params);
		param.setRequiresLogin(true);
		return param;
	}

	// The upload must already have finished, because SetProfileImageParams reads id, hash, server
	// and name from imageUploadResponse when it is built. A null response throws there.
	public GsonRequest<SetProfileImageResponse> setBandProfileImage(long bandID, UploadModule.UploadResponse imageUploadResponse) {
		GsonRequest<SetProfileImageResponse> param = mAPI.createJsonRequest("api/artistapp/2/set_band_image",
				TypeToken.get(SetProfileImageResponse.class));
		param.setGsonBody(new SetProfileImageParams(bandID, imageUploadResponse));
		param.setRequiresLogin(true);
		return param;
	}

	// Same endpoint as setBandProfileImage. The single-argument params send id "0" with no hash,
	// server or name, and the reply is read as an EmptyResponse.
	public GsonRequest<EmptyResponse> deleteBandProfileImage(long bandID) {
		GsonRequest<EmptyResponse> param = mAPI.createJsonRequest("api/artistapp/2/set_band_image",
				TypeToken.get(EmptyResponse.class));
		param.setGsonBody(new SetProfileImageParams(bandID));
		param.setRequiresLogin(true);
		return param;
	}

	// Unlike the band-scoped calls, the three text lookups below never call setRequiresLogin.
	public GsonRequest<LocationSearchResponse> locationSearch(CharSequence searchTerm) {
		GsonRequest<LocationSearchResponse> param = mAPI.createJsonRequest("api/location/1/geoname_search",
				TypeToken.get(LocationSearchResponse.class));
		param.setGsonBody(new TextQueryParams(searchTerm));
		return param;
	}

	public GsonRequest<LocationLookupResponse> locationLookup(CharSequence searchTerm) {
		GsonRequest<LocationLookupResponse> param = mAPI.createJsonRequest("api/location/1/geoname_lookup",
				TypeToken.get(LocationLookupResponse.class));
		param.setGsonBody(new TextQueryParams(searchTerm));
		return param;
	}

	public GsonRequest<TagSearchResponse> tagSearch(CharSequence searchTerm) {
		GsonRequest<TagSearchResponse> param = mAPI.createJsonRequest("api/nusearch/2/tag_autocomplete",
				TypeToken.get(TagSearchResponse.class));
		param.setGsonBody(new TextQueryParams(searchTerm));
		return param;
	}

	// Built only through mapGsonError, because the constructor is private. It passes no message,
	// so getMessage() returns null and the type field carries the detail.
	public static class SettingsException extends Exception {
		public final SettingsExceptionType type;

		private SettingsException(SettingsExceptionType type) {
			this.type = type;
		}

		public SettingsExceptionType getType() {
			return this.type;
		}
	}

	// The private no-argument constructor gives the final id a value of 0, so the class can be
	// created for deserialization. The public constructor lets callers build items locally.
	public static class TagItem extends ErrorResponse {
		private final long mDisplayTagID;
		private String mNormName;
		private String mDisplayName;

		private TagItem() {
			this.mDisplayTagID = 0;
		}

		public TagItem(long displayTagID, String normName, String displayName) {
			this.mDisplayTagID = displayTagID;
			this.mNormName = normName;
			this.mDisplayName = displayName;
		}

		/**
		 * Returns the display name, not the normalized name.
		 */
		public String getFullName() {
			return this.mDisplayName;
		}
	}

	public static class TagSearchResponse extends ErrorResponse {
		/**
		 * Null if the reply has no matches field, rather than an empty array.
		 */
		private TagItem[] mMatches;

		public TagItem[] getResults() {
			return this.mMatches;
		}
	}

	// One geoname match: numeric id, short name and full name, all read from the reply.
	public static class LocationItem extends ErrorResponse {
		private long mID;
		private String mName;
		private String mFullname;

		public long getID() {
			return this.mID;
		}

		public String getName() {
			return this.mName;
		}

		public String getFullName() {
			return this.mFullname;
		}
	}

	public static class LocationSearchResponse extends ErrorResponse {
		private LocationItem[] mResults;

		public LocationItem[] getResults() {
			return this.mResults;
		}
	}

	public static class LocationLookupResponse extends ErrorResponse {
		/**
		 * A single string rather than a list of items like the search response.
		 */
		private String mResult;

		public String getResult() {
			return this.mResult;
		}
	}

	// Shared body for the location and tag lookups; only q varies.
	private static class TextQueryParams {
		private final CharSequence q;
		/**
		 * Final and initialised inline, so every body built here sends true for this field.
		 */
		private final boolean geocoderFallback = true;

		private TextQueryParams(CharSequence q) {
			this.q = q;
		}
	}

	public static class SetProfileImageResponse extends ErrorResponse {
		private ImageId mImageID;

		public ImageId getImageID() {
			return mImageID;
		}
	}

	// Body for both set_band_image calls; the constructor picked decides whether the image is set
	// or cleared.
	private static class SetProfileImageParams {
		private final long mBandID;
		private final String mID;
		private final String mHash;
		private final String mServer;
		private final String mName;

		private SetProfileImageParams(long bandID, UploadModule.UploadResponse imageUploadResponse) {
			this.mBandID = bandID;
			this.mID = imageUploadResponse.getID();
			this.mHash = imageUploadResponse.getHash();
			this.mServer = imageUploadResponse.getServer();
			this.mName = imageUploadResponse.getName();
		}

		private SetProfileImageParams(long bandID) {
			this.mBandID = bandID;
			// Clearing path: a "0" id with the other image fields null.
			this.mID = "0";
			this.mHash = null;
			this.mServer = null;
			this.mName = null;
		}
	}

	public static class EmptyResponse extends ErrorResponse {
	}

	public static class UpdateSettingsResponse extends ErrorResponse {
		private String mTagsText;

		/**
		 * Despite its name, returns the tags text from the reply.
		 */
		public String getResults() {
			return this.mTagsText;
		}
	}

	// The one-argument constructor leaves every field but the band id null, so a caller can send a
	// tags-only update through setTagsText.
	public static class UpdateSettingsParams {
		private final long mBandID;
		private String mName;
		private String mBio;
		private String mLocationText;
		private Long mGenreID;
		private String mTagsText;
		private String[] mSites;

		public UpdateSettingsParams(long bandID) {
			this.mBandID = bandID;
		}

		public void setTagsText(String tagsText) {
			this.mTagsText = tagsText;
		}

		public UpdateSettingsParams(long bandID, String name,
									String bio, String locationText,
									long genreID, String tags, String[] sites) {
			this.mBandID = bandID;
			this.mName = name;
			this.mBio = bio;
			this.mLocationText = locationText;
			// A negative genre id is sent as null, so -1 leaves the genre unset while 0 is sent as
			// 0.
			this.mGenreID = (genreID < 0 ? null : genreID);
			this.mTagsText = tags;
			this.mSites = sites;
		}
	}

	// Each constant is returned by errorToType for exactly one server code. The numbered variants
	// cover only suffixes 0 to 4.
	public enum SettingsExceptionType {
		NameEmpty,
		NameTooLong,
		BioImageFileMissing,
		BioImageFileTooLarge,
		BioImageDimensionTooSmall,
		BioImageBadAspect,
		BioTextExternalDownload,
		BioTextExternalStore,
		BioTextTooLong,
		LocationEmpty,
		GenreIdBad,
		TagTooMany,
		TagTooLong_0,
		TagTooLong_1,
		TagTooLong_2,
		TagTooLong_3,
		TagTooLong_4,
		SiteTooMany,
		SiteTooLong_0,
		SiteTooLong_1,
		SiteTooLong_2,
		SiteTooLong_3,
		SiteTooLong_4,
		SiteBadFormat_0,
		SiteBadFormat_1,
		SiteBadFormat_2,
		SiteBadFormat_3,
		SiteBadFormat_4,
		SiteExternalDownload_0,
		SiteExternalDownload_1,
		SiteExternalDownload_2,
		SiteExternalDownload_3,
		SiteExternalDownload_4
	}
}
