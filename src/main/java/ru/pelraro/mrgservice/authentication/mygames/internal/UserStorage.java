/*
 * Keeps one user record in a file under the auth directory. save marshals the user to bytes,
 * encodes them with the key string's bytes and writes the file. load reads, decodes and unmarshals
 * in the reverse order, and returns an empty Optional when the file is missing, decoding fails or
 * unmarshalling throws. save, load and clear all use the path built by getUserFile from the auth
 * path and the fixed file name.
 */
package ru.pelraro.mrgservice.authentication.mygames.internal;

import java.io.File;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.internal.AuthUser;
import ru.pelraro.mrgservice.utils.MRGSFileManager;
import ru.pelraro.mrgservice.utils.MRGSParcelableUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

final class UserStorage {

    /**
     * The constructor is private, so this factory is the only way to get an instance, and it
     * always uses the MY_GAMES file name.
     */
    public static UserStorage createMyGamesStorage(String encryptString) {
        return new UserStorage(encryptString, MYGAMES);
    }

    private static final String MYGAMES = "mygames.user.dat";

    private final String encryptString;
    private final String fileName;

    private UserStorage(String encryptString,
                        String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    public void save(MRGSUser user) {
        // Marshalling comes before encoding, so load must decode before it unmarshals, using the
        // same encryptString bytes; a storage built with a different string cannot decode a file
        // written earlier.
        byte[] data = MRGS.encode(MRGSParcelableUtil.marshall(user), encryptString.getBytes());
        MRGSFileManager.writeFile(data, getUserFile());
    }

    public Optional<MRGSUser> load() {
        byte[] encodeData = MRGSFileManager.readFile(getUserFile());
        // A null read counts as no stored user and is not logged, unlike the decode failure below.
        if (encodeData == null) {
            return Optional.empty();
        }

        byte[] data = MRGS.decode(encodeData, encryptString.getBytes(), false);
        if (data == null) {
            MRGSLog.error("UserStorage can not decode user");
            return Optional.empty();
        }

        try {
            final AuthUser user = MRGSParcelableUtil.unmarshall(data, AuthUser.CREATOR);
            // ofNullable covers an unmarshal that yields null, which fixMissedSocialType passes
            // through unchanged.
            return Optional.ofNullable(fixMissedSocialType(user));
        } catch (Exception e) {
            MRGSLog.error(e);
            return Optional.empty();
        }
    }

    // Users stored without a social type are rebuilt as MY_GAMES users
    private MRGSUser fixMissedSocialType(MRGSUser user) {
        if (user == null) {
            return null;
        }

        // Only the user id and the profile fields listed below are copied into the rebuilt user.
        return user.getSocialId() != null
                ? user
                : AuthUser.builder(user.getUserId(), MRGSAuthenticationNetwork.MY_GAMES)
                .withNickName(user.getNickName())
                .withFirstName(user.getFirstName())
                .withLastName(user.getLastName())
                .withMiddleName(user.getMiddleName())
                .withFullName(user.getFullName())
                .withBirthDate(user.getBirthDate())
                .withGender(user.getGender())
                .build();
    }

    public void clear() {
        // The boolean result of delete is ignored, so clearing when no file exists does nothing
        // and raises no error.
        getUserFile().delete();
    }

    private File getUserFile() {
        File root = new File(MRGSFileManager.getAuthPath());
        return new File(root, fileName);
    }
}
