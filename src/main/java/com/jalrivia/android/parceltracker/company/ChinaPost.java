package com.jalrivia.android.parceltracker.company;

/**
 * Names the province-level region of a Chinese postal code.
 */
public class ChinaPost {

    /**
     * First and last two-digit prefix of each region.
     */
    private static final Object[][] REGIONS = {
            {1, 2, "Inner Mongolia"}, {3, 4, "Shanxi"}, {5, 7, "Hebei"}, {10, 10, "Beijing"},
            {11, 12, "Liaoning"}, {13, 13, "Jilin"}, {15, 16, "Heilongjiang"}, {20, 20, "Shanghai"},
            {21, 22, "Jiangsu"}, {23, 24, "Anhui"}, {25, 27, "Shandong"}, {30, 30, "Tianjin"},
            {31, 32, "Zhejiang"}, {33, 34, "Jiangxi"}, {35, 36, "Fujian"}, {40, 40, "Chongqing"},
            {41, 42, "Hunan"}, {43, 44, "Hubei"}, {45, 47, "Henan"}, {51, 52, "Guangdong"},
            {53, 54, "Guangxi"}, {55, 56, "Guizhou"}, {57, 57, "Hainan"}, {61, 64, "Sichuan"},
            {65, 67, "Yunnan"}, {71, 72, "Shaanxi"}, {73, 74, "Gansu"}, {75, 75, "Ningxia"},
            {81, 81, "Qinghai"}, {83, 84, "Xinjiang"}, {85, 86, "Tibet"}};

    /**
     * The zip is a six-digit code that has lost its leading zeros (10000 is "010000"); its first
     * two digits name the region. Anything else gives null.
     */
    public static String getCityFromZip(int zip) {
        if (zip < 0 || zip > 999999) {
            return null;
        }
        int prefix = zip / 10000;
        for (Object[] region : REGIONS) {
            if (prefix >= (Integer) region[0] && prefix <= (Integer) region[1]) {
                return (String) region[2];
            }
        }
        return null;
    }
}
