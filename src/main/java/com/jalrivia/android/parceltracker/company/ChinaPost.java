package com.jalrivia.android.parceltracker.company;
public class ChinaPost { public static String getCityFromZip(int zip){return null;} }
