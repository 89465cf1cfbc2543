package com.jalrivia.android.parceltracker.backgroundrefresh;
public class BackgroundRefreshService extends android.app.Service { public android.os.IBinder onBind(android.content.Intent i){return null;} }
