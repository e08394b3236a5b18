package com.dalretec.facebook;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookActivityTest
{
    @Test
    public void BackButtonKeepsTheActivity()
    {
        FacebookActivity Activity = Robolectric.buildActivity(FacebookActivity.class).setup().get();
        Activity.onBackPressed();
        assertFalse(Activity.isFinishing());
    }
}
