/*
 * Supplies a new single-thread ExecutorService on every call, never a shared one.
 */
package me.vellafen.ui.photoeditor

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object SingleThreadExecutorFactory : () -> ExecutorService {

    override fun invoke(): ExecutorService = Executors.newSingleThreadExecutor()
}
