package com.syvetor.nsaster;

import com.syvetor.nsaster.activity.ActivityLogOrReg;
import com.syvetor.nsaster.activity.ActivitySplash;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1 to J6: start, log in, register, complete profile, session upkeep, sign out. */
public class AccountJobsTest extends JobTestSupport {

    @Test
    public void startWithoutSessionOpensLogInOrRegister() throws Exception {
        Robolectric.buildActivity(ActivitySplash.class).setup();
        next(ActivityLogOrReg.class);
    }
}
