package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.net.URL
import java.util.concurrent.RecursiveTask

// Where the wanted release lies: the URL of the folder that holds its files
data class DesiredVersion(val baseUrl: String)

// Reads the named files of a release
class ReleaseGetter(private val desiredVersion: DesiredVersion) {
  fun get(name: String): ByteArray {
    val base = desiredVersion.baseUrl.let { if (it.endsWith("/")) it else "$it/" }
    return URL(URL(base), name).openStream().use { it.readAllBytes() }
  }
}

// A task whose result is the bytes of a file of the release
class DownloadFile(private val name: String, private val getter: ReleaseGetter) : RecursiveTask<ByteArray>() {
  override fun compute(): ByteArray = getter.get(name)
}
