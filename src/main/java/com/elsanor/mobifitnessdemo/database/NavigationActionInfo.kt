/*
 * Defines the string identifiers the app uses for its screens and menu actions. It turns an
 * incoming name into one of those identifiers and maps an identifier to a drawable resource for
 * its icon. Callers usually pass a raw name through getActionByName first and then hand the result
 * to getIconResIdForAction. Both functions sit in the companion object, keep no state, and are
 * exposed as static methods to Java through @JvmStatic.
 */
package com.elsanor.mobifitnessdemo.database

import com.elsanor.mobifitnessdemo.R

class NavigationActionInfo {

    /**
     * Runtime retention keeps this marker visible to reflection; here it tags getActionByName and
     * the action parameter of getIconResIdForAction as taking or giving one of the constants
     * below.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Action

    companion object {

        /**
         * These values are the exact strings that getActionByName compares against, so changing
         * one also changes which incoming names are recognised.
         */
        const val WELCOME_SCREEN = "welcome_screen"
        const val HOME = "home"

        const val HOW_TO_GET_POINTS = "howtogetpoints"
        const val MY_SCHEDULE = "myschedule"
        const val PERSONAL_TRAINING = "personaltraining"
        const val ACHIEVEMENTS = "achievements"
        const val APP_AUDIO = "myeappaudio"
        /**
         * The first custom page has no numeric suffix, so the name "custompage1" falls through to
         * NONE while "custompage2" to "custompage10" match.
         */
        const val CUSTOM_PAGE_1 = "custompage"
        const val CUSTOM_PAGE_2 = "custompage2"
        const val CUSTOM_PAGE_3 = "custompage3"
        const val CUSTOM_PAGE_4 = "custompage4"
        const val CUSTOM_PAGE_5 = "custompage5"
        const val CUSTOM_PAGE_6 = "custompage6"
        const val CUSTOM_PAGE_7 = "custompage7"
        const val CUSTOM_PAGE_8 = "custompage8"
        const val CUSTOM_PAGE_9 = "custompage9"
        const val CUSTOM_PAGE_10 = "custompage10"
        const val MY_RENTAL = "my_rental"
        const val MEMBERSHIP = "membership"
        const val ABOUT_APP = "about_app"
        const val POINTS = "points"
        const val PRIZES = "prizes"
        /**
         * The rental sub-screen ids from here down to RENT_SLOTS_CREATE have no branch in either
         * function: getActionByName("rental_booked") gives NONE and getIconResIdForAction gives 0
         * for them.
         */
        const val RENT_MY_INFO = "rental_booked"
        const val RENT_CREATE = "rental_hall_card"
        const val SCREEN_ID_RENT_DETAILS = "rental_basket"
        const val RENT_SERVICE_CREATE = "rental_choose_service"
        const val RENT_RESOURCE_CREATE = "rental_choose_resource"
        const val RENT_DESCRIPTION = "rental_hall_description"
        const val RENT_SLOTS_CREATE = "rental_choose_slot"
        const val RENTAL = "rental"

        const val SHOPPING = "shopping"
        const val PROFILE = "profile"
        const val FEEDBACK = "feedback"
        const val CALL = "call"
        const val NEWS = "news"
        const val TIMETABLE = "timetable"
        const val CLUBS = "clubs"
        const val SALON_RESERVE_RECORDINGS = "salon"
        const val SALON_STAFFS = "staff"
        const val SALON_MY_RECORDINGS = "mybookings"
        const val MY_WELLNESS_CLOUD = "mywellnesscloud"
        const val INSTRUCTORS = "instructors"
        const val LIFE_FITNESS = "lfconnect"
        const val REFERRAL_PROGRAM = "referralprogram"
        const val COURSES = "courses"
        const val NOTIFICATIONS = "notifications"
        /**
         * This is the fallback for null or unrecognised names; it has no icon branch, so its icon
         * lookup gives 0.
         */
        const val NONE = "none"


        /**
         * Matching uses exact, case-sensitive String equality, so "news" gives NEWS but "News" or
         * " news" gives NONE. The result is never null, and it is always NONE or a value listed in
         * this when. Every branch value is distinct, so the order of branches does not affect the
         * result.
         */
        @Action
        @JvmStatic
        fun getActionByName(name: String?): String {
            // A null name is mapped to NONE before the when runs, which keeps the return type
            // non-null.
            if (name == null) return NONE
            return when (name) {
                HOW_TO_GET_POINTS -> HOW_TO_GET_POINTS
                MY_SCHEDULE -> MY_SCHEDULE
                PERSONAL_TRAINING -> PERSONAL_TRAINING
                ACHIEVEMENTS -> ACHIEVEMENTS
                APP_AUDIO -> APP_AUDIO
                CUSTOM_PAGE_1 -> CUSTOM_PAGE_1
                CUSTOM_PAGE_2 -> CUSTOM_PAGE_2
                CUSTOM_PAGE_3 -> CUSTOM_PAGE_3
                CUSTOM_PAGE_4 -> CUSTOM_PAGE_4
                CUSTOM_PAGE_5 -> CUSTOM_PAGE_5
                CUSTOM_PAGE_6 -> CUSTOM_PAGE_6
                CUSTOM_PAGE_7 -> CUSTOM_PAGE_7
                CUSTOM_PAGE_8 -> CUSTOM_PAGE_8
                CUSTOM_PAGE_9 -> CUSTOM_PAGE_9
                CUSTOM_PAGE_10 -> CUSTOM_PAGE_10
                MY_RENTAL -> MY_RENTAL
                MEMBERSHIP -> MEMBERSHIP
                ABOUT_APP -> ABOUT_APP
                POINTS -> POINTS
                PRIZES -> PRIZES
                RENTAL -> RENTAL
                SHOPPING -> SHOPPING
                PROFILE -> PROFILE
                FEEDBACK -> FEEDBACK
                CALL -> CALL
                HOME -> HOME
                NEWS -> NEWS
                TIMETABLE -> TIMETABLE
                CLUBS -> CLUBS
                SALON_RESERVE_RECORDINGS -> SALON_RESERVE_RECORDINGS
                SALON_STAFFS -> SALON_STAFFS
                SALON_MY_RECORDINGS -> SALON_MY_RECORDINGS
                MY_WELLNESS_CLOUD -> MY_WELLNESS_CLOUD
                INSTRUCTORS -> INSTRUCTORS
                LIFE_FITNESS -> LIFE_FITNESS
                REFERRAL_PROGRAM -> REFERRAL_PROGRAM
                COURSES -> COURSES
                NOTIFICATIONS -> NOTIFICATIONS
                // WELCOME_SCREEN and HOME are recognised here but have no icon branch below.
                WELCOME_SCREEN -> WELCOME_SCREEN
                else -> NONE
            }
        }

        /**
         * The function returns a drawable resource id, or 0 when no icon applies, since 0 is never
         * a valid Android resource id. The 0 case covers null, NONE, WELCOME_SCREEN, HOME, the
         * rental sub-screens and any other unmatched string. Callers must check for 0 before
         * loading the drawable.
         */
        @JvmStatic
        fun getIconResIdForAction(@Action action: String?): Int {
            // A null action gets 0 here rather than a lookup.
            if (action == null) return 0
            return when (action) {
                HOW_TO_GET_POINTS -> R.drawable.ic_howtogetpoints_outline_black_24dp
                MY_RENTAL -> R.drawable.ic_rent_user_outline_24dp
                SHOPPING -> R.drawable.ic_shop_outline_outline_black_24dp
                MY_SCHEDULE -> R.drawable.ic_instructor_outline_black_24dp
                PERSONAL_TRAINING -> R.drawable.ic_training_outline_black_24dp

                // These four actions share one icon, so changing this drawable changes all four
                // entries.
                ACHIEVEMENTS, APP_AUDIO, MY_WELLNESS_CLOUD, LIFE_FITNESS ->
                    R.drawable.ic_achievements_outline_black_24dp

                CUSTOM_PAGE_1 -> R.drawable.ic_custom_page1_black_24dp
                CUSTOM_PAGE_2 -> R.drawable.ic_custom_page2_outline_black_24dp
                CUSTOM_PAGE_3 -> R.drawable.ic_custom_page3_outline_black_24dp
                CUSTOM_PAGE_4 -> R.drawable.ic_custom_page4_outline_black_24dp
                CUSTOM_PAGE_5 -> R.drawable.ic_custom_page5_outline_black_24dp
                CUSTOM_PAGE_6 -> R.drawable.ic_custom_page6_outline_black_24dp
                CUSTOM_PAGE_7 -> R.drawable.ic_custom_page7_outline_black_24dp
                CUSTOM_PAGE_8 -> R.drawable.ic_custom_page8_black_24dp
                CUSTOM_PAGE_9 -> R.drawable.ic_custom_page9_black_24dp
                CUSTOM_PAGE_10 -> R.drawable.ic_custom_page10_black_24dp

                POINTS -> R.drawable.ic_points_outline_black_24dp
                PRIZES -> R.drawable.ic_prize_outline_black_24dp
                ABOUT_APP -> R.drawable.ic_info_outline_black_24dp
                MEMBERSHIP -> R.drawable.ic_news_outline_black_24dp
                FEEDBACK -> R.drawable.ic_email_sending_outline_black_24dp
                CALL -> R.drawable.ic_phone_outline_black_24dp
                NEWS -> R.drawable.ic_microphone_outline_black_24dp
                TIMETABLE -> R.drawable.ic_schedule_outline_black_24dp
                CLUBS -> R.drawable.ic_geotag_outline_black_24dp
                SALON_RESERVE_RECORDINGS -> R.drawable.ic_do_outline_black_24dp
                COURSES -> R.drawable.ic_course_outline_24dp
                SALON_STAFFS -> R.drawable.ic_make_outline_black_24dp
                INSTRUCTORS -> R.drawable.ic_instructors2_outline_black_24dp
                RENTAL -> R.drawable.ic_rent_outline_24dp
                // The referral program reuses the info icon that ABOUT_APP uses, so both entries
                // look the same.
                REFERRAL_PROGRAM -> R.drawable.ic_info_outline_black_24dp
                PROFILE -> R.drawable.ic_profile_outline_black_24dp
                SALON_MY_RECORDINGS -> R.drawable.ic_list_outline_black_24dp
                NOTIFICATIONS -> R.drawable.ic_ring_outline_black_24dp
                else -> 0
            }
        }
    }
}
