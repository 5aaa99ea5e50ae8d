package com.ixlato.api.content;

public final class R {
    public static final class attr {
        /**  This drawable is displayed as a placeholder image until the asynchronous decoding is complete.
         <p>May be a color value, in the form of <code>#<i>rgb</i></code>,
         <code>#<i>argb</i></code>,
         <code>#<i>rrggbb</i></code>, or
         <code>#<i>aarrggbb</i></code>.
         May be a drawable resource reference, in the form of
         <code>@[<i>package</i>:]drawable/<i>drawablename</i></code>.
         */
        public static final int dhwivPlaceholderResource=0x7f010017;
    }
    public static final class color {
        public static final int dh_content_black=0x7f0c002d;
        public static final int dh_content_color_main=0x7f0c002e;
        public static final int dh_content_expand_color=0x7f0c002f;
        public static final int dh_content_gray_dark=0x7f0c0030;
        public static final int dh_content_gray_light=0x7f0c0031;
        public static final int dh_content_white=0x7f0c0032;
    }
    public static final class dimen {
        public static final int dh_content_drawable_inset=0x7f0a0039;
        public static final int dh_content_image_size=0x7f0a003a;
        public static final int dh_content_media_player_forward_height=0x7f0a003b;
        public static final int dh_content_media_player_forward_width=0x7f0a003c;
        public static final int dh_content_media_player_play_size=0x7f0a003d;
        public static final int dh_content_media_player_title_text_size=0x7f0a003e;
        public static final int dh_content_padding=0x7f0a003f;
        public static final int dh_content_padding_large=0x7f0a0040;
        public static final int dh_content_video_size=0x7f0a0041;
        public static final int dh_content_youtube_bottom_margin=0x7f0a0042;
        public static final int dh_content_youtube_top_margin=0x7f0a0043;
    }
    public static final class drawable {
        public static final int btn_play_content=0x7f020045;
        public static final int btn_podcast_backward=0x7f020046;
        public static final int btn_podcast_backward_inset=0x7f020047;
        public static final int btn_podcast_backward_selector=0x7f020048;
        public static final int btn_podcast_forward=0x7f020049;
        public static final int btn_podcast_forward_inset=0x7f02004a;
        public static final int btn_podcast_forward_selector=0x7f02004b;
        public static final int btn_podcast_handle=0x7f02004c;
        public static final int btn_podcast_pause=0x7f02004d;
        public static final int btn_podcast_pause_inset=0x7f02004e;
        public static final int btn_podcast_pause_selector=0x7f02004f;
        public static final int btn_podcast_play=0x7f020050;
        public static final int btn_podcast_play_inset=0x7f020051;
        public static final int btn_podcast_play_selector=0x7f020052;
        public static final int ic_expand=0x7f0200a7;
        public static final int progress_drawable_podcast=0x7f0200ca;
        public static final int progress_drawable_podcast_thumb=0x7f0200cb;
    }
    public static final class id {
        public static final int dh_content_footer_view=0x7f0d004a;
        public static final int dh_content_gesture_image_view_image_view=0x7f0d003d;
        public static final int dh_content_gesture_loading=0x7f0d003c;
        public static final int dh_content_header_view=0x7f0d0044;
        public static final int dh_content_image_btn_expand=0x7f0d0042;
        public static final int dh_content_image_image_view=0x7f0d0041;
        public static final int dh_content_image_loading=0x7f0d0043;
        public static final int dh_content_image_view=0x7f0d0046;
        public static final int dh_content_media_player_btn_backward=0x7f0d0051;
        public static final int dh_content_media_player_btn_forward=0x7f0d0053;
        public static final int dh_content_media_player_btn_play=0x7f0d0052;
        public static final int dh_content_media_player_layout_footer=0x7f0d004e;
        public static final int dh_content_media_player_layout_header=0x7f0d004b;
        public static final int dh_content_media_player_layout_player=0x7f0d004d;
        public static final int dh_content_media_player_loading=0x7f0d0055;
        public static final int dh_content_media_player_progress=0x7f0d004f;
        public static final int dh_content_media_player_text_duration_current=0x7f0d0050;
        public static final int dh_content_media_player_text_duration_total=0x7f0d0054;
        public static final int dh_content_media_player_text_title=0x7f0d004c;
        public static final int dh_content_pdf_btn=0x7f0d0049;
        public static final int dh_content_podcast_player=0x7f0d0047;
        public static final int dh_content_video_btn_play=0x7f0d0058;
        public static final int dh_content_video_loading=0x7f0d0059;
        public static final int dh_content_video_thumbnail=0x7f0d0057;
        public static final int dh_content_video_view=0x7f0d0048;
        public static final int dh_content_web_view=0x7f0d0045;
        public static final int dh_content_widget_btn_pdf_btn=0x7f0d0056;
        public static final int dh_content_youtube_view=0x7f0d0040;
        public static final int video=0x7f0d003e;
        public static final int video_loading=0x7f0d003f;
    }
    public static final class layout {
        public static final int dh_content_activity_gesture_view=0x7f03000f;
        public static final int dh_content_activity_video_veiw=0x7f030010;
        public static final int dh_content_activity_youtube_video_veiw=0x7f030011;
        public static final int dh_content_loading=0x7f030012;
        public static final int dh_content_wdiget_image_view=0x7f030013;
        public static final int dh_content_widget_content=0x7f030014;
        public static final int dh_content_widget_media_player_layout=0x7f030015;
        public static final int dh_content_widget_pdf_btn=0x7f030016;
        public static final int dh_content_widget_video_view=0x7f030017;
    }
    public static final class string {
        /**  Label of a list to store all the bookmarked pdf files in a seperated list.
         <p>This is added to the shared preferences map
         */
        public static final int dh_content_bookmark_type=0x7f0700c3;
        /**  Expand the view
         */
        public static final int dh_content_expand=0x7f0700c4;
        public static final int dh_content_lib_youtube_api_key=0x7f0700c5;
        public static final int dh_content_media_podcast=0x7f0700c6;
        public static final int dh_content_pdf=0x7f0700c7;
        public static final int pdf_show_local_progress_content=0x7f07013a;
        public static final int pdf_show_local_progress_title=0x7f07013b;
        /**  This dialog button text is used when the user hits "no" and we need
         to open the url in a web browser.
         */
        public static final int pdf_show_online_dialog_button_no=0x7f07013c;
        /**  This dialog button text is used when the user hits "yes" and we need
         to download the document and render it locally.
         */
        public static final int pdf_show_online_dialog_button_yes=0x7f07013d;
        /**  The dialog text for downloading a document.
         */
        public static final int pdf_show_online_dialog_question=0x7f07013e;
        /**  The dialog title text for downloading a document.
         */
        public static final int pdf_show_online_dialog_title=0x7f07013f;
    }
    public static final class styleable {
        /**  Attributes that can be used with a DhContentWidgetImageView.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #DhContentWidgetImageView_dhwivPlaceholderResource com.ixlato.api.content:dhwivPlaceholderResource}</code></td><td> This drawable is displayed as a placeholder image until the asynchronous decoding is complete.
         <p>May be a color value, in the form of <code>#<i>rgb</i></code>,
         <code>#<i>argb</i></code>,
         <code>#<i>rrggbb</i></code>, or
         <code>#<i>aarrggbb</i></code>.
         May be a drawable resource reference, in the form of
         <code>@[<i>package</i>:]drawable/<i>drawablename</i></code>.
         </td></tr>
         </table>
         @see #DhContentWidgetImageView_dhwivPlaceholderResource
         */
        public static final int[] DhContentWidgetImageView = {
            0x7f010017
        };
        /**
         <p>This symbol is the offset where the {@link com.ixlato.api.content.R.attr#dhwivPlaceholderResource}
         attribute's value can be found in the {@link #DhContentWidgetImageView} array.


         @attr name com.ixlato.api.content:dhwivPlaceholderResource
         */
        public static final int DhContentWidgetImageView_dhwivPlaceholderResource = 0;
    };
    /** R.style DhContentPDFButton
     */
    public static final class style {
        public static final int DhContentPDFButton=0x7f0b0014;
    };
}
