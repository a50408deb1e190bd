/*
 * Both methods turn a path into a File on an IO thread and deliver it on the main thread. URLs
 * starting with http are downloaded with OkGo's FileConvert, and other paths are wrapped as a
 * local File without checking that it exists. The two methods are identical; neither inserts
 * anything into the media store here.
 */
package com.zalrevio.plugin.utils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.FileConvert;
import com.zalrevio.core.utils.FileManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.Response;

public class MediaHelper {

    /**
     * FileManager.getAbsolutePath runs on the calling thread when this method is called, because
     * Observable.just takes an already computed value. Only the map step runs on Schedulers.io().
     */
    public static Observable<File> savePhotoToAlbum(String path) {
        return Observable.just(FileManager.getAbsolutePath(path))
                .map(new Function<String, File>() {
                    @Override
                    public File apply(String absolutePath) throws Exception {
                        File file;
                        // A plain prefix check, so both http and https addresses are downloaded.
                        if (absolutePath.startsWith("http")) {
                            Response response = OkGo.get(absolutePath).execute();
                            try {
                                file = new FileConvert().convertResponse(response);
                            } catch (Throwable throwable) {
                                // Wrapping any Throwable, including Errors, in an Exception sends
                                // the failure to the subscriber's onError.
                                throw new Exception(throwable);
                            }
                        } else {
                            file = new File(absolutePath);
                        }
                        return file;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Same pipeline as savePhotoToAlbum, with download for http addresses and a local File
     * otherwise.
     */
    public static Observable<File> saveVideoToAlbum(String path) {
        return Observable.just(FileManager.getAbsolutePath(path))
                .map(new Function<String, File>() {
                    @Override
                    public File apply(String absolutePath) throws Exception {
                        File file;
                        if (absolutePath.startsWith("http")) {
                            Response response = OkGo.get(absolutePath).execute();
                            try {
                                file = new FileConvert().convertResponse(response);
                            } catch (Throwable throwable) {
                                throw new Exception(throwable);
                            }
                        } else {
                            file = new File(absolutePath);
                        }
                        return file;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
