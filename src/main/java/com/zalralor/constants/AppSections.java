/*
 * Feed-type strings that travel with each request to DataAccess and come back in its callbacks.
 * NEWS and MUSIC select the dedicated models when an answer is parsed; every other value,
 * including the detail-screen names, gets the generic row model. The values are plain strings
 * compared with equals, so a typo silently falls through to the generic model.
 */
package com.zalralor.constants;

/**
 * Feed types: the name of the section or screen that a feed belongs to.
 */
public class AppSections {
    public static final String CATEGORIES = "Categories";
    public static final String ATTENDEES = "Attendees";
    public static final String NEWS = "News";
    public static final String NEWS_DETAIL = "NewsDetailActivity";
    public static final String PHOTOS = "Photos";
    public static final String FEATURES = "Features";
    public static final String LOCATIONS = "Locations";
    public static final String LOCATIONS_DETAIL = "LocationsDetailActivity";
    public static final String FAVORITES = "Favorites";
    public static final String TOUR = "Tour";
    public static final String TOUR_DETAIL = "TourDetailActivity";
    public static final String ROSTER = "Roster";
    public static final String DISCOGRAPHY = "Discography";
    public static final String ITEMS_DETAIL = "ItemsDetailActivity";
    public static final String MENUS = "Menus";
    public static final String MENUS_SECTION = "MenusSection";
    public static final String MENUS_ITEM_DETAIL = "MenusItemDetailActivity";
    public static final String TOP_USERS = "TopUsers";
    public static final String MUSIC = "Music";
    public static final String MUSIC_DETAIL = "MusicDetailActivity";
    public static final String LIKES = "Likes";
    public static final String COMMENTS = "Comments";
}
