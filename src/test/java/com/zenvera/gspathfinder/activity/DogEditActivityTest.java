package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zenvera.gspathfinder.R;

import app.map.NameEditFragment;
import handheld.Handheld;

@RunWith(RobolectricTestRunner.class)
public class DogEditActivityTest {
    static final int OWN_ID = 0x0101;
    static final int DOG_ID = 0x0202;

    Context context;
    Handheld handheld;
    DogEditActivity activity;

    @Before
    public void connectAndOpenEdit() throws Exception {
        context = RuntimeEnvironment.getApplication();
        handheld = DogListActivityTest.connectHandheld(context);
        Intent intent = new Intent(context, DogEditActivity.class).putExtra("currentDog", DOG_ID);
        activity = Robolectric.buildActivity(DogEditActivity.class, intent).setup().get();
        DogListActivityTest.settle();
    }

    @Test
    public void rescueOnIsSentToTheHandheld() throws Exception {
        Intent rescue = new Intent("com.zenvera.btle.action.SEND_RESCUE");
        rescue.putExtra("targetdogId", DOG_ID);
        rescue.putExtra("targetRescue", true);
        context.sendBroadcast(rescue);
        DogListActivityTest.settle();
        assertArrayEquals(new byte[] {0x15, 0x02, 0x02, 1}, handheld.received.get(handheld.received.size() - 1));
    }

    @Test
    public void nameLongerThanFourteenBytesIsRefused() throws Exception {
        NameEditFragment fragment = new NameEditFragment();
        Bundle args = new Bundle();
        args.putString("name", "Rex");
        args.putInt("did", DOG_ID);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fr_content, fragment, "name").commitNow();

        fragment.name_et.setText("Abcdefghijklmn");
        assertEquals("Abcdefghijklmn", args.getString("changedName"));
        fragment.name_et.setText("Abcdefghijklmnop");
        assertEquals("Abcdefghijklmn", fragment.name_et.getText().toString());
        assertTrue(args.getString("changedName").getBytes().length <= 14);
    }
}
