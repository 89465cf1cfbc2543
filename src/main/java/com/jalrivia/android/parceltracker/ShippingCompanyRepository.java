/*
 * Builds the ordered list of couriers the user picks from, placing NullCompany first and then a
 * fixed list of companies. At construction, a saved comma-separated id order in the
 * "CouriersOrder" preferences file reorders that list. moveToIndex writes the whole order back
 * after each move, so the next repository restores it. Lookups by id or by tracking number scan
 * the list in order and never return null. The constructor reads the preferences through
 * ShipmentTrackingApplication's static context, so that application's onCreate must have run.
 */
package com.jalrivia.android.parceltracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrivia.android.parceltracker.company.Aramex;
import com.jalrivia.android.parceltracker.company.ArasKargo3;
import com.jalrivia.android.parceltracker.company.BlueDart;
import com.jalrivia.android.parceltracker.company.CNZExpress;
import com.jalrivia.android.parceltracker.company.CanadianPost;
import com.jalrivia.android.parceltracker.company.ChinaPost2;
import com.jalrivia.android.parceltracker.company.Chronopost;
import com.jalrivia.android.parceltracker.company.CollectPlus;
import com.jalrivia.android.parceltracker.company.Correios;
import com.jalrivia.android.parceltracker.company.Correos;
import com.jalrivia.android.parceltracker.company.DHL;
import com.jalrivia.android.parceltracker.company.DPD;
import com.jalrivia.android.parceltracker.company.EMSChinaPost;
import com.jalrivia.android.parceltracker.company.Fedex;
import com.jalrivia.android.parceltracker.company.FedexUK;
import com.jalrivia.android.parceltracker.company.FourPX;
import com.jalrivia.android.parceltracker.company.GLS;
import com.jalrivia.android.parceltracker.company.HKRPost;
import com.jalrivia.android.parceltracker.company.Hermes;
import com.jalrivia.android.parceltracker.company.HongKongPost2;
import com.jalrivia.android.parceltracker.company.HorozLojistics;
import com.jalrivia.android.parceltracker.company.IParcel;
import com.jalrivia.android.parceltracker.company.IndianPost;
import com.jalrivia.android.parceltracker.company.JapanPost;
import com.jalrivia.android.parceltracker.company.KazakPost;
import com.jalrivia.android.parceltracker.company.KoreaPost;
import com.jalrivia.android.parceltracker.company.Lasership;
import com.jalrivia.android.parceltracker.company.MNGKargo;
import com.jalrivia.android.parceltracker.company.MetroKargo;
import com.jalrivia.android.parceltracker.company.NullCompany;
import com.jalrivia.android.parceltracker.company.Ontrac;
import com.jalrivia.android.parceltracker.company.PHLPost;
import com.jalrivia.android.parceltracker.company.PTS;
import com.jalrivia.android.parceltracker.company.PTTYurtDisiKargo2;
import com.jalrivia.android.parceltracker.company.PTTYurtDisiKargo3;
import com.jalrivia.android.parceltracker.company.PakistanPost;
import com.jalrivia.android.parceltracker.company.ParcelForce;
import com.jalrivia.android.parceltracker.company.PaypalPackage;
import com.jalrivia.android.parceltracker.company.PostNL;
import com.jalrivia.android.parceltracker.company.PostNordLogistics;
import com.jalrivia.android.parceltracker.company.RoyalMail;
import com.jalrivia.android.parceltracker.company.RussianPost;
import com.jalrivia.android.parceltracker.company.Seur;
import com.jalrivia.android.parceltracker.company.SeventeenPost;
import com.jalrivia.android.parceltracker.company.SingaPost;
import com.jalrivia.android.parceltracker.company.SkyNet;
import com.jalrivia.android.parceltracker.company.SpeedPost;
import com.jalrivia.android.parceltracker.company.SuratKargo;
import com.jalrivia.android.parceltracker.company.SwedenPost;
import com.jalrivia.android.parceltracker.company.SwissPost;
import com.jalrivia.android.parceltracker.company.TNT;
import com.jalrivia.android.parceltracker.company.ThailandPost;
import com.jalrivia.android.parceltracker.company.UPS;
import com.jalrivia.android.parceltracker.company.UPSYurtDisi;
import com.jalrivia.android.parceltracker.company.USPS;
import com.jalrivia.android.parceltracker.company.UkrPost;
import com.jalrivia.android.parceltracker.company.UniversalPostalUnion;
import com.jalrivia.android.parceltracker.company.WeDoExpress;
import com.jalrivia.android.parceltracker.company.YRC;
import com.jalrivia.android.parceltracker.company.Yanwen;
import com.jalrivia.android.parceltracker.company.Yuntrack;
import com.jalrivia.android.parceltracker.company.YurticiKargo2;

import java.util.ArrayList;
import java.util.List;

public class ShippingCompanyRepository {

    /**
     * List order is the display order. getAllShippingCompanies hands out this same list, so
     * callers see later moves and could change the list themselves.
     */
    List<ShippingCompany> repository = new ArrayList<ShippingCompany>();

    public ShippingCompanyRepository(){
        // Index 0 belongs to NullCompany; the reorder below puts it back there after applying the
        // saved order.
        repository.add(NullCompany.INSTANCE);
        if ( "com.jalrivia.android.kargotakibi.premium".equals("com.jalrivia.android.packagetracker.premium") ){
            repository.add(new YurticiKargo2());
            repository.add(new MNGKargo());
            repository.add(new HorozLojistics());
            repository.add(new SuratKargo());
            repository.add(new MetroKargo());
            repository.add(new ArasKargo3());
        }

        repository.add(new UniversalPostalUnion());
        repository.add(new UPS());
        repository.add(new UPSYurtDisi());
        repository.add(new PTTYurtDisiKargo2());
        repository.add(new PTTYurtDisiKargo3());
        repository.add(new FourPX());
        repository.add(new Aramex());
        repository.add(new BlueDart());
        repository.add(new CanadianPost());
        repository.add(new ChinaPost2());
        repository.add(new Chronopost());
        repository.add(new CNZExpress());
        repository.add(new CollectPlus());
        repository.add(new Correios());
        repository.add(new Correos());
        repository.add(new DHL());
        repository.add(new DPD());
        repository.add(new EMSChinaPost());
        repository.add(new Fedex());
        repository.add(new FedexUK());
        repository.add(new GLS());
        repository.add(new Hermes());
        repository.add(new HKRPost());
        repository.add(new HongKongPost2());
        repository.add(new IndianPost());
        repository.add(new IParcel());
        repository.add(new JapanPost());
        repository.add(new KoreaPost());
        repository.add(new KazakPost());
        repository.add(new Lasership());
        repository.add(new PakistanPost());
        repository.add(new PaypalPackage());
        repository.add(new PostNL());
        repository.add(new RoyalMail());
        repository.add(new RussianPost());
        repository.add(new Seur());
        repository.add(new SingaPost());
        repository.add(new SwissPost());
        repository.add(new ThailandPost());
        repository.add(new TNT());
        repository.add(new USPS());
        repository.add(new WeDoExpress());
        repository.add(new SeventeenPost());
        repository.add(new SkyNet());
        repository.add(new SpeedPost());
        repository.add(new SwedenPost());
        repository.add(new ParcelForce());
        repository.add(new PHLPost());
        repository.add(new PTS());
        repository.add(new PostNordLogistics());
        repository.add(new Ontrac());
        repository.add(new UkrPost());
        repository.add(new Yanwen());
        repository.add(new YRC());
        repository.add(new Yuntrack());

        // With no saved value the list keeps the order declared above.
        String couriers = "";
        SharedPreferences couriersOrderFile = ShipmentTrackingApplication.getContext().getSharedPreferences("CouriersOrder", Context.MODE_PRIVATE);
        couriers = couriersOrderFile.getString("Couriers","");
        if (couriers.length()!=0){
            // saveCourierOrder writes the ids without spaces, so splitting on "," alone is enough.
            String[] courierIds = couriers.split(",");

            for (int i=0; i<courierIds.length;i++){
                String singleCourierId = courierIds[i];
                // An unknown id yields NullCompany, which is pinned back to index 0 afterwards. A
                // non-numeric entry makes Integer.valueOf throw out of the constructor.
                ShippingCompany sc = getShippingCompanyById(Integer.valueOf(singleCourierId));
                repository.remove(sc);
                // Moves the i-th saved company to index i, clamped so that a saved list longer
                // than this one cannot go out of range. Trace with list [N, X, A, B] and saved
                // "A,B": i=0 gives [A, N, X, B], i=1 gives [A, B, N, X], and re-pinning N gives
                // [N, A, B, X]. Companies missing from the saved order keep their relative order
                // after the saved ones.
                repository.add(Math.min(i, repository.size()-1), sc);
            }
            // The saved order or an unknown id can leave NullCompany somewhere else; this re-pin
            // keeps it first.
            repository.remove(NullCompany.INSTANCE);
            repository.add(0, NullCompany.INSTANCE);

        }

    }

    /**
     * Keeps repository order, so the user's ordering decides which match comes first. Prefix
     * matches are skipped, and the result can be empty.
     */
    public List<ShippingCompany> getMatchingCompanies(String trackingNumber){
        List<ShippingCompany> companies = new ArrayList<ShippingCompany>();
        for (ShippingCompany shippingCompany : repository) {
            ShippingCompany.TRACKING_NUMBER_MATCH match = shippingCompany.isMatch(trackingNumber);
            if (match== ShippingCompany.TRACKING_NUMBER_MATCH.EXACT_MATCH){
                companies.add(shippingCompany);
            }
        }
        return companies;

    }
    /**
     * Returns -1 for a company not in the list.
     */
    public int getIndexOfShippingCompany( ShippingCompany shippingCompany){
        return repository.indexOf(shippingCompany);
    }

    public List<ShippingCompany> getAllShippingCompanies(){
        return repository;
    }

    /**
     * Returns the first company with the id, or NullCompany when none has it, so callers never get
     * null.
     */
    public ShippingCompany getShippingCompanyById(int shippingCompanyId) {
        // Id 5 is looked up as id 6.
        if ( shippingCompanyId == 5 ){
            shippingCompanyId = 6;
        }
        for (ShippingCompany shippingCompany : repository) {
            if (shippingCompany.getId()==shippingCompanyId){
                return shippingCompany;
            }
        }
        return NullCompany.INSTANCE;
    }

    /**
     * Position counts after the removal, so it must lie from 0 to size-1. Moving another company
     * to 0 pushes NullCompany to index 1 until a later constructor re-pins it. The new order is
     * saved at once.
     */
    public void moveToIndex(ShippingCompany shippingCompany, int position) {
        repository.remove(shippingCompany);
        repository.add(position,shippingCompany);
        saveCourierOrder();
    }

    /**
     * Writes every company's id in list order, NullCompany included; for example, ids 0, 7 and 3
     * give "0,7,3".
     */
    private void saveCourierOrder() {
        SharedPreferences couriersOrderFile = ShipmentTrackingApplication.getContext().getSharedPreferences("CouriersOrder", Context.MODE_PRIVATE);
        StringBuilder couriers = new StringBuilder(100);
        for (ShippingCompany company : repository) {
            int courierId = company.getId();
            couriers.append(courierId);
            couriers.append(",");
        }
        // Drops the trailing comma. This needs at least one company in the list, and the
        // constructor's NullCompany provides it.
        couriers.setLength(couriers.length()-1);
        SharedPreferences.Editor editor = couriersOrderFile.edit();
        editor.putString("Couriers",couriers.toString());
        // apply writes to disk in the background and returns without waiting.
        editor.apply();
    }

}
