package io.github.fenlevio.hypervolumefine;

public final class R {
    public static final class color {
        public static final int vf_surface = 0x7f02000d;
        public static final int vf_surface_container = 0x7f02000e;
        public static final int vf_surface_container_high = 0x7f02000f;
        public static final int vf_surface_container_highest = 0x7f020010;
        public static final int vf_on_surface = 0x7f020005;
        public static final int vf_on_surface_variant = 0x7f020006;
        public static final int vf_primary = 0x7f020009;
        public static final int vf_on_primary = 0x7f020002;
        public static final int vf_primary_container = 0x7f02000a;
        public static final int vf_on_primary_container = 0x7f020003;
        public static final int vf_secondary_container = 0x7f02000c;
        public static final int vf_on_secondary_container = 0x7f020004;
        public static final int vf_error_container = 0x7f020000;
        public static final int vf_on_error_container = 0x7f020001;
        public static final int vf_outline = 0x7f020007;
        public static final int vf_outline_variant = 0x7f020008;
        public static final int vf_switch_thumb_off = 0x7f020011;
        public static final int vf_switch_track_off = 0x7f020012;
        public static final int vf_ripple = 0x7f02000b;
    }

    public static final class bool {
        public static final int vf_light_system_bars = 0x7f050000;
    }

    public static final class drawable {
        public static final int vf_banner = 0x7f030000;
        public static final int vf_button = 0x7f030001;
        public static final int vf_button_tonal = 0x7f030002;
        public static final int vf_card = 0x7f030003;
        public static final int vf_chip = 0x7f030004;
        public static final int vf_ic_tune = 0x7f030005;
        public static final int vf_icon_bg = 0x7f030006;
        public static final int vf_slider_thumb = 0x7f030007;
        public static final int vf_slider_track = 0x7f030008;
        public static final int vf_step_button = 0x7f030009;
    }

    public static final class style {
        public static final int VfTheme = 0x7f040000;
    }

}
