/*
 * Base for WorkManager workers that only produce output: doWork always succeeds with whatever
 * buildOutputData returns, so chained follow-up work receives that data as its input.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public abstract class ChainRespectfulWorker extends Worker {
    public abstract Data buildOutputData();

    @NonNull
    @Override
    public Result doWork() {
        return Result.success(buildOutputData());
    }

    protected ChainRespectfulWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
}
