/*
 * Turns Facebook Graph user data into the library's user object and builds Facebook URLs.
 * parseUser reads each field with a fallback and reformats the birthday through parseBirthday. It
 * derives the avatar link from the id through getAvatarUrl, whose base host depends on whether the
 * login is a game login.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.facebook.internal.api.GraphRequest;
import ru.pelraro.mrgservice.authentication.internal.AuthUser;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public final class FacebookUtils {
    private static final String J_USER_ID = "id";
    private static final String J_USER_FIRST_NAME = "first_name";
    private static final String J_USER_LAST_NAME = "last_name";
    private static final String J_USER_MIDDLE_NAME = "middle_name";
    private static final String J_USER_NAME = "name";
    private static final String J_USER_BIRTHDAY = "birthday";
    private static final String J_USER_GENDER = "gender";

    public static MRGSUser parseUser(final MRGSMap data, final boolean gameLogin) {
        // A missing id becomes "-1", and that same value flows into the avatar URL below.
        final String id = data.get(J_USER_ID, "-1");
        return AuthUser.builder(id, MRGSAuthenticationNetwork.FACEBOOK)
                .withFirstName(data.get(J_USER_FIRST_NAME, ""))
                .withLastName(data.get(J_USER_LAST_NAME, ""))
                .withMiddleName(data.get(J_USER_MIDDLE_NAME, ""))
                .withFullName(data.get(J_USER_NAME, ""))
                .withBirthDate(parseBirthday(data))
                .withGender(data.get(J_USER_GENDER, ""))
                .withAvatarUrl(getAvatarUrl(id, gameLogin))
                .build();
    }

    // -------------------------------------- Birthday --------------------------------------

    /**
     * Преобразует день рождения facebook в формат для игры. Например "MM/dd/yyyy" в "dd.MM.yyyy"
     * @param data - данные
     * @return день рождения или пустую строку, если день рождения не указан или нельзя распарсить
     */
    static String parseBirthday(final MRGSMap data) {
        // The null default lets isEmpty treat a missing birthday and an empty birthday the same
        // way.
        String birthday = data.get(J_USER_BIRTHDAY, null);
        if (MRGSStringUtils.isEmpty(birthday)) {
            return "";
        }

        // Example: "03/25/1990" parses to 25 March 1990 and is written out as "25.03.1990". A
        // partial value such as "03/25" fails to parse, is logged, and yields an empty string.
        SimpleDateFormat birthdayFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        try {
            Date date = birthdayFormat.parse(birthday);
            // Output uses a fixed locale, so digits and layout don't change with device settings.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
            return (date != null) ? format.format(date) : "";
        } catch (Exception exception) {
            MRGSLog.error("FacebookUtils#parseBirthday failed: " + exception);
        }

        return "";
    }

    /**
     * Passing zero for both width and height selects the plain picture URL, with no size query.
     */
    public static String getAvatarUrl(String id, boolean gameLogin) {
            return getAvatarUrl(id, 0, 0, gameLogin);
    }

    public static String getAvatarUrl(final String id, final int width, final int height, boolean gameLogin) {
        String baseUrl;
        if (gameLogin) {
            baseUrl = GraphRequest.GAME_URL;
        } else {
            baseUrl = GraphRequest.DEFAULT_URL;
        }
        
        // Size parameters are added when at least one of them is non-zero. For example, id "42"
        // with width 100 and height 0 gives ".../42/picture?width=100&height=0".
        if (width == 0 && height == 0) {
            return String.format(Locale.US, "%s/%s/%s/picture", baseUrl, GraphRequest.GRAPH_API_VERSION, id);
        }
        return String.format(Locale.US, "%s/%s/%s/picture?width=%d&height=%d", baseUrl, GraphRequest.GRAPH_API_VERSION, id, width, height);
    }

    // -------------------------------- URLS for intent --------------------------------

    public static String getRedirectUrl(final String appId) {
        return "fb" + appId + "://" + "authorize";
    }

    public static String getActionViewUrl(final String appId) {
        return "fbconnect://cct." + appId;
    }

    private FacebookUtils() {}
}
