/*
 * Gives the app one shared Otto Bus, created on first use, with static shortcuts that register,
 * unregister or post through it and then return that bus.
 */
package com.ixrilix.residency.otto;

import com.squareup.otto.Bus;

public class BusProvider {

    private static Bus sBus;

    public static final Bus getInstance() {
        if (sBus == null) {
            sBus = new Bus();
        }
        return sBus;
    }

    public static final Bus register(Object object){
        getInstance().register(object);
        return sBus;
    }

    public static final Bus unregister(Object object) {
        getInstance().unregister(object);
        return sBus;
    }

    public static final Bus post(Object object) {
        getInstance().post(object);
        return sBus;
    }

}
