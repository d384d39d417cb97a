/*
 * Fetches the MY_GAMES user profile for an access token. It follows the same request flow as the
 * refresh request: the constructor builds the URL, getUser runs executeRequest on a background
 * thread, and the callback is invoked there. A successful body must contain a non-empty "user"
 * object, which ParseUtils converts into the user passed to onSuccess. Every other outcome reaches
 * onError.
 */
package ru.pelraro.mrgservice.authentication.mygames.internal.request;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.internal.MRGSRestClient;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class UserRequest {

    private static final String BASE_PATH = "%spub/mygamesauth.php?mrgs_id=%s&access_token=%s";
    private static final String J_USER = "user";
    private static final String J_ERROR = "error";
    private static final int CONNECTION_TIMEOUT_MS = 30000;
    private static final int SOCKET_TIMEOUT_MS = 30000;

    private final String path;

    public UserRequest(String mrgsId, String accessToken) {
        // The cast requires the service instance to be MRGServiceImpl, and the host must end with
        // a slash to join correctly with "pub/".
        String host = ((MRGServiceImpl) MRGService.getInstance()).getHost().getMRGSHost();
        this.path = String.format(BASE_PATH, host, mrgsId, accessToken);
    }

    public void getUser(final MRGSAuthentication.UserCallback callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSPair<String, MRGSError> requestResult = executeRequest();
            // A body is set only when no error is, so exactly one of these branches matches any
            // pair that executeRequest builds.
            if (!MRGSStringUtils.isEmpty(requestResult.first)) {
                MRGSMap json = MRGSJson.mapWithString(requestResult.first);
                // Invalid JSON falls back to an empty map, which then fails below with the "Can
                // not get user info" error.
                if (json == null) {
                    json = new MRGSMap();
                }
                MRGSMap userJson = json.get(J_USER, new MRGSMap());
                // Unlike the refresh request, a missing or empty "user" object is a failure here,
                // because the user is the only result.
                if (userJson == null || userJson.isEmpty()) {
                    callback.onError(AuthErrors.apiError("Can not get user info from request"));

                } else {
                    callback.onSuccess(ParseUtils.parseUser(userJson));
                }
            } else if (requestResult.second != null) {
                callback.onError(requestResult.second);
            }
        });
    }

    private MRGSPair<String, MRGSError> executeRequest() {
        // With reachability of 0 or less, nothing is sent and the no-connection error is returned
        // at once.
        if (MRGSDevice.getInstance().getReachability() > 0) {
            try {
                MRGSRestClient request = createRequest();
                request.Execute(MRGSRestClient.RequestMethod.POST);

                // Only status 200 is read; a 200 whose body is empty or carries an "error" key
                // still becomes an error, and the timeout check runs only for other statuses.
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
                return new MRGSPair<String, MRGSError>(null,
                        AuthErrors.apiError(e.getMessage()));
            }
        } else {
            return new MRGSPair<String, MRGSError>(null,
                    AuthErrors.noInternetConnection());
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
        // Only a JSON object with an "error" key counts as a server error; a body that is not JSON
        // passes as success and later fails as missing user info.
        if (json != null && json.containsKey(J_ERROR)) {
            return Optional.of(AuthErrors.apiError(json.get(J_ERROR)));
        }
        return Optional.empty();
    }
}
