/*
 * Checks the courier repository: which companies claim a number and in what order, lookup by id
 * with NullCompany.INSTANCE for an unknown id, and that a reordering survives into a new
 * repository, which puts NullCompany back at the front.
 */
package com.jalrivia.android.parceltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalrivia.android.parceltracker.company.NullCompany;
import com.jalrivia.android.parceltracker.company.PTTYurtDisiKargo3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShippingCompanyRepositoryTest {

    /**
     * Maps companies to their ids in list order, so whole lists compare with one assertEquals.
     */
    private static List<Integer> ids(List<ShippingCompany> companies) {
        List<Integer> ids = new ArrayList<>();
        for (ShippingCompany company : companies) {
            ids.add(company.getId());
        }
        return ids;
    }

    @Test
    public void matchesCouriersInRepositoryOrder() {
        ShippingCompanyRepository repository = new ShippingCompanyRepository();
        // Aramex, BlueDart, CNZExpress, FedexUK, HKRPost, IParcel, JapanPost, YRC, Yuntrack.
        assertEquals(Arrays.asList(22, 79, 106, 76, 67, 104, 75, 78, 103),
                ids(repository.getMatchingCompanies("12345678901")));
        // CollectPlus and DPD; PTT Kargo (both), 4PX, IParcel and PaypalPackage.
        assertEquals(Arrays.asList(68, 69), ids(repository.getMatchingCompanies("ABCDEFGHIJKLMNOP")));
        assertEquals(Arrays.asList(73, 6, 105, 104, 64), ids(repository.getMatchingCompanies("PP50000000040")));
        // A five-digit number matches no courier and yields an empty list, not null.
        assertTrue(repository.getMatchingCompanies("12345").isEmpty());
    }

    @Test
    public void looksUpById() {
        ShippingCompanyRepository repository = new ShippingCompanyRepository();
        assertTrue(repository.getShippingCompanyById(5) instanceof PTTYurtDisiKargo3);
        // An unknown id returns the shared NullCompany instance rather than null.
        assertSame(NullCompany.INSTANCE, repository.getShippingCompanyById(999));
    }

    @Test
    public void newRepositoryRestoresSavedOrderWithNullCompanyFirst() {
        ShippingCompanyRepository repository = new ShippingCompanyRepository();
        repository.moveToIndex(repository.getShippingCompanyById(103), 0);
        // moveToIndex stores the order, since only a new repository is read afterwards.
        repository.moveToIndex(repository.getShippingCompanyById(22), 2);
        // Saved as Yuntrack, NullCompany, Aramex, UniversalPostalUnion, ...
        List<ShippingCompany> restored = new ShippingCompanyRepository().getAllShippingCompanies();
        assertSame(NullCompany.INSTANCE, restored.get(0));
        // Restoring moves NullCompany from index 1 to 0, which shifts 103 to index 1 while 22 and
        // 102 stay at 2 and 3.
        assertEquals(Arrays.asList(0, 103, 22, 102), ids(restored.subList(0, 4)));
    }
}
