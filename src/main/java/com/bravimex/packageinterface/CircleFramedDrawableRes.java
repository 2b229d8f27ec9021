/*
 * Holds six int settings for a circular avatar frame: size, stroke width, shadow radius and
 * normal, shadow and pressed colors. The constructor sets them once, and other code reads them
 * straight from the package-private fields because there are no getters.
 */
package com.bravimex.packageinterface;

public class CircleFramedDrawableRes {

    int dimenCircle_avatar_size;
    int dimenCircle_avatar_frame_stroke_width;
    int dimenCircle_avatar_frame_shadow_radius;
    int colorCircle_avatar_frame_color;
    int colorCircle_avatar_frame_shadow_color;
    int colorCircle_avatar_frame_pressed_color;

    /**
     * Each argument goes unchanged into the field in the same position. All six are plain ints, so
     * swapping two arguments still compiles but silently exchanges their meanings.
     */
    public CircleFramedDrawableRes(int avatar_size, int avatar_frame_stroke_width,
                                   int avatar_frame_shadow_radius, int avatar_frame_color,
                                   int avatar_frame_shadow_color, int avatar_frame_pressed_color) {
        dimenCircle_avatar_size = avatar_size;
        dimenCircle_avatar_frame_stroke_width = avatar_frame_stroke_width;
        dimenCircle_avatar_frame_shadow_radius = avatar_frame_shadow_radius;
        colorCircle_avatar_frame_color = avatar_frame_color;
        colorCircle_avatar_frame_shadow_color = avatar_frame_shadow_color;
        colorCircle_avatar_frame_pressed_color = avatar_frame_pressed_color;
    }
}
