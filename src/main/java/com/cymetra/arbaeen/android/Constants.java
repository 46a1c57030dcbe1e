package com.cymetra.arbaeen.android;

public class Constants {

    //API
    public static final String API_REGISTER_LOGIN = "https://api.sample-backend.example/ab1/register";
    public static final String API_EDIT_PROFILE = "https://api.sample-backend.example/ab1/edit_profile";
    public static final String API_GET_PROFILE = "https://api.sample-backend.example/ab1/profile";
    public static final String API_UPDATE = "https://api.sample-backend.example/ab1/update";
    public static final String API_GET_FRIENDS = "https://api.sample-backend.example/ab1/get_friends";
    public static final String API_SYNC_FRIENDS = "https://api.sample-backend.example/ab1/phone";
    public static final String API_FRIEND_REQUEST = "https://api.sample-backend.example/ab1/request";
    public static final String API_GET_REQUESTS = "https://api.sample-backend.example/ab1/get_all_request";
    public static final String API_IS_EDITABLE = "https://api.sample-backend.example/ab1/is_editable";
    public static final String API_FRIEND_LOCATION = "https://api.sample-backend.example/ab1/friend_location";
    public static final String API_MAKE_NEW_POST = "https://api.sample-backend.example/ab1/new_post";
    public static final String API_GET_POST = "https://api.sample-backend.example/ab1/post";
    public static final String API_GET_NEWS = "https://api.sample-backend.example/ab1/news";
    public static final String API_GPS = "https://api.sample-backend.example/ab1/gps";
    public static final String API_GET_PHOTO = "https://api.sample-backend.example/ab1/photo";
    public static final String API_SEND_CALL = "http://203.0.113.10:28152/ab1/call";


    public static final String DOWNLOAD_MAP_TILES_PATH = "https://api.sample-backend.example/tiles.zip";



    public static final int REQUEST_TIMEOUT_DURATION = 15;

    //URL
    public static final String EQUAL ="=";
    public static final String AMPERSAND = "&";
    public static final String QUESTION_MARK = "?";



    //CATEGORY
    public static final String HOLY = "زیارتی" ;
    public static final String MEDICAL = "درمانی" ;
    public static final String HOTEL = "هتل" ;
    public static final String HOSPITAL = "بیمارستان" ;
    public static final String SCHOOL = "مدرسه" ;
    public static final String PARKING = "پارکینگ" ;
    public static final String AMOD = "عمود" ;
    public static final String AREA = "محله" ;
    public static final String AREA2 = "منطقه" ;
    public static final String IRAN = "دفتر حج و زيارت" ;
    public static final String IRAN2 = "کنسولگری ایران" ;
    public static final String RESTAURANT = "رستوران" ;
    public static final String LOST = "ستاد گم شدگان" ;
    public static final String MOUKAB = "موکب" ;
    public static final String OTHER = "سایر" ;


    //phone


    public static final String CALL = "call";
    public static final String HANG = "hang";

    public static final String CALL_TYPE_INCOMING = "incoming";
    public static final String CALL_TYPE_OUTGOING = "outgoing";


}
