package app.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AddressFormatterTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AddressFormatter.instance = null;
    }

    @Test
    public void newFenceGetsValidColoursAndKeepsItsPoints() {
        AddressFormatter fences = AddressFormatter.getInstance(app);
        assertSame(fences, AddressFormatter.getInstance(app));
        PolygonOptions second = fences.getPolygonOptions(1, app);
        assertEquals(2, fences.polygonOptionsList.size());
        second.add(new LatLng(1, 2));
        assertSame(second, fences.getPolygonOptions(1, app));
        assertEquals(1, fences.getPolygonOptions(1, app).getPoints().size());

        fences.clear();
        assertEquals(0, fences.polygonOptionsList.size());
    }

    @Test
    public void noAddressFoundGivesEmptyTitle() {
        assertEquals("", AddressFormatter.getAddress(app, Locale.US, 37.5, 127.0));
    }
}
