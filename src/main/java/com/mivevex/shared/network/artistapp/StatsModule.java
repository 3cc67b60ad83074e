/*
 * Builds login-required JSON requests for band statistics: plays and sales over a date range, and
 * graph data for one artist band up to an end date. All three methods fill one StatsParams class
 * whose two constructors set to null the fields their endpoint does not use. The typed responses
 * expose the deserialized play list, sales list or graph payload.
 */
package com.mivevex.shared.network.artistapp;

import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.Graphs;
import com.mivevex.artistapp.data.ItemStats;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.ErrorResponse;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

@SuppressWarnings({"PublicInnerClass", "UtilityClass"})
public class StatsModule {
	private final API mAPI;

	public StatsModule(API mAPI) {
		this.mAPI = mAPI;
	}

	// type must be non-null, because its apiParam is read here and a null type throws
	// NullPointerException.
	public GsonRequest<PlaysResponse> plays(long bandID, Date startDate, Date endDate, BandStats.StatsType type) {
		GsonRequest<PlaysResponse> param = mAPI.createJsonRequest("api/artistapp/2/stats_plays",
				TypeToken.get(PlaysResponse.class));
		param.setGsonBody(new StatsParams(bandID, startDate, endDate, type.apiParam));
		param.setRequiresLogin(true);
		return param;
	}

	public GsonRequest<SalesResponse> sales(long bandID, Date startDate, Date endDate) {
		GsonRequest<SalesResponse> param = mAPI.createJsonRequest("api/artistapp/2/stats_sales",
				TypeToken.get(SalesResponse.class));
		// Same date-range form as plays, with a null type.
		param.setGsonBody(new StatsParams(bandID, startDate, endDate, null));
		param.setRequiresLogin(true);
		return param;
	}

	// The artist band id is a primitive here, so the graphs body always includes it. Only an end
	// date is sent, with no start date.
	public GsonRequest<GraphsResponse> filteredGraphs(long bandID, long artistBandID, Date date) {
		GsonRequest<GraphsResponse> param = mAPI.createJsonRequest("api/artistapp/2/stats_graphs",
				TypeToken.get(GraphsResponse.class));
		param.setGsonBody(new StatsParams(bandID, artistBandID, date));
		param.setRequiresLogin(true);
		return param;
	}

	// Immutable body for all three stats calls, with no getters.
	private static class StatsParams {
		private final long mBandID;
		private final Long mArtistBandID;
		private final Date mStartDate;
		private final Date mEndDate;
		private final String mType;

		public StatsParams(long bandID, Date startDate, Date endDate, String type) {
			this.mBandID = bandID;
			this.mStartDate = startDate;
			this.mEndDate = endDate;
			this.mType = type;
			// The date-range form leaves the artist band id null.
			this.mArtistBandID = null;
		}

		public StatsParams(long bandID, long artistBandID, Date endDate) {
			this.mBandID = bandID;
			this.mArtistBandID = artistBandID;
			this.mEndDate = endDate;
			this.mStartDate = null;
			// The graphs form leaves the start date and type null.
			this.mType = null;
		}
	}

	public static class PlaysResponse extends ErrorResponse {
		private List<ItemStats.Plays> mTralbums;

		public List<ItemStats.Plays> getTralbums() {
			return this.mTralbums;
		}
	}

	public static class SalesResponse extends ErrorResponse {
		private List<ItemStats.Sales> mItems;

		public List<ItemStats.Sales> getItems() {
			return this.mItems;
		}
	}

	public static class GraphsResponse extends ErrorResponse {
		private Graphs.GsonSerialization mGraphs;

		public Graphs.GsonSerialization getGraphs() {
			return this.mGraphs;
		}
	}
}
