// Stand-in for WorkManager's start-up, which a real app gets from its merged manifest: under
// Maven no AAR manifest or resources are merged, and WorkManager.initialize fails on
// androidx.work.R. It sets up WorkManagerImpl with synchronous executors and an in-memory
// database, the way WorkManager's own test helper does.
package stubs

import android.content.Context
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.concurrent.Executor

object WorkManagerStartup {

    fun initialize(context: Context) {
        val synchronous = Executor { it.run() }
        val configuration = Configuration.Builder()
            .setExecutor(synchronous)
            .setTaskExecutor(synchronous)
            .build()
        WorkManagerImpl.setDelegate(
            TestWorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor))
        )
    }
}
