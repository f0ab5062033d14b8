package com.m039.beacon.keeper.library;

public final class R {
    public static final class integer {
        public static final int beacon_keeper__beacon_ttl_ms_default = 2131361812;
        public static final int beacon_keeper__idle_time_ms_default = 2131361813;
        public static final int beacon_keeper__scanning_time_ms_default = 2131361814;
    }

    public static final class string {
        public static final int beacon_entity__distance__far = 2131230926;
        public static final int beacon_entity__distance__immediate = 2131230927;
        public static final int beacon_entity__distance__near = 2131230928;
        public static final int beacon_keeper__pref_key__beacon_ttl_ms = 2131230929;
        public static final int beacon_keeper__pref_key__idle_time_ms = 2131230930;
        public static final int beacon_keeper__pref_key__scanning_time_ms = 2131230931;
    }
}
