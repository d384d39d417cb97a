/*
 * Keeps the current user's record both in memory and in an encoded file on disk. It also reports
 * logins, cheat marks and custom JSON data to the server through the transfer manager's sending
 * buffer. The record is loaded lazily from the file on first read. setUserId refreshes or replaces
 * the record, saves it, then queues a userLogin request and asks server data to reload. Methods
 * that change the record hold this object's monitor, and the field is volatile so unsynchronized
 * readers see the latest Optional.
 */
package ru.pelraro.mrgservice.internal;

import java.io.File;
import java.util.UUID;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSArchive;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSMyTracker;
import ru.pelraro.mrgservice.MRGSServerData;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.internal.my.tracker.MyTrackerWrapper;
import ru.pelraro.mrgservice.utils.MRGSFileManager;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;
import ru.pelraro.mrgservice.utils.optional.Function;
import ru.pelraro.mrgservice.utils.optional.Optional;
import ru.pelraro.mrgservice.utils.optional.Supplier;

public final class MRGSUsersImpl extends MRGSUsers {

    private static final String _extension = ".properties";

    /**
     * Empty means never loaded or logged out; getCurrentUserInfoOptional treats empty as a cue to
     * try the file again.
     */
    private volatile Optional<MRGSMap> currentUserInfo = Optional.empty();

    @Override
    public String getCurrentUserId() {
        // Unwraps the optional id, logging and returning null when no user exists in memory or on
        // disk.
        return getCurrentUserIdOptional().orElseGet(new Supplier<String>() {
            @Override
            public String get() {
                MRGSLog.d("MRGSUsers#getCurrentUserId user is null");
                return null;
            }
        });
    }

    @Override
    public Optional<String> getCurrentUserIdOptional() {
        return getCurrentUserInfoOptional().map(new Function<MRGSMap, String>() {
            @Override
            public String apply(final MRGSMap mrgsMap) {
                return mrgsMap.get("userId");
            }
        });
    }

    @Override
    public void setUserId(final String userId) {
        synchronized (this) {
            // currentUserInfo is present whenever this is true, because saveUsersInfo returns
            // false for an empty Optional, so the get below does not meet an empty value.
            if (setUserIdInternal(userId)) {
                sendUserInfo(currentUserInfo.get());
                MRGSIntegrationCheck.getInstance().userAuthorizationSuccessful();
            } else {
                MRGSLog.d("MRGSUsers#setUserId returned false");
            }
        }
    }

    /**
     * Returns false for a null or empty id without touching any state. Otherwise it passes the id
     * to MyTracker, updates the in-memory record and returns whether writing the file succeeded.
     */
    boolean setUserIdInternal(final String userId) {
        MRGSLog.d("MRGSUsers.setUserId: " + userId);
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.error("userId must not be null or empty");
            return false;
        }

        ((MyTrackerWrapper) MRGSMyTracker.getInstance()).setUserId(userId);

        // get userdata or create new
        if (getCurrentUserIdOptional().orElse("").equals(userId)) {
            // same user: only refresh the login time
            currentUserInfo.ifPresent(new Consumer<MRGSMap>() {
                @Override
                public void accept(final MRGSMap user) {
                    user.setObject("loginTime", MRGS.timeUnix());
                }
            });
        } else {
            // A different id replaces the whole record, so both times restart at now; switching
            // from user a to user b discards a's registration time.
            currentUserInfo = Optional.of(createUserEntry(userId));
        }

        return saveUsersInfo(currentUserInfo);
    }


    /**
     * Builds a record with exactly the three keys MRGSUserImpl reads, with login and register
     * times both taken from MRGS.timeUnix.
     */
    private MRGSMap createUserEntry(final String userId)  {
        MRGSLog.function();
        MRGSMap result = new MRGSMap();
        result.addObject("userId", userId);
        result.addObject("loginTime", MRGS.timeUnix());
        result.addObject("registerTime", MRGS.timeUnix());
        return result;
    }

    /**
     * Serializes the map with MRGSArchive, encodes the bytes with the key from MRGSDefine and
     * writes them to the user file. Any exception is logged and reported as false rather than
     * thrown.
     */
    synchronized boolean saveUsersInfo(final Optional<MRGSMap> data) {
        if (!data.isPresent()) {
            MRGSLog.error("can`t save, usersInfo is null");
            return false;
        }
        try {
            final byte[] arch = MRGSArchive.archiveWithObject(data.get()).encodeObject();
            final byte[] encoded = MRGS.encode(arch, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
            return MRGSFileManager.writeFile(encoded, getUserInfoPath());
        } catch (Exception e) {
            MRGSLog.error("can`t save, usersInfo is null " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * The GET part names the action userLogin and the POST part nests the full record under user;
     * afterwards a server data load is triggered.
     */
    private void sendUserInfo(final MRGSMap data) {
        MRGSLog.function();
        MRGSMap url = new MRGSMap();
        url.addObject("GET", new MRGSMap("action", "userLogin"));

        MRGSMap body = new MRGSMap();
        body.addObject("user", data);
        url.addObject("POST", body);

        MRGSTransferManager.addToSendingBuffer(url);
        MRGSServerData.getInstance().loadData();
    }

    @Override
    public MRGSUser getCurrentUser() {
        // Each call builds a new MRGSUserImpl that copies the values, so a previously returned
        // object does not follow later login time updates.
        MRGSMap userInfo = getCurrentUserInfoOptional().orElse(null);
        if (userInfo == null) {
            MRGSLog.d("MRGSUsers#getCurrentUser user is null");
            return null;
        }
        return MRGSUserImpl.from(userInfo);
    }

    /**
     * The first check skips locking once a record exists, and the second check under the lock
     * stops two threads from both reading the file. A missing or unreadable file leaves the field
     * empty, so the next call tries again.
     */
    private Optional<MRGSMap> getCurrentUserInfoOptional() {
        if (!currentUserInfo.isPresent()) {
            synchronized (this) {
                if (!currentUserInfo.isPresent()) {
                    currentUserInfo = loadUserInfo();
                }
            }
        }
        return currentUserInfo;
    }

    /**
     * Reverses saveUsersInfo by reading the file, decoding it with the same key and unarchiving
     * the map. A missing file, a null decode result, a null object or any exception all yield
     * empty.
     */
    Optional<MRGSMap> loadUserInfo() {
        try {
            byte[] data = MRGSFileManager.readFile(getUserInfoPath());
            if (data == null) {
                return Optional.empty();
            }

            data = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
            if (data != null) {
                MRGSMap usersInfo = (MRGSMap) MRGSArchive.archiveWithData(data).decodeObject();
                if (usersInfo != null) {
                    return Optional.ofNullable(usersInfo);
                }
            }
        } catch (Exception e) {
            MRGSLog.error("MRGSUsers loadUsersInfo error decoding userinfo", e);
        }
        return Optional.empty();
    }

    @Override
    public void logoutCurrentUser() {
        synchronized (this) {
            // Memory is cleared and the file deleted while holding the lock, so a concurrent lazy
            // load waiting on the lock finds no file afterwards.
            this.currentUserInfo = Optional.empty();
            resetUserInfo();
        }
    }

    private boolean resetUserInfo() {
        final File file = new File(getUserInfoPath());
        return file.delete();
    }

    @Override
    public String generateUserIdentifier() {
        // Hashes a random UUID string with MRGS.md5, giving an identifier independent of any
        // stored user.
        return MRGS.md5(UUID.randomUUID().toString());
    }

    @Override
    public void markUserAsCheater(final int want, final int have) {
        markUserAsCheater(want, have, null);
    }

    /**
     * The body is nested under params, and a null comment is omitted from it rather than sent.
     */
    @Override
    public void markUserAsCheater(final int want, final int have, final String comment) {
        MRGSMap query = new MRGSMap();

        MRGSMap body = new MRGSMap();
        body.addObject("want", want);
        body.addObject("have", have);

        if (comment != null) {
            body.addObject("comment", comment);
        }

        query.put("GET", new MRGSMap("action", "userCheater"));
        query.put("POST", new MRGSMap("params", body));

        MRGSTransferManager.addToSendingBuffer(query);
    }

    @Override
    public void sendUserJsonData(final String userData) {
        // Null or empty data sends nothing; when no user is known, the request carries an empty
        // userId.
        if (!MRGSStringUtils.isEmpty(userData)) {
            MRGSMap query = new MRGSMap();

            MRGSMap postmap = new MRGSMap();
            postmap.addObject("userId", getCurrentUserIdOptional().orElse(""));
            postmap.addObject("jsonDada", userData);

            query.put("GET", new MRGSMap("action", "userJsonData"));
            query.put("POST", postmap);

            MRGSTransferManager.addToSendingBuffer(query);
        }
    }

    /**
     * Save, load and logout all use this one path, mrgsuser.properties in the file manager's
     * pasteboard directory.
     */
    String getUserInfoPath() {
        return MRGSFileManager.getPastboardPath() + "mrgsuser" + _extension;
    }
}
