package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// Zips the log folder (the system property idea.log.path, else ./log) into a file in the temporary folder.
// No client logs reach this side, so collectClientLogs adds nothing here.
class CodeWithMeCollectZippedLogsAction(
  private val logDir: File = File(System.getProperty("idea.log.path", "log"))
) : CodeWithMeCollectZippedLogsActionBase() {
  override fun getProductName(project: Project?): String = "IDE"

  override fun collectLogs(project: Project?, indicator: ProgressIndicator, collectClientLogs: Boolean): File? {
    if (!logDir.isDirectory) return null
    val zip = File.createTempFile("logs-", ".zip")
    ZipOutputStream(zip.outputStream()).use { out ->
      for (file in logDir.walkTopDown().filter { it.isFile }) {
        out.putNextEntry(ZipEntry(file.relativeTo(logDir).invariantSeparatorsPath))
        file.inputStream().use { it.copyTo(out) }
        out.closeEntry()
      }
    }
    return zip
  }
}
