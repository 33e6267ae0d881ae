/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present. The crop copies the chosen time span of the input
 * into the output by sample copy (SampleCopier), off the main thread; its callbacks come on the main
 * looper after startCrop has returned. The region crop and the output size need a decode / encode
 * pipeline and are not redone: the whole frame is kept.
 */
package com.aliyun.crop;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.common.media.SampleCopier;
import com.aliyun.crop.struct.CropParam;
import com.aliyun.crop.supply.AliyunICrop;
import com.aliyun.crop.supply.CropCallback;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.schedulers.Schedulers;

public final class AliyunCropCreator {
    private AliyunCropCreator() {
    }

    public static AliyunICrop createCropInstance(Context context) {
        return new SampleCrop();
    }

    private static final class SampleCrop implements AliyunICrop {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private CropParam param;
        private CropCallback callback;

        @Override
        public void setCropParam(CropParam param) {
            this.param = param;
        }

        @Override
        public void setCropCallback(CropCallback callback) {
            this.callback = callback;
        }

        @Override
        public int startCrop() {
            if (param == null || param.getInputPath() == null || !new File(param.getInputPath()).isFile()) {
                return -1;
            }
            if (param.getOutputPath() == null) {
                return -2;
            }
            if (param.getEndTime() != 0 && param.getEndTime() <= param.getStartTime()) {
                return -3;
            }
            final CropParam p = param;
            final CropCallback cb = callback;
            cancelled.set(false);
            Schedulers.io().scheduleDirect(() -> {
                try {
                    long lengthUs = SampleCopier.copy(new String[]{p.getInputPath()}, new long[]{p.getStartTime()},
                            new long[]{p.getEndTime()}, p.getOutputPath(), cancelled,
                            percent -> handler.post(() -> cb.onProgress(percent)));
                    if (cancelled.get()) {
                        new File(p.getOutputPath()).delete();
                        handler.post(cb::onCancelComplete);
                    } else {
                        handler.post(() -> cb.onComplete(lengthUs / 1000));
                    }
                } catch (Exception e) {
                    new File(p.getOutputPath()).delete();
                    handler.post(() -> cb.onError(-4));
                }
            });
            return 0;
        }

        @Override
        public void cancel() {
            cancelled.set(true);
        }
    }
}
