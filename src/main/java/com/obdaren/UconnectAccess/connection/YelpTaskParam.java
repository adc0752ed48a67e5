package com.obdaren.UconnectAccess.connection;

/** Parameters passed to a Yelp search task. */
public class YelpTaskParam
{
	String term;    // yelp search term
	/**
	 * Coordinates are stored as given, with no range check.
	 */
	double latitude;
	double longitude;
 
    public YelpTaskParam(String term, double latitude, double longitude)
    {
        this.term = term;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
