/*
 * Turns a MY_GAMES user JSON map into an MRGSUser. parseUser reads user_id from the top level and
 * the profile from the nested profile_fields map. It then uses helper methods to derive the full
 * name, gender and birth date. Each helper returns a fallback string rather than null: the full
 * name and birth date fall back to an empty string, and the gender falls back to "unknown" or
 * "female".
 */
package ru.pelraro.mrgservice.authentication.mygames.internal.request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.internal.AuthUser;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

final class ParseUtils {

    private static final String J_USER_ID = "user_id";
    private static final String J_USER_PROFILE_FIELDS = "profile_fields";
    private static final String J_USER_NICKNAME = "nickname";
    private static final String J_USER_FIRST_NAME = "first_name";
    private static final String J_USER_LAST_NAME = "last_name";
    private static final String J_USER_BIRTHDAY = "birthday";
    private static final String J_USER_GENDER = "gender";

    private ParseUtils() {
    }

    public static MRGSUser parseUser(MRGSMap json) {
        // String.valueOf accepts whatever type the map holds, so a numeric 42 becomes "42"; a
        // missing key gives "-1".
        final String userId = String.valueOf(json.get(J_USER_ID, "-1"));
        // A missing profile_fields gives an empty map, so every field below falls back to its
        // default.
        final MRGSMap profileFields = json.get(J_USER_PROFILE_FIELDS, new MRGSMap());

        //noinspection ConstantConditions
        return AuthUser.builder(userId, MRGSAuthenticationNetwork.MY_GAMES)
                .withNickName(profileFields.get(J_USER_NICKNAME, ""))
                .withFirstName(profileFields.get(J_USER_FIRST_NAME, ""))
                .withLastName(profileFields.get(J_USER_LAST_NAME, ""))
                .withFullName(parseFullName(profileFields))
                .withGender(parseGender(profileFields))
                .withBirthDate(parseBirthday(profileFields))
                .build();
    }

    private static String parseFullName(MRGSMap profileFields) {
        String name = "";
        String firstName = profileFields.get(J_USER_FIRST_NAME, "");
        String lastName = profileFields.get(J_USER_LAST_NAME, "");

        // A full name is built only when both parts are present: "Ann" and "Lee" give "Ann Lee",
        // but "Ann" alone gives "".
        if (MRGSStringUtils.isNotEmpty(firstName) && MRGSStringUtils.isNotEmpty(lastName)) {
            name = firstName + " " + lastName;
        }

        return name;
    }

    private static String parseBirthday(MRGSMap profileFields) {
        String result = "";
        String birthday = profileFields.get(J_USER_BIRTHDAY, null);
        // A missing or empty birthday and the value "0000-00-00" are all treated as having no
        // birth date and return "".
        if (!MRGSStringUtils.isEmpty(birthday) && !birthday.equals("0000-00-00")) {
            // The date is parsed with the default locale and formatted with English, so
            // "1990-07-15" becomes "15.07.1990"; a parse failure is logged and leaves the result
            // as "".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Date date = sdf.parse(birthday);
                sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
                if (date != null) {
                    result = sdf.format(date);
                }
            } catch (Exception e) {
                MRGSLog.error("ParseUtils#parseBirthday failed: " + e);
            }
        }
        return result;
    }

    private static String parseGender(MRGSMap profileFields) {
        // Any value other than "m", "u" or empty maps to "female", including unexpected codes such
        // as "x".
        String result = "female";
        String gender = profileFields.get(J_USER_GENDER, "");
        if (gender.equals("m")) {
            result = "male";
        } else if (gender.equals("u") || gender.isEmpty()) {
            result = "unknown";
        }
        return result;
    }

}
