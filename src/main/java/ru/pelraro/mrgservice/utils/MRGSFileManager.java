package ru.pelraro.mrgservice.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;

/** Класс для работы с файлами.
 *
 */
public class MRGSFileManager {
    private final static String _documents = "Documents";

    @SuppressWarnings("WeakerAccess")
    public static boolean availableSDCard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /** Использует контекст приложения MRGService, см. {@link #getWritableAppPath(Context)}*/
    @SuppressWarnings("WeakerAccess")
    public static String getWritableAppPath() {
        return getWritableAppPath(MRGService.getAppContext());
    }

    /**
     *  Функция возвращает путь к папке с правами на запись.
     *  Будет возвращен путь к папке Documents внутри dataDir приложения,
     *  а если её не удалось создать - путь к самой dataDir.
     */
    public static String getWritableAppPath(Context ctx) {
        if (ctx == null) {
            MRGSLog.printStackTrace("MRGSFileManager.getWritableAppPath");
            return "";
        }

        ApplicationInfo appInfo =  ctx.getApplicationInfo();
        if (appInfo == null)
            return "";

        String prefixAppPath = appInfo.dataDir + File.separator;
        String appPath = prefixAppPath + _documents + File.separator;

        ////Проверяем и создаем папку _documents
        if (createDirs(appPath))
            return appPath;

        //Возвращаем при любых обстоятельствах путь на внутреннюю память
        return prefixAppPath;
    }

    /**
     *   Функция возвращает путь к папке mrgservice/ внутри папки с правами на запись.
     */
    public static String getPastboardPath() {
        final String mrgspath = getWritableAppPath() + "mrgservice/";
        if (!existFile(mrgspath))
            createDirs(mrgspath);
        return mrgspath;
    }

    /**
     *  Функция возвращает путь для сохранения данных авторизации
     */
    public static String getAuthPath() {
        final String mrgsauthpath = getWritableAppPath() + "mrgsauth/";
        if (!existFile(mrgsauthpath))
            createDirs(mrgsauthpath);
        return mrgsauthpath;
    }

    public static boolean existFile(String path) {
        return (new File(path)).exists();
    }

    /**
     * Создание вложенных папок
     *
     * @param path - имя папки
     */
    public static boolean createDirs(String path)
    {
        boolean result = false;
        File dir = new File(File.separator + path);
        if (!dir.exists())
            result = dir.mkdirs();
        else
            result = true;
        return result;
    }

    public static boolean writeFile(byte[] bytes, String filePath) {
        return writeFile(bytes, new File(filePath));
    }

    public static boolean writeFile(byte[] bytes, File file)
    {
        FileOutputStream fos;
        try {
            fos= new FileOutputStream(file);

        } catch (FileNotFoundException e) {
            MRGSLog.error("MRGService", e);
            return false;
        }


        try {
            fos.write(bytes);
            fos.close();
            return true;
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
            MRGSStreamUtils.closeSilently(fos);
        }
        return false;
    }

    /**
     * @param filePath чтение файла
     * @return байтовый массив
     */
    @SuppressWarnings("WeakerAccess")
    public static byte[] readFile(String filePath) {
        return readFile(new File(filePath));
    }

    public static byte[] readFile(File file) {
        if (file == null || !file.exists())
            return null;

        byte[] buffer;

        RandomAccessFile raf  = null;
        try {
            raf = new RandomAccessFile(file,"r");
            buffer = new byte[(int)raf.length()];
            raf.read(buffer);
            raf.close();
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
            MRGSStreamUtils.closeSilently(raf);
            buffer = null;
        }
        return buffer;
    }

    /**
     * @param path путь к файлу
     * @return false при неудачной попытке удалить
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean deleteFile(String path) {
        if (MRGSFileManager.existFile(path)) {
            File f = new File(path);
            return f.delete();
        }
        return true;
    }

    public static MRGSList getListFilesOfDirectory(String path, final String startWith, final String extension) {

        File dir = new File(path);
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File f, String name) {

                if (startWith != null && !name.startsWith(startWith))
                    return false;

                if (extension != null && !name.endsWith("." + extension))
                    return false;

                return true;
            }
        });

        MRGSList result = new MRGSList();

        if (files != null) {
            for (File file :  files) {
                result.add(file.getPath());
            }
        }
        return result;
    }

    @SuppressWarnings("WeakerAccess")
    public static MRGSList getListFilesOfDirectory(String path) {
        return getListFilesOfDirectory(path, null, null);
    }

    public static boolean removeContentOfDirectory(String dirPath){
        return removeContentOfDirectory(new File(dirPath));
    }

    public static boolean removeContentOfDirectory(File dir) {
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if(file.isDirectory()) {
                    removeContentOfDirectory(file);
                }
                else {
                    if(!file.delete()) {
                        MRGSLog.error(String.format("Fail to delete file '%s'", file.getAbsolutePath()));
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

    public static boolean copyFileOrDirectory(final File source, final File target) {
        if (source.isDirectory()) {
            if (!target.exists()) {
                if (!target.mkdir()) {
                    MRGSLog.error(String.format("Fail to create target directory while copying '%s' to '%s'", source.getAbsolutePath(), target.getAbsolutePath()));
                    return false;
                }
            }
            for (String file : source.list()) {
                final File srcFile = new File(source, file);
                final File destFile = new File(target, file);
                if (!copyFileOrDirectory(srcFile, destFile)) {
                    return false;
                }
            }
            return true;
        }
        else {
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(target)) {

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                return true;
            }
            catch (IOException e) {
                MRGSLog.error(String.format("Fail to copy '%s' to '%s'", source.getAbsolutePath(), target.getAbsolutePath()));
            }
            return false;
        }
    }
}
