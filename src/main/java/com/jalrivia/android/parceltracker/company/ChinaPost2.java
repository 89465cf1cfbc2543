package com.jalrivia.android.parceltracker.company;
public class ChinaPost2 extends com.jalrivia.android.parceltracker.AbstractShippingCompany { public org.apache.http.HttpResponse track(String a, String b, org.apache.http.client.HttpClient c, org.apache.http.protocol.HttpContext d, com.jalrivia.android.parceltracker.ProgressDisplay e){return null;} }
