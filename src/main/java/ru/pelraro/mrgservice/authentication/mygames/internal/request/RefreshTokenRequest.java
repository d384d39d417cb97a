/*
 * Exchanges a refresh token for new MY_GAMES credentials. The constructor builds the request URL
 * from the service host and the two query values. getToken runs executeRequest on a background
 * thread, so the callback is also invoked there. executeRequest POSTs and returns a pair holding
 * either the response body or an error. getToken then reads the token fields, builds Credentials
 * with an MRGSAuthInfo, attaches a user parsed by ParseUtils when the response carries one, and
 * reports the outcome through the callback.
 */
package ru.pelraro.mrgservice.authentication.mygames.internal.request;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.authentication.internal.Credentials;
import ru.pelraro.mrgservice.internal.MRGSRestClient;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class RefreshTokenRequest {

    /**
     * The host is inserted directly before "pub/", so it must already end with a slash.
     */
    private static final String BASE_PATH = "%spub/mygamesauth.php?mrgs_id=%s&refresh_token=%s";
    private static final String J_USER = "user";
    private static final String J_ERROR = "error";
    private static final int CONNECTION_TIMEOUT_MS = 30000;
    private static final int SOCKET_TIMEOUT_MS = 30000;

    private final String path;

    public RefreshTokenRequest(String mrgsId, String refreshToken) {
        // The cast requires the service instance to be MRGServiceImpl; any other implementation
        // makes the constructor throw ClassCastException.
        String host = ((MRGServiceImpl) MRGService.getInstance()).getHost().getMRGSHost();
        this.path = String.format(BASE_PATH, host, mrgsId, refreshToken);
    }

    public void getToken(final MRGSLoginCallback callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSPair<String, MRGSError> resp = executeRequest();
            // executeRequest sets a body only when it sets no error, so at most one of the two
            // branches below runs for each request.
            if (!MRGSStringUtils.isEmpty(resp.first)) {
                // A body that is not valid JSON becomes an empty map, so it ends in the "Can not
                // obtain token" error.
                MRGSMap json = MRGSJson.mapWithString(resp.first);
                if (json == null) {
                    json = new MRGSMap();
                }

                String accessToken = json.get("access_token", "");
                String refreshToken = json.get("refresh_token", "");
                // All three values must be present, and expires_in must be positive. It is added
                // to MRGS.timeUnix() to give an absolute expiry: 3600 at time 1000000 gives
                // 1003600.
                Integer expiresIn = json.get("expires_in", Integer.valueOf(0));
                if (MRGSStringUtils.isNotEmpty(accessToken)
                        && MRGSStringUtils.isNotEmpty(refreshToken)
                        && expiresIn > 0) {
                    MRGSAuthInfo authInfo = new MRGSAuthInfo(MRGSAuthenticationNetwork.MY_GAMES, accessToken, refreshToken, MRGS.timeUnix() + expiresIn);

                    Credentials credentials = new Credentials(MRGSAuthenticationNetwork.MY_GAMES);
                    credentials.setAuthInfo(authInfo);

                    // The user is attached before onSuccess so the callback sees it; a response
                    // without a user still succeeds, with no user set.
                    updateUser(credentials, json);
                    callback.onSuccess(credentials);
                } else {
                    callback.onError(AuthErrors.apiError("Can not obtain token"));
                }
            }
            if (resp.second != null) {
                callback.onError(resp.second);
            }
        });
    }

    private MRGSPair<String, MRGSError> executeRequest() {
        // Reachability is checked before any network call; a value of 0 or less returns the
        // no-connection error without sending anything.
        if (MRGSDevice.getInstance().getReachability() > 0) {
            try {
                MRGSRestClient request = createRequest();
                request.Execute(MRGSRestClient.RequestMethod.POST);

                // A 200 response can still fail if its body is empty or a JSON object with an
                // "error" key; the timeout check applies only to responses other than 200.
                if (request.getResponseCode() == 200) {
                    String response = request.getResponse();
                    if (!MRGSStringUtils.isEmpty(response)) {
                        Optional<MRGSError> possibleError = tryParseAsError(response);
                        if (possibleError.isPresent()) {
                            return new MRGSPair<String, MRGSError>(null,
                                    possibleError.get());
                        }
                        return new MRGSPair<String, MRGSError>(response, null);
                    } else {
                        return new MRGSPair<String, MRGSError>(null,
                                AuthErrors.apiError("Data is empty"));
                    }
                } else if (request.isTimeout()) {
                    return new MRGSPair<String, MRGSError>(null, AuthErrors.timeoutError());
                } else {
                    return new MRGSPair<String, MRGSError>(null, new MRGSError(request.getResponseCode(), "HTTP Response error"));
                }
            } catch (Throwable e) {
                return new MRGSPair<String, MRGSError>(null, AuthErrors.apiError(e.getMessage()));
            }
        } else {
            return new MRGSPair<String, MRGSError>(null, AuthErrors.noInternetConnection());
        }
    }

    private MRGSRestClient createRequest() {
        MRGSRestClient request = new MRGSRestClient(path);
        request.setConnectionTimeout(CONNECTION_TIMEOUT_MS);
        request.setSocketTimeout(SOCKET_TIMEOUT_MS);
        return request;
    }

    private Optional<MRGSError> tryParseAsError(String resp) {
        MRGSMap json = MRGSJson.mapWithString(resp);
        // The "error" value is passed to apiError as it is; a body that is not JSON is not treated
        // as an error here.
        if (json != null && json.containsKey(J_ERROR)) {
            return Optional.of(AuthErrors.apiError(json.get(J_ERROR)));
        }
        return Optional.empty();
    }

    private void updateUser(MRGSCredentials credentials,
                            MRGSMap json) {
        MRGSMap userJson = json.get(J_USER, new MRGSMap());
        // A missing or empty "user" object is not an error here; the credentials are simply left
        // without a user.
        if (userJson != null && !userJson.isEmpty()) {
            MRGSUser user = ParseUtils.parseUser(userJson);
            ((Credentials) credentials).setUser(user);
        }
    }
}
